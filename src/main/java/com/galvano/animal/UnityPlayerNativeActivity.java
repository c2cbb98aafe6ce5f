package com.galvano.animal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.galvano.platform.account.core.AuthType;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.billing.GalvanoIabHelper;
import com.galvano.platform.billing.GalvanoIabService;
import com.unity3d.player.UnityPlayer;

/**
 * The program's start: it hosts the Unity player, and hands the results of the activities that
 * it launched on to those who wait for them.
 */
public class UnityPlayerNativeActivity extends Activity {

    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        // The Unity player is the whole content of the window.
        setContentView(mUnityPlayer);
        // The player takes focus so that it receives key input.
        mUnityPlayer.requestFocus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each login client decides whether the request code is its own.
        Joyple joyple = Joyple.getInstance();
        joyple.onActivityResult(this, AuthType.FACEBOOK, requestCode, resultCode, data);
        joyple.onActivityResult(this, AuthType.GOOGLE, requestCode, resultCode, data);
        joyple.onActivityResult(this, AuthType.GOOGLE_PLAY, requestCode, resultCode, data);
        // Billing takes results once a store service has started.
        if (GalvanoIabHelper.hasBillingService()) {
            GalvanoIabService.getInstance().handleActivityResult(requestCode, resultCode, data);
        }
    }
}
