/*
 * Plays one audio file in a dialog, from the path handed to newInstance, with Play, Pause/resume
 * and Stop buttons, a seek bar and a state label. Play builds a MediaPlayer, prepares it
 * synchronously, starts it and posts MSG_DO_AUDIO to mHandler. The handler then reposts itself
 * every second and calls seekUpdation to advance the elapsed-seconds label and the seek bar.
 * stopAudio and onDestroy release the player and cancel that loop together, and a null player
 * means nothing is loaded.
 */
package net.brilazo.yottatenant.fragments;

import android.app.DialogFragment;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import net.brilazo.yottatenant.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class VoicePlayerFragment extends DialogFragment {

	private static final String VOICE_PATH = "path";
	private Button play, pause, stop;
	private MediaPlayer player = null;
	private SeekBar voiceSeekBar;
	private TextView playerState;
	private String voicePath;
	private Handler seekHandler = new Handler();
	/**
	 * Elapsed seconds shown in the label. playAudio resets it to 0 and each tick while playing
	 * adds one, so paused ticks leave it unchanged.
	 */
	private int count = 1;

	private static final int MSG_DO_AUDIO = 2;
	final static long TIME_BETWEEN_MESSAGES = 1000; // 1 second

	public static VoicePlayerFragment newInstance(String path) {
		VoicePlayerFragment fragment = new VoicePlayerFragment();
		Bundle bundle = new Bundle();
		bundle.putString(VOICE_PATH, path);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getDialog() != null) {
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			getDialog().setCanceledOnTouchOutside(true);
			getDialog().getWindow().setWindowAnimations(R.style.AddCommentDialogAnimation);
		}
		View view = inflater.inflate(R.layout.play_voice_layout, container, false);

		// Play checks this with TextUtils.isEmpty, so a null or empty path makes the Play button
		// do nothing.
		voicePath = getArguments().getString(VOICE_PATH);

		play = (Button) view.findViewById(R.id.frag_play_voice);
		pause = (Button) view.findViewById(R.id.frag_pause_voice);
		stop = (Button) view.findViewById(R.id.frag_stop_voice);
		playerState = (TextView) view.findViewById(R.id.player_state);
		voiceSeekBar = (SeekBar) view.findViewById(R.id.seekbartimeline);
		// The bar stays disabled until onPrepared sets its max to the duration, and stopAudio
		// disables it again.
		voiceSeekBar.setEnabled(false);
		playerState.setVisibility(View.GONE);

		voiceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The bar's max is the duration in milliseconds, so its progress maps straight to
				// a seekTo position.
				if (player != null) {
					player.seekTo(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		play.setOnClickListener(btnClick);
		pause.setOnClickListener(btnClick);
		stop.setOnClickListener(btnClick);

		return view;
	}

	private View.OnClickListener btnClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.frag_play_voice:
				// Play acts only while no player exists, so pressing it during playback never
				// starts a second one; after Stop the player is null again and Play restarts from
				// the beginning.
				if (player == null && !TextUtils.isEmpty(voicePath)) {
					playerState.setText(getString(R.string.player_loading));
					playerState.setVisibility(View.VISIBLE);
					playAudio();
				}
				break;
			case R.id.frag_pause_voice:
				// The same button pauses and resumes. Pausing leaves the handler loop running, and
				// resuming shows the current count without adding to it.
				if (player != null && player.isPlaying()) {
					player.pause();
					playerState.setText(getString(R.string.player_paused));

				} else if (player != null && !player.isPlaying()) {
					player.start();
					seekUpdation();
					playerState.setText(String.format("%s ( %s )", getString(R.string.player_playing), getDurationString(count)));
				}
				break;
			case R.id.frag_stop_voice:
				stopAudio();
				break;
			}
		}
	};

	public void seekUpdation() {
		// Each call while playing shows count and then increments it, so the first tick after
		// playAudio shows 00:00 and the next shows 00:01. When not playing it does nothing.
		if (player != null && player.isPlaying()) {
			playerState.setText(String.format("%s ( %s )", getString(R.string.player_playing), getDurationString(count++)));
			voiceSeekBar.setProgress(player.getCurrentPosition());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (player != null) {
			player.pause();
			player.reset();
			player.release();
			player = null;
		}
		// Removing the pending message stops further ticks from touching the views once the dialog
		// is gone.
		mHandler.removeMessages(MSG_DO_AUDIO);
	}

	private void stopAudio() {
		if (player != null) {
			player.stop();
			player.reset();
			player.release();
			player = null;
			playerState.setText(getString(R.string.player_stopped));
			// Setting progress to max leaves the bar shown as full after a stop. A second call
			// with no player only removes pending messages.
			voiceSeekBar.setProgress(voiceSeekBar.getMax());
			voiceSeekBar.setEnabled(false);
		}
		mHandler.removeMessages(MSG_DO_AUDIO);
	}

	private void playAudio() {
		player = new MediaPlayer();
		try {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopAudio();
				}
			});
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					voiceSeekBar.setMax(player.getDuration());
					voiceSeekBar.setEnabled(true);
					playerState.setText(getString(R.string.player_playing));
					seekUpdation();
				}
			});

			// If any call in this block throws, the player is released and cleared, so Play can
			// try again, and the label shows the error.
			player.setDataSource(voicePath);
			player.prepare();
			player.start();
			// The counter reset and the first message are reached only if start succeeded, so a
			// failed load starts no loop.
			count = 0;
			Message msg = mHandler.obtainMessage(MSG_DO_AUDIO);
			mHandler.sendMessage(msg);

		} catch (Exception e) {
			e.printStackTrace();
			player.release();
			player = null;
			playerState.setText(getString(R.string.error));
		}
	}

	/***
	 * Audio message handler
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MSG_DO_AUDIO) {
				// The next tick is queued before any work, so the loop keeps running until
				// stopAudio or onDestroy removes it.
				sendMessageDelayed(obtainMessage(MSG_DO_AUDIO), TIME_BETWEEN_MESSAGES);
				seekUpdation();
				// A second route to stopAudio besides the completion listener, taken when the
				// position equals the duration exactly.
				if (player != null && player.getCurrentPosition() == player.getDuration()) {
					stopAudio();
				}
			}
		}
	};

	/**
	 * Formats seconds as mm:ss and drops whole hours: 75 gives 01:15, and 3675 also gives 01:15.
	 */
	private String getDurationString(int seconds) {
		int minutes = (seconds % 3600) / 60;
		seconds = seconds % 60;
		return String.format("%s:%s", twoDigitString(minutes), twoDigitString(seconds));
	}

	/**
	 * Pads to two digits: 0 gives "00", 7 gives "07", 42 gives "42".
	 */
	private String twoDigitString(int number) {

		if (number == 0) {
			return "00";
		}

		if (number / 10 == 0) {
			return "0" + number;
		}

		return String.valueOf(number);
	}
}
