/*
 * Has the peer host a game while seven extra emulated radios sit discoverable, so the handset's
 * search lists eight devices and pages through them. The test finds the host in the discovered
 * list by its address and presses that row's number key. The peer answers the game type with
 * salvo, and after Auto Setup the fleet frame the handset sends must reproduce its own ship
 * layout. A header followed by three stray bytes and a disconnect must then end the link with
 * nothing delivered.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/** Job 14 and 15: the game pages through eight handsets and joins the one hosting; its fleet passes over. */
public class BluetoothJoinTest extends RadioPair {
    @Test
    public void peerHostsAndGameJoins() throws Exception {
        startPeer();
        onPeer(() -> peer.startServer());
        Handset.waitFor("peer hosting", () -> peer.serverNotifier != null);

        // Seven more handsets around, hosting nothing, each on a radio of its own.
        Object radio = BlueCoveImpl.getThreadBluetoothStackID();
        // The test thread gives up its stack before the new emulator stacks start and takes it
        // back afterwards, so its later Bluetooth calls use the original radio again.
        BlueCoveImpl.releaseThreadBluetoothStack();
        for (int i = 0; i < 7; i++)
            EmulatorTestsHelper.runNewEmulatorStack(() -> {
                try {
                    LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
                } catch (BluetoothStateException e) {
                    throw new RuntimeException(e);
                }
            }).join();
        BlueCoveImpl.setThreadBluetoothStackID(radio);
        String[] host = new String[1];
        onPeer(() -> host[0] = LocalDevice.getLocalDevice().getBluetoothAddress());

        multiplayerMenu();
        h.key(DOWN, L); // Connect to Game
        Handset.waitFor("handset list", () -> connect().state == ConnectScreen.STATE_SELECT_GAME);
        // The peer plus the seven extra radios make the eight devices counted here.
        assertEquals(8, h.midlet.bluetoothManager.getDeviceCount());
        h.key(Canvas.KEY_NUM0);
        // One press of 0 moves to the next page at offset 4; with eight devices a second press
        // wraps back to 0.
        assertEquals(4, Handset.get(connect(), "pageOffset"));
        h.key(Canvas.KEY_NUM0);
        assertEquals("paging wraps to the first page", 0, Handset.get(connect(), "pageOffset"));
        Vector<?> found = (Vector<?>) Handset.get(h.midlet.bluetoothManager, "discoveredDevices");
        int index = 0;
        while (!((RemoteDevice) found.elementAt(index)).getBluetoothAddress().equals(host[0])) index++;
        // KEY_NUM constants are consecutive digit characters, so KEY_NUM1 + index is the digit for
        // row index + 1.
        h.key(Canvas.KEY_NUM1 + index);
        awaitStatus(104);
        onPeer(() -> {
            peer.waitForData();
            peer.sendData(new byte[] {1}); // salvo
        });
        assertArrayEquals("echo of the game type", new byte[] {1}, awaitData());
        Handset.waitFor("joiner's setup menu", () -> connect().state == ConnectScreen.STATE_SETUP_MENU);

        h.key(DOWN, R); // Auto Setup, Start
        BattleScreen b = battle();
        byte[] ships = awaitData();
        // The first four bytes must match those of message(2); the ship bytes are read from offset
        // 8 onward.
        assertArrayEquals(message(2), Arrays.copyOf(ships, 4));
        Scenario mine = (Scenario) Handset.get(b, "scenario");
        assertEquals(Scenario.GAME_MODE_ALTERNATE, mine.getGameMode());
        // A fresh scenario loads the sent ships as its enemy fleet; cell by cell that fleet must
        // equal the joiner's own player grid.
        Scenario theirs = new Scenario("/scenarios/normal.txt");
        theirs.loadEnemyShips(Arrays.copyOfRange(ships, 8, ships.length));
        for (int x = 0; x < 12; x++)
            for (int y = 0; y < 10; y++)
                assertEquals(mine.getPlayerGridValue(x, y), theirs.getEnemyGridValue(x, y));

        onPeer(() -> {
            peer.out.write(message(10));
            // Three bytes after the header make a frame cut short, followed at once by the peer
            // disconnecting.
            peer.out.write(new byte[] {0, 0, 0});
            peer.out.flush();
            peer.disconnect();
        });
        Handset.waitFor("truncated frame ends the link", () -> Handset.state(b) == Handset.DISCONNECTED);
        // opponentState still 0 shows the partial frame was never delivered.
        assertEquals("nothing delivered", 0, Handset.get(b, "opponentState"));
    }
}
