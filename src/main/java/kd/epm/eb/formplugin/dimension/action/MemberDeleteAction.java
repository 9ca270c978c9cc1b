/*
 * Deletes a dimension member and its descendants in two phases joined by a confirm dialog.
 * beforeAction refuses roots, preset members, the dimension's none member, protected audit-trail
 * members and members still referenced elsewhere. Only when all checks pass does it ask the user
 * to confirm, with delMemberConfirmBack routed to the plugin. doAction removes either a view
 * member or a dimension member and collects the deleted numbers in memberNumbers. afterAction
 * refreshes the hosting plugin, clears its cache, shows success and logs those numbers.
 */
package kd.epm.eb.formplugin.dimension.action;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.CommonCheckUtil;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dataset.DataSetListPlugin;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.olap.service.view.ViewMemberManager;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class MemberDeleteAction extends MemberPermAction {

    /**
     * 删除成员的number collection
     */
    private final List<String> memberNumbers = Lists.newLinkedList();

    public MemberDeleteAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public boolean isCallBack() {
        return true;
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        if (!this.isBeforeAction())
            return;
        int level = getDimInfo().getMember().getLevel();
        // 根节点，不允许删除
        if (level <= 1) {
            getView().showTipNotification(ResManager.loadKDString("不允许删除维度成员的根节点。", "DimMemBaseAction_2", "epm-eb-cube"));
            setBeforeAction(false);
            return;
        }
        IModelCacheHelper modelCache = getModelCache(getDimInfo().getModelId());
        Dimension dimension = modelCache.getDimension(getDimInfo().getDimensionId());
        String number = getDimInfo().getMember().getNumber();
        // 内部公司中预置成员处理
        if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber()) && StringUtils.equalsAny(number, IC_PRESET)) {
            getView().showTipNotification(ResManager.loadKDString("不允许删除预置成员。", "DimMemBaseAction_3", "epm-eb-cube"));
            setBeforeAction(false);
            return;
        }
        // 变动类型维度预置成员处理
        if (SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber()) && StringUtils.equalsAny(number, CT_PRESET)) {
            getView().showTipNotification(ResManager.loadKDString("不允许删除预置成员。", "DimMemBaseAction_3", "epm-eb-cube"));
            setBeforeAction(false);
            return;
        }
        // 不区分成员不允许删除
        if (dimension.getNoneNumber().equals(number)) {
            getView().showTipNotification(ResManager.loadKDString("不允许删除维度的不区分成员。", "DimMemBaseAction_2_1", "epm-eb-cube"));
            setBeforeAction(false);
            return;
        }
        String memberSource = getDimInfo().getMember().getMembersource();

        String appIndex = ModelUtil.queryApp(getView()).getIndex();

        // The application index, together with NoViewDimNums, decides how the source is read.
        // Dimensions listed there and EB applications compare it with MemberSourceEnum, and all
        // others with ViewMemberSourceEnum.
        if (View.NoViewDimNums.contains(getDimInfo().getDimension().getNumber()) || ApplicationTypeEnum.EB.getIndex().equals(appIndex)) {
            if (MemberSourceEnum.PRESET.getIndex().equals(memberSource)) {
                getView().showTipNotification(ResManager.loadKDString("不允许删除预置成员。", "DimMemBaseAction_3", "epm-eb-cube"));
                setBeforeAction(false);
                return;
            }
        } else {
            if (ViewMemberSourceEnum.PRESET.getIndex().equals(memberSource)) {
                getView().showTipNotification(ResManager.loadKDString("不允许删除预置成员。", "DimMemBaseAction_3", "epm-eb-cube"));
                setBeforeAction(false);
                return;
            }
        }

        String dimensionNumber = getDimInfo().getDimension().getNumber();
        // 审计追踪维度成员处理 检查是否允许删除
        if (SysDimensionEnum.AuditTrail.getNumber().equals(dimensionNumber)) {
            // This branch returns without clearing the before-action flag, but it returns before
            // the confirm dialog is shown.
            if (!CommonCheckUtil.checkCanCutOrDelete(modelCache, getDimInfo().getMember().getNumber())) {
                getView().showTipNotification(ResManager.loadKDString("存在调整分解用途的线索成员时，至少存在一个同层级的报表填报用途成员。", "DimMemBaseAction_57", "epm-eb-cube"));
                return;
            }
        }
        // 检查是否被引用
        long modelId = getDimInfo().getModelId();
        long viewId = getDimInfo().getViewId();
        long selectMemberId = getDimInfo().getMemberId();
        //待删除的成员id
        long mId = selectMemberId;
        boolean onlyCurrView = false;
        // In view mode the selected id names an eb_viewmember record, so the underlying member id
        // is read from its memberid field and used for the reference check.
        if (!View.NoViewDimNums.contains(getDimInfo().getDimension().getNumber()) && !ApplicationTypeEnum.EB.getIndex().equals(appIndex)) {
            DynamicObject viewMember = BusinessDataServiceHelper.loadSingleFromCache(selectMemberId, "eb_viewmember", "id,memberid,membersource");
            mId = viewMember.getLong("memberid");
            // A view member whose source is an inner reference limits the reference check to the
            // current view.
            if (ViewMemberSourceEnum.INNER_REF.getIndex().equals(viewMember.getString("membersource"))) {
                onlyCurrView = true;
            }
        }
        CheckQuote checkQuote = QuoteBuilder.build(modelId, getDimInfo().getDimensionId(), viewId, Sets.newHashSet(mId), MemberTypeEnum.MEMBER);
        checkQuote.setCheckChild(true);
        checkQuote.setOnlyCurrView(onlyCurrView);
        // Children are checked too because the whole subtree is deleted, while references coming
        // from view-member records do not count.
        checkQuote.addExclude(MemberQuoteResourceEnum.ViewMember);
        QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(checkQuote);
        if (quote.isHasQuote()) {
            this.setBeforeAction(false);
            // The detail text from the check result is shown with the message so the user can see
            // where the member is used.
            this.getView().showMessage(ResManager.loadKDString("维度成员已被引用，不允许删除 。", "DimMemBaseAction_22", "epm-eb-cube"), quote.getMsg(), MessageTypes.Default);
            return;
        }

        if (!isBeforeAction())
            return;
        String description = ResManager.loadKDString("确认删除当前成员及其所有下级成员？", "DimensionManagerList_14", "epm-eb-formplugin");
        // The answer is handled by the plugin under delMemberConfirmBack; this method itself
        // deletes nothing.
        getView().showConfirm(description, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delMemberConfirmBack", getPlugin()));
    }


    @Override
    public void doAction() {
        super.doAction();
        if (!isDoAction())
            return;
        LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-delete-member.");
        try {
            Set<String> delSet;
            // This branch tests getModel().isEb() where beforeAction used the application index.
            // View-based dimensions delete the view member and the rest delete the dimension
            // member, and each call returns the deleted member numbers.
            if (!View.NoViewDimNums.contains(getDimInfo().getDimension().getNumber()) && !getDimInfo().getModel().isEb()) {
                delSet = ViewMemberManager.getInstance().deleteViewMember(getDimInfo().getModel().getId(), getDimInfo().getDimension().getNumber(), getDimInfo().getViewId(), getDimInfo().getMember().getId());
            } else {
                delSet = ViewMemberManager.getInstance().deleteDimMember(getDimInfo().getModel().getId(), getDimInfo().getDimension().getNumber(), getDimInfo().getMember().getId());
            }
            memberNumbers.addAll(delSet);
        } finally {
            stats.addInfo("end-delete-member.");
            log.info(stats.toString());
        }
    }

    @Override
    public void afterAction() {
        super.afterAction();
        // The refresh depends on which plugin hosts the action; a plugin of neither type gets no
        // refresh but still the notification and log.
        if (getPlugin() instanceof BaseDimensionManager) {
            if (View.NoViewDimNums.contains(getDimInfo().getDimension().getNumber()) || getDimInfo().getModel().isEb()) {
                ((BaseDimensionManager) getPlugin()).refreshMember();
            } else {
                // For view-based dimensions, the refresh target is read back from the tag and
                // currentNodeKey entries in the page cache.
                String tag = getPageCache().get("tag");
                String currentNodeKey = getPageCache().get("currentNodeKey");
                ((BaseDimensionManager) getPlugin()).refreshListOrViewMember(currentNodeKey, tag);
            }
            ((BaseDimensionManager) getPlugin()).clearCache();
        }

        if (getPlugin() instanceof DataSetListPlugin) {
            ((DataSetListPlugin) getPlugin()).refreshMembers();
            ((DataSetListPlugin) getPlugin()).clearCache();
        }
        getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DimensionManagerList_71", "epm-eb-formplugin"), 1000);

        //插入删除成功的操作日志
        MultiLangEnumBridge opName = new MultiLangEnumBridge("删除维度成员", "DimensionManagerList_32", "epm-eb-formplugin");
        MultiLangEnumBridge opDescription = new MultiLangEnumBridge("删除(%1$s)维度的成员", "DimensionManagerList_33", "epm-eb-formplugin");
        String opDetail = StringUtils.join(this.memberNumbers, ',');
        // The log is keyed on the selected member's number, while the detail lists every deleted
        // number, such as A01,A02 when the delete returned both.
        writeLog(getDimInfo().getMember().getNumber(), "delete", opName, opDescription, new String[]{opDetail});
    }

    /**
     * Numbers of preset members that may not be deleted in the internal company dimension;
     * CT_PRESET below does the same for the change type dimension.
     */
    private static final String[] IC_PRESET = {"ICTotal", "ICEntity", "ICNone", "ICOEntity"};
    private static final String[] CT_PRESET = {"BOP", "CurrentPeriod", "EBChanges", "EndingBalance", "YTD", "ActualChanges", "ControlChanges", "DataIntegration", "Execute", "Occupation"};
}
