/*
 * Keeps hourly counters of named events in a private preferences file and hands one-off key/value
 * reports to a background report task. count builds a key from the current hour and the id. It
 * adds an "h" suffix when the shared state's html5 flag is set and a "-label" suffix for a
 * non-empty label, then adds the value under a class-wide lock. report and reportStatus do nothing
 * unless the shared state holds a context.
 */
package com.quararex.recommend.stat;

import android.content.Context;
import android.content.SharedPreferences;

import com.quararex.recommend.core.TaskExecutor;
import com.quararex.recommend.download.RecommendParams;
import com.quararex.recommend.store.RecommendState;
import com.quararex.recommend.task.DataReportTask;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class StatHelper {
    /**
     * Class-wide monitor that keeps the read-add-write on the counters file from interleaving
     * between threads in this process.
     */
    static final Object lock = new Object();

    public static void count(final String id) {
        count(id, null, 1);
    }

    public static void count(final String id, final String label) {
        count(id, label, 1);
    }

    public static void count(final String id, String label, final int value) {
        Context context = RecommendState.getInstance().getContext();
        // Calls with no context, a null or empty id, or a value of zero or less are dropped
        // silently, so a counter can only grow.
        if ((context == null) || (id == null) || (id.length() == 0) || (value <= 0)) {
            return;
        }
        boolean html5 = RecommendState.getInstance().useHtml5;

        // The key is stamped to the hour, so each hour gets its own counter: id "click" with label
        // "open" and html5 on gives "<hour stamp>|clickh-open".
        String timestamp = new SimpleDateFormat("yyyy-MM-dd-HH").format(new Date());
        String statName = timestamp + "|" + id;
        if (html5) {
            statName += "h";
        }
        if ((label != null) && (label.length() > 0)) {
            statName += "-" + label;
        }
        // The read and the commit sit inside one lock; without it two threads could read the same
        // old count and one increment would be lost.
        synchronized (lock) {
            SharedPreferences prefs = context.getSharedPreferences("recommend_stat_prefs", Context.MODE_PRIVATE);
            int count = prefs.getInt(statName, 0);
            count += value;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(statName, count);
            editor.commit();
        }
    }

    public static void report(final String name, final String value) {
        Context ctx = RecommendState.getInstance().getContext();
        if (ctx != null) {
            TaskExecutor.execute(new DataReportTask(ctx, null), RecommendParams.buildKeyedBundle(name, value), false);
        }
    }

    public static void reportStatus(final String status) {
        Context ctx = RecommendState.getInstance().getContext();
        if (ctx != null) {
            // Same path as report, with the key fixed to "status".
            TaskExecutor.execute(new DataReportTask(ctx, null), RecommendParams.buildKeyedBundle("status", status),
                    false);
        }
    }
}
