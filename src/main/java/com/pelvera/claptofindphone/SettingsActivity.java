/*
 * Shows and edits the alarm options that ListenActivity keeps in static fields. Each checkbox tap
 * writes its flag, the seek bar writes alarmVolume as it moves, and the ringtone picker's result
 * replaces ringtoneUri. The views are filled from those fields once, in bindview, when the screen
 * is created. Nothing here writes the values to storage, so they last only as long as the process.
 * Ticking the notification box also posts a "Not listening" notification under the id
 * ListenActivity uses for its alarm, and unticking it cancels that notification.
 */
package com.pelvera.claptofindphone;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    TextView soundVibrationText;
    TextView soundSettingsText;
    TextView volumeText;
    TextView notificationSettingsText;
    CheckBox soundCheckBox;
    CheckBox vibrationCheckBox;
    CheckBox notificationCheckBox;
    CheckBox flashlightCheckBox;
    SeekBar volumeSeekBar;
    Button chooseSoundButton;
    private SharedPreferences mAudiopath;
    private Context context = this;
    private InterstitialAd interstitialAdFB;

    /**
     * Finds the views, attaches their listeners and then fills them from ListenActivity's current
     * values. The order matters for the seek bar, whose listener reacts to the filling below.
     */
    private void bindview() {

        soundVibrationText = findViewById(R.id.enableSoundVibrationTextView);

        soundSettingsText = findViewById(R.id.soundSettingsTextView);

        volumeText = findViewById(R.id.soundVolumeTextView);

        notificationSettingsText = findViewById(R.id.notificationSettingsTextView);

        soundCheckBox = findViewById(R.id.enableSoundCheckbox);
        soundCheckBox.setOnClickListener(this);

        vibrationCheckBox = findViewById(R.id.enableVibrationCheckbox);
        vibrationCheckBox.setOnClickListener(this);

        notificationCheckBox = findViewById(R.id.showNotificationsCheckbox);
        notificationCheckBox.setOnClickListener(this);

        flashlightCheckBox = findViewById(R.id.showflashlightCheckbox);
        flashlightCheckBox.setOnClickListener(this);

        volumeSeekBar = findViewById(R.id.soundVolumeSeekBar);

        ImageView ivback = findViewById(R.id.ivback);
        ivback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Writes every change, whether it comes from the user or from setProgress below. Because
        // the listener is attached first, loading the stored value also passes through it, and
        // setProgress clamps a value outside the bar's range to that range.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ListenActivity.alarmVolume = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        chooseSoundButton = findViewById(R.id.chooseSoundFileButton);
        chooseSoundButton.setOnClickListener(this);

        // setChecked does not fire the click listener, so filling the boxes does not write the
        // flags back.
        if (ListenActivity.soundEnabled) {
            soundCheckBox.setChecked(true);
        } else {
            soundCheckBox.setChecked(false);
        }
        if (ListenActivity.vibrationEnabled) {
            vibrationCheckBox.setChecked(true);
        } else {
            vibrationCheckBox.setChecked(false);
        }
        volumeSeekBar.setProgress(ListenActivity.alarmVolume);
        if (ListenActivity.showNotification) {
            notificationCheckBox.setChecked(true);
        } else {
            notificationCheckBox.setChecked(false);
        }
        if (ListenActivity.flashlight) {
            flashlightCheckBox.setChecked(true);
        } else {
            flashlightCheckBox.setChecked(false);
        }
    }

    /**
     * Builds a new ad on each call and shows it from onAdLoaded once it has arrived.
     */
    private void loadFBInterstitialAd() {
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
        if (interstitialAdFB != null && interstitialAdFB.isAdLoaded()) {
            interstitialAdFB.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked. A cancelled pick, or a result with no uri, keeps the
        // previous sound.
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                ListenActivity.ringtoneUri = uri;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.enableSoundCheckbox: {
                // Each checkbox case copies the box's new state into the matching ListenActivity
                // flag. The change takes effect at the next handled clap.
                if (soundCheckBox.isChecked()) {
                    ListenActivity.soundEnabled = true;
                } else {
                    ListenActivity.soundEnabled = false;
                }
                break;
            }
            case R.id.enableVibrationCheckbox: {
                if (vibrationCheckBox.isChecked()) {
                    ListenActivity.vibrationEnabled = true;
                } else {
                    ListenActivity.vibrationEnabled = false;
                }
                break;
            }
            case R.id.chooseSoundFileButton: {
                // Silent is not offered, so a successful pick always names a sound. The result
                // arrives in onActivityResult, and the ad loads alongside the picker.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                startActivityForResult(intent, 0);
                loadFBInterstitialAd();
                break;
            }
            case R.id.showflashlightCheckbox: {
                if (flashlightCheckBox.isChecked()) {
                    ListenActivity.flashlight = true;
                } else {
                    ListenActivity.flashlight = false;
                }
                break;
            }
            case R.id.showNotificationsCheckbox: {
                if (notificationCheckBox.isChecked()) {
                    ListenActivity.showNotification = true;
                    //intent that can bring the listen activity to the front when the notification is pressed
                    Intent pIntent = new Intent(this, ListenActivity.class);
                    // REORDER_TO_FRONT brings a running ListenActivity forward instead of stacking
                    // a new copy of it.
                    pIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    PendingIntent mainIntent = PendingIntent.getActivity(this, 0, pIntent, 0);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

                    builder.setContentTitle("Clap! Phone Finder")
                            .setContentText("Not listening")
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentIntent(mainIntent)
                            .setOngoing(true)
                            .setAutoCancel(true);

                    NotificationManager nm = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
                    // Id 0 is the id ListenActivity uses for its alarm notification, so this
                    // replaces a running alarm's notification.
                    nm.notify(0, builder.build());
                } else {
                    ListenActivity.showNotification = false;
                    // clearNotification relies on ListenActivity.notificationManager, which a
                    // ListenActivity screen sets in its bindview.
                    ListenActivity.clearNotification();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        bindview();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
