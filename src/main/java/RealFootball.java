/*
 * Runs the game as a MIDlet: the first startApp creates the shared GameCanvas, shows it and runs
 * it on its own thread, and destroyApp clears the display and drops the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RealFootball extends MIDlet {
      public static long creationCount = 1161981756646125696L;
      static RealFootball instance;
      static GameCanvas canvas;

      public RealFootball() {
            instance = this;
            creationCount += 1L;
      }

      public final void startApp() {
            // The null check stops a resume after pauseApp from creating a second canvas and
            // thread.
            if(canvas == null) {
                canvas = new GameCanvas();
                Display.getDisplay(this).setCurrent(canvas);
                new Thread(canvas).start();
            }
      }

      public final void pauseApp() {
         notifyPaused();
      }

      public final void destroyApp(boolean unconditional) {        
         Display.getDisplay(this).setCurrent(null);
         notifyDestroyed();
         canvas = null;
      }
}
