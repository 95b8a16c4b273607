/*
 * Runs the editing screen for one animation project. onCreate checks the project id and files,
 * builds the managers, canvas, frame controller and timeline adapters, then starts
 * ProjectLoadTask. That task reads the project row and audio state off the main thread and reports
 * back in two steps, onProjectInfoLoaded and then onAudioLoaded. Frame-level edits restart a
 * cursor loader with an action bundle, and onLoadFinished reads that bundle to reposition the
 * timeline. The canvasLoaded and framesLoaded flags and a finished cursor together lead to
 * onProjectLoadComplete, which leaves the loading mode. StageMode and StageState decide which
 * controls are visible, and ProjectAutoSave collects delayed updates that onDestroy flushes.
 */
package com.raltaria.animator.videocreator;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Parcelable;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.design.widget.FloatingActionButton;
import android.support.transition.AutoTransition;
import android.support.transition.ChangeBounds;
import android.support.transition.Fade;
import android.support.transition.Slide;
import android.support.transition.Transition;
import android.support.transition.TransitionManager;
import android.support.transition.TransitionSet;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ListPopupWindow;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.raltaria.animator.videocreator.anim.VisibilityAnimationListener;
import com.raltaria.animator.videocreator.billing.PremiumFeature;
import com.raltaria.animator.videocreator.canvas.CanvasRenderer;
import com.raltaria.animator.videocreator.canvas.CanvasToolManager;
import com.raltaria.animator.videocreator.canvas.CanvasView;
import com.raltaria.animator.videocreator.canvas.control.FrameController;
import com.raltaria.animator.videocreator.canvas.settings.GridSettings;
import com.raltaria.animator.videocreator.canvas.control.PlaybackController;
import com.raltaria.animator.videocreator.canvas.history.HistoryCache;
import com.raltaria.animator.videocreator.canvas.history.HistoryManager;
import com.raltaria.animator.videocreator.canvas.tools.CanvasTool;
import com.raltaria.animator.videocreator.canvas.tools.EyedropperTool;
import com.raltaria.animator.videocreator.canvas.tools.ImageTool;
import com.raltaria.animator.videocreator.canvas.tools.RulerTool;
import com.raltaria.animator.videocreator.canvas.tools.SelectionTool;
import com.raltaria.animator.videocreator.canvas.tools.TextTool;
import com.raltaria.animator.videocreator.canvas.tools.TransformTool;
import com.raltaria.animator.videocreator.clipboard.Clipboard;
import com.raltaria.animator.videocreator.clipboard.ClipboardItem;
import com.raltaria.animator.videocreator.clipboard.FrameClipboardItem;
import com.raltaria.animator.videocreator.clipboard.ImageClipboardItem;
import com.raltaria.animator.videocreator.clipboard.TextClipboardItem;
import com.raltaria.animator.videocreator.widget.AlphaSlider;
import com.raltaria.animator.videocreator.widget.BrushButton;
import com.raltaria.animator.videocreator.dialog.InsertTextDialog;
import com.raltaria.animator.videocreator.prefs.StagePreferences;
import com.raltaria.animator.videocreator.project.FramesTask;
import com.raltaria.animator.videocreator.project.ProjectAutoSave;
import com.raltaria.animator.videocreator.provider.contract.FramesTable;
import com.raltaria.animator.videocreator.provider.contract.ProjectsTable;
import com.raltaria.animator.videocreator.storage.ProjectFiles;
import com.raltaria.animator.videocreator.storage.loader.FramesCursorLoader;
import com.raltaria.animator.videocreator.util.FileUtil;
import com.raltaria.animator.videocreator.util.MessageUtils;
import com.raltaria.animator.videocreator.util.TextUtil;
import com.raltaria.animator.videocreator.util.ViewUtil;
import com.raltaria.animator.videocreator.widget.FastScrollPositionView;
import com.raltaria.animator.videocreator.widget.FramePopupMenu;
import com.raltaria.animator.videocreator.widget.LayersButton;
import com.raltaria.animator.videocreator.widget.LayersQuickSelectController;
import com.raltaria.animator.videocreator.widget.PlaybackFpsView;
import com.raltaria.animator.videocreator.widget.PreviewTimeView;
import com.raltaria.animator.videocreator.widget.RulersFloatingMenu;
import com.raltaria.animator.videocreator.widget.SliderButton;
import com.raltaria.animator.videocreator.widget.StageToolsMenu;
import com.raltaria.animator.videocreator.widget.TransformFloatingMenu;
import com.raltaria.animator.videocreator.widget.adapter.AudioTimelineAdapter;
import com.raltaria.animator.videocreator.widget.adapter.FramesAdapter;
import com.raltaria.animator.videocreator.widget.adapter.LayersQuickAdapter;
import com.raltaria.animator.videocreator.widget.adapter.MoreMenuAdapter;
import com.raltaria.animator.videocreator.widget.menu.SimpleMenu;
import com.raltaria.animator.videocreator.widget.timeline.TimelineController;
import com.animationmaker.animationcreator.cartoon.creator.R;
import com.vblast.fclib.audio.MultiTrack;
import com.vblast.fclib.canvas.OnionSettings;
import com.vblast.fclib.io.FramesManager;
import com.vblast.fclib.layers.Layer;
import com.vblast.fclib.layers.LayersManager;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Editing screen for the project given by PARAM_PROJECT_ID. It drives the canvas, the frames and
 * audio timelines, the tool menus and the audio editor. New frame cursors arrive through
 * onLoadFinished.
 */
public class StageActivity extends BaseActivity
        implements
        LoaderManager.LoaderCallbacks<Cursor>,
        AudioEditorFragment.Listener,
        ColorPickerDialog.Listener,
        FramesViewerFragment.Listener,
        LayersFragment.LayersHost
{
    private static final String TAG = "StageActivity";

    /**
     * Intent extra carrying the project row id as a long; onCreate treats a missing extra, 0 or
     * any negative id as invalid and finishes at once.
     */
    public static final String PARAM_PROJECT_ID = "project_id";

    /**
     * Result of ProjectLoadTask when the project query returns a null or empty cursor; any
     * non-zero result makes onPostExecute call onProjectLoadFailed.
     */
    private static final int RESULT_ITEM_NOT_FOUND = -201;

    /**
     * Result of ProjectLoadTask when neither the stored active frame number nor frame 0 yields a
     * positive frame id.
     */
    private static final int RESULT_PROJECT_FRAME_CORRUPTED = -203;

    /**
     * Progress code published once ProjectInfo is filled; onProgressUpdate routes it to
     * onProjectInfoLoaded before any audio is loaded.
     */
    private static final int LOAD_UPDATE_UI_RESOURCES = 1;

    /**
     * Progress code published after the audio tracks are loaded and padded; onProgressUpdate
     * routes it to onAudioLoaded.
     */
    private static final int LOAD_BUILD_UI = 2;

    /**
     * This id is shared with ProjectAutoSave. onDestroy removes it.
     */
    private static final int MSG_AUDIO_MANAGER_UPDATE_ARRAY = 103;

    /**
     * What-code handled by LayersHandler to refresh the frames adapter's visible layers; property
     * changes post it with NOTIFY_LAYER_DELAY so a burst of changes ends in one refresh.
     */
    private static final int MSG_LAYERS_UPDATE_THUMBS = 101;

    /**
     * Delay in milliseconds for MSG_LAYERS_UPDATE_THUMBS; each property change removes the pending
     * message and reposts it, so the refresh runs 100 ms after the last change in a burst.
     */
    private static final long NOTIFY_LAYER_DELAY = 100;

    /**
     * "action" values put into loader args. onLoadFinished uses them to decide where the timeline
     * goes after the new cursor.
     */
    private static final int LOAD_ACTION_REPLACE = 1;

    /**
     * Sent by onFrameInserted after the frame controller reports an insert; onLoadFinished scrolls
     * the timeline to the last frame of the new cursor.
     */
    private static final int LOAD_ACTION_INSERT = 2;

    /**
     * Carries activePosition and insertPosition; sent when a FramesTask insert or paste at a
     * chosen position completes.
     */
    private static final int LOAD_ACTION_MOVE = 3;

    /**
     * Carries activePosition and deletePosition; sent when a FramesTask frame removal completes.
     */
    private static final int LOAD_ACTION_DELETE = 4;

    /**
     * Sent by refreshFrames after audio or mute changes, which change the expected frame count;
     * onLoadFinished clamps the active frame if the list became shorter.
     */
    private static final int LOAD_ACTION_INSERT_AND_DELETE = 5;

    /**
     * Makes onLoadFinished swap the cursor without a full notify and rebind only the items named
     * by the position and count extras.
     */
    private static final int LOAD_ACTION_REFRESH = 6;

    /**
     * Sent by reloadFrameAt with loader id 7, which onCreateLoader handles by also giving the
     * loader the position.
     */
    private static final int LOAD_ACTION_DELETE_LAYER = 7;

    private ImageButton audioButton;

    private LayersButton layersButton;

    private View topMenuView;

    private ImageButton previewToggleButton;

    /**
     * Shows the project cover over the canvas while loading; hideCoverImage removes it 150 ms
     * after both the canvas and the first frame are loaded.
     */
    ImageView coverImage;

    private ImageButton undoButton;

    private ImageButton redoButton;

    private ImageButton copyButton;

    private ImageButton pasteButton;

    private ImageButton rulerButton;

    private StageToolsMenu toolsMenu;

    private CanvasToolManager toolManager;

    private TransformFloatingMenu transformMenu;

    private RulersFloatingMenu rulersMenu;

    private TextView canvasInfoView;

    private ListPopupWindow moreMenu;

    private MoreMenuAdapter moreMenuAdapter;

    private RecyclerView layersQuickView;

    private LayersQuickAdapter layersQuickAdapter;

    private LayersQuickSelectController layersQuickController;

    private FloatingActionButton addAudioButton;

    /**
     * The record, library and import buttons of the add-audio menu; they stay INVISIBLE until
     * expandAddAudioMenu scales them in.
     */
    View recordAudioButton;

    View libraryAudioButton;

    View importAudioButton;

    /**
     * Project folder checked in onCreate; handed to the frame controller and used to find a layer
     * folder when a video import is moved in.
     */
    private File projectDir;

    /**
     * Running ProjectLoadTask; cancelled and cleared in onPause when finishing, and in onDestroy
     * otherwise.
     */
    private ProjectLoadTask loadTask;

    /**
     * Set in onAudioLoaded. Before that, addAudio stores its arguments in pendingAudioArgs instead
     * of opening the editor, scrub seeking is skipped and the add-audio button stays hidden in
     * audio mode.
     */
    boolean audioReady;

    /**
     * Main-thread handler built in onCreate; it runs the delayed thumbnail refresh and also posts
     * the final load-complete runnable from onLoadFinished.
     */
    private LayersHandler layersHandler;

    /**
     * Row count of the latest cursor given to onLoadFinished; used to clamp positions and to size
     * the scrub and fast-scroll counters.
     */
    private int frameCount;

    private AudioTimelineAdapter audioTimelineAdapter;

    /**
     * Frame item popup, created on the first click or long click that needs it and dismissed when
     * the configuration changes.
     */
    FramePopupMenu framesMenu;

    /**
     * Low-storage receiver registered in onStart and unregistered in onStop.
     */
    private BroadcastReceiver storageReceiver;

    /**
     * Reset in onStart, so the low-storage dialog appears at most once between a start and a stop.
     */
    private boolean storageWarningShown;

    /**
     * Null until showAudioEditor inflates its ViewStub; afterwards the fragment is hidden and
     * shown again rather than created anew.
     */
    private AudioEditorFragment audioEditorFragment;

    /**
     * Last started expand or collapse animation of the add-audio menu, cancelled before the next
     * one starts.
     */
    private AnimatorSet addAudioMenuAnimator;

    public CanvasView canvasView;

    TimelineController timeline;

    /**
     * Null until the first progress step of ProjectLoadTask; onPause, onKeyUp and onActivityResult
     * check it before use.
     */
    public ProjectInfo projectInfo;

    public LayersManager layersManager;

    FramesManager framesManager;

    public FrameController frameController;

    /**
     * Set to null in onDestroy after the activity's reference is released.
     */
    public MultiTrack multiTrack;

    public PlaybackController playbackController;

    public FramesAdapter framesAdapter;

    /**
     * Batches project updates: callers remove a what-code, resend it delayed and record it in
     * pendingUpdates, so onDestroy can flush whatever has not fired.
     */
    ProjectAutoSave autoSave;

    /**
     * Set by onCanvasReady; with framesLoaded it gates hiding the cover and the first cursor
     * reload.
     */
    private boolean canvasLoaded;

    /**
     * Set by the first onFrameLoaded that carries a positive frame id.
     */
    private boolean framesLoaded;

    /**
     * Set by the runnable posted from onLoadFinished once both flags above are true.
     */
    boolean projectLoaded;

    /**
     * True while the record, library and import buttons are out; the add-audio button, Back and
     * audio-mode state changes all collapse the menu when it is set.
     */
    private boolean addAudioMenuExpanded;

    /**
     * Audio picked before audio had loaded; replayed through addAudio by onProjectLoadComplete or
     * onAudioLoaded, whichever runs with both audio and the project ready.
     */
    Bundle pendingAudioArgs;

    /**
     * Saved state returned by the audio library screen for request 106 and passed into its next
     * launch intent.
     */
    private Parcelable audioLibraryState;

    private ConstraintLayout rootLayout;

    private FastScrollPositionView fastScrollView;

    private PlaybackFpsView playbackFpsView;

    private PreviewTimeView previewTimeView;

    /**
     * Starts at NA so the first setActiveStageMode(LOADING_PROJECT_MODE) in onCreate is not
     * rejected as a repeat of the current mode.
     */
    private StageMode stageMode = StageMode.NA;

    /**
     * Current overlay state; setActiveStageState returns early when asked for the same state
     * unless forced.
     */
    private StageState stageState = StageState.IDLE_STATE;

    /**
     * Read by importAudioFile and onRewardedAdClosed to allow the audio chooser; reset to false
     * when request 105 returns.
     */
    private boolean importAudioRewarded = false;

    /**
     * Moved by the rewarded-ad callbacks; importAudioFile shows its dialog only while it is
     * AD_LOADED.
     */
    private AdState adState = AdState.AD_NOT_AVAILABLE;

    /**
     * Receives canvas readiness during loading, input locking, history, viewport changes and
     * errors.
     */
    private CanvasView.Listener canvasListener = new CanvasView.Listener()
    {
        @Override
        public final void onCanvasReady()
        {
            // One half of the load handshake; onFrameLoaded sets the other half. Whichever arrives
            // second hides the cover and, if the project is already marked loaded, finishes
            // loading; otherwise it reloads the cursor at the stored active frame so
            // onLoadFinished can complete the load.
            canvasLoaded = true;
            if(framesLoaded)
            {
                hideCoverImage();
                if(projectLoaded)
                {
                    onProjectLoadComplete();
                    return;
                }
                reloadFramesAt(projectInfo.activeFrameNumber);
            }
        }

        @Override
        public final void onInputLockChanged(boolean locked)
        {
            // While the canvas locks input, both timeline lists freeze their layout, the scrubber,
            // tools, rulers and transform menus are disabled and the quick layer selector is
            // turned off; an unlock reverses each of these.
            TimelineController timelineController = timeline;
            timelineController.framesList.setLayoutFrozen(locked);
            timelineController.audioList.setLayoutFrozen(locked);
            timelineController.scrubber.setEnabled(!locked);

            toolsMenu.setEnabled(!locked);
            rulersMenu.setEnabled(!locked);
            transformMenu.setEnabled(!locked);

            layersQuickController.enabled = !locked;
        }

        @Override
        public final void onHistoryChanged(
                boolean historyChanged,
                boolean canUndo,
                boolean canRedo)
        {
            // The historyChanged flag is ignored; only the enabled states of undo and redo follow
            // the history.
            ViewUtil.setEnabled(undoButton, canUndo);
            ViewUtil.setEnabled(redoButton, canRedo);
        }

        @Override
        public final void onViewportChanged(int zoom, int x, int y)
        {
            // In audio mode a viewport change enables the audio editor's reset-canvas button, or
            // does nothing if the editor does not exist yet; in other modes the zoom and offset
            // are shown briefly, e.g. "150% x:10 y:-4".
            if(StageMode.AUDIO_MODE == stageMode)
            {
                if(null != audioEditorFragment)
                {
                    ViewUtil.setEnabled(audioEditorFragment.resetCanvasButton, true);
                    return;
                }
            }
            else
            {
                showCanvasInfo(zoom + "% x:" + x + " y:" + y);
            }
        }

        @Override
        public final void onCanvasError(int error)
        {
            // Codes -75 and -76 map to the layer-locked and layer-invisible toasts; any other code
            // is shown raw, e.g. "Error -3".
            if(-75 == error)
            {
                MessageUtils.showToast(R.string.toast_error_layer_locked);
                return;
            }
            if(-76 == error)
            {
                MessageUtils.showToast(R.string.toast_error_layer_invisible);
                return;
            }
            MessageUtils.showToast("Error " + error);
        }
    };

    /**
     * Added in onResume and removed in onPause once a project is loaded; keeps the ruler button
     * and floating menus in step with the active tool and schedules the tool-state save.
     */
    private CanvasToolManager.ToolListener toolListener = new CanvasToolManager.ToolListener()
    {
        @Override
        public final void onToolActivated(CanvasTool tool)
        {
            // Tool ids match the casts below: 8 is used as an ImageTool, 9 as a RulerTool and 10
            // as a TextTool. The image tool shows the transform menu; the ruler tool shows the
            // rulers menu only while rulers are on and keeps the ruler button enabled; the text
            // tool registers the text listener and falls into the default, which hides both menus
            // and disables the ruler button.
            int toolId = tool.toolId;
            boolean rulerButtonEnabled = true;
            boolean showRulersMenu;
            boolean showTransformMenu;
            switch(toolId)
            {
                case 8:
                {
                    ((ImageTool)tool).listener = imageListener;
                    showTransformMenu = true;
                    showRulersMenu = false;
                    rulerButtonEnabled = false;
                    break;
                }

                case 9:
                {
                    RulerTool rulerTool = (RulerTool)tool;
                    showRulersMenu = rulerTool.rulersEnabled;
                    rulerTool.setRulerListener(rulerListener);
                    showTransformMenu = false;
                    break;
                }

                case 10:
                {
                    TextTool textTool = (TextTool)tool;
                    textTool.listeners.add(textListener);
                }
                // falls through

                default:
                {
                    showTransformMenu = false;
                    showRulersMenu = false;
                    rulerButtonEnabled = false;
                    break;
                }
            }

            ViewUtil.setEnabled(rulerButton, rulerButtonEnabled);
            // animateVisibility returns without work when the view already targets the requested
            // visibility, so repeated activations do not restart the fades.
            if(showRulersMenu)
            {
                animateVisibility(rulersMenu, View.VISIBLE, R.anim.fade_in);
            }
            else
            {
                animateVisibility(rulersMenu, View.INVISIBLE, R.anim.fade_out);
            }

            if(showTransformMenu)
            {
                animateVisibility(transformMenu, View.VISIBLE, R.anim.fade_in);
                return;
            }
            animateVisibility(transformMenu, View.INVISIBLE, R.anim.fade_out);
        }

        @Override
        public final void onToolModified(CanvasTool tool)
        {
            // Debounces the tool-state save: each modification drops pending what-code 101 and
            // reposts it 500 ms later, so it fires only after 500 ms without changes; recording it
            // in pendingUpdates lets onDestroy flush it if the activity ends first.
            ProjectAutoSave save = autoSave;
            save.removeMessages(101);
            save.sendEmptyMessageDelayed(101, 500L);
            save.pendingUpdates.add(101);
        }
    };

    /**
     * Shows ruler position, rotation and size in the canvas info label; the handle callbacks have
     * no effect here.
     */
    private RulerTool.RulerListener rulerListener = new RulerTool.RulerListener()
    {
        @Override
        public final void onRulerMoved(int x, int y)
        {
            // Locale.ENGLISH fixes the digits and decimal point whatever the device locale, e.g.
            // "x:120 y:48" or "a:12.50°" with two decimals.
            showCanvasInfo(String.format(Locale.ENGLISH, "x:%1$d y:%2$d", Integer.valueOf(x), Integer.valueOf(y)));
        }

        @Override
        public final void onRulerRotated(float angle)
        {
            showCanvasInfo(String.format(Locale.ENGLISH, "a:%1$.2f\u00b0", Float.valueOf(angle)));
        }

        @Override
        public final void onRulerTransformed(int width, int height, float angle)
        {
            showCanvasInfo(String.format(Locale.ENGLISH, "w:%1$d h:%2$d a:%3$.2f\u00b0", Integer.valueOf(width),
                    Integer.valueOf(height), Float.valueOf(angle)));
        }

        @Override
        public final void onHandlePressed(int handle)
        {
        }

        @Override
        public final void onHandleMoved(int handle, float value)
        {
        }

        @Override
        public final void onHandleReleased(int handle)
        {
        }

        @Override
        public final void onHandleRotated(int handle, float value)
        {
        }

        @Override
        public final void onHandleScaled(int handle, float value)
        {
        }
    };

    /**
     * Registered on the text tool each time it becomes active; opens the insert and edit dialogs
     * and mirrors text moves, sizes and rotations in the info label.
     */
    private TextTool.Listener textListener = new TextTool.Listener()
    {
        @Override
        public final void onInsertTextRequested(final int x, final int y)
        {
            new InsertTextDialog(StageActivity.this,
                    R.string.dialog_action_insert, "",
                    new InsertTextDialog.TextEntryListener()
                    {
                        @Override
                        public final void onTextEntered(String text)
                        {
                            // The active tool is read again when the dialog returns, because the
                            // user may have switched tools meanwhile; text is inserted only if a
                            // TextTool is still active and the text is not empty, otherwise a
                            // toast is shown.
                            CanvasTool tool = toolManager.activeTool;
                            if(tool instanceof TextTool && !TextUtil.isEmpty(text))
                            {
                                TextTool textTool = (TextTool)tool;
                                float centerX = x;
                                float centerY = y;
                                // A tool without text gets an identity transform translated so the
                                // box centre lands on the tapped point, e.g. a tap at (300, 200)
                                // with bounds centred on (50, 20) moves by (250, 180). A tool that
                                // already holds text keeps its placement and only changes its
                                // string.
                                if(!textTool.hasText)
                                {
                                    textTool.cancelPendingEdit();
                                    textTool.resetTransform();
                                    textTool.transform.setMatrix(new Matrix());
                                    textTool.transform.translate(centerX - textTool.transform.getBounds().centerX(),
                                            centerY - textTool.transform.getBounds().centerY());
                                    textTool.layout.bounds.set(0.0F, 0.0F, 0.0F, 0.0F);
                                }
                                textTool.hasText = true;
                                textTool.isDirty = false;
                                textTool.setText(text);
                                textTool.refresh();
                                return;
                            }
                            Toast.makeText(StageActivity.this, R.string.toast_error_insert_empty_text,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
        }

        @Override
        public final void onEditTextRequested(String currentText)
        {
            new InsertTextDialog(StageActivity.this,
                    R.string.dialog_action_update, currentText,
                    new InsertTextDialog.TextEntryListener()
                    {
                        @Override
                        public final void onTextEntered(String newText)
                        {
                            // Same recheck as for insertion: only a still-active TextTool and a
                            // non-empty string replace the text, keeping its placement.
                            CanvasTool tool = toolManager.activeTool;
                            if(tool instanceof TextTool && !TextUtil.isEmpty(newText))
                            {
                                ((TextTool)tool).setText(newText);
                                return;
                            }
                            Toast.makeText(StageActivity.this, R.string.toast_error_insert_empty_text,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
        }

        @Override
        public final void onTextToolShown()
        {
            toolsMenu.closeSubMenus();
            animateVisibility(transformMenu, View.VISIBLE, R.anim.fade_in);
        }

        @Override
        public final void onTextToolHidden()
        {
            animateVisibility(transformMenu, View.INVISIBLE, R.anim.fade_out);
        }

        @Override
        public final void onTextMoved(int x, int y)
        {
            showCanvasInfo("x:" + x + " y:" + y);
        }

        @Override
        public final void onTextResized(int width, int height)
        {
            showCanvasInfo("w:" + width + " h:" + height);
        }

        @Override
        public final void onTextRotated(float angle)
        {
            showCanvasInfo(angle + "\u00b0");
        }
    };

    /**
     * Attached to the image tool in onToolActivated; reports move, resize and rotate values in the
     * info label, e.g. "w:640 h:480".
     */
    private ImageTool.Listener imageListener = new ImageTool.Listener()
    {
        @Override
        public final void onImageMoved(int x, int y)
        {
            showCanvasInfo("x:" + x + " y:" + y);
        }

        @Override
        public final void onImageResized(int width, int height)
        {
            showCanvasInfo("w:" + width + " h:" + height);
        }

        @Override
        public final void onImageRotated(float angle)
        {
            showCanvasInfo(angle + "\u00b0");
        }
    };

    /**
     * Callbacks from FrameController for frame saves, preview fps, frame loading and finished
     * inserts.
     */
    private FrameController.Listener frameListener = new FrameController.Listener()
    {
        @Override
        public final void onFrameLayerSaved(int frameNumber, long frameId)
        {
            // Saving a frame of type 1 restarts the cursor through reloadFrameAt; any other frame
            // only drops its thumbnail from the image loader's memory cache and rebinds that one
            // item.
            if(1 == framesAdapter.getFrameType(frameNumber))
            {
                reloadFrameAt(frameNumber);
                return;
            }
            FramesAdapter adapter = framesAdapter;
            // Drop the cached thumbnail so the saved frame gets redrawn.
            MemoryCacheUtils.removeFromCache("file://local?frameId=" + frameId, ImageLoader.getInstance().getMemoryCache());
            adapter.notifyItemChanged(frameNumber);
        }

        @Override
        public final void onFramesFps(int fps)
        {
            playbackFpsView.setCurrentFps(fps);
        }

        @Override
        public final void onPreviewStopped()
        {
            previewToggleButton.setImageResource(R.drawable.ic_stage_play);
            setActiveStageState(StageState.IDLE_STATE, false);
        }

        @Override
        public final void onFrameLoaded(long frameId, int frameNumber)
        {
            if(!isActivityValid())
            {
                Log.w(TAG, "onFrameLoaded() -> The activity is no longer valid!");
                return;
            }

            // Frame ids of 0 or less are ignored and never count towards the load handshake.
            if(0L >= frameId)
            {
                return;
            }

            // Only the first positive frame load flips framesLoaded; later loads skip the
            // handshake, which then mirrors onCanvasReady.
            if(!framesLoaded)
            {
                framesLoaded = true;
                if(canvasLoaded)
                {
                    hideCoverImage();
                    if(projectLoaded)
                    {
                        onProjectLoadComplete();
                        return;
                    }
                    reloadFramesAt(projectInfo.activeFrameNumber);
                }
            }
        }

        @Override
        public final void onInsertFrameComplete(int frameNumber)
        {
            if(!isActivityValid())
            {
                Log.w(TAG, "insertFrameComplete() -> The activity is no longer valid!");
                return;
            }
            // A finished insert restarts the loader with LOAD_ACTION_INSERT, which scrolls to the
            // last frame of the new cursor.
            onFrameInserted();
        }
    };

    /**
     * Switches the preview button icon and the stage state as playback starts and stops; the fps
     * views are touched only in draw mode.
     */
    private PlaybackController.Listener playbackListener = new PlaybackController.Listener()
    {
        @Override
        public final void onPlaybackStarted()
        {
            if(StageMode.DRAW_MODE == stageMode)
            {
                previewToggleButton.setImageResource(R.drawable.ic_stage_stop);
                // Target and current fps both start at the project fps, so the counter begins
                // level, e.g. 12 of 12.
                playbackFpsView.setTargetFps(projectInfo.fps);
                playbackFpsView.setCurrentFps(projectInfo.fps);
            }
            // The state change also runs in audio mode, where setActiveStageState hides the frames
            // list and the add-audio button instead.
            setActiveStageState(StageState.PLAYBACK_PREVIEW_STATE, false);
        }

        @Override
        public final void onPlaybackFps(int fps)
        {
            if(StageMode.DRAW_MODE == stageMode)
            {
                playbackFpsView.setCurrentFps(fps);
            }
        }

        @Override
        public final void onPlaybackStopped()
        {
            if(StageMode.DRAW_MODE == stageMode)
            {
                previewToggleButton.setImageResource(R.drawable.ic_stage_play);
            }
            setActiveStageState(StageState.IDLE_STATE, false);
        }
    };

    /**
     * Handles taps on timeline items and the add-frame item; each handler returns early while the
     * canvas is busy.
     */
    private FramesAdapter.Listener framesListener = new FramesAdapter.Listener()
    {
        @Override
        public final void onAddFrameClick()
        {
            if(canvasView.isBusy())
            {
                return;
            }

            FrameController controller = frameController;
            // Frames around the adapter's last position, itemCount - 1, are preloaded before the
            // behaviour preference picks how to add a frame.
            int itemCount = framesAdapter.getItemCount();
            boolean handled = true;
            controller.preloadFrames(itemCount - 1, framesAdapter.cursor, false);
            // The add-frame preference chooses the action: 1 sends a NewFrameRequest, 2 pastes the
            // clipboard frame or image when one is present, and any other value, 0 included, calls
            // insertFrameAtEnd. A long click on the add item opens the dialog that sets it.
            switch(StagePreferences.getAddFrameBehavior())
            {
                case 1:
                {
                    FrameController.NewFrameRequest request = new FrameController.NewFrameRequest();
                    request.position = -1;
                    frameController.workHandler.sendRequest(request);
                    return;
                }

                case 2:
                {
                    // Frame and image items both become a PasteFrameRequest at position -1 with
                    // the item's data; any other item type falls back to insertFrameAtEnd. The
                    // item is released after the request in every branch.
                    if(Clipboard.hasContent(ClipboardItem.TYPE_IMAGE | ClipboardItem.TYPE_FRAME))
                    {
                        ClipboardItem item = Clipboard.getItem();
                        FrameController target = frameController;
                        if(item instanceof FrameClipboardItem)
                        {
                            FrameController.PasteFrameRequest request = new FrameController.PasteFrameRequest();
                            request.position = -1;
                            request.data = item.getData();
                            target.workHandler.sendRequest(request);
                        }
                        else if(item instanceof ImageClipboardItem)
                        {
                            FrameController.PasteFrameRequest request = new FrameController.PasteFrameRequest();
                            request.position = -1;
                            request.data = item.getData();
                            target.workHandler.sendRequest(request);
                        }
                        else
                        {
                            Log.w("CanvasHelper", "insertFrameToEndPaste() -> Clipboard type not supported!");
                            handled = false;
                        }

                        if(!handled)
                        {
                            frameController.insertFrameAtEnd();
                        }
                        item.release();
                        return;
                    }
                    frameController.insertFrameAtEnd();
                    return;
                }

                default:
                {
                    frameController.insertFrameAtEnd();
                    return;
                }
            }
        }

        @Override
        public final boolean onAddFrameLongClick()
        {
            if(canvasView.isBusy())
            {
                return true;
            }
            showAddFrameBehaviorDialog();
            return true;
        }

        @Override
        public final void onFrameClick(View view, int position, long frameId)
        {
            if(canvasView.isBusy())
            {
                return;
            }

            // Tapping the already active frame saves it and opens the frame menu for it; tapping
            // another frame scrolls the timeline to it and loads it with neighbour preloading.
            if(frameController.frameState.getActiveFrameId() == frameId)
            {
                frameController.saveFrame();
                if(null == framesMenu)
                {
                    framesMenu = new FramePopupMenu(StageActivity.this);
                }

                // The arguments carry frame id, position and type; onPrepareMenu reads the type
                // and the item handlers read id and position.
                Bundle args = new Bundle();
                args.putLong("frameId", frameController.frameState.getActiveFrameId());
                args.putInt("position", frameController.activeFrameNumber);
                args.putInt("frameType", framesAdapter.getFrameType(frameController.activeFrameNumber));
                framesMenu.show(view, framePopupCallback, args);
                return;
            }

            timeline.scrollToFrame(position);
            setActiveFrame(frameId, position, true);
        }

        @Override
        public final boolean onFrameLongClick(View view, int position, long frameId)
        {
            if(canvasView.isBusy())
            {
                return true;
            }

            // The active frame is saved before the menu opens, as in the tap handler, so copy,
            // paste and remove act on stored data.
            frameController.saveFrame();
            if(null == framesMenu)
            {
                framesMenu = new FramePopupMenu(StageActivity.this);
            }

            Bundle args = new Bundle();
            args.putLong("frameId", frameId);
            args.putInt("position", position);
            args.putInt("frameType", framesAdapter.getFrameType(position));
            framesMenu.show(view, framePopupCallback, args);
            return true;
        }
    };

    private AudioTimelineAdapter.Listener audioTimelineListener = new AudioTimelineAdapter.Listener()
    {
        @Override
        public final void onAudioTimelineClick()
        {
            showAudioEditor();
        }
    };

    /**
     * Reacts to timeline scrolls: normal scrolls scrub frames and audio, fast scrolls show a
     * position counter and load the frame only when they stop.
     */
    private TimelineController.Listener timelineListener = new TimelineController.Listener()
    {
        @Override
        public final void onScrollStarted(TimelineController.ScrollType scrollType)
        {
            ProjectInfo info = projectInfo;
            if(TimelineController.ScrollType.TIMELINE_SCROLL_TYPE_NORMAL == scrollType)
            {
                // Scrubbing mode is turned on and audio resources are taken only when master audio
                // is not muted; onScrollEnded releases them.
                frameController.setScrubbing(true);
                if(!multiTrack.isMasterMuted())
                {
                    multiTrack.acquireAudioResources();
                }

                // The scrub counter is sized from the frame count: digitCount is its number of
                // digits, so 120 frames give 3, and the time and frame labels start from that
                // count.
                PreviewTimeView view = previewTimeView;
                int count = frameCount;
                view.fps = info.fps;
                view.digitCount = ("" + count).length();
                view.timeText.setText(view.formatTime(count));
                view.framesText.setText(view.formatFrames(count));
                setActiveStageState(StageState.SCRUBBING_STATE, false);
                return;
            }

            if(TimelineController.ScrollType.TIMELINE_SCROLL_TYPE_FAST == scrollType)
            {
                // The fast-scroll counter shows the total padded to the same digit count, so the
                // position text keeps a fixed width while it changes.
                FastScrollPositionView view = fastScrollView;
                int count = frameCount;
                view.fps = info.fps;
                view.digitCount = ("" + count).length();
                view.totalText.setText("/" + FastScrollPositionView.padNumber(count, view.digitCount));
                view.setNumber(view.positionText, count);
                setActiveStageState(StageState.FAST_SCROLL_STATE, false);
            }
        }

        @Override
        public final void onScrollEnded(TimelineController.ScrollType scrollType)
        {
            if(TimelineController.ScrollType.TIMELINE_SCROLL_TYPE_NORMAL == scrollType)
            {
                multiTrack.releaseAudioResources();
                // After a normal scroll the frames around the centred position are preloaded and
                // scrubbing ends; the frames themselves were already loaded while scrolling.
                frameController.preloadFrames(timeline.layoutManager.centerPosition, framesAdapter.cursor, false);
                frameController.setScrubbing(false);
            }
            else if(TimelineController.ScrollType.TIMELINE_SCROLL_TYPE_FAST == scrollType)
            {
                // A fast scroll loads nothing while moving, so the centred frame is loaded and
                // preloaded when it stops.
                int position = timeline.layoutManager.centerPosition;
                setActiveFrame(framesAdapter.getItemId(position), position, true);
            }

            setActiveStageState(StageState.IDLE_STATE, false);
        }

        @Override
        public final void onScrollOffset(
                TimelineController.ScrollType scrollType,
                long playbackOffsetUs)
        {
            // Audio follows the scrub offset only once audio has loaded and master audio is not
            // muted; fast scrolls never seek.
            if(TimelineController.ScrollType.TIMELINE_SCROLL_TYPE_NORMAL == scrollType
                    && audioReady && !multiTrack.isMasterMuted())
            {
                multiTrack.seek(playbackOffsetUs, true);
            }
        }

        @Override
        public final void onPositionChanged(
                TimelineController.ScrollType scrollType,
                int position)
        {
            // With no scroll type the position is settled, so the frame becomes active with
            // preloading; normal scrolls load each passed frame without preloading and update the
            // counter; fast scrolls only update the counter. Counters are one-based, so position 0
            // shows as frame 1.
            if(TimelineController.ScrollType.TIMELINE_SCROLL_TYPE_NONE == scrollType)
            {
                setActiveFrame(framesAdapter.getItemId(position), position, true);
                return;
            }

            if(TimelineController.ScrollType.TIMELINE_SCROLL_TYPE_NORMAL == scrollType)
            {
                previewTimeView.setCurrentFrame(position + 1);
                frameController.loadFrame(framesAdapter.getItemId(position), position);
                return;
            }

            if(TimelineController.ScrollType.TIMELINE_SCROLL_TYPE_FAST == scrollType)
            {
                fastScrollView.setCurrentFrame(position + 1);
            }
        }
    };

    /**
     * Keeps thumbnails, the layers button and auto-save in step with layer changes.
     */
    private LayersManager.OnLayersManagerListener layersManagerListener = new LayersManager.OnLayersManagerListener()
    {
        @Override
        public final void onPostLayerChanges(LayersManager manager, int changeFlags)
        {
            // Flags are bit masks: any of the low four bits refreshes the visible layers at once
            // and cancels a pending delayed refresh; 0x10 commits the active tool and shows the
            // active layer one-based, e.g. index 2 as 3; auto-save is told unless 0x20 is set.
            // Flags 0x12 run all three.
            if((changeFlags & 0xf) > 0)
            {
                layersHandler.removeMessages(MSG_LAYERS_UPDATE_THUMBS);
                framesAdapter.setVisibleLayers(manager.getVisibleLayers());
            }

            if((changeFlags & 0x10) > 0)
            {
                canvasView.getToolManager().commitActiveTool();
                layersButton.setActiveLayerNumber(manager.getActiveLayerNumber() + 1);
            }

            if((changeFlags & 0x20) == 0)
            {
                autoSave.onLayersChanged();
            }
        }

        @Override
        public final void onLayerPropertyChanged(LayersManager manager, int layerId, int property)
        {
            // Properties 1 and 2 refresh thumbnails through the delayed handler message; every
            // property change is passed to auto-save.
            if(2 == property || 1 == property)
            {
                layersHandler.removeMessages(MSG_LAYERS_UPDATE_THUMBS);
                layersHandler.sendEmptyMessageDelayed(MSG_LAYERS_UPDATE_THUMBS, NOTIFY_LAYER_DELAY);
            }
            autoSave.onLayersChanged();
        }

        @Override
        public final void onPreLayerChanges(LayersManager manager)
        {
        }
    };

    private Clipboard.Listener clipboardListener = new Clipboard.Listener()
    {
        @Override
        public final void onClipboardChanged()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The paste button is updated through runOnUiThread and enabled when the
                    // clipboard holds an image or text item, the two types the paste action
                    // handles.
                    ViewUtil.setEnabled(pasteButton, Clipboard.hasContent(ClipboardItem.TYPE_IMAGE | ClipboardItem.TYPE_TEXT));
                }
            });
        }
    };

    /**
     * Handles every button on the stage; each click is ignored while the canvas is busy.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public final void onClick(View view)
        {
            if(canvasView.isBusy())
            {
                return;
            }

            int id = view.getId();
            int copyError = 0;
            switch(id)
            {
                case R.id.actionAudio:
                {
                    showAudioEditor();
                    return;
                }

                case R.id.actionBack:
                {
                    finish();
                    return;
                }

                case R.id.actionCopy:
                {
                    Bundle bundle = new Bundle();
                    // copy fills the bundle; a non-null item goes onto the clipboard, while null
                    // means failure, whose error code is read from the bundle before the failure
                    // toast.
                    ClipboardItem item = canvasView.copy(bundle);
                    if(item != null)
                    {
                        Clipboard.setItem(item);
                    }
                    else
                    {
                        copyError = bundle.getInt("error");
                        Toast.makeText(getBaseContext(), R.string.toast_error_copy_failed, Toast.LENGTH_LONG).show();
                    }
                    Bundle extra = new Bundle();
                    extra.putString("error", "" + copyError);
                    extra.putString("content", bundle.getString("copy_from"));
                    return;
                }

                case R.id.actionLayers:
                {
                    showLayersFragment();
                    return;
                }

                case R.id.actionMore:
                {
                    // The active frame is saved and the grid and onion toggles are refreshed from
                    // projectInfo each time the more menu opens.
                    frameController.saveFrame();
                    MoreMenuAdapter adapter = moreMenuAdapter;
                    adapter.gridEnabled = projectInfo.gridEnabled;
                    adapter.notifyDataSetChanged();
                    adapter.onionEnabled = projectInfo.onionEnabled;
                    adapter.notifyDataSetChanged();
                    moreMenu.show();
                    return;
                }

                case R.id.actionPaste:
                {
                    ClipboardItem item = Clipboard.getItem();
                    int error;
                    if(item != null)
                    {
                        CanvasView canvas = canvasView;
                        // Images go through tool 8, the ImageTool, only when the bitmap is present
                        // and the renderer is ready; text items restyle tool 10, the TextTool, and
                        // replace its contents with the stored matrix, bounds and pivot; any other
                        // item type is error -227.
                        if(item instanceof ImageClipboardItem)
                        {
                            ImageClipboardItem imageItem = (ImageClipboardItem)item;
                            ImageTool.ImageData imageData = new ImageTool.ImageData(imageItem.getBitmap(),
                                    imageItem.getMatrix(), imageItem.getSourceRect(), imageItem.getDestRect());
                            boolean keepAspect = imageItem.keepAspect();
                            int inserted;
                            // inserted stays 0 when the bitmap is null or the renderer is not
                            // ready; both cases become error -218 and the paste-failed toast.
                            if(imageData.bitmap != null)
                            {
                                if(canvas.renderer.ready)
                                {
                                    ((ImageTool)canvas.toolManager.selectTool(8)).insertImage(imageData, null, keepAspect);
                                    inserted = 1;
                                }
                                else
                                {
                                    Log.w("CanvasView", "insertImage() -> Canvas not ready!");
                                    inserted = 0;
                                }
                            }
                            else
                            {
                                Log.w("CanvasView", "insertImage() -> Invalid params!");
                                inserted = 0;
                            }

                            if(inserted == 0)
                            {
                                error = -218;
                            }
                            else
                            {
                                error = 0;
                            }
                        }
                        else if(!(item instanceof TextClipboardItem))
                        {
                            error = -227;
                        }
                        else
                        {
                            TextClipboardItem textItem = (TextClipboardItem)item;
                            TextTool textTool = (TextTool)canvas.toolManager.selectTool(10);
                            if(textTool == null)
                            {
                                error = -218;
                            }
                            else
                            {
                                textItem.applyStyle(textTool);
                                String text = textItem.getText();
                                Matrix matrix = textItem.getMatrix();
                                RectF bounds = textItem.getBounds();
                                PointF pivot = textItem.getPivot();
                                // Text the tool already holds is cleared and the renderer
                                // invalidated before the pasted transform, bounds and pivot are
                                // applied.
                                if(textTool.hasText)
                                {
                                    textTool.hasText = false;
                                    textTool.renderer.invalidate(null, true);
                                }
                                textTool.isDirty = false;
                                textTool.cancelPendingEdit();
                                textTool.resetTransform();
                                textTool.transform.setMatrix(matrix);
                                textTool.transform.setBounds(bounds);
                                textTool.layout.setBounds(bounds, true, true);
                                // A null pivot leaves the pivot the transform had after
                                // resetTransform.
                                if(pivot != null)
                                {
                                    textTool.transform.setPivot(pivot.x, pivot.y);
                                }
                                textTool.hasText = true;
                                textTool.setText(text);
                                textTool.refresh();
                                error = 0;
                            }
                        }

                        // -227 shows a short "Can't paste here!" toast, -218 the paste-failed
                        // toast, and 0 saves the frame; once an item was obtained it is released
                        // in every case.
                        if(-227 == error)
                        {
                            Toast.makeText(getBaseContext(), "Can't paste here!", Toast.LENGTH_SHORT).show();
                        }
                        else if(-218 == error)
                        {
                            Toast.makeText(getBaseContext(), R.string.toast_error_paste_failed, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            frameController.saveFrame();
                        }
                        item.release();
                    }
                    else
                    {
                        // -228 means the clipboard was empty, so there is nothing to release.
                        error = -228;
                        Toast.makeText(getBaseContext(), R.string.toast_error_clipboard_empty, Toast.LENGTH_LONG).show();
                    }
                    new Bundle().putString("error", "" + error);
                    return;
                }

                case R.id.actionRedo:
                {
                    CanvasView canvas = canvasView;
                    // Undo and redo are refused while a tool is busy, with only a log line; the
                    // buttons themselves are enabled through onHistoryChanged.
                    if(canvas.toolManager.isToolBusy())
                    {
                        Log.w("CanvasView", "Failed to redo! Can't redo while a tool is busy!");
                    }
                    else
                    {
                        canvas.history.redo();
                    }
                    return;
                }

                case R.id.actionRuler:
                {
                    // Rulers are toggled on the tool fetched with getTool; the button's activated
                    // state and the floating menu follow the new setting.
                    RulerTool rulerTool = (RulerTool)toolManager.getTool(9);
                    if(rulerTool.rulersEnabled)
                    {
                        rulerTool.setRulersEnabled(false);
                        rulerButton.setActivated(false);
                        animateVisibility(rulersMenu, View.INVISIBLE,
                                R.anim.fade_out);
                    }
                    else
                    {
                        rulerTool.setRulersEnabled(true);
                        rulerButton.setActivated(true);
                        animateVisibility(rulersMenu, View.VISIBLE,
                                R.anim.fade_in);
                    }
                    return;
                }

                case R.id.actionUndo:
                {
                    CanvasView canvas = canvasView;
                    if(canvas.toolManager.isToolBusy())
                    {
                        Log.w("CanvasView", "Failed to undo! Can't undo while a tool is busy!");
                    }
                    else
                    {
                        canvas.history.undo();
                    }
                    return;
                }

                case R.id.addAudioButton:
                {
                    // The add-audio button toggles the small menu of record, library and import
                    // buttons.
                    if(addAudioMenuExpanded)
                    {
                        collapseAddAudioMenu(true);
                        return;
                    }
                    expandAddAudioMenu();
                    return;
                }

                case R.id.canvasInfo:
                {
                    // Tapping the info label resets the canvas viewport.
                    canvasView.renderer.resetViewport();
                    return;
                }

                case R.id.importAudioMenuButton:
                {
                    // The menu collapses before each audio source opens: record goes to request
                    // 103, library to 106, and import through importAudioFile to 104.
                    collapseAddAudioMenu(true);
                    importAudioFile();
                    break;
                }

                case R.id.libraryAudioMenuButton:
                {
                    collapseAddAudioMenu(true);
                    Intent intent = AudioLibraryActivity.createIntent(StageActivity.this, audioLibraryState);
                    startActivityForResult(intent, 106);
                    return;
                }

                case R.id.previewToggle:
                {
                    togglePlayback(false);
                    return;
                }

                case R.id.recordAudioMenuButton:
                {
                    collapseAddAudioMenu(true);
                    Intent intent = AudioToolsActivity.createImportIntent(StageActivity.this);
                    startActivityForResult(intent, 103);
                    return;
                }

                default:
                {
                    break;
                }
            }
        }
    };

    /**
     * Only the audio button handles long clicks; any other view returns false for default
     * handling.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener()
    {
        @Override
        public final boolean onLongClick(View view)
        {
            if(view.getId() != R.id.actionAudio)
            {
                return false;
            }

            // A long press toggles master mute and marks the button activated while muted. The
            // timeline is animated into the matching constraint template when the audio editor is
            // missing or hidden; when the editor exists its mute button and track list are updated
            // too.
            multiTrack.setMasterMuted(!multiTrack.isMasterMuted());
            view.setActivated(multiTrack.isMasterMuted());
            boolean audioTimelineVisible = isAudioTimelineVisible();
            if(audioEditorFragment != null)
            {
                if(audioEditorFragment.isHidden())
                {
                    TransitionManager.beginDelayedTransition(rootLayout, createTimelineTransition(audioTimelineVisible));
                    applyTimelineConstraints(audioTimelineVisible);
                }
                AudioEditorFragment fragment = audioEditorFragment;
                fragment.muteButton.setActivated(fragment.multiTrack.isMasterMuted());
                fragment.tracksList.getAdapter().notifyDataSetChanged();
            }
            else
            {
                TransitionManager.beginDelayedTransition(rootLayout, createTimelineTransition(audioTimelineVisible));
                applyTimelineConstraints(audioTimelineVisible);
            }

            // The frames are refreshed only when saveFrame() returns false and tracks exist.
            // Muting changes the expected frame count computed in onCreateLoader.
            if(!frameController.saveFrame() && !multiTrack.isEmpty())
            {
                refreshFrames();
            }
            return true;
        }
    };

    private StageToolsMenu.OnStageToolsListener toolsMenuListener = new StageToolsMenu.OnStageToolsListener()
    {
        @Override
        public final void onToolButtonClick(int button)
        {
            // Button 1 opens a color picker seeded from an active TransformTool, 3 and 4 open the
            // option fragments, 2 does nothing, and other values are ignored.
            switch(button)
            {
                case 1:
                {
                    CanvasTool tool = toolManager.activeTool;
                    if(tool instanceof TransformTool)
                    {
                        TransformTool transformTool = (TransformTool)tool;
                        // The tool's color and opacity seed the picker; its results come back
                        // through onColorSelected, onColorChanged and onOpacityChanged.
                        ColorPickerDialog.newInstance(transformTool.getColor(), transformTool.getColor(),
                                transformTool.getOpacity(), 0).show(getSupportFragmentManager(), null);
                    }
                    return;
                }

                case 2:
                {
                    return;
                }

                case 3:
                {
                    showToolFragment(ToolOptionsFragment.newInstance(),
                            R.anim.tool_options_enter,
                            R.anim.tool_options_exit);
                    return;
                }

                case 4:
                {
                    showToolFragment(ExtraToolOptionsFragment.newInstance(),
                            R.anim.tool_options_enter,
                            R.anim.tool_options_exit);
                    break;
                }

                default:
                {
                    break;
                }
            }
        }
    };

    /**
     * Builds, prepares and handles the popup menu for a timeline frame.
     */
    private FramePopupMenu.Callback framePopupCallback = new FramePopupMenu.Callback()
    {
        @Override
        public final boolean onPrepareMenu(SimpleMenu menu, Bundle args)
        {
            int frameType = args.getInt("frameType");
            // Paste items are enabled only when the clipboard holds a frame. Frame type 1
            // cannot be removed or copied.
            if(Clipboard.hasContent(ClipboardItem.TYPE_FRAME))
            {
                menu.findItem(R.id.action_paste_left).setEnabled(true);
                menu.findItem(R.id.action_paste_right).setEnabled(true);
            }
            else
            {
                menu.findItem(R.id.action_paste_left).setEnabled(false);
                menu.findItem(R.id.action_paste_right).setEnabled(false);
            }

            if(1 == frameType)
            {
                menu.findItem(R.id.action_remove_frame).setEnabled(false);
                menu.findItem(R.id.action_copy).setEnabled(false);
            }
            return true;
        }

        @Override
        public final boolean onMenuItemClick(
                FramePopupMenu popupMenu,
                SimpleMenu.Item item,
                final Bundle args)
        {
            int itemId = item.id;
            // Copy is handled after the switch; every other item dismisses the popup first and
            // uses the centred timeline position as the active one. Left actions use the item's
            // position and right actions position + 1, e.g. inserting right of frame 4 inserts at
            // 5.
            if(itemId != R.id.action_copy)
            {
                switch(itemId)
                {
                    case R.id.action_new_frame_left:
                    {
                        popupMenu.popupWindow.dismiss();
                        int activePosition = timeline.layoutManager.centerPosition;
                        int position = args.getInt("position");
                        insertEmptyFrame(activePosition, position);
                        new Bundle().putString("direction", "left");
                        return true;
                    }

                    case R.id.action_new_frame_right:
                    {
                        popupMenu.popupWindow.dismiss();
                        int activePosition = timeline.layoutManager.centerPosition;
                        int position = args.getInt("position") + 1;
                        insertEmptyFrame(activePosition, position);
                        new Bundle().putString("direction", "right");
                        return true;
                    }

                    case R.id.action_paste_left:
                    {
                        popupMenu.popupWindow.dismiss();
                        int activePosition = timeline.layoutManager.centerPosition;
                        int position = args.getInt("position");
                        pasteFrame(activePosition, position);
                        new Bundle().putString("direction", "left");
                        return true;
                    }

                    case R.id.action_paste_right:
                    {
                        popupMenu.popupWindow.dismiss();
                        int activePosition = timeline.layoutManager.centerPosition;
                        int position = args.getInt("position") + 1;
                        pasteFrame(activePosition, position);
                        new Bundle().putString("direction", "right");
                        return true;
                    }

                    // Removal asks for confirmation; positions are read when the user confirms, so
                    // a scroll while the dialog is open is taken into account.
                    case R.id.action_remove_frame:
                    {
                        popupMenu.popupWindow.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(StageActivity.this);
                        builder.setMessage(getString(R.string.dialog_warn_remove_frame));
                        builder.setNegativeButton(R.string.dialog_action_cancel, null);
                        builder.setPositiveButton(R.string.dialog_action_remove, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                int activePosition = timeline.layoutManager.centerPosition;
                                int position = args.getInt("position");
                                removeFrame(args.getLong("frameId"), activePosition, position);
                            }
                        });
                        builder.show();
                        return true;
                    }

                    default:
                    {
                        return false;
                    }
                }
            }

            copyFrame(args.getLong("frameId"));
            return true;
        }

        @Override
        public final boolean onCreateMenu(FramePopupMenu popupMenu)
        {
            // Items and their buttons are cleared before inflating, so creating the menu again
            // does not duplicate them; each item gets a square ImageButton with its id and icon,
            // routed to the popup's click listener and stored back on the item.
            popupMenu.menu.clear();
            popupMenu.buttonsContainer.removeAllViews();
            popupMenu.menu.inflate(R.menu.stage_frames_timeline);
            SimpleMenu menu = popupMenu.menu;
            int size = menu.size();
            for(int i = 0; i < size; i++)
            {
                SimpleMenu.Item item = menu.getItem(i);
                ImageButton button = new ImageButton(popupMenu.context);
                button.setBackgroundDrawable(null);
                button.setId(item.id);
                button.setImageResource(item.iconRes);
                button.setOnClickListener(popupMenu.buttonClickListener);
                popupMenu.buttonsContainer.addView(button, popupMenu.buttonSize, popupMenu.buttonSize);
                item.view = button;
            }
            return true;
        }
    };

    /**
     * More menu positions 0 to 5: edit project (request 100), frames viewer, onion settings, grid
     * settings, video chooser (request 102) and movie build.
     */
    private MoreMenuAdapter.Listener moreMenuListener = new MoreMenuAdapter.Listener()
    {
        @Override
        public final void onItemClick(
                AdapterView<?> parent,
                View view,
                int position,
                long id)
        {
            moreMenu.dismiss();
            switch(position)
            {
                case 0:
                {
                    // Pending auto-save work is written with saveNow before the edit screen
                    // starts, as openBuildMovie also does.
                    autoSave.saveNow();
                    Intent intent = new Intent("com.raltaria.animator.videocreator.ACTION_EDIT_PROJECT");
                    intent.putExtra("projectId", projectInfo.id);
                    startActivityForResult(intent, 100);
                    return;
                }

                case 1:
                {
                    showFramesViewer();
                    return;
                }

                case 2:
                {
                    showOnionSettings();
                    return;
                }

                case 3:
                {
                    showGridSettings();
                    return;
                }

                case 4:
                {
                    Intent intent = new Intent();
                    intent.setType("video/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select video to import"), 102);
                    break;
                }

                case 5:
                {
                    openBuildMovie();
                    return;
                }

                default:
                {
                    break;
                }
            }
        }

        @Override
        public final void onSettingToggled(int settingId, boolean checked)
        {
            // Setting 2 toggles onion skinning and 3 the grid, matching the fields they change;
            // each writes projectInfo, the stage preferences and the live canvas or frame
            // controller.
            switch(settingId)
            {
                case 2:
                {
                    projectInfo.onionEnabled = checked;
                    StagePreferences.setOnionEnabled(checked);
                    frameController.setOnionEnabled(checked, true);
                    break;
                }

                case 3:
                {
                    projectInfo.gridEnabled = checked;
                    StagePreferences.setGridEnabled(checked);
                    canvasView.setGridEnabled(checked);
                    return;
                }

                default:
                {
                    break;
                }
            }
        }
    };

    /**
     * Receives each restarted frames cursor. Playback stops first, since it was started with the
     * cursor being replaced. The action in the loader args decides how the timeline moves; without
     * args the cursor is only swapped. While the project is not yet marked loaded but canvas and
     * frames are, a runnable 50 ms later marks it loaded and calls onProjectLoadComplete.
     */
    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        final Cursor cursor = data;
        final Bundle extras = ((FramesCursorLoader)loader).args;

        frameCount = cursor.getCount();

        if(playbackController.isPlaying)
        {
            playbackController.stop();
        }

        if(null != extras)
        {
            switch(extras.getInt("action"))
            {
                case LOAD_ACTION_REPLACE:
                {
                    // Replace scrolls to the given position, such as the stored active frame on
                    // first load or the viewer's frame.
                    final int position = extras.getInt("position");
                    framesAdapter.swapCursor(cursor, true);
                    timeline.scrollToFrame(position);
                    break;
                }

                case LOAD_ACTION_INSERT:
                {
                    framesAdapter.swapCursor(cursor, true);
                    timeline.scrollToFrame(frameCount - 1);
                    break;
                }

                case LOAD_ACTION_MOVE:
                {
                    int activePosition = extras.getInt("activePosition");
                    int insertPosition = extras.getInt("insertPosition");
                    framesAdapter.swapCursor(cursor, true);

                    // If the new frame went in at or before the active one, the active frame moved
                    // one place right and the timeline follows it, e.g. active 3 with an insert at
                    // 2 scrolls to 4; an insert after it leaves the position and only preloads
                    // around it.
                    if(activePosition >= insertPosition)
                    {
                        timeline.scrollToFrame(activePosition + 1);
                        break;
                    }
                    frameController.preloadFrames(activePosition, cursor, true);
                    break;
                }

                case LOAD_ACTION_DELETE:
                {
                    int activeFrame = extras.getInt("activePosition");
                    int deleted = extras.getInt("deletePosition");

                    framesAdapter.swapCursor(cursor, true);
                    // If the active frame was deleted, the same index stays active, clamped to the
                    // new last index: deleting index 4 of 5 frames leaves 4 and activates 3. A
                    // deletion before it lowers the active index by one; a deletion after it only
                    // preloads.
                    if(activeFrame == deleted)
                    {
                        if(activeFrame >= frameCount)
                        {
                            activeFrame = frameCount - 1;
                        }
                        setActiveFrame(framesAdapter.getItemId(activeFrame), activeFrame, true);
                        break;
                    }

                    if(activeFrame > deleted)
                    {
                        --activeFrame;
                        timeline.scrollToFrame(activeFrame);
                        break;
                    }
                    frameController.preloadFrames(activeFrame, cursor, true);
                    break;
                }

                case LOAD_ACTION_INSERT_AND_DELETE:
                {
                    // The controller's active frame is read before the swap; if the new count no
                    // longer reaches it, e.g. 8 frames with active 9, the timeline moves to the
                    // last frame, 7, and preloads there.
                    int activeFrame = frameController.activeFrameNumber;
                    framesAdapter.swapCursor(cursor, true);
                    if(frameCount <= activeFrame)
                    {
                        final int newFrameNumber = frameCount - 1;
                        timeline.scrollToFrame(newFrameNumber);
                        frameController.preloadFrames(newFrameNumber, cursor, true);
                    }
                    break;
                }

                case LOAD_ACTION_REFRESH:
                {
                    // The cursor is swapped without a full notify, then only count items starting
                    // at position are rebound.
                    framesAdapter.swapCursor(cursor, false);
                    framesAdapter.notifyItemRangeChanged(extras.getInt("position"), extras.getInt("count"));
                    break;
                }

                case LOAD_ACTION_DELETE_LAYER:
                {
                    framesAdapter.swapCursor(cursor, true);
                    break;
                }

                default:
                {
                    break;
                }
            }
        }
        else
        {
            framesAdapter.swapCursor(cursor, true);
        }

        if(!projectLoaded && canvasLoaded && framesLoaded)
        {
            layersHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    projectLoaded = true;
                    onProjectLoadComplete();
                }
            }, 50L);
        }
    }

    /**
     * Builds the launch intent; onCreate rejects ids of 0 or less.
     */
    public static Intent createIntent(Activity activity, long projectId)
    {
        Intent intent = new Intent(activity, StageActivity.class);
        intent.putExtra(PARAM_PROJECT_ID, projectId);
        return intent;
    }

    /**
     * Builds the managers, validates the project id and files, prepares audio and the auto-save
     * worker, binds the layout and listeners, then starts ProjectLoadTask. Each failed check shows
     * a message and ends the activity, at once or from a dialog that cannot be cancelled,
     * returning before the layout is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        audioReady = false;

        // These objects exist before any check can fail, so they are present when onDestroy runs
        // after an early finish.
        framesManager = new FramesManager();
        layersManager = new LayersManager();
        framesManager.setLayersManager(layersManager);
        multiTrack = new MultiTrack();
        layersHandler = new LayersHandler();
        this.autoSave = new ProjectAutoSave(this);

        long projectId = getIntent().getLongExtra(PARAM_PROJECT_ID, 0L);
        // A missing extra reads as 0 and, like any negative id, finishes the activity at once.
        if(0L >= projectId)
        {
            Log.e(TAG, "Invalid project id!");
            Toast.makeText(this, R.string.toast_error_invalid_project_id, Toast.LENGTH_SHORT).show();

            final Bundle extra = new Bundle();
            extra.putString("error_str", "invalid project id");

            finish();
            return;
        }

        // A null projects folder means storage is unavailable; the dialog finishes the activity
        // from its only button.
        File projectsDir = ProjectFiles.getProjectsDir(this);
        if(null == projectsDir)
        {
            Log.e(TAG, "External storage not accessible!");
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_title_no_external_storage)
                    .setMessage(R.string.dialog_message_no_external_storage)
                    .setCancelable(false)
                    .setNeutralButton(R.string.dialog_action_close, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(
                                DialogInterface dialog,
                                int which)
                        {
                            finish();
                        }
                    })
                    .show();

            final Bundle extra = new Bundle();
            extra.putString("error_str", "no external storage");

            return;
        }

        File projectDir = ProjectFiles.getProjectDir(projectsDir, projectId);
        if(!projectDir.exists())
        {
            Log.e(TAG, "Project dir is missing!");
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_title_missing_files)
                    .setMessage(R.string.dialog_warn_missing_files)
                    .setCancelable(false)
                    .setNeutralButton(R.string.dialog_action_close, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(
                                DialogInterface dialog,
                                int which)
                        {
                            finish();
                        }
                    })
                    .show();

            final Bundle extra = new Bundle();
            extra.putString("error_str", "project dir missing");

            return;
        }

        // The project needs at least one of its two background files, index 1 or 0.
        if(!ProjectFiles.getBackgroundFile(projectDir, 1).exists()
                && !ProjectFiles.getBackgroundFile(projectDir, 0).exists())
        {
            Log.e(TAG, "Project background is missing!");
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_title_missing_files)
                    .setMessage(R.string.dialog_warn_missing_files)
                    .setCancelable(false)
                    .setNeutralButton(R.string.dialog_action_close, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(
                                DialogInterface dialog,
                                int which)
                        {
                            finish();
                        }
                    })
                    .show();

            final Bundle extra = new Bundle();
            extra.putString("error_str", "project bg missing");

            return;
        }

        // A negative result from setProjectPath also ends the activity through a dialog that
        // cannot be cancelled.
        if(framesManager.setProjectPath(projectDir.getAbsolutePath()) < 0)
        {
            Log.e(TAG, "Project background is missing!");
            new AlertDialog.Builder(this)
                    .setTitle("Mmmm... Yeah...")
                    .setMessage("Please make sure the unlocker is properly installed!")
                    .setCancelable(false)
                    .setNeutralButton(R.string.dialog_action_close, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(
                                DialogInterface dialog,
                                int which)
                        {
                            finish();
                        }
                    })
                    .show();

            final Bundle extra = new Bundle();
            extra.putString("error_str", "unlocker invalid");

            return;
        }

        // Audio is prepared at 44100 Hz with 2 channels; a failure is only logged and the screen
        // still opens.
        if(!multiTrack.prepare(44100, 2, 900000))
        {
            Log.e(TAG, "Audio track failed to initialize...");
        }

        // The auto-save worker thread is started once per instance. The thread is non-daemon, and
        // onDestroy sends 201 to its handler and drops the reference.
        ProjectAutoSave save = this.autoSave;
        if(save.workerHandler == null)
        {
            save.projectId = projectId;
            HandlerThread thread = new HandlerThread("ProjectAutoSave", Process.THREAD_PRIORITY_BACKGROUND);
            thread.setDaemon(false);
            thread.start();
            // The project id is stored before the handler exists, so every request built later
            // carries it; the handler runs on the new thread's looper.
            save.workerHandler = save.new WorkerHandler(thread.getLooper());
        }
        else
        {
            Log.w("ProjectAutoSave", "onDestroy() -> Can't create what is already created!");
        }

        multiTrack.setProjectId(projectId);
        layersManager.setProjectPath(projectDir.getAbsolutePath());
        layersManager.addOnLayersManagerListener(layersManagerListener);
        this.projectDir = projectDir;

        setContentView(R.layout.activity_stage);

        rootLayout = (ConstraintLayout)findViewById(R.id.stageActivity);
        canvasView = (CanvasView)findViewById(R.id.canvas);
        coverImage = (ImageView)findViewById(R.id.preloadCoverImage);
        undoButton = (ImageButton)findViewById(R.id.actionUndo);
        redoButton = (ImageButton)findViewById(R.id.actionRedo);
        copyButton = (ImageButton)findViewById(R.id.actionCopy);
        pasteButton = (ImageButton)findViewById(R.id.actionPaste);
        rulerButton = (ImageButton)findViewById(R.id.actionRuler);
        toolsMenu = (StageToolsMenu)findViewById(R.id.stageToolsMenu);
        previewToggleButton = (ImageButton)findViewById(R.id.previewToggle);
        topMenuView = findViewById(R.id.stageTopMenu);
        audioButton = (ImageButton)findViewById(R.id.actionAudio);
        layersButton = (LayersButton)findViewById(R.id.actionLayers);
        previewTimeView = (PreviewTimeView)findViewById(R.id.previewTime);
        playbackFpsView = (PlaybackFpsView)findViewById(R.id.playbackFps);
        fastScrollView = (FastScrollPositionView)findViewById(R.id.fastScrollPosition);
        transformMenu = (TransformFloatingMenu)findViewById(R.id.selectionToolHelperMenu);
        rulersMenu = (RulersFloatingMenu)findViewById(R.id.rulersFloatingMenu);
        canvasInfoView = (TextView)findViewById(R.id.canvasInfo);
        layersQuickView = (RecyclerView)findViewById(R.id.layersQuickSelectView);

        addAudioButton = (FloatingActionButton)findViewById(R.id.addAudioButton);
        recordAudioButton = findViewById(R.id.recordAudioMenuButton);
        libraryAudioButton = findViewById(R.id.libraryAudioMenuButton);
        importAudioButton = findViewById(R.id.importAudioMenuButton);
        addAudioButton.setOnClickListener(clickListener);
        recordAudioButton.setOnClickListener(clickListener);
        libraryAudioButton.setOnClickListener(clickListener);
        importAudioButton.setOnClickListener(clickListener);

        // The frame controller wraps the canvas and both managers and reports through
        // frameListener; the timeline owns the two lists, which get the frames and audio adapters
        // and share item sizes and the scroll helper.
        canvasView.addListener(canvasListener);
        toolManager = canvasView.getToolManager();
        frameController = new FrameController(canvasView, layersManager, framesManager);
        frameController.listener = frameListener;
        this.timeline = new TimelineController(this, timelineListener);
        this.framesAdapter = new FramesAdapter(framesManager, framesListener);
        this.audioTimelineAdapter = new AudioTimelineAdapter(multiTrack, audioTimelineListener);

        TimelineController timelineController = this.timeline;
        FramesAdapter frames = this.framesAdapter;
        AudioTimelineAdapter audioAdapter = this.audioTimelineAdapter;
        timelineController.framesAdapter = frames;
        timelineController.audioAdapter = audioAdapter;
        frames.setItemDimensions(timelineController.itemDimensions);
        frames.scrollHelper = timelineController.scrollHelper;
        timelineController.framesList.setAdapter(frames);

        // The audio timeline groups about two seconds of samples per item.
        float samplesPerFrame = timelineController.frameDuration * 44100.0F;
        // With a frame duration of 1/12 s: samplesPerFrame is 3675, framesPerItem is round(24 +
        // 0.5) = 25 since Math.round rounds halves up, samplesPerItem is 91875, and itemCount is
        // the longest track in samples divided by that, rounded.
        int framesPerItem = Math.round(2.0F / timelineController.frameDuration + 0.5F);
        audioAdapter.samplesPerItem = framesPerItem * samplesPerFrame;
        audioAdapter.framesPerItem = framesPerItem;
        audioAdapter.samplesPerFrame = samplesPerFrame;
        audioAdapter.itemCount = Math.round(audioAdapter.multiTrack.getMaxDuration() / audioAdapter.samplesPerItem);
        audioAdapter.notifyDataSetChanged();
        timelineController.audioList.setAdapter(audioAdapter);

        toolsMenu.setToolManager(canvasView.getToolManager());
        toolsMenu.setOnStageToolsListener(toolsMenuListener);
        rulersMenu.setToolManager(canvasView.getToolManager());
        transformMenu.setToolManager(canvasView.getToolManager());

        // Attaching Ruler tool listener.
        CanvasTool rulerTool = canvasView.getToolManager().selectTool(9);
        if(null != rulerTool)
        {
            ((RulerTool)rulerTool).setRulerListener(rulerListener);
        }

        // Controls start invisible; setActiveStageMode shows them once loading ends.
        layersButton.setVisibility(View.INVISIBLE);
        toolsMenu.setVisibility(View.INVISIBLE);
        previewToggleButton.setVisibility(View.INVISIBLE);
        audioButton.setVisibility(View.INVISIBLE);

        topMenuView.setVisibility(View.GONE);

        findViewById(R.id.actionBack).setOnClickListener(clickListener);
        findViewById(R.id.actionMore).setOnClickListener(clickListener);
        undoButton.setOnClickListener(clickListener);
        redoButton.setOnClickListener(clickListener);
        copyButton.setOnClickListener(clickListener);
        pasteButton.setOnClickListener(clickListener);
        rulerButton.setOnClickListener(clickListener);
        previewToggleButton.setOnClickListener(clickListener);
        audioButton.setOnClickListener(clickListener);
        audioButton.setOnLongClickListener(longClickListener);
        layersButton.setOnClickListener(clickListener);
        canvasInfoView.setOnClickListener(clickListener);

        final Resources rs = getResources();
        // Fit padding comes from dimension resources; onConfigurationChanged sets it again from
        // the new resources.
        canvasView.renderer.setFitPadding(rs.getDimensionPixelOffset(R.dimen.stage_canvas_fit_padding_left),
                rs.getDimensionPixelOffset(R.dimen.stage_canvas_fit_padding_top),
                rs.getDimensionPixelOffset(R.dimen.stage_canvas_fit_padding_right),
                rs.getDimensionPixelOffset(R.dimen.stage_canvas_fit_padding_bottom));

        moreMenuAdapter = new MoreMenuAdapter(this, moreMenuListener);
        moreMenu = new ListPopupWindow(this);
        moreMenu.setModal(true);
        moreMenu.setAnchorView(findViewById(R.id.moreMenuAnchorView));
        moreMenu.setDropDownGravity(Gravity.BOTTOM | Gravity.END);
        moreMenu.setWidth(rs.getDimensionPixelSize(R.dimen.stage_more_menu_width));
        moreMenu.setAdapter(moreMenuAdapter);
        moreMenu.setOnItemClickListener(moreMenuListener);

        // Reverse layout puts adapter position 0 at the bottom of the quick layer list.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, true);
        layersQuickView.setLayoutManager(layoutManager);

        layersQuickController = new LayersQuickSelectController(this, layersManager);
        LayersQuickSelectController quickController = layersQuickController;
        RecyclerView quickView = layersQuickView;
        quickView.addItemDecoration(quickController.itemDecoration);
        quickView.setItemAnimator(null);
        quickView.addOnItemTouchListener(quickController.newItemTouchListener());
        quickController.recyclerView = quickView;
        // The layers button is also the quick selector's anchor: its touches go to the
        // controller's anchor listener, while its click still opens the layers fragment.
        LayersQuickSelectController anchorController = layersQuickController;
        View anchorView = layersButton;
        anchorView.setOnTouchListener(anchorController.anchorTouchListener);
        anchorController.anchorView = anchorView;

        // Called once directly so the paste button starts in the right state before onResume
        // registers the listener.
        clipboardListener.onClipboardChanged();

        // If the image loader still holds cover.png of this project in memory, its first cached
        // bitmap covers the canvas until loading finishes.
        if(coverImage.getVisibility() != View.VISIBLE)
        {
            File coverDir = this.projectDir;
            List<Bitmap> cachedCovers = MemoryCacheUtils.findCachedBitmapsForImageUri(Uri.fromFile(new File(coverDir, "cover.png")).toString(),
                    ImageLoader.getInstance().getMemoryCache());
            if(!cachedCovers.isEmpty())
            {
                coverImage.setImageBitmap(cachedCovers.get(0));
                coverImage.setVisibility(View.VISIBLE);
            }
        }

        // Playback is created from the frame controller, frames manager and audio built above; the
        // mode switch then hides every control and both timeline lists before the task starts.
        playbackController = new PlaybackController(frameController, framesManager, multiTrack, playbackListener);
        setActiveStageMode(StageMode.LOADING_PROJECT_MODE);

        loadTask = new ProjectLoadTask(this);
        // The task runs on the shared pool executor with the project id as its only parameter.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, projectId);
    }

    /**
     * Handles a configuration change in place: the layout is inflated for the new configuration
     * and its attributes copied onto the live views, then the timeline template, overlay state,
     * canvas padding and timeline layout are reapplied.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        View rootView = getLayoutInflater().inflate(R.layout.activity_stage, null);
        // Only attributes move across; the live views keep their state, listeners and adapters.
        copyViewAttributes(findViewById(R.id.stageActivity), rootView);

        applyTimelineConstraints(isAudioTimelineVisible());
        // forceUpdate reapplies the visibilities of the current state even though it has not
        // changed.
        setActiveStageState(stageState, true);

        if(isUiReady())
        {
            final Resources rs = getResources();
            CanvasView canvas = this.canvasView;
            int left = rs.getDimensionPixelOffset(R.dimen.stage_canvas_fit_padding_left);
            int top = rs.getDimensionPixelOffset(R.dimen.stage_canvas_fit_padding_top);
            int right = rs.getDimensionPixelOffset(R.dimen.stage_canvas_fit_padding_right);
            int bottom = rs.getDimensionPixelOffset(R.dimen.stage_canvas_fit_padding_bottom);
            canvas.renderer.setFitPadding(left, top, right, bottom);

            if(null != framesMenu && framesMenu.popupWindow.isShowing())
            {
                framesMenu.popupWindow.dismiss();
            }

            final TimelineController timelineController = this.timeline;
            timelineController.updateLayout();
            // updateScrollPosition is posted to the frames list, so it runs after this callback
            // returns and the layout update has been requested.
            timelineController.framesList.post(new Runnable()
            {
                @Override
                public void run()
                {
                    timelineController.updateScrollPosition();
                }
            });
        }
    }

    /**
     * Copies layout attributes from a freshly inflated tree onto the live one, matching children
     * by id. Fading edge, padding and layout params are copied for every view; SliderButton,
     * AlphaSlider and BrushButton copy one extra property and stop; other ViewGroups, except
     * RecyclerView and StageToolsMenu, copy LinearLayout orientation and recurse. A null on either
     * side, such as an id absent from the new tree, skips that view.
     */
    public static void copyViewAttributes(
            View dest,
            View src)
    {
        if(null != dest && null != src)
        {
            dest.setHorizontalFadingEdgeEnabled(src.isHorizontalFadingEdgeEnabled());
            dest.setFadingEdgeLength(src.getHorizontalFadingEdgeLength());
            dest.setPadding(
                    src.getPaddingLeft(),
                    src.getPaddingTop(),
                    src.getPaddingRight(),
                    src.getPaddingBottom());

            if(null != src.getLayoutParams())
            {
                dest.setLayoutParams(src.getLayoutParams());
            }

            if(dest instanceof SliderButton)
            {
                SliderButton dSlider = (SliderButton)dest;
                SliderButton sSlider = (SliderButton)src;

                dSlider.setTouchAnchor(sSlider.getTouchAnchor());
            }
            else if(dest instanceof AlphaSlider)
            {
                AlphaSlider dSlider = (AlphaSlider)dest;
                AlphaSlider sSlider = (AlphaSlider)src;

                dSlider.setOrientation(sSlider.getOrientation());
            }
            else if(dest instanceof BrushButton)
            {
                BrushButton dButton = (BrushButton)dest;
                BrushButton sButton = (BrushButton)src;

                dButton.setGravity(sButton.getGravity());
            }
            else if(!(dest instanceof RecyclerView)
                    && !(dest instanceof StageToolsMenu)
                    && dest instanceof ViewGroup)
            {
                if(dest instanceof LinearLayout)
                {
                    LinearLayout dLayout = (LinearLayout)dest;
                    LinearLayout sLayout = (LinearLayout)src;

                    dLayout.setOrientation(sLayout.getOrientation());
                }

                ViewGroup dGroup = (ViewGroup)dest;
                ViewGroup sGroup = (ViewGroup)src;

                for(int i = 0; i < dGroup.getChildCount(); ++i)
                {
                    final View dView = dGroup.getChildAt(i);
                    final View sView = sGroup.findViewById(dView.getId());
                    copyViewAttributes(dView, sView);
                }
            }
        }
    }

    /**
     * Listeners added here are removed in onPause; toolManager is null only when onCreate returned
     * before the views were bound.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        Clipboard.addListener(clipboardListener);

        if(null != toolManager)
        {
            toolManager.addToolListener(toolListener);
        }
    }

    /**
     * Dispatches results by request code: 100 project edit, 101 video import, 102 chosen video,
     * 103 recorded audio, 104 chosen audio file, 105 edited audio and 106 audio library.
     */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode)
        {
            case 100:
            {
                if(Activity.RESULT_OK == resultCode && null != projectInfo)
                {
                    final Bundle extra = data.getExtras();
                    // A new fps updates the timeline and, when unmuted audio exists, reloads the
                    // frames, because onCreateLoader derives the expected frame count from audio
                    // duration and fps.
                    if(extra.containsKey("projectFps"))
                    {
                        projectInfo.fps = extra.getInt("projectFps");
                        timeline.setProjectParams(projectInfo.getAspectRatio(), projectInfo.fps);

                        // The audio track needs the frames reloaded to follow the new fps.
                        if(!multiTrack.isEmpty() && !multiTrack.isMasterMuted())
                        {
                            reloadFrames();
                        }
                    }

                    // A modified background clears the cached one, marks the controller's
                    // background changed and requests a redraw, then repaints the timeline
                    // background bitmap and hands it to the adapter.
                    if(extra.getBoolean("projectBgModified", false))
                    {
                        framesManager.clearCachedMainBackground();
                        FrameController controller = this.frameController;
                        controller.backgroundChanged = true;
                        controller.workHandler.requestRedraw(false);
                        if(framesManager.loadMainBackground(projectInfo.timelineBackground))
                        {
                            framesAdapter.setBackground(new BitmapDrawable(getResources(), projectInfo.timelineBackground));
                            break;
                        }
                        Log.e(TAG, "Failed to load main background!");
                    }
                    return;
                }
                break;
            }

            case 101:
            {
                if(Activity.RESULT_OK == resultCode)
                {
                    // The import screen returns a folder of frames. A layer named Video is added
                    // at index 0 and the folder is renamed into that layer's folder; a failed
                    // rename removes the layer and deletes the folder, and a failed layer add
                    // deletes the folder.
                    final String outputDir = data.getExtras().getString(ActivityImportVideo.RESULT_OUTPUT_DIR);
                    if(null != outputDir)
                    {
                        File importedImagesDir = new File(outputDir);
                        if(!importedImagesDir.exists())
                        {
                            Log.e(TAG, "Video import failed! [Temp directory doesn't exist]");
                            MessageUtils.showError("Video import failed! e2");
                            break;
                        }

                        if(layersManager.addLayer(0, "Video", false))
                        {
                            File insertedLayerDir = ProjectFiles.getLayerDir(projectDir, layersManager.getLayerId(0));
                            if(!importedImagesDir.renameTo(insertedLayerDir))
                            {
                                Log.e(TAG, "Video import failed! [Failed to rename '" +
                                        importedImagesDir.toString() + "' to '" +
                                        insertedLayerDir.toString() + "']");
                                MessageUtils.showError("Video import failed! [Unable to copy video frames to project]");
                                layersManager.removeLayer(layersManager.getLayerId(0));
                                FileUtil.delete(importedImagesDir, true);
                                break;
                            }
                            // A full reload without args only swaps the cursor in onLoadFinished.
                            reloadFrames();
                        }
                        else
                        {
                            Log.e(TAG, "Video import failed! [Add layer failed]");
                            MessageUtils.showError("Video import failed! [Add new layer failed]");
                            FileUtil.delete(importedImagesDir, true);
                        }
                    }
                    else
                    {
                        Log.e(TAG, "Video import failed! [Temp directory is null]");
                        MessageUtils.showError("Video import failed! e1");
                    }
                    return;
                }
                break;
            }

            case 102:
            {
                // A chosen video is passed to the import screen as request 101; without data or a
                // loaded project only an error is shown.
                if(Activity.RESULT_OK == resultCode)
                {
                    if(null != data)
                    {
                        if(null != projectInfo)
                        {
                            startActivityForResult(ActivityImportVideo.createIntent(this, projectInfo.id, data.getData()), 101);
                            return;
                        }
                        MessageUtils.showError("Project hasn't been loaded yet!");
                        return;
                    }
                    MessageUtils.showError("There was no available media to import!");
                    return;
                }
                break;
            }

            case 103:
            case 105:
            {
                if(Activity.RESULT_OK == resultCode)
                {
                    // Both codes return an audio title and file with audio type 0; 105 also clears
                    // importAudioRewarded, and only 103 is flagged as a recording.
                    if(105 == requestCode)
                    {
                        importAudioRewarded = false;
                    }
                    addAudio(0, data.getStringExtra("audio_sample_title"), data.getStringExtra("audio_sample_file"),
                            103 == requestCode);
                    return;
                }
                break;
            }

            case 104:
            {
                if(Activity.RESULT_OK == resultCode)
                {
                    if(null != data)
                    {
                        // A chosen audio file passes through the audio tools edit screen as
                        // request 105 before it is added.
                        startActivityForResult(AudioToolsActivity.createEditIntent(this, data.getData()), 105);
                        return;
                    }
                    MessageUtils.showError("There was no available media to import!");
                    return;
                }
                break;
            }

            case 106:
            {
                if(Activity.RESULT_OK == resultCode)
                {
                    final String audioName = data.getStringExtra("audio_sample_title");
                    final String audioFilename = data.getStringExtra("audio_sample_filename");
                    // Library audio uses audio type 1, and the library's saved state is kept for
                    // its next launch.
                    audioLibraryState = data.getParcelableExtra("saved_state");
                    addAudio(1, audioName, audioFilename, false);
                }
                break;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * Detaches the clipboard listener and, once a project is loaded, stops playback, commits the
     * tool, saves the frame, queues the active frame number and removes the tool listener.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        Clipboard.removeListener(clipboardListener);

        // The load task is cancelled here only when finishing; otherwise it keeps running and
        // onDestroy cancels it.
        if(isFinishing() && null != loadTask)
        {
            loadTask.cancel(true);
            loadTask = null;
        }

        if(null != projectInfo)
        {
            playbackController.stop();
            toolManager.commitActiveTool();
            frameController.saveFrame();

            ProjectAutoSave save = this.autoSave;
            int activeFrameNumber = frameController.activeFrameNumber;
            // A negative frame number is only logged; otherwise what-code 200 carries an update
            // with the project id and activeFrameNumber straight to the worker, without delay.
            if(activeFrameNumber < 0)
            {
                Log.w("ProjectAutoSave", "updateActiveFrameNumber() -> Invalid frame number!");
            }
            else
            {
                ProjectAutoSave.UpdateRequest request = new ProjectAutoSave.UpdateRequest();
                request.projectId = save.projectId;
                request.values = new ContentValues();
                request.values.put("activeFrameNumber", Integer.valueOf(activeFrameNumber));
                Message message = Message.obtain();
                message.what = 200;
                message.obj = request;
                save.workerHandler.sendMessage(message);
            }

            toolManager.removeToolListener(toolListener);
        }

        if(null != framesManager)
        {
            // Cached frame images are cleared on every pause, whether a project loaded or not.
            framesManager.clearCachedImages();
        }
    }

    /**
     * Tears down in order: load task and timeline, the layer listener, the auto-save worker after
     * a final flush, the frame controller with its canvas tools, history and render bitmaps, and
     * finally the audio reference.
     */
    @Override
    protected void onDestroy()
    {
        if(null != loadTask)
        {
            loadTask.cancel(true);
            loadTask = null;
        }

        if(null != timeline)
        {
            timeline.release();
        }

        super.onDestroy();

        layersHandler.removeMessages(MSG_LAYERS_UPDATE_THUMBS);
        layersManager.removeOnLayersManagerListener(layersManagerListener);

        ProjectAutoSave save = this.autoSave;
        if(save.workerHandler != null)
        {
            // Flush every pending update before stopping the auto save worker.
            ProjectAutoSave.UpdateRequest request = new ProjectAutoSave.UpdateRequest();
            request.projectId = save.projectId;
            request.values = new ContentValues();
            // Each pending what-code adds its values to one combined request; the delayed messages
            // are then removed so they cannot fire afterwards. The request is sent only if some
            // value was added, and what-code 201 follows it on the worker queue.
            for(Integer update : save.pendingUpdates)
            {
                save.putPendingValues(update.intValue(), request.values);
            }
            save.pendingUpdates.clear();
            save.removeMessages(100);
            save.removeMessages(101);
            save.removeMessages(MSG_AUDIO_MANAGER_UPDATE_ARRAY);
            save.removeMessages(102);
            save.removeMessages(104);
            if(request.values.size() > 0)
            {
                Message message = Message.obtain();
                message.what = 200;
                message.obj = request;
                save.workerHandler.sendMessage(message);
            }
            save.workerHandler.sendEmptyMessage(201);
            // Clearing workerHandler makes any repeated call log a warning instead of sending
            // again.
            save.workerHandler = null;
        }
        else
        {
            Log.w("ProjectAutoSave", "onDestroy() -> Can't destroy what is not created!");
        }

        if(null != this.frameController)
        {
            FrameController controller = this.frameController;
            // The controller's canvas listener is detached and its worker released before the
            // canvas resources are freed.
            controller.canvasView.listeners.remove(controller.canvasListener);
            controller.workHandler.release();

            CanvasView canvas = controller.canvasView;
            canvas.toolManager.release();
            final HistoryManager history = canvas.history;
            HistoryCache cache = HistoryCache.getInstance();
            // The shared history buffer is released; clearing the history files runs on a new
            // thread with the temp folder, and only when that folder exists.
            if(cache.buffer != null)
            {
                cache.buffer.release();
            }
            final File tempDir = ProjectFiles.getTempDir(App.getAppContext());
            if(tempDir != null)
            {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        history.clearCache(tempDir);
                    }
                }).start();
            }

            CanvasRenderer renderer = canvas.renderer;
            // The render looper quits before its four bitmaps are recycled and their canvases
            // dropped; the frame controller's looper quits last.
            renderer.getLooper().quit();
            if(renderer.frontBuffer != null)
            {
                renderer.frontBuffer.recycle();
                renderer.frontBuffer = null;
            }
            if(renderer.backBuffer != null)
            {
                renderer.backBuffer.recycle();
                renderer.backBuffer = null;
            }
            if(renderer.layerBitmap != null)
            {
                renderer.layerBitmap.recycle();
                renderer.layerBitmap = null;
            }
            if(renderer.overlayBitmap != null)
            {
                renderer.overlayBitmap.recycle();
                renderer.overlayBitmap = null;
            }
            renderer.frontCanvas = null;
            renderer.backCanvas = null;
            renderer.layerCanvas = null;
            renderer.overlayCanvas = null;
            controller.workHandler.getLooper().quit();
        }

        if(null != multiTrack)
        {
            // Releases the activity's audio reference; the load task holds its own, released in
            // onPostExecute or onCancelled.
            multiTrack.releaseReference();
            multiTrack = null;
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        storageWarningShown = false;
        // A new receiver for the low-storage broadcast is created on each start and shows one
        // non-blocking warning.
        storageReceiver = new BroadcastReceiver()
        {
            @Override
            public final void onReceive(
                    Context context,
                    Intent intent)
            {
                if(!storageWarningShown)
                {
                    new AlertDialog.Builder(StageActivity.this)
                            .setTitle(R.string.dialog_title_warning)
                            .setMessage(R.string.dialog_message_storage_space_low)
                            .setPositiveButton(R.string.dialog_action_ok, null)
                            .show();

                    storageWarningShown = true;
                }
            }
        };

        IntentFilter filter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
        registerReceiver(storageReceiver, filter);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        unregisterReceiver(storageReceiver);
    }

    /**
     * Back first closes the add-audio menu, then lets a visible audio editor and then a
     * StageFragment in the container consume it; only if none does is the default handling run.
     */
    @Override
    public void onBackPressed()
    {
        if(addAudioMenuExpanded)
        {
            collapseAddAudioMenu(true);
            return;
        }

        if(null != audioEditorFragment && !audioEditorFragment.isHidden() && audioEditorFragment.handleBackPressed())
        {
            return;
        }

        Fragment tempFrag = getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        if(null != tempFrag && tempFrag instanceof StageFragment)
        {
            StageFragment visibleFragment = (StageFragment)tempFrag;
            if(visibleFragment.handleBackPressed())
            {
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(
            int keyCode,
            KeyEvent event)
    {
        // During playback the stage keys are consumed with no effect and other keys get default
        // handling; outside playback B, E, O, Space and Delete are consumed here and act in
        // onKeyUp.
        if(playbackController.isPlaying)
        {
            switch(keyCode)
            {
                case KeyEvent.KEYCODE_B:
                case KeyEvent.KEYCODE_E:
                case KeyEvent.KEYCODE_O:
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_DEL:
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                {
                    return true;
                }
            }

            return super.onKeyDown(keyCode, event);
        }

        switch(keyCode)
        {
            case KeyEvent.KEYCODE_B:
            case KeyEvent.KEYCODE_E:
            case KeyEvent.KEYCODE_O:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_DEL:
            {
                return true;
            }

            case KeyEvent.KEYCODE_DPAD_UP:
            {
                // Arrow keys nudge an active SelectionTool by 5 in the pressed direction; without
                // one, up and down change the active layer and left and right step frames.
                final CanvasTool tool = toolManager.activeTool;
                if(tool instanceof SelectionTool)
                {
                    ((SelectionTool)tool).moveBy(0, -5);
                }
                else
                {
                    // Select layer above active layer.
                    final int higherLayerNumber = layersManager.getActiveLayerNumber() + 1;
                    // The raised layer number must stay below the count, e.g. with 3 layers an
                    // active layer 2 is the top and up does nothing.
                    if(layersManager.getLayersCount() > higherLayerNumber)
                    {
                        layersManager.setActiveLayer(layersManager.getLayerId(higherLayerNumber));
                    }
                }
                return true;
            }

            case KeyEvent.KEYCODE_DPAD_DOWN:
            {
                final CanvasTool tool = toolManager.activeTool;
                if(tool instanceof SelectionTool)
                {
                    ((SelectionTool)tool).moveBy(0, 5);
                }
                else
                {
                    // Select layer below active layer.
                    final int lowerLayerNumber = layersManager.getActiveLayerNumber() - 1;
                    if(0 <= lowerLayerNumber)
                    {
                        layersManager.setActiveLayer(layersManager.getLayerId(lowerLayerNumber));
                    }
                }
                return true;
            }

            case KeyEvent.KEYCODE_DPAD_LEFT:
            {
                final CanvasTool tool = toolManager.activeTool;
                if(tool instanceof SelectionTool)
                {
                    ((SelectionTool)tool).moveBy(-5, 0);
                }
                else
                {
                    // Step back.
                    frameController.setScrubbing(true);
                    stepFrame(-1, false);
                }
                return true;
            }

            case KeyEvent.KEYCODE_DPAD_RIGHT:
            {
                final CanvasTool tool = toolManager.activeTool;
                if(tool instanceof SelectionTool)
                {
                    ((SelectionTool)tool).moveBy(5, 0);
                }
                else
                {
                    // Step forward.
                    frameController.setScrubbing(true);
                    stepFrame(1, false);
                }
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Space toggles playback even while playing, which is how it stops; its audio flag follows the
     * current mode. Other stage keys act here, on release.
     */
    @Override
    public boolean onKeyUp(
            int keyCode,
            KeyEvent event)
    {
        if(playbackController.isPlaying)
        {
            switch(keyCode)
            {
                case KeyEvent.KEYCODE_B:
                case KeyEvent.KEYCODE_E:
                case KeyEvent.KEYCODE_O:
                case KeyEvent.KEYCODE_DEL:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                {
                    return true;
                }

                case KeyEvent.KEYCODE_SPACE:
                {
                    togglePlayback(StageMode.AUDIO_MODE == stageMode);
                    return true;
                }
            }

            return super.onKeyUp(keyCode, event);
        }

        // O and Space act on the project's settings, so they wait until it has loaded.
        if(null == projectInfo && (KeyEvent.KEYCODE_O == keyCode || KeyEvent.KEYCODE_SPACE == keyCode))
        {
            return true;
        }

        switch(keyCode)
        {
            case KeyEvent.KEYCODE_B:
            {
                ((RulerTool)toolManager.selectTool(9)).setEraserEnabled(false);
                toolsMenu.syncTools(false);
                return true;
            }

            case KeyEvent.KEYCODE_E:
            {
                ((RulerTool)toolManager.selectTool(9)).setEraserEnabled(true);
                toolsMenu.syncTools(false);
                return true;
            }

            case KeyEvent.KEYCODE_O:
            {
                // O toggles onion skinning in projectInfo, the frame controller and the
                // preferences, like the more menu's setting 2.
                projectInfo.onionEnabled = !projectInfo.onionEnabled;
                frameController.setOnionEnabled(projectInfo.onionEnabled, true);
                StagePreferences.setOnionEnabled(projectInfo.onionEnabled);
                return true;
            }

            case KeyEvent.KEYCODE_SPACE:
            {
                togglePlayback(StageMode.AUDIO_MODE == stageMode);
                return true;
            }

            case KeyEvent.KEYCODE_DEL:
            {
                final CanvasTool tool = toolManager.activeTool;
                if(tool instanceof SelectionTool)
                {
                    ((SelectionTool)tool).deleteSelection();
                }
                return true;
            }

            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            {
                // Releasing left or right ends the scrub begun in onKeyDown, preloading around the
                // centred frame; a SelectionTool nudge needs no follow-up.
                if(!(toolManager.activeTool instanceof SelectionTool))
                {
                    frameController.preloadFrames(timeline.layoutManager.centerPosition, framesAdapter.cursor, false);
                    frameController.setScrubbing(false);
                }
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Removes whatever is in the container, then returns a second transaction that adds the
     * fragment to the back stack. That transaction is not finished here; callers finish it with
     * commit().
     */
    private FragmentTransaction replaceFragment(Fragment fragment)
    {
        Fragment current = getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        if(current != null)
        {
            getSupportFragmentManager().beginTransaction().remove(current).commit();
        }
        return getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment)
                .addToBackStack(null);
    }

    /**
     * Saves the frame, switches to audio mode, inflates the editor from its ViewStub on first use
     * and shows the fragment if it is hidden.
     */
    private void showAudioEditor()
    {
        frameController.saveFrame();
        setActiveStageMode(StageMode.AUDIO_MODE);

        if(null == audioEditorFragment)
        {
            ((ViewStub)findViewById(R.id.audioEditorFragmentStub)).inflate();
            audioEditorFragment = (AudioEditorFragment)getSupportFragmentManager()
                    .findFragmentById(R.id.audioEditorFragment);
        }

        if(audioEditorFragment.isHidden())
        {
            getSupportFragmentManager().beginTransaction()
                    .show(audioEditorFragment)
                    .commit();
        }

        if(!isFeatureUnlocked(PremiumFeature.FEATURE_IMPORT_AUDIO, false) && !importAudioRewarded && 0 != 0)
        {
            loadRewardedAd();
        }
    }

    /**
     * Flushes pending auto-save work, then opens the build screen for this project id.
     */
    public final void openBuildMovie()
    {
        autoSave.saveNow();
        startActivity(BuildMovieActivity.createIntent(this, projectInfo.id));
    }

    /**
     * Adds picked audio to the editor, or stores the arguments while audio is not ready. When
     * ready, the editor is opened and must already be visible, else an error asks to retry; any
     * track options popup is closed, the selection cleared, and insertAudio is posted to the
     * tracks list so it runs after those changes.
     */
    final void addAudio(
            final int audioType,
            final String audioTitle,
            final String audioFile,
            final boolean fromRecording)
    {
        if(audioReady)
        {
            showAudioEditor();
            if(null == this.audioEditorFragment)
            {
                MessageUtils.showError("Failed to start audio editor!");
                return;
            }

            final AudioEditorFragment fragment = this.audioEditorFragment;
            final long projectId = projectInfo.id;
            if(!fragment.isVisible())
            {
                MessageUtils.showError("Audio editor is not visible yet! Please try again!");
                return;
            }

            if(fragment.trackOptionsMenu != null && fragment.trackOptionsMenu.popupWindow.isShowing())
            {
                fragment.trackOptionsMenu.popupWindow.dismiss();
            }
            fragment.tracksAdapter.setSelectedPosition(-1);
            fragment.tracksList.post(new Runnable()
            {
                @Override
                public void run()
                {
                    fragment.insertAudio(audioType, audioFile, audioTitle, projectId, fromRecording);
                }
            });
        }
        else
        {
            Bundle extras = new Bundle();
            extras.putInt("audioType", audioType);
            extras.putString("audioTitle", audioTitle);
            extras.putString("audioFile", audioFile);
            extras.putBoolean("fromRecording", fromRecording);
            // Only the latest pending request is kept; a second pick before audio loads replaces
            // the first.
            pendingAudioArgs = extras;
        }
    }

    public final int getActiveFrameNumber()
    {
        return frameController.activeFrameNumber;
    }

    private long getActiveFrameId()
    {
        return frameController.frameState.getActiveFrameId();
    }

    @Override
    public final FramesManager getFramesManager()
    {
        return framesManager;
    }

    @Override
    public final LayersManager getLayersManager()
    {
        return layersManager;
    }

    /**
     * Points the quick layer adapter at the frame, loads it into the canvas and, when asked,
     * preloads its neighbours from the current cursor; it needs layersQuickAdapter, created in
     * onProjectInfoLoaded.
     */
    private void setActiveFrame(
            final long frameId,
            final int position,
            final boolean preload)
    {
        layersQuickAdapter.setActiveFrameId(frameId);
        frameController.loadFrame(frameId, position);
        if(preload)
        {
            frameController.preloadFrames(position, framesAdapter.cursor, true);
        }
    }

    /**
     * Color results apply only while a TransformTool is active; otherwise they are dropped.
     */
    @Override
    public final void onColorSelected(int color)
    {
        final CanvasTool tool = toolManager.activeTool;
        if(tool instanceof TransformTool)
        {
            ((TransformTool)tool).setColor(color);
        }
    }

    @Override
    public final void onOpacityChanged(float opacity)
    {
        final CanvasTool tool = toolManager.activeTool;
        if(tool instanceof TransformTool)
        {
            ((TransformTool)tool).setOpacity(opacity);
        }
    }

    /**
     * Selects tool 6, used as an EyedropperTool, with a one-shot listener that clears itself on
     * the first pick and reopens the color picker with the picked color if a TransformTool is then
     * active.
     */
    @Override
    public final void onEyedropperRequested()
    {
        final EyedropperTool eyedropperTool = (EyedropperTool)toolManager.selectTool(6);
        eyedropperTool.colorListener = new EyedropperTool.Listener()
        {
            @Override
            public final void onColorPicked(int color)
            {
                eyedropperTool.colorListener = null;
                final CanvasTool tool = toolManager.activeTool;
                if(tool instanceof TransformTool)
                {
                    TransformTool transformTool = (TransformTool)tool;
                    ColorPickerDialog.newInstance(color, transformTool.getColor(), transformTool.getOpacity(), 0)
                            .show(getSupportFragmentManager(), null);
                }
            }
        };
    }

    @Override
    public final void onColorChanged(int color, boolean fromUser)
    {
        final CanvasTool tool = toolManager.activeTool;
        if(tool instanceof TransformTool)
        {
            ((TransformTool)tool).setColor(color);
        }
    }

    /**
     * Commits the current tool and turns rulers off before the editor shows; when muted the frames
     * are refreshed, because onCreateLoader counts audio frames in audio mode even when audio is
     * muted.
     */
    @Override
    public final void onAudioEditorOpening()
    {
        // Block canvas touches while the audio editor takes over.
        canvasView.setTouchInputDisabled(true);
        toolManager.commitActiveTool();

        final RulerTool rulerTool = (RulerTool)toolManager.getTool(9);
        if(rulerTool.rulersEnabled)
        {
            animateVisibility(rulersMenu, View.INVISIBLE, R.anim.fade_out);
            rulerTool.setRulersEnabled(false);
            rulerButton.setActivated(false);
        }

        if(multiTrack.isMasterMuted())
        {
            refreshFrames();
        }
    }

    /**
     * Drawing stays off while touch returns, so viewport changes reach onViewportChanged in audio
     * mode and enable the reset button.
     */
    @Override
    public final void onAudioEditorOpened()
    {
        canvasView.setDrawInputDisabled(true);
        canvasView.setTouchInputDisabled(false);
    }

    /**
     * Returns to draw mode and blocks touch until onAudioEditorClosed enables input again.
     */
    @Override
    public final void onAudioEditorClosing()
    {
        audioTimelineAdapter.notifyDataSetChanged();
        collapseAddAudioMenu(true);

        setActiveStageMode(StageMode.DRAW_MODE);

        canvasView.setTouchInputDisabled(true);
    }

    /**
     * The fragment is hidden, not removed, so showAudioEditor can show it again; when muted the
     * frames are refreshed, since draw mode counts no audio frames while muted.
     */
    @Override
    public final void onAudioEditorClosed()
    {
        if(null != audioEditorFragment)
        {
            getSupportFragmentManager().beginTransaction()
                    .hide(audioEditorFragment)
                    .commit();
        }

        canvasView.setDrawInputDisabled(false);
        canvasView.setTouchInputDisabled(false);
        if(multiTrack.isMasterMuted())
        {
            refreshFrames();
        }
    }

    /**
     * Debounces the tracks save by 5 s with the what-code shared with ProjectAutoSave, records it
     * for the onDestroy flush and refreshes frames, since audio length sets the expected frame
     * count.
     */
    @Override
    public final void onAudioTracksChanged()
    {
        audioButton.setActivated(multiTrack.isMasterMuted());
        ProjectAutoSave save = this.autoSave;
        save.removeMessages(MSG_AUDIO_MANAGER_UPDATE_ARRAY);
        save.sendEmptyMessageDelayed(MSG_AUDIO_MANAGER_UPDATE_ARRAY, 5000L);
        save.pendingUpdates.add(MSG_AUDIO_MANAGER_UPDATE_ARRAY);

        refreshFrames();
    }

    @Override
    public final void setAddAudioButtonVisible(final boolean visible)
    {
        if(visible)
        {
            addAudioButton.show();
            return;
        }
        addAudioButton.hide();
    }

    /**
     * Moves the centred position by step; the target must be below getItemCount() - 1, so with 11
     * items positions 0 to 9 are reachable. No preloading happens here; the key-up handler does
     * it.
     */
    private void stepFrame(
            int step,
            boolean fastSteps)
    {
        final int position = timeline.layoutManager.centerPosition + step;
        if(0 <= position && position < framesAdapter.getItemCount() - 1)
        {
            setActiveFrame(framesAdapter.getItemId(position), position, false);
            timeline.scrollToFrame(position);
        }
    }

    /**
     * Stops running playback, or starts it from the active frame at the project fps over the
     * current cursor, passing the caller's audio flag.
     */
    private void togglePlayback(final boolean audioMode)
    {
        if(playbackController.isPlaying)
        {
            playbackController.stop();
            return;
        }

        playbackController.start(frameController.activeFrameNumber, projectInfo.fps, framesAdapter.cursor, audioMode);
    }

    /**
     * Restarts loader 0 without args, so onLoadFinished only swaps the cursor.
     */
    private void reloadFrames()
    {
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Restarts the loader so the new cursor carries the expected frame count that onCreateLoader
     * derives from the current audio and mode.
     */
    private void refreshFrames()
    {
        Bundle loadArgs = new Bundle();
        loadArgs.putInt("action", LOAD_ACTION_INSERT_AND_DELETE);
        loadArgs.putInt("activePosition", frameController.activeFrameNumber);
        getSupportLoaderManager().restartLoader(0, loadArgs, this);
    }

    /**
     * Restarts the loader and scrolls to activePosition when the cursor arrives; used on first
     * load and after the frames viewer closes.
     */
    private void reloadFramesAt(int activePosition)
    {
        final Bundle args = new Bundle();
        args.putInt("action", LOAD_ACTION_REPLACE);
        args.putInt("position", activePosition);
        getSupportLoaderManager().restartLoader(0, args, this);
    }

    /**
     * True only in draw mode when tracks exist and master audio is not muted.
     */
    private boolean isAudioTimelineVisible()
    {
        return !multiTrack.isEmpty() && !multiTrack.isMasterMuted()
                && StageMode.DRAW_MODE == stageMode;
    }

    /**
     * Switches between the loading, draw and audio layouts, ignoring repeats with a log line. Draw
     * and audio changes each start one TransitionSet over the root before changing visibilities,
     * as beginDelayedTransition animates the changes made after it.
     */
    private void setActiveStageMode(final StageMode mode)
    {
        if(stageMode == mode)
        {
            Log.w(TAG, "setActiveStageMode() -> Already on " + mode);
            return;
        }

        stageMode = mode;
        switch(mode)
        {
            // Loading hides every control; the timeline lists become INVISIBLE rather than GONE,
            // so they keep their layout space.
            case LOADING_PROJECT_MODE:
            {
                topMenuView.setVisibility(View.GONE);
                toolsMenu.setVisibility(View.GONE);
                previewToggleButton.setVisibility(View.GONE);
                audioButton.setVisibility(View.GONE);
                layersButton.setVisibility(View.GONE);
                transformMenu.setVisibility(View.GONE);
                rulersMenu.setVisibility(View.GONE);
                previewTimeView.setVisibility(View.GONE);
                playbackFpsView.setVisibility(View.GONE);
                fastScrollView.setVisibility(View.GONE);
                addAudioButton.setVisibility(View.GONE);
                canvasInfoView.setVisibility(View.GONE);
                timeline.framesList.setVisibility(View.INVISIBLE);
                timeline.audioList.setVisibility(View.INVISIBLE);
                return;
            }

            case DRAW_MODE:
            {
                TransitionSet set = new TransitionSet();
                set.setOrdering(TransitionSet.ORDERING_TOGETHER);

                Slide endSlide = new Slide(Gravity.END);
                endSlide.setDuration(195L);
                endSlide.addTarget(addAudioButton);
                set.addTransition(endSlide);

                AutoTransition defaultAnimation = new AutoTransition();
                defaultAnimation.setOrdering(TransitionSet.ORDERING_TOGETHER);
                defaultAnimation.setDuration(195L);
                defaultAnimation.addTarget(canvasInfoView);
                defaultAnimation.addTarget(previewToggleButton);
                defaultAnimation.addTarget(audioButton);
                defaultAnimation.addTarget(layersButton);
                defaultAnimation.addTarget(addAudioButton);
                defaultAnimation.addTarget(timeline.framesList);
                defaultAnimation.addTarget(timeline.audioList);
                set.addTransition(defaultAnimation);

                Fade slide = new Fade(Fade.IN);
                slide.setDuration(195L);
                slide.addTarget(topMenuView);
                slide.addTarget(toolsMenu);

                // Only the active tool's floating menu comes back: the rulers menu if a RulerTool
                // has rulers on, the transform menu for a SelectionTool.
                View visibleFloatingMenu = null;
                final CanvasTool tool = toolManager.activeTool;
                if(tool instanceof RulerTool)
                {
                    if(((RulerTool)tool).rulersEnabled)
                    {
                        visibleFloatingMenu = rulersMenu;
                        slide.addTarget(rulersMenu);
                    }
                }
                else if(tool instanceof SelectionTool)
                {
                    visibleFloatingMenu = transformMenu;
                    slide.addTarget(transformMenu);
                }

                set.addTransition(slide);

                TransitionManager.beginDelayedTransition(rootLayout, set);

                topMenuView.setVisibility(View.VISIBLE);
                toolsMenu.setVisibility(View.VISIBLE);
                previewToggleButton.setVisibility(View.VISIBLE);
                audioButton.setVisibility(View.VISIBLE);
                layersButton.setVisibility(View.VISIBLE);
                // The info label, fps and preview counters and the add-audio button stay hidden in
                // draw mode; the audio list follows the constraint template chosen by
                // isAudioTimelineVisible.
                canvasInfoView.setVisibility(View.GONE);
                playbackFpsView.setVisibility(View.GONE);
                previewTimeView.setVisibility(View.GONE);
                addAudioButton.setVisibility(View.GONE);
                timeline.framesList.setVisibility(View.VISIBLE);
                applyTimelineConstraints(isAudioTimelineVisible());

                if(null != visibleFloatingMenu)
                {
                    visibleFloatingMenu.setVisibility(View.VISIBLE);
                }

                timeline.setAudioMode(false);
                return;
            }

            case AUDIO_MODE:
            {
                TransitionSet set = new TransitionSet();
                set.setOrdering(TransitionSet.ORDERING_TOGETHER);

                AutoTransition defaultAnimation = new AutoTransition();
                defaultAnimation.setOrdering(TransitionSet.ORDERING_TOGETHER);
                defaultAnimation.setDuration(195L);
                defaultAnimation.addTarget(audioButton);
                defaultAnimation.addTarget(layersButton);
                defaultAnimation.addTarget(previewToggleButton);
                defaultAnimation.addTarget(timeline.framesList);
                defaultAnimation.addTarget(timeline.audioList);
                set.addTransition(defaultAnimation);

                Slide endSlide = new Slide(Gravity.END);
                endSlide.setDuration(195L);
                endSlide.addTarget(addAudioButton);
                set.addTransition(endSlide);

                Fade slide = new Fade(Fade.OUT);
                slide.setDuration(195L);
                slide.addTarget(topMenuView);
                slide.addTarget(toolsMenu);
                slide.addTarget(transformMenu);
                slide.addTarget(rulersMenu);
                slide.addTarget(fastScrollView);
                slide.addTarget(canvasInfoView);
                set.addTransition(slide);

                TransitionManager.beginDelayedTransition(rootLayout, set);

                canvasInfoView.setVisibility(View.GONE);
                topMenuView.setVisibility(View.GONE);
                toolsMenu.setVisibility(View.GONE);
                // Audio and layers buttons become INVISIBLE rather than GONE, keeping their space;
                // the fps view shows, and the add-audio button shows only once audio is ready.
                audioButton.setVisibility(View.INVISIBLE);
                layersButton.setVisibility(View.INVISIBLE);
                previewToggleButton.setVisibility(View.GONE);
                transformMenu.setVisibility(View.GONE);
                rulersMenu.setVisibility(View.GONE);
                previewTimeView.setVisibility(View.GONE);
                fastScrollView.setVisibility(View.GONE);
                playbackFpsView.setVisibility(View.VISIBLE);
                if(audioReady)
                {
                    addAudioButton.setVisibility(View.VISIBLE);
                }
                // The audio-disabled template is applied in audio mode whatever the tracks hold.
                applyTimelineConstraints(false);
                timeline.setAudioMode(true);
                break;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * Shows the overlay for idle, scrubbing, playback preview or fast scroll. In draw mode each
     * state fades its controls in and out together over 195 ms; in audio mode only playback
     * differs, hiding the frames list and add-audio button, and any other state restores them. In
     * other modes the state is recorded without screen changes.
     */
    private void setActiveStageState(
            final StageState targetState,
            final boolean forceUpdate)
    {
        // forceUpdate lets onConfigurationChanged reapply the same state.
        if(stageState == targetState && !forceUpdate)
        {
            return;
        }

        if(StageMode.DRAW_MODE == stageMode)
        {
            switch(targetState)
            {
                case IDLE_STATE:
                {
                    TransitionSet set = new TransitionSet();
                    set.setOrdering(TransitionSet.ORDERING_TOGETHER);

                    Fade slide = new Fade(Fade.IN);
                    slide.setDuration(195L);
                    slide.addTarget(topMenuView);
                    slide.addTarget(toolsMenu);
                    slide.addTarget(previewToggleButton);
                    slide.addTarget(audioButton);
                    slide.addTarget(layersButton);
                    slide.addTarget(timeline.framesList);
                    // The audio list joins a fade only when it should be visible, so a muted or
                    // empty project keeps it hidden in every state.
                    if(isAudioTimelineVisible())
                    {
                        slide.addTarget(timeline.audioList);
                    }

                    View visibleFloatingMenu = null;
                    final CanvasTool tool = toolManager.activeTool;
                    if(tool instanceof RulerTool)
                    {
                        if(((RulerTool)tool).rulersEnabled)
                        {
                            visibleFloatingMenu = rulersMenu;
                            slide.addTarget(rulersMenu);
                        }
                    }
                    else if(tool instanceof SelectionTool)
                    {
                        visibleFloatingMenu = transformMenu;
                        slide.addTarget(transformMenu);
                    }

                    set.addTransition(slide);

                    Fade slideOut = new Fade(Fade.OUT);
                    slideOut.setDuration(195L);
                    slideOut.addTarget(fastScrollView);
                    slideOut.addTarget(playbackFpsView);
                    slideOut.addTarget(previewTimeView);
                    set.addTransition(slideOut);

                    TransitionManager.beginDelayedTransition(rootLayout, set);

                    topMenuView.setVisibility(View.VISIBLE);
                    toolsMenu.setVisibility(View.VISIBLE);
                    fastScrollView.setVisibility(View.GONE);
                    playbackFpsView.setVisibility(View.GONE);
                    previewToggleButton.setVisibility(View.VISIBLE);
                    audioButton.setVisibility(View.VISIBLE);
                    layersButton.setVisibility(View.VISIBLE);
                    previewTimeView.setVisibility(View.GONE);

                    timeline.framesList.setVisibility(View.VISIBLE);
                    if(isAudioTimelineVisible())
                    {
                        timeline.audioList.setVisibility(View.VISIBLE);
                    }

                    if(null != visibleFloatingMenu)
                    {
                        visibleFloatingMenu.setVisibility(View.VISIBLE);
                    }
                    break;
                }

                case SCRUBBING_STATE:
                {
                    TransitionSet set = new TransitionSet();
                    set.setOrdering(TransitionSet.ORDERING_TOGETHER);

                    Fade slide = new Fade(Fade.IN);
                    slide.setDuration(195L);
                    slide.addTarget(previewTimeView);
                    slide.addTarget(timeline.framesList);
                    if(isAudioTimelineVisible())
                    {
                        slide.addTarget(timeline.audioList);
                    }
                    set.addTransition(slide);

                    Fade slideOut = new Fade(Fade.OUT);
                    slideOut.setDuration(195L);
                    slideOut.addTarget(topMenuView);
                    slideOut.addTarget(toolsMenu);
                    slideOut.addTarget(previewToggleButton);
                    slideOut.addTarget(audioButton);
                    slideOut.addTarget(layersButton);
                    slideOut.addTarget(transformMenu);
                    slideOut.addTarget(rulersMenu);
                    slideOut.addTarget(fastScrollView);
                    set.addTransition(slideOut);

                    TransitionManager.beginDelayedTransition(rootLayout, set);

                    topMenuView.setVisibility(View.GONE);
                    toolsMenu.setVisibility(View.GONE);
                    previewToggleButton.setVisibility(View.GONE);
                    audioButton.setVisibility(View.INVISIBLE);
                    layersButton.setVisibility(View.INVISIBLE);
                    transformMenu.setVisibility(View.GONE);
                    rulersMenu.setVisibility(View.GONE);
                    previewTimeView.setVisibility(View.VISIBLE);
                    playbackFpsView.setVisibility(View.GONE);
                    fastScrollView.setVisibility(View.GONE);

                    timeline.framesList.setVisibility(View.VISIBLE);
                    if(isAudioTimelineVisible())
                    {
                        timeline.audioList.setVisibility(View.VISIBLE);
                    }
                    break;
                }

                case PLAYBACK_PREVIEW_STATE:
                {
                    TransitionSet set = new TransitionSet();
                    set.setOrdering(TransitionSet.ORDERING_TOGETHER);

                    Fade slide = new Fade(Fade.IN);
                    slide.setDuration(195L);
                    slide.addTarget(playbackFpsView);
                    slide.addTarget(previewToggleButton);
                    set.addTransition(slide);

                    Fade slideOut = new Fade(Fade.OUT);
                    slideOut.setDuration(195L);
                    slideOut.addTarget(topMenuView);
                    slideOut.addTarget(toolsMenu);
                    slideOut.addTarget(audioButton);
                    slideOut.addTarget(layersButton);
                    slideOut.addTarget(transformMenu);
                    slideOut.addTarget(rulersMenu);
                    slideOut.addTarget(previewTimeView);
                    slideOut.addTarget(timeline.framesList);
                    if(isAudioTimelineVisible())
                    {
                        slideOut.addTarget(timeline.audioList);
                    }
                    slideOut.addTarget(previewTimeView);
                    slideOut.addTarget(fastScrollView);
                    set.addTransition(slideOut);

                    TransitionManager.beginDelayedTransition(rootLayout, set);

                    topMenuView.setVisibility(View.GONE);
                    toolsMenu.setVisibility(View.GONE);
                    previewToggleButton.setVisibility(View.VISIBLE);
                    audioButton.setVisibility(View.INVISIBLE);
                    layersButton.setVisibility(View.INVISIBLE);
                    transformMenu.setVisibility(View.GONE);
                    rulersMenu.setVisibility(View.GONE);
                    previewTimeView.setVisibility(View.GONE);
                    playbackFpsView.setVisibility(View.VISIBLE);
                    fastScrollView.setVisibility(View.GONE);
                    // Playback hides the timeline lists with INVISIBLE, so their layout space
                    // stays while the preview runs.
                    timeline.framesList.setVisibility(View.INVISIBLE);
                    if(isAudioTimelineVisible())
                    {
                        timeline.audioList.setVisibility(View.INVISIBLE);
                    }
                    break;
                }

                case FAST_SCROLL_STATE:
                {
                    TransitionSet set = new TransitionSet();
                    set.setOrdering(TransitionSet.ORDERING_TOGETHER);

                    Fade slide = new Fade(Fade.IN);
                    slide.setDuration(195L);
                    slide.addTarget(fastScrollView);
                    slide.addTarget(timeline.framesList);
                    if(isAudioTimelineVisible())
                    {
                        slide.addTarget(timeline.audioList);
                    }
                    set.addTransition(slide);

                    Fade slideOut = new Fade(Fade.OUT);
                    slideOut.setDuration(195L);
                    slideOut.addTarget(topMenuView);
                    slideOut.addTarget(toolsMenu);
                    slideOut.addTarget(previewToggleButton);
                    slideOut.addTarget(audioButton);
                    slideOut.addTarget(layersButton);
                    slideOut.addTarget(transformMenu);
                    slideOut.addTarget(rulersMenu);
                    slideOut.addTarget(previewTimeView);
                    set.addTransition(slideOut);

                    TransitionManager.beginDelayedTransition(rootLayout, set);

                    topMenuView.setVisibility(View.GONE);
                    toolsMenu.setVisibility(View.GONE);
                    previewToggleButton.setVisibility(View.GONE);
                    audioButton.setVisibility(View.INVISIBLE);
                    layersButton.setVisibility(View.INVISIBLE);
                    transformMenu.setVisibility(View.GONE);
                    rulersMenu.setVisibility(View.GONE);
                    playbackFpsView.setVisibility(View.GONE);
                    previewTimeView.setVisibility(View.GONE);
                    fastScrollView.setVisibility(View.VISIBLE);

                    timeline.framesList.setVisibility(View.VISIBLE);
                    if(isAudioTimelineVisible())
                    {
                        timeline.audioList.setVisibility(View.VISIBLE);
                    }
                    break;
                }

                default:
                {
                    break;
                }
            }
        }
        else if(StageMode.AUDIO_MODE == stageMode)
        {
            if(StageState.PLAYBACK_PREVIEW_STATE == targetState)
            {
                // The add-audio menu collapses before either audio-mode transition.
                collapseAddAudioMenu(true);

                Slide slideOutAnimation = new Slide(Gravity.BOTTOM);
                slideOutAnimation.addTarget(R.id.framesTimeline);

                Slide slideInAnimation = new Slide(Gravity.RIGHT);
                slideInAnimation.addTarget(addAudioButton);

                TransitionSet transitionSet = new TransitionSet();
                transitionSet.setOrdering(TransitionSet.ORDERING_TOGETHER);
                transitionSet.setDuration(195L);
                transitionSet.addTransition(slideOutAnimation);
                transitionSet.addTransition(slideInAnimation);

                TransitionManager.beginDelayedTransition(rootLayout, transitionSet);

                timeline.framesList.setVisibility(View.INVISIBLE);
                addAudioButton.setVisibility(View.GONE);
            }
            else
            {
                collapseAddAudioMenu(true);

                Slide slideOutAnimation = new Slide(Gravity.BOTTOM);
                slideOutAnimation.addTarget(timeline.framesList);

                Slide slideInAnimation = new Slide(Gravity.RIGHT);
                slideInAnimation.addTarget(addAudioButton);

                TransitionSet transitionSet = new TransitionSet();
                transitionSet.setOrdering(TransitionSet.ORDERING_TOGETHER);
                transitionSet.setDuration(195L);
                transitionSet.addTransition(slideOutAnimation);
                transitionSet.addTransition(slideInAnimation);

                TransitionManager.beginDelayedTransition(rootLayout, transitionSet);

                // Leaving playback in audio mode brings the frames list back only when the
                // previous state was playback; the add-audio button returns only once audio is
                // ready.
                if(audioReady)
                {
                    addAudioButton.setVisibility(View.VISIBLE);
                }

                if(StageState.PLAYBACK_PREVIEW_STATE == stageState)
                {
                    timeline.framesList.setVisibility(View.VISIBLE);
                }
            }
        }

        // The state is recorded even when the mode matched no branch.
        stageState = targetState;
    }

    /**
     * Applies one of two constraint templates to the root by inflating the chosen layout and
     * cloning its constraints; callers wanting animation begin a transition first.
     */
    private void applyTimelineConstraints(final boolean audioTimelineVisible)
    {
        ConstraintSet set = new ConstraintSet();
        Context ctx = getBaseContext();
        int layoutId = audioTimelineVisible ? R.layout.constraint_timeline_draw_mode_audio_enabled
                : R.layout.constraint_timeline_draw_mode_audio_disabled;
        ConstraintLayout holder = (ConstraintLayout)LayoutInflater.from(ctx).inflate(layoutId, null);

        // Copy the constraints and view properties of every child of the template layout.
        set.clone(holder);
        set.applyTo(rootLayout);
    }

    /**
     * Hides the record, library and import buttons, animated or at once, and does nothing if the
     * menu is not expanded. Above KITKAT the add button rotates back to 0 degrees; on older
     * versions its icon switches to ic_add instead. The buttons turn INVISIBLE when the animation
     * ends.
     */
    private void collapseAddAudioMenu(boolean animate)
    {
        if(addAudioMenuExpanded)
        {
            if(null != addAudioMenuAnimator)
            {
                addAudioMenuAnimator.cancel();
                addAudioMenuAnimator = null;
            }

            if(animate)
            {
                ObjectAnimator scaleXa = ObjectAnimator.ofFloat(recordAudioButton, "scaleX", 1.0F, 0.0F),
                        scaleYa = ObjectAnimator.ofFloat(recordAudioButton, "scaleY", 1.0F, 0.0F),
                        alphaA = ObjectAnimator.ofFloat(recordAudioButton, "alpha", 1.0F, 0.0F),
                        scaleXb = ObjectAnimator.ofFloat(libraryAudioButton, "scaleX", 1.0F, 0.0F),
                        scaleYb = ObjectAnimator.ofFloat(libraryAudioButton, "scaleY", 1.0F, 0.0F),
                        alphaB = ObjectAnimator.ofFloat(libraryAudioButton, "alpha", 1.0F, 0.0F),
                        scaleXc = ObjectAnimator.ofFloat(importAudioButton, "scaleX", 1.0F, 0.0F),
                        scaleYc = ObjectAnimator.ofFloat(importAudioButton, "scaleY", 1.0F, 0.0F),
                        alphaC = ObjectAnimator.ofFloat(importAudioButton, "alpha", 1.0F, 0.0F);
                AnimatorSet set = new AnimatorSet();
                set.setDuration(195L);
                set.setInterpolator(new FastOutSlowInInterpolator());

                if(Build.VERSION_CODES.KITKAT < Build.VERSION.SDK_INT)
                {
                    set.playTogether(
                            ObjectAnimator.ofFloat(addAudioButton, "rotation", 0.0F),
                            scaleXa,
                            scaleYa,
                            scaleXb,
                            scaleYb,
                            scaleXc,
                            scaleYc,
                            alphaA,
                            alphaB,
                            alphaC
                    );
                }
                else
                {
                    addAudioButton.setImageResource(R.drawable.ic_add);
                    set.playTogether(
                            scaleXa,
                            scaleYa,
                            scaleXb,
                            scaleYb,
                            scaleXc,
                            scaleYc,
                            alphaA,
                            alphaB,
                            alphaC
                    );
                }

                set.addListener(new Animator.AnimatorListener()
                {
                    @Override
                    public final void onAnimationEnd(final Animator animation)
                    {
                        recordAudioButton.setVisibility(View.INVISIBLE);
                        libraryAudioButton.setVisibility(View.INVISIBLE);
                        importAudioButton.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public final void onAnimationCancel(Animator animation)
                    {
                    }

                    @Override
                    public final void onAnimationRepeat(Animator animation)
                    {
                    }

                    @Override
                    public final void onAnimationStart(Animator animation)
                    {
                    }
                });
                set.start();
                addAudioMenuAnimator = set;
            }
            else
            {
                recordAudioButton.setVisibility(View.INVISIBLE);
                libraryAudioButton.setVisibility(View.INVISIBLE);
                importAudioButton.setVisibility(View.INVISIBLE);
            }

            // The flag drops at once, before any animation ends, so the next tap expands the menu
            // again.
            addAudioMenuExpanded = false;
        }
    }

    /**
     * Changes a view's visibility with an optional view animation. The target recorded by
     * VisibilityAnimationListener is compared, not the current visibility, so a fade in progress
     * already counts and a repeated request is ignored; animation id 0 applies the change
     * immediately.
     */
    private void animateVisibility(View view, int visibility, int animationId)
    {
        if(VisibilityAnimationListener.getTargetVisibility(view) != visibility)
        {
            if(animationId == 0)
            {
                VisibilityAnimationListener.setTargetVisibility(view, visibility);
                view.setVisibility(visibility);
                return;
            }
            Animation animation = AnimationUtils.loadAnimation(this, animationId);
            animation.setAnimationListener(new VisibilityAnimationListener(view, visibility));
            view.startAnimation(animation);
        }
    }

    /**
     * Answers the layers screen through LayersHost with the more-layers feature check.
     */
    @Override
    public final boolean canEditLayers()
    {
        return isFeatureUnlocked(PremiumFeature.FEATURE_MORE_LAYERS, true);
    }

    /**
     * With reload, the loader restarts at frameNumber, or at the active frame clamped to the count
     * when frameNumber is negative, e.g. active 12 with 10 frames gives 9. Without reload, a frame
     * number of 0 or more is scrolled to and activated directly. The viewer is popped from the
     * back stack in every case.
     */
    @Override
    public final void onFramesViewerClosed(
            int frameNumber,
            boolean reload)
    {
        if(reload)
        {
            if(0 > frameNumber)
            {
                frameNumber = frameController.activeFrameNumber;
                if(frameNumber >= this.frameCount)
                {
                    frameNumber = this.frameCount - 1;
                }
            }
            reloadFramesAt(frameNumber);
        }
        else if(0 <= frameNumber)
        {
            TimelineController timelineController = this.timeline;
            timelineController.layoutManager.scrollToPosition(frameNumber);
            timelineController.invalidateScroll(true);
            timelineController.updateScrollPosition();
            setActiveFrame(framesAdapter.getItemId(frameNumber), frameNumber, true);
        }

        getSupportFragmentManager().popBackStack();
    }

    /**
     * Builds the frames loader for this project. Outside audio mode, muted or empty audio gives an
     * expected frame count of 0; otherwise it is derived from the audio duration at 44100 Hz and
     * the project fps. Loader id 7 also receives the position from its args.
     */
    @Override
    public final Loader<Cursor> onCreateLoader(
            int id,
            Bundle args)
    {
        final ProjectInfo info = this.projectInfo;
        final int expectedFramesCount;
        if(StageMode.AUDIO_MODE != stageMode
                && (multiTrack.isMasterMuted() || multiTrack.isEmpty()))
        {
            expectedFramesCount = 0;
        }
        else
        {
            expectedFramesCount = MultiTrack.getFrameCountFromAudioDuration(
                    multiTrack.getDuration(), 44100, info.fps);
        }

        if(7 == id)
        {
            int position = args.getInt("position");
            FramesCursorLoader loader = new FramesCursorLoader(this, FramesAdapter.PROJECTION,
                    info.id, args, true, expectedFramesCount);
            loader.position = position;
            return loader;
        }

        return new FramesCursorLoader(this, FramesAdapter.PROJECTION,
                info.id, args, true, expectedFramesCount);
    }

    /**
     * The adapter drops its cursor when the loader is reset.
     */
    @Override
    public final void onLoaderReset(Loader<Cursor> loader)
    {
        framesAdapter.swapCursor(null, true);
    }

    private void loadRewardedAd()
    {
    }

    /**
     * The rewarded-ad callbacks only move adState between AD_LOADED and AD_NOT_AVAILABLE;
     * importAudioFile reads it.
     */
    public final void onRewardedAdLoaded()
    {
        adState = AdState.AD_LOADED;
    }

    public final void onRewardedAdFailedToLoad(int errorCode)
    {
        adState = AdState.AD_NOT_AVAILABLE;
    }

    /**
     * When an ad closes, a held reward opens the audio chooser as request 104, and another ad load
     * is requested.
     */
    public final void onRewardedAdClosed()
    {
        adState = AdState.AD_NOT_AVAILABLE;

        if(importAudioRewarded)
        {
            Intent importFile = new Intent();
            importFile.setType("audio/*");
            importFile.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(importFile, "Select audio to import"), 104);
        }

        loadRewardedAd();
    }

    /**
     * Called when a FramesTask insert or paste completes; both positions go in the args so
     * onLoadFinished can keep the active frame where it was.
     */
    private void reloadFramesAfterInsert(int activePosition, int insertPosition)
    {
        Bundle args = new Bundle();
        args.putInt("action", LOAD_ACTION_MOVE);
        args.putInt("activePosition", activePosition);
        args.putInt("insertPosition", insertPosition);
        getSupportLoaderManager().restartLoader(0, args, this);
    }

    /**
     * Called when a FramesTask removal completes; both positions go in the args so onLoadFinished
     * can pick the new active frame.
     */
    private void reloadFramesAfterDelete(int activePosition, int deletePosition)
    {
        Bundle args = new Bundle();
        args.putInt("action", LOAD_ACTION_DELETE);
        args.putInt("activePosition", activePosition);
        args.putInt("deletePosition", deletePosition);
        getSupportLoaderManager().restartLoader(0, args, this);
    }

    /**
     * Final load step: preloads frames around the stored active frame, then either replays audio
     * picked during loading, which opens the editor and audio mode, or enters draw mode. If the
     * activity is no longer valid it only logs.
     */
    private void onProjectLoadComplete()
    {
        if(isActivityValid())
        {
            frameController.preloadFrames(projectInfo.activeFrameNumber, framesAdapter.cursor, true);
            if(audioReady && null != pendingAudioArgs)
            {
                final Bundle args = pendingAudioArgs;
                pendingAudioArgs = null;
                addAudio(args.getInt("audioType"), args.getString("audioTitle"), args.getString("audioFile"),
                        args.getBoolean("fromRecording"));
                return;
            }
            setActiveStageMode(StageMode.DRAW_MODE);
            return;
        }
        Log.w(TAG, "onProjectLoadComplete() -> Activity no longer valid!!");
    }

    /**
     * The cover is hidden 150 ms after the call, and only if it was shown.
     */
    private void hideCoverImage()
    {
        if(coverImage.getVisibility() == View.VISIBLE)
        {
            coverImage.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    coverImage.setVisibility(View.GONE);
                }
            }, 150L);
        }
    }

    /**
     * Shows text in the info label in draw mode only, fading it out after 1 s; each message clears
     * the running fade and restarts the delay, so a stream of updates keeps the label visible.
     */
    private void showCanvasInfo(String info)
    {
        if(StageMode.DRAW_MODE == stageMode)
        {
            canvasInfoView.setText(info);
            canvasInfoView.clearAnimation();
            canvasInfoView.setVisibility(View.VISIBLE);

            Animation fadeOut = AnimationUtils.loadAnimation(getBaseContext(),
                    R.anim.fade_out);
            fadeOut.setAnimationListener(new VisibilityAnimationListener(canvasInfoView, View.GONE));
            fadeOut.setStartOffset(1000L);
            canvasInfoView.startAnimation(fadeOut);
        }
    }

    /**
     * Restarts loader 7 with the position; used when a frame of type 1 is saved.
     */
    private void reloadFrameAt(int position)
    {
        Bundle args = new Bundle();
        args.putInt("action", LOAD_ACTION_DELETE_LAYER);
        args.putInt("position", position);
        getSupportLoaderManager().restartLoader(7, args, this);
    }

    private void onFrameInserted()
    {
        Bundle args = new Bundle();
        args.putInt("action", LOAD_ACTION_INSERT);
        getSupportLoaderManager().restartLoader(0, args, this);
    }

    /**
     * Stores the chosen index as the add-frame behaviour that onAddFrameClick switches on, with
     * the current value pre-checked.
     */
    private void showAddFrameBehaviorDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_add_frame_default_action);
        int selectedItem = StagePreferences.getAddFrameBehavior();
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                StagePreferences.setAddFrameBehavior(which);
                dialog.dismiss();
            }
        };
        builder.setSingleChoiceItems(R.array.dialog_choices_add_frame_behavior, selectedItem, onClickListener);
        builder.show();
    }

    /**
     * Saves the frame, then opens the layers screen for the active frame in the fragment
     * container.
     */
    private void showLayersFragment()
    {
        frameController.saveFrame();
        replaceFragment(LayersFragment.newInstance(projectInfo.id, getActiveFrameId(), projectInfo.getAspectRatio())).commit();
    }

    /**
     * Scales and fades the three buttons in, starting the library scale 50 ms and the import scale
     * 100 ms late. Above KITKAT the add button rotates to 45 degrees; on older versions its icon
     * becomes ic_close. The buttons become visible when the animation starts.
     */
    private void expandAddAudioMenu()
    {
        if(!addAudioMenuExpanded)
        {
            if(addAudioMenuAnimator != null)
            {
                addAudioMenuAnimator.cancel();
            }

            ObjectAnimator scaleXa = ObjectAnimator.ofFloat(recordAudioButton, "scaleX", 0.0F, 1.0F);
            ObjectAnimator scaleYa = ObjectAnimator.ofFloat(recordAudioButton, "scaleY", 0.0F, 1.0F);
            ObjectAnimator alphaA = ObjectAnimator.ofFloat(recordAudioButton, "alpha", 0.0F, 1.0F);
            // Library and import scales are set to 0 first because their scale animations start
            // late while their alpha rises at once, and they would otherwise show at their
            // previous scale during the delay.
            libraryAudioButton.setScaleX(0.0F);
            libraryAudioButton.setScaleY(0.0F);
            ObjectAnimator scaleXb = ObjectAnimator.ofFloat(libraryAudioButton, "scaleX", 0.0F, 1.0F);
            ObjectAnimator scaleYb = ObjectAnimator.ofFloat(libraryAudioButton, "scaleY", 0.0F, 1.0F);
            ObjectAnimator alphaB = ObjectAnimator.ofFloat(libraryAudioButton, "alpha", 0.0F, 1.0F);
            scaleXb.setStartDelay(50L);
            scaleYb.setStartDelay(50L);
            importAudioButton.setScaleX(0.0F);
            importAudioButton.setScaleY(0.0F);
            ObjectAnimator scaleXc = ObjectAnimator.ofFloat(importAudioButton, "scaleX", 0.0F, 1.0F);
            ObjectAnimator scaleYc = ObjectAnimator.ofFloat(importAudioButton, "scaleY", 0.0F, 1.0F);
            ObjectAnimator alphaC = ObjectAnimator.ofFloat(importAudioButton, "alpha", 0.0F, 1.0F);
            scaleXc.setStartDelay(100L);
            scaleYc.setStartDelay(100L);

            AnimatorSet set = new AnimatorSet();
            set.setDuration(195L);
            set.setInterpolator(new FastOutSlowInInterpolator());
            if(Build.VERSION_CODES.KITKAT < Build.VERSION.SDK_INT)
            {
                set.playTogether(ObjectAnimator.ofFloat(addAudioButton, "rotation", 45.0F), scaleXa,
                        scaleYa, scaleXb, scaleYb, scaleXc, scaleYc, alphaA, alphaB, alphaC);
            }
            else
            {
                addAudioButton.setImageResource(R.drawable.ic_close);
                set.playTogether(scaleXa, scaleYa, scaleXb, scaleYb, scaleXc, scaleYc, alphaA, alphaB, alphaC);
            }

            set.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    recordAudioButton.setVisibility(View.VISIBLE);
                    libraryAudioButton.setVisibility(View.VISIBLE);
                    importAudioButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {
                }

                @Override
                public void onAnimationRepeat(Animator animation)
                {
                }
            });
            set.start();
            addAudioMenuAnimator = set;
            addAudioMenuExpanded = true;
        }
    }

    /**
     * With a loaded ad and no reward held, a dialog is shown whose purchase button runs the
     * feature check; otherwise the audio chooser opens as request 104 if a reward is held or the
     * feature check passes.
     */
    private void importAudioFile()
    {
        if(!importAudioRewarded && AdState.AD_LOADED == adState)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_title_reward_ad_import_audio);
            builder.setMessage(R.string.dialog_message_reward_ad_import_audio);
            builder.setNegativeButton(R.string.dialog_action_watch_rewarded_ad, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.dialog_action_purchase_feature, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    isFeatureUnlocked(PremiumFeature.FEATURE_IMPORT_AUDIO, true);
                }
            });
            builder.setNeutralButton(R.string.dialog_action_dismiss, null);
            builder.show();
        }
        else if(importAudioRewarded || isFeatureUnlocked(PremiumFeature.FEATURE_IMPORT_AUDIO, true))
        {
            Intent importFile = new Intent();
            importFile.setType("audio/*");
            importFile.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(importFile, "Select audio to import"), 104);
        }
    }

    /**
     * Animates the bounds of both timelines, the preview button and the audio and layers buttons
     * and fades the audio timeline, all together over 195 ms; used when mute changes the template.
     */
    private Transition createTimelineTransition(boolean audioTimelineVisible)
    {
        ChangeBounds changeBounds = new ChangeBounds();
        changeBounds.addTarget(R.id.audioTimeline);
        changeBounds.addTarget(R.id.framesTimeline);
        changeBounds.addTarget(R.id.previewToggle);
        changeBounds.addTarget(audioButton);
        changeBounds.addTarget(layersButton);

        Fade fade = new Fade();
        fade.addTarget(R.id.audioTimeline);

        return new TransitionSet().setDuration(195L).addTransition(changeBounds).addTransition(fade).setOrdering(TransitionSet.ORDERING_TOGETHER);
    }

    private void showToolFragment(Fragment fragment, int enterAnimation, int exitAnimation)
    {
        replaceFragment(fragment)
                .setCustomAnimations(enterAnimation, 0, 0, exitAnimation)
                .commit();
    }

    /**
     * Pastes a clipboard frame at insertPosition through FramesTask with every layer id and the
     * image format, reloading with the move action on completion. Non-frame items are only logged;
     * the item is released whenever one was obtained.
     */
    private void pasteFrame(final int activePosition, final int insertPosition)
    {
        final List<Layer> layers = layersManager.getLayers();
        final int[] layerIds = new int[layers.size()];
        for(int i = 0; i < layerIds.length; ++i)
        {
            layerIds[i] = layers.get(i).id;
        }

        FramesTask framesTask = new FramesTask(this, new FramesTask.Listener()
        {
            @Override
            public void onTaskComplete(int result)
            {
                reloadFramesAfterInsert(activePosition, insertPosition);
            }
        }, false);

        final ClipboardItem clipboardItem = Clipboard.getItem();
        if(null != clipboardItem)
        {
            if(ClipboardItem.TYPE_FRAME == clipboardItem.getType())
            {
                framesTask.pasteFrame(projectInfo.id, insertPosition, layerIds, projectInfo.imageFormat,
                        (FrameClipboardItem)clipboardItem);
            }
            else
            {
                Log.e(TAG, "pasteFrame() -> Clipboard item type not supported here...");
            }

            clipboardItem.release();
            return;
        }
        Log.w(TAG, "pasteFrame() -> Clipboard item not available!");
    }

    /**
     * Inserts a blank frame at insertPosition in the background and reloads with the move action
     * when done.
     */
    private void insertEmptyFrame(final int activePosition, final int insertPosition)
    {
        new FramesTask(this, new FramesTask.Listener()
        {
            @Override
            public void onTaskComplete(int result)
            {
                reloadFramesAfterInsert(activePosition, insertPosition);
            }
        }, false).insertFrame(projectInfo.id, insertPosition);
    }

    /**
     * Saves the frame, then hands one frame with every layer id to FramesTask.copyFrames; the
     * SparseArray holds the frame id at key 0, and completion needs no reload.
     */
    private void copyFrame(long frameId)
    {
        frameController.saveFrame();

        final List<Layer> layers = layersManager.getLayers();
        final int[] layerIds = new int[layers.size()];
        for(int i = 0; i < layerIds.length; ++i)
        {
            layerIds[i] = layers.get(i).id;
        }

        FramesTask framesTask = new FramesTask(this, new FramesTask.Listener()
        {
            @Override
            public void onTaskComplete(int result)
            {
            }
        }, false);
        long projectId = projectInfo.id;
        int imageFormat = projectInfo.imageFormat;
        final SparseArray<Long> frames = new SparseArray<>(1);
        frames.put(0, frameId);
        framesTask.copyFrames(projectId, frames, layerIds, imageFormat);
    }

    /**
     * Runs one RemoveFramesRequest on the pool executor, setting the removing-frames message when
     * the task has a progress dialog; completion reloads with the delete action using the
     * positions read at confirmation.
     */
    private void removeFrame(
            final long frameId,
            final int activePosition,
            final int position)
    {
        FramesTask framesTask = new FramesTask(this, new FramesTask.Listener()
        {
            @Override
            public void onTaskComplete(int result)
            {
                reloadFramesAfterDelete(activePosition, position);
            }
        }, false);
        final long projectId = projectInfo.id;
        if(framesTask.progressDialog != null)
        {
            framesTask.progressDialog.setMessage(framesTask.context.getString(R.string.dialog_progress_removing_frames));
        }
        final SparseArray<Long> frames = new SparseArray<>(1);
        frames.put(0, frameId);
        framesTask.executeOnExecutor(FramesTask.THREAD_POOL_EXECUTOR,
                new FramesTask.RemoveFramesRequest(framesTask.context, projectId, frames, true));
    }

    /**
     * Saves the frame, then opens the grid dialog with the project's current grid values.
     */
    private void showGridSettings()
    {
        frameController.saveFrame();
        GridSettingsDialog.newInstance(projectInfo.gridEnabled, projectInfo.gridSettings)
                .show(getSupportFragmentManager(), null);
    }

    /**
     * Saves the frame, then opens the onion dialog with the project's current onion values.
     */
    private void showOnionSettings()
    {
        frameController.saveFrame();
        OnionSettingsDialog.newInstance(projectInfo.onionEnabled, projectInfo.onionSettings)
                .show(getSupportFragmentManager(), null);
    }

    /**
     * Builds the viewer's arguments: all layer ids, plus ids and opacities of visible layers in
     * parallel arrays, so two visible layers give two arrays of length 2 with matching indices.
     * The viewer replaces the container content and joins the back stack; onFramesViewerClosed
     * pops it.
     */
    private void showFramesViewer()
    {
        frameController.saveFrame();
        List<Layer> layers = layersManager.getLayers();
        List<Layer> visibleLayers = layersManager.getVisibleLayers();
        int layersCount = layers.size();
        int visibleCount = visibleLayers.size();
        int[] layerIds = new int[layersCount];
        int[] visibleLayerIds = new int[visibleCount];
        float[] opacities = new float[visibleCount];
        for(int i = 0; i < layersCount; i++)
        {
            layerIds[i] = layers.get(i).id;
        }
        for(int i = 0; i < visibleCount; i++)
        {
            Layer layer = visibleLayers.get(i);
            visibleLayerIds[i] = layer.id;
            opacities[i] = layer.opacity;
        }

        FramesViewerFragment fragment = FramesViewerFragment.newInstance(projectInfo.id, projectInfo.imageFormat,
                projectInfo.getAspectRatio(), frameController.activeFrameNumber, layerIds, visibleLayerIds, opacities);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, null);
        transaction.setCustomAnimations(R.anim.stage_slide_in_from_bottom, 0, 0,
                R.anim.stage_slide_out_from_bottom);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * First progress step, on the main thread: stores ProjectInfo and applies it to input flags,
     * image caching, layers, the frame controller, onion and grid settings, the adapters and the
     * canvas, then loads the active frame. A canvas setup failure ends the activity, through a
     * memory warning dialog for status -7.
     */
    private void onProjectInfoLoaded(ProjectInfo info)
    {
        this.projectInfo = info;
        switch(info.drawInputType)
        {
            case 1:
            {
                // Draw input types 1 and 2 set canvas flag 1 or 2; 0 or any other value sets
                // neither. Disabled stylus pressure adds flag 8.
                canvasView.setInputFlag(0, 1);
                break;
            }

            case 2:
            {
                canvasView.setInputFlag(0, 2);
                break;
            }

            default:
            {
                break;
            }
        }

        if(!info.stylusPressureEnabled)
        {
            canvasView.setInputFlag(0, 8);
        }

        // Cache count is cache memory divided by one canvas at 4 bytes per pixel; e.g. 64 MiB with
        // a 1280x720 canvas (3,686,400 bytes) gives 18 images.
        framesManager.setCacheImageCount(DeviceMemory.getCacheMemory() / (info.canvasHeight * info.canvasWidth * 4));
        layersManager.loadState(info.layersState);

        FrameController controller = this.frameController;
        controller.projectId = info.id;
        controller.imageFormat = info.imageFormat;
        controller.projectDir = this.projectDir;

        framesManager.setTraditionalOnionEnabled(info.onionSettings.traditionalColorEnabled);
        frameController.setOnionEnabled(info.onionEnabled, false);
        frameController.setOnionSettings(info.onionSettings, false);

        framesAdapter.setVisibleLayers(layersManager.getVisibleLayers());
        framesAdapter.setBackground(new BitmapDrawable(getResources(), info.timelineBackground));
        timeline.setProjectParams(info.getAspectRatio(), info.fps);

        // The quick layer adapter is created only here, so setActiveFrame, which uses it, must not
        // run before this point.
        layersQuickAdapter = new LayersQuickAdapter(framesManager, layersManager, projectInfo.getAspectRatio());
        layersQuickAdapter.setActiveFrameId(getActiveFrameId());
        layersQuickView.setAdapter(layersQuickAdapter);

        // A non-zero setup status stops loading here, before tool state is restored.
        final int status = canvasView.setup(info.canvasWidth, info.canvasHeight);
        if(0 != status)
        {
            if(-7 == status)
            {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_title_memory_warning)
                        .setMessage(R.string.dialog_warn_memory)
                        .setNegativeButton(R.string.dialog_action_dismiss, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                finish();
                            }
                        })
                        .show();
                return;
            }

            Toast.makeText(this, R.string.toast_warn_unable_to_open_project, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Tool state loads after setup succeeds; the stored active frame is loaded without
        // preloading, which onProjectLoadComplete does later.
        canvasView.getToolManager().loadState(info.toolsState);
        toolsMenu.syncTools();
        canvasView.setGridSettings(info.gridSettings, false);
        canvasView.setGridEnabled(info.gridEnabled);
        setActiveFrame(info.activeFrameId, info.activeFrameNumber, false);
    }

    /**
     * Second progress step: marks audio ready, stops playback, updates the mute indicator and
     * timeline template and ends the editor's loading state. With canvas and frames loaded and the
     * audio timeline shown, frames are refreshed so the audio-derived count applies. Pending audio
     * is replayed here only after loading mode ends; otherwise onProjectLoadComplete does it.
     */
    private void onAudioLoaded()
    {
        audioReady = true;

        if(playbackController.isPlaying)
        {
            playbackController.stop();
        }

        audioButton.setActivated(multiTrack.isMasterMuted());
        final boolean showAudioTimeline = isAudioTimelineVisible();
        applyTimelineConstraints(showAudioTimeline);
        if(null != audioEditorFragment)
        {
            audioEditorFragment.setLoading(false);
            if(audioEditorFragment.isVisible())
            {
                addAudioButton.hide();
            }
        }

        if(canvasLoaded && framesLoaded && showAudioTimeline)
        {
            refreshFrames();
        }

        if(StageMode.LOADING_PROJECT_MODE != stageMode && null != pendingAudioArgs)
        {
            final Bundle args = pendingAudioArgs;
            pendingAudioArgs = null;
            addAudio(args.getInt("audioType"), args.getString("audioTitle"), args.getString("audioFile"),
                    args.getBoolean("fromRecording"));
        }
    }

    /**
     * Any non-zero load result logs, shows a toast and ends the activity.
     */
    private void onProjectLoadFailed(int error)
    {
        Log.e(TAG, "Unable to load project! err=" + error);
        Toast.makeText(this, R.string.toast_warn_unable_to_open_project, Toast.LENGTH_SHORT).show();
        finish();
    }

    public final void onRewardedAdOpened()
    {
    }

    public final void onRewardedVideoStarted()
    {
    }

    public final void onRewardedAdLeftApplication()
    {
    }

    @Override
    public final void onAudioPlaybackChanged(boolean playing)
    {
    }

    public final void onRewardedVideoCompleted()
    {
    }

    /**
     * Project settings filled by ProjectLoadTask from the projects table and preferences, then
     * applied in onProjectInfoLoaded.
     */
    public static final class ProjectInfo
    {
        public long id;

        public String name;

        public int canvasWidth;

        public int canvasHeight;

        public int fps;

        public int imageFormat;

        /**
         * Reset to 0 by the load task when the stored number has no valid frame id.
         */
        public int activeFrameNumber;

        public String toolsState;

        public String layersState;

        public String tracksState;

        /**
         * Frame id matching activeFrameNumber; positive whenever loading succeeds.
         */
        public long activeFrameId;

        /**
         * Bitmap at the timeline height with the canvas aspect ratio, used as the thumbnail
         * background.
         */
        public Bitmap timelineBackground;

        /**
         * Parsed from a string preference whose default is "0".
         */
        public int drawInputType;

        public boolean stylusPressureEnabled;

        public boolean onionEnabled;

        public OnionSettings onionSettings;

        public boolean gridEnabled;

        public GridSettings gridSettings;

        /**
         * Width over height in float, e.g. 1280x720 gives about 1.78; a height of 0 gives infinity
         * or NaN rather than an exception.
         */
        public final float getAspectRatio()
        {
            return (float)canvasWidth / canvasHeight;
        }
    }

    /**
     * Handler built in onCreate on the main looper; MSG_LAYERS_UPDATE_THUMBS refreshes the
     * adapter's visible layers, other codes get default handling.
     */
    final class LayersHandler extends Handler
    {
        public LayersHandler()
        {
        }

        @Override
        public final void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case MSG_LAYERS_UPDATE_THUMBS:
                {
                    framesAdapter.setVisibleLayers(layersManager.getVisibleLayers());
                    break;
                }

                default:
                {
                    super.handleMessage(msg);
                }
            }
        }
    }

    /**
     * Loads the project off the main thread in two steps reported through publishProgress, so the
     * canvas is set up before audio finishes loading. It keeps its own MultiTrack reference from
     * onPreExecute until onPostExecute or onCancelled.
     */
    private static final class ProjectLoadTask extends AsyncTask<Long, Integer, Integer>
    {
        private MultiTrack multiTrack;

        private final int progressProjectInfoLoaded;

        private final int progressAudioLoaded;

        /**
         * The main-thread callbacks check isActivityValid before using this reference.
         */
        private StageActivity activity;

        /**
         * Filled in doInBackground and read on the main thread by onProgressUpdate.
         */
        private ProjectInfo projectInfo;

        public ProjectLoadTask(StageActivity activity)
        {
            progressProjectInfoLoaded = LOAD_UPDATE_UI_RESOURCES;
            progressAudioLoaded = LOAD_BUILD_UI;
            this.activity = activity;
            projectInfo = null;
        }

        @Override
        protected final void onPreExecute()
        {
            // The reference is taken on the main thread before background work, so the tracks stay
            // usable even if onDestroy releases the activity's own reference.
            multiTrack = activity.multiTrack.acquireReference();
        }

        @Override
        protected final Integer doInBackground(Long... params)
        {
            long projectId = params[0];
            // Values are read by index 0 to 9 in this column order.
            String[] columns = {"_id", "name", "canvasWidth", "canvasHeight", "fps", "format", "activeFrameNumber",
                    "toolsState", "layersState", "tracksState"};
            Cursor cursor = ProjectsTable.query(activity, projectId, columns);
            int result = RESULT_ITEM_NOT_FOUND;
            ProjectInfo info = null;
            if(null != cursor)
            {
                // Only the first row is read; a null or empty cursor leaves RESULT_ITEM_NOT_FOUND.
                if(cursor.moveToFirst())
                {
                    info = new ProjectInfo();
                    info.id = cursor.getLong(0);
                    info.name = cursor.getString(1);
                    info.canvasWidth = cursor.getInt(2);
                    info.canvasHeight = cursor.getInt(3);
                    info.fps = cursor.getInt(4);
                    info.imageFormat = cursor.getInt(5);
                    info.activeFrameNumber = cursor.getInt(6);
                    info.toolsState = cursor.getString(7);
                    info.layersState = cursor.getString(8);
                    info.tracksState = cursor.getString(9);
                    result = 0;
                }
                else
                {
                    Log.e(TAG, "Unable to find project! Result is empty!");
                }

                cursor.close();
            }
            else
            {
                Log.e(TAG, "Unable to find project! Result is null!");
            }

            if(0 == result)
            {
                activity.framesManager.setImageFileFormat(info.imageFormat);
                // A stored number without a positive frame id falls back to frame 0; if that also
                // fails the project is reported corrupted.
                info.activeFrameId = FramesTable.getFrameId(activity, info.id, info.activeFrameNumber);
                if(0L >= info.activeFrameId)
                {
                    Log.w(TAG, "Unable to get the active frame number!");
                    info.activeFrameNumber = 0;
                    info.activeFrameId = FramesTable.getFrameId(activity, info.id, 0);
                    if(0L >= info.activeFrameId)
                    {
                        Log.w(TAG, "Can't find a valid frameId! Something must be wrong with this project!");
                        result = RESULT_PROJECT_FRAME_CORRUPTED;
                    }
                }
            }

            if(0 == result)
            {
                // The background keeps the canvas ratio at the timeline height, e.g. 96 px high at
                // 16:9 gives 170 px wide; createBitmap throws IllegalArgumentException for a zero
                // size, which becomes result -2.
                final int timelineHeight = activity.getResources()
                        .getDimensionPixelSize(R.dimen.frames_timeline_height);
                final int timelineWidth = (int)(timelineHeight * info.getAspectRatio());
                try
                {
                    info.timelineBackground = Bitmap.createBitmap(
                            timelineWidth,
                            timelineHeight,
                            Bitmap.Config.ARGB_8888);
                    activity.framesManager.loadMainBackground(info.timelineBackground);
                }
                catch(IllegalArgumentException e)
                {
                    Log.e(TAG, "Unable to create frames timeline background!", e);
                    result = -2;
                }
            }

            if(0 == result)
            {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                // A non-numeric stored value throws NumberFormatException from parseInt.
                info.drawInputType = Integer.parseInt(prefs.getString("draw_input_type_key", "0"));
                info.stylusPressureEnabled = prefs.getBoolean("stylus_pressure_key", true);
                info.onionEnabled = StagePreferences.isOnionEnabled(true);
                info.onionSettings = StagePreferences.getOnionSettings(false);
                info.gridEnabled = StagePreferences.isGridEnabled(false);
                info.gridSettings = StagePreferences.getGridSettings(false);
                projectInfo = info;

                // Project info is published before the tracks load, so onProjectInfoLoaded sets up
                // the canvas meanwhile.
                publishProgress(LOAD_UPDATE_UI_RESOURCES);

                // The project always gets 6 audio tracks.
                multiTrack.loadState(info.tracksState);

                // E.g. 2 saved tracks get "Track 3" to "Track 6" added; a failed add is only
                // logged.
                final int tracksExpected = 6;
                if(tracksExpected > multiTrack.getTracksCount())
                {
                    for(int t = multiTrack.getTracksCount(); t < tracksExpected; ++t)
                    {
                        if(!multiTrack.addTrack("Track " + (t + 1)))
                        {
                            Log.w(TAG, "Failed to add track!");
                        }
                    }
                }

                publishProgress(LOAD_BUILD_UI);
            }

            return result;
        }

        @Override
        protected final void onProgressUpdate(Integer... values)
        {
            // Progress arriving after the activity is no longer valid is dropped.
            if(activity.isActivityValid())
            {
                switch(values[0])
                {
                    case LOAD_UPDATE_UI_RESOURCES:
                    {
                        activity.onProjectInfoLoaded(projectInfo);
                        return;
                    }

                    case LOAD_BUILD_UI:
                    {
                        activity.onAudioLoaded();
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
        }

        @Override
        protected final void onPostExecute(Integer result)
        {
            // The task's audio reference is released whatever the result; only a non-zero result
            // reaches onProjectLoadFailed.
            if(null != multiTrack)
            {
                multiTrack.releaseReference();
                multiTrack = null;
            }

            if(activity.isActivityValid() && 0 != result.intValue())
            {
                activity.onProjectLoadFailed(result);
            }
        }

        @Override
        protected final void onCancelled(Integer result)
        {
            // A cancelled task skips onPostExecute, so its audio reference is released here.
            if(null != multiTrack)
            {
                multiTrack.releaseReference();
                multiTrack = null;
            }
        }
    }

    private enum AdState
    {
        AD_NOT_AVAILABLE,
        AD_LOADING,
        AD_LOADED
    }

    /**
     * Overlay states within a mode; draw mode shows different controls for each, audio mode tells
     * only playback apart.
     */
    private enum StageState
    {
        IDLE_STATE,
        PLAYBACK_PREVIEW_STATE,
        SCRUBBING_STATE,
        FAST_SCROLL_STATE
    }

    /**
     * NA is only the starting value, so the first switch to loading mode is not taken as a repeat.
     */
    private enum StageMode
    {
        NA,
        LOADING_PROJECT_MODE,
        DRAW_MODE,
        AUDIO_MODE
    }
}
