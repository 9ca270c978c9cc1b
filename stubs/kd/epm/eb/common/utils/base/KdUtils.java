// Stand-in, not the real class: only what this project calls, with plain defaults; dealCustomException
// runs the block and shows a business error as a tip (the rule pages save through it).
package kd.epm.eb.common.utils.base;

import java.util.List;
import java.util.function.Supplier;
import kd.bos.form.FormShowParameter;
import kd.epm.eb.common.pojo.BatchModifyPojo;

public class KdUtils {

    public static void setCustomParam(FormShowParameter formShowParameter, BatchModifyPojo batchModifyPojo) {
    }

    public static boolean getBoolean(Object value) {
        return false;
    }

    public static void setComboItems(List comboItemPojoList, Object formView, String comboKey) {
    }

    public static Object dealCustomException(Object view, Supplier action) {
        try {
            return action.get();
        } catch (kd.bos.exception.KDBizException e) {
            ((kd.bos.form.IFormView) view).showTipNotification(e.getMessage());
            return null;
        }
    }

    public static Object getParameterPojo(Object formShowParameter, Class pojoClass) {
        return null;
    }

    public static kd.epm.eb.common.pojo.CustomAttributeRelationTypeEnum getCustomAttributeRelationTypeEnum(Long modelId) {
        return null;
    }
}
