// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.orm.util;

import java.lang.reflect.Field;

public class ReflectionUtils {

    public static void makeAccessible(Field formConfigField) {
    }
}
