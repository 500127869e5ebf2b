/*
 * Reports the external storage root path and whether that storage is mounted with read and write
 * access.
 */
package com.galvitec.tools.ajaxrequest;

import android.os.Environment;

public class FileManagement {
	public static String getSdcardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static boolean hasSdCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
