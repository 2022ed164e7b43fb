package com.elvalix.port.ctr;

import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Native presenter: started on the bridge's socket path, it draws the game's
 * frames straight onto the given holder's Surface, following the Surface as it
 * is created and destroyed.
 */
public final class BbPresent {
    static {
        System.loadLibrary("bbpresent");
    }

    private static SurfaceHolder attached;
    private static SurfaceHolder.Callback callback;
    private static boolean used;

    public static synchronized String start(SurfaceHolder holder, String socket) {
        // used is set even when the start status is not a success, so framesIfLoaded queries the
        // native counter after any start attempt.
        String status = nativeStart(socket);
        used = true;
        // Only this exact status attaches the Surface; any other status string is handed back to
        // the caller unchanged.
        if (status.equals("present running")) {
            // Move the surface callback from any previously attached holder to this one.
            if (attached != null && callback != null) attached.removeCallback(callback);
            attached = holder;
            callback = new SurfaceHolder.Callback() {
                @Override public void surfaceCreated(SurfaceHolder h) {
                    setSurface(h.getSurface());
                }

                @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) {
                }

                @Override public void surfaceDestroyed(SurfaceHolder h) {
                    setSurface(null);
                }
            };
            holder.addCallback(callback);
            // The Surface may not exist yet; null is passed until surfaceCreated delivers it.
            setSurface(holder.getSurface().isValid() ? holder.getSurface() : null);
            return "bridge running: bionic present on " + socket;
        }
        return status;
    }

    /**
     * Holds the class lock, so a Surface update never runs alongside start or stop.
     */
    private static synchronized void setSurface(Surface surface) {
        nativeSetSurface(surface);
    }

    public static long frames() {
        return nativeFrames();
    }

    /** Frame count, or 0 when start() has never been called. */
    public static long framesIfLoaded() {
        return used ? nativeFrames() : 0;
    }

    public static synchronized void stop() {
        // Detached first, so later events of the holder reach no shut-down presenter.
        if (attached != null && callback != null) attached.removeCallback(callback);
        attached = null;
        callback = null;
        nativeShutdown();
    }

    private static native String nativeStart(String socket);
    private static native void nativeSetSurface(Surface surface);
    private static native long nativeFrames();
    private static native void nativeShutdown();
}
