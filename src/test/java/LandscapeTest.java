/*
 * Switches the emulated display to 320 by 240 and checks that the menu, help and exit screens each
 * draw nothing but the portrait prompt. Each check tells the display its size changed, then
 * repaints the current screen into an off-screen image. Every pixel must then be grey-scale, and
 * more than 100 of them must be bright.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** Job 17: wider than tall, every screen asks for portrait. */
public class LandscapeTest extends Handset {
    public LandscapeTest() throws Exception {}

    /** Paints the current screen in landscape: black, with the white portrait prompt. */
    void assertPortraitPrompt() throws Exception {
        // Without sizeChanged the screen would paint with its old portrait dimensions.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().sizeChanged();
        Image shot = Image.createImage(320, 240);
        Canvas screen = (Canvas) current();
        // The exit screen is a SplashCanvas and the others are LoopCanvas; calling paint directly
        // avoids waiting on the emulator's repaint.
        if (screen instanceof LoopCanvas) ((LoopCanvas) screen).paint(shot.getGraphics());
        else ((SplashCanvas) screen).paint(shot.getGraphics());
        int[] pixels = new int[320 * 240];
        shot.getRGB(pixels, 0, 320, 0, 0, 320, 240);
        int white = 0;
        for (int p : pixels) {
            int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            // Equal red, green and blue means black, white or grey, the only colours the prompt
            // may use.
            assertTrue(screen + " shows only the black and white prompt", r == g && g == b);
            if (r > 0x80) white++;
        }
        // More than 100 bright pixels shows that text was actually drawn, not just a black screen.
        assertTrue(screen + " shows the prompt", white > 100);
    }

    @Test
    public void screensAskForPortrait() throws Exception {
        MenuScreen m = menu();
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 320, 240));
        assertPortraitPrompt();
        open(m, 4, HelpScreen.class);
        assertPortraitPrompt();
        key(R);
        waitFor("menu", () -> current() == m);
        open(m, 6, SplashCanvas.class);
        assertPortraitPrompt();
    }
}
