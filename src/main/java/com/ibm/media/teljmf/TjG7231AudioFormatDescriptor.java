/*
 * A G7231 descriptor carrying the device that lists it and the JMF Format it was made from.
 */
package com.ibm.media.teljmf;

import com.ibm.media.telephony.G7231AudioFormatDescriptor;

import javax.media.Format;

class TjG7231AudioFormatDescriptor extends G7231AudioFormatDescriptor
{
  TjTmMediaDevice device;
  Format format;

  public TjG7231AudioFormatDescriptor(TjTmMediaDevice device, Format format)
  {
    this.device = device;
    this.format = format;
  }
}
