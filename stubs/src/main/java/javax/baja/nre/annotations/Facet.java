// Stand-in for the Niagara framework's Facet: a slot facet in slot annotations (source annotation only).
package javax.baja.nre.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.SOURCE)
public @interface Facet
{
  String name() default "";
  String value() default "";
}
