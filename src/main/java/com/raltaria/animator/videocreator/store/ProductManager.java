package com.raltaria.animator.videocreator.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.billing.FeatureInfo;
import com.raltaria.animator.videocreator.util.FileUtil;
import com.raltaria.animator.videocreator.util.MessageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The audio store's products and their samples. The catalog (products.tsv: productId, title,
 * resourceInfo, resourceUrl, resourceVersion, tab-separated) and the samples come from the store's
 * server, whose address the system property store.url holds, else R.string.store_url. The work runs
 * on the manager's own thread; listeners hear of it on the main thread.
 */
public class ProductManager {

    /** Called on the main thread. */
    public interface ProductListener {

        void onProductUpdated(FeatureInfo.ProductDetails product);

        void onResourceStateChanged(String productId, ResourceState status);
    }

    /** Where the local copy of a product's sample stands against the store's. */
    public enum ResourceState {
        NOT_AVAILABLE,
        DOWNLOADING,
        AVAILABLE,
        AVAILABLE_UPDATE
    }

    private static final int TIMEOUT_MS = 15000;

    public final List<ProductListener> listeners = new CopyOnWriteArrayList<>();
    /** Runs on the manager's own thread. */
    public final Handler handler;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    /** The version of each downloaded sample. */
    private final SharedPreferences downloadedVersions;
    private final Map<String, ResourceState> states = new ConcurrentHashMap<>();
    // Used on the manager's thread only
    private final Map<String, String> resourceUrls = new HashMap<>();
    private final Map<String, Integer> resourceVersions = new HashMap<>();

    public ProductManager(Context context) {
        this.context = context.getApplicationContext();
        downloadedVersions = context.getSharedPreferences("audio_samples", Context.MODE_PRIVATE);
        HandlerThread thread = new HandlerThread("ProductManager");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Reads the catalog from the store and tells the listeners of each product. Runs on the
     * manager's thread; returns the catalog's rows.
     */
    List<String[]> loadProducts() throws IOException {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(open("products.tsv"), "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null;) {
                rows.add(line.split("\t"));
            }
        }
        for (String[] row : rows) {
            final FeatureInfo.ProductDetails product = new FeatureInfo.ProductDetails();
            product.productId = row[0];
            product.resourceInfo = row[2];
            product.resourceUrl = row[3];
            product.resourceVersion = Integer.parseInt(row[4]);
            mainHandler.post(() -> {
                for (ProductListener listener : listeners) {
                    listener.onProductUpdated(product);
                }
            });
        }
        return rows;
    }

    /**
     * Records the sample the store offers for a product, url relative to the store, and tells the
     * listeners where the local copy stands against it.
     */
    public void requestResource(final String productId, final String url, final int version) {
        handler.post(() -> {
            resourceUrls.put(productId, url);
            resourceVersions.put(productId, version);
            setState(productId, localState(productId));
        });
    }

    /**
     * Downloads the sample requestResource recorded for the product to
     * FeatureInfo.getSampleFile. A failed download leaves the previous copy, if any.
     */
    public void downloadResource(final String productId) {
        handler.post(() -> {
            setState(productId, ResourceState.DOWNLOADING);
            File file = FeatureInfo.getSampleFile(context, productId);
            File part = new File(file.getPath() + ".part");
            try {
                FileUtil.copy(open(resourceUrls.get(productId)), part);
            } catch (IOException e) {
                MessageUtils.logError("Sample download failed: " + e);
                part.delete();
                setState(productId, localState(productId));
                return;
            }
            part.renameTo(file);
            downloadedVersions.edit().putInt(productId, resourceVersions.get(productId)).apply();
            setState(productId, ResourceState.AVAILABLE);
        });
    }

    /**
     * Safe on any thread. NOT_AVAILABLE until requestResource has run for the product.
     */
    public ResourceState getResourceState(String productId) {
        ResourceState state = states.get(productId);
        return null == state ? ResourceState.NOT_AVAILABLE : state;
    }

    private ResourceState localState(String productId) {
        if (!FeatureInfo.getSampleFile(context, productId).isFile()) {
            return ResourceState.NOT_AVAILABLE;
        }
        return downloadedVersions.getInt(productId, 0) < resourceVersions.get(productId)
                ? ResourceState.AVAILABLE_UPDATE : ResourceState.AVAILABLE;
    }

    private void setState(final String productId, final ResourceState state) {
        states.put(productId, state);
        mainHandler.post(() -> {
            for (ProductListener listener : listeners) {
                listener.onResourceStateChanged(productId, state);
            }
        });
    }

    /** The setting is read on each request, so a changed address applies to the next one. */
    private InputStream open(String path) throws IOException {
        String store = System.getProperty("store.url", context.getString(R.string.store_url));
        URLConnection connection = new URL(new URL(store), path).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection.getInputStream();
    }
}
