/*
 * Tests of QrScan against the conference server that the StandIns.Servers rule starts fresh for
 * each test. They cover typed codes and their errors, codes read from camera frames, stored
 * conferences opened directly or from a list, and the checks made on resume. Answers arrive on
 * network threads, so each step waits with waitFor while the main looper runs. Stored codes are
 * read back through HelperFactory's DAO service, which keeps them across the activities of one
 * test.
 */
package club.syrotor.syrotor;

import static club.syrotor.syrotor.StandIns.alertMessage;
import static club.syrotor.syrotor.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import club.syrotor.syrotor.misc.HelperFactory;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class QrScanTest {

	/**
	 * Starts the servers before each test; afterwards it stops them and releases the database
	 * helper.
	 */
	@Rule
	public final StandIns.Servers servers = new StandIns.Servers();

	/**
	 * Every QR code stored so far, used to check what a code check kept or dropped.
	 */
	private static List<String> storedCodes() {
		return HelperFactory.getHelper().getDaoService().getAllQrCodes();
	}

	@Test
	public void typedCodeIsCheckedStoredAndOpensTheConference() throws Exception {
		// The stored code reads "scoagora" for the typed " Agora ", so spaces are trimmed, case is
		// lowered and "sco" is put in front.
		StandIns.enter(" Agora ");
		assertEquals("scoagora", HelperFactory.getHelper().getDaoService().getConference().getQrCode());

		QrScan qrScan = Robolectric.buildActivity(QrScan.class).setup().get();
		EditText code = qrScan.findViewById(R.id.edtQRCode);
		code.setText("scotok");
		// The keyboard's Done action confirms the code just as btnOk does.
		code.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor("the conference to open", () -> shadowOf(qrScan).peekNextStartedActivity() != null);
		assertEquals("scotok", HelperFactory.getHelper().getDaoService().getConference().getQrCode());
	}

	@Test
	public void emptyUnknownUnreachableAndOutdatedCodesShowNoConference() throws Exception {
		QrScan qrScan = Robolectric.buildActivity(QrScan.class).setup().get();
		EditText code = qrScan.findViewById(R.id.edtQRCode);
		View ok = qrScan.findViewById(R.id.btnOk);

		// With the field empty, OK shows no dialog at all.
		ok.performClick();
		assertNull(ShadowDialog.getLatestDialog());

		// This second QrScan is left before its answer comes. The code is still stored, but no
		// alert appears for it.
		QrScan left = Robolectric.buildActivity(QrScan.class).setup().get();
		((EditText) left.findViewById(R.id.edtQRCode)).setText("next");
		left.findViewById(R.id.btnOk).performClick();
		left.onBackPressed();
		waitFor("the code checked", () -> !storedCodes().isEmpty());
		assertNull(alertMessage());

		code.setText("nothing");
		ok.performClick();
		// An unknown code gets the qr_error alert.
		waitFor("the error", () -> qrScan.getString(R.string.qr_error).equals(alertMessage()));

		code.setText("next");
		ok.performClick();
		// This code needs a newer app, so old_ws_api is shown. It stays stored only once, even
		// though the left activity sent the same code earlier.
		waitFor("the alert", () -> qrScan.getString(R.string.old_ws_api).equals(alertMessage()));
		assertEquals(Arrays.asList("sconext"), storedCodes());

		// With the conference server down, the check ends in conference_server_error and no
		// activity starts; the server is started again before the test ends.
		StandIns.conference.stop();
		code.setText("agora");
		ok.performClick();
		waitFor("the server error", () -> qrScan.getString(R.string.conference_server_error).equals(alertMessage()));
		assertNull(shadowOf(qrScan).getNextStartedActivity());
		StandIns.conference.start();
	}

	@Test
	public void scannedQrCodeIsChecked() throws Exception {
		// Camera permission is granted so that btnScan opens the camera rather than asking.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		QrScan qrScan = Robolectric.buildActivity(QrScan.class).setup().get();
		qrScan.findViewById(R.id.btnScan).performClick();

		// Reflection reads the private cameraSupport field and then its camera field, to reach the
		// Camera whose shadow feeds preview frames.
		Field support = QrScan.class.getDeclaredField("cameraSupport");
		support.setAccessible(true);
		Field open = support.get(qrScan).getClass().getDeclaredField("camera");
		open.setAccessible(true);
		Camera camera = (Camera) open.get(support.get(qrScan));
		assertTrue(shadowOf(camera).isPreviewing());

		// A frame with an unrelated link keeps the preview running. The conference link with
		// id=scoagora releases the camera and opens that conference.
		shadowOf(camera).invokePreviewCallback(frame("https://example.org/other"));
		assertTrue(shadowOf(camera).isPreviewing());
		shadowOf(camera).invokePreviewCallback(frame("https://conf.example/conf?id=scoagora"));
		assertTrue(shadowOf(camera).isReleased());
		waitFor("the conference to open", () -> shadowOf(qrScan).peekNextStartedActivity() != null);
		assertEquals("scoagora", HelperFactory.getHelper().getDaoService().getConference().getQrCode());
	}

	/** An NV21 camera frame of the default 640 x 480 preview showing the text as a QR code. */
	private static byte[] frame(String text) throws Exception {
		// The 400 x 400 code is smaller than the 640 x 480 preview, so a margin of white pixels is
		// left around it.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
		// NV21 holds 640 * 480 luminance bytes followed by half as many chroma bytes: 307200 +
		// 153600 = 460800.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		// The value 128 makes the chroma part neutral grey; the loop below overwrites only the
		// luminance part.
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < 480; y++)
			for (int x = 0; x < 640; x++)
				frame[y * 640 + x] = (x >= 120 && x < 520 && y >= 40 && y < 440 && code.get(x - 120, y - 40)) ? 0 : (byte) 255;
		return frame;
	}

	@Test
	public void storedConferencesOpenAtOnceOrFromTheList() throws Exception {
		ActivityController<QrScan> controller = Robolectric.buildActivity(QrScan.class).setup();
		QrScan qrScan = controller.get();
		// btnEnter stays hidden while no conference is stored.
		assertEquals(View.GONE, qrScan.findViewById(R.id.btnEnter).getVisibility());

		StandIns.enter("agora");
		// The pause and resume make QrScan read the stored conferences again, which reveals
		// btnEnter.
		controller.pause().resume();
		assertEquals(View.VISIBLE, qrScan.findViewById(R.id.btnEnter).getVisibility());
		// With one stored conference, btnEnter opens it directly.
		qrScan.findViewById(R.id.btnEnter).performClick();
		waitFor("the conference to open", () -> shadowOf(qrScan).peekNextStartedActivity() != null);
		shadowOf(qrScan).getNextStartedActivity();

		StandIns.enter("tok");
		// With two stored conferences, btnEnter instead hides clMainFrame and shows listConf.
		qrScan.findViewById(R.id.btnEnter).performClick();
		assertEquals(View.GONE, qrScan.findViewById(R.id.clMainFrame).getVisibility());
		RecyclerView list = qrScan.findViewById(R.id.listConf);
		// The list gets an exact 480 x 800 size and a layout so its view holders exist; without
		// them findViewHolderForAdapterPosition returns null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertEquals(2, list.getAdapter().getItemCount());
		// The entry at position 1 shows "Open Science Forum" with a logo, and position 0 shows
		// none. Clicking it opens scoagora.
		View forum = list.findViewHolderForAdapterPosition(1).itemView;
		assertEquals("Open Science Forum", ((TextView) forum.findViewById(R.id.tvConfInfo)).getText().toString());
		assertEquals(View.VISIBLE, forum.findViewById(R.id.imgLogo).getVisibility());
		assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgLogo).getVisibility());

		// Cancel hides the list and brings clMainFrame back.
		qrScan.findViewById(R.id.btnCancel).performClick();
		assertEquals(View.VISIBLE, qrScan.findViewById(R.id.clMainFrame).getVisibility());

		qrScan.findViewById(R.id.btnEnter).performClick();
		forum.performClick();
		waitFor("the conference to open", () -> shadowOf(qrScan).peekNextStartedActivity() != null);
		assertEquals("scoagora", HelperFactory.getHelper().getDaoService().getConference().getQrCode());
	}

	@Test
	public void resumeDropsEndedConferencesAndWarnsOfAnOutdatedApp() throws Exception {
		StandIns.enter("agora");
		StandIns.enter("tok");
		// Ends the scotok conference on the server. The check QrScan makes on creation drops it
		// from storage without showing any alert.
		StandIns.conference.end("scotok");
		ActivityController<QrScan> controller = Robolectric.buildActivity(QrScan.class).setup();
		waitFor("the ended conference to go", () -> storedCodes().equals(Arrays.asList("scoagora")));
		assertNull(alertMessage());

		// Raising the minimum API of scoagora to 99 makes the next resume warn with old_ws_api.
		// The stored codes are kept.
		StandIns.conference.raiseMinApi("scoagora", 99);
		controller.pause().resume();
		waitFor("the alert", () -> controller.get().getString(R.string.old_ws_api).equals(alertMessage()));
		assertFalse(storedCodes().isEmpty());
	}
}
