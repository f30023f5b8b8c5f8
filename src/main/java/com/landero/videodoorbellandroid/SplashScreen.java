package com.landero.videodoorbellandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

/**
 * Entry activity. If the native library loaded, it signs in to Firebase anonymously, stores the
 * instance id token and opens MainActivity. Otherwise it only shows an incompatible-device dialog.
 */
public class SplashScreen extends Activity implements DialogInterface.OnClickListener {
    public static final String LAUNCH_FROM_PUSH = "LaunchFromPush";
    static final String TAG = "SplashScreen";
    /**
     * Set by the static block below. False means loadLibrary failed, and onCreate then skips all
     * startup work.
     */
    public static boolean libraryLoaded = false;
    private FirebaseAuth mAuth;

    static {
        // Runs once when the class loads, before any onCreate. UnsatisfiedLinkError is caught so
        // the activity can still start and explain the problem instead of crashing.
        try {
            Log.i(TAG,"Loading native library!");
            System.loadLibrary("native-lib");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError ex) {
            Log.e(TAG,"Unable to load the native library!",ex);
        }
    }


    /**
     * On API 26+ notifications are only shown through a channel, so this must run before any
     * visitor notification is posted.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("Doorbell", "Doorbell visitor", importance);
            channel.setDescription("Notifications for when a visitor is present");
            channel.enableVibration(false);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Load the default settings from the xml file, only if they have never been set before
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // Cancel all notifications from the notification manager
        NotificationManagerCompat.from(this).cancelAll();

        // Check if the native library is loaded, if so continue loading the app
        if (libraryLoaded) {
            // Create notification channel(s)
            createNotificationChannel();

            // App successfully started
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.logEvent("App_Started", null);
            Log.d("Firebase debugView", "onCreate event logged");

            // Initialize firebase authentication
            mAuth = FirebaseAuth.getInstance();

            // Sign-in completes asynchronously, after the redirect to MainActivity has been
            // scheduled. This listener is not bound to this activity, so the token is stored even
            // when sign-in finishes after the splash screen has gone.
            mAuth.signInAnonymously()
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) { // Sign in succesfull

                                Log.d("Firebase Auth", "Login succesfull");
                                // The token is requested only after a successful sign-in. A failed
                                // request is silently ignored, leaving any earlier stored token in
                                // place.
                                FirebaseInstanceId.getInstance().getInstanceId()
                                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                                            @Override
                                            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                                                if (task.isSuccessful()) {
                                                    // Get the firebase instance id token
                                                    String token = task.getResult().getToken();
                                                    Log.d("Firebase Token", "Token received");

                                                    // Store the token in the application preference manager
                                                    Context context = getApplicationContext();
                                                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                                                    SharedPreferences.Editor editor = sharedPref.edit();
                                                    editor.putString("FirebaseToken",token);
                                                    // Written synchronously under the key
                                                    // "FirebaseToken".
                                                    editor.commit();
                                                }
                                            }
                                        });


                            } else { // Sign in failed
                                Log.d("Firebase Auth", "Login failed:" + task.getException());

                            }
                        }
                    });

            // Check if its launched by a push notification
            boolean fromPush = getIntent().getBooleanExtra(LAUNCH_FROM_PUSH, false);

            if (fromPush) {
                // Launched from push notification
                Log.d(TAG, "Application started from notification");

                // A push launch skips the 2 second splash delay.
                finish();
                startActivity(new Intent(SplashScreen.this, MainActivity.class));
            } else {
                // Normal application startup
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Left with back meanwhile: the app stays closed
                        if (isFinishing()) return;
                        // Create intent to start the main application
                        finish();
                        Intent mainIntent = new Intent(SplashScreen.this, MainActivity.class);
                        startActivity(mainIntent);
                    }
                }, 2000);
            }

        } else {
            // Native library did not load, possibly wrong CPU type
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Incompatible device.");
            // Shows ABI and device so an unsupported CPU type can be identified.
            builder.setMessage("CPU: " + Build.CPU_ABI + "\n" +
                    "Device: " + Build.BRAND + " - " + Build.MODEL);

            builder.setCancelable(true);
            builder.setPositiveButton("Close", this);

            AlertDialog alert = builder.create();
            alert.show();
        }

    }

    /**
     * Handles the dialog's Close button: it closes the dialog and the activity. Cancelling the
     * dialog with back does not come through here.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        finish();
    }
}
