/*
 * Drives the help screen opened from main-menu row 5 into its about topic, checks its first
 * wrapped line, then waits for R to bring back the very same menu object.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: the about text; R returns to the menu. */
public class AboutTest extends Handset {
    public AboutTest() throws Exception {}

    @Test
    public void aboutShowsTextAndReturns() throws Exception {
        MenuScreen m = menu();
        HelpScreen help = open(m, 5, HelpScreen.class);
        assertEquals(4, get(help, "openTopic"));
        assertTrue(((String[]) get(help, "wrappedLines"))[0].startsWith("Arctic Frenzy"));
        key(R);
        waitFor("menu", () -> current() == m);
    }
}
