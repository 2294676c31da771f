package com.android.fpcomm;

import android.graphics.Bitmap;

import java.io.File;

public class FPImageUtil {
	private final static String TAG = FPImageUtil.class.getSimpleName();
	private final static boolean DEBUG = false;

	private static final String homeFolderName = "fpimage";
	private static final String enrollFolderName = "enrolimage";
	private static final String verifyFolderName = "verifyimage";
	private static final String no_verifyFolderName = "no_verifyimage";

	public static final int enrollType = 1;
	public static final int verifyType = 2;
	public static final int no_verifyType = 3;

	public static void saveMyBitmap(int fid, int type, String fileName, Bitmap mBitmap) {
	}

	public static void deleteAll() {
	}

	private static void delete(File file) {
		FPLogUtil.d(TAG, "delete()......file:" + file.getName());
		if (file.isFile()) {
			File toFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
			file.renameTo(toFile);
			toFile.delete();
			return;
		} else if (file.isDirectory()) {
			File[] chileFiles = file.listFiles();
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

	public static void deleteFidImg(int fid) {
	}

}
