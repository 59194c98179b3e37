package ui.suggest;

import android.database.Cursor;
import android.view.View;
import android.widget.Filter;

import androidx.appcompat.widget.y0_2;

public class SuggestionFilter extends Filter {

    public SuggestionFilter(FilterOwner owner) {
        this.owner = owner;
    }

    public interface FilterOwner {
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        y0_2 owner = (y0_2) this.owner;
        Cursor cursor = (Cursor) resultValue;
        return owner.c(cursor);

    }

    @Override
    public Filter.FilterResults performFiltering(CharSequence constraint) {

        y0_2 owner = (y0_2) this.owner;

        // A null constraint is queried as the empty string.
        if (constraint == null) constraint = "";
        String constraintStr = constraint.toString();

        Cursor cursor = null;
        // Only query while the search view is shown
        if (owner.n.getVisibility() == View.VISIBLE && owner.n.getWindowVisibility() == View.VISIBLE) {
                // A RuntimeException from the query is swallowed and treated as no match, so the
                // results get count 0 and null values.
                try {
                cursor = owner.g(owner.o, constraintStr, 50);
                if (cursor != null) {
                    // getCount() runs inside the try, so an exception it raises is caught together
                    // with the query's.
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
        // The owner must be both a CursorListAdapter and a y0_2, or these casts throw
        // ClassCastException.
        FilterOwner owner = (FilterOwner) this.owner;
        Cursor oldCursor = ((CursorListAdapter) owner).cursor;
        Object results_values = results.values;

        // Only a new, non-null cursor is handed on; a null result or the cursor already held
        // leaves the adapter unchanged.
        if (results_values != null && results_values != oldCursor) {
            Cursor newCursor = (Cursor) results_values;
            ((y0_2) owner).b(newCursor);
        }
    }


    public FilterOwner owner;

}
