/*
 * Tests a ship's sinking threshold and its byte round trip: type, name, position, orientation and
 * hits read back the same, and the cells it covers follow from them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ShipTest {
    @Test
    public void cottageSinksAfterFourHits() {
        Ship cottage = new Ship(5);
        for (int i = 0; i < 3; i++) cottage.registerHit();
        assertFalse(cottage.isSunk());
        cottage.registerHit();
        assertTrue(cottage.isSunk());
    }

    @Test
    public void bytesRoundTripPositionOrientationAndHits() {
        Ship fisher = new Ship(4);
        fisher.setPosition(7, 3);
        fisher.setOrientation(1);
        fisher.registerHit();
        Ship copy = new Ship(fisher.toByteArray());
        assertEquals(4, copy.getType());
        assertEquals("Fisher", copy.getName());
        assertEquals(7, copy.getRow());
        assertEquals(3, copy.getColumn());
        // With orientation 1 the type 4 ship reads back as 2 wide and 1 high, so from row 7,
        // column 3 it covers (7, 3) and (7, 4) but not (8, 3).
        assertEquals(2, copy.getWidth());
        assertEquals(1, copy.getHeight());
        assertEquals(1, copy.getHits());
        assertTrue(copy.covers(7, 4));
        assertFalse(copy.covers(8, 3));
    }
}
