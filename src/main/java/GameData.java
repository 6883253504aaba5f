/*
 * Keeps a game's saved settings, per-level high-score tables, current run progress and per-level
 * timing values, plus static colors and a table of image offsets. The constructor reads
 * settings and high scores from two RMS record stores and falls back to built-in defaults when a
 * store is empty or a read fails. saveSettings and saveHiScores write the fields back in the same
 * order the loaders read them. Each store holds one record, read by readRecord and overwritten by
 * writeRecord. computeTiming turns LEVEL_SPEEDS[level] into the timing window that judgeTiming
 * uses, so it must run after level is set and before any judging.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameData {

   public static final byte STATE_READY
      = 0;

   public static final byte STATE_FLYING
      = 1;

   public static final byte STATE_LANDED
      = 2;

   int difficulty;

   /**
    * Indexed by level 0..3. computeTiming reads it for speed, and resetHiScores seeds default
    * distances with it; LEVEL_LABELS runs parallel to it.
    */
   public static final int[] LEVEL_SPEEDS
      = { 90, 110, 120, 185 };

   public static final String[] LEVEL_LABELS
      = { "90m", "110m", "120m", "185m" };

   int level;

   int speed
      = 90;

   int timingWindowLow;

   int timingWindowHigh;

   int jumpPower;

   int airBonus;

   int landingLimit;

   /**
    * Lower edge of the timing range: judgeTiming returns 0 below it, and penaltyStep is measured
    * from it.
    */
   private int minTiming
      = 30000;

   private int penaltyStep;

   boolean s40Mode;

   public static final byte DIFFICULTY_EASY
      = 0;

   public static final byte DIFFICULTY_HARD
      = 1;

   byte gameState;

   byte phase;

   int score;

   int distance;

   int maxDistance;

   boolean finished;

   byte screen;

   public static final byte KEY_UP
      = 0;

   public static final byte KEY_DOWN
      = 1;

   public static final byte KEY_FIRE
      = 2;

   /**
    * Five tables of three slots, kept in descending score order. Rows 0..3 follow the levels, and
    * addScore writes row hiScores[level], so level must stay within 0..4.
    */
   int[][] hiScores
      = new int[5][3];

   int[][] hiScoreDistances
      = new int[5][3];

   boolean soundEnabled;

   boolean musicEnabled;

   int pendingCount
      = 0;

   public static final boolean ENABLED
      = true;

   public static final int MAX_HISCORES
      = 5;

   static boolean isS40;

   static int colorSky;

   static int colorSnow;

   static int colorBlack;

   static int colorGrid;

   static int colorPine;

   static int colorTrail;

   static int colorText;

   static int colorShadow;

   static int colorPlayer;

   static int colorRock;

   static int colorShade;

   static int colorRed;

   static int colorZero;

   static int colorSlope;

   static int colorHighlight;

   static final int BLACK
      = 0;

   static final int WHITE
      = 16777215;

   static int[] palette
      = { 7829367, 12303291, 8947848, 13421772, 11184810, 14540253, 13421772 };

   /**
    * Two nine-entry tables of image y offsets, one per animation frame and the last for the icon;
    * selectFrameOffsets keeps a reference to one, so getFrameOffset accepts indexes 0..8.
    */
   private byte[] frameOffsetsS40
      = new byte[] { 1, 1, 12, 3, 2, 3, 8, -2, 12 };

   private byte[] frameOffsetsS30
      = new byte[] { 1, 1, 17, 1, 2, 3, 8, -2, 12 };

   private byte[] frameOffsets;

   public GameData(boolean s40Offsets) {
      loadSettings();
      loadHiScores();
      selectFrameOffsets(s40Offsets);
   }

   /**
    * Used when the Settings store is empty or unreadable; phase, score and screen are not
    * touched here.
    */
   private void setDefaults() {
      soundEnabled = true;
      musicEnabled = true;
      difficulty = 0;
      level = 0;
      gameState = 0;
      distance = 0;
      maxDistance = 0;
      finished = false;
   }

   public boolean isPlayable() {
      // && binds tighter than ||, so finished alone gives true; otherwise it needs gameState 1 and
      // level at most 3.
      return finished || gameState == 1 && level <= 3;
   }

   // Inserts the result into the current level's table; true when it is the new best.
   public boolean addScore(int scoreValue, int distanceValue) {
      distance = scoreValue;
      int[] scores = hiScores[level];
      int[] distances = hiScoreDistances[level];
      boolean isBest = false;
      int slot = 0;

      // Finds the first slot with a strictly lower score, so a tie keeps the older entry ahead. If
      // all three are higher or equal, the method returns false without changing anything.
      // Example: {800,700,600} with 750 stops at slot 1.
      while(true) {
         if(slot >= 3) {
            return isBest;
         }

         if(scores[slot] < scoreValue) {
            break;
         }

         ++slot;
      }

      // Shifts entries down from the last slot to slot+1, dropping the old third entry. For slot 1
      // this gives {800,700,700}, then 750 is written to make {800,750,700}.
      int shift = 2;

      while(true) {
         if(shift <= slot) {
            scores[slot] = scoreValue;
            distances[slot] = distanceValue;
            if(slot == 0) {
               isBest = true;
            }
            break;
         }

         scores[shift] = scores[shift - 1];
         distances[shift] = distances[shift - 1];
         --shift;
      }

      return isBest;
   }

   /**
    * Levels 0..3 get scores 800, 700, 600 with distances starting at speed*8 and dropping by 100;
    * level 0 gives 720, 620, 520. Row 4 gets scores 3000, 2500, 2000, and its distances are not
    * written here.
    */
   private void resetHiScores() {
      int levelIndex = 0;

      while(true) {
         if(levelIndex >= 4) {
            int bonusScore = 3000;
            int bonusSlot = 0;

            while(true) {
               if(bonusSlot >= 3) {
                  return;
               }

               hiScores[4][bonusSlot] = bonusScore;
               bonusScore -= 500;
               ++bonusSlot;
            }
         }

         int scoreValue = 800;
         int slot = 0;

         for(int distanceValue = LEVEL_SPEEDS[levelIndex] * 8; slot < 3; distanceValue -= 100) {
            hiScores[levelIndex][slot] = scoreValue;
            hiScoreDistances[levelIndex][slot] = distanceValue;
            scoreValue -= 100;
            ++slot;
         }

         ++levelIndex;
      }
   }

   private void loadSettings() {
      try {
         // Reads must follow saveSettings' order exactly. A short record throws and ends in
         // setDefaults, but fields that setDefaults doesn't reset keep whatever was read before
         // the failure.
         byte[] data = readRecord("Settings");
         if(data != null) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(bytes);
            soundEnabled = input.readBoolean();
            musicEnabled = input.readBoolean();
            difficulty = input.readInt();
            level = input.readInt();
            gameState = input.readByte();
            phase = input.readByte();
            score = input.readInt();
            distance = input.readInt();
            maxDistance = input.readInt();
            finished = input.readBoolean();
            screen = input.readByte();
            input.close();
            return;
         }

         setDefaults();
         return;
      } catch (Exception e) {
         e.printStackTrace();
         setDefaults();
      }
   }

   public void saveSettings() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         // Produces a 26-byte record: three booleans (1 byte each), three bytes and five ints (4
         // bytes each).
         DataOutputStream output = new DataOutputStream(bytes);
         output.writeBoolean(soundEnabled);
         output.writeBoolean(musicEnabled);
         output.writeInt(difficulty);
         output.writeInt(level);
         output.writeByte(gameState);
         output.writeByte(phase);
         output.writeInt(score);
         output.writeInt(distance);
         output.writeInt(maxDistance);
         output.writeBoolean(finished);
         output.writeByte(screen);
         byte[] data = bytes.toByteArray();
         writeRecord(data, "Settings");
         output.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void loadHiScores() {
      try {
         // Expects 5×3 interleaved score/distance int pairs (120 bytes). A shorter record throws,
         // and resetHiScores then overwrites every table.
         byte[] data = readRecord("HiScores");
         if(data != null) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(bytes);
            int levelIndex = 0;

            while(true) {
               if(levelIndex >= 5) {
                  input.close();
                  return;
               }

               int slot = 0;

               while(slot < 3) {
                  hiScores[levelIndex][slot] = input.readInt();
                  hiScoreDistances[levelIndex][slot] = input.readInt();
                  ++slot;
               }

               ++levelIndex;
            }
         }

         resetHiScores();
      } catch (Exception e) {
         e.printStackTrace();
         resetHiScores();
      }
   }

   public void saveHiScores() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         // Writes the layout loadHiScores expects: each row's three slots as score then distance.
         DataOutputStream output = new DataOutputStream(bytes);
         int levelIndex = 0;

         while(true) {
            if(levelIndex >= 5) {
               byte[] data = bytes.toByteArray();
               writeRecord(data, "HiScores");
               output.close();
               break;
            }

            int slot = 0;

            while(slot < 3) {
               output.writeInt(hiScores[levelIndex][slot]);
               output.writeInt(hiScoreDistances[levelIndex][slot]);
               ++slot;
            }

            ++levelIndex;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // Returns the first record of the store, or null when it is empty.
   public static byte[] readRecord(String storeName) throws Exception {
      // Passing true creates the store when it is missing, so on first launch the store is empty
      // and null is returned.
      RecordStore store = RecordStore.openRecordStore(storeName, true);
      RecordEnumeration records = store.enumerateRecords(null, null, false);
      byte[] data = null;
      if(records.hasNextElement()) {
         data = records.nextRecord();
      }

      store.closeRecordStore();
      return data;
   }

   // Overwrites the first record of the store, or adds one when it is empty.
   public static void writeRecord(byte[] data, String storeName) throws Exception {
      RecordStore store = RecordStore.openRecordStore(storeName, true);
      RecordEnumeration records = store.enumerateRecords(null, null, false);
      // Reusing the enumerated record id keeps the store at a single record, so readRecord always
      // finds the latest data.
      if(records.hasNextElement()) {
         int recordId = records.nextRecordId();
         int length = data.length;
         store.setRecord(recordId, data, 0, length);
      } else {
         int length = data.length;
         store.addRecord(data, 0, length);
      }

      store.closeRecordStore();
   }

   /**
    * Leaves distance, maxDistance, gameState and difficulty unchanged.
    */
   public void resetRun() {
      level = 0;
      score = 0;
      phase = 0;
      screen = 0;
      finished = false;
   }

   public void accumulateScore() {
      // Phase 0 stores the distance as maxDistance, and phase 1 adds the larger of the two
      // attempts. Example: 100 in phase 0, then 90 in phase 1, adds 100.
      if(phase == 1) {
         if(maxDistance > distance) {
            score += maxDistance;
         } else {
            score += distance;
         }
      } else {
         maxDistance = distance;
      }
   }

   /**
    * Phase alternates 0 and 1, so every second call moves to the next level.
    */
   public void advanceStep() {
      ++phase;
      if(phase > 1) {
         phase = 0;
         ++level;
      }
   }

   /**
    * Example at level 0 (speed 90): low = 30000 − 1250 = 28750; power = 3300; airBonus = 8250;
    * high = 61750; penaltyStep = 31750/8 = 3968; landingLimit = 2000.
    */
   public void computeTiming() {
      speed = LEVEL_SPEEDS[level];
      int base = minTiming;
      int offset = speed - 95;
      timingWindowLow = base + 250 * offset;
      int power = 3000 + 60 * (speed - 85);
      jumpPower = power;
      airBonus = 5 * power / 2;
      timingWindowHigh = timingWindowLow + 4 * airBonus;
      penaltyStep = (timingWindowHigh - minTiming) / 8;
      int limit = 2000 - 170 * (speed - 90);
      landingLimit = limit;
      this.applyS40Mode();
   }

   public int judgeTiming(int value) {
      int result;
      // Subtraction binds before >>, so inside the window the result is (minTiming − value)
      // shifted arithmetically: zero or negative. Example: 30800 gives −800>>3 = −100.
      // timingWindowLow isn't consulted.
      if(value < minTiming) {
         result = 0;
      } else if(value > timingWindowHigh) {
         result = -penaltyStep;
      } else {
         result = minTiming - value >> 3;
      }

      return result;
   }

   private void applyS40Mode() {
      // Copies the static isS40 flag, so the result depends on which color setter ran last.
      if(isS40) {
         s40Mode = true;
      } else {
         s40Mode = false;
      }
   }

   /**
    * Clears isS40 and sets a two-tone white/black scheme in the static fields that every instance
    * shares.
    */
   public static void resetColors() {
      isS40 = false;
      colorSky = 16777215;
      colorSnow = 16777215;
      colorBlack = 0;
      colorGrid = 16777215;
      colorPine = 0;
      colorTrail = 0;
      colorText = 0;
      colorShadow = 0;
      colorPlayer = 0;
      colorRock = 0;
      colorShade = 0;
      colorRed = 0;
      colorZero = 0;
      colorSlope = 0;
      colorHighlight = 16777215;
   }

   public static void setS40Colors() {
      isS40 = true;
      colorSky = 16777215;
      colorSnow = 10010856;
      colorBlack = 0;
      colorGrid = 15658734;
      colorPine = 8912896;
      colorTrail = 34816;
      colorText = 11184708;
      colorShadow = 136;
      colorPlayer = 8912896;
      colorRock = 4473992;
      colorShade = 4473992;
      colorRed = 8947882;
      colorZero = 0;
      colorSlope = 1050016;
      colorHighlight = 9282784;
   }

   private void selectFrameOffsets(boolean s40Offsets) {
      if(s40Offsets) {
         frameOffsets = frameOffsetsS40;
      } else {
         frameOffsets = frameOffsetsS30;
      }
   }

   /**
    * An index outside 0..8 throws ArrayIndexOutOfBoundsException.
    */
   public int getFrameOffset(int index) {
      return frameOffsets[index];
   }
}
