/*
 * Drives an audio import and edit flow inside one fragment container: an importer screen, an
 * editor screen with trim handles and a title, and a processing state while AudioTranscoder writes
 * the output. The launch intent's requestType picks the first screen; activeScreen tracks the
 * current one, and updateToolbar turns it, together with requestType, into toolbar options that
 * the toolbar listener acts on. Saving starts a transcode from the editor fragment's files and
 * trim positions, and the transcoder callbacks show progress, then set the result with the output
 * file or delete it on failure. requestType, activeScreen and the recording path are kept across
 * recreation in the saved instance state.
 */
package com.raltaria.animator.videocreator;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import com.animationmaker.animationcreator.cartoon.creator.R;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raltaria.animator.videocreator.util.MessageUtils;
import com.raltaria.animator.videocreator.widget.SimpleToolbar;
import com.raltaria.animator.videocreator.widget.VideoProgressView;
import com.raltaria.animator.videocreator.audio.AudioEditorFragment;
import com.vblast.fclib.audio.AudioTranscoder;

import java.io.File;

public class AudioToolsActivity extends FragmentActivity implements
		AudioImportFragment.Listener,
		AudioEditorFragment.Listener {

	/**
	 * Static, so recording numbers keep counting across activity instances in the same process; it
	 * is incremented before use, so the first default title gets 1.
	 */
	private static int recordingCount = 0;

	private SimpleToolbar toolbar;
	private VideoProgressView progressView;

	/**
	 * Holds one of the REQ_TYPE constants, or -1 when the intent carried none.
	 */
	private int requestType;
	private int activeScreen;
	/**
	 * Path of the last recorded file, kept so that discarding can delete it.
	 */
	private String recordPath;

	/**
	 * Opens the importer screen first.
	 */
	public static Intent createImportIntent(Activity context) {
		Intent intent = new Intent(context, AudioToolsActivity.class);
		intent.putExtra("requestType", REQ_TYPE_IMPORT);
		return intent;
	}

	/**
	 * Opens the editor directly on the given audio Uri, with no title.
	 */
	public static Intent createEditIntent(Activity context, Uri uri) {
		Intent intent = new Intent(context, AudioToolsActivity.class);
		intent.putExtra("requestType", REQ_TYPE_EDIT_EXISTING);
		intent.putExtra("sourceUri", uri);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_audio_tools);

		toolbar = (SimpleToolbar) findViewById(com.animationmaker.animationcreator.cartoon.creator.R.id.toolbar);
		progressView = (VideoProgressView) findViewById(com.animationmaker.animationcreator.cartoon.creator.R.id.videoProgress);
		toolbar.setOnSimpleToolbarListener(toolbarListener);

		// On recreation the fragment manager restores the fragments itself, so only the fields and
		// the toolbar are rebuilt here.
		if (savedInstanceState != null) {
			requestType = savedInstanceState.getInt("requestType");
			activeScreen = savedInstanceState.getInt("activeScreen");
			recordPath = savedInstanceState.getString("mRecordOutputFile");

			updateToolbar();
		} else {
			Intent intent = getIntent();
			// A missing extra yields -1, which takes the default branch: a toast and an immediate
			// finish.
			requestType = intent.getIntExtra("requestType", -1);

			switch (requestType) {
			case REQ_TYPE_EDIT_EXISTING:
				final Uri sampleUri = intent.getParcelableExtra("sourceUri");
				showEditorScreen(sampleUri, null);
				break;

			case REQ_TYPE_IMPORT:
				showImportScreen();
				break;

			default:
				MessageUtils.showToast("Invalid request type!");
				finish();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("requestType", requestType);
		outState.putInt("activeScreen", activeScreen);
		outState.putString("mRecordOutputFile", recordPath);
	}

	/**
	 * On the editor, static playback is stopped first; editing an existing sample simply finishes,
	 * while a fresh import asks before discarding the recording. The importer finishes directly
	 * and any other screen uses the default back handling.
	 */
	@Override
	public void onBackPressed() {
		if (ACTIVE_SCREEN_EDITOR == activeScreen) {
			AudioEditorFragment.stopPlayback();

			if (requestType != REQ_TYPE_IMPORT) {
				finish();
			} else {
				confirmDiscardRecording();
			}
		} else if (activeScreen == ACTIVE_SCREEN_IMPORTER) {
			finish();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * These values are saved as plain ints in the instance state, so changing them would mismatch
	 * restored state.
	 */
	private static final int REQ_TYPE_IMPORT = 0;
	private static final int REQ_TYPE_EDIT_EXISTING = 1;

	private static final int ACTIVE_SCREEN_IMPORTER = 0;
	private static final int ACTIVE_SCREEN_EDITOR = 1;
	private static final int ACTIVE_SCREEN_PROCESS = 2;

	private SimpleToolbar.OnSimpleToolbarListener toolbarListener = new SimpleToolbar.OnSimpleToolbarListener() {

		@Override
		public void onOptionClicked(int itemId) {

			switch (itemId) {
			case 0:
				// During processing the running transcode is cancelled before the activity
				// finishes.
				if (ACTIVE_SCREEN_PROCESS == activeScreen) {
					AudioEditorFragment fragment = getEditorFragment();
					if (null != fragment) {
						if (null != fragment.transcoder) {
							fragment.transcoder.cancelTranscoding();
						}
					}
				}

				finish();
				break;

			case 1:
				confirmDiscardRecording();
				break;

			case 2: {
				// start transcoding the edited sample
				AudioEditorFragment fragment = getEditorFragment();
				if (null != fragment) {
					// Playback is stopped before the editor's files are read for transcoding.
					if (AudioEditorFragment.player.isPlaying()) {
						AudioEditorFragment.player.stop();
					}

					// The transcoder is created lazily once per editor fragment and reused on
					// later saves, with the fragment's own listener receiving its callbacks.
					if (null == fragment.transcoder) {
						fragment.transcoder = new AudioTranscoder();
						fragment.transcoder.setAudioTranscoderListener(fragment.transcoderListener);
					}

					AudioTranscoder.OutputSpecs specs = new AudioTranscoder.OutputSpecs();
					specs.setOutputFile(fragment.outputFile.getAbsolutePath());
					// Trim bounds come straight from the trim view's left and right handle
					// positions.
					specs.setTrimStartPosition(fragment.trimView.getLeftHandlePosition());
					specs.setTrimEndPosition(fragment.trimView.getRightHandlePosition());
					// Title metadata is written only when the editor has a title.
					if (null != fragment.title) {
						specs.setMetadata(AudioTranscoder.OutputSpecs.TITLE_META, fragment.title);
					}

					fragment.transcoder.setInputFile(fragment.inputFile.getAbsolutePath());
					int result = fragment.transcoder.startTranscoding(specs);
					// A nonzero start result is reported at once through onTranscodingFinished,
					// which shows the error and finishes; only a zero result moves on to the
					// processing screen.
					if (result != 0) {
						fragment.listener.onTranscodingFinished(fragment.title, fragment.outputFile, result);
						return;
					}

					fragment.listener.onTranscodingStarted();
				}
				break;
			}

			default:
				break;
			}
		}

	};

	/**
	 * Maps the active screen to toolbar options: the importer clears the title, the editor makes
	 * the title clickable and uses left type 1 for imports but 0 for edits, and processing turns
	 * title clicks off.
	 */
	private void updateToolbar() {
		switch (activeScreen) {
		case ACTIVE_SCREEN_IMPORTER:
			toolbar.setLeftOptionType(0);
			toolbar.setRightOptionType(0);
			toolbar.setTitle("");
			toolbar.setOnTitleClickListener(null);
			break;

		case ACTIVE_SCREEN_EDITOR:
			if (requestType == REQ_TYPE_IMPORT) {
				toolbar.setLeftOptionType(1);
				toolbar.setRightOptionType(1);
			} else {
				toolbar.setLeftOptionType(0);
				toolbar.setRightOptionType(1);
			}
			toolbar.setOnTitleClickListener(titleClickListener);
			break;

		case ACTIVE_SCREEN_PROCESS:
			toolbar.setOnTitleClickListener(null);
			toolbar.setLeftOptionType(0);
			toolbar.setRightOptionType(0);
			break;

		default:
			break;
		}
	}

	private void showImportScreen() {
		AudioImportFragment importerFragment =
				AudioImportFragment.newInstance();

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Replacing the container and adding to the back stack means each switch between importer
		// and editor leaves a back stack entry.
		ft.replace(com.animationmaker.animationcreator.cartoon.creator.R.id.fragment_container, importerFragment);
		ft.addToBackStack(null);
		ft.commit();

		activeScreen = ACTIVE_SCREEN_IMPORTER;
		updateToolbar();
	}

	private void showEditorScreen(Uri uri, String title) {
		AudioEditorFragment editorFragment =
				AudioEditorFragment.newInstance(uri, title);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(com.animationmaker.animationcreator.cartoon.creator.R.id.fragment_container, editorFragment);
		ft.addToBackStack(null);
		ft.commit();

		activeScreen = ACTIVE_SCREEN_EDITOR;
		updateToolbar();
	}

	final AudioEditorFragment getEditorFragment() {
		Fragment fragment = getSupportFragmentManager()
				.findFragmentById(com.animationmaker.animationcreator.cartoon.creator.R.id.fragment_container);
		if (fragment instanceof AudioEditorFragment) {
			return (AudioEditorFragment) fragment;
		}

		return null;
	}

	@Override
	public void onAudioRecorded(String filename, int sampleSource) {
		// The path is kept before the editor opens so a later discard can delete the file.
		recordPath = filename;

		String nextTitle = getString(com.animationmaker.animationcreator.cartoon.creator.R.string.audio_recording_default_name,
				++recordingCount);

		showEditorScreen(Uri.fromFile(new File(filename)), nextTitle);
	}

	/**
	 * Dismiss leaves everything as is; discard deletes the recorded file if it still exists,
	 * clears the path only in that case, and returns to the importer screen.
	 */
	private void confirmDiscardRecording() {
		// display a confirmation message
		AlertDialog.Builder builder = new AlertDialog.Builder(AudioToolsActivity.this);
		builder.setMessage(com.animationmaker.animationcreator.cartoon.creator.R.string.dialog_warn_discard_recording);
		builder.setNegativeButton(com.animationmaker.animationcreator.cartoon.creator.R.string.dialog_action_dismiss, null);
		builder.setPositiveButton(com.animationmaker.animationcreator.cartoon.creator.R.string.dialog_action_discard,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// clean up old files
				File tmpFile = new File(recordPath);
				if (tmpFile.exists()) {
					tmpFile.delete();
					recordPath = null;
				}

				showImportScreen();
			}
		});

		builder.show();
	}

	/**
	 * Opens a title dialog prefilled with the clicked title text; saving hands the new text to the
	 * current editor fragment through setTitle.
	 */
	View.OnClickListener titleClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			TextView textView = (TextView) v;

			View dialogContent = getLayoutInflater().inflate(R.layout.dialog_edit_title, null);
			final EditText input = (EditText) dialogContent
					.findViewById(com.animationmaker.animationcreator.cartoon.creator.R.id.input);
			input.setText(textView.getText());

			new AlertDialog.Builder(AudioToolsActivity.this).setView(dialogContent)
					.setPositiveButton(com.animationmaker.animationcreator.cartoon.creator.R.string.dialog_action_save,
							new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// notify target fragment
					AudioEditorFragment editor = getEditorFragment();
					// The container may hold another fragment by the time the dialog is confirmed,
					// in which case the new title is dropped.
					if (editor != null) {
						editor.setTitle(input.getText().toString());
					}
				}
			}).setNegativeButton(com.animationmaker.animationcreator.cartoon.creator.R.string.dialog_action_cancel, null).show();
		}
	};

	@Override
	public void onTitleChanged(String title) {
		toolbar.setTitle(title);
	}

	@Override
	public void onTranscodingFinished(String title, File outputFile, int errorCode) {
		// Error code 0 means success: the title and the output path are returned under
		// "audio_sample_title" and "audio_sample_file".
		if (0 == errorCode) {
			Intent intent = new Intent();
			intent.putExtra("audio_sample_title", title);
			intent.putExtra("audio_sample_file", outputFile.getAbsolutePath());

			setResult(RESULT_OK, intent);
		}
		else {
			switch (errorCode) {
			// The listed codes show the unsupported-format toast with the code, -43 shows the
			// open-failed toast, and every other code shows the generic import failure toast.
			case -70:
			case -62:
			case -55:
			case -54:
			case -35:
			case -21:
				MessageUtils.showToast(getString(
						com.animationmaker.animationcreator.cartoon.creator.R.string.toast_warn_audio_format_not_supported,
						errorCode));
				break;

			case -43:
				MessageUtils.showToast(
						com.animationmaker.animationcreator.cartoon.creator.R.string.toast_warn_open_audio_file_failed);
				break;

			default:
				MessageUtils.showToast(getString(
						com.animationmaker.animationcreator.cartoon.creator.R.string.toast_warn_import_audio_failed,
						errorCode));
				break;
			}

			// cleanup the file underneath
			if (null != outputFile) {
				if (outputFile.exists()) {
					outputFile.delete();
				}
			}

			setResult(RESULT_CANCELED);
		}

		finish();
	}

	@Override
	public void onTranscodingStarted() {
		// Entering the processing state updates the toolbar so title clicks are off and the left
		// option cancels the transcode.
		activeScreen = ACTIVE_SCREEN_PROCESS;
		updateToolbar();

		progressView.setProgressMessage(com.animationmaker.animationcreator.cartoon.creator.R.string.dialog_progress_importing_audio);
		progressView.show();
	}

	@Override
	public void onTranscodingProgress(int progress) {
		// Progress values from the transcoder are passed to the progress view unchanged.
		progressView.setProgress(progress);
	}
}
