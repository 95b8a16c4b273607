/*
 * Shows an animation project's layers in a popup list where the user can add a layer, drag rows to
 * reorder them, drop one row onto another to merge them, and close the popup by tapping outside
 * the rows. The host activity supplies the LayersManager and FramesManager in onActivityCreated,
 * and the list adapter is built from them there. The drag callback records a merge candidate
 * across onMove and onChildDraw. When the row is released, onSelectedChanged asks for confirmation
 * and starts MergeLayersTask, which merges the frame data in the background and then updates the
 * LayersManager. Closing plays an animation whose end pops the fragment off the back stack.
 */
package com.raltaria.animator.videocreator;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.raltaria.animator.videocreator.frames.FrameSources;
import com.raltaria.animator.videocreator.canvas.gestures.touch.TouchDetector;
import com.raltaria.animator.videocreator.provider.contract.FramesTable;
import com.raltaria.animator.videocreator.widget.layers.LayersAdapter;
import com.animationmaker.animationcreator.cartoon.creator.R;
import com.vblast.fclib.io.FramesManager;
import com.vblast.fclib.layers.Layer;
import com.vblast.fclib.layers.LayersManager;

public final class LayersFragment extends Fragment {

    /**
     * Bundle keys written by newInstance and read back in onActivityCreated.
     */
    private static final String ARG_PROJECT_ID = "projectId";
    private static final String ARG_FRAME_ID = "frameId";
    private static final String ARG_FRAME_RATIO = "frameRatio";

    /**
     * These three fields and projectId are filled in onActivityCreated from the host activity, and
     * they stay unset when the activity is not a LayersHost.
     */
    LayersManager layersManager;
    FramesManager framesManager;
    LayersAdapter adapter;
    long projectId;

    private RecyclerView layersList;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Set when a close animation starts so that a second tap cannot start another one; reset in
     * onViewCreated.
     */
    private boolean closing;
    private View backgroundView;
    /**
     * Pixel sizes that DividerDecoration.onDraw adds to the list height when it resizes
     * backgroundView.
     */
    private float addButtonHeight, popupPadding;
    /**
     * Reused by DividerDecoration.onDraw to receive the list's drawing bounds on each draw.
     */
    private Rect drawingRect;
    private TouchDetector touchDetector;
    /**
     * Number of layers allowed before adding one needs canEditLayers(); with 3 existing layers and
     * a host that returns false, the add button does nothing.
     */
    private final int freeLayerCount = 3;

    /**
     * Android recreates fragments through this no-argument constructor, so all inputs travel
     * through the arguments Bundle set in newInstance.
     */
    public LayersFragment(){
        // required empty constructor
    }

    /**
     * The ids and frame ratio go into the arguments Bundle, so they survive fragment recreation
     * and are read back in onActivityCreated.
     */
    public static LayersFragment newInstance(long projectId, long frameId, float frameRatio) {
        Bundle args = new Bundle();
        args.putLong(ARG_PROJECT_ID, projectId);
        args.putLong(ARG_FRAME_ID, frameId);
        args.putFloat(ARG_FRAME_RATIO, frameRatio);
        LayersFragment f = new LayersFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layers_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Both buttons share clickListener, which tells them apart by view id.
        view.findViewById(R.id.add).setOnClickListener(clickListener);
        view.findViewById(R.id.tapToClose).setOnClickListener(clickListener);
        backgroundView = view.findViewById(R.id.background);
        // Used by touchListener to decide when a touch on the list counts as a tap.
        touchDetector = new TouchDetector(view.getContext());
        addButtonHeight = getResources().getDimension(R.dimen.layers_add_button_height);
        popupPadding = getResources().getDimension(R.dimen.layers_popup_outer_padding);
        drawingRect = new Rect();

        layersList = (RecyclerView) view.findViewById(R.id.list);
        layersList.addOnItemTouchListener(touchListener);

        // reverseLayout is true, so adapter position 0 is laid out at the bottom and later
        // positions stack upward.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, true);
        layersList.setLayoutManager(layoutManager);

        // The callback handles vertical drags only and has swiping disabled; the same helper is
        // also passed to LayersAdapter in onActivityCreated.
        itemTouchHelper = new ItemTouchHelper(dragCallback);
        itemTouchHelper.attachToRecyclerView(layersList);

        DividerDecoration decoration =
                new DividerDecoration(getResources().getDimensionPixelSize(R.dimen.layers_list_divider_size),
                        getResources().getColor(R.color.layers_list_divider));
        layersList.addItemDecoration(decoration);

        // start open anim
        final Animation openAnim = AnimationUtils.loadAnimation(getContext(),
                isTablet() ? R.anim.layers_popup_open_tablet :
                        R.anim.layers_popup_open);
        view.findViewById(R.id.layersContent).startAnimation(openAnim);

        closing = false;
    }

    /**
     * Detects the tablet layout by looking for a marker view that only that layout contains; it
     * needs getView() to be non-null, so it works only while the view exists.
     */
    private boolean isTablet() {
        return getView().findViewById(R.id.isTablet) != null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With a host that is not a LayersHost, the managers and the adapter stay null and the
        // list gets no adapter.
        if (!(getActivity() instanceof LayersHost)) {
            return;
        }
        final Bundle args = getArguments();
        final LayersHost host = (LayersHost) getActivity();
        layersManager = host.getLayersManager();
        framesManager = host.getFramesManager();
        projectId = args.getLong(ARG_PROJECT_ID);
        adapter = new LayersAdapter(host.getFramesManager(), layersManager,
                itemTouchHelper, args.getFloat(ARG_FRAME_RATIO), getActivity());
        final long frameId = args.getLong(ARG_FRAME_ID);
        // The adapter is notified only when the requested frame id differs from the one it already
        // holds.
        if (adapter.frameId != frameId) {
            adapter.frameId = frameId;
            adapter.notifyDataSetChanged();
        }
        layersList.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters every listener the adapter added to the LayersManager; it goes through
        // adapter.layersManager because the fragment's own field is cleared next.
        for (LayersManager.OnLayersManagerListener listener : adapter.listeners) {
            adapter.layersManager.removeOnLayersManagerListener(listener);
        }
        layersManager = null;
    }

    /**
     * When the close animation ends, popping the back stack removes this fragment; if the fragment
     * is already detached, getFragmentManager() returns null and nothing happens.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            final FragmentManager fm = getFragmentManager();
            if (fm != null) {
                fm.popBackStack();
            }
        }

        @Override
        public void onAnimationStart(Animation animation) {}
        @Override
        public void onAnimationRepeat(Animation animation) {}
    };

    /**
     * Contract the host activity must implement; canEditLayers() gates both merging and adding
     * past freeLayerCount.
     */
    public interface LayersHost {
        LayersManager getLayersManager();
        boolean canEditLayers();
        FramesManager getFramesManager();
    }

    /**
     * Gives each row a bottom gap of dividerSize and paints one block of divider colour behind the
     * visible rows, so the gaps show as lines, then resizes the popup background to fit.
     */
    public final class DividerDecoration extends RecyclerView.ItemDecoration {
        private Paint dividerPaint;
        private int dividerSize;

        public DividerDecoration(int size, int color) {
            dividerSize = size;
            dividerPaint = new Paint();
            dividerPaint.setColor(color);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = dividerSize;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int childCount, listHeight;
            // Phones count at most 3 rows, so the painted block and the background stop growing
            // after three layers.
            if (isTablet()) {
                childCount = parent.getChildCount();
            } else {
                childCount = Math.min(parent.getChildCount(), 3);
            }
            if (childCount > 0) {
                parent.getDrawingRect(drawingRect);
                final int bottom = drawingRect.bottom;
                // Assumes every row has the height of the first child; for example, 3 rows of
                // 100px with a 2px divider give 3*2 + 3*100 = 306px, and the background becomes
                // 306 + addButtonHeight + popupPadding.
                listHeight = childCount * dividerSize +
                        (parent.getChildAt(0).getMeasuredHeight() * childCount);
                // Measured upward from the list's bottom edge, matching the reversed layout that
                // stacks rows from the bottom.
                final int top = bottom - listHeight;
                c.drawRect(0f, top, parent.getWidth(), bottom, dividerPaint);

                final ViewGroup.LayoutParams params = backgroundView.getLayoutParams();
                params.height = (int)(listHeight + addButtonHeight + popupPadding);
                backgroundView.setLayoutParams(params);
            }
        }
    }

    // drag callback
    private ItemTouchHelper.SimpleCallback dragCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
        // Merge state shared by onMove, onChildDraw and onSelectedChanged: targetHolder is the
        // last row hovered over, targetItemId holds the dragged row's id, and canMerge says
        // whether releasing now should merge.
        long targetItemId;
        RecyclerView.ViewHolder targetHolder;
        boolean canMerge;
        Rect visibleRect = new Rect();

        @Override
        public boolean isLongPressDragEnabled() {
            // Long-press dragging is off, so a drag starts only when startDrag is called on the
            // helper.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                RecyclerView.ViewHolder target) {
            // A locked target clears canMerge and returns true, so the rows swap places and no
            // merge is offered.
            if (((LayersAdapter.LayerHolder)target).layer.locked) {
                canMerge = false;
                return true;
            }

            View drag = viewHolder.itemView, drop = target.itemView;

            // get visible rect for the drop target
            drop.getGlobalVisibleRect(visibleRect);
            float dropY = Math.abs(visibleRect.centerY());

            // get visible rect for the dragged item
            drag.getGlobalVisibleRect(visibleRect);
            float dragY = Math.abs(visibleRect.centerY());

            // The centre distance is divided by the dragged row's height; with 100px rows, a 10px
            // gap gives 0.1 and marks a merge, returning false so no swap happens, while a 30px
            // gap gives 0.3 and lets the rows swap.
            float percentage = Math.abs(dropY - dragY) / viewHolder.itemView.getHeight();
            canMerge = percentage < 0.2f;
            targetHolder = target;
            targetItemId = viewHolder.getItemId();
            ((LayersAdapter.LayerHolder)targetHolder).setMergeHighlight(canMerge);
            return !canMerge;
        }

        @Override
        public void onMoved(RecyclerView recyclerView,
                RecyclerView.ViewHolder viewHolder,
                int fromPos,
                RecyclerView.ViewHolder target,
                int toPos,
                int x,
                int y) {
            super.onMoved(recyclerView, viewHolder, fromPos, target, toPos,
                    x, y);
            // The LayersManager is updated first, so the adapter reads the new order when it is
            // told about the move.
            adapter.layersManager.moveLayer(fromPos, toPos);
            adapter.notifyItemMoved(fromPos, toPos);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // A merge is acted on only when the drag ends (state IDLE), a target was recorded, and
            // canMerge is still true.
            if (canMerge && targetHolder != null && actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                ((LayersAdapter.LayerHolder)targetHolder).setMergeHighlight(false);
                // Item ids are used as layer ids and narrowed to int for the LayersManager
                // lookups.
                final int targetLayerId = (int) targetHolder.getItemId();
                final int sourceLayerId = (int) targetItemId;

                // Without edit rights the drop only clears the highlight and the merge state, and
                // no dialog is shown.
                if (((LayersHost)getActivity()).canEditLayers()) {
                    final Layer layers[] = new Layer[2];
                    layers[0] = layersManager.getLayerById(targetLayerId);
                    layers[1] = layersManager.getLayerById(sourceLayerId);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    // The message names the dragged (source) layer first and then the target
                    // layer.
                    builder.setMessage(getString(R.string.dialog_warn_merge_layer, layers[1].name, layers[0].name));
                    builder.setNegativeButton(R.string.dialog_action_cancel, null);
                    builder.setPositiveButton(R.string.dialog_action_merge, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The task is created only when the user confirms, and it runs on the
                            // shared thread pool so several tasks could overlap.
                            final MergeLayersTask task = new MergeLayersTask(getContext(),
                                    adapter,
                                    layersManager,
                                    framesManager,
                                    projectId);
                            task.targetLayer = targetLayerId;
                            task.sourceLayer = sourceLayerId;
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                    builder.show();
                }
                // Cleared whether or not a dialog was shown, so the next drag starts without a
                // pending merge.
                canMerge = false;
                targetItemId = -1L;
            }
        }

        @Override
        public void onChildDraw(Canvas c,
                RecyclerView recyclerView,
                RecyclerView.ViewHolder viewHolder,
                float dX,
                float dY,
                int actionState,
                boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            // A drag shorter than 80% of the row height cancels any merge; for example, dY 50 on a
            // 100px row gives 0.5, which clears canMerge and the highlight set in onMove.
            final float percentage = Math.abs(dY) / viewHolder.itemView.getHeight();
            if (percentage < 0.8f) {
                canMerge = false;
                if (targetHolder != null) {
                    ((LayersAdapter.LayerHolder)targetHolder).setMergeHighlight(false);
                }
            }
            // The dragged row fades to 25% while a merge is pending and the finger is still down,
            // and returns to full opacity otherwise.
            viewHolder.itemView.setAlpha(canMerge && isCurrentlyActive ? 0.25f : 1.0f);
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();
            if (id == R.id.add) {
                // past the free layer count only hosts that allow editing may add more
                if (freeLayerCount <= layersManager.getLayersCount()
                        && ((LayersHost)getActivity()).canEditLayers() == false) {
                    return;
                }

                final String format = getContext().getString(R.string.popup_layers_item_layer);
                // The name counts from the current total; with 3 layers, the format string gets 4.
                final String newName = String.format(format, layersManager.getLayersCount() + 1);
                // The new layer is inserted directly after the active layer's position and,
                // through the true flag passed to addLayer, is presumably made active.
                final int position = adapter.layersManager.getActiveLayerNumber() + 1;
                adapter.layersManager.addLayer(position, newName, true);
                adapter.notifyDataSetChanged();
                layersList.scrollToPosition(position);
            } else if (id == R.id.tapToClose) {
                // Runs the same close sequence as touchListener; the flag stops repeated taps from
                // restarting it.
                if (closing == false) {
                    closing = true;
                    final int resourceId = isTablet() ?
                            R.anim.layers_popup_close_tablet :
                            R.anim.layers_popup_close;
                    final Animation animation = AnimationUtils.loadAnimation(getContext(),
                            resourceId);
                    animation.setAnimationListener(animationListener);
                    getView().findViewById(R.id.layersContent).startAnimation(animation);
                }
            }
        }
    };

    private RecyclerView.OnItemTouchListener touchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // Only a tap that the detector reports and that lands on empty list space closes the
            // popup, and returning true keeps that touch from reaching the list; taps on rows
            // return false and pass through.
            if (touchDetector.onTouchEvent(e)) {
                final View child = rv.findChildViewUnder(e.getX(), e.getY());
                if (child == null) {
                    // close
                    if (closing == false) {
                        closing = true;
                        final int resourceId = isTablet() ?
                                R.anim.layers_popup_close_tablet :
                                R.anim.layers_popup_close;
                        final Animation animation = AnimationUtils.loadAnimation(getContext(),
                                resourceId);
                        animation.setAnimationListener(animationListener);
                        getView().findViewById(R.id.layersContent).startAnimation(animation);
                    }
                    return true;
                }
            }
            return false;
        }
        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }
        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    };

    /**
     * Merge task
     */
    static final class MergeLayersTask extends AsyncTask<Void, Void, Integer> {
        /**
         * The task holds its own references to the context, adapter and managers, so it does not
         * depend on the fragment's fields, which onDestroyView clears.
         */
        private Context context;
        private LayersAdapter adapter;
        private LayersManager layersManager;
        private FramesManager framesManager;
        private long projectId;
        /**
         * Set by the caller after construction and before execution.
         */
        int sourceLayer;
        int targetLayer;
        ProgressDialog progressDialog;

        public MergeLayersTask(Context context,
                LayersAdapter aAdapter,
                LayersManager aLayersManager,
                FramesManager aFramesManager,
                long aProjectId) {
            this.context = context;
            adapter = aAdapter;
            layersManager = aLayersManager;
            framesManager = aFramesManager;
            projectId = aProjectId;
            // Built here, so the task must be constructed on the UI thread with a context that can
            // show windows; it cannot be cancelled and is shown in onPreExecute.
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(this.context.getString(R.string.dialog_progress_merging_layers));
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The frame query is given an empty column array and wrapped as a cursor-backed frame
            // source for the merge.
            final String[] defaultColumns = new String[0];
            final FrameSources.CursorSource supplier = new FrameSources.CursorSource(
                    FramesTable.query(context,
                            defaultColumns, projectId, false));
            // Returns the FramesManager result code, which onPostExecute treats as success only
            // when it is 0.
            return framesManager.mergeFrameLayers(targetLayer,
                    sourceLayer,
                    supplier,
                    new ProgressNotifier());
        }

        /**
         * Progress reports are received and ignored; the dialog shows only the merging message.
         */
        private class ProgressNotifier implements FramesManager.OnProgressListener {
            @Override
            public void onProgress(int progress) {
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // On a non-zero code, the source row is refreshed and the code is shown in an error
            // dialog, and the LayersManager is left unchanged.
            if (result != 0) {
                adapter.notifyItemChanged(layersManager.getLayerPosition(sourceLayer));
                new AlertDialog.Builder(context)
                        .setMessage(context.getString(R.string.error_merge_layers_failed, result))
                        .setNegativeButton(R.string.dialog_action_dismiss, null)
                        .show();
                return;
            }
            // On success the target becomes the active layer before the LayersManager merges the
            // source into it, and the whole list is then refreshed.
            layersManager.setActiveLayer(targetLayer);
            layersManager.mergeLayer(targetLayer, sourceLayer);
            adapter.notifyDataSetChanged();
        }
    }

}
