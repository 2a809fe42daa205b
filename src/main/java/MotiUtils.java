/*
 * Flattens JMX open data, CompositeData and TabularData, into nested Hashtables, and also provides
 * a string join helper. parse_tabulardata walks the rows of a table and passes composite or
 * tabular rows to the two parse methods, which recurse into each other. parse_compositedata stores
 * scalar items under their item names and nested structures in new child maps, except items named
 * "value", whose contents are merged into the current map. Both methods fill the map they are
 * given and return a string concatenated from the nested calls.
 */
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

public class MotiUtils {

  /**
   * For example, ["a","b","c"] with "," gives "a,b,c", and an empty list gives "".
   */
  public static String join(ArrayList a, String delim) {
    StringBuilder sb = new StringBuilder();
    Iterator iter = a.iterator();
    while(iter.hasNext()) {
        sb.append(iter.next());
        if(iter.hasNext()) {
            sb.append(delim);
        }
    }
    return sb.toString();
  }

  public static String parse_tabulardata(TabularData td, String attrName, int iteration, Hashtable compositeData_hash) {
      // A null map is replaced by one local to this call, so the caller sees nothing stored in it.
      if (compositeData_hash == null)
        compositeData_hash = new Hashtable();
      StringBuilder sb = new StringBuilder();
      for (Object row : td.values()) {
          if ( row instanceof CompositeData ) {
            sb.append(parse_compositedata((CompositeData) row, attrName, iteration, compositeData_hash));
          } else if ( row instanceof TabularData ) {
            sb.append(parse_tabulardata((TabularData) row, attrName, iteration, compositeData_hash));
          } else {
            // A row that is neither composite nor tabular is appended to the returned string with
            // a NUL terminator and is not stored in the map.
            sb.append(row + "\0");
          }
      }
      return sb.toString();
    }

    public static String parse_compositedata(CompositeData cd, String attrName, int iteration, Hashtable compositeData_hash) {

      if (compositeData_hash == null)
        compositeData_hash = new Hashtable();

      StringBuilder sb = new StringBuilder();

      for (String ckey : cd.getCompositeType().keySet()) {
        Object cd_obj = cd.get(ckey);
        // iteration rises by one before each item and drops back after it, so every item and
        // nested call sees the caller's value plus one. It is only passed on and never read.
        iteration++;
        if ( cd_obj instanceof CompositeData ) {
          String cd_attr = null;
          // Entries under "value" are merged into the current map instead of a nested one
          if ( ckey.equals("value") )
          {
            cd_attr = parse_compositedata((CompositeData) cd_obj, ckey, iteration, compositeData_hash);
          } else {
            Hashtable nested_hash = new Hashtable();
            compositeData_hash.put(ckey, nested_hash);
            cd_attr = parse_compositedata((CompositeData) cd_obj, ckey, iteration, nested_hash);
          }
          sb.append(cd_attr);
          iteration--;
        } else if ( cd_obj instanceof TabularData ) {
          String td_attr = null;
          if ( ckey.equals("value") )
          {
            td_attr = parse_tabulardata((TabularData) cd_obj, ckey, iteration, compositeData_hash);
          } else {
            Hashtable nested_hash = new Hashtable();
            compositeData_hash.put(ckey, nested_hash);
            td_attr = parse_tabulardata((TabularData) cd_obj, ckey, iteration, nested_hash);
          }
          sb.append(td_attr);
          iteration--;
        } else {
          boolean skip_list = false;
          // Scalar "key" and "value" items are never stored, nor are null items, which Hashtable rejects.
          if ( ckey.equals("key") || ckey.equals("value") )
            skip_list = true;

          if ( ! skip_list && cd_obj != null ) {
            // A key that is already present, for example one merged in from a "value" item, is
            // overwritten.
            compositeData_hash.put(ckey, cd_obj);
          }
          iteration--;
        }
        
      }
      return sb.toString();
    }
}
