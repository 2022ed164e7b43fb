package com.elvalix.port.ctr;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * The game's sound: the game writes raw PCM into the FIFO audio.fifo in the runtime base,
 * 48000 Hz, stereo, signed 16-bit little-endian, interleaved; a thread plays it through an
 * AudioTrack.
 */
final class AudioBridge {
    private static final int RATE = 48000;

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
        // Opened for reading and writing, the FIFO never waits for the game to open its end and
        // never reaches end of file, so one open serves every run of the game.
        try (RandomAccessFile pipe = new RandomAccessFile(fifo, "rw");
             InputStream in = new FileInputStream(pipe.getFD())) {
            t.play();
            int have = 0;
            while (running) {
                int n = Math.min(in.available(), buf.length - have);
                if (n == 0) {
                    // Nothing written yet: 10 ms is well inside the track's buffer.
                    Thread.sleep(10);
                    continue;
                }
                // Whole frames (4 bytes) go to the track; a split frame waits for its rest.
                have += in.read(buf, have, n);
                int whole = have & ~3;
                t.write(buf, 0, whole);
                System.arraycopy(buf, whole, buf, 0, have - whole);
                have -= whole;
            }
        } catch (InterruptedException ignored) {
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
        thread.interrupt();
    }
}
