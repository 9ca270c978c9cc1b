// Stand-in, not the real class: only what this project calls; the number comes from the code rule service's stand-in.
package kd.epm.eb.business.utils;

public class CodeRuleUtil {

    public static String getCodeRuleNumber(String entityNumber, Object dataEntity) {
        return kd.bos.servicehelper.coderule.CodeRuleServiceHelper.getBatchNumber(entityNumber, (kd.bos.dataentity.entity.DynamicObject) dataEntity, null, 1)[0];
    }
}
