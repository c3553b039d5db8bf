/*
 * Tests SoundPool under Robolectric: a load followed by distinct streams per play, release
 * stopping the worker threads, an unknown name failing to load, and the play thread mixing two
 * streams. The load tests watch one listener that records sound ids in thread-safe lists, because
 * callbacks arrive from other threads. JUnit creates a new instance for each test, so the lists
 * start empty every time.
 */
package com.twilio.client.impl.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class SoundPoolTest {
    final List<Integer> loaded = new CopyOnWriteArrayList<>();
    final List<Integer> failed = new CopyOnWriteArrayList<>();

    final SoundPool.Listener listener = new SoundPool.Listener() {
        public void onLoadComplete(int soundId) { loaded.add(soundId); }
        public void onLoadFailed(int soundId) { failed.add(soundId); }
        public void onPlayComplete(int streamId) { }
    };

    /**
     * Polls every 10 ms for up to 5 seconds and then asserts, so a callback that never arrives
     * fails the test instead of hanging it.
     */
    static void await(List<Integer> ids, int id) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!ids.contains(id) && System.currentTimeMillis() < deadline)
            Thread.sleep(10);
        assertTrue(ids.contains(id));
    }

    /**
     * Scans every live thread for the pool's load or play thread classes.
     */
    static boolean soundThreadsAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.isAlive() && (t instanceof SoundPoolPlayThread || t instanceof SoundPoolLoadThread))
                return true;
        return false;
    }

    @Test
    public void loadsPlaysAndReleases() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SoundPool pool = new SoundPool(2, AudioManager.STREAM_MUSIC, listener);

        assertEquals(SoundPool.INVALID_STREAM_ID, pool.play(1, 0));
        int beep = pool.load(ctx, "beep");
        await(loaded, beep);
        int stream = pool.play(beep, 0);
        assertNotEquals(SoundPool.INVALID_STREAM_ID, stream);
        // A second play of the same sound must get a new stream id.
        assertNotEquals(stream, pool.play(beep, 0));

        pool.release();
        // release must have stopped both worker threads by the time it returns, and the pool
        // refuses plays after that.
        assertFalse(soundThreadsAlive());
        assertEquals(SoundPool.INVALID_STREAM_ID, pool.play(beep, 0));
    }

    @Test
    public void unknownRawNameFailsToLoad() throws Exception {
        SoundPool pool = new SoundPool(1, AudioManager.STREAM_MUSIC, listener);
        int missing = pool.load(RuntimeEnvironment.getApplication(), "no_such_sound");
        await(failed, missing);
        assertTrue(loaded.isEmpty());
        assertEquals(SoundPool.INVALID_STREAM_ID, pool.play(missing, 0));
        pool.release();
    }

    @Test
    public void twoStreamsPlayedTogetherAreMixed() throws Exception {
        SoundPool.Sound a = new SoundPool.Sound(1), b = new SoundPool.Sound(2);
        a.samples = new byte[] {100, 0, 100, 0};
        b.samples = new byte[] {(byte) 0xf0, 0x7f, 1, 0};   // 32752 clips against the 100 of a
        Map<Integer, SoundPool.Stream> streams = new HashMap<>();
        streams.put(1, new SoundPool.Stream(1, a, 0));
        streams.put(2, new SoundPool.Stream(2, b, 0));
        List<byte[]> written = new CopyOnWriteArrayList<>();
        // The Robolectric audio track shadow passes each written buffer to this listener, which is
        // how the mixed output is captured.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data));
        SoundPoolPlayThread thread = new SoundPoolPlayThread(2, AudioManager.STREAM_MUSIC, streams, null);
        thread.start();
        long deadline = System.currentTimeMillis() + 5000;
        while (written.isEmpty() && System.currentTimeMillis() < deadline)
            Thread.sleep(10);
        thread.interrupt();
        thread.join(3000);
        // Read as little-endian 16-bit samples, the second pair sums to 100 + 1 = 101. The first
        // sum, 32852, clips to 32767, which is written as 0xff 0x7f.
        assertArrayEquals(new byte[] {(byte) 0xff, 0x7f, 101, 0}, Arrays.copyOf(written.get(0), 4));
    }
}
