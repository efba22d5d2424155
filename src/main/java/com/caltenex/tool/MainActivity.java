/*
 * Hosts the fragment stack on the content view and puts MainFragment at its root on a fresh start.
 */
package com.caltenex.tool;

import android.os.Bundle;

import com.caltenex.tool.ui.MainFragment;

import me.yokeyword.fragmentation.SupportActivity;

public class MainActivity extends SupportActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the saved fragments come back by themselves, and loading here again
        // would stack a second root.
        if (savedInstanceState == null) {
            loadRootFragment(android.R.id.content, MainFragment.newInsatnce());
        }
    }
}
