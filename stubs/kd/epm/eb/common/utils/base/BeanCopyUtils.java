// Stand-in, not the real class: only what this project calls; copyProperties copies the fields of the second pojo into
// the first (dest first, as commons-beanutils does).
package kd.epm.eb.common.utils.base;

import kd.epm.eb.common.rule.edit.FormulaPojo;

public class BeanCopyUtils {

    public static void copyProperties(FormulaPojo rightFormulaPojo, FormulaPojo targetFormulaPojo) {
        try {
            for (java.lang.reflect.Field field : FormulaPojo.class.getDeclaredFields()) {
                if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(rightFormulaPojo, field.get(targetFormulaPojo));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
