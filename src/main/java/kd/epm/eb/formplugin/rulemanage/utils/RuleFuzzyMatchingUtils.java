package kd.epm.eb.formplugin.rulemanage.utils;

import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.edit.SelectionPojo;

/**
 * Where the fuzzy-match list of the formula editor is shown: right under the caret (the caller
 * checks that the caret position and line height are known).
 */
public class RuleFuzzyMatchingUtils {

    public static StylePojo getStylePojo(SelectionPojo selectionPojo) {
        StylePojo stylePojo = new StylePojo();
        stylePojo.setPositionString("absolute");
        // Top is the caret top plus the line height, so the list starts below the line. For
        // example, 120 + 18 gives "138px".
        stylePojo.setTopString((selectionPojo.getActualTopInteger() + selectionPojo.getClientHeightInteger()) + "px");
        stylePojo.setLeftString(selectionPojo.getActualLeftInteger() + "px");
        return stylePojo;
    }
}
