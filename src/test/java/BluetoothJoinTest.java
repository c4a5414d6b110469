import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 14 and 15: a second handset hosts, the game finds and joins it; its fleet passes over. */
public class BluetoothJoinTest extends RadioPair {
    @Test
    public void peerHostsAndGameJoins() throws Exception {
        startPeer();
        onPeer(() -> peer.startServer());
        Handset.waitFor("peer hosting", () -> peer.serverNotifier != null);

        multiplayerMenu();
        h.key(DOWN, L); // Connect to Game
        Handset.waitFor("handset list", () -> connect().state == ConnectScreen.STATE_SELECT_GAME);
        assertEquals(1, h.midlet.bluetoothManager.getDeviceCount());
        h.key(Canvas.KEY_NUM1);
        awaitStatus(104);
        onPeer(() -> {
            peer.waitForData2();
            peer.sendData(new byte[] {1}); // salvo
        });
        assertArrayEquals("echo of the game type", new byte[] {1}, awaitData());
        Handset.waitFor("joiner's setup menu", () -> connect().state == ConnectScreen.STATE_SETUP_MENU);

        h.key(DOWN, R); // Auto Setup, Start
        BattleScreen b = battle();
        byte[] ships = awaitData();
        assertArrayEquals(message(2), Arrays.copyOf(ships, 4));
        Scenario mine = (Scenario) Handset.get(b, "board");
        assertEquals(Scenario.GAME_MODE_ALTERNATE, mine.getGameMode());
        Scenario theirs = new Scenario("/scenarios/normal.txt");
        theirs.loadEnemyShips(Arrays.copyOfRange(ships, 8, ships.length));
        for (int x = 0; x < 12; x++)
            for (int y = 0; y < 10; y++)
                assertEquals(mine.getPlayerGridValue(x, y), theirs.getEnemyGridValue(x, y));

        onPeer(() -> {
            peer.out.write(message(10));
            peer.out.write(new byte[] {0, 0, 0});
            peer.out.flush();
            peer.disconnect();
        });
        Handset.waitFor("truncated frame ends the link", () -> Handset.state(b) == Handset.DISCONNECTED);
        assertEquals("nothing delivered", 0, Handset.get(b, "opponentState"));
    }
}
