package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Handles the storing of settings into the RMS of this app.
 * 
 */
public final class SettingsStore {

    /**
    * Converts a set of bytes into an integer.
     * @param b represents the bytes being converted.
    * @param start is index in which the bytes begin.
    * @return the conversion applied over the byte array provided.
    */
	private static int readInt(byte[] b, int start) {
		// Big-endian order. For example, the bytes 1, 2, 3, 4 give 0x01020304. The mask keeps
		// negative bytes from sign-extending.
		return	(b[start]   & 0xFF) << 24 |
				(b[start+1] & 0xFF) << 16 |
				(b[start+2] & 0xFF) << 8  |
				(b[start+3] & 0xFF);
    }
    /**
     * Record store in which to save/load parameters.
     */
    private static RecordStore recordStore = null;
    /**
     * Buffer to where the bytes sent to the RMS are written.
     */
    private static byte[]      recordBuffer;

	
	/**
	 * Checks on the existence of the record first. Then deletes it in order to avoid exceptions
	 * whenever the system tries to add a new data with an existing id.
     * @param recordName is the indicator to the RMS for accessing/creating the desired records.
     * @return <b>true</b> whenever even a failed operation happens, <b>false</b> if an exception occurs.
     */
    private static boolean resetStore( String recordName ) {
        // Opening with create = true and then deleting leaves no store behind, whether or not one
        // existed before. A store that the caller left open is closed first, as an open store
        // cannot be deleted.
        try
		{
            if(recordStore != null)
			{
                recordStore.closeRecordStore();
            }
        }
        catch (Exception closeException)
		{
			// It was closed already
        }
        recordStore = null;
        try
		{
            recordStore = RecordStore.openRecordStore(recordName, true);
            // The record exists, so delete it
            if(recordStore != null)
			{
                // A store that is open cannot be deleted, so it is closed first.
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore(recordName);
                recordStore = null;
            }
            return true;
        }
        catch (RecordStoreException resetException)
		{
			// The record does not exist
            return true;
        } 
        catch (Exception e) 
		{
            // Only exceptions other than RecordStoreException make this return false, and then
            // writeRecord writes nothing.
            return false;
        }
    }
    

    /**
     * Reads the last record of an existing store. Empty or unreadable stores are deleted.
     * @param recordName is the indicator to be used a id for loading the desired record.
     * @return the data being read from the record store. In case of exceptions, <b>null</b> is returned.
     */
    private static byte[] readRecord(String recordName) {
		byte[]   data = null;
		int      recordCount;
		
		recordStore = null;
		try
		{
			// Tries to load the record
			recordStore = RecordStore.openRecordStore(recordName, false);
			
			recordCount = recordStore.getNumRecords();
			
			// An empty store yields null and is deleted.
			if( recordCount == 0 )
			{
				// Empty record, delete it from the record store
				resetStore(recordName);
			}
			else
			{
				// Only the last record is kept
				for(int r = 0; r < recordCount; r++) {
				// Record ids start at 1. Every id from 1 to the record count is read and the last
				// one is kept, so a missing id throws and the store is reset.
				data = recordStore.getRecord(r+1);
				}
				recordStore.closeRecordStore();
			}
		}
		catch(Exception e)
		{
			// Delete the corrupted record from the record store
			resetStore(recordName);
			data = null;
		}
		return data;
    }
    

    /**
     * Deletes the record store and writes the first bytes of the buffer as its only record.
     * @param recordName is the indicator for accessing the records required.
     * @param recordSize is the amount of bytes to be used.
     */
    private static void writeRecord(String recordName, int recordSize)
	{
        if(resetStore(recordName))
		{
            recordStore = null;
            try
			{
                recordStore = RecordStore.openRecordStore(recordName,true);
                // Confirm that enough record space is available
			if( recordSize > recordStore.getSizeAvailable() )
			{
                    // With too little space, the store stays empty after the reset above.
                    recordStore.closeRecordStore();
                    return;
                }
                recordStore.addRecord(recordBuffer, 0, recordSize);
                recordStore.closeRecordStore();
            }
            catch(Exception e)
			{
                // A failed write removes the store, so no partial record is left.
                resetStore(recordName);
            }
        }
    }
    

    /**
     * Loads the settings (mode 1) or the saved game state (mode 2) from the record store.
     * @param mode indicates which data is going to be loaded.
     */
    public static void loadSettings( int mode ) 
	{
		byte[] data;
		
		// Mode 1 is for sound and language settings
		if( mode == 1 )
			{
			    if((data = readRecord("SHBS")) == null)
		    {
		    	// Without a record, sound is off and the language is -1 (not chosen yet).
		    	Assets.soundEnabled   = false;
			Assets.language    = -1;
		    }
		    else {
				// Load stored data from record
				Assets.soundEnabled   = data[0] == 1;
			Assets.language    = data[1];
		    }
		} 
	// Mode 2 is for the saved game state
	else if(mode == 2) {
		data = readRecord("SHBR");
		// Loads its relevant data into the current game's data structure
		GameScreen.levelIndex = data != null ? data[0] : 1;
	
		// Without a record, progress is 1, so no timestamps are read, and the saved position is op
		// 97 with index -1. Layout: byte 0 is progress, bytes 1-2 are the position, and 8 bytes
		// per timestamp follow from byte 3.
		GameScreen.setSavedPosition(data != null ? data[1] : 97, data != null ? data[2] : -1);
		MissionCanvas.timeStamps = new long[10];
	
		for( int i=0; i < MissionCanvas.timeStamps.length; i++ )
		{
		    if( i < GameScreen.levelIndex - 1 )
			{
				// Timestamp i occupies bytes 3 + 8i to 10 + 8i, for example 19..26 for i = 2. The
				// low word is masked so its sign bit does not fill the high word.
				MissionCanvas.timeStamps[i] = ((long)readInt(data, 3+(i<<3)) << 32) | (readInt(data, 3+(i<<3)+4) & 0xFFFFFFFFL);
		    }
		    else
			{
					MissionCanvas.timeStamps[i] = 0;
			}
		}
		}
	
	}
		

    /**
     * Saves the settings (mode 1) or the game state (mode 2) into the record store.
     * @param mode indicates which data is going to be saved.
     */
    public static void saveSettings( int mode )
	{
		// Mode 1 is for saving sound and language settings
		if( mode == 1 ) 
		{
			// Only the first 2 of these 8 bytes are written.
			recordBuffer = new byte[8];		
		    
		    try 
			{
				// Saves current settings into each corresponding position of the buffer
				recordBuffer[0] = (byte)(Assets.soundEnabled ? 1 : 0);
				recordBuffer[1] = Assets.language;
				writeRecord("SHBS", 2);
		    }
		    catch( Exception ex ) 
			{}
		    
		    recordBuffer = null;
		} 
	// Mode 2 is for saving the game state
		else if(mode == 2) 
		{
			// 3 header bytes + 10 timestamps * 8 bytes = 83. The timestamps of the missions
			// finished so far (levelIndex - 1 of them) are written; the rest stay zero.
			recordBuffer = new byte[83]; 
		    
		    // Saves current parameters and timestamps
		recordBuffer[0] = GameScreen.levelIndex;
	
		recordBuffer[1] = GameScreen.getSavedOp();
		recordBuffer[2] = GameScreen.getSavedIndex();
	
		for( int i = 0; i < MissionCanvas.timeStamps.length && i < GameScreen.levelIndex - 1; i++)
		{
			for( int j=0; j < 8; j++ )
			{
					// j = 0 shifts by 56, so the most significant byte comes first, matching
					// readInt.
					recordBuffer[3 + ((i) << 3) + j] = (byte)((MissionCanvas.timeStamps[i] >>
				    (56-(j<<3))) & 255);
			}
		}
	
		try
		{
			writeRecord("SHBR", recordBuffer.length);
		}
		catch(Exception e) {}
		
		recordBuffer = null; 
		}
    }
}
