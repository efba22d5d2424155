/*
 * Stand-in for the Fragmentation library (me.yokeyword.fragmentation), which no registry here
 * serves: a small working replacement on the framework's fragments, with the members the app uses.
 */
package me.yokeyword.fragmentation;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

public class SupportFragment extends Fragment {

    private boolean lazyInitDone;
    private Bundle savedState;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        savedState = savedInstanceState;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            lazyInit();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && isResumed()) {
            lazyInit();
        }
    }

    private void lazyInit() {
        if (!lazyInitDone) {
            lazyInitDone = true;
            onLazyInitView(savedState);
        }
    }

    /**
     * 第一次显示时调用一次
     */
    public void onLazyInitView(Bundle savedInstanceState) {
    }

    /**
     * 返回 true 表示已处理返回键
     */
    public boolean onBackPressedSupport() {
        return false;
    }

    /**
     * 把 toFragment 加在当前最上层之上，隐藏当前最上层，可出栈返回
     */
    public void start(SupportFragment toFragment) {
        FragmentManager fragmentManager = getFragmentManager();
        int containerId = getId();
        fragmentManager.executePendingTransactions();
        // Adds and hides with no transition animation, whereas the Fragmentation library's start
        // plays an enter and exit animation by default.
        fragmentManager.beginTransaction()
                .hide(fragmentManager.findFragmentById(containerId))
                .add(containerId, toFragment)
                .addToBackStack(null)
                .commit();
    }

    public void pop() {
        getFragmentManager().popBackStack();
    }
}
