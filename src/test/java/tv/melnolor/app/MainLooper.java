package tv.melnolor.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs Robolectric's paused main looper in real time: 10 ms of the Android clock per 10 ms slept. */
final class MainLooper {
    private MainLooper() { }

    /** Runs until done holds or timeoutMs of the Android clock pass; returns whether done holds. */
    static boolean runUntil(BooleanSupplier done, long timeoutMs) {
        // Frames wait for the clock instead of moving it on, so the clock moves only here.
        ShadowChoreographer.setPaused(true);
        long end = SystemClock.uptimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (SystemClock.uptimeMillis() >= end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
        }
        return true;
    }
}
