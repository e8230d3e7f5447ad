package club.syrotor.syrotor.misc;

import android.widget.FrameLayout;

/**
 * A camera that shows its preview in a layout and hands each preview frame to a callback.
 */
public interface CameraSupport {

	interface OnPreviewCallBack {
		/**
		 * data is an NV21 frame: width * height luminance bytes first.
		 */
		void onPreviewFrame(byte[] data, int width, int height);
	}

	interface OnCameraInit {
		void onCameraInit();
	}

	void setOnPreviewCallBack(FrameLayout layout, OnPreviewCallBack callBack);

	void setOnCameraInitListener(OnCameraInit onCameraInit);

	/**
	 * Opens the camera; OnCameraInit is called once it is open.
	 */
	void init();

	void resumePreview();

	void pausePreview();

	/**
	 * Safe when no camera is open.
	 */
	void releaseCamera();
}
