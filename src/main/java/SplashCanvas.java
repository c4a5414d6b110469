/*
 * Shows a full-screen splash of two images, centred and stacked with a 20-pixel gap, until a
 * timeout passes or a key is pressed, then hands control back through ExitListener.onExit.
 * showNotify starts a thread that repaints every 100 ms and checks the elapsed time. hideNotify
 * stops that thread by clearing the shared thread field. loadImages must run before a portrait
 * paint, since paint uses both images. In landscape, only a prompt to rotate the handset is drawn.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable {

   private Image splashImage;
   private Image messageImage;

   private ExitListener screenListener = null;

   /**
    * A value of 0 or less never times out, leaving a key press as the only way to exit.
    */
   private long durationMillis = -1;
   private long startTime = 0;

   private Thread thread = null;
   private int width;
   private int height;
   private boolean finished = false;

   public SplashCanvas(ExitListener listener, int displayTimeout, int width,
         int height) {
      super();
      setFullScreenMode(true);
      screenListener = listener;
      durationMillis = displayTimeout;
      this.width = width;
      this.height = height;

   }

   public void loadImages() {
      try {
         splashImage = Image.createImage("/handyx.png");
         messageImage = Image.createImage("/handyx_msg.png");
      } catch (Exception e) {
      }
   }

   public void paint(Graphics g) {
      setFullScreenMode(true);
      g.setColor(0);

      if (getWidth() > getHeight()) {
         g.setColor(0);
         g.fillRect(0, 0, getWidth(), getHeight());
         g.setColor(0xffffff);
         Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         g.setFont(font);
         String message = "Return handset to portrait mode to continue.";
         g.drawString(message, (getWidth() - font
               .stringWidth(message)) / 2, (getHeight() - font
               .getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
         return;
      }

      g.fillRect(0, 0, getWidth(), getHeight());

      int margin = 20;
      // Centres both images and the gap as one block. On a screen 320 pixels high with a 100-pixel
      // splash and a 40-pixel message, startY is (320 - 160) / 2 = 80.
      int startY = (getHeight() - (splashImage.getHeight()
            + messageImage.getHeight() + margin)) / 2;
      g.drawImage(splashImage, (getWidth() - splashImage
            .getWidth()) / 2, startY, Graphics.LEFT | Graphics.TOP);

      g.drawImage(messageImage, (getWidth() - messageImage
            .getWidth()) / 2, startY + splashImage.getHeight() + margin,
            Graphics.LEFT | Graphics.TOP);

   }

   public void start() {
      // A running thread blocks a second start. After hideNotify clears the field, the next call
      // restarts the clock with the full timeout.
      if (thread == null) {
         startTime = System.currentTimeMillis();
         thread = new Thread(this);
         thread.start();
      }
   }

   public void run() {
      Thread myThread = Thread.currentThread();
      // The loop runs only while this thread is still the one stored, so clearing or replacing the
      // field ends it within one 100 ms sleep.
      while (thread == myThread) {
         repaint();
         if (durationMillis <= 0
               || (System.currentTimeMillis() - startTime <= durationMillis)) {
            try {
               Thread.sleep(100);
            } catch (Exception e) {
            }
         } else {
         	if (screenListener != null) {
         		screenListener.onExit(this);
         	}
            thread = null;
            break;
         }
      }

   }

   public void showNotify() {
      start();
   }

   public void hideNotify() {
      thread = null;
   }

   public void keyPressed(int keyCode) {
   	if (screenListener != null) {
   		screenListener.onExit(this);
   	}
   }

}
