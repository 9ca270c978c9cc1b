package kd.epm.eb.formplugin.rulebatch;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * Opens the rule batch list (RuleBatchListPlugin); the page context travels as JSON in the custom
 * parameters under its class name, where the list reads it back.
 */
public class RuleBatchListUtils {

    public static final String BILL_FORM_ID = "eb_rulebatch";

    public static void open(IFormView view, RuleBatchListPageContextPojo ruleBatchListPageContextPojo, CloseCallBack closeCallBack) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(BILL_FORM_ID);
        // The parent page id ties the list to this view, which is where the close callback
        // returns.
        listShowParameter.setParentPageId(view.getPageId());
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The key is the fully qualified class name, so moving or renaming the class changes the
        // key the list reads from.
        listShowParameter.setCustomParam(RuleBatchListPageContextPojo.class.getName(), JsonUtils.getJsonString(ruleBatchListPageContextPojo));
        listShowParameter.setCloseCallBack(closeCallBack);
        view.showForm(listShowParameter);
    }
}
