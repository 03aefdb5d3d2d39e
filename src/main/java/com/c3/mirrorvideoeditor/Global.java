/*
 * Static fields that activities share; tests zero both before each run.
 */
package com.c3.mirrorvideoeditor;

public class Global {
	// Counted clicks since the last interstitial request.
	public static int totalClick = 0;
	// Length of the chosen slice in milliseconds.
	public static int difference = 0;
}
