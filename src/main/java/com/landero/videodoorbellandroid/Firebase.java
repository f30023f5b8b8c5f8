/*
 * Handles incoming push messages by bringing MainActivity to the front with the extra
 * "launch_from_notification" set and logging an analytics event. The message's payload is not
 * read. A new messaging token is only written to the log.
 */
package com.landero.videodoorbellandroid;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class Firebase extends FirebaseMessagingService {
    public static final String TAG = "FirebaseService";
    public static final String FirebaseToken = "FirebaseToken";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived called");

        // Call app from background
        Intent intent = new Intent(this, MainActivity.class);
        // The start comes from a service context with no activity task, so FLAG_ACTIVITY_NEW_TASK
        // is needed.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("launch_from_notification", true);
        getApplicationContext().startActivity(intent);

        FirebaseAnalytics.getInstance(this).logEvent("Incoming_call_notification", null);
    }


    @Override
    public void onNewToken(String token) {
        Log.d("Firebase new token", token);
    }
}
