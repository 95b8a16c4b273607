/*
 * Stands in for com.vblast.fclib.layers.LayersManager of fclib, the app's native drawing and audio
 * library, which no registry serves.
 */
package com.vblast.fclib.layers;

import android.text.TextUtils;
import android.util.Log;

import com.vblast.fclib.io.FramesManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ordered layers of the open project, from the bottom one (position 0) up, and the active
 * layer. Layer ids are never given twice in a project. The state string is JSON:
 * {"nextId":3,"active":1,"layers":[{"id":1,"name":"Layer 1","opacity":1,"visible":true,
 * "locked":false},...]}, bottom layer first.
 */
public class LayersManager {

    /**
     * Hears of changes. changeFlags bits: 0x1 a layer was added, 0x2 removed, 0x4 moved, 0x8 the
     * list was loaded (each of these changes the visible layers); 0x10 the active layer or its
     * position changed; 0x20 the change is not to be auto-saved.
     */
    public interface OnLayersManagerListener {

        void onPreLayerChanges(LayersManager manager);

        void onPostLayerChanges(LayersManager manager, int changeFlags);

        /** property: 1 opacity, 2 visibility, 3 lock, 4 name. */
        void onLayerPropertyChanged(LayersManager manager, int layerId, int property);
    }

    private static final String TAG = "LayersManager";

    private final List<Layer> layers = new ArrayList<>();
    private final List<OnLayersManagerListener> listeners = new CopyOnWriteArrayList<>();
    private File projectDir;
    private int nextId = 1;
    private int activeLayerId;
    private int activeBefore;
    private int positionBefore;

    /** The project folder, whose layer folders go with the layers removed. */
    public void setProjectPath(String path) {
        projectDir = new File(path);
    }

    public void addOnLayersManagerListener(OnLayersManagerListener listener) {
        listeners.add(listener);
    }

    public void removeOnLayersManagerListener(OnLayersManagerListener listener) {
        listeners.remove(listener);
    }

    /** Loads the layers from a state string; a missing or unreadable one gives one "Layer 1". */
    public void loadState(String state) {
        beginChanges();
        layers.clear();
        nextId = 1;
        activeLayerId = 0;
        if (!TextUtils.isEmpty(state)) {
            try {
                JSONObject json = new JSONObject(state);
                JSONArray list = json.getJSONArray("layers");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    Layer layer = new Layer(item.getInt("id"), item.getString("name"));
                    layer.opacity = (float) item.optDouble("opacity", 1);
                    layer.visible = item.optBoolean("visible", true);
                    layer.locked = item.optBoolean("locked");
                    layers.add(layer);
                    nextId = Math.max(nextId, layer.id + 1);
                }
                nextId = Math.max(nextId, json.optInt("nextId"));
                activeLayerId = json.optInt("active");
            } catch (JSONException e) {
                Log.w(TAG, "Unreadable layers state, starting with one layer", e);
                layers.clear();
            }
        }
        if (layers.isEmpty()) {
            layers.add(new Layer(nextId++, "Layer 1"));
        }
        if (getLayerById(activeLayerId) == null) {
            activeLayerId = layers.get(0).id;
        }
        endChanges(0x38);
    }

    /** The state string that loadState reads back. */
    public String getState() {
        try {
            JSONArray list = new JSONArray();
            for (Layer layer : layers) {
                list.put(new JSONObject().put("id", layer.id).put("name", layer.name)
                        .put("opacity", layer.opacity).put("visible", layer.visible)
                        .put("locked", layer.locked));
            }
            return new JSONObject().put("nextId", nextId).put("active", activeLayerId)
                    .put("layers", list).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getLayersCount() {
        return layers.size();
    }

    /** A copy, bottom layer first. */
    public List<Layer> getLayers() {
        return new ArrayList<>(layers);
    }

    /** The visible layers, bottom layer first. */
    public List<Layer> getVisibleLayers() {
        List<Layer> visible = new ArrayList<>();
        for (Layer layer : layers) {
            if (layer.visible) {
                visible.add(layer);
            }
        }
        return visible;
    }

    /** null when there is no such layer. */
    public Layer getLayerById(int layerId) {
        int position = getLayerPosition(layerId);
        return position < 0 ? null : layers.get(position);
    }

    /** -1 when there is no such layer. */
    public int getLayerPosition(int layerId) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).id == layerId) {
                return i;
            }
        }
        return -1;
    }

    /** -1 when the position is out of range. */
    public int getLayerId(int position) {
        return position < 0 || position >= layers.size() ? -1 : layers.get(position).id;
    }

    /** The active layer's position. */
    public int getActiveLayerNumber() {
        return getLayerPosition(activeLayerId);
    }

    public void setActiveLayer(int layerId) {
        if (layerId != activeLayerId && getLayerById(layerId) != null) {
            beginChanges();
            activeLayerId = layerId;
            endChanges(0);
        }
    }

    /** 0 to 1. */
    public void setLayerOpacity(int layerId, float opacity) {
        Layer layer = getLayerById(layerId);
        if (layer != null) {
            layer.opacity = opacity;
            notifyPropertyChanged(layerId, 1);
        }
    }

    public void setLayerVisible(int layerId, boolean visible) {
        Layer layer = getLayerById(layerId);
        if (layer != null) {
            layer.visible = visible;
            notifyPropertyChanged(layerId, 2);
        }
    }

    public void setLayerLocked(int layerId, boolean locked) {
        Layer layer = getLayerById(layerId);
        if (layer != null) {
            layer.locked = locked;
            notifyPropertyChanged(layerId, 3);
        }
    }

    /** Inserts a new layer at position (0 to count), with the next free id. */
    public boolean addLayer(int position, String name, boolean makeActive) {
        if (position < 0 || position > layers.size()) {
            return false;
        }
        beginChanges();
        Layer layer = new Layer(nextId++, name);
        layers.add(position, layer);
        if (makeActive) {
            activeLayerId = layer.id;
        }
        endChanges(0x1);
        return true;
    }

    /**
     * Removes the layer and deletes its folder; the one below becomes active if it was. The last
     * layer stays.
     */
    public boolean removeLayer(int layerId) {
        int position = getLayerPosition(layerId);
        if (position < 0 || layers.size() < 2) {
            return false;
        }
        beginChanges();
        layers.remove(position);
        if (activeLayerId == layerId) {
            activeLayerId = layers.get(Math.max(0, position - 1)).id;
        }
        if (projectDir != null) {
            File dir = FramesManager.getLayerDir(projectDir, layerId);
            File[] files = dir.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
            dir.delete();
        }
        endChanges(0x2);
        return true;
    }

    public void moveLayer(int fromPosition, int toPosition) {
        if (fromPosition == toPosition || getLayerId(fromPosition) < 0 || getLayerId(toPosition) < 0) {
            return;
        }
        beginChanges();
        layers.add(toPosition, layers.remove(fromPosition));
        endChanges(0x4);
    }

    /**
     * Ends a merge: FramesManager.mergeFrameLayers has drawn the source layer's images into the
     * target's, so the source layer goes.
     */
    public boolean mergeLayer(int targetLayerId, int sourceLayerId) {
        return targetLayerId != sourceLayerId && getLayerById(targetLayerId) != null
                && removeLayer(sourceLayerId);
    }

    private void notifyPropertyChanged(int layerId, int property) {
        for (OnLayersManagerListener listener : listeners) {
            listener.onLayerPropertyChanged(this, layerId, property);
        }
    }

    private void beginChanges() {
        activeBefore = activeLayerId;
        positionBefore = getActiveLayerNumber();
        for (OnLayersManagerListener listener : listeners) {
            listener.onPreLayerChanges(this);
        }
    }

    private void endChanges(int changeFlags) {
        if (activeBefore != activeLayerId || positionBefore != getActiveLayerNumber()) {
            changeFlags |= 0x10;
        }
        for (OnLayersManagerListener listener : listeners) {
            listener.onPostLayerChanges(this, changeFlags);
        }
    }
}
