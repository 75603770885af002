// Stand-in for the Niagara framework's BIMixIn: marks a type the component space adds to the types it is an agent on.
package javax.baja.sys;

public interface BIMixIn
{
}
