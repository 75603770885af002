// Stand-in for the Niagara framework's AlarmSupport: ties an alarm source component to its alarm class.
package javax.baja.alarm;

import javax.baja.sys.BComponent;

public class AlarmSupport
{
  public AlarmSupport(BComponent source, String alarmClass)
  {
    this.source = source;
    this.alarmClass = alarmClass;
  }

  public BComponent getSource() { return source; }

  private final BComponent source;
  private final String alarmClass;
}
