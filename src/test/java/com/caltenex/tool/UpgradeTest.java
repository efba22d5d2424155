/*
 * Runs whole upgrades against three simulated bands, configured through the ble.bands property,
 * and the local upgrade server. Each test queries a code, fills the range fields, scans with a
 * name filter and taps a band. It then checks the upgrade screen's result, or the toast and main
 * screen on failure, or the messages the band logged under SimulatedBand.TAG. Two tests swap
 * RxJava's computation scheduler or error handler to prove that nothing keeps running or reporting
 * once the upgrade screen is left.
 */
package com.caltenex.tool;

import static com.caltenex.tool.AppDriver.back;
import static com.caltenex.tool.AppDriver.click;
import static com.caltenex.tool.AppDriver.leaveNow;
import static com.caltenex.tool.AppDriver.query;
import static com.caltenex.tool.AppDriver.text;
import static com.caltenex.tool.AppDriver.top;
import static com.caltenex.tool.AppDriver.type;
import static com.caltenex.tool.AppDriver.view;
import static com.caltenex.tool.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import com.caltenex.ble.SimulatedBand;
import com.caltenex.ble.conn.CRPBleConnection;
import com.caltenex.tool.ui.BandScanFragment;
import com.caltenex.tool.ui.MainFragment;
import com.caltenex.tool.ui.UpgradeFragment;
import com.sun.net.httpserver.HttpServer;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The band scan and the upgrade run on the simulated band.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private HttpServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Three bands, each given as name, MAC and version, with semicolons between bands; the
        // property is set before any scan.
        System.setProperty("ble.bands",
                "Band A,C0:00:00:00:00:01,1.2.0;Watch B,C0:00:00:00:00:02,2.0.1;Band C,C0:00:00:00:00:03,1.0.0");
        server = AppDriver.startServer();
        activity = AppDriver.launch();
    }

    @After
    public void tearDown() {
        server.stop(0);
        RxJavaPlugins.reset();
    }

    /**
     * Upgrades with the band name typed, then taps the band at that position of the scan's list.
     */
    private ListView scanAndPick(String bandName, int position) throws InterruptedException {
        type(activity, R.id.et_band_name, bandName);
        ListView bands = tapBand(position);
        // Idling afterwards lets the new upgrade screen start talking to the band.
        AppDriver.idle();
        return bands;
    }

    /**
     * Upgrades, taps the band at that position of the scan's list and opens the upgrade screen at
     * once, before it has talked to the band.
     */
    private ListView tapBand(int position) throws InterruptedException {
        click(activity, R.id.btn_upgrade);
        waitFor("the band scan", () -> top(activity) instanceof BandScanFragment);
        ListView bands = (ListView) view(activity, R.id.lv_band);
        bands.performItemClick(null, position, 0);
        // Running the pending transactions makes UpgradeFragment the top fragment without idling
        // the looper, so the upgrade has not yet begun.
        activity.getFragmentManager().executePendingTransactions();
        return bands;
    }

    private void waitForSuccess() throws InterruptedException {
        waitFor("升级成功", () -> "升级成功".equals(text(activity, R.id.tv_upgrade_message)));
        assertEquals(View.VISIBLE, view(activity, R.id.btn_complete).getVisibility());
        // Success also requires the complete button to be visible and the progress bar to be full.
        assertEquals(100, ((ProgressBar) view(activity, R.id.pb_upgrade_progress)).getProgress());
    }

    private static List<String> received() {
        // The text of each message the simulated band logged.
        return ShadowLog.getLogsForTag(SimulatedBand.TAG).stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void tpUpgradeSendsTheSavedRangeToTheScannedBand() throws Exception {
        query(activity, R.id.btn_tp_upgrade, "FW2026");
        type(activity, R.id.et_start_position, "10");
        type(activity, R.id.et_length, "200");
        type(activity, R.id.et_band_start_position, "8a0000");
        // The range fields are hex: 10 is 16, 200 is 512 and 8a0000 is 0x8A0000, which the band's
        // log line echoes. Filtering on "Band" leaves Band A and Band C, so position 1 is Band C.
        ListView bands = scanAndPick("Band", 1);
        assertEquals(2, bands.getCount());
        assertEquals("Band C\nC0:00:00:00:00:03", bands.getItemAtPosition(1));
        // The tapped band's MAC reaches UpgradeFragment as its band_address argument.
        assertEquals("C0:00:00:00:00:03", top(activity).getArguments().getString("band_address"));
        waitForSuccess();
        assertTrue(received().contains("tp received: address 0x8A0000, length 512, from tp.bin at 16"));
    }

    @Test
    public void multiWatchFaceNeedsAnMcuAndSendsBothFiles() throws Exception {
        query(activity, R.id.btn_multi_watchface, "MW2026");
        click(activity, R.id.btn_upgrade);
        // Without an MCU type chosen, upgrade is refused with a toast.
        waitFor("the toast", () -> "请选择对应的MCU类型".equals(ShadowToast.getTextOfLatestToast()));

        ((RadioButton) view(activity, R.id.radio_goodix)).setChecked(true);
        scanAndPick("", 0);
        waitForSuccess();
        // Both watch face files reach the band, each at its own address.
        assertTrue(received().contains("tp received: address 0x1000000, length 1200, from 0.bin at 0"));
        assertTrue(received().contains("tp received: address 0x1012000, length 800, from 12000.bin at 0"));
    }

    @Test
    public void realtekFirmwareGoesThroughItsDfuController() throws Exception {
        query(activity, R.id.btn_firmware_upgrade, "FW2026");
        ((RadioButton) view(activity, R.id.radio_realtek)).setChecked(true);
        // The filter "Watch" leaves only Watch B, whose MAC appears in the Realtek controller's
        // log line.
        scanAndPick("Watch", 0);
        waitForSuccess();
        assertTrue(received().contains(
                "realtek dfu C0:00:00:00:00:02 received: address 0x0, length 6000, from firmware.bin at 0"));
    }

    @Test
    public void rangePastTheFileFailsBackToTheMainScreen() throws Exception {
        query(activity, R.id.btn_tp_upgrade, "FW2026");
        // 2000 in hex is 8192 bytes, past the end of the TP file. The empty filter lists all three
        // bands.
        type(activity, R.id.et_length, "2000");
        assertEquals(3, scanAndPick("", 0).getCount());
        waitFor("the main screen", () -> top(activity) instanceof MainFragment);
        assertEquals("升级失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unsupportedBkGoesBackToTheMainScreen() throws Exception {
        query(activity, R.id.btn_bk_upgrade, "UI2026");
        scanAndPick("", 0);
        waitFor("the main screen", () -> top(activity) instanceof MainFragment);
        assertEquals("不支持BK升级", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noTimerRunsAfterLeaving() throws Exception {
        TestScheduler timers = new TestScheduler();
        // A TestScheduler used as the computation scheduler holds every timer until advanceTimeBy.
        // A timer left running after leaving would therefore fire only at the advances below.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> timers);

        // the band drops the link as soon as it connects: the reconnect waits three seconds
        query(activity, R.id.btn_tp_upgrade, "FW2026");
        type(activity, R.id.et_start_position, "0");
        type(activity, R.id.et_length, "200");
        tapBand(0);
        UpgradeFragment upgrade = (UpgradeFragment) top(activity);
        CRPBleConnection connection = ReflectionHelpers.getField(upgrade, "bleConnection");
        connection.restart();
        waitForSuccess();
        leaveNow(activity);
        timers.advanceTimeBy(3, TimeUnit.SECONDS);
        AppDriver.idle();
        // Finding the same connection object after the three seconds shows that no reconnect
        // replaced it once the screen was gone.
        assertSame(connection, ReflectionHelpers.getField(upgrade, "bleConnection"));
        // Two backs leave the scan and code screens for the main one. Clearing the log makes
        // received count from zero for the second part.
        back(activity);
        back(activity);
        ShadowLog.clear();

        // the second watch face file waits three seconds after the first: leaving sends none
        query(activity, R.id.btn_multi_watchface, "MW2026");
        ((RadioButton) view(activity, R.id.radio_goodix)).setChecked(true);
        tapBand(0);
        upgrade = (UpgradeFragment) top(activity);
        waitFor("the first file", () -> received().size() == 1);
        leaveNow(activity);
        // The pause lets the band's own thread finish with the first file before the timers are
        // advanced.
        Thread.sleep(200);
        timers.advanceTimeBy(3, TimeUnit.SECONDS);
        // One entry still in the list means the second file was never taken for sending.
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(upgrade, "multiFileList")).size());
    }

    @Test
    public void reportsAfterLeavingAreDropped() throws Exception {
        List<Throwable> crashes = AppDriver.recordCrashes();
        query(activity, R.id.btn_tp_upgrade, "FW2026");
        type(activity, R.id.et_start_position, "0");
        for (String length : new String[] {"2000", "200"}) { // the band reports an error, then progress and success
            type(activity, R.id.et_length, length);
            tapBand(0);
            UpgradeFragment upgrade = (UpgradeFragment) top(activity);
            // the band runs on its own thread and may have finished already: wait for the start, not for startUpgrade
            for (int i = 0; i < 100 && ReflectionHelpers.getField(upgrade, "currentVersion") == null; i++) {
                // Main-looper tasks are run one at a time so that leaving happens right after the
                // start, not after every queued report.
                Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
            }
            assertNotNull(ReflectionHelpers.getField(upgrade, "currentVersion"));
            leaveNow(activity);
            waitFor("the band's answer", () -> ShadowLog.getLogsForTag(SimulatedBand.TAG).size() > 0);
            // The pause lets the band thread post its reports; idling then delivers them after the
            // upgrade screen is gone.
            Thread.sleep(200);
            AppDriver.idle();
            // Leaving returns to the scan screen, and back then goes to the code screen for the
            // next length.
            assertTrue(top(activity) instanceof BandScanFragment);
            back(activity);
            ShadowLog.clear();
        }
        // No late report from either run may reach RxJava's error handler.
        assertEquals(Collections.emptyList(), crashes);
    }
}
