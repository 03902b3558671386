/*
 * Drives DetectingService directly with the Microphone source and counts the "Clap" broadcasts it
 * sends. Each test starts from a fresh LocalBroadcastManager with one receiver, builds the service
 * with action=start so its recording thread runs, and destroys it afterwards. Broadcasts are
 * delivered on the main looper, which Microphone.awaitPlayed runs, so claps is checked only after
 * that wait.
 */
package com.pelvera.claptofindphone.Service;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.pelvera.claptofindphone.Microphone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DetectingServiceTest {

    private final Microphone microphone = new Microphone();
    /**
     * Incremented by the receiver on the main looper.
     */
    private int claps;
    private ServiceController<DetectingService> service;

    @Before
    public void startListening() {
        // Drops the instance an earlier test left, together with its receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        claps++;
                    }
                }, new IntentFilter("Clap"));
        ShadowAudioRecord.setSource(microphone);
        service = Robolectric.buildService(DetectingService.class,
                new Intent().putExtra("action", "start")).create().startCommand(0, 1);
    }

    @After
    public void stopListening() {
        service.destroy();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void eachClapIsBroadcastOnce() {
        microphone.play(20, 30000);
        // Each play adds 200 ms of silence on both sides, so 400 ms of quiet separates the tones.
        // By then the background has decayed to at most 7, far below a quarter of the second peak.
        microphone.play(20, 30000);
        microphone.awaitPlayed();
        assertEquals(2, claps);
    }

    @Test
    public void silenceQuietSoundAndSteadyLoudSoundAreNoClaps() {
        // A peak of 4000 is under the 8000 an onset needs.
        microphone.play(20, 4000);
        // The 1000 ms tone opens a candidate on its first block, and the seventh block drops it.
        // By then the background is about 18200, and 4 * 18200 is above 30000, so no later block
        // of the tone opens another one.
        microphone.play(1000, 30000);
        microphone.awaitPlayed();
        assertEquals(0, claps);
    }

    @Test
    public void stoppingEndsRecording() throws InterruptedException {
        service.destroy();
        // Lets the loop finish its current read and exit; the next 50 ms must then bring no new
        // read.
        Thread.sleep(50);
        int reads = microphone.reads;
        Thread.sleep(50);
        assertEquals(reads, microphone.reads);
    }
}
