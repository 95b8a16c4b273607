/*
 * Hosts the audio product catalog: a products list fragment, a details pane and a toolbar whose
 * left option switches between type 0 and type 1. It creates a ProductManager and listens to it;
 * resource state changes and purchase checks are combined into a PurchaseState. updateProductState
 * pushes that state into the list adapter's state map and matching row, and into the details
 * fragment when it shows the same product. refreshPurchaseStates filters the inherited products
 * map down to audio IDs and recomputes their states on a thread-pool AsyncTask, which hands each
 * result back on the UI thread. Choosing a sample ends the activity with its title and filename as
 * the result.
 */
package com.raltaria.animator.videocreator;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import com.animationmaker.animationcreator.cartoon.creator.R;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.raltaria.animator.videocreator.billing.BillingActivity;
import com.raltaria.animator.videocreator.billing.FeatureInfo;
import com.raltaria.animator.videocreator.store.ProductManager;
import com.raltaria.animator.videocreator.store.PurchaseState;
import com.raltaria.animator.videocreator.widget.SimpleToolbar;
import com.raltaria.animator.videocreator.widget.products.ProductsAdapter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AudioLibraryActivity extends BillingActivity implements AudioProductsFragment.ProductSelectionListener,
		ProductManager.ProductListener, AudioProductDetailsFragment.Listener {

	private SimpleToolbar toolbar;

	ProductManager productManager;
	private ProductStateLoader stateLoader;

	/**
	 * Builds the launch intent, carrying the given Parcelable under the "savedState" extra.
	 */
	public static Intent createIntent(Context context, Parcelable savedState) {
		Intent intent = new Intent(context, AudioLibraryActivity.class);
		intent.putExtra("savedState", savedState);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// One manager is made per activity instance; onDestroy removes this listener and quits the
		// manager's handler looper, so registration here and cleanup there must stay paired.
		productManager = new ProductManager(this);
		productManager.listeners.add(this);

		setContentView(R.layout.activity_audio_library);

		toolbar = (SimpleToolbar) findViewById(com.animationmaker.animationcreator.cartoon.creator.R.id.toolbar);
		toolbar.setOnSimpleToolbarListener(toolbarListener);

		// Only on first creation is the left option set to type 0, which the toolbar listener
		// handles by closing; after recreation the toolbar keeps whatever state it restores.
		if (null == savedInstanceState) {
			toolbar.setLeftOptionType(0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (null != stateLoader) {
			// Cancelling stops a running state loader from publishing progress into fragments of
			// an activity that is going away.
			stateLoader.cancel(true);
			stateLoader = null;
		}

		productManager.listeners.remove(this);
		// Quitting the looper ends the manager's handler thread, so the manager cannot be used
		// after this point.
		productManager.handler.getLooper().quit();
	}

	@Override
	public void onProductSelected(Bundle bundle) {
		// show the product details
		toolbar.setLeftOptionType(1);

		// Left option type 1 is handled as back-or-close by the toolbar listener.
		AudioProductDetailsFragment fragment = AudioProductDetailsFragment.newInstance(bundle);

		FragmentManager fm = getSupportFragmentManager();

		// pop the backstack
		fm.popBackStack();

		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(com.animationmaker.animationcreator.cartoon.creator.R.id.productDetailsContainer, fragment);
		ft.addToBackStack(null);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}

	// listen for product manager events
	@Override
	public void onProductUpdated(FeatureInfo.ProductDetails product) {
		// Null products and products without resourceInfo are ignored; only those with it trigger
		// a resource request with their id, URL and version.
		if (null == product) {
			return;
		}

		if (null == product.resourceInfo) {
			return;
		}

		productManager.requestResource(product.productId, product.resourceUrl, product.resourceVersion);
	}

	@Override
	public void refreshPurchaseStates() {
		// A filtered snapshot is handed to the background task rather than the live products map;
		// for example a key made of the audio prefix plus ".pack1" is copied, while any key
		// without that prefix is dropped.
		HashMap<String, Object> productViewInfo = new HashMap<>();

		for (Map.Entry<String, ?> item : products
				.entrySet()) {
			if (item.getKey().startsWith(
					"com.raltaria.animator.videocreator.iap.audio")) {
				productViewInfo.put(item.getKey(), item.getValue());
			}
		}

		// cancel any pending state update
		if (null != stateLoader) {
			// A cancelled loader stops after the entry it is working on, so two runs do not keep
			// publishing interleaved states.
			stateLoader.cancel(true);
		}

		// start state update with the new product IDs
		stateLoader = new ProductStateLoader();
		// The thread pool executor lets this run alongside other AsyncTasks instead of waiting
		// behind them on the serial default executor.
		stateLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				productViewInfo);
	}

	// listen for resource IO events
	@Override
	public void onResourceStateChanged(String productId, ProductManager.ResourceState status) {
		PurchaseState uiState;

		// DOWNLOADING maps to PURCHASED_DOWNLOADING without a purchase check; every other resource
		// state falls back to NOT_PURCHASED when the product is not purchased.
		switch (status) {
		case AVAILABLE:
			if (isPurchased(productId)) {
				uiState = PurchaseState.PURCHASED_READY;
			} else {
				uiState = PurchaseState.NOT_PURCHASED;
			}
			break;

		case DOWNLOADING:
			uiState = PurchaseState.PURCHASED_DOWNLOADING;
			break;

		case AVAILABLE_UPDATE:
			if (isPurchased(productId)) {
				uiState = PurchaseState.PURCHASED_UPDATE;
			} else {
				uiState = PurchaseState.NOT_PURCHASED;
			}
			break;

		// Any other resource state means a purchased product has no usable file yet and must be
		// downloaded.
		default:
			if (isPurchased(productId)) {
				uiState = PurchaseState.PURCHASED_DOWNLOAD;
			} else {
				uiState = PurchaseState.NOT_PURCHASED;
			}
			break;
		}

		updateProductState(productId, uiState);
	}

	/**
	 * Checks the purchase first, so an unpurchased product is NOT_PURCHASED whatever its resource
	 * state; the state loader calls this from its worker thread.
	 */
	public PurchaseState getPurchaseState(String productId) {

		// check if the product was purchased first
		if (isPurchased(productId)) {
			switch (productManager.getResourceState(productId)) {
			case AVAILABLE_UPDATE:
				return PurchaseState.PURCHASED_UPDATE;

			case DOWNLOADING:
				return PurchaseState.PURCHASED_DOWNLOADING;

			case AVAILABLE:
				return PurchaseState.PURCHASED_READY;

			default:
				return PurchaseState.PURCHASED_DOWNLOAD;
			}
		}

		return PurchaseState.NOT_PURCHASED;
	}

	private void updateProductState(String productId, PurchaseState state) {

		FragmentManager fm = getSupportFragmentManager();

		Fragment productsFragment = fm
				.findFragmentById(com.animationmaker.animationcreator.cartoon.creator.R.id.audioProductsFragment);
		if (productsFragment instanceof AudioProductsFragment) {
			AudioProductsFragment fragment = (AudioProductsFragment) productsFragment;

			ProductsAdapter adapter = fragment.adapter;

			// The state is stored in the adapter's map even when no row in the cursor matches the
			// id.
			adapter.productStates.put(productId, state);

			int idx = -1;

			Cursor cursor = adapter.cursor;
			// Scans column 1, which holds the product id, linearly for the matching row; this
			// moves the adapter's cursor position as a side effect.
			if ((null != cursor) && cursor.moveToFirst()) {
				do {
					String productIdStr = cursor.getString(1);

					if (TextUtils.equals(productId, productIdStr)) {
						idx = cursor.getPosition();
						break;
					}
				} while (cursor.moveToNext());
			}

			if (idx >= 0) {
				// The "productState" payload asks the adapter for a partial rebind of that row
				// only.
				adapter.notifyItemChanged(idx, "productState");
			}
		}

		Fragment productDetailsFragment = fm
				.findFragmentById(com.animationmaker.animationcreator.cartoon.creator.R.id.productDetailsContainer);
		if (productDetailsFragment instanceof AudioProductDetailsFragment) {
			AudioProductDetailsFragment detailsFragment = (AudioProductDetailsFragment) productDetailsFragment;

			// load updated sample name
			String sampleName = getSampleFilename(productId);

			// The details pane is touched only when it shows this same product.
			if (TextUtils.equals(productId, detailsFragment.productId)) {
				// cancel any pending sample info reading operation
				// before starting a new one
				if (null != detailsFragment.sampleInfoTask) {
					// Cancelling the pending sample info task keeps it from later overwriting the
					// label set just below.
					detailsFragment.sampleInfoTask.cancel(true);
					detailsFragment.sampleInfoTask = null;
				}

				detailsFragment.sampleLabel.setText(sampleName);
				detailsFragment.setPurchaseState(state);
			}
		}
	}

	@Override
	public void onSampleSelected(String sampleTitle, String sampleFilename) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("audio_sample_title", sampleTitle);
		resultIntent.putExtra("audio_sample_filename",
				sampleFilename);

		// return the selected audio title to the caller
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * Wraps the id in a one-element array for loadSampleInfo and returns the first result's
	 * filename, or null when the result is empty or its first element is null.
	 */
	public String getSampleFilename(String productId) {
		String[] productIdList = {
				productId
		};
		FeatureInfo.SampleInfo[] sampleInfoList = loadSampleInfo(productIdList);
		FeatureInfo.SampleInfo sample = null;
		if (sampleInfoList.length > 0) {
			sample = sampleInfoList[0];
		}

		String filename = null;
		if (null != sample) {
			filename = sample.filename;
		}

		return filename;
	}

	public void closeWithoutResult() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Takes a single map and reads only hashMaps[0]; for each id it computes the state off the UI
	 * thread and publishes a two-string pair of id and state.value, which onProgressUpdate turns
	 * back into a PurchaseState on the UI thread. Cancellation is checked after each publish.
	 */
	@SuppressWarnings("unchecked")
	final class ProductStateLoader extends AsyncTask<HashMap<String, Object>, String[], Void> {

		@Override
		protected Void doInBackground(HashMap<String, Object>... hashMaps) {
			for (Iterator<Map.Entry<String, Object>> iterator = hashMaps[0].entrySet().iterator(); iterator
					.hasNext();) {
				Map.Entry<String, Object> entry = iterator.next();

				String productId = entry.getKey();
				PurchaseState state = getPurchaseState(productId);
				publishProgress(new String[] {
						productId, state.value
				});

				if (isCancelled()) {
					break;
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(String[]... params) {
			// Each publishProgress call passes exactly one array, so only params[0] is read.
			String[] values = params[0];
			String productId = values[0];
			PurchaseState state = PurchaseState.fromValue(values[1]);

			updateProductState(productId, state);
		}
	}

	SimpleToolbar.OnSimpleToolbarListener toolbarListener = new SimpleToolbar.OnSimpleToolbarListener() {

		@Override
		public void onOptionClicked(int itemId) {

			// Option 0 closes, option 1 goes back or closes, option 3 opens the help dialog, and
			// any other id is ignored.
			switch (itemId) {
			case 0:
				closeWithoutResult();
				break;

			case 1:
				// do a backstack pop if possible, otherwise close the activity
				FragmentManager fm = getSupportFragmentManager();
				// Back stack entries come from the details pane, so popping returns to the list;
				// with none left the activity closes.
				if (fm.getBackStackEntryCount() > 0) {
					fm.popBackStack();

					// back on the products list, the left option is 'close' again
					toolbar.setLeftOptionType(0);
				} else {
					closeWithoutResult();
				}

				break;

			case 3:
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				// Any fragment already tagged "dialog" is removed in the same transaction, so only
				// one help dialog shows; adding to the back stack lets back dismiss it.
				Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);

				// Create and show the dialog.
				new AudioLibraryHelpDialog().show(ft, "dialog");
				break;

			default:
				break;
			}
		}

	};
}
