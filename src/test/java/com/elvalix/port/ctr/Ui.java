package com.elvalix.port.ctr;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Drives the app as a user does: starts it from the launcher, finds views by their text, taps. */
final class Ui {
    private Ui() {}

    /** The app from its launcher intent, with the integrity warning read and closed. */
    static MainActivity start() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        tap(a, "FECHAR");
        return a;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** The shown TextView whose text matches, the topmost first; null when there is none. */
    static TextView text(View v, Predicate<String> match) {
        if (!v.isShown()) return null;
        if (v instanceof ViewGroup)
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                TextView found = text(((ViewGroup) v).getChildAt(i), match);
                if (found != null) return found;
            }
        return v instanceof TextView && match.test(((TextView) v).getText().toString())
                ? (TextView) v : null;
    }

    static TextView find(Activity a, String label) {
        return text(a.getWindow().getDecorView(), label::equals);
    }

    /** The home screen's status badge, while it shows. */
    static TextView badge(Activity a) {
        return text(a.getWindow().getDecorView(), t -> t.startsWith("⚠") || t.startsWith("JOGO "));
    }

    /** The topmost shown view of the type. */
    static <T extends View> T view(View v, Class<T> type) {
        if (!v.isShown()) return null;
        if (v instanceof ViewGroup)
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                T found = view(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return type.isInstance(v) ? type.cast(v) : null;
    }

    static void tap(Activity a, String label) {
        TextView v = find(a, label);
        assertNotNull(label, v);
        v.performClick();
        idle();
    }

    /** Runs the main looper, where the worker threads post, until the condition holds. */
    static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            idleFor(20);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
