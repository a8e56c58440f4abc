// Stand-in for the support library's Fragment under the name the code calls; hands on to
// android.app.Fragment. getActivity() is the platform's (it returns Activity): callers cast it.
package android.support.v4.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class Fragment extends android.app.Fragment {

    /**
     * The transaction's custom animations (FragmentTransaction.setCustomAnimations) are tween
     * animations under R.anim, as in the support library; the platform manager only plays animators.
     * A tween is therefore played on this fragment's view, timed by an animator of the same length,
     * so the platform keeps an outgoing view on screen until it has run. An id that is no tween
     * falls to the platform.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        if (nextAnim == 0 || getActivity() == null) {
            return super.onCreateAnimator(transit, enter, nextAnim);
        }
        final Animation animation;
        try {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        } catch (RuntimeException notATween) {
            return super.onCreateAnimator(transit, enter, nextAnim);
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(animation.computeDurationHint());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator a) {
                View view = getView();
                if (view != null) {
                    view.startAnimation(animation);
                }
            }
        });
        return animator;
    }
}
