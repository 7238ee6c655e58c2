/*
 * Runs a one-button recording screen. The first tap starts recording microphone audio as AMR into
 * the path of the EXTRA_OUTPUT uri, and the second tap stops it, returns RESULT_OK and finishes.
 */
package com.cylara.mobiaudit.audio;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.QuanoTo.R;

/**
 * The app's own recorder: Record starts recording into the EXTRA_OUTPUT file, Stop ends it and
 * returns RESULT_OK.
 */
public class AudioHandler extends Activity {
	private MediaRecorder recorder;
	private Button button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		button = new Button(this);
		button.setText(R.string.button_record);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A non-null recorder means a recording is running, so the same button toggles.
				if (recorder == null) {
					startRecording();
				} else {
					stopRecording();
				}
			}
		});
		setContentView(button);
	}

	private void startRecording() {
		// Without the permission it only asks and returns; the user taps again once it's granted.
		if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 1);
			return;
		}
		Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(output.getPath());
		try {
			recorder.prepare();
		} catch (Exception e) {
			// Released and cleared so a later tap can try again.
			recorder.release();
			recorder = null;
			return;
		}
		recorder.start();
		button.setText(R.string.button_stop);
	}

	private void stopRecording() {
		recorder.stop();
		recorder.release();
		recorder = null;
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Leaving while recording releases the recorder; no result is set, so the caller sees
		// RESULT_CANCELED.
		if (recorder != null) {
			recorder.release();
		}
		super.onDestroy();
	}
}
