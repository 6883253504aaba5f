/*
 * One test a job of the game, each through SkiFlying started in MicroEmulator and driven as a
 * player drives it.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/**
 * The tests share Phone's static state and run one at a time against whatever MIDlet Phone last
 * attached. Each test begins with Phone.start, either directly or through mainMenu, so each one
 * starts with the fresh in-memory record stores that Phone.start gives.
 */
class JobsTest
{
    /**
     * These are the main-menu entries in order. Tests compare the whole list, so a menu that opens
     * with Continue after a saved game would fail those checks.
     */
    static final String[] MAIN_MENU = {"Play", "Records", "Settings", "Help"};

    /** Starts the game and goes past the splash with a key. */
    static SkiFlying mainMenu()
    {
        SkiFlying midlet = Phone.start();
        // Phone.canvas waits for the splash canvas before the key is sent. Without that wait, the
        // key could reach the screen that was current before the splash.
        Phone.canvas();
        Phone.key(Phone.ACT);
        // screen returns only once the titled menu is current, so a caller can call Phone.choose
        // straight away.
        Phone.screen("Ski Flying");
        return midlet;
    }

    /**
     * Walks Play, Training and the hill list, then picks a hill by its label prefix. It returns
     * with a jump about to start, and the caller must play it, for example with Phone.jump.
     */
    static void training(String hill)
    {
        Phone.choose("Play");
        Phone.screen("Play");
        Phone.choose("Training");
        Phone.screen("Hill");
        Phone.choose(hill);
    }

    @Test
    void startShowsSplashThenMainMenu()
    {
        SkiFlying midlet = Phone.start();
        PlayCanvas splash = Phone.canvas();
        // The first canvas after start is the attract round, with the splash image loaded.
        assertTrue(splash.isAttract);
        assertNotNull(midlet.splashImage);

        // no key: the attract round ends by itself
        List menu = (List) Phone.screen("Ski Flying", "Back");
        // Once the menu shows, splashImage has been released and the digit and marker images have
        // been loaded.
        assertArrayEquals(MAIN_MENU, Phone.items(menu));
        assertNull(midlet.splashImage);
        assertEquals(8, midlet.digitImages.length);
        assertNotNull(midlet.markerImages[7]);

        // Back on the main menu ends the MIDlet. waitUntil fails after 60 seconds if the bridge
        // still reports this MIDlet.
        Phone.command("Back");
        Phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    void trainingJumpsAgainThenCloses()
    {
        SkiFlying midlet = mainMenu();
        training("110m");
        // Phone.choose returns before the display moves on, so the hill list is still current here
        // and shows its four hills in order.
        assertArrayEquals(new String[] {"90m", "110m", "120m", "185m"}, Phone.items((List) Phone.current()));
        Phone.jump();
        // The result screen has no title and offers OK (jump again) and Close.
        Phone.screen(null, "OK", "Close");
        // 110m is the second entry in the hill list, so level is 1. In the same way, 120m gives
        // level 2 in quitMidJumpThenContinue.
        assertEquals(1, Phone.gameData(midlet).level);

        // OK starts another jump on the same hill, and level stays 1.
        Phone.command("OK");
        Phone.jump();
        Phone.screen(null, "OK", "Close");
        assertEquals(1, Phone.gameData(midlet).level);
        Phone.command("Close");
        assertArrayEquals(MAIN_MENU, Phone.items((List) Phone.screen("Ski Flying")));
    }

    @Test
    void tournamentRunsOverTwoStartsIntoTheRecords()
    {
        SkiFlying midlet = mainMenu();
        Phone.choose("Play");
        Phone.screen("Play");
        Phone.choose("Tournament");
        // total adds up the better jump of each level. first holds the first jump of the current
        // level until its partner is played.
        int total = 0, first = 0;
        boolean restarted = false;
        // Eight jumps are four levels of two phases. jump / 2 is the level and jump % 2 is the
        // phase, so jump 5 is level 2, phase 1.
        for (int jump = 0; jump < 8; jump++)
        {
            Phone.screen("Tournament", "Start", "Cancel");
            GameData data = Phone.gameData(midlet);
            assertEquals(jump / 2, data.level);
            assertEquals(jump % 2, data.phase);
            Phone.command("Start");
            // On the sixth Start, the main menu appears instead of the canvas.
            if (jump == 5 && !restarted)
            {
                // the splash and five jumps have used up this start's rounds
                Phone.screen("Ski Flying", "Back");
                Phone.command("Back");
                // restart keeps the record stores, so the saved tournament comes back as Continue
                // at the top of the menu.
                midlet = Phone.restart();
                Phone.canvas();
                Phone.key(Phone.ACT);
                List menu = (List) Phone.screen("Ski Flying");
                assertEquals("Continue", menu.getString(0));
                Phone.choose("Continue");
                restarted = true;
                // Stepping jump back replays index 5. That way the level and phase checks run
                // against the restored state, and restarted stops a second detour.
                jump--;
                continue;
            }
            int score = Phone.jump().score;
            if (jump % 2 == 0)
                first = score;
            else
            {
                // Only the better of the two jumps counts. For example, scores of 80 and 120 add
                // 120.
                total += Math.max(first, score);
                Phone.screen("Tournament", "Go on", "Cancel");
                // After each level's second jump, a Go on screen shows, and GameData.score already
                // holds the running total.
                assertEquals(total, Phone.gameData(midlet).score);
                Phone.command("Go on");
            }
        }
        // After the last level, the summary offers only Go on. level has reached 4, which selects
        // the tournament table in hiScores.
        Phone.screen("Tournament", "Go on");
        GameData data = Phone.gameData(midlet);
        assertEquals(4, data.level);
        int[] table = data.hiScores[4];
        // The total either entered the three-entry table or fell below its third score.
        assertTrue(total == table[0] || total == table[1] || total == table[2] || total < table[2], "total " + total);
        Phone.command("Go on");
        assertArrayEquals(MAIN_MENU, Phone.items((List) Phone.screen("Ski Flying")));
    }

    @Test
    void actKeysTakeOffAndLandAndASoftKeyQuits()
    {
        SkiFlying midlet = mainMenu();
        training("90m");
        JumperTask skier = Phone.jump();
        Phone.screen(null, "OK");
        // A jump that gets ACT at the timed points ends with failed still false.
        assertFalse((Boolean) Phone.field(skier, "failed"));
        assertTrue(skier.stage > 300, "stage " + skier.stage);
        // min starts at 999 and max at 0, so the first sequence value replaces both.
        int trimmed = 0, min = 999, max = 0;
        for (short value : skier.sequence)
        {
            trimmed += value;
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        // The score is a distance bonus plus the sequence sum with its lowest and highest value
        // dropped. The bonus is (stage − 600) × 20 / 10, or 0 at stage 600 and below. Stage 650
        // gives 100, and a sequence {17, 18, 19} adds 54 − 17 − 19 = 18, for 118.
        assertEquals(Math.max(0, (skier.stage - 600) * 20) / 10 + trimmed - min - max, skier.score);
        // The distance stored in GameData equals the jump's score.
        assertEquals(skier.score, Phone.gameData(midlet).distance);

        // the pose turns the view without stretching it: a point that pose 20 turns onto the axis
        // projects as the same point straight ahead does with no pose
        SkiRenderer view = (SkiRenderer) Phone.field(skier, "view");
        // Both tables hold one point at x 2000, placed relative to the camera snapshot. ahead is
        // 2560 in front at camera height. turned is 2400 in front and 870 lower, which is about
        // 2553 from the camera, close to ahead's 2560.
        TrackTable ahead = new TrackTable(new int[] {2000}, new int[] {skier.snapshotCameraHeight}, new int[] {skier.snapshotCameraDistance + 2560});
        TrackTable turned = new TrackTable(new int[] {2000}, new int[] {skier.snapshotCameraHeight - 870}, new int[] {skier.snapshotCameraDistance + 2400});
        // project reads snapshotPose from the JumperTask it is given, so setting the field on the
        // finished skier changes the view directly.
        skier.snapshotPose = 0;
        ahead.project(skier, view);
        skier.snapshotPose = 20;
        turned.project(skier, view);
        // The two projections must agree within 3 pixels on both axes.
        assertEquals(ahead.scaledX[0], turned.scaledX[0], 3);
        assertEquals(ahead.scaledY[0], turned.scaledY[0], 3);

        // a jump left alone takes off late and crashes
        Phone.command("OK");
        JumperTask crash = Phone.skier();
        Phone.waitUntil(() -> crash.airTicks > 12);
        assertTrue((Boolean) Phone.field(crash, "failed"));
        // The late take-off also builds less power than the timed jump did.
        assertTrue((Short) Phone.field(crash, "power") < (Short) Phone.field(skier, "power"));
        // Key code −7 on the canvas leaves the round and brings back the main menu.
        Phone.key(-7);
        Phone.screen("Ski Flying");
    }

    @Test
    void recordsTurnPagesBackToTheMenu()
    {
        mainMenu();
        Phone.choose("Records");
        // The records pages come in this fixed order, and Next on the last page returns to the
        // main menu.
        for (String title : new String[] {"90m records", "110m records", "120m records", "185m records", "Tournament"})
        {
            Phone.screen(title, "Next", "Back");
            Phone.command("Next");
        }
        Phone.screen("Ski Flying");
        // Records opens again on its first page, and Back there returns to the menu.
        Phone.choose("Records");
        Phone.screen("90m records");
        Phone.command("Back");
        Phone.screen("Ski Flying");
    }

    @Test
    void settingsShowTheirValuesAndBackKeepsThem()
    {
        SkiFlying midlet = mainMenu();
        Phone.choose("Settings");
        List settings = (List) Phone.screen("Settings");
        // Each entry joins a setting's name to its current value. A fresh store gives Easy, On,
        // On.
        assertArrayEquals(new String[] {"Difficulty: Easy", "Music: On", "Effects: On"}, Phone.items(settings));

        // Phone.choose matches by prefix, so "Difficulty" finds "Difficulty: Easy".
        Phone.choose("Difficulty");
        assertArrayEquals(new String[] {"Easy", "Normal", "Hard"}, Phone.items((List) Phone.screen("Difficulty")));
        // Choosing a value returns straight to Settings.
        Phone.choose("Hard");
        Phone.screen("Settings");
        Phone.choose("Music");
        Phone.screen("Music");
        Phone.choose("Off");
        Phone.screen("Settings");
        Phone.choose("Effects");
        ((List) Phone.screen("Effects")).setSelectedIndex(1, true);
        Phone.command("Back");
        assertArrayEquals(new String[] {"Difficulty: Hard", "Music: Off", "Effects: On"}, Phone.items((List) Phone.screen("Settings")));
        // The Music entry maps to soundEnabled and the Effects entry to musicEnabled. Turning
        // Music off clears soundEnabled, while musicEnabled stays true.
        assertFalse(Phone.gameData(midlet).soundEnabled);
        assertTrue(Phone.gameData(midlet).musicEnabled);
        // Hard is the third difficulty, stored as 2.
        assertEquals(2, Phone.gameData(midlet).difficulty);
        Phone.command("Back");
        Phone.screen("Ski Flying");
    }

    @Test
    void helpShowsTheTextAndGoesBack()
    {
        mainMenu();
        Phone.choose("Help");
        Form help = (Form) Phone.screen("Help", "Back");
        assertTrue(((StringItem) help.get(0)).getText().startsWith("Keys 1, 4, 7 and * act"));
        Phone.command("Back");
        Phone.screen("Ski Flying");
    }

    @Test
    void quitMidJumpThenContinue() throws Exception
    {
        SkiFlying midlet = mainMenu();
        training("120m");
        JumperTask skier = Phone.skier();
        // Quitting is tested during the flight phase of a 120m jump.
        Phone.waitUntil(() -> skier.snapshotPhase == JumperTask.PHASE_FLIGHT);
        Phone.key(Phone.SOFT_KEY);
        List menu = (List) Phone.screen("Ski Flying");
        // The clock is read after the menu has appeared, once the jump has stopped advancing.
        int clock = (Integer) Phone.field(skier, "clock");
        assertEquals("Continue", menu.getString(0));
        // openRecordStore with false throws if the store is missing. The saved jump must be there
        // as a single record.
        RecordStore jumper = RecordStore.openRecordStore("Jumper", false);
        assertEquals(1, jumper.getNumRecords());
        jumper.closeRecordStore();

        Phone.choose("Continue");
        JumperTask resumed = Phone.skier();
        // The resumed jump restarts at the saved clock, still on hill level 2.
        assertEquals(clock, (Integer) Phone.field(resumed, "clock"));
        assertEquals(2, Phone.gameData(midlet).level);
        Thread.sleep(300);
        // 300 ms later the clock has not moved, because the resumed jump waits for a key.
        assertEquals(clock, (Integer) Phone.field(resumed, "clock"));
        // the first key starts the resumed jump
        Phone.key(Phone.ACT);
        Phone.waitUntil(() -> (Integer) Phone.field(resumed, "clock") > clock);
        // Once it lands, ACT during the landing phase, then again after airTicks passes 12, ends
        // the round at the OK screen.
        Phone.waitUntil(() -> resumed.snapshotPhase == JumperTask.PHASE_LANDING);
        Phone.key(Phone.ACT);
        Phone.waitUntil(() -> resumed.airTicks > 12);
        Phone.key(Phone.ACT);
        Phone.screen(null, "OK");
    }

    @Test
    void settingsAndRecordsComeBackAfterARestart()
    {
        SkiFlying midlet = mainMenu();
        training("90m");
        short score = Phone.jump().score;
        Phone.screen(null, "Close");
        Phone.command("Close");
        Phone.screen("Ski Flying");
        Phone.choose("Settings");
        Phone.screen("Settings");
        Phone.choose("Effects");
        Phone.screen("Effects");
        Phone.choose("Off");
        Phone.screen("Settings");
        Phone.command("Back");
        Phone.screen("Ski Flying");
        // clone keeps a separate copy of the 90m table to compare against the one read back after
        // the restart.
        int[] records = Phone.gameData(midlet).hiScores[0].clone();
        // Back on the main menu ends the MIDlet so that restart can start it again.
        Phone.command("Back");

        midlet = Phone.restart();
        // After the restart, the 90m table read from the store matches the one held before.
        assertArrayEquals(records, Phone.gameData(midlet).hiScores[0]);
        assertTrue(score == records[0] || score < records[2] || score == records[1] || score == records[2]);
        Phone.canvas();
        Phone.key(Phone.ACT);
        Phone.screen("Ski Flying");
        Phone.choose("Settings");
        // Effects is the third settings entry, and its Off value survives the restart.
        assertEquals("Effects: Off", ((List) Phone.screen("Settings")).getString(2));
    }

    @Test
    void roundLimitBlocksTheSixthRound()
    {
        SkiFlying midlet = mainMenu();
        training("90m");
        // This loop plays four rounds, and the jump after it is the fifth.
        for (int round = 1; round < 5; round++)
        {
            Phone.jump();
            Phone.screen(null, "OK");
            Phone.command("OK");
        }
        Phone.jump();
        Phone.screen(null, "OK");
        // pendingCount is 6 after the splash round and five jumps.
        assertEquals(6, Phone.gameData(midlet).pendingCount);
        // OK asks for a sixth round, and an alert shows instead.
        Phone.command("OK");
        Alert alert = (Alert) Phone.screen("Ski Flying");
        assertTrue(alert.getString().startsWith("Round limit reached"));
        // The alert shares the menu's title but offers no Back, so this wait ends only once the
        // main menu list follows it.
        Phone.screen("Ski Flying", "Back");
        assertTrue(Phone.current() instanceof List);
    }
}
