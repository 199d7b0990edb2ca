/*
 * Runs view transitions and modal animations for a LayoutManager. getAnimator reads the
 * "animation", "direction" and "time" keys from a JSON attrs object and picks a
 * ViewPropertyAnimator on view0 and view1. It writes the starting transforms onto the views right
 * away. animateTransition, animateModalView and removeModal attach end listeners that update
 * LayoutManager state (the animating and removingModal flags, view removal, the container
 * background) and then report through LayoutAnimatorListener. removeModal and
 * cancelModalTransition share modalAnimator and modalCancelled, so a cancel only has effect after
 * removeModal has stored an animator.
 */
package com.ralnotor.troposphere.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;

public class LayoutAnimator {
	/**
	 * Default length in milliseconds, used when attrs has no "time" key, and always used by the
	 * static Animation helpers and the modal fade-in.
	 */
	public static final int		ANIMATION_DURATION = 330;
    /**
     * One instance is shared by every animator built in getTranslateAnimator, so all those slides
     * run at constant speed.
     */
    private static LinearInterpolator interpolator = new LinearInterpolator();

	protected final LayoutManager layoutManager;
    /**
     * Animator from the last removeModal call, kept so cancelModalTransition can stop it; null
     * when that call had no modal view or no animation.
     */
    private ViewPropertyAnimator modalAnimator;
    /**
     * Set by cancelModalTransition and read by removeModal's end listener; only animateModalView
     * clears it, so it stays set across later removeModal calls until a modal is animated in
     * again.
     */
    private boolean modalCancelled;
    /**
     * May be null, in which case finishAnimation does nothing.
     */
    private LayoutAnimatorListener layoutAnimatorListener;

	public LayoutAnimator(LayoutManager layoutManager, LayoutAnimatorListener layoutAnimatorListener) {
		this.layoutManager = layoutManager;
        this.layoutAnimatorListener = layoutAnimatorListener;
	}

    /**
     * Called from the end actions of the activity animations and from the end listeners in
     * animateModalView and animateTransition, so the outside listener hears of each finish through
     * this method.
     */
    private void finishAnimation() {
        if(layoutAnimatorListener != null) {
            layoutAnimatorListener.onAnimationEnd();
        }
    }

    /**
     * Returns the animator whose end should fire listener, or null for "none", an unknown name or
     * an unmatched direction; the view properties begin animating on their own once set, so
     * callers never start them.
     */
    private ViewPropertyAnimator getAnimator(final View view0, final View view1, JSONObject attrs, Animator.AnimatorListener listener, boolean isBackTransition) {
        // get animation name, duration, etc.
        ViewPropertyAnimator animator = null;
        View outgoingView = null;
        View incomingView = null;

        String animationName = attrs.optString("animation", "none");
        String direction = attrs.optString("direction");

        // A view that has not been laid out yet reports size 0, so the container's size is used
        // instead; for example, a 0×0 view in a 1080×1920 container gets push offsets of 1080.
        int width = view0.getWidth();
        int height = view0.getHeight();
        if ((width == 0) || (height == 0)) {
            width = layoutManager.contentContainer.getWidth();
            height = layoutManager.contentContainer.getHeight();
        }
        View destructionView;

        // A view reuses one ViewPropertyAnimator and its listener stays attached, so clearing it
        // here keeps a previous transition's end listener from firing when this new animation
        // ends.
        view0.animate().setListener(null);
        if (view1 != null) {
            view1.animate().setListener(null);
        }

        int time = attrs.optInt("time", ANIMATION_DURATION);

        switch (animationName) {
            case "fade_in":
                outgoingView = view0;
                incomingView = view1;
                // getFadeAnimator clamps the start to 0.2, so view0 actually fades from 0.2 to 1.
                animator = getFadeAnimator(view0, 0.0f, 1.0f, time);

                // view1 is detached right away, so only view0 takes part in the fade.
                layoutManager.clearParentView(incomingView);
                break;

            case "fade_out":
                outgoingView = view0;
                incomingView = view1;
                animator = getFadeAnimator(view0, 1.0f, 0.0f, time);
                break;

            case "activity_in": {
                outgoingView = view0;
                incomingView = view1;
                final View outgoingViewF = outgoingView;
                final View incomingViewF = incomingView;
                // Forward, view0 slides; on back, view1 slides; it is brought to front so it draws
                // over the other view.
                View removeView = isBackTransition ? incomingViewF : outgoingViewF;
                if (removeView != null) {
                    removeView.bringToFront();
                }
                // The sliding view moves from translationY = height to 0, rising from below the
                // bottom edge; the end action then detaches the other view and reports the finish.
                animator = getTranslateAnimator(removeView, 0, height, 0, 0, time).withEndAction(new Runnable() {
                    public void run() {
                        layoutManager.clearParentView(isBackTransition ? outgoingViewF : incomingViewF);
                        finishAnimation();
                    }
                });
                // The other view recedes over time/1.3 ms (330 gives 253 after the cast): it
                // scales to 90% width and 85% height and drops by 15% of the height, against a
                // black container background.
                destructionView = isBackTransition ? outgoingView : incomingView;
                if (destructionView != null) {
                    layoutManager.contentContainer.setBackgroundColor(Color.BLACK);
                    destructionView.animate().setDuration((long) (time / 1.3f)).scaleX(0.9f).scaleY(0.85f).translationY(height * 0.15f).setInterpolator(new DecelerateInterpolator());
                }
                break;
            }
            case "activity_out": {
                outgoingView = view0;
                incomingView = view1;
                final View outgoingView1 = outgoingView;
                final View incomingView1 = incomingView;
                // The reverse of activity_in: forward view1 (back view0) is raised and slides from
                // 0 down to height, accelerating over time/1.3 ms, and that same view is detached
                // when it ends.
                View removeView = isBackTransition ? outgoingView1 : incomingView1;
                if (removeView != null) {
                    removeView.bringToFront();
                }
                final int h = height;
                animator = getTranslateAnimator(isBackTransition ? outgoingView1 : incomingView1, 0, 0, 0, height, (long) (time / 1.3f)).setInterpolator(new AccelerateInterpolator()).withEndAction(new Runnable() {
                    public void run() {
                        layoutManager.clearParentView(isBackTransition ? outgoingView1 : incomingView1);
                        finishAnimation();
                    }
                });
                // The other view starts in the receded pose that activity_in leaves and grows back
                // over the full time; when it exists, its animator replaces the slide as the
                // return value, so the caller's listener follows the grow-back.
                destructionView = isBackTransition ? incomingView : outgoingView;
                if (destructionView != null) {
                    destructionView.setScaleX(0.9f);
                    destructionView.setScaleY(0.85f);
                    destructionView.setTranslationY(h * 0.15f);
                    layoutManager.contentContainer.setBackgroundColor(Color.BLACK);
                    animator = destructionView.animate().setDuration(time).scaleX(1.0f).scaleY(1.0f).translationY(0);
                    animator.setInterpolator(new DecelerateInterpolator());
                }

                break;
            }
            case "zoom_in":
                outgoingView = view0;
                incomingView = view1;
                // view0 starts at zero size, shifted so its centre sits at the last touch point;
                // for example, with mainFrame 1080 wide and a last x of 900, translationX is 900 −
                // 540 = 360.
                view0.setScaleX(0.00f);
                view0.setScaleY(0.00f);
                float xTranslate = layoutManager.getLastXPos() - layoutManager.mainFrame.getWidth()/2;
                view0.setTranslationX(xTranslate);
                float yTranslate = layoutManager.getLastYPos() - layoutManager.mainFrame.getHeight()/2;
                view0.setTranslationY(yTranslate);
                view0.setAlpha(0.2f);
                // It then grows to full size, moves back to centre and fades from 0.2 to 1.
                animator = view0.animate().setDuration(time)
                        .scaleX(1.00f).scaleY(1.00f).translationX(0.0f).translationY(0.0f).alpha(1.0f);
                break;
            case "zoom_out":
                outgoingView = view0;
                incomingView = view1;
                view0.setScaleX(1f);
                view0.setScaleY(1f);
                // view0 shrinks to nothing while fading to 0.2, and its transforms stay that way
                // when the animation ends.
                animator = view0.animate().setDuration(time)
                        .scaleX(0.00f).scaleY(0.00f).alpha(0.2f);
                break;
            case "push":
                outgoingView = view0;
                incomingView = view1;
                // the second view is moved first; the listener ends up on the first view's animator
                if (outgoingView != null && incomingView != null) {
                    // direction names the way both views travel. For a forward "left", view1 moves
                    // from 0 to −width and view0 moves from width to 0 (entering from the right);
                    // for a back "left", view1 enters from the right and view0 leaves to the left.
                    // "top" and "bottom" do the same on Y using height.
                    if (isBackTransition) {
                        switch (direction) {
                            case "left":
                                animator = getTranslateAnimator(incomingView, width, 0, 0, 0, time);
                                break;

                            case "right":
                                animator = getTranslateAnimator(incomingView, -width, 0, 0, 0, time);
                                break;

                            case "top":
                                animator = getTranslateAnimator(incomingView, 0, height, 0, 0, time);
                                break;

                            case "bottom":
                                animator = getTranslateAnimator(incomingView, 0, -height, 0, 0, time);
                                break;
                        }
                    } else {
                        switch (direction) {
                            case "left":
                                animator = getTranslateAnimator(incomingView, 0, 0, -width, 0, time);
                                break;

                            case "right":
                                animator = getTranslateAnimator(incomingView, 0, 0, width, 0, time);
                                break;

                            case "top":
                                animator = getTranslateAnimator(incomingView, 0, 0, 0, -height, time);
                                break;

                            case "bottom":
                                animator = getTranslateAnimator(incomingView, 0, 0, 0, height, time);
                                break;
                        }
                    }
                }
                // This block runs even when view1 is null, so a push without a second view still
                // moves view0.
                if (isBackTransition) {
                    switch (direction) {
                        case "left":
                            animator = getTranslateAnimator(outgoingView, 0, 0, -width, 0, time);
                            break;

                        case "right":
                            animator = getTranslateAnimator(outgoingView, 0, 0, width, 0, time);
                            break;

                        case "top":
                            animator = getTranslateAnimator(outgoingView, 0, 0, 0, -height, time);
                            break;

                        case "bottom":
                            animator = getTranslateAnimator(outgoingView, 0, 0, 0, height, time);
                            break;
                    }
                }
                else {
                    switch (direction) {
                        case "left":
                            animator = getTranslateAnimator(outgoingView, width, 0, 0, 0, time);
                            break;

                        case "right":
                            animator = getTranslateAnimator(outgoingView, -width, 0, 0, 0, time);
                            break;

                        case "top":
                            animator = getTranslateAnimator(outgoingView, 0, height, 0, 0, time);
                            break;

                        case "bottom":
                            animator = getTranslateAnimator(outgoingView, 0, -height, 0, 0, time);
                            break;
                    }
                }
                break;
            case "cover":
                outgoingView = view0;
                incomingView = view1;
                // Only view0 moves, with the same offsets as its move in push, while view1 stays
                // still beneath it: forward slides view0 in, back slides it out.
                animator = null;
                if (isBackTransition) {
                    switch (direction) {
                        case "left":
                            animator = getTranslateAnimator(outgoingView, 0, 0, -width, 0, time);
                            break;

                        case "right":
                            animator = getTranslateAnimator(outgoingView, 0, 0, width, 0, time);
                            break;

                        case "top":
                            animator = getTranslateAnimator(outgoingView, 0, 0, 0, -height, time);
                            break;

                        case "bottom":
                            animator = getTranslateAnimator(outgoingView, 0, 0, 0, height, time);
                            break;
                    }
                } else {
                    switch (direction) {
                        case "left":
                            animator = getTranslateAnimator(outgoingView, width, 0, 0, 0, time);
                            break;

                        case "right":
                            animator = getTranslateAnimator(outgoingView, -width, 0, 0, 0, time);
                            break;

                        case "top":
                            animator = getTranslateAnimator(outgoingView, 0, height, 0, 0, time);
                            break;

                        case "bottom":
                            animator = getTranslateAnimator(outgoingView, 0, -height, 0, 0, time);
                            break;
                    }
                }
                break;
            case "uncover":
                outgoingView = view0;
                incomingView = view1;
                // isBackTransition is ignored here: view0 always slides from its place out toward
                // direction, revealing view1.
                switch (direction) {
                    case "left":
                        animator = getTranslateAnimator(outgoingView, 0, 0, -width, 0, time);
                        break;

                    case "right":
                        animator = getTranslateAnimator(outgoingView, 0, 0, width, 0, time);
                        break;

                    case "top":
                        animator = getTranslateAnimator(outgoingView, 0, 0, 0, -height, time);
                        break;

                    case "bottom":
                        animator = getTranslateAnimator(outgoingView, 0, 0, 0, height, time);
                        break;
                }
                break;
            case "none":
                animator = null;
                break;
        }

        // The caller's listener goes only on the returned animator, not on any other view animated
        // above.
        if (listener != null && animator != null) {
            animator.setListener(listener);
        }

        return animator;
    }

	public static Animation getFadeAnimation(float fromAlpha, float toAlpha) {
		// Alphas below 0.2 are raised to 0.2, so a fade from 1 to 0 ends at 0.2 and the view never
		// fully vanishes.
		fromAlpha = Math.max(0.2f, fromAlpha);
		toAlpha = Math.max(0.2f, toAlpha);

		AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
		alphaAnimation.setDuration(ANIMATION_DURATION);

		return alphaAnimation;
	}

    public static ViewPropertyAnimator getFadeAnimator(View view, float fromAlpha, float toAlpha, long duration) {
        // The same 0.2 floor applies here; the start alpha is written at once so the animation
        // does not begin from whatever alpha the view had.
        fromAlpha = Math.max(0.2f, fromAlpha);
        toAlpha = Math.max(0.2f, toAlpha);

        view.setAlpha(fromAlpha);
        return view.animate().alpha(toAlpha).setDuration(duration);
    }

	public static Animation getTranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
		// RELATIVE_TO_SELF makes each delta a fraction of the view's own size; for example, a
		// fromYDelta of −1 starts one full view height above.
		TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromXDelta, Animation.RELATIVE_TO_SELF, toXDelta, Animation.RELATIVE_TO_SELF, fromYDelta, Animation.RELATIVE_TO_SELF,	toYDelta);
		translateAnimation.setDuration(ANIMATION_DURATION);
		translateAnimation.setInterpolator(new AccelerateInterpolator());

		return translateAnimation;
	}

	public static ViewPropertyAnimator getTranslateAnimator(View view, int fromX, int fromY, int toX, int toY, long duration) {
		// The start offsets are written immediately, so the view jumps there before the first
		// animated frame.
		view.setTranslationX(fromX);
		view.setTranslationY(fromY);

		ViewPropertyAnimator animator = view.animate();
		// Only one axis animates: X when fromX differs from toX, otherwise Y; every call in
		// getAnimator changes a single axis.
		if(fromX != toX) {
			animator.translationX(toX);
		} else if(fromY != toY){
			animator.translationY(toY);
		}
		animator.setInterpolator(interpolator);
        animator.setDuration(duration);

		return animator;
	}

	public void animateModalView(JSONObject attrs) {
        // With null attrs nothing happens, and modalCancelled keeps its old value.
        if(attrs == null)
            return;

		ViewPropertyAnimator animator = getAnimator(layoutManager.modalView, null, attrs, new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				layoutManager.animating = false;

                finishAnimation();
			}
		}, false);

        // Without an animator no end callback will run, so content is hidden here at once when the
        // hideContent flag asks for it.
        if(animator == null && layoutManager.hideContent) {
            layoutManager.hideContent();
        }

        // Re-arms removeModal's end listener after an earlier cancel.
        modalCancelled = false;
	}
	
	public void animateOverlay(View view) {
		// The overlay slides down from one full height of its own above into place, over the fixed
		// 330 ms.
		Animation animation = getTranslateAnimation(0.00f, 0.00f, -1.00f, 0.00f);
		view.startAnimation(animation);
	}

	public void animateTransition(JSONObject attrs, final View view0, final View view1, final boolean isBackTransition) {
        if(view0 == null)
            return;

        // Running animations on both views are stopped first, so old pending moves do not compete
        // with the new start values.
        view0.animate().cancel();

        if(view1 != null) {
            view1.animate().cancel();
        }

		ViewPropertyAnimator animator = getAnimator(view0, view1, attrs, new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				layoutManager.animating = false;

                if(layoutManager.clearAds) {
                    layoutManager.clearDockableViews();
                    layoutManager.clearAds = false;
                }

                // This detaches the view no longer shown: view0 after a back transition, view1
                // after a forward one.
                if(isBackTransition)
                    layoutManager.clearParentView(view0);
                else
                    layoutManager.clearParentView(view1);

                // Undoes container transforms and the black background that the activity
                // animations set.
                resetView(layoutManager.contentContainer);
                layoutManager.setMainView(layoutManager.content);
                layoutManager.contentContainer.setBackgroundColor(Color.WHITE);

                finishAnimation();
			}
		}, isBackTransition);

		// The flag stays false when there is no animator, because no end listener would ever clear
		// it.
		layoutManager.animating = (animator != null);
	}
	
	public void cancelModalTransition() {
		if(modalAnimator != null) {
            // The flag is set before cancel() so an end callback delivered for the cancelled
            // animator skips clearModal.
            modalCancelled = true;
			modalAnimator.cancel();
		}
	}

    public void removeModal(final JSONObject attrs) {
        final View modalView = layoutManager.modalView;

		// The end listener restores the modal view's alpha and translation even when cancelled, so
		// the next animation starts from rest.
		modalAnimator = modalView == null ? null : getAnimator(modalView, null, attrs, new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
                modalView.setAlpha(1.0f);
                modalView.setTranslationX(0);
                modalView.setTranslationY(0);

                if(modalCancelled) {
                    return;
                }

                layoutManager.clearModal();
			}
		}, false);

        // Without a modal view or an animation nothing ends an animator, so the modal is cleared
        // at once.
        if(modalAnimator != null) {
            // modalContent fades to 0.2 over the same time, in parallel with the modal view's own
            // animation.
            layoutManager.modalContent.animate().alpha(0.2f).setDuration(attrs.optInt("time", ANIMATION_DURATION));
            layoutManager.removingModal = true;
        } else {
            layoutManager.clearModal();
        }
	}

    /**
     * Puts a view back at rest, writing only the properties that are off their rest value; alpha
     * is touched only when below 1.
     */
    public void resetView(View view) {
        if(view == null)
            return;

        if(view.getAlpha() < 1) {
            view.setAlpha(1);
        }

        if(view.getTranslationX() != 0) {
            view.setTranslationX(0);
        }

        if(view.getTranslationY() != 0) {
            view.setTranslationY(0);
        }

        if(view.getScaleX() != 1) {
            view.setScaleX(1);
        }

        if(view.getScaleY() != 1) {
            view.setScaleY(1);
        }
    }

	
	public void startModalTransition() {
        Animator.AnimatorListener listener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if(!Utils.isTablet()) {
                    // On non-tablets, a touch listener that returns true takes every touch on
                    // modalContent, so touches do not reach views beneath it.
                    layoutManager.modalContent.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                }
            }
        };

        // The listener stays on modalContent's animator, so it also runs when removeModal later
        // fades modalContent.
        getFadeAnimator(layoutManager.modalContent, 0.2f, 1.0f, ANIMATION_DURATION)
                .setListener(listener);
	}

    /**
     * No-op Animation.AnimationListener for the legacy Animation objects from the static helpers,
     * so users override only the callbacks they need.
     */
    public static class AnimationListenerAdapter implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Receives one call through finishAnimation when a transition or modal animation ends.
     */
    public interface LayoutAnimatorListener {

        void onAnimationEnd();
    }
}
