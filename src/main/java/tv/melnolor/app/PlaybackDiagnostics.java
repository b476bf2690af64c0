package tv.melnolor.app;

import android.net.Uri;
import android.util.Log;

import androidx.media3.common.PlaybackException;

/**
 * One log line per playback event. A stream is named by its host and stream id only, never by its
 * URL, so user names and passwords in the path or the query stay out of the log.
 */
final class PlaybackDiagnostics {
    static final String TAG = "PlaybackDiagnostics";

    private PlaybackDiagnostics() { }

    static final class StreamRef {
        final String host;
        final String streamId;

        StreamRef(String host, String streamId) { this.host = host; this.streamId = streamId; }
    }

    /** Host (with ":port" when the URL gives one) and the last path segment without its extension. */
    static StreamRef inspect(String url) {
        String host = "unknown-host";
        String streamId = "";
        try {
            Uri u = Uri.parse(url);
            if (u.getHost() != null && !u.getHost().isEmpty()) host = u.getHost() + (u.getPort() != -1 ? ":" + u.getPort() : "");
            String path = u.getPath();
            if (path != null) {
                String last = path.substring(path.lastIndexOf('/') + 1);
                int dot = last.lastIndexOf('.');
                streamId = dot > 0 ? last.substring(0, dot) : last;
            }
        } catch (Exception ignored) { }
        return new StreamRef(host, streamId);
    }

    static String errorCode(PlaybackException error) { return error == null ? "none" : String.valueOf(error.errorCode); }

    /**
     * player_error_{startup|playback}_{network|media|other}: startup when this candidate never
     * reached READY, network for codes 2000 to 2999, media for parsing (3000s) and decoding (4000s).
     */
    static String classifyError(PlaybackException error, boolean hadFirstReady) {
        String kind = "other";
        if (error != null && error.errorCode >= 2000 && error.errorCode < 3000) kind = "network";
        else if (error != null && error.errorCode >= 3000 && error.errorCode < 5000) kind = "media";
        return "player_error_" + (hadFirstReady ? "playback" : "startup") + "_" + kind;
    }

    static void event(String name, String host, String streamId, boolean live, int candidate, int attempt, String... details) {
        StringBuilder line = new StringBuilder(name).append(" host=").append(host).append(" stream=").append(streamId)
            .append(" live=").append(live).append(" candidate=").append(candidate).append(" attempt=").append(attempt);
        for (String detail : details) line.append(' ').append(detail);
        Log.i(TAG, line.toString());
    }
}
