/*
 * Mixes every playing stream of the pool's shared map into one 44100 Hz 16-bit stereo buffer and
 * writes it to a streaming AudioTrack. The loop waits on the map while it is empty, is woken by
 * SoundPool.play(), and ends when interrupted. Each pass copies the first playing stream into the
 * buffer, adds the rest with clipping, and advances each stream's byte offset and loop count. The
 * track's periodic notifications compare its head with each finished stream's end frame, then
 * remove and report the streams that have played out. Once nothing is audible, the notifications
 * stop the track. framesWritten links the two paths and is only touched under the map's lock.
 */
package com.twilio.client.impl.sound;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.twilio.client.impl.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class SoundPoolPlayThread extends Thread implements AudioTrack.OnPlaybackPositionUpdateListener {
    private static final Logger logger = Logger.getLogger(SoundPoolPlayThread.class);

    /**
     * With 2 channels of 2 bytes each, one frame is 4 bytes, the divisor used for every frame
     * count below.
     */
    private static final int PLAY_BUF_SAMPRATE = 44100;
    private static final int PLAY_BUF_CHANNELS = 2;
    private static final int PLAY_BUF_BYTESPERSAMP = 2;
    private static final short SILENCE = 0;
    private final int maxStreams;
    private final int streamType;
    private final SoundPool.Listener listener;

    private final Map<Integer, SoundPool.Stream> streams;
    private AudioTrack audioTrack;
    /**
     * True once audioTrack.play() has run. The notification callback resets it after stopping the
     * track, so the next write starts playback again.
     */
    private boolean playing;
    /**
     * Frames handed to the track since it last started from head 0. These are compared with
     * getPlaybackHeadPosition(), which counts in the same frames.
     */
    private int framesWritten;

    SoundPoolPlayThread(int maxStreams, int streamType, Map<Integer,
            SoundPool.Stream> streams, SoundPool.Listener listener) {
        this.maxStreams  = maxStreams;
        this.streamType = streamType;
        this.streams = streams;
        this.listener = listener;
    }

    @Override
    public void run() {
        logger.d("play thread starting");

        // The size is in bytes and is also used for the mix buffer, so each pass writes exactly
        // one minimum buffer.
        int playBufSize = AudioTrack.getMinBufferSize(PLAY_BUF_SAMPRATE,
                                                      AudioFormat.CHANNEL_OUT_STEREO,
                                                      AudioFormat.ENCODING_PCM_16BIT);
        // The thread ends without a track. Because it is then no longer alive, the next
        // SoundPool.play() starts a fresh one.
        if (playBufSize == AudioTrack.ERROR || playBufSize == AudioTrack.ERROR_BAD_VALUE) {
            logger.e("Failed to find AudioTrack buffer size; sounds disabled");
            return;
        }

        audioTrack = new AudioTrack(streamType,
                                    PLAY_BUF_SAMPRATE,
                                    AudioFormat.CHANNEL_OUT_STEREO,
                                    AudioFormat.ENCODING_PCM_16BIT,
                                    playBufSize,
                                    AudioTrack.MODE_STREAM);

        byte[] playData = new byte[playBufSize];

        while (!isInterrupted()) {
            int streamsPlayed = 0;
            synchronized (streams) {
                // wait() releases the lock, so play() and the notification callback can change the
                // map meanwhile. notifyAll() or an interrupt wakes it.
                if (streams.size() == 0) {
                    try {
                        streams.wait();
                    } catch (InterruptedException exc) {
                        // keep the interrupt so the check below ends the thread
                        interrupt();
                    }
                }

                if (isInterrupted()) {
                    break;
                }

                // Counts the streams mixed into playData in this pass. At zero, nothing is counted
                // or written.
                streamsPlayed = 0;
                for (SoundPool.Stream stream : streams.values()) {
                    switch (stream.state) {
                        case PLAYING:
                            if (stream.sound == null || stream.sound.samples == null) {
                                break;
                            }

                            // For example, with a 4096-byte buffer, a 10000-byte sound mixes 4096,
                            // 4096 and then 1808 bytes over three passes.
                            int bytesLeft = stream.sound.samples.length - stream.curSample;
                            int bytesToMix = bytesLeft > playData.length
                                             ? playData.length : bytesLeft;
                            logger.v("mixing " + bytesToMix + " bytes");

                            // This holds only when the last loop begins at offset 0. It is set
                            // once, because finishedPosition is no longer -1 afterwards.
                            if (stream.curSample == 0 && stream.loopsLeft == 0 && stream.finishedPosition == -1) {
                                // One frame is 4 bytes (2 channels × 2 bytes). A 44100-byte sound
                                // on its last loop therefore ends 11025 frames after those already
                                // written, which the head reaches only once they are played.
                                stream.finishedPosition = framesWritten + stream.sound.samples.length / 4;
                                logger.v("set finished position to " + stream.finishedPosition);
                            }

                            // The first playing stream is copied into the buffer. Each further one
                            // is added to it sample by sample (16-bit little-endian, clipped).
                            if (streamsPlayed == 0) {
                                // The rest of the buffer is zeroed so bytes from the previous pass
                                // are not played again. In the 1808-byte case above, bytes 1808 to
                                // 4095 become silence.
                                System.arraycopy(stream.sound.samples, stream.curSample,
                                                 playData, 0, bytesToMix);
                                for (int i = bytesToMix; i < playData.length; i++) {
                                    playData[i] = 0;
                                }
                            } else {
                                // The low byte is masked and the high byte sign-extends through
                                // the shift, so bytes 0x00,0x80 read as -32768. For example, 30000
                                // + 10000 clips to 32767. Bytes past this stream's length keep
                                // what earlier streams wrote.
                                for (int i = 0; i + 1 < bytesToMix; i += 2) {
                                    int j = stream.curSample + i;
                                    int sum = ((playData[i] & 0xff) | (playData[i + 1] << 8)) +
                                              ((stream.sound.samples[j] & 0xff) |
                                               (stream.sound.samples[j + 1] << 8));
                                    sum = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum));
                                    playData[i] = (byte) sum;
                                    playData[i + 1] = (byte) (sum >> 8);
                                }
                            }
                            logger.v("mixing " + bytesToMix + " samples from stream " +
                                             stream.streamId);

                            // With loop 2: at the end of the sound loopsLeft goes to 1, then 0,
                            // restarting each time; at the third end it goes to -1 and the stream
                            // becomes FINISHED. A FINISHED stream stays in the map until the
                            // callback removes it.
                            stream.curSample += bytesToMix;
                            if (stream.curSample == stream.sound.samples.length) {
                                if (stream.loopsLeft == -1 || --stream.loopsLeft >= 0) {
                                    stream.curSample = 0;
                                } else {
                                    stream.state = SoundPool.Stream.State.FINISHED;
                                }
                            }

                            streamsPlayed++;
                            break;
                    }
                }

                // Counted under the lock, before the write below, as the reset at stop() is.
                if (streamsPlayed > 0) {
                    framesWritten += playData.length / 4;
                }
            }

            if (streamsPlayed > 0) {
                // The write happens outside the lock, so play() and the callback are not held up
                // while it runs. In streaming mode it blocks until the track takes the data, which
                // paces the loop to the playback rate.
                int bytesWritten = audioTrack.write(playData, 0, playData.length);
                logger.v("wrote " + bytesWritten + " bytes to audiotrack");
                if (!playing) {
                    // The first buffer is written before play(), so the track starts with data
                    // queued.
                    if (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                        logger.d("starting playback");
                        audioTrack.setPlaybackPositionUpdateListener(this);
                        // The period is in frames: playBufSize/4 frames is one written buffer, so
                        // there is one notification per pass.
                        audioTrack.setPositionNotificationPeriod(playBufSize / 4);
                        audioTrack.play();
                        playing = true;
                    } else {
                        logger.w("AudioTrack state is UNINITIALIZED. Unable to play track");
                    }
                }
            }
        }

        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }

        logger.d("play thread exiting");
    }

    /**
     * No marker position is set here, so completion is detected only in onPeriodicNotification.
     */
    @Override
    public void onMarkerReached(AudioTrack track) {

    }

    @Override
    public void onPeriodicNotification(AudioTrack track) {
        logger.v("got periodic notification, playback head at " + audioTrack.getPlaybackHeadPosition());
        int streamsPlayed = 0;
        List<Integer> finished = new ArrayList<>(streams.size());

        // The head is read once, so every stream is judged against the same position. For example,
        // finishedPosition 11025 with the head at 10240 still counts as active, and at 11264 it is
        // removed.
        int playbackPos = audioTrack.getPlaybackHeadPosition();
        synchronized (streams) {
            for (Map.Entry<Integer, SoundPool.Stream> entry : streams.entrySet()) {
                SoundPool.Stream stream = entry.getValue();
                switch (stream.state) {
                    case FINISHED:
                        if (stream.finishedPosition <= playbackPos) {
                            finished.add(stream.streamId);
                            break;
                        }
                        // not yet played out: still counts as active
                    case PLAYING:
                        streamsPlayed++;
                        break;
                }
            }

            // Removal happens after the iteration, because removing inside the entrySet loop would
            // break the iterator.
            for (int streamId : finished) {
                streams.remove(streamId);
            }

            // With nothing left audible the track is stopped, which resets its head to 0, so the
            // written frames count from 0 again. playing=false makes the next write restart
            // playback.
            if (streamsPlayed == 0) {
                audioTrack.stop();
                playing = false;
                framesWritten = 0;
            }
        }

        // Listeners are called after the lock is released, so their code cannot hold up the mixing
        // loop on the map.
        if (listener != null) {
            for (int streamId : finished) {
                listener.onPlayComplete(streamId);
            }
        }
    }

    /**
     * Releases the track if the thread object is collected before run() reaches its own release.
     */
    @Override
    protected void finalize() {
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }
}
