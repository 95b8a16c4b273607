/*
 * Lists the in-app features offered for purchase and, when opened for a specific feature, shows a
 * highlighted panel for the premium bundle. createIntent passes the feature as its enum name, and
 * onCreate turns it back into a PremiumFeature and marks its SKU in the adapter. When the
 * inherited inventory callback runs, the adapter is refilled with the known feature SKUs, their
 * details and the owned purchases, and the panel is filled from the premium SKU's details. A
 * non-cancelable progress dialog covers the screen until loading finishes, and the window is sized
 * to the dialog dimensions on resume and on configuration change.
 */
package com.raltaria.animator.videocreator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.billing.BillingActivity;
import com.raltaria.animator.videocreator.billing.PremiumFeature;
import com.raltaria.animator.videocreator.billing.util.SkuDetails;
import com.raltaria.animator.videocreator.widget.adapter.FeatureAdapter;

import java.util.HashMap;
import java.util.Set;

public class ActivityPremiumFeatures extends BillingActivity {
    /**
     * Created only if the inventory was not yet loaded in onCreate, so it can be null; both
     * callbacks that close it check for that.
     */
    private ProgressDialog progressDialog;

    private FeatureAdapter featureAdapter;
    private PremiumFeature selectedFeature;

    public static Intent createIntent(Activity context, PremiumFeature selectedFeature) {
        Intent intent = new Intent(context, ActivityPremiumFeatures.class);
        // With no selected feature the extra is left out, so onCreate keeps selectedFeature null
        // and the premium panel is later hidden.
        if (selectedFeature != null) {
            intent.putExtra("active_feature", selectedFeature.name());
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fades this screen in, and 0 gives the outgoing activity no exit animation.
        overridePendingTransition(R.anim.abc_fade_in, 0);
        setContentView(R.layout.activity_premium_features);

        if (!inventoryLoaded) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(com.animationmaker.animationcreator.cartoon.creator.R.string.dialog_progress_loading));
            progressDialog.show();
        }

        Toolbar toolbar = (Toolbar) findViewById(com.animationmaker.animationcreator.cartoon.creator.R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RecyclerView featuresList = (RecyclerView) findViewById(com.animationmaker.animationcreator.cartoon.creator.R.id.featuresList);
        featuresList.setLayoutManager(new LinearLayoutManager(this));
        featuresList.addItemDecoration(new DividerItemDecoration(this));
        featureAdapter = new FeatureAdapter(adapterListener);
        featuresList.setAdapter(featureAdapter);

        String activeFeature = getIntent().getStringExtra("active_feature");
        if (activeFeature != null) {
            // The extra holds an enum constant name, so valueOf restores the same PremiumFeature;
            // its SKU marks the selected row in the adapter.
            selectedFeature = PremiumFeature.valueOf(activeFeature);
            featureAdapter.selectedSku = selectedFeature != null ? selectedFeature.sku : null;
            featureAdapter.updateItems();
            featureAdapter.notifyDataSetChanged();
        }
    }

    private FeatureAdapter.OnFeatureClickListener adapterListener =
            new FeatureAdapter.OnFeatureClickListener() {
                @Override
                public void onFeatureClick(String featureId) {
                    // A tapped row starts the inherited purchase flow for that row's id.
                    ActivityPremiumFeatures.this.purchase(featureId);
                }
            };

    @Override
    public void onInventoryLoaded() {
        HashMap<String, SkuDetails> infoMap = this.skuDetailsMap;
        // Only the keys of purchaseMap are used, as the set of owned SKUs.
        Set<String> purchases = purchaseMap.keySet();

        featureAdapter.skuDetails = infoMap;
        featureAdapter.purchases = purchases;
        featureAdapter.items.clear();
        // The items are rebuilt from scratch each time, keeping only SKUs found both in the loaded
        // details and in FeatureAdapter.FEATURE_SKUS; any other SKU in the inventory is not
        // listed.
        for (String sku : featureAdapter.skuDetails.keySet()) {
            if (FeatureAdapter.FEATURE_SKUS.contains(sku)) {
                featureAdapter.items.add(sku);
            }
        }
        featureAdapter.updateItems();
        featureAdapter.notifyDataSetChanged();

        // The panel always shows the premium bundle, whatever feature was selected, with its
        // title, description and price taken from the store details.
        SkuDetails fullPackage = infoMap.get(PremiumFeature.FEATURE_PREMIUM.sku);
        boolean isPurchased = purchases.contains(PremiumFeature.FEATURE_PREMIUM.sku);

        View premiumFeature = findViewById(com.animationmaker.animationcreator.cartoon.creator.R.id.premiumFeature);
        if (selectedFeature == null) {
            premiumFeature.setVisibility(View.GONE);
        } else {
            premiumFeature.setVisibility(View.VISIBLE);
            TextView titleView = (TextView) premiumFeature.findViewById(R.id.title);
            titleView.setTextColor(
                    ResourcesCompat.getColor(getResources(),
                            com.animationmaker.animationcreator.cartoon.creator.R.color.common_accent_color, null));
            titleView.setText(fullPackage.title);
            TextView descrView = (TextView) premiumFeature.findViewById(com.animationmaker.animationcreator.cartoon.creator.R.id.description);
            descrView.setText(fullPackage.description);
            View purchasedView = premiumFeature.findViewById(com.animationmaker.animationcreator.cartoon.creator.R.id.purchasedView);
            // An owned bundle shows the purchased marker in place of the buy button.
            purchasedView.setVisibility(isPurchased ? View.VISIBLE : View.GONE);
            Button buyButton = (Button) premiumFeature.findViewById(com.animationmaker.animationcreator.cartoon.creator.R.id.purchaseBtn);
            buyButton.setBackgroundResource(R.drawable.bg_purchase_button);
            buyButton.setText(fullPackage.price);
            buyButton.setTextColor(Color.WHITE);
            buyButton.setVisibility(isPurchased ? View.GONE : View.VISIBLE);
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    purchase(PremiumFeature.FEATURE_PREMIUM.sku);
                }
            });
        }
    }

    @Override
    public void onBillingUnavailable() {
        Toast.makeText(this, com.animationmaker.animationcreator.cartoon.creator.R.string.toast_inapp_not_available, Toast.LENGTH_LONG).show();
        // The dialog is cancelled only while the activity is active and the dialog is still
        // showing; the screen closes either way.
        if (isActive() && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        finish();
    }

    @Override
    public void onLoadingFinished() {
        if (isActive() && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        applyDialogSize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyDialogSize();
    }

    private void applyDialogSize() {
        Resources resources = getResources();
        int width = (int) resources.getDimension(com.animationmaker.animationcreator.cartoon.creator.R.dimen.fragment_dialog_width);
        int height = (int) resources.getDimension(com.animationmaker.animationcreator.cartoon.creator.R.dimen.fragment_dialog_height);
        // A zero or negative dimension resource leaves the window at its default size.
        if (width > 0 && height > 0) {
            getWindow().setLayout(width, height);
        }
    }

    /**
     * Draws separators between rows: each row gets a bottom gap, and the area behind the rows is
     * filled with the divider color, so the color shows only in the gaps.
     */
    private final class DividerItemDecoration extends RecyclerView.ItemDecoration {

        int dividerHeight;
        int dividerColor;

        public DividerItemDecoration(Context context) {
            Resources res = context.getResources();
            dividerHeight = (int) res.getDimension(com.animationmaker.animationcreator.cartoon.creator.R.dimen.feature_list_divider_size);
            dividerColor = ResourcesCompat.getColor(
                    context.getResources(), com.animationmaker.animationcreator.cartoon.creator.R.color.common_item_border, null);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = dividerHeight;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent) {
            int childCount = parent.getChildCount();
            if (childCount > 0) {
                View child = parent.getChildAt(0);
                // Assumes every row is as tall as the first. For example, 4 rows of 120 px with a
                // 2 px divider fill 488 px from the top, and any space below the last row stays
                // unfilled.
                int filledHeight = (child.getMeasuredHeight() + dividerHeight) * childCount;
                c.save();
                c.clipRect(0, 0, parent.getMeasuredWidth(), filledHeight);
                c.drawColor(dividerColor);
                c.restore();
            }
        }
    }

}
