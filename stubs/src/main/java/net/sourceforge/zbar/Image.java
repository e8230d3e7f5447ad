/*
 * Stand-in for ZBar's Java API (see README): a frame to scan. Only the luminance plane of "Y800"
 * (8-bit grey, one byte a pixel) is read, which is also how an NV21 camera frame begins.
 */
package net.sourceforge.zbar;

public class Image {

	final int width;
	final int height;
	byte[] data;

	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
