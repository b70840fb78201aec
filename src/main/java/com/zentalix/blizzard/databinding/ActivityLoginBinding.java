/*
 * Binds the views of the activity_login layout: a ScrollView root, a MaterialButton, two
 * TextInputEditText fields and three TextViews. inflate creates the layout and then calls bind.
 * bind looks up each child by resource id and throws on the first one missing, so a returned
 * binding always holds all six views. Callers reach the views through the public final fields
 * instead of looking them up themselves.
 */
package com.zentalix.blizzard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zentalix.blizzard.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Implements {@link ViewBinding} for the {@code activity_login.xml} layout file.
 * <p>
 * Bindings are obtained through {@link #inflate(LayoutInflater)},
 * {@link #inflate(LayoutInflater, ViewGroup, boolean)} or {@link #bind(View)}.
 */
public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Returned by getRoot. It is typed as ScrollView because bind casts the layout root to that
   * class.
   */
  private final ScrollView rootView;

  public final MaterialButton btnLogin;

  public final TextInputEditText etPassword;

  public final TextInputEditText etUsername;

  public final TextView tvAppTitle;

  public final TextView tvLoginHint;

  public final TextView tvServerUrl;

  private ActivityLoginBinding(ScrollView rootView, MaterialButton btnLogin,
      TextInputEditText etPassword, TextInputEditText etUsername,
      TextView tvAppTitle, TextView tvLoginHint, TextView tvServerUrl) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.etPassword = etPassword;
    this.etUsername = etUsername;
    this.tvAppTitle = tvAppTitle;
    this.tvLoginHint = tvLoginHint;
    this.tvServerUrl = tvServerUrl;
  }

  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached to anything.
   */
  public static ActivityLoginBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater gets parent with attachToRoot false, so the root takes layout params from parent
   * but is not attached. It is added by hand only when attachToParent is true, and parent must
   * then be non-null.
   */
  public static ActivityLoginBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityLoginBinding bind(View rootView) {
    // On the first missing child view, id holds its resource id for the error message.
    int id;
    // The labelled block lets any missing view jump straight to the error code below with a single
    // break, skipping the constructor call.
    missingId: {
      // Views are checked in this order, so when two views are missing the error names the one
      // checked first, for example btnLogin before etPassword.
      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.etPassword;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.etUsername;
      TextInputEditText etUsername = ViewBindings.findChildViewById(rootView, id);
      if (etUsername == null) {
        break missingId;
      }

      id = R.id.tvAppTitle;
      TextView tvAppTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAppTitle == null) {
        break missingId;
      }

      id = R.id.tvLoginHint;
      TextView tvLoginHint = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginHint == null) {
        break missingId;
      }

      id = R.id.tvServerUrl;
      TextView tvServerUrl = ViewBindings.findChildViewById(rootView, id);
      if (tvServerUrl == null) {
        break missingId;
      }

      // Reached only when all six lookups succeeded. The cast throws ClassCastException if the
      // layout root is not a ScrollView.
      return new ActivityLoginBinding((ScrollView) rootView, btnLogin, etPassword, etUsername,
          tvAppTitle, tvLoginHint, tvServerUrl);
    }
    // Reached only through a break. getResourceName turns the id of the failed lookup into its
    // full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
