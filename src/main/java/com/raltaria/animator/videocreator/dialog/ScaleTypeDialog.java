/*
 * Shows a dialog that is built and displayed by the constructor, where the user taps one of two
 * views. A shared click listener keeps at most one of those views activated, and saving reports 1
 * when the fit view is activated and 0 otherwise. A static helper uses that same index to draw a
 * bitmap into a target.
 */
package com.raltaria.animator.videocreator.dialog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import com.animationmaker.animationcreator.cartoon.creator.R;

/**
 * Dialog which lets the user choose between fit or crop for the final
 * dimensions.
 */
public final class ScaleTypeDialog {

    /**
     * Kept in a field after showing so callers can reach the open dialog.
     */
    public android.support.v7.app.AlertDialog dialog;
    View fitView, cropView;

    public ScaleTypeDialog(final Activity activity, final ScaleTypeListener listener) {
        View contentView = activity.getLayoutInflater().inflate(
                R.layout.popup_scale_type, null);

        fitView = contentView.findViewById(R.id.fit);
        cropView = contentView.findViewById(R.id.crop);
        // The listener field is initialised before the constructor body runs, so it is non-null
        // here.
        fitView.setOnClickListener(clickListener);
        cropView.setOnClickListener(clickListener);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
          builder.setView(contentView);
          builder.setPositiveButton(R.string.dialog_action_save, new android.content.DialogInterface.OnClickListener() {
                  public final void onClick(android.content.DialogInterface dialog, int which) {
                      // Neither view starts activated, so saving without a tap reports 0.
                      listener.onScaleTypeSelected(fitView.isActivated() ? 1 : 0);
                  }
              });
          builder.setNegativeButton(R.string.dialog_action_cancel, new android.content.DialogInterface.OnClickListener() {
                  public final void onClick(android.content.DialogInterface dialog, int which) {
                      dialog.cancel();
                  }
              });
      dialog = builder.create();
      dialog.show();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        public final void onClick(View view) {
            // Any id other than fit is treated as crop.
            boolean isFitView = view.getId() == R.id.fit;

            // Clearing both views before activating one keeps the choice exclusive.
            fitView.setActivated(false);
            cropView.setActivated(false);

            if (isFitView) {
                fitView.setActivated(true);
            } else {
                cropView.setActivated(true);
            }
        }
    };

    /**
     * Draws image centred over target, scaled to fit inside it (scaleTypeIndex 1) or to cover it
     * with the overflow cropped (0).
     */
    public static void drawScaled(Bitmap image, Bitmap target, int scaleTypeIndex) {
        float scaleX = (float) target.getWidth() / image.getWidth();
        float scaleY = (float) target.getHeight() / image.getHeight();
        // For a 200x100 image and a 100x100 target, scaleX is 0.5 and scaleY is 1. Fit uses 0.5,
        // giving 100x50 offset (0,25), while crop uses 1, giving 200x100 offset (-50,0), so 50 px
        // is cut from each side.
        float scale = scaleTypeIndex == 1 ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((target.getWidth() - image.getWidth() * scale) / 2,
                (target.getHeight() - image.getHeight() * scale) / 2);
        // The image is drawn over the target's existing pixels, so uncovered bands in fit mode
        // keep them.
        new Canvas(target).drawBitmap(image, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    public interface ScaleTypeListener {
        public abstract void onScaleTypeSelected(int scaleTypeIndex);
    }
}
