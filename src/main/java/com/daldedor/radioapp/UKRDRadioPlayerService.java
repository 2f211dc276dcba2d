package com.daldedor.radioapp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.crashlytics.android.Crashlytics;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.daldedor.lib.Log;
import com.daldedor.lib.Network;
import com.daldedor.radioapp.radiocms.UsersUser;
import com.daldedor.radioapp.rss.Item;
import com.daldedor.radioapp.station.Transmitter;
import com.daldedor.radioapp.station.transmitter.NowPlayingItem;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Runs the audio player for either a live station transmitter or one RSS item, never both at once:
 * objRSSItem is non-null exactly while an RSS item is the source. Clients talk to it through the
 * Messenger returned from onBind(). Notifications, the media session and the remote controls send
 * it the ACTION_* intents, which onStartCommand() handles.
 */
public class UKRDRadioPlayerService extends Service {
	private static final String TAG_NAME="UKRDRadioPlayerService";

	// These are the Intent actions that we respond to
	public static final String ACTION_TOGGLE="com.daldedor.radioapp.UKRDRadioPlayerService.Toggle";
	public static final String ACTION_START="com.daldedor.radioapp.UKRDRadioPlayerService.Start";
	public static final String ACTION_STOP="com.daldedor.radioapp.UKRDRadioPlayerService.Stop";
	public static final String ACTION_FADEIN="com.daldedor.radioapp.UKRDRadioPlayerService.FadeIn";
	public static final String ACTION_FADEOUT="com.daldedor.radioapp.UKRDRadioPlayerService.FadeOut";
	public static final String ACTION_CLOSE_LISTEN_AGAIN="com.daldedor.radioapp.UKRDRadioPlayerService.CloseListenAgain";
	public static final String ACTION_EXIT = "com.daldedor.radioapp.UKRDRadioPlayerService.Exit";
	public static final String ACTION_NOW_PLAYING_NOTIFICATION_DISMISSED = "com.daldedor.radioapp.UKRDRadioPlayerService.NowPlayingNotificationDismissed";

	// Messages that the client can send to us
	public static final int MESSAGE_IN_REGISTER_CLIENT = 1;
	public static final int MESSAGE_IN_UNREGISTER_CLIENT = 2;
	public static final int MESSAGE_IN_CURRENT_STATION_AND_TRANSMITTER = 100;
	public static final int MESSAGE_IN_REQUEST_NOW_PLAYING = 101;
	public static final int MESSAGE_IN_REQUEST_PLAYING_STATUS = 102;
	public static final int MESSAGE_IN_LOGGED_IN_USER_CHANGED = 103;
	public static final int MESSAGE_IN_PLAY_RSS_ITEM = 104;
	public static final int MESSAGE_IN_PLAY = 200;
	public static final int MESSAGE_IN_STOP = 201;
	public static final int MESSAGE_IN_EXIT = 202;
	public static final int MESSAGE_IN_RESET = 203;
	public static final int MESSAGE_IN_SEEK = 204;
	public static final int MESSAGE_IN_SOCKET_SERVER_SUBSCRIBE = 400;

	// Messages that we can send to the client
	public static final int MESSAGE_OUT_PLAYER_READY = 1;
	public static final int MESSAGE_OUT_REQUEST_CURRENT_STATION_AND_TRANSMITTER = 100;
	public static final int MESSAGE_OUT_CLIENT_REGISTERED = 101;
	public static final int MESSAGE_OUT_PLAYING = 200;
	public static final int MESSAGE_OUT_STOPPED = 201;
	public static final int MESSAGE_OUT_RECONNECTING = 202;
	public static final int MESSAGE_OUT_WAS_TOLD_TO_STOP = 203;
	public static final int MESSAGE_OUT_CLOSED_LISTEN_AGAIN_PLAYER = 204;
	public static final int MESSAGE_OUT_CLOSED_LISTEN_AGAIN_PLAYER_WHILST_CLIENT_UNREGISTERED = 205;
	public static final int MESSAGE_OUT_EXIT = 206;
	public static final int MESSAGE_OUT_HIGH_QUALITY = 300;
	public static final int MESSAGE_OUT_LOW_QUALITY = 301;
	public static final int MESSAGE_OUT_MEDIA_INFO_DURATION = 400;
	public static final int MESSAGE_OUT_MEDIA_POSITION = 401;
	public static final int MESSAGE_OUT_ERROR_NO_CONNECTION = 1000;
	public static final int MESSAGE_OUT_ERROR_UNABLE_TO_PLAY = 1001;
	public static final int MESSAGE_OUT_ERROR_NO_AUDIO_STREAM_URLS = 1003;

	// These are the keys that will be used when passing bundles between the client and the service
	public static final String BUNDLE_NO_CONNECTION_WILL_AUTOMATICALLY_PLAY_ON_CONNECTION = "com.daldedor.radioapp.UKRDRadioPlayerService.no_connection_will_auto_restart";
	public static final String BUNDLE_CURRENT_STATION = "com.daldedor.radioapp.UKRDRadioPlayerService.current_station";
	public static final String BUNDLE_CURRENT_TRANSMITTER = "com.daldedor.radioapp.UKRDRadioPlayerService.current_transmitter";

	// Incoming messages sent to the player service end up here to be handled...
	private static class IncomingHandler extends Handler {
		private final WeakReference<UKRDRadioPlayerService> objParent;
		IncomingHandler (UKRDRadioPlayerService objUKRDRadioPlayerService) {
			objParent = new WeakReference<>(objUKRDRadioPlayerService);
		}
		@Override
		public void handleMessage(Message objMessageIn) {
			// This first switch only logs. It runs before the parent lookup, so messages are
			// logged even after the service is gone.
			Log.d(TAG_NAME, "handleMessage("+objMessageIn.what+")");
			switch (objMessageIn.what) {
				case MESSAGE_IN_REGISTER_CLIENT:
					Log.d(TAG_NAME, " => MESSAGE_IN_REGISTER_CLIENT");
					break;
				case MESSAGE_IN_UNREGISTER_CLIENT:
					Log.d(TAG_NAME, " => MESSAGE_IN_UNREGISTER_CLIENT");
					break;
				case MESSAGE_IN_CURRENT_STATION_AND_TRANSMITTER:
					Log.d(TAG_NAME, " => MESSAGE_IN_CURRENT_STATION_AND_TRANSMITTER");
					break;
				case MESSAGE_IN_REQUEST_NOW_PLAYING:
					Log.d(TAG_NAME, " => MESSAGE_IN_REQUEST_NOW_PLAYING");
					break;
				case MESSAGE_IN_REQUEST_PLAYING_STATUS:
					Log.d(TAG_NAME, " => MESSAGE_IN_REQUEST_PLAYING_STATUS");
					break;
				case MESSAGE_IN_LOGGED_IN_USER_CHANGED:
					Log.d(TAG_NAME, " => MESSAGE_IN_LOGGED_IN_USER_CHANGED");
					break;
				case MESSAGE_IN_PLAY:
					Log.d(TAG_NAME, " => MESSAGE_IN_PLAY");
					break;
				case MESSAGE_IN_STOP:
					Log.d(TAG_NAME, " => MESSAGE_IN_STOP");
					break;
				case MESSAGE_IN_EXIT:
					Log.d(TAG_NAME, " => MESSAGE_IN_EXIT");
					break;
				case MESSAGE_IN_RESET:
					Log.d(TAG_NAME, " => MESSAGE_IN_RESET");
					break;
				case MESSAGE_IN_SEEK:
					Log.d(TAG_NAME, " => MESSAGE_IN_SEEK");
					break;
				case MESSAGE_IN_SOCKET_SERVER_SUBSCRIBE:
					Log.d(TAG_NAME, " => MESSAGE_IN_SOCKET_SERVER_SUBSCRIBE");
					break;
			}
			// Get the parent object, and give up if it no longer exists
			UKRDRadioPlayerService objUKRDRadioPlayerService = objParent.get();
			// The handler holds the service weakly. Messages that arrive after it has been
			// collected are dropped.
			if (objUKRDRadioPlayerService == null) { return; }

			switch (objMessageIn.what) {
				// Handle the client registering to us (now that we know who the client is, we're able to send them messages)
				case MESSAGE_IN_REGISTER_CLIENT:
					// Only one client is held. A later registration replaces the earlier
					// messenger.
					objUKRDRadioPlayerService.objClientMessenger = objMessageIn.replyTo;
					// Tell the client that the client registered okay
					objUKRDRadioPlayerService.sendMessageToClient(MESSAGE_OUT_CLIENT_REGISTERED);
					// The close that happened while no client was listening is reported exactly
					// once, then the flag is cleared.
					if (objUKRDRadioPlayerService.blnRSSItemPlayClosedWhilstClientUnregistered) {
						objUKRDRadioPlayerService.sendMessageToClient(MESSAGE_OUT_CLOSED_LISTEN_AGAIN_PLAYER_WHILST_CLIENT_UNREGISTERED);
						objUKRDRadioPlayerService.blnRSSItemPlayClosedWhilstClientUnregistered = false;
					}
					// When set up, status is reported for any connection type except 0 (none). An
					// unknown type (-1) still reports.
					if (!objUKRDRadioPlayerService.blnSetup) {
						// Player is not setup, so request some details on who/what to play
						objUKRDRadioPlayerService.sendMessageToClient(MESSAGE_OUT_REQUEST_CURRENT_STATION_AND_TRANSMITTER);
					} else if (objUKRDRadioPlayerService.intCurrentConnectionType != Network.CONNECTION_TYPE_NO_CONNECTION) {
						// Player is setup and we have a connection, so report the current status
						if (objUKRDRadioPlayerService.isPlaying()) {
							// Already playing, so tell the client...
							objUKRDRadioPlayerService.sendPlayingMessageToClient();
						} else {
							// Not currently playing, let the client know...
							objUKRDRadioPlayerService.sendMessageToClient(MESSAGE_OUT_STOPPED);
						}
					}
					break;
				case MESSAGE_IN_UNREGISTER_CLIENT:
					objUKRDRadioPlayerService.objClientMessenger = null;
					break;
				case MESSAGE_IN_CURRENT_STATION_AND_TRANSMITTER:
					Station objSuppliedCurrentStation = objMessageIn.getData().getParcelable("currentStation");
					int intSuppliedTransmitter = objMessageIn.arg1;
					// arg1 carries the transmitter index. arg2 == 1 asks for playback once setup
					// is done.
					boolean blnStartPlayingWhenSetup = (objMessageIn.arg2 == 1);
					// If the supplied station and transmitter are the ones we already have, and we don't need to start playing, just report the current status
					if ((!blnStartPlayingWhenSetup || objUKRDRadioPlayerService.isPlaying()) && objUKRDRadioPlayerService.objCurrentStation != null && objSuppliedCurrentStation.strID.equalsIgnoreCase(objUKRDRadioPlayerService.objCurrentStation.strID) &&  intSuppliedTransmitter == objUKRDRadioPlayerService.intTransmitterToListenTo) {
						if (objUKRDRadioPlayerService.isPlaying()) {
							// We're already playing, tell the client
							objUKRDRadioPlayerService.sendPlayingMessageToClient();
						} else {
							// We're not playing, tell the client
							objUKRDRadioPlayerService.sendMessageToClient(MESSAGE_OUT_STOPPED);
						}
					} else {
						// A different station or transmitter, or a play request while stopped,
						// always leads to a fresh setup.
						if (objUKRDRadioPlayerService.isPlaying()) {
							// If playing, stop player as we'll restart shortly
							objUKRDRadioPlayerService.stopPlayer(true, false, false, false);
							objUKRDRadioPlayerService.setPlaybackState(PlaybackState.BUFFERING);
							blnStartPlayingWhenSetup = true;
						}
						objMessageIn.getData().setClassLoader(Station.class.getClassLoader());
						objUKRDRadioPlayerService.setupPlayer(objSuppliedCurrentStation, intSuppliedTransmitter, blnStartPlayingWhenSetup);
					}
					break;
				case MESSAGE_IN_PLAY_RSS_ITEM:
					objMessageIn.getData().setClassLoader(Station.class.getClassLoader());
					// objRSSItem is cleared before the setup call. Because of that, the
					// stopPlayer() inside setupPlayer(Station, Item) takes the full release path
					// instead of only pausing the previous item.
					objUKRDRadioPlayerService.objRSSItem = null;
					// The previous item's resume position must not carry over to the new one.
					objUKRDRadioPlayerService.intRSSItemLastPosition = -1;
					objUKRDRadioPlayerService.setupPlayer(
						objMessageIn.getData().getParcelable("currentStation"),
						objMessageIn.getData().getParcelable("rssAudioItem")
					);
					break;
				case MESSAGE_IN_REQUEST_NOW_PLAYING:
					if (objUKRDRadioPlayerService.objClientMessenger != null && objUKRDRadioPlayerService.objNowPlayingItem != null) {
						// The reply reuses the code the now playing service sends, so the client
						// handles both the same way. Nothing is sent before the first now playing
						// item exists.
						Message objMessage = Message.obtain(null, MESSAGE_INTER_SERVICE_IN_NOW_PLAYING_ITEM_UPDATED);
						objMessage.getData().putParcelable("currentNowPlayingItem", objUKRDRadioPlayerService.objNowPlayingItem);
						try {
							objUKRDRadioPlayerService.objClientMessenger.send(objMessage);
						} catch (RemoteException e) {
							Log.exception(objUKRDRadioPlayerService, TAG_NAME, e, "Error: Unable to send NowPlayingItem to client");
						}
					}
					break;
				case MESSAGE_IN_REQUEST_PLAYING_STATUS:
					if (objUKRDRadioPlayerService.isPlaying()) {
						// We're already playing, tell the client
						objUKRDRadioPlayerService.sendPlayingMessageToClient();
					} else {
						// We're not playing, tell the client
						objUKRDRadioPlayerService.sendMessageToClient(MESSAGE_OUT_STOPPED);
					}
					break;
				case MESSAGE_IN_PLAY:
					// Set so that if startPlayer() has to set up first, playback still begins once
					// setup completes.
					objUKRDRadioPlayerService.blnStartPlayingWhenSetup = true;
					objUKRDRadioPlayerService.startPlayer();
					break;
				case MESSAGE_IN_STOP:
					objUKRDRadioPlayerService.stopPlayer();
					break;
				case MESSAGE_IN_EXIT:
					objUKRDRadioPlayerService.stopPlayer();
					objUKRDRadioPlayerService.stopSelf();
					break;
				case MESSAGE_IN_RESET:
					// Releases focus and forces a full release even for an RSS item, which also
					// clears objRSSItem.
					objUKRDRadioPlayerService.stopPlayer(false, true);
					break;
				case MESSAGE_IN_SEEK:
					objUKRDRadioPlayerService.seekPlayer(objMessageIn.arg1);
					break;
				case MESSAGE_IN_LOGGED_IN_USER_CHANGED:
					objUKRDRadioPlayerService.objUsersUser = new UsersUser(objUKRDRadioPlayerService);
					break;

				case MESSAGE_IN_SOCKET_SERVER_SUBSCRIBE:
					if (objUKRDRadioPlayerService.objRemoteNowPlayingMessenger != null) {
						// Forward the socket server subscribe command to the now playing service
						Message objMessage = Message.obtain(null, UKRDRadioNowPlayingService.MESSAGE_IN_SUBSCRIBE);
						objMessage.getData().putString("socketServerSubscriptionCommand", objMessageIn.getData().getString("socketServerSubscriptionCommand"));
						try {
							objUKRDRadioPlayerService.objRemoteNowPlayingMessenger.send(objMessage);
						} catch (Exception e) {
							Log.exception(objUKRDRadioPlayerService, TAG_NAME, e, "Error: Unable to send socket server subscribe command to the NowPlaying service");
						}
					}
					break;
				default:
					super.handleMessage(objMessageIn);
			}
		}
	}

	// Incoming messages sent to now playing service end up here to be handled, and then relayed back to our parent...
	private static class IncomingNowPlayingHandler extends Handler {
		private final WeakReference<UKRDRadioPlayerService> objParent;
		IncomingNowPlayingHandler (UKRDRadioPlayerService objUKRDRadioPlayerService) {
			objParent = new WeakReference<UKRDRadioPlayerService>(objUKRDRadioPlayerService);
		}
		@Override
		public void handleMessage(Message objMessageIn) {
			UKRDRadioPlayerService objUKRDRadioPlayerService = objParent.get();
			if (objUKRDRadioPlayerService == null) { return; }

			switch (objMessageIn.what) {
				// The now playing service wants to know which transmitter we're listening to
				case UKRDRadioNowPlayingService.MESSAGE_OUT_REQUEST_NOWPLAYING_OBJECT:
					objUKRDRadioPlayerService.sendTransmitterDetailsToNowPlayingService();
					// return rather than break, so this request is answered here and never relayed
					// to the client.
					return;
				// We've received notification that the Now Playing service is updating us with the latest now playing data
				case MESSAGE_INTER_SERVICE_IN_NOW_PLAYING_ITEM_UPDATED:
					// The class loader must be set before unparcelling, or NowPlayingItem cannot
					// be read from the bundle.
					objMessageIn.getData().setClassLoader(NowPlayingItem.class.getClassLoader());
					objUKRDRadioPlayerService.objNowPlayingItem = objMessageIn.getData().getParcelable("currentNowPlayingItem");
					objUKRDRadioPlayerService.updateNowPlayingNotificationAndRemote();
					break;
			}
			// Resend the message to our client in case it's interested
			if (objUKRDRadioPlayerService.objClientMessenger != null) {
				try {
					Message objRepeatedMessage = new Message();
					objRepeatedMessage.copyFrom(objMessageIn);
					objUKRDRadioPlayerService.objClientMessenger.send(objRepeatedMessage);
				} catch (RemoteException e) {
					Log.exception(objUKRDRadioPlayerService, TAG_NAME, e, "Error: Unable to raise NowPlaying message to client");
				}
			}
		}
	}

	// Send messages to the client...
	private Messenger objClientMessenger;
	// How we'll be receiving messages from the client...
	private Messenger objServiceMessenger = new Messenger(new IncomingHandler(this));

	// Objects...
	private Handler objTrackPositionHandler;
	private Runnable objTrackPositionRunnable;
	private Station objCurrentStation;
	private int intTransmitterToListenTo = -1;
	private Bitmap objChromecastArtworkBitmap;
	private Network objNetwork;
	private MediaSessionCompat objMediaSession;
	private NotificationManagerCompat objNotificationManager;
	UsersUser objUsersUser;
	private UKRDRadioPlayerService.PlaybackState objCurrentPlaybackState;

	private boolean blnRSSItemPlayClosedWhilstClientUnregistered = false;
	private boolean blnStartPlayingWhenSetup = false;
	private boolean blnPlayingWhenAudioFocusLost = false;
	private boolean blnFadeInOnStart = false;
	private boolean blnAbortFade;
	private boolean blnTrackPositionRunnableRunning;
	private int intCurrentConnectionType = Network.CONNECTION_TYPE_NOT_YET_DETECTED;
	private boolean blnHighQuality = false;
	boolean blnAlwaysHighQuality = false;
	private AudioManager objAudioManager;

	// RSS items
	@SuppressWarnings("WeakerAccess")
	private Item objRSSItem;
	private long intRSSItemLastPosition;

	// Now playing service
	// "true" if the now playing service is bound
	private boolean blnNowPlayingServiceBound = false;
	private ServiceConnection objNowPlayingServiceConnection;
	// Messages sent from this class to the remote now playing service end up here...
	private Messenger objRemoteNowPlayingMessenger = null;
	// Messages sent from the now playing service to this class end up here...
	private Messenger objLocalNowPlayingMessenger = new Messenger(new IncomingNowPlayingHandler(this));

	// Core/current now playing object
	private NowPlayingItem objNowPlayingItem;
	private String strLastNowPlayingNotification = "";

	// "true" if player is setup and ready to start, "false" otherwise
	private boolean blnSetup = false;

	// Configure and manage audio focus
	private static class UKRDRadioPlayerServiceAudioFocusChangeListener {
		/**
		 * Every field here is static, so the listener is built once per process. Later calls to
		 * setupAudioFocusChangeListener() return that same listener, bound to the service that
		 * was passed last.
		 */
		private static UKRDRadioPlayerService objRadioPlayerService;
		private final static int UNKNOWN = -1;
		private static int intLastKnownAudioFocusState = UNKNOWN;
		private static AudioManager.OnAudioFocusChangeListener objAudioFocusChangeListener;
		private static AudioManager.OnAudioFocusChangeListener setupAudioFocusChangeListener(UKRDRadioPlayerService objRadioPlayerServiceIn) {
			objRadioPlayerService = objRadioPlayerServiceIn;
			if (objAudioFocusChangeListener == null) {
				// Audio focus
				objAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
					public void onAudioFocusChange(int intFocusChange) {
						Log.d(TAG_NAME, "onAudioFocusChange()");
						try {
							// Read before handling the change, so each branch acts on whether the
							// player was running when focus moved.
							boolean blnCurrentMediaPlayerPlaying = objRadioPlayerService.isPlaying();
							switch (intFocusChange) {
								// We've just lost audio focus for a short period, but OK to duck...
								case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
									Log.d(TAG_NAME, "We've just lost audio focus for a short period, but OK to duck...");
									// log(80)/log(100) ≈ 1.903/2 ≈ 0.9515, so the ducked volume is
									// about 0.048 of full.
									float dblVolume = (float) (1 - (Math.log(80) / Math.log(100)));
									if (objRadioPlayerService.objMediaPlayer != null) {
										try {
											objRadioPlayerService.setVolume(dblVolume);
										} catch (Exception e) {
											Log.exception(objRadioPlayerService, TAG_NAME, e, "Exception setting media player volume whilst ducking", false);
										}
									}
									break;
								// We've just lost audio focus for a short period, so pause...
								case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
									Log.d(TAG_NAME, "We've just lost audio focus for a short period, so pause...");
									// The resume flag is set only if something was playing, and
									// the gain that uses it clears it. A later AUDIOFOCUS_GAIN
									// then won't start a player the user had stopped.
									if (blnCurrentMediaPlayerPlaying) {
										Log.d(TAG_NAME, "Pause playing...");
										objRadioPlayerService.blnPlayingWhenAudioFocusLost = true;
										if (objRadioPlayerService.objMediaPlayer != null) {
											try {
												objRadioPlayerService.objMediaPlayer.setPlayWhenReady(false);
											} catch (Exception e) {
												Log.exception(objRadioPlayerService, TAG_NAME, e, "Exception pausing media player for transient audio focus loss", false);
											}
										}
									}
									break;
								// We've just gained audio focus, so play if we were playing...
								case AudioManager.AUDIOFOCUS_GAIN:
									Log.d(TAG_NAME, "We've just gained audio focus...");
									// Decides from the state before this change.
									// intLastKnownAudioFocusState is only updated after the outer
									// switch.
									switch (intLastKnownAudioFocusState) {
										case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
											// Raise volume back up after ducking
											if (objRadioPlayerService.objMediaPlayer != null) {
												objRadioPlayerService.setVolume(100.0f);
											}
											break;
										case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
										case AudioManager.AUDIOFOCUS_LOSS:
											if (objRadioPlayerService.blnPlayingWhenAudioFocusLost) {
												Log.d(TAG_NAME, "Start playing...");
												objRadioPlayerService.blnPlayingWhenAudioFocusLost = false;
												objRadioPlayerService.blnStartPlayingWhenSetup = true;
												objRadioPlayerService.startPlayer();
											}
											break;
									}
									objRadioPlayerService.setupRemoteControl();
									break;
								// We've just lost audio focus, so stop...
								case AudioManager.AUDIOFOCUS_LOSS:
									Log.d(TAG_NAME, "We've just lost audio focus...");
									if (blnCurrentMediaPlayerPlaying) {
										Log.d(TAG_NAME, "Stop playing...");
										// stopPlayer() releases a live stream's player. On
										// regaining focus, startPlayer() then finds blnSetup false
										// and rebuilds it from the saved station.
										objRadioPlayerService.blnPlayingWhenAudioFocusLost = true;
										objRadioPlayerService.stopPlayer();
									}
									break;
							}
							// Stored for every focus value, including ones not handled above. An
							// exception earlier in the try skips this update.
							intLastKnownAudioFocusState = intFocusChange;
						} catch (Exception e) {
							Log.exception(objRadioPlayerService, TAG_NAME, e, "Exception while handling onAudioFocusChange");
						}
					}
				};
			}
			return objAudioFocusChangeListener;
		}
		private static void acquireAudioFocus(AudioManager objAudioManager) {
			int intResult = objAudioManager.requestAudioFocus(objAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			Log.d(TAG_NAME, "requestAudioFocus result: "+intResult);
		}
		private static void releaseAudioFocus(AudioManager objAudioManager) {
			int intResult = objAudioManager.abandonAudioFocus(objAudioFocusChangeListener);
			Log.d(TAG_NAME, "abandonAudioFocus result: "+intResult);
		}
	}

	// Keeps the CPU running if the phone goes to sleep whilst we're playing
	private PowerManager.WakeLock objWakeLock;

	// Ensures that we keep the wifi connection up if the phone goes to sleep whilst we're playing
	private WifiManager.WifiLock objWifiLock;

	TelephonyManager objTelManager;
	CallListener objPhoneStateListener;
	private boolean blnPausedForPhoneCall = false;
	private static class CallListener extends PhoneStateListener {
		private final WeakReference<UKRDRadioPlayerService> objParent;
		private CallListener (UKRDRadioPlayerService objUKRDRadioPlayerService) {
			objParent = new WeakReference<>(objUKRDRadioPlayerService);
		}
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			UKRDRadioPlayerService objUKRDRadioPlayerService =objParent.get();
			if (null == objUKRDRadioPlayerService) {
				return;
			}
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					// This resumes only if the call paused playback. It goes through a full setup
					// because stopPlayer() released the live stream's player.
					if (objUKRDRadioPlayerService.blnPausedForPhoneCall) {
						objUKRDRadioPlayerService.blnPausedForPhoneCall = false;
						objUKRDRadioPlayerService.blnStartPlayingWhenSetup = true;
						objUKRDRadioPlayerService.setupMediaPlayerObjectForStreamAndConnectionType();
					}
					break;
				// CALL_STATE_RINGING is not handled. Playback continues while ringing and stops
				// only when the call is answered.
				case TelephonyManager.CALL_STATE_OFFHOOK:
					try {
						if (objUKRDRadioPlayerService.isPlaying()) {
							PlaybackStateCompat objPlaybackState = new PlaybackStateCompat.Builder()
								.setState(PlaybackStateCompat.STATE_PAUSED, objUKRDRadioPlayerService.getCurrentMediaPosition(), 1.0f)
								.build();
							objUKRDRadioPlayerService.objMediaSession.setPlaybackState(objPlaybackState);
							objUKRDRadioPlayerService.stopPlayer();
							// The flag is set only when something was actually playing, so an idle
							// phone call never starts playback afterwards.
							objUKRDRadioPlayerService.blnPausedForPhoneCall = true;
						} else {
							objUKRDRadioPlayerService.blnPausedForPhoneCall = false;
						}
					} catch (Exception e) {
						Log.exception(objUKRDRadioPlayerService, TAG_NAME, e, "Error getting media player status, or stopping media player");
						objUKRDRadioPlayerService.blnPausedForPhoneCall = false;
					}
					break;
			}
		}
	}

	AsyncSetupMediaPlayerObjectForStreamAndConnectionType objAsyncSetupMediaPlayerObject;

	@SuppressWarnings({"StringConcatenationMissingWhitespace", "unchecked"})
	@Override
	public int onStartCommand(Intent objIntent, int intFlags, int intStartID) {
		Log.d(TAG_NAME, "onStartCommand()");
		// With START_STICKY the system may restart the service with a null intent, and
		// handleCommand() accepts that.
		super.onStartCommand(objIntent, intFlags, intStartID);
		// Handle the intent
		handleCommand(objIntent);
		// Continue running until explicitly stopped
		return START_STICKY;
	}

	// This is the method we'll use to determine if we are playing or not
	public boolean isPlaying() {
		// playWhenReady counts as playing, so this is also true while the player is still
		// buffering.
		return (objMediaPlayer != null) && objMediaPlayer.getPlayWhenReady();
	}

	private static final int MESSAGE_INTER_SERVICE_IN_NOW_PLAYING_ITEM_UPDATED = UKRDRadioNowPlayingService.MESSAGE_OUT_NOWPLAYING_CHANGED;

	@SuppressWarnings({"StringConcatenationMissingWhitespace"})
	private void handleCommand(Intent objIntent) {
		Log.d(TAG_NAME, "handleCommand()");
		// If the intent isn't null and we have an action
		if (objIntent == null) {
			Log.d(TAG_NAME, " => Intent is null");
		} else if (objIntent.getAction() == null) {
			Log.d(TAG_NAME, " => objIntent.getAction() is null");
		} else {
			// Unpack our intent data...
			String strAction = objIntent.getAction();
			boolean blnStartPlayer;
			// Determine what we should be doing based on our passed Intent action
			switch (strAction) {
				case ACTION_CLOSE_LISTEN_AGAIN:
					// If the client takes the close message, it decides what plays next. Otherwise
					// the service goes back to the saved station itself, restarting only if the
					// RSS item was playing. The client is told on its next registration.
					if (!sendMessageToClient(MESSAGE_OUT_CLOSED_LISTEN_AGAIN_PLAYER)) {
						// We couldn't get though to the client, so let it know when it next registers
						blnStartPlayingWhenSetup = isPlaying();
						blnRSSItemPlayClosedWhilstClientUnregistered = true;
						stopPlayer(blnStartPlayingWhenSetup, true);
						setupPlayerCommon();
					}
					break;
				// Fade out, or stop, the player...
				case ACTION_FADEOUT:
				case ACTION_STOP:
					// Both actions go through the same stop. For a fade-out, stopPlayer() returns
					// at once and the real stop happens after the fade.
					boolean blnFadeOut = strAction.equals(ACTION_FADEOUT);
					stopPlayer(false, false, blnFadeOut);
					sendMessageToClient(MESSAGE_OUT_WAS_TOLD_TO_STOP);
					break;
				// Start, toggle or fade in the player...
				case ACTION_START:
				case ACTION_TOGGLE:
				case ACTION_FADEIN:
					// Start playing if we're not already playing, otherwise only a toggle stops the player
					blnStartPlayer = !isPlaying();
					Log.d(TAG_NAME, " => blnStartPlayer: "+(blnStartPlayer ? "true" : "false"));
					if (blnStartPlayer) {
						blnStartPlayingWhenSetup = true;
						// startPlayer() consumes this flag once and clears it.
						blnFadeInOnStart = strAction.equals(ACTION_FADEIN);
						// An alarm names the station and transmitter to play
						if (objIntent.hasExtra(BUNDLE_CURRENT_STATION)) {
							setupPlayer(objIntent.getParcelableExtra(BUNDLE_CURRENT_STATION), objIntent.getIntExtra(BUNDLE_CURRENT_TRANSMITTER, 0), true);
						} else {
							startPlayer();
						}
					} else {
						if (objIntent.getAction().equalsIgnoreCase(ACTION_TOGGLE)) {
							Log.d(TAG_NAME, " => ACTION_TOGGLE");
							stopPlayer(true);
							sendMessageToClient(MESSAGE_OUT_WAS_TOLD_TO_STOP);
						}
					}
					break;
				case ACTION_EXIT:
					sendMessageToClient(MESSAGE_OUT_EXIT);
					break;
				case ACTION_NOW_PLAYING_NOTIFICATION_DISMISSED:
					// From here, non-ongoing notifications are suppressed until the next ongoing
					// one is raised.
					blnHideNotificationsUntilNextOngoingNotificationRaised = true;
					break;
			}
		}
	}

	@Override
	public void onCreate() {
		Fabric.with(this, new Crashlytics());
		Log.d(TAG_NAME, "onCreate()");
		super.onCreate();
		objUsersUser = new UsersUser(this);
		objNotificationManager = NotificationManagerCompat.from(this);
		// Used to determine the state of network access
		objNetwork = new Network(this);
		objWifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "lock");
		// The wifi lock is not reference counted, so one release() frees it however many times it
		// was acquired. The wake lock keeps the default counting, which is why
		// aquireFocusAndLocksForPlaback() guards it with blnLocksAcquired.
		objWifiLock.setReferenceCounted(false);
		objWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "powerlock");
		objPhoneStateListener = new CallListener(this);
		objTelManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		objTelManager.listen(objPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		objAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// This must run before any acquireAudioFocus(), since requests and releases pass the
		// static listener built here.
		UKRDRadioPlayerServiceAudioFocusChangeListener.setupAudioFocusChangeListener(this);
		setupRemoteControl();

		// Initialize track position notifier
		objTrackPositionHandler = new Handler();
		objTrackPositionRunnable = new Runnable() {
			public void run() {
				try {
					long intCurrentPosition = getCurrentMediaPosition();
					// The loop ends when the position is unknown or playback stops. Clearing the
					// flag lets startTrackPositionRunnableIfRequired() start it again later.
					if (intCurrentPosition > -1 && isPlaying()) {
						sendMessageToClient(MESSAGE_OUT_MEDIA_POSITION, (int) intCurrentPosition);
						// Call ourselves every second...
						objTrackPositionHandler.postDelayed(this, 1000);
					} else {
						blnTrackPositionRunnableRunning = false;
					}
				} catch (Exception e) {
					Log.e(TAG_NAME, "Exception thrown fetching track position for current stream");
					e.printStackTrace();
					blnTrackPositionRunnableRunning = false;
				}
			}
		};
	}

	// Returns -1 if we can't find the position, and the current media position (in seconds) if we can
	private long getCurrentMediaPosition () {
		// Returns whole seconds, e.g. 125,400 ms gives 125. As a side effect it records the RSS
		// resume point. Only positions above 0 are kept, so a fresh 0 never wipes a saved
		// position.
		long intPosition = -1;
		if (objMediaPlayer != null) {
			// Divide by 1000 as the getter returns milliseconds
			intPosition = objMediaPlayer.getCurrentPosition() / 1000;
			// Remember the last position above 0 for RSS items
			if (intPosition > 0 && objRSSItem != null) {
				intRSSItemLastPosition = intPosition;
			}
		}
		return intPosition;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG_NAME, "onDestroy()");
		super.onDestroy();
		tidy();
		unbindNowPlayingService();
		objNotificationManager.cancelAll();
	}

	/**
	 * Tells the now playing service we are leaving, blanks the station now playing item, then
	 * unbinds. RemoteException on the final send is ignored, since the binding goes away anyway.
	 */
	private void unbindNowPlayingService () {
		// Let the now playing service know we're detaching from it
		try {
			if (objRemoteNowPlayingMessenger != null) {
				Message objMessage = Message.obtain(null, UKRDRadioNowPlayingService.MESSAGE_IN_EXIT);
				objMessage.replyTo = objLocalNowPlayingMessenger;
				objRemoteNowPlayingMessenger.send(objMessage);
			}
		} catch (Exception e) {
			Log.exception(this, TAG_NAME, e, "Error resetting the now playing service");
		}
		// Currently we're playing a radio station, and not RSS item, ensure the client now playing item is empty
		if (objRSSItem == null && objClientMessenger != null) {
			Message objMessage = Message.obtain(null, MESSAGE_INTER_SERVICE_IN_NOW_PLAYING_ITEM_UPDATED);
			objNowPlayingItem = new NowPlayingItem();
			objMessage.getData().putParcelable("currentNowPlayingItem", objNowPlayingItem);
			try {
				objClientMessenger.send(objMessage);
			} catch (Exception e) {
				Log.exception(this, TAG_NAME, e, "Error: Unable to send new NowPlayingItem to client");
			}
		}
		if (blnNowPlayingServiceBound) {
			if (objRemoteNowPlayingMessenger != null) {
				try {
					objRemoteNowPlayingMessenger.send(Message.obtain(null, UKRDRadioNowPlayingService.MESSAGE_IN_UNREGISTER_CLIENT));
				} catch (RemoteException e) {
				}
				// Cleared so that later sends skip the service instead of using a dead binder.
				objRemoteNowPlayingMessenger = null;
			}
			if (objNowPlayingServiceConnection != null) {
				// Unbind the remote now playing service
				try {
					unbindService(objNowPlayingServiceConnection);
				} catch (Exception e) {
					Log.exception(this, TAG_NAME, e, "Error unbinding now playing service: "+e.toString());
				}
			}
			blnNowPlayingServiceBound = false;
		}
	}

	/**
	 * Each step has its own try, so a failure in one still lets the later releases run.
	 */
	private void tidy () {
		Log.d(TAG_NAME, "tidy()");
		try {
			if (objMediaSession != null) {
				objMediaSession.setPlaybackState(
					new PlaybackStateCompat.Builder()
						.setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f)
						.build()
				);
				objMediaSession.release();
			}
		} catch (Exception e) {
			Log.e(TAG_NAME, "Exception letting remote control know we're stopping");
			e.printStackTrace();
		}
		try {
			if (objMediaPlayer != null) {
				stopReleaseAndResetStandardMediaPlayer();
			}
		} catch (Exception e) {
			Log.e(TAG_NAME, "Exception resetting high quality standard media player");
			e.printStackTrace();
		}
		// Always release audio focus and the wifi lock, and the wake lock while it is held
		releaseAudioFocus();
		releaseWifiLock();
		if (blnLocksAcquired) {
			releaseWakeLock();
		}
		objTelManager.listen(objPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		// Let the remote now playing service know that we, as the parent, have exited
		if (objRemoteNowPlayingMessenger != null) {
			try {
				objRemoteNowPlayingMessenger.send(Message.obtain(null, UKRDRadioNowPlayingService.MESSAGE_IN_EXIT));
			} catch (Exception e) {
				Log.exception(this, TAG_NAME, e, "Error sending exit message to the now playing service");
			}
		}
		objNotificationManager.cancelAll();
		objNetwork.unsetOnConnectionTypeChangeListener();
	}

	@Override
	public IBinder onBind(Intent objIntent) {
		Log.d(TAG_NAME, "onBind()");
		return objServiceMessenger.getBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG_NAME, "onUnbind()");
		// True means onRebind() will be called when clients bind again
		return true;
	}

	@SuppressWarnings("SpellCheckingInspection")
	private void setupRemoteControl() {
		// The session is built once. Later calls, including the one after each focus gain, leave
		// it unchanged.
		if (objMediaSession == null) {
			// Register media button handler...
			ComponentName objMediaButtonReceiverComponent = new ComponentName(this, MusicIntentReceiver.class.getName());
			objMediaSession = new MediaSessionCompat(this, "UKRDRadioPlayerServiceMediaSession", objMediaButtonReceiverComponent, null);
			objMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
			objMediaSession.setActive(true);
			objMediaSession.setCallback(new MediaSessionCompat.Callback() {
				@Override
				public boolean onMediaButtonEvent(Intent objMediaButtonEvent) {
					String strIntentAction = objMediaButtonEvent.getAction();
					if (Intent.ACTION_MEDIA_BUTTON.equals(strIntentAction)) {
						KeyEvent objKeyEvent = objMediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
						if (objKeyEvent == null) {
							return super.onMediaButtonEvent(objMediaButtonEvent);
						}
						int intKeyCode = objKeyEvent.getKeyCode();
						int intKeyAction = objKeyEvent.getAction();
						// Only the first key-down acts, so the key-up or a held key cannot toggle
						// play twice.
						if (objKeyEvent.getRepeatCount() == 0 && intKeyAction == KeyEvent.ACTION_DOWN) {
							switch (intKeyCode) {
								case KeyEvent.KEYCODE_MEDIA_PLAY:
									blnStartPlayingWhenSetup = true;
									startPlayer();
									break;
								case KeyEvent.KEYCODE_MEDIA_PAUSE:
									stopPlayer();
									break;
								case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
									if (isPlaying()) {
										stopPlayer();
									} else {
										blnStartPlayingWhenSetup = true;
										startPlayer();
									}
									break;
							}
						}
					}
					// The default Callback hands play and pause keys to onPlay()/onPause(). Those
					// are not overridden here, so passing the event on does not act a second time.
					return super.onMediaButtonEvent(objMediaButtonEvent);
				}
			});
		}
	}

	@SuppressWarnings("SpellCheckingInspection")
	private static class ShowNotificationAsync extends AsyncTask <Void, Void, Void> {
		private final WeakReference<UKRDRadioPlayerService> objParent;
		private CharSequence strNotification;
		private Bitmap objAlternativeLargeIconBitmap = null;
		private boolean blnOngoing;
		ShowNotificationAsync(UKRDRadioPlayerService objUKRDRadioPlayerService, CharSequence strNotificationIn, boolean blnOngoingIn) {
			objParent = new WeakReference<>(objUKRDRadioPlayerService);
			strNotification = strNotificationIn;
			blnOngoing = blnOngoingIn;
		}
		@Override
		protected Void doInBackground(Void... params) {
			UKRDRadioPlayerService objUKRDRadioPlayerService = objParent.get();
			if (objUKRDRadioPlayerService != null) {
				try {
					if (objUKRDRadioPlayerService.objRSSItem != null) {
						// Use the RSS item's thumbnail as the large icon, if it has one
						objAlternativeLargeIconBitmap = (objUKRDRadioPlayerService.objRSSItem.strThumbnail == null || objUKRDRadioPlayerService.objRSSItem.strThumbnail.isEmpty()) ? null : ImageLoaderLoader.getInstance(objUKRDRadioPlayerService).loadImageSync(objUKRDRadioPlayerService.objRSSItem.strThumbnail);
					}
				} catch (Exception e) {
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void nothing) {
			UKRDRadioPlayerService objUKRDRadioPlayerService = objParent.get();
			try {
				if (objUKRDRadioPlayerService != null) {
					// Create a notification to tell the user what we're doing
					NotificationCompat.Builder objNotificationBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(objUKRDRadioPlayerService)
						.setSmallIcon(R.drawable.notification_icon)
						.setLargeIcon(objAlternativeLargeIconBitmap != null ? objAlternativeLargeIconBitmap : objUKRDRadioPlayerService.objChromecastArtworkBitmap)
						.setContentTitle(strNotification)
						.setContentText(objUKRDRadioPlayerService.objCurrentStation.strName+(objUKRDRadioPlayerService.objRSSItem == null ? "" : " - "+objUKRDRadioPlayerService.getResources().getString(R.string.listen_again)))
						.setShowWhen(false)
						.setColor(objUKRDRadioPlayerService.objCurrentStation.getColour("app_background"));
					// Set ongoing to true / false
					objNotificationBuilder.setOngoing(blnOngoing);
					objNotificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
					// Add the play/stop and close buttons...
					if (objUKRDRadioPlayerService.objMediaSession != null) {
						// The button intents target this service, so a press arrives at
						// onStartCommand() and then handleCommand().
						ComponentName objMediaButtonReceiverComponent = new ComponentName(objUKRDRadioPlayerService, UKRDRadioPlayerService.class);
						boolean blnActionAdded = false;
						// A stop button shows while playing, while buffering, or while offline
						// with an auto-start pending. A play button shows only when stopped.
						// Offline with no auto-start gets neither.
						if (
							objUKRDRadioPlayerService.objCurrentPlaybackState == PlaybackState.PLAYING
							|| objUKRDRadioPlayerService.objCurrentPlaybackState == PlaybackState.BUFFERING
							|| (objUKRDRadioPlayerService.objCurrentPlaybackState == PlaybackState.NO_CONNECTION && objUKRDRadioPlayerService.blnStartPlayingWhenSetup)
						) {
							// Pending intent for the stop button...
							Intent objIntent = new Intent(ACTION_STOP);
							objIntent.setComponent(objMediaButtonReceiverComponent);
							// All three buttons use request code 1, but their actions differ, so
							// their PendingIntents stay separate.
							PendingIntent objPendingIntent = PendingIntent.getService(objUKRDRadioPlayerService, 1, objIntent, 0);
							// Add the stop button...
							objNotificationBuilder.addAction(
								objUKRDRadioPlayerService.objRSSItem == null
								? R.drawable.notification_button_stop
								: R.drawable.notification_button_stop_listen_again,
								objUKRDRadioPlayerService.getResources().getString(R.string.stop),
								objPendingIntent
							);
							blnActionAdded = true;
						} else if (objUKRDRadioPlayerService.objCurrentPlaybackState == PlaybackState.STOPPED) {
							// Pending intent for the play button...
							Intent objIntent = new Intent(ACTION_START);
							objIntent.setComponent(objMediaButtonReceiverComponent);
							PendingIntent objPendingIntent = PendingIntent.getService(objUKRDRadioPlayerService, 1, objIntent, 0);
							// Add the play button...
							objNotificationBuilder.addAction(
								objUKRDRadioPlayerService.objRSSItem == null
								? R.drawable.notification_button_play
								: R.drawable.notification_button_play_listen_again,
								objUKRDRadioPlayerService.getResources().getString(R.string.play),
								objPendingIntent
							);
							blnActionAdded = true;
						}
						// Add the style, and show the actions when the notification is in compact mode
						NotificationCompat.MediaStyle objMediaStyle = new NotificationCompat.MediaStyle();
						objMediaStyle.setMediaSession(objUKRDRadioPlayerService.objMediaSession.getSessionToken());
						if (objUKRDRadioPlayerService.objRSSItem != null) {
							Intent objCloseRSSItemIntent = new Intent(ACTION_CLOSE_LISTEN_AGAIN);
							objCloseRSSItemIntent.setComponent(objMediaButtonReceiverComponent);
							PendingIntent objPendingCloseRSSItemIntent = PendingIntent.getService(objUKRDRadioPlayerService, 1, objCloseRSSItemIntent, 0);
							// Add the close button...
							objNotificationBuilder.addAction(
								R.drawable.notification_button_close_listen_again,
								objUKRDRadioPlayerService.getResources().getString(R.string.listen_again_close),
								objPendingCloseRSSItemIntent
							);
							// Indices refer to the order actions were added. With a play or stop
							// button it is index 0 and close is index 1; without one, close is
							// index 0.
							if (blnActionAdded) {
								objMediaStyle.setShowActionsInCompactView(0, 1);
							} else {
								objMediaStyle.setShowActionsInCompactView(0);
							}
						} else {
							if (blnActionAdded) {
								objMediaStyle.setShowActionsInCompactView(0);
							}
						}
						objNotificationBuilder.setStyle(objMediaStyle);
					}
					// Set the app to start when the notification is clicked
					Intent objIntent = new Intent(objUKRDRadioPlayerService, UKRDRadioAppHome.class);
					PendingIntent objNotificationIntent = PendingIntent.getActivity(objUKRDRadioPlayerService, 0, objIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					objNotificationBuilder.setContentIntent(objNotificationIntent);
					// If this isn't going to be ongoing, add the delete intent
					if (!blnOngoing) {
						Intent objDeleteNotificationIntent = new Intent(objUKRDRadioPlayerService, NowPlayingNotificationDeletedReceiver.class);
						PendingIntent objDeleteNotificationPendingIntent = PendingIntent.getBroadcast(objUKRDRadioPlayerService, 0, objDeleteNotificationIntent, 0);
						objNotificationBuilder.setDeleteIntent(objDeleteNotificationPendingIntent);
					}
					// Set or clear the notification depending if ongoing or not
					if (blnOngoing) {
						// Run in the foreground whilst the notification is ongoing
						objUKRDRadioPlayerService.startForeground(R.id.notification, objNotificationBuilder.build());
					} else {
						objUKRDRadioPlayerService.stopForeground(true);
						objUKRDRadioPlayerService.objNotificationManager.notify(R.id.notification, objNotificationBuilder.build());
					}
				}
			} catch (Exception e) {
				Log.exception(objUKRDRadioPlayerService.getApplicationContext(), TAG_NAME, e, "Exception thrown raising notification");
			}
		}
	}

	/**
	 * Text priority: the RSS title, then "track - artist" when the artist has an ID or name, then
	 * the waiting text.
	 */
	private void showNowPlayingNotification () {
		String strNotificationText = null;
		if (objRSSItem != null) {
			strNotificationText = objRSSItem.strTitle;
		} else if (objNowPlayingItem != null && (objNowPlayingItem.objTrack.objArtist.intID > 0 || !objNowPlayingItem.objTrack.objArtist.strName.isEmpty())) {
			strNotificationText = objNowPlayingItem.objTrack.strTitle+" - "+objNowPlayingItem.objTrack.objArtist.strName;
		} else {
			strNotificationText = getResources().getString(R.string.player_waiting_for_next_track);
		}
		// Reposts only when the text changed, compared case-insensitively, or when notifications
		// were hidden. A null text always reposts.
		if (strNotificationText == null || !strNotificationText.equalsIgnoreCase(strLastNowPlayingNotification) || blnHideNotificationsUntilNextOngoingNotificationRaised) {
			strLastNowPlayingNotification = strNotificationText;
			showNotification(strNotificationText, true);
		}
	}

	private void showNotification (CharSequence strNotification) {
		showNotification(strNotification, false);
	}

	private boolean blnHideNotificationsUntilNextOngoingNotificationRaised = false;
	/**
	 * An ongoing notification clears the hide flag first, so it is always shown. Non-ongoing ones
	 * stay hidden until then.
	 */
	private void showNotification (CharSequence strNotification, boolean blnOngoing) {
		if (blnOngoing) {
			blnHideNotificationsUntilNextOngoingNotificationRaised = false;
		}
		if (!blnHideNotificationsUntilNextOngoingNotificationRaised) {
			ShowNotificationAsync objShowNotificationAsync = new ShowNotificationAsync(this, strNotification, blnOngoing);
			objShowNotificationAsync.execute();
		}
	}

	/**
	 * Binds only when the chosen transmitter has now playing data. Otherwise an existing binding
	 * is left as it is. intTransmitterToListenTo must be a valid index.
	 */
	private void setupNowPlayingService() {
		Log.d(TAG_NAME, "setupNowPlayingService()");
		// Only start fetching now playing information if this is actually a station that has now playing data
		if (objCurrentStation.arrTransmitters.get(intTransmitterToListenTo).objNowPlaying != null) {
			if (!blnNowPlayingServiceBound) {
				// Wipe existing now playing data
				objNowPlayingItem = null;
				objNowPlayingServiceConnection = new ServiceConnection() {
					@Override
					public void onServiceConnected(ComponentName objName, IBinder objService) {
						objRemoteNowPlayingMessenger = new Messenger(objService);
						try {
							// Register ourselves with the now playing service
							Message objMessage = Message.obtain(null, UKRDRadioNowPlayingService.MESSAGE_IN_REGISTER_CLIENT);
							objMessage.replyTo = objLocalNowPlayingMessenger;
							objRemoteNowPlayingMessenger.send(objMessage);
						} catch (RemoteException e) {
							Log.exception(UKRDRadioPlayerService.this, TAG_NAME, e,
								"Error registering the client the now playing service"
							);
						} catch (Exception e) {
							Log.exception(UKRDRadioPlayerService.this, TAG_NAME, e,
								"Exception thrown registering now playing service client"
							);
						}
					}
					@Override
					public void onServiceDisconnected(ComponentName name) {
						objRemoteNowPlayingMessenger = null;
						blnNowPlayingServiceBound = false;
						Log.w(TAG_NAME, "Warning: Connection to now playing service lost!");
						// A lost connection is followed straight away by a fresh bind.
						setupNowPlayingService();
					}
				};
				// Bind to the independent now playing service
				bindService(new Intent(this, UKRDRadioNowPlayingService.class), objNowPlayingServiceConnection, Context.BIND_AUTO_CREATE);
				// The bound flag is set at bind time, but the messenger stays null until
				// onServiceConnected(). Sends made before then are skipped.
				blnNowPlayingServiceBound = true;
			} else {
				// Unbind from existing service and instantiate a new service connection...
				unbindNowPlayingService();
				// Call ourselves again with the new service
				setupNowPlayingService();
			}
		}
	}

	@SuppressWarnings("SpellCheckingInspection")
	// Start playing the current source, will start playing from where we last left off if the source is an RSS item...
	private void startPlayer () {
		// An RSS item resumes from the last position recorded by getCurrentMediaPosition(). A
		// station passes -1, so it never seeks.
		if (objRSSItem != null) {
			startPlayer(intRSSItemLastPosition);
		} else {
			startPlayer(-1);
		}
	}
	private void startPlayer (long intPosition) {
		Log.d(TAG_NAME, "startPlayer("+intPosition+")");
		Log.d(TAG_NAME, " => Setup? "+(blnSetup ? "Yes" : "No"));
		// If we're setup it can be started...
		if (blnSetup) {
			boolean blnStartedPlayingSuccessfully = false;
			try {
				// A null player, or one already playing, leaves the success flag false. That sends
				// this call down the full setup path below.
				if (objMediaPlayer != null && !isPlaying()) {
					aquireFocusAndLocksForPlaback();
					setPrePlayVolumeForFade();
					// Set the position to start playing at if we've been supplied one
					if (intPosition > 0) {
						// Multiply by 1000 cos we're passing in seconds but it needs milliseconds
						objMediaPlayer.seekTo(intPosition * 1000);
					}
					// Start the player
					objMediaPlayer.setPlayWhenReady(true);
					blnStartedPlayingSuccessfully = true;
				}
			} catch (Exception e) {
				Log.exception(this, TAG_NAME, e, "Exception thrown attempting to start playing", false);
			}
			if (blnStartedPlayingSuccessfully) {
				// We're playing, so won't be so set when ready next time up
				blnStartPlayingWhenSetup = false;
				// Tell the remote control, the notification and the client that we're playing
				setPlaybackState(PlaybackState.PLAYING);
				// If we should fade in, then fade in
				if (blnFadeInOnStart) {
					blnFadeInOnStart = false;
					fadeVolumeIn();
				}
				startTrackPositionRunnableIfRequired();
				// We're done, exit this method!
				return;
			} else {
				// Failed to start, so force the player to be set up again
				blnSetup = false;
			}
		}
		// If we're not setup we need to do this...
		if (!blnSetup) {
			setupPlayer();
		}
	}

	// Seek the player to the supplied position (in seconds)
	private void seekPlayer (long intPosition) {
		Log.d(TAG_NAME, "seekPlayer()");
		Log.d(TAG_NAME, " => Setup? "+(blnSetup ? "Yes" : "No"));
		// Ignored unless an RSS item is actually playing, since a live stream has nothing to seek.
		// Seconds in, e.g. 30 becomes seekTo(30000).
		if (isPlaying() && objRSSItem != null && objMediaPlayer != null) {
			try {
				// Multiply by 1000 because the position passed in is in seconds, but ExoPlayer seeks in milliseconds
				objMediaPlayer.seekTo(intPosition * 1000);
			} catch (Exception e) {
				Log.e(TAG_NAME, "Exception setting seekTo position");
				e.printStackTrace();
			}
		}
	}

	/**
	 * The volume is set to 0 or 1 just before play, so the fade-in starts from silence. A normal
	 * start also undoes a volume left over from ducking or an earlier fade.
	 */
	private void setPrePlayVolumeForFade () {
		// Start silent if fading in, otherwise at full volume
		if (blnFadeInOnStart) {
			setVolume(0f);
		} else {
			setVolume(1f);
		}
	}
	private void fadeVolumeIn () {
		// This steps up by 0.05 every 500 ms, about 20 steps or roughly ten seconds from silence
		// to full. Each step first checks blnAbortFade, which stopPlayer() sets when it stops
		// without a fade.
		blnAbortFade = false;
		final Handler objHandler = new Handler();
		final Runnable objIncreaseVol = new Runnable() {
			private float dblVolume = 0;
			public void run() {
				if (!blnAbortFade) {
					setVolume(dblVolume);
					if (dblVolume < 1) {
						dblVolume += 0.05f;
						// Step every half second
						objHandler.postDelayed(this, 500);
					}
				}
			}
		};
		objHandler.post(objIncreaseVol);
	}
	private void fadeVolumeOut () {
		final Handler objHandler = new Handler();
		// This goes from full to silence in about 20 half-second steps, then makes a plain
		// stopPlayer(). That final stop releases focus and the player like any other stop.
		final Runnable objDecreaseVol = new Runnable() {
			private float dblVolume = 1;
			public void run() {
				setVolume(dblVolume);
				if (dblVolume > 0) {
					dblVolume -= 0.05f;
					// Step every half second
					objHandler.postDelayed(this, 500);
				} else {
					stopPlayer();
				}
			}
		};
		objHandler.post(objDecreaseVol);
	}

	private boolean blnLocksAcquired;
	private void aquireFocusAndLocksForPlaback () {
		// A counted wake lock needs one release per acquire. The flag keeps this to a single
		// acquire until releaseFocusAndLocksWhenStopped() runs. Audio focus is requested on every
		// call.
		if (!blnLocksAcquired) {
			objWakeLock.acquire();
			objWifiLock.acquire();
			blnLocksAcquired = true;
		}
		acquireAudioFocus();
	}
	private void releaseFocusAndLocksWhenStopped (boolean blnKeepAudioFocus) {
		// blnKeepAudioFocus is true for callers that will restart right away, so focus is not lost
		// between stop and start.
		if (!blnKeepAudioFocus) {
			releaseAudioFocus();
		}
		// Release wake and wifi locks, logging any failure, then mark the locks as released
		try {
			releaseWakeLock();
			releaseWifiLock();
		} catch (Exception e) {
			Log.e(TAG_NAME, "Exception clearing wake or wifi locks");
			e.printStackTrace();
		}
		blnLocksAcquired = false;
	}

	private void acquireAudioFocus () {
		// Call for audio focus
		if (objAudioManager != null) {
			UKRDRadioPlayerServiceAudioFocusChangeListener.acquireAudioFocus(objAudioManager);
		}
	}
	private void releaseAudioFocus () {
		if (objAudioManager != null) {
			UKRDRadioPlayerServiceAudioFocusChangeListener.releaseAudioFocus(objAudioManager);
		}
	}
	private void releaseWifiLock () {
		// Release our wifi lock
		if (objWifiLock != null) {
			objWifiLock.release();
		}
	}
	private void releaseWakeLock () {
		// Release our wake lock
		if (objWakeLock != null) {
			objWakeLock.release();
		}
	}
	private void stopPlayer() {
		Log.d(TAG_NAME, "stopPlayer()");
		stopPlayer(false, false, false, true);
	}
	private void stopPlayer(boolean blnKeepAudioFocus) {
		stopPlayer(blnKeepAudioFocus, false, false, true);
	}
	private void stopPlayer(boolean blnKeepAudioFocus, boolean blnForceReset) {
		stopPlayer(blnKeepAudioFocus, blnForceReset, false, true);
	}
	private void stopPlayer(boolean blnKeepAudioFocus, boolean blnForceReset, boolean blnFadeOutOnStop) {
		stopPlayer(blnKeepAudioFocus, blnForceReset, blnFadeOutOnStop, true);
	}
	/**
	 * There are two stop styles. An RSS item that is not force-reset is only paused, so it keeps
	 * its player, blnSetup and position. Anything else releases the player, clears blnSetup and
	 * forgets the RSS item. A fade-out returns at once, and the real stop happens when the fade
	 * reaches zero.
	 */
	private void stopPlayer(boolean blnKeepAudioFocus, boolean blnForceReset, boolean blnFadeOutOnStop, boolean blnSetPlaybackStatusToStopped) {
		Log.d(TAG_NAME, "stopPlayer("+(blnKeepAudioFocus ? "true" : "false")+", "+(blnForceReset ? "true" : "false")+", "+(blnFadeOutOnStop ? "true" : "false")+")");
		boolean blnStopActionPerformed = false;
		if (blnFadeOutOnStop) {
			fadeVolumeOut();
		} else {
			// Stop any fade in that is running
			blnAbortFade = true;
			if (objMediaPlayer != null) {
				// If we're streaming an RSS item, we don't need to do anything other than pause it
				if (objRSSItem != null && !blnForceReset) {
					try {
						if (isPlaying()) {
							objMediaPlayer.setPlayWhenReady(false);
							blnStopActionPerformed = true;
						}
					} catch (Exception e) {
						Log.e(TAG_NAME, "Exception thrown pausing RSS item playing");
						e.printStackTrace();
					}
				} else {
					blnStopActionPerformed = stopReleaseAndResetStandardMediaPlayer();
					blnSetup = false;
					// Forget objRSSItem
					objRSSItem = null;
				}
			}
		}
		boolean blnNetworkConnected = Network.isConnected(this);
		// Locks are released only if something was actually stopped, or if the network is gone.
		// Being offline replaces the STOPPED state with NO_CONNECTION and cancels any pending
		// auto-start.
		if (blnStopActionPerformed || !blnNetworkConnected) {
			releaseFocusAndLocksWhenStopped(blnKeepAudioFocus);
			// Send no connection message to client if no connection
			if (!blnNetworkConnected) {
				blnStartPlayingWhenSetup = false;
				setPlaybackState(PlaybackState.NO_CONNECTION);
			} else if (blnSetPlaybackStatusToStopped) {
				// Update player information and notification
				setPlaybackState(PlaybackState.STOPPED);
			}
		}
	}

	public void setVolume (float dblVolume) {
		if (objMediaPlayer != null) {
			objMediaPlayer.setVolume(dblVolume);
		}
	}

	public void setupPlayer(Station objCurrentStationIn, int intTransmitterToListenToIn, boolean blnStartPlayingWhenSetupIn) {
		Log.d(TAG_NAME, "setupPlayer(<Station>, <int>, <boolean>)");
		Log.d(TAG_NAME, " => Station: "+objCurrentStationIn.strName);
		Log.d(TAG_NAME, " => Transmitter: "+intTransmitterToListenToIn);
		Log.d(TAG_NAME, " => Start playing when ready? "+(blnStartPlayingWhenSetupIn ? "Yes" : "No"));
		objCurrentStation = objCurrentStationIn;
		intTransmitterToListenTo = intTransmitterToListenToIn;
		blnStartPlayingWhenSetup = blnStartPlayingWhenSetupIn;
		// Save current station and transmitter to shared preferences
		saveCurrentStationAndTransmitterToSharedPreferences();
		// Ensure we're not now trying to play an RSS Item
		objRSSItem = null;
		setupPlayerCommon();
	}

	// Setup the player to play from a supplied item in the RSS feed
	public void setupPlayer(Station objStation, Item objRssAudioItem) {
		// Ensure any existing player object is stopped and reset
		stopPlayer();
		// Setup and start playing
		objCurrentStation = objStation;
		objRSSItem = objRssAudioItem;
		blnStartPlayingWhenSetup = true;
		setupPlayerCommon();
	}

	// Setup the player based on what was previously saved in shared preferences...
	public void setupPlayer() {
		Log.d(TAG_NAME, "setupPlayer()");
		// Get the last station and transmitter to listen to from shared preferences
		setStationAndTransmitterFromSharedPreferences();
		setupPlayerCommon();
	}

	private void setupPlayerCommon () {
		// If we don't know which transmitter to listen to, request this data...
		if (intTransmitterToListenTo == -1) {
			sendMessageToClient(MESSAGE_OUT_REQUEST_CURRENT_STATION_AND_TRANSMITTER);
		} else {
			// Nothing to play if there are no transmitters and no RSS item
			if (objCurrentStation == null || objCurrentStation.arrTransmitters == null || objCurrentStation.arrTransmitters.size() <= 0) {
				if (objRSSItem == null) {
					return;
				}
			}
			// Make sure the transmitter has a stream to play
			if (objRSSItem == null) {
				// The transmitter index must be within arrTransmitters. A blank high-quality
				// stream counts as no stream, whatever the low one holds.
				Transmitter objTransmitter = objCurrentStation.arrTransmitters.get(intTransmitterToListenTo);
				if (objTransmitter.strStream == null || objTransmitter.strStream.isEmpty()) {
					// No stream, so drop the now playing service and tell the client
					unbindNowPlayingService();
					sendMessageToClient(MESSAGE_OUT_ERROR_NO_AUDIO_STREAM_URLS);
					return;
				}
			}
			// Watch for connection type changes, then set up the media player
			setupConnectionTypeChangeListener();
			setupMediaPlayerObjectForStreamAndConnectionType();
		}
	}

	@SuppressWarnings("SpellCheckingInspection")
	private void setupConnectionTypeChangeListener () {
		// Set up the connection type change listener...
		objNetwork.setOnConnectionTypeChangeListener(new Network.OnConnectionTypeChangeListener(){
			@Override
			public void onConnectionTypeChange(int intNewConnectionType) {
				Log.d(TAG_NAME, "onConnectionTypeChange("+intNewConnectionType+")");
				Log.d(TAG_NAME, " => Existing connection type: "+intCurrentConnectionType);
				// We only respond to a change in network status if we already knew the connection type and it has actually changed,
				// otherwise we just store the first known connection type
				if (intCurrentConnectionType != Network.CONNECTION_TYPE_NOT_YET_DETECTED && intNewConnectionType != intCurrentConnectionType) {
					Log.d(TAG_NAME, " => Connection type changed...");
					UKRDRadioPlayerService.PlaybackState objNewPlaybackState = PlaybackState.BUFFERING;
					switch (intNewConnectionType) {
						// No connection
						case Network.CONNECTION_TYPE_NO_CONNECTION:
							Log.d(TAG_NAME, "Change to connection type. Now No Connection");
							objNewPlaybackState = PlaybackState.NO_CONNECTION;
							break;
						// Mobile
						case Network.CONNECTION_TYPE_MOBILE:
							Log.d(TAG_NAME, "Change to connection type. Now Mobile");
							if (blnAlwaysHighQuality) {
								// Set stream to high quality, unchanged
								blnHighQuality = true;
								sendMessageToClient(MESSAGE_OUT_HIGH_QUALITY);
								if (isPlaying()) {
									showNotification(getText(R.string.stream_always_high_quality));
								}
							} else {
								// Set stream to low quality
								blnHighQuality = false;
								sendMessageToClient(MESSAGE_OUT_LOW_QUALITY);
								if (isPlaying()) {
									showNotification(getText(R.string.stream_change_to_low_quality));
								}
							}
							break;
						// WiFi
						case Network.CONNECTION_TYPE_WIFI:
							Log.d(TAG_NAME, "Change to connection type. Now WiFi");
							// Set stream to high quality
							blnHighQuality = true;
							sendMessageToClient(MESSAGE_OUT_HIGH_QUALITY);
							if (isPlaying()) {
								if (blnAlwaysHighQuality) {
									showNotification(getText(R.string.stream_always_high_quality));
								} else {
									showNotification(getText(R.string.stream_change_to_high_quality));
								}
							}
							break;
					}
					// Read before any stop, so the branches below know whether playback was
					// running at the moment of the change.
					boolean blnIsCurrentlyPlaying = isPlaying();
					// Don't stop the player if it's an RSS item we're playing, we just set the new connection status,
					// and if there is one, set up again if we'd previously been asked to play
					if (objRSSItem != null) {
						// Set connection info to new connection type
						intCurrentConnectionType = intNewConnectionType;
						if (intCurrentConnectionType != Network.CONNECTION_TYPE_NO_CONNECTION) {
							if (!blnIsCurrentlyPlaying) {
								if (blnStartPlayingWhenSetup) {
									// Just setup, do not stop (stopping would send an inaccurate STOPPED message)
									setupMediaPlayerObjectForStreamAndConnectionType();
								} else {
									// Tell the client the player is ready
									sendMessageToClient(MESSAGE_OUT_PLAYER_READY);
									// It wasn't playing when we gained a connection, so it's stopped
									setPlaybackState(PlaybackState.STOPPED);
								}
							} else {
								// Already playing, so just let the client know
								sendPlayingMessageToClient();
							}
						}
					} else {
						// This is not an RSS item, so stop playing and setup the player again for the new connection
						if (blnIsCurrentlyPlaying) {
							// Stop but keep audio focus as we'll restart shortly
							stopPlayer(true, false, false, false);
							// Set playback state to either buffering or lost connection as applicable
							blnStartPlayingWhenSetup = true;
							setPlaybackState(objNewPlaybackState);
						}
						// Set connection info to new connection type
						intCurrentConnectionType = intNewConnectionType;
						if (intCurrentConnectionType != Network.CONNECTION_TYPE_NO_CONNECTION) {
							// And setup again...
							blnSetup = false;
							if (blnStartPlayingWhenSetup) {
								setupMediaPlayerObjectForStreamAndConnectionType();
							} else {
								// Tell the client the player is ready
								sendMessageToClient(MESSAGE_OUT_PLAYER_READY);
								// It wasn't playing when we gained a connection, so it's stopped
								setPlaybackState(PlaybackState.STOPPED);
							}
						}
					}
				} else if (intCurrentConnectionType == Network.CONNECTION_TYPE_NOT_YET_DETECTED) {
					// We previously had no connection type reading, so we do now meaning we should store it...
					intCurrentConnectionType = intNewConnectionType;
				}
			}
		});
	}

	@SuppressWarnings("UnusedReturnValue")
	private boolean stopReleaseAndResetStandardMediaPlayer () {
		// Returns true if the player was playing when stopped
		boolean blnStopped = false;
		try {
			if (objMediaPlayer != null) {
				try {
					if (isPlaying()) {
						blnStopped = true;
						objMediaPlayer.stop();
					}
				} catch (Exception e) {
					Log.exception(this, TAG_NAME, e, "Exception getting playing status in stopReleaseAndResetStandardMediaPlayer()", false);
				}
				// Even if player isn't playing it'll have been prepared, so we need to release it here
				try {
					objMediaPlayer.release();
				} catch (Exception e) {
					Log.exception(this, TAG_NAME, e, "Exception releasing media player in stopReleaseAndResetStandardMediaPlayer()", false);
				}
				objMediaPlayer = null;
			}
			blnSetup = false;
		} catch (Exception e) {
			Log.exception(this, TAG_NAME, e, "Exception in stopReleaseAndResetStandardMediaPlayer()");
		}
		return blnStopped;
	}
	private void startTrackPositionRunnableIfRequired () {
		// The flag keeps a single position loop running. It only starts for RSS items.
		if (!blnTrackPositionRunnableRunning) {
			// If this is an RSS item, start periodically sending track position
			if (objRSSItem != null) {
				blnTrackPositionRunnableRunning = true;
				// Start now. If it's not playing, it will self-stop
				objTrackPositionHandler.post(objTrackPositionRunnable);
			}
		}
	}
	private void setupMediaPlayerObjectForStreamAndConnectionType () {
		Log.d(TAG_NAME, "setupMediaPlayerObjectForStreamAndConnectionType()");
		// cancel(true) only flags the running task and interrupts its thread. doInBackground()
		// never checks isCancelled(), so the old setup can still run to the end. AsyncTask does
		// skip onPostExecute() for a cancelled task, so only the newest task can call
		// startPlayer(). A task that is still PENDING is not cancelled at all.
		if (objAsyncSetupMediaPlayerObject != null && objAsyncSetupMediaPlayerObject.getStatus() == AsyncTask.Status.RUNNING) {
			objAsyncSetupMediaPlayerObject.cancel(true);
		}
		objAsyncSetupMediaPlayerObject = new AsyncSetupMediaPlayerObjectForStreamAndConnectionType(this);
		// execute() runs these tasks one at a time on AsyncTask's shared serial executor. A new
		// setup therefore waits until any earlier one has left doInBackground().
		objAsyncSetupMediaPlayerObject.execute();
	}

	@SuppressWarnings("WeakerAccess")
	private static class AsyncSetupMediaPlayerObjectForStreamAndConnectionType extends AsyncTask <Void, Void, Void> {
		private final WeakReference<UKRDRadioPlayerService> objParent;
		private AsyncSetupMediaPlayerObjectForStreamAndConnectionType (UKRDRadioPlayerService objUKRDRadioPlayerService) {
			objParent = new WeakReference<>(objUKRDRadioPlayerService);
		}
		private String strStream = null;
		private boolean blnDoPostExecute = true;

		@Override
		protected Void doInBackground(Void... params) {
			Log.d(TAG_NAME, "AsyncSetupMediaPlayerObjectForStreamAndConnectionType.doInBackground()");
			UKRDRadioPlayerService objUKRDRadioPlayerService = objParent.get();
			if (objUKRDRadioPlayerService != null) {
				objUKRDRadioPlayerService.objChromecastArtworkBitmap = objUKRDRadioPlayerService.objCurrentStation.getChromecastBitmap(objUKRDRadioPlayerService);
				if (objUKRDRadioPlayerService.objRSSItem == null) {
					// Get the current NowPlaying information for the station (populates objNowPlayingItem once the service sends its now playing item updated message)
					objUKRDRadioPlayerService.setupNowPlayingService();
				} else {
					// We're now playing an RSS item, so remove any existing now playing service
					objUKRDRadioPlayerService.unbindNowPlayingService();
					// Build the RSS item into the objNowPlayingItem structure ready to send off to the client
					objUKRDRadioPlayerService.objNowPlayingItem = new NowPlayingItem();
					objUKRDRadioPlayerService.objNowPlayingItem.objRssItem = objUKRDRadioPlayerService.objRSSItem;
					// And send the now playing data to the client
					if (objUKRDRadioPlayerService.objClientMessenger != null) {
						Message objMessage = Message.obtain(null, MESSAGE_INTER_SERVICE_IN_NOW_PLAYING_ITEM_UPDATED);
						objMessage.getData().putParcelable("currentNowPlayingItem", objUKRDRadioPlayerService.objNowPlayingItem);
						try {
							objUKRDRadioPlayerService.objClientMessenger.send(objMessage);
						} catch (Exception e) {
							Log.exception(objUKRDRadioPlayerService, TAG_NAME, e, "Error: Unable to send new NowPlayingItem to client");
						}
					}
					// Show now playing notification
					objUKRDRadioPlayerService.updateNowPlayingNotificationAndRemote();
				}
				// When playback is not wanted, no player is built at all. The service just shows
				// the station name and reports PLAYER_READY. A later startPlayer() sees blnSetup
				// false and runs setup again.
				if (!objUKRDRadioPlayerService.blnStartPlayingWhenSetup) {
					// Show the notification with the station title
					objUKRDRadioPlayerService.showNotification(objUKRDRadioPlayerService.objCurrentStation.strName);
					objUKRDRadioPlayerService.sendMessageToClient(MESSAGE_OUT_PLAYER_READY);
					blnDoPostExecute = false;
					Log.d(TAG_NAME, " => Will now wait for client to start the player as required.");
				} else {
					// Get a reference to the shared preferences application state data...
					SharedPreferences objSharedPreferences = objUKRDRadioPlayerService.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
					// Should the app always use high quality streams? If so, we set this now...
					// Also, if the app is playing RSS content, force high quality, and don't allow low quality ever...
					objUKRDRadioPlayerService.blnAlwaysHighQuality = objUKRDRadioPlayerService.objRSSItem != null || objSharedPreferences.getBoolean("alwaysUseHighQualityStreams", false);
					String strStreamHigh;
					String strStreamLow;
					// Fetch the connection type if unknown or none
					if (objUKRDRadioPlayerService.intCurrentConnectionType == Network.CONNECTION_TYPE_NOT_YET_DETECTED || objUKRDRadioPlayerService.intCurrentConnectionType == Network.CONNECTION_TYPE_NO_CONNECTION) {
						objUKRDRadioPlayerService.intCurrentConnectionType = objUKRDRadioPlayerService.objNetwork.getConnectionType();
					}
					Log.d(TAG_NAME, " -> Connection: "+objUKRDRadioPlayerService.intCurrentConnectionType);
					if (objUKRDRadioPlayerService.objRSSItem == null) {
						Transmitter objTransmitter = objUKRDRadioPlayerService.objCurrentStation.arrTransmitters.get(objUKRDRadioPlayerService.intTransmitterToListenTo);
						strStreamHigh = objTransmitter.strStream;
						strStreamLow = objTransmitter.strStreamLow;
					} else {
						strStreamHigh = objUKRDRadioPlayerService.objRSSItem.strLink;
						strStreamLow = objUKRDRadioPlayerService.objRSSItem.strLink;
					}
					// We set the stream url to the high or low quality url depending on the connection, the URL gets assigned to strStream, which we use to construct the stream below...
					switch (objUKRDRadioPlayerService.intCurrentConnectionType) {
						// Mobile
						case Network.CONNECTION_TYPE_MOBILE:
							if (objUKRDRadioPlayerService.blnAlwaysHighQuality) {
								// Always high quality, so set the stream to high-quality
								strStream = strStreamHigh;
								objUKRDRadioPlayerService.blnHighQuality = true;
								objUKRDRadioPlayerService.sendMessageToClient(MESSAGE_OUT_HIGH_QUALITY);
								objUKRDRadioPlayerService.showNotification(objUKRDRadioPlayerService.getText(R.string.stream_always_high_quality));
							} else {
								// Set the stream to low-quality for a mobile connection
								strStream = strStreamLow;
								objUKRDRadioPlayerService.blnHighQuality = false;
								objUKRDRadioPlayerService.sendMessageToClient(MESSAGE_OUT_LOW_QUALITY);
								objUKRDRadioPlayerService.showNotification(objUKRDRadioPlayerService.getText(R.string.stream_using_low_quality));
							}
							break;
						// WiFi
						case Network.CONNECTION_TYPE_WIFI:
							// Set the stream to high for a WiFi connection
							strStream = strStreamHigh;
							objUKRDRadioPlayerService.blnHighQuality = true;
							objUKRDRadioPlayerService.sendMessageToClient(MESSAGE_OUT_HIGH_QUALITY);
							if (objUKRDRadioPlayerService.blnAlwaysHighQuality) {
								objUKRDRadioPlayerService.showNotification(objUKRDRadioPlayerService.getText(R.string.stream_always_high_quality));
							} else {
								objUKRDRadioPlayerService.showNotification(objUKRDRadioPlayerService.getText(R.string.stream_using_high_quality));
							}
							break;
						default:
							// No connection: show the error and wait for the connection to return
							objUKRDRadioPlayerService.setPlaybackState(PlaybackState.NO_CONNECTION);
							objUKRDRadioPlayerService.showNotification(objUKRDRadioPlayerService.getText(objUKRDRadioPlayerService.blnStartPlayingWhenSetup ? R.string.stream_err_no_connection_short_will_auto_start_on_connect : R.string.stream_err_no_connection_short));
							blnDoPostExecute = false;
							// blnDoPostExecute is false, so onPostExecute() won't try to start.
							// Playback resumes through the connection type listener once a
							// connection returns.
							return null;
					}

					// For our own stream host, append the app version and name to the stream URL
					final String STREAM_HOST = "stream-host.example";
					// A full URL has a scheme before the host, so a match is found at a position
					// above 0. The app version and name are URL-encoded as query values.
					if (strStream.indexOf(STREAM_HOST) > 0) {
						try {
							strStream += "?aa=" + URLEncoder.encode(objUKRDRadioPlayerService.getPackageManager().getPackageInfo(objUKRDRadioPlayerService.getPackageName(), 0).versionName, "UTF-8") + "&an=" + URLEncoder.encode(objUKRDRadioPlayerService.getString(R.string.app_name), "UTF-8");
						} catch (Exception e) {
							Log.e(TAG_NAME, "Error: " + e.toString());
						}
					}
					Log.d(TAG_NAME, " => Stream: " + strStream);

					try {
						// If player is playing, stop it...
						if (objUKRDRadioPlayerService.stopReleaseAndResetStandardMediaPlayer()) {
							objUKRDRadioPlayerService.sendMessageToClient(MESSAGE_OUT_RECONNECTING);
							// Let the now playing service know which transmitter we're now listening to
							objUKRDRadioPlayerService.sendTransmitterDetailsToNowPlayingService();
						}
						// Setup the media player object for our stream
						Log.d(TAG_NAME, " => Setting up new ExoPlayer object...");
						Context objContext = objUKRDRadioPlayerService.getApplicationContext();
						TrackSelector objTrackSelector = new DefaultTrackSelector();
						objUKRDRadioPlayerService.objMediaPlayer = ExoPlayerFactory.newSimpleInstance(objContext, objTrackSelector);
						// Acquire audio focus (for playing) and lock the wifi (to keep it from going to sleep if the phone keeps running but the screen is off, and we're streaming over wifi)
						Log.d(TAG_NAME, " => Acquire audio focus and wifi locks...");
						// Locks are taken here, before prepare(), so buffering continues if the
						// screen turns off. The blnLocksAcquired guard keeps the later
						// startPlayer() from acquiring the wake lock twice.
						objUKRDRadioPlayerService.aquireFocusAndLocksForPlaback();

						DataSource.Factory objDataSourceFactory = new DefaultDataSourceFactory(objContext,	Util.getUserAgent(objContext, "com.daldedor.radioapp"));
						ExtractorsFactory objExtractorsFactory = new DefaultExtractorsFactory();
						Uri objMediaSourceUri = Uri.parse(strStream);
						// The last two arguments are null, so no load events are reported from the
						// media source.
						MediaSource objMediaSource = new ExtractorMediaSource(objMediaSourceUri, objDataSourceFactory, objExtractorsFactory, null, null);
						objUKRDRadioPlayerService.objMediaPlayer.addListener(new ExoPlayer.EventListener() {
							@Override
							public void onTimelineChanged(Timeline timeline, Object manifest) {
								Log.d(TAG_NAME, "ExoPlayer.onTimelineChanged()");
							}
							@Override
							public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
								Log.d(TAG_NAME, "ExoPlayer.onTracksChanged()");
							}
							@Override
							public void onLoadingChanged(boolean blnIsLoading) {
								Log.d(TAG_NAME, "ExoPlayer.onLoadingChanged("+(blnIsLoading ? "true" : "false")+")");
							}
							@Override
							public void onPlayerStateChanged(boolean blnPlayWhenReady, int intPlaybackState) {
								Log.d(TAG_NAME, "ExoPlayer.onPlayerStateChanged("+(blnPlayWhenReady ? "true" : "false")+", "+intPlaybackState+")");
								switch (intPlaybackState) {
									case ExoPlayer.STATE_READY:
									case ExoPlayer.STATE_ENDED:
										// A READY report while playWhenReady is false is a pause,
										// and leaves the player as it is. When the stream ends,
										// a live stream's player is released, and the client is
										// asked for the station again. This happens at most 3
										// times (intOnCompleteEvents 0, 1, 2). After that the
										// client gets ERROR_NO_CONNECTION and the counter goes
										// back to 0. An RSS item always takes the error branch.
										if (intPlaybackState == ExoPlayer.STATE_READY && objUKRDRadioPlayerService.objMediaPlayer.getPlayWhenReady()) {
											// Now playing, so send the duration if this is an RSS item...
											if (objUKRDRadioPlayerService.objRSSItem != null) {
												// Send duration of media to the client
												long intDuration = objUKRDRadioPlayerService.objMediaPlayer.getDuration() / 1000;
												if (intDuration < 0) {
													intDuration = -1;
												}
												Log.d(TAG_NAME, " => Duration: "+intDuration);
												objUKRDRadioPlayerService.sendMessageToClient(MESSAGE_OUT_MEDIA_INFO_DURATION, (int) intDuration);
											}
										} else if (intPlaybackState == ExoPlayer.STATE_ENDED) {
											// Ended, so release the player unless we're playing an RSS item
											if (objUKRDRadioPlayerService.objRSSItem == null) {
												try {
													objUKRDRadioPlayerService.objMediaPlayer.release();
												} catch (Exception e) {
													Log.exception(objUKRDRadioPlayerService, TAG_NAME, e, "Exception thrown releasing media player on completion", false);
												}
												objUKRDRadioPlayerService.objMediaPlayer = null;
												objUKRDRadioPlayerService.blnSetup = false;
											}
											// Record that we should be playing...
											objUKRDRadioPlayerService.blnStartPlayingWhenSetup = true;
											// Try reconnecting a limited number of times for radio streams
											if (objUKRDRadioPlayerService.intOnCompleteEvents < 3 && objUKRDRadioPlayerService.objRSSItem == null) {
												Log.d(TAG_NAME, " => Reconnecting...");
												objUKRDRadioPlayerService.intOnCompleteEvents++;
												objUKRDRadioPlayerService.sendMessageToClient(MESSAGE_OUT_RECONNECTING);
												objUKRDRadioPlayerService.sendMessageToClient(MESSAGE_OUT_REQUEST_CURRENT_STATION_AND_TRANSMITTER);
											} else {
												Log.d(TAG_NAME, " => MediaPlayer.onCompletion event fired > 3 times (or RSS item ended), sending MESSAGE_OUT_STOPPED...");
												// Reset the counter so it can try again next time
												objUKRDRadioPlayerService.intOnCompleteEvents = 0;
												objUKRDRadioPlayerService.sendMessageToClient(MESSAGE_OUT_ERROR_NO_CONNECTION);
											}
										}
										break;
								}
							}
							@Override
							public void onPlayerError(ExoPlaybackException error) {
								Log.d(TAG_NAME, "ExoPlayer.onPlayerError()");
							}
							@Override
							public void onPositionDiscontinuity() {
								Log.d(TAG_NAME, "ExoPlayer.onPositionDiscontinuity()");
							}
							@Override
							public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
								Log.d(TAG_NAME, "ExoPlayer.onPlaybackParametersChanged()");
							}
						});
						Log.d(TAG_NAME, " => objMediaPlayer.prepare(<Uri ["+strStream+"]>)");
						// playWhenReady is forced false before prepare(), so playback begins only
						// when startPlayer() sets it. startPlayer() applies the fade-in volume and
						// any resume seek first.
						objUKRDRadioPlayerService.objMediaPlayer.setPlayWhenReady(false);
						objUKRDRadioPlayerService.objMediaPlayer.prepare(objMediaSource);
						objUKRDRadioPlayerService.setPlaybackState(PlaybackState.BUFFERING);
						// Player setup
						objUKRDRadioPlayerService.blnSetup = true;
						// Nobody asked to play yet, so the prepared player is left idle. The
						// session shows paused, and onPostExecute() will not start it.
						if (!objUKRDRadioPlayerService.blnStartPlayingWhenSetup) {
							Log.d(TAG_NAME, " => Inform client player ready...");
							objUKRDRadioPlayerService.sendMessageToClient(MESSAGE_OUT_PLAYER_READY);
							// Set the remote control as paused
							if (objUKRDRadioPlayerService.objMediaSession != null) {
								PlaybackStateCompat objPlaybackState = new PlaybackStateCompat.Builder()
									.setState(PlaybackStateCompat.STATE_PAUSED, objUKRDRadioPlayerService.getCurrentMediaPosition(), 1.0f)
									.build();
								objUKRDRadioPlayerService.objMediaSession.setPlaybackState(objPlaybackState);
							}
							blnDoPostExecute = false;
						}
					} catch (Exception e) {
						Log.exception(objUKRDRadioPlayerService, TAG_NAME, e, "Error: Unable to start player: " + e.toString());
						objUKRDRadioPlayerService.sendMessageToClient(MESSAGE_OUT_ERROR_UNABLE_TO_PLAY);
						blnDoPostExecute = false;
					}
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void nothing) {
			Log.d(TAG_NAME, "AsyncSetupMediaPlayerObjectForStreamAndConnectionType.onPostExecute()");
			UKRDRadioPlayerService objUKRDRadioPlayerService = objParent.get();
			if (objUKRDRadioPlayerService != null) {
				// Reached only when setup succeeded and playback was requested. The flag is
				// cleared before startPlayer(), because blnSetup is already true and it goes
				// straight to play.
				if (blnDoPostExecute) {
					objUKRDRadioPlayerService.blnStartPlayingWhenSetup = false;
					objUKRDRadioPlayerService.startPlayer();
				}
				// Start sending track positions if required
				objUKRDRadioPlayerService.startTrackPositionRunnableIfRequired();
			}
		}
	}

	// Methods that build on communication with the client...
	public enum PlaybackState {
		BUFFERING, PLAYING, STOPPED, NO_CONNECTION
	}

	private void setPlaybackState (PlaybackState objState) {
		setPlaybackState(objState, MESSAGE_OUT_STOPPED);
	}
	private void setPlaybackState (PlaybackState objState, int intMessageToClientIfStopped) {
		// Stored first, because ShowNotificationAsync reads it to pick the buttons.
		objCurrentPlaybackState = objState;
		PlaybackStateCompat.Builder objPlaybackStateBuilder = new PlaybackStateCompat.Builder();
		String strNotificationMessage = "";
		switch (objState) {
			case BUFFERING:
				Log.d(TAG_NAME, "BUFFERING");
				objPlaybackStateBuilder
					.setState(PlaybackStateCompat.STATE_BUFFERING, getCurrentMediaPosition(), 1.0f)
					.setActions(PlaybackStateCompat.ACTION_PAUSE);
				updateRemoteMessage(getResources().getString(R.string.player_connecting));
				// BUFFERING and NO_CONNECTION also post this message as a dismissable notification
				// after the session update. That replaces the ongoing one, since both use the same
				// id.
				strNotificationMessage = getText(R.string.player_service_connecting)+"";
				break;
			case PLAYING:
				Log.d(TAG_NAME, "PLAYING");
				// Start sending media position to client for RSS items, if not already running
				startTrackPositionRunnableIfRequired();
				// Let the client know that we're playing...
				sendPlayingMessageToClient();
				// PLAYING reposts the last now playing text as an ongoing notification, which
				// keeps the service in the foreground. STOPPED reposts it as dismissable.
				updateNowPlayingNotificationAndRemote();
				// Set remote control...
				objPlaybackStateBuilder
					.setState(PlaybackStateCompat.STATE_PLAYING, getCurrentMediaPosition(), 1.0f)
					.setActions(PlaybackStateCompat.ACTION_PAUSE);
				// Update the notification...
				showNotification(strLastNowPlayingNotification, true);
				break;
			case STOPPED:
				Log.d(TAG_NAME, "STOPPED");
				// Let the client know that we're stopped...
				sendMessageToClient(intMessageToClientIfStopped);
				// Set remote control...
				objPlaybackStateBuilder
					.setState(PlaybackStateCompat.STATE_PAUSED, getCurrentMediaPosition(), 1.0f)
					.setActions(PlaybackStateCompat.ACTION_PLAY);
				// Update the notification...
				showNotification(strLastNowPlayingNotification, false);
				break;
			case NO_CONNECTION:
				Log.d(TAG_NAME, "NO_CONNECTION");
				// Send no connection message to client...
				sendMessageToClient(MESSAGE_OUT_ERROR_NO_CONNECTION);
				// Set remote control...
				objPlaybackStateBuilder
					.setState(PlaybackStateCompat.STATE_CONNECTING, getCurrentMediaPosition(), 1.0f);
				// The stop action is offered only while an auto-start is pending, so it can be
				// cancelled.
				if (blnStartPlayingWhenSetup) {
					objPlaybackStateBuilder.setActions(PlaybackStateCompat.ACTION_STOP);
				}
				strNotificationMessage = getText(blnStartPlayingWhenSetup ? R.string.stream_err_no_connection_short_will_auto_start_on_connect : R.string.stream_err_no_connection_short)+"";
				updateRemoteMessage(strNotificationMessage);
				break;
			default:
				Log.d(TAG_NAME, "*** UNKNOWN: "+objState+" *** ");
				break;
		}
		// Update the remote control
		if (objMediaSession != null) {
			objMediaSession.setPlaybackState(objPlaybackStateBuilder.build());
		}
		// Show the notification message, if there is one
		if (!strNotificationMessage.isEmpty()) {
			showNotification(strNotificationMessage);
		}
	}

	// Returns true if the message was sent to the client
	private boolean sendMessageToClient(int intMessageID) {
		Log.d(TAG_NAME, "sendMessageToClient("+intMessageID+")");
		Bundle objBundle = new Bundle();
		boolean blnResult = false;
		switch (intMessageID) {
			case MESSAGE_OUT_PLAYER_READY:
				Log.d(TAG_NAME, " => MESSAGE_OUT_PLAYER_READY");
				break;
			case MESSAGE_OUT_REQUEST_CURRENT_STATION_AND_TRANSMITTER:
				Log.d(TAG_NAME, " => MESSAGE_OUT_REQUEST_CURRENT_STATION_AND_TRANSMITTER");
				break;
			case MESSAGE_OUT_CLIENT_REGISTERED:
				Log.d(TAG_NAME, " => MESSAGE_OUT_CLIENT_REGISTERED");
				break;
			case MESSAGE_OUT_PLAYING:
				Log.d(TAG_NAME, " => MESSAGE_OUT_PLAYING");
				break;
			case MESSAGE_OUT_STOPPED:
				Log.d(TAG_NAME, " => MESSAGE_OUT_STOPPED");
				break;
			case MESSAGE_OUT_RECONNECTING:
				Log.d(TAG_NAME, " => MESSAGE_OUT_RECONNECTING");
				break;
			case MESSAGE_OUT_WAS_TOLD_TO_STOP:
				Log.d(TAG_NAME, " => MESSAGE_OUT_WAS_TOLD_TO_STOP");
				break;
			case MESSAGE_OUT_HIGH_QUALITY:
				Log.d(TAG_NAME, " => MESSAGE_OUT_HIGH_QUALITY");
				break;
			case MESSAGE_OUT_LOW_QUALITY:
				Log.d(TAG_NAME, " => MESSAGE_OUT_LOW_QUALITY");
				break;
			case MESSAGE_OUT_ERROR_NO_CONNECTION:
				Log.d(TAG_NAME, " => MESSAGE_OUT_ERROR_NO_CONNECTION");
				objBundle.putInt(BUNDLE_NO_CONNECTION_WILL_AUTOMATICALLY_PLAY_ON_CONNECTION, (blnStartPlayingWhenSetup ? 1 : 0));
				break;
			case MESSAGE_OUT_ERROR_UNABLE_TO_PLAY:
				Log.d(TAG_NAME, " => MESSAGE_OUT_ERROR_UNABLE_TO_PLAY");
				break;
		}
		try {
			if (objClientMessenger != null) {
				Message objMessage = Message.obtain(null, intMessageID);
				objMessage.setData(objBundle);
				objClientMessenger.send(objMessage);
				blnResult = true;
			}
		} catch (Exception e) {
			Log.exception(this, TAG_NAME, e, "Error: Unable to send message to client");
		}
		return blnResult;
	}

	private boolean sendMessageToClient(int intMessageID, int intValue) {
		Log.d(TAG_NAME, "sendMessageToClient("+intMessageID+", "+intValue+")");
		boolean blnResult = false;
		try {
			if (objClientMessenger != null) {
				// The value goes in arg1, and arg2 is always 0.
				objClientMessenger.send(Message.obtain(null, intMessageID, intValue, 0));
				blnResult = true;
			} else {
				Log.d(TAG_NAME, " => No client messenger to send message to, skipping...");
			}
		} catch (Exception e) {
			Log.exception(this, TAG_NAME, e, "Error: Unable to send message to client");
		}
		return blnResult;
	}

	private void sendPlayingMessageToClient() {
		Log.d(TAG_NAME, "sendPlayingMessageToClient()");
		try {
			Log.d(TAG_NAME, " => MESSAGE_OUT_PLAYING, "+intTransmitterToListenTo+", "+(blnHighQuality ? 1 : 0));
			if (objClientMessenger != null) {
				// Send the transmitter and the stream quality
				objClientMessenger.send(Message.obtain(null, MESSAGE_OUT_PLAYING, intTransmitterToListenTo, (blnHighQuality ? 1 : 0)));
			} else {
				Log.d(TAG_NAME, " => No client messenger to send message to, skipping...");
			}
		} catch (Exception e) {
			Log.exception(this, TAG_NAME, e, "Error: Unable to send message to client");
		}
	}

	private void setStationAndTransmitterFromSharedPreferences () {
		SharedPreferences objSharedPreferences = getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
		ArrayList<Station> arrStations = Station.loadStations(this);
		// An empty saved ID falls back to the station for this package. The transmitter defaults
		// to 0.
		String strLastStationID = objSharedPreferences.getString("com.daldedor.radioapp.current_station", "");
		if (strLastStationID.isEmpty()) {
			objCurrentStation = Station.getStationForPackage(this, arrStations);
		} else {
			objCurrentStation = Station.getStationByID(arrStations, strLastStationID);
		}
		intTransmitterToListenTo = objSharedPreferences.getInt("com.daldedor.radioapp.current_transmitter", 0);
	}
	private void saveCurrentStationAndTransmitterToSharedPreferences () {
		SharedPreferences objSharedPreferences = getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor objEditor = objSharedPreferences.edit();
		// objCurrentStation must be non-null here. apply() writes asynchronously.
		objEditor.putString("com.daldedor.radioapp.current_station", objCurrentStation.strID);
		objEditor.putInt("com.daldedor.radioapp.current_transmitter", intTransmitterToListenTo);
		objEditor.apply();
	}

	private SimpleExoPlayer objMediaPlayer;
	private int intOnCompleteEvents = 0;

	/**
	 * The notification is refreshed only while playing. The session metadata is always updated.
	 */
	private void updateNowPlayingNotificationAndRemote() {
		try {
			// Show now playing notification
			if (isPlaying()) {
				showNowPlayingNotification();
			}
			if (objRSSItem != null) {
				updateRemoteMessage(getResources().getString(R.string.listen_again), "", objRSSItem.strTitle);
			} else if (UKRDRadioAppHome.showPlayOptions(objNowPlayingItem)) {
				updateRemoteMessage(objNowPlayingItem.objTrack.strTitle, objNowPlayingItem.objTrack.objArtist.strName, objNowPlayingItem.objTrack.objRelease.strTitle);
			} else {
				updateRemoteMessage(getResources().getString(R.string.player_waiting_for_next_track));
			}
		} catch (Exception e) {
			Log.e(TAG_NAME, "Exception thrown updating now playing notification and remote");
			e.printStackTrace();
		}
	}

	/**
	 * Needs a current station and a valid transmitter index. The message is built even when no
	 * service is connected, and then simply not sent.
	 */
	private void sendTransmitterDetailsToNowPlayingService() {
		Message objMessage = Message.obtain(null, UKRDRadioNowPlayingService.MESSAGE_IN_NOW_PLAYING_OBJECT);
		// Pass in the current transmitter's now playing details
		objMessage.getData().putParcelable("currentNowPlayingItem", objCurrentStation.arrTransmitters.get(intTransmitterToListenTo).objNowPlaying);
		try {
			if (objRemoteNowPlayingMessenger != null) {
				objRemoteNowPlayingMessenger.send(objMessage);
			}
		} catch (Exception e) {
			Log.exception(this, TAG_NAME, e, "Error: Unable to send NowPlaying item to the NowPlaying service");
		}
	}

	/**
	 * A null artist or album is left out of the metadata.
	 */
	private void updateRemoteMessage (String strTitle) {
		updateRemoteMessage(strTitle, null, null);
	}
	private void updateRemoteMessage (String strTitle, String strArtist, String strAlbum) {
		UpdateRemoteMessageAsync objUpdateRemoteMessageAsync = new UpdateRemoteMessageAsync(this, strTitle, strArtist, strAlbum);
		objUpdateRemoteMessageAsync.execute();
	}

	/**
	 * Artwork loads on a background thread, and the metadata reaches the media session on the main
	 * thread.
	 */
	private static class UpdateRemoteMessageAsync extends AsyncTask<Void,Void,Void> {
		private final WeakReference<UKRDRadioPlayerService> objParent;
		private String strTitle;
		private String strArtist;
		private String strAlbum;
		private MediaMetadataCompat.Builder objMetadataBuilder;
		UpdateRemoteMessageAsync(UKRDRadioPlayerService objUKRDRadioPlayerService, String strTitleIn, String strArtistIn, String strAlbumIn) {
			objParent = new WeakReference<>(objUKRDRadioPlayerService);
			strTitle = strTitleIn;
			strArtist = strArtistIn;
			strAlbum = strAlbumIn;
		}
		@Override
		protected Void doInBackground(Void... params) {
			UKRDRadioPlayerService objUKRDRadioPlayerService = objParent.get();
			if (objUKRDRadioPlayerService != null && objUKRDRadioPlayerService.objCurrentStation != null) {
				objMetadataBuilder = new MediaMetadataCompat.Builder();
				// The title is the station name, followed by " - " and the given title when there
				// is one.
				String strDisplayTitle = objUKRDRadioPlayerService.objCurrentStation.strName;
				if (strTitle != null) {
					strDisplayTitle += " - " + strTitle;
				}
				objMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, strDisplayTitle);
				if (strArtist != null) {
					objMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, strArtist);
				}
				if (strArtist != null) {
					objMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, strAlbum);
				}
				// Find the cover art URL for the lock screen display
				String strCoverArtUrl = null;
				if (objUKRDRadioPlayerService.objRSSItem != null) {
					strCoverArtUrl = objUKRDRadioPlayerService.objRSSItem.strThumbnail;
				} else {
					// Cover art is looked up only when the station allows it. With no now playing
					// item the URL is empty, and the lookup falls through to the fallbacks below.
					if (objUKRDRadioPlayerService.objCurrentStation.blnShowCoverArt) {
						if (objUKRDRadioPlayerService.objNowPlayingItem != null) {
							strCoverArtUrl = objUKRDRadioPlayerService.objNowPlayingItem.getCoverArtURL();
						} else {
							strCoverArtUrl = "";
						}
					}
				}
				// Load the artwork at 512x512
				Bitmap objCoverArt = null;
				try {
					// Tries the cover art, then the Chromecast artwork URL, then the station logo,
					// each at a 512x512 target.
					ImageSize objTargetSize = new ImageSize(512, 512);
					if (strCoverArtUrl != null && !strCoverArtUrl.isEmpty()) {
						objCoverArt = ImageLoaderLoader.getInstance(objUKRDRadioPlayerService).loadImageSync(strCoverArtUrl, objTargetSize);
					}
					// If we have no cover art, but have a Chromecast Artwork URL, load that...
					if (objCoverArt == null && objUKRDRadioPlayerService.objCurrentStation.strChromecastArtworkUrl != null && !objUKRDRadioPlayerService.objCurrentStation.strChromecastArtworkUrl.isEmpty()) {
						objCoverArt = ImageLoaderLoader.getInstance(objUKRDRadioPlayerService).loadImageSync(objUKRDRadioPlayerService.objCurrentStation.strChromecastArtworkUrl, objTargetSize);
					}
					// Fall back to the station logo
					if (objCoverArt == null) {
						objCoverArt = objUKRDRadioPlayerService.objCurrentStation.getLogoBitmap(objUKRDRadioPlayerService, true);
					}
					// If we have artwork, add to the meta data
					if (objCoverArt != null) {
						objMetadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, objCoverArt);
					}
				} catch (Exception e) {
					Log.exception(objUKRDRadioPlayerService, TAG_NAME, e, "Exception setting bitmap for remote message", false);
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void nothing) {
			UKRDRadioPlayerService objUKRDRadioPlayerService = objParent.get();
			if (objUKRDRadioPlayerService != null && objUKRDRadioPlayerService.objMediaSession != null) {
				try{
					objUKRDRadioPlayerService.objMediaSession.setMetadata(objMetadataBuilder.build());
				} catch (Exception e) {
					Log.exception(objUKRDRadioPlayerService, TAG_NAME, e, "Exception thrown updating MediaSession with new meta data");
				}
			}
		}
	}
}
