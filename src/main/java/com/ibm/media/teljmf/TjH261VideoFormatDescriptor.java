/*
 * Carries, beside the H261 descriptor type, the listing device and the JMF Format it was created
 * from.
 */
package com.ibm.media.teljmf;

import com.ibm.media.telephony.H261VideoFormatDescriptor;

import javax.media.Format;

class TjH261VideoFormatDescriptor extends H261VideoFormatDescriptor
{
  TjTmMediaDevice device;
  Format format;

  public TjH261VideoFormatDescriptor(TjTmMediaDevice device, Format format)
  {
    this.device = device;
    this.format = format;
  }
}
