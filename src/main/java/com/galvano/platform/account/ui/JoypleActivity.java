/*
 * A FragmentActivity base that shows account screens as fragments inside one container view and
 * listens for session broadcasts. onCreate calls initialize, which caches the application context
 * and resources and registers joypleReceiver with LocalBroadcastManager; onDestroy unregisters it.
 * A subclass's setContentView call records the root view id in contentViewId, and every fragment
 * transaction below targets that id. So the layout must be set before any showFragment,
 * switchFragments, openLoginLayer or openClickWrapLayer call. The showFragment overloads all end
 * in the three-argument form, and the lifecycle overrides call super and then log.
 */
package com.galvano.platform.account.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;

import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.platform.account.core.JR;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.internal.JoypleSharedPreferenceManager;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.BaseFragmentSupport;
import com.galvano.platform.account.ui.view.accounts.GalvanoLoginAccountFragment;
import com.galvano.platform.account.ui.view.accounts.JoypleClickWrapFragment;

public class JoypleActivity extends FragmentActivity implements BaseFragmentSupport {
    /**
     * Built from the runtime class, so in a subclass the logs from these methods carry the
     * subclass name.
     */
    protected String TAG = getClass().getCanonicalName() + ":";
    /**
     * Static, so all instances share it: the first instance to run initialize sets it, and later
     * ones keep that value.
     */
    protected static Resources res;
    /**
     * Holds the application context, not the activity; setContentView inflates with it.
     */
    protected Context context;
    /**
     * Id of the root view of the layout passed to setContentView; 0 before that call, or
     * View.NO_ID if the root has no id.
     */
    protected int contentViewId;
    protected FragmentManager fragmentManager;
    protected LocalBroadcastManager localBroadcastManager;
    /**
     * Passed to the login fragment by openLoginLayer; null until setStatusCallback is called.
     */
    protected JoypleSession.JoypleStatusCallback authorizationCallback;

    /**
     * Receives the session actions registered in initialize and logs each action name.
     */
    protected BroadcastReceiver joypleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            Logger.d("LocalBroadcast to manage the session state was received the action, actionName: %s",
                    actionName);
        }
    };

    /**
     * context and res are filled only when still null. The receiver is registered only while
     * localBroadcastManager is null, so one instance registers the five session actions just once;
     * onDestroy unregisters it.
     */
    private void initialize() {
        if (context == null) {
            context = getApplicationContext();
        }

        if (res == null) {
            res = getResources();
        }

        // Unlike the fields above, this is reassigned on every call.
        fragmentManager = getSupportFragmentManager();

        if (localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(this);
            localBroadcastManager.registerReceiver(joypleReceiver, new IntentFilter(
                    JoypleSession.SESSION_ACCESS_ACTION));
            localBroadcastManager.registerReceiver(joypleReceiver,
                    new IntentFilter(JoypleSession.SESSION_OPEN_ACTION));
            localBroadcastManager.registerReceiver(joypleReceiver, new IntentFilter(
                    JoypleSession.SESSION_REISSUED_ACTION));
            localBroadcastManager.registerReceiver(joypleReceiver, new IntentFilter(
                    JoypleSession.SESSION_CLOSED_ACTION));
            localBroadcastManager.registerReceiver(joypleReceiver,
                    new IntentFilter(JoypleSession.SESSION_FAILED_ACTION));
        }
    }

    /**
     * Super inflates and attaches the layout. A second, detached inflation is made only to read
     * the root view's id, which then serves as the fragment container. context must already be
     * set, so this must run after initialize in onCreate.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        View parent = View.inflate(context, layoutResID, null);
        contentViewId = parent.getId();

        Logger.v(TAG + "%s", "setContentView, viewId:" + contentViewId);
    }

    /**
     * Must be called before openLoginLayer, which reads the field when it builds the login
     * fragment.
     */
    public void setStatusCallback(JoypleSession.JoypleStatusCallback statusCallback) {
        this.authorizationCallback = statusCallback;
    }

    /**
     * 약관페이지 변경.
     **/
    protected void openClickWrapLayer() {
        // The agreement page appears only when no agreement is stored and the welcome UI (the login
        // view that Joyple started) is up. It is not added to the back stack, so Back does not
        // reverse this transaction.
        if (!JoypleSharedPreferenceManager.getAgreementStatus(context)
                && Joyple.getInstance().isWelcomeUIStatus()) {
            showFragment(JoypleClickWrapFragment.newInstance(), false);
        }
    }

    /**
     * 로그인 레이어
     **/
    protected void openLoginLayer() {
        // The fragment gets whatever callback is stored at this moment.
        BaseFragment fragment = GalvanoLoginAccountFragment.newInstance(authorizationCallback);
        // Added to the back stack and animated, so Back slides the login page away.
        showFragment(fragment, true, true);
    }

    protected void openAccountFindLayer() {

    }

    /**
     * BaseFragment를 보여준다.
     * 
     * @param fragment
     */
    @Override
    public void showFragment(BaseFragment fragment) {
        // Defaults to a back stack entry with no animation.
        showFragment(fragment, true);
    }

    /**
     * BaseFragment를 보여준다.
     * 
     * @param fragment
     * @param backStep
     */
    protected void showFragment(BaseFragment fragment, boolean backStep) {
        // Same as the three-argument form without the slide animation.
        showFragment(fragment, backStep, false);
    }

    /**
     * When backStep is true, the transaction goes on the back stack before commit, so Back undoes
     * the replace. When anim is true, the fragment slides in. The tag is the fragment type name,
     * so a lookup by tag finds the fragment last shown for that type.
     */
    protected void showFragment(BaseFragment fragment, boolean backStep, boolean anim) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (anim) {
            setCustomizedAnimations(transaction);
        }
        if (backStep) {
            transaction.addToBackStack(null);
        }
        // replace removes every fragment currently added to the contentViewId container before
        // adding this one.
        transaction.replace(contentViewId, fragment, fragment.getFragmentType().name());
        // commit schedules the transaction instead of running it at once. It throws
        // IllegalStateException if called after the activity state was saved.
        transaction.commit();
        Logger.d(TAG + "showFragment, fragmentId:%s", fragment.getFragmentType());
    }

    /**
     * 이전 프래그먼트 화면을 새로운 프래그먼트 화면으로 교체한다.
     * 
     * @param currentFragment
     * @param newFragment
     */
    @Override
    public void switchFragments(BaseFragment currentFragment, BaseFragment newFragment) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // A single pop reverses the whole transaction, removal and replace together.
        transaction.addToBackStack(null);
        // currentFragment is removed explicitly, so it goes even if it is not in the contentViewId
        // container.
        transaction.remove(currentFragment);
        transaction.replace(contentViewId, newFragment, newFragment.getFragmentType().name());
        transaction.commit();

        Logger.d(TAG + "switchFragments, currentFragment:%s - newFragment:%s",
                currentFragment.getFragmentType(), newFragment.getFragmentType());
    }

    /**
     * 전달받은 프래그먼트 화면을 종료한다.
     * 
     * @param fragment 종료하는 프래그먼트
     */
    @Override
    public void removeFragment(BaseFragment fragment) {
        // Not put on the back stack, so Back cannot bring the removed fragment back.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(fragment);
        transaction.commit();
        Logger.d(TAG + "removeFragment, fragmentId:%s", fragment.getFragmentType());
    }

    /**
     * 이전 프래그먼트를 꺼낸다.
     */
    @Override
    public void popFragment() {
        // Undoes the newest back stack transaction asynchronously; with an empty back stack
        // nothing is undone.
        fragmentManager.popBackStack();
    }

    private void setCustomizedAnimations(FragmentTransaction transaction) {

        // Slide animations are set only where SUPPORTS_HONEYCOMB is true; elsewhere the default
        // transition is used.
        if (DeviceUtilsManager.SUPPORTS_HONEYCOMB) {
            transaction.setCustomAnimations(JR.anim("fragment_slide_show"),
                    JR.anim("fragment_slide_hide"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before any content is added, and subclasses call
        // setContentView only after super.onCreate returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Runs before the subclass's setContentView, which needs context.
        initialize();

        Logger.v(TAG + "%s", "onCreate, bundle:" + savedInstanceState);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        Logger.v(TAG + "%s", "onAttachFragment");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.v(TAG + "%s", "onStart");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Logger.v(TAG + "%s", "onRestoreInstanceState:" + savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null data intent is logged as "NULL".
        Logger.v(TAG + "onActivityResult, requestCode:%d resultCode:%d intentData:%s", requestCode,
                resultCode, ((data == null) ? "NULL" : data.toString()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.v(TAG + "%s", "onResume");
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        Logger.v(TAG + "%s", "onResumeFragments");
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        super.startActivityFromFragment(fragment, intent, requestCode);
        Logger.v(TAG + "%s", "startActivityFromFragment");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Logger.v(TAG + "%s", "onBackPressed");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.v(TAG + "%s", "onPause");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.v(TAG + "onSaveInstanceState:%s", outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.v(TAG + "%s", "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // One unregister call removes every filter registered for this receiver, undoing all five
        // registrations from initialize.
        localBroadcastManager.unregisterReceiver(joypleReceiver);
        Logger.v(TAG + "%s", "onDestroy");
    }
}
