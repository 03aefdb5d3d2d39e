/*
 * Holds one file name for a player, with a plain getter and setter.
 */
package com.c3.mirrorvideoeditor;

public class VideoPlayerState {
	private String filename;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
}
