/*
 * Opens the edit form for adding a child member under the selected member. beforeAction builds on
 * the permission checks of MemberPermAction and then rejects a parent that is not allowed: an
 * internal company member other than ICOEntity or ICEntity, the preset "None" member of a custom
 * dimension when a view is selected, or a member that has data references. doAction opens the form
 * from getShowParameter with the close callback from getCloseBack, which sends the plugin
 * "refreshMemberCloseBack". Both builders are protected, so subclasses can change the form or the
 * callback.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class MemberAddNewAction extends MemberPermAction {

    public MemberAddNewAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        // The parent permission checks run first; if they cleared the flag, none of the checks
        // below run.
        super.beforeAction();

        if(!isBeforeAction()){
            return;
        }

        long modelId = getDimInfo().getModel().getId();
        long dimensionId = getDimInfo().getDimension().getId();
        long selectMemberId = getDimInfo().getMember().getId();
        long viewId = getDimInfo().getViewId();
        String memberNumber = getDimInfo().getMember().getNumber();

        // 内部往来组织
        if (SysDimensionEnum.InternalCompany.getNumber().equals(getDimInfo().getDimension().getNumber())
                && !StringUtils.equalsAny(memberNumber, "ICOEntity", "ICEntity")){
            getView().showMessage(ResManager.loadResFormat("新增往来组织成员的父成员必须是内部往来组织或者外部往来组织。", "MemberAddNewAction_1", "epm-eb-formplugin"));
            setBeforeAction(false);
        }
        //预置成员不允许新增下级

        if(IDUtils.isNotNull(viewId)){
            DynamicObject selectMember = BusinessDataServiceHelper.loadSingleFromCache(selectMemberId,"eb_viewmember","memberid");
            selectMemberId = selectMember.getLong("memberid");
            if(!getDimInfo().getDimension().isSysDimension() && (getDimInfo().getDimension().getShortNumber()+"None").equals(getDimInfo().getMember().getNumber())){
                getView().showMessage(ResManager.loadKDString("预置成员不允许新增下级成员。", "DimMemBaseAction_8_1", "epm-eb-cube"));
                setBeforeAction(false);
            }

        }

        // Checks data references for the single selected (underlying) member in this dimension and
        // view.
        QuoteCheckResult quote = MemberQuote.get().checkQuoteDataResult(QuoteBuilder.build(modelId,
                dimensionId, viewId, CollectionUtils.asSet(selectMemberId),MemberTypeEnum.MEMBER));

        if(quote.isHasQuote()){
            getView().showMessage(ResManager.loadKDString("维度成员已被引用，不允许新增下级。", "DimMemBaseAction_1", "epm-eb-formplugin"),
                    quote.getMsg(), MessageTypes.Default);
            setBeforeAction(false);
        }


    }

    @Override
    public void doAction() {
        super.doAction();


        // The show parameters come from the protected builder below, so a subclass can change the
        // target form without overriding doAction.
        FormShowParameter showParameter = getShowParameter();

        CloseCallBack closeCallBack = getCloseBack();
        // A null close callback, which a subclass may return, opens the form without one.
        if(closeCallBack!=null) {
            showParameter.setCloseCallBack(closeCallBack);
        }

        getView().showForm(showParameter);
    }

    protected FormShowParameter getShowParameter() {

        String dimensionNumber = getDimInfo().getDimension().getNumber();
        String entityNumber = getDimInfo().getDimension().getMembermodel();
        long modelId = getDimInfo().getModel().getId();
        long dimensionId = getDimInfo().getDimension().getId();
        // The view id is taken from the view object here, falling back to 0 when there is no view,
        // whereas beforeAction reads getViewId.
        long viewId = getDimInfo().getView() != null ? getDimInfo().getView().getId() : 0L;
        long selectMemberId = getDimInfo().getMember().getId();

        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(entityNumber);
        // Both id and parentId carry the selected member id. The new member's level is the parent
        // level plus one: a parent at level 2 gives "3".
        showParameter.setCustomParam("id", selectMemberId);
        showParameter.setCustomParam("dimensionId", dimensionId);
        showParameter.setCustomParam("dimensionName", getDimInfo().getDimension().getName());
        showParameter.setCustomParam("dimensionNumber", dimensionNumber);
        showParameter.setCustomParam("memberKey", entityNumber);
        showParameter.setCustomParam("parentId", selectMemberId);
        showParameter.setCustomParam("model", modelId);
        showParameter.setCustomParam("viewId",viewId);
        showParameter.setCustomParam("isSysDim", getDimInfo().getDimension().isSysDimension() ? "1" : "0");
        showParameter.setCustomParam("actionName",getActionKey() );
        showParameter.setCustomParam("pageid", getView().getPageId() );

        showParameter.setCustomParam("addcontinue","0");
        showParameter.setCustomParam("level", String.valueOf(getDimInfo().getMember().getLevel() + 1));
        showParameter.setCaption(ResManager.loadResFormat("%1成员","ViewMemberEditAction_0","epm-eb-formplugin",getDimInfo().getDimension().getName()));

        // Only the Metric dimension opens in a modal dialog; every other dimension opens as a new
        // tab in the "_submaintab_" target.
        if("Metric".equals(getDimInfo().getDimension().getNumber())){
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
        }else{
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.getOpenStyle().setTargetKey("_submaintab_");
        }

        return showParameter;
    }

    protected CloseCallBack getCloseBack() {

        // The callback is routed back to the owning plugin under this key when the form closes.
        return new CloseCallBack(getPlugin(), "refreshMemberCloseBack");
    }

    @Override
    public void afterAction() {
        super.afterAction();
    }

}
