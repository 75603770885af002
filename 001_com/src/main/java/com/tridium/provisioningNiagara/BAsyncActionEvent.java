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

/**
 *  BAsyncActionEvent contains the response data of an async action.
 *  Each event is associated with a specific invoke id
 *  that identifies the original request, and carries either
 *  a return value or an exception message.
 */
public final class BAsyncActionEvent
  extends BSimple
{
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  protected BAsyncActionEvent()
  {
    invokeId = BString.DEFAULT;
    returnValue = null;
    exceptionMessage = null;
  }

  private javax.baja.sys.BString invokeId;

  public javax.baja.sys.BString getInvokeId() { return invokeId; }

  private javax.baja.sys.BValue returnValue;

  private java.lang.String exceptionMessage;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

 // constructors
 public BAsyncActionEvent(BString id) { this(id, (BValue)null); }
 
  public BAsyncActionEvent(BString id, BValue retVal)
  {
    invokeId = id;
    returnValue = retVal;
    exceptionMessage = null;
  }
 
  public BAsyncActionEvent(BString id, Exception ex)
  {
    // Uses toString(), so the class name is kept in the message; a null exception throws
    // NullPointerException here.
    this(id, ex.toString());
  }
 
  public BAsyncActionEvent(BString id, String message)
  {
    invokeId = id;
    returnValue = null;
    exceptionMessage = message;  
  }

////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////

 /**
  * Returns the value, or throws an ActionInvokeException
  * with the exception message if the invocation failed.
  */
 public BValue getReturnValue()
 {
		 // An exception message wins over any value. A successful event may still return null.
		 if (exceptionMessage == null)
		 {
				 return returnValue;
		 }	
		       
		 throw new ActionInvokeException(exceptionMessage, null);  	 
 }

  /**
   * Identity is the invoke id alone, so two events with the same id but different results are
   * equal.
   */
  public boolean equals(Object o)
  {
    if (o instanceof BAsyncActionEvent)
    {
     return ((BAsyncActionEvent) o).invokeId.equals(invokeId);  
    }
    else
    {
      return false;  
    }
  }

  public int hashCode()
  {
    return invokeId.hashCode();
  }

  /**
   * Write a persistent binary encoding of this instance
   * using the specified DataOutput. This method is used
   * when a type is flattened down into a binary form.
   * A read by the decode method must return an equivalent
   * (but not necessarily identical) instance.
   *
   * @see BObject#encode
   */
  public void encode(DataOutput out)
    throws IOException
  {
    // writeUTF throws UTFDataFormatException if the encoded string exceeds 65535 bytes.
    out.writeUTF(encodeToString());
  }

  /**
   * Return a decoded instance based on the binary data
   * read from the specified DataInput. This method is
   * used when a type is rebuilt from its persistent form.
   *
   * @see BObject#decode
   */
  public BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  /**
   * Encode this instance into it's string format.
   */
  public String encodeToString()
    throws IOException
  {
    // The string is cached on first use; that holds only because the fields are set just in the
    // constructors and never changed afterwards. Forms: "7", "7|exception|boom", or
    // "7|<typeSpec>|<encoded value>".
    if (string == null)
    {
      StringBuffer buf = new StringBuffer();
  
      buf.append(invokeId.toString());
      if (exceptionMessage != null)
      {
        buf.append("|exception|");
        buf.append(exceptionMessage);
      }
      if (returnValue != null)
      {
        buf.append('|');
        buf.append(returnValue.getType().getTypeSpec().encodeToString());
        buf.append('|');
        // The return value must implement BIEncodable, or this cast throws ClassCastException.
        buf.append(((BIEncodable)returnValue).encodeToString());
      }
      string = buf.toString();
    }
  
    return string;
  }

  /**
   * Return a decoded instance based on the string encoded
   * data.  This method is used when a type is rebuilt
   * from its persistent form.  Typically the string was
   * created by passing to encodeToString().
   *
   * @see BObject#decodeFromString
   */
  public BObject decodeFromString(String s)
    throws IOException
  {  
    BString  invokeId;
    String   exceptionMessage;
    BValue   returnValue;
    
    String str = s;
    
    // Only the first bar splits off the id. Everything after the second bar is taken whole, so a
    // message or encoded value may itself contain bars.
    int bar = str.indexOf('|');
    
    if (bar < 0)
    {
      return new BAsyncActionEvent(BString.make(s), (BValue)null);
    }
    else
    {
      invokeId = BString.make(str.substring(0, bar));      
      
      str = str.substring(bar+1);  
      
      bar = str.indexOf('|');
      
      // Text after a single bar with no second bar is dropped, and the event gets a null value.
      if (bar < 0)
      {
        return new BAsyncActionEvent(invokeId, (BValue)null);          
      }
      
      String tspec = str.substring(0, bar);
    
      if (tspec.equals("exception"))
      {
        exceptionMessage = str.substring(bar+1);
        return new BAsyncActionEvent(invokeId, exceptionMessage);
      } 
      else
      {
        // The type spec's default instance serves only as the decoder for the value text.
        BTypeSpec ts = (BTypeSpec)BTypeSpec.DEFAULT.decodeFromString(tspec); 
            
        returnValue = (BValue) ((BIEncodable)ts.getInstance()).decodeFromString(str.substring(bar+1));
    
        return new BAsyncActionEvent(invokeId, returnValue);              
      }
    }
  }
  
  
  public BSimple intern()
  {
    // No pooling; each instance stands for itself.
    return this;
  }

  /**
   * Default BAsyncActionEvent with an empty invoke id.
   */
  public static final BAsyncActionEvent DEFAULT = new BAsyncActionEvent();

  static Class typeClass;
  
  
  
  static Class classForName(String name)
  {
    try { return Class.forName(name); }
    catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(typeClass != null ? typeClass : (typeClass = classForName("com.tridium.provisioningNiagara.BAsyncActionEvent")));
  
  // cached result of encodeToString()
  private String string = null;
  
}
