/*
 * Acts as a menu entry point that forwards its own custom parameters to a new form, whose id and
 * show type come from the formid and showtype parameters. It first checks the user's view
 * permission on that form in the current app, and then closes itself. Without formid it opens
 * eb_executetask, and without showtype it opens in a new window.
 */
package kd.epm.eb.formplugin.apphome;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 按菜单参数打开指定表单。
 */
public class EBMenuOpenFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter formShowParameter = new FormShowParameter();

        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // Every incoming custom param, formid and showtype included, is passed on to the target
        // form.
        formShowParameter.setCustomParams(params);

        String formid = (String) this.getView().getFormShowParameter().getCustomParam("formid");
        String showtype = (String) this.getView().getFormShowParameter().getCustomParam("showtype");
        // 菜单没有formid参数时默认打开任务执行界面
        if (StringUtils.isEmpty(formid)) {
            formid = "eb_executetask";
        }
        Long userId = UserUtils.getUserId();
        String appId = this.getView().getFormShowParameter().getAppId();
        // 校验当前用户是否有该菜单的查看权限
        Boolean isPermission = PermissionServiceHelper.hasViewPermission(userId, appId, formid);
        // On denial the message is shown and this form closes without opening anything.
        if (!isPermission) {
            this.getView().showMessage(ResManager.loadKDString("无当前菜单权限。", "EBMenuOpenFormPlugin_0", "epm-eb-formplugin", new Object[0]));
            this.getView().close();
            return;
        }
        if (StringUtils.isEmpty(showtype)) {
            showtype = String.valueOf(ShowType.NewWindow.getValue());
        }
        formShowParameter.setFormId(formid);
        // showtype must be an integer string, because a non-numeric value makes parseInt throw.
        formShowParameter.getOpenStyle().setShowType(ShowType.forValue(Integer.parseInt(showtype)));
        this.getView().showForm(formShowParameter);
        // Closes itself after opening the target, so this form serves only as a redirect.
        this.getView().close();
    }

}
