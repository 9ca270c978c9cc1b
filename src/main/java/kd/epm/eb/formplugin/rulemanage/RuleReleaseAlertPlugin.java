/*
 * Backs a confirmation dialog shown before rules are released. When the form's data is created,
 * the plugin reads a JSON custom parameter, keyed by the RuleReleaseAlertPojo class name. It shows
 * at most the first 100 characters of the message, and it disables both release buttons when the
 * pojo is flagged read-only. The read-more control opens a larger alert with the full message. Any
 * other registered control sends its own key back to the parent page as JSON and then closes the
 * dialog.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.pojo.RuleReleaseAlertPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * @Description 发布规则二次确认弹窗插件
 */
public class RuleReleaseAlertPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(RuleReleaseAlertPlugin.class);

    public static final String eb_rule_release_alert = "eb_rule_release_alert";

    /**
     * 发布
     */
    public static final String btn_release = "btn_release";


    /**
     * 发布并执行
     */
    public static final String btn_release_and_execute = "btn_release_and_execute";


    /**
     * Model field that holds the message text, either whole or truncated.
     */
    public static final String message = "message";



    /**
     * Control key of the link that shows the full message; it is hidden when the message fits the
     * 100-character preview.
     */
    public static final String read_more = "read_more";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both release buttons fall into the default branch of click, so any further control
        // registered here would also return its key to the parent and close the dialog.
        this.addClickListeners(btn_release, btn_release_and_execute, read_more);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            super.afterCreateNewData(e);
            Object contentString = this.getView().getFormShowParameter().getCustomParam(RuleReleaseAlertPojo.class.getName());
            RuleReleaseAlertPojo ruleReleaseAlertPojo = JsonUtils.readValue((String) contentString, RuleReleaseAlertPojo.class);
            // A message of exactly 100 characters is shown whole and read_more is hidden. A
            // 101-character message shows its first 100 characters plus "..." and keeps read_more
            // visible.
            if (ruleReleaseAlertPojo.getMessageString().length() <= 100) {
                this.getModel().setValue(message, ruleReleaseAlertPojo.getMessageString());
                this.getView().setVisible(false, read_more);
            } else {
                this.getModel().setValue(message, ruleReleaseAlertPojo.getMessageString().substring(0, 100) + "...");
            }

            // Boolean.TRUE.equals treats a null flag as false, so the buttons stay enabled unless
            // the flag is explicitly true.
            if (Boolean.TRUE.equals(ruleReleaseAlertPojo.getReadOnlyBoolean())) {
                this.getView().setEnable(Boolean.FALSE, btn_release, btn_release_and_execute);

            }


        } catch (Exception ex) {
            // Any failure here, such as a missing parameter, unparsable JSON or a null message
            // string, is passed to dealException along with this location tag.
            CommonServiceHelper.dealException(this, "RuleReleaseAlertPlugin#afterCreateNewData", ex);
        }
    }


    @Override
    public void click(EventObject evt) {
        try {
            Control control = (Control) evt.getSource();

            switch (control.getKey()) {
                case read_more: {
                    LambdaUtils.run(() -> {
                        // The custom parameter is parsed again here, because afterCreateNewData
                        // keeps no state beyond the truncated text in the model.
                        Object contentString = this.getView().getFormShowParameter().getCustomParam(RuleReleaseAlertPojo.class.getName());
                        RuleReleaseAlertPojo ruleReleaseAlertPojo = JsonUtils.readValue((String) contentString, RuleReleaseAlertPojo.class);
                        DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
                        dynamicAlertPojo.setPageTitleString(ResManager.loadKDString("查看更多", "DynamicAlertPlugin_1", "epm-eb-formplugin", new Object[0]));
                        dynamicAlertPojo.setMessageString(ruleReleaseAlertPojo.getMessageString());
                        dynamicAlertPojo.setOperationTypeString(read_more);

                        StylePojo stylePojo = new StylePojo();
                        stylePojo.setWidthString("960px");
                        stylePojo.setHeightString("580px");
                        dynamicAlertPojo.setStylePojo(stylePojo);
                        DynamicAlertUtils.openDynamicAlert(this.getView(), dynamicAlertPojo);
                    });

                    break;
                }
                default: {
                    // This branch serves btn_release and btn_release_and_execute. The parent
                    // receives a JSON object whose type is the clicked key, and the data is
                    // returned before the view is closed.
                    LambdaUtils.run(() -> {
                        ReturnDataToParentPojo returnDataToParentPojo = new ReturnDataToParentPojo();
                        returnDataToParentPojo.setTypeString(control.getKey());
                        this.getView().returnDataToParent(JsonUtils.getJsonString(returnDataToParentPojo));
                        this.getView().close();
                    });

                    break;
                }

            }

        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleReleaseAlertPlugin#click", e);
        }
    }
}
