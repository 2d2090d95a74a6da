/*
 * A TmRenderer that is only a named device with format descriptors.
 */
package com.ibm.media.teljmf;

import com.ibm.media.telephony.TmRenderer;

class TjTmRenderer extends TjTmMediaDevice implements TmRenderer
{
  TjTmRenderer(String name)
    { super(name); }
}
