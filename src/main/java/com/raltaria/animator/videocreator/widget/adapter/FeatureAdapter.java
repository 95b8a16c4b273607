/*
 * Binds premium-feature rows from public fields the caller fills: items gives the SKU order,
 * skuDetails gives each SKU's title, description and price, and purchases holds the owned SKUs.
 * updateItems moves selectedSku to the top when it is in the list. A tap on a row's buy button
 * passes that row's SKU to the listener. skuDetails and purchases must be set before the first
 * bind, and every SKU in items needs an entry in skuDetails, because onBindViewHolder reads them
 * with no null check.
 */
package com.raltaria.animator.videocreator.widget.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.billing.PremiumFeature;
import com.raltaria.animator.videocreator.billing.util.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Rows of the premium features screen: each feature's title, description and a buy button with
 * its price, or the owned marker instead of the button.
 */
public class FeatureAdapter extends RecyclerView.Adapter<FeatureAdapter.FeatureHolder> {

    public interface OnFeatureClickListener {
        void onFeatureClick(String featureId);
    }

    /** The SKUs the screen lists. */
    public static final Collection<String> FEATURE_SKUS = Arrays.asList(
            PremiumFeature.FEATURE_PREMIUM.sku,
            PremiumFeature.FEATURE_IMPORT_AUDIO.sku,
            PremiumFeature.FEATURE_MORE_LAYERS.sku);

    /**
     * The SKU to list first; null or a SKU not in items leaves the order as it is.
     */
    public String selectedSku;
    public HashMap<String, SkuDetails> skuDetails;
    public Set<String> purchases;
    /** The listed SKUs, in row order. */
    public final List<String> items = new ArrayList<>();

    private final OnFeatureClickListener listener;

    public FeatureAdapter(OnFeatureClickListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the selected feature to the first row.
     */
    public void updateItems() {
        // remove returns false when the SKU is absent, so nothing is inserted; for example [A, B,
        // C] with C selected becomes [C, A, B]. The adapter is not notified here, so the caller
        // must trigger the rebind.
        if (items.remove(selectedSku)) {
            items.add(0, selectedSku);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public FeatureHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FeatureHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_feature, parent, false));
    }

    @Override
    public void onBindViewHolder(FeatureHolder holder, int position) {
        final String sku = items.get(position);
        SkuDetails details = skuDetails.get(sku);
        // The premium package owns every feature
        boolean owned = purchases.contains(sku)
                || purchases.contains(PremiumFeature.FEATURE_PREMIUM.sku);
        holder.title.setText(details.title);
        holder.description.setText(details.description);
        // The two visibilities are always opposite, so a row shows either the owned marker or the
        // buy button, never both.
        holder.purchasedView.setVisibility(owned ? View.VISIBLE : View.GONE);
        holder.purchaseButton.setVisibility(owned ? View.GONE : View.VISIBLE);
        // The price is set even when the button is hidden, so a recycled row never keeps another
        // feature's price.
        holder.purchaseButton.setText(details.price);
        // The listener is replaced on every bind because holders are recycled; each one captures
        // this row's SKU.
        holder.purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFeatureClick(sku);
            }
        });
    }

    /**
     * Looks up the item_feature views once per holder so binding does not search the layout each
     * time.
     */
    static final class FeatureHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final View purchasedView;
        final Button purchaseButton;

        FeatureHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            purchasedView = view.findViewById(R.id.purchasedView);
            purchaseButton = (Button) view.findViewById(R.id.purchaseBtn);
        }
    }
}
