package com.raltaria.animator.videocreator.frames;

import android.database.Cursor;

import com.raltaria.animator.videocreator.provider.contract.FramesTable;

import com.vblast.fclib.io.FrameSource;

/**
 * The frame sources that FramesManager operations run over.
 */
public class FrameSources {

    /** The frames of a cursor of the frames table, in the cursor's order. */
    public static class CursorSource implements FrameSource {

        private final Cursor cursor;
        private final int idColumn;

        public CursorSource(Cursor cursor) {
            this.cursor = cursor;
            idColumn = cursor.getColumnIndexOrThrow(FramesTable._ID);
        }

        @Override
        public int getCount() {
            return cursor.getCount();
        }

        @Override
        public long getFrameId(int position) {
            cursor.moveToPosition(position);
            return cursor.getLong(idColumn);
        }

        @Override
        public void close() {
            cursor.close();
        }
    }
}
