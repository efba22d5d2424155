/*
 * Checks the launch screen and the field layout of each upgrade type through AppDriver. The first
 * test prints the version label and the button labels for the README's start command. The second
 * test walks a table of the seven buttons. It expects each button to store its type number and to
 * show or hide the authorization screen's optional views, then goes back.
 */
package com.caltenex.tool;

import static com.caltenex.tool.AppDriver.back;
import static com.caltenex.tool.AppDriver.click;
import static com.caltenex.tool.AppDriver.top;
import static com.caltenex.tool.AppDriver.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.caltenex.tool.provider.UpgradeFileProvider;
import com.caltenex.tool.provider.UpgradeTypeProvider;
import com.caltenex.tool.ui.AuthorizationCodeFragment;
import com.caltenex.tool.ui.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (the README's start command prints what the main screen shows) and picking an upgrade type.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsVersionAndSevenButtons() throws Exception {
        Activity activity = AppDriver.launch();
        assertTrue(top(activity) instanceof MainFragment);
        TextView version = (TextView) view(activity, R.id.tv_app_version);
        System.out.println("Main screen: " + version.getText());
        // MainFragment puts "版本: " in front of the version name, so a versionName of 1.0 gives
        // this text.
        assertEquals("版本: 1.0", version.getText().toString());
        ViewGroup screen = (ViewGroup) top(activity).getView();
        int buttons = 0;
        // Only Button children directly under the fragment's root view are counted.
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (screen.getChildAt(i) instanceof Button) {
                buttons++;
                System.out.println("  [" + ((Button) screen.getChildAt(i)).getText() + "]");
            }
        }
        assertEquals(7, buttons);
    }

    @Test
    public void eachButtonSetsItsTypeAndShowsItsFields() throws Exception {
        int[][] cases = {
                // button, type, mcu group, ui spinner, jieli spinner, positions, local file button
                {R.id.btn_firmware_upgrade, 1, 1, 0, 0, 0, 1},
                {R.id.btn_ui_upgrade, 2, 0, 1, 0, 0, 1},
                {R.id.btn_tp_upgrade, 3, 0, 0, 0, 1, 1},
                {R.id.btn_gr_ui_upgrade, 4, 0, 0, 0, 1, 1},
                {R.id.btn_multi_watchface, 5, 1, 0, 0, 0, 1},
                {R.id.btn_bk_upgrade, 6, 0, 0, 0, 0, 1},
                {R.id.btn_jieli_ui_upgrade, 7, 0, 0, 1, 0, 0},
        };
        Activity activity = AppDriver.launch();
        for (int[] c : cases) {
            click(activity, c[0]);
            assertTrue(top(activity) instanceof AuthorizationCodeFragment);
            assertEquals(c[1], UpgradeTypeProvider.getInstance().getUpgradeType());
            int[] ids = {R.id.mcu_group, R.id.spinner, R.id.spinner_ui_type, R.id.ll_start_position,
                    R.id.ll_length, R.id.ll_band_start_position, R.id.btn_local_file};
            // c[5] stands for three views at once: start position, length and band start position.
            // Only the TP and Goodix UI types show them. Only the Jieli UI type shows its spinner
            // and hides the local file button.
            int[] shown = {c[2], c[3], c[4], c[5], c[5], c[5], c[6]};
            for (int i = 0; i < ids.length; i++) {
                assertEquals("type " + c[1] + " view " + i, shown[i] == 1,
                        view(activity, ids[i]).getVisibility() == View.VISIBLE);
            }
            // Where the position fields show, the band start field is prefilled with the
            // provider's value in lowercase hex without a prefix.
            if (c[5] == 1) {
                assertEquals(Integer.toHexString(UpgradeFileProvider.getInstance().getBandStartPosition()),
                        ((TextView) view(activity, R.id.et_band_start_position)).getText().toString());
            }
            // Going back after each case returns to the main screen for the next button, which the
            // check after the loop confirms.
            back(activity);
        }
        assertTrue(top(activity) instanceof MainFragment);
    }
}
