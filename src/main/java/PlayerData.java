import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Player save/load and profile management.
 */
public final class PlayerData {
    public String name = "";
    public String tag = "";
    public int score = 0;

    public int strokes = 0;
    public int hole1 = 0, hole2 = 0, hole3 = 0, hole4 = 0, hole5 = 0, hole6 = 0;
    public int[] holeStrokes = new int[12];
    public int bestRound = 0;
    public int wins = 0, losses = 0;
    public int level = 0, coins = 0, streak = 0;
    public boolean hasSaved = false;

    /** Per-map best round scores (strokes). 0 = not yet completed. */
    public int[] bestScores = new int[6];
    /** Per-map flags stored alongside the best scores. */
    public boolean[] bestScoreSet = new boolean[6];
    /** Unlock flag saved with the profile. */
    public boolean unlocked = false;

    public byte[] recordBytes;

    // Sets the profile name, tag and score.
    public final void setProfile(String name, String tag, int score) {
        this.name = name;
        this.tag = tag;
        this.score = score;
    }

    public final void resetProgress() {
        strokes = 0;
        hole1 = 0;
        hole2 = 0;
        hole3 = 0;
        hole4 = 0;
        hole5 = 0;
        hole6 = 0;
        bestRound = 0;
        wins = 0;
        losses = 0;
        level = 0;
        coins = 0;
        streak = 0;
        holeStrokes = new int[12];
        bestScores = new int[6];
        bestScoreSet = new boolean[6];
        unlocked = false;
    }

    /** Copy progress fields from another PlayerData. Best scores are only taken when they improve. */
    public final void copyFrom(PlayerData other) {
        this.strokes = other.strokes;
        this.hole1 = other.hole1;
        this.hole2 = other.hole2;
        this.hole3 = other.hole3;
        this.hole4 = other.hole4;
        this.hole5 = other.hole5;
        this.hole6 = other.hole6;
        this.bestRound = other.bestRound;
        this.wins = other.wins;
        this.losses = other.losses;
        this.level = other.level;
        this.coins = other.coins;
        this.streak = other.streak;
        for (int i = 0; i < 12; i++) {
            this.holeStrokes[i] = other.holeStrokes[i];
        }
        for (int i = 0; i < 6; i++) {
            // The other score is taken when it is lower, or when this one is unset: 0 against 31
            // becomes 31, and 28 against 25 becomes 25.
            if (this.bestScores[i] > other.bestScores[i] || (this.bestScores[i] == 0 && other.bestScores[i] > 0)) {
                this.bestScores[i] = other.bestScores[i];
                new StringBuffer().append("Copy Score  i ").append(bestScores[i]).toString();
                // The flag is copied only together with an accepted score, so the pair stays in
                // step.
                this.bestScoreSet[i] = other.bestScoreSet[i];
            }
        }
        this.unlocked = other.unlocked;
    }

    // Saves the player profile and scores to an RMS slot.
    public final void saveToStore(int slot) {
        new StringBuffer().append("Save Player: Name ").append(this.name).append(" ID ").append(slot).toString();
        RecordStore rs = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(this.name);
            dos.writeUTF(this.tag);
            dos.writeInt(this.score);
            // Byte fields keep only the low 8 bits and are read back signed, so only values from
            // -128 to 127 survive; 130 loads as -126.
            dos.writeByte(this.strokes);
            dos.writeByte(this.hole1);
            dos.writeByte(this.hole2);
            dos.writeByte(this.hole3);
            dos.writeByte(this.hole4);
            dos.writeByte(this.hole5);
            dos.writeByte(this.hole6);
            dos.writeBoolean(this.hasSaved);

            // Per-map best scores
            for (int i = 0; i < 6; i++) {
                dos.writeInt(this.bestScores[i]);
                dos.writeBoolean(this.bestScoreSet[i]);
            }
            for(int i = 0; i < 12; i++){
                dos.writeByte(this.holeStrokes[i]);
            }

            dos.writeByte(this.bestRound);
            dos.writeByte(this.wins);
            dos.writeByte(this.losses);
            dos.writeByte(this.level);
            dos.writeByte(this.coins);
            dos.writeByte(this.streak);
            dos.writeBoolean(this.unlocked);

            recordBytes = baos.toByteArray();
            rs = RecordStore.openRecordStore("account" + slot, true);
            // On a fresh store record 1 does not exist yet and setRecord throws, so the catch adds
            // it; the first record added to an RMS store gets ID 1.
            rs.setRecord(1, recordBytes, 0, recordBytes.length);
        } catch (Exception e) {
            try {
                // If openRecordStore itself failed, rs is null and this attempt fails silently
                // too, leaving nothing saved.
                rs.addRecord(recordBytes, 0, recordBytes.length);
            } catch (Exception e2) {
            }
        }
        try {
            // Closing sits in its own try so it runs whether or not the write succeeded.
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        recordBytes = null;
        System.gc();
    }

    // Loads the saved player profile and scores from an RMS slot.
    // Variable-length layout; saves always rewrite the full record.
    public final void loadFromStore(int i) {
        RecordStore recordstore = null;
        try {
            // createIfNecessary is false, so an unused slot throws here and no field changes.
            recordstore = RecordStore.openRecordStore((new StringBuffer()).append("account").append(i).toString(), false);
            recordBytes = recordstore.getRecord(1);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(recordBytes);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            name = datainputstream.readUTF();
            tag = datainputstream.readUTF();
            score = datainputstream.readInt();
            strokes = datainputstream.readByte();
            hole1 = datainputstream.readByte();
            hole2 = datainputstream.readByte();
            hole3 = datainputstream.readByte();
            hole4 = datainputstream.readByte();
            hole5 = datainputstream.readByte();
            hole6 = datainputstream.readByte();
            hasSaved = datainputstream.readBoolean();
            for(int l = 0; l < 6; l++)
            {
                bestScores[l] = datainputstream.readInt();
                bestScoreSet[l] = datainputstream.readBoolean();
            }
            for(int i1 = 0; i1 < 12; i1++)
            {
                holeStrokes[i1] = datainputstream.readByte();
            }

            bestRound = datainputstream.readByte();
            wins = datainputstream.readByte();
            losses = datainputstream.readByte();
            level = datainputstream.readByte();
            coins = datainputstream.readByte();
            streak = datainputstream.readByte();
            unlocked = datainputstream.readBoolean();
            new StringBuffer().append("Load Player: Name ").append(this.name).append(" ID ").append(i).toString();
        }
        catch(Exception exception) { }
        try
        {
            recordstore.closeRecordStore();
        }
        catch(Exception exception1) { }
        recordBytes = null;
        System.gc();
    }
}
