import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: a topic opens, scrolls, R back to the list, R back to the menu. */
public class HelpTest extends Handset {
    public HelpTest() throws Exception {}

    @Test
    public void topicOpensScrollsAndGoesBack() throws Exception {
        MenuScreen m = menu();
        HelpScreen help = open(m, 4, HelpScreen.class);
        key(L);
        assertEquals(0, get(help, "openTopic"));
        waitFor("painted", () -> (Boolean) get(help, "hasMoreText"));
        key(DOWN, DOWN);
        assertEquals(2, get(help, "scrollOffset"));
        key(UP);
        assertEquals(1, get(help, "scrollOffset"));
        key(R);
        assertEquals(-1, get(help, "openTopic"));
        key(R);
        waitFor("menu", () -> current() == m);
    }
}
