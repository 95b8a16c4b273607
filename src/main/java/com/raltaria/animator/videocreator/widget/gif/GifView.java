package com.raltaria.animator.videocreator.widget.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.gifdecoder.GifDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays an animated GIF file in a loop, each frame for its own delay, fitted to the view and
 * centred.
 */
public class GifView extends View {

    private static final GifDecoder.BitmapProvider BITMAPS = new GifDecoder.BitmapProvider() {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
        }
    };

    public final Handler handler = new Handler();
    /** The shown frame at the fitted size; when null, the next refresh scales the frame again. */
    public Bitmap cachedFrame;
    private GifDecoder decoder;
    private Bitmap frame;

    /** Shows the next frame, or the same one again when cachedFrame was cleared, and stays on it for its delay. */
    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            if (decoder == null) {
                return;
            }
            if (getWidth() == 0 || getHeight() == 0) {
                handler.postDelayed(this, 100);
                return;
            }
            if (cachedFrame != null || frame == null) {
                decoder.advance();
                frame = decoder.getNextFrame();
            }
            float scale = Math.min((float) getWidth() / frame.getWidth(), (float) getHeight() / frame.getHeight());
            cachedFrame = Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
                    Math.max(1, Math.round(frame.getHeight() * scale)), true);
            invalidate();
            handler.postDelayed(this, decoder.getDelay(decoder.getCurrentFrameIndex()));
        }
    };

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Starts playing the GIF file at path; nothing plays when it can't be read. */
    public void setGifPath(String path) {
        handler.removeCallbacks(refreshRunnable);
        decoder = null;
        frame = null;
        cachedFrame = null;
        GifDecoder gif = new GifDecoder(BITMAPS);
        try (InputStream in = new FileInputStream(path)) {
            if (gif.read(in, (int) new File(path).length()) == GifDecoder.STATUS_OK && gif.getFrameCount() > 0) {
                // Reading leaves the decoder on the first frame; each refresh advances before it draws
                gif.resetFrameIndex();
                decoder = gif;
                handler.post(refreshRunnable);
            }
        } catch (IOException e) {
            Log.e("GifView", "Unable to read " + path, e);
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cachedFrame != null) {
            canvas.drawBitmap(cachedFrame, (getWidth() - cachedFrame.getWidth()) / 2f,
                    (getHeight() - cachedFrame.getHeight()) / 2f, null);
        }
    }
}
