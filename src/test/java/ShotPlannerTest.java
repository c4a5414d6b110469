/*
 * Drives the computer's target choice against a player grid with a ship placed on row 5, checking
 * neighbour search after one hit, extension of a run of hits and no repeated cell within a salvo;
 * HitLink's length is also checked.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ShotPlannerTest {
    // The planner's (row, col) is the board screen's (row 0..11, column 0..9).

    Scenario scenario = new Scenario("/scenarios/normal.txt");
    ShotPlanner planner = new ShotPlanner(scenario);

    Scenario withWalkersAtRow5() {
        scenario.placePlayerShip(0, 5, 0, 0); // columns 0 to 3 of row 5
        assertEquals(0, scenario.getPlayerGridValue(5, 3));
        return scenario;
    }

    @Test
    public void loneHitTriesItsNeighboursFirst() {
        withWalkersAtRow5().fireAtPlayerGrid(5, 1);
        planner.chooseTarget();
        List<String> neighbours = Arrays.asList("4,1", "6,1", "5,0", "5,2");
        assertTrue(neighbours.contains(planner.targetRow + "," + planner.targetCol));
    }

    @Test
    public void runIsExtendedAtItsOpenEnd() {
        withWalkersAtRow5().fireAtPlayerGrid(5, 0); // the board's edge closes the left end
        scenario.fireAtPlayerGrid(5, 1);
        planner.chooseTarget();
        assertEquals("5,2", planner.targetRow + "," + planner.targetCol);
    }

    @Test
    public void salvoNeverChoosesACellTwice() {
        scenario.setGameMode(Scenario.GAME_MODE_ALTERNATE);
        // The hit at (5, 0) has neighbours (4, 0), (6, 0) and (5, 1), and the board edge closes
        // the fourth; with the first two already fired on, (5, 1) is the only open one.
        withWalkersAtRow5().fireAtPlayerGrid(5, 0);
        scenario.fireAtPlayerGrid(4, 0);
        scenario.fireAtPlayerGrid(6, 0);
        planner.chooseTarget();
        assertEquals("5,1", planner.targetRow + "," + planner.targetCol);
        // In salvo mode a second choice is made before anything is fired, so the planner itself
        // must avoid (5, 1) and every marked cell.
        planner.chooseTarget();
        assertNotEquals("5,1", planner.targetRow + "," + planner.targetCol);
        assertFalse(scenario.isPlayerCellMarked(planner.targetRow, planner.targetCol));
    }

    @Test
    public void hitLinkLengthCountsCellsAlongEitherAxis() {
        // A link of one cell has length 0; extending (2, 3) to (2, 6) spans columns 3 to 6, four
        // cells, and (1, 5) to (3, 5) spans rows 1 to 3, three cells.
        HitLink link = new HitLink(planner, 2, 3);
        assertEquals(0, link.length());
        link.extendTo(2, 6);
        assertEquals(4, link.length());
        link = new HitLink(planner, 1, 5);
        link.extendTo(3, 5);
        assertEquals(3, link.length());
    }
}
