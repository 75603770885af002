// Stand-in for the Niagara framework's NiagaraSlots: groups slot declarations (source annotation only).
package javax.baja.nre.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.SOURCE)
public @interface NiagaraSlots
{
  NiagaraProperty[] properties() default {};
  NiagaraAction[] actions() default {};
}
