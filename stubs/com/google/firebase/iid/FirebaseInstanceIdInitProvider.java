// Stand-in for the start-up part of firebase-iid, which the real library runs from the provider that its own manifest
// declares: on an install's first start, with no token yet, it makes the token and has the app's service that answers
// com.google.firebase.INSTANCE_ID_EVENT run onTokenRefresh (FirebaseInstanceIdService does so off the main thread).
package com.google.firebase.iid;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

public class FirebaseInstanceIdInitProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        Context context = getContext().getApplicationContext();
        FirebaseInstanceId.context = context;
        if (!context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE).contains("token")) {
            FirebaseInstanceId.getInstance().getToken();
            context.startService(new Intent(FirebaseInstanceIdService.TOKEN_EVENT).setPackage(context.getPackageName()));
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
