package com.tridium.provisioningNiagara;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.daemon.BDaemonSession;

import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;

import javax.baja.driver.BDeviceExt;
import javax.baja.platform.ICancelHint;
import javax.baja.registry.TypeInfo;
import javax.baja.security.AuthenticationException;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.Array;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * A Provisioning Station Extension performs operations on a niagara station on behalf of niagara provisioning.
 * <p>
 * The station extension as a parent station should be a BNiagaraStation
 * <p>
 *
 */
public abstract class BProvisioningStationExt
        extends BDeviceExt
        implements BIMixIn, BIStatus
{

/*-
class BProvisioningStationExt
{
properties
{
    enabled:            boolean
                        default {[ true ]}
    status:             BStatus
                        flags {[ transient, readonly ]}
                        default { status { [ ok ] } }
    faultCause:         BString
                        flags {[ transient, readonly ]}

}
actions
{
    cancelAsyncAction( invokeId:BString ) { flags {[ hidden, asynchronous ]} }
    makeInvokeId( parameter:BString ):BString { flags {[ hidden ]} }
}
topics
{
    asyncActionComplete( event: BAsyncActionEvent ) { flags {[ hidden ]} }
}
}
-*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Properties

  /** Slot for the {@code enabled} property. */
  public static final Property enabled = newProperty(0, true, null);

  /** Get the {@code enabled} property. */
  public boolean getEnabled() { return getBoolean(enabled); }

  /** Set the {@code enabled} property. */
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  //endregion Properties

  //region Property "status"

  /** Slot for the {@code status} property. */
  public static final Property status = newProperty(Flags.TRANSIENT | Flags.READONLY,
    BStatus.ok,
    null);

  /** Get the {@code status} property. */
  public BStatus getStatus() { return (BStatus)get(status); }

  /** Set the {@code status} property. */
  public void setStatus(BStatus v) { set(status, v, null); }

  //endregion Property "status"

  //region Property "faultCause"

  /** Slot for the {@code faultCause} property. */
  public static final Property faultCause = newProperty(Flags.TRANSIENT | Flags.READONLY, "", null);

  /** Get the {@code faultCause} property. */
  public String getFaultCause() { return getString(faultCause); }

  /** Set the {@code faultCause} property. */
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  //endregion Property "faultCause"

  //region Action "cancelAsyncAction"

  /** Slot for the {@code cancelAsyncAction} action. */
  public static final Action cancelAsyncAction = newAction(
    Flags.HIDDEN | Flags.ASYNC, 
    BString.DEFAULT, 
    null);

  /** Invoke the {@code cancelAsyncAction} action. */
  public void cancelAsyncAction(BString invokeId) { invoke(cancelAsyncAction, invokeId, null); }

  //endregion Action "cancelAsyncAction"

  //region Action "makeInvokeId"

  /** Slot for the {@code makeInvokeId} action. */
  public static final Action makeInvokeId = newAction(Flags.HIDDEN, BString.DEFAULT, null);

  /** Invoke the {@code makeInvokeId} action. */
  public BString makeInvokeId(BString parameter) { return (BString)invoke(makeInvokeId, parameter, null) ; }

  //endregion Action "makeInvokeId"

  //region Topic "asyncActionComplete"

  /** Slot for the {@code asyncActionComplete} topic. */
  public static final Topic asyncActionComplete = newTopic(Flags.HIDDEN, null);

  /** Fire an event for the {@code asyncActionComplete} topic. */
  public void fireAsyncActionComplete(BAsyncActionEvent event) { fire(asyncActionComplete, event, null); }

  //endregion Topic "asyncActionComplete"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProvisioningStationExt.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


      /**
       * Returns true if down subStatus bit is set.
       */
      public final boolean isDown() { return getStatus().isDown(); }

      /**
       * Returns true if disabled subStatus bit is set.
       */
      public final boolean isDisabled() { return getStatus().isDisabled(); }

      /**
       * Returns true if fault subStatus bit is set.
       */
      public final boolean isFault() { return getStatus().isFault(); }

      /**
       * Derived from the "down," "disabled," and "fault" subStatus flags.
       * Returns true if any of these subStatus flags are true.
       */
      public boolean isUnoperational()
      {
        return isDown() || isDisabled() || isFault();
      }

      /**
       * If true, propagate the device down status up to the station extension.
       * Defaults to false, but can be overridden to true in subclasses to change the behaviour.
       */
      protected boolean propagateDeviceDownStatus()
      {
         return false;
      }

      /**
       * If true, propagate the platform connection status up to the station extension.
       * Defaults to true, but can be overridden in subclasses to change the behaviour.
       */
      protected boolean propagatePlatformConnectionStatus()
      {
         return true;
      }

      /**
       * Updates status for station ext. Only enabled if enabled itself
       * and the parent niagara station and the BProvisioningNiagaraNetworkExt are present and enabled too
       */
      public void updateStatus()
      {
        // The current bits are the starting point. Only DISABLED, DOWN and FAULT change below, and
        // every other bit is carried through.
        int status = getStatus().getBits();
        BNiagaraStation stn = getNiagaraStation();

        // This is very bad if not under a station
        if (stn == null)
        {
          // A missing station sets the fatal flag. With that flag set, the FAULT branch below
          // never overwrites this cause.
          fatalFault(true);
          setFaultCause("Not under NiagaraStation");
        }

        // With no station, its status is treated as ok, so only the fatal fault reports the
        // problem.
        BStatus stnStatus = (stn!=null ? stn.getStatus() : BStatus.ok);
        BProvisioningNiagaraNetworkExt ext = null;
        try
        {
          ext = (BProvisioningNiagaraNetworkExt) Sys.getService(BProvisioningNiagaraNetworkExt.TYPE);
        }
        catch (ServiceNotFoundException snfe) {}

        BStatus connStatus = BStatus.ok;
        BPlatformConnection conn = null;

        int newStatus;
        if (stn != null)
        {
          conn = (BPlatformConnection) stn.getMixIn(BPlatformConnection.TYPE);
          // A missing platform connection counts as a fault. It shows only if
          // propagatePlatformConnectionStatus returns true.
          if (conn == null) { connStatus = BStatus.fault; }
          else connStatus = conn.getStatus();
        }

        // Set disabled if 'this' disabled, parent niagara station disabled or provisioning ext missing or disabled
        if (!getEnabled() || stnStatus.isDisabled() || ext == null || ext.isDisabled())
        {
          newStatus = (status | BStatus.DISABLED);
        }
        else
        {
          newStatus = (status & ~BStatus.DISABLED);
        }

        // Set down if configured to propagate the niagara station down status and the
        // niagara station is down or if configured to propagate the platform connection status and the
        // platform connection is down.

        if ((propagateDeviceDownStatus() && stnStatus.isDown())
        || (propagatePlatformConnectionStatus() && connStatus.isDown()))
        {
          newStatus = (newStatus | BStatus.DOWN);
        }
        else
        {
          newStatus = (newStatus & ~BStatus.DOWN);
        }

        // Set fault if fatal fault is true, provisioning ext not in place, niagara station is faulted
        // or platform connection, if configured, is faulted.

        if (fatalFault())
        {
          newStatus = (newStatus | BStatus.FAULT);
        }
        else if (ext == null)
        {
          newStatus = (newStatus | BStatus.FAULT);
          setFaultCause("No niagara provisioning network ext");
        }
        else if (stnStatus.isFault())
        {
          newStatus = (newStatus | BStatus.FAULT);
          setFaultCause("Device fault: "+getNiagaraStation().getFaultCause());
        }
        else if (propagatePlatformConnectionStatus() && connStatus.isFault())
        {
          newStatus = (newStatus | BStatus.FAULT);
          if (conn == null)
            setFaultCause("No platform connection mix-in");
          else
            setFaultCause("Platform connection fault: "+conn.getFaultCause());
        }
        else
        {
          newStatus = (newStatus & ~BStatus.FAULT);
          setFaultCause("");
        }

        // Status is written only when the bits differ from what this method last wrote. faultCause
        // may already have changed above either way.
        if (oldStatus == newStatus) return;
        setStatus(BStatus.make(newStatus));
        oldStatus = newStatus;
      }

      public final boolean isFatalFault() { return fatalFault(); }

      /**
       * Checks run in order: network service, station, then network. The first failure sets the
       * fatal flag and its cause. No shown code clears the flag, so a later call returns at once.
       */
      private void checkFatalFault()
      {
        if (fatalFault()) { return; }
        try
        {
          BProvisioningNiagaraNetworkExt ext =
          (BProvisioningNiagaraNetworkExt) Sys.getService(BProvisioningNiagaraNetworkExt.TYPE);
          if (ext.isFatalFault())
          {
            fatalFault(true);
            setFaultCause("Provisioning niagara network ext fault: "+ext.getFaultCause());
            return;
          }
        }
        catch (ServiceNotFoundException snfe)
        {
          fatalFault(true);
          setFaultCause("No niagara provisioning network ext");
          return;
        }
        if (getNiagaraStation() == null)
        {
          fatalFault(true);
          setFaultCause("Not under NiagaraStation");
          return;
        }
        if (getNiagaraStation().isFatalFault())
        {
          fatalFault(true);
          setFaultCause("Device fault: "+getNiagaraStation().getFaultCause());
          return;
        }
        if (getNiagaraNetwork() == null )
        {
          fatalFault(true);
          setFaultCause("Not under NiagaraNetwork");
          return;
        }
        if (getNiagaraNetwork().isFatalFault())
        {
          fatalFault(true);
          setFaultCause("Network fault: "+getNiagaraNetwork().getFaultCause());
          return;
        }
        setFaultCause("");
      }

      public boolean isParentLegal(BComponent parent)
      {
        if (parent instanceof BNiagaraStation) { return true; }
        return false;
      }

      public void started()
        throws Exception
      {
        // The fatal check runs first so updateStatus sees the flag.
        checkFatalFault();
        updateStatus();
      }

      public void changed(Property prop, Context cx)
      {
        if (!isRunning()) { return; }

        if (prop == enabled) updateStatus();

      }

    /**
     * Only actions declared on this type or a subtype, and tagged NOTIFY_ACTION_COMPLETE, can be
     * run synchronously. The action gets the invoke id as its argument and must fire
     * asyncActionComplete with that id, or this call waits forever.
     */
    public BValue invokeSync(Action action, ICancelHint hint, Context c)
    {
      // Type.is passes when the declaring type is this component's type or a subtype of it.
      if (!action.getDeclaringType().is(getType()))
      {
        throw new IllegalArgumentException(action.getName() + " is not an action for " + getType());
      }
      if (!action.getFacets().getb(NOTIFY_ACTION_COMPLETE, false))
      {
        throw new IllegalArgumentException(action.getName() + " does not support synchronous invocation");
      }

      BString invokeId = makeInvokeId(action);

      // The subscriber is attached before the invoke, so a completion fired before polling starts
      // is not lost.
      AsyncActionCompleteSubscriber subscriber = new AsyncActionCompleteSubscriber(this, invokeId);
      subscriber.subscribe(this, 1);
      try
      {
        invoke(action, invokeId, c);
        // This checks once per second. On cancel it asks the action to clean up through
        // cancelAsyncAction, then throws without waiting for it to finish.
        while (!subscriber.isComplete())
        {
          if (hint != null && hint.isCanceled())
          {
            invoke(cancelAsyncAction, invokeId, c); // put the onus of cleanup on the action
            throw new ICancelHint.CanceledException();
          }
          try
          {
            Thread.sleep(1000);
          }
          catch (InterruptedException e)
          {
            throw new BajaRuntimeException(e);
          }
        }
      }
      finally
      {
        // The subscriber is removed on every exit path, including cancel and interrupt.
        subscriber.unsubscribeAll();
      }

      return subscriber.getReturnValue();
    }

    /**
     * Posts the invocation to the platform connection's worker;
     * without a platform connection, posts it as any component does.
     */
    public IFuture post(Action action, BValue arg, Context cx)
    {
      BPlatformConnection platformConnection = getPlatformConnection();
      if (platformConnection == null)
      {
        return super.post(action, arg, cx);
      }
      return platformConnection.getWorker().postAsync(new Invocation(this, action, arg, cx));
    }

    /**
     * Cancels an asynchronous action in progress
     */
    public void doCancelAsyncAction(BString invokeId, Context cx)
    {
      // Every listener registered under the id is marked. An unknown id is ignored. An action
      // stops only when it calls checkCanceled.
      synchronized (canceledListenersByInvokeId)
      {
        Array listeners = (Array) canceledListenersByInvokeId.get(invokeId);
        if (listeners != null)
        {
          for (int i = 0; i < listeners.size(); i++)
          {
            ((CanceledListener) listeners.get(i)).setCanceled();
          }
        }
      }
    }

    /**
     * Makes a unique invoke id for the given action.  This invoke id should be
     * guaranteed to be unique for the given action, and not to conflict with any other action ids
     * currently in process on this component
     */
    protected BString makeInvokeId(Action action)
    {
      // invoke the makeInvokeId action, which makes the invokeId and manages the counting
      return makeInvokeId(BString.make(action.getName()));
    }

    /**
     * Synchronized so two calls never get the same counter value. The id is the action name plus
     * the counter. For example, "run" with the counter at 7 gives "run7", and the counter moves to
     * 8.
     */
    public synchronized BString doMakeInvokeId(BString actionName)
    {
      return BString.make(actionName.toString() + asyncInvokeId++);
    }

    /**
     * A subclass overriding non-async actions that needs to be cancelable could call this one after
     * it has polled for completion (whether that was by the action returning true or by a poll specific
     * to the needs of the subclass) to see if it has been canceled externally.
     *
     * @throws ICancelHint.CanceledException If canceled
     */
    protected void checkCanceled(CanceledListener canceledListener)
    {
      if (canceledListener != null)
      {
        canceledListener.checkCanceled();
      }
    }

    /**
     * Call this from derived classes after invoking a blocking and cancelable action.
     * A call to this method should be accompanied by calls to asyncActionComplete or asyncActionException.
     */
    protected CanceledListener startAsyncAction(BString invokeId, Context cx)
    {
      // A null id means there is nothing to track. With a null listener, the complete helper
      // returns quietly and the exception helper rethrows.
      if (invokeId == null)
      {
        return null;
      }

      CanceledListener canceledListener;

      // Update the cancelable listeners
      synchronized (canceledListenersByInvokeId)
      {
        Array listeners = (Array) canceledListenersByInvokeId.get(invokeId);
        if (listeners == null)
        {
          // Several listeners may share one invoke id, so a list is kept per id.
          listeners = new Array(CanceledListener.class);
          canceledListenersByInvokeId.put(invokeId, listeners);
        }
        canceledListener = new CanceledListener(invokeId);
        listeners.add(canceledListener);
      }
      return canceledListener;
    }

    /**
     * This should be called when a cancelable asynchronous action is complete and determines so by
     * whatever means internally necessary.
     */
    protected void asyncActionComplete(CanceledListener canceledListener, BValue result, Context cx)
    {
      if (canceledListener == null) { return; }

      // Update the cancelable listeners
      synchronized (canceledListenersByInvokeId)
      {
        Array listeners = (Array) canceledListenersByInvokeId.get(canceledListener.getInvokeId());
        if (listeners != null)
        {
          // Removal depends on identity equality in CanceledListener. The map entry is dropped
          // once its list is empty, so finished ids do not pile up.
          if (listeners.remove(canceledListener))
          {
            // if last listener, remove invokeId -> listeners mapping
            if (listeners.size() == 0)
            {
              canceledListenersByInvokeId.remove(canceledListener.getInvokeId());
            }
          }
        }
      }

      // This should be the last thing called before returning from an asynchronous action.
      fireAsyncActionComplete(new BAsyncActionEvent(canceledListener.getInvokeId(), result));
    }

    /**
     * This should be called when an exception is thrown in asynchronous actions.
     *
     * @throws java.lang.Exception the given exception, if there is no canceled listener
     */
    protected void asyncActionException(CanceledListener canceledListener, Exception e, Context cx)
      throws Exception
    {
      // Without a listener the exception goes to the caller instead of travelling inside a
      // completion event.
      if (canceledListener == null) { throw e; }

      // Update the cancelable listeners
      synchronized (canceledListenersByInvokeId)
      {
        Array listeners = (Array) canceledListenersByInvokeId.get(canceledListener.getInvokeId());
        if (listeners != null)
        {
          if (listeners.remove(canceledListener))
          {
            // if last listener, remove invokeId -> listeners mapping
            if (listeners.size() == 0)
            {
              canceledListenersByInvokeId.remove(canceledListener.getInvokeId());
            }
          }
        }
      }

      // This should be the last thing called before returning from an asynchronous action.
      fireAsyncActionComplete(new BAsyncActionEvent(canceledListener.getInvokeId(), e));
    }

    /**
     * Get the niagara station that this is a station extension of.
     */
    public BNiagaraStation getNiagaraStation()
    {
      return (BNiagaraStation)getDevice();
    }

    /**
     * Get the network for this station.
     */
    public BNiagaraNetwork getNiagaraNetwork()
    {
      return (BNiagaraNetwork) getNetwork();
    }

    /**
     * Return the station's platform connection mix-in, or null if it has none
     */
    public BPlatformConnection getPlatformConnection()
    {
      return (BPlatformConnection) (getNiagaraStation().getMixIn(BPlatformConnection.TYPE));
    }

    /**
     * This is a convenience method to get a Daemon Session for the
     * given connection. If the platform connection is missing or faulted,
     * this method will return null.
     *
     * @return a DaemonSession for this station's host/daemon id or null
     */
    public BDaemonSession getDaemonSession()
      throws Exception
    {
      BPlatformConnection platConn = getPlatformConnection();
      // A faulted connection is treated the same as a missing one.
      if (platConn == null || platConn.getStatus().isFault()) {return null; }

      return platConn.getDaemonSession();
    }

    /**
     * Get the lists of the registered Provisioning Station Extensions
     */
    public static Type[] getStationExtTypes()
    {
      // The concrete subtypes are found on the first call and reused for every later call.
      if (TYPES == null)
      {
        Type[] provisioningExtTypes;
        TypeInfo[] types = Sys.getRegistry().getConcreteTypes(TYPE.getTypeInfo());
        provisioningExtTypes = new Type[types.length];
        for (int i=0; i < types.length; i++)
        {
          provisioningExtTypes[i] = types[i].getTypeSpec().getResolvedType();
        }
        TYPES = provisioningExtTypes;
      }
      return TYPES;
    }

    /**
     * Handle exception gracefully when we fail to get platform connection.
     */
    protected void processException(Exception e)
      throws Exception
      {
      // Authentication and connection failures are swallowed, so the caller goes on without a
      // connection. Every other exception is rethrown.
      if (e instanceof AuthenticationException ||
         e instanceof ConnectException)
      {
        return;
      }
      throw e;
      }
      /**
       * flags is a bit set, and FATAL_FAULT uses bit 0x01.
       */
      private boolean fatalFault()             { return ((flags & FATAL_FAULT) != 0); }
      private void fatalFault(boolean fatalFault)
      {
       if (fatalFault) { flags |= FATAL_FAULT; }
       else { flags &= ~FATAL_FAULT; }
      }

/*----------------------------------------------------------------------------*
 * ---------------------- Member Fields -------------------
 *----------------------------------------------------------------------------*/
   private int flags = 0;

   private int oldStatus = -1;

   /**
    * This maps async invocation ids to lists of listeners for those invocations "canceled" event
    */
   private Map canceledListenersByInvokeId = new HashMap();

   /**
    * current asyncInvoke id to be added to actionName
    */
   private long asyncInvokeId = 1;

   // Constants.
   static final int FATAL_FAULT  = 0x01;
   private static Type[] TYPES;

   /**
    * This is the name of the action facet that marks asynchronous actions
    * which fire asyncActionComplete, so they can be invoked through invokeSync.
    */
   public static final String NOTIFY_ACTION_COMPLETE = "notifyActionComplete";

   private static class AsyncActionCompleteSubscriber
           extends Subscriber
   {

     public AsyncActionCompleteSubscriber(BProvisioningStationExt owner, BString invokeId)
     {
       this.owner = owner;
       this.complete = false;
       this.invokeId = invokeId;
     }

     public void event(BComponentEvent event)
     {
       // Only this owner's asyncActionComplete topic with a matching invoke id counts. Completions
       // of other invocations are ignored.
       if ((event.getId() == BComponentEvent.TOPIC_FIRED
     && event.getSlot() == owner.asyncActionComplete))
       {
         BAsyncActionEvent asyncActionComplete = (BAsyncActionEvent) event.getValue();
         if (asyncActionComplete.getInvokeId().equals(invokeId))
         {
           unsubscribeAll();
           // The event is stored before the volatile write to complete. This way the polling
           // thread in invokeSync sees it once it reads complete as true.
           this.event = asyncActionComplete;
           complete = true;
         }
       }
     }

     public boolean isComplete()
     {
       return complete;
     }

     public BValue getReturnValue()
     {
       return event.getReturnValue();
     }

     private final BProvisioningStationExt owner;
     /**
      * Volatile because the event thread writes it while invokeSync reads it from another thread.
      */
     private volatile boolean complete;
     private BAsyncActionEvent event;
     private BString invokeId;
   }

   protected static class CanceledListener
     implements ICancelHint
   {
     public CanceledListener(BString invokeId)
     {
       this.invokeId = invokeId;
     }

     public boolean isCanceled()
     {
       return isCanceled;
     }

     public void checkCanceled()
     {
       if (isCanceled) { throw new ICancelHint.CanceledException(); }
     }

     public void setCanceled()
     {
       isCanceled = true;
     }

     /**
      * With identity equality, removal takes out exactly this listener even when others share its
      * invoke id.
      */
     public boolean equals(Object obj)
     {
       // For equivalence purposes, only == works with this class.
       return (obj == this);
     }

     public BString getInvokeId() { return invokeId; }
     private BString invokeId;
     /**
      * Volatile because the cancel action sets it while the running action reads it.
      */
     private volatile boolean isCanceled;
   }
}
