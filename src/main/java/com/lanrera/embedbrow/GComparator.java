/*
 * Orders strings by the integer between their first six characters and the first '.', e.g.
 * "abcdef12.png" after "abcdef3.png" since 12 > 3. If either string is six characters or shorter,
 * or either number fails to parse, the two count as equal.
 */
package com.lanrera.embedbrow;

import java.util.Comparator;

class GComparator implements Comparator<String> {
  // orders names by the number between the 6-character prefix and the first '.'
  public int compare(String o1, String o2) {
    int result = 0;
    if (o1.length() > 6 && o2.length() > 6) {
      String s1 = o1.substring(6);
      int idx1;
      try {
        idx1 = Integer.parseInt(s1.substring(0,
            s1.indexOf(".")));
      } catch (Exception e) {
        return 0;
      }
      String s2 = o2.substring(6);
      int idx2;
      try {
        idx2 = Integer.parseInt(s2.substring(0,
            s2.indexOf(".")));
      } catch (Exception e) {
        return 0;
      }
      result = Integer.valueOf(idx1).compareTo(Integer.
          valueOf(idx2));
    }
    return result;
  }
}
