/*
 * The rules the jobs rest on: the record tables, the stores, the tournament's steps, the number
 * format and the shipped resource file. The game runs in MicroEmulator for its record stores.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * These tests call GameData and the helpers directly. The MIDlet runs only so that RecordStore
 * calls work and the string-table labels are loaded.
 */
class RulesTest
{
    static SkiFlying midlet;

    @BeforeAll
    static void startPhone()
    {
        // The phone starts once for the whole class, since no test here drives screens.
        midlet = Phone.start();
    }

    @BeforeEach
    void emptyStores() throws Exception
    {
        // Both stores are deleted before each test so that new GameData(true) starts from
        // defaults. Deleting a store that does not exist throws, and that exception is ignored.
        for (String name : new String[] {"Settings", "HiScores"})
        {
            try
            {
                RecordStore.deleteRecordStore(name);
            }
            catch (Exception missing)
            {
            }
        }
    }

    @Test
    void addScoreKeepsTheTableInOrder()
    {
        GameData data = new GameData(true);
        // The first table starts at 800, 700, 600.
        assertArrayEquals(new int[] {800, 700, 600}, data.hiScores[0]);

        // 750 fits between 800 and 700, pushing 600 out and returning false because it is not a
        // new best. Each distance moves with its score, so 650 lands between 720 and 620.
        assertFalse(data.addScore(750, 650));
        assertArrayEquals(new int[] {800, 750, 700}, data.hiScores[0]);
        assertArrayEquals(new int[] {720, 650, 620}, data.hiScoreDistances[0]);

        // 900 beats the top score, so addScore returns true and every row shifts down one place.
        assertTrue(data.addScore(900, 700));
        assertArrayEquals(new int[] {900, 800, 750}, data.hiScores[0]);
        assertArrayEquals(new int[] {700, 720, 650}, data.hiScoreDistances[0]);

        // A score equal to the third entry leaves the table unchanged. distance still takes the
        // first argument, 750.
        assertFalse(data.addScore(750, 600));
        assertArrayEquals(new int[] {900, 800, 750}, data.hiScores[0]);
        assertEquals(750, data.distance);
    }

    @Test
    void settingsAndRecordsComeBackFromTheStores()
    {
        // These fields, together with the record added below, are written by saveSettings and
        // saveHiScores and read back by a new instance.
        GameData data = new GameData(true);
        data.soundEnabled = false;
        data.difficulty = 2;
        data.gameState = 1;
        data.phase = 1;
        data.score = 1234;
        data.maxDistance = 987;
        data.level = 1;
        data.addScore(950, 1010);
        data.saveSettings();
        data.saveHiScores();

        GameData read = new GameData(true);
        assertFalse(read.soundEnabled);
        // musicEnabled was never changed, so its default true comes back.
        assertTrue(read.musicEnabled);
        assertEquals(2, read.difficulty);
        assertEquals(1, read.level);
        assertEquals(1, read.gameState);
        assertEquals(1, read.phase);
        assertEquals(1234, read.score);
        assertEquals(950, read.distance);
        assertEquals(987, read.maxDistance);
        assertArrayEquals(data.hiScores, read.hiScores);
        assertArrayEquals(data.hiScoreDistances, read.hiScoreDistances);
    }

    @Test
    void shortRecordsFallBackToTheDefaults() throws Exception
    {
        // These records are shorter than the reader expects. The values asserted below all come
        // back as defaults, including those for all five tables.
        GameData.writeRecord(new byte[] {0, 0, 0, 0, 0, 2}, "Settings");
        GameData.writeRecord(new byte[] {0, 0, 3, 0}, "HiScores");
        GameData data = new GameData(true);
        assertTrue(data.soundEnabled);
        assertEquals(0, data.difficulty);
        assertEquals(0, data.level);
        assertArrayEquals(new int[] {800, 700, 600}, data.hiScores[0]);
        assertArrayEquals(new int[] {3000, 2500, 2000}, data.hiScores[4]);
    }

    @Test
    void tournamentStepsAddTheLongerJumpOfEachLevel()
    {
        GameData data = new GameData(true);
        data.resetRun();
        data.gameState = 1;
        // The better jump of each level adds up to 100 + 120 + 70 + 60 = 350.
        int[][] jumps = {{100, 90}, {80, 120}, {70, 70}, {60, 50}};
        for (int[] level : jumps)
        {
            for (int jump : level)
            {
                assertTrue(data.isPlayable());
                data.distance = jump;
                data.accumulateScore();
                // advanceStep moves phase from 0 to 1, then to the next level with phase back at
                // 0.
                data.advanceStep();
            }
        }
        assertEquals(100 + 120 + 70 + 60, data.score);
        assertEquals(4, data.level);
        assertEquals(0, data.phase);
        // After level 3's second jump, level is 4 and play is blocked until finished is set.
        assertFalse(data.isPlayable());
        data.finished = true;
        assertTrue(data.isPlayable());
    }

    @Test
    void formatTenthsWritesOneDecimal()
    {
        // formatTenths writes one decimal place and keeps a leading zero, so 7 becomes "0.7".
        assertEquals("12.3", JumperTask.formatTenths(123));
        assertEquals("0.7", JumperTask.formatTenths(7));
    }

    @Test
    void loadByteChunksReadsTheShippedFile()
    {
        // This asks for 27 chunks starting at chunk 0. Chunks 0 to 20 all open with the same two
        // bytes.
        byte[][] all = MeterBar.loadByteChunks("/s40.bin", SkiFlying.class, 0, 27);
        for (int i = 0; i <= 20; i++)
        {
            assertEquals((byte) 0x89, all[i][0], "chunk " + i);
            assertEquals('P', all[i][1]);
        }
        // The third argument is a chunk index rather than a byte offset, since starting at 21
        // returns the same chunks as all[21] and all[22].
        byte[][] table = MeterBar.loadByteChunks("/s40.bin", SkiFlying.class, 21, 2);
        assertArrayEquals(all[21], table[0]);
        assertArrayEquals(all[22], table[1]);
        // Chunk 21 is text separated by '|' that begins with the menu labels.
        assertTrue(new String(table[0]).startsWith("Play|Records|Settings|Help|Continue|"));
    }

    @Test
    void stringTableFillsTheLabelsInOrder()
    {
        // The labels come from that table in order. Some are instance fields, read through
        // reflection, and others are static.
        assertEquals("Continue", Phone.field(midlet, "continueLabel"));
        assertEquals("Go on", Phone.field(midlet, "retryLabel"));
        assertEquals("Press any key", SkiFlying.promptText);
        assertEquals("Difficulty", Phone.field(midlet, "difficultyTitle"));
        assertEquals("Hill ", Phone.field(midlet, "stagePrefix"));
        assertEquals("Score: ", Phone.field(midlet, "scorePrefix"));
        assertEquals("New record!", SkiFlying.bestLabel);
        assertEquals("Score", SkiFlying.scoreLabel);
        assertTrue(SkiFlying.limitText.startsWith("Round limit reached"));
    }
}
