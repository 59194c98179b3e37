/*
 * Keeps a short event log in the private SharedPreferences file EREIGNIS_LOG_FILE_NAME, one string
 * per message keyed by its millisecond timestamp. log rewrites the whole file on each call: it
 * reads all entries, sorts them newest first, clears the file, writes back the newest 99 and adds
 * the new message. The file therefore ends with at most 100 entries. The static fields are shared
 * by every caller in the process.
 */
package app.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public final class EventLog {
    /**
     * Last key handed out; later keys are forced above it so they keep rising.
     */
    public static Long lastLogKey = 0L;
    public static String lastMessage = "";

    public static void log(Context context, String message) {
        if (context == null) {
            return;
        }

        if (message == null) {
            return;
        }

        if (message.isEmpty()) {
            return;
        }

        // Only a message repeated right after itself is dropped; after any other message it is
        // logged again.
        if (message.equals(lastMessage)) {
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("EREIGNIS_LOG_FILE_NAME", Context.MODE_PRIVATE).edit();

        ArrayList<String> record = new ArrayList<>();

        // Each entry is flattened to "key:::value" so one sort orders by key and the split below
        // can restore both parts.
        for (Map.Entry<String, ?> entry : context.getSharedPreferences("EREIGNIS_LOG_FILE_NAME", Context.MODE_PRIVATE).getAll().entrySet()) {
            String entryKey = entry.getKey();
            String entryValue = entry.getValue().toString();
            String entryString = entryKey + ":::" + entryValue;
            record.add(entryString);
        }


        // A descending string sort puts the largest key first; timestamps with the same number of
        // digits compare like numbers, e.g. "1700:::a" before "1699:::b".
        Collections.sort(record, new ReverseStringComparator());

        // clear applies through its own editor; the kept entries are written back through the
        // editor made above.
        clear(context);

        // Keep at most 99 of the newest entries
        for (int i = 0; (i < record.size() && (i < 99)); i++) {
            String entryString = record.get(i);
            // Split at the first ":::" only, so a message holding the separator stays whole.
            String[] values = entryString.split(":::", 2);

            if (values.length < 2) {
                continue;
            }

            editor.putString(values[0], values[1]);
        }

        // Keys must stay unique even when several messages arrive within the same millisecond
        Long key = System.currentTimeMillis();
        // For example, two calls in millisecond 1000 get keys 1000 and 1001.
        if (key <= lastLogKey) {
            key = lastLogKey + 1;
        }
        lastLogKey = key;

        editor.putString(key.toString(), message);

        editor.apply();

        lastMessage = message;
    }

    public static void clear(Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("EREIGNIS_LOG_FILE_NAME", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }
}
