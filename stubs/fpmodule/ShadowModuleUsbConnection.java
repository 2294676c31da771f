/*
 * Stand-in for the module's USB side: a UsbDevice of vendor 0x2009 with one interface holding a
 * bulk IN and a bulk OUT endpoint, attached through ShadowUsbManager with permission, and a
 * Robolectric shadow of android.hardware.usb.UsbDeviceConnection whose bulkTransfer carries SCSI
 * bulk-only frames: OUT takes a 31-byte CBW, then the data, into the FingerModule; IN answers with
 * the module's reply, then a 13-byte CSW. Given to a test with
 * @Config(shadows = ShadowModuleUsbConnection.class).
 */
package fpmodule;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbDeviceConnection.class)
public class ShadowModuleUsbConnection extends ShadowUsbDeviceConnection {
	private static final int MAX_PACKET = 512;
	private static final int CBW_SIZE = 31;
	/** The module behind the attached device. */
	public static FingerModule module;

	private int dataToModule = -1;
	private byte[] tag = new byte[4];
	private byte[] toHost = new byte[0];
	private int toHostRead = 0;

	/** Attaches a module device to the context's UsbManager, with permission, and returns it. */
	public static UsbDevice attach(Context context, FingerModule fingerModule) {
		module = fingerModule;
		UsbInterface intf = new UsbInterface(0, 0, "fingerprint", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50);
		intf.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "module", 0, 50);
		configuration.setInterfaces(new UsbInterface[] {intf});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2009, 0x7638, 0, 0, 0, "module",
				"fingerprint module", "1.0", new UsbConfiguration[] {configuration}, "0001", false, false,
				false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "0001";
					}
				});
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
		return device;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
			int n = Math.min(length, toHost.length - toHostRead);
			System.arraycopy(toHost, toHostRead, buffer, offset, n);
			toHostRead += n;
			return n > 0 ? n : -1;
		}
		if (dataToModule > 0) {
			module.write(buffer, offset, length);
			dataToModule -= length;
			if (dataToModule <= 0) {
				queueToHost(new byte[0]);
			}
			return length;
		}
		if (length != CBW_SIZE || buffer[offset] != 'U' || buffer[offset + 3] != 'C') {
			return -1;
		}
		tag = Arrays.copyOfRange(buffer, offset + 4, offset + 8);
		int size = (buffer[offset + 17] & 0xFF) | (buffer[offset + 18] & 0xFF) << 8;
		if (buffer[offset + 16] == 0x11) {
			dataToModule = size;
			return length;
		}
		byte[] reply = new byte[size];
		int got = 0;
		try {
			for (int n = 1; got < size && n > 0; got += n) {
				n = module.read(reply, got, size - got, timeout);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		queueToHost(Arrays.copyOf(reply, got));
		return length;
	}

	/** Data for the host, then the CSW that closes the command. */
	private void queueToHost(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(toHost, toHostRead, toHost.length - toHostRead);
		out.write(data, 0, data.length);
		out.write(new byte[] {'U', 'S', 'B', 'S'}, 0, 4);
		out.write(tag, 0, 4);
		out.write(new byte[5], 0, 5);
		toHost = out.toByteArray();
		toHostRead = 0;
	}
}
