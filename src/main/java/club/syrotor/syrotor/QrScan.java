/*
 * Entry screen where the user joins a conference by scanning a QR code, typing a code, or picking
 * one already stored. Every path sets camScannedValue and calls checkQrCode, which fetches the
 * conference, saves it through DAOService and opens ConferenceActivity, unless its minimum API
 * exceeds Constant.minApi. Camera frames go from CameraSupport into onPreviewCallBack, where the
 * ImageScanner made by initScanner decodes them. A layout listener shrinks the screen and releases
 * the camera when the visible window gets shorter, and onResume refreshes the stored codes against
 * the server.
 */
package club.syrotor.syrotor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import club.syrotor.syrotor.adapter.SmallConfAdapter;
import club.syrotor.syrotor.dao.DAOService;
import club.syrotor.syrotor.misc.CameraModule;
import club.syrotor.syrotor.misc.CameraSupport;
import club.syrotor.syrotor.misc.HelperFactory;
import club.syrotor.syrotor.model.ConferenceNew;
import club.syrotor.syrotor.model.Constant;
import club.syrotor.syrotor.model.ResponseHeader;
import club.syrotor.syrotor.model.SmallConfInfo;
import club.syrotor.syrotor.serverrequest.RequestApi;
import club.syrotor.syrotor.serverrequest.RestService;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QrScan extends AppCompatActivity implements View.OnClickListener, CameraSupport.OnCameraInit {
	
	static{
		// Loaded in the static block so the native code is present before initScanner creates the
		// first ImageScanner.
		System.loadLibrary("iconv");
		System.loadLibrary("ZBarDecoder");
	}
	
	private String LOG_TAG = getClass().getCanonicalName();
	
	private ProgressDialog dPleaseWait;
	private DAOService daoService;
	private RequestApi conferenceApi;
	
	private EditText edtQRCode;
	private FrameLayout camLayout;
	private Button btnScan, btnOk, btnEnter, btnCancel;
	private TextView tvScan, tvOr;
	private CameraSupport cameraSupport;
	private ImageScanner scanner;
	/**
	 * isBig tells whether the full layout with camera, hints and Enter button is shown;
	 * btnScanTapped and onBackPressed branch on camPreviewing, which a decoded frame clears while
	 * its symbols are checked.
	 */
	private boolean isBig, camPreviewing=false;
	/**
	 * The code that the next checkQrCode call sends; each input path overwrites it first.
	 */
	private String camScannedValue="";
	private ConstraintLayout clMainFrame;
	private RecyclerView listConf;
	private LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		setContentView(R.layout.activity_qr_scan);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		isBig=true;
		
		daoService = HelperFactory.getHelper().getDaoService();
		conferenceApi = RestService.getConferenceApi(this);
		
		edtQRCode = findViewById(R.id.edtQRCode);
		camLayout = findViewById(R.id.ffPreview);
		btnScan = findViewById(R.id.btnScan);
		btnScan.setOnClickListener(this);
		btnOk = findViewById(R.id.btnOk);
		btnOk.setOnClickListener(this);
		btnEnter = findViewById(R.id.btnEnter);
		btnEnter.setOnClickListener(this);
		btnEnter.setVisibility(View.GONE);
		btnCancel = findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(v -> hideList());
		edtQRCode.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				makeManual();
				return true;
			}
			return false;
		});
		tvOr = findViewById(R.id.tvOr);
		tvScan = findViewById(R.id.tvScan);

		clMainFrame = findViewById(R.id.clMainFrame);
		// Fires on every layout pass, so both branches of the listener compare against isBig and
		// act only when the state changes.
		clMainFrame.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);

		listConf = findViewById(R.id.listConf);

		reDraw();
		
		cameraSupport = CameraModule.get(this);
		cameraSupport.setOnPreviewCallBack(camLayout, onPreviewCallBack);
		cameraSupport.setOnCameraInitListener(this);

		daoService.listSmallConfInfo();

		Log.e(LOG_TAG, "");
	}

	private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			// When a dimension name is missing, getIdentifier returns 0 and that bar counts as 0
			// px.
			int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
			int navbarHeight = 0;
			if (resourceId > 0) {
				navbarHeight = getResources().getDimensionPixelSize(resourceId);
			}

			resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			int statusBarHeight = 0;
			if (resourceId > 0) {
				statusBarHeight = getResources().getDimensionPixelSize(resourceId);
			}

			Rect r = new Rect();
			// r will be populated with the still visible area of the window
			getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

			// Example: root 2000 px, status bar 60, navigation bar 120 and visible frame 1820 give
			// 0, so the full layout stays; a visible frame of 1100 gives 720, which releases the
			// camera and shrinks the layout.
			int heightDiff = clMainFrame.getRootView().getHeight() - (statusBarHeight + navbarHeight + r.height());
			if (heightDiff <= 0) {
				if (!isBig) {
					isBig = true;
					reDraw();
				}
			} else if (isBig) {
				isBig = false;
				releaseCamera();
				reDraw();
			}
		}
	};
	
	CameraSupport.OnPreviewCallBack onPreviewCallBack = (data, width, height) -> {
		// Y800 is ZBar's 8-bit grayscale format, so the scanner reads the first width times height
		// bytes of data as luminance.
		Image barcode = new Image(width, height, "Y800");
		barcode.setData(data);
		int result = scanner.scanImage(barcode);
		// A nonzero result means at least one symbol was decoded; the preview pauses while the
		// symbols are checked, then it is either released or resumed below.
		if (result != 0) {
			camPreviewing = false;
			cameraSupport.pausePreview();
			SymbolSet syms = scanner.getResults();
			boolean findQr = false;
			camScannedValue = "";
			for (Symbol sym : syms) {
				if (sym.getType() == Symbol.QRCODE) {
					camScannedValue = sym.getData();
					// Only QR symbols whose text starts with sco, or with the conference link
					// followed by sco, are accepted; any other symbol is skipped and the loop
					// tries the next one.
					if (!camScannedValue.startsWith("sco") &&
							!camScannedValue.startsWith("https://conf.example/conf?id=sco"))
						continue;
					// The link part is 29 characters long, so the kept value starts at sco, just
					// like a typed code.
					if (camScannedValue.startsWith("https://conf.example/conf?id=sco"))
						camScannedValue = camScannedValue.substring(29);
					findQr = true;
					break;
				}
			}
			// A match releases the camera before the request; with no match, scanning goes on from
			// the resumed preview.
			if (findQr){
				releaseCamera();
				pleaseWait(true);
				checkQrCode();
			}else {
				camPreviewing = true;
				cameraSupport.resumePreview();
			}
		}
	};
	
	/**
	 * Lets pleaseWait open at most one progress dialog and dismiss only a dialog it has opened.
	 */
	private boolean isPleaseWait=false;

	/**
	 * Sends all stored codes to the server, writes the returned summaries back and then updates
	 * the Enter button; nothing is sent when the DAO returns null.
	 */
	private void checkQrCodes(){
		List<String> qrCodes = daoService.getAllQrCodes();
		if (qrCodes != null){
			conferenceApi.checkQrCodeConfNew(qrCodes).enqueue(new Callback<ResponseHeader<List<SmallConfInfo>>>() {
				@Override
				public void onResponse(Call<ResponseHeader<List<SmallConfInfo>>> call, Response<ResponseHeader<List<SmallConfInfo>>> response) {
					List<SmallConfInfo> confInfos = new ArrayList<>();
					if (response.body() != null){
						confInfos = response.body().getData();
						// Only the first entry's minimum API is compared; a higher value shows the
						// update warning, but the list is still saved below.
						if (confInfos.size() > 0 && confInfos.get(0).getMinApi() > Constant.minApi){
							showBadApi();
						}
					}
					// When the body is null, an empty list is passed on.
					daoService.updateSmallConf(confInfos);
					showEnterButton();
				}

				@Override
				public void onFailure(Call<ResponseHeader<List<SmallConfInfo>>> call, Throwable t) {

				}
			});
		}
	}

	/**
	 * Hides the main frame and fills listConf; tapping a row uses its code as camScannedValue and
	 * checks it in the same way as a scanned code.
	 */
	private void showList(List<SmallConfInfo> confInfos){
		clMainFrame.setVisibility(View.GONE);
		SmallConfAdapter adapter = new SmallConfAdapter(confInfos);
		listConf.setLayoutManager(linearLayoutManager);
		listConf.setAdapter(adapter);
		adapter.setOnClickListener(s -> {
			camScannedValue = s;
			hideList();
			pleaseWait(true);
			checkQrCode();
		});
		DividerItemDecoration itemDecorator = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
		itemDecorator.setDrawable(ContextCompat.getDrawable(this, R.drawable.list_devider_decorator));
		// showList can run many times, so the divider is added only once, though each call builds
		// a new adapter.
		if (listConf.getItemDecorationCount() == 0)
			listConf.addItemDecoration(itemDecorator);
	}

	private void hideList(){
		clMainFrame.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The Enter button is first set from the local codes, then set again once checkQrCodes'
		// reply has updated them.
		showEnterButton();
		checkQrCodes();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// After this, a late server reply finds isPleaseWait false and its pleaseWait(false) does
		// nothing.
		releaseCamera();
		pleaseWait(false);
	}

	private void showEnterButton(){
		List<String> qrCodes = daoService.getAllQrCodes();
		if (qrCodes == null || qrCodes.isEmpty())
			btnEnter.setVisibility(View.GONE);
		else
			btnEnter.setVisibility(View.VISIBLE);
	}
	
	private void reDraw(){
		// The Enter button follows the stored codes only in the full layout; the shrunk layout
		// always hides it.
		if (isBig) {
			camLayout.setVisibility(View.VISIBLE);
			tvScan.setVisibility(View.VISIBLE);
			tvOr.setVisibility(View.VISIBLE);
			showEnterButton();
		}  else {
			camLayout.setVisibility(View.GONE);
			btnEnter.setVisibility(View.GONE);
			tvScan.setVisibility(View.GONE);
			tvOr.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}
	
	private void initScanner() {
		scanner = new ImageScanner();
		// Density 3 on both axes makes ZBar scan every third row and column, and symbol type 0
		// applies the setting to every symbology.
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);
		cameraSupport.init();
	}
	
	@Override
	public void onCameraInit() {
		// The preview starts only once CameraSupport reports the camera ready.
		cameraSupport.resumePreview();
		camPreviewing = true;
		reDraw();
	}
	
	private void releaseCamera() {
		cameraSupport.releaseCamera();
		camPreviewing = false;
		reDraw();
	}
	
	void pleaseWait(boolean state){
		if (state && !isPleaseWait){
			dPleaseWait = ProgressDialog.show (this, getString(R.string.qr_checking),
					getString(R.string.qr_checking_wait), true);
			dPleaseWait.show();
			isPleaseWait = true;
		}else if (!state && isPleaseWait){
			dPleaseWait.dismiss();
			isPleaseWait = false;
		}
	}
	
	void btnScanTapped() {
		// One button toggles the camera: when it is off, the keyboard is hidden and the camera is
		// started; when it is on, the camera is released.
		if (!camPreviewing) {
			hideKeyboard(edtQRCode);
			initScanner();
		}else {
			releaseCamera();
			reDraw();
		}
	}
	
	void makeManual(){
		releaseCamera();
		reDraw();
		// Input is trimmed and lowercased, so " SCO12 " is sent as sco12. Unlike btnOkPressed, an
		// empty field is still sent, as the bare prefix sco.
		camScannedValue= edtQRCode.getText().toString().trim().toLowerCase();
		pleaseWait(true);
		checkQrCode();
	}
	
	void btnOkPressed(){
		camScannedValue = edtQRCode.getText().toString().trim().toLowerCase();
		if (!camScannedValue.equals("")) {
			pleaseWait(true);
			checkQrCode();
		}
	}

	void btnEnterPressed(){
		List<String> qrCodes = daoService.getAllQrCodes();
		if (qrCodes == null || qrCodes.isEmpty())
			showEnterButton();
		else {
			// A single stored code is checked at once, and two or more open the list to choose
			// from.
			if (qrCodes.size() == 1) {
				camScannedValue = qrCodes.get(0);
				pleaseWait(true);
				checkQrCode();
			}else {
				//Show conferences list, and select one to start
				showList(daoService.listSmallConfInfo());
			}
		}
	}
	
	void checkQrCode(){
		// The prefix is added when missing, so 12 and sco12 both send sco12.
		conferenceApi.getQrCodeConfNew(camScannedValue.startsWith("sco") ? camScannedValue : "sco" + camScannedValue)
				.enqueue(new Callback<ResponseHeader<ConferenceNew>>() {
			@Override
			public void onResponse(Call<ResponseHeader<ConferenceNew>> call, Response<ResponseHeader<ConferenceNew>> response) {
				pleaseWait(false);
				// Only HTTP 200 with a body counts as found. The conference is saved and the field
				// cleared before the API check, so an outdated conference is stored but not
				// opened.
				if (response.code() == 200 && response.body() != null){
					daoService.save(response.body().getData());
					edtQRCode.setText("");
					if (response.body().getData() != null
							&& response.body().getData().getMinApi() != null
							&& response.body().getData().getMinApi() > Constant.minApi)
						showBadApi();
					else
						startConference();
				} else {
					showError(false);
				}
			}
			
			@Override
			public void onFailure(Call<ResponseHeader<ConferenceNew>> call, Throwable t) {
				pleaseWait(false);
				showError(true);
			}
		});
	}

	void showError(boolean connectError){
		if (!isFinishing()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			edtQRCode.setText("");
			alert.setTitle(getString(R.string.card_error_block_title));
			if (connectError)
				alert.setMessage(getString(R.string.conference_server_error));
			else
				alert.setMessage(getString(R.string.qr_error));
			alert.setPositiveButton(getString(R.string.qr_dialog_ok), (dialog, whichButton) -> {
				dialog.dismiss();
			});
			AlertDialog alertDialog = alert.create();
			alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			alertDialog.show();
		}
	}
	
	void hideKeyboard(EditText edt){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
	}
	
	private void startConference() {
		Intent intent = new Intent(getApplicationContext(), ConferenceActivity.class);
		// Started for a result so that onActivityResult can show the update warning when
		// ConferenceActivity returns isNeedUpdate true.
		startActivityForResult(intent, 0);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.btnOk:
				btnOkPressed();
				break;
			case R.id.btnScan:
				btnScanTapped();
				break;
			case R.id.btnEnter:
				btnEnterPressed();
				break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// While the camera previews, back only stops the camera; otherwise it leaves the screen,
		// and SplashActivity reads that as cancelled and closes.
		if (camPreviewing)
			releaseCamera();
		else
			super.onBackPressed();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null && data.getBooleanExtra("isNeedUpdate", false))
			showBadApi();
	}

	private void showBadApi(){
		// As in showError, no dialog is shown on an activity that is finishing.
		if (isFinishing()) return;
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.card_error_block_title));
		alert.setMessage(getString(R.string.old_ws_api));
		alert.setPositiveButton(getString(R.string.qr_dialog_ok), (dialog, whichButton) -> {
			dialog.dismiss();
		});
		AlertDialog alertDialog = alert.create();
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		alertDialog.show();
	}
}
