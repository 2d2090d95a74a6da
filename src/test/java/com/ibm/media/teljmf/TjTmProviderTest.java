/*
 * Tests TjTmProvider in this JVM and, through run(), its main and the H323 stub's main in a child
 * JVM. In-process tests change shared static state, such as useDummyCapturer, the trace level,
 * System.out, System.err and JMF's capture device list, so restore() and a finally block put it
 * back. Covered are the device scan and the descriptors it keeps, renderer formats, fmtSearch()
 * rules, shutdown on failure and waitForState().
 */
package com.ibm.media.teljmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.media.telephony.FormatDescriptor;
import com.ibm.media.telephony.TmCapturer;
import com.ibm.media.telephony.TmRenderer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.ConfigureCompleteEvent;
import javax.media.ControllerListener;
import javax.media.Format;
import javax.media.MediaLocator;
import javax.media.Processor;
import javax.media.format.AudioFormat;

import org.junit.After;
import org.junit.Test;

public class TjTmProviderTest
{
  PrintStream out = System.out;
  PrintStream err = System.err;

  /**
   * Static settings outlive each test instance, so without this a later test would inherit the
   * dummy capturer, trace level or redirected output.
   */
  @After
  public void restore()
  {
    System.setOut(out);
    System.setErr(err);
    TjTmProvider.useDummyCapturer = false;
    TjTrace.traceLevel = 0;
  }

  // Runs a main class in a new JVM, as the README's commands do, and returns what it printed.
  static String run(String mainClass, String[] properties) throws Exception
  {
    // Slots: java, -cp, classpath, the properties, the main class, so with two properties cmd
    // holds 6 strings.
    String[] cmd = new String[properties.length + 4];
    cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    cmd[1] = "-cp";
    cmd[2] = System.getProperty("java.class.path");
    System.arraycopy(properties, 0, cmd, 3, properties.length);
    cmd[cmd.length - 1] = mainClass;
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    InputStream in = p.getInputStream();
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    // The output is read to its end before waitFor(), so a child that writes much cannot stall on
    // a full pipe.
    for ( int c; (c = in.read()) != -1; )
    {
      text.write(c);
    }
    assertEquals(text.toString(), 0, p.waitFor());
    return text.toString();
  }

  @Test
  public void mainScansTheDummyCapturerWithLongTrace() throws Exception
  {
    String text = run("com.ibm.media.teljmf.TjTmProvider", new String[] {
        "-Dmedia.teljmf.useDummyCapturer=true", "-Dmedia.teljmf.trace=4" });
    assertTrue(text, text.contains("Compiling JMF capabilities"));
    assertTrue(text, text.contains("TjTmProvider: Examining dummy:"));
    assertTrue(text, text.contains(
        "JMF reports 2 audio RTP decoder(s).JMF reports 1 video RTP decoder(s)."));
  }

  @Test
  public void hostExampleKeepsOnlyTheSupportedFormatsSetting() throws Exception
  {
    // Only the G711 class is listed, so every device keeps just G711 descriptors and the video
    // renderer none.
    String text = run("com.ibm.h323.H323", new String[] {
        "-Dmedia.teljmf.useDummyCapturer=true",
        "-Dmedia.teljmf.supported.formats=com.ibm.media.telephony.G711AudioFormatDescriptor" });
    // The H323 stub never assigns defaultPacketizationDelay, so this expects the provider to set
    // it to 60000000 during the run.
    assertTrue(text, text.contains("JMF-based TmCapturer\n  com.ibm.media.teljmf.TjG711AudioFormatDescriptor\n"
        + "JMF-based TmRenderer audio\n  com.ibm.media.teljmf.TjG711AudioFormatDescriptor\n"
        + "JMF-based TmRenderer video\ndefaultPacketizationDelay: 60000000\n"));
    assertTrue(text, text.contains("TmProvShutdownEvent\nstate: 18"));
  }

  @Test
  public void dummyCapturerHasOneUlawDescriptor()
  {
    TjTmProvider.useDummyCapturer = true;
    TmCapturer[] capturers = new TjTmProvider().getTmCapturers();
    assertEquals(1, capturers.length);
    FormatDescriptor[] fds = capturers[0].getFormatDescriptors();
    assertEquals(1, fds.length);
    // The dummy source yields 16-bit LINEAR samples, yet the one kept format is ULAW/rtp at 8000
    // Hz and 8 bits.
    AudioFormat f = (AudioFormat) ((TjG711AudioFormatDescriptor) fds[0]).format;
    assertEquals("ULAW/rtp", f.getEncoding());
    assertEquals(8000.0, f.getSampleRate(), 0.0);
    assertEquals(8, f.getSampleSizeInBits());
  }

  @Test
  public void renderersHoldTheRtpDecoderFormats()
  {
    TmRenderer[] renderers = new TjTmProvider().getTmRenderers();
    assertEquals(2, renderers.length);
    assertEquals("JMF-based TmRenderer audio", renderers[0].getName());
    FormatDescriptor[] audio = renderers[0].getFormatDescriptors();
    assertEquals(2, audio.length);
    // G7231 comes before G711; the counts match the 2 audio and 1 video RTP decoders reported in
    // the long-trace test.
    assertTrue(audio[0] instanceof TjG7231AudioFormatDescriptor);
    assertTrue(audio[1] instanceof TjG711AudioFormatDescriptor);
    assertEquals("JMF-based TmRenderer video", renderers[1].getName());
    FormatDescriptor[] video = renderers[1].getFormatDescriptors();
    assertEquals(1, video.length);
    assertTrue(video[0] instanceof TjH263VideoFormatDescriptor);
  }

  @Test
  public void failedDeviceShutsDownAndLaterDevicesAreStillExamined()
  {
    // Registered in this order: a device whose processor cannot be made, one the provider disables
    // unexamined, and the dummy source.
    CaptureDeviceInfo[] devices = {
      new CaptureDeviceInfo("dsound", new MediaLocator("dsound:none"), new Format[0]),
      new CaptureDeviceInfo("javasound", new MediaLocator("javasound://8000"), new Format[0]),
      new CaptureDeviceInfo("dummy", new MediaLocator("dummy:"), new Format[0]),
    };
    ByteArrayOutputStream outText = new ByteArrayOutputStream();
    ByteArrayOutputStream errText = new ByteArrayOutputStream();
    System.setOut(new PrintStream(outText, true));
    System.setErr(new PrintStream(errText, true));
    TjTrace.traceLevel = 2;
    try
    {
      for ( int i = 0; i < devices.length; i++ )
      {
        CaptureDeviceManager.addDevice(devices[i]);
      }
      TjTmProvider provider = new TjTmProvider();
      assertEquals(18, provider.getState());
      assertEquals(1, provider.getTmCapturers().length);
      // The dummy device, last in the list, is still made a capturer, so the scan went on past the
      // failure.
      assertEquals(devices[2], ((TjTmCapturer) provider.getTmCapturers()[0]).cdi);
    } finally
    {
      // JMF's device list is shared by later tests, so the entries go even when an assertion
      // fails.
      for ( int i = 0; i < devices.length; i++ )
      {
        CaptureDeviceManager.removeDevice(devices[i]);
      }
    }
    // Only dsound: failed: javasound: was dropped before examination.
    String[] errors = errText.toString().trim().split("\n");
    assertEquals(errText.toString(), 1, errors.length);
    assertTrue(errors[0].startsWith("TjTmProvider: examineCaptureDevice(): no processor found"));
    // Short trace only
    assertTrue(outText.toString().contains("TjTmProvider: capture device"));
    assertTrue(outText.toString().contains("disabling javasound:"));
    assertFalse(outText.toString().contains("Examining"));
  }

  @Test
  public void fmtSearchRules()
  {
    // Element 0 of the result is the matched encoding; encodings compare case-sensitively.
    assertEquals("ULAW/rtp", TjTmProvider.fmtSearch(new AudioFormat("ULAW/rtp", 8000, 8, 1), true)[0]);
    assertNull(TjTmProvider.fmtSearch(new AudioFormat("ulaw/rtp", 8000, 8, 1), true));
    // With true, a rate of 16000 or a size of 16 gives no match.
    assertNull(TjTmProvider.fmtSearch(new AudioFormat("ULAW/rtp", 16000, 8, 1), true));
    assertNull(TjTmProvider.fmtSearch(new AudioFormat("ULAW/rtp", 8000, 16, 1), true));
    // With false the same mismatch still matches; addFormatDescriptor() searches this way.
    assertNotNull(TjTmProvider.fmtSearch(new AudioFormat("ULAW/rtp", 16000, 16, 1), false));
    // A null encoding gives null, not an exception.
    assertNull(TjTmProvider.fmtSearch(new Format(null), false));
  }

  @Test
  public void createFormatDescriptorWithoutTheConstructorShutsDown()
  {
    TjTmProvider provider = new TjTmProvider();
    System.setErr(new PrintStream(new ByteArrayOutputStream()));
    // String has no constructor taking a device and a Format, so no descriptor can be made.
    assertNull(provider.createFormatDescriptor(String.class,
        new TjTmRenderer("renderer"), new AudioFormat("ULAW/rtp")));
    assertEquals(18, provider.getState());
  }

  // The processor's event comes from another thread just after waitForState() reads the state.
  @Test(timeout = 20000)
  public void waitForStateSeesAnEventBetweenItsCheckAndItsWait()
  {
    TjTmProvider.useDummyCapturer = true;
    TjTmProvider provider = new TjTmProvider();
    final ControllerListener[] listener = new ControllerListener[1];
    final int[] state = { Processor.Unrealized };
    final Thread[] events = new Thread[1];
    final Processor[] p = new Processor[1];
    // A Processor proxy: it keeps the listener the provider adds, answers getState(), and returns
    // null for every other call.
    p[0] = (Processor) Proxy.newProxyInstance(Processor.class.getClassLoader(),
        new Class[] { Processor.class }, new InvocationHandler()
    {
      public Object invoke(Object proxy, Method m, Object[] args) throws Exception
      {
        if ( m.getName().equals("addControllerListener") )
        {
          listener[0] = (ControllerListener) args[0];
        }
        else if ( m.getName().equals("getState") )
        {
          int seen = state[0];
          // Only the first getState() starts the event thread, which switches the state to
          // Configured and sends the event before the recorded Unrealized is returned.
          if ( events[0] == null )
          {
            events[0] = new Thread()
            {
              public void run()
              {
                state[0] = Processor.Configured;
                listener[0].controllerUpdate(new ConfigureCompleteEvent(p[0],
                    Processor.Unrealized, Processor.Configured, Processor.Configured));
              }
            };
            events[0].start();
            // join() waits at most 500 ms, so getState() returns even if the event thread is still
            // held in controllerUpdate().
            events[0].join(500);
          }
          return new Integer(seen);
        }
        return null;
      }
    });
    // The 20-second test timeout ends the run if this call never returns.
    assertTrue(provider.waitForState(p[0], Processor.Configured));
  }
}
