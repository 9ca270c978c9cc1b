/*
 * Opens the import entry that matches the current dimension, passing model, view and dimension
 * details to the opened form as custom parameters. Account and Entity each get their own form, and
 * non-system dimensions get the user-defined form with a caption naming the dimension. Currency is
 * handled apart: after a function permission check it clicks the bdcurrency base data picker on
 * the current view, with the plugin as its before-select listener, and returns without opening a
 * form. The forms open modally and close back to the plugin through the refreshMemberCloseBack
 * callback.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

import org.jetbrains.annotations.NotNull;

public class MemberSysImportAction extends BaseOperationAction {
    public MemberSysImportAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
    }

    @Override
    public void doAction() {
        super.doAction();
        long modelId = getDimInfo().getModel().getId();
        long dimensionId = getDimInfo().getDimension().getId();
        String dimensionName = getDimInfo().getDimension().getName();
        String dimensionNumber = getDimInfo().getDimension().getNumber();
        boolean isSysDimension = getDimInfo().getDimension().isSysDimension();
        String entityNumber = getDimInfo().getDimension().getMembermodel();

        FormShowParameter showParameter = new FormShowParameter();
        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
            showParameter.setFormId("epm_sysimport_account");
        } else if (SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)) {
            showParameter.setFormId("epm_sysimport_entity");
        } else if (SysDimensionEnum.Currency.getNumber().equals(dimensionNumber)) {
            // 币种不是同步添加
            try {
                // The plugin is cast to AbstractFormPlugin to check the new permission on Currency
                // for the current view; a denial shows a tip and stops, while any thrown error is
                // handed to CommonServiceHelper.dealException and execution goes on to the picker.
                if(!((AbstractFormPlugin) getPlugin()).checkDimPermission("new","Currency","Currency",getDimInfo().getViewId())){
                    getView().showTipNotification(ResManager.loadKDString("\u60a8\u6ca1\u6709\u65b0\u589e\u5e01\u79cd\u7684\u529f\u80fd\u6743\u9650\u3002", "DimensionManagerList_62", "epm-eb-formplugin", new Object[0]));
                    return;
                }
            } catch (Throwable e) {
                CommonServiceHelper.dealException(getView(), "beforeClick", e);
            }
            BasedataEdit edit = (BasedataEdit)this.getView().getControl("bdcurrency");
            // The plugin must also be a BaseDimensionManager, since it handles the
            // before-F7-select event of the picker that click opens.
            edit.addBeforeF7SelectListener((BaseDimensionManager)getPlugin());
            edit.click();
            return;
        }
        if (!isSysDimension) {
            showParameter.setFormId("epm_sysimport_userdefine");
            // 成员导入 - %1
            showParameter.setCaption(ResManager.loadResFormat("\u6210\u5458\u5bfc\u5165 - %1", "DimensionManagerList_21", "epm-eb-formplugin", new Object[]{dimensionName}));
        }

        showParameter.setCustomParam("viewId", getDimInfo().getViewId());
        showParameter.setCustomParam("dimensionName", dimensionName);
        showParameter.setCustomParam("memberKey", entityNumber);
        showParameter.setCustomParam("dimensionId", dimensionId);
        showParameter.setCustomParam("dimensionNumber", dimensionNumber);
        showParameter.setCustomParam("model", modelId);
        // The plugin receives the closed form's result under the action id refreshMemberCloseBack.
        CloseCallBack closeCallBack = new CloseCallBack(getPlugin(), "refreshMemberCloseBack");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    @Override
    public void afterAction() {
        super.afterAction();
    }
}
