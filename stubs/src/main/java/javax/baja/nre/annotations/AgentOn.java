// Stand-in for the Niagara framework's AgentOn: names the types an agent is on (source annotation only).
package javax.baja.nre.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.SOURCE)
public @interface AgentOn
{
  String[] types() default {};
}
