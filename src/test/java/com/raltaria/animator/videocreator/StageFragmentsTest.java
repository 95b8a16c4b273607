/*
 * Checks, in a minimal activity standing in for the stage, that dropping one layer row onto
 * another in LayersFragment merges the two layers' images frame by frame. The test builds an 8×8
 * project with two frames and writes each layer's frame images straight into the layer
 * directories. It then shows the fragment, drags a row with raw touch events and confirms the
 * dialog. Last, it reads the merged images back from disk.
 */
package com.raltaria.animator.videocreator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.provider.contract.FramesTable;
import com.raltaria.animator.videocreator.provider.contract.ProjectsTable;
import com.raltaria.animator.videocreator.storage.ProjectFiles;
import com.vblast.fclib.io.FramesManager;
import com.vblast.fclib.layers.LayersManager;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StageFragmentsTest {

    /** Hosts the stage's fragments as the stage does. */
    public static class Host extends AppCompatActivity implements LayersFragment.LayersHost {
        /**
         * The fragment reaches both managers through the LayersHost methods, and the test gives
         * them the project path before the fragment is added.
         */
        final LayersManager layersManager = new LayersManager();
        final FramesManager framesManager = new FramesManager();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so that it applies to every view the fragment
            // later inflates.
            setTheme(R.style.Theme_Fc);
            super.onCreate(savedInstanceState);
        }

        @Override
        public LayersManager getLayersManager() {
            return layersManager;
        }

        @Override
        public boolean canEditLayers() {
            return true;
        }

        @Override
        public FramesManager getFramesManager() {
            return framesManager;
        }
    }

    private final Host host = Robolectric.buildActivity(Host.class).setup().get();

    private static void idle() {
        // Advances the paused main looper by 500 ms of fake time, running whatever was posted or
        // delayed within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static Bitmap image(int color, int fromX) {
        // Paints columns fromX through 7 in every row of an 8×8 bitmap. With fromX 4, columns 0 to
        // 3 stay transparent, as a new ARGB_8888 bitmap starts out.
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        for (int x = fromX; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                image.setPixel(x, y, color);
            }
        }
        return image;
    }

    private static void touch(View view, int action, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
        // Drawing after each event lets work that happens while drawing, such as the dragged row
        // following the finger, take place as it would on screen.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void draggingALayerOntoAnotherMergesTheirImagesInEveryFrame() {
        long projectId = ProjectsTable.create(host, "Test", 8, 8, 12);
        long first = FramesTable.getFrameId(host, projectId, 0);
        long second = FramesTable.insert(host, projectId, -1);
        File dir = ProjectFiles.getProjectDir(ProjectFiles.getProjectsDir(host), projectId);
        host.layersManager.setProjectPath(dir.getPath());
        host.layersManager.loadState(null);
        host.layersManager.addLayer(1, "Top", true);
        host.framesManager.setLayersManager(host.layersManager);
        host.framesManager.setProjectPath(dir.getPath());
        // In frame first, layer 1 is all red and layer 2 is blue only in columns 4 to 7. Frame
        // second has only a layer-2 image, which is all blue.
        FramesManager.writeImage(FramesManager.getImageFile(ProjectFiles.getLayerDir(dir, 1), first), image(Color.RED, 0));
        FramesManager.writeImage(FramesManager.getImageFile(ProjectFiles.getLayerDir(dir, 2), first), image(Color.BLUE, 4));
        FramesManager.writeImage(FramesManager.getImageFile(ProjectFiles.getLayerDir(dir, 2), second), image(Color.BLUE, 0));
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, LayersFragment.newInstance(projectId, first, 1)).commitNow();
        idle();

        // The top row's handle is dragged down until the row lies on the bottom row: the row
        // follows the finger when drawn, and the drop target is chosen once it has passed it.
        RecyclerView list = (RecyclerView) host.findViewById(R.id.list);
        View top = list.findViewHolderForAdapterPosition(1).itemView;
        // This is positive when row 0 lies below row 1, so spacing is the distance from the top
        // row down to the bottom one.
        int spacing = list.findViewHolderForAdapterPosition(0).itemView.getTop() - top.getTop();
        float x = top.getLeft() + 8, y = top.getTop() + top.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // The finger moves by 1 px, then half a spacing, one full spacing and one pixel past it,
        // so the row passes over the bottom row before release.
        for (float dy : new float[]{1, spacing / 2f, spacing, spacing + 1}) {
            touch(list, MotionEvent.ACTION_MOVE, x, y + dy);
        }
        touch(list, MotionEvent.ACTION_UP, x, y + spacing + 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The merge finishes asynchronously. The loop stops once one layer is left, or after 50
        // rounds of 500 ms.
        for (int i = 0; i < 50 && host.layersManager.getLayersCount() > 1; i++) {
            idle();
        }

        assertEquals(1, host.layersManager.getLayersCount());
        Bitmap merged = FramesManager.decode(FramesManager.getImageFile(ProjectFiles.getLayerDir(dir, 1), first));
        // Column 1 of frame first shows layer 1's red, since layer 2 is empty there. Column 6
        // shows blue, so layer 2's pixels lie over layer 1's in the result, which is stored in
        // layer 1's directory.
        assertEquals(Color.RED, merged.getPixel(1, 4));
        assertEquals(Color.BLUE, merged.getPixel(6, 4));
        // Frame second had no layer-1 image, so its merged image is layer 2's blue alone.
        merged = FramesManager.decode(FramesManager.getImageFile(ProjectFiles.getLayerDir(dir, 1), second));
        assertEquals(Color.BLUE, merged.getPixel(1, 4));
    }
}
