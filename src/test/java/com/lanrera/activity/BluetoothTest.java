/*
 * Drives the activity's Bluetooth commands through setOsVar on Robolectric shadows and checks the
 * postNotify lines the engine should receive. The tests reach the shared activity's adapter,
 * socket, streams and reader thread directly. Reading, writing and disconnecting are checked in
 * that order on one connection.
 */
package com.lanrera.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;

/** Paired devices, connect and read, write, disconnect, on Robolectric's Bluetooth shadows. */
public class BluetoothTest extends EngineTestBase {

	/**
	 * Builds a shadow device with the name and address that the paired list reports.
	 */
	static BluetoothDevice device(String name, String address) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		return device;
	}

	/**
	 * Every connection test starts here. The adapter must be enabled before btconnect, and the
	 * test waits for notification 220 with state 4.
	 */
	void connect() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		setOsVar("btconnect", "00:11:22:33:44:66");
		waitFor("godb: postNotify 0 220 4 btconnect success");
	}

	@Test
	public void pairedDevicesAreListedAndADisabledAdapterReported() throws Exception {
		BluetoothAdapter adapter = activity.mBluetoothAdapter;
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(
				device("Printer", "00:11:22:33:44:55"), device("Scale", "00:11:22:33:44:77"))));
		setOsVar("btpairedlist", "");
		waitFor("godb: postNotify 0 220 1 btdevpairedlist ");
		// Bonded devices form a set, so their order is not fixed. The check compares the total
		// length and each name$address| entry instead of one whole string.
		String list = output().split("btdevpairedlist ")[1].split("\n")[0];
		assertEquals(list.length(), "Printer$00:11:22:33:44:55|Scale$00:11:22:33:44:77|".length());
		assertTrue(list.contains("Printer$00:11:22:33:44:55|") && list.contains("Scale$00:11:22:33:44:77|"));
		shadowOf(adapter).setEnabled(false);
		setOsVar("btpairedlist", "");
		// A disabled adapter is reported with state 2 and code BE102.
		waitFor("godb: postNotify 0 220 2 BE102 BluetoothAdapter is not enabled");
	}

	@Test
	public void connectedDeviceReadsWritesAndDisconnects() throws Exception {
		connect();
		// The feeder is the device side of the socket's input, so bytes written to it should reach
		// the reader thread.
		final OutputStream device = shadowOf(activity.btSocket).getInputStreamFeeder();
		Thread sender = new Thread() {
			public void run() {
				try {
					device.write(new byte[] { 'O', 'K', '\r', '\n' });
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		sender.start();
		sender.join();
		// The data arrives escaped, with CR and LF as \x0D and \x0A, the form escapeGoDBStringBin
		// produces.
		waitFor("godb: postNotify 0 221 1 data OK\\x0D\\x0A");

		InputStream received = shadowOf(activity.btSocket).getOutputStreamSink();
		// btwrite goes through the engine callback with a raw 0xff byte. The main looper is idled
		// because setOsVar runs there, and the sink must then hold the three bytes unchanged.
		engine("setOsVarCB", "btwrite", new byte[] { 0x02, 'P', (byte) 0xff });
		shadowOf(android.os.Looper.getMainLooper()).idle();
		byte[] written = new byte[3];
		assertEquals(3, received.read(written));
		assertArrayEquals(new byte[] { 0x02, 'P', (byte) 0xff }, written);

		BtThreadReader reader = activity.btReader;
		// After disconnect the reader must end within 10 s, and a later btwrite must fail with
		// NullPointerException, reported as BE701.
		setOsVar("btdisconnect", "");
		assertFalse(reader.shouldRun);
		assertNull(activity.btSocket);
		assertNull(activity.btOutputStream);
		reader.join(10000);
		assertFalse(reader.isAlive());
		setOsVar("btwrite", "x");
		waitFor("godb: postNotify 0 220 3 BE701 BtOutputStream write failed java.lang.NullPointerException");
	}

	@Test
	public void readerEndsAtTheEndOfTheStreamAndWhenReadsFail() throws Exception {
		connect();
		BtThreadReader reader = activity.btReader;
		// Closing the feeder ends the socket's input, which must end the reader. The second
		// reader, with null as its second argument, checks that a failing read ends the thread
		// too.
		shadowOf(activity.btSocket).getInputStreamFeeder().close();
		reader.join(10000);
		assertFalse(reader.isAlive());
		reader = new BtThreadReader(new InputStream() {
			public int read() throws IOException {
				throw new IOException("link lost");
			}
		}, null);
		reader.start();
		reader.join(10000);
		assertFalse(reader.isAlive());
	}
}
