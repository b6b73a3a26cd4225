/*
 * Plays one audio file at a time on a background thread. prepare opens the file with
 * MediaExtractor, picks the first audio track and stores its format, rate and channel mask. start
 * then runs a thread whose run decodes that track through MediaCodec, passes each PCM chunk
 * through the native sound engine and writes it to an AudioTrack. Callers on other threads steer
 * the loop only through the volatile flags, the wait lock and thread interrupts. prepare must come
 * before start, because run builds its decoder and track from what prepare stored. At the end of a
 * track the thread asks the service for the next song, and on a failure it reports an error song
 * instead.
 */
package com.belnefen.library;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.util.Log;

import com.belnefen.service.PlaybackService;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class BelnefenPlayer implements Runnable {
    private belnefenLibWrapper rsLib;

    private Thread playThread;
    private MediaExtractor extractor;
    private MediaFormat format;
    private long mDuration = 0;
    private int mSampleRate = 0;
    private int mChannelInfo = 0;
    private int mPCMFormat = 0;
    /**
     * Caller threads write suspended and stoped and the play thread reads them on every pass, so
     * both are volatile. stoped ends the loop, and suspended parks it on mWaitLock.
     */
    private volatile boolean suspended = false;
    private volatile boolean stoped = false;
    /**
     * seekTo sets this on the caller's thread, and the play thread clears it once it has flushed
     * the decoder.
     */
    private volatile boolean mHasSeeked;
    private AudioTrack audioTrack;

    PlaybackService mPlaybackService = null;
    /**
     * Monitor that the paused play thread waits on; resume notifies it.
     */
    private Object mWaitLock = new Object();

    public BelnefenPlayer(PlaybackService service) {
        rsLib = belnefenLibWrapper.getInstance();
        mPlaybackService = service;
    }

    /**
     * Takes microseconds. SEEK_TO_NEXT_SYNC lands on the first sync sample at or after that time,
     * so playback may resume a little later than asked. The decoder flush is left to the play
     * thread through mHasSeeked; here the native session is reset with a fade-in and the track's
     * queued data is flushed.
     */
    public void seekTo(long us) {
        if (extractor != null) {
            extractor.seekTo(us, MediaExtractor.SEEK_TO_NEXT_SYNC);
            mHasSeeked = true;

            rsLib.SessionReset();
            if (audioTrack != null)
                audioTrack.flush();
        }
        Log.i("SessionInit", "SessionReset");
    }

    public long getDuration() {
        return mDuration;
    }

    /**
     * Returns the presentation time, in microseconds, of the sample the extractor reads next. This
     * runs ahead of what is heard, because the decoder and track hold buffered data. prepare must
     * have run first.
     */
    public long getCurrentPosition() {
        return extractor.getSampleTime();
    }

    /**
     * Returns -1 if either MediaPlayer or MediaExtractor cannot open the path or the file has no
     * audio track, otherwise 0. The probe player is released on both paths.
     */
    public int prepare(String pathStr) {
        mDuration = 0;
        mSampleRate = 0;
        mChannelInfo = 0;
        mPCMFormat = 0;
        int result = -1;
        // MediaPlayer only checks that the path can be opened; nothing else is done with it.
        MediaPlayer player = new MediaPlayer();

        try {
            player.setDataSource(pathStr);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            player.release();
        }

        if (extractor != null) {
            extractor.release();
            extractor = null;
        }

        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(pathStr);
        } catch (Exception e) {
            return -1;
        }

        // Scans tracks in order and stops at the first whose MIME type starts with audio/. Only
        // that track is selected, so readSampleData later returns its samples alone.
        for (int trackIndex = 0; trackIndex < extractor.getTrackCount(); trackIndex++) {
            format = extractor.getTrackFormat(trackIndex);
            if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                extractor.selectTrack(trackIndex);
                result = 0;
                mDuration = format.getLong(MediaFormat.KEY_DURATION);
                try {
                    // A format without a sample rate falls back to the device's native output rate
                    // for the music stream.
                    mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                } catch (Exception e) {
                    mSampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
                }
                try {
                    // Turns a channel count into an AudioFormat output mask. A count of 1 gives
                    // mono, 2 gives stereo, and any other count, for example 6, also gives stereo;
                    // a missing key is treated the same way.
                    int nch = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    if (nch == 2) {
                        mChannelInfo = AudioFormat.CHANNEL_OUT_STEREO;
                    } else if (nch == 1) {
                        mChannelInfo = AudioFormat.CHANNEL_OUT_MONO;
                    } else {
                        mChannelInfo = AudioFormat.CHANNEL_OUT_STEREO;
                    }
                } catch (Exception e) {
                    mChannelInfo = AudioFormat.CHANNEL_OUT_STEREO;
                }
                // run builds the AudioTrack with this encoding, while its buffer size there is
                // computed for 16-bit PCM.
                mPCMFormat = AudioFormat.ENCODING_DEFAULT;
                break;
            }
        }
        rsLib.SessionInit(mSampleRate);
        return result;
    }

    private void reset() {
        suspended = false;
        stoped = false;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public boolean isStop() {
        return stoped;
    }

    public boolean isPlaying() {
        return (playThread != null && playThread.isAlive() && !stoped && !suspended);
    }

    public boolean isPlayingOrPause() {
        return (playThread != null && playThread.isAlive() && !stoped);
    }

    /**
     * The interrupt wakes the old thread if it is parked, and dropping the old reference makes its
     * loop test fail, so it exits without auto-advancing. Because run is synchronized, the new
     * thread waits until the old run returns.
     */
    public void start() {
        if (playThread != null && playThread.isAlive()) {
            playThread.interrupt();
            playThread = null;
        }
        reset();

        playThread = new Thread(this);
        playThread.start();
    }

    /**
     * Same handoff as start, but the new thread begins suspended. It sets up the decoder and
     * track, then parks on mWaitLock at its first pass until resume is called.
     */
    public void startWithPause() {
        if (playThread != null && playThread.isAlive()) {
            playThread.interrupt();
            playThread = null;
        }
        suspended = true;
        stoped = false;

        playThread = new Thread(this);
        playThread.start();
    }

    /**
     * Only signals the thread. The loop sees stoped at its next test and tears down, and it does
     * not move to the next song, since the auto-advance test also requires that stoped is false.
     */
    public void stop() {
        stoped = true;
        if (playThread != null) {
            playThread.interrupt();
        }
    }

    /**
     * Waits for the play thread to end, at most a second, since a write into a paused track may
     * hold it; then also releases the native engine singleton; the next getInstance builds a
     * fresh one.
     */
    public void release() {
        stoped = true;
        if (playThread != null) {
            playThread.interrupt();
            try {
                playThread.join(1000);
            } catch (InterruptedException e) {
            }
        }
        rsLib.Release();

        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }

    public void pause() {
        if (!suspended) {
            suspended = true;
            if (playThread.isAlive()) {
                if (audioTrack != null)
                    audioTrack.pause();
                playThread.interrupt();
            }
        }
    }

    public void resume() {
        if (suspended) {
            suspended = false;
            if (playThread.isAlive()) {
                if (audioTrack != null)
                    audioTrack.play();

                // If the thread has not reached wait yet, this notify is lost, but the cleared
                // flag, which it checks under the same lock, keeps it from waiting.
                synchronized (mWaitLock) {
                    mWaitLock.notify();
                }
            }
        }
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public synchronized void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        final Thread thisThread = Thread.currentThread();
        MediaCodec codec = null;
        try {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            ByteBuffer[] inputBuffers, outputBuffers;
            boolean isEOS = false;

            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();

            // The track buffer is four times the minimum for 16-bit PCM at this rate and mask. For
            // example, a minimum of 8192 bytes gives 32768.
            int minBufSize = AudioTrack.getMinBufferSize(mSampleRate, mChannelInfo, AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, mChannelInfo, mPCMFormat, minBufSize * 4, AudioTrack.MODE_STREAM);
            Log.i("SndEngine", "@@@@@ AudioTrack total buffer size =" + minBufSize * 4);
            audioTrack.play();

            // PLAY_LOCK is handed back once the decoder and track are running, and only when no
            // permit is left, so this thread adds at most one permit.
            if (PlaybackService.PLAY_LOCK.availablePermits() == 0)
            {
                PlaybackService.PLAY_LOCK.release();
            }

            // Both dequeue calls use a zero timeout, so a pass feeds at most one input buffer and
            // drains at most one output buffer without blocking in the codec. The loop ends on
            // stop, on replacement by a newer thread, or at end of stream.
            while (!stoped && (thisThread == playThread)) {
                if (suspended) {
                    synchronized (mWaitLock) {
                        try {
                            if (suspended)
                                mWaitLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                } else {
                    if(!isEOS) {
                        // After a seek, the decoder drops input and output queued from the old
                        // position; continue rechecks the flags before reading from the new
                        // position.
                        if(mHasSeeked) {
                            codec.flush();
                            mHasSeeked = false;
                            continue;
                        }
                        int inIndex = codec.dequeueInputBuffer(0);
                        if (inIndex >= 0) {
                            int sampleSize;
                            ByteBuffer buffer = inputBuffers[inIndex];
                            sampleSize = extractor.readSampleData(buffer, 0);
                            if (sampleSize < 0) {
                                // We shouldn't stop the playback at this point, just pass the EOS
                                // flag to decoder, we will get it again from the
                                // dequeueOutputBuffer
                                codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                isEOS = true;
                            } else {
                                try {
                                    codec.queueInputBuffer(inIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                                    extractor.advance();
                                } catch (IllegalStateException e) {
                                }
                            }
                        }
                    }
                    int outIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
                    switch (outIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            outputBuffers = codec.getOutputBuffers();
                            break;

                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            MediaFormat newFormat = codec.getOutputFormat();
                            // Sets the track's playback rate to the rate the decoder actually
                            // outputs, which may differ from the rate read from the container.
                            audioTrack.setPlaybackRate(newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                            break;

                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            break;

                        default:
                            ByteBuffer buffer = outputBuffers[outIndex];
                            // Copies exactly bufferInfo.size bytes out of the codec buffer. The
                            // engine processes the copy, which is then written to the track; in
                            // stream mode that write blocks until the data is queued.
                            byte[] audioData = new byte[bufferInfo.size];
                            buffer.get(audioData);
                            ((Buffer) buffer).clear();
                            if (audioData.length > 0) {
                                rsLib.frameProc(audioData, audioData.length);
                                audioTrack.write(audioData, 0, audioData.length);
                            }
                            codec.releaseOutputBuffer(outIndex, false);
                            break;
                    }

                    // All decoded frames have been rendered, we can stop playing
                    // now
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }

            // Teardown on normal exit. On an exception, the catch below releases the codec and
            // track.
            codec.flush();
            codec.stop();
            codec.release();

            audioTrack.flush();
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;

            // Auto-advance happens only when the loop ended on its own at end of stream, meaning
            // it was neither stopped nor replaced. If the service has no next song, playback is
            // marked stopped and the widget is refreshed.
            if (!stoped && (thisThread == playThread) && mPlaybackService != null) {
                if (!mPlaybackService.playFlowNextSong()) {
                    stoped = true;

                    mPlaybackService.updateWidget();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (codec != null)
                codec.release();
            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
            if (PlaybackService.PLAY_LOCK.availablePermits() == 0) {
                PlaybackService.PLAY_LOCK.release();
            }
            mPlaybackService.playErrorSong();
        }
    }
}
