// Stand-in for the Niagara framework's TransientExemptionApprover: the approver a bootstrap connection hands its TLS
// socket factory; its approvals of untrusted certificates last only for the connection (nothing is remembered).
package com.tridium.nd;

public class TransientExemptionApprover
{
}
