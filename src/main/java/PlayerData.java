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
    public int userId = 0;

    public int strokes = 0;
    public int handStyle = 0, hairStyle = 0, hairColor = 0, shirtColor = 0, trousersColor = 0, shoeColor = 0;
    public int[] holeStrokes = new int[12];
    public int unlockedCourse = 0;
    public int wins = 0, lastCourse = 0;
    public int level = 0, practiceCourse = 0, practiceHole = 0;
    public boolean hasSaved = false;

    /** Per-map best round scores (strokes). 0 = not yet completed. */
    public int[] bestScores = new int[6];
    /** Per-map flags stored alongside the best scores. */
    public boolean[] scorePending = new boolean[6];
    /** Unlock flag saved with the profile. */
    public boolean unlocked = false;

    public byte[] recordBytes;

    // Sets the profile name, tag and user id.
    public final void setProfile(String name, String tag, int userId) {
        this.name = name;
        this.tag = tag;
        this.userId = userId;
    }

    public final void resetProgress() {
        strokes = 0;
        handStyle = 0;
        hairStyle = 0;
        hairColor = 0;
        shirtColor = 0;
        trousersColor = 0;
        shoeColor = 0;
        unlockedCourse = 0;
        wins = 0;
        lastCourse = 0;
        level = 0;
        practiceCourse = 0;
        practiceHole = 0;
        holeStrokes = new int[12];
        bestScores = new int[6];
        scorePending = new boolean[6];
        unlocked = false;
    }

    /** Copy progress fields from another PlayerData. Best scores are only taken when they improve. */
    public final void copyFrom(PlayerData other) {
        this.strokes = other.strokes;
        this.handStyle = other.handStyle;
        this.hairStyle = other.hairStyle;
        this.hairColor = other.hairColor;
        this.shirtColor = other.shirtColor;
        this.trousersColor = other.trousersColor;
        this.shoeColor = other.shoeColor;
        this.unlockedCourse = other.unlockedCourse;
        this.wins = other.wins;
        this.lastCourse = other.lastCourse;
        this.level = other.level;
        this.practiceCourse = other.practiceCourse;
        this.practiceHole = other.practiceHole;
        for (int i = 0; i < 12; i++) {
            this.holeStrokes[i] = other.holeStrokes[i];
        }
        for (int i = 0; i < 6; i++) {
            // A set other score is taken when it is lower, or when this one is unset: 0 against 31
            // becomes 31, 28 against 25 becomes 25, and 25 against an unset 0 stays 25.
            if (other.bestScores[i] > 0 && (this.bestScores[i] == 0 || this.bestScores[i] > other.bestScores[i])) {
                this.bestScores[i] = other.bestScores[i];
                new StringBuffer().append("Copy Score  i ").append(bestScores[i]).toString();
                // The flag is copied only together with an accepted score, so the pair stays in
                // step.
                this.scorePending[i] = other.scorePending[i];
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
            dos.writeInt(this.userId);
            // Byte fields keep only the low 8 bits and are read back signed, so only values from
            // -128 to 127 survive; 130 loads as -126.
            dos.writeByte(this.strokes);
            dos.writeByte(this.handStyle);
            dos.writeByte(this.hairStyle);
            dos.writeByte(this.hairColor);
            dos.writeByte(this.shirtColor);
            dos.writeByte(this.trousersColor);
            dos.writeByte(this.shoeColor);
            dos.writeBoolean(this.hasSaved);

            // Per-map best scores
            for (int i = 0; i < 6; i++) {
                dos.writeInt(this.bestScores[i]);
                dos.writeBoolean(this.scorePending[i]);
            }
            for(int i = 0; i < 12; i++){
                dos.writeByte(this.holeStrokes[i]);
            }

            dos.writeByte(this.unlockedCourse);
            dos.writeByte(this.wins);
            dos.writeByte(this.lastCourse);
            dos.writeByte(this.level);
            dos.writeByte(this.practiceCourse);
            dos.writeByte(this.practiceHole);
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
            userId = datainputstream.readInt();
            strokes = datainputstream.readByte();
            handStyle = datainputstream.readByte();
            hairStyle = datainputstream.readByte();
            hairColor = datainputstream.readByte();
            shirtColor = datainputstream.readByte();
            trousersColor = datainputstream.readByte();
            shoeColor = datainputstream.readByte();
            hasSaved = datainputstream.readBoolean();
            for(int l = 0; l < 6; l++)
            {
                bestScores[l] = datainputstream.readInt();
                scorePending[l] = datainputstream.readBoolean();
            }
            for(int i1 = 0; i1 < 12; i1++)
            {
                holeStrokes[i1] = datainputstream.readByte();
            }

            unlockedCourse = datainputstream.readByte();
            wins = datainputstream.readByte();
            lastCourse = datainputstream.readByte();
            level = datainputstream.readByte();
            practiceCourse = datainputstream.readByte();
            practiceHole = datainputstream.readByte();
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
