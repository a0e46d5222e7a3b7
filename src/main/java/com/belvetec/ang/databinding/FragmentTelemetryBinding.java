/*
 * Wraps an inflated fragment_telemetry layout, giving typed access to its LinearLayout root and
 * five required children. Two of them are TextViews, including btnRefresh; container and
 * nodesContainer are LinearLayouts; the last is a third TextView. inflate loads the layout without
 * attaching it and hands the root to bind. bind resolves the five ids in order and either builds
 * an immutable binding or throws, naming the first missing id.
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

public final class FragmentTelemetryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnRefresh;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final LinearLayout nodesContainer;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvUpdated;

  private FragmentTelemetryBinding(@NonNull LinearLayout rootView, @NonNull TextView btnRefresh,
      @NonNull LinearLayout container, @NonNull LinearLayout nodesContainer,
      @NonNull TextView tvStatus, @NonNull TextView tvUpdated) {
    this.rootView = rootView;
    this.btnRefresh = btnRefresh;
    this.container = container;
    this.nodesContainer = nodesContainer;
    this.tvStatus = tvStatus;
    this.tvUpdated = tvUpdated;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTelemetryBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent or attachment; the root is returned detached for the caller to use
    // as the fragment's view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTelemetryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Because inflation itself never attaches, the returned view is the layout root rather than
    // the parent. An explicit addView follows only when requested, and it requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_telemetry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTelemetryBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The search order fixes which id is reported. If container and tv_updated are both missing,
    // btn_refresh is found first, the second lookup fails, and the message names container.
    missingId: {
      id = R.id.btn_refresh;
      TextView btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.nodes_container;
      LinearLayout nodesContainer = ViewBindings.findChildViewById(rootView, id);
      if (nodesContainer == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tv_updated;
      TextView tvUpdated = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdated == null) {
        break missingId;
      }

      // The cast assumes the bound view is this layout's LinearLayout root; any other root type
      // throws ClassCastException.
      return new FragmentTelemetryBinding((LinearLayout) rootView, btnRefresh, container,
          nodesContainer, tvStatus, tvUpdated);
    }
    // Maps the failing integer id back to its resource name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
