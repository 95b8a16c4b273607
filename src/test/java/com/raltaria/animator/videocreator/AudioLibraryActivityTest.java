/*
 * Robolectric tests of the audio library screen. They cover the catalog list read from a local
 * store directory, the error label with retry, the product details with buying and downloading,
 * and the result returned when a sample is chosen. They also cover the help dialog and closing.
 * The store location comes from the store.url system property, set before each test and cleared
 * after it. AsyncTasks run inline, and idle pumps the product manager's looper and the main looper
 * in turn so work passed between them has finished before asserts. Tests needing an owned product
 * mark it with TestBilling before start, and billing is reset afterwards.
 */
package com.raltaria.animator.videocreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.TestBilling;
import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.billing.FeatureInfo;
import com.raltaria.animator.videocreator.store.ProductManager;
import com.raltaria.animator.videocreator.store.PurchaseState;
import com.raltaria.animator.videocreator.widget.products.ProductsAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioLibraryActivityTest {

    /**
     * Product id of Beep, the catalog's first product.
     */
    private static final String BEEP = "com.raltaria.animator.videocreator.iap.audio.beep";
    /**
     * A file URI for the store directory, resolved against the working directory.
     */
    private static final String STORE = new File("stubs/store").toURI().toString();

    @Before
    public void pointAtTheStubStore() {
        System.setProperty("store.url", STORE);
        // The state and sample reads of the screen run in place, their results still posted
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void reset() {
        System.clearProperty("store.url");
        TestBilling.reset();
    }

    private static AudioLibraryActivity start() {
        Intent intent = AudioLibraryActivity.createIntent(RuntimeEnvironment.getApplication(), null);
        AudioLibraryActivity activity = Robolectric.buildActivity(AudioLibraryActivity.class, intent).setup().get();
        idle(activity);
        return activity;
    }

    /** Runs what the product manager's thread and the main thread post to each other. */
    private static void idle(AudioLibraryActivity activity) {
        // Each round lets one message pass each way between the manager thread and the main
        // thread. Three rounds cover a request, its reply and one follow-up.
        for (int i = 0; i < 3; i++) {
            shadowOf(activity.productManager.handler.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.productsList);
    }

    private static ProductsAdapter adapter(Activity activity) {
        return (ProductsAdapter) list(activity).getAdapter();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Opens the first product, Beep, and returns its details. */
    private static View openBeep(AudioLibraryActivity activity) {
        // Clicking a row opens its details in productDetailsContainer after the posted work is
        // idled.
        list(activity).getChildAt(0).performClick();
        idle(activity);
        AudioProductDetailsFragment details = (AudioProductDetailsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.productDetailsContainer);
        assertEquals(BEEP, details.productId);
        return details.getView();
    }

    @Test
    public void listsTheCatalogsProducts() {
        AudioLibraryActivity activity = start();
        assertEquals(3, list(activity).getChildCount());
        assertEquals("Beep", text(list(activity).getChildAt(0), R.id.title));
        // Listing the catalog also fills the adapter's state map, so an unowned product reads
        // NOT_PURCHASED.
        assertEquals(PurchaseState.NOT_PURCHASED, adapter(activity).productStates.get(BEEP));
        assertEquals(View.GONE, activity.findViewById(R.id.errorLabel).getVisibility());
    }

    @Test
    public void anUnreachableStoreShowsTheErrorCodeAndRetryLoadsAgain() {
        // A missing directory makes loading fail with code -1. The list stays empty and the error
        // label shows the code.
        System.setProperty("store.url", new File("stubs/missing").toURI().toString());
        AudioLibraryActivity activity = start();
        TextView error = (TextView) activity.findViewById(R.id.errorLabel);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(error.getText().toString().contains("(error -1)"));
        assertEquals(0, adapter(activity).getItemCount());

        // The working store is restored before retry, so the second load succeeds and hides the
        // label.
        System.setProperty("store.url", STORE);
        activity.findViewById(R.id.retryButton).performClick();
        idle(activity);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(3, adapter(activity).getItemCount());
    }

    @Test
    public void aProductOpensItsDetailsAndBuyingItEndsUnpaid() {
        AudioLibraryActivity activity = start();
        View details = openBeep(activity);
        assertEquals("Beep", text(details, R.id.title));
        View action = details.findViewById(R.id.actionButton);
        assertEquals("Buy", text(details, R.id.actionButton));

        // Buying leaves the product unowned: the button still reads Buy and no sample file is
        // written.
        action.performClick();
        idle(activity);
        assertFalse(activity.isPurchased(BEEP));
        assertEquals(PurchaseState.NOT_PURCHASED, activity.getPurchaseState(BEEP));
        assertEquals("Buy", text(details, R.id.actionButton));
        assertFalse(FeatureInfo.getSampleFile(activity, BEEP).exists());
    }

    @Test
    public void anOwnedProductDownloadsItsSampleAndSelectingItReturnsIt() {
        // Owned before start, so the details offer Download instead of Buy.
        TestBilling.own(BEEP);
        final AudioLibraryActivity activity = start();
        View details = openBeep(activity);
        assertEquals("Download", text(details, R.id.actionButton));

        // Records the adapter's state for the product at each resource change. The assert below
        // expects downloading, then ready, in that order.
        final List<PurchaseState> states = new ArrayList<>();
        activity.productManager.listeners.add(new ProductManager.ProductListener() {
            @Override
            public void onProductUpdated(FeatureInfo.ProductDetails product) {
            }

            @Override
            public void onResourceStateChanged(String productId, ProductManager.ResourceState status) {
                states.add(adapter(activity).productStates.get(productId));
            }
        });
        details.findViewById(R.id.actionButton).performClick();
        idle(activity);
        assertEquals(Arrays.asList(PurchaseState.PURCHASED_DOWNLOADING, PurchaseState.PURCHASED_READY), states);

        // A second click on the now ready product selects it. The screen returns RESULT_OK with
        // the title and a file the size of the store's beep.wav, then finishes.
        details.findViewById(R.id.actionButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Beep", result.getStringExtra("audio_sample_title"));
        File sample = new File(result.getStringExtra("audio_sample_filename"));
        assertEquals(new File("stubs/store/samples/beep.wav").length(), sample.length());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpShowsTheDialogAndCloseEndsCanceled() {
        AudioLibraryActivity activity = start();
        // The right option opens the help dialog under the tag dialog. The left option closes the
        // screen with RESULT_CANCELED.
        activity.findViewById(R.id.rightOption).performClick();
        idle(activity);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof AudioLibraryHelpDialog);

        activity.findViewById(R.id.leftOption).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
