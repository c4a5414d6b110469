/*
 * Checks scenario parsing from resource files, the byte round trip that turns one side's placed
 * ships into the other side's enemy grid, and that bad ship data leaves the current enemy fleet in
 * place.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class ScenarioTest {
    @Test
    public void parsesTheSalvoScenario() {
        Scenario s = new Scenario("/scenarios/salvo.txt");
        assertEquals(Scenario.GAME_MODE_ALTERNATE, s.getGameMode());
        assertEquals("One shot per team member still standing.", s.getDescription());
        assertEquals(6, s.getEnemyShipCount());
        assertEquals(6, s.getPlayerShipCount());
        for (int i = 0; i < 6; i++) assertEquals(i, s.getPlayerShip(i).getType());
        assertEquals(6, s.getPlayerShipsRemaining());
        assertEquals(1, new Scenario("/scenarios/normal.txt").getPlayerShipsRemaining());
    }

    @Test
    public void playerShipsReadBackAsTheOpponentsFleet() {
        Scenario mine = new Scenario("/scenarios/normal.txt");
        mine.populatePlayerGrid();
        Scenario theirs = new Scenario("/scenarios/normal.txt");
        // The enemy fleet is loaded from the other scenario's serialized player ships, so the two
        // grids must match cell for cell.
        theirs.loadEnemyShips(mine.playerShipsToByteArray());
        for (int x = 0; x < 12; x++)
            for (int y = 0; y < 10; y++)
                assertEquals(mine.getPlayerGridValue(x, y), theirs.getEnemyGridValue(x, y));
        int shipAt = -1;
        // Scans the grid for the first cell holding a ship index (values of 0 or more) and fires
        // there once; the loop conditions stop the scan after the first hit.
        for (int x = 0; x < 12 && shipAt < 0; x++)
            for (int y = 0; y < 10 && shipAt < 0; y++)
                if (theirs.getEnemyGridValue(x, y) >= 0) {
                    shipAt = theirs.getEnemyGridValue(x, y);
                    assertEquals(shipAt, theirs.fireAtEnemyGrid(x, y));
                }
        assertEquals(1, theirs.getEnemyShip(shipAt).getHits());
    }

    /**
     * Layout: ship count and length as big-endian ints, then the given number of zero bytes;
     * shipData(1, 5, 5) is 13 bytes.
     */
    static byte[] shipData(int count, int length, int bytes) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(count);
        data.writeInt(length);
        data.write(new byte[bytes]);
        return out.toByteArray();
    }

    @Test
    public void rejectsShipCountsAndLengthsTheDataCannotHold() throws Exception {
        Scenario s = new Scenario("/scenarios/normal.txt");
        // A count of 1000 with only 5 trailing bytes cannot be held, so the six ships already
        // loaded stay.
        s.loadEnemyShips(shipData(1000, 5, 5));
        assertEquals("count rejected, fleet kept", 6, s.getEnemyShipCount());
        s.loadEnemyShips(shipData(1, 50, 5));
        assertEquals("length rejected, fleet kept", 6, s.getEnemyShipCount());
        // One ship of length 5 over 5 zero bytes loads, and its zero type byte reads back as type
        // 0.
        s.loadEnemyShips(shipData(1, 5, 5));
        assertEquals(1, s.getEnemyShipCount());
        assertEquals(0, s.getEnemyShip(0).getType());
    }
}
