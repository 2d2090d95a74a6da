/*
 * Holds, for a G711 descriptor, the device that lists it and the JMF Format it stands for.
 */
package com.ibm.media.teljmf;

import com.ibm.media.telephony.G711AudioFormatDescriptor;

import javax.media.Format;

class TjG711AudioFormatDescriptor extends G711AudioFormatDescriptor
{
  TjTmMediaDevice device;
  Format format;

  public TjG711AudioFormatDescriptor(TjTmMediaDevice device, Format format)
  {
    this.device = device;
    this.format = format;
  }
}
