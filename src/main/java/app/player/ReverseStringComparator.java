/*
 * Orders strings descending, ignoring case, by swapping the operands of compareToIgnoreCase;
 * EventLog sorts newest entries first with it.
 */
package app.player;

import java.util.Comparator;

public class ReverseStringComparator implements Comparator {
          @Override
          public int compare(Object o1, Object o2) {
              String o1NickName, o2NickName;
              o1NickName = (String)o1;
              o2NickName = (String)o2;
              return o2NickName.compareToIgnoreCase(o1NickName);
          }
      }
