import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: up and down skip Resume Game with no game and More Games while it is off; both ends wrap. */
public class MainMenuTest extends Handset {
    public MainMenuTest() throws Exception {}

    @Test
    public void highlightSkipsDisabledRowsAndWraps() throws Exception {
        MenuScreen m = menu();
        int[] down = new int[5];
        for (int i = 0; i < down.length; i++) {
            key(DOWN);
            down[i] = row(m);
        }
        assertArrayEquals(new int[] {2, 4, 5, 6, 0}, down);
        key(UP);
        assertEquals(6, row(m));
        key(UP, UP, UP, UP);
        assertEquals(0, row(m));
    }
}
