/*
 * Checks, under Robolectric, how FPImageUtil saves bitmaps under fpimage on external storage, in
 * one folder per image type and fid. deleteFidImg(1) must remove fid 1's folders under both
 * enrolimage and no_verifyimage while fid 2's file stays, and deleteAll must remove fpimage
 * itself.
 */
package com.android.fpcomm;

import android.graphics.Bitmap;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FPImageUtilTest {

	/**
	 * The path where the test expects a saved file: type folder, then fid, then file name.
	 */
	private static File image(String typeFolder, int fid, String name) {
		return new File(Environment.getExternalStorageDirectory(), "fpimage/" + typeFolder + "/" + fid + "/" + name);
	}

	@Test
	public void saveAndDelete() {
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		FPImageUtil.saveMyBitmap(1, FPImageUtil.enrollType, "a.png", bitmap);
		FPImageUtil.saveMyBitmap(1, FPImageUtil.no_verifyType, "b.png", bitmap);
		FPImageUtil.saveMyBitmap(2, FPImageUtil.verifyType, "c.png", bitmap);
		assertTrue(image("enrolimage", 1, "a.png").isFile());
		assertTrue(image("no_verifyimage", 1, "b.png").isFile());
		assertTrue(image("verifyimage", 2, "c.png").isFile());

		FPImageUtil.deleteFidImg(1);
		assertFalse(image("enrolimage", 1, "a.png").getParentFile().exists());
		assertFalse(image("no_verifyimage", 1, "b.png").getParentFile().exists());
		assertTrue(image("verifyimage", 2, "c.png").isFile());

		FPImageUtil.deleteAll();
		assertFalse(new File(Environment.getExternalStorageDirectory(), "fpimage").exists());
	}
}
