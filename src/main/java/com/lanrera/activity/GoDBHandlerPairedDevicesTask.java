/*
 * Lists the bonded Bluetooth devices and posts them as one string with notification 220 at level 1
 * and tag "btdevpairedlist". Errors post level 2 with a tag: BE101 for a missing adapter, BE102
 * for a disabled one, BE201 for a null set and BE202 for an empty one.
 */
package com.lanrera.activity;

import android.bluetooth.BluetoothDevice;

import java.util.Set;

class GoDBHandlerPairedDevicesTask implements Runnable
{

	final GoDBVMActivity.GoDBHandler handler;
	GoDBHandlerPairedDevicesTask (final GoDBVMActivity.GoDBHandler handler)
	{
		this.handler = handler;
	}
	@Override
	public void run()
	{
			// The adapter is not fetched here. The task relies on the value the connect task
			// stored, so it reports BE101 until a connect has run.
			if (handler.activity.mBluetoothAdapter == null) {
				GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 220, 2, "BE101", "BluetoothAdapter is null");
				return;
			}
			if (!(handler.activity.mBluetoothAdapter.isEnabled())) {
				GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 220, 2, "BE102", "BluetoothAdapter is not enabled");
				return;
			}

			Set<BluetoothDevice> mPairedDevices = handler.activity.mBluetoothAdapter.getBondedDevices();
			if (mPairedDevices != null && mPairedDevices.size() > 0) {
				StringBuffer sb = new StringBuffer();
				for (BluetoothDevice mDevice : mPairedDevices) {
					String devName = mDevice.getName();
					// Null names and addresses become empty strings, so every entry keeps both
					// separators.
					if (devName == null) devName = "";
					String devAddress = mDevice.getAddress();
					if (devAddress == null) devAddress = "";

					// Each device adds "name$address|"; two devices give "A$addr1|B$addr2|", with
					// a trailing bar.
					sb.append(devName + "$" + devAddress + "|");
				}
				if (sb.length() > 0) {
					GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 220, 1, "btdevpairedlist", sb.toString());
				}
			} else {
				if (mPairedDevices == null) {
					GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 220, 2, "BE201", "PairedDevices is null");

				} else if (mPairedDevices.size() == 0) {
					GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 220, 2, "BE202", "PairedDevices size is zero");

				}
			}
		}

}
