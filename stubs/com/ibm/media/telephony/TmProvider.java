// Stand-in for the telephony media API that the H.323 stack defines; no registry serves it.
package com.ibm.media.telephony;

public interface TmProvider
{
  int getState();
  TmCapturer[] getTmCapturers();
  TmRenderer[] getTmRenderers();
  void shutdown();
  TmSessionManager createSessionManager();
  void addObserver(TmProviderObserver observer);
  void removeObserver(TmProviderObserver observer);
}
