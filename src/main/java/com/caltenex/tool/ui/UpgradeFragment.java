/*
 * Runs one upgrade of a band, chosen by UpgradeTypeProvider and UpgradeFileProvider, and shows its
 * progress. Except for the SIFLI_FIX MCU type, which starts at once, onLazyInitView connects to
 * the band address from the arguments. On connect the fragment queries the DFU status, then the
 * firmware version, and handleUpgrade then starts a per-MCU controller or a transfer helper.
 * Static listener classes hold the fragment weakly and send progress, completion and errors to
 * onProgressChanged, onComplete and onFailure, which post to the main thread before touching
 * views. The startUpgrade, reconnect and upgradeSuccess flags are shared by these paths, so
 * repeated connects and disconnects neither restart an upgrade nor reconnect once a controller has
 * taken over.
 */
package com.caltenex.tool.ui;

import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.caltenex.ble.CRPBleClient;
import com.caltenex.ble.conn.CRPBleConnection;
import com.caltenex.ble.conn.CRPBleDevice;
import com.caltenex.ble.conn.callback.CRPDeviceDfuStatusCallback;
import com.caltenex.ble.conn.callback.CRPDeviceFirmwareVersionCallback;
import com.caltenex.ble.conn.callback.CRPDeviceUIVersionCodeCallback;
import com.caltenex.ble.conn.listener.CRPBleConnectionStateListener;
import com.caltenex.ble.conn.listener.CRPBleFirmwareUpgradeListener;
import com.caltenex.ble.conn.listener.CRPFileTransListener;
import com.caltenex.ble.conn.listener.CRPTransListener;
import com.caltenex.ble.ota.hisilicon.HisiliconDfuController;
import com.caltenex.ble.ota.jieli.JieliDfuController;
import com.caltenex.ble.ota.realtek.RtkDfuController;
import com.caltenex.ble.ota.sifli.SifliDfuController;
import com.caltenex.ble.trans.bk.CRPBkChangeListener;
import com.caltenex.ble.trans.bk.CRPBkHelper;
import com.caltenex.ble.trans.font.CRPFontHelper;
import com.caltenex.ble.trans.hisilicon.AudioHisiliconTransInitiator;
import com.caltenex.ble.trans.tp.CRPTpHelper;
import com.caltenex.ble.trans.tp.CRPTpInfo;
import com.caltenex.ble.trans.ui.CRPUiHelper;
import com.caltenex.tool.App;
import com.caltenex.tool.R;
import com.caltenex.tool.ZipUtils;
import com.caltenex.tool.provider.UpgradeFileProvider;
import com.caltenex.tool.provider.UpgradeTypeProvider;
import com.orhanobut.logger.Logger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.yokeyword.fragmentation.SupportFragment;

/**
 * Back presses are consumed and the view, timers and connection are torn down in onDestroyView, so
 * an upgrade ends only through completion, failure or the on-screen back view.
 */
public class UpgradeFragment extends SupportFragment {
    private static final String BAND_ADDRESS = "band_address";
    public static final String FIRMWARE_FILE_NAME_FILTER = "-";

    /**
     * Per-MCU base addresses are added to the hex offset parsed from each multi-watch-face file
     * name; MCU types other than GOODIX, REALTEK and REALTEK_8763 use the parsed offset unchanged.
     */
    private static final int GOODIX_BASE_ADDRESS = 0x1000000;
    private static final int REALTEX_BASE_ADDRESS = 0x800000;
    private static final int REALTEX_8763_BASE_ADDRESS = 0x2000000;

    @BindView(R.id.pb_upgrade_progress)
    ProgressBar pbUpgradeProgress;

    @BindView(R.id.tv_upgrade_message)
    TextView tvUpgradeMessage;

    @BindView(R.id.btn_complete)
    Button btnComplete;
    /**
     * Unlike the other controllers, which are created as locals, this one is kept in a field so
     * abortRtkUpgrade can reach it after completion or when the view is destroyed.
     */
    RtkDfuController rtkDfuController;
    Unbinder unbinder;
    /**
     * One helper serves the whole fragment; querySupportBkUpgrade sets its listener before asking
     * for support, because the answer arrives through that listener.
     */
    CRPBkHelper bkHelper = new CRPBkHelper();

    /**
     * 是否升级成功
     */
    private boolean upgradeSuccess = false;

    /**
     * 是否开始升级
     */
    private boolean startUpgrade = false;

    /**
     * 是否重新连接
     */
    private boolean reconnect = true;

    /**
     * realtek升级模式
     */
    private boolean rtkUpgrade = false;

    /**
     * Built from the application context when the fragment object is constructed, so the client
     * does not refer to this fragment or its activity.
     */
    private CRPBleClient bleClient = CRPBleClient.create(App.getContext());
    private CRPBleDevice bleDevice;
    private CRPBleConnection bleConnection;
    /**
     * Stored by handleUpgrade so the second multi-watch-face file, sent later from onComplete,
     * carries the same firmware version as the first.
     */
    private String currentVersion;

    /**
     * Each listener is created once and reused for every connection attempt and transfer, and each
     * reaches the fragment only through a WeakReference.
     */
    private BleConnectionStateListener connectionStateListener = new BleConnectionStateListener(this);
    private FirmwareUpgradeListener upgradeListener = new FirmwareUpgradeListener(this);
    private UITransListener uiTransListener = new UITransListener(this);
    private BkChangeListener bkChangeListener = new BkChangeListener(this);
    private FileTransListener fileTransListener = new FileTransListener(this);
    /**
     * Filled by startMultiWatchFace and emptied one file per call by sendMultiWatchFace;
     * onComplete reads whether it is empty to tell a finished first file from the end of the whole
     * job.
     */
    private List<File> multiFileList = new ArrayList<>();
    /**
     * Holds the delayed reconnect and next-file timers so onDestroyView can cancel every pending
     * one with a single dispose.
     */
    private CompositeDisposable timers = new CompositeDisposable();

    /**
     * The band address travels in the arguments bundle, so connectBand and onLazyInitView can read
     * it back after the fragment is recreated.
     */
    public static UpgradeFragment newInstance(String bandAddress) {
        UpgradeFragment fragment = new UpgradeFragment();

        Bundle bundle = new Bundle();
        bundle.putString(BAND_ADDRESS, bandAddress);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upgrade, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The screen stays on only while the fragment is started; onStop clears the same flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroyView() {
        // Timers are disposed before disconnect, so a reconnect or next-file send scheduled a few
        // seconds earlier cannot fire after the views are unbound.
        super.onDestroyView();
        unbinder.unbind();
        timers.dispose();

        // abortRtkUpgrade runs while rtkUpgrade is still true; clearing the flag first would make
        // it skip the abort.
        abortRtkUpgrade();
        rtkUpgrade = false;

        setStartUpgrade(false);
        // disconnect clears reconnect before closing, so a disconnect event raised by the close
        // does not schedule a new connectBand.
        disconnect();
    }

    @Override
    public void onLazyInitView(Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);

        UpgradeTypeProvider.McuType mcuType = UpgradeTypeProvider.getInstance().getMcuType();
        // SIFLI_FIX never opens a bleConnection here: only the device is looked up, and the
        // upgrade starts at once with uiUpdate true, handing the controller just the MAC address.
        if (mcuType == UpgradeTypeProvider.McuType.SIFLI_FIX) {
            String address = getArguments().getString(BAND_ADDRESS);
            bleDevice = bleClient.getBleDevice(address);

            String firmwarePath = UpgradeFileProvider.getInstance().getUpgradeFilePath();
            File firmwareFile = new File(firmwarePath);
            startSifliUpgrade(true, firmwareFile);
        } else {
            // Every other MCU type connects first and lets BleConnectionStateListener drive the
            // rest of the flow.
            connectBand();
        }
    }

    /**
     * Each call asks the device for a new connection and replaces bleConnection, so closeGatt and
     * later queries always act on the latest connection.
     */
    private void connectBand() {
        Logger.d("connectBand");
        String address = getArguments().getString(BAND_ADDRESS);

        bleDevice = bleClient.getBleDevice(address);
        bleConnection = bleDevice.connect();
        bleConnection.setConnectionStateListener(connectionStateListener);
    }

    /**
     * Called on every disconnected state; while reconnect is true it closes the old connection and
     * connects again after 3 seconds. startSifliUpgrade, startRtkUpgrade, onComplete and
     * disconnect clear the flag, which ends this loop.
     */
    private void reconnect() {
        Logger.d("reconnect: " + reconnect);
        if (!reconnect) {
            return;
        }

        closeGatt();

        // The delay is observed on the main thread, so connectBand and the listener it registers
        // run there.
        timers.add(Observable.timer(3, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        connectBand();
                    }
                }));
    }

    /**
     * 查询设备DFU状态，未开始升级且状态不为1时查询固件版本
     */
    private void queryBandUpgrade() {
        // Once success is recorded, a later connected event does not query the band again.
        if (upgradeSuccess) {
            return;
        }

        Logger.d("queryDeviceDfuStatus");
        bleConnection.queryDeviceDfuStatus(new CRPDeviceDfuStatusCallback() {
            @Override
            public void onDeviceDfuStatus(int dfuStatus) {
                Logger.d("onDeviceDfuStatus: " + dfuStatus);

                Logger.d("onDeviceDfuStatus: " + isStartUpgrade());
                // Both a started upgrade and a status of 1 stop the flow here. For example, if the
                // link drops mid-upgrade and reconnects, startUpgrade is still true, so
                // handleUpgrade is not reached a second time.
                if (!isStartUpgrade() && 1 != dfuStatus) {
                    queryFirmwareVersion();
                }
            }
        });
    }

    private void queryFirmwareVersion() {
        bleConnection.queryFrimwareVersion(new CRPDeviceFirmwareVersionCallback() {
            @Override
            public void onDeviceFirmwareVersion(final String firmwareVersion) {
                // The version callback's thread is not fixed, so the value is moved to the main
                // thread; an exception thrown by handleUpgrade reaches the error consumer and ends
                // in onFailure.
                Observable.just(firmwareVersion).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String firmwareVersion) throws Exception {
                                Logger.d("firmware version: " + firmwareVersion);
                                handleUpgrade(firmwareVersion);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                throwable.printStackTrace();
                                onFailure();
                            }
                        });
            }
        });
    }

    /**
     * Sets startUpgrade before dispatching, so a connected event that arrives during the transfer
     * is ignored by queryBandUpgrade; an upgrade type matching no case starts nothing and leaves
     * the flag set.
     */
    private void handleUpgrade(String currentVersion) {
        this.currentVersion = currentVersion;

        setStartUpgrade(true);

        String firmwarePath = UpgradeFileProvider.getInstance().getUpgradeFilePath();
        File firmwareFile = new File(firmwarePath);

        int upgradeType = UpgradeTypeProvider.getInstance().getUpgradeType();
        switch (upgradeType) {
            case UpgradeTypeProvider.FIRMWARE_UPGRADE:
                startUpgrade(firmwareFile, currentVersion);
                break;
            case UpgradeTypeProvider.UI_UPGRADE:
                startUIUpgrade(firmwareFile, currentVersion);
                break;
            case UpgradeTypeProvider.JIELI_UI_UPGRADE:
                // 检查是否字库模式
                boolean fontUpdate = UpgradeFileProvider.getInstance().isFontUpdate();
                // In font mode the whole file goes through CRPFontHelper from offset 0, and the TP
                // path below is skipped.
                if (fontUpdate) {
                    startFontUpgrade(firmwareFile);
                    break;
                }

                Logger.d("JIELI_UI_UPGRADE");
                // No break follows: the case falls into TP_UPGRADE, and startTpUpgrade reads back
                // this start of 0 and the full file length from the provider.
                UpgradeFileProvider.getInstance().setStartPosition(0);
                UpgradeFileProvider.getInstance().setLength((int) firmwareFile.length());
                // 整个文件按TP方式传输
            case UpgradeTypeProvider.TP_UPGRADE:
            case UpgradeTypeProvider.GOODIX_UI_UPGRADE:
                startTpUpgrade(firmwareFile, currentVersion);
                break;
            case UpgradeTypeProvider.MULTI_WTACH_FACE:
                startMultiWatchFace(firmwareFile, currentVersion);
                break;
            case UpgradeTypeProvider.BK_UPGRADE:
                querySupportBkUpgrade();
                break;
        }
    }

    /**
     * The reply arrives through BkChangeListener.onSupoortOta, which calls startBkUpgrade.
     */
    private void querySupportBkUpgrade() {
        bkHelper.setListener(bkChangeListener);
        bkHelper.querySupportBkOta();
    }
    /**
     * When supported, the file path is read again from the provider rather than passed in, since
     * only a boolean comes back through the listener.
     */
    private void startBkUpgrade(boolean support) {
        if (support) {
            String firmwarePath = UpgradeFileProvider.getInstance().getUpgradeFilePath();
            File firmwareFile = new File(firmwarePath);
            bkHelper.start(firmwareFile);
        } else{
            // The toast and the navigation need the main thread, and this method runs on whatever
            // thread the listener uses, so both are posted there.
            Observable.just(1).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            Toast.makeText(getContext(), "不支持BK升级", Toast.LENGTH_LONG).show();
                            startMainFragment();
                        }
                    });
        }
    }

    /**
     * Unzips the package and keeps each plain file whose name contains ".bin" and whose remaining
     * text parses as a non-negative hex number. For example, "A0000.bin" becomes "A0000", which is
     * 655360 and is kept, while "face.bin" becomes "face", throws NumberFormatException, stays -1
     * and is skipped.
     */
    private void startMultiWatchFace(File firmwareFile, String currentVersion) {
        Logger.d("startMultiWatchFace");
        File destDir = null;
        try {
            destDir = ZipUtils.unZip(firmwareFile);
        } catch (Exception e) {
            e.printStackTrace();
            onFailure();
            return;
        }
        // listFiles returns null when the path is not a directory or cannot be read, so that case
        // fails before the loop.
        if (destDir == null || destDir.listFiles() == null) {
            Logger.e("file is null!");
            onFailure();
            return;
        }


        // listFiles gives no guaranteed order, so which of the two files is sent first follows the
        // order the filesystem returns.
        for (File file : destDir.listFiles()) {
            String name = file.getName();
            Logger.d("file name: " + name);

            if (!file.isDirectory()) {
                if (name.contains(".bin")) {
                    // replace removes every ".bin" occurrence, not only a trailing one, and
                    // sendMultiWatchFace repeats the same strip, so both see the same hex text.
                    String deviceStartAddressStr = name.replace(".bin", "");
                    Logger.d("replace name: " + deviceStartAddressStr);

                    int deviceStartAddress = -1;
                    try {
                        deviceStartAddress = Integer.parseInt(deviceStartAddressStr, 16);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    if (deviceStartAddress >= 0) {
                        multiFileList.add(file);
                    }
                }
            }
        }

        // The job needs exactly two valid files; one, three or none all fail without any transfer.
        if (multiFileList.size() != 2) {
            Logger.e("multiFileList is null!");
            onFailure();
            return;
        }

        sendMultiWatchFace(currentVersion);
    }

    /**
     * Removes the head of the list so each call sends the next file. The name was already checked
     * by startMultiWatchFace, so the parse here matches it. For example, "A0000.bin" on REALTEK
     * gives 0xA0000 + 0x800000 = 0x8A0000 as the device start index.
     */
    private void sendMultiWatchFace(String currentVersion) {
        File firmwareFile = multiFileList.remove(0);
        String deviceStartAddressStr = firmwareFile.getName().replace(".bin", "");
        int deviceStartAddress = Integer.parseInt(deviceStartAddressStr, 16);
        UpgradeTypeProvider.McuType mcuType = UpgradeTypeProvider.getInstance().getMcuType();
        if (mcuType == UpgradeTypeProvider.McuType.GOODIX) {
            deviceStartAddress = deviceStartAddress + GOODIX_BASE_ADDRESS;
        } else if (mcuType == UpgradeTypeProvider.McuType.REALTEK) {
            deviceStartAddress = deviceStartAddress + REALTEX_BASE_ADDRESS;
        } else if (mcuType == UpgradeTypeProvider.McuType.REALTEK_8763) {
            deviceStartAddress = deviceStartAddress + REALTEX_8763_BASE_ADDRESS;
        }
        Logger.d("sendMultiWatchFace index: " + deviceStartAddress);

        CRPTpInfo crpTpInfo = new CRPTpInfo();
        crpTpInfo.setFile(firmwareFile);
        crpTpInfo.setDeviceStartIndex(deviceStartAddress);
        crpTpInfo.setFirmwareVersion(currentVersion);
        // Each file is sent whole, from offset 0 through its full length.
        crpTpInfo.setLength((int) firmwareFile.length());
        crpTpInfo.setStartIndex(0);
        new CRPTpHelper().start(crpTpInfo, uiTransListener, 600);
    }

    /**
     * NORDIC and GOODIX use the connection's own firmware upgrade and differ only in the log flag;
     * REALTEK, REALTEK_8763, SIFLI, SIFLI_NO_UI, JIELI, HISILICON and HISILICON_AUIDO each start
     * their own controller or initiator; any other MCU type starts nothing.
     */
    private void startUpgrade(File firmwareFile, String currentVersion) {
        Logger.d("startUpgrade");
        UpgradeTypeProvider.McuType mcuType = UpgradeTypeProvider.getInstance().getMcuType();
        boolean logOutput = false;
        switch (mcuType) {
            case NORDIC:
                bleConnection.startFirmwareUpgrade(logOutput, firmwareFile, currentVersion, upgradeListener);
                break;
            case GOODIX:
                logOutput = true;
                bleConnection.startFirmwareUpgrade(logOutput, firmwareFile, currentVersion, upgradeListener);
                break;
            case REALTEK:
            case REALTEK_8763:
                startRtkUpgrade(firmwareFile);
                break;
            case SIFLI:
                startSifliUpgrade(true, firmwareFile);
                break;
            case SIFLI_NO_UI:
                startSifliUpgrade(false, firmwareFile);
                break;
            case JIELI:
                startJieliUpgrade(firmwareFile);
                break;
            case HISILICON:
                startHisiliconUpgrade(firmwareFile);
                break;
            case HISILICON_AUIDO:
                startHisiliconAudioUpgrade(firmwareFile);
                break;
            default:
                break;
        }
    }

    /**
     * The initiator is a shared instance, so the listener set here replaces any earlier one; it
     * reports through fileTransListener.
     */
    private void startHisiliconAudioUpgrade(File firmwareFile) {
        Logger.d("startHisiliconAudioUpgrade");
        AudioHisiliconTransInitiator audioFileTransInitiator = AudioHisiliconTransInitiator.getInstance();
        audioFileTransInitiator.setTransListener(fileTransListener);
        audioFileTransInitiator.start(firmwareFile);
    }

    /**
     * Progress, completion and errors come back through the shared upgradeListener, as with every
     * controller started in this fragment.
     */
    private void startHisiliconUpgrade(File firmwareFile) {
        Logger.d("startHisiliconUpgrade");
        HisiliconDfuController hisiliconDfuController = new HisiliconDfuController();
        hisiliconDfuController.setUpgradeListener(upgradeListener);
        hisiliconDfuController.start(firmwareFile);
    }

    private void startJieliUpgrade(File firmwareFile) {
        Logger.d("startJieliUpgrade");
        JieliDfuController jieliDfuController = new JieliDfuController();
        jieliDfuController.setUpgradeListener(upgradeListener);

        jieliDfuController.start(firmwareFile);
    }

    private void queryUIVersionCode(final File firmwareFile) {
        bleConnection.queryUIVersionCode(new CRPDeviceUIVersionCodeCallback() {
            @Override
            public void onUIVersionCode(String uiVersionCode) {
                Logger.d("onUIVersionCode: " + uiVersionCode);
                boolean uiUpdate = true;
                if (!TextUtils.isEmpty(uiVersionCode) && uiVersionCode.contains(FIRMWARE_FILE_NAME_FILTER)) {
                    String[] split = uiVersionCode.split(FIRMWARE_FILE_NAME_FILTER);
                    int uiVersionCodeIndex = 2;
                    if (uiVersionCodeIndex < split.length) {
                        String originUiVersion = split[split.length - uiVersionCodeIndex];
                        uiUpdate = !TextUtils.equals(uiVersionCode, originUiVersion);
                    } else {
                        uiUpdate = false;
                    }
                }
                startSifliUpgrade(uiUpdate, firmwareFile);
            }
        });
    }

    /**
     * Clears reconnect before starting, so a disconnect reported later on bleConnection does not
     * close it and schedule connectBand while the controller works from the MAC address alone.
     */
    private void startSifliUpgrade(boolean uiUpdate, File firmwareFile) {
        Logger.d("startSifliUpgrade uiUpdate: " + uiUpdate);
        reconnect = false;

        SifliDfuController sifliDfuController = new SifliDfuController();
        sifliDfuController.setUpgradeListener(upgradeListener);
        // bleDevice must already be set; both onLazyInitView and connectBand set it before any
        // path reaches here.
        sifliDfuController.start(bleDevice.getMacAddress(), firmwareFile, uiUpdate);
    }

    /**
     * Sets rtkUpgrade so abortRtkUpgrade acts on this controller, and clears reconnect for the
     * same reason as startSifliUpgrade.
     */
    private void startRtkUpgrade(File firmwareFile) {
        Logger.d("startRtkUpgrade");

        rtkUpgrade = true;
        reconnect = false;

        rtkDfuController = new RtkDfuController();
        rtkDfuController.setUpgradeListener(upgradeListener);

        String macAddress = bleDevice.getMacAddress();
        rtkDfuController.start(macAddress, firmwareFile);
    }

    /**
     * A UI start position of 0 sends the file through startSifliUpgrade with UI update on; any
     * other value becomes the start pointer for CRPUiHelper, which reports through
     * uiTransListener.
     */
    private void startUIUpgrade(File firmwareFile, String currentVersion) {
        Logger.d("startUIUpgrade");
        int startPointer = UpgradeTypeProvider.getInstance().getUiStartPosition();
        if (startPointer == 0) {
            startSifliUpgrade(true, firmwareFile);
        } else {
            CRPUiHelper crpUiHelper = new CRPUiHelper();
            crpUiHelper.start(firmwareFile, startPointer, currentVersion, uiTransListener);
        }
    }

    /**
     * Sends the byte window that the provider describes (start offset and length) to the given
     * band offset. For JIELI_UI_UPGRADE, handleUpgrade has just set that window to the whole file.
     */
    private void startTpUpgrade(File firmwareFile, String currentVersion) {
        UpgradeFileProvider upgradeFileProvider = UpgradeFileProvider.getInstance();
        int startIndex = upgradeFileProvider.getStartPosition();
        int length = upgradeFileProvider.getLength();
        int deviceStartIndex = upgradeFileProvider.getBandStartPosition();

        Logger.d("startIndex: " + startIndex);
        Logger.d("length: " + length);
        Logger.d("deviceStartIndex: " + deviceStartIndex);

        CRPTpInfo crpTpInfo = new CRPTpInfo();
        crpTpInfo.setFile(firmwareFile);
        crpTpInfo.setDeviceStartIndex(deviceStartIndex);
        crpTpInfo.setFirmwareVersion(currentVersion);
        crpTpInfo.setLength(length);
        crpTpInfo.setStartIndex(startIndex);

        CRPTpHelper crpTpHelper = new CRPTpHelper();
        crpTpHelper.start(crpTpInfo, uiTransListener, 600);
    }

    /**
     * Sends the file from offset 0 and reports through uiTransListener, so onComplete treats it
     * like any other transfer.
     */
    private void startFontUpgrade(File firmwareFile) {
        Logger.d("startFontUpgrade");
        new CRPFontHelper().start(firmwareFile, 0, uiTransListener);
    }

    /**
     * Listeners call this from their own threads; the value is posted to the main thread and
     * dropped once the view is gone, because getView returns null after onDestroyView.
     */
    public void onProgressChanged(int progress) {
        Observable.just(progress).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer progress) throws Exception {
                        if (getView() == null) {
                            return;
                        }
                        updateUpgradeProgress(progress);
                    }
                });
    }

    /**
     * Shared completion path for every upgrade type. For MULTI_WTACH_FACE it runs twice: after the
     * first file the list is not empty, so it schedules the second send and returns without
     * marking success; after the second it restarts the band and continues below.
     */
    public void onComplete() {
        int upgradeType = UpgradeTypeProvider.getInstance().getUpgradeType();
        if (upgradeType == UpgradeTypeProvider.MULTI_WTACH_FACE) {

            if (!multiFileList.isEmpty()) {
                // This timer is not observed on the main thread, so sendMultiWatchFace runs on the
                // scheduler Observable.timer uses by default.
                timers.add(Observable.timer(3, TimeUnit.SECONDS).subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        sendMultiWatchFace(currentVersion);
                    }
                }));
                return;
            }

            bleConnection.restart();
        }

        // Clearing reconnect and startUpgrade keeps the disconnect caused by the restart below
        // from starting a new connection or upgrade.
        reconnect = false;
        setStartUpgrade(false);

        if (upgradeType == UpgradeTypeProvider.TP_UPGRADE) {
            Logger.d("restart");
            bleConnection.restart();
        }

        Observable.just(1).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (getView() == null) {
                            return;
                        }
                        // The flag is set only while the view exists, and it then stops
                        // queryBandUpgrade for the rest of this fragment's life.
                        upgradeSuccess = true;

                        btnComplete.setVisibility(View.VISIBLE);
                        tvUpgradeMessage.setText("升级成功");
                    }
                });

        // Called on every completion; it acts only after startRtkUpgrade has run.
        abortRtkUpgrade();
    }

    /**
     * Acts only after startRtkUpgrade has set both the flag and the controller, so it is safe to
     * call from onDestroyView on every other path.
     */
    private void abortRtkUpgrade() {
        if (rtkUpgrade && null != rtkDfuController) {
            rtkDfuController.abort();
        }
    }

    /**
     * Posts to the main thread, then shows the failure, pops this fragment and opens MainFragment;
     * nothing happens if the view is already gone.
     */
    public void onFailure() {
        Observable.just(1).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (getView() == null) {
                            return;
                        }
                        Toast.makeText(getContext(), "升级失败", Toast.LENGTH_LONG).show();
                        tvUpgradeMessage.setText("升级失败");
                        startMainFragment();
                    }
                });
    }

    private void updateUpgradeProgress(int progress) {
        pbUpgradeProgress.setProgress(progress);
    }

    @OnClick(R.id.imv_back)
    public void onViewClicked() {
        pop();
    }

    /**
     * Pops this fragment first, then starts MainFragment, so the upgrade screen does not stay on
     * the back stack.
     */
    private void startMainFragment() {
        pop();
        start(MainFragment.newInsatnce());
    }

    /**
     * Does nothing until a device has been looked up; otherwise it clears reconnect before closing
     * so the close does not trigger reconnect.
     */
    private void disconnect() {
        if (bleDevice == null) {
            return;
        }

        reconnect = false;
        closeGatt();
    }

    /**
     * bleConnection stays null on the SIFLI_FIX path because connectBand never runs there, hence
     * the check.
     */
    private void closeGatt() {
        if (bleConnection != null) {
            Logger.d("closeGatt");
            bleConnection.close();
        }
    }

    public boolean isStartUpgrade() {
        return startUpgrade;
    }

    public void setStartUpgrade(boolean startUpgrade) {
        Logger.d("setStartUpgrade: " + startUpgrade);
        this.startUpgrade = startUpgrade;
    }

    /**
     * Returning true consumes every system back press; only the on-screen back view, through
     * onViewClicked, pops this fragment.
     */
    @Override
    public boolean onBackPressedSupport() {
        return true;
    }


    /**
     * Connected states lead to queryBandUpgrade and disconnected states to reconnect; every other
     * state is ignored.
     */
    private static class BleConnectionStateListener implements CRPBleConnectionStateListener {
        private WeakReference<UpgradeFragment> weakReference;

        public BleConnectionStateListener(UpgradeFragment upgradeFragment) {
            this.weakReference = new WeakReference<>(upgradeFragment);
        }

        @Override
        public void onConnectionStateChange(int newState) {
            Logger.d("onConnectionStateChange: " + newState);

            UpgradeFragment upgradeFragment = weakReference.get();
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED: {
                    upgradeFragment.queryBandUpgrade();
                    break;
                }
                case BluetoothProfile.STATE_DISCONNECTED:
                    upgradeFragment.reconnect();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shared by the connection's own upgrade and every DFU controller; only progress, completion
     * and errors are forwarded, and events are dropped once the fragment has been collected.
     */
    private static class FirmwareUpgradeListener implements CRPBleFirmwareUpgradeListener {
        private WeakReference<UpgradeFragment> weakReference;

        public FirmwareUpgradeListener(UpgradeFragment upgradeFragment) {
            this.weakReference = new WeakReference<>(upgradeFragment);
        }

        @Override
        public void onFirmwareDownloadStarting() {

        }

        @Override
        public void onUpgradeProgressStarting(boolean isTotalTimeMode) {

        }

        @Override
        public void onUpgradeProgressChanged(int progress, float speed) {
            UpgradeFragment upgradeFragment = weakReference.get();
            if (upgradeFragment != null) {
                upgradeFragment.onProgressChanged(progress);
            }
        }

        @Override
        public void onUpgradeCompleted() {
            UpgradeFragment upgradeFragment = weakReference.get();
            if (upgradeFragment != null) {
                upgradeFragment.onComplete();
            }
        }

        @Override
        public void onUpgradeAborted() {

        }

        @Override
        public void onError(int statusCode, String message) {
            UpgradeFragment upgradeFragment = weakReference.get();
            if (upgradeFragment != null) {
                upgradeFragment.onFailure();
            }
        }

        @Override
        public void onFirmwareDownloadComplete() {

        }
    }

    /**
     * The support answer leads to startBkUpgrade, and the transfer events go to the same progress,
     * completion and failure handlers as the other listeners.
     */
    private static class BkChangeListener implements CRPBkChangeListener {
        private WeakReference<UpgradeFragment> weakReference;

        public BkChangeListener(UpgradeFragment upgradeFragment) {
            this.weakReference = new WeakReference<>(upgradeFragment);
        }

        @Override
        public void onSupoortOta(boolean support) {
            weakReference.get().startBkUpgrade(support);
        }

        @Override
        public void onTransProgressStarting() {

        }

        @Override
        public void onTransProgressChanged(int progress) {
            weakReference.get().onProgressChanged(progress);
        }

        @Override
        public void onTransCompleted() {
            weakReference.get().onComplete();
        }

        @Override
        public void onError(int errorCode) {
            Logger.d("onError: " + errorCode);
            weakReference.get().onFailure();
        }
    }

    /**
     * Shared by the UI, TP, font and multi-watch-face transfers, so onComplete decides the
     * follow-up from the current upgrade type rather than from this listener.
     */
    private static class UITransListener implements CRPTransListener {
        private WeakReference<UpgradeFragment> weakReference;

        public UITransListener(UpgradeFragment upgradeFragment) {
            this.weakReference = new WeakReference<>(upgradeFragment);
        }

        @Override
        public void onTransProgressStarting() {

        }

        @Override
        public void onTransProgressChanged(int progress) {
            weakReference.get().onProgressChanged(progress);
        }

        @Override
        public void onTransCompleted() {
            weakReference.get().onComplete();
        }

        @Override
        public void onError(int errorCode) {
            Logger.d("onError: " + errorCode);

            UpgradeFragment upgradeFragment = weakReference.get();
            if (upgradeFragment != null) {
                upgradeFragment.onFailure();
            }
        }
    }

    /**
     * Used for the HISILICON_AUIDO transfer; each event is forwarded only while the fragment is
     * still reachable.
     */
    private static class FileTransListener implements CRPFileTransListener {
        private WeakReference<UpgradeFragment> weakReference;

        public FileTransListener(UpgradeFragment upgradeFragment) {
            this.weakReference = new WeakReference<>(upgradeFragment);
        }

        @Override
        public void onTransProgressChanged(int progress) {
            UpgradeFragment upgradeFragment = weakReference.get();
            if (upgradeFragment != null) {
                upgradeFragment.onProgressChanged(progress);
            }
        }

        @Override
        public void onTransProgressStarting() {

        }

        @Override
        public void onTransCompleted() {
            UpgradeFragment upgradeFragment = weakReference.get();
            if (upgradeFragment != null) {
                upgradeFragment.onComplete();
            }
        }

        @Override
        public void onError(int errorCode) {
            UpgradeFragment upgradeFragment = weakReference.get();
            if (upgradeFragment != null) {
                upgradeFragment.onFailure();
            }
        }
    }
}
