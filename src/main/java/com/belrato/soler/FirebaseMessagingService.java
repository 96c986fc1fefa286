package com.belrato.soler;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives push messages. A data entry "alert" becomes a visible notification and an entry
 * "payload" updates local ticket or job data. One message may carry both.
 */
public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    /**
     * Used both for the channel created on Android O and later and for the builder. The two must
     * match, or the notification has no channel to post to on those versions.
     */
    private static String channelId = "SOLER";

    /**
     * Incremented after each post so every alert gets its own id rather than replacing the last
     * one. It is static, so it starts again at 3 whenever the process restarts.
     */
    private static int notificationId = 3;


    /**
     * "msg" is required; without it the payload is ignored. A missing "tuid" becomes an empty
     * string and a missing "jid" becomes null. Only REFRESH and REFRESH_JOB are acted on.
     */
    private void handlePayload(JSONObject payload) {

        String msg;
        try {
            msg = payload.getString("msg");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        String tuid;
        try {
            tuid = payload.getString("tuid");
        } catch (JSONException e){
            tuid = "";
            e.printStackTrace();
        }
        String jid;
        try {
            jid = payload.getString("jid");
        } catch (JSONException e) {
            e.printStackTrace();
            jid = null;
        }

        if (msg.contentEquals("REFRESH")) {
            // jid is assigned in both the try and the catch, so it is not effectively final. This
            // copy lets the anonymous listener capture it.
            final String capturedJid = jid;
            RequestManager.getInstance(getApplicationContext()).viewTicket(tuid, new RequestManager.ApiCallback() {
                @Override
                public void onAuthFailed() {

                }

                @Override
                public void onSuccess(JSONObject body) {
                    // The job id from the push is attached to the fetched ticket only when the
                    // push carried one.
                    if (capturedJid != null){
                        try {
                            body.put("jid", capturedJid);
                        } catch (JSONException e){
                            e.printStackTrace();
                        }
                    }

                    FilappDatabaseHelper fbh = new FilappDatabaseHelper(getApplicationContext());
                    // Insert only when updateTicket returns false, so an existing ticket row is
                    // updated in place instead of duplicated.
                    if (!fbh.updateTicket(body)){
                        fbh.insertTicket(body);
                    }

                    fbh.close();

                    Intent intent = new Intent(FirebaseMessagingService.this, TicketListActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                }

                @Override
                public void onError(String err) {

                }

                @Override
                public void onErrorWithParams(String error, Map<String, Object> params) {

                }

                @Override
                public void onNetworkError(String err) {

                }

                @Override
                public void onArrayLoaded(JSONArray body) {

                }
            });
        } else if (msg.contentEquals("REFRESH_JOB")) {
            String status = null;
            try {
                status = payload.getString("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            FilappDatabaseHelper fbh = new FilappDatabaseHelper(getApplicationContext());
            // Without a status the database is left untouched, but the broadcast below is still
            // sent.
            if (status != null) {
                fbh.updateJobStatus(status, jid);
                // Any status other than PENDING also disables the job.
                if (!status.contentEquals("PENDING")){
                    fbh.disableJob(jid);
                }
            }
            fbh.close();
            // The action is the fixed prefix followed by msg, so it always ends in ".REFRESH_JOB".
            // Receivers must register that exact string.
            Intent intent = new Intent("com.belrato.filapp." + msg);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }

    /**
     * Posts a notification built from "loc-key" and "loc-args". Any missing or malformed piece
     * drops the alert without showing anything.
     */
    private void showAlert(JSONObject alert) {
        String localizedKey;
        String localizedTitle;
        String localizedMessage;
        JSONArray localizedArgs;

        try {
            localizedKey = alert.getString("loc-key");
            localizedArgs = alert.getJSONArray("loc-args");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // ANNOUNCE carries its title and message directly as the first two args. Any other key
        // names string resources.
        if (localizedKey.equals("ANNOUNCE")) {
            try {
                localizedTitle = localizedArgs.getString(0);
                localizedMessage = localizedArgs.getString(1);
            } catch (JSONException e) {
                return;
            }
        } else {
            // Both the key and "title_" plus the key must exist as string resources. For key X
            // that means R.string.X and R.string.title_X. If either lookup returns 0, nothing is
            // shown.
            int resId = getApplicationContext().getResources().getIdentifier(localizedKey, "string", getApplicationContext().getApplicationInfo().packageName);
            if (resId == 0) {
                return;
            }
            int resIdTitle = getApplicationContext().getResources().getIdentifier("title_" + localizedKey, "string", getApplicationContext().getApplicationInfo().packageName);
            if (resIdTitle == 0) {
                return;
            }
            localizedTitle = getApplicationContext().getString(resIdTitle);

            List<String> formatArgs = new ArrayList<>();

            if (localizedArgs == null) {
                return;
            }

            int n = localizedArgs.length();
            for (int i = 0; i < n; i++) {
                try {
                    // Every arg is passed as a string, so the resource text should use %s
                    // placeholders. A %d would throw and drop the alert.
                    formatArgs.add(localizedArgs.get(i).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            }
            // Placeholders without a matching arg throw an IllegalFormatException subclass, and
            // the alert is dropped.
            try {
                localizedMessage = String.format(getApplicationContext().getString(resId), formatArgs.toArray());
            } catch (IllegalFormatException e) {
                e.printStackTrace();
                return;
            }
        }

        // Notification channels exist only from Android O. After a channel is first created, its
        // sound, vibration and importance keep their first values even when this call repeats.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

            NotificationChannel mChannel = new NotificationChannel(channelId, "Soler", NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription("Tickets");
            // Durations are in milliseconds: 100 ms pause, then 1000 ms vibration, repeated four
            // times.
            mChannel.setVibrationPattern(new long[]{
                    100, 1000, 100, 1000, 100, 1000, 100, 1000
            });
            mChannel.setSound(Uri.parse("android.resource://com.belrato.soler/" + R.raw.notification), audioAttributes);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }

        Intent listIntent = new Intent(this, TicketListActivity.class);
        // Tapping opens the ticket list as the only activity of a fresh task.
        listIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with no flags, so all of these notifications share one PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(this, 0, listIntent, 0);

        // Vibration and sound are repeated on the builder because below O there is no channel to
        // carry them.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_icon_noti)
                .setContentTitle(localizedTitle)
                .setContentText(localizedMessage)
                .setVibrate(new long[]{
                        100, 1000, 100, 1000, 100, 1000, 100, 1000
                })
                .setSound(Uri.parse("android.resource://com.belrato.soler/" + R.raw.notification))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(localizedMessage))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pi)
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(notificationId, builder.build());
        notificationId++;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.i("FCM", "MESSAGE: " + message.getData().toString());

        Map<String, String> data = message.getData();
        assert data != null;

        // The alert is handled before the payload. A malformed alert returns early, which also
        // skips the payload of the same message.
        if (data.containsKey("alert")) {
            JSONObject alertObj;
            try {
                alertObj = new JSONObject(data.get("alert"));
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            showAlert(alertObj);
        }

        if (data.containsKey("payload")) {
            JSONObject payloadObj;
            try {
                payloadObj = new JSONObject(data.get("payload"));
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            handlePayload(payloadObj);
        }
    }


}
