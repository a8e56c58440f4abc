/*
 * Hides the fragment's loading view once an animation finishes; start and repeat events are
 * ignored, so the view stays up for the whole run of the animation.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.view.View;
import android.view.animation.Animation;

final class AnimationEndListener implements Animation.AnimationListener {
    final ProgramGuideFragment fragment;

    AnimationEndListener(ProgramGuideFragment programGuideFragment) {
        this.fragment = programGuideFragment;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // GONE rather than INVISIBLE, so the loading view also stops taking layout space.
        this.fragment.loadingView.setVisibility(View.GONE);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
}
