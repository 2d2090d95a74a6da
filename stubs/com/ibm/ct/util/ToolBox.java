// Stand-in for the H.323 stack's utility library; no registry serves it.
package com.ibm.ct.util;

import java.lang.reflect.Field;
import java.util.StringTokenizer;

public class ToolBox
{
  /**
   * For each row {property, field, description} whose system property is set, sets that public
   * field of c (static when o is null): String[] from a comma- or space-separated list, boolean
   * or int.
   */
  public static void setWithSystemProperties(Class c, Object o, String[][] fields)
  {
    for ( int i = 0; i < fields.length; i++ )
    {
      String value = System.getProperty(fields[i][0]);
      if ( value == null )
      {
        continue;
      }
      try
      {
        Field field = c.getField(fields[i][1]);
        if ( field.getType() == String[].class )
        {
          StringTokenizer st = new StringTokenizer(value, ", ");
          String[] list = new String[st.countTokens()];
          for ( int j = 0; j < list.length; j++ )
          {
            list[j] = st.nextToken();
          }
          field.set(o, list);
        }
        else if ( field.getType() == boolean.class )
        {
          field.setBoolean(o, Boolean.valueOf(value.trim()).booleanValue());
        }
        else if ( field.getType() == int.class )
        {
          field.setInt(o, Integer.parseInt(value.trim()));
        }
      } catch ( Exception e )
      {
        System.err.println("ToolBox: cannot set " + fields[i][1] + " from " +
                           fields[i][0] + "=" + value + ": " + e);
      }
    }
  }
}
