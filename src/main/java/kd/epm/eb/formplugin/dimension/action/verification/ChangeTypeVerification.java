/*
 * Adds change-type-dimension rules to add, cut and paste. Each override runs the base check first
 * and joins it with && so its own rule runs only when the base passes, which keeps a failure to
 * one message. Add is blocked for EB models, for a fixed set of members and under a parent
 * numbered "ActualChanges". Cut is blocked under that parent, and paste is blocked for the same
 * fixed set as add.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;

import org.jetbrains.annotations.NotNull;

/**
 * 变动类型维度专用
 */
public class ChangeTypeVerification extends BaseMemberVerification {

    /**
     * Member numbers that may not receive children by add or paste; the rejection text depends on
     * whether a view is selected.
     */
    private static final Set<String> addChecker = new HashSet<>();

    static {
        addChecker.add("EndingBalance");
        addChecker.add("CurrentPeriod");
        addChecker.add("BOP");
        addChecker.add("YTD");
        addChecker.add("EBChanges");
        addChecker.add("Occupation");
        addChecker.add("Execute");
        addChecker.add("ControlChanges");
        addChecker.add("DataIntegration");
    }

    public ChangeTypeVerification(@NotNull DimManagerInfo dimInfo, @NotNull IAction action, @NotNull IFormPlugin plugin, @NotNull IFormView view, @NotNull IPageCache pageCache) {
        super(dimInfo, action, plugin, view, pageCache);
    }

    @Override
    protected boolean verifyAddNew() {
        return (super.verifyAddNew() && verifyAddNewChangeType());
    }

    /**
     * Checks run in order: an EB model rejects every add, then members in addChecker are rejected,
     * then a member whose parent is numbered "ActualChanges" is rejected, so no member below a
     * child of ActualChanges can be created. The parent is read from eb_viewmember even when no
     * view is selected; if it is not found the add passes.
     */
    private boolean verifyAddNewChangeType() {
        long modelId = getDimInfo().getModel().getId();
        IModelCacheHelper modelCache = getAction().getModelCache(modelId);
        if (modelCache.getModelobj().isModelByEB()) {
            dealError(ResManager.loadKDString("该维度不能新增成员。", "ChangeTypeAction_2", "epm-eb-formplugin"));
            return false;
        }
        if (addChecker.contains(getDimInfo().getMember().getNumber())) {
            String tips = ResManager.loadKDString("本期、期初、期末、本年累计、预算控制、数据采集不允许新增下级。", "ChangeTypeAction_5", "epm-eb-formplugin");
            // Without a selected view the message names the longer list of members.
            if (IDUtils.isNull(getDimInfo().getViewId())) {
                tips = ResManager.loadKDString("本期、期初、期末、本年累计、预算扣减、预算控制、占用、执行、数据采集不允许新增下级。", "ChangeTypeAction_0", "epm-eb-formplugin");
            }
            dealError(tips);
            return false;
        }
        long parentId = getDimInfo().getMember().getParentId();
        DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(parentId, "eb_viewmember", "id,number");
        if (parent != null && "ActualChanges".equals(parent.getString("number"))) {
            dealError(ResManager.loadKDString("实际数初始化的下级不允许新增下级。", "DataSetListPlugin_74", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    @Override
    protected boolean verifyCut() {
        return (super.verifyCut() && verifyCutChangeType());
    }

    /**
     * Children of the member numbered "ActualChanges" cannot be cut; a parent that cannot be
     * loaded from the eb_viewmember cache lets the cut pass.
     */
    private boolean verifyCutChangeType() {
        long parentId = getDimInfo().getMember().getParentId();
        DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(parentId, "eb_viewmember", "id, number");
        if (parent != null && "ActualChanges".equals(parent.getString("number"))) {
            dealError(ResManager.loadKDString("实际数初始化下级不允许剪切。", "DimensionManagerList_63", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    @Override
    protected boolean verifyPaste() {
        return (super.verifyPaste() && verifyPasteChangeType());
    }

    /**
     * Applies the same addChecker rule as add, without the EB-model or ActualChanges-parent
     * checks.
     */
    private boolean verifyPasteChangeType() {
        if (addChecker.contains(getDimInfo().getMember().getNumber())) {
            String tips = ResManager.loadKDString("本期、期初、期末、本年累计、预算控制、数据采集不允许新增下级。", "ChangeTypeAction_5", "epm-eb-formplugin");
            if (IDUtils.isNull(getDimInfo().getViewId())) {
                tips = ResManager.loadKDString("本期、期初、期末、本年累计、预算扣减、预算控制、占用、执行、数据采集不允许新增下级。", "ChangeTypeAction_0", "epm-eb-formplugin");
            }
            dealError(tips);
            return false;
        }
        return true;
    }
}
