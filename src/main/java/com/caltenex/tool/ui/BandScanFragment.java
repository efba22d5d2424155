/*
 * Scans for bands when the fragment is first shown, lists those whose name contains the name
 * passed in, and opens UpgradeFragment for the tapped band's MAC address. Each scan report is
 * appended to bandList and to the list adapter in the same order, so a row's position is also the
 * index of its device.
 */
package com.caltenex.tool.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnItemClick;
import butterknife.Unbinder;

import com.caltenex.ble.CRPBleClient;
import com.caltenex.ble.CRPScanCallback;
import com.caltenex.ble.conn.CRPBleDevice;
import com.caltenex.tool.App;
import com.caltenex.tool.R;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

/**
 * 扫描手环，列出名称包含输入名称的手环
 */
public class BandScanFragment extends SupportFragment implements CRPScanCallback {
    private static final String BAND_NAME = "band_name";
    /**
     * 10 * 1000, handed to scanDevice as the scan period.
     */
    private static final long SCAN_PERIOD = 10 * 1000;

    @BindView(R.id.lv_band)
    ListView lvBand;
    Unbinder unbinder;

    /**
     * Row i of the list shows device i of this list. Nothing is ever removed, and a device
     * reported twice gets two rows.
     */
    private List<CRPBleDevice> bandList = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public static BandScanFragment newInstance(String bandName) {
        BandScanFragment fragment = new BandScanFragment();
        Bundle bundle = new Bundle();
        bundle.putString(BAND_NAME, bandName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_band_scan, container, false);
        unbinder = ButterKnife.bind(this, view);
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        lvBand.setAdapter(adapter);
        return view;
    }

    @Override
    public void onLazyInitView(Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        // The scan starts in the lazy init, which Fragmentation runs once when the fragment is
        // first shown rather than on each view creation.
        CRPBleClient.create(App.getContext()).scanDevice(this, SCAN_PERIOD);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onScanning(CRPBleDevice device) {
        String bandName = getArguments().getString(BAND_NAME);
        String name = device.getName();
        Logger.d("onScanning: " + name + " " + device.getMacAddress());
        // An empty or missing filter accepts every device. Otherwise the name must contain the
        // filter, case-sensitively, and devices without a name are skipped. With the filter "Band"
        // and bands Band A, Watch B and Band C, two rows result and Band C is at position 1.
        if (!TextUtils.isEmpty(bandName) && (name == null || !name.contains(bandName))) {
            return;
        }
        bandList.add(device);
        adapter.add(name + "\n" + device.getMacAddress());
    }

    @Override
    public void onScanComplete() {
        Logger.d("onScanComplete: " + bandList.size());
    }

    @OnItemClick(R.id.lv_band)
    public void onBandClicked(int position) {
        start(UpgradeFragment.newInstance(bandList.get(position).getMacAddress()));
    }
}
