/*
 * Opens the edit form for the selected dimension member, or for the dimension itself at level 1,
 * after blocking edits of preset members. beforeAction picks which preset source code applies: the
 * plain member enum for dimensions without views or for EB apps, and the view-member enum
 * otherwise. It then refuses the dimension's none member, and refuses other preset members except
 * in the Metric, BudgetPeriod and ChangeType dimensions. $doAction resolves the real member and
 * parent ids, going through eb_viewmember when views apply, and reuses a tab already open for that
 * member. Otherwise it builds a FormShowParameter with the context the edit form reads as custom
 * parameters, and closing that form calls refreshMemberCloseBack on the owning plugin.
 */
package kd.epm.eb.formplugin.dimension.action;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.model.utils.ModelUtil;

import org.jetbrains.annotations.NotNull;

public class MemberEditAction extends MemberPermAction {

    public MemberEditAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
                            @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        super.beforeAction();

        String memberSourceIndex = "";
        String appIndex = ModelUtil.queryApp(this.getView()).getIndex();
        // Member source codes differ between plain members and view members, so the preset code
        // compared below must come from the same enum the row was stored with.
        if (View.NoViewDimNums.contains(this.getDimInfo().getDimension().getNumber()) || ApplicationTypeEnum.EB.getIndex().equals(appIndex)) {
            memberSourceIndex = MemberSourceEnum.PRESET.getIndex();
        } else {
            memberSourceIndex = ViewMemberSourceEnum.PRESET.getIndex();
        }

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getDimInfo().getModelId());
        Dimension dimension = modelCache.getDimension(this.getDimInfo().getDimensionId());
        String number = this.getDimInfo().getMember().getNumber();
        // The dimension's none member is refused whatever its source, before the preset check
        // runs.
        if (dimension.getNoneNumber().equals(number)) {
            this.setBeforeAction(false);
            this.getView().showTipNotification(ResManager.loadKDString("不允许修改预置成员。", "DimensionManagerList_72", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // Members whose source is not preset leave the flag as super.beforeAction set it.
        if (memberSourceIndex.equals(this.getDimInfo().getMember().getMembersource())) {
            if (SysDimensionEnum.Metric.getNumber().equals(this.getDimInfo().getDimension().getNumber())
                    || SysDimensionEnum.BudgetPeriod.getNumber().equals(this.getDimInfo().getDimension().getNumber())
                    || SysDimensionEnum.ChangeType.getNumber().equals(this.getDimInfo().getDimension().getNumber())) {
                // For these three dimensions a preset member may be edited, and the flag is set to
                // true even if the parent check had cleared it.
                this.setBeforeAction(true);
            } else {
                this.setBeforeAction(false);
                this.getView().showTipNotification(ResManager.loadKDString("不允许修改预置成员。", "DimensionManagerList_72", "epm-eb-formplugin", new Object[0]));
            }
        }

    }

    @Override
    public void doAction() {
        super.doAction();
        if (isDoAction()) {
            $doAction();
        }
    }

    /**
     * Opens or reactivates the editor; the id resolution, the page id and the custom parameters
     * built here are what the opened form and the close callback work with.
     */
    protected void $doAction() {

        int level = this.getDimInfo().getMember().getLevel();
        // Becomes true only for a non-leaf inner-reference view member, and is passed to the form
        // as isAllChild.
        Boolean isAllChild = false;
        Long viewMemberId = null;
        OperationStatus operationStatus = OperationStatus.EDIT;

        long memberId;
        Long parentId;
        String appIndex = ModelUtil.queryApp(this.getView()).getIndex();
        // Same view-or-not test as in beforeAction: without views the selected id is the member id
        // itself.
        if (View.NoViewDimNums.contains(this.getDimInfo().getDimension().getNumber()) || ApplicationTypeEnum.EB.getIndex().equals(appIndex)) {
            memberId = this.getDimInfo().getMemberId();
            parentId = this.getDimInfo().getMember().getParentId();
        } else {
            // 如果是视图成员那么要区别成员ID和视图成员ID
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(this.getDimInfo().getMemberId(), "eb_viewmember");
            // Here the selected id belongs to a view member, so the real member id comes from its
            // memberid field and the parent from the view member's own parent.
            memberId = dynamicObject.getLong("memberid");
            viewMemberId = dynamicObject.getLong("id");
            parentId = dynamicObject.getLong("parent.id");
            if (ViewMemberSourceEnum.INNER_REF.getIndex().equals(dynamicObject.getString("membersource"))
                    && !dynamicObject.getBoolean("isleaf")) {
                isAllChild = true;

            }

        }
        IFormView mainPageView = this.getView().getMainView();
        String menuPageID = null;
        if (mainPageView != null) {
            // The tab id is plain string concatenation, so member 100, page id abc and app number
            // x give 100abcx; the same id is set as the new tab's page id below, which is how a
            // second edit of the same member finds the open tab.
            menuPageID = memberId + mainPageView.getPageId() + ModelUtil.queryApp(this.getView()).getAppnum();
            // An existing tab is brought to the front and the method returns without opening a new
            // form or changing its status.
            if (mainPageView.getView(menuPageID) != null) {
                IFormView childFormView = mainPageView.getView(menuPageID);
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
                return;
            }
        }

        Map<String, Object> openParameter = new HashMap<>();
        FormShowParameter showParameter;
        // A level-1 row opens the epm_dimension form keyed by the dimension id, in a modal window,
        // and skips the member-specific parameters.
        if (1 == level) {
            openParameter.put("formId", "epm_dimension");
            openParameter.put("pkId", String.valueOf(this.getDimInfo().getDimensionId()));
            showParameter = FormShowParameter.createFormShowParameter(openParameter);
            showParameter.setCaption(ResManager.loadKDString("维度—编辑", "DimMemBaseAction_0", "epm-eb-formplugin", new Object[0]));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
        } else {
            openParameter.put("formId", this.getDimInfo().getDimension().getMembermodel());
            openParameter.put("pkId", String.valueOf(memberId));
            showParameter = FormShowParameter.createFormShowParameter(openParameter);

            // Metric members open modally; all others open as a main-window tab whose page id is
            // menuPageID, which is null when there is no main view.
            if ("Metric".equals(this.getDimInfo().getDimension().getNumber())) {
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
            } else {
                showParameter.setPageId(menuPageID);
                if (getView().getParentView() != null) {
                    showParameter.setParentPageId(getView().getParentView().getPageId());
                }
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.getOpenStyle().setTargetKey("_submaintab_");
                showParameter.setCustomParam("id", memberId);
                showParameter.setCustomParam("pageid", this.getView().getPageId());
                showParameter.setCustomParam("parentpageid", this.getView().getPageId());
            }
            showParameter.setCustomParam("membersource", this.getDimInfo().getMember().getMembersource());
            // issysmember receives the same membersource value as the parameter above.
            showParameter.setCustomParam("issysmember", this.getDimInfo().getMember().getMembersource());
            showParameter.setCaption(ResManager.loadResFormat("%1成员", "ViewMemberEditAction_0", "epm-eb-formplugin", this.getDimInfo().getDimension().getName()));
        }

        // The status is always EDIT; operationStatus is never reassigned.
        showParameter.setStatus(operationStatus);

        // 登记视图成员ID
        if (viewMemberId != null) {
            // Set only when the id was resolved through eb_viewmember.
            showParameter.setCustomParam("viewMemberId", viewMemberId);
        }
        showParameter.setCustomParam("parentId", parentId);
        showParameter.setCustomParam("isAllChild", isAllChild);

        showParameter.setCustomParam("model", this.getDimInfo().getModelId());
        showParameter.setCustomParam("dimensionId", this.getDimInfo().getDimensionId());
        showParameter.setCustomParam("dimensionNumber", this.getDimInfo().getDimension().getNumber());
        showParameter.setCustomParam("dimensionName", this.getDimInfo().getDimension().getName());
        showParameter.setCustomParam("viewId", this.getDimInfo().getViewId());
        showParameter.setCustomParam("isSysDim",this.getDimInfo().getDimension().isSysDimension()?"1":"0");
        showParameter.setCustomParam("RealParentPageId",this.getView().getPageId());

        // The callback comes from an overridable method so that subclasses can route the close
        // event to another handler.
        showParameter.setCloseCallBack(getCloseBack());
        this.getView().showForm(showParameter);

    }

    /**
     * Names the plugin method refreshMemberCloseBack to be called on the owning plugin when the
     * edit form closes.
     */
    protected CloseCallBack getCloseBack() {
        return new CloseCallBack(this.getPlugin(), "refreshMemberCloseBack");
    }

    @Override
    public void afterAction() {
        super.afterAction();
    }
}
