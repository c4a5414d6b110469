/*
 * Plays a salvo scenario: six shots are marked one by one on row 0, then the test waits for the
 * computer's salvo and checks that both shot counts match the ships left standing.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: one shot per standing ship, fired together, then the computer's salvo. */
public class SalvoTest extends Handset {
    public SalvoTest() throws Exception {}

    @Test
    public void salvoOfOneShotPerShipThenComputerSalvo() throws Exception {
        BattleScreen b = autoSetupBattle(1);
        Scenario s = board(b);
        assertEquals(Scenario.GAME_MODE_ALTERNATE, s.getGameMode());
        assertEquals(6, num(b, "shotsRemaining"));
        for (int x = 0; x < 6; x++) {
            moveTo(b, x, 0);
            key(FIRE);
            // Each FIRE lowers shotsRemaining by one, so after the shot at x = 0 the expected
            // count is 5; the local copy is needed because the lambda can only capture an
            // effectively final value.
            int left = 5 - x;
            waitFor("marked", () -> num(b, "shotsRemaining") == left);
        }
        waitFor("computer's salvo over", () -> state(b) == PLAYER_TURN && num(b, "enemyShotCount") > 0);
        for (int x = 0; x < 6; x++) assertTrue(s.isEnemyCellMarked(0, x));
        assertEquals(6, num(b, "playerShotCount"));
        assertEquals(s.getEnemyShipsRemaining(), num(b, "enemyShotCount"));
        assertEquals(s.getPlayerShipsRemaining(), num(b, "shotsRemaining"));
    }
}
