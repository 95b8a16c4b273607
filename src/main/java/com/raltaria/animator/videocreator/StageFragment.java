package com.raltaria.animator.videocreator;

import android.support.v4.app.Fragment;
import android.view.View;

import com.animationmaker.animationcreator.cartoon.creator.R;
import com.raltaria.animator.videocreator.canvas.CanvasView;

/**
 * A fragment over the stage. The stage offers back to the one in its fragment_container before
 * closing.
 */
public abstract class StageFragment extends Fragment {

    /** true when the fragment has handled back itself. */
    public boolean handleBackPressed() {
        return false;
    }

    /** Closes the fragment as back does. */
    final View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getFragmentManager().popBackStack();
        }
    };

    /** The stage's canvas. */
    CanvasView getCanvasView() {
        return (CanvasView) getActivity().findViewById(R.id.canvas);
    }
}
