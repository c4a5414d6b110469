/*
 * Unit-tests Board without the emulator: what firing returns, the ordered set of marked target
 * cells, where land and water ships may be placed, and the two end-of-game checks. Each test
 * builds a new Board and relies on the same starting layout, with water at (0,0), land at (5,0)
 * and an island of water near the corner.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BoardTest {
    // Board cells are (column, row) = (0..11, 0..9) in its own naming; -1 water, -2 land.

    @Test
    public void fireReportsMissShipAndAlreadyHit() {
        Board b = new Board();
        Ship walkers = new Ship(0);
        walkers.setPosition(1, 2);
        b.placeShip(walkers, 0);
        assertEquals(0, b.getCell(1, 2));
        // A hit returns the ship number placed there (0), a second shot at the same cell returns
        // -100, and both water and land shots return -1.
        assertEquals(0, b.fire(1, 2));
        assertEquals(-100, b.fire(1, 2));
        assertEquals(-1, b.fire(0, 0)); // water
        assertEquals(-1, b.fire(5, 0)); // land
        // The land shot leaves (5,0) hit while its neighbour (6,0) is not; a column of 12 is off
        // the board and also reads as hit.
        assertTrue(b.isHit(5, 0));
        assertFalse(b.isHit(6, 0));
        assertTrue("off the board reads as hit", b.isHit(12, 0));
    }

    @Test
    public void markTargetKeepsEachCellOnceInOrder() {
        Board b = new Board();
        // markTarget returns false for a repeat, so the count stays 2, entries keep their
        // insertion order, and getMoveX past the last entry gives -1.
        assertTrue(b.markTarget(3, 4));
        assertTrue(b.markTarget(7, 1));
        assertFalse(b.markTarget(3, 4));
        assertEquals(2, b.getMarkCount());
        assertEquals(7, b.getMoveX(1));
        assertEquals(1, b.getMoveY(1));
        assertEquals(-1, b.getMoveX(2));
        b.clearMarks();
        assertEquals(0, b.getMarkCount());
        assertFalse(b.isMarked(3, 4));
    }

    @Test
    public void canPlaceLandShipsOnLandAndSwimmersOnWater() {
        Board b = new Board();
        Ship walkers = new Ship(0), swimmer = new Ship(2);
        assertTrue(b.canPlace(walkers, 2, 2));
        // In orientation 0 the Walkers at (2,2) stay on land, at (0,1) they reach water, and at
        // (2,7) they run past the last row.
        assertFalse("touches the water at the island", b.canPlace(walkers, 0, 1));
        assertFalse("runs off the board", b.canPlace(walkers, 2, 7));
        walkers.setOrientation(1);
        // Orientation 1 covers different cells, so (0,5) now fits while (8,3) touches the island.
        assertTrue(b.canPlace(walkers, 0, 5));
        assertFalse("touches the island", b.canPlace(walkers, 8, 3));
        assertTrue(b.canPlace(swimmer, 0, 9));
        assertFalse(b.canPlace(swimmer, 5, 5));
        // The swimmer fits on water at (0,9) but not on land at (5,5), and row 10 lies past the
        // rows 0..9.
        assertFalse(b.canPlace(swimmer, 0, 10));

        walkers.setOrientation(0);
        walkers.setPosition(2, 2);
        b.placeShip(walkers, 0);
        // Ship 1 at (2,4) would share a cell with the Walkers placed at (2,2).
        assertFalse("ships do not overlap", b.canPlace(new Ship(1), 2, 4));
    }

    @Test
    public void allShipsSunkNeedsLandAndShipsButNotSwimmers() {
        Board b = new Board();
        Ship swimmer = new Ship(2);
        swimmer.setPosition(0, 9);
        b.placeShip(swimmer, 2);
        // Hitting every land cell (value -2) is enough for allShipsSunk even though the swimmer at
        // (0,9) is untouched, while allSpecialHit still waits for it.
        for (int c = 0; c < 12; c++)
            for (int r = 0; r < 10; r++)
                if (b.getCell(c, r) == -2) b.fire(c, r);
        assertTrue(b.allShipsSunk());
        assertFalse(b.allSpecialHit());
        for (int c = 0; c < 12; c++)
            for (int r = 0; r < 10; r++)
                if (b.getCell(c, r) != -2 && b.getCell(c, r) != 2) b.fire(c, r);
        assertFalse("the swimmer is still up", b.allSpecialHit());
        b.fire(0, 9);
        assertTrue(b.allSpecialHit());
    }
}
