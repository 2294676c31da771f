package com.garvarel;

import android.app.Activity;

import com.android.fpcomm.DevComm;
import com.android.fpcomm.impl.FPBTControllerImpl;
import com.android.fpcomm.impl.FPDFUartControllerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntConsumer;

import android_serialport_api.DFUartComm;
import fpmodule.FingerModule;
import norlaren.HUComm;
import norneria.BtComm;

import static org.junit.Assert.assertEquals;

/** An app's use of FingerPrintManager against a module stand-in, with a listener that plays the user. */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTestBase {
	protected final FingerModule module = new FingerModule();
	protected final List<Integer> callbacks = new CopyOnWriteArrayList<>();
	protected byte[] finger = fingerImage(1);
	/** Puts the finger on at the prompts 4, 5 and 6 and lifts it at 7. */
	protected IntConsumer user = state -> {
		if (state >= 4 && state <= 6) {
			module.putFinger(finger);
		} else if (state == 7) {
			module.liftFinger();
		}
	};
	protected Activity activity;
	protected FingerPrintManager manager;

	@Before
	public void startApp() throws Exception {
		for (Class<?> c : new Class<?>[] {FingerPrintManager.class, DevComm.class, FPBTControllerImpl.class,
				FPDFUartControllerImpl.class, DFUartComm.class, HUComm.class, BtComm.class}) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		manager = FingerPrintManager.getInstance(activity);
		manager.setOnSdkStatusListener((state, progress) -> {
			callbacks.add(state);
			user.accept(state);
		});
	}

	@After
	public void closeApp() {
		manager.PTClose();
	}

	/** A finger's 242 x 266 image, different for each seed, with no zero pixel. */
	protected static byte[] fingerImage(int seed) {
		byte[] image = new byte[FingerModule.WIDTH * FingerModule.HEIGHT];
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) (((i % FingerModule.WIDTH) * 7 + (i / FingerModule.WIDTH) * 13 + seed * 31) % 250 + 1);
		}
		return image;
	}

	/** Enrolls a finger at id, then verifies it: the jobs that every link must carry. */
	protected void enrollAndVerify(int id) {
		assertEquals(0, manager.PTEnroll(id, -1));
		module.putFinger(finger);
		assertEquals(0, manager.PTVerify(id, -1));
	}
}
