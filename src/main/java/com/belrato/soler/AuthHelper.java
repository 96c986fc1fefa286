package com.belrato.soler;

import android.content.Context;

import com.facebook.a_2;

// Login types: 0 none, 1 Facebook, 3 stored account
class AuthHelper {
    // Get the login type in use
    static int getLoginType(Context context) {
        /* If there's a stored account, use it first */
        if (SessionStore.getLastValidUser(context.getApplicationContext()) != null) {
            // A stored account takes priority even when a token from login type 1 also exists.
            return 3;
        }

        /* Then check if there's a Facebook account */
        if (!com.facebook.n.a()) {
            // Initialized only when not done yet, and before the current token is read below.
            com.facebook.n.a(context.getApplicationContext());
        }

        if (com.facebook.x.a() != null) {
            return 1;
        }

        return 0;
    }

    /**
     * Any type other than 1 or 3 yields null.
     */
    static String getUserName(Context context, int loginType) {
        String username = null;
        switch (loginType) {
            case 1:
            case 3:
                username = SessionStore.getLastValidToken(context);
                break;
        }
        return username;
    }

    /**
     * Type 0, an unknown type or a missing current token yields null.
     */
    static String getAccessToken(Context context, int loginType) {
        String token = null;
        switch (loginType) {
            case 3:
                /* Get the stored account information */
                token = SessionStore.getLastValidUser(context);
                break;

            case 1:
                /* Get the Facebook login token */
                if (!com.facebook.n.a()) {
                    com.facebook.n.a(context.getApplicationContext());
                }
                // Same guarded initialization as getLoginType, since this can be called on its
                // own.
                com.facebook.x access_token = com.facebook.x.a();
                if (access_token != null) {
                    token = access_token.c();
                }
                break;
        }

        return token;
    }

    static String getRefreshToken(Context context, int loginType) {
        String token = null;
        switch (loginType) {
            case 3:
                /* Get the stored account information */
                token = SessionStore.getLastValidUser(context);
                break;

            case 1:
                /* Get the Facebook login token */
                if (!com.facebook.n.a()) {
                    com.facebook.n.a(context.getApplicationContext());
                }
                com.facebook.x refresh_token = com.facebook.x.a();
                if (refresh_token != null) {
                    token = refresh_token.d();
                }
                break;
        }

        return token;
    }

    /**
     * Null for unknown types or when no app data is available.
     */
    static String getAppId(Context context, int loginType) {
        String id = null;
        switch (loginType) {
            case 3:
                /* Get the stored account information */
                id = SessionStore.getLastValidPasswd(context);
                break;

            case 1:
                /* Get the Facebook login token */
                if (!com.facebook.n.a()) {
                    com.facebook.n.a(context.getApplicationContext());
                }
                a_2 app_id = a_2.a();
                if (app_id != null) {
                    id = app_id.b();
                }
                break;
        }

        return id;
    }
}
