/*
 * Checks, before a dimension member operation runs, whether the current user holds manager
 * permission on the member that operation touches, and blocks the operation otherwise.
 * beforeAction first lets the base class and verifyPerm stop the check, maps a view member id to
 * its underlying member id, then picks the check and message from the action enum found through
 * getPermKey. A failed check stores a message in result, clears the before-action flag and, when
 * showResult is on, shows the message as a tip; getResult returns the same text to callers.
 * resolvedMemberId is only set inside beforeAction, and getMemberObj reads it, so the member
 * lookup is only meaningful after that point.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 维度成员操作动作
 */
public class MemberPermAction extends BaseOperationAction {
    public MemberPermAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    /**
     * Passing false for showResult keeps a denial message out of the view, leaving it readable
     * only through getResult.
     */
    public MemberPermAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo, boolean showResult) {
        super(view, plugin, dataModel, pageCache, dimInfo);
        this.showResult = showResult;
    }

    // 不可操作的情况
    private String result = "";

    // 视图解析后的成员id
    private long resolvedMemberId;

    /**
     * Stays empty unless beforeAction records a denial; a non-empty value is what makes
     * beforeAction clear the before-action flag.
     */
    @Override
    public String getResult() {
        return result;
    }

    /**
     * Defaults to true, so the two-argument-shorter constructor always shows denial tips.
     */
    private boolean showResult = true;
    public boolean isShowResult() {
        return showResult;
    }

    public void setShowResult(boolean showResult) {
        this.showResult = showResult;
    }

    /**
     * 验证权限
     */
    protected boolean verifyPerm(){
        // Subclass hook: returning false ends beforeAction early without touching the
        // before-action flag or result, so none of the permission checks below run.
        return true;
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        // When the base class has already refused the action, no query or permission lookup is
        // made.
        if(!isBeforeAction()){
            return;
        }
        if(!verifyPerm()){
            return;
        }
        long modelId = getDimInfo().getModelId();
        long memberId = getDimInfo().getMemberId();
        // A missing model or member id cannot be checked, so the action is blocked silently: no
        // tip is shown and result stays empty.
        if (IDUtils.isNull(modelId) || IDUtils.isNull(memberId)) {
            this.setBeforeAction(false);
            return;
        }

        Long userId = UserUtils.getUserId();
        Long dimId = getDimInfo().getDimension().getId();
        Long viewId = getDimInfo().getViewId();
        // Outside the dimensions listed in View.NoViewDimNums, the selected id is treated as an
        // eb_viewmember row id and replaced by that row's memberid; if no such row exists the id
        // is kept unchanged.
        if(!View.NoViewDimNums.contains(getDimInfo().getDimension().getNumber())){
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_viewmember", "memberid", new QFilter("id", "=", memberId).toArray());
            if(dynamicObject != null){
                memberId = dynamicObject.getLong("memberid");
            }
        }
        // Kept so getMemberObj looks up the underlying member rather than the view row.
        this.resolvedMemberId = memberId;
        DimMembActionEnum actionEnum = DimMembActionEnum.getActionEnumByKey(getPermKey());
        // An unknown perm key is an error instead of a silent pass, so every subclass must return
        // a key that DimMembActionEnum recognises.
        if(actionEnum == null) {
            throw new KDBizException(ResManager.loadKDString("\u6ca1\u6709\u6210\u5458\u7684\u6743\u9650\u3002", "DimMemBaseAction_42", "epm-eb-cube", new Object[0]));
        }
        // Each case checks manager permission on one member and, on failure, only fills result;
        // the shared tail below turns a non-empty result into a block. Actions not listed reach
        // default and pass with no check.
        switch (actionEnum){
            case ADDAGAIN:{
                boolean hasPerm = DimMembPermHelper.hasManagerPerm(memberId, viewId, dimId, userId, modelId);
                if (!hasPerm) {
                    result = ResManager.loadKDString("\u65e0\u4e0a\u7ea7\u6210\u5458\u7684\u7ba1\u7406\u6743\u9650\uff0c\u4e0d\u53ef\u8fde\u7eed\u65b0\u589e", "DimMemBaseAction_12", "epm-eb-cube", new Object[0]);
                }
                break;
            }
            case ADDCHILD:{
                boolean hasPerm = DimMembPermHelper.hasManagerPerm(memberId, viewId, dimId, userId, modelId);
                if (!hasPerm) {
                    result = ResManager.loadKDString("\u65e0\u8be5\u6210\u5458\u7684\u7ba1\u7406\u6743\u9650\uff0c\u4e0d\u53ef\u65b0\u589e", "DimMemBaseAction_13", "epm-eb-cube", new Object[0]);
                }
                break;
            }
            case DELETE:{
                boolean hasPerm = DimMembPermHelper.hasManagerPerm(memberId, viewId, dimId, userId, modelId);
                if (!hasPerm) {
                    result = ResManager.loadKDString("\u65e0\u8be5\u6210\u5458\u7684\u7ba1\u7406\u6743\u9650\uff0c\u4e0d\u53ef\u5220\u9664", "DimMemBaseAction_14", "epm-eb-cube", new Object[0]);
                }
                break;
            }
            case EDIT:{
                boolean hasPerm = DimMembPermHelper.hasManagerPerm(memberId, viewId, dimId, userId, modelId);
                if (!hasPerm) {
                    result = ResManager.loadKDString("\u65e0\u8be5\u6210\u5458\u7684\u7ba1\u7406\u6743\u9650\uff0c\u4e0d\u53ef\u7f16\u8f91", "DimMemBaseAction_15", "epm-eb-cube", new Object[0]);
                }
                break;
            }
            // Moving reorders siblings, so permission is checked on the parent instead: the
            // member's parent id, or 0 when the member row is not found.
            case MOVEUP:
            case MOVEDOWN:{
                DynamicObject member = getMemberObj();
                if(member != null) {
                    memberId = member.getLong("parent");
                }else{
                    memberId = 0L;
                }
                boolean hasPerm = DimMembPermHelper.hasManagerPerm(memberId, viewId, dimId, userId, modelId);
                if (!hasPerm) {
                    result = ResManager.loadKDString("\u65e0\u4e0a\u7ea7\u6210\u5458\u7684\u7ba1\u7406\u6743\u9650\uff0c\u4e0d\u53ef\u79fb\u52a8", "DimMemBaseAction_16", "epm-eb-cube", new Object[0]);
                }
                break;
            }
            case PASTE:{
                boolean hasPerm = DimMembPermHelper.hasManagerPerm(memberId, viewId, dimId, userId, modelId);
                if (!hasPerm) {
                    // For the openapi business entity a failure is thrown as an exception instead
                    // of being returned through result, so the caller gets an error rather than a
                    // tip.
                    if ("openapi".equals(getBizEntityNumber())) {
                        throw new KDBizException(ResManager.loadKDString("\u65e0\u4e0a\u7ea7\u6210\u5458\u7684\u7ba1\u7406\u6743\u9650\uff0c\u4e0d\u53ef\u79fb\u52a8", "DimMemBaseAction_16", "epm-eb-cube", new Object[0]));
                    }
                    result = ResManager.loadKDString("\u65e0\u7c98\u8d34\u6210\u5458\u7684\u7ba1\u7406\u6743\u9650\uff0c\u4e0d\u53ef\u7c98\u8d34", "DimMemBaseAction_17", "epm-eb-cube", new Object[0]);
                }
                break;
            }
            case CUT: {
                boolean hasPerm = DimMembPermHelper.hasManagerPerm(memberId, viewId, dimId, userId, modelId);
                if (!hasPerm) {
                    if ("openapi".equals(getBizEntityNumber())) {
                        throw new KDBizException(ResManager.loadKDString("\u6ca1\u6709\u8be5\u7ef4\u5ea6\u6210\u5458\u7684\u7ba1\u7406\u6743\u9650\uff0c\u4e0d\u5141\u8bb8\u79fb\u52a8\u3002", "DimMemBaseAction_44", "epm-eb-cube", new Object[0]));
                    }
                    result = ResManager.loadKDString("\u65e0\u526a\u5207\u6210\u5458\u7684\u7ba1\u7406\u6743\u9650\uff0c\u4e0d\u53ef\u526a\u5207", "DimMemBaseAction_18", "epm-eb-cube", new Object[0]);
                }
                break;
            }
            default:
                break;
        }
        // Runs after every case, so the block and the optional tip depend only on whether a case
        // filled result.
        if (StringUtils.isNotEmpty(result)) {
            setBeforeAction(false);
            if(isShowResult()) {
                this.getView().showTipNotification(result);
            }
        }
    }


    /**
     * 获取成员
     */
    private DynamicObject getMemberObj() {
        // Loads only id and parent, filtered by model, dimension and the view-resolved member id.
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getDimInfo().getModelId());
        builder.add("dimension", "=", getDimInfo().getDimensionId());
        builder.add("id", "=", resolvedMemberId);
        // The member entity is the dimension's member model, so the query reads whichever table
        // that dimension keeps its members in; a null return is what the move case turns into
        // parent id 0.
        return QueryServiceHelper.queryOne(getDimInfo().getDimension().getMembermodel(),"id,parent", builder.toArrays());
    }


}
