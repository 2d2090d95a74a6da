/*
 * Builds a telephony media provider on top of JMF. Construction probes every capture device to
 * create capturers and scans the installed codec plug-ins to create renderers. Each capturer and
 * renderer is tagged with the RTP formats that the static translation table recognizes, and
 * fmtSearch is the filter both scans share. Configuring a processor goes through waitForState,
 * which blocks on a private lock that a listener wakes on each controller event. Observers get an
 * event for the integer state when they register and again whenever it is fired, for example on
 * shutdown.
 */
package com.ibm.media.teljmf;

import com.ibm.ct.util.ToolBox;
import com.ibm.h323.H323;
import com.ibm.media.telephony.AudioFormatDescriptor;
import com.ibm.media.telephony.FormatDescriptor;
import com.ibm.media.telephony.TmCapturer;
import com.ibm.media.telephony.TmProvEvent;
import com.ibm.media.telephony.TmProvInServiceEvent;
import com.ibm.media.telephony.TmProvOutOfServiceEvent;
import com.ibm.media.telephony.TmProvShutdownEvent;
import com.ibm.media.telephony.TmProvider;
import com.ibm.media.telephony.TmProviderObserver;
import com.ibm.media.telephony.TmRenderer;
import com.ibm.media.telephony.TmSessionManager;
import com.ibm.media.telephony.VideoFormatDescriptor;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.ConfigureCompleteEvent;
import javax.media.ControllerClosedEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoProcessorException;
import javax.media.PlugInManager;
import javax.media.Processor;
import javax.media.control.TrackControl;
import javax.media.format.AudioFormat;

public class TjTmProvider extends TjTrace implements TmProvider
{
  /**
   * Class names resolved in the first static block. A name that fails to load leaves a null slot
   * in supportedFormats at the same index instead of aborting class initialization.
   */
  public static String[] supportedFormatNames = {
    "com.ibm.media.telephony.G711AudioFormatDescriptor",
    "com.ibm.media.telephony.G7231AudioFormatDescriptor",
    "com.ibm.media.telephony.GsmFullRateAudioFormatDescriptor",
    "com.ibm.media.telephony.H261VideoFormatDescriptor",
    "com.ibm.media.telephony.H263VideoFormatDescriptor",
  };
  protected static Class[] supportedFormats;
  public static boolean useDummyCapturer = false;
  /**
   * Each row gives a system property name, the name of the static field here that it belongs to,
   * and a description. The rows are passed to ToolBox when the class is initialized.
   */
  public static String[][] fields = {{
      "media.teljmf.supported.formats",
      "supportedFormatNames",
      "List of supported format descriptors " +
      "(only an instance of format descibed in this list can be used)."
    }, {
      "media.teljmf.useDummyCapturer",
      "useDummyCapturer",
      "If true, a dummy TmCapturer is created instead of opening a " +
      "JMF CaptureDevice"
    }};
  /**
   * Starts at 16, which fireProviderEvent and addObserver map to the in-service event. 17 maps to
   * out-of-service and 18 to shutdown.
   */
  int              state = 16;
  Vector                     capturerList = new Vector();
  Vector                     rendererList = new Vector();

  /**
   * Assigned by the constructor, so every new TjTmProvider replaces the shared instance that
   * getInstance returns.
   */
  static TjTmProvider        instance      = null;
  protected Vector           observerList = new Vector();

  /**
   * Translation table. For each recognized Format, there is a 3 element entry.
   * The first element contains the JMF encoding string, the second element
   * contains the Class reference for the suitable FormatDescriptor.
   * The third element, if non-null, contains the corresponding TjFormatDescriptor.
   */
  static Object[][] fmtTranslation;

  static
  {
    // To set any fields of this class from system properties
    //
    ToolBox.setWithSystemProperties(TjTmProvider.class,
                                    null, fields);

    // The array has one slot per name, so supportedFormats[i] matches supportedFormatNames[i].
    supportedFormats = new Class[supportedFormatNames.length];
    for ( int i=0; i<supportedFormatNames.length; ++i )
    {
      try
      {
        supportedFormats[i] = Class.forName(supportedFormatNames[i]);
      } catch(Exception e) { supportedFormats[i] = null; }
    }
  }

  public static String IBM_Copyright()
  {
    return "(C) Copyright Sample Systems, 1996-2003";
  }

  /**
   * Returns the shared provider, creating it on first use.
   */
  public static TjTmProvider getInstance()
  {
    if ( instance == null )
    {
      // The result is not kept here because the constructor stores itself in instance.
      new TjTmProvider();
    }
    return instance;
  }

  public TjTmProvider()
  {
    instance = this;

    System.out.println("Compiling JMF capabilities, " +
        "this may take an extended period of time...");
    // Both capability scans run before the constructor returns, so capturerList and rendererList
    // are already filled when getInstance hands out the object.
    compileSendCapabilities();
    compileReceiveCapabilities();

    // Assigns a static field of H323, so every construction resets the value for all users of that
    // class.
    H323.defaultPacketizationDelay = 60000000L;
  }


  public int getState()
    { return state; }

  public TmCapturer[] getTmCapturers()
  {
    // Copying into a fresh array lets callers hold or change the result without touching
    // capturerList.
    TmCapturer[] tmp = new TmCapturer[capturerList.size()];
    capturerList.copyInto(tmp);
    return tmp;
  }

  public TmRenderer[] getTmRenderers()
  {
    TmRenderer[] tmp = new TmRenderer[rendererList.size()];
    rendererList.copyInto(tmp);
    return tmp;
  }

  public void shutdown()
  {
    // State 18 maps to a shutdown event, which goes to every registered observer. This is also the
    // path taken when a capture device or format descriptor fails during setup.
    state = 18;
    fireProviderEvent();
  }

  public TmSessionManager createSessionManager()
  {
    return new TjTmSessionManager();
  }

  void fireProviderEvent()
  {
    // Stays null for any state other than 16, 17 or 18, and observers then receive null.
    TmProvEvent event = null;
    switch ( state )
    {
      case 16:
        event = new TmProvInServiceEvent(this);
        break;
      case 17:
        event = new TmProvOutOfServiceEvent(this);
        break;
      case 18:
        event = new TmProvShutdownEvent(this);
        break;
      default:
        break;
    }
    for ( Enumeration en = observerList.elements();
      en.hasMoreElements(); )
    {
      TmProviderObserver observer = (TmProviderObserver) en.nextElement();
      observer.providerChangedEvent(event);
    }
  }

  /*
   * Adds the specified object to the list of ProviderObservers.
   **/
  public void addObserver( TmProviderObserver deliverToMe )
  {
    // A duplicate registration is ignored and gets no event, so each observer appears once in the
    // list.
    if ( !observerList.contains(deliverToMe) )
    {
      observerList.addElement(deliverToMe);
      // but let's notify it
      //
      TmProvEvent event = null;
      switch ( state )
      {
        case 16:
          event = new TmProvInServiceEvent(this);
          break;
        case 17:
          event = new TmProvOutOfServiceEvent(this);
          break;
        case 18:
          event = new TmProvShutdownEvent(this);
          break;
        default:
          break;
      }
      // Only the newly added observer is told the current state here, so it does not wait for the
      // next change. Existing observers are not notified.
      deliverToMe.providerChangedEvent(event);
    }
  }

  /*
   * Removes the specified object from the list of ProviderObservers.
   * */
  public void removeObserver( TmProviderObserver removeMe )
  {
    observerList.removeElement( removeMe );
  }

  /**
   * Returns the fmtTranslation row whose first element equals the encoding, or null. For example,
   * encoding "gsm/rtp" matches none of the four rows, so the loop ends with i equal to 4 and the
   * result is null.
   */
  static Object[] fmtSearch(Format f, boolean checkUlawRate)
  {
    int i;
    String name;

    if (  (name = f.getEncoding())  == null )
    {
      return null;
    }
    for  (i = 0; i < fmtTranslation.length; i++ )
    {
      if  ( name.equals(fmtTranslation[i][0]) )
      {
        break;
      }
    }
    if (  i >= fmtTranslation.length )
    { // unsupported format
      return null;
    }
    // When checkUlawRate is true, "ULAW/rtp" at 16000 Hz returns null, while the same format at
    // 8000 Hz and 8 bits returns the ULAW row. When checkUlawRate is false, the rate is not
    // checked.
    if ( checkUlawRate && name.equals("ULAW/rtp") )
    { // Only "ULAW/rtp" at 8kHz with 8 bits per sample is accepted
      AudioFormat f8 = (AudioFormat)f;
      if ( (f8.getSampleRate()!=8000) ||
           (f8.getSampleSizeInBits()!=8) )
      {
        return null;
      }
    }
    return fmtTranslation[i];
  }

  FormatDescriptor createFormatDescriptor(Class clas,
                    TjTmMediaDevice device, Format f)
  {
    FormatDescriptor fmtDesc = null;
    try
    {
      // Requires a public constructor taking (TjTmMediaDevice, Format). Any reflection failure is
      // logged, shuts the provider down, and returns null.
      Constructor constr = clas.getConstructor(
          new Class[] { TjTmMediaDevice.class, Format.class }
          );
      fmtDesc = (FormatDescriptor) constr.newInstance(
          new Object[] { device, f }
          );
    } catch ( Exception iex )
    {
      error("createFormatDescriptor(): construction failed", iex);
      shutdown();
    }

    return fmtDesc;
  }

  void compileSendCapabilities ()
  {
    Vector cdl = null;

    if ( !useDummyCapturer )
    {
      // Passing null asks CaptureDeviceManager for every registered device, whatever its format.
      cdl = CaptureDeviceManager.getDeviceList(null);
      boolean foundDSound = false;
      for  ( Enumeration en = cdl.elements();
        en.hasMoreElements(); )
      {
        CaptureDeviceInfo cdi = (CaptureDeviceInfo) en.nextElement();
        trace( "capture device "+cdi);
        if ( cdi.getLocator().getProtocol().equals("dsound") )
        {
          foundDSound = true;
        }
      }
      if ( foundDSound )
      {
        // Iterates over a clone because cdl.remove changes the vector. If a dsound device and a
        // javasound device are both present, each javasound entry is dropped and only the dsound
        // one is examined.
        for  ( Enumeration en = ((Vector) cdl.clone()).elements();
          en.hasMoreElements(); )
        {
          CaptureDeviceInfo cdi = (CaptureDeviceInfo) en.nextElement();
          if ( cdi.getLocator().getProtocol().equals("javasound") )
          {
            cdl.remove(cdi);
            trace("found dsound: and javasound:, disabling javasound:");
          }
        }
      }
    }
    else
    {
      // With useDummyCapturer set, the only device is one with a "dummy:" locator and no formats,
      // and it still goes through examineCaptureDevice.
      cdl = new Vector();
      cdl.add( new CaptureDeviceInfo("dummy capture device",
                                     new MediaLocator("dummy:"),
                                     new Format[0]));
    }
    for  ( Enumeration en = cdl.elements();
      en.hasMoreElements(); )
    {
      CaptureDeviceInfo cdi = (CaptureDeviceInfo) en.nextElement();

      examineCaptureDevice(cdi);
    }
  }

  void examineCaptureDevice(CaptureDeviceInfo cdi)
  {
    Processor processor = null;

    try
    {
      processor = Manager.createProcessor(cdi.getLocator());
      // A processor that never reaches Configured is reported through the IOException handler,
      // which logs the error and shuts the provider down.
      if ( waitForState(processor, Processor.Configured) == false )
      {
        throw new IOException();
      }
      examineProcessor(cdi, processor);

      // The processor is only needed to read its track formats, so it is released once
      // examineProcessor has recorded them.
      processor.deallocate();
      processor.close();
    } catch ( NoProcessorException npx )
    {
      error("examineCaptureDevice(): no processor found", npx);
      shutdown();
    } catch ( IOException iox )
    {
      error("examineCaptureDevice(): couldn't connect with the source",iox);
      shutdown();
    }
  }

  void examineProcessor(CaptureDeviceInfo cdi, Processor p)
  {

    if  ( logOnL() )
    {
      traceL("Examining " + cdi.getLocator());
    }

    TjTmCapturer tjCapturer = null;
    TrackControl[] tc = p.getTrackControls();
    // At most one capturer is made per device. It is made for the first track that has any
    // recognized format, and the return at the end of the else branch skips the later tracks.
    for  ( int j = 0; j < tc.length; j++ )
    {
      Format[] f = tc[j].getSupportedFormats();
      boolean formatOnTrack = false;
      for  ( int i = 0; i < f.length; i++ )
      {
        Object[] translation = fmtSearch(f[i],true);
        // formatOnTrack keeps one track with several usable formats from producing several
        // capturers.
        if  ( translation != null && !formatOnTrack )
        {
          formatOnTrack = true;
          tjCapturer = new TjTmCapturer(
            "JMF-based TmCapturer", cdi, j);
          capturerList.addElement(tjCapturer);
        }
      }
      if ( !formatOnTrack )
      {
        if  ( logOnL() )
        {
          traceL("has no useful formats");
        }
      }
      else
      { // add the format on this track
        // The second pass adds every format on the track that fmtSearch accepts, with the same
        // ULAW rate check as the first pass, to the capturer just created.
        for ( int i = 0; i < f.length; i++ )
        {
          Object[] translation = fmtSearch(f[i],true);
          if ( translation == null )
          {
            continue;
          }
          tjCapturer.addFormatDescriptor(f[i]);
        }
        return;
      }
    }
  } // examineProcessor()

  // Build the audio and video renderers from the RTP formats
  // accepted as input by the installed JMF codecs.
  //
  void compileReceiveCapabilities()
  {
    // Passing null for both format arguments lists every codec plug-in, whatever its formats.
    Vector plugIns = PlugInManager.getPlugInList(null, null,
                                               PlugInManager.CODEC);
    int i;
    int nADecoders = 0;
    int nVDecoders = 0;
    Format[] fmts;
    Object[] translation;

    for ( Enumeration en = plugIns.elements();
      en.hasMoreElements(); )
    {
      String codec = en.nextElement().toString();
      fmts = PlugInManager.getSupportedInputFormats
                    (codec, PlugInManager.CODEC);
      for ( i = 0; i < fmts.length; i++ )
      {
        if  ( fmts[i] == null )
        {
          continue;
        }
        if  ( (translation = fmtSearch(fmts[i], false)) != null )
        {
          // Identity comparison works because fmtTranslation rows hold these same Class
          // objects. An audio row therefore matches here and never falls
          // through to the video test.
          if  ( translation[1] == AudioFormatDescriptor.class )
          {
            nADecoders++;
          }
          else if  ( translation[1] == VideoFormatDescriptor.class )
          {
            nVDecoders++;
          }
        }
      }
    }
    if  ( logOnL() )
    {
      traceL("JMF reports "+nADecoders+" audio RTP decoder(s)."+
              "JMF reports "+nVDecoders+" video RTP decoder(s).");
    }

    TjTmRenderer atr = null;
    TjTmRenderer vtr = null;
    // Renderers are created only for the kinds counted. For example, codecs accepting "ULAW/rtp"
    // and "h261/rtp" give one audio and one video renderer, and codecs accepting only "g723/rtp"
    // give the audio renderer alone.
    if ( nADecoders > 0 )
    {
      atr = new TjTmRenderer("JMF-based TmRenderer audio");
      rendererList.addElement(atr);
    }
    if ( nVDecoders > 0 )
    {
      vtr = new TjTmRenderer("JMF-based TmRenderer video");
      rendererList.addElement(vtr);
    }

    // This pass repeats the tests of the counting pass, so atr and vtr are only used for the kinds
    // already counted, as long as the plug-in registry reports the same formats both times.
    for ( Enumeration en = plugIns.elements();
      en.hasMoreElements(); )
    {
      String codec = en.nextElement().toString();
      fmts = PlugInManager.getSupportedInputFormats(codec, PlugInManager.CODEC);
      for ( i = 0; i < fmts.length; i++ )
      {
        if ( fmts[i] == null )
        {
          continue;
        }
        if ( (translation = fmtSearch(fmts[i], false)) != null )
        {
          if ( translation[1] == AudioFormatDescriptor.class )
          {
            atr.addFormatDescriptor(fmts[i]);
          }
          else if ( translation[1] == VideoFormatDescriptor.class )
          {
            vtr.addFormatDescriptor(fmts[i]);
          }
        }
      }
    }
  } // compileReceiveCapabilities()

  /**
   * Used only as a monitor. It is a distinct private object, so waiters here do not contend with
   * other locks.
   */
  private Integer          stateLock = new Integer(0);

  Integer getStateLock()
    { return stateLock; }

  void setFailed()
    { failed = true; }

  private boolean       failed = false;

  /**
   * Calls configure or realize on the processor, then blocks until getState reaches the requested
   * state or the listener flags failure. For example, asking for Configured wakes on each
   * transition event and returns true once getState is at least Configured. A
   * ControllerClosedEvent or an interrupt gives false.
   */
  synchronized boolean waitForState(Processor p, int state)
  {
    p.addControllerListener(new StateListener());
    // Cleared before configure or realize is called, so a failure from an earlier call cannot end
    // this wait early.
    failed = false;

    // Call the required method on the processor
    //
    if  ( state == Processor.Configured )
    {
      p.configure();
    }
    else if  ( state == Processor.Realized )
    {
      p.realize();
    }

    // Wait until we get an event that confirms the
    // success of the method, or a failure event.
    // See StateListener inner class
    //
    // The wait is on stateLock rather than on this object's monitor, because StateListener
    // notifies stateLock. The loop condition is checked under it too, so no event is lost
    // between the check and the wait, and it is rechecked after each event.
    synchronized (getStateLock())
    {
      while ( p.getState() < state && !failed )
      {
        try
        {
          getStateLock().wait();
        } catch ( InterruptedException ie )
        {
          return false;
        }
      }
    }

    if  ( failed )
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  class StateListener implements ControllerListener
  {
    public String IBM_Copyright()
    {
      return "(C) Copyright Sample Systems, 1996-2003";
    }

    /**
     * The failed flag is set before the notify, so a waiter that wakes on the close event sees the
     * failure in its loop test.
     */
    public void controllerUpdate(ControllerEvent ce)
    {
      // If there was an error during configure or
      // realize, the processor will be closed
      //
      if ( ce instanceof ControllerClosedEvent )
      {
        setFailed();
      }

      // All controller events, send a notification
      // to the TjTmProvider
      //
      if ( ce instanceof ControllerEvent )
      {
        synchronized ( getStateLock() )
        {
          getStateLock().notifyAll();
        }
      }
    }
  }

  class ControllerListenerAdapter implements ControllerListener
  {
    CaptureDeviceInfo cdi = null;

    public String IBM_Copyright()
    {
      return "(C) Copyright Sample Systems, 1996-2003";
    }

    public void controllerUpdate(ControllerEvent ce)
    {
      // On ConfigureCompleteEvent it examines the processor that sent the event using the stored
      // device info, then detaches itself and releases the processor.
      if ( ce instanceof ConfigureCompleteEvent )
      {
        Processor p = (Processor)ce.getSourceController();

        examineProcessor(cdi, p);

        p.removeControllerListener(this);
        p.deallocate();
        p.close();
      }
    }
    ControllerListenerAdapter(CaptureDeviceInfo cdi)
    {
      this.cdi = cdi;
    }
  }

  public static void main(String args[])
  {
    // Constructing the provider prints the notice and runs both capability scans.
    new TjTmProvider();
  }

  public String toShortString()
    { return "TjTmProvider"; }

  protected int getShortTrace()
    { return 2; }

  protected int getLongTrace()
    { return 4; }

  /**
   * A missing class raises NoClassDefFoundError and class initialization fails.
   */
  static
  {
    // Column 1 holds the same Class objects that compileReceiveCapabilities compares by identity.
    // Column 2 gives the provider's own descriptor class for each encoding.
    fmtTranslation = new Object[][] {
      { "g723/rtp",
          AudioFormatDescriptor.class,
          TjG7231AudioFormatDescriptor.class
      },
      { "ULAW/rtp",
          AudioFormatDescriptor.class,
          TjG711AudioFormatDescriptor.class
      },
      { "h261/rtp",
          VideoFormatDescriptor.class,
          TjH261VideoFormatDescriptor.class
      },
      { "h263/rtp",
          VideoFormatDescriptor.class,
          TjH263VideoFormatDescriptor.class
      }
    };
  }
}
