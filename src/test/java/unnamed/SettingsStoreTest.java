/*
 * Round-trips settings and progress through record stores. Sections 1 and 2 are saved, every field
 * is set to another value, and loadSettings reads both back. Two further tests build an empty
 * store and a damaged store directly through RecordStore, then check the defaults that loading
 * falls back to.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsStoreTest {
    @BeforeClass
    public static void still() {
        Phone.startStill();
    }

    @Test
    public void settingsAndProgressComeBackAsSaved() {
        Assets.soundEnabled = true;
        Assets.language = 2;
        SettingsStore.saveSettings(1);
        GameScreen.levelIndex = 11;
        GameScreen.setSavedPosition((byte) 100, (byte) 3);
        long[] stamps = new long[10];
        for (int i = 0; i < 10; i++) {
            // The times are one day apart in milliseconds, so stamps[9] is 1700000000000 + 9 ×
            // 86400000 = 1700777600000.
            stamps[i] = 1700000000000L + i * 86400000L;
        }
        // The clone keeps the expected values apart from the array the game holds.
        MissionCanvas.timeStamps = (long[]) stamps.clone();
        SettingsStore.saveSettings(2);

        Assets.soundEnabled = false;
        Assets.language = -1;
        GameScreen.levelIndex = 1;
        GameScreen.clearSavedPosition();
        // With the array null, the load itself must supply all ten times.
        MissionCanvas.timeStamps = null;
        SettingsStore.loadSettings(1);
        SettingsStore.loadSettings(2);
        assertEquals(true, Assets.soundEnabled);
        assertEquals(2, Assets.language);
        assertEquals(11, GameScreen.levelIndex);
        assertEquals(100, GameScreen.getSavedOp());
        assertEquals(3, GameScreen.getSavedIndex());
        // All ten missions' times, the last one too.
        assertArrayEquals(stamps, MissionCanvas.timeStamps);
    }

    @Test
    public void anEmptyStoreGivesTheDefaultsAndIsRemoved() throws Exception {
        Assets.language = 1;
        SettingsStore.saveSettings(1);
        // SHBS is deleted and created again with no records. Loading it restores sound off and
        // language -1, and the empty store is removed.
        RecordStore.deleteRecordStore("SHBS");
        RecordStore.openRecordStore("SHBS", true).closeRecordStore();
        Assets.soundEnabled = true;
        Assets.language = 1;
        SettingsStore.loadSettings(1);
        assertFalse(Assets.soundEnabled);
        assertEquals(-1, Assets.language);
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            assertFalse(stores[i].equals("SHBS"));
        }
    }

    @Test
    public void aDamagedStoreGivesTheDefaults() throws Exception {
        // Record 1 is deleted, leaving only a three-byte record 2, and the load must still give
        // level 1, saved op 97 and index -1.
        RecordStore store = RecordStore.openRecordStore("SHBR", true);
        store.addRecord(new byte[] { 5, 100, 1 }, 0, 3);
        store.addRecord(new byte[] { 5, 100, 1 }, 0, 3);
        store.deleteRecord(1);
        store.closeRecordStore();
        SettingsStore.loadSettings(2);
        assertEquals(1, GameScreen.levelIndex);
        assertEquals(97, GameScreen.getSavedOp());
        assertEquals(-1, GameScreen.getSavedIndex());
    }
}
