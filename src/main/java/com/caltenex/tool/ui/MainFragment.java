/*
 * Shows the app's version name. For each upgrade-type button it stores that type in the shared
 * UpgradeTypeProvider, then opens the authorization-code screen. Views are bound by a
 * MainFragment_ViewBinding created in onCreateView, and its Unbinder is released in onDestroyView.
 */
package com.caltenex.tool.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Unbinder;

import com.caltenex.tool.R;
import com.caltenex.tool.provider.UpgradeTypeProvider;

import me.yokeyword.fragmentation.SupportFragment;

/**
 * 主界面：选择升级类型。视图绑定见 MainFragment_ViewBinding
 */
public class MainFragment extends SupportFragment {

    TextView tvAppVersion;
    Unbinder unbinder;

    public static MainFragment newInsatnce() {
        return new MainFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        // The binding is created first so that the bound views exist before tvAppVersion is used
        // below.
        unbinder = new MainFragment_ViewBinding(this, view);
        try {
            String versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
            // With versionName 1.0 this reads "版本: 1.0", the text StartTest expects.
            tvAppVersion.setText("版本: " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the trace is printed and the label keeps its layout
            // text.
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    public void onViewClicked(View view) {
        int upgradeType;
        switch (view.getId()) {
            case R.id.btn_firmware_upgrade:
                upgradeType = UpgradeTypeProvider.FIRMWARE_UPGRADE;
                break;
            case R.id.btn_ui_upgrade:
                upgradeType = UpgradeTypeProvider.UI_UPGRADE;
                break;
            case R.id.btn_tp_upgrade:
                upgradeType = UpgradeTypeProvider.TP_UPGRADE;
                break;
            case R.id.btn_gr_ui_upgrade:
                upgradeType = UpgradeTypeProvider.GOODIX_UI_UPGRADE;
                break;
            case R.id.btn_multi_watchface:
                upgradeType = UpgradeTypeProvider.MULTI_WTACH_FACE;
                break;
            case R.id.btn_bk_upgrade:
                upgradeType = UpgradeTypeProvider.BK_UPGRADE;
                break;
            case R.id.btn_jieli_ui_upgrade:
                upgradeType = UpgradeTypeProvider.JIELI_UI_UPGRADE;
                break;
            default:
                return;
        }
        // The type is stored before the next screen starts, so AuthorizationCodeFragment can read
        // it to choose its fields. An unknown view id returns above without changing the type or
        // navigating.
        UpgradeTypeProvider.getInstance().setUpgradeType(upgradeType);
        start(AuthorizationCodeFragment.newInstance());
    }
}
