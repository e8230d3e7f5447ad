/*
 * Drives the old Camera API for a preview shown in a SurfaceView. setOnPreviewCallBack must come
 * first, because init adds its new view to that layout. init checks the permission, opens the
 * camera, adds the view and then fires OnCameraInit. resumePreview and pausePreview switch the
 * preview and the frame callback together. The previewing flag lets surfaceCreated start a preview
 * that was asked for before the surface existed.
 */
package club.syrotor.syrotor.misc;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;

/**
 * CameraSupport over android.hardware.Camera: the preview is shown in a SurfaceView added to the
 * given layout, and frames reach the callback while the preview runs.
 */
@SuppressWarnings("deprecation")
public class CameraModule implements CameraSupport, Camera.PreviewCallback, SurfaceHolder.Callback {

	private static final String LOG_TAG = CameraModule.class.getCanonicalName();

	private final Context context;
	/**
	 * Set by setOnPreviewCallBack; init adds the view here and releaseCamera removes it.
	 */
	private FrameLayout layout;
	private SurfaceView surfaceView;
	private Camera camera;
	/**
	 * True between resumePreview and pausePreview; surfaceCreated reads it.
	 */
	private boolean previewing = false;
	private OnPreviewCallBack onPreviewCallBack;
	private OnCameraInit onCameraInit;

	private CameraModule(Context context) {
		this.context = context;
	}

	/**
	 * Each call makes a new instance with no camera open.
	 */
	public static CameraSupport get(Context context) {
		return new CameraModule(context);
	}

	@Override
	public void setOnPreviewCallBack(FrameLayout layout, OnPreviewCallBack callBack) {
		this.layout = layout;
		this.onPreviewCallBack = callBack;
	}

	@Override
	public void setOnCameraInitListener(OnCameraInit onCameraInit) {
		this.onCameraInit = onCameraInit;
	}

	@Override
	public void init() {
		// Without the permission the camera cannot open: it is asked for, and the next init opens it.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// The cast needs context to be an Activity; the request code is 1.
			ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, 1);
			return;
		}
		try {
			// Throws a RuntimeException when the camera cannot be connected to; init then returns
			// with no view added and no callback fired.
			camera = Camera.open();
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "camera cannot be opened: " + e.getMessage());
			return;
		}
		surfaceView = new SurfaceView(context);
		surfaceView.getHolder().addCallback(this);
		// The holder callback is registered before the view enters the layout, so surfaceCreated
		// is heard when the surface appears.
		layout.addView(surfaceView);
		if (onCameraInit != null)
			onCameraInit.onCameraInit();
	}

	@Override
	public void resumePreview() {
		if (camera == null)
			return;
		// Set before startPreview, so a surface created later restarts the preview too.
		previewing = true;
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	public void pausePreview() {
		if (camera == null)
			return;
		previewing = false;
		camera.setPreviewCallback(null);
		camera.stopPreview();
	}

	@Override
	public void releaseCamera() {
		if (camera != null) {
			// The preview and its callback stop first, so no frame arrives for a released camera.
			pausePreview();
			camera.release();
			camera = null;
		}
		if (surfaceView != null) {
			layout.removeView(surfaceView);
			surfaceView = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The size is read on each frame from the camera's parameters, giving the callback the
		// width and height of data.
		Camera.Size size = camera.getParameters().getPreviewSize();
		onPreviewCallBack.onPreviewFrame(data, size.width, size.height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (camera == null)
			return;
		try {
			camera.setPreviewDisplay(holder);
			// A preview started before the surface existed shows once it is attached.
			if (previewing)
				camera.startPreview();
		} catch (IOException e) {
			Log.e(LOG_TAG, "preview display: " + e.getMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
