/*
 * Filters suggestions by delegating to the owning CursorAdapter: performFiltering runs the
 * adapter's query on the filter's worker thread, and publishResults swaps the new cursor in on the
 * UI thread. FilterOwner is an empty marker, so each cast assumes the owner also extends
 * CursorAdapter.
 */
package ui.suggest;

import android.database.Cursor;
import android.widget.Filter;

import androidx.cursoradapter.widget.CursorAdapter;

public class SuggestionFilter extends Filter {

    public SuggestionFilter(FilterOwner owner) {
        this.owner = owner;
    }

    public interface FilterOwner {
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        CursorAdapter owner = (CursorAdapter) this.owner;
        Cursor cursor = (Cursor) resultValue;
        return owner.convertToString(cursor);

    }

    @Override
    public Filter.FilterResults performFiltering(CharSequence constraint) {

        CursorAdapter owner = (CursorAdapter) this.owner;

        if (constraint == null) constraint = "";
        String constraintStr = constraint.toString();

        Cursor cursor = null;
        {
                try {
                cursor = owner.runQueryOnBackgroundThread(constraintStr);
                if (cursor != null) {
                    // Reading the count makes a lazily run query execute here on the worker thread
                    // rather than later on the UI thread; a RuntimeException from the query yields
                    // an empty result.
                    cursor.getCount();
                }
            } catch (RuntimeException e) {
                cursor = null;
            }
        }

        Filter.FilterResults results = new Filter.FilterResults();
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    @Override
    public void publishResults(CharSequence constraint, Filter.FilterResults results) {
        // The owner must be a CursorAdapter, or this cast throws
        // ClassCastException.
        CursorAdapter owner = (CursorAdapter) this.owner;
        Cursor oldCursor = owner.getCursor();
        Object values = results.values;

        // changeCursor closes the old cursor, so handing back the same cursor is skipped to keep
        // it open; a null result leaves the current cursor in place.
        if (values != null && values != oldCursor) {
            owner.changeCursor((Cursor) values);
        }
    }


    public FilterOwner owner;

}
