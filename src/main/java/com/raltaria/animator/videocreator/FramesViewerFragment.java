/*
 * Shows one frame of a project at a time, built from the main background and the visible layers,
 * with a slider to move between frames. onViewCreated reads all frame ids from the frames table
 * into an array indexed by slider position. Each slider change redraws that frame into a new
 * bitmap 720 pixels high. Closing goes through the host activity's Listener with the chosen
 * position or -1, and never asks for a reload.
 */
package com.raltaria.animator.videocreator;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.provider.contract.FramesTable;
import com.raltaria.animator.videocreator.storage.ProjectFiles;
import com.raltaria.animator.videocreator.widget.SimpleToolbar;
import com.vblast.fclib.io.FramesManager;

/**
 * The project's frames shown large, one at a time, the slider choosing which. Done hands the
 * frame shown to the host activity's Listener; close and back hand it -1.
 */
public class FramesViewerFragment extends StageFragment implements
        SeekBar.OnSeekBarChangeListener, SimpleToolbar.OnSimpleToolbarListener {

    /**
     * The host activity must implement this, since onOptionClicked casts getActivity to it.
     */
    public interface Listener {
        /** frameNumber: the frame to make active, or -1 to keep the active one. */
        void onFramesViewerClosed(int frameNumber, boolean reload);
    }

    /** The height the frames are drawn at. */
    private static final int FRAME_HEIGHT = 720;

    /**
     * Reads the background and layer images from the project folder set in onViewCreated.
     */
    private final FramesManager framesManager = new FramesManager();
    /**
     * Frame ids in cursor order; index i is slider position i.
     */
    private long[] frameIds;
    private ImageView frameImage;
    private TextView positionText;
    private SeekBar frames;

    /** The visible layers are drawn, bottom first; opacities[i] belongs to visibleLayerIds[i]. */
    public static FramesViewerFragment newInstance(long projectId, int imageFormat, float aspectRatio,
            int activeFrame, int[] layerIds, int[] visibleLayerIds, float[] opacities) {
        // Everything is kept in the arguments bundle, which survives the fragment being recreated.
        Bundle args = new Bundle();
        args.putLong("projectId", projectId);
        args.putInt("imageFormat", imageFormat);
        args.putFloat("aspectRatio", aspectRatio);
        args.putInt("activeFrame", activeFrame);
        args.putIntArray("visibleLayerIds", visibleLayerIds);
        args.putFloatArray("opacities", opacities);
        FramesViewerFragment fragment = new FramesViewerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_frames_viewer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle args = getArguments();
        long projectId = args.getLong("projectId");
        framesManager.setProjectPath(ProjectFiles.getProjectDir(
                ProjectFiles.getProjectsDir(getContext()), projectId).getPath());
        // The image format is set before the first frame is drawn below.
        framesManager.setImageFileFormat(args.getInt("imageFormat"));
        try (Cursor cursor = FramesTable.query(getContext(), new String[]{FramesTable._ID}, projectId, true)) {
            frameIds = new long[cursor.getCount()];
            while (cursor.moveToNext()) {
                frameIds[cursor.getPosition()] = cursor.getLong(0);
            }
        }
        ((SimpleToolbar) view.findViewById(R.id.toolbar)).setOnSimpleToolbarListener(this);
        frameImage = (ImageView) view.findViewById(R.id.frameImage);
        positionText = (TextView) view.findViewById(R.id.positionText);
        frames = (SeekBar) view.findViewById(R.id.frames);
        // With no frames the maximum stays 0, and the length check in onProgressChanged stops
        // position 0 from indexing the empty array.
        frames.setMax(Math.max(0, frameIds.length - 1));
        // SeekBar clamps an activeFrame beyond the last frame to the maximum.
        frames.setProgress(args.getInt("activeFrame"));
        // The listener is attached only afterwards, so this direct call draws the first frame.
        onProgressChanged(frames, frames.getProgress(), false);
        frames.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (progress >= frameIds.length) {
            return;
        }
        Bundle args = getArguments();
        int[] layerIds = args.getIntArray("visibleLayerIds");
        float[] opacities = args.getFloatArray("opacities");
        // The width follows the aspect ratio: 16/9 gives 1280 by 720.
        Bitmap frame = Bitmap.createBitmap(Math.round(FRAME_HEIGHT * args.getFloat("aspectRatio")),
                FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
        // The return value is ignored; without a main background the new bitmap stays transparent
        // under the layers.
        framesManager.loadMainBackground(frame);
        Canvas canvas = new Canvas(frame);
        Rect bounds = new Rect(0, 0, frame.getWidth(), frame.getHeight());
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Layers are drawn in array order, each stretched over the whole bitmap with filtering.
        for (int i = 0; i < layerIds.length; i++) {
            Bitmap image = framesManager.readImage(layerIds[i], frameIds[progress]);
            // A layer with no image for this frame is skipped.
            if (image != null) {
                // Opacity from 0 to 1 becomes alpha from 0 to 255: 0.5 gives 128.
                paint.setAlpha(Math.round(opacities[i] * 255));
                canvas.drawBitmap(image, null, bounds, paint);
            }
        }
        frameImage.setImageBitmap(frame);
        // Positions shown count from 1: position 0 of 12 frames reads as 1 of 12.
        positionText.setText(getString(R.string.frames_viewer_position, progress + 1, frameIds.length));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Option 2 returns the slider position; any other option, and back, returns -1 so the active
     * frame stays.
     */
    @Override
    public void onOptionClicked(int itemId) {
        ((Listener) getActivity()).onFramesViewerClosed(itemId == 2 ? frames.getProgress() : -1, false);
    }

    @Override
    public boolean handleBackPressed() {
        // Back acts as closing and is always consumed.
        onOptionClicked(0);
        return true;
    }
}
