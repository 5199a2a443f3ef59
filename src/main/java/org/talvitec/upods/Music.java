/*
 * Wraps one MediaPlayer for a single track, either from a local file descriptor prepared at once
 * or from a URL prepared in the background. isPrepared gates play, stop, seek and pause; on the
 * URL path onPrepared sets it and asks the owning ServicePlayer to play. Completion raises
 * MySingltone's next-track flag, buffering percent is mirrored to an optional SeekBar, and errors
 * stop the ServicePlayer.
 */
package org.talvitec.upods;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.FileDescriptor;

public class Music implements MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
	MediaPlayer mediaPlayer;
	private SeekBar mSeekBar;
	public int buferingProgres;
	public boolean isPrepared = false;
	private ServicePlayer mPlayer;

	/**
	 * Prepares synchronously, so the track is ready when the constructor returns; no prepared or
	 * error listener and no ServicePlayer are attached. Any failure is rethrown as a
	 * RuntimeException.
	 */
	public Music(FileDescriptor fileDescriptor) {
		this.mediaPlayer = new MediaPlayer();

		try {
			mediaPlayer.setDataSource(fileDescriptor);
			mediaPlayer.prepare();
			isPrepared = true;
			mediaPlayer.setOnCompletionListener(this);
		} catch (Exception ex) {
			throw new RuntimeException("Couldn't load music, uh oh!"
					+ ex.toString());
		}
	}

	public Music(String url, Context context, ServicePlayer mPlayer) {
		this.mediaPlayer = new MediaPlayer();
		try {
			this.mPlayer = mPlayer;
			mediaPlayer.setDataSource(context, Uri.parse(url));
			// prepareAsync returns at once; onPrepared later sets isPrepared and starts playback
			// through mPlayer.
			mediaPlayer.prepareAsync();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnErrorListener(this);

		} catch (Exception ex) {
			throw new RuntimeException("Couldn't load music, uh oh!"
					+ ex.toString());
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		synchronized (this) {
			// Signals through MySingltone rather than starting another track here.
			MySingltone.setNextTrack(true);
		}
	}

	public void play() {
		if (isPrepared && mediaPlayer.isPlaying() == false) {
			try {
				synchronized (this) {
					mediaPlayer.start();
				}
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
			}
		}

	}

	public void stop() {

		if (isPrepared) {
			// A stopped MediaPlayer needs a new prepare, so clearing isPrepared makes play do
			// nothing until a new Music is built.
			mediaPlayer.stop();
			synchronized (this) {
				isPrepared = false;
			}
		}
	}

	public void seekTo(int progres, boolean moveForwar) {

		if (isPrepared) {
			int whereToseek;
			if (moveForwar) {
				// Offsets are milliseconds from the current position; targets at or past the
				// duration, or at or below 0, are ignored, not clamped, e.g. 10000 back by 15000
				// gives -5000 and no seek.
				whereToseek = mediaPlayer.getCurrentPosition() + progres;
				if (whereToseek >= mediaPlayer.getDuration()) {
					return;
				}
			} else {
				whereToseek = mediaPlayer.getCurrentPosition() - progres;
				if (whereToseek <= 0) {
					return;
				}
			}
			mediaPlayer.seekTo(whereToseek);
		}

	}

	public void switchTracks() {
		if (isPrepared) {
			mediaPlayer.seekTo(0);
			mediaPlayer.pause();
		}
	}

	public void pause() {
		if (isPrepared)
			mediaPlayer.pause();

	}

	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	public boolean isLooping() {
		return mediaPlayer.isLooping();
	}

	public void setLooping(boolean isLooping) {
		mediaPlayer.setLooping(isLooping);
	}

	public void setVolume(float volumeLeft, float volumeRight) {
		mediaPlayer.setVolume(volumeLeft, volumeRight);
	}

	public void dispose() {
		try {
			if (mediaPlayer.isPlaying()) {
				stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// After release this object must not be used.
		mediaPlayer.release();

	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		buferingProgres = percent;
		try {
			if (mSeekBar != null) {
				mSeekBar.setSecondaryProgress(percent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public SeekBar getmSeekBar() {
		return mSeekBar;
	}

	public void setmSeekBar(SeekBar mSeekBar) {
		this.mSeekBar = mSeekBar;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {

		isPrepared = true;
		mPlayer.isTuning = true;
		mPlayer.playTrack();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mPlayer != null) {
			Toast.makeText(mPlayer.mContext,
					mPlayer.mContext.getString(R.string.no_innernet), Toast.LENGTH_SHORT).show();
			mPlayer.stopPlayer(true);

		}

		// Returning false makes MediaPlayer also call onCompletion, which sets the next-track
		// flag.
		return false;
	}

}
