/*
 * Compound view that plays a local audio file with MediaPlayer. It drives rewind, play/pause and
 * on/off buttons, plus a seek bar and a position label, all found among its children. loadAudio
 * binds the children once, creates or resets the player, gives it the file's descriptor and
 * prepares it asynchronously. The prepared callback then sizes the seek bar and decides whether to
 * start. The playing flag records the requested state even before preparation; the player actually
 * starts only when play() runs after preparation. suspend releases the player and remembers its
 * position and state, and resume reloads and restores them. While playing, a weakly held Handler
 * copies the position into the seek bar.
 */
package com.meldetec.rutando.rcisneros.JGView_00;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.rcisneros.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class JGAudioPlayer extends RelativeLayout {

	private MediaPlayer mediaPlayer;
	private File audioFile;

	private String progressFormat;
	/**
	 * Duration in whole seconds for the label; 0 when the player reports no positive duration.
	 */
	private int durationSeconds = 0;
	/**
	 * Last second written to the label, so the text changes only on a new second. It is set to -1
	 * on each load to force the next update.
	 */
	private int displayedSecond = 0;
	/**
	 * Position in ms captured by suspend and sought to when resume prepares the player again.
	 */
	private int savedPosition = 0;
	private final ProgressHandler progressHandler = new ProgressHandler(this);
	/**
	 * playing is the requested state and can be true before prepared. seeking halts polling while
	 * the thumb is dragged. playerEnabled is the on/off switch. resumePlayback is the playing
	 * state captured by suspend.
	 */
	private boolean playing, prepared, seeking, playerEnabled, resumePlayback;

	/**
	 * Children are looked up on the first loadAudio rather than in the constructors.
	 */
	private boolean viewsBound = false;

	private TextView progressName;
	private SeekBar progressBar;
	private ImageButton btnRewind, btnPlayPause, btnOnOff;


	public JGAudioPlayer(Context context) {
		super(context);
	}

	public JGAudioPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JGAudioPlayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	/**
	 * Creates the player with its listeners on first use; later calls only reset the existing
	 * player so it can take a new data source.
	 */
	private void preparePlayer(final boolean setPosition) {
		if (mediaPlayer == null) {
			// setup callback listeners
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(
					new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer player) {
							synchronized (this) {
								if (progressBar != null) {
									final int duration = player.getDuration();
									// Example: 95500 ms gives a 95 s label duration and a seek bar
									// max of 95500. A length of zero or less (getDuration returns
									// -1 when unknown) hides both views instead.
									if (duration > 0) {
										durationSeconds = duration / 1000;
										ViewUtils.setViewVisibility(progressBar, View.VISIBLE);
										ViewUtils.setViewVisibility(progressName, View.VISIBLE);
										progressBar.setMax(duration);
										progressBar.setEnabled(playerEnabled);
									} else {
										durationSeconds = 0;
										ViewUtils.setViewVisibility(progressBar, View.INVISIBLE);
										ViewUtils.setViewVisibility(progressName, View.INVISIBLE);
									}
								}
								prepared = true;
								// When resuming, it seeks to the saved position and restarts only
								// if playback was active at suspend. On a normal load it starts
								// automatically only if the player is enabled.
								if (setPosition) {
									if (savedPosition > 0) {
										mediaPlayer.seekTo(savedPosition);
										setProgress(savedPosition);
									}
									if (resumePlayback)
										play();
								} else if (playerEnabled)
									play();
							}
						}
					});
			mediaPlayer.setOnCompletionListener(
					new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mediaPlayer) {
							// Reaching the end runs stop, which rewinds the player and the seek
							// bar to 0.
							stop();
						}
					});
		} else
			mediaPlayer.reset();
	}

	/**
	 * Stops first so polling ends and the position returns to 0. The seek bar stays disabled until
	 * onPrepared re-enables it according to playerEnabled.
	 */
	private void loadAudio(boolean setPosition) {
		// stop current playback
		stop();
		// ensure the view is initialized
		if (!viewsBound)
			bindViews();
		if (progressBar != null)
			progressBar.setEnabled(false);
		prepared = false;
		displayedSecond = -1;
		// reconnect and prepare
		if (audioFile != null) {
			preparePlayer(setPosition);
			try {
				// The platform lets the caller close the descriptor once setDataSource returns, so
				// the stream is closed before preparing.
				FileInputStream input = new FileInputStream(audioFile);
				try {
					mediaPlayer.setDataSource(input.getFD());
				} finally {
					input.close();
				}
				mediaPlayer.prepareAsync();
			} catch (IOException ignored) {
				release();
			}
		} else
			release();
	}


	private void bindViews() {
		viewsBound = true;
		seeking = false;

		// cache main view references

		progressName = (TextView) findViewById(
				R.id.audioProgressName);
		// The layout's label text becomes the format string. It receives the current second and
		// the duration in seconds, and the label starts empty.
		if (progressName != null) {
			// preload text formats
			progressFormat = progressName.getText().toString();
			progressName.setText(null);
		}

		// set buttons and their behaviors

		btnPlayPause = (ImageButton) findViewById(R.id.btnPlayPause);
		btnOnOff = (ImageButton) findViewById(R.id.btnOnOff);
		btnRewind = (ImageButton) findViewById(R.id.btnRewind);
		ViewUtils.setSelectedState(btnPlayPause, playing);
		ViewUtils.setSelectedState(btnOnOff, playerEnabled);

		if (btnRewind != null) {
			btnRewind.setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View view) {
							// Seeks only when prepared; play() then sets the playing flag and
							// starts the player if it is ready.
							if (prepared)
								mediaPlayer.seekTo(0);
							play();
						}
					});
		}
		if (btnPlayPause != null) {
			btnPlayPause.setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View view) {
							if (playing)
								pause();
							else
								play();
						}
					});
		}
		if (btnOnOff != null) {
			btnOnOff.setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View view) {
							// Switching on also starts playback; switching off stops and rewinds.
							setPlayerEnabled(!playerEnabled);
							if (playerEnabled)
								play();
							else
								stop();
						}
					});
		}

		// set progress controls

		progressBar = (SeekBar) findViewById(R.id.progressBar);
		if (progressBar != null) {
			progressBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
							if (progressName != null) {
								// Updates happen per whole second. For example, 4999 to 5000 ms
								// changes the text to second 5, while 5000 to 5999 ms changes
								// nothing.
								int second = i / 1000;
								if (second != displayedSecond) {
									displayedSecond = second;
									progressName.setText(String.format(progressFormat, second, durationSeconds));
								}
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
							seeking = true;
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							// Releasing the thumb seeks to the chosen position if prepared and
							// always starts playback. It then restarts the polling that the
							// seeking flag had halted.
							int progress = seekBar.getProgress();
							if (progress > 0) {
								if (mediaPlayer != null && prepared)
									mediaPlayer.seekTo(progress);
								play();
							} else {
								if (prepared)
									mediaPlayer.seekTo(0);
								play();
							}
							seeking = false;
							startProgressUpdates();
						}
					});
		}
	}


	private void stopProgressUpdates() {
		progressHandler.removeMessages(ProgressHandler.MSG_UPDATE_PROGRESS);
	}

	private void startProgressUpdates() {
		// Sends one message; the handler keeps rescheduling itself and stops once playback ends,
		// the user seeks, or the player is gone.
		if (progressBar != null || progressName != null)
			progressHandler.sendEmptyMessage(ProgressHandler.MSG_UPDATE_PROGRESS);
	}

	private void setProgress(int position) {
		if (progressBar != null)
			progressBar.setProgress(position);
	}


	/**
	 * Unlike stop, keeps the current position so play continues from there.
	 */
	public synchronized void pause() {
		if (playing) {
			playing = false;
			ViewUtils.setSelectedState(btnPlayPause, false);
			if (mediaPlayer != null && prepared) {
				mediaPlayer.pause();
				stopProgressUpdates();
			}
		}
	}

	public void loadAudioFile(File file, boolean enabled) {
		setPlayerEnabled(enabled);
		audioFile = file;
		loadAudio(false);
	}

	/**
	 * Rewinds to 0 even when already stopped, so the player and the seek bar both return to the
	 * start.
	 */
	public synchronized void stop() {
		if (playing) {
			playing = false;
			ViewUtils.setSelectedState(btnPlayPause, false);
			if (mediaPlayer != null && prepared) {
				stopProgressUpdates();
				mediaPlayer.pause();
			}
		}
		// start at position zero
		if (mediaPlayer != null && prepared)
			mediaPlayer.seekTo(0);
		setProgress(0);
	}

	public synchronized void play() {
		// Runs when playback was not requested, or when it was requested but the prepared player
		// is idle. That second case lets onPrepared and the buttons start a player whose flag was
		// set early.
		if (!playing || (mediaPlayer != null && prepared && !mediaPlayer.isPlaying())) {
			playing = true;
			ViewUtils.setSelectedState(btnPlayPause, true);
			if (mediaPlayer != null && prepared) {
				mediaPlayer.start();
				startProgressUpdates();
			}
		}
	}

	/**
	 * Stops before resetting so polling ends and the flag clears. Afterwards mediaPlayer is null
	 * and the next load builds a new one.
	 */
	public synchronized void release() {
		if (mediaPlayer != null) {
			stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}


	/**
	 * The position is kept only while the player is enabled; otherwise resume starts from 0.
	 */
	public synchronized void suspend() {
		// cache the playing value and position for later
		resumePlayback = playing;
		if (mediaPlayer != null && playerEnabled)
			savedPosition = mediaPlayer.getCurrentPosition();
		else
			savedPosition = 0;
		// release the underlying player
		release();
	}

	/**
	 * Reloads with setPosition true, so onPrepared restores the saved position and play state.
	 */
	public synchronized void resume() {
		if (audioFile != null)
			loadAudio(true);
	}

	/**
	 * Loads with the player switched off, so the file is prepared but not started; loadAudioFile
	 * lets the caller choose instead.
	 */
	public synchronized void setAudioFile(File file) {
		setPlayerEnabled(false);
		audioFile = file;
		loadAudio(false);
	}

	/**
	 * Updates the switch and the other controls' enabled state without starting or stopping
	 * playback itself.
	 */
	public void setPlayerEnabled(boolean enabled) {
		playerEnabled = enabled;
		ViewUtils.setSelectedState(btnOnOff, enabled);
		ViewUtils.setEnabledState(btnRewind, enabled);
		ViewUtils.setEnabledState(btnPlayPause, enabled);
		ViewUtils.setEnabledState(progressBar, enabled);
	}


	/**
	 * Holds the view weakly, so queued messages do not keep a discarded view alive.
	 */
	private static class ProgressHandler extends Handler {
		private final static int MSG_UPDATE_PROGRESS = 1;
		private final WeakReference<JGAudioPlayer> playerRef;


		public ProgressHandler(JGAudioPlayer player) {
			super();
			playerRef = new WeakReference<JGAudioPlayer>(player);
		}


		@Override
		public void handleMessage(Message msg) {

			JGAudioPlayer player = playerRef.get();

			if (player != null) {
				switch (msg.what) {
					case MSG_UPDATE_PROGRESS:
						// Reschedules only while all these conditions hold, so a single
						// sendEmptyMessage starts a loop that ends on its own.
						if (player.playing && !player.seeking && player.mediaPlayer != null && player.prepared) {
							player.setProgress(player.mediaPlayer.getCurrentPosition());
							// update 20 times per second
							sendMessageDelayed(obtainMessage(MSG_UPDATE_PROGRESS), 50);
						}
						break;
					default:
						super.handleMessage(msg);
						break;
				}
			}
		}
	}
}
