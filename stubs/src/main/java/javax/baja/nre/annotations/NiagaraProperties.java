// Stand-in for the Niagara framework's NiagaraProperties: container of property declarations (source annotation only).
package javax.baja.nre.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.SOURCE)
public @interface NiagaraProperties
{
  NiagaraProperty[] value();
}
