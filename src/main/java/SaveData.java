/*
 * Keeps the sound and vibration settings in a MIDP record store as two records, each holding one
 * boolean written through DataOutputStream. open must run first: it creates the store, rebuilds it
 * when it holds a record count other than 0 or 2, and seeds both records from Game's current
 * values; save and load then write and read record 1 (sound) and record 2 (vibration). One byte
 * buffer and stream pair is reused for every write and emptied after each. It also opens jar
 * resources and checks that each mission script is present.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class SaveData {
    
    private RecordStore recordStore = null;
    private String storeName = "stargatedata";
    private ByteArrayOutputStream byteOutput = null;
    private DataOutputStream dataOutput = null;
    private byte[] recordBuffer = null;
    /**
     * Next expected record id; appendRecord moves it to one past each id it adds.
     */
    int recordCount = 3;
    public long totalTime = 0L;
    public long totalScore;
    public long bestTime = 0L;
    public long bestScore = 0L;
    /**
     * Progress of download(); nothing is fetched, so all four stay 0.
     */
    public long downloadTotal = 0L, downloadProgress = 0L, saveTotal = 0L, saveProgress = 0L;

    public final void close() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
            Game.showError(e.getMessage());
        }
    }
    
    public SaveData() {
        byteOutput = new ByteArrayOutputStream();
        dataOutput = new DataOutputStream(byteOutput);
    }

    public final boolean open() {
        Game.loadingStatus = "Init Record Store";
        
        try {
            // Create or open record store
            recordStore = RecordStore.openRecordStore(storeName, true);
            int numRecords = recordStore.getNumRecords();
            
            // A store with any count but 2 is deleted and rebuilt, so the new store issues record
            // ids from 1 again.
            if (numRecords > 0 && numRecords != 2) {
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore(storeName);
                recordStore = RecordStore.openRecordStore(storeName, true);
                numRecords = recordStore.getNumRecords();
            }
            
            // Initialize with default values
            if (numRecords == 0) {
                // On an empty store these become records 1 and 2, the ids save and load use.
                appendRecord(Game.soundEnabled);
                appendRecord(Game.vibrationEnabled);
            }
        } catch (RecordStoreException e) {
            Game.showError(e.getMessage());
            return false;
        }
        
        Game.loadingStatus = "Init Record Store Complete";
        return true;
    }

    public final boolean hasSaveData() {
        try {
            int numRecords = recordStore.getNumRecords();
            // True only when both setting records exist; an error is reported through showError
            // and gives false.
            if (numRecords == 2) {
                return true;
            }
        } catch (Exception e) {
            Game.showError(e.getMessage());
        }
        return false;
    }

    /**
     * The resources ship inside the jar, so nothing is fetched: this checks that every mission's
     * script opens, and returns false when one does not.
     */
    public final boolean download() {
        Game.loadingStatus = "Verifying Resources";
        for (int i = 0; i < Game.missionTitles.length; i++) {
            InputStream in = openResource("/mission_" + i + ".txt");
            if (in == null) {
                Game.loadingStatus = "Missing /mission_" + i + ".txt";
                return false;
            }
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        Game.loadingStatus = "";
        return true;
    }

    public final boolean isReady() {
        return true;
    }

    /**
     * Returns the new record id, or -1 when writing fails. On a new store the count 0 is below 3,
     * the first add returns 1 and sets recordCount to 2; the second sees 1 < 2, adds id 2 and sets
     * it to 3. If the store already holds recordCount records, nothing is written and the current
     * id is returned.
     */
    private int appendRecord(boolean value) {
        int recordId = recordCount;
        
        try {
            if (recordStore.getNumRecords() >= recordCount) {
                recordCount++;
                return recordId;
            }
            
            recordId = -1;
            dataOutput.writeBoolean(value);
            dataOutput.flush();
            recordBuffer = byteOutput.toByteArray();
            recordId = recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
            
            // Emptying the shared buffer keeps each record to the one byte just written.
            byteOutput.reset();
            recordBuffer = null;
            
            if (recordId > 0) {
                recordCount = recordId + 1;
            }
        } catch (RecordStoreException e) {
            // Error adding record
        } catch (IOException e) {
            // Error writing data
        }
        
        return recordId;
    }
    
    private boolean writeRecord(int recordId, boolean value) {
        try {
            // A record id above the store's record count is refused without writing.
            if (recordStore.getNumRecords() < recordId) {
                return false;
            }
            
            dataOutput.writeBoolean(value);
            dataOutput.flush();
            recordBuffer = byteOutput.toByteArray();
            recordStore.setRecord(recordId, recordBuffer, 0, recordBuffer.length);
            
            byteOutput.reset();
            recordBuffer = null;
            return true;
        } catch (RecordStoreException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    public final boolean readRecord(int recordId) {
        try {
            // The stream wraps buffer before getRecord fills it and reads the array only when
            // asked, so it sees the copied bytes. A missing record, one longer than 6 bytes or any
            // other error reads as false.
            byte[] buffer = new byte[6];
            ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
            DataInputStream dis = new DataInputStream(bis);
            
            recordStore.getRecord(recordId, buffer, 0);
            return dis.readBoolean();
        } catch (Exception e) {
            return false;
        }
    }

    public final void save() {
        // Results are ignored, so a failed write leaves the stored value unchanged.
        writeRecord(1, Game.soundEnabled);
        writeRecord(2, Game.vibrationEnabled);
    }
    
    public final void load() {
        Game.soundEnabled = readRecord(1);
        Game.vibrationEnabled = readRecord(2);
    }
    
    public final byte[] readResource(String path) {
        // Reads at most 32767 bytes; a shorter resource ends in EOFException and returns the same
        // full-size array with zeros after the data, so callers get no length. A missing resource
        // makes readFully throw and returns null.
        byte[] data = new byte[32767];
        InputStream in = null;
        
        try {
            in = new Object().getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(in);
            dis.readFully(data);
            return data;
        } catch (EOFException e) {
            return data;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }
    
    public final InputStream openResource(String path) {
        try {
            // Returns null when the path is not found, which download checks for.
            return new Object().getClass().getResourceAsStream(path);
        } catch (Exception e) {
            return null;
        }
    }
}
