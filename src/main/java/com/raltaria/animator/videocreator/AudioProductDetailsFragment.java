/*
 * Fills the title and description from its arguments. It then reads the sample filename and
 * purchase state from AudioLibraryActivity on a pool thread and shows them when done. The button's
 * label and enabled state follow setPurchaseState, which the activity can also call later. A click
 * acts on the stored state: purchase, download through the activity's productManager, or report
 * the sample to the host's Listener. The host must be an AudioLibraryActivity that also implements
 * Listener.
 */
package com.raltaria.animator.videocreator;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.store.PurchaseState;

/**
 * One audio product of AudioLibraryActivity: its title, its sample, and the one action its purchase
 * state allows: buy, download, update or select the sample (none while it downloads).
 */
public class AudioProductDetailsFragment extends Fragment {

    /** Implemented by the host activity. */
    public interface Listener {
        void onSampleSelected(String sampleTitle, String sampleFilename);
    }

    /**
     * The key the activity uses for every lookup and action on this product.
     */
    String productId;
    /** Reads the sample and the purchase state off the main thread; null once done. */
    AsyncTask<Void, Void, PurchaseState> sampleInfoTask;
    TextView sampleLabel;

    private Button actionButton;
    private PurchaseState purchaseState;

    /**
     * bundle: the product's columns, as ProductsAdapter hands them over.
     */
    public static AudioProductDetailsFragment newInstance(Bundle bundle) {
        AudioProductDetailsFragment fragment = new AudioProductDetailsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must carry "productId", "title" and "resourceInfo" strings.
        productId = getArguments().getString("productId");
        View view = inflater.inflate(R.layout.fragment_audio_product_details, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(getArguments().getString("title"));
        ((TextView) view.findViewById(R.id.description)).setText(getArguments().getString("resourceInfo"));
        sampleLabel = (TextView) view.findViewById(R.id.sampleLabel);
        actionButton = (Button) view.findViewById(R.id.actionButton);
        actionButton.setOnClickListener(v -> onAction());

        final AudioLibraryActivity activity = (AudioLibraryActivity) getActivity();
        sampleInfoTask = new AsyncTask<Void, Void, PurchaseState>() {
            private String sampleFilename;

            @Override
            protected PurchaseState doInBackground(Void... params) {
                // Runs off the main thread; the filename is kept in the task's field so
                // onPostExecute can show it.
                sampleFilename = activity.getSampleFilename(productId);
                return activity.getPurchaseState(productId);
            }

            @Override
            protected void onPostExecute(PurchaseState state) {
                // Cleared first so that onDestroyView does not cancel a finished task.
                sampleInfoTask = null;
                sampleLabel.setText(sampleFilename);
                setPurchaseState(state);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (null != sampleInfoTask) {
            // A cancelled AsyncTask skips onPostExecute, so the task never touches the destroyed
            // views.
            sampleInfoTask.cancel(true);
            sampleInfoTask = null;
        }
    }

    void setPurchaseState(PurchaseState state) {
        purchaseState = state;
        // Labels come from a string array indexed by the enum's ordinal, so the array must list
        // one label per PurchaseState in declaration order.
        actionButton.setText(getResources().getStringArray(R.array.product_actions)[state.ordinal()]);
        // Only a download in progress disables the button.
        actionButton.setEnabled(PurchaseState.PURCHASED_DOWNLOADING != state);
    }

    private void onAction() {
        AudioLibraryActivity activity = (AudioLibraryActivity) getActivity();
        switch (purchaseState) {
        case NOT_PURCHASED:
            activity.purchase(productId);
            break;

        case PURCHASED_DOWNLOAD:
        case PURCHASED_UPDATE:
            activity.productManager.downloadResource(productId);
            break;

        // The filename is read again here, on the main thread, at the moment of selection.
        case PURCHASED_READY:
            ((Listener) activity).onSampleSelected(getArguments().getString("title"),
                    activity.getSampleFilename(productId));
            break;

        default:
            break;
        }
    }
}
