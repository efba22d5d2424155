/*
 * Drives the authorization-code screen through AppDriver against the local upgrade server. The
 * tests cover querying records by code, the input checks on the screen's buttons, local file
 * choice, and the Jieli UI file choice. They also check that results arriving after the screen is
 * left, or after the server is gone, end in a hint or toast rather than a crash. Each test gets a
 * fresh server and launch, and the static RxJava hooks that some tests install are reset
 * afterwards.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;

import com.caltenex.tool.provider.UpgradeFileProvider;
import com.caltenex.tool.ui.AuthorizationCodeFragment;
import com.caltenex.tool.ui.BandScanFragment;
import com.caltenex.tool.ui.MainFragment;
import com.sun.net.httpserver.HttpServer;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Query by code, local file, the upgrade button and the download.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationCodeTest {
    private HttpServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The server is started before launch because startServer sets the base URL property,
        // which RetrofitClient reads on each query.
        server = AppDriver.startServer();
        activity = AppDriver.launch();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Undoes the error handler and scheduler hooks set by some tests; they are static and
        // would otherwise carry into the next test.
        RxJavaPlugins.reset();
    }

    @Test
    public void queryShowsTheRecordOrTheServersMessage() throws Exception {
        query(activity, R.id.btn_firmware_upgrade, "FW2026");
        assertEquals("MOY-V1.2.0", text(activity, R.id.tv_version));
        assertEquals("2026-11-30", text(activity, R.id.tv_update_date));
        back(activity);

        // a found code is filled in next time; UI types ask the ui/ records, which lack it
        click(activity, R.id.btn_ui_upgrade);
        // The field already holds FW2026 from the previous successful query, so only the query
        // button is clicked here.
        assertEquals("FW2026", text(activity, R.id.et_authorization_code));
        click(activity, R.id.btn_query);
        waitFor("the hint", () -> !text(activity, R.id.tv_hint).isEmpty());
        assertEquals("授权码不存在", text(activity, R.id.tv_hint));
        assertEquals(View.VISIBLE, view(activity, R.id.tv_hint).getVisibility());
        back(activity);

        query(activity, R.id.btn_jieli_ui_upgrade, "NOPE");
        assertEquals("授权码不存在", text(activity, R.id.tv_hint));
        back(activity);

        // no server: each kind of query shows the failure in the hint
        server.stop(0);
        query(activity, R.id.btn_jieli_ui_upgrade, "JL2026");
        // Only a non-empty hint is required here, not a particular message.
        assertFalse(text(activity, R.id.tv_hint).isEmpty());
        back(activity);
        query(activity, R.id.btn_tp_upgrade, "FW2026");
        assertFalse(text(activity, R.id.tv_hint).isEmpty());
    }

    @Test
    public void upgradeAndReadFileCheckTheirInput() throws Exception {
        click(activity, R.id.btn_tp_upgrade);
        click(activity, R.id.btn_upgrade);
        // Without a query no file path is known, so upgrade is refused with a toast. Read file
        // likewise needs a local file to have been chosen.
        assertEquals("升级文件路径为空", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.btn_read_file);
        assertEquals("请选择本地升级文件", ShadowToast.getTextOfLatestToast());
        back(activity);

        query(activity, R.id.btn_tp_upgrade, "FW2026");
        type(activity, R.id.et_length, "");
        click(activity, R.id.btn_upgrade);
        assertEquals("请输入起始地址、传输长度和手环起始地址！", ShadowToast.getTextOfLatestToast());
        // "2g0" is not valid hex, so it is rejected in the same way as an empty length.
        type(activity, R.id.et_length, "2g0");
        // Resetting the toasts makes the next assertion see a new toast rather than the one left
        // over from the empty length.
        ShadowToast.reset();
        click(activity, R.id.btn_upgrade);
        assertEquals("请输入起始地址、传输长度和手环起始地址！", ShadowToast.getTextOfLatestToast());
        // Both refusals keep the user on the authorization-code screen.
        assertTrue(top(activity) instanceof AuthorizationCodeFragment);
    }

    @Test
    public void chosenFileIsCopiedAndItsLengthShownInHex() throws Exception {
        click(activity, R.id.btn_tp_upgrade);
        click(activity, R.id.btn_local_file);
        // The button starts a chooser whose wrapped intent must be ACTION_GET_CONTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent request = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());

        Uri uri = Uri.parse("content://files/band.bin");
        // The content URI is backed by 300 zero bytes, so the length of the copy is known in
        // advance.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[300]));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        AppDriver.idle();
        // The copy lands in the cache directory, and its path replaces the text in the code field.
        assertTrue(text(activity, R.id.et_authorization_code).startsWith(activity.getCacheDir().getPath()));

        click(activity, R.id.btn_read_file);
        // The length field shows the file size in hex: 300 is 0x12c.
        assertEquals("12c", text(activity, R.id.et_length));
    }

    @Test
    public void jieliUiTypeChoosesTheFileAndBandStart() throws Exception {
        UpgradeFileProvider provider = UpgradeFileProvider.getInstance();
        query(activity, R.id.btn_jieli_ui_upgrade, "JL2026");
        assertEquals("JL-2.0", text(activity, R.id.tv_version));

        ((Spinner) view(activity, R.id.spinner_ui_type)).setSelection(1);
        // Spinner position 1 picks the DIY file with band start 0x200000. Position 4, below, picks
        // the font file with 0x300000 and the font flag set.
        click(activity, R.id.btn_upgrade);
        waitFor("the band scan", () -> top(activity) instanceof BandScanFragment);
        assertTrue(provider.getUpgradeFilePath().endsWith("jl_diy.bin"));
        assertEquals(0x200000, provider.getBandStartPosition());
        back(activity);

        ((Spinner) view(activity, R.id.spinner_ui_type)).setSelection(4);
        click(activity, R.id.btn_upgrade);
        waitFor("the band scan", () -> top(activity) instanceof BandScanFragment);
        assertTrue(provider.getUpgradeFilePath().endsWith("jl_font.bin"));
        assertTrue(provider.isFontUpdate());
        assertEquals(0x300000, provider.getBandStartPosition());
    }

    @Test
    public void leavingDuringAQueryOrDownloadDropsItsAnswer() throws Exception {
        // answered at once on the main thread, then handed to it for later
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        List<Throwable> crashes = AppDriver.recordCrashes();
        click(activity, R.id.btn_firmware_upgrade);
        type(activity, R.id.et_authorization_code, "FW2026");
        // The click is made without idling. With the trampoline the query has already answered,
        // and its result waits on the main looper until leaveNow runs it after the screen is gone.
        view(activity, R.id.btn_query).performClick();
        leaveNow(activity);

        query(activity, R.id.btn_firmware_upgrade, "FW2026");
        // The same holds for the download started by upgrade: its result is posted while leaveNow
        // removes the screen.
        view(activity, R.id.btn_upgrade).performClick();
        leaveNow(activity);
        assertTrue(top(activity) instanceof MainFragment);
        // Nothing delivered to a screen that is gone may reach RxJava's error handler.
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void failedDownloadToasts() throws Exception {
        query(activity, R.id.btn_firmware_upgrade, "FW2026");
        // Stopping the server after the query keeps the record shown but makes the file download
        // fail.
        server.stop(0);
        click(activity, R.id.btn_upgrade);
        waitFor("the toast", () -> "升级包下载失败".equals(ShadowToast.getTextOfLatestToast()));
        // A failed download only shows a toast, and the screen stays open for another try.
        assertTrue(top(activity) instanceof AuthorizationCodeFragment);
    }
}
