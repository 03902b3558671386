/*
 * Feeds AudioRecord under Robolectric. A test thread queues samples with play, and the service's
 * recording thread drains them through readInShortArray, which returns silence once the queue is
 * empty. reads counts those calls, so awaitPlayed can tell when the recorder has moved past the
 * played sound. Meanwhile await runs the main looper, so broadcasts sent from the recording thread
 * reach their receivers.
 */
package com.pelvera.claptofindphone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

/**
 * The recorder's sound in tests: silence, but for the sounds that a test plays into it.
 */
public class Microphone implements ShadowAudioRecord.AudioRecordSource {

    /**
     * Shared by the test thread and the recording thread, hence a concurrent queue.
     */
    private final Queue<Short> samples = new ConcurrentLinkedQueue<>();
    public volatile int reads;

    /**
     * 200 ms of silence, a 1 kHz tone of this amplitude for loudMs, and 200 ms of silence.
     */
    public void play(int loudMs, int amplitude) {
        // At 44100 samples a second, 200 ms is 8820 samples. So loudMs 20 gives 882 loud samples
        // out of 18522 in all.
        for (int i = 0; i < 44100 * (loudMs + 400) / 1000; i++) {
            boolean loud = i >= 8820 && i < 8820 + 44100 * loudMs / 1000;
            samples.add((short) (loud ? amplitude * Math.sin(2 * Math.PI * 1000 * i / 44100) : 0));
        }
    }

    /**
     * Waits until the recorder has read all that was played, and the main thread has run.
     */
    public void awaitPlayed() {
        await(() -> samples.isEmpty());
        int read = reads;
        // Two further reads are needed: once a second read after this point has begun, the read
        // that took the last samples and the one after it have both returned and been judged.
        await(() -> reads > read + 1);
    }

    @Override
    public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
        reads++;
        for (int i = 0; i < size; i++) {
            Short sample = samples.poll();
            // An empty queue reads as silence, so the recorder never waits for sound.
            data[offset + i] = sample == null ? 0 : sample;
        }
        try {
            // Paces the recording thread so it does not spin; an interrupt is kept as the thread's
            // flag.
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }

    /**
     * Runs the main looper until done holds, for up to five seconds.
     */
    public static void await(BooleanSupplier done) {
        // 1000 rounds of 5 ms make the five seconds. A timeout is not reported here; the caller's
        // assertion then fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle delivers whatever was posted after the final check.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
