import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 8: the Sound row toggles the setting, stored in "set_sound" and read at the next start. */
public class SoundSettingTest extends Handset {
    public SoundSettingTest() throws Exception {}

    @Test
    public void soundOffIsStoredAcrossRestart() throws Exception {
        MenuScreen m = menu();
        assertTrue(midlet.settings.soundEnabled);
        select(m, 2);
        assertFalse(midlet.settings.soundEnabled);
        open(m, 6, SplashCanvas.class);
        key(FIRE);
        waitFor("exited", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        start();
        assertFalse(midlet.settings.soundEnabled);
    }
}
