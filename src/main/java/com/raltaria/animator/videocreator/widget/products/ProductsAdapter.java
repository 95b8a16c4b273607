/*
 * Binds one RecyclerView row per cursor row. Each row shows the title from column 2 and, when
 * productStates has an entry for the product id in column 1, a label from purchase_state_labels
 * picked by that state's ordinal. The cursor and productStates are public fields filled from
 * outside, and changeCursor swaps the cursor. Each ViewHolder handles clicks on its own row: it
 * moves the one shared cursor to that row and hands every projected column except _id to the
 * listener, as strings keyed by column name.
 */
package com.raltaria.animator.videocreator.widget.products;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.store.PurchaseState;

import java.util.HashMap;
import java.util.Map;

/**
 * The audio store's products, one row each from the cursor: title and purchase state. A click
 * hands the product's columns over in a bundle.
 */
public class ProductsAdapter extends RecyclerView.Adapter<ProductsAdapter.ViewHolder> {

    public interface OnProductClickListener {
        void onProductClicked(Bundle bundle);
    }

    /** The columns the rows need, product id in column 1. */
    public static final String[] PROJECTION = {
            "_id", "productId", "title", "resourceInfo"
    };

    /** Each product's state; a product without one shows none. */
    public final Map<String, PurchaseState> productStates = new HashMap<>();
    /**
     * A null cursor counts as zero rows, so the list can be shown before any query returns.
     */
    public Cursor cursor;

    private final OnProductClickListener listener;

    public ProductsAdapter(OnProductClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the cursor and leaves the old one as it is. With notifyChanged false, the list
     * keeps its current rows until something else notifies it.
     */
    public void changeCursor(Cursor cursor, boolean notifyChanged) {
        this.cursor = cursor;
        if (notifyChanged) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return null == cursor ? 0 : cursor.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_audio_product, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Binding and clicks both move the same cursor, so the position is set again before every
        // read.
        cursor.moveToPosition(position);
        holder.title.setText(cursor.getString(2));
        PurchaseState state = productStates.get(cursor.getString(1));
        // The labels are indexed by ordinal, so the array's order must follow PurchaseState's
        // constants. With no state, the text is set to null and the label is cleared.
        holder.state.setText(null == state ? null : holder.state.getResources()
                .getStringArray(R.array.purchase_state_labels)[state.ordinal()]);
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView state;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            state = (TextView) view.findViewById(R.id.productState);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The cursor is moved again here because binding other rows may have left it
            // elsewhere.
            cursor.moveToPosition(getAdapterPosition());
            Bundle bundle = new Bundle();
            // Starting at 1 leaves out _id, so the bundle gets productId, title and resourceInfo.
            for (int i = 1; i < PROJECTION.length; i++) {
                bundle.putString(PROJECTION[i], cursor.getString(i));
            }
            listener.onProductClicked(bundle);
        }
    }
}
