/*
 * Orders Station objects ascending by name, ignoring case; the name of the first station must not
 * be null.
 */
package app.player;

import java.util.Comparator;

public class StationNameComparator implements Comparator {
          @Override
          public int compare(Object o1, Object o2) {
              String o1NickName, o2NickName;
              o1NickName = ((Station)o1).name;
              o2NickName = ((Station)o2).name;
              return o1NickName.compareToIgnoreCase(o2NickName);
          }
      }
