// Stand-in for the Niagara framework's BIPollable: something a poll scheduler polls at its poll frequency.
package javax.baja.driver.util;

public interface BIPollable
{
  BPollFrequency getPollFrequency();
}
