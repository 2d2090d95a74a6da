/*
 * A TmCapturer backed by a JMF capture device, keeping that device's CaptureDeviceInfo and its
 * track number.
 */
package com.ibm.media.teljmf;

import com.ibm.media.telephony.TmCapturer;

import javax.media.CaptureDeviceInfo;

class TjTmCapturer extends TjTmMediaDevice implements TmCapturer
{
  CaptureDeviceInfo cdi;
  int track;

  TjTmCapturer(String name, CaptureDeviceInfo cdi, int track)
  {
    super(name);
    this.cdi = cdi;
    this.track = track;
  }
}
