package com.galvano.platform.account.ui.common;

/**
 * The fragment transactions of an activity that hosts BaseFragments.
 */
public interface BaseFragmentSupport {
    /**
     * Takes no backStep flag; whether Back undoes it is left to the implementation.
     */
    public void showFragment(BaseFragment fragment);

    public void switchFragments(BaseFragment currentFragment, BaseFragment newFragment);

    public void removeFragment(BaseFragment fragment);

    public void popFragment();
}
