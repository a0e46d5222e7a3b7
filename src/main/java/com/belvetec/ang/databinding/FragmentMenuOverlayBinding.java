/*
 * Wraps an inflated fragment_menu_overlay layout, exposing its LinearLayout root and eight
 * required TextView children as public final fields. Callers create it through inflate, which
 * loads the layout without attaching it and then delegates to bind, or call bind directly on an
 * existing view. bind searches for the eight ids one after another and builds the binding only
 * when all eight exist. The first id that is absent ends the search and is reported by name in a
 * NullPointerException. Because every field is final and set in the private constructor, a binding
 * never changes which views it points to.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

public final class FragmentMenuOverlayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView menuAbout;

  @NonNull
  public final TextView menuAssets;

  @NonNull
  public final TextView menuBackup;

  @NonNull
  public final TextView menuLogcat;

  @NonNull
  public final TextView menuPerApp;

  @NonNull
  public final TextView menuRouting;

  @NonNull
  public final TextView menuSettings;

  @NonNull
  public final TextView menuSubSetting;

  private FragmentMenuOverlayBinding(@NonNull LinearLayout rootView, @NonNull TextView menuAbout,
      @NonNull TextView menuAssets, @NonNull TextView menuBackup, @NonNull TextView menuLogcat,
      @NonNull TextView menuPerApp, @NonNull TextView menuRouting, @NonNull TextView menuSettings,
      @NonNull TextView menuSubSetting) {
    this.rootView = rootView;
    this.menuAbout = menuAbout;
    this.menuAssets = menuAssets;
    this.menuBackup = menuBackup;
    this.menuLogcat = menuLogcat;
    this.menuPerApp = menuPerApp;
    this.menuRouting = menuRouting;
    this.menuSettings = menuSettings;
    this.menuSubSetting = menuSubSetting;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMenuOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment; the caller is responsible for placing the
    // returned root, for example as a fragment's view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMenuOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false keeps the return value the layout root, which bind needs
    // to cast. Attachment then happens through addView, so parent must be non-null if
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_menu_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMenuOverlayBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The eight lookups run in the order below, and the first null breaks out. For example, if
    // menu_logcat is missing, menu_about, menu_assets and menu_backup are found, the fourth lookup
    // fails, and menu_per_app through menu_sub_setting are never searched. The exception therefore
    // names menu_logcat even if later ids are also absent.
    missingId: {
      id = R.id.menu_about;
      TextView menuAbout = ViewBindings.findChildViewById(rootView, id);
      if (menuAbout == null) {
        break missingId;
      }

      id = R.id.menu_assets;
      TextView menuAssets = ViewBindings.findChildViewById(rootView, id);
      if (menuAssets == null) {
        break missingId;
      }

      id = R.id.menu_backup;
      TextView menuBackup = ViewBindings.findChildViewById(rootView, id);
      if (menuBackup == null) {
        break missingId;
      }

      id = R.id.menu_logcat;
      TextView menuLogcat = ViewBindings.findChildViewById(rootView, id);
      if (menuLogcat == null) {
        break missingId;
      }

      id = R.id.menu_per_app;
      TextView menuPerApp = ViewBindings.findChildViewById(rootView, id);
      if (menuPerApp == null) {
        break missingId;
      }

      id = R.id.menu_routing;
      TextView menuRouting = ViewBindings.findChildViewById(rootView, id);
      if (menuRouting == null) {
        break missingId;
      }

      id = R.id.menu_settings;
      TextView menuSettings = ViewBindings.findChildViewById(rootView, id);
      if (menuSettings == null) {
        break missingId;
      }

      id = R.id.menu_sub_setting;
      TextView menuSubSetting = ViewBindings.findChildViewById(rootView, id);
      if (menuSubSetting == null) {
        break missingId;
      }

      // The cast requires rootView to be this layout's LinearLayout root; a root of another type
      // throws ClassCastException after all lookups succeed.
      return new FragmentMenuOverlayBinding((LinearLayout) rootView, menuAbout, menuAssets,
          menuBackup, menuLogcat, menuPerApp, menuRouting, menuSettings, menuSubSetting);
    }
    // Resolves the id held at the moment of the break into its resource name, so the message
    // identifies the exact missing child.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
