/*
 * Starts the MIDlet, waits for the splash screen, presses a key and expects the main menu in state
 * 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: loading screen, splash, any key, the main menu. */
public class StartTest extends Handset {
    public StartTest() throws Exception {}

    @Test
    public void splashThenAnyKeyShowsMainMenu() throws Exception {
        waitFor("splash", () -> current() instanceof SplashScreen);
        key(FIRE);
        waitFor("menu", () -> current() instanceof MenuScreen);
        assertEquals(0, menuState((MenuScreen) current()));
    }
}
