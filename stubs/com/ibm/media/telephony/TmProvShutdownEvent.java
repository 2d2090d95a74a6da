// Stand-in for the telephony media API that the H.323 stack defines; no registry serves it.
package com.ibm.media.telephony;

public class TmProvShutdownEvent extends TmProvEvent
{
  public TmProvShutdownEvent(TmProvider provider)
    { super(provider); }
}
