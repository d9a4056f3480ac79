package com.facebook.login;

import android.content.Intent;

import com.facebook.AccessToken;

/**
 * Test side only: the result Facebook's login screen hands back when the user re-authorises.
 */
public class TestLoginResult {

    public static Intent success(AccessToken token) {
        // The request comes from createReauthorizeRequest, so the result answers a
        // re-authorisation.
        LoginClient.Request request = LoginManager.getInstance().createReauthorizeRequest();
        return new Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token));
    }
}
