package com.galvano.platform.account.ui.common;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.account.core.JR;
import com.galvano.platform.account.internal.Logger;

/**
 * An activity of tabbed pages (galvano_main): a pager, a title bar with back and close buttons,
 * a content area over the pager for the screens moved to, and a layer area over both.
 */
public class BaseFragmentPagerActivity extends FragmentActivity {

    protected String TAG = getClass().getSimpleName() + ":";

    protected RelativeLayout backBtn;

    protected RelativeLayout closeBtn;

    protected TextView mainTitle;

    protected ViewPager mViewPager;

    protected FragmentManager pagerFragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android rejects window features requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(JR.layout("galvano_main"));
        mViewPager = (ViewPager) findViewById(JR.id("galvano_main_pager"));
        pagerFragmentManager = getSupportFragmentManager();
    }

    /**
     * Shows the fragment in the content area, over the pager.
     */
    protected void showFragment(BaseFragment fragment, boolean backStep) {
        FragmentTransaction transaction = pagerFragmentManager.beginTransaction();
        // Only with backStep does Back undo this replace; without it the replaced fragment can't
        // be brought back by Back.
        if (backStep) {
            transaction.addToBackStack(null);
        }
        // The tag is the type's name, so a fragment can be found by
        // findFragmentByTag(type.name()); replace removes whatever the content area held.
        transaction.replace(JR.id("galvano_main_content_ly"), fragment, fragment.getFragmentType().name());
        transaction.commit();
        Logger.d(TAG + "showFragment, fragment:%s", fragment.getFragmentType());
    }

    protected void removeFragment(BaseFragment fragment) {
        pagerFragmentManager.beginTransaction().remove(fragment).commit();
    }

    /**
     * Shows the fragment in the layer area, over everything.
     */
    protected void showLayerFragment(BaseFragment fragment) {
        // Added, not replaced, so layers stack over the current screen; they aren't on the back
        // stack and leave only through removeLayerFragment.
        pagerFragmentManager.beginTransaction()
                .add(JR.id("galvano_main_layer_ly"), fragment, fragment.getFragmentType().name()).commit();
    }

    protected void removeLayerFragment(BaseFragment fragment) {
        removeFragment(fragment);
    }

    public void popFragment() {
        // Pops only entries added with backStep; the pop runs asynchronously, after this returns.
        pagerFragmentManager.popBackStack();
    }
}
