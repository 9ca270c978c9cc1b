package kd.epm.eb.formplugin.rulemanage.utils;

import kd.epm.eb.common.rule.edit.SelectionPojo;

public class RuleFuzzyMatchingUtils {

    public static Object getStylePojo(SelectionPojo selectionPojo) {
        return null;
    }
}
