/*
 * Orders Map.Entry<String, Integer> objects by value, largest first; the CountryAdapter
 * constructor argument is ignored.
 */
package app.player;

import java.util.Comparator;
import java.util.Map;

public class EntryValueComparator implements Comparator {

    public EntryValueComparator(CountryAdapter adapter) {
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        // The arguments are compared in swapped order, which reverses the natural order; for
        // example, values 3 and 7 sort as 7 then 3.
        return ((Map.Entry<String, Integer>)obj2).getValue().compareTo(((Map.Entry<String, Integer>)obj1).getValue());
    }
}
