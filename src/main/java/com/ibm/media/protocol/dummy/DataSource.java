/*
 * Serves silent audio that never ends: JMF pulls from the one stream, and each read fills the
 * buffer with fresh zeroed samples, the next sequence number and a timestamp 20 ms after the last.
 * Connect, start and stop do nothing.
 */
package com.ibm.media.protocol.dummy;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.Time;
import javax.media.format.AudioFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PullBufferDataSource;
import javax.media.protocol.PullBufferStream;

/**
 * The data source JMF finds for the locator "dummy:": one stream of silent
 * LINEAR audio, 8000 Hz, 16 bits, mono.
 */
public class DataSource extends PullBufferDataSource
{
  /**
   * Zero bytes are silence in this signed linear format, so read() needs no sample values.
   */
  static final AudioFormat format = new AudioFormat(AudioFormat.LINEAR,
      8000, 16, 1, AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED);

  PullBufferStream[] streams = { new SilenceStream() };

  public PullBufferStream[] getStreams()
    { return streams; }

  public String getContentType()
    { return ContentDescriptor.RAW; }

  public void connect()
    { }

  public void disconnect()
    { }

  public void start()
    { }

  public void stop()
    { }

  public Time getDuration()
    { return DURATION_UNBOUNDED; }

  public Object[] getControls()
    { return new Object[0]; }

  public Object getControl(String type)
    { return null; }

  class SilenceStream implements PullBufferStream
  {
    // 20 ms of samples a buffer
    static final int SAMPLES = 160;
    long sequence = 0;

    public boolean willReadBlock()
      { return false; }

    public void read(Buffer buffer)
    {
      // A new zero-filled array each time: 160 samples × 2 bytes = 320 bytes.
      buffer.setData(new byte[SAMPLES * 2]);
      buffer.setOffset(0);
      buffer.setLength(SAMPLES * 2);
      buffer.setFormat(format);
      buffer.setSequenceNumber(sequence);
      // Nanoseconds: sequence × 160 × 1e9 / 8000, so buffer 3 is stamped 60,000,000 ns; the
      // increment comes after both stamps have used the old count.
      buffer.setTimeStamp(sequence++ * SAMPLES * 1000000000L / 8000);
    }

    public Format getFormat()
      { return format; }

    public ContentDescriptor getContentDescriptor()
      { return new ContentDescriptor(ContentDescriptor.RAW); }

    public long getContentLength()
      { return LENGTH_UNKNOWN; }

    public boolean endOfStream()
      { return false; }

    public Object[] getControls()
      { return new Object[0]; }

    public Object getControl(String type)
      { return null; }
  }
}
