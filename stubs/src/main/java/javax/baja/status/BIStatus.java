// Stand-in for the Niagara framework's BIStatus: an object that reports a status.
package javax.baja.status;

public interface BIStatus
{
  BStatus getStatus();
}
