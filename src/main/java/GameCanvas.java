/*
 * Full-screen canvas that forwards platform callbacks to the static game classes. Key presses and
 * releases go to KeyState, painting goes to GameEngine.paint, the Runnable body runs
 * GameEngine.runLoop, and hide and show pause or resume GameEngine and sound. sizeChanged treats a
 * wider-than-tall size as landscape, pausing play and drawing only the credits until portrait
 * returns.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
   public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
   public static Font largeFont;

   static {
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE);
      largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
   }

   public GameCanvas() {
      this.setFullScreenMode(true);
   }

   public final void hideNotify() {
      GameEngine.pause();
      SoundPlayer.stop();
   }

   public final void showNotify() {
      GameEngine.resume();
      // Sound resumes only when Game.suspended is false, but the engine resumes either way.
      if (!Game.suspended) {
         SoundPlayer.replay();
      }

   }

   public final void keyPressed(int keyCode) {
      KeyState.setKey(keyCode, true);
   }

   public final void keyReleased(int keyCode) {
      KeyState.setKey(keyCode, false);
   }

   public static void launchUrl(MIDlet midlet, String url) {
      try {
         // If platformRequest throws, notifyDestroyed is skipped and the exception is dropped, so
         // the MIDlet keeps running.
         midlet.platformRequest(url);
         midlet.notifyDestroyed();
      } catch (Exception e) {
      }
   }

   public final void run() {
      try {
         // runLoop runs on this thread; an exception ends it after the stack trace is printed.
         GameEngine.runLoop();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void paint(Graphics graphics) {
      graphics.setFont(boldFont);
      // inLandscape is set by sizeChanged in landscape. In that case only the credits text is drawn, on
      // black.
      if (!GameEngine.inLandscape) {
         GameEngine.paint(graphics);
      } else {
         graphics.setColor(0);
         graphics.fillRect(0, 0, getWidth(), getHeight());
         Game.paintCredits(graphics);
      }

   }

   public final void commandAction(Command command, Displayable displayable) {
   }

   public final void sizeChanged(int width, int height) {
      if (width > height) {
         GameEngine.inLandscape = true;
         GameEngine.pause();
         SoundPlayer.stop();
      } else {
         GameEngine.inLandscape = false;
         // Returning to portrait reuses showNotify, resuming the engine and, unless suspended, the
         // sound.
         this.showNotify();
      }

   }
}
