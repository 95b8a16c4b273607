/*
 * Checks that stage settings reach the canvas and are saved. These cover onion skin, grid and
 * rulers toggled and tuned from the more menu and keys, the audio editor's mute and clip sources,
 * and the draw input type read from the app's shared preferences. Effects on the canvas are
 * measured by summing darkness from the renderer's buffers. Saved values are checked by reading
 * StagePreferences back.
 */
package com.raltaria.animator.videocreator;

import static com.raltaria.animator.videocreator.StageHarness.click;
import static com.raltaria.animator.videocreator.StageHarness.clickFrame;
import static com.raltaria.animator.videocreator.StageHarness.draw;
import static com.raltaria.animator.videocreator.StageHarness.idle;
import static com.raltaria.animator.videocreator.StageHarness.key;
import static com.raltaria.animator.videocreator.StageHarness.start;
import static com.raltaria.animator.videocreator.StageHarness.stroke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.canvas.CanvasRenderer;
import com.raltaria.animator.videocreator.prefs.StagePreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StageSettingsTest {

    @Before
    public void runTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** How much darker than the white background a canvas buffer is. */
    private static int shade(Bitmap image) {
        // Samples every second pixel in both directions and adds 255 minus its red channel, so
        // white adds 0 and black adds 255. A 10×10 buffer is sampled at 25 points.
        int shade = 0;
        for (int x = 0; x < image.getWidth(); x += 2) {
            for (int y = 0; y < image.getHeight(); y += 2) {
                shade += 255 - Color.red(image.getPixel(x, y));
            }
        }
        return shade;
    }

    /** Opens the more menu and clicks a row, or the row's toggle. */
    private static void moreMenu(StageActivity stage, int row, boolean toggle) {
        click(stage, R.id.actionMore);
        ListView list = (ListView) shadowOf(stage.getApplication()).getLatestPopupWindow().getContentView();
        // The toggle switches the feature on or off directly, while clicking the row itself is how
        // the tests open that feature's settings dialog.
        if (toggle) {
            list.getChildAt(row).findViewById(R.id.toggle).performClick();
        } else {
            list.performItemClick(list.getChildAt(row), row, row);
        }
        idle();
    }

    @Test
    public void onionGridAndRulersChangeTheCanvasAndAreKept() {
        StageActivity stage = start().get();
        CanvasRenderer renderer = stage.canvasView.renderer;
        stroke(stage.canvasView, 100, 300, 300, 300);
        clickFrame(stage, 1);
        // Frame 0 holds the stroke, so with frame 1 active the layer buffer shows frame 0 as onion
        // skin. This darkness is the reference value.
        int onion = shade(renderer.layerBitmap);

        // Row 2 is onion skin. Its toggle turns it off, which leaves frame 1's buffer blank.
        moreMenu(stage, 2, true);
        assertEquals(0, shade(renderer.layerBitmap));
        assertFalse(StagePreferences.isOnionEnabled(true));
        moreMenu(stage, 2, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Turning onion skin on at opacity 20 and applying with the left button must show less
        // than half the earlier darkness, and must save 0.2.
        dialog.findViewById(R.id.onionEnabled).performClick();
        ((SeekBar) dialog.findViewById(R.id.opacity)).setProgress(20);
        dialog.findViewById(R.id.leftOption).performClick();
        idle();
        int faint = shade(renderer.layerBitmap);
        assertTrue(faint > 0 && faint < onion / 2);
        assertTrue(StagePreferences.isOnionEnabled(false));
        assertEquals(0.2f, StagePreferences.getOnionSettings(false).opacity, 0.001f);
        // The O key toggles onion skin off again.
        key(stage, KeyEvent.KEYCODE_O);
        assertEquals(0, shade(renderer.layerBitmap));
        assertFalse(StagePreferences.isOnionEnabled(true));

        // Row 3 is the grid, which is drawn into the front buffer rather than the layer buffer.
        moreMenu(stage, 3, true);
        int grid = shade(renderer.frontBuffer);
        assertTrue(grid > 0 && StagePreferences.isGridEnabled(false));
        moreMenu(stage, 3, false);
        dialog = ShadowDialog.getLatestDialog();
        // One right-arrow step on the horizontal spacing control gives a spacing of 55. The grid
        // must then be lighter than before.
        dialog.findViewById(R.id.horLineSpacing)
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        dialog.findViewById(R.id.leftOption).performClick();
        idle();
        assertTrue(shade(renderer.frontBuffer) < grid);
        assertEquals(55, StagePreferences.getGridSettings(false).hSpacing);

        View ruler = stage.findViewById(R.id.actionRuler);
        View rulers = stage.findViewById(R.id.rulersFloatingMenu);
        click(stage, R.id.actionRuler);
        // Each ruler click flips both the button's activated state and the visibility of the
        // floating rulers menu.
        assertTrue(ruler.isActivated() && rulers.getVisibility() == View.VISIBLE);
        click(stage, R.id.actionRuler);
        assertFalse(ruler.isActivated() || rulers.getVisibility() == View.VISIBLE);
    }

    @Test
    public void audioEditorMutesAndAddsRecordedAndLibraryClips() {
        StageActivity stage = start().get();
        ShadowActivity shadow = shadowOf(stage);
        click(stage, R.id.actionAudio);
        assertTrue(stage.getSupportFragmentManager().findFragmentById(R.id.audioEditorFragment).isVisible());
        // The canvas stays in view above the editor.
        int top = stage.findViewById(R.id.audioEditorFragment).getTop();
        // draw renders the canvas view alone, and the pixel one row above the editor's top must
        // read 0.
        assertEquals(0, draw(stage.canvasView).getPixel(stage.canvasView.getWidth() / 2, top - 1));
        View audio = stage.findViewById(R.id.actionAudio);
        // A long click mutes the master track and marks the button as activated.
        audio.performLongClick();
        assertTrue(stage.multiTrack.isMasterMuted() && audio.isActivated());

        String beep = "stubs/store/samples/beep.wav";
        click(stage, R.id.addAudioButton);
        click(stage, R.id.recordAudioMenuButton);
        // Each source is started for a result. Feeding a path back under audio_sample_file adds a
        // clip to track 0, and the library's audio_sample_filename adds one to track 1.
        Intent record = shadow.getNextStartedActivity();
        assertEquals(AudioToolsActivity.class.getName(), record.getComponent().getClassName());
        shadow.receiveResult(record, Activity.RESULT_OK, new Intent().putExtra("audio_sample_file", beep));
        idle();
        click(stage, R.id.addAudioButton);
        click(stage, R.id.libraryAudioMenuButton);
        Intent library = shadow.getNextStartedActivity();
        assertEquals(AudioLibraryActivity.class.getName(), library.getComponent().getClassName());
        shadow.receiveResult(library, Activity.RESULT_OK, new Intent().putExtra("audio_sample_filename", beep));
        idle();
        assertEquals(1, stage.multiTrack.getTrack(0).clips.size());
        assertEquals(1, stage.multiTrack.getTrack(1).clips.size());

        click(stage, R.id.addAudioButton);
        click(stage, R.id.importAudioMenuButton);
        // Import starts the premium screen, and no other activity is started after it.
        assertEquals(ActivityPremiumFeatures.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadow.getNextStartedActivity());
    }

    @Test
    public void theSettingsDrawInputTypeReachesTheCanvas() {
        // "1", stylus only, as ActivitySettings stores it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("draw_input_type_key", "1").commit();
        StageActivity stage = start().get();
        stroke(stage.canvasView, 100, 300, 300, 300);
        // The harness's touch events are not stylus input, so with stylus-only input the stroke
        // leaves no ink.
        assertEquals(0, StageHarness.ink(stage));
    }
}
