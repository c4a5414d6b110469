/*
 * Hosts a classic game on the handset, then has the second radio discover it, select it and
 * connect. The peer completes the game-type handshake by sending back the byte it received. Once
 * the battle screen is up, the peer sends an opponent-state frame split inside its length header,
 * then a frame with a negative length. The first must still be read whole, and the second must
 * drop the link.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 13 and 15: the game hosts, a second handset joins; messages pass both ways. */
public class BluetoothHostTest extends RadioPair {
    @Test
    public void gameHostsAndPeerJoins() throws Exception {
        multiplayerMenu();
        h.key(L, L); // Start a Game, Classic Game
        Handset.waitFor("hosting", () -> h.current() == connect() && h.midlet.bluetoothManager.serverNotifier != null);
        assertEquals(ConnectScreen.STATE_WAITING_JOIN, connect().state);

        startPeer();
        onPeer(() -> peer.startInquiry());
        awaitStatus(0);
        assertEquals(1, peer.getDeviceCount());
        onPeer(() -> peer.selectDevice(0));
        awaitStatus(1);
        onPeer(() -> peer.startConnect());
        awaitStatus(102);
        onPeer(() -> peer.waitForData());
        byte[] gameType = awaitData();
        // A single zero byte is what the host sends for a classic game.
        assertArrayEquals("classic game type", new byte[] {0}, gameType);
        onPeer(() -> peer.sendData(gameType));
        Handset.waitFor("host's setup menu", () -> connect().state == ConnectScreen.STATE_START_MENU);

        h.key(R); // Start, manual setup
        BattleScreen b = battle();
        // Writing two bytes, pausing, then sending the rest forces the reader to put the length
        // header together from separate reads.
        onPeer(() -> { // opponent state: ready, its length header arriving in two parts
            byte[] frame = message(8, 1, 3);
            peer.out.write(frame, 0, 2);
            peer.out.flush();
            Thread.sleep(500);
            peer.out.write(frame, 2, frame.length - 2);
            peer.out.flush();
        });
        // opponentState becomes 3 only if the split frame was reassembled and delivered.
        Handset.waitFor("opponent ready", () -> (Integer) Handset.get(b, "opponentState") == 3);

        onPeer(() -> {
            peer.out.write(message(-1));
            peer.out.flush();
        });
        // A length below zero must not be read as a size; the battle moves to DISCONNECTED.
        Handset.waitFor("negative length ends the link", () -> Handset.state(b) == Handset.DISCONNECTED);
    }
}
