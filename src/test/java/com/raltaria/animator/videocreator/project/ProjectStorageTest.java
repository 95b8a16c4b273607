/*
 * Runs project storage code against the content provider and the app's files. It covers frame
 * insert, copy, paste and remove through a FramesTask, the padded frames loader, and project
 * auto-save. FramesTask results come back through a callback on the main looper, so run polls a
 * sentinel while idling that looper. Frame order is read back from FramesTable, image files are
 * checked in each layer's directory, and the clipboard is emptied after each test so no item
 * carries over.
 */
package com.raltaria.animator.videocreator.project;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.SparseArray;

import com.raltaria.animator.videocreator.StageActivity;
import com.raltaria.animator.videocreator.canvas.CanvasView;
import com.raltaria.animator.videocreator.clipboard.Clipboard;
import com.raltaria.animator.videocreator.clipboard.ClipboardItem;
import com.raltaria.animator.videocreator.clipboard.FrameClipboardItem;
import com.raltaria.animator.videocreator.provider.contract.FramesTable;
import com.raltaria.animator.videocreator.provider.contract.ProjectsTable;
import com.raltaria.animator.videocreator.storage.ProjectFiles;
import com.raltaria.animator.videocreator.storage.loader.FramesCursorLoader;
import com.vblast.fclib.audio.MultiTrack;
import com.vblast.fclib.io.FramesManager;
import com.vblast.fclib.layers.LayersManager;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectStorageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void clearClipboard() {
        Clipboard.setItem(null);
    }

    @Test
    public void framesInsertedPastedAndRemovedKeepTheirOrderAndFiles() throws Exception {
        long projectId = ProjectsTable.create(context, "Test", 8, 8, 12);
        File projectDir = ProjectFiles.getProjectDir(ProjectFiles.getProjectsDir(context), projectId);
        // Creating a project also writes a background file for index 0 into the project's
        // directory.
        assertTrue(ProjectFiles.getBackgroundFile(projectDir, 0).exists());
        long first = FramesTable.getFrameId(context, projectId, 0);
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // The first frame gets a red image in layer 1, the only layer the copy below finds a file
        // for.
        FramesManager.writeImage(image(projectDir, 1, first), red);

        // Inserting at position 0 pushes the original frame to position 1.
        assertEquals(0, run(task -> task.insertFrame(projectId, 0)));
        long inserted = FramesTable.getFrameId(context, projectId, 0);
        assertArrayEquals(new long[]{inserted, first}, frameIds(projectId));

        SparseArray<Long> frames = new SparseArray<>();
        frames.put(0, first);
        // Copying frame 0 over layers 1 and 2 puts one image per layer on the clipboard, in that
        // order; layer 2 has no file, so its entry is null.
        assertEquals(0, run(task -> task.copyFrames(projectId, frames, new int[]{1, 2}, 0)));
        ClipboardItem item = Clipboard.getItem();
        Bitmap[] images = (Bitmap[]) item.getData();
        assertEquals(Color.RED, images[0].getPixel(4, 4));
        assertNull(images[1]);

        // The copy's bottom image goes to the paste's bottom layer, 3.
        assertEquals(0, run(task -> task.pasteFrame(projectId, 1, new int[]{3, 1}, 0, (FrameClipboardItem) item)));
        // The item is released once the paste has used it.
        item.release();
        long pasted = FramesTable.getFrameId(context, projectId, 1);
        assertArrayEquals(new long[]{inserted, pasted, first}, frameIds(projectId));
        assertEquals(Color.RED, FramesManager.decode(image(projectDir, 3, pasted)).getPixel(4, 4));
        // Layer 1 receives the copy's null second image, so no file is written there for the
        // pasted frame.
        assertFalse(image(projectDir, 1, pasted).exists());

        frames.put(0, pasted);
        // Removing the pasted frame drops its row and its layer 3 file, and the first frame moves
        // back to position 1 with its layer 1 file still in place.
        assertEquals(0, run(task -> task.executeOnExecutor(FramesTask.THREAD_POOL_EXECUTOR,
                new FramesTask.RemoveFramesRequest(task.context, projectId, frames, true))));
        assertArrayEquals(new long[]{inserted, first}, frameIds(projectId));
        assertEquals(first, FramesTable.getFrameId(context, projectId, 1));
        assertFalse(image(projectDir, 3, pasted).exists());
        assertTrue(image(projectDir, 1, first).exists());
        // Removing the same frame a second time returns -1.
        assertEquals(-1, run(task -> task.executeOnExecutor(FramesTask.THREAD_POOL_EXECUTOR,
                new FramesTask.RemoveFramesRequest(task.context, projectId, frames, true))));
    }

    @Test
    public void loaderPadsTheFramesWithTypeOneRowsUpToTheExpectedCount() {
        long projectId = ProjectsTable.create(context, "Test", 8, 8, 12);
        long first = FramesTable.getFrameId(context, projectId, 0);
        // Columns 0, 1 and 2 of each cursor row hold the id, the frame number and the type.
        String[] projection = {FramesTable._ID, FramesTable.FRAME_NUMBER, FramesTable.TYPE};

        // The last argument is the expected count: 3 pads the one real frame with two extra rows,
        // while 0 leaves just the real row.
        try (Cursor cursor = new FramesCursorLoader(context, projection, projectId, null, true, 3).loadInBackground();
                Cursor unpadded = new FramesCursorLoader(context, projection, projectId, null, true, 0).loadInBackground()) {
            assertEquals(3, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(first, cursor.getLong(0));
            assertEquals(0, cursor.getInt(2));
            for (int number = 1; number < 3; number++) {
                cursor.moveToNext();
                // Padding rows have an id of 0 or less, the next frame numbers 1 and 2, and type
                // 1, where the real frame has type 0.
                assertTrue(cursor.getLong(0) <= 0);
                assertEquals(number, cursor.getInt(1));
                assertEquals(1, cursor.getInt(2));
            }
            assertEquals(1, unpadded.getCount());
        }
    }

    @Test
    public void autoSaveMergesPendingUpdatesIntoOneRowUpdate() throws Exception {
        long projectId = ProjectsTable.create(context, "Test", 8, 8, 12);
        AtomicInteger updates = new AtomicInteger();
        // Observing the projects URI with descendants included counts every change notification on
        // project rows.
        context.getContentResolver().registerContentObserver(ProjectsTable.CONTENT_URI, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        updates.incrementAndGet();
                    }
                });
        // The stage whose states are saved, with just the parts auto-save reads.
        StageActivity stage = Robolectric.buildActivity(StageActivity.class).get();
        // The activity is built but not created, so the fields auto-save reads are set here by
        // hand.
        stage.canvasView = new CanvasView(context, null);
        stage.layersManager = new LayersManager();
        stage.layersManager.loadState(null);
        stage.multiTrack = new MultiTrack();
        ProjectAutoSave save = new ProjectAutoSave(stage);
        save.projectId = projectId;
        // The worker runs on its own thread, and its handler is created on that thread's looper.
        HandlerThread thread = new HandlerThread("ProjectAutoSave", 10);
        thread.start();
        save.workerHandler = save.new WorkerHandler(thread.getLooper());

        // As the stage does for a tool change and for an audio tracks change.
        save.sendEmptyMessageDelayed(101, 500L);
        // Each message sent is also recorded by its code in pendingUpdates.
        save.pendingUpdates.add(101);
        save.onLayersChanged();
        save.sendEmptyMessageDelayed(103, 5000L);
        save.pendingUpdates.add(103);
        // After 600 ms only the 500 ms message is due. It writes once and leaves 102, added by
        // onLayersChanged, and 103 pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        shadowOf(thread.getLooper()).idle();
        assertEquals(1, updates.get());
        assertEquals("[102, 103]", save.pendingUpdates.toString());

        // saveNow writes everything still pending. The 10 s idle also passes the 5000 ms message,
        // yet the count rises by only one, so 102 and 103 land in a single row update.
        save.saveNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        shadowOf(thread.getLooper()).idle();
        assertEquals(2, updates.get());
        try (Cursor row = ProjectsTable.query(context, projectId,
                new String[]{"toolsState", "layersState", "tracksState"})) {
            row.moveToFirst();
            // Each saved column holds the matching state string of the tool manager, the layers
            // and the audio tracks.
            assertEquals(stage.canvasView.getToolManager().getState(), row.getString(0));
            assertEquals(stage.layersManager.getState(), row.getString(1));
            assertEquals(stage.multiTrack.getState(), row.getString(2));
        }

        // After message 201 the worker thread is expected to finish, and the join waits up to 5 s
        // for that.
        save.workerHandler.sendEmptyMessage(201);
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    /** Runs what start gives a new task without a progress dialog, and returns its result. */
    private int run(Consumer<FramesTask> start) throws InterruptedException {
        // Integer.MIN_VALUE marks "no result yet", because 0 and -1 are both real results.
        int[] result = {Integer.MIN_VALUE};
        start.accept(new FramesTask(context, value -> result[0] = value, true));
        // Polls at most 1000 times at 10 ms each, about 10 s, idling the main looper each time so
        // the result callback posted there can run; if it never runs, MIN_VALUE is returned and
        // the assert fails.
        for (int i = 0; i < 1000 && result[0] == Integer.MIN_VALUE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    private long[] frameIds(long projectId) {
        // The ids come back in cursor order, which the asserts treat as frame order.
        try (Cursor cursor = FramesTable.query(context, new String[]{FramesTable._ID}, projectId, true)) {
            long[] ids = new long[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                ids[i] = cursor.getLong(0);
            }
            return ids;
        }
    }

    private static File image(File projectDir, int layerId, long frameId) {
        // Each image file sits in a directory per layer and is named from the frame id.
        return FramesManager.getImageFile(ProjectFiles.getLayerDir(projectDir, layerId), frameId);
    }
}
