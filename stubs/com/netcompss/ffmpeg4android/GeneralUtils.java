// Replaces the ffmpeg4android library's helpers, which no registry serves; LoadJNI hands the work
// on to Debian's ffmpeg.
package com.netcompss.ffmpeg4android;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class GeneralUtils {
	private static final String EXIT_CODE = "exit code: ";

	public static boolean checkIfFileExistAndNotEmpty(String path) {
		File f = new File(path);
		return f.isFile() && f.length() > 0;
	}

	public static void copyFileToFolder(String file, String folder) throws IOException {
		File src = new File(file);
		Files.copy(src.toPath(), new File(folder, src.getName()).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
	}

	/** Copies each licence file (*.lic) of the app's assets that workFolder lacks. */
	public static void copyLicenseFromAssetsToSDIfNeeded(Activity act, String workFolder) {
		try {
			for (String name : act.getAssets().list("")) {
				File dest = new File(workFolder, name);
				if (name.endsWith(".lic") && !dest.exists()) {
					try (InputStream in = act.getAssets().open(name)) {
						Files.copy(in, dest.toPath());
					}
				}
			}
		} catch (IOException e) {
			Log.e("ffmpeg4android", "licence copy failed", e);
		}
	}

	/** Reads the exit code that LoadJNI wrote last into the log. */
	public static String getReturnCodeFromLog(String logPath) {
		try {
			String log = new String(Files.readAllBytes(new File(logPath).toPath()));
			int at = log.lastIndexOf(EXIT_CODE);
			if (at >= 0) {
				int code = Integer.parseInt(log.substring(at + EXIT_CODE.length()).trim());
				return code == 0 ? "Transcoding Status: Finished OK" : "Transcoding Status: Failed";
			}
		} catch (IOException | NumberFormatException e) {
		}
		return "Transcoding Status: Unknown";
	}
}
