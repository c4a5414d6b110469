import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: L leaves the battle for the menu; Resume Game returns to the same battle. */
public class ResumeTest extends Handset {
    public ResumeTest() throws Exception {}

    @Test
    public void leaveAndResumeBattle() throws Exception {
        BattleScreen b = autoSetupBattle(0);
        key(L);
        waitFor("menu", () -> current() instanceof MenuScreen);
        MenuScreen m = (MenuScreen) current();
        assertTrue(m.isGameInProgress());
        key(DOWN);
        assertEquals(1, row(m));
        key(L);
        waitFor("battle", () -> current() == b);
        assertEquals(PLAYER_TURN, state(b));
    }
}
