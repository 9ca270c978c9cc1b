// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.base;

import kd.epm.eb.common.rule.edit.FormulaPojo;

public class BeanCopyUtils {

    public static void copyProperties(FormulaPojo rightFormulaPojo, FormulaPojo targetFormulaPojo) {
    }
}
