// Stand-in for the Niagara framework's FoxCircuit: a two-way stream of fox messages and bytes between the client and the
// server side of a channel; here both ends live in this VM and the server side runs on its own thread.
package com.tridium.fox.session;

import com.tridium.fox.message.FoxMessage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;

public class FoxCircuit
{
  /** Opens a circuit for the command: returns { client end, server end }. */
  public static FoxCircuit[] open(String command)
  {
    Pipe up = new Pipe(), down = new Pipe();
    return new FoxCircuit[] { new FoxCircuit(command, down, up), new FoxCircuit(command, up, down) };
  }

  private FoxCircuit(String command, Pipe in, Pipe out)
  {
    this.command = command.intern();
    this.in = in;
    this.out = out;
  }

  public final String command;

  public FoxMessage readMessage() throws IOException { return (FoxMessage)in.take(); }

  public void writeMessage(FoxMessage msg) throws IOException { out.put(msg, true); }

  public void flush() {}

  public InputStream getInputStream()
  {
    return new InputStream()
    {
      public int read() throws IOException
      {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
      }

      public int read(byte[] b, int off, int len) throws IOException
      {
        if (len == 0) return 0;
        return in.read(b, off, len);
      }

      public void close() { FoxCircuit.this.close(); }
    };
  }

  public OutputStream getOutputStream()
  {
    return new OutputStream()
    {
      public void write(int b) throws IOException { write(new byte[] { (byte)b }, 0, 1); }

      public void write(byte[] b, int off, int len) throws IOException
      {
        byte[] chunk = new byte[len];
        System.arraycopy(b, off, chunk, 0, len);
        out.put(chunk, false);
      }

      public void close() { out.close(null); }
    };
  }

  /** Ends the circuit: the peer reads the end of the data, and its writes fail. */
  public void close() { close(null); }

  /** Ends the circuit with the server side's failure, which the peer's reads then report. */
  public void close(Throwable cause)
  {
    out.close(cause);
    in.close(null);
  }

////////////////////////////////////////////////////////////////
// Pipe: one direction of the circuit
////////////////////////////////////////////////////////////////

  private static final class Pipe
  {
    synchronized void put(Object item, boolean message) throws IOException
    {
      if (closed) throw new IOException("Fox circuit closed");
      (message ? messages : bytes).add(item);
      notifyAll();
    }

    synchronized Object take() throws IOException
    {
      ArrayDeque<Object> q = messages;
      long end = System.currentTimeMillis() + TIMEOUT;
      while (q.isEmpty())
      {
        if (closed) throw failure("Fox circuit closed");
        long left = end - System.currentTimeMillis();
        if (left <= 0) throw new IOException("Fox circuit timed out");
        try { wait(left); }
        catch (InterruptedException e) { throw new java.io.InterruptedIOException(); }
      }
      return q.poll();
    }

    synchronized int read(byte[] b, int off, int len) throws IOException
    {
      if (current == null || pos >= current.length)
      {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (bytes.isEmpty())
        {
          if (closed)
          {
            if (cause != null) throw failure("Fox circuit failed");
            return -1;
          }
          long left = end - System.currentTimeMillis();
          if (left <= 0) throw new IOException("Fox circuit timed out");
          try { wait(left); }
          catch (InterruptedException e) { throw new java.io.InterruptedIOException(); }
        }
        current = (byte[])bytes.poll();
        pos = 0;
      }
      int n = Math.min(len, current.length - pos);
      System.arraycopy(current, pos, b, off, n);
      pos += n;
      return n;
    }

    synchronized void close(Throwable t)
    {
      if (closed) return;
      closed = true;
      cause = t;
      notifyAll();
    }

    private IOException failure(String msg)
    {
      return cause == null ? new IOException(msg) : new IOException(msg + ": " + cause, cause);
    }

    private final ArrayDeque<Object> messages = new ArrayDeque<>();
    private final ArrayDeque<Object> bytes = new ArrayDeque<>();
    private byte[] current;
    private int pos;
    private boolean closed;
    private Throwable cause;
  }

  static final long TIMEOUT = 60000L;

  private final Pipe in;
  private final Pipe out;
}
