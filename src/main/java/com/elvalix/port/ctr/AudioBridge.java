package com.elvalix.port.ctr;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * The game's sound: the game writes raw PCM into the FIFO audio.fifo in the runtime base,
 * 48000 Hz, stereo, signed 16-bit little-endian, interleaved; a thread plays it through an
 * AudioTrack. When the game closes its end, the FIFO is opened again for the next run.
 */
final class AudioBridge {
    static final int RATE = 48000;

    private final File fifo;
    private volatile boolean running, muted;
    private volatile AudioTrack track;
    private Thread thread;

    AudioBridge(File fifo) { this.fifo = fifo; }

    /** Makes the FIFO if it is not there and starts the thread that plays it. */
    synchronized void start() {
        if (running) return;
        try {
            if (!fifo.exists()) Os.mkfifo(fifo.getPath(), 0600);
        } catch (Exception e) {
            Log.w("CTR", "audio: " + e);
            return;
        }
        int min = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(Math.max(min, 4096) * 2)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        mute(muted);
        running = true;
        thread = new Thread(this::play, "CTR-audio");
        thread.start();
    }

    private void play() {
        AudioTrack t = track;
        byte[] buf = new byte[8192];
        try {
            t.play();
            while (running) {
                // Blocks until the game opens its end; read() gives -1 once it closes it.
                try (InputStream in = new FileInputStream(fifo)) {
                    int n, have = 0;
                    while (running && (n = in.read(buf, have, buf.length - have)) > 0) {
                        // Whole frames (4 bytes) go to the track; a split frame waits for its rest.
                        have += n;
                        int whole = have & ~3;
                        t.write(buf, 0, whole);
                        System.arraycopy(buf, whole, buf, 0, have - whole);
                        have -= whole;
                    }
                }
            }
        } catch (Exception e) {
            Log.w("CTR", "audio: " + e);
        } finally {
            t.release();
            track = null;
        }
    }

    /** Silences the game without stopping the stream (the game keeps writing). */
    void mute(boolean on) {
        muted = on;
        AudioTrack t = track;
        if (t != null) t.setVolume(on ? 0f : 1f);
    }

    /** Ends the thread, which then releases the track. */
    synchronized void stop() {
        if (!running) return;
        running = false;
        // A thread still waiting for the game to open the FIFO is woken by opening the
        // writing end once; with nobody reading, the open fails and there is nothing to wake.
        try {
            FileDescriptor fd = Os.open(fifo.getPath(), OsConstants.O_WRONLY | OsConstants.O_NONBLOCK, 0);
            Os.close(fd);
        } catch (Exception ignored) {
        }
        thread.interrupt();
    }
}
