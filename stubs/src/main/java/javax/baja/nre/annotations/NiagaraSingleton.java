// Stand-in for the Niagara framework's NiagaraSingleton: marks a type with a single INSTANCE (source annotation only).
package javax.baja.nre.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.SOURCE)
public @interface NiagaraSingleton
{
}
