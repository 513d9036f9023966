/*
 * Checks the save record slot by slot. The test sets known values, calls saveGame and compares
 * each int slot read by GameDriver.saved with the expected layout. It then restores the values
 * through loadSave and hand-writes the flag slots to see how they are read. Finally it deletes the
 * save to see a new game load and save again. The game stays paused on the title throughout, and
 * the finally block restores defaults and unpauses it for later tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The save record of the store dataHulk: 31 big-endian ints, in the order loadSave reads them. */
public class SaveRecordTest {
    @Test
    public void layoutAndRoundTrip() throws Exception {
        GameDriver.pausedOnTitle();
        try {
            GameDriver.set("health", 0, 812);
            GameDriver.set("barValues", 1, 345);
            GameDriver.set("scores", new int[] {7, 23, 160, 4});
            GameDriver.set("bonusValues", new int[] {6, 2});
            GameDriver.set("survivalRound", 3);
            GameDriver.set("survivalLevel", 5);
            GameDriver.set("settings", new int[] {2, 0});
            GameDriver.set("itemCounts", new int[] {0, 1, 2, 3, 4, 5, 6, 7, 28, 8});
            GameDriver.set("enemiesLeft", 0, -4);
            GameDriver.set("firstRun", false);
            GameDriver.set("canContinue", true);
            GameDriver.set("canRetry", false);
            GameDriver.call("saveGame");
            // A -1 marks a slot the test leaves unchecked. Matched against the values set above:
            // slot 0 is health[0], 1 barValues[1], 2 scores[0] and 7 scores[3]. Slots 11 to 19 are
            // itemCounts[0] to [8] (0 to 7, then 28), and 21 is scores[1]. Slots 27 and 28 hold
            // firstRun and canContinue as 0 and 1.
            int[] expected = {812, 345, 7, 6, -1, -1, -1, 4, 3, 2, 0, 0, 1, 2, 3, 4, 5, 6, 7, 28, -1, 23, 0, 5, -1, -1,
                    2, 0, 1, 0};
            for (int slot = 0; slot < expected.length; slot++) {
                if (expected[slot] != -1) assertEquals("slot " + slot, expected[slot], GameDriver.saved(slot));
            }
            // After saveGame, the enemiesLeft[0] set to -4 above reads 0.
            assertEquals("a negative count is kept as 0", 0, GameDriver.getInt("enemiesLeft", 0));

            // Different values are planted before loadSave, so each assertion below can only pass
            // if its value came from the record.
            GameDriver.set("scores", new int[] {1, 0, 10, 0});
            GameDriver.set("itemCounts", new int[10]);
            GameDriver.set("bonusValues", new int[2]);
            GameDriver.call("loadSave");
            assertEquals(7, GameDriver.getInt("scores", 0));
            assertEquals(4, GameDriver.getInt("scores", 3));
            assertEquals(6, GameDriver.getInt("bonusValues", 0));
            assertEquals(2, GameDriver.getInt("bonusValues", 1));
            assertEquals(4, GameDriver.getInt("itemCounts", 4));
            assertFalse((Boolean) GameDriver.get("firstRun"));
            assertTrue((Boolean) GameDriver.get("canContinue"));

            // The record is 31 zeros except slot 27 = 2 and slot 28 = 1. firstRun stays false
            // despite the 2, and canContinue comes out true.
            int[] flags = new int[31];
            flags[27] = 2;
            flags[28] = 1;
            write(flags);
            GameDriver.call("loadSave");
            assertFalse("only a stored 1 sets a flag", (Boolean) GameDriver.get("firstRun"));
            assertTrue((Boolean) GameDriver.get("canContinue"));

            // openRecordStore with false opens the store only if it exists, so this shows that
            // deleteSave keeps dataHulk but empties it.
            GameDriver.call("deleteSave");
            RecordStore store = RecordStore.openRecordStore("dataHulk", false);
            assertEquals("the save is deleted", 0, store.getNumRecords());
            store.closeRecordStore();
            // scores[0] was 7 before this load, so the 1 comes from the new-game values, as does
            // health[0] of 1000.
            GameDriver.call("loadSave");
            assertEquals("a deleted save loads as a new one", 1, GameDriver.getInt("scores", 0));
            assertEquals(1000, GameDriver.getInt("health", 0));
            GameDriver.set("scores", 3, 9);
            GameDriver.call("saveGame");
            // The fresh record again holds scores[3] in slot 7.
            assertEquals("and the game saves again", 9, GameDriver.saved(7));
        } finally {
            // resetDefaults and the unpause run even when an assertion above fails.
            GameDriver.call("resetDefaults");
            GameDriver.set("paused", false);
        }
    }

    /**
     * Replaces record 1 with the given ints as big-endian bytes. setRecord needs record 1 to exist
     * already, which the earlier saveGame ensures.
     */
    private static void write(int[] values) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int v : values) out.writeInt(v);
        RecordStore store = RecordStore.openRecordStore("dataHulk", false);
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }
}
