/*
 * Keeps loaded sounds and playing streams in maps keyed by id, and hands the work to two
 * background threads. load() registers a Sound, queues a LoadRequest and starts a
 * SoundPoolLoadThread on the shared queue. play() adds a Stream and starts a SoundPoolPlayThread
 * that mixes from the shared streams map. Sound and stream ids come from counters, incremented
 * under the pool's lock, that skip 0, so 0 means "none". The streams map is also the monitor the
 * play thread waits on, and play() notifies it after each insert.
 */
package com.twilio.client.impl.sound;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioTrack;

import com.twilio.client.impl.logging.Logger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class SoundPool {
    /**
     * Returned by play() when the sound is unknown, has no samples yet or failed to load. Stream
     * ids never take this value.
     */
    public static final int INVALID_STREAM_ID = 0;

    private static final Logger logger = Logger.getLogger(SoundPool.class);

    private final int maxStreams;
    private final int streamType;
    private final Listener listener;
    /**
     * The streams map is shared with the play thread, which locks the same map. Each map and the
     * queue is locked on itself, not on the pool.
     */
    private final Map<Integer, Sound> sounds = new HashMap<>();
    private final Map<Integer, Stream> streams = new HashMap<>();
    private final Queue<LoadRequest> loadQueue = new LinkedList<>();
    private Thread playThread;
    private Thread loadThread;
    private int lastStreamId;
    private int lastSoundId;
    private AudioTrack audioTrack;

    public SoundPool(int maxStreams, int streamType, Listener listener) {
        this.maxStreams  = maxStreams;
        this.streamType = streamType;
        this.listener = listener;
    }

    /**
     * The id counter skips 0 on wrap-around. For example, when lastSoundId is -1, the first
     * increment gives 0, so a second increment gives 1. The sound is put in the map before its
     * request is queued, so its id is known before any loader can see the request.
     */
    private int loadByResId(Resources res, int resId) {
        int soundId = 0;

        synchronized (this) {
            soundId = ++lastSoundId;
            if (soundId == 0) {
                soundId = ++lastSoundId;
            }
        }

        Sound sound = new Sound(soundId);
        LoadRequest request = new LoadRequest(sound, res, resId);

        synchronized (sounds) {
            sounds.put(soundId, sound);
        }

        synchronized (loadQueue) {
            loadQueue.offer(request);
        }

        return soundId;
    }

    static class LoadRequest {
        final Sound sound;
        final Resources resources;
        final int resId;

        LoadRequest(Sound sound, Resources resources, int resId) {
            this.sound = sound;
            this.resources = resources;
            this.resId = resId;
        }
    }

    public int load(Context ctx, String name) {
        // getIdentifier gives 0 for an unknown raw name, and that 0 is still queued as a load
        // request like any other id.
        int resId = ctx.getResources().getIdentifier(name, "raw", ctx.getPackageName());
        return load(ctx, resId);
    }

    public int load(Context context, int resId) {
        int soundId = loadByResId(context.getResources(), resId);

        synchronized (this) {
            if (soundId != 0) {
                // A new load thread is made only when none exists or the last one has ended; a
                // live one keeps draining the same queue.
                if (loadThread == null || !loadThread.isAlive()) {
                    loadThread = new SoundPoolLoadThread(loadQueue, listener);
                    loadThread.start();
                }
            }
        }

        return soundId;
    }

    /**
     * Removing inside the for-each is allowed only because the loop breaks right after. Streams
     * already playing this sound hold their own Sound reference and keep playing.
     */
    public void unload(int soundId) {
        synchronized (loadQueue) {
            for (LoadRequest req : loadQueue) {
                if (req.sound.soundId == soundId) {
                    loadQueue.remove(req);
                    break;
                }
            }
        }

        synchronized (sounds) {
            sounds.remove(soundId);
        }
    }

    /**
     * loop is the number of extra repeats as the play thread counts it: 0 plays once, 2 plays
     * three times, and -1 repeats until stop().
     */
    public int play(int soundId, int loop) {
        logger.v("play called");
        Sound sound;

        synchronized (sounds) {
            sound = sounds.get(soundId);
        }

        if (sound == null || sound.samples == null ||
                sound.state ==
                Sound.State.FAILED) {
            return INVALID_STREAM_ID;
        }

        int streamId = INVALID_STREAM_ID;

        synchronized (this) {
            streamId = ++lastStreamId;
            if (streamId == INVALID_STREAM_ID) {
                streamId = ++lastStreamId;
            }
        }

        Stream stream = new Stream(streamId, sound, loop);
        synchronized (streams) {
            streams.put(streamId, stream);
        }

        synchronized (this) {
            if (streamId != INVALID_STREAM_ID) {
                if (playThread == null || !playThread.isAlive()) {
                    playThread = new SoundPoolPlayThread(maxStreams, streamType, streams, listener);
                    playThread.start();
                }
            }
        }

        // Wakes a play thread that is waiting on an empty map.
        synchronized (streams) {
            streams.notifyAll();
        }

        return streamId;
    }

    /**
     * The play thread mixes only PLAYING streams, and curSample is kept, so resume() continues
     * from the same byte.
     */
    public void pause(int streamId) {
        Stream stream;

        synchronized (streams) {
            stream = streams.get(streamId);
        }

        if (stream != null) {
            stream.state = Stream.State.PAUSED;
        }
    }

    public void resume(int streamId) {
        Stream stream;

        synchronized (streams) {
            stream = streams.get(streamId);
        }

        if (stream != null) {
            stream.state = Stream.State.PLAYING;
        }
    }

    /**
     * No onPlayComplete follows, because the play thread reports only streams it removes itself.
     */
    public void stop(int streamId) {
        synchronized (streams) {
            streams.remove(streamId);
        }
    }

    /**
     * Each thread gets up to 3 seconds to end. An interrupted wait is ignored, and the reference
     * is dropped either way.
     */
    public void release() {
        if (playThread != null && playThread.isAlive()) {
            playThread.interrupt();
            try {
                playThread.join(3000);
            } catch (InterruptedException e) {}
            playThread = null;
        }

        if (loadThread != null && loadThread.isAlive()) {
            loadThread.interrupt();
            try {
                loadThread.join(3000);
            } catch (InterruptedException e) {}
            loadThread = null;
        }

        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }

        streams.clear();
        sounds.clear();
        loadQueue.clear();
    }

    @Override
    protected void finalize() {
        release();
    }

    public interface Listener {
        void onLoadComplete(int soundId);
        void onLoadFailed(int soundId);
        void onPlayComplete(int streamId);
    }

    static class Sound {
        final int soundId;
        byte[] samples;
        State state = State.UNLOADED;

        Sound(int soundId) {
            this.soundId = soundId;
        }

        enum State {UNLOADED, READY, FAILED}
    }

    /**
     * curSample is a byte offset into sound.samples. finishedPosition is the playback-head frame
     * where the last loop ends, and it stays -1 until the play thread sets it.
     */
    static class Stream {
        final int streamId;
        final Sound sound;
        State state = State.PLAYING;
        int loopsLeft;
        int curSample;
        int finishedPosition;

        Stream(int streamId, Sound sound, int loop) {
            this.streamId = streamId;
            this.sound = sound;
            this.loopsLeft = loop;
            this.finishedPosition = -1;
        }

        enum State {PLAYING, PAUSED, FINISHED}
    }
}
