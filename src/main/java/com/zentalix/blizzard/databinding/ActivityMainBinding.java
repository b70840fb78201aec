/*
 * Binds the views of the activity_main layout: a LinearLayout root holding a Toolbar, a
 * FrameLayout fragment container, a TextView sync banner and a BottomNavigationView. inflate
 * builds the layout and calls bind. bind looks up the four children by id in a fixed order and
 * throws on the first one missing, so a returned binding holds non-null references to all of them.
 */
package com.zentalix.blizzard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zentalix.blizzard.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Implements {@link ViewBinding} for the {@code activity_main.xml} layout file.
 * <p>
 * Bindings are obtained through {@link #inflate(LayoutInflater)},
 * {@link #inflate(LayoutInflater, ViewGroup, boolean)} or {@link #bind(View)}.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the root to LinearLayout, so the layout root must be of that
   * class.
   */
  private final LinearLayout rootView;

  public final BottomNavigationView bottomNavigation;

  public final FrameLayout fragmentContainer;

  public final TextView syncBanner;

  public final Toolbar toolbar;

  private ActivityMainBinding(LinearLayout rootView,
      BottomNavigationView bottomNavigation, FrameLayout fragmentContainer,
      TextView syncBanner, Toolbar toolbar) {
    this.rootView = rootView;
    this.bottomNavigation = bottomNavigation;
    this.fragmentContainer = fragmentContainer;
    this.syncBanner = syncBanner;
    this.toolbar = toolbar;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as calling inflate with a null parent and attachToParent set to false.
   */
  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The root is inflated against parent but not attached by the inflater. addView runs only when
   * attachToParent is true, and that case requires a non-null parent.
   */
  public static ActivityMainBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityMainBinding bind(View rootView) {
    // On the first missing child view, id holds its resource id for the error message.
    int id;
    // Any break from this block skips construction and falls through to the error lines below.
    missingId: {
      // Lookup order decides which id is reported: if both bottomNavigation and toolbar are
      // missing, the message names bottomNavigation.
      id = R.id.bottomNavigation;
      BottomNavigationView bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }

      id = R.id.fragmentContainer;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.syncBanner;
      TextView syncBanner = ViewBindings.findChildViewById(rootView, id);
      if (syncBanner == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Only reached after all four lookups have returned non-null views.
      return new ActivityMainBinding((LinearLayout) rootView, bottomNavigation, fragmentContainer,
          syncBanner, toolbar);
    }
    // Converts the id left by the failed lookup into its resource name. The NullPointerException
    // then carries that name after the fixed prefix "Missing required view with ID: ".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
