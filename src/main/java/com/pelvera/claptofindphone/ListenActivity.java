/*
 * Runs the clap-listening screen. A start tap asks for microphone and storage access, saves the
 * music volume and starts DetectingService. A "Clap" broadcast on the local broadcast manager then
 * sets off the alarm: it forces the ringer to normal, loops the chosen sound at alarmVolume,
 * vibrates and lights the torch (each only when its flag allows), posts notification 0 and closes
 * the screen. Tapping that notification opens a new screen whose onResume presses stop, and stop
 * undoes each of these steps and stops the service. Alarm state lives in static fields so that the
 * screen stopping the alarm need not be the one that started it, and SettingsActivity writes the
 * option flags.
 */
package com.pelvera.claptofindphone;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.pelvera.claptofindphone.Service.DetectingService;
import com.pelvera.claptofindphone.easypermissions.AfterPermissionGranted;
import com.pelvera.claptofindphone.easypermissions.EasyPermissions;

public class ListenActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView infoImage;
    ImageView settingsImage;

    ImageView startButton;
    ImageView stopButton;
    TextView statusText;
    /**
     * True from the first handled "Clap" until stop. While it is true, further claps do not
     * restart the alarm, and a resumed screen presses stop by itself.
     */
    public static boolean clapDetected = false;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so that a new screen can take the receiver of a finished one off, which would
     * otherwise run the alarm on the old screen and then cancel the vibration from the new one.
     */
    static BroadcastReceiver clapReceiver;
    /**
     * Option flags written by SettingsActivity and read only when a clap is handled, so a change
     * applies to the next alarm and not to one already running.
     */
    static boolean soundEnabled = true;
    /**
     * The sound the alarm loops. If there is no default ringtone and none was picked, it stays
     * null and no player is created.
     */
    public static Uri ringtoneUri = null;
    /**
     * Player of the running alarm, kept static so that a later screen's stop can stop and release
     * it.
     */
    public static MediaPlayer mediaPlayer;
    /**
     * Used as an index on STREAM_MUSIC, so it has to stay between 0 and that stream's maximum.
     * It is -1 until the first screen sets it to that maximum.
     */
    static int alarmVolume = -1;
    /**
     * Set only when an alarm vibrates. Both stop and a repeated clap cancel the vibration through
     * this field.
     */
    public static Vibrator vibrator;
    /**
     * Set true by a start tap and set false only when a clap is handled.
     * onRequestPermissionsResult reads it to decide whether a start tap is still waiting.
     */
    static boolean listening = false;
    Context context = this;
    /**
     * Music volume saved by a start tap and put back by stop.
     */
    static int originalVolume = 0;
    /**
     * Ringer mode saved just before the alarm forces it to normal. Stop reads it back only after
     * an alarm with sound has run.
     */
    static int originalRingerMode;
    public static NotificationManager notificationManager;
    /**
     * Camera held open for the torch while the alarm runs. Stop releases it and sets it back to
     * null.
     */
    public static Camera cam;
    public static boolean flashlight = true;
    Camera.Parameters cameraParameters;
    static boolean showNotification = true;
    public static boolean vibrationEnabled = true;
    private InterstitialAd interstitialAdFB;
    private com.google.android.gms.ads.InterstitialAd mInterstitialAdMob;

    /**
     * Sets up defaults, views and the clap receiver. It must run before onResume, which uses
     * localBroadcastManager and registers the receiver built here.
     */
    private void bindview() {

        // get default ringtone, unless one was chosen already
        if (ringtoneUri == null)
            ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
        AudioManager am = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
        // The first screen sets the volume to the stream maximum. A later one keeps the value
        // chosen in settings.
        if (alarmVolume < 0)
            alarmVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        //get the notification manager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        infoImage = findViewById(R.id.imgInfo);
        infoImage.setOnClickListener(this);

        settingsImage = findViewById(R.id.imgSetting);
        settingsImage.setOnClickListener(this);

        startButton = findViewById(R.id.startListeningButton);
        startButton.setOnClickListener(this);
        stopButton = findViewById(R.id.stopListeningButton);
        stopButton.setOnClickListener(this);

        ImageView ivback = findViewById(R.id.ivback);
        ivback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        statusText = findViewById(R.id.statusTextView);



        // The previous screen's receiver is taken off first, because the static field is about to
        // drop the only reference to it.
        localBroadcastManager.unregisterReceiver(clapReceiver);
        clapReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the first clap after a start or stop is handled. listening is dropped and
                // clapDetected raised at once, so any later broadcast goes to the else branch.
                if (intent.getAction().equals("Clap") && !clapDetected) {
                    listening = false;
                    clapDetected = true;
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    int wakeLockFlags =
                            PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                                    PowerManager.ACQUIRE_CAUSES_WAKEUP;
                    // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken. The lock
                    // is released at the end of this handler, so it wakes the screen but does not
                    // keep it on.
                    PowerManager.WakeLock wake = pm.newWakeLock(wakeLockFlags, "TAG");
                    wake.acquire();
                    if (soundEnabled) {
                        AudioManager am = (AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE);
                        // The ringer mode is forced to normal so that a silent or vibrate-only
                        // setting does not mute the alarm. Stop puts the saved mode back.
                        originalRingerMode = am.getRingerMode();
                        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        // alarmVolume is passed as it stands, whether it came from the first
                        // screen's maximum or from the settings seek bar.
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, alarmVolume, 0);
                        // MediaPlayer.create gives null when the sound cannot be prepared, so the
                        // player is only started when one was actually made.
                        if (ringtoneUri != null)
                            mediaPlayer = MediaPlayer.create(context, ringtoneUri);
                        if (mediaPlayer != null) {
                            mediaPlayer.setLooping(true);
                            mediaPlayer.start();
                        }
                    }
                    if(vibrationEnabled) {
                        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        // The pattern is off 0 ms, on 500 ms, off 1000 ms. Repeat index 0 loops it
                        // from the start, so the phone buzzes half a second in every one and a
                        // half seconds until cancel.
                        long[] pattern = { 0, 500, 1000 };
                        vibrator.vibrate(pattern, 0);
                    }
                    // Camera errors are printed and skipped so that sound and vibration still run.
                    // If the camera opened before a later step failed, cam stays set, and stop
                    // still releases it.
                    if (flashlight && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                        try {
                            cam = Camera.open();
                            cameraParameters = cam.getParameters();
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            cam.setParameters(cameraParameters);
                            cam.startPreview();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    statusText.setText("Clap Detected!");
                    statusText.setTextColor(Color.RED);
                    statusText.setTextSize(40);
                    statusText.setVisibility(View.VISIBLE);
                    startButton.setVisibility(View.GONE);
                    stopButton.setVisibility(View.VISIBLE);

                    //intent that can start this activity when the notification is pressed
                    Intent pIntent = new Intent(context, ListenActivity.class);
                    PendingIntent mainIntent = PendingIntent.getActivity(context, 0, pIntent, 0);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

                    builder.setContentTitle("Phone Finder By Clap")
                            .setContentText(getString(R.string.stopAlarm))
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentIntent(mainIntent)
                            .setOngoing(true)
                            .setAutoCancel(true);


                    // Id 0 is also used by the notification from SettingsActivity, so each
                    // replaces the other and one cancel removes either.
                    notificationManager.notify(0, builder.build());
                    wake.release();
                    // The screen closes while the alarm keeps running through the static player,
                    // vibrator and camera.
                    finish();
                }
                else {
                    // Only "Clap" and "Stop" are registered, so this branch is reached by "Stop"
                    // or by a "Clap" while an alarm already runs. The repeated clap cancels the
                    // vibration, and the error from a vibrator that was never set is swallowed.
                    if(!intent.getAction().equals("Stop")) {
                        try {
                            vibrator.cancel();
                        } catch (Exception e) {

                        }
                    }
                }
            }
        };

    }

    /**
     * Static so that SettingsActivity can remove notification 0. It needs notificationManager to
     * have been set by a screen's bindview first.
     */
    public static void clearNotification() {
        notificationManager.cancel(0);
    }

    private void loadAdmobAd() {
        mInterstitialAdMob.loadAd(new AdRequest.Builder().build());
    }
    private void loadFBInterstitialAd() {
        // Builds a new ad on each call and shows it from onAdLoaded as soon as it arrives.
        interstitialAdFB = new InterstitialAd(this, getResources().getString(R.string.fb_interstitial));
        // Set a listener to get notified on changes or when the user interact with the ad.
        interstitialAdFB.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial ad displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                // Show the ad
                showFBInterstitial();
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        });

        interstitialAdFB.loadAd();
    }


    private void showFBInterstitial() {
        // Shows nothing if no ad has been made or the ad has not finished loading.
        if (interstitialAdFB != null && interstitialAdFB.isAdLoaded()) {
            interstitialAdFB.show();
        }
    }

    private void showInfoDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.infoText);
        dialog.setCancelable(true);
        dialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog alert = dialog.create();
        alert.setTitle("FAQ");
        alert.show();
    }

    @AfterPermissionGranted(123)
    public void permissionAlert() {
        // Asks for all three permissions together whenever any one is missing. The user's answer
        // arrives in onRequestPermissionsResult.
        String[] perms = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, "This app needs access to your storage so you can save photos.",
                    100, perms);
        }
    }

    /**
     * Returns false when there is no active network, and true when one is connected or still
     * connecting.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgInfo: {
                showInfoDialog();
                showAdmobInterstitial();
                break;
            }
            case R.id.imgSetting: {
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                showAdmobInterstitial();
                break;
            }
            // The ad load and the permission request happen on every tap, including a tap that
            // stops at the microphone check below.
            case R.id.startListeningButton: {
                loadFBInterstitialAd();
                permissionAlert();
                // Listening starts once the microphone is granted, here or when the user grants it.
                if (!EasyPermissions.hasPermissions(this, Manifest.permission.RECORD_AUDIO))
                    break;
                startButton.setEnabled(false);
                listening = true;
                AudioManager am = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
                // Saved before the service starts so that stop can put the music volume back after
                // the alarm has raised it.
                originalVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                Intent startListening = new Intent(this, DetectingService.class);
                startListening.putExtra("action", "start");
                startService(startListening);
                startButton.setVisibility(View.GONE);
                stopButton.setEnabled(true);
                stopButton.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.stopListeningButton: {
                loadFBInterstitialAd();
                stopButton.setEnabled(false);
                // Notification 0 is cancelled here and again by clearNotification below.
                notificationManager.cancel(0);
                AudioManager am = (AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE);
                // Restores the volume that was saved when listening started, and the ringer mode
                // that the alarm forced to normal.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
                // The ringer mode is only saved when an alarm with sound runs, so it is only
                // restored in that case.
                if (clapDetected && soundEnabled)
                    am.setRingerMode(originalRingerMode);
                clearNotification();
                Intent stopListening = new Intent(this, DetectingService.class);
                stopService(stopListening);
                if(clapDetected){
                    statusText.setText("You Found Me!");
                    statusText.setTextColor(getResources().getColor(R.color.colorAccent));
                    statusText.setTextSize(40);
                }
                // The vibrator and player are only touched when an alarm has run, so a stop before
                // any clap leaves them alone.
                if(vibrator != null && clapDetected) {
                    vibrator.cancel();
                }
                if(mediaPlayer != null && clapDetected) {
                    try {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                    } catch (Exception e) {
                        Log.e("Exception", e.getMessage() + "_nbjkhvkjh");
                    }
                    // The released player is dropped, so that it is never started again.
                    mediaPlayer = null;
                }
                // The camera is released whenever it is set, even if torch setup failed after it
                // opened.
                if(cam != null) {
                    cam.stopPreview();
                    cam.release();
                    cam = null;
                }
                startButton.setVisibility(View.VISIBLE);
                startButton.setEnabled(true);
                stopButton.setVisibility(View.GONE);
                // Cleared last, after the checks above have used it, so that the next clap is
                // handled again.
                clapDetected = false;
                break;
            }

            default:
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listen);
        // The ad object is built before loadAdmobAd, which uses it. bindview also runs here,
        // before onResume needs localBroadcastManager and the receiver.
        mInterstitialAdMob = createAdmobInterstitial();
        loadAdmobAd();
        bindview();

    }

    private com.google.android.gms.ads.InterstitialAd createAdmobInterstitial() {
        com.google.android.gms.ads.InterstitialAd interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdOpened() {

            }

            // A new ad is requested after each one closes, so the next info or settings tap can
            // show one.
            @Override
            public void onAdClosed() {
                loadAdmobAd();
            }
        });
        return interstitialAd;
    }

    private void showAdmobInterstitial() {
        // A tap shows nothing until an ad has loaded.
        if (mInterstitialAdMob != null && mInterstitialAdMob.isLoaded()) {
            mInterstitialAdMob.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A start tap that waited for the microphone goes on now.
        if (!listening && EasyPermissions.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
            // performClick runs the start branch again, which now passes its microphone check and
            // starts the service.
            startButton.performClick();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered again on every resume, once: registered twice, it would take
        // one clap as two and cancel the vibration that the first one started.
        localBroadcastManager.unregisterReceiver(clapReceiver);
        IntentFilter clapFilter = new IntentFilter();
        clapFilter.addAction("Clap");
        clapFilter.addAction("Stop");
        localBroadcastManager.registerReceiver(clapReceiver, clapFilter);
        // A screen that resumes while an alarm runs, such as one opened from the notification,
        // stops the alarm at once.
        if(clapDetected) {
            stopButton.performClick();
        }
    }
}
