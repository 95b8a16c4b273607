package com.raltaria.animator.videocreator.store;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.Loader;

import java.io.IOException;
import java.util.List;

/**
 * Loads the audio store's products through the product manager, on its thread, into a cursor: an
 * _id column, then as many of the catalog's columns, in the catalog's order, as the projection
 * names. A failed load delivers null and sets errorCode.
 */
public class ProductsLoader extends Loader<Cursor> {

    /** The store could not be read. */
    public static final int ERROR_STORE_UNREACHABLE = -1;

    /** Why the last load failed, 0 when it did not. */
    public int errorCode;

    private final ProductManager productManager;
    private final String[] projection;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Cursor cursor;

    public ProductsLoader(Context context, ProductManager productManager, String[] projection) {
        super(context);
        this.productManager = productManager;
        this.projection = projection;
    }

    @Override
    protected void onStartLoading() {
        if (null != cursor) {
            deliverResult(cursor);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onForceLoad() {
        productManager.handler.post(() -> {
            final Cursor result = load();
            mainHandler.post(() -> {
                cursor = result;
                deliverResult(result);
            });
        });
    }

    private Cursor load() {
        try {
            List<String[]> products = productManager.loadProducts();
            MatrixCursor result = new MatrixCursor(projection);
            for (int id = 0; id < products.size(); id++) {
                Object[] row = new Object[projection.length];
                row[0] = id;
                System.arraycopy(products.get(id), 0, row, 1, row.length - 1);
                result.addRow(row);
            }
            errorCode = 0;
            return result;
        } catch (IOException e) {
            errorCode = ERROR_STORE_UNREACHABLE;
            return null;
        }
    }
}
