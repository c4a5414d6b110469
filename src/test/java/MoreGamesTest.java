/*
 * Starts the MIDlet with a temporary JAD that sets the More Games URL and label, and replaces the
 * emulator's platformRequest with a stub that records the URL asked for. While failure is set the
 * stub throws, so the menu must show an error box that R closes, leaving the main menu in place.
 * Once failure is cleared, the same row leads to the exit screen.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Job 9: with Sprite-GMG-URL in the JAD the row asks the platform to open the URL. */
public class MoreGamesTest extends Handset {
    String requested;
    RuntimeException failure = new SecurityException("no network");

    public MoreGamesTest() throws Exception {
        super("--propertiesjad", jad());
        // failure is read on every call, so clearing it later in the test changes what the stub
        // does without installing it again.
        intercept("platformRequest", (proxy, method, args) -> {
            requested = (String) args[0];
            if (failure != null) throw failure;
            return true; // the platform needs the MIDlet to exit
        });
    }

    static String jad() throws Exception {
        File jad = File.createTempFile("moregames", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), ("MIDlet-1: BattleShips, , BattleShips\nMIDlet-Name: BattleShips\n"
                + "Sprite-GMG-URL: http://localhost/more\nSprite-GMG-Label: More Fun\n").getBytes("UTF-8"));
        return jad.getPath();
    }

    @Test
    public void failedRequestShowsErrorUntilOkThenRequestLeadsToExitScreen() throws Exception {
        MenuScreen m = menu();
        assertEquals("More Fun", MoreGamesConfig.moreGamesLabel);
        key(DOWN, DOWN);
        // Two DOWN presses land on row 3, so the JAD has made the More Games row selectable.
        assertEquals(3, row(m));
        key(L);
        assertTrue("connection error box", (Boolean) get(m, "showingError"));
        key(R);
        assertFalse((Boolean) get(m, "showingError"));
        assertSame(m, current());
        assertEquals(0, menuState(m));

        failure = null;
        key(L);
        waitFor("exit screen", () -> current() instanceof SplashCanvas);
        assertEquals("http://localhost/more", requested);
    }
}
