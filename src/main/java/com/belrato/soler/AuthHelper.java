/*
 * Works out which login is active and returns the credential strings for it. getLoginType checks
 * for a stored account first and only then for a current Facebook access token, so a stored
 * account wins when both exist; it returns 3, 1 or 0. Each getter takes that number and reads
 * either from RequestManager or from the current Facebook AccessToken. A getter returns null for
 * any other type or when no Facebook token is current.
 */
package com.belrato.soler;

import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

// Login types: 0 none, 1 Facebook, 3 stored account
class AuthHelper {
    // Get the login type in use
    static int getLoginType(Context context) {
        /* If there's a stored account, use it first */
        if (RequestManager.getLastValidUser(context.getApplicationContext()) != null) {
            return 3;
        }

        /* Then check if there's a Facebook account */
        if (!FacebookSdk.isInitialized()) {
            // AccessToken can only be read once the SDK is initialized, so each Facebook path runs
            // this check first; that lets the methods be called in any order.
            FacebookSdk.sdkInitialize(context.getApplicationContext());
        }

        if (AccessToken.getCurrentAccessToken() != null) {
            return 1;
        }

        return 0;
    }

    /**
     * Types 1 and 3 both read RequestManager.getLastValidToken; any other type gives null.
     */
    static String getUserName(Context context, int loginType) {
        String username = null;
        switch (loginType) {
            case 1:
            case 3:
                username = RequestManager.getLastValidToken(context);
                break;
        }
        return username;
    }

    static String getAccessToken(Context context, int loginType) {
        String token = null;
        switch (loginType) {
            case 3:
                /* Get the stored account information */
                token = RequestManager.getLastValidUser(context);
                break;

            case 1:
                /* Get the Facebook login token */
                if (!FacebookSdk.isInitialized()) {
                    FacebookSdk.sdkInitialize(context.getApplicationContext());
                }
                AccessToken access_token = AccessToken.getCurrentAccessToken();
                if (access_token != null) {
                    token = access_token.getToken();
                }
                break;
        }

        return token;
    }

    /**
     * For type 1 this returns the Facebook user id rather than a token string.
     */
    static String getRefreshToken(Context context, int loginType) {
        String token = null;
        switch (loginType) {
            case 3:
                /* Get the stored account information */
                token = RequestManager.getLastValidUser(context);
                break;

            case 1:
                /* Get the Facebook user id */
                if (!FacebookSdk.isInitialized()) {
                    FacebookSdk.sdkInitialize(context.getApplicationContext());
                }
                AccessToken refresh_token = AccessToken.getCurrentAccessToken();
                if (refresh_token != null) {
                    token = refresh_token.getUserId();
                }
                break;
        }

        return token;
    }

    /**
     * Type 1 returns the same Facebook token string that getAccessToken gives.
     */
    static String getAppId(Context context, int loginType) {
        String id = null;
        switch (loginType) {
            case 3:
                /* Get the stored account information */
                id = RequestManager.getLastValidPasswd(context);
                break;

            case 1:
                /* Get the Facebook login token */
                if (!FacebookSdk.isInitialized()) {
                    FacebookSdk.sdkInitialize(context.getApplicationContext());
                }
                AccessToken app_id = AccessToken.getCurrentAccessToken();
                if (app_id != null) {
                    id = app_id.getToken();
                }
                break;
        }

        return id;
    }
}
