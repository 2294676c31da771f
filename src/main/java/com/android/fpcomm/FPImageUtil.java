/*
 * Saves fingerprint bitmaps as PNG files on external storage and deletes them again. Files sit
 * under fpimage/<type folder>/<fid>, and fidFolder builds that path for both saveMyBitmap and
 * deleteFidImg. Deletion walks a tree depth first, renaming each entry before deleting it.
 */
package com.android.fpcomm;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FPImageUtil {
	private final static String TAG = FPImageUtil.class.getSimpleName();
	private final static boolean DEBUG = false;

	private static final String homeFolderName = "fpimage";
	private static final String enrollFolderName = "enrolimage";
	private static final String verifyFolderName = "verifyimage";
	private static final String no_verifyFolderName = "no_verifyimage";

	/**
	 * Any other type value, not only no_verifyType, is mapped to the no_verifyimage folder by
	 * typeFolderName.
	 */
	public static final int enrollType = 1;
	public static final int verifyType = 2;
	public static final int no_verifyType = 3;

	private static File homeFolder() {
		return new File(Environment.getExternalStorageDirectory(), homeFolderName);
	}

	private static String typeFolderName(int type) {
		switch (type) {
			case enrollType:
				return enrollFolderName;
			case verifyType:
				return verifyFolderName;
			default:
				return no_verifyFolderName;
		}
	}

	/** The folder of one fid's images of one type: fpimage/<type folder>/<fid>. */
	private static File fidFolder(int type, int fid) {
		return new File(new File(homeFolder(), typeFolderName(type)), String.valueOf(fid));
	}

	/**
	 * Creates the fid folder first and overwrites a file of the same name. If the folder can't be
	 * made, opening the stream throws FileNotFoundException, an IOException, so the failure is
	 * logged and nothing is saved.
	 */
	public static void saveMyBitmap(int fid, int type, String fileName, Bitmap mBitmap) {
		File folder = fidFolder(type, fid);
		folder.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(folder, fileName))) {
			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			FPLogUtil.e(TAG, "saveMyBitmap failed: " + e.getMessage());
		}
	}

	public static void deleteAll() {
		delete(homeFolder());
	}

	/**
	 * Children are deleted before their directory, since a non-empty directory cannot be deleted.
	 * Each entry is first renamed to its path plus the current milliseconds, then deleted under
	 * that name. A path that is neither a file nor a directory, for example one that does not
	 * exist, is left alone.
	 */
	private static void delete(File file) {
		FPLogUtil.d(TAG, "delete()......file:" + file.getName());
		if (file.isFile()) {
			File toFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
			file.renameTo(toFile);
			toFile.delete();
			return;
		} else if (file.isDirectory()) {
			File[] chileFiles = file.listFiles();
			// listFiles returns null when the directory cannot be listed; that case is handled
			// like an empty directory.
			if (chileFiles == null || chileFiles.length == 0) {
				File toFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
				file.renameTo(toFile);
				toFile.delete();
				return;
			}
			for (int i = 0; i < chileFiles.length; i++) {
				delete(chileFiles[i]);
			}
			File toFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
			file.renameTo(toFile);
			toFile.delete();
			return;
		}
	}

	/**
	 * Clears this fid's folder under each of the three type folders; delete skips any folder that
	 * does not exist.
	 */
	public static void deleteFidImg(int fid) {
		for (int type : new int[] {enrollType, verifyType, no_verifyType}) {
			delete(fidFolder(type, fid));
		}
	}

}
