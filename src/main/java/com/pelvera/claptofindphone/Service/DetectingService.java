/*
 * Records the microphone on a worker thread in 10 ms blocks and reports each clap as a local
 * "Clap" broadcast. onStartCommand starts the thread once. listen() owns the AudioRecord and hands
 * each block to isClap, whose fields only that thread touches. onDestroy clears the volatile
 * listening flag, which the loop checks between reads, so recording ends after the current read
 * and the recorder is then released.
 */
package com.pelvera.claptofindphone.Service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Started with the extra action=start, it records the microphone on a background thread and sends
 * the local broadcast "Clap" for each clap it hears, until the service is stopped.
 */
public class DetectingService extends Service {

    /**
     * Mono 16-bit PCM at this rate, so BLOCK is 44100 / 100 = 441 samples.
     */
    static final int SAMPLE_RATE = 44100;
    /**
     * 10 ms of sound. Each block is judged by its loudest sample.
     */
    static final int BLOCK = SAMPLE_RATE / 100;
    /**
     * A clap has to peak at least this loud, about a quarter of full scale.
     */
    static final int LOUD = 8000;
    /**
     * A clap rises to at least this many times the level before it, and falls back below its
     * peak divided by this within MAX_CLAP_BLOCKS blocks. A sound that stays loud is no clap.
     */
    static final int RISE = 4;
    /**
     * Five blocks are 50 ms after the block that opened the clap.
     */
    static final int MAX_CLAP_BLOCKS = 5;

    /**
     * Written on the main thread by onDestroy and read by the recording thread, hence volatile.
     */
    private volatile boolean listening;
    /**
     * Set by the first start command and never cleared, so later start commands start no second
     * thread.
     */
    private Thread thread;
    private int background;
    /**
     * Highest peak of a clap in progress, or 0 when none is open.
     */
    private int clapPeak;
    private int blocksSincePeak;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action starts nothing.
        if (intent != null && "start".equals(intent.getStringExtra("action")) && thread == null) {
            listening = true;
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    listen();
                }
            });
            thread.start();
        }
        // If the process is killed, Android does not recreate the service by itself.
        return START_NOT_STICKY;
    }

    private void listen() {
        // getMinBufferSize counts bytes, so 2 * BLOCK = 882 bytes is one block of 16-bit samples.
        // The max keeps room for at least that and also overrides a negative error code.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 2 * BLOCK);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        try {
            // Without the microphone permission the recorder is never initialized.
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                return;
            }
            recorder.startRecording();
            short[] block = new short[BLOCK];
            while (listening) {
                // read may return fewer samples than asked for, or a negative error code. Only a
                // positive count is judged, and only over that many samples.
                int read = recorder.read(block, 0, BLOCK);
                if (read > 0 && isClap(block, read)) {
                    // Sent from the worker thread; receivers registered with LocalBroadcastManager
                    // run later on the main thread.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("Clap"));
                }
            }
        } finally {
            // Also runs on the early return, so the recorder is released either way.
            recorder.release();
        }
    }

    /**
     * Takes the next block of samples and tells whether a clap has just ended: a sudden rise to a
     * loud peak that falls back quickly.
     */
    boolean isClap(short[] samples, int count) {
        int peak = 0;
        for (int i = 0; i < count; i++) {
            peak = Math.max(peak, Math.abs(samples[i]));
        }
        boolean clap = false;
        // A clap is open. Example with a 20 ms tone at 30000 after silence: block 1 opens it with
        // clapPeak 30000; block 2 gives 30000 * 4 > 30000 and counts 1; block 3, silent, gives 0
        // <= 30000 and returns true.
        if (clapPeak > 0) {
            if (peak * RISE <= clapPeak) {
                clap = true;
                clapPeak = 0;
            } else if (++blocksSincePeak > MAX_CLAP_BLOCKS) {
                clapPeak = 0;
            } else {
                clapPeak = Math.max(clapPeak, peak);
            }
        } else if (peak >= LOUD && peak >= RISE * background) {
            clapPeak = peak;
            blocksSincePeak = 0;
        }
        // The level before a block is a running average over roughly the last 80 ms.
        background += (peak - background) / 8;
        return clap;
    }

    @Override
    public void onDestroy() {
        // Only signals the loop; the thread is not joined, so it may still be finishing its last
        // read when this returns.
        listening = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
