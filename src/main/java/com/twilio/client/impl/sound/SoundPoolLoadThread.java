/*
 * Runs on its own thread and takes load requests one at a time from a queue shared with the code
 * that fills it, locking on that queue for each poll. Each request's raw resource is read fully
 * into memory and stored on its Sound, with the state set to READY or FAILED. The listener, if
 * there is one, is told of the outcome. The loop ends at the first empty poll or once the thread
 * is interrupted, and any request added after that stays in the queue.
 */
package com.twilio.client.impl.sound;

import android.content.res.Resources;

import com.twilio.client.impl.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;

/**
 * Drains the load queue: reads each raw resource (16-bit stereo PCM) into its Sound and reports
 * the result to the listener. Ends when the queue is empty or when interrupted.
 */
class SoundPoolLoadThread extends Thread {
    private static final Logger logger = Logger.getLogger(SoundPoolLoadThread.class);

    private final Queue<SoundPool.LoadRequest> loadQueue;
    private final SoundPool.Listener listener;

    SoundPoolLoadThread(Queue<SoundPool.LoadRequest> loadQueue, SoundPool.Listener listener) {
        this.loadQueue = loadQueue;
        this.listener = listener;
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            SoundPool.LoadRequest request;
            // The lock is the queue object itself, so any writer must lock that same object for
            // this poll to see a consistent queue.
            synchronized (loadQueue) {
                request = loadQueue.poll();
            }
            if (request == null) {
                break;
            }

            SoundPool.Sound sound = request.sound;
            // try-with-resources closes the stream on both success and failure. A resId with no
            // resource throws Resources.NotFoundException, which is caught below along with read
            // errors.
            try (InputStream in = request.resources.openRawResource(request.resId)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                sound.samples = out.toByteArray();
                sound.state = SoundPool.Sound.State.READY;
                logger.d("loaded sound " + sound.soundId + ", " + sound.samples.length + " bytes");
                if (listener != null) {
                    listener.onLoadComplete(sound.soundId);
                }
            } catch (Resources.NotFoundException | IOException e) {
                sound.state = SoundPool.Sound.State.FAILED;
                logger.e("failed to load sound " + sound.soundId + ": " + e);
                if (listener != null) {
                    listener.onLoadFailed(sound.soundId);
                }
            }
        }
    }
}
