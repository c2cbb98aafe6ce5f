/*
 * Reads the URL from the arguments bundle that newInstance fills, puts the device language into it
 * and loads it in a WebView with JavaScript on. A fragment made with the bare constructor has no
 * arguments, so it must be created through newInstance.
 */
package com.galvano.platform.account.ui.view.games;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.platform.account.core.JR;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;

/**
 * A web page in a WebView: the URL it is given, with the device's language after its lang=.
 */
public class JoypleWebFragment extends BaseFragment {

    private static final String URL_KEY = "url";

    public static JoypleWebFragment newInstance(String url) {
        JoypleWebFragment fragment = new JoypleWebFragment();
        Bundle args = new Bundle();
        args.putString(URL_KEY, url);
        fragment.setArguments(args);
        return fragment;
    }

    public JoypleWebFragment() {
        this.fragmentType = FragmentType.JOYPLE_GAMES_WEBVIEW;
        this.layoutId = JR.layout("joyple_web");
        this.titleRes = JR.string("ui_main_games_title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        WebView webView = (WebView) rootView.findViewById(JR.id("joyple_web_wv"));
        // A plain WebViewClient keeps links opening inside this WebView instead of handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        String url = getArguments().getString(URL_KEY);
        // replace fills every "lang=" in the URL: with a language of en, "...?lang=&x=1" becomes
        // "...?lang=en&x=1", and a URL without lang= loads as given.
        webView.loadUrl(url.replace("lang=", "lang=" + DeviceUtilsManager.getInstance().getLanguage()));
        return rootView;
    }
}
