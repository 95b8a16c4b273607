package com.raltaria.animator.videocreator.anim;

import android.view.View;
import android.view.animation.Animation;

import com.animationmaker.animationcreator.cartoon.creator.R;

/**
 * Shows a view while it animates and gives it the target visibility when the animation ends. The
 * target is kept on the view, so a later request for another target wins over this one.
 */
public class VisibilityAnimationListener implements Animation.AnimationListener {

    private final View view;
    private final int visibility;

    public VisibilityAnimationListener(View view, int visibility) {
        this.view = view;
        this.visibility = visibility;
        setTargetVisibility(view, visibility);
        // An invisible view draws nothing, so its animation would never run
        view.setVisibility(View.VISIBLE);
    }

    /** The visibility last asked for, or the view's own. */
    public static int getTargetVisibility(View view) {
        Object target = view.getTag(R.id.targetVisibility);
        return null == target ? view.getVisibility() : (Integer) target;
    }

    public static void setTargetVisibility(View view, int visibility) {
        view.setTag(R.id.targetVisibility, visibility);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (getTargetVisibility(view) == visibility) {
            view.setVisibility(visibility);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
