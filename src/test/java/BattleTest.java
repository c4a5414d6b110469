/*
 * Plays a whole single-player battle on an Auto Setup board. One deliberate miss hands the turn to
 * the computer, and the enemy board must come through that turn unchanged. Every enemy ship cell
 * is then shot until victory, after which the main menu must no longer offer Resume.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4 with 7: Auto Setup, turns against the computer until victory; no Resume after it. */
public class BattleTest extends Handset {
    public BattleTest() throws Exception {}

    @Test
    public void fleetSurvivesComputerTurnAndBattleEndsInVictory() throws Exception {
        BattleScreen b = autoSetupBattle(0);
        Scenario s = board(b);
        int miss = 0;
        while (s.getEnemyGridValue(0, miss) >= 0) miss++;
        fireAt(b, miss, 0);
        waitFor("computer's turn", () -> state(b) >= ENEMY_TURN);
        waitState(b, PLAYER_TURN);
        assertTrue("the miss stays on the enemy board", s.isEnemyCellMarked(0, miss));
        int cells = 0;
        for (int y = 0; y < 12; y++)
            for (int x = 0; x < 10; x++)
                if (s.getEnemyGridValue(y, x) >= 0) cells++;
        // Ship cells are the non-negative values; a count of 15 shows the computer's turn left the
        // enemy board as it was.
        assertEquals("enemy fleet survives the computer's turn", 15, cells);
        assertTrue(num(b, "enemyShotCount") > 0);

        for (int y = 0; y < 12; y++)
            for (int k = 0; k < 10; k++) {
                // Odd rows run right to left, so moveTo, which steps one cell per key, never has
                // to walk back across the whole row between targets.
                int x = y % 2 == 0 ? k : 9 - k;
                if (s.getEnemyGridValue(y, x) < 0) continue;
                fireAt(b, x, y);
                waitFor("turn kept or won", () -> num(b, "bannerState") == 0
                        && !(Boolean) get(b, "explosionActive") && (state(b) == PLAYER_TURN || state(b) == WIN));
            }
        assertEquals(WIN, state(b));
        // 16 shots are the opening miss plus one shot at each of the 15 ship cells, all of them
        // hits.
        assertEquals(16, num(b, "playerShotCount"));
        assertEquals(15, num(b, "playerHitCount"));

        key(L);
        waitFor("menu", () -> current() instanceof MenuScreen);
        assertFalse("no Resume after a victory", ((MenuScreen) current()).isGameInProgress());
    }
}
