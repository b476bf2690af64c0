package tv.melnolor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The start: does the host's and the calling app's part. It builds the Intent from -Durl, -Dtitle,
 * -Dlive and -Dstart_ms, starts the real activity, runs the main looper in real time, presses the
 * keys of -Dkeys (KeyEvent names without KEYCODE_, or HOME to leave and come back, or TAP to tap the
 * live hint) -Dgap_ms apart, stops when the activity finishes or after -Dseconds, and prints the
 * diagnostics, any toast and the result. Not run by a plain "mvn test": see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerLauncher {
    private ActivityController<NativePlayerActivity> controller;
    private int printedLogs = 0;

    @Test public void launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW).setClassName("tv.melnolor.app", NativePlayerActivity.class.getName());
        if (System.getProperty("url") != null) intent.putExtra(NativePlayerActivity.EXTRA_URL, System.getProperty("url"));
        if (System.getProperty("title") != null) intent.putExtra(NativePlayerActivity.EXTRA_TITLE, System.getProperty("title"));
        intent.putExtra(NativePlayerActivity.EXTRA_LIVE, Boolean.getBoolean("live"));
        intent.putExtra(NativePlayerActivity.EXTRA_START_MS, Long.getLong("start_ms", 0L));
        long gapMs = Long.getLong("gap_ms", 2000L);
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 30L);
        String keys = System.getProperty("keys", "").trim();
        controller = Robolectric.buildActivity(NativePlayerActivity.class, intent).setup();
        NativePlayerActivity activity = controller.get();
        for (String key : keys.isEmpty() ? new String[0] : keys.split(",")) {
            run(Math.min(end, System.currentTimeMillis() + gapMs));
            if (activity.isFinishing() || System.currentTimeMillis() >= end) break;
            press(activity, key.trim().toUpperCase());
        }
        run(end);
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("toast: " + toast);
        Intent result = shadowOf(activity).getResultIntent();
        if (!activity.isFinishing() || result == null) { System.out.println("result: none, the screen is still open"); controller.pause().stop().destroy(); return; }
        System.out.println("result: position_ms=" + result.getLongExtra(NativePlayerActivity.RESULT_POSITION_MS, -1)
            + " duration_ms=" + result.getLongExtra(NativePlayerActivity.RESULT_DURATION_MS, -1)
            + " ended=" + result.getBooleanExtra(NativePlayerActivity.RESULT_ENDED, false)
            + " error=\"" + result.getStringExtra(NativePlayerActivity.RESULT_ERROR) + "\""
            + " action=\"" + result.getStringExtra(NativePlayerActivity.RESULT_ACTION) + "\"");
        controller.pause().stop().destroy();
    }

    private void press(NativePlayerActivity activity, String key) {
        System.out.println("key: " + key);
        if (key.equals("HOME")) { controller.pause().stop(); run(System.currentTimeMillis() + gapHalf()); controller.restart().start().resume(); return; }
        if (key.equals("TAP")) { tapClickable(activity.getWindow().getDecorView()); return; }
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + key);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static long gapHalf() { return Long.getLong("gap_ms", 2000L) / 2; }

    private static boolean tapClickable(View view) {
        if (view instanceof TextView && view.hasOnClickListeners()) return view.performClick();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (tapClickable(((ViewGroup) view).getChildAt(i))) return true;
        return false;
    }

    /** Lets the main looper and the player run in real time until the deadline or the finish. */
    private void run(long until) {
        MainLooper.runUntil(() -> { printLogs(); return controller.get().isFinishing(); }, Math.max(0L, until - System.currentTimeMillis()));
    }

    private void printLogs() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(PlaybackDiagnostics.TAG);
        for (; printedLogs < logs.size(); printedLogs++) System.out.println("log: " + logs.get(printedLogs).msg);
    }
}
