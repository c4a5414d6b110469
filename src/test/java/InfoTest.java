import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: R shows the enemy's health, left or right the player's own, R hides it. */
public class InfoTest extends Handset {
    public InfoTest() throws Exception {}

    @Test
    public void infoShowsEnemyThenOwnHealth() throws Exception {
        BattleScreen b = autoSetupBattle(0);
        key(R);
        assertEquals(INFO, state(b));
        assertTrue((Boolean) get(b, "showStats"));
        key(RIGHT);
        assertFalse((Boolean) get(b, "showStats"));
        key(R);
        assertEquals(PLAYER_TURN, state(b));
    }
}
