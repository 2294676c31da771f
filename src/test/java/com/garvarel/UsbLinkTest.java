/*
 * Runs the jobs over USB: ShadowModuleUsbConnection.attach plugs the module in as a device, PTOpen
 * with COMM_USB opens it, and after a detach broadcast the manager reports no connection. With no
 * device attached PTOpen gives -1083.
 */
package com.garvarel;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.android.fpcomm.FPHWInfoData;

import org.junit.Test;
import org.robolectric.annotation.Config;

import fpmodule.ShadowModuleUsbConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = ShadowModuleUsbConnection.class)
public class UsbLinkTest extends ModuleTestBase {

	private int open() {
		return manager.PTOpen(FPHWInfoData.COMM_USB, "usb", 0, null);
	}

	@Test
	public void jobsRunOverUsbUntilDetached() {
		UsbDevice device = ShadowModuleUsbConnection.attach(activity, module);
		assertEquals(0, open());
		enrollAndVerify(1);

		activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
				.putExtra(UsbManager.EXTRA_DEVICE, device));
		// The broadcast reaches its receiver only when the main looper runs, so PTIsConnect must
		// come after this.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(manager.PTIsConnect());
	}

	@Test
	public void noDeviceAttached() {
		assertEquals(-1083, open());
	}
}
