/*
 * Stand-in for ZBar's Java API (see README): ZBar's native decoder is not served for a desktop JVM,
 * so the frame is decoded with ZXing. Only QR codes are looked for, as the app only takes those.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class ImageScanner {

	private SymbolSet results = new SymbolSet();

	/**
	 * ZXing reads every line of the frame, so the scan densities have nothing to set.
	 */
	public void setConfig(int symbology, int config, int value) {
	}

	/**
	 * Returns how many symbols were found; getResults gives them.
	 */
	public int scanImage(Image image) {
		results = new SymbolSet();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width,
				image.height, 0, 0, image.width, image.height, false);
		try {
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
			results.add(new Symbol(Symbol.QRCODE, result.getText()));
		} catch (ReaderException e) {
			// no readable code in this frame
		}
		return results.size();
	}

	public SymbolSet getResults() {
		return results;
	}
}
