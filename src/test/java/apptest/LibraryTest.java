/*
 * Checks library classes on their own, without opening a page: BTToolkit and BTClient against
 * Robolectric's Bluetooth shadows, RecordActionService's save and reload through preferences, and
 * the bytes of the SiJieCMD control frame. setUp grants the Bluetooth permissions, enables the
 * default adapter and points the shared DeviceInfo at MAC, so each Bluetooth test talks to the
 * same shadowed device.
 */
package apptest;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;

import com.leo.jg325.Controler.common.RecordActionService;
import com.leo.jg325.Controler.jgremoter.Action;
import com.leo.jg325.Controler.jgremoter.ActionRecord;
import com.leo.jg325.communicate.BTClient;
import com.leo.jg325.communicate.BTToolkit;
import com.leo.jg325.communicate.DeviceInfo;
import com.melvevel.ihawk.referenceR.SiJieCMD;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest {
	private static final String MAC = "00:11:22:33:44:55";
	private final Application app = RuntimeEnvironment.getApplication();
	private final DeviceInfo dev = new DeviceInfo();

	@Before
	public void setUp() {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		dev.mac = MAC;
	}

	/**
	 * Asks the adapter for an RFCOMM socket to MAC with the UUID the library uses. The tests
	 * expect the shadow to hand back the socket the library got, until ShadowBluetoothDevice.reset
	 * makes the next connect get a new one.
	 */
	private static BluetoothSocket socket() throws Exception {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
				.createRfcommSocketToServiceRecord(DeviceInfo.BT_UUID);
	}

	/**
	 * Reads everything the socket's output sink holds right now, available() bytes in one read, as
	 * text. Bytes read here are gone, so a later call shows only later sends.
	 */
	private static String sent(BluetoothSocket s) throws Exception {
		InputStream in = shadowOf(s).getOutputStreamSink();
		byte[] buf = new byte[in.available()];
		in.read(buf);
		return new String(buf);
	}

	@Test
	public void btToolkitConnectsByMacAndSendsEvenCommands() throws Exception {
		BTToolkit bt = new BTToolkit(app);
		assertTrue(bt.checkEquipment());
		bt.connect(dev);
		assertTrue(bt.isConnect());
		BluetoothSocket s = socket();
		assertTrue(s.isConnected());
		assertEquals("Ready GO ^_^!", ShadowToast.getTextOfLatestToast());
		// Only AB01 reaches the socket, plus g from unLockSend. ABC with its odd length, the empty
		// string and null are dropped, giving AB01g.
		bt.send("AB01");
		bt.send("ABC");
		bt.send("");
		bt.send((String) null);
		bt.unLockSend("g");
		assertEquals("AB01g", sent(s));
		bt.close();
		assertFalse(bt.isConnect());
		assertFalse(s.isConnected());
		// After close a send writes nothing, so the sink reads empty.
		bt.send("CD");
		assertEquals("", sent(s));
	}

	@Test
	public void btToolkitReconnectsAfterAFailedWriteOnlyWhenAsked() throws Exception {
		BTToolkit bt = new BTToolkit(app);
		bt.checkEquipment();
		bt.connect(dev);
		BluetoothSocket old = socket();
		// Closing the sink makes the next write fail.
		shadowOf(old).getOutputStreamSink().close(); // the link breaks
		ShadowBluetoothDevice.reset(); // the next connect gets a new socket
		// With auto-reconnect off, the failed write does not start a reconnect.
		bt.send("AB");
		assertFalse(ShadowToast.showedToast("Reconnecting..."));
		bt.enableAutoCon(true);
		bt.send("AB");
		assertTrue(ShadowToast.showedToast("Reconnecting..."));
		BluetoothSocket fresh = socket();
		assertNotSame(old, fresh);
		assertTrue(fresh.isConnected());
		bt.send("CD");
		assertEquals("CD", sent(fresh));
		ShadowBluetoothDevice.reset();
		// reConnect closes the current socket and connects a new one.
		bt.reConnect(dev);
		assertFalse(fresh.isConnected());
		assertTrue(socket().isConnected());
	}

	@Test
	public void btToolkitRefusesWithoutBluetooth() {
		BTToolkit bt = new BTToolkit(app);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertFalse(bt.checkEquipment());
		assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
		// The toast record is cleared so that the second check must see a new toast.
		ShadowToast.reset();
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertFalse(bt.checkEquipment());
		assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void btClientConnectsOnItsThreadAndCancelEndsIt() throws Exception {
		BluetoothSocket s = socket();
		// With blockConnect, the client's thread stays alive after the socket reports connected;
		// cancel is what ends it and closes the socket.
		shadowOf(s).blockConnect();
		BTClient client = new BTClient(BluetoothAdapter.getDefaultAdapter(), dev);
		client.start();
		LinkTest.await(() -> s.isConnected());
		client.join(200);
		assertTrue(client.isAlive()); // waiting for the other side
		client.cancel();
		client.join(5000);
		assertFalse(client.isAlive());
		assertFalse(s.isConnected());
	}

	/** A service as a restarted app gets it: nothing in memory, everything from preferences. */
	private RecordActionService restart() throws Exception {
		// Clearing the private static instance and the in-memory list makes getInstance build a
		// new service that reads its records from preferences; context is set before that call.
		Field f = RecordActionService.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		RecordActionService.setActionRecordT(new ArrayList<ActionRecord>());
		RecordActionService.context = app;
		return RecordActionService.getInstance();
	}

	@Test
	public void recordsAreSavedLoadedInOrderAndSelected() throws Exception {
		RecordActionService rs = restart();
		assertTrue(RecordActionService.getActionRecordT().isEmpty());
		rs.createRecord();
		Action a = new Action("1222", Calendar.getInstance()), b = new Action("ss", Calendar.getInstance());
		rs.pushAction(a);
		// pushAction fills an action's otherStartTime only when the next one arrives. So a gets it
		// from b, and b gets it from pushAction(null).
		assertNull(a.otherStartTime);
		rs.pushAction(b);
		assertNotNull(a.otherStartTime);
		rs.pushAction(null);
		assertNotNull(b.otherStartTime);
		rs.closeRecord("loop");
		ActionRecord loop = RecordActionService.curActionRecord;
		rs.createRecord();
		rs.closeRecord("empty");
		rs.saveAll();
		assertEquals("save record ok!", ShadowToast.getTextOfLatestToast());

		restart();
		List<ActionRecord> loaded = RecordActionService.getActionRecordT();
		// Both records come back in the order they were created, the empty one included.
		assertEquals(2, loaded.size());
		ActionRecord got = loaded.get(0);
		assertEquals(loop.generalStringData(), got.generalStringData());
		assertEquals(b.otherStartTime, got.getActions().get(1).otherStartTime);
		assertEquals("ss", got.getActions().get(1).cmd);
		assertEquals("empty", loaded.get(1).getKeyName());
		assertTrue(loaded.get(1).getActions().isEmpty());

		rs = RecordActionService.getInstance();
		// selectRecord by name returns the loaded object and makes it current; an unknown name
		// gives null.
		assertSame(loaded.get(1), rs.selectRecord("empty"));
		assertSame(loaded.get(1), RecordActionService.curActionRecord);
		assertNull(rs.selectRecord("none"));
		assertSame(got, rs.selectRecord(0));
		// An index past the end throws and leaves the current record as it was.
		try {
			rs.selectRecord(2);
			fail();
		} catch (IndexOutOfBoundsException e) {
			assertSame(got, RecordActionService.curActionRecord);
		}

		rs.cleanAllRecord();
		assertEquals("clean all record ok!", ShadowToast.getTextOfLatestToast());
		// cleanAllRecord empties the operatorRecord preferences but not the list in memory, so
		// only a restart shows the records gone.
		assertEquals(2, RecordActionService.getActionRecordT().size());
		SharedPreferences prefs = app.getSharedPreferences("operatorRecord", 0);
		assertTrue(prefs.getAll().isEmpty());
		assertTrue(restart() != rs && RecordActionService.getActionRecordT().isEmpty());
	}

	@Test
	public void siJieFrameHasChecksumAndTrimmedClampedChannels() {
		SiJieCMD c = new SiJieCMD();
		// Byte one is 66 and byte eight 99. Bytes two to five are aileron, elevator, throttle and
		// rudder, byte six holds the flags, and byte seven is the XOR of bytes two to six:
		// 80^80^00^80^00 = 80.
		assertEquals("66 80 80 00 80 00 80 99", c.toString());
		// Each trim shifts its channel's output, and the result is clamped to 00..ff. Aileron
		// 250+10 becomes ff, elevator 5-10 becomes 00, throttle 0x40+3 is 43 and rudder 0x90-3 is
		// 8d; ff^00^43^8d^00 = 31.
		c.cefei = 10;
		c.setAIL(250);
		c.qianjin = -10;
		c.setELE(5);
		c.youmen = 3;
		c.setTHR(0x40);
		c.xuanzhuan = -3;
		c.setRUDD(0x90);
		assertEquals("66 ff 00 43 8d 00 31 99", c.toString());
		c.resetWeitiao(); // trims stay, throttle stays
		// The channels go back to 80 with the trims still applied (8a, 76 and 7d), and throttle
		// keeps 43; 8a^76^43^7d^00 = c2.
		assertEquals("66 8a 76 43 7d 00 c2 99", c.toString());
		c.setSlowFlyToStart(); // trimmed too, with its checksum
		// ac^59^1a^5f^00 = b0.
		assertEquals("66 ac 59 1a 5f 00 b0 99", c.toString());
	}

	@Test
	public void siJieFlagsAreSetAndClearedBitByBit() {
		SiJieCMD c = new SiJieCMD();
		c.setMoto(true);
		c.setMoto(false);
		c.setDinggao(true);
		c.setDinggao(false);
		// After the four calls the flag byte is 0f, and the checksum is 80^0f = 8f.
		assertEquals("66 80 80 00 80 0f 8f 99", c.toString());
		c.resetMoto();
		// resetMoto clears 0c and leaves 03.
		assertEquals("66 80 80 00 80 03 83 99", c.toString());
		c.resetDinggao();
		c.setEmergencyStop();
		c.setFangun(true);
		c.setWutou();
		// Emergency stop, fangun and wutou together leave 70 in the flag byte.
		assertEquals("66 80 80 00 80 70 f0 99", c.toString());
		c.resetEmergencyStop();
		c.setFangun(false);
		c.setWutou();
		// Clearing the first two and calling setWutou again brings the flag byte back to 00.
		assertEquals("66 80 80 00 80 00 80 99", c.toString());
		c.setTHR(0x20);
		c.reset(true); // the plane centres the throttle
		// reset(true) centres throttle at 80 and clears the flags; four 80 bytes XOR to 00.
		assertEquals("66 80 80 80 80 00 00 99", c.toString());
		c.reset(false);
		assertEquals("66 80 80 00 80 00 80 99", c.toString());
	}
}
