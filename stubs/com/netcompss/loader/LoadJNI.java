// Replaces the ffmpeg4android library, which no registry serves: hands the command on to the
// ffmpeg program on PATH (Debian's ffmpeg).
package com.netcompss.loader;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;

public class LoadJNI {
	/** Runs the command in workFolder; vk.log there gets all that ffmpeg prints, then its exit code. */
	public void run(String[] command, String workFolder, Context ctx) throws Exception {
		File log = new File(workFolder, "vk.log");
		Process p = new ProcessBuilder(command).directory(new File(workFolder))
				.redirectErrorStream(true).redirectOutput(log)
				.redirectInput(new File("/dev/null")).start();
		int code = p.waitFor();
		try (FileWriter w = new FileWriter(log, true)) {
			w.write("\nexit code: " + code + "\n");
		}
	}
}
