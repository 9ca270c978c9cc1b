/*
 * Opens the member relation list for the current model in a new main tab, or brings an already
 * open copy to the front. beforeAction always allows the action without calling the base check.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Opens the dimension member relation list.
 */
public class MemberRelationAction extends BaseOperationAction {
    public MemberRelationAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        setBeforeAction(true);
    }

    @Override
    public void doAction() {
        super.doAction();

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epm_dimensionrelationlist");
        // The page id is the form id, an underscore and this view's page id, so repeated clicks
        // from the same view map to one page id, which the lookup below depends on.
        formShowParameter.setPageId(StringUtils.join(new String[]{formShowParameter.getFormId(), "_", this.getView().getPageId()}));
        formShowParameter.setCustomParam("modelId", getDimInfo().getModel().getId());
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCloseCallBack(new CloseCallBack());
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            formShowParameter.setParentPageId(parentView.getPageId());
        }

        // When a page with that id is still open, it is activated and sent a form action instead
        // of a second copy being shown.
        IFormView childFormView = this.getView().getView(formShowParameter.getPageId());
        if (childFormView != null) {
            childFormView.activate();
            getView().sendFormAction(childFormView);
        } else {
            getView().showForm(formShowParameter);
        }
    }
}
