/*
 * Opens the epm_import modal form for the selected dimension with an import plugin chosen by the
 * dimension's member entity. beforeAction blocks the action with a tip when no dimension is
 * selected. doAction, only when isDoAction holds, fills the custom parameters the import form
 * reads and loads the form's configuration. The form is shown only when getPluginClassName returns
 * a class name, so member entities outside its five mapped tree entities open nothing. Closing the
 * form calls refreshMemberCloseBack on the owning plugin so the member list can be reloaded.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.cube.dimension.entitys.DimensionInfo;

import org.jetbrains.annotations.NotNull;

public class MemberFileImportAction extends BaseOperationAction {

    public MemberFileImportAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
                                  @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        super.beforeAction();

        DimensionInfo dimension = this.getDimInfo().getDimension();
        if (dimension == null) {
            // Clearing this flag makes isDoAction false later, so doAction skips opening the form.
            this.setBeforeAction(false);
            this.getView().showTipNotification(ResManager.loadKDString("请选择维度", "DimensionManagerList_22", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void doAction() {
        super.doAction();

        if (isDoAction()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epm_import");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("model", this.getDimInfo().getModel().getId());
            showParameter.setCustomParam("dimensionId", this.getDimInfo().getDimension().getId());
            showParameter.setCustomParam("dimensionNumber", this.getDimInfo().getDimension().getNumber());
            showParameter.setCustomParam("dimensionName", this.getDimInfo().getDimension().getName());
            showParameter.setCustomParam("memberKey", this.getDimInfo().getDimension().getMembermodel());
            // The system-dimension flag is passed as the string 1 or 0 rather than a boolean.
            showParameter.setCustomParam("isSysDim", this.getDimInfo().getDimension().isSysDimension() ? "1" : "0");

            // Zero stands for no selected view; unlike the export action, no fallback to the base
            // view is made here.
            long viewId = this.getDimInfo().getView() != null ? this.getDimInfo().getView().getId() : 0L;
            showParameter.setCustomParam("viewId", viewId);
            showParameter.setCaption(ResManager.loadResFormat("%1 - 导入", "DimensionManagerList_43", "epm-eb-formplugin", new Object[]{this.getDimInfo().getDimension().getName()}));

            // The configuration for epm_import is read from the form metadata cache and set on the
            // parameter before the custom plugin is added.
            FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
            showParameter.setFormConfig(formConfig);
            String pluginClassName = this.getPluginClassName();
            // With an empty class name the method ends without showing anything and without a tip.
            if (StringUtils.isNotEmpty(pluginClassName)) {
                showParameter.addCustPlugin(pluginClassName);
                CloseCallBack callBack = new CloseCallBack(this.getPlugin(), "refreshMemberCloseBack");
                showParameter.setCloseCallBack(callBack);
                this.getView().showForm(showParameter);
            }
        }

    }

    /**
     * Maps the member tree entity to the fully qualified name of its import plugin class, one per
     * entity; any other entity, including one that only differs in case, falls to the default and
     * yields an empty string.
     */
    private String getPluginClassName() {
        String entityNumber = this.getDimInfo().getDimension().getMembermodel();
        switch (entityNumber) {
            case "epm_entitymembertree":
                return "kd.epm.eb.formplugin.importplugin.EntityMemberImport";
            case "epm_accountmembertree":
                return "kd.epm.eb.formplugin.importplugin.AccountMemberImport";
            case "epm_userdefinedmembertree":
                return "kd.epm.eb.formplugin.importplugin.UserDefineMemberImport";
            case "epm_changetypemembertree":
                return "kd.epm.eb.formplugin.importplugin.ChangeTypeMemberImport";
            case "epm_icmembertree":
                return "kd.epm.eb.formplugin.importplugin.InternalCompanyMemberImport";
            default:
                return "";
        }

    }
}
