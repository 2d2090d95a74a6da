/*
 * Records each event a TjTmProvider sends to observers and checks three rules: an added observer,
 * even one added twice, gets one in-service event at once; shutdown() leaves state 18 and tells
 * every observer, with the provider as source; a removed observer gets nothing more.
 */
package com.ibm.media.teljmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.media.telephony.TmProvEvent;
import com.ibm.media.telephony.TmProvInServiceEvent;
import com.ibm.media.telephony.TmProvShutdownEvent;
import com.ibm.media.telephony.TmProvider;
import com.ibm.media.telephony.TmProviderObserver;

import java.util.Vector;

import org.junit.Test;

// The provider as the H.323 stack uses it: through TmProvider.
public class TjTmProviderObserverTest
{
  /**
   * A field initializer, so JUnit's new instance per test gives each test a fresh provider.
   */
  TmProvider provider = new TjTmProvider();

  static class Observer implements TmProviderObserver
  {
    Vector events = new Vector();

    public void providerChangedEvent(TmProvEvent event)
      { events.addElement(event); }
  }

  @Test
  public void addObserverTellsTheStateOnceAtOnce()
  {
    Observer observer = new Observer();
    provider.addObserver(observer);
    // Adding the same observer again must not send a second event.
    provider.addObserver(observer);
    assertEquals(1, observer.events.size());
    assertTrue(observer.events.elementAt(0) instanceof TmProvInServiceEvent);
  }

  @Test
  public void shutdownTellsEveryObserver()
  {
    Observer first = new Observer();
    Observer second = new Observer();
    provider.addObserver(first);
    provider.addObserver(second);
    provider.shutdown();
    assertEquals(18, provider.getState());
    Observer[] observers = { first, second };
    for ( int i = 0; i < observers.length; i++ )
    {
      // Two each: the in-service event from addObserver(), then the shutdown event.
      assertEquals(2, observers[i].events.size());
      TmProvEvent event = (TmProvEvent) observers[i].events.elementAt(1);
      assertTrue(event instanceof TmProvShutdownEvent);
      assertSame(provider, event.getSource());
    }
  }

  @Test
  public void removedObserverGetsNothingMore()
  {
    Observer observer = new Observer();
    provider.addObserver(observer);
    provider.removeObserver(observer);
    provider.shutdown();
    // Just the in-service event from addObserver().
    assertEquals(1, observer.events.size());
  }
}
