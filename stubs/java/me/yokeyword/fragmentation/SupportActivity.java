/*
 * Stand-in for the Fragmentation library (me.yokeyword.fragmentation), which no registry here
 * serves: a small working replacement on the framework's fragments, with the members the app uses.
 */
package me.yokeyword.fragmentation;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

/**
 * Unlike the library's SupportActivity, which extends AppCompatActivity.
 */
public class SupportActivity extends Activity {

    private int containerId;

    public void loadRootFragment(int containerId, SupportFragment toFragment) {
        this.containerId = containerId;
        getFragmentManager().beginTransaction().add(containerId, toFragment).commit();
    }

    /**
     * 返回键先交给最上层的 SupportFragment，未处理时出栈，栈空时结束
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment top = fragmentManager.findFragmentById(containerId);
        if (top instanceof SupportFragment && ((SupportFragment) top).onBackPressedSupport()) {
            return;
        }
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            finish();
        }
    }
}
