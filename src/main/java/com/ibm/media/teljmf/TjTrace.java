/*
 * Prefixes trace lines with a subclass's short name and prints them to standard output when the
 * shared static traceLevel reaches that subclass's short or long threshold; errors go to standard
 * error.
 */
package com.ibm.media.teljmf;

import com.ibm.ct.util.ToolBox;

public abstract class TjTrace
{
  public static int traceLevel = 0;
  public static String[][] fields = {{
      "media.teljmf.trace",
      "traceLevel",
      "Trace level (0 quiet, 2 short trace, 4 long trace)."
    }};

  static
  {
    // Runs once, when the class loads, so the property is applied before any trace call checks
    // traceLevel.
    ToolBox.setWithSystemProperties(TjTrace.class, null, fields);
  }

  public abstract String toShortString();

  protected abstract int getShortTrace();

  protected abstract int getLongTrace();

  void trace(String s)
  {
    if ( traceLevel >= getShortTrace() )
    {
      System.out.println(toShortString() + ": " + s);
    }
  }

  boolean logOnL()
    { return traceLevel >= getLongTrace(); }

  void traceL(String s)
  {
    if ( logOnL() )
    {
      System.out.println(toShortString() + ": " + s);
    }
  }

  // Errors are printed whatever the trace level.
  void error(String s, Exception e)
  {
    System.err.println(toShortString() + ": " + s + ": " + e);
  }
}
