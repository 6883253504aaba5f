/*
 * A full-screen canvas that forwards keys to a SkiRenderer, repaints on its own thread, and plays
 * sounds and vibration. In attract mode a key ends the round. While waiting for start, the first
 * key only starts the controller. In play, keys −6 and −7 quit and other keys map to game actions
 * for the skier. finishRound and quitGame clear running, which ends the repaint loop and painting,
 * then stop the controller and hand control back to the SkiFlying midlet. Sound data and the
 * player are created only outside attract mode.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public class PlayCanvas extends FullCanvas implements Runnable {

   private SkiRenderer controller;

   private SkiFlying app;

   /**
    * Set false by finishRound or quitGame; run's loop exits and paint stops drawing.
    */
   private boolean running
      = true;

   /**
    * Indexes 0..4 are played by the start, landing, fall, game-over and win methods.
    */
   byte[][] soundData;

   Sound sound;

   boolean isAttract;

   boolean waitingForStart;

   public static final boolean SOUND_ENABLED
      = true;

   public PlayCanvas(SkiFlying midlet, GameData data, boolean attract,
         boolean waitForKey) {
      isAttract = attract;
      app = midlet;
      waitingForStart = waitForKey;
      if(!attract) {
         soundData = MeterBar.loadByteChunks(app.getDataPath(), this.getClass(),
               22, 5);
         sound = new Sound(0, 1L);
         sound.setGain(200);
      }

      controller = new SkiRenderer(this, data, midlet, waitForKey);
   }

   protected void keyPressed(int keyCode) {
      // Checked first, so the first key in any mode only starts the controller.
      if(waitingForStart) {
         waitingForStart = false;
         controller.start();
      } else if(isAttract) {
         this.finishRound();
      } else if(keyCode != -6 && keyCode != -7) {
         int action = this.mapKey(keyCode);
         controller.skier.onKeyEvent(action);
      } else {
         this.quitGame();
      }
   }

   public void finishRound() {
      // pendingCount counts every finished round. Outside attract mode the skier's score is copied
      // into course.distance before the midlet is told.
      running = false;
      controller.stop();
      ++controller.course.pendingCount;
      if(isAttract) {
         app.restartGame();
      } else {
         controller.course.finished = false;
         controller.course.distance = controller.skier.score;
         app.onLevelFinished();
      }
   }

   public void quitGame() {
      running = false;
      controller.stop();
      controller.skier.saveState();
      // Setting finished makes GameData.isPlayable return true.
      controller.course.finished = true;
      app.returnToMenu();
   }

   protected void keyReleased(int keyCode) {
      // Key releases are ignored in attract mode.
      if(!isAttract) {
         int action = this.mapKey(keyCode);
         controller.skier.onKeyReleased(action);
      }
   }

   // Number keys map directly; anything else falls back to the device's game action.
   private int mapKey(int keyCode) {
      int action = 0;
      // The values are MIDP Canvas game actions: the right keypad column (3, 6, 9, #) gives RIGHT,
      // the middle column (0, 2, 5, 8) gives LEFT, and the left column (1, 4, 7, *) gives FIRE.
      switch(keyCode) {
      case KEY_POUND:
      case KEY_NUM3:
      case KEY_NUM6:
      case KEY_NUM9:
         action = RIGHT;
         break;
      case KEY_STAR:
      case KEY_NUM1:
      case KEY_NUM4:
      case KEY_NUM7:
         action = FIRE;
         break;
      case KEY_NUM0:
      case KEY_NUM2:
      case KEY_NUM5:
      case KEY_NUM8:
         action = LEFT;
         break;
      default:
         break;
      }

      if(action == 0) {
         try {
            // getGameAction throws IllegalArgumentException for codes that aren't valid keys.
            action = getGameAction(keyCode);
         } catch (IllegalArgumentException e) {
            // not a valid key code; stays 0
         }
      }

      return action;
   }

   public void run() {
      while(running) {
         // serviceRepaints blocks until paint returns, so each pass draws one whole frame before
         // yielding.
         repaint();
         serviceRepaints();
         Thread.yield();
      }

   }

   public synchronized void paint(Graphics graphics) {
      if(running) {
         controller.paint(graphics);
      }
   }

   public void showNotify() {
      // Each call starts a new repaint thread, which exits at once if running is already false.
      if(!waitingForStart) {
         controller.start();
      }

      (new Thread(this)).start();
   }

   public void hideNotify() {
      // Leaving the screen ends or quits the round. The running guard stops a second call after
      // the round has already ended.
      if(running) {
         if(isAttract) {
            this.finishRound();
         } else {
            this.quitGame();
         }
      }
   }

   // Fills the polygon fully opaque with the given RGB color.
   public void fillPolygon(Graphics graphics, int[] xPoints, int xOffset, int[] yPoints,
         int yOffset, int pointCount, int color) {
      // OR-ing in 0xff000000 sets the ARGB alpha byte to fully opaque.
      DirectUtils.getDirectGraphics(graphics).fillPolygon(xPoints, xOffset, yPoints, yOffset,
            pointCount, 0xff000000 | color);
   }

   public void playStartSound() {
      this.playSound(0);
   }

   public void playLandingEffect() {
      this.vibrate(100, 150);
      this.playSound(1);
   }

   public void playFallSound() {
      this.playSound(2);
   }

   public void playGameOverEffect() {
      this.playSound(3);
      this.vibrate(10, 500);
   }

   public void playWinSound() {
      this.playSound(4);
   }

   private void vibrate(int frequency, int duration) {
      // Vibration follows the soundEnabled flag, while playSound follows musicEnabled.
      if(controller.course.soundEnabled) {
         try {
            DeviceControl.startVibra(frequency, duration);
         } catch (Exception e) {
            // vibration not supported
         }
      }

   }

   private void playSound(int index) {
      if(controller.course.musicEnabled) {
         sound.init(soundData[index], 1);
         sound.play(1);
      }
   }

   public static boolean isS30Model(String model) {
      // Needs a non-null model and compares exactly, with case counted.
      return model.equals("s30") || model.equals("s3510");
   }

   public static String resolveModel(String model) {
      String resolved = model;
      // A null model falls back to "s40" or "s30" based on which color scheme was last set.
      if(model == null) {
         if(GameData.isS40) {
            resolved = "s40";
         } else {
            resolved = "s30";
         }
      }

      return resolved;
   }

   public static boolean isS40Model() {
      String model = SkiFlying.resourceName;
      boolean result;
      // Only "s40" and "s60" count; SkiFlying.resourceName must be non-null.
      if(!model.equals("s40") && !model.equals("s60")) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   public static Form createMenuForm(String title, String[] items, boolean flag,
         int selected) {
      return MeterBar.createImageMenu(title, items, flag, selected);
   }

   public static List createOptionsList(String title, String[] items,
         Command command) {
      // Only the command is added here; no listener is set.
      List list = new List(title, List.IMPLICIT, items, null);
      list.addCommand(command);
      return list;
   }
}
