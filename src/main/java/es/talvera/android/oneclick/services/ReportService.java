/*
 * Appends timestamped lines of diagnostic text to three on-disk logs and reads them back into one
 * report. Each register method builds its line on the caller's thread and passes the write to
 * save, which queues it on the single executor. generateReport queues its read on the same
 * executor, so it sees every entry queued before it. Every write and every report build opens a
 * fresh FileCache over the same directory, so the only shared state is the directories on disk
 * plus the sequence counter.
 */
package es.talvera.android.oneclick.services;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import es.talvera.android.oneclick.util.FileCache;
import es.talvera.android.oneclick.util.ManifestUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Diagnostic log kept in three FileCache directories under the cache dir (connections, menu build
 * log, exceptions), each bounded to its newest entries. All file work runs on one background
 * thread, so the register* calls only queue it and never throw. generateReport answers with a
 * broadcast holding the report text.
 */
public abstract class ReportService {

    /**
     * The action and extra name of the reply intent; a receiver has to use these same two strings
     * to get the report.
     */
    private static final String BROADCAST_REPORT = "es.talvera.android.oneclick.services.broadcast.report";
    private static final String BROADCAST_REPORT_MESSAGE = "es.talvera.android.oneclick.services.broadcast.reportMessage";

    /**
     * These paths are relative to the app's cache dir, so the system may delete these logs when it
     * frees cache space.
     */
    private static final String DIR_CONNECTIONS = "report/connections";
    private static final String DIR_MENU = "report/menu";
    private static final String DIR_THROWABLES = "report/exceptions";

    /**
     * Passed to FileCache as maxSpace each time a directory is opened; cache() always receives the
     * constant that matches its directory, for both writing and reporting.
     */
    private static final int MAX_CONNECTIONS = 100;
    private static final int MAX_MENU = 100;
    private static final int MAX_THROWABLES = 20;

    /**
     * How long registerThrowable waits for its entry to be written, so that one coming from the
     * uncaught-exception handler is stored before the process dies.
     */
    private static final long THROWABLE_WAIT_MILLIS = 2000;

    /**
     * One thread does all file work, so writes run one at a time in submission order; this is what
     * lets sequence be used without locking.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Entry keys must be unique, as FileCache only renames the file of a key already saved. The
     * sequence, used only on the executor thread, orders entries saved in the same millisecond.
     */
    private static final long processStart = System.currentTimeMillis();
    /**
     * The first entry of a run gets the key 000000001-<processStart>. The counter restarts at 0 in
     * every process, so the processStart suffix keeps keys from separate runs apart.
     */
    private static long sequence = 0;

    /**
     * Menu building trace; level is "INFO" or "ERROR".
     */
    public static void registerBuildMenuLog(Context context, long timestamp, String level, String message) {
        // Formatting and queueing both run inside this try, so an error while building the line or
        // submitting it is swallowed here; errors during the write itself are swallowed inside
        // save's task.
        try {
            // The resulting line is the formatted timestamp, then " [ERROR] ", then the message.
            save(context, DIR_MENU, MAX_MENU, format(timestamp) + " [" + level + "] " + message);
        } catch (Throwable ignored) {
        }
    }

    /**
     * One connection answered with an HTTP response code.
     */
    public static void registerConnection(Context context, long start, long end, String label, int responseCode) {
        try {
            // The line is dated when the request began. The elapsed time is end minus start in the
            // caller's units; with start 1000 and end 1350 the line reads "350 ms - HTTP 200".
            save(context, DIR_CONNECTIONS, MAX_CONNECTIONS,
                    format(start) + " " + label + " - " + (end - start) + " ms - HTTP " + responseCode);
        } catch (Throwable ignored) {
        }
    }

    /**
     * One connection that failed with an error.
     */
    public static void registerConnection(Context context, long start, long end, String label, Throwable error) {
        try {
            // The error is appended through its toString, which gives the class name and message
            // without the stack trace.
            save(context, DIR_CONNECTIONS, MAX_CONNECTIONS,
                    format(start) + " " + label + " - " + (end - start) + " ms - ERROR " + error);
        } catch (Throwable ignored) {
        }
    }

    /**
     * An exception with its stack trace. Waits a moment for the entry to be written.
     */
    public static void registerThrowable(Context context, Throwable throwable, String message) {
        // Unlike the other register methods, this one blocks its caller. get waits at most
        // THROWABLE_WAIT_MILLIS for the write; a timeout is swallowed by the catch and leaves the
        // write still queued.
        try {
            StringWriter stackTrace = new StringWriter();
            // The full printed trace, including causes, follows the message on a new line.
            throwable.printStackTrace(new PrintWriter(stackTrace));
            save(context, DIR_THROWABLES, MAX_THROWABLES,
                    format(System.currentTimeMillis()) + " " + message + "\n" + stackTrace)
                    .get(THROWABLE_WAIT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds the report on the background thread and sends it back as a broadcast.
     */
    public static void generateReport(Context context) {
        // Captures the application context so the queued task keeps no reference to the caller's
        // activity.
        final Context appContext = context.getApplicationContext();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String report;
                try {
                    // Runs only after every write already queued, so the report includes entries
                    // registered just before this call.
                    report = buildReport(appContext);
                } catch (Throwable t) {
                    // The broadcast is still sent on failure, carrying this text instead, so a
                    // receiver waiting for the reply still gets one.
                    report = "Error generando el informe: " + t;
                }
                appContext.sendBroadcast(new Intent(BROADCAST_REPORT)
                        .putExtra(BROADCAST_REPORT_MESSAGE, report));
            }
        });
    }

    private static String buildReport(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("Fecha: ").append(format(System.currentTimeMillis())).append('\n');
        // The version falls back to an empty string when the package info cannot be read.
        sb.append("Aplicación: ").append(ManifestUtils.getApplicationName(context))
                .append(' ').append(ManifestUtils.getApplicationVersion(context, ""))
                .append(" (").append(context.getPackageName()).append(")\n");
        sb.append("Dispositivo: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        sb.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        // Each section opens its own FileCache, using the same maxSpace that save uses for that
        // directory.
        appendSection(sb, "Conexiones", cache(context, DIR_CONNECTIONS, MAX_CONNECTIONS));
        appendSection(sb, "Construcción del menú", cache(context, DIR_MENU, MAX_MENU));
        appendSection(sb, "Excepciones", cache(context, DIR_THROWABLES, MAX_THROWABLES));
        return sb.toString();
    }

    /**
     * Appends every entry of the cache, oldest first.
     */
    private static void appendSection(StringBuilder sb, String title, FileCache cache) {
        sb.append("\n== ").append(title).append(" ==\n");
        // A null key array and an empty one both produce the placeholder line, so a directory that
        // was never written still yields a section.
        String[] keys = cache.keys();
        if (keys == null || keys.length == 0) {
            sb.append("(sin registros)\n");
            return;
        }
        for (String key : keys) {
            // An entry that fails to load is replaced by a placeholder naming its key, so one
            // unreadable file does not drop the rest of the section.
            try {
                sb.append(cache.get(key)).append('\n');
            } catch (Exception e) {
                sb.append("(entrada ilegible: ").append(key).append(")\n");
            }
        }
    }

    /**
     * Queues the entry for writing. Write errors are dropped: the log is best effort.
     */
    private static Future<?> save(Context context, final String dir, final int maxSpace, final String text) {
        final Context appContext = context.getApplicationContext();
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Zero-padding to nine digits makes keys from one run compare as text in save
                    // order; for example, sequence 7 gives 000000007-<processStart>.
                    String key = String.format(Locale.US, "%09d-%d", ++sequence, processStart);
                    // Opens a new FileCache for each write; the directory on disk is what links
                    // the writes to the report.
                    cache(appContext, dir, maxSpace).save(key, text);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    private static FileCache cache(Context context, String dir, int maxSpace) {
        // Resolves to the absolute path of the cache dir plus, for example, report/menu for
        // DIR_MENU.
        return new FileCache(new File(context.getCacheDir(), dir).getAbsolutePath(), maxSpace);
    }

    private static String format(long timestamp) {
        // Creates a new SimpleDateFormat on each call, because format is called from caller
        // threads and from the executor and instances of that class must not be shared across
        // threads; Locale.US fixes the digits used.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.US).format(new Date(timestamp));
    }

}
