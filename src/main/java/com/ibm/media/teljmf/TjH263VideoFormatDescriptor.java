/*
 * An H263 descriptor that remembers its listing device and the JMF Format it was built from.
 */
package com.ibm.media.teljmf;

import com.ibm.media.telephony.H263VideoFormatDescriptor;

import javax.media.Format;

class TjH263VideoFormatDescriptor extends H263VideoFormatDescriptor
{
  TjTmMediaDevice device;
  Format format;

  public TjH263VideoFormatDescriptor(TjTmMediaDevice device, Format format)
  {
    this.device = device;
    this.format = format;
  }
}
