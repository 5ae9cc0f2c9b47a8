/*
 * Opens a Bluetooth RFCOMM link to the device at the given address and stores the socket, its
 * streams and a reader thread on the handler's activity. run() checks the adapter and resolves the
 * device. It then closes any earlier socket, creates and connects a new one with the SPP UUID, and
 * replaces the old streams. Last, it starts a BtThreadReader on the new input stream. Each failure
 * posts notification 220 at level 3 with an error tag and returns; success posts level 4
 * "btconnect".
 */
package com.lanrera.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class GoDBHandlerConnectTask implements Runnable {
	private final String btDeviceAddress;
	
	final GoDBVMActivity.GoDBHandler handler;
	
	GoDBHandlerConnectTask(final GoDBVMActivity.GoDBHandler handler, String btDeviceAddress) {
		this.handler = handler;
		this.btDeviceAddress = btDeviceAddress;
	}
	
	@Override
	public void run() {
				
			// The adapter is fetched on every run and written to the activity, where the
			// paired-devices task reads it.
			handler.activity.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			BluetoothDevice device = null;

			if (handler.activity.mBluetoothAdapter == null) {
				GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 220, 3, "BE101", "BluetoothAdapter is null");
				return;
			}
			if (!(handler.activity.mBluetoothAdapter.isEnabled())) {
				GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 220, 3, "BE102", "BluetoothAdapter is not enabled");
				return;
			}
			device = handler.activity.mBluetoothAdapter.getRemoteDevice(btDeviceAddress);
			if (device == null) {
				GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 220, 3, "BE401", "BluetoothDevice obtained from " + btDeviceAddress + " is null");
				return;
			}
			// A socket from an earlier connection is closed first. The field is nulled in finally,
			// so it is cleared even when close throws.
			if (handler.activity.btSocket != null) {
				try {
					handler.activity.btSocket.close();
				} catch (Exception e) {
				} finally {
					handler.activity.btSocket = null;
				}
			}

			try {
				handler.activity.btSocket = device.createRfcommSocketToServiceRecord(GoDBVMActivity.SPP_UUID);
			} catch (Exception e) {
				GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 220, 3, "BE501", "BluetoothSocket createRfComm failed " + e.toString());
				return;
			}
			try { Thread.sleep(200); } catch (Exception e) {}
			// Discovery is cancelled before connect, since a connect attempt made while the
			// adapter is discovering is slowed by it.
			if (handler.activity.mBluetoothAdapter.isDiscovering()) {
				try { handler.activity.mBluetoothAdapter.cancelDiscovery(); } catch (Exception e) {}
			}
			try {
				handler.activity.btSocket.connect();
			} catch (Exception e) {
				GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 220, 3, "BE502", "BluetoothSocket connected failed " + e.toString());
				// Close errors are ignored here because the connect failure has already been
				// reported.
				try {
					handler.activity.btSocket.close();
				} catch (Exception ex) {
				}
				return;
			}
			try { Thread.sleep(200); } catch (Exception e) {}

			// Streams from the previous socket are closed and cleared before the new socket's
			// streams replace them.
			if (handler.activity.btOutputStream != null) {
				try {
					handler.activity.btOutputStream.close();
				} catch (Exception e) {
				} finally {
					handler.activity.btOutputStream = null;
				}
			}
			if (handler.activity.btInputStream != null) {
				try {
					handler.activity.btInputStream.close();
				} catch (Exception e) {
				} finally {
					handler.activity.btInputStream = null;
				}
			}

			try {
				handler.activity.btOutputStream = handler.activity.btSocket.getOutputStream();
			} catch (Exception e) {
				GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 220, 3, "BE601", "BtOutputStream obtaining failed " + e.toString());
				return;
			}
			try {
				handler.activity.btInputStream = handler.activity.btSocket.getInputStream();

			} catch (Exception e) {
				GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 220, 3, "BE601", "BtInputStream obtaining failed " + e.toString());
				return;
			}
			try { Thread.sleep(200); } catch (Exception e) {}

			// The reader starts only after both streams were obtained; any earlier return leaves
			// the activity's previous btReader untouched.
			handler.activity.btReader = new BtThreadReader(handler.activity.btInputStream, GoDBVMActivity.gWrap);
			handler.activity.btReader.start();
			GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 220, 4, "btconnect", "success");
			

	}

}
