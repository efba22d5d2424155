/*
 * Connects a MainFragment to the views of an already inflated layout. The constructor looks up the
 * version label and seven buttons under the given root, stores the label on the fragment, and
 * sends every button's clicks to the fragment's single onViewClicked handler, which must tell the
 * buttons apart by the clicked view. The button references are kept here only so that unbind can
 * later detach their listeners. unbind may run once after construction; a second call throws.
 */
package com.caltenex.tool.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltenex.tool.R;

public class MainFragment_ViewBinding implements Unbinder {
  /**
   * Held until unbind; a null value afterwards marks the binding as cleared, which is how a
   * repeated unbind is detected.
   */
  private MainFragment target;

  private View btnFirmwareUpgradeView;

  private View btnUiUpgradeView;

  private View btnTpUpgradeView;

  private View btnGrUiUpgradeView;

  private View btnMultiWatchfaceView;

  private View btnBkUpgradeView;

  private View btnJieliUiUpgradeView;

  public MainFragment_ViewBinding(final MainFragment target, View source) {
    this.target = target;

    View view;
    // The required-view lookups throw if the id is missing under source, or if the view has the
    // wrong type. The layout must therefore contain every id used here, and the quoted text names
    // the field or method in that error.
    target.tvAppVersion = Utils.findRequiredViewAsType(source, R.id.tv_app_version, "field 'tvAppVersion'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_firmware_upgrade, "method 'onViewClicked'");
    btnFirmwareUpgradeView = view;
    // The debouncing listener ignores a click that arrives before its re-enable step has run, so a
    // quick double tap calls onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_ui_upgrade, "method 'onViewClicked'");
    btnUiUpgradeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_tp_upgrade, "method 'onViewClicked'");
    btnTpUpgradeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_gr_ui_upgrade, "method 'onViewClicked'");
    btnGrUiUpgradeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_multi_watchface, "method 'onViewClicked'");
    btnMultiWatchfaceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_bk_upgrade, "method 'onViewClicked'");
    btnBkUpgradeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_jieli_ui_upgrade, "method 'onViewClicked'");
    btnJieliUiUpgradeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    MainFragment target = this.target;
    // The target is copied into a local so the field can be cleared first while the fragment's
    // label is still reachable.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvAppVersion = null;

    // Clearing the listeners drops the anonymous listeners that reference the fragment, so a view
    // that outlives the fragment does not keep it reachable.
    btnFirmwareUpgradeView.setOnClickListener(null);
    btnFirmwareUpgradeView = null;
    btnUiUpgradeView.setOnClickListener(null);
    btnUiUpgradeView = null;
    btnTpUpgradeView.setOnClickListener(null);
    btnTpUpgradeView = null;
    btnGrUiUpgradeView.setOnClickListener(null);
    btnGrUiUpgradeView = null;
    btnMultiWatchfaceView.setOnClickListener(null);
    btnMultiWatchfaceView = null;
    btnBkUpgradeView.setOnClickListener(null);
    btnBkUpgradeView = null;
    btnJieliUiUpgradeView.setOnClickListener(null);
    btnJieliUiUpgradeView = null;
  }
}
