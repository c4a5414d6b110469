import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Job 3: each ship shown, deployed with the cursor where it fits, then Move Out! */
public class ManualSetupTest extends Handset {
    public ManualSetupTest() throws Exception {}

    @Test
    public void placesEachShipWhereItFits() throws Exception {
        BattleScreen b = newGame(0, 0);
        waitState(b, START);
        // A reset with the briefing shows it, frame after frame; R goes on to the deploy message.
        Display.getDisplay(midlet).callSerially(() -> b.resetState(false, true));
        waitFor("briefing drawn", () -> state(b) == BRIEFING && num(b, "frameCount") > 5);
        key(R);
        waitState(b, START);
        key(R);
        waitState(b, PLACE_SHIP);
        // {column, row} per ship: Walkers and Skaters on land, the swimmers on water (the corner
        // island), Fisher and Cottage on land.
        int[][] at = {{1, 1}, {0, 2}, {0, 0}, {1, 0}, {0, 3}, {0, 5}};
        for (int i = 0; i < at.length; i++) {
            assertEquals(i, num(b, "shipIndex"));
            key(R);
            waitState(b, PLACE_CONFIRM);
            if (i == 0) {
                key(R); // (0,0) is water: the Walkers are red there and stay unplaced
                assertEquals(PLACE_CONFIRM, state(b));
                assertEquals(0, num(b, "bannerState"));
            }
            moveTo(b, at[i][0], at[i][1]);
            key(R);
            waitState(b, i == at.length - 1 ? READY : PLACE_SHIP);
        }
        Scenario s = board(b);
        for (int i = 0; i < at.length; i++) assertEquals(i, s.getPlayerGridValue(at[i][1], at[i][0]));
        assertEquals(4, s.getPlayerGridValue(4, 0));
        assertEquals(5, s.getPlayerGridValue(6, 1));
        key(R);
        waitState(b, PLAYER_TURN);
    }
}
