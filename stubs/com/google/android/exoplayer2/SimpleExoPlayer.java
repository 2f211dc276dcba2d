// Stand-in for ExoPlayer 2 (2.4-era API), which no registry serves in this form: the player the
// service plays its streams with, with only the methods the service calls. It makes no sound.
// prepare() opens the media on a background thread and, after BUFFER_MILLIS of buffering as a real
// player takes, reports STATE_READY (or onPlayerError when it cannot be opened) on the looper of the
// thread that created the player, or the main looper.
// While playWhenReady it reads and discards the stream at BYTES_PER_SECOND, moving the position on
// by the time that data lasts, and reports STATE_ENDED at its end. As in the library,
// setPlayWhenReady() tells the listeners at once when the flag changes. Duration is never known.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {
	/** What getDuration() returns, as the library's C.TIME_UNSET: the length is never known here. */
	private static final long TIME_UNSET = Long.MIN_VALUE + 1;
	/** The rate the stream is read at while playing: that of a 128 kbit/s stream. */
	private static final int BYTES_PER_SECOND = 16 * 1024;
	/** How long the player buffers a newly opened stream before it is ready. */
	private static final long BUFFER_MILLIS = 500;

	private final Handler objHandler;
	private final CopyOnWriteArrayList<EventListener> arrListeners = new CopyOnWriteArrayList<>();
	private volatile boolean blnPlayWhenReady = false;
	private volatile int intPlaybackState = STATE_IDLE;
	private volatile long intPositionMillis = 0;
	private volatile float dblVolume = 1.0f;
	/** The thread loading the current media, null once stopped: any other loader reports nothing and ends. */
	private volatile Thread objLoaderThread;

	SimpleExoPlayer() {
		Looper objLooper = Looper.myLooper();
		objHandler = new Handler(objLooper != null ? objLooper : Looper.getMainLooper());
	}

	public void addListener(EventListener objListener) {
		arrListeners.add(objListener);
	}

	public void prepare(final MediaSource objMediaSource) {
		Thread objLoader = new Thread(new Runnable() {
			@Override
			public void run() {
				load(objMediaSource);
			}
		}, "SimpleExoPlayer loader");
		objLoader.setDaemon(true);
		objLoaderThread = objLoader;
		intPositionMillis = 0;
		report(objLoader, STATE_BUFFERING, null);
		objLoader.start();
	}

	public boolean getPlayWhenReady() {
		return blnPlayWhenReady;
	}

	public void setPlayWhenReady(boolean blnPlayWhenReady) {
		if (this.blnPlayWhenReady != blnPlayWhenReady) {
			this.blnPlayWhenReady = blnPlayWhenReady;
			for (EventListener objListener : arrListeners) {
				objListener.onPlayerStateChanged(blnPlayWhenReady, intPlaybackState);
			}
		}
	}

	public void seekTo(long intPositionMillis) {
		this.intPositionMillis = intPositionMillis;
	}

	public long getCurrentPosition() {
		return intPositionMillis;
	}

	public long getDuration() {
		return TIME_UNSET;
	}

	public void setVolume(float dblVolume) {
		this.dblVolume = dblVolume;
	}

	public void stop() {
		objLoaderThread = null;
		setState(STATE_IDLE);
	}

	public void release() {
		objLoaderThread = null;
		arrListeners.clear();
		intPlaybackState = STATE_IDLE;
	}

	private void load(MediaSource objMediaSource) {
		Thread objLoader = Thread.currentThread();
		DataSource objDataSource = null;
		try {
			objDataSource = objMediaSource.open();
			Thread.sleep(BUFFER_MILLIS);
			report(objLoader, STATE_READY, null);
			byte[] arrBuffer = new byte[BYTES_PER_SECOND / 4];
			while (objLoaderThread == objLoader) {
				if (!blnPlayWhenReady || intPlaybackState != STATE_READY) {
					Thread.sleep(100);
					continue;
				}
				int intRead = objDataSource.read(arrBuffer, 0, arrBuffer.length);
				if (intRead < 0) {
					report(objLoader, STATE_ENDED, null);
					break;
				}
				long intMillis = intRead * 1000L / BYTES_PER_SECOND;
				intPositionMillis += intMillis;
				Thread.sleep(intMillis);
			}
		} catch (IOException e) {
			report(objLoader, STATE_IDLE, new ExoPlaybackException(e));
		} catch (InterruptedException e) {
			// Nothing interrupts the loader; if something does, it just ends
		} finally {
			if (objDataSource != null) {
				objDataSource.close();
			}
		}
	}

	/** Reports a state, and an error if given, on the player's looper, unless the loader has been replaced or stopped by then. */
	private void report(final Thread objLoader, final int intState, final ExoPlaybackException objError) {
		objHandler.post(new Runnable() {
			@Override
			public void run() {
				if (objLoaderThread != objLoader) {
					return;
				}
				setState(intState);
				if (objError != null) {
					for (EventListener objListener : arrListeners) {
						objListener.onPlayerError(objError);
					}
				}
			}
		});
	}

	private void setState(int intState) {
		if (intPlaybackState != intState) {
			intPlaybackState = intState;
			for (EventListener objListener : arrListeners) {
				objListener.onPlayerStateChanged(blnPlayWhenReady, intState);
			}
		}
	}
}
