/*
 * Keeps the canvas' tools keyed by their toolId and tracks the active one, starting with id 9.
 * selectTool commits the previous tool, redraws only the overlay, and tells the listeners which
 * tool is active and that the state changed. getState and loadState turn the colour tools' colour,
 * opacity, size and eraser flag, plus the active id, into the JSON string and back. Loading ends
 * by selecting the saved active tool, so it fires the same notifications.
 */
package com.raltaria.animator.videocreator.canvas;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.raltaria.animator.videocreator.canvas.tools.CanvasTool;
import com.raltaria.animator.videocreator.canvas.tools.EyedropperTool;
import com.raltaria.animator.videocreator.canvas.tools.ImageTool;
import com.raltaria.animator.videocreator.canvas.tools.RulerTool;
import com.raltaria.animator.videocreator.canvas.tools.SelectionTool;
import com.raltaria.animator.videocreator.canvas.tools.TextTool;
import com.raltaria.animator.videocreator.canvas.tools.TransformTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The canvas' tools by id (6 eyedropper, 7 selection, 8 image, 9 brush and eraser, 10 text) and
 * the active one. The state string is JSON: {"active":9,"tools":[{"id":9,"color":-16777216,
 * "opacity":1,"size":8,"eraser":false},{"id":10,...}]}, one entry per colour tool.
 */
public class CanvasToolManager {

    public interface ToolListener {

        void onToolActivated(CanvasTool tool);

        /** The tools' state string changed. */
        void onToolModified(CanvasTool tool);
    }

    private static final String TAG = "CanvasToolManager";

    public CanvasTool activeTool;

    private final CanvasView view;
    private final SparseArray<CanvasTool> tools = new SparseArray<>();
    /**
     * A copy-on-write list, so a listener may add or remove listeners while being notified; each
     * notification walks a snapshot.
     */
    private final List<ToolListener> listeners = new CopyOnWriteArrayList<>();

    CanvasToolManager(CanvasView view) {
        this.view = view;
        // A later tool with an id already in use would replace the earlier one in the SparseArray.
        CanvasTool[] all = {new EyedropperTool(view), new SelectionTool(view), new ImageTool(view),
                new RulerTool(view), new TextTool(view)};
        for (CanvasTool tool : all) {
            tools.put(tool.toolId, tool);
        }
        activeTool = tools.get(9);
    }

    /** null for an unknown id. */
    public CanvasTool getTool(int toolId) {
        return tools.get(toolId);
    }

    /** Commits the active tool and activates the tool; null for an unknown id. */
    public CanvasTool selectTool(int toolId) {
        CanvasTool tool = tools.get(toolId);
        if (tool != null && tool != activeTool) {
            commitActiveTool();
            // The eyedropper keeps the tool it was picked from, before activeTool is replaced.
            if (tool instanceof EyedropperTool) {
                ((EyedropperTool) tool).returnTool = activeTool;
            }
            activeTool = tool;
            // false leaves the layer image as it is; only the overlay and grid are composed again,
            // now with the new tool's overlay.
            view.renderer.invalidate(null, false);
            for (ToolListener listener : listeners) {
                listener.onToolActivated(tool);
            }
            // The active id is part of getState, so a switch counts as a modification too.
            notifyToolModified(tool);
        }
        return tool;
    }

    /** Draws what the active tool holds into the layer. */
    public void commitActiveTool() {
        activeTool.commit();
    }

    /** While the active tool follows a finger. */
    public boolean isToolBusy() {
        return view.getTouchTool() != null;
    }

    public void loadState(String state) {
        if (TextUtils.isEmpty(state)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(state);
            JSONArray list = json.getJSONArray("tools");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                // An unknown id yields null, which fails both instanceof checks, so its entry is
                // skipped.
                CanvasTool tool = tools.get(item.getInt("id"));
                if (tool instanceof TransformTool) {
                    TransformTool colorTool = (TransformTool) tool;
                    colorTool.setColor(item.getInt("color"));
                    colorTool.setOpacity((float) item.getDouble("opacity"));
                    colorTool.setSize((float) item.getDouble("size"));
                }
                if (tool instanceof RulerTool) {
                    ((RulerTool) tool).setEraserEnabled(item.optBoolean("eraser"));
                }
            }
            // Entries applied before a JSONException keep their new values. A missing active key
            // ends the same way, after all tools were set. Selecting the tool that is already
            // active sends no notifications.
            selectTool(json.getInt("active"));
        } catch (JSONException e) {
            Log.w(TAG, "Unreadable tools state, keeping the defaults", e);
        }
    }

    /** The state string that loadState reads back. */
    public String getState() {
        try {
            JSONArray list = new JSONArray();
            // SparseArray holds its keys sorted, so entries come out in ascending id order.
            for (int i = 0; i < tools.size(); i++) {
                if (tools.valueAt(i) instanceof TransformTool) {
                    TransformTool tool = (TransformTool) tools.valueAt(i);
                    JSONObject item = new JSONObject().put("id", tool.toolId).put("color", tool.getColor())
                            .put("opacity", tool.getOpacity()).put("size", tool.getSize());
                    if (tool instanceof RulerTool) {
                        item.put("eraser", ((RulerTool) tool).isEraserEnabled());
                    }
                    list.put(item);
                }
            }
            return new JSONObject().put("active", activeTool.toolId).put("tools", list).toString();
        } catch (JSONException e) {
            // JSONObject.put throws only for a NaN or infinite number, so this fires when a tool's
            // opacity or size is such a value.
            throw new IllegalStateException(e);
        }
    }

    public void addToolListener(ToolListener listener) {
        listeners.add(listener);
    }

    public void removeToolListener(ToolListener listener) {
        listeners.remove(listener);
    }

    /** Forgets the listeners when the stage goes. */
    public void release() {
        listeners.clear();
    }

    public void notifyToolModified(CanvasTool tool) {
        for (ToolListener listener : listeners) {
            listener.onToolModified(tool);
        }
    }
}
