import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 12: the countdown screen, then the MIDlet is destroyed; here with no Bluetooth radio. */
public class ExitTest extends Handset {
    public ExitTest() throws Exception {}

    @Test
    public void countdownThenMidletDestroyed() throws Exception {
        open(menu(), 6, SplashCanvas.class);
        key(FIRE);
        waitFor("destroyed", () -> !(MIDletBridge.getCurrentMIDlet() instanceof BattleShips));
        assertNull(midlet.bluetoothManager);
    }
}
