/*
 * Orders Station objects ascending by sortPosition, giving -1, 0 or 1; orderFavorites sorts
 * positioned favorites with it before renumbering them.
 */
package app.player;

import java.util.Comparator;

public class StationOrderComparator implements Comparator {
          @Override
          public int compare(Object o1, Object o2) {
              // Starts at -1, so the case pos1 < pos2 needs no branch, e.g. 2 against 5 yields -1.
              int ret = -1;
              int pos1, pos2;
              pos1 = ((Station)o1).sortPosition;
              pos2 = ((Station)o2).sortPosition;
              if (pos1 > pos2) {
                  ret = 1;
              } else if (pos1 == pos2) {
                  ret = 0;
              }
              return ret;
          }
      }
