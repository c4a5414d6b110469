/*
 * Walks one handset through the connect screen's error paths: a search that finds nobody, then a
 * found handset that hosts no game. It then feeds status and error callbacks straight into the
 * MIDlet. Each step checks the connect screen's state and the text of its message.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 16: no handsets, a handset hosting no game, a failed connection, Bluetooth refused, any other error. */
public class BluetoothErrorsTest extends RadioPair {
    /**
     * Reads the connect screen's private message text by reflection, through whatever screen
     * connect() currently returns.
     */
    String message() throws Exception {
        return (String) Handset.get(connect(), "message");
    }

    @Test
    public void eachErrorShowsItsMessage() throws Exception {
        multiplayerMenu();
        h.key(DOWN, L); // Connect to Game, with no other handset around
        Handset.waitFor("message", () -> connect().state == ConnectScreen.STATE_MESSAGE);
        assertTrue(message().startsWith("NO DEVICES FOUND"));
        h.key(L);
        Handset.waitFor("play menu", () -> h.current() instanceof MenuScreen);

        startPeer(); // a handset that hosts no game
        h.key(L, L); // Multiplayer, Connect to Game
        Handset.waitFor("handset list", () -> connect().state == ConnectScreen.STATE_SELECT_GAME);
        // KEY_NUM1 picks the first listed handset, which is the only one around.
        h.key(Canvas.KEY_NUM1);
        Handset.waitFor("message", () -> connect().state == ConnectScreen.STATE_MESSAGE);
        assertTrue(message().contains("NOT HOSTING A GAME"));
        h.key(R); // Devices
        assertEquals(ConnectScreen.STATE_SELECT_GAME, connect().state);

        // The callbacks are called on the test thread itself, so the state is asserted at once
        // with no waitFor.
        h.midlet.onStatus(6);
        assertEquals(ConnectScreen.STATE_MESSAGE, connect().state);
        assertTrue(message().startsWith("UNABLE TO CONNECT"));
        assertTrue((Boolean) Handset.get(connect(), "showDevices"));
        h.midlet.onError(new SecurityException());
        assertEquals(ConnectScreen.STATE_MESSAGE, connect().state);
        assertTrue(message().contains("ALLOW YOU HANDSET"));
        // After a refusal the Devices choice is hidden, unlike after the failed connection just
        // before.
        assertFalse((Boolean) Handset.get(connect(), "showDevices"));
        // Status 42 and an IllegalStateException both end in STATE_ERROR instead of a message.
        h.midlet.onStatus(42);
        assertEquals(ConnectScreen.STATE_ERROR, connect().state);
        h.midlet.onError(new IllegalStateException());
        assertEquals(ConnectScreen.STATE_ERROR, connect().state);
    }
}
