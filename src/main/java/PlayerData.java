/*
 * Keeps one player's profile: credentials, appearance values, medals, unlock and practice
 * positions, and per-map best scores. saveToStore writes every field in a fixed order into record
 * 1 of the record store named "account" plus the slot number. loadFromStore reads the fields back
 * in that same order, so the two lists must always change together. copyFrom merges progress from
 * another profile, keeping the better score per map, and resetProgress clears progress but keeps
 * the credentials. recordBytes is scratch space during save and load and is released afterwards.
 */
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
    public String password = "";
    public int userId = 0;

    /**
     * Each value is stored as a single byte, so only -128 to 127 survive a save; 200 would read
     * back as -56.
     */
    public int bodyType = 0;
    public int handStyle = 0, skinTone = 0, hairColor = 0, shirtColor = 0, trousersColor = 0, shoeColor = 0;
    public int[] medals = new int[12];
    public int unlockedCourse = 0;
    public int unlockedHole = 0, lastCourse = 0;
    public int practiceType = 0, practiceCourse = 0, practiceHole = 0;
    /**
     * Saved and loaded, but neither resetProgress nor copyFrom touches it.
     */
    public boolean hasSaved = false;

    /** Per-map best round scores (strokes). 0 = not yet completed. */
    public int[] bestScores = new int[6];
    /** Per-map flags stored alongside the best scores. */
    public boolean[] scorePending = new boolean[6];
    /** Set once the tutorial has been started. */
    public boolean tutorialSeen = false;

    /**
     * Holds the serialized record only while saveToStore or loadFromStore runs; both set it back
     * to null.
     */
    public byte[] recordBytes;

    // Sets the profile name, password and user id.
    public final void setProfile(String name, String password, int userId) {
        // Only the credentials change; progress fields are left as they are.
        this.name = name;
        this.password = password;
        this.userId = userId;
    }

    public final void resetProgress() {
        // name, password, userId and hasSaved are kept.
        bodyType = 0;
        handStyle = 0;
        skinTone = 0;
        hairColor = 0;
        shirtColor = 0;
        trousersColor = 0;
        shoeColor = 0;
        unlockedCourse = 0;
        unlockedHole = 0;
        lastCourse = 0;
        practiceType = 0;
        practiceCourse = 0;
        practiceHole = 0;
        // Fresh arrays replace the old ones, so anything still holding the old arrays keeps the
        // old values.
        medals = new int[12];
        bestScores = new int[6];
        scorePending = new boolean[6];
        tutorialSeen = false;
    }

    /** Copy progress fields from another PlayerData. Best scores are only taken when they improve. */
    public final void copyFrom(PlayerData other) {
        // Credentials and hasSaved are not copied.
        this.bodyType = other.bodyType;
        this.handStyle = other.handStyle;
        this.skinTone = other.skinTone;
        this.hairColor = other.hairColor;
        this.shirtColor = other.shirtColor;
        this.trousersColor = other.trousersColor;
        this.shoeColor = other.shoeColor;
        this.unlockedCourse = other.unlockedCourse;
        this.unlockedHole = other.unlockedHole;
        this.lastCourse = other.lastCourse;
        this.practiceType = other.practiceType;
        this.practiceCourse = other.practiceCourse;
        this.practiceHole = other.practiceHole;
        for (int i = 0; i < 12; i++) {
            // Medals are copied element by element into this profile's own array, so the two
            // profiles do not share it.
            this.medals[i] = other.medals[i];
        }
        for (int i = 0; i < 6; i++) {
            // A set other score is taken when it is lower, or when this one is unset: 0 against 31
            // becomes 31, 28 against 25 becomes 25, and 25 against an unset 0 stays 25.
            if (other.bestScores[i] > 0 && (this.bestScores[i] == 0 || this.bestScores[i] > other.bestScores[i])) {
                this.bestScores[i] = other.bestScores[i];
                // The flag travels with its score, so it is copied only when the score is.
                this.scorePending[i] = other.scorePending[i];
            }
        }
        this.tutorialSeen = other.tutorialSeen;
    }

    // Saves the player profile and scores to an RMS slot.
    public final void saveToStore(int slot) {
        RecordStore rs = null;
        try {
            // Layout: name and password as UTF (two-byte length, then bytes), userId, seven
            // appearance bytes, hasSaved, six pairs of int score and boolean flag, twelve medal
            // bytes, six position bytes, then tutorialSeen. After the strings this comes to 61
            // bytes, so empty strings give a 65-byte record.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(this.name);
            dos.writeUTF(this.password);
            dos.writeInt(this.userId);
            dos.writeByte(this.bodyType);
            dos.writeByte(this.handStyle);
            dos.writeByte(this.skinTone);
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
                dos.writeByte(this.medals[i]);
            }

            dos.writeByte(this.unlockedCourse);
            dos.writeByte(this.unlockedHole);
            dos.writeByte(this.lastCourse);
            dos.writeByte(this.practiceType);
            dos.writeByte(this.practiceCourse);
            dos.writeByte(this.practiceHole);
            dos.writeBoolean(this.tutorialSeen);

            recordBytes = baos.toByteArray();
            // true creates the store if it does not exist yet.
            rs = RecordStore.openRecordStore("account" + slot, true);
            // In a new store, record 1 does not exist yet, so setRecord throws and the catch adds
            // the record instead; as the store's first record, it gets ID 1.
            rs.setRecord(1, recordBytes, 0, recordBytes.length);
        } catch (Exception e) {
            try {
                rs.addRecord(recordBytes, 0, recordBytes.length);
            } catch (Exception e2) {
            }
        }
        // Closing is attempted whether or not the write worked, and its failures are ignored.
        try {
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        recordBytes = null;
        System.gc();
    }

    // Loads the saved player profile and scores from an RMS slot.
    // Variable-length layout; saves always rewrite the full record.
    public final void loadFromStore(int slot) {
        RecordStore recordstore = null;
        try {
            // false means a missing store throws, which leaves every field as it was.
            recordstore = RecordStore.openRecordStore("account" + slot, false);
            recordBytes = recordstore.getRecord(1);
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(recordBytes));
            // Fields must be read in exactly saveToStore's order. A record that ends early stops
            // at the failing read, so earlier fields are updated and later ones keep their old
            // values.
            name = datainputstream.readUTF();
            password = datainputstream.readUTF();
            userId = datainputstream.readInt();
            bodyType = datainputstream.readByte();
            handStyle = datainputstream.readByte();
            skinTone = datainputstream.readByte();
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
                medals[i1] = datainputstream.readByte();
            }

            unlockedCourse = datainputstream.readByte();
            unlockedHole = datainputstream.readByte();
            lastCourse = datainputstream.readByte();
            practiceType = datainputstream.readByte();
            practiceCourse = datainputstream.readByte();
            practiceHole = datainputstream.readByte();
            tutorialSeen = datainputstream.readBoolean();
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
