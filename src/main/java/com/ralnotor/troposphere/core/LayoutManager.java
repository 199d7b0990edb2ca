/*
 * Manages the activity's screen regions: a content container inside a touch-tracking coordinator
 * frame, top and bottom dockable strips (with a separate pair inside the modal dialog), a notes
 * area, a lazily created overlay, the toolbar, and a navigation drawer that is built only when the
 * config has "basement_menu". Navigation enters through startMainTransition, which records the
 * transition map, clears the docked views and notes, and then either swaps a loading indicator
 * into the content container and hands the animation to LayoutAnimator, or shows the modal dialog.
 * Callers then supply the loaded view through setMainView or setModal. removeModal either tears
 * the modal down at once through clearModal or asks the animator to play a dismiss animation. Most
 * methods that change state synchronize on this instance, and the touch-block thread takes the
 * same lock.
 */
package com.ralnotor.troposphere.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.interfaces.ActionHandler;
import com.ralnotor.troposphere.interfaces.CancellableAsyncRequester;
import com.ralnotor.troposphere.interfaces.OverdrawView;
import com.ralnotor.troposphere.models.DrawerMenu;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.IndicatorContainer;
import com.ralnotor.troposphere.views.ModalLayout;

import java.util.HashMap;

import org.jsonmap.JSONObject;

/**
 * Registered with the NavigationManager under "layoutmanager". The only action it reacts to is
 * "cancel_modal".
 */
public class LayoutManager implements ActionHandler  {

    public static final String TAG = "layout";

    /**
     * Read by setOverlay. TOP_LEFT keeps wrap-content params with no gravity set, TOP_RIGHT adds
     * top|end gravity, and BELOW_NAVBAR fills the frame below a top margin.
     */
    public enum OVERLAY_POSITION {
        TOP_LEFT,
        TOP_RIGHT,
        BELOW_NAVBAR
    }

    /**
     * Selects a strip. Each position has a main-frame strip and a modal-dialog strip, chosen by a
     * separate modal flag.
     */
    public enum DOCKABLE_POSITION {
        TOP, BOTTOM
    }

    private TroposphereActivity context;
    /**
     * Root frame that records the last touch position. The overlay is attached to it.
     */
    final ExtendedCoordinatorLayout mainFrame;
    /**
     * Holds the current content view, plus the loading indicator, the back view and fade views
     * while a transition runs.
     */
    final FrameLayout contentContainer;
    /** flag indicating animation is in progress. */
    boolean animating;
    /** flag indicating modal view is shown. */
    private boolean modalMode;
    /** view used for modal mode. */
    View modalView;

    /**
     * Inflated without a parent and set as the dialog's whole content. It contains modalContent
     * and both modal dockable strips.
     */
    private final RelativeLayout modalPlaceholder;

    final ModalLayout modalContent;

    /**
     * Not cancelable and not closed by outside touches. Its back key is routed to
     * onModalDialogKey.
     */
    private Dialog modalDialog;
    /**
     * Reset to null at each modal transition. setModalBackgroundColor applies it straight away
     * only while no animation runs.
     */
    private Integer modalBackgroundColor;
    /** layout containing top dockable view. */
    private final LinearLayout dockableTop;

    /**
     * Modal counterpart of dockableTop, placed inside modalPlaceholder.
     */
    private final LinearLayout dockableTopModal;
    /** layout containing bottom dockable view. */
    private final LinearLayout dockableBottom;
    private final LinearLayout dockableBottomModal;

    /**
     * Inflated on first use by getOverlayLayout. overlayView is the one child it currently shows.
     */
    private LinearLayout overlay;
    private View overlayView;

    /**
     * Looked up and made visible on the first getToolbarLayout call, then cached.
     */
    private FrameLayout toolbar;

    /**
     * Receives search bars from setSearchBar, which only appends. It is emptied only by a
     * non-modal clearDockableViews.
     */
    private final FrameLayout mDockableBottom0;
    private final FrameLayout notes;
    /** progress indicator is shown while page is loading. */
    protected IndicatorContainer indicator;
    /** content view for current location. */
    protected View content;

    private final LayoutAnimator layoutAnimator;
    private final InputMethodManager inputMethodManager;
    /**
     * View inserted at index 0 of contentContainer for a back-jump transition. setMainView resets
     * it once a real view arrives.
     */
    private View mBackView;
    /**
     * Timestamp of the latest setBlockTouchForAnimation call. The delayed thread compares it
     * against the value it captured.
     */
    private long token;
    /**
     * Set true for about 250 ms after an animated transition starts.
     */
    private boolean blockTouch;
    /**
     * The first non-modal transition only paints the container background and returns, with no
     * indicator or animation.
     */
    private boolean firstJump = true;
    private final LayoutInflater inflater;
    /**
     * The "transition" object of the latest startMainTransition. It is read later for backgrounds,
     * the transition colour and the "modal" animation settings.
     */
    private JSONObject transitionMap;

    /**
     * Cancelled and dropped in clearModal. A modal-to-modal transition cancels it but keeps the
     * reference.
     */
    private CancellableAsyncRequester cancellableAsyncRequester;
    /**
     * Bottom overdraw passed by setBottomOverdraw. clear() resets it to 0 on every transition.
     */
    private int overdraw = 0;

    /**
     * The state object of the current modal transition. setModal does nothing while it is null,
     * and removeModal reads transition.dismiss from it.
     */
    private HashMap<String, Object> modalState;

    /**
     * Null when the config has no basement menu, so getDrawerLayout returns null in that case.
     */
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    private NavigationView navigationView;
    private DrawerMenu drawerMenu;

    /**
     * Focus target that pulls focus off text fields before the soft keyboard is hidden.
     */
    private final View focusFixer;

    /**
     * Whether the current setModal call asked to hide the main content.
     */
    boolean hideContent;

    /**
     * Stores the coordinates of every touch event before normal dispatch, truncated to int and
     * relative to this frame. Both stay 0 until the first touch.
     */
    public static class ExtendedCoordinatorLayout extends CoordinatorLayout {
        private int lastXPos;
        private int lastYPos;

        public ExtendedCoordinatorLayout(Context context) {
            super(context);
        }

        public ExtendedCoordinatorLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public ExtendedCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            lastXPos = (int)event.getX();
            lastYPos = (int)event.getY();
            return super.dispatchTouchEvent(event);
        }

        public int getLastXPos() {
            return lastXPos;
        }

        public int getLastYPos() {
            return lastYPos;
        }
    }

    /**
     * Must run after the activity's layout is set, because every region is found by id on the
     * activity. The drawer is configured only when Config has a "basement_menu" object.
     */
    LayoutManager(NavigationManager m) {
        context = (TroposphereActivity) m.getContext();
        m.addActionHandler("layoutmanager", this);
        JSONObject basementMenu = Config.getAsMap().optJSONObject("basement_menu");

        inflater = LayoutInflater.from(getContext());
        mainFrame = (ExtendedCoordinatorLayout) context.findViewById(R.id.main_frame);

        context.findViewById(R.id.main_container).setVisibility(View.VISIBLE);
        layoutAnimator = new LayoutAnimator(this, m);
        focusFixer = mainFrame.findViewById(R.id.modalFocusFixer);
        contentContainer = (FrameLayout) mainFrame.findViewById(R.id.content);
        // Inflated with a null parent so it can become the dialog's content view.
        modalPlaceholder = (RelativeLayout) inflater.inflate(R.layout.modal, null);
        modalDialog = new Dialog(context, R.style.ModalView);
        modalContent = (ModalLayout) modalPlaceholder.findViewById(R.id.modal_content);

        modalDialog.setContentView(modalPlaceholder);
        modalDialog.setCancelable(false);
        // Zero turns off the dialog window's own enter and exit animation.
        modalDialog.getWindow().getAttributes().windowAnimations = 0;
        modalDialog.setOnKeyListener(new LayoutManagerKeyListener(this));
        modalDialog.setCanceledOnTouchOutside(false);

        dockableBottomModal = (LinearLayout) modalPlaceholder.findViewById(R.id.modal_ad_bottom);
        dockableTopModal = (LinearLayout) modalPlaceholder.findViewById(R.id.modal_ad_top);

        dockableTop = (LinearLayout) mainFrame.findViewById(R.id.dockable_top);
        dockableBottom = (LinearLayout) mainFrame.findViewById(R.id.dockable_bottom);

        mDockableBottom0 = (FrameLayout) mainFrame.findViewById(R.id.dockable_bottom0);
        notes = (FrameLayout) mainFrame.findViewById(R.id.notes);
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        drawerLayout = (DrawerLayout) context.findViewById(R.id.drawer_layout);

        // With a menu, the drawer is unlocked and DrawerMenu handles item selection. The toggle
        // posts "basement_menu.view" and "basement_menu.cancel" notifications as the drawer opens
        // and closes.
        if (basementMenu != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            navigationView = (NavigationView) drawerLayout.findViewById(R.id.navigation_view);
            drawerMenu = new DrawerMenu(basementMenu, m, drawerLayout, navigationView);
            navigationView.setNavigationItemSelectedListener(drawerMenu);

            drawerToggle = new ActionBarDrawerToggle(
                    context, drawerLayout, R.string.abc_action_bar_home_description, R.string.abc_action_bar_up_description) {
                @Override
                public void onDrawerClosed(View drawerView) {
                    NotificationCenter.postNotification("basement_menu.cancel");
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    NotificationCenter.postNotification("basement_menu.view");
                }
            };

            drawerLayout.setDrawerListener(drawerToggle);
            // syncState aligns the toggle icon with the drawer's current open or closed state. The
            // toggle is then handed to the activity.
            drawerToggle.syncState();
            context.setDrawerToggle(drawerToggle);
        } else {
            // The field is nulled after locking so the rest of the class and its callers treat the
            // drawer as absent.
            if (drawerLayout != null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
            drawerLayout = null;
        }
    }

    /**
     * Only the release of the back key is consumed, and it is forwarded to the activity's
     * onBackPressed. The press itself and all other keys return false and go to the dialog's
     * default handling.
     */
    boolean onModalDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
            context.onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * An OverdrawView receives the raw value. Any other content view gets a fixed 40 dp bottom
     * margin whenever overdraw is positive, whatever the actual amount, and is left alone when
     * overdraw is 0.
     */
    private void applyBottomOverdraw() {
        if (content instanceof OverdrawView) {
            ((OverdrawView)content).setBottomOverdraw(overdraw);
        } else if (overdraw > 0) {
            if (content != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)content.getLayoutParams();
                if (lp != null) {
                    lp.bottomMargin = Utils.dp2px(40);
                    content.setLayoutParams(lp);
                }

            }
        }
    }

    /**
     * Called from startMainTransition after modalMode has been updated. A modal transition
     * therefore clears only the modal strips and keeps the main ones.
     */
    private void clear() {
        overdraw = 0;
        this.clearDockableViews();
        this.clearNotes();
        mainFrame.requestLayout();
    }

    /**
     * Modal strips are always emptied and hidden. The main strips and the search-bar host are
     * cleared only when isModal is false.
     */
    private void clearDockableViews(boolean isModal) {
        dockableBottomModal.removeAllViews();
        dockableTopModal.removeAllViews();
        dockableBottomModal.setVisibility(View.GONE);
        dockableTopModal.setVisibility(View.GONE);

        if (!isModal) {
            dockableBottom.removeAllViews();
            dockableTop.removeAllViews();
            dockableBottom.setVisibility(View.GONE);
            dockableTop.setVisibility(View.GONE);
            mDockableBottom0.removeAllViews();
        }
    }

    /**
     * Detaches the view from its current parent so a later addView does not fail because the child
     * already has one. A null view is ignored.
     */
    public static void clearParentView(View view) {
        if (view == null) return;

        ViewGroup parent = (ViewGroup)view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
    }

    /**
     * True only when the value found for "transition.type" equals the string "modal". A missing or
     * non-string value gives false.
     */
    public static boolean isTransitionModal(final JSONObject transitionMap) {
        Object type = transitionMap.search("transition.type");
        return "modal".equals(type);
    }

    /**
     * An "image" that is already a Drawable is used directly. Otherwise it is treated as a
     * JSONObject, resolved from its "url", and the result is cached back under "image" so later
     * calls take the fast path. With no usable image, "color" must hold an Integer.
     */
    private static void setBackgroundForTransition(final JSONObject transitionMap, View v) {
        if ((v == null) || (transitionMap == null)) return;

        Object image = transitionMap.get("image");
        if (image != null) {
            if (image instanceof Drawable) {
                Utils.setBackground(v, (Drawable)image);
                return;
            }
            Drawable drawable = Utils.getAlternativeBitmap(
                    (JSONObject)image, "url", null);
            if (drawable != null) {
                Utils.setBackground(v, drawable);
                transitionMap.put("image", drawable);
                return;
            }
        }
        v.setBackgroundColor((Integer)transitionMap.get("color"));
    }

    /**
     * Inserting at index 0 places the back view beneath the other children, so it appears as the
     * outgoing content slides away.
     */
    private void setBackViewForTransition(View v) {
        clearParentView(v);
        contentContainer.addView(v, 0);
        mBackView = v;
    }

    private void setBlockTouchForAnimation() {
        this.blockTouch = true;
        // The local copy is what the thread compares later. A newer call overwrites only the
        // field, so an older thread leaves the flag set.
        final long token = this.token = System.currentTimeMillis();
        new Thread(){
            public void run() {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    return;
                } finally {
                    // Runs after the sleep or after an interrupt, but only clears the flag if no
                    // newer call has replaced the token. The check holds the lock that
                    // startMainTransition holds while it stamps a new token.
                    synchronized (LayoutManager.this) {
                        if (token == LayoutManager.this.token) {
                            LayoutManager.this.blockTouch = false;
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Sets overlay.
     *
     * @param v the overlay view
     * @param position the overlay position
     * @param animate flag indicating whether the overlay should be animated.
     */
    private void setOverlay(
        View v, OVERLAY_POSITION position,
        boolean animate, int topOverlap, CoordinatorLayout mainLayout) {
        // Replaces any previous overlay child, positions the overlay by the requested corner, adds
        // and optionally animates the view, and attaches the overlay to mainLayout on top of
        // everything else.
        synchronized (this) {
            LinearLayout overlay = getOverlayLayout();
            if (overlayView != null) {
                // Passing the view already shown returns at once, without re-layout or a repeated
                // animation.
                if (overlayView == v) return;
                overlay.removeView(overlayView);
            }

            // Clears any click listener and background left on the shared overlay by an earlier
            // caller.
            overlay.setOnClickListener(null);
            overlay.setBackgroundColor(Color.TRANSPARENT);
            overlayView = v;

            CoordinatorLayout.LayoutParams lp =
                new CoordinatorLayout.LayoutParams(
                    CoordinatorLayout.LayoutParams.WRAP_CONTENT,
                    CoordinatorLayout.LayoutParams.WRAP_CONTENT);

            if (position == OVERLAY_POSITION.TOP_RIGHT) {
                lp.gravity = Gravity.TOP | Gravity.END;
                lp.topMargin = 0;
            } else if (position == OVERLAY_POSITION.BELOW_NAVBAR) {
                // BELOW_NAVBAR replaces the params to fill the frame, pushed down by topOverlap.
                // With the three-argument overload topOverlap is 0, so it covers the whole frame.
                lp = new CoordinatorLayout.LayoutParams(
                    CoordinatorLayout.LayoutParams.MATCH_PARENT,
                    CoordinatorLayout.LayoutParams.MATCH_PARENT);
                lp.topMargin = topOverlap;
            }
            overlay.setLayoutParams(lp);

            overlay.addView(v);
            if (animate) {
                layoutAnimator.animateOverlay(v);
            }
            overlay.setVisibility(View.VISIBLE);

            // Re-parents only when needed. The params are passed again so the coordinator uses the
            // new gravity and margins.
            if (overlay.getParent() != mainLayout) {
                clearParentView(overlay);
                mainLayout.addView(overlay, lp);
            }

            // Keeps the overlay drawn above content added after it.
            mainLayout.bringChildToFront(overlay);
        }
    }

    /**
     * On the first call it makes mainFrame visible and zeroes the padding on it and on its parent.
     * Later calls change nothing.
     */
    private void show() {
        if (mainFrame.getVisibility() != View.VISIBLE) {
            View background = (View) mainFrame.getParent();

            mainFrame.setVisibility(View.VISIBLE);
            background.setPadding(0, 0, 0, 0);
            mainFrame.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * A null or empty message is ignored. The snackbar is anchored to mainFrame for the short
     * duration, with its text forced to white.
     */
    private void showHud(String message, String detailMessage) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        Snackbar snackbar = Snackbar.make(mainFrame, message, Snackbar.LENGTH_SHORT);
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * While a modal is shown only the modal strips are cleared; otherwise both sets are cleared.
     */
    public void clearDockableViews() {
        clearDockableViews(modalMode);
    }

    /** Clears modal view. */
    public void clearModal() {
        // Each step runs in order, and an exception stops the remaining steps in the try without
        // propagating. The four state fields after the try are reset in every case, so later calls
        // see no modal.
        synchronized (this) {
            try {
                modalPlaceholder.setVisibility(View.GONE);
                modalDialog.dismiss();

                if (cancellableAsyncRequester != null) {
                    cancellableAsyncRequester.cancelDownloadingResources();
                    cancellableAsyncRequester = null;
                }
                modalPlaceholder.clearAnimation();
                modalContent.removeAllViews();
                animating = false;
                InputMethodManager im =
                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(mainFrame.getWindowToken(), 0);
                NotificationCenter.postNotification("app.hide_modal");
            } catch (Exception e) {}

            modalView = null;
            modalState = null;
            modalMode = false;
            // Clearing this here also ends the guard that removeModal set before an animated
            // dismissal.
            removingModal = false;
        }
    }

    public void clearNotes() {
        if (notes != null) notes.removeAllViews();
    }

    /**
     * Creates the overlay layout if it was never inflated, empties and hides it, and detaches it
     * only if mainFrame is its parent.
     */
    public void clearOverlay() {
        overlayView = null;
        LinearLayout overlay= getOverlayLayout();
        overlay.removeAllViews();
        overlay.setVisibility(View.GONE);
        mainFrame.removeView(overlay);
    }

    /**
     * Lays a full-size view painted with the transition background over the content. It fades to
     * 0.2 alpha over 150 ms and is then removed through removeFadeView.
     */
    public void fadeInContent() {
        final View fadeView = new View(context);
        setBackgroundForTransition(transitionMap, fadeView);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
        contentContainer.addView(fadeView, lp);
        fadeView.animate().alpha(0.2F).setDuration(150L).withEndAction(new LayoutManagerRemoveFadeViewRunnable(this, fadeView));
    }

    /**
     * End action of fadeInContent's animation. It can also remove a view returned by
     * prepareFadeView.
     */
    void removeFadeView(View fadeView) {
        contentContainer.removeView(fadeView);
    }

    public View findViewById(int id) {
        return context.findViewById(id);
    }

    public Context getContext() { return context; }

    /**
     * Returns the single child of the chosen strip, or null for a null position or an empty strip.
     */
    public View getDockableView(DOCKABLE_POSITION position, boolean modal) {
        if (position == null) return null;
        LinearLayout layout = null;
        switch (position) {
            case BOTTOM: layout = modal? dockableBottomModal : dockableBottom; break;
            case TOP: layout = modal? dockableTopModal : dockableTop; break;
        }
        if ((layout == null) || (layout.getChildCount() == 0)) return null;
        return layout.getChildAt(0);
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    /**
     * Returns last x position of the touch event.
     *
     * @return the last x. Default as 0.
     */
    public int getLastXPos() {
        return mainFrame.getLastXPos();
    }

    /**
     * Returns last y position of the touch event.
     *
     * @return the last y. Default as 0.
     */
    public int getLastYPos() {
        return mainFrame.getLastYPos();
    }

    public ViewGroup getMainFrame() { return mainFrame; }

    public Dialog getModalDialog() { return modalDialog; }

    public NavigationView getNavigationView() {
        return navigationView;
    }

    public View getNotes() { return notes; }

    /**
     * Inflated against mainFrame only to get matching layout params. attachToRoot is false, so it
     * appears only once setOverlay adds it.
     */
    public LinearLayout getOverlayLayout() {
        if (overlay == null) {
            overlay = (LinearLayout) inflater.inflate(R.layout.overlay, mainFrame, false);
        }
        return overlay;
    }

    public FrameLayout getToolbarLayout() {
        if (toolbar == null) {
            toolbar = (FrameLayout) context.findViewById(R.id.toolbar_parent);
            toolbar.setVisibility(View.VISIBLE);
        }
        return toolbar;
    }

    /**
     * Returns 0 when no transition has started or when the transition carries an image. Otherwise
     * it returns the unboxed "color", so a map without an image must carry one.
     */
    public int getTransitionColor() {
        return ((transitionMap == null) || (transitionMap.get("image") != null))?
            0 : (Integer)transitionMap.get("color");
    }

    /**
     * Handles action commands.
     *
     * @param command the action command
     */
    @Override
    public void handleAction(
            String command, final JSONObject data, Object source,
            NavigationManager.ActionRequestListener listener) {
        // Other commands are ignored.
        if ("cancel_modal".equals(command)) {
            removeModal();
        }
    }

    void hideContent() {
        if (contentContainer.getVisibility() == View.VISIBLE) {
            contentContainer.setVisibility(View.GONE);
        }
    }

    public void hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(mainFrame.getWindowToken(), 0);
    }

    /**
     * Modal inputs live in the dialog's window, so the dialog's decor token is used. Focus then
     * moves to the placeholder so the field does not reopen the keyboard.
     */
    public void hideModalKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(
                modalDialog.getWindow().getDecorView().getWindowToken(),
                0);
        modalPlaceholder.requestFocus();
    }

    boolean isAnimating() {
        return animating;
    }

    public boolean isModalMode() {
        return modalMode;
    }

    // flag indicating remove modal request has been sent to the layout animator
    boolean removingModal;

    public boolean isRemovingModal() {
        return removingModal;
    }

    /**
     * Same full-size background view as fadeInContent, but not animated. The caller must animate
     * it and remove it, for example with removeFadeView.
     */
    public View prepareFadeView() {
        final View fadeView = new View(context);
        setBackgroundForTransition(transitionMap, fadeView);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
        contentContainer.addView(fadeView, lp);
        return fadeView;
    }

    /**
     * Unbinds the drawer menu from NotificationCenter and dismisses the dialog, ignoring any
     * exception from the dismiss.
     */
    public void release() {
        NotificationCenter.unbind(drawerMenu);
        try {
            modalDialog.dismiss();
        } catch (Exception e) {}
    }

    /**
     * Removes modal view.
     */
    public void removeModal() {
        // Restores hidden content and pulls focus off inputs first. When modalMode is set but no
        // visible modal view exists, it clears immediately. Otherwise it plays an animated
        // dismissal only if transition.dismiss gives both "animation" and "direction", and clears
        // immediately if not. modalMode is false on every exit after the guard.
        synchronized (this) {
            if (removingModal) return;

            if (contentContainer.getVisibility() == View.GONE) {
                restoreContent();
            }
            focusFixer.requestFocus();
            if (modalMode) {
                if ((modalView == null) || (modalView.getVisibility() != View.VISIBLE)) {
                    clearModal();
                    removingModal = false;
                } else {
                    removingModal = true;
                    JSONObject dismiss = null;
                    if (modalState != null) {
                        JSONObject transition = (JSONObject)modalState.get("transition");
                        // get returns the typed value directly, so a "dismiss" that is not a
                        // JSONObject would fail here.
                        if (transition != null) dismiss = transition.get("dismiss");
                    }
                    if ((dismiss == null) || (dismiss.get("animation") == null) ||
                            (dismiss.get("direction") == null)) {
                        clearModal();
                    } else {
                        layoutAnimator.removeModal(dismiss);
                    }
                }
            } else {
                // Outside modal mode only the leftover state is dropped.
                modalState = null;
            }
            modalMode = false;
        }
    }

    /**
     * Swaps the modal's content in place, with no animation and no change to modalView.
     */
    public void replaceModal(View view) {
        modalContent.removeAllViews();
        clearParentView(view);
        modalContent.addView(view);
    }

    public void restoreContent() {
        contentContainer.setVisibility(View.VISIBLE);
    }

    public void setBottomOverdraw(int overdraw) {
        this.overdraw = overdraw;
        applyBottomOverdraw();
    }

    /**
     * clearAds is reset before the null check, so even an ignored call clears it. A valid view
     * replaces whatever the chosen strip held and makes the strip visible.
     */
    public void setDockableView(View v, DOCKABLE_POSITION position, boolean isModal) {
        clearAds = false;
        if ((v == null) || (position == null)) return;

        switch (position) {
            case TOP: {
                if (isModal) {
                    dockableTopModal.removeAllViews();
                    dockableTopModal.addView(v);
                    dockableTopModal.setVisibility(View.VISIBLE);
                } else {
                    dockableTop.removeAllViews();
                    dockableTop.addView(v);
                    dockableTop.setVisibility(View.VISIBLE);
                }
                break;
            }
            case BOTTOM: {
                if (isModal) {
                    dockableBottomModal.removeAllViews();
                    dockableBottomModal.addView(v);
                    dockableBottomModal.setVisibility(View.VISIBLE);
                } else {
                    dockableBottom.removeAllViews();
                    dockableBottom.addView(v);
                    dockableBottom.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
    }

    /**
     * Paints the transition background onto the view and shows the frame. The view becomes content
     * even when it is null, and a null view stops the method right after.
     */
    public void setMainView(View view) {
        synchronized (this) {
            setBackgroundForTransition(transitionMap, view);
            show();
            mainFrame.setBackground(null);
            content = view;
            if (view == null) {
                return;
            }
            mBackView = null;
            // While a non-modal animation runs, the view is only recorded as content and is not
            // placed here. Otherwise the indicator is dropped, both views are reset, and the view
            // becomes the container's only child.
            if (!animating || modalMode) {
                if (indicator != null) clearParentView(indicator);
                layoutAnimator.resetView(contentContainer);
                layoutAnimator.resetView(view);

                // view is already shown in the content container
                if (view.getParent() == contentContainer) {
                    return;
                }
                clearParentView(view);
                contentContainer.removeAllViews();
                contentContainer.addView(
                        view, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
            }
            applyBottomOverdraw();
        }
    }


    /** Sets modal view. */
    public void setModal(View modalView, CancellableAsyncRequester requester) {
        // Shows the content behind the modal and animates the modal view in.
        setModal(modalView, requester, false, true);
    }

    public void setModal(View modalView, CancellableAsyncRequester requester, boolean hideContent) {
        setModal(modalView, requester, hideContent, true);
    }

    /**
     * Has no effect unless startMainTransition opened a modal transition first. When animate is
     * false, the view is only recorded, and startModalTransition adds it later.
     */
    public void setModal(View modalView, CancellableAsyncRequester requester, boolean hideContent, boolean animate) {
        synchronized (this) {
            if (modalState == null) {
                return;
            }
            this.hideContent = hideContent;
            cancellableAsyncRequester = requester;
            modalMode = true;
            this.modalView = modalView;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.alignWithParent = true;
            this.modalView = modalView;
            if (animate) {
                clearParentView(modalView);
                modalContent.addView(modalView, lp);
                layoutAnimator.animateModalView(transitionMap.optJSONObject("modal"));
            }
            if (hideContent) {
                hideContent();
            }
        }
    }

    /**
     * While an animation runs the colour is only stored in the field.
     */
    public void setModalBackgroundColor(int modalBackgroundColor) {
            this.modalBackgroundColor = modalBackgroundColor;
            if (!animating) {
                modalContent.setBackgroundColor(this.modalBackgroundColor);
            }
    }

    public void setNotes(View v) {
        notes.removeAllViews();
        notes.addView(v);
    }

    /**
     * Uses a top offset of 0.
     */
    public void setOverlay(View v, OVERLAY_POSITION position, boolean animate) {
        synchronized (this) {
            setOverlay(v, position, animate, 0);
        }
    }

    public void setOverlay(View v, OVERLAY_POSITION position, boolean animate, int top) {
        synchronized (this) {
            setOverlay(v, position, animate, top, mainFrame);
        }
    }

    /**
     * Appends without clearing, so repeated calls stack several bars.
     */
    public void setSearchBar(View v) {
        mDockableBottom0.addView(v);
    }

    public void setSoftInputMode(int mode) {
        context.getWindow().setSoftInputMode(mode);
    }

    /**
     * The snackbar is built on the main thread. Calls from other threads are posted through
     * TroposphereActivity.handler, which later calls showPostedHudMessage.
     */
    public void showHudMessage(final String message) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            showHud(message, null);
        } else {
            TroposphereActivity.handler.post(new LayoutManagerHudMessageRunnable(this, message));
        }
    }

    void showPostedHudMessage(String message) {
        showHud(message, null);
    }

    public void showHudMessage(final String message, final String detailMessage) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            showHud(message, detailMessage);
        } else {
            TroposphereActivity.handler.post(new LayoutManagerHudMessageWithDetailRunnable(this, message, detailMessage));
        }
    }

    void showPostedHudMessage(String message, String detailMessage) {
        showHud(message, detailMessage);
    }

    /**
     * Thrown when the modal dialog fails to show.
     */
    static class IllegalModalStateException extends Exception {
        private static final long serialVersionUID = 8700160252963868914L;
    }

    /**
     * Set to the new modalMode on each main transition, and set false by every setDockableView
     * call.
     */
    boolean clearAds;

    /**
     * Starts transition animation.
     *
     * @param modalState contains transition data
     * @throws IllegalModalStateException if the modal dialog cannot be shown
     */
    void startMainTransition(JSONObject modalState) throws IllegalModalStateException {
        // For a modal type, this resets modal state, shows the dialog and starts the modal
        // animation. For any other type, it puts a loading indicator into the content container
        // and animates it unless the animation is missing or "none".
        synchronized (this) {
            JSONObject transitionMap = this.transitionMap = modalState.get("transition");
            String type = transitionMap.getString("type");

            // Modal to modal reuses the dialog, emptying it and cancelling pending downloads. A
            // modal followed by any other type removes the modal first.
            if (modalMode) {
                if ("modal".equals(type)) {
                    modalContent.removeAllViews();
                    if (cancellableAsyncRequester != null) {
                        cancellableAsyncRequester.cancelDownloadingResources();
                    }
                } else {
                    removeModal();
                }
            }

            modalMode = "modal".equals(type);
            boolean isBackJump = transitionMap.optBoolean("is_back_jump");

            if (modalMode) {
                layoutAnimator.cancelModalTransition();
                NotificationCenter.postNotification("app.show_modal");
            }

            focusFixer.requestFocus();
            inputMethodManager.hideSoftInputFromWindow(mainFrame.getWindowToken(), 0);

            // A modal transition sets clearAds to true, and any other type sets it to false.
            clearAds = modalMode;

            // Runs after modalMode is updated, so a modal transition clears only the modal strips.
            clear();

            if (!modalMode) {
                JSONObject map = transitionMap.optJSONObject(type);


                if (firstJump) {
                    firstJump = false;
                    setBackgroundForTransition(transitionMap, contentContainer);
                    return;
                }
                indicator = new IndicatorContainer(getContext());
                indicator.showIndicator();

                String animationType = map == null? null : map.get("animation");

                // Touch is blocked for about 250 ms, and the transition background is painted on
                // both the container and the indicator so gaps show the target colour.
                if ((map != null) && (animationType != null) && !animationType.equals("none")) {
                    setBlockTouchForAnimation();
                    setBackgroundForTransition(transitionMap, contentContainer);
                    setBackgroundForTransition(transitionMap, indicator);
                    View vIn;
                    View vOut;
                    // On a back jump the incoming view is "back_view" placed beneath the current
                    // content. When it is absent, the indicator goes beneath instead.
                    if (isBackJump) {
                        vIn = modalState.get("back_view");
                        if (vIn == null) {
                            contentContainer.addView(indicator, 0,
                                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                        } else {
                            setBackViewForTransition(vIn);
                            layoutAnimator.resetView(vIn);
                        }
                        vOut = content;
                    } else {
                        contentContainer.addView(indicator,
                                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                        vIn = indicator;
                        vOut = content;
                    }
                    // The first view is the one moving on top. A back jump passes (content, back
                    // view or indicator, true); a forward jump passes (indicator, content, false).
                    layoutAnimator.animateTransition(map, isBackJump ? content : vIn, isBackJump ? (mBackView == null ? indicator : mBackView) : vOut, isBackJump);
                    // A back jump already has its content. A forward jump leaves content null
                    // until setMainView delivers the loaded view.
                    content = isBackJump ? vIn : null;
                } else {
                    // Without animation the container is emptied. A back jump with a saved view
                    // shows that view at once as the content; otherwise the indicator is shown on
                    // the transition background.
                    contentContainer.removeAllViews();
                    View backView = modalState.get("back_view");
                    if (isBackJump && (backView != null)) {
                        setBackViewForTransition(backView);
                        content = backView;
                    } else {
                        setBackgroundForTransition(transitionMap, contentContainer);
                        contentContainer.addView(indicator,
                                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    }
                }
            } else {
                // State from any earlier modal is dropped before the new one is shown.
                modalBackgroundColor = null;
                modalView = null;

                this.modalState = modalState;
                modalPlaceholder.setVisibility(View.VISIBLE);
                // Any failure while showing the dialog becomes IllegalModalStateException, which
                // the caller must handle.
                try {
                    modalDialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    modalDialog.show();
                } catch(Throwable e) {
                    throw new IllegalModalStateException();
                }
                modalContent.setOnTouchListener(null);
                setBackgroundForTransition(transitionMap, modalContent);
                layoutAnimator.startModalTransition();
            }
        }
    }

    /**
     * Adds the modal view recorded by a non-animated setModal and animates it with the "modal"
     * settings. When fadeIn is true, the animation key of a new JSONObject built from those
     * settings is set to "fade_in".
     */
    public void startModalTransition(final boolean fadeIn) {
        synchronized (this) {
            if (modalView != null) {
                JSONObject modalTransition = this.transitionMap.optJSONObject("modal");
                if (fadeIn) {
                    modalTransition = new JSONObject(modalTransition);
                    modalTransition.put("animation", "fade_in");
                }
                RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                modalContent.addView(modalView, llp);
                layoutAnimator.animateModalView(modalTransition);
            }
        }
    }

    /**
     * Does nothing without a drawer. Otherwise it re-syncs the toggle icon and hands the toggle to
     * the activity again.
     */
    public void syncDrawer() {
        if (drawerToggle != null) {
            drawerToggle.syncState();
            context.setDrawerToggle(drawerToggle);
        }
    }
}
