/*
 * Detects the first launch after install by creating a marker file named eltenix_android in the
 * private files directory. isNewInstall returns true only on the call that creates the file. Once
 * the file exists, its contents are read into a static cache. While that cache is set, the method
 * returns false without touching the disk.
 */
package com.eltenix.core.utils;

import android.content.Context;

import com.eltenix.core.utils.log.CoreLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class InstallTracker {
	private static String installId;
	
	public synchronized static boolean isNewInstall(Context context) {
		if (installId == null) {
			// Marker file written on the first launch.
			File installation = new File(context.getFilesDir(), "eltenix_android");
			try {
				if (!installation.exists())
				{
					writeInstallMarker(installation);
					return installation.exists();
				} else {
					installId = readInstallId(installation);
				}
			} catch (IOException e) {
				// I/O failures are logged and reported as not a new install.
				CoreLog.e("ElteNix", "Runtime exception in method 'isNewInstall'");
			}
		}
		return false;
	}

	private static String readInstallId(File installation) throws IOException {
		
		RandomAccessFile f = null;
		byte[] bytes = new byte[0];
		try {
			f = new RandomAccessFile(installation, "r");
			bytes = new byte[(int) f.length()];
			f.readFully(bytes);
		} catch (Exception e) {
			CoreLog.e("ElteNix", e.getMessage());
		} finally {
			if (f != null) {
				f.close();
			}
		}
		return new String(bytes);
	}

	private static void writeInstallMarker( File installation) throws IOException {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(installation);
			// The marker's content is always the text "install", encoded with the default charset.
			String id = "install";
			out.write(id.getBytes());
		} catch (Exception e) {
			CoreLog.e("ElteNix", e.getMessage());
		} finally {
			if (out != null)
				out.close();
		}
	}
}
