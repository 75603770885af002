// Stand-in for the Niagara framework's ExemptionHandler: a TLS socket factory that asks an approver before accepting an untrusted server certificate (our default factory is not one).
package javax.baja.nre.security;

public interface ExemptionHandler
{
  void setExemptionApprover(Object approver);
}
