package kd.epm.eb.formplugin.bizRuleGroup2;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;

/**
 * Helpers shared by the rule group list and its tree: the tab the page is on ("data" until another
 * tab is chosen), cache and control keys per tab, and the selected business model.
 */
public class BizRuleGroupListCommon2 {

    /**
     * Used whenever the given tab is null or empty.
     */
    public static final String DEFAULT_TAB = "data";

    /** The key of a control or cache entry for the given tab: the prefix followed by the tab. */
    public static String getControlNameFromTab(String prefix, String tab) {
        // A null or empty tab falls back to DEFAULT_TAB, e.g. prefix "tree_" with tab null gives
        // "tree_data".
        return prefix + getTabInfo(tab);
    }

    /**
     * Always logs at info level, with the message as given.
     */
    public static void doLog(String message, Log log) {
        log.info(message);
    }

    /** The id of the business model chosen in the page's "bizmodel" field, 0 when none. */
    public static Long getBizModelId(IDataModel dataModel) {
        DynamicObject bizModel = (DynamicObject) dataModel.getValue("bizmodel");
        return bizModel == null ? 0L : bizModel.getLong("id");
    }

    public static String getTabInfo(String tab) {
        return tab == null || tab.isEmpty() ? DEFAULT_TAB : tab;
    }
}
