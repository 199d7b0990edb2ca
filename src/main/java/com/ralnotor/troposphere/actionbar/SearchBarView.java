/*
 * Implements a search bar that sits over the toolbar and switches between a collapsed pill (logo
 * and hint) and an expanded text field with back and clear buttons. The constructor requires the
 * Context to be an ActionBarController, adds this view to the toolbar's parent with the toolbar's
 * layout params and starts it hidden. Expanding, collapsing and the two width animations share the
 * animationStart timestamp, which blocks new transitions for 500 ms and is reset to -1 once focus
 * goes to the field. show() inflates a results overlay and hands its grid and the text field to a
 * SearchProvider, and in search mode collapse() shrinks the bar back to the pill instead of hiding
 * it.
 */
package com.ralnotor.troposphere.actionbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.controllers.ActionBarController;
import com.ralnotor.troposphere.utils.AnimUtils;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.SearchManager;
import com.ralnotor.troposphere.utils.Utils;

public class SearchBarView extends FrameLayout implements SearchBar {

  /**
   * Width in dp of the collapsed pill; after dp2px it is the narrow end of both width animations.
   */
  public static final int EXPANDED_VIEW_WIDTH = 220;
  public static final int FADE_ANIMATION_DURATION = 150;
  /**
   * Length in ms of the width animations, while FADE_ANIMATION_DURATION times the fade of the
   * expanded layout.
   */
  public static final int ANIMATION_DURATION = 250;

  private View mCollapsedBar;
  private ExpandCollapseLayout mCollapsed;
  private View mExpanded;
  private View mClearButtonView;
  private View backgroundView;
  private EditText mSearchView;
  private TextView collapsedHint;
  private ImageView logoIcon;
  private ImageView searchIconView;
  private ActionBarController controller;
  private TextWatcher mTextListener;
  private View overview;
  /**
   * Opaque value passed on to the provider's startSearch in show().
   */
  private Object searchContext;
  private PaintDrawable background;

  private Toolbar toolbar;
  private boolean searchMode;
  /**
   * Time in ms the current transition began; isAnimating treats the next 500 ms as busy, and -1
   * marks the lock as released.
   */
  private long animationStart;

  public SearchBarView(Context context) {
    super(context);
    // The cast fails for any Context that is not an ActionBarController; the controller also
    // supplies the toolbar, layout manager and config values used below.
    controller = (ActionBarController) context;

    setToolbar(controller.getView());

    ViewGroup rootParent = (ViewGroup) controller.manager.getLayoutManager().findViewById(R.id.toolbar_parent);

    ViewGroup.LayoutParams toolbarParams = controller.getView().getLayoutParams();
    // Reusing the toolbar's layout params makes the bar take the same space as the toolbar that
    // expand() hides.
    rootParent.addView(this, new FrameLayout.LayoutParams(toolbarParams));
    final LayoutInflater inflater = LayoutInflater.from(context);
    inflater.inflate(R.layout.search_bar_expanded, this);

    mExpanded = findViewById(R.id.search_box_expanded);
    mSearchView = mExpanded.findViewById(R.id.search_view);
    final View backButton = findViewById(R.id.search_back_button);
    mClearButtonView = findViewById(R.id.search_close_button);
    // With text present this only empties the field; with the field already empty it collapses the
    // bar, except in search mode, where nothing happens.
    mClearButtonView.setOnClickListener((view) -> {
      if (TextUtils.isEmpty(mSearchView.getText())) {
        if (!searchMode) collapse(true);
      } else {
        mSearchView.setText(null);
      }
    });
    // In search mode the bar shrinks back to the pill; otherwise it is collapsed and the toolbar
    // returns.
    backButton.setOnClickListener((view) -> {
      if (isSearchMode()) {
        animateExpandedToCollapsed();
      } else {
        collapse(true);
      }
    });

    mCollapsed = findViewById(R.id.search_box_collapsed);
    logoIcon = findViewById(R.id.icon_collapsed);
    collapsedHint = findViewById(R.id.text_collapsed);
    mCollapsedBar = findViewById(R.id.collapsed_bar);
    backgroundView = findViewById(R.id.background_view);
    // The border color is read from the search_subview.search_field_border_color config entry,
    // with opaque white as the default.
    Utils.setBackground(mCollapsedBar, createBackground(Utils.string2color(Config.opt(controller.getAddress("search_subview.search_field_border_color"), "#ffffffff"))));
    mCollapsedBar.setOnClickListener((view) -> animateCollapsedToExpanded());
    searchIconView = findViewById(R.id.search_icon);
    // Starts hidden; expand() or setSearchMode() makes it visible.
    setVisibility(GONE);
    updateBackground();
  }

  /**
   * Both gradient stops are white, so the result is a flat white rounded rectangle with 4 dp
   * corners and a 1 dp border in the given color.
   */
  private Drawable createBackground(int borderColor) {
    int[] array = new int[] { Color.WHITE, Color.WHITE };
    GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, array);
    gd.setStroke(Utils.dp2px(1), borderColor);
    gd.setCornerRadius(Utils.dp2px(4));
    return gd;
  }

  public static void hideInputMethod(View view) {
    InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) {
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  public static void showInputMethod(View view) {
    InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) {
      imm.showSoftInput(view, 0);
    }
  }

  /**
   * Starts at 20% opacity and animates to fully opaque with the animator's default duration.
   */
  private void fadeInView(View view) {
    view.setVisibility(VISIBLE);
    view.setAlpha(0.2f);
    view.animate().alpha(1);
  }

  /**
   * A new drawable is built on each call, so the one handed to a provider in show() is replaced
   * when onSearchEnded runs; setting null first detaches the old drawable.
   */
  private void updateBackground() {
    background = new PaintDrawable(ContextCompat.getColor(controller, R.color.searchbox_background_color));
    background.setCornerRadius(Utils.dp2px(3));
    backgroundView.setBackground(null);
    backgroundView.setBackground(background);
  }

  /**
   * Grows the pill from 220 dp to the bar width less 10 dp over 250 ms, then fades in the expanded
   * layout over 150 ms, hides the collapsed layout and focuses the field; the lock is released
   * only in that last callback.
   */
  public void animateCollapsedToExpanded() {
    if (isAnimating()) return;
    animationStart = System.currentTimeMillis();

    final int startWidth = Utils.dp2px(EXPANDED_VIEW_WIDTH);
    logoIcon.setVisibility(VISIBLE);
    logoIcon.setAlpha(1f);
    mCollapsedBar.setAlpha(1f);
    mCollapsedBar.setVisibility(VISIBLE);
    mCollapsedBar.getLayoutParams().width = startWidth;

    getSearchView().setFocusable(true);
    getSearchView().setFocusableInTouchMode(true);

    // width to grow beyond the collapsed size (minus padding)
    int targetWidth = getWidth() - startWidth - Utils.dp2px(10);
    Animation a = new Animation() {
      protected void applyTransformation(float interpolatedTime,
        Transformation t) {
        // Example at density 1 with a 360 px bar: targetWidth = 360 - 220 - 10 = 130, so halfway
        // through the pill is 220 + 65 = 285 px wide.
        mCollapsedBar.getLayoutParams().width = startWidth + (int) (targetWidth * interpolatedTime);
        // On the last frame the width switches to MATCH_PARENT so the pill follows later size
        // changes of the bar, and the logo is hidden.
        if (interpolatedTime == 1f) {
          logoIcon.setVisibility(GONE);
          mCollapsedBar.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        mCollapsedBar.requestLayout();
      }

      public boolean willChangeBounds() {
        return true;
      }
    };
    a.setDuration(ANIMATION_DURATION);
    a.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) { }

      @Override
      public void onAnimationEnd(Animation animation) {
        AnimUtils.fadeIn(mExpanded, FADE_ANIMATION_DURATION, 0, new AnimUtils.AnimationCallback() {
          public void onAnimationEnd() {
            animationStart = -1;
            mCollapsed.setVisibility(GONE);
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            mSearchView.requestFocus();
          }
        });
      }

      @Override
      public void onAnimationRepeat(Animation animation) { }
    });
    mCollapsedBar.startAnimation(a);
  }

  /**
   * Reverse of animateCollapsedToExpanded: fades out the expanded layout first, then shows the
   * logo and shrinks the pill back to 220 dp. No callback resets animationStart here, so the lock
   * lapses by time alone, 500 ms after the start, which covers the 150 ms fade plus the 250 ms
   * shrink.
   */
  public void animateExpandedToCollapsed() {
    if (isAnimating()) return;
    animationStart = System.currentTimeMillis();
    final int startWidth =  Utils.dp2px(EXPANDED_VIEW_WIDTH);
    int padding = Utils.dp2px(10);
    // width to shrink back to the collapsed size (minus padding)
    final int targetWidth = getWidth() - startWidth - padding;

    // Starts from the width the expand animation reaches, so both directions run over the same
    // range.
    mCollapsedBar.getLayoutParams().width = startWidth + targetWidth;
    mCollapsedBar.setAlpha(1f);
    mCollapsedBar.setVisibility(VISIBLE);

    final Animation a = new Animation() {
      protected void applyTransformation(float interpolatedTime,
         Transformation t) {
        mCollapsedBar.getLayoutParams().width = startWidth + (int) (targetWidth * (1f - interpolatedTime));
        if (interpolatedTime == 1f)
          mCollapsedBar.getLayoutParams().width = startWidth;
        mCollapsedBar.requestLayout();
      }

      public boolean willChangeBounds() {
        return true;
      }
    };
    a.setDuration(ANIMATION_DURATION);

    // Both layouts are made visible so the expanded one fades out on top of the collapsed one.
    mCollapsed.setVisibility(VISIBLE);
    mExpanded.setVisibility(VISIBLE);

    AnimUtils.fadeOut(mExpanded, FADE_ANIMATION_DURATION, new AnimUtils.AnimationCallback() {
      public void onAnimationEnd() {
        logoIcon.setVisibility(VISIBLE);
        mCollapsedBar.startAnimation(a);
      }
    });
  }

  @Override
  public void clear() {
    LayoutManager.clearParentView(this);
  }

  @Override
  public void collapse(boolean animate) {
    if (isAnimating()) return;
    getSearchView().setFocusable(false);
    getSearchView().setFocusableInTouchMode(false);
    if (searchMode) {
      mCollapsed.setVisibility(VISIBLE);
      mCollapsed.setAlpha(1);
      mExpanded.setVisibility(GONE);
      animateExpandedToCollapsed();
      return;
    }
    toolbar.setVisibility(VISIBLE);
    toolbar.setAlpha(1);

    if (animate) {
      // Taking the lock here blocks expand calls during the fade-out.
      animationStart = System.currentTimeMillis();

      if (getVisibility() == VISIBLE) {
        animate().alpha(0).withEndAction(() -> setVisibility(GONE));

        // The results overlay is not removed here; only its grid is scaled to zero height and its
        // dim layer faded out.
        if (overview != null) {
          View grid = overview.findViewById(R.id.results);
          grid.animate().scaleY(0);
          overview.findViewById(R.id.dark_bg).animate().alpha(0);
        }
        findViewById(R.id.dark_bg).animate().alpha(0);
      }
    } else {
      mExpanded.setVisibility(GONE);
      setVisibility(GONE);
    }
    hideInputMethod(this);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Enter is consumed without reaching child views; other keys dispatch normally.
    return (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || super.dispatchKeyEvent(event);
  }

  @Override
  public boolean dispatchKeyEventPreIme(KeyEvent event) {
    // Back collapses the bar; the Enter key is always consumed here.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
      // The collapse is posted so it runs after this key event has finished dispatching.
      post(() -> collapse(true));
      return true;
    }
    return (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || super.dispatchKeyEventPreIme(event);
  }

  @Override
  public void expand(boolean animate, boolean needFocus) {
    expand(animate, needFocus, this, toolbar);
  }

  /**
   * If the expanded bar is already shown, only refocuses when needFocus is set; otherwise swaps
   * oldView for newView without an animation and shows the expanded layout over a hidden collapsed
   * one.
   */
  public void expand(boolean animate, boolean needFocus, View newView, View oldView) {
    if (isAnimating()) return;
    getSearchView().setFocusable(true);
    getSearchView().setFocusableInTouchMode(true);
    if (getVisibility() == VISIBLE && mExpanded.getVisibility() == VISIBLE) {
      if (needFocus) {
        // Clearing the lock here lets a later collapse or animation start at once instead of
        // waiting out the 500 ms.
        animationStart = -1;
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        mSearchView.requestFocus();
      }
      return;
    }
    mExpanded.setVisibility(VISIBLE);
    mExpanded.setAlpha(1);
    mCollapsed.setVisibility(GONE);

    newView.setVisibility(VISIBLE);
    oldView.setVisibility(GONE);
    newView.setAlpha(1);
    if (needFocus) {
      animationStart = -1;
      setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
      mSearchView.requestFocus();
    }
  }

  @Override
  public ActionBarController getController() {
    return controller;
  }

  @Override
  public Object getSearchContext() {
    return searchContext;
  }

  @Override
  public EditText getSearchView() {
    return mSearchView;
  }

  @Override
  public TextWatcher getTextListener() {
    return mTextListener;
  }

  /**
   * Example: a start at 1000 ms keeps this true until the clock reaches 1500; with -1 or the
   * initial 0 it is false.
   */
  public boolean isAnimating() {
    return (animationStart + 500) > System.currentTimeMillis();
  }

  public boolean isSearchMode() {
    return searchMode;
  }

  @Override
  public void onSearchEnded() {
    updateBackground();
  }

  @Override
  public void setBg(Drawable drawable) {
    // The same drawable goes on the root and on the collapsed layout.
    Utils.setBackground(this, drawable);
    Utils.setBackground(mCollapsed, drawable);
  }

  @Override
  public void setHint(CharSequence text) {
    // The collapsed label and the field show the same hint.
    collapsedHint.setText(text);
    mSearchView.setHint(text);
  }

  @Override
  public void setLogoIcon(Drawable drawable) {
    logoIcon.setImageDrawable(drawable);
  }

  @Override
  public void setSearchContext(Object context) {
    searchContext = context;
  }

  @Override
  public void setSearchIcon(Drawable drawable) {
    searchIconView.setImageDrawable(drawable);
  }

  /**
   * Only the exact string "search" turns the mode on; null or any other value turns it off.
   * Entering the mode shows the pill and grows it from the toolbar icon, leaving it hides the
   * toolbar and shrinks the pill to the icon, and with no change a visible bar is collapsed.
   */
  @Override
  public void setSearchMode(String value) {
    boolean newSearchMode = "search".equals(value);
    boolean oldSearchMode = searchMode;
    searchMode = newSearchMode;
    if (oldSearchMode && !newSearchMode) {
      setVisible(true);
      mCollapsed.setVisibility(VISIBLE);
      mExpanded.setVisibility(GONE);
      toolbar.setVisibility(View.GONE);
      mCollapsed.collapseToIcon(toolbar, this);
      return;
    } else  if (!oldSearchMode && newSearchMode) {
      setVisible(true);
      setVisibility(VISIBLE);
      mCollapsed.setVisibility(VISIBLE);
      mExpanded.setVisibility(GONE);
      mCollapsed.expandFromIcon(toolbar);
      return;
    }
    if (getVisibility() == GONE) {
      return;
    }
    collapse(true);
  }

  @Override
  public void setTextListener(TextWatcher watcher) {
    mTextListener = watcher;
  }

  public void setToolbar(Toolbar toolbar) {
    this.toolbar = toolbar;
  }

  public void setVisible(boolean visible) {
    if (visible) {
      setAlpha(1);
      setVisibility(VISIBLE);
    } else {
      setAlpha(0);
      setVisibility(GONE);
    }
  }

  /**
   * Does nothing while the results overlay is still attached. Otherwise registers the controller
   * as back handler, raises the keyboard and inflates the overlay; a non-null provider gets the
   * background, the results grid, the search context and the current text before the overlay is
   * placed.
   */
  @Override
  public void show(final SearchManager.SearchProvider provider) {
    if (overview != null && overview.getParent() != null) return;
    controller.getActivity().setBackHandler(controller);
    final EditText textView = getSearchView();
    showInputMethod(textView);
    ViewGroup overlayLayout = controller.manager.getLayoutManager().getOverlayLayout();
    ViewGroup resultsGrid = (overview = controller.inflate(R.layout.wide_search_results, overlayLayout, false)).findViewById(R.id.results);

    if (provider != null) {
      provider.setBackground(backgroundView, background);
      provider.startSearch(resultsGrid, getSearchContext(), textView);
      provider.textChanged(textView.getText().toString());
    }

    final int searchListHorizontalPadding = Utils.dp2px(13.0f);
    int menuButtonsTopPadding = 0;

    // Example: with a 56 px toolbar and dp2px(13) giving 13 px, the overlay gets a top padding of
    // 43 px.
    menuButtonsTopPadding = controller.manager.getLayoutManager().getToolbarLayout().getMeasuredHeight() - searchListHorizontalPadding;

    controller.manager.getLayoutManager().setOverlay(overview,
      LayoutManager.OVERLAY_POSITION.BELOW_NAVBAR, false, menuButtonsTopPadding);
    // One elevation unit above the app bar keeps the overlay drawn over it.
    overlayLayout.setElevation(controller.appBarLayout.getElevation() + 1);
    // A tap on the grid itself, outside any result, collapses the bar.
    resultsGrid.setOnClickListener(view -> collapse(true));
    controller.forceFocusOnSearch = false;
    View popupBackground = overview.findViewById(R.id.dark_bg);

    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) popupBackground.getLayoutParams();
    // The dim layer starts 13 dp below the top of the overlay.
    params.topMargin = searchListHorizontalPadding;

    fadeInView(findViewById(R.id.dark_bg));

    popupBackground.setLayoutParams(params);

    // Pivot 0 makes the grid grow downward from its top edge.
    resultsGrid.setPivotY(0);
    resultsGrid.setScaleY(0);
    resultsGrid.animate().scaleY(1);
    fadeInView(popupBackground);
  }

  @Override
  public void updateClearButtonVisibility() {
    // The clear button shows only while the field holds text.
    boolean empty = TextUtils.isEmpty(mSearchView.getText());
    mClearButtonView.setVisibility(empty ? View.GONE : View.VISIBLE);
  }

}
