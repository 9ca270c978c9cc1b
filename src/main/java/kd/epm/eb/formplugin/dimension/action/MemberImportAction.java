/*
 * Opens a modal import dialog for the members of the dimension held in the DimManagerInfo, except
 * for the currency dimension, which opens the currency picker instead. doAction picks a form id
 * from the system dimension number, and for non-system dimensions it replaces that id with the
 * generic import form and a caption. It then passes the view, model and dimension identifiers as
 * custom params and registers "refreshMemberCloseBack" on the plugin as the close callback.
 * beforeAction and afterAction only delegate to the base class.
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
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

import org.jetbrains.annotations.NotNull;

public class MemberImportAction extends BaseOperationAction {

    public MemberImportAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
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
        Long viewId = getDimInfo().getView().getId();
        FormShowParameter showParameter = new FormShowParameter();

        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
            //科目
            showParameter.setFormId("epm_sysimport_account");

        } else if (SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)) {
            //组织
            showParameter.setFormId("eb_member_import");

        } else if (SysDimensionEnum.Currency.getNumber().equals(dimensionNumber)) {
            // Currency members are not imported through a form. Without the "new" permission on
            // Currency the user gets a tip. Otherwise the F7 picker of the bdcurrency field opens
            // with the plugin as its before-select listener, so the plugin must be a
            // BaseDimensionManager or the cast throws a ClassCastException.
            if (!((AbstractFormPlugin) getPlugin()).checkDimPermission("new", "Currency", "Currency", 0L)) {
                getView().showTipNotification(ResManager.loadKDString("您没有新增币种的功能权限。", "DimensionManagerList_62", "epm-eb-formplugin", new Object[0]));
            } else {
                BasedataEdit edit = (BasedataEdit) getView().getControl("bdcurrency");
                edit.addBeforeF7SelectListener((BaseDimensionManager) getPlugin());
                edit.click();
            }
            // Both currency outcomes end here, so no import dialog follows.
            return;

        } else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimensionNumber)) {
            //内部公司
            showParameter.setFormId("eb_member_import");

        } else if (SysDimensionEnum.ChangeType.getNumber().equals(dimensionNumber)) {
            //变动类型
            showParameter.setFormId("eb_member_import");
        }

        // For custom dimensions this replaces any form id chosen above and sets a caption
        // containing the dimension name. System dimensions keep their form's own caption.
        if (!isSysDimension) {
            showParameter.setFormId("eb_member_import");
            showParameter.setCaption(ResManager.loadResFormat("成员导入 - %1", "DimensionManagerList_21", "epm-eb-formplugin", dimensionName));
        }

        // The opened form gets its context only through these params. memberKey carries the member
        // entity number from getMembermodel().
        showParameter.setCustomParam("viewId", viewId);
        showParameter.setCustomParam("dimensionName", dimensionName);
        showParameter.setCustomParam("memberKey", entityNumber);
        showParameter.setCustomParam("dimensionId", dimensionId);
        showParameter.setCustomParam("dimensionNumber", dimensionNumber);
        showParameter.setCustomParam("model", modelId);
        // When the modal dialog closes, the plugin gets the event under the key
        // refreshMemberCloseBack, so it can refresh the member list.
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
