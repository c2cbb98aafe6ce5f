package com.galvano.platform.account.ui.common;

/**
 * An activity that hosts BaseFragments: they tell it when they start and finish, and ask it to
 * move to another fragment.
 */
public interface FragmentAware {
    /**
     * Called from BaseFragment.onStart, each time the fragment starts, not only the first time.
     */
    public void fragmentOnStart(BaseFragment fragment);

    /**
     * Called by BaseFragment.finish; the activity decides how the fragment is closed.
     */
    public void fragmentFinish(BaseFragment fragment);

    public void fragmentPushBack();

    public void fragmentSwitch(BaseFragment currentFragment, BaseFragment newFragment);

    public void fragmentSwitch(BaseFragment currentFragment, BaseFragment newFragment, boolean backStep);

    public void fragmentDataMove(BaseFragment currentFragment, BaseFragment newFragment, String data);

    public void fragmentDataMove(BaseFragment currentFragment, BaseFragment newFragment, String data,
            boolean backStep);
}
