package kd.epm.eb.formplugin.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * The next number of an entity by its code rule (null when the entity has no code rule).
 */
public class CodeRuleUtil {

    public static String getCodeRuleNumber(String entity, DynamicObject dataEntity) {
        // Asks for a single number. A null or empty answer gives null rather than an index error.
        String[] numbers = CodeRuleServiceHelper.getBatchNumber(entity, dataEntity, null, 1);
        return numbers == null || numbers.length == 0 ? null : numbers[0];
    }
}
