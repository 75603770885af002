// Stand-in for the Niagara framework's BIDataValue: a value that can stand in a table cell or facet.
package javax.baja.data;

public interface BIDataValue
{
}
