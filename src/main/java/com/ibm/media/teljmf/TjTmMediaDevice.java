/*
 * Base of the capturer and renderer: a name plus format descriptors that addFormatDescriptor()
 * collects and getFormatDescriptors() hands out.
 */
package com.ibm.media.teljmf;

import com.ibm.media.telephony.FormatDescriptor;

import java.util.Vector;

import javax.media.Format;

abstract class TjTmMediaDevice
{
  String name;
  Vector formatDescriptors = new Vector();

  TjTmMediaDevice(String name)
    { this.name = name; }

  public String getName()
    { return name; }

  public FormatDescriptor[] getFormatDescriptors()
  {
    // A new array each call, so changing it leaves the list alone.
    FormatDescriptor[] tmp = new FormatDescriptor[formatDescriptors.size()];
    formatDescriptors.copyInto(tmp);
    return tmp;
  }

  // Only a descriptor of one of the supported formats is kept.
  void addFormatDescriptor(Format f)
  {
    Object[] translation = TjTmProvider.fmtSearch(f, false);
    FormatDescriptor fmtDesc = TjTmProvider.getInstance().createFormatDescriptor(
        (Class) translation[2], this, f);
    // Null slots are skipped, a null descriptor matches no class, and the return adds a match only
    // once.
    for ( int i = 0; i < TjTmProvider.supportedFormats.length; i++ )
    {
      Class c = TjTmProvider.supportedFormats[i];
      if ( c != null && c.isInstance(fmtDesc) )
      {
        formatDescriptors.addElement(fmtDesc);
        return;
      }
    }
  }
}
