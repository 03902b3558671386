/*
 * Runs the app's user flows under Robolectric, each opening ListenActivity through the launcher
 * intent. They cover permissions, starting and stopping listening, the alarm a clap rings, the
 * notification that reopens the screen, the FAQ dialog and the settings screen. Claps go through
 * the real DetectingService fed by Microphone: startListening builds the service from the intent
 * the screen started, and clap plays a short loud tone and waits until its broadcast arrives on
 * the main looper. newUser resets static app state, the broadcast manager and the system ringtone
 * before each test. stopListening destroys any service still running, so its recording thread
 * ends.
 */
package com.pelvera.claptofindphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvera.claptofindphone.Service.DetectingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * What a user does with the app, each from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneFinderTest {

    /**
     * Set as the system ringtone in newUser and given media info, so the alarm's player can load
     * it.
     */
    private static final Uri RINGTONE = Uri.parse("content://media/internal/audio/media/7");
    private static final int MUSIC = AudioManager.STREAM_MUSIC;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final Microphone microphone = new Microphone();
    /**
     * Set by startListening. assertServiceStopped clears it after destroying the service itself.
     */
    private ServiceController<DetectingService> service;

    @Before
    public void newUser() {
        // The app keeps its settings and alarm state in static fields, which outlive a test.
        ListenActivity.clapDetected = ListenActivity.listening = false;
        ListenActivity.soundEnabled = ListenActivity.vibrationEnabled = true;
        ListenActivity.flashlight = ListenActivity.showNotification = true;
        ListenActivity.mediaPlayer = null;
        ListenActivity.ringtoneUri = null;
        ListenActivity.alarmVolume = -1;
        ListenActivity.cam = null;
        // LocalBroadcastManager keeps one instance in a static field, which holds an earlier
        // test's context and receivers. Clearing it makes getInstance build a fresh one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // launcherOpensTheListenScreen expects ListenActivity.ringtoneUri to take this default.
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, RINGTONE.toString());
        // ShadowMediaPlayer refuses a data source that has no MediaInfo; this one lasts 1000 ms
        // and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RINGTONE), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Reports a camera flash, so the alarm can turn the torch on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // The level before listening; stopping, or the reopened screen, must bring the stream back
        // to 5.
        audio.setStreamVolume(MUSIC, 5, 0);
        // Every AudioRecord created from here on reads from microphone.
        ShadowAudioRecord.setSource(microphone);
    }

    @After
    public void stopListening() {
        if (service != null) {
            // Ends the recording thread, which would otherwise run on into the next test.
            service.destroy();
        }
        ShadowAudioRecord.clearSource();
    }

    private static ActivityController<ListenActivity> launch() {
        // setup brings the activity up to resumed, as a launcher tap would.
        return Robolectric.buildActivity(ListenActivity.class, Launch.launcherIntent()).setup();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Runs what the click posted to the main thread before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shown(Activity screen, int id) {
        // isShown also needs every ancestor to be visible.
        return screen.findViewById(id).isShown();
    }

    private static TextView status(Activity screen) {
        return (TextView) screen.findViewById(R.id.statusTextView);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(ListenActivity.notificationManager);
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    /**
     * Taps start with the microphone granted, and Android runs the service that the screen started.
     */
    private void startListening(ListenActivity screen) {
        // Granting first lets the click start the service without a permission request.
        // Robolectric only records startService, so the recorded intent is run by hand: create,
        // then onStartCommand with flags 0 and start id 1.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(screen, R.id.startListeningButton);
        service = Robolectric.buildService(DetectingService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private void clap() {
        // 20 ms at amplitude 30000 after 200 ms of silence makes two loud blocks and then a quiet
        // one, which ends the clap in DetectingService.isClap.
        microphone.play(20, 30000);
        microphone.awaitPlayed();
    }

    private void assertServiceStopped() {
        // Robolectric records stopService without destroying the service, so the test does it.
        // Clearing the field keeps stopListening from destroying it twice.
        assertEquals(DetectingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        service = null;
    }

    private SettingsActivity openSettings(ListenActivity screen) {
        click(screen, R.id.imgSetting);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is only recorded, so the settings screen is built from it by hand.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @Test
    public void launcherOpensTheListenScreen() {
        assertEquals(ListenActivity.class.getName(), Launch.launcherIntent().getComponent().getClassName());
        ListenActivity screen = launch().get();
        for (int id : new int[]{R.id.imgInfo, R.id.imgSetting, R.id.ivback, R.id.startListeningButton}) {
            assertTrue(shown(screen, id));
        }
        assertFalse(shown(screen, R.id.stopListeningButton));
        // With alarmVolume reset to -1, the first launch takes the music stream's maximum.
        assertEquals(audio.getStreamMaxVolume(MUSIC), ListenActivity.alarmVolume);
        assertEquals(RINGTONE, ListenActivity.ringtoneUri);
    }

    @Test
    public void startAsksForPermissionsAndStartsTheServiceOnceTheMicrophoneIsGranted() {
        ListenActivity screen = launch().get();
        click(screen, R.id.startListeningButton);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // With none granted, all three permissions are asked for, in this order.
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        // Nothing starts before the user answers.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shown(screen, R.id.startListeningButton));

        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Hands the screen the answer Android would give after the user grants all three.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DetectingService.class.getName(), started.getComponent().getClassName());
        assertEquals("start", started.getStringExtra("action"));
        assertFalse(shown(screen, R.id.startListeningButton));
        assertTrue(shown(screen, R.id.stopListeningButton));
    }

    @Test
    public void startAsksOnlyForMissingPermissionsAndShowsTheRationaleFirstWhereAndroidSaysSo() {
        // Only the microphone is left missing, and Android is told that a rationale should be
        // shown for it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        ListenActivity screen = launch().get();
        click(screen, R.id.startListeningButton);
        // The rationale dialog comes first, so nothing has been requested yet.
        assertNull(shadowOf(screen).getLastRequestedPermission());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After OK, only the missing microphone permission is requested.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void clapAfterAVisitToSettingsRingsTheAlarmUntilASecondClap() {
        // A silent ringer lets the test see the alarm switch the phone back to normal.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        ActivityController<ListenActivity> controller = launch();
        ListenActivity screen = controller.get();
        click(openSettings(screen), R.id.ivback);
        // Leaving settings pauses and resumes the listen screen, as on a device.
        controller.pause().resume();
        startListening(screen);
        clap();

        assertTrue(ListenActivity.mediaPlayer.isLooping());
        assertTrue(shadowOf(ListenActivity.mediaPlayer).isReallyPlaying());
        assertEquals(ListenActivity.alarmVolume, audio.getStreamVolume(MUSIC));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        ShadowVibrator vibrator = shadowOf(ListenActivity.vibrator);
        assertTrue(vibrator.isVibrating());
        // Pattern 0, 500, 1000 starts at once, vibrates 500 ms and pauses 1000 ms; repeat index 0
        // loops the whole pattern.
        assertArrayEquals(new long[]{0, 500, 1000}, vibrator.getPattern());
        assertEquals(0, vibrator.getRepeat());
        // The torch shows as a previewing camera whose flash mode is torch.
        assertTrue(shadowOf(ListenActivity.cam).isPreviewing());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, ListenActivity.cam.getParameters().getFlashMode());
        assertEquals("Clap Detected!", status(screen).getText().toString());
        assertEquals(Color.RED, status(screen).getCurrentTextColor());
        Notification notification = notifications().getNotification(0);
        assertEquals(app.getString(R.string.stopAlarm), notification.extras.getString(Notification.EXTRA_TEXT));
        // The screen closes itself once the alarm rings; the notification leads back to it.
        assertTrue(screen.isFinishing());

        clap();
        // A clap while the alarm rings stops it.
        assertFalse(vibrating());
    }

    @Test
    public void stopRestoresTheVolumeAndStopsTheService() {
        ListenActivity screen = launch().get();
        startListening(screen);
        // Changed after listening started; stopping must go back to 5, the level before it.
        audio.setStreamVolume(MUSIC, 9, 0);
        click(screen, R.id.stopListeningButton);
        assertEquals(5, audio.getStreamVolume(MUSIC));
        assertServiceStopped();
        assertTrue(shown(screen, R.id.startListeningButton));
        assertFalse(shown(screen, R.id.stopListeningButton));
    }

    @Test
    public void theAlarmNotificationReopensTheScreenWhichStopsTheAlarmAndListensAgain() {
        startListening(launch().get());
        clap();
        MediaPlayer player = ListenActivity.mediaPlayer;
        Camera torch = ListenActivity.cam;
        // Robolectric keeps the intent inside the notification's PendingIntent; opening a
        // ListenActivity with it is what a tap on the notification does.
        Intent tap = shadowOf(notifications().getNotification(0).contentIntent).getSavedIntent();
        ListenActivity screen = Robolectric.buildActivity(ListenActivity.class, tap).setup().get();

        assertEquals("You Found Me!", status(screen).getText().toString());
        assertEquals(5, audio.getStreamVolume(MUSIC));
        assertFalse(vibrating());
        // END means the old player was released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(shadowOf(torch).isReleased());
        // The alarm notification has been cancelled.
        assertNull(notifications().getNotification(0));
        assertServiceStopped();

        // The reopened screen can listen again and ring a new alarm.
        startListening(screen);
        clap();
        assertEquals("Clap Detected!", status(screen).getText().toString());
        assertTrue(vibrating());
    }

    @Test
    public void infoShowsTheFaq() {
        ListenActivity screen = launch().get();
        click(screen, R.id.imgInfo);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // AlertDialog shows its message in android.R.id.message.
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.infoText), message.getText().toString());
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("OK", ok.getText().toString());
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void settingsImageOpensSettingsAndBackClosesEachScreen() {
        ListenActivity screen = launch().get();
        SettingsActivity settings = openSettings(screen);
        click(settings, R.id.ivback);
        assertTrue(settings.isFinishing());
        click(screen, R.id.ivback);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void settingsShowTheCurrentSettings() {
        ListenActivity screen = launch().get();
        SettingsActivity settings = openSettings(screen);
        // Both start checked after newUser, so each click turns one off.
        click(settings, R.id.enableVibrationCheckbox);
        click(settings, R.id.showflashlightCheckbox);
        click(settings, R.id.ivback);

        settings = openSettings(screen);
        // A new settings screen reads the values back, which shows the choices were kept.
        assertTrue(((CheckBox) settings.findViewById(R.id.enableSoundCheckbox)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.enableVibrationCheckbox)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.showflashlightCheckbox)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.showNotificationsCheckbox)).isChecked());
        SeekBar volume = (SeekBar) settings.findViewById(R.id.soundVolumeSeekBar);
        assertEquals(audio.getStreamMaxVolume(MUSIC), volume.getMax());
        // The seek bar spans the music stream's range and starts at the alarm volume.
        assertEquals(ListenActivity.alarmVolume, volume.getProgress());
    }

    @Test
    public void soundVibrationAndFlashlightSwitchedOffAreLeftOutOfTheAlarm() {
        ListenActivity screen = launch().get();
        SettingsActivity settings = openSettings(screen);
        // With all three off, a clap only changes the status text.
        click(settings, R.id.enableSoundCheckbox);
        click(settings, R.id.enableVibrationCheckbox);
        click(settings, R.id.showflashlightCheckbox);
        click(settings, R.id.ivback);
        startListening(screen);
        clap();
        assertEquals("Clap Detected!", status(screen).getText().toString());
        assertNull(ListenActivity.mediaPlayer);
        assertFalse(vibrating());
        assertNull(ListenActivity.cam);
    }

    @Test
    public void volumeSeekBarSetsTheAlarmVolume() {
        SettingsActivity settings = openSettings(launch().get());
        ((SeekBar) settings.findViewById(R.id.soundVolumeSeekBar)).setProgress(7);
        assertEquals(7, ListenActivity.alarmVolume);
    }

    @Test
    public void notificationsCheckBoxPostsAndClearsTheNotification() {
        SettingsActivity settings = openSettings(launch().get());
        // Notifications start on, so the first click turns them off and the second turns them back
        // on, which posts the idle notification.
        click(settings, R.id.showNotificationsCheckbox);
        click(settings, R.id.showNotificationsCheckbox);
        Notification notification = notifications().getNotification(0);
        assertEquals("Not listening", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping it opens ListenActivity.
        assertEquals(ListenActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        click(settings, R.id.showNotificationsCheckbox);
        assertNull(notifications().getNotification(0));
    }

    @Test
    public void chooseSoundTakesThePickedRingtoneAndACancelKeepsIt() {
        SettingsActivity settings = openSettings(launch().get());
        click(settings, R.id.chooseSoundFileButton);
        // The picker is started for a result, so its answer arrives through receiveResult.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri picked = Uri.parse("content://media/internal/audio/media/9");
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        assertEquals(picked, ListenActivity.ringtoneUri);
        // A cancelled pick leaves the earlier choice in place.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(picked, ListenActivity.ringtoneUri);
    }
}
