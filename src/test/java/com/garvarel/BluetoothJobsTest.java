/*
 * Runs FingerPrintManager jobs over a Bluetooth link whose socket, through the ShadowModuleSocket
 * shadow, talks to the FingerModule set up by ModuleTestBase. Each test opens the link at MAC and
 * 57600 baud, then checks return codes, the callback states the listener recorded, and module
 * state such as the LED. Tests chain or replace the base class's user consumer to act at chosen
 * states, for instance closing the link in the middle of a job.
 */
package com.garvarel;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.android.fpcomm.FPHWInfoData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import fpmodule.FingerModule;
import fpmodule.ShadowModuleSocket;
import norneria.BtComm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = ShadowModuleSocket.class)
public class BluetoothJobsTest extends ModuleTestBase {
	private static final String MAC = "00:11:22:33:44:55";
	private static final int SIDE = FPHWInfoData.YW176_WIDTH;
	private BluetoothAdapter adapter;

	/**
	 * Gets the Bluetooth calls past Robolectric's permission checks with an enabled adapter, and
	 * points the socket shadow at this test's module before any open.
	 */
	@Before
	public void enableBluetooth() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		ShadowModuleSocket.module = module;
	}

	private int open() {
		return manager.PTOpen(FPHWInfoData.COMM_BLUETOOTH, MAC, 57600, null);
	}

	/**
	 * Byte i is (i + 1) * seed cut to 8 bits: seed 3 gives 3, 6, 9 and so on, and equal seeds give
	 * equal templates.
	 */
	private byte[] template(int seed) {
		byte[] template = new byte[FPHWInfoData.TEMPLATESIZE];
		for (int i = 0; i < template.length; i++) {
			template[i] = (byte) (i * seed + seed);
		}
		return template;
	}

	/**
	 * After close PTIsConnect turns false; a malformed address is refused with -1004 and a
	 * disabled adapter with -101.
	 */
	@Test
	public void openAndClose() {
		assertEquals(0, open());
		assertTrue(manager.PTIsConnect());
		int[] type = new int[1];
		assertEquals(0, manager.PTGetSensorType(type));
		assertEquals(FPHWInfoData.SENSOR_TYPE_YW176, type[0]);
		assertEquals(0, manager.PTClose());
		assertFalse(manager.PTIsConnect());

		assertEquals(-1004, manager.PTOpen(FPHWInfoData.COMM_BLUETOOTH, "00-11-22", 57600, null));
		shadowOf(adapter).setEnabled(false);
		assertEquals(-101, open());
	}

	/**
	 * A 16-byte number makes the round trip; after PTWipeSNData it reads back as all zeros, and a
	 * 15-byte one is refused with -1004.
	 */
	@Test
	public void serialNumber() {
		open();
		byte[] sn = "SN-0123456789abc".getBytes();
		byte[] read = new byte[16];
		assertEquals(0, manager.PTSetSNData(sn));
		assertEquals(0, manager.PTGetSNData(read));
		assertArrayEquals(sn, read);
		assertEquals(0, manager.PTWipeSNData());
		assertEquals(0, manager.PTGetSNData(read));
		assertArrayEquals(new byte[16], read);
		assertEquals(-1004, manager.PTSetSNData(new byte[15]));
	}

	/**
	 * The value keeps all 32 bits, top bit included; index 6 gives -1035, which toStatus yields
	 * for module status 0x26, since FingerModule keeps indexes 0 to 5.
	 */
	@Test
	public void parameters() {
		open();
		int[] value = new int[1];
		assertEquals(0, manager.PTSetSession(5, 0x87654321));
		assertEquals(0, manager.PTGetSession(5, value));
		assertEquals(0x87654321, value[0]);
		assertEquals(-1035, manager.PTSetSession(6, 1));
	}

	/**
	 * Enrolling id 1 fills the slot, makes the count 1 and the next empty id 2; enrolling id 1
	 * again gives -1045.
	 */
	@Test
	public void enroll() throws Exception {
		open();
		int[] count = new int[1];
		assertEquals(0, manager.PTEnroll(1, -1));
		assertEquals(0, manager.PTCheckIDTemplate(1));
		assertEquals(0, manager.PTListAllFingers(count));
		assertEquals(1, count[0]);
		assertEquals(0, manager.PTNextEmptyID(count));
		assertEquals(2, count[0]);
		assertEquals(-1045, manager.PTEnroll(1, -1));

		// An all-zero finger, which FingerModule refuses when more than half its pixels are zero,
		// makes the job report state 1; the listener then puts a real finger on and the enroll
		// succeeds.
		finger = new byte[FPHWInfoData.IMGBUFFERSIZE];
		user = user.andThen(state -> {
			if (state == 1) {
				finger = fingerImage(2);
				module.putFinger(finger);
			}
		});
		assertEquals(0, manager.PTEnroll(2, -1));
		assertTrue(callbacks.contains(1));

		// the link closes while the finger is to be lifted: the enroll ends with that error
		user = user.andThen(state -> {
			if (state == 7) {
				manager.PTClose();
			}
		});
		// Starts at 1 so the test fails if the thread never sets a result; join waits at most 10
		// s, so a hung job can't hang the test.
		int[] result = {1};
		Thread enroll = new Thread(() -> result[0] = manager.PTEnroll(3, -1));
		enroll.start();
		enroll.join(10000);
		assertEquals(-1036, result[0]);
	}

	/**
	 * A different finger at the enrolled id gives -1046 and an empty id -1043; the LED is expected
	 * off after the jobs.
	 */
	@Test
	public void verify() {
		open();
		enrollAndVerify(1);
		assertFalse(module.ledOn());
		module.putFinger(fingerImage(2));
		assertEquals(-1046, manager.PTVerify(1, -1));
		assertEquals(-1043, manager.PTVerify(2, -1));
	}

	/**
	 * PTVerifyAll searches the enrolled ids: finger 3 finds id 2, an unknown finger gives -1047.
	 */
	@Test
	public void identify() {
		open();
		finger = fingerImage(2);
		assertEquals(0, manager.PTEnroll(1, -1));
		finger = fingerImage(3);
		assertEquals(0, manager.PTEnroll(2, -1));
		int[] id = new int[1];
		module.putFinger(finger);
		assertEquals(0, manager.PTVerifyAll(id, -1));
		assertEquals(2, id[0]);
		assertFalse(module.ledOn());
		module.putFinger(fingerImage(4));
		assertEquals(-1047, manager.PTVerifyAll(id, -1));
	}

	/**
	 * A captured template is not all zeros; a template matches itself, and two fingers' templates
	 * give -1046.
	 */
	@Test
	public void captureAndMatch() {
		open();
		byte[] first = new byte[FPHWInfoData.TEMPLATESIZE];
		byte[] second = new byte[FPHWInfoData.TEMPLATESIZE];
		assertEquals(0, manager.PTCapture(first, -1));
		assertFalse(module.ledOn());
		assertFalse(Arrays.equals(new byte[first.length], first));
		finger = fingerImage(2);
		assertEquals(0, manager.PTCapture(second, -1));
		assertEquals(0, manager.PTMatch(first, first));
		assertEquals(-1046, manager.PTMatch(first, second));
	}

	/**
	 * A stored template loads back unchanged; an empty id gives -1043.
	 */
	@Test
	public void storeAndLoad() {
		open();
		byte[] loaded = new byte[FPHWInfoData.TEMPLATESIZE];
		assertEquals(0, manager.PTStoreFinger(template(3), 7));
		assertEquals(0, manager.PTLoadFinger(loaded, 7));
		assertArrayEquals(template(3), loaded);
		assertEquals(-1043, manager.PTLoadFinger(loaded, 8));
	}

	@Test
	public void delete() {
		open();
		int[] count = new int[1];
		manager.PTStoreFinger(template(1), 1);
		manager.PTStoreFinger(template(2), 2);
		assertEquals(0, manager.PTDeleteFinger(1));
		assertEquals(-1043, manager.PTCheckIDTemplate(1));
		manager.PTListAllFingers(count);
		assertEquals(1, count[0]);
		assertEquals(0, manager.PTDeleteAllFingers());
		manager.PTListAllFingers(count);
		assertEquals(0, count[0]);
	}

	/**
	 * PTGrab reports states 3, 20 and 21; the grabbed image is the top-left SIDE x SIDE corner of
	 * the finger image, whose rows are FingerModule.WIDTH bytes apart.
	 */
	@Test
	public void images() {
		open();
		module.putFinger(finger);
		byte[] image = new byte[SIDE * SIDE];
		assertEquals(0, manager.PTGrab(image, -1, 0));
		assertEquals(List.of(3, 20, 21), callbacks);
		for (int y = 0; y < SIDE; y++) {
			for (int x = 0; x < SIDE; x++) {
				assertEquals(finger[y * FingerModule.WIDTH + x], image[y * SIDE + x]);
			}
		}
		byte[] upImage = new byte[SIDE * SIDE];
		assertEquals(0, manager.PTGrabCheck());
		assertEquals(0, manager.PTUpImg(upImage));
		assertArrayEquals(image, upImage);

		// Each raw byte becomes a grey pixel with r = g = b, and converting back gives the same
		// bytes.
		Bitmap bitmap = manager.PTBitmapFromRaw(image, SIDE);
		assertEquals(SIDE, bitmap.getWidth());
		assertEquals(SIDE, bitmap.getHeight());
		int grey = image[SIDE * 3 + 5] & 0xFF;
		assertEquals(Color.rgb(grey, grey, grey), bitmap.getPixel(5, 3));
		assertArrayEquals(image, manager.PTRawFromBitmap(bitmap));

		// the link drops before the image comes up: PTGrab gives that error
		user = state -> {
			if (state == 20) {
				BtComm.getInstance(activity).btclose();
			}
		};
		assertEquals(-1036, manager.PTGrab(image, -1, 0));
	}

	/**
	 * Works the module buffers directly: two generated from one image, merged, buffer 1 stored at
	 * id 5, loaded into buffer 2, then matched and searched back to id 5; a second finger in
	 * buffer 1 then fails both match (-1046) and merge (-1052).
	 */
	@Test
	public void charBuffers() {
		open();
		module.putFinger(finger);
		assertEquals(0, manager.PTGrabCheck());
		assertEquals(0, manager.PTGenerateChar(0));
		assertEquals(0, manager.PTGenerateChar(1));
		assertEquals(0, manager.PTMergeChar(0, 2));
		assertEquals(0, manager.PTStoreChar(1, 5));
		assertEquals(0, manager.PTCheckIDTemplate(5));
		assertEquals(0, manager.PTLoadChar(2, 5));
		assertEquals(0, manager.PTMatchChar(0, 2));
		byte[] stored = new byte[FPHWInfoData.TEMPLATESIZE];
		byte[] generated = new byte[FPHWInfoData.TEMPLATESIZE];
		assertEquals(0, manager.PTUpChar(stored, 2));
		assertEquals(0, manager.PTUpChar(generated, 0));
		assertArrayEquals(generated, stored);
		int[] id = new int[1];
		assertEquals(0, manager.PTSearchChar(2, 1, 1700, id));
		assertEquals(5, id[0]);

		module.putFinger(fingerImage(2));
		manager.PTGrabCheck();
		assertEquals(0, manager.PTGenerateChar(1));
		assertEquals(-1046, manager.PTMatchChar(0, 1));
		assertEquals(-1052, manager.PTMergeChar(0, 2));
	}

	/**
	 * With a user who never acts the enroll waits; once callback 3 has come, PTCancel ends it with
	 * -1080.
	 */
	@Test
	public void cancelAndTimeout() throws Exception {
		open();
		user = state -> { };
		int[] result = new int[1];
		Thread enroll = new Thread(() -> result[0] = manager.PTEnroll(1, -1));
		enroll.start();
		while (!callbacks.contains(3)) {
			Thread.sleep(10);
		}
		assertEquals(0, manager.PTCancel());
		enroll.join(10000);
		assertEquals(-1080, result[0]);

		// Every callback moves Robolectric's clock on by 31 seconds, and the grab is expected to
		// give -1041.
		user = state -> ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
		assertEquals(-1041, manager.PTGrabCheck());

		// a read that the module sends too few bytes for times out, and the next job gets its answer
		assertEquals(-1041, BtComm.getInstance(activity).btCommRead(new byte[1], 0, 1));
		assertEquals(0, manager.PTListAllFingers(new int[1]));
	}

	/**
	 * With the default user one enroll gives three rounds, each a prompt 4, 5 or 6, then 3, 19 and
	 * 7 twice; PTUpImg alone reports only 20 and 21.
	 */
	@Test
	public void callbacksInOrder() {
		open();
		assertEquals(0, manager.PTEnroll(1, -1));
		assertEquals(List.of(4, 3, 19, 7, 7, 5, 3, 19, 7, 7, 6, 3, 19, 7, 7), callbacks);
		callbacks.clear();
		assertEquals(0, manager.PTUpImg(new byte[SIDE * SIDE]));
		assertEquals(List.of(20, 21), callbacks);
	}

	/**
	 * Needs no open link: the shadow device records the PIN and bond that BtComm.pair sets, and a
	 * malformed address gives false.
	 */
	@Test
	public void pairing() {
		BluetoothDevice device = adapter.getRemoteDevice(MAC);
		shadowOf(device).setCreatedBond(true);
		assertTrue(BtComm.pair(MAC, "1234"));
		assertFalse(BtComm.pair("00-11-22", "1234"));
		assertArrayEquals("1234".getBytes(), shadowOf(device).getPin());
		assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
	}

	/**
	 * Before any PTOpen every listed job, PTCancel included, gives -1038.
	 */
	@Test
	public void notConnected() {
		assertEquals(-1038, manager.PTEnroll(1, -1));
		assertEquals(-1038, manager.PTVerifyAll(new int[1], -1));
		assertEquals(-1038, manager.PTGrab(new byte[SIDE * SIDE], -1, 0));
		assertEquals(-1038, manager.PTGetSNData(new byte[16]));
		assertEquals(-1038, manager.PTCancel());
	}
}
