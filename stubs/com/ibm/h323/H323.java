// Stand-in for the H.323 stack that loads the media provider; no registry serves it.
// Its main does the stack's part through the provider's API.
package com.ibm.h323;

import com.ibm.media.telephony.FormatDescriptor;
import com.ibm.media.telephony.TmCapturer;
import com.ibm.media.telephony.TmProvEvent;
import com.ibm.media.telephony.TmProvider;
import com.ibm.media.telephony.TmProviderObserver;
import com.ibm.media.telephony.TmRenderer;
import com.ibm.media.teljmf.TjTmProvider;

public class H323
{
  public static long defaultPacketizationDelay;

  public static void main(String[] args)
  {
    TmProvider provider = TjTmProvider.getInstance();
    provider.addObserver(new TmProviderObserver()
    {
      public void providerChangedEvent(TmProvEvent event)
        { System.out.println("event: " + event.getClass().getName()); }
    });
    TmCapturer[] capturers = provider.getTmCapturers();
    for ( int i = 0; i < capturers.length; i++ )
    {
      print(capturers[i].getName(), capturers[i].getFormatDescriptors());
    }
    TmRenderer[] renderers = provider.getTmRenderers();
    for ( int i = 0; i < renderers.length; i++ )
    {
      print(renderers[i].getName(), renderers[i].getFormatDescriptors());
    }
    provider.createSessionManager();
    System.out.println("defaultPacketizationDelay: " + defaultPacketizationDelay);
    provider.shutdown();
    System.out.println("state: " + provider.getState());
  }

  static void print(String name, FormatDescriptor[] descriptors)
  {
    System.out.println(name);
    for ( int i = 0; i < descriptors.length; i++ )
    {
      System.out.println("  " + descriptors[i].getClass().getName());
    }
  }
}
