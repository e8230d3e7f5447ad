/*
 * Runs a listener's session in a live-translated conference. It loads the stored conference,
 * languages and rooms, may hold entry until a sound-based proximity code is confirmed by the
 * server, and then plays the room for the chosen language through either Agora or an OpenTok
 * session. checkOnStart decides whether prepareAllNew runs at once or only after
 * startResonanceCheckOnServer succeeds. prepareAllNew either connects straight away or opens the
 * language dialog, whose choice goes through wasSelected into makeNewConnection. Alongside all of
 * this, a WebSocket keyed by the conference QR code reports the chosen language and receives exit
 * or minimum-version commands until onDestroy.
 */
package club.syrotor.syrotor;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import club.syrotor.syrotor.adapter.LangAdapter;
import club.syrotor.syrotor.agora.AGEventHandler;
import club.syrotor.syrotor.agora.AgoraEventHandler;
import club.syrotor.syrotor.audio.CustomAudioDevice;
import club.syrotor.syrotor.dao.DAOService;
import club.syrotor.syrotor.misc.HelperFactory;
import club.syrotor.syrotor.model.ConferenceNew;
import club.syrotor.syrotor.model.Constant;
import club.syrotor.syrotor.model.Lang;
import club.syrotor.syrotor.model.ResponseHeader;
import club.syrotor.syrotor.model.RoomNew;
import club.syrotor.syrotor.model.WSMessage;
import club.syrotor.syrotor.serverrequest.RequestApi;
import club.syrotor.syrotor.serverrequest.RestService;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.galvonex.resonance.Resonance;
import com.galvonex.resonance.ResonanceError;
import com.galvonex.resonance.ResonanceListener;
import com.galvonex.resonance.model.Client;
import com.google.gson.Gson;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.opentok.android.AudioDeviceManager;
import com.opentok.android.BaseAudioDevice;
import com.opentok.android.OpentokError;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity is its own listener for view clicks, dialog list clicks, OpenTok session events,
 * Agora events and permission results, so all of those callbacks land on the methods below.
 */
public class ConferenceActivity extends AppCompatActivity implements View.OnClickListener, DialogInterface.OnClickListener, Session.SessionListener, AGEventHandler, EasyPermissions.PermissionCallbacks {

	private String LOG_TAG = getClass().getCanonicalName();

	private DAOService daoService;
	/**
	 * Static so that the static showHeadSet, called from the static HeadSetReceiver, can reach it;
	 * prepareStatic assigns it.
	 */
	private static TextView tvHeadset;
	private TextView tvConfInfo,tvNoTranslators,listenerLangFrom;
	private ImageView imgLogo,imgTranslator;
	private View llListenerLangFrom;
	private String API_KEY = "";
	private String SESSION_ID = "";
	private String TOKEN = "";
	private Session mSession;
	/**
	 * Maps each OpenTok stream to its audio-only subscriber. showOnline uses the map's size to
	 * decide whether translators are online, and disconnectTokBoxSession replaces the map with an
	 * empty one.
	 */
	private HashMap<Stream, Subscriber> mSubscriberStreams = new HashMap<Stream, Subscriber>();
	/**
	 * Set per selected room in createChannelNew; decides which provider's state showOnline reads
	 * and whether onStreamReceived subscribes at all.
	 */
	private boolean isAgora = false;
	private ConferenceNew conferenceNew = null;
	private List<Lang> langList;
	private List<RoomNew> rooms = null;
	private RoomNew selectedRoom = null;
	private String mainLang;
	private WebSocket ws;
	/**
	 * Set only by stopWs; once true, neither disconnect callback schedules a retry and
	 * reconnectToWS does nothing.
	 */
	private boolean isWsEnded=false;
	Handler reconnector = new Handler();

	/**
	 * A socket from this WebSocket library cannot be reconnected once closed, so recreate builds a
	 * new one with the same URI, settings and listeners and replaces ws, which lets stopWs reach
	 * the current socket.
	 */
	Runnable reconnectToWS=new Runnable() {
		@Override
		public void run() {
			try {
				if (!isWsEnded) {
					ws = ws.recreate();
					ws.connectAsynchronously();
				}
			} catch (IOException e) {
				Log.e(LOG_TAG, e.getLocalizedMessage());
			}
		}
	};

	/**
	 * True while the permission alert is up, so onResume does not start another microphone request
	 * underneath it.
	 */
	private boolean isDialog=false;
	/**
	 * False until the server accepts a found proximity code, or true from the start when the
	 * conference is not secured; while false, onResume starts the search and onPause stops it.
	 */
	private boolean isResonanceApproved = false;
	private RequestApi conferenceApi;
	/**
	 * True once mainLang matches one of the conference languages; it decides between connecting
	 * and showing the language dialog, and whether createChannelNew looks for a room.
	 */
	private boolean isInList = false;
	private Intent serviceIntent;
	/**
	 * The first Agora room creates the engine and connects; any later room only rejoins with the
	 * new token and channel.
	 */
	private boolean isAgoraCreated = false;
	private ViewGroup nullParent = null;
	private boolean isTranslatorsOnline = false;
	private HeadSetReceiver myReceiver;
	AgoraEventHandler agoraEventHandler = new AgoraEventHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: prepareStatic binds the views that checkOnStart and prepareAllNew change,
		// and checkOnStart loads conferenceNew, which reDraw and startWS then read.
		super.onCreate(savedInstanceState);
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		conferenceApi = RestService.getConferenceApi(this);
		setContentView(R.layout.activity_conference);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		daoService = HelperFactory.getHelper().getDaoService();
		// Initialised here because the proximity search can start from onResume right after
		// creation.
		Resonance.init(this, "YOUR_RESONANCE_APP_ID");
		prepareStatic();
		checkOnStart();
		reDraw();
		startWS();
	}

	/**
	 * The flag is set before disconnecting so the onDisconnected callback this triggers does not
	 * schedule a retry, and removing the Handler's callbacks cancels any retry already pending.
	 */
	private void stopWs(){

		isWsEnded=true;
		reconnector.removeCallbacksAndMessages(null);

		if(ws!=null) {
			ws.disconnect();
		}
	}
	
	/**
	 * Sends only when a room is chosen and the socket is open. onConnected calls it again, so a
	 * room chosen while disconnected is reported after connecting. For langId en and provider
	 * agora the text is {"wtd":"lang","langId":"en","mediaProvider":"agora"}.
	 */
	private void changeLangToWS(){
		if(selectedRoom!=null && ws!=null && ws.isOpen()) {
			ws.sendText("{\"wtd\":\"lang\",\"langId\":\"" + selectedRoom.getLangId() + "\",\"mediaProvider\":\""+selectedRoom.getMediaProvider()+"\"}");
		}
	}
	
	private void startWS(){
		
		try {
			WebSocketFactory factory = new WebSocketFactory();
			factory.setConnectionTimeout(5000);
			
			// The last path segment is the conference's QR code, which identifies this conference
			// to the server.
			ws = factory.createSocket("ws://conference.example:31720/client/" + conferenceNew.getQrCode());
			ws.addListener(new WebSocketAdapter() {
				
				@Override
				public void onTextMessage(WebSocket websocket, String message) throws Exception {
					Log.e(LOG_TAG,message);
					try {
						Gson gson = new Gson();
						WSMessage wsMessage = gson.fromJson(message, WSMessage.class);
						String wtd = wsMessage.getWtd();
						
						if (wtd != null) {
							if (wtd.equals("exit"))
								runOnUiThread(() -> endConference());
							else if (wtd.equals("minApi")) {
								// The cast expects data to hold a number. Any other type throws,
								// which the catch below only logs. A value above Constant.minApi
								// ends the conference with the update flag; an equal or lower
								// value is ignored.
								double newVersion = (double) wsMessage.getData();
								if ((newVersion > Constant.minApi) ) {
									runOnUiThread(() -> endConferenceWithUpdate());
								}
							}
						}
					} catch (Exception e) {
						// Logs only when the exception has a message.
						String localizedMessage = e.getLocalizedMessage();
						if(localizedMessage!=null)
							Log.e(LOG_TAG, localizedMessage);
					}
				}
				
				@Override
				public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
					super.onConnectError(websocket, exception);
					if(!isWsEnded) {
						// retry after 5 to 7 seconds
						reconnector.postDelayed(reconnectToWS, 5000 + new Random().nextInt(2000));
					}
				}

				@Override
				public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
					super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
					// A drop retries after a fixed five seconds unless stopWs has run.
					if(!isWsEnded) {
						reconnector.postDelayed(reconnectToWS, 5000L);
					}
				}

				@Override
				public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
					// Runs on every connection, including reconnects, so the server always learns
					// the current room.
					changeLangToWS();
					super.onConnected(websocket, headers);
				}
			});
			ws.connectAsynchronously();
		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, e.getLocalizedMessage());
		}
	}

	/**
	 * The proximity search listens through the microphone. If permission is missing,
	 * EasyPermissions asks with request code 10, and the answer comes back through
	 * onPermissionsGranted or onPermissionsDenied.
	 */
	private void requestMicrophone() {
		String[] perms = {Manifest.permission.RECORD_AUDIO};

		if (EasyPermissions.hasPermissions(this, perms)) {
			startVoiceSearch();
		} else {
			EasyPermissions.requestPermissions(this, getString(R.string.resonance_access_permission),
					10, perms);
		}
	}

	/**
	 * OK opens system settings so the user can grant the permission: the location settings on
	 * KitKat and older, otherwise this app's details page. It then finishes the activity, because
	 * the secured conference cannot go on without the search.
	 */
	private void showAlert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ConferenceActivity.this);
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.qr_dialog_ok), (a, b) -> {
			a.dismiss();
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
				Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			} else {
				Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						Uri.parse("package:" + "club.syrotor.syrotor"));
				startActivity(intent);
			}
			ConferenceActivity.this.finish();
			isDialog = false;
		});
		isDialog = true;
		final AlertDialog alertDialog = builder.create();
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		alertDialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
		startVoiceSearch();
	}

	@Override
	public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
		showAlert(getString(R.string.resonance_access_permission));
	}

	/**
	 * This device advertises itself as client. A found payload equal to client is another listener
	 * and is ignored. Any other payload is treated as the conference's code: the search stops and
	 * the code goes to the server. If starting the search throws, the permission alert is shown.
	 */
	private void startVoiceSearch() {
		try {
			Resonance.startSearch("client", new ResonanceListener() {
				@Override
				public void onNearbyFound(Client client) {
					Log.d("NearbyFound", "Nearby found with payload: " + client.getPayload());
					if (!client.getPayload().equals("client")) {
						stopVoiceSearch();
						startResonanceCheckOnServer(client.getPayload());
					}
				}

				@Override
				public void onNearbyLost(Client client) {

				}

				@Override
				public void onSearchStopped(ResonanceError resonanceError) {
				}
			});
		} catch (Exception e) {
			showAlert(getString(R.string.resonance_access_permission));
		}
	}

	/**
	 * On HTTP 200 the server's conference replaces conferenceNew, and the listener is approved and
	 * prepared. Any other status, or a network failure, restarts the search, so the loop repeats
	 * until a valid code is heard.
	 */
	private void startResonanceCheckOnServer(String resonanceCode) {
		conferenceApi.checkResonance(resonanceCode, conferenceNew.getQrCode())
				.enqueue(new Callback<ResponseHeader<ConferenceNew>>() {
					@Override
					public void onResponse(Call<ResponseHeader<ConferenceNew>> call, Response<ResponseHeader<ConferenceNew>> response) {
						if (response.code() == 200) {
							conferenceNew = response.body().getData();
							isResonanceApproved = true;
							prepareAllNew();
						} else {
							startVoiceSearch();
						}
					}

					@Override
					public void onFailure(Call<ResponseHeader<ConferenceNew>> call, Throwable t) {
						startVoiceSearch();
					}
				});
	}

	private void stopVoiceSearch() {
		Resonance.stopSearch();
	}

	/**
	 * Binds the views; the language label and its container both open the language dialog on
	 * click.
	 */
	private void prepareStatic(){
		imgLogo=findViewById(R.id.imgConfTopLogo);
		tvConfInfo=findViewById(R.id.tvConfInfo);
		tvNoTranslators=findViewById(R.id.tvNoTranslators);
		tvHeadset=findViewById(R.id.tvHeadset);
		imgTranslator=findViewById(R.id.imgTranslator);
		Button btnCancel = findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		listenerLangFrom=findViewById(R.id.listenerLangFrom);
		listenerLangFrom.setOnClickListener(this);
		llListenerLangFrom=findViewById(R.id.llListenerLangFrom);
		llListenerLangFrom.setOnClickListener(this);
	}

	/**
	 * Also creates the headset receiver that onResume registers. For a secured conference the
	 * language selector is hidden and a searching state is shown; the search itself starts in
	 * onResume, after the permission check.
	 */
	private void checkOnStart() {
		langList = daoService.getLangForConference();
		conferenceNew = daoService.getConference();
		myReceiver = new HeadSetReceiver();
		if (conferenceNew.getResonanceSecured()) {
			llListenerLangFrom.setVisibility(View.GONE);
			isResonanceApproved = false;
			tvNoTranslators.setText(R.string.resonance_search);
			tvNoTranslators.setTextColor(getResources().getColor(R.color.colorAccent));
			imgTranslator.setImageDrawable(getResources().getDrawable(R.drawable.resonance_search));
		} else {
			isResonanceApproved = true;
			prepareAllNew();
		}
	}


	/**
	 * A foreground service is started (startForegroundService from Android O on) to keep the
	 * session alive in the background. The custom audio device is installed before
	 * createChannelNew builds any OpenTok Session.
	 */
	private void prepareAllNew() {
		llListenerLangFrom.setVisibility(View.VISIBLE);
		serviceIntent = new Intent(this, OnlineForegroundService.class);
		serviceIntent.putExtra(getString(R.string.CONFERENCE_NAME), conferenceNew.getName());
		serviceIntent.setAction(OnlineForegroundService.ACTION_START_FOREGROUND_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(serviceIntent);
		} else {
			startService(serviceIntent);
		}
		rooms = daoService.getRooms();
		AudioDeviceManager.setAudioDevice(new CustomAudioDevice(this));
		AudioDeviceManager.getAudioDevice().setOutputMode(BaseAudioDevice.OutputMode.Handset);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		findViewById(R.id.ccListener).setVisibility(View.VISIBLE);
		// With no saved choice, the device language is used. For example, device locale de with
		// languages [en, de] sets isInList and connects, while [en, fr] opens the dialog; a single
		// language is always taken whatever was saved.
		mainLang = HelperFactory.getAppSettings(getString(R.string.mainConfLang));
		if(mainLang.equals("")) mainLang = Locale.getDefault().getLanguage();
		if(langList.size() == 1){
			isInList = true;
			mainLang = langList.get(0).getIso();
		}else for (Lang l : langList) {
			if (l.getIso().equals(mainLang)) {
				this.isInList = true;
			}
		}
		if(this.isInList) {
			makeNewConnection();
		} else {
			makeDialog();
		}
	}

	/**
	 * Leaves the channel and stops this activity from receiving Agora events.
	 */
	private void stopAgora(){
		agoraEventHandler.leaveChannel();
		agoraEventHandler.removeEventHandler(this);
	}

	/**
	 * Shows offline first; the provider's callbacks switch to online later. The room whose langId
	 * equals mainLang is chosen, and if several match, the last one wins. With no chosen room,
	 * nothing connects and the label stays offline.
	 */
	private void createChannelNew(){
		showRealOnline(false);
		if(isInList)
			for(RoomNew rn:rooms)
				if(rn.getLangId().equals(mainLang))
					selectedRoom = rn;

		if(selectedRoom!=null) {
			changeLangToWS();
			listenerLangFrom.setText(daoService.getLangByISO(mainLang).getBigTitle());
			// The provider name is compared without regard to case. Any value other than agora
			// goes through OpenTok, with the room's appId as API key, channel as session id and
			// token for connect.
			if (selectedRoom.getMediaProvider().toLowerCase().equals("agora")) {
				isAgora = true;
				if (!isAgoraCreated) {
					agoraEventHandler.addEventHandler(this);
					agoraEventHandler.createAndConnect(selectedRoom.getAppId(), selectedRoom.getToken(), selectedRoom.getChannel());
					isAgoraCreated = true;
				} else {
					agoraEventHandler.joinChannel(selectedRoom.getToken(), selectedRoom.getChannel());
				}
			} else {
				isAgora = false;
				llListenerLangFrom.setVisibility(View.VISIBLE);

				if (selectedRoom != null) {
					API_KEY = selectedRoom.getAppId();
					SESSION_ID = selectedRoom.getChannel();
					TOKEN = selectedRoom.getToken();
				}
				mSession = new Session.Builder(this, API_KEY, SESSION_ID).build();
				mSession.setSessionListener(this);
				mSession.connect(TOKEN);
			}
		}
	}

	/**
	 * Drops the old OpenTok session and its subscribers first, so a language switch leaves only
	 * one session. showOnline then reflects the emptied subscriber map before the new room
	 * connects.
	 */
	private void makeNewConnection() {
  		disconnectTokBoxSession();
		showOnline();
  		createChannelNew();
 	}


	/**
	 * The dialog cannot be cancelled, so a language must be picked. The activity is the click
	 * listener, and the clicked index points into langList.
	 */
	public void makeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = getLayoutInflater().inflate(R.layout.fragment_dialog_title, nullParent, false);
		LangAdapter langAdapter = new LangAdapter(this, langList, mainLang);
		TextView title = view.findViewById(R.id.tvDialogTitle);
		title.setText(getString(R.string.select_source_lang));

		builder.setAdapter(langAdapter, this);
		builder.setCancelable(false);
		builder.setCustomTitle(view);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		wasSelected(which);
	}

	/**
	 * Picking the language already in use does nothing. A new one is saved as the main conference
	 * language for later sessions, and the room is reconnected.
	 */
	private void wasSelected(int which){
		String iso = langList.get(which).getIso();
		if(!iso.equals(mainLang)) {
			isInList = true;
			mainLang = iso;
			HelperFactory.setAppSettings(getString(R.string.mainConfLang), mainLang);
			makeNewConnection();
		}
	}

	/**
	 * Back behaves like the cancel button: media is closed and RESULT_OK is returned.
	 */
	@Override
	public void onBackPressed() {
		endConference();
	}

	private void endConference() {
		closeAll();
		setResult(Activity.RESULT_OK, new Intent());
		finish();
	}

	private void closeAll(){
		disconnectTokBoxSession();
		stopAgora();
	}

	/**
	 * Same as endConference, but the result carries isNeedUpdate=true so the calling screen can
	 * tell a forced update from a normal exit.
	 */
	private void endConferenceWithUpdate(){
		closeAll();
		Intent iGo = new Intent();
		iGo.putExtra("isNeedUpdate",true);
		setResult(Activity.RESULT_OK, iGo);
		finish();
	}


	/**
	 * The name is shown in bold through HTML. The logo is loaded by Glide, resized to 600 by 200.
	 * The headset hint is visible only when no wired headset is plugged in.
	 */
	void reDraw(){
		String name = conferenceNew.getName();
		if (name!=null && !name.equals("")){
			tvConfInfo.setText(Html.fromHtml("<b>" + name + "</b>"));
			tvConfInfo.setVisibility(View.VISIBLE);
		}else
			tvConfInfo.setVisibility(View.GONE);


		String logo = conferenceNew.getLogo();
		if (logo!=null && !logo.equals("")){

			final RequestOptions options = new RequestOptions();
			options.override(600, 200);

			Glide.with(this).load(logo).apply(options).into(imgLogo);
			imgLogo.setVisibility(View.VISIBLE);
		}else
			imgLogo.setVisibility(View.GONE);


		showOnline();
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if(audioManager.isWiredHeadsetOn()) showHeadSet(false);
		else showHeadSet(true);

	}


	/**
	 * Posted to the UI thread because socket and provider callbacks call it from other threads.
	 */
	private void showRealOnline(boolean isOnline){
		runOnUiThread(() -> {
			if(isOnline) {
				tvNoTranslators.setText(R.string.conference_trans_online);
				tvNoTranslators.setTextColor(getResources().getColor(R.color.conference_online));
				imgTranslator.setImageDrawable(getResources().getDrawable(R.drawable.interpreter_online));
			}else {
				tvNoTranslators.setText(R.string.conference_no_trans);
				tvNoTranslators.setTextColor(getResources().getColor(R.color.colorWhite));
				imgTranslator.setImageDrawable(getResources().getDrawable(R.drawable.interpreter_offline));
			}
		});
	}

	/**
	 * For Agora, the label is redrawn from the last translator flag. For OpenTok,
	 * isTranslatorsOnline holds the last shown state, so the label only changes when the count
	 * crosses zero: 0 to 1 streams shows online, 2 to 1 changes nothing, 1 to 0 shows offline.
	 */
	private void showOnline(){
		if(isAgora){
			if(isTranslators){
				showRealOnline(true);
			}else{
				showRealOnline(false);
			}
		}else {
			if (isTranslatorsOnline) {
				if (mSubscriberStreams.size() == 0) {
					isTranslatorsOnline = false;
					showRealOnline(false);
				}
			} else {
				if (mSubscriberStreams.size() > 0) {
					isTranslatorsOnline = true;
					showRealOnline(true);
				}
			}
		}
	}

	/**
	 * Destroys every subscriber before disconnecting. mSession itself is cleared later, in
	 * onDisconnected.
	 */
	private void disconnectTokBoxSession(){
		if(mSession!=null) {
			for (Stream stream : mSubscriberStreams.keySet()) {
				Subscriber subscriber = mSubscriberStreams.get(stream);
				if (subscriber != null)
					subscriber.destroy();
			}
			mSession.disconnect();
			mSubscriberStreams = new HashMap<Stream, Subscriber>();
		}
	}

	@Override
	public void onConnected(Session session) {
		Log.e(LOG_TAG, "onConnected: in session " + session.getSessionId());
	}


	@Override
	public void onDisconnected(Session session) {
		Log.e(LOG_TAG, "onDisconnected: in session " + session.getSessionId());
		// The check keeps a late callback from an older session from clearing a newer session
		// built by a language switch.
		if(session == mSession){
			mSession = null;
		}
	}

	@Override
	public void onStreamReceived(Session session, Stream stream) {
		// Streams are subscribed audio only and are ignored while the current room uses Agora.
		if(!isAgora) {
			Log.e(LOG_TAG, "onStreamReceived: New stream " + stream.getStreamId() + " in session " + session.getSessionId());
			Subscriber subscriber = new Subscriber.Builder(this, stream).build();
			subscriber.setSubscribeToAudio(true);
			subscriber.setSubscribeToVideo(false);
			mSession.subscribe(subscriber);
			mSubscriberStreams.put(stream, subscriber);
			showOnline();
		}
	}

	@Override
	public void onStreamDropped(Session session, Stream stream) {
		Log.e(LOG_TAG, "onStreamDropped: Stream " + stream.getStreamId() + " dropped from session " + session.getSessionId());
		// Only streams this activity subscribed to are destroyed and removed; the online label is
		// then rechecked.
		if (mSubscriberStreams.containsKey(stream)) {
			Subscriber subscriber = mSubscriberStreams.get(stream);
			if (subscriber != null) {
				subscriber.destroy();
			}
			mSubscriberStreams.remove(stream);
			showOnline();
		}
	}

	@Override
	public void onError(Session session, OpentokError opentokError) {
		Log.e(LOG_TAG, "onError: Error ("+opentokError.getMessage()+") in session "+session.getSessionId());
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with ViewPump so its inflation interceptors apply to this
		// activity's views.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}


	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter headSetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(myReceiver, headSetFilter);
		if(!isAgora && mSession!=null) mSession.onResume();
		if(!this.isResonanceApproved && !isDialog) requestMicrophone();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(myReceiver);
		if(mSession!=null) mSession.onPause();
		if(!this.isResonanceApproved) stopVoiceSearch();
	}

	@Override
	protected void onDestroy() {
		if(this.serviceIntent!=null)stopService(serviceIntent);
		Log.d(LOG_TAG,"onDestroy");
		disconnectTokBoxSession();
		stopAgora();
		stopWs();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.btnCancel:
				endConference();
				break;
			case R.id.listenerLangFrom:
			case R.id.llListenerLangFrom:
				makeDialog();
				break;
		}
	}

	/**
	 * True shows the headset hint and false hides it. INVISIBLE keeps its layout space, so the
	 * screen does not shift when a headset is plugged in.
	 */
	private static void showHeadSet(boolean b){
		if(b)tvHeadset.setVisibility(View.VISIBLE);
		else tvHeadset.setVisibility(View.INVISIBLE);
	}

	/**
	 * The state extra 0 means unplugged, so the hint is shown, and 1 means plugged in, so it is
	 * hidden. Any other value, including the -1 default when the extra is missing, is ignored.
	 */
	public static class HeadSetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && action.equals(Intent.ACTION_HEADSET_PLUG)) {
				int state = intent.getIntExtra("state", -1);
				switch (state) {
					case 0:
						showHeadSet(true);
						break;
					case 1:
						showHeadSet(false);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The last translator presence reported by the Agora handler; showOnline reads it while the
	 * room uses Agora.
	 */
	private boolean isTranslators = false;

	@Override
	public void onChangeTranslatorCount(boolean isTranslators) {
		this.isTranslators = isTranslators;
		showOnline();
	}

	/**
	 * Required by AGEventHandler; this activity does nothing with these events.
	 */
	@Override
	public void onExtraCallback(int type, Object... data) {

	}

	@Override
	public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
	}

	@Override
	public void onUserOffline(int uid, int reason) {
	}
}
