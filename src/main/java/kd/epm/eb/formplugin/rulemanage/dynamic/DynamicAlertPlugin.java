/*
 * Drives a reusable alert dialog whose content arrives as a DynamicAlertPojo, serialized to JSON
 * in the form's custom parameter keyed by the pojo's class name. On creation the operation type
 * picks the layout: "read_more" shows only the full message, "know" shows one acknowledge button,
 * and any other type shows cancel and OK. Messages longer than 100 characters are cut short, and
 * the read-more link opens a larger dialog in "read_more" mode. OK sends the pojo's return-back
 * parameter to the caller and closes the dialog. Exceptions in each hook go to
 * CommonServiceHelper.dealException.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.lang3.StringUtils;

public class DynamicAlertPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(DynamicAlertPlugin.class);

    public static final String eb_dynamic_alert = "eb_dynamic_alert";



    /**
     * 图片
     */
    public static final String image_flex = "image_flex";

    /**
     * 标题 flex
     */
    public static final String title_flex = "title_flex";

    /**
     * 标题
     */
    public static final String title = "title";

    /**
     * 描述 flex
     */
    public static final String description_flex = "description_flex";

    /**
     * 描述
     */
    public static final String description = "description";

    /**
     * 信息 flex
     */
    public static final String message_flex = "message_flex";

    /**
     * 信息
     */
    public static final String message = "message";

    /**
     * 查看更多 按钮 flex
     */
    public static final String read_more_flex = "read_more_flex";

    /**
     * 分割线
     */
    public static final String split_line = "split_line";

    @Override
    public void initialize() {
        // Listeners are registered for four keys, but click acts only on read_more and btnok; the
        // others reach its empty default branch.
        addClickListeners("read_more", "know", "btncancel", "btnok");
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        try {
            final Object contentString = getView().getFormShowParameter().getCustomParam(DynamicAlertPojo.class.getName());
            // The parameter is cast to String before JSON parsing; a missing or badly formed value
            // raises an exception that the catch below handles.
            final DynamicAlertPojo dynamicAlertPojo = JsonUtils.readValue((String)contentString, DynamicAlertPojo.class);

            // Read-more mode hides the image, title, description, link, divider and action
            // buttons, leaving only the untruncated message.
            if ("read_more".equals(dynamicAlertPojo.getOperationTypeString())) {
                getView().setVisible(false, image_flex, title_flex, description_flex);
                getView().setVisible(false, read_more_flex, split_line);
                getView().setVisible(false, "btncancel", "btnok");
                getModel().setValue(message, dynamicAlertPojo.getMessageString());
                return;
            }

            // "know" hides cancel and OK; every other type hides the single "know" button instead.
            if ("know".equals(dynamicAlertPojo.getOperationTypeString())) {
                getView().setVisible(false, "btncancel", "btnok");
            } else {
                getView().setVisible(false, "know");
            }

            getModel().setValue(title, dynamicAlertPojo.getTitleString());
            getModel().setValue(description, dynamicAlertPojo.getDescriptionString());

            // A blank message hides both the message area and the read-more link, since there is
            // nothing to expand.
            if (StringUtils.isBlank(dynamicAlertPojo.getMessageString())) {
                getView().setVisible(false, message_flex, read_more_flex);
                return;
            }

            // A 100-character message is shown whole and the link is hidden. A 150-character one
            // shows its first 100 characters plus "...", and the link stays visible to reach the
            // rest.
            if (dynamicAlertPojo.getMessageString().length() <= 100) {
                getModel().setValue(message, dynamicAlertPojo.getMessageString());
                getView().setVisible(false, read_more_flex);
            } else {
                getModel().setValue(message, dynamicAlertPojo.getMessageString().substring(0, 100) + "...");
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "DynamicAlertPlugin#afterCreateNewData", ex);
        }
    }

    @Override
    public void click(final EventObject evt) {
        try {
            final Control control = (Control)evt.getSource();
            switch (control.getKey()) {
                case "read_more":
                    LambdaUtils.run(() -> {
                        // The pojo is parsed again from the show parameter, so the read-more
                        // dialog starts from the original full message, not the truncated model
                        // value.
                        final String contentString = getView().getFormShowParameter().getCustomParam(DynamicAlertPojo.class.getName());
                        final DynamicAlertPojo dynamicAlertPojo = JsonUtils.readValue(contentString, DynamicAlertPojo.class);

                        dynamicAlertPojo.setPageTitleString(ResManager.loadKDString("查看更多","DynamicAlertPlugin_1",
                            "epm-eb-formplugin"));
                        // The "read_more" operation type selects the message-only branch of
                        // afterCreateNewData when the new dialog is built by this plugin; the
                        // 960x580 style gives the long text more room.
                        dynamicAlertPojo.setOperationTypeString("read_more");
                        final StylePojo stylePojo = new StylePojo();
                        stylePojo.setWidthString("960px");
                        stylePojo.setHeightString("580px");
                        dynamicAlertPojo.setStylePojo(stylePojo);

                        DynamicAlertUtils.openDynamicAlert(getView(), dynamicAlertPojo);
                    });
                    break;
                case "btnok":
                    LambdaUtils.run(() -> {
                        final ReturnDataToParentPojo returnDataToParentPojo = new ReturnDataToParentPojo();
                        // The type carries the button key "btnok", so the parent can tell a
                        // confirm from other returns.
                        returnDataToParentPojo.setTypeString(control.getKey());

                        final Object contentString = getView().getFormShowParameter()
                            .getCustomParam(DynamicAlertPojo.class.getName());
                        final DynamicAlertPojo dynamicAlertPojo = JsonUtils.readValue((String)contentString, DynamicAlertPojo.class);
                        returnDataToParentPojo.setParamString(dynamicAlertPojo.getReturnBackParamString());

                        // Data is handed to the parent before close, so it is available when the
                        // parent handles the dialog closing.
                        getView().returnDataToParent(JsonUtils.getJsonString(returnDataToParentPojo));

                        getView().close();
                    });
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "DynamicAlertPlugin#click", e);
        }
    }


}
