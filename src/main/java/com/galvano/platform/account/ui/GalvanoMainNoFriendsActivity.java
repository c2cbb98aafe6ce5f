/*
 * Hosts a four-page pager of profile, games web, account-manage and setting fragments, with a row
 * of tab buttons and a top bar. Tab clicks, page selections and pager rebuilds all run the same
 * per-page update: build a new fragment for the page, set the top bar through initTopMenu, record
 * it as currentFragment, and switch that tab to its "on" look. Child fragments call back through
 * the FragmentAware methods. fragmentSwitch and fragmentDataMove go through moveFragment, which
 * shows the fragment according to its menu type and keeps a one-step back history in prevFragment
 * for popFragment to use. Activity results are passed on to three sign-in providers.
 */
package com.galvano.platform.account.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.account.core.AuthType;
import com.galvano.platform.account.core.JR;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.BaseFragmentPagerActivity;
import com.galvano.platform.account.ui.common.FragmentAware;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.view.games.JoypleWebFragment;
import com.galvano.platform.account.ui.view.profile.GalvanoAccountManageFragment;
import com.galvano.platform.account.ui.view.profile.GalvanoSettingFragment;
import com.galvano.platform.account.ui.view.profile.JoypleProfileFragment;

public class GalvanoMainNoFriendsActivity extends BaseFragmentPagerActivity  implements View.OnClickListener, ViewPager.OnPageChangeListener, FragmentAware {

	/**
	 * Bundle keys that getFragment reads in onCreate to restore prevFragment and currentFragment.
	 */
	private static final String PREV_SAVEDINTANCE_NAME = "prevFragment";
	private static final String MAIN_SAVEDINTANCE_NAME = "currentFragment";
	/**
	 * Page positions shared by pagerAdapter.getItem, onPageSelected, onClick and pagerRefresh; the
	 * four values must stay 0 to 3 and distinct.
	 */
	public static final int FRAGMENT_PAGE_1_INDEX = 0;
	public static final int FRAGMENT_PAGE_2_INDEX = 1;
	public static final int FRAGMENT_PAGE_3_INDEX = 2;
	public static final int FRAGMENT_PAGE_4_INDEX = 3;

	/**
	 * Returned by getCount, so the pager only asks getItem for positions 0 to 3; it must match the
	 * number of page indexes above.
	 */
	private int NUM_PAGES = 4;

	/**
	 * Each tab has a clickable button, an "off" icon and an "on" layout. The tab handlers show the
	 * "on" layout for exactly one tab and the "off" icon for the other three.
	 */
	private RelativeLayout tabProfileBtn;
	private RelativeLayout tabGameBtn;
	private RelativeLayout tabAccountBtn;
	private RelativeLayout tabSettingBtn;

	private ImageView tabProfileOffIv;
	private ImageView tabGameOffIv;
	private ImageView tabAccountOffIv;
	private ImageView tabSettingOffIv;

	private RelativeLayout tabProfileOnLayout;
	private RelativeLayout tabGameOnLayout;
	private RelativeLayout tabAccountOnLayout;
	private RelativeLayout tabSettingOnLayout;

	/**
	 * One-step navigation history. moveFragment sets prevFragment only when backStep is true, and
	 * popFragment restores it once and then clears it.
	 */
	private BaseFragment currentFragment;
	private BaseFragment prevFragment;

	/**
	 * Reassigned to a new instance every time getItem, onClick or onPageSelected handles that
	 * page, so these fields hold the latest instance built.
	 */
	private BaseFragment profileFragment;
	private BaseFragment gameFragment;
	private BaseFragment accountFragment;
	private BaseFragment settingFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// On recreation, the two fragments are looked up by the keys above before falling back to
		// the default.
		if(savedInstanceState != null){
			prevFragment = (BaseFragment)getSupportFragmentManager().getFragment(savedInstanceState, PREV_SAVEDINTANCE_NAME);
			currentFragment = (BaseFragment)getSupportFragmentManager().getFragment(savedInstanceState, MAIN_SAVEDINTANCE_NAME);
		}

		// If nothing was restored, the profile slot is used. It stays empty until getItem or a tab
		// handler has filled profileFragment.
		if(currentFragment == null){
			Logger.d(TAG+"!!!!!!!!!!!!!!!!!!!!!!!"+currentFragment );
			currentFragment = profileFragment;
		}

		backBtn = (RelativeLayout) findViewById(JR.id("galvano_main_back_btn"));
		backBtn.setOnClickListener(this);
		closeBtn = (RelativeLayout) findViewById(JR.id("galvano_main_close_btn"));
		closeBtn.setOnClickListener(this);
		mainTitle = (TextView) findViewById(JR.id("galvano_main_top_title_tv"));


		// The adapter uses pagerFragmentManager and mViewPager from the base activity; both must
		// be ready after super.onCreate.
		mViewPager.setAdapter(new pagerAdapter(pagerFragmentManager));
		mViewPager.setCurrentItem(FRAGMENT_PAGE_1_INDEX);
		// A limit of 3 keeps the three pages next to the current one loaded, so with four pages
		// none is dropped when the user switches tabs.
		mViewPager.setOffscreenPageLimit(3);
		// The listener is attached after setCurrentItem, so the first selection does not reach
		// onPageSelected. That method uses tab views that are only bound below.
		mViewPager.setOnPageChangeListener(this);


		tabProfileBtn = (RelativeLayout) findViewById(JR.id("galvano_main_tab_profile_btn"));
		tabProfileOffIv = (ImageView) findViewById(JR.id("galvano_main_tab_profile_off_iv"));
		tabProfileOnLayout = (RelativeLayout) findViewById(JR.id("galvano_main_tab_profile_on_ly"));

		tabGameBtn  = (RelativeLayout) findViewById(JR.id("galvano_main_tab_game_btn"));
		tabGameOffIv = (ImageView) findViewById(JR.id("galvano_main_tab_game_off_iv"));
		tabGameOnLayout = (RelativeLayout) findViewById(JR.id("galvano_main_tab_game_on_ly"));

		tabAccountBtn  = (RelativeLayout) findViewById(JR.id("galvano_main_tab_help_btn"));
		tabAccountOffIv = (ImageView) findViewById(JR.id("galvano_main_tab_help_off_iv"));
		tabAccountOnLayout = (RelativeLayout) findViewById(JR.id("galvano_main_tab_help_on_ly"));

		tabSettingBtn  = (RelativeLayout) findViewById(JR.id("galvano_main_tab_setting_btn"));
		tabSettingOffIv = (ImageView) findViewById(JR.id("galvano_main_tab_setting_off_iv"));
		tabSettingOnLayout = (RelativeLayout) findViewById(JR.id("galvano_main_tab_setting_on_ly"));

		// All four tabs, and the back and close buttons, share onClick, which tells them apart by
		// view id.
		tabProfileBtn.setOnClickListener(this);
		tabGameBtn.setOnClickListener(this);
		tabAccountBtn.setOnClickListener(this);
		tabSettingBtn.setOnClickListener(this);

	}

	/**
	 * 상단 타이틀과 메뉴 설정
	 * @param mFragment
	 */
	private void initTopMenu(BaseFragment mFragment){

		// LAYER fragments leave the top bar as it is, because they are shown as overlays by
		// showLayerFragment.
		if(!mFragment.getFragmentType().menuType.equals(FragmentType.MenuType.LAYER)){

			FragmentType fragmentType = mFragment.getFragmentType();

			// Only TOP_MENU switches the bar to close-only. Other non-layer types keep whatever
			// visibility the buttons already had.
			if (fragmentType.menuType.equals(FragmentType.MenuType.TOP_MENU)) {
				backBtn.setVisibility(View.INVISIBLE);
				closeBtn.setVisibility(View.VISIBLE);
			}

			mainTitle.setText(mFragment.getTitleRes());


			Logger.d(TAG + ", initTopMenu():%s", mFragment.getFragmentType());
		}

	}

	@Override
	public void fragmentOnStart(BaseFragment mFragment) {

	}

	/**
	 * 기능     : Fragment 종료
	 */
	@Override
	public void fragmentFinish(BaseFragment mFragment) {

		// The menu type decides which base-class removal runs: layer fragments and stacked
		// fragments are removed through different calls.
		if (mFragment.getFragmentType().getMenuType().equals(FragmentType.MenuType.LAYER))
			removeLayerFragment(mFragment);
		else
			removeFragment(mFragment);

		Logger.d(TAG + "fragmentFinish(), fragment:%s", mFragment.getFragmentType().name());
	}

	@Override
	public void fragmentPushBack() {
		popFragment();
	}

	/**
	 * 기능     : Fragment 전환
	 */
	@Override
	public void fragmentSwitch(BaseFragment currentFragment, BaseFragment newFragment) {
		// Always passes backStep true, so every switch through this overload records the outgoing
		// fragment as prevFragment.
		moveFragment(currentFragment, newFragment, true);


	}

	@Override
	public void fragmentSwitch(BaseFragment currentFragment, BaseFragment newFragment, boolean backStep) {

	}



	@Override
	public void fragmentDataMove(BaseFragment currentFragment, BaseFragment newFragment, String data) {
		// The string goes into a new Bundle under the key "DATA" and is set as the new fragment's
		// arguments before the switch. Any arguments the fragment already had are replaced.
		Logger.d(TAG + ",fragmentDataMove newFragment::::::::::::" + newFragment.getClass().getCanonicalName()  );
		Bundle argument = new Bundle();
		argument.putString("DATA", data);
		newFragment.setArguments(argument);

		fragmentSwitch(currentFragment, newFragment);

	}

	@Override
	public void fragmentDataMove(BaseFragment currentFragment, BaseFragment newFragment, String data, boolean backStep) {

	}



	/**
	 * 기능   :  재정의
	 */
	@Override
	public void popFragment() {
		// The base class pops first. If there is no recorded history, that base pop is the only
		// effect.
		super.popFragment();

		if(prevFragment == null)
		{
			return;
		}
		// Removes the fragment being left and makes the remembered one current again. By the log
		// line below, currentFragment and prevFragment are the same object, so both logged types
		// match.
		removeFragment(currentFragment);
		currentFragment = prevFragment;

		Logger.d(TAG + ", popFragment(), removeFragment:%s, initTopMenu:%s", currentFragment.getFragmentType(), prevFragment.getFragmentType());
		// one level of back navigation is undone once
		prevFragment = null;
	}

	/**
	 * Chooses the display path from the new fragment's menu type. TOP_MENU shows the fragment and
	 * also rebuilds the pager. SUB_MENU only shows it. LAYER shows it as an overlay and leaves
	 * currentFragment and prevFragment untouched.
	 */
	private void moveFragment(BaseFragment mFragment,BaseFragment newFragment,boolean backStep) {

		Logger.d(TAG + ",moveFragment newFragment::::::::::::" + newFragment.getClass().getCanonicalName());
		FragmentType.MenuType menuType = newFragment.getFragmentType().menuType;
		if (menuType.equals(FragmentType.MenuType.TOP_MENU)) {
			showFragment(newFragment, backStep);

			// Rebuilding the pager runs onPageSelected, which sets currentFragment to a freshly
			// built page fragment. The assignment on the next line then puts newFragment back as
			// current.
			pagerRefresh(newFragment);

			currentFragment = newFragment;
			if(backStep)
				prevFragment = mFragment;
		} else if (menuType.equals(FragmentType.MenuType.SUB_MENU)) {
			showFragment(newFragment,backStep);
			currentFragment = newFragment;
			if(backStep)
				prevFragment = mFragment;
		} else if (menuType.equals(FragmentType.MenuType.LAYER)) {
			showLayerFragment(newFragment);
		}

		Logger.d(TAG + ", moveFragment(), fragmentType:%s, menuType:%s, backstep:%s", newFragment.getFragmentType(), newFragment.getFragmentType().getMenuType(), ""+backStep);
	}

	/**
	 * Swaps in a new adapter and moves to the page that matches the fragment's type. For example,
	 * ACCOUNT_MANAGE_FRAGMENT resets to page 0, updates the tabs for page 0, then moves to index
	 * 2. The listener then runs onPageSelected(2), which turns the account tab on.
	 */
	private void pagerRefresh(BaseFragment mFragment){


		FragmentType fragmentType = mFragment.getFragmentType();
		pagerAdapter adapter = new pagerAdapter(pagerFragmentManager);
		mViewPager.setAdapter(adapter);
		mViewPager.setOffscreenPageLimit(3);
		// setAdapter moves the pager to the first page without telling the listener.
		onPageSelected(FRAGMENT_PAGE_1_INDEX);

		// Types other than these four leave the pager on page 0 with the profile tab selected.
		if(fragmentType.equals(FragmentType.PROFILE_INFO_FRAGMENT))
			mViewPager.setCurrentItem(FRAGMENT_PAGE_1_INDEX);

		else if(fragmentType.equals(FragmentType.JOYPLE_GAMES_WEBVIEW))
			mViewPager.setCurrentItem(FRAGMENT_PAGE_2_INDEX);
		else if(fragmentType.equals(FragmentType.ACCOUNT_MANAGE_FRAGMENT))
			mViewPager.setCurrentItem(FRAGMENT_PAGE_3_INDEX);
		else if(fragmentType.equals(FragmentType.SETTING_INFO_FRAGMENT))
			mViewPager.setCurrentItem(FRAGMENT_PAGE_4_INDEX);


	}


	/**
	 * Builds a new fragment on each call and stores it in the matching field. This shares the
	 * instance fields with the tab handlers, which also replace them.
	 */
	private class pagerAdapter extends FragmentPagerAdapter {
		public pagerAdapter(android.support.v4.app.FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}

		@Override
		public android.support.v4.app.Fragment getItem(int position) {
			// The default case only applies to positions outside 0 to 3, which getCount keeps the
			// pager from asking for.
			BaseFragment mBaseFragment = null;
			switch (position) {
				case FRAGMENT_PAGE_1_INDEX:
					profileFragment = JoypleProfileFragment.newInstance();
					mBaseFragment = profileFragment;

					break;
				case FRAGMENT_PAGE_2_INDEX:
					// Same URL as in onClick and onPageSelected; change all three together.
					gameFragment = JoypleWebFragment.newInstance("http://games.example/?platform=Y&lang=");
					mBaseFragment = gameFragment;

					break;
				case FRAGMENT_PAGE_3_INDEX:
					accountFragment = GalvanoAccountManageFragment.newInstance();
					mBaseFragment = accountFragment;
					break;
				case FRAGMENT_PAGE_4_INDEX:
					settingFragment = GalvanoSettingFragment.newInstance();
					mBaseFragment = settingFragment;
					break;
				default:
					profileFragment = JoypleProfileFragment.newInstance();
					mBaseFragment = profileFragment;
					break;

			}

			return  mBaseFragment;
		}
	}


	@Override
	public void onClick(View v) {

		// Branches compare against the ids of the bound views, so these views must have been bound
		// in onCreate before any click arrives.
		int viewId = v.getId();
		BaseFragment mBaseFragment = null;


		if (viewId == tabProfileBtn.getId()) {
			// When the page really changes, setCurrentItem also calls onPageSelected, which
			// repeats these updates. Both paths must apply the same tab state.
			mViewPager.setCurrentItem(FRAGMENT_PAGE_1_INDEX);
			profileFragment = JoypleProfileFragment.newInstance();
			initTopMenu(profileFragment);
			mBaseFragment = profileFragment;

			currentFragment = mBaseFragment;
			tabProfileOffIv.setVisibility(View.GONE);
			tabProfileOnLayout.setVisibility(View.VISIBLE);
			tabGameOffIv.setVisibility(View.VISIBLE);
			tabGameOnLayout.setVisibility(View.GONE);
			tabAccountOffIv.setVisibility(View.VISIBLE);
			tabAccountOnLayout.setVisibility(View.GONE);
			tabSettingOffIv.setVisibility(View.VISIBLE);
			tabSettingOnLayout.setVisibility(View.GONE);

		}else if(viewId == tabGameBtn.getId()){
			mViewPager.setCurrentItem(FRAGMENT_PAGE_2_INDEX);
			gameFragment = JoypleWebFragment.newInstance("http://games.example/?platform=Y&lang=");
			initTopMenu(gameFragment);
			mBaseFragment = gameFragment;
			currentFragment = mBaseFragment;

			tabProfileOffIv.setVisibility(View.VISIBLE);
			tabProfileOnLayout.setVisibility(View.GONE);
			tabGameOffIv.setVisibility(View.GONE);
			tabGameOnLayout.setVisibility(View.VISIBLE);
			tabAccountOffIv.setVisibility(View.VISIBLE);
			tabAccountOnLayout.setVisibility(View.GONE);
			tabSettingOffIv.setVisibility(View.VISIBLE);
			tabSettingOnLayout.setVisibility(View.GONE);

		}else if(viewId == tabAccountBtn.getId()){
			mViewPager.setCurrentItem(FRAGMENT_PAGE_3_INDEX);
			accountFragment = GalvanoAccountManageFragment.newInstance();
			initTopMenu(accountFragment);
			mBaseFragment = accountFragment;
			currentFragment = mBaseFragment;

			tabProfileOffIv.setVisibility(View.VISIBLE);
			tabProfileOnLayout.setVisibility(View.GONE);
			tabGameOffIv.setVisibility(View.VISIBLE);
			tabGameOnLayout.setVisibility(View.GONE);
			tabAccountOffIv.setVisibility(View.GONE);
			tabAccountOnLayout.setVisibility(View.VISIBLE);
			tabSettingOffIv.setVisibility(View.VISIBLE);
			tabSettingOnLayout.setVisibility(View.GONE);

		}else if(viewId == tabSettingBtn.getId()){
			mViewPager.setCurrentItem(FRAGMENT_PAGE_4_INDEX);
			settingFragment = GalvanoSettingFragment.newInstance();
			initTopMenu(settingFragment);
			mBaseFragment = settingFragment;
			currentFragment = mBaseFragment;


			tabProfileOffIv.setVisibility(View.VISIBLE);
			tabProfileOnLayout.setVisibility(View.GONE);
			tabGameOffIv.setVisibility(View.VISIBLE);
			tabGameOnLayout.setVisibility(View.GONE);
			tabAccountOffIv.setVisibility(View.VISIBLE);
			tabAccountOnLayout.setVisibility(View.GONE);
			tabSettingOffIv.setVisibility(View.GONE);
			tabSettingOnLayout.setVisibility(View.VISIBLE);

		}  else if (viewId == closeBtn.getId()) {
			// The close button ends the activity no matter which fragment is current.
			finish();
		} else if (viewId == backBtn.getId()) {

		}
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	/**
	 * Runs the same per-page update as onClick, so swiping and tapping leave identical tab, title
	 * and currentFragment state. Positions outside 0 to 3 change nothing.
	 */
	@Override
	public void onPageSelected(int position) {
		BaseFragment mBaseFragment = null;
		switch (position) {
			case FRAGMENT_PAGE_1_INDEX:

				// The pager is already on this position, so this call does not move it again.
				mViewPager.setCurrentItem(FRAGMENT_PAGE_1_INDEX);
				profileFragment = JoypleProfileFragment.newInstance();
				initTopMenu(profileFragment);
				mBaseFragment = profileFragment;

				currentFragment = mBaseFragment;
				tabProfileOffIv.setVisibility(View.GONE);
				tabProfileOnLayout.setVisibility(View.VISIBLE);
				tabGameOffIv.setVisibility(View.VISIBLE);
				tabGameOnLayout.setVisibility(View.GONE);
				tabAccountOffIv.setVisibility(View.VISIBLE);
				tabAccountOnLayout.setVisibility(View.GONE);
				tabSettingOffIv.setVisibility(View.VISIBLE);
				tabSettingOnLayout.setVisibility(View.GONE);

				break;
			case FRAGMENT_PAGE_2_INDEX:
				mViewPager.setCurrentItem(FRAGMENT_PAGE_2_INDEX);
				gameFragment = JoypleWebFragment.newInstance("http://games.example/?platform=Y&lang=");

				initTopMenu(gameFragment);
				mBaseFragment = gameFragment;
				currentFragment = mBaseFragment;

				tabProfileOffIv.setVisibility(View.VISIBLE);
				tabProfileOnLayout.setVisibility(View.GONE);
				tabGameOffIv.setVisibility(View.GONE);
				tabGameOnLayout.setVisibility(View.VISIBLE);
				tabAccountOffIv.setVisibility(View.VISIBLE);
				tabAccountOnLayout.setVisibility(View.GONE);
				tabSettingOffIv.setVisibility(View.VISIBLE);
				tabSettingOnLayout.setVisibility(View.GONE);

				break;
			case FRAGMENT_PAGE_3_INDEX:
				mViewPager.setCurrentItem(FRAGMENT_PAGE_3_INDEX);
				accountFragment = GalvanoAccountManageFragment.newInstance();
				initTopMenu(accountFragment);
				mBaseFragment = accountFragment;
				currentFragment = mBaseFragment;

				tabProfileOffIv.setVisibility(View.VISIBLE);
				tabProfileOnLayout.setVisibility(View.GONE);
				tabGameOffIv.setVisibility(View.VISIBLE);
				tabGameOnLayout.setVisibility(View.GONE);
				tabAccountOffIv.setVisibility(View.GONE);
				tabAccountOnLayout.setVisibility(View.VISIBLE);
				tabSettingOffIv.setVisibility(View.VISIBLE);
				tabSettingOnLayout.setVisibility(View.GONE);
				break;
			case FRAGMENT_PAGE_4_INDEX:
				mViewPager.setCurrentItem(FRAGMENT_PAGE_4_INDEX);
				settingFragment = GalvanoSettingFragment.newInstance();
				initTopMenu(settingFragment);
				mBaseFragment = settingFragment;
				currentFragment = mBaseFragment;


				tabProfileOffIv.setVisibility(View.VISIBLE);
				tabProfileOnLayout.setVisibility(View.GONE);
				tabGameOffIv.setVisibility(View.VISIBLE);
				tabGameOnLayout.setVisibility(View.GONE);
				tabAccountOffIv.setVisibility(View.VISIBLE);
				tabAccountOnLayout.setVisibility(View.GONE);
				tabSettingOffIv.setVisibility(View.GONE);
				tabSettingOnLayout.setVisibility(View.VISIBLE);
				break;
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

	}



	/**
	 * Each result is passed to the Facebook, Google and Twitter handlers in turn, with the same
	 * arguments every time. The provider handlers receive every request code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Joyple joyple = Joyple.getInstance();
		joyple.onActivityResult(this, AuthType.FACEBOOK, requestCode, resultCode, data);
		joyple.onActivityResult(this, AuthType.GOOGLE, requestCode, resultCode, data);
		joyple.onActivityResult(this, AuthType.TWITTER, requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

}
