/*
 * Cuts a dimension member by recording it in the page cache, with all of the work done in
 * beforeAction. After the inherited checks, checkCut confirms the member still exists and is
 * neither preset nor a protected audit-trail member. clearCutData then drops any earlier view cut,
 * and cacheCutMember stores the serialized DimManagerInfo. Each step runs only while the
 * before-action flag is still true. A successful cut shows a notification and writes an operation
 * log, while doAction and afterAction only delegate to the base class.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonCheckUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

public class MemberCutAction extends MemberPermAction {
    public MemberCutAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        if (!isBeforeAction())
            return;
        checkCut();
        if (!isBeforeAction())
            return;
        clearCutData();
        if (!isBeforeAction())
            return;
        cacheCutMember();
        // The log arguments fill %1 with the dimension name and %2 with name and number joined by
        // a hyphen; for example, member Sales numbered S01 gives Sales-S01.
        getView().showSuccessNotification(ResManager.loadKDString("剪切成功。", "DimensionManagerList_79", "epm-eb-formplugin"));
        // 操作日志 写日志
        writeLog(getDimInfo().getMember().getNumber(), "cut", getOpName(), getOpDescription(), new String[]{getDimInfo().getDimension().getName(), getDimInfo().getMember().getName() + '-' + getDimInfo().getMember().getNumber()});
    }

    /**
     * 剪切前检查
     */
    protected void checkCut() {
        String dimShortNumber = getDimInfo().getDimension().getShortNumber();
        String memberModel = getDimInfo().getDimension().getMembermodel();
        String dimensionNumber = getDimInfo().getDimension().getNumber();
        long modelId = getDimInfo().getModel().getId();
        String _entityNumber = getMemberModel(getDimInfo());
        // The member is re-queried by model, dimension and number, plus view when a view id is
        // set. A member removed since the tree was loaded therefore fails with a message instead
        // of being cached.
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getDimInfo().getModelId());
        builder.add("dimension", "=", getDimInfo().getDimensionId());
        if (IDUtils.isNotNull(getDimInfo().getViewId()))
            builder.add("view", "=", getDimInfo().getViewId());
        builder.add("number", "=", getDimInfo().getMember().getNumber());
        // The entity name comes from getMemberModel for the current dimension info, so the query
        // reads whichever member table that returns.
        DynamicObject cutMember = QueryServiceHelper.queryOne(_entityNumber, "id,number,parent.membersource,longnumber,membersource", builder.toArray());
        if (cutMember == null) {
            setBeforeAction(false);
            getView().showMessage(ResManager.loadKDString("要剪切的成员已不存在，请检查。", "DimMemBaseAction_48", "epm-eb-cube"));
            return;
        }

        if (checkPresetSource(IDUtils.isNotNull(getDimInfo().getViewId()), dimShortNumber, memberModel, getDimInfo().getMember().getNumber(), getDimInfo().getMember().getMembersource())) {
            // When the business entity is openapi, the rejection is thrown as a KDBizException
            // rather than shown as a tip, so the caller receives it as an error; its text speaks
            // of moving rather than cutting.
            if ("openapi".equals(getBizEntityNumber())) {
                throw new KDBizException(ResManager.loadKDString("不允许移动预置成员。", "DimMemBaseAction_45", "epm-eb-cube"));  // openapi操作的情况
            }
            setBeforeAction(false);
            getView().showTipNotification(ResManager.loadKDString("不允许剪切预置成员。", "DimMemBaseAction_6", "epm-eb-cube"));
            return;
        }

        // 审计追踪维度成员处理 检查是否允许剪切
        if (SysDimensionEnum.AuditTrail.getNumber().equals(dimensionNumber)) {
            IModelCacheHelper modelCacheHelper = getModelCache(modelId);
            if (!CommonCheckUtil.checkCanCutOrDelete(modelCacheHelper, getDimInfo().getMember().getNumber())) {
                setBeforeAction(false);
                getView().showTipNotification(ResManager.loadKDString("存在调整分解用途的线索成员时，至少存在一个同层级的报表填报用途成员。", "DimMemBaseAction_57", "epm-eb-cube"));
            }
        }
    }

    protected void clearCutData() {
        // Only the view cut entry is removed here; the cutMemberIds entry is replaced by
        // cacheCutMember right after.
        getPageCache().remove("cutViewMemberIds");
    }

    /**
     * 缓存剪切成员
     */
    protected void cacheCutMember() {
        // The whole DimManagerInfo is serialized to Base64 and stored under cutMemberIds,
        // replacing any earlier cut.
        getPageCache().put("cutMemberIds", SerializationUtils.serializeToBase64(getDimInfo()));
    }

    protected MultiLangEnumBridge getOpName() {
        return new MultiLangEnumBridge("维度成员剪切", "MemberCutAction_0", "epm-eb-formplugin");
    }

    protected MultiLangEnumBridge getOpDescription() {
        return new MultiLangEnumBridge("已成功剪切“%1”维度成员及子成员“%2”。", "MemberCutAction_1", "epm-eb-formplugin");
    }

    @Override
    public void doAction() {
        super.doAction();
    }

    @Override
    public void afterAction() {
        super.afterAction();
    }
}
