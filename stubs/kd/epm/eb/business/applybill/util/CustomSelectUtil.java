// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.applybill.util;

import java.util.List;
import kd.bos.form.FormShowParameter;
import kd.epm.eb.common.centralapproval.CustomShowParam;

public class CustomSelectUtil {

    public static CustomSelectUtil getInstance() {
        return new CustomSelectUtil();
    }

    public CustomShowParam createCustomShowParam(List groups, Object title, Object object2, int value) {
        return null;
    }

    public FormShowParameter getCustomPageParameter(CustomShowParam customShowParam) {
        return null;
    }
}
