/*
 * Holds one byte array in a single lazily created instance, so every caller of getInstance shares
 * the last value set.
 */
package com.evvotix.merlinsignature;

public class Image {
	private byte[] image;
	
	private static Image INSTANCE = null;
	public static Image getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new Image();
		}
		return INSTANCE;
	}
	
	private Image() {
	}
	
	public void SetImage(byte[] image) {
		this.image = image;
	}
	
	public byte[] GetImage() {
		return image;
	}
}
