/*
 * Base of the SDK's screens. A subclass constructor sets fragmentType, layoutId and titleRes, and
 * onCreateView inflates layoutId into rootView for the subclass to fill. onAttach keeps the
 * activity and, when it implements FragmentAware, the handle through which onStart, finish and
 * switchFragment reach it. It also owns one progress dialog at a time and the email and password
 * checks shared by the form screens.
 */
package com.galvano.platform.account.ui.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galvano.platform.account.core.JR;
import com.galvano.platform.account.core.JoypleUtil;

/**
 * A screen of the SDK: its type, layout and title. Its view is inflated from layoutId into
 * rootView; it tells its activity (a FragmentAware) when it starts and finishes.
 */
public class BaseFragment extends Fragment {

    /**
     * The trailing colon lets log calls append their text straight after the class name, as
     * JoypleProfileFragment's failure log does.
     */
    protected String TAG = getClass().getSimpleName() + ":";

    protected FragmentType fragmentType;

    /**
     * Set by each subclass constructor, before the view is created; onCreateView needs layoutId by
     * then.
     */
    protected int layoutId;

    protected int titleRes;

    protected View rootView;

    protected Activity activity;

    protected FragmentAware fragmentAware;

    private ProgressDialog progressDialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // fragmentAware stays null for any other activity. onStart then skips its report, but
        // finish and switchFragment use the field directly, so they need a FragmentAware host.
        if (activity instanceof FragmentAware) {
            this.fragmentAware = (FragmentAware) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        rootView = inflater.inflate(layoutId, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (fragmentAware != null) {
            fragmentAware.fragmentOnStart(this);
        }
    }

    public FragmentType getFragmentType() {
        return fragmentType;
    }

    public int getTitleRes() {
        return titleRes;
    }

    /**
     * Closes this fragment through its activity.
     */
    public void finish() {
        fragmentAware.fragmentFinish(this);
    }

    public void switchFragment(BaseFragment currentFragment, BaseFragment newFragment) {
        fragmentAware.fragmentSwitch(currentFragment, newFragment);
    }

    public void hideSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showProgress() {
        // Dismissing any earlier dialog first keeps at most one on screen, so repeated calls don't
        // stack dialogs; being not cancelable, it leaves only through hideProgress.
        hideProgress();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The custom layout is set after show(), since showing builds the dialog's own layout,
        // which would replace one set earlier.
        progressDialog.setContentView(JR.layout("custom_progress"));
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when the dialog was no longer showing, so the next showProgress starts
        // fresh.
        progressDialog = null;
    }

    /**
     * Checks an email field as the login form does: an empty or malformed email shows its error
     * text and gives false.
     */
    protected boolean checkEmail(EditText field, TextView errorText) {
        String email = field.getText().toString();
        // The empty case is tested first so it gets its own message: "" shows the empty-email
        // text, while text the validator rejects shows the invalid-email text.
        if (email.length() == 0 || !JoypleUtil.isValidateEmailAddress(email)) {
            errorText.setText(JR.string(email.length() == 0 ? "errorui_common_emptyemail_label_title"
                    : "errorui_common_invalidemail_label_title"));
            errorText.setVisibility(View.VISIBLE);
            field.requestFocus();
            return false;
        }
        errorText.setVisibility(View.GONE);
        return true;
    }

    /**
     * Checks a password field as the login form does: an empty or malformed password shows its
     * error text and gives false.
     */
    protected boolean checkPassword(EditText field, TextView errorText) {
        String password = field.getText().toString();
        // Same order as checkEmail: an empty password shows the empty-password text, any other
        // that JoypleUtil rejects shows the invalid-password text, and a passing one hides the
        // error.
        if (password.length() == 0 || !JoypleUtil.isValidatePassword(password)) {
            errorText.setText(JR.string(password.length() == 0 ? "errorui_common_emptypw_label_title"
                    : "errorui_common_invalidpw_label_title"));
            errorText.setVisibility(View.VISIBLE);
            field.requestFocus();
            return false;
        }
        errorText.setVisibility(View.GONE);
        return true;
    }
}
