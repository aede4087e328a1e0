// Stand-in for the container VM's marker of classes hidden from guest code (drlvm.unsafe.Inaccessible).
package drlvm.unsafe;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Inaccessible {
}
