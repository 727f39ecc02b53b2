/*
 * Records, replays and keeps one audio answer for a poll question, writing to a file whose path is
 * built in onCreate from intent extras and held in static fields. A first take writes straight to
 * that path. A retake writes to a temp file in the same directory, which replaces the target only
 * when finishRecordingTime runs and is deleted on cancel. Playback and the duration label share
 * one player field that initPlayer rebuilds after each change. Leaving returns RESULT_OK only
 * after a take has been kept, and copies the duration and recording time into Globals.
 */
package com.quavebex.encuestasV2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.orders.AppComponents;

import com.quavebex.util.AnalyticsLogger;

import corp.msc.pro.R;

import logging.core.Logger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

public class Audio extends Activity{
	/**
	 * Created by togglePlayback for each playback and cancelled when the user stops playback from
	 * the play button.
	 */
	Timer playTimer;
	/**
	 * Countdown started with each take; every path that ends a take itself also cancels it.
	 */
	private CountDownTimer recordTimer;
	private String screenName = "";
	private RecordButton recordButton = null;
	private MediaRecorder recorder = null;
	private PlayButton    playButton = null;
	private MediaPlayer   player = null;
	private ReturnButton returnButton;
	private OkButton okButton;
	private CancelButton cancelButton;
	private ImageView micIcon;
	TextView durationText;
	/**
	 * True while the play button shows play rather than stop; togglePlayback reads it to choose
	 * between starting and stopping.
	 */
	private boolean canPlay = true;
	/**
	 * Set by finishRecordingTime once a take is kept; picks RESULT_OK over RESULT_CANCELED when
	 * the screen is left.
	 */
	private boolean recorded = false;
	int playState = 1;
	int playPosition=0;
	private static String mediaDir = "";
	/**
	 * Target file: mediaDir plus the filename extra. Being static, the value outlives this
	 * instance until the next onCreate overwrites it.
	 */
	private static String audioPath = "";
	/**
	 * Set only when a take starts over an existing file; cancelRecording and finishRecordingTime
	 * treat no file at this path as a first take.
	 */
	private static String tempPath = "";
	/**
	 * Filled as yyyy-MM-dd HH:mm when a take is kept; while it stays empty, Globals.lastMessage is
	 * left as it was on exit.
	 */
	private String recordedDate = "";
	AnalyticsLogger tracker;
	Bundle eventParams;
	/**
	 * Back behaves like the return button, except that a take still running is discarded rather
	 * than kept.
	 */
	@Override
	public void onBackPressed() {
		appPedidos.currentMethod = "Audio.onBackPressed()";
		// Back is ignored while the stop controls are still disabled after a take starts.
		if (recorder != null && !cancelButton.isEnabled()) {
			return;
		}
		if(recorded){
			this.setResult(RESULT_OK);
		} else{
			this.setResult(RESULT_CANCELED);
		}
		// Unlike onPause, which keeps a running take, back deletes what the take wrote and stops
		// its countdown.
		if (recorder != null) {
			cancelRecording();
			recordTimer.cancel();
		}
		if (player != null){
			if (player.isPlaying()) {
				stopPlaying();
			}
		}
		// The player is rebuilt to read the final file's duration; totalPages gets whole seconds
		// plus one, so 65400 ms gives 66.
		if (FileManager.fileExists(audioPath)) {
			initPlayer();
			Globals.totalPages=player.getDuration()/1000+1;
			if (!recordedDate.equals("")) {
				Globals.lastMessage= recordedDate;
			}
		}
		super.onBackPressed();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) 	{
		screenName = "mscEncV2Audio.";
		appPedidos.currentMethod = screenName + "onCreate";
		super.onCreate(savedInstanceState);
		// Analytics event logger
		tracker = new AnalyticsLogger();
		Bundle params = getIntent().getExtras();
		// Audio directory by default; the attachment extra switches to the attachment media type
		// rooted at the app's files directory.
		mediaDir = MediaType.Audio.getValue();
		if(params.getBoolean("mscPollMediaFileAttachment")){
			MediaType type = MediaType.Attachment;
			type.setBasePath(getApplicationContext().getFilesDir().getAbsolutePath());
			mediaDir = type.getValue();
		}
		// The directory has to exist before the recorder can create its output file there.
		FileManager.createDirectories(new String[]{mediaDir});
		audioPath = mediaDir + params.getString("mscPollAudioFilename");
		// When the editable extra is false or absent, the record button is hidden and disabled,
		// leaving only playback and return.
		boolean mediaFileAttachmentNotEditable = !params.getBoolean("mscPollMediaFileEditable");
		File audioFile = new File(audioPath);
		RelativeLayout rl = new RelativeLayout(this);
		rl.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
				)
				);
		rl.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams rlBottomParams = 
				new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT
						);
		rlBottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		RelativeLayout rlBottom = new RelativeLayout(this);
		rlBottom.setTag(Integer.valueOf(3));
		rlBottom.setBackgroundColor(
				AppComponents.dialogs.getAppColor(this));
		rlBottom.setLayoutParams(rlBottomParams);
		RelativeLayout.LayoutParams rlAudioStatusParams= 
				new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT
						);
		rlAudioStatusParams.addRule(RelativeLayout.ABOVE, ((Integer)rlBottom.getTag()).intValue());
		rlAudioStatusParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		ScrollView svAudioStatus = new ScrollView(this); 
		svAudioStatus.setLayoutParams(rlAudioStatusParams);
		svAudioStatus.setFillViewport(true);
		RelativeLayout rlAudioStatus = new RelativeLayout(this);
		rlAudioStatus.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT
				)
				);
		RelativeLayout.LayoutParams micIconParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
				);
		micIconParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		micIcon = new ImageView(this);
		micIcon.setTag(Integer.valueOf(1));
		micIcon.setLayoutParams(micIconParams);
		micIcon.setImageResource(R.drawable.microfonogris);
		rlAudioStatus.addView(micIcon);
		RelativeLayout.LayoutParams durationTextParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
				);
		durationTextParams.addRule(RelativeLayout.BELOW, 
				((Integer)micIcon.getTag()).intValue());
		durationTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
		durationTextParams.topMargin=30;
		try {
			durationText = new TextView(this);
			durationText.setLayoutParams(durationTextParams);
			if (audioFile.exists()) {
				initPlayer();
				// Duration is rounded up to the next whole second and split into minutes and
				// seconds: 65400 ms gives 66 s, shown as 01:06, and an exact 60000 ms becomes 61
				// s, shown as 01:01.
				int minutes = (((player.getDuration() / 1000+1) * 1000) / 60000);
				int seconds = (((player.getDuration() / 1000 + 1) *1000) / 1000)% 60;
				durationText.setText(String.format(getString(R.string.poll_media_file_duration), String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)));
			}else{
				durationText.setText(String.format(getString(R.string.poll_media_file_duration), "00:00"));
			}
		} catch (Exception e) {
			// A failure here leaves the label without text instead of stopping the screen from
			// being built.
			appPedidos.currentMethod = screenName;
		}
		durationText.setTextSize(18);
		durationText.setTypeface(null,Typeface.NORMAL);
		rlAudioStatus.addView(durationText);
		svAudioStatus.addView(rlAudioStatus);
		rl.addView(svAudioStatus);

		// Return and OK share this left slot, while play and cancel share the right one; the click
		// handlers swap their visibility so only one of each pair shows at a time.
		RelativeLayout.LayoutParams rlpletf = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
				);
		rlpletf.leftMargin = 40;
		rlpletf.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		returnButton = new ReturnButton(this);
		returnButton.setLayoutParams(rlpletf);
		RelativeLayout.LayoutParams rlpcent = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
				);
		rlpcent.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
		recordButton = new RecordButton(this);
		recordButton.setVisibility(mediaFileAttachmentNotEditable ? View.GONE : View.VISIBLE);
		recordButton.setEnabled(!mediaFileAttachmentNotEditable);
		recordButton.setClickable(!mediaFileAttachmentNotEditable);
		recordButton.setLayoutParams(rlpcent);
		RelativeLayout.LayoutParams rlpetrt = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
				);
		rlpetrt.rightMargin = 40;
		rlpetrt.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		playButton = new PlayButton(this);
		if (audioFile.exists())
		{
			playButton.setVisibility(View.VISIBLE);

		} else{
			playButton.setVisibility(View.GONE);
		}
		playButton.setLayoutParams(rlpetrt);

		rlBottom.addView(recordButton); 
		rlBottom.addView(playButton);
		rlBottom.addView(returnButton);

		okButton = new OkButton(this);
		okButton.setLayoutParams(rlpletf);
		okButton.setVisibility(View.GONE);
		rlBottom.addView(okButton);

		cancelButton = new CancelButton(this);
		cancelButton.setLayoutParams(rlpetrt);
		cancelButton.setVisibility(View.GONE);
		rlBottom.addView(cancelButton);

		rl.addView(rlBottom);
		// Attachments never show the record button, even when the editable extra is true.
		if(params.getBoolean("mscPollMediaFileAttachment")){
			recordButton.setVisibility(View.GONE);
		}
		setContentView(rl);
	}

	@Override
	public void onPause() {
		appPedidos.currentMethod = "Audio.onPause()";
		super.onPause();
		// A take running when the screen pauses is stopped and kept, so a temp file replaces the
		// target and recorded becomes true.
		if (recorder != null) {
			stopRecording();
			recordTimer.cancel();
			finishRecordingTime();
		}
		if (player != null) {
			if (player.isPlaying()) {
				stopPlaying();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * On a retake the temp file is deleted and the earlier file at audioPath stays. On a first
	 * take there is no temp file, so the newly written file at audioPath is removed. Requires
	 * recorder to be non-null.
	 */
	private void cancelRecording() {
		appPedidos.currentMethod = "Audio.cancelZZRecording()";
		stopRecording();
		File tempFile = new File(tempPath);
		File audioFile = new File(audioPath);
		if (tempFile.exists()) {
			tempFile.delete();
		} else {
			if (audioFile.exists()) {
				audioFile.delete();
			}
		}
	}

	/**
	 * Requires a non-null player and leaves the field null, so the next use goes through
	 * initPlayer.
	 */
	private void stopPlaying() {
		appPedidos.currentMethod = "Audio.stopPlaying()";
		player.stop();
		player.release();
		player = null;
	}

	/**
	 * Requires a running recorder; callers check it for null or only reach here while OK and
	 * cancel are shown.
	 */
	final void stopRecording() {
		appPedidos.currentMethod = "Audio.stopRecording()";
		recorder.stop();
		recorder.release();
		recorder = null;
	}
	/**
	 * Runs after stopRecording has closed the output. On a retake the earlier target is deleted
	 * and the temp file renamed over it; on a first take the file is already in place. The player
	 * is then rebuilt to refresh the label, and the bottom bar returns to its idle layout with
	 * play available.
	 */
	public void finishRecordingTime(){
		appPedidos.currentMethod = "Audio.finTimeGrabacion()";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm"); 
		recordedDate = sdf.format(new Date());
		File myFile = new File(tempPath);
		File myFile2 = new File(audioPath);
		if (myFile.exists()) {
			myFile2.delete();
			myFile.renameTo(myFile2);
		}
		initPlayer();
		int minutes = (((player.getDuration()/1000+1)*1000)/60000);
		int seconds = (((player.getDuration()/1000+1)*1000)/1000)%60;
		durationText.setText(String.format(getString(R.string.poll_media_file_duration), String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)));
		playButton.setVisibility(View.VISIBLE);
		okButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
		playButton.setVisibility(View.VISIBLE);
		returnButton.setVisibility(View.VISIBLE);
		recordButton.setImageResource(R.drawable.recgris);
		micIcon.setImageResource(R.drawable.microfonogris);
		recorded = true;
		recordButton.setVisibility(View.VISIBLE);
	}
	/**
	 * Returns true only when playback actually started. A missing file shows a toast and returns
	 * false, and a false argument stops any player and also returns false, so the play button
	 * handles both as a stop.
	 */
	private Boolean togglePlayback(boolean canPlay){
		appPedidos.currentMethod = "Audio.onPlay(boolean start)";
		Boolean mStartPlaying = false;
		if (canPlay) {
			appPedidos.currentMethod = "Audio.startPlaying()";
			initPlayer();
			final File myFile = new File(audioPath);
			if (myFile.exists()) {
				player.start();
				// The task receives whole seconds plus one, so 65400 ms gives 66; it runs at once
				// and then every 1000 ms.
				int durationPlayer = (player.getDuration()/1000+1);
				playTimer = new Timer();
				playTimer.scheduleAtFixedRate(new PlaybackTimerTask(this, durationPlayer), 0, 1000);
				mStartPlaying = true;
			}
			else{
				Toast.makeText(getApplicationContext(), "Ingrese un audio", Toast.LENGTH_SHORT).show();
			}
		} else if (player != null) {
			stopPlaying();
		}
		return mStartPlaying;
	}
	/**
	 * Records microphone audio as AAC in an MPEG-4 container. A failing prepare is only logged and
	 * start is still called. The take's countdown is then created with 30000 and 1000 and started.
	 */
	@SuppressLint("InlinedApi")
	private void startRecording(String audio) {
		appPedidos.currentMethod = "Audio.startRecording(String audio)";
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setOutputFile(audio);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		try {
			recorder.prepare();
		} catch (IOException e1) {
			Logger.logException(e1);
		}
		recorder.start();
		recordTimer = new AudioCountdownTimer(this, 30000, 1000);
		recordTimer.start();
	}
	class RecordButton extends ImageView {
		OnClickListener listener = new OnClickListener(){
			public void onClick(View v) {

				eventParams = new Bundle();
				eventParams.putString("module_id", "dynamics_forms");
				eventParams.putString("question_type", "audio_question");
				tracker.logEvent(getApplicationContext(), "start_recording", eventParams);

				appPedidos.currentMethod = "Audio.RecordButton.onClick(View v)";
				RecordButton.this.setImageResource(R.drawable.recred);
				micIcon.setImageResource(R.drawable.microfonored);
				appPedidos.currentMethod = screenName + "onRecord";
				File myFile = new File(audioPath);
				if (myFile.exists()) {
					// An existing file stays untouched until the new take is kept, so the retake
					// goes to temp.mp4 beside it.
					tempPath = mediaDir+ "temp.mp4";
					startRecording(tempPath);
				} else {
					startRecording(audioPath);
				}
				// Controls that end the take are disabled for 2000 ms, then re-enabled by the
				// runnable posted to this thread's looper.
				returnButton.setEnabled(false);
				okButton.setEnabled(false);
				cancelButton.setEnabled(false);
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {
						returnButton.setEnabled(true);
						okButton.setEnabled(true);
						cancelButton.setEnabled(true);
					}
				},	2000);
				// While recording, only OK and cancel are visible.
				okButton.setVisibility(ImageView.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
				playButton.setVisibility(View.GONE);
				returnButton.setVisibility(View.GONE);
				recordButton.setVisibility(View.GONE);
			}
		};

		public RecordButton(Context ctx) {
			super(ctx);
			setImageResource(R.drawable.recgris);
			setOnClickListener(listener);
		}
	}
	class PlayButton extends ImageView {
		OnClickListener listener = new OnClickListener()
		{
			public void onClick(View v) {
				appPedidos.currentMethod = "Audio.PlayButton.onClick(View v)";
				// With canPlay true playback starts. With it false the button shows stop, so
				// togglePlayback stops the player and the else branch restores the idle state.
				if (togglePlayback(canPlay)) {

					eventParams = new Bundle();
					eventParams.putString("module_id", "dynamics_forms");
					eventParams.putString("question_type", "audio_question");
					tracker.logEvent(getApplicationContext(), "play", eventParams);

					recordButton.setEnabled(false);
					PlayButton.this.setImageResource(R.drawable.stop);
					canPlay = false;
					// When the clip ends on its own, the button returns to play and the player is
					// released and nulled, so the next start rebuilds it.
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
					{
						@Override
						public void onCompletion(MediaPlayer arg0) {
							recordButton.setEnabled(true);
							PlayButton.this.setImageResource(R.drawable.play);
							canPlay = true;
							player.release();
							player=null;
						}
					});
				} else {

					eventParams = new Bundle();
					eventParams.putString("module_id", "dynamics_forms");
					eventParams.putString("question_type", "audio_question");
					tracker.logEvent(getApplicationContext(), "stop", eventParams);

					recordButton.setEnabled(true);
					PlayButton.this.setImageResource(R.drawable.play);
					canPlay=true;
					// Stopping resets the progress counters and rebuilds the player only to
					// restore the full-duration label.
					playTimer.cancel();
					playState = 1;
					playPosition=0;
					initPlayer();
					int minutes = (((player.getDuration()/1000+1)*1000)/60000);
					int seconds = (((player.getDuration()/1000+1)*1000)/1000)%60;
					durationText.setText("Duración: "+String.format("%02d:%02d", minutes, seconds));
				}
			}
		};
		public PlayButton(Context ctx) {
			super(ctx);
			setImageResource(R.drawable.play);
			setOnClickListener(listener);
		}
	}
	class ReturnButton extends ImageView {
		OnClickListener listener = new OnClickListener(){
			public void onClick(View v){
				eventParams = new Bundle();
				eventParams.putString("module_id", "dynamics_forms");
				eventParams.putString("question_type", "audio_question");
				tracker.logEvent(getApplicationContext(), "back", eventParams);
				appPedidos.currentMethod = "Audio.returnButton.onClick(View v)";
				// Playback is stopped before the player is rebuilt to read the final duration, the
				// same steps as onBackPressed.
				if (player != null) {
					if (player.isPlaying()) {
						stopPlaying();
					}
				}
				File myFile = new File(audioPath);
				if (myFile.exists()) {
					initPlayer();
					Globals.totalPages=player.getDuration()/1000+1;
					if (!recordedDate.equals("")) {
						Globals.lastMessage= recordedDate;
					}
				}
				setResult(recorded?RESULT_OK:RESULT_CANCELED);
				finish();
			}
		};
		public ReturnButton(Context ctx){
			super(ctx);
			setImageResource(R.drawable.retornar);
			setOnClickListener(listener);
		}
	}
	class OkButton extends ImageView {
		OnClickListener listener = new OnClickListener(){
			public void onClick(View v) {

				eventParams = new Bundle();
				eventParams.putString("module_id", "dynamics_forms");
				eventParams.putString("question_type", "audio_question");
				tracker.logEvent(getApplicationContext(), "accept_recording", eventParams);

				appPedidos.currentMethod = "Audio.RecordButtonOk.onClick(View v)";
				// The recorder must be stopped and released before finishRecordingTime renames or
				// reads the file it wrote.
				stopRecording();
				recordTimer.cancel();
				finishRecordingTime();
			}
		};
		public OkButton(Context ctx) {
			super(ctx);
			setImageResource(R.drawable.ok);
			setOnClickListener(listener);
		}
	}
	class CancelButton extends ImageView {
		OnClickListener listener = new OnClickListener(){
			public void onClick(View v) {

				eventParams = new Bundle();
				eventParams.putString("module_id", "dynamics_forms");
				eventParams.putString("question_type", "audio_question");
				tracker.logEvent(getApplicationContext(), "cancel_recording", eventParams);


				appPedidos.currentMethod = "Audio.RecordButtonCancel.onClick(View v)";
				// The take and its countdown are discarded. The label then shows whatever file
				// remains at audioPath, or 00:00 when a first take was just deleted.
				cancelRecording();
				okButton.setVisibility(ImageView.GONE);
				cancelButton.setVisibility(ImageView.GONE);
				returnButton.setVisibility(View.VISIBLE);
				recordButton.setImageResource(R.drawable.recgris);
				micIcon.setImageResource(R.drawable.microfonogris);
				recordTimer.cancel();
				File myFile = new File(audioPath);
				try {
					if (myFile.exists()) {
						playButton.setVisibility(View.VISIBLE);
						initPlayer();
						int minutes = (((player.getDuration()/1000+1)*1000)/60000);
						int seconds = (((player.getDuration()/1000+1)*1000)/1000)%60;
						durationText.setText("Duración: "+String.format("%02d:%02d", minutes, seconds));
					} else {
						durationText.setText("Duración: 00:00");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				recordButton.setVisibility(View.VISIBLE);
			}};
			public CancelButton(Context ctx) {
				super(ctx);
				setImageResource(R.drawable.cancelar);
				setOnClickListener(listener);
			}
	}
	// Creates and prepares a new player for the current audio file
	public void initPlayer(){
		appPedidos.currentMethod = "Audio.IniciarPlayer()";
		// Each call releases and replaces the player field, and errors are only printed, so
		// callers continue with whatever player state results.
		try {
			if (player != null) {
				player.release();
			}
			player = new MediaPlayer();
			player.setDataSource(audioPath);
			player.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
