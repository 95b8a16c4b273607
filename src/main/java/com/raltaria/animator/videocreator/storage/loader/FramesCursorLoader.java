package com.raltaria.animator.videocreator.storage.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;

import com.raltaria.animator.videocreator.provider.contract.FramesTable;

/**
 * Loads a project's frames. When the audio reaches past the last frame (expectedFramesCount is
 * larger than the frame count), the cursor ends with placeholder rows of type 1 up to that count:
 * frame number from the frame count on, a negative _id, which is no frame.
 */
public class FramesCursorLoader extends CursorLoader {

    /** What the stage does with the cursor; null for a plain swap. */
    public final Bundle args;
    /** The row that a single-frame reload (loader 7) is for. */
    public int position;

    private final long projectId;
    private final int expectedFramesCount;

    /** ordered: in timeline order, as FramesTable.query. */
    public FramesCursorLoader(Context context, String[] projection, long projectId, Bundle args,
            boolean ordered, int expectedFramesCount) {
        super(context, FramesTable.CONTENT_URI, projection, FramesTable.PROJECT_ID + "=?",
                new String[]{String.valueOf(projectId)}, ordered ? FramesTable.FRAME_NUMBER : null);
        this.args = args;
        this.projectId = projectId;
        this.expectedFramesCount = expectedFramesCount;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = super.loadInBackground();
        int count = cursor.getCount();
        if (count >= expectedFramesCount) {
            return cursor;
        }
        String[] columns = cursor.getColumnNames();
        MatrixCursor placeholders = new MatrixCursor(columns, expectedFramesCount - count);
        for (int number = count; number < expectedFramesCount; number++) {
            MatrixCursor.RowBuilder row = placeholders.newRow();
            for (String column : columns) {
                switch (column) {
                    case FramesTable._ID:
                        row.add(-1L - number);
                        break;
                    case FramesTable.PROJECT_ID:
                        row.add(projectId);
                        break;
                    case FramesTable.FRAME_NUMBER:
                        row.add(number);
                        break;
                    case FramesTable.TYPE:
                        row.add(1);
                        break;
                    default:
                        row.add(null);
                }
            }
        }
        return new MergeCursor(new Cursor[]{cursor, placeholders});
    }
}
