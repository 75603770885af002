/*
 * Carries the outcome of an asynchronous action call: an invocation id plus either a return value
 * or an exception message. The event is written as one pipe-separated string, and the binary
 * encode and decode wrap that same string as UTF. getReturnValue gives back the stored value or
 * rethrows the stored message as an ActionInvokeException. Equality and hashing use only the
 * invocation id.
 */
package com.tridium.provisioningNiagara;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.io.BIEncodable;
import javax.baja.sys.ActionInvokeException;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

public final class BAsyncActionEvent
    extends BSimple
{

//////////////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////////////

  protected BAsyncActionEvent()
  {
    // The default instance has an empty id and holds neither a result nor an error.
    this.invokeId = BString.DEFAULT;
    this.returnValue = null;
    this.exceptionMessage = null;
  }

  public BAsyncActionEvent(BString iid)
  {
    // A null return value means the call succeeded with no result, and it encodes as the bare id.
    this(iid, (BValue)null);
  }

  public BAsyncActionEvent(BString iid, BValue retval)
  {
    this.invokeId = iid;
    this.returnValue = retval;
    this.exceptionMessage = null;
  }

  public BAsyncActionEvent(BString iid, Exception e) {
    // Only the exception's toString text is kept, so its type and stack trace do not survive
    // encoding.
    this(iid, e.toString());
  }

  public BAsyncActionEvent(BString iid, String exceptionMsg) {
    this.invokeId = iid;
    this.returnValue = null;
    this.exceptionMessage = exceptionMsg;
  }


  public BString getInvokeId()
  {
    return invokeId;
  }

  public BValue getReturnValue() {
    // A recorded message takes precedence over any value, and a success with no result returns
    // null.
    if (exceptionMessage == null) {
      return returnValue;
    }
    else {
      throw new ActionInvokeException(exceptionMessage, null);
    }
  }

//////////////////////////////////////////////////////////////////////////
// Object
//////////////////////////////////////////////////////////////////////////
  
  public boolean equals(Object obj)
  {
    if (obj instanceof BAsyncActionEvent)
    {
      BAsyncActionEvent e = (BAsyncActionEvent)obj;
      // Two events with the same id but different results or errors compare equal.
      return e.invokeId.equals(invokeId);
    }
    return false;
  }
  
  public int hashCode()
  {
    return invokeId.hashCode();
  }

//////////////////////////////////////////////////////////////////////////
// Encoding
//////////////////////////////////////////////////////////////////////////
  
  public void encode(DataOutput out) throws IOException
  {
    out.writeUTF(encodeToString());
  }

  public BObject decode(DataInput in) throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  public String encodeToString() throws IOException {
    // The result is cached in string on first use. The formats are "id", "id|exception|msg" and
    // "id|typeSpec|value"; for example, id 42 failing with "boom" encodes as "42|exception|boom".
    if (string == null) {
      StringBuilder s = new StringBuilder();
      s.append(invokeId.toString());
      if (exceptionMessage != null) {
        s.append("|exception|");
        s.append(exceptionMessage);
      }
      if (returnValue != null) {
        s.append('|');
        // returnValue must also implement BIEncodable, or the cast below throws.
        s.append(returnValue.getType().getTypeSpec().encodeToString());
        s.append('|');
        s.append(((BIEncodable)returnValue).encodeToString());
      }
      string = s.toString();
    }
    return string;
  }

  public BObject decodeFromString(String s) throws IOException
  {
    String remaining = s;
    // Only the first two pipes are split on, so the rest of the text after the second pipe,
    // including any further pipes in a message or value, stays whole.
    int delim = remaining.indexOf('|');
    if (delim < 0) {
      return new BAsyncActionEvent(BString.make(s));
    }
    BString iid = BString.make(remaining.substring(0,delim));
    remaining = remaining.substring(delim+1);
    delim = remaining.indexOf('|');
    if (delim < 0) {
      // Input with exactly one pipe, such as "42|x", decodes to a success event with no value.
      return new BAsyncActionEvent(iid);
    }
    String exceptionOrType = remaining.substring(0,delim);
    // A second field of "exception" marks an error, so any other text here is read as a type spec.
    if (exceptionOrType.equals("exception")) {
      return new BAsyncActionEvent(iid, remaining.substring(delim+1));
    }
    else {
      //the value can be anything represented by the returned BTypeSpec String
      BTypeSpec rValType = (BTypeSpec)BTypeSpec.DEFAULT.decodeFromString(exceptionOrType);
      // The type spec's instance acts as a prototype whose decodeFromString builds the actual
      // value from the remaining text.
      BValue rVal = (BValue)((BIEncodable)rValType.getInstance()).decodeFromString(remaining.substring(delim+1));
      return new BAsyncActionEvent(iid, rVal);
    }
  }

//////////////////////////////////////////////////////////////////////////
// Runtime Type
//////////////////////////////////////////////////////////////////////////

  public static final BAsyncActionEvent DEFAULT = new BAsyncActionEvent();
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAsyncActionEvent.class);
  /**
   * No canonical pooling is done; each instance interns to itself.
   */
  public BSimple intern() { return this; }


//////////////////////////////////////////////////////////////////////////
// Field
//////////////////////////////////////////////////////////////////////////

  private BString invokeId;
  private BValue returnValue;
  /**
   * Holds the lazily built text encoding, which is reused by encode and encodeToString.
   */
  private String string;
  private String exceptionMessage;
}
