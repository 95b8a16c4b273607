/*
 * Lists audio products from a ProductsLoader cursor in a RecyclerView and forwards row clicks to
 * the hosting activity. The host must be an AudioLibraryActivity: its productManager feeds the
 * loader, and after a non-empty load the fragment asks it to load sample info and product details
 * for the listed ids and then to refresh purchase states. A null or empty result shows the
 * loader's error code next to a retry button that restarts loader 0.
 */
package com.raltaria.animator.videocreator;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.raltaria.animator.videocreator.store.ProductManager;
import com.raltaria.animator.videocreator.store.ProductsLoader;
import com.raltaria.animator.videocreator.util.MessageUtils;
import android.support.v4.widget.ContentLoadingProgressBar;
import com.raltaria.animator.videocreator.widget.products.ProductsAdapter;
import com.animationmaker.animationcreator.cartoon.creator.R;

/**
 * Received context must implement {@link AudioProductsFragment.ProductSelectionListener}.
 */
public class AudioProductsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
		ProductsAdapter.OnProductClickListener {

	/**
	 * Implemented by the host to receive the bundle of a clicked product.
	 */
	public interface ProductSelectionListener {
		void onProductSelected(Bundle bundle);
	}

	private TextView errorLabel;
	private Button retryButton;
	private ContentLoadingProgressBar progressBar;
	/**
	 * Package-private because AudioLibraryActivity reads this adapter's productStates and cursor
	 * to update single rows.
	 */
	ProductsAdapter adapter;

	private ProductSelectionListener listener;
	private ProductManager productManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The listener is set only when the host implements the interface; otherwise clicks end in
		// the error log below.
		if (getActivity() instanceof ProductSelectionListener) {
			listener = (ProductSelectionListener) getActivity();
		}

		// Unlike the listener check above, this cast is unconditional and throws
		// ClassCastException under any other host activity.
		productManager = ((AudioLibraryActivity) getActivity()).productManager;

		return inflater.inflate(R.layout.fragment_audio_products, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		errorLabel = (TextView) view.findViewById(R.id.errorLabel);
		retryButton = (Button) view.findViewById(R.id.retryButton);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// reload products
				AudioProductsFragment.this.getLoaderManager().restartLoader(0, null, AudioProductsFragment.this);
			}
		});

		progressBar = (ContentLoadingProgressBar) view.findViewById(R.id.contentLoadingProgress);

		RecyclerView productsList = (RecyclerView) view.findViewById(R.id.productsList);
		productsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

		adapter = new ProductsAdapter(this);
		productsList.setAdapter(adapter);

		// initLoader reuses an existing loader 0 across recreation, while the retry button uses
		// restartLoader to force a fresh load.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared with the view; a click arriving after this only logs an error.
		listener = null;
		productManager = null;
	}

	@Override
	public void onProductClicked(Bundle bundle) {
		if (null != listener) {
			Bundle eventParams = new Bundle();
			eventParams.putString("item_id", bundle.getString("productId"));
			eventParams.putString("item_category", "inapp/audio");
			eventParams.putString("item_list", "Products page");
			eventParams.putString("content_type", "Audio product");
			listener.onProductSelected(bundle);
			return;
		}

		MessageUtils.logError("Invalid activity setup!");
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// reset view state
		errorLabel.setVisibility(View.GONE);
		retryButton.setVisibility(View.GONE);
		progressBar.show();

		return new ProductsLoader(getContext(), productManager,
				ProductsAdapter.PROJECTION);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		int rowCount = 0;

		if (null != data) {
			rowCount = data.getCount();
		}

		// load completed
		final ProductsLoader productsLoader = (ProductsLoader) loader;
		adapter.changeCursor(data, true);
		progressBar.hide();

		// A null cursor counts as zero rows and takes the error path.
		if (rowCount <= 0) {
			// show error message
			String errorText = String.format(getString(R.string.error_product_load_failed),
					productsLoader.errorCode);
			errorLabel.setText(errorText);
			errorLabel.setVisibility(View.VISIBLE);
			retryButton.setVisibility(View.VISIBLE);
		} else {
			// update audio sample library with the available samples
			String[] productIds = new String[rowCount];
			// Collects column 1 of each row, for example three rows give ids at indexes 0 to 2; if
			// any move fails the whole array is dropped and none of the follow-up calls run.
			for (int i = 0; i < rowCount; ++i) {
				if (data.moveToPosition(i)) {
					productIds[i] = data.getString(1);
				} else {
					productIds = null;
					break;
				}
			}

			if (null != productIds) {
				AudioLibraryActivity audioLibraryActivity = (AudioLibraryActivity) getActivity();
				// The activity is asked to load sample info, then product details, then purchase
				// states, in this order.
				audioLibraryActivity.loadSampleInfo(productIds);
				audioLibraryActivity.loadProductDetails(productIds);
				audioLibraryActivity.refreshPurchaseStates();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor when the loader is reset.
		adapter.changeCursor(null, true);
		progressBar.hide();
	}
}
