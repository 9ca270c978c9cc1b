/*
 * Customizes the shared approval-bill display for a budget decomposition (split) bill, working
 * through the showInfo object held by the parent class. filterDataByPerm narrows showInfo's entity
 * set to organizations the user may see that also lie under the bill's split organization, and
 * stores the accounts in permission. beforeShowApprovePage rewrites the approval chain so this
 * split bill replaces the merged source bill at its head, with each step of the decomposition path
 * linked to the step before it. getCurApproveBill loads the approval record of the source
 * application bill, and getBaseShowParameter passes the split organization on to the opened page.
 */
package kd.epm.eb.formplugin.centralapproval;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.applybill.util.BgApplySplitUtil;
import kd.epm.eb.business.centralapproval.AppBillDataFilterService;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.CentralAppChain;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.UserUtils;

/**
 * eb_bgdecompose 预算分解单 表单
 */
public class BgDecomposeBillPlugin extends BaseAppBillShowPlugin {
    private final static Log log = LogFactory.getLog(BgDecomposeBillPlugin.class);

    /**
     * 过滤数据权限
     */
    @Override
    protected void filterDataByPerm() {
        Set<Long> entitySet = showInfo.getEntitySet();
        Long bizModel = showInfo.getBizModel();
        // Accounts are resolved for the model, the business model and this plugin's permission
        // type, for the current user.
        Set<Long> accountSet = AppBillDataFilterService.getInstance().getAccountInPerm(getModelId(), bizModel, getPermType(), UserUtils.getUserId());
        log.info("CentralAppBillShowPlugin.accountInPerm: " + accountSet.toString());
        log.info("orgSet1: " + entitySet.size());
        // Model administrators keep the full entity set. For anyone else it is cut down in place
        // to the Entity members they hold permission on in this business model.
        if (!isModelAdmin()) {
            Set<Long> permOrgs = getDimMemInPerm(SysDimensionEnum.Entity.getNumber(), Collections.singleton(bizModel), getPermType());
            entitySet.retainAll(permOrgs);
            log.info("orgSet2: 校验体系权限组织");
        }
        log.info("orgSet2: " + entitySet.size());

        // 拆分单单据主体应该在的拆分组织下
        DynamicObject orgDy = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("splitorg");
        // Collects every Entity member under the bill's split organization, then keeps only the
        // permitted ones. For example, children {A, B, C} and permitted {B, C, D} give {B, C}.
        Set<Long> childMems = getAllDimensionByMem(getModelId(), orgDy.getLong("id"),
                SysDimensionEnum.Entity.getNumber());
        // When no members are found under the split organization, the permitted set is used as it
        // is rather than being emptied.
        if (childMems != null && childMems.size() != 0) {
            childMems.retainAll(entitySet);
        } else {
            childMems = entitySet;
        }
        showInfo.setEntitySet(childMems);
        showInfo.setAccountSet(accountSet);
    }

    @Override
    protected void beforeShowApprovePage() {
        super.beforeShowApprovePage();
        String billNo = (String) this.getModel().getDataEntity().getString("billnumber");
        showInfo.setBillNo(billNo);
        // CentralAppChain 存放单据流程的关系信息
        CentralAppChain centralAppChain = showInfo.getCentralAppChain();
        // 合单中间层单据中的实际单号。
        String appBillNo = showInfo.getCentralBillNo();
        // 拆分流程，分解单中包含的步骤路径。
        String stepPath = (String) this.getModel().getDataEntity().getString("decppath");
        // 步骤中的步骤编号 step1!step2!step3。
        String[] splitStepNums = stepPath.split("!");
        // 例如申请单->分解单
        centralAppChain.getHeadElements().remove(appBillNo);
        // The head of the chain becomes this split bill's number in place of the merged source
        // bill number.
        centralAppChain.getHeadElements().add(billNo);
        // 根据步骤路径可确认单据顺序关系。
        for (int i = splitStepNums.length - 1; i > 0; i--) {
            centralAppChain.getElementRelation().put(splitStepNums[i], Collections.singleton(splitStepNums[i - 1]));
        }
        // 第一个拆分步骤的父级是原单据。
        centralAppChain.getElementRelation().put(splitStepNums[0], Collections.singleton(appBillNo));
        // 可根据步骤路径，获取此拆分分支剩余所有拆分步骤单号
        Set<String> allChildBillNumbers = BgApplySplitUtil.getInstance().getAllChildBillNumbers(getModelId(), stepPath);
        // 包含下游拆分流程
        allChildBillNumbers.addAll(showInfo.getRefedBillNos());
        // The referenced bill numbers become the union of the remaining split-step bills along
        // this path and the numbers already referenced.
        showInfo.setRefedBillNos(allChildBillNumbers);
        showInfo.setCentralAppChain(centralAppChain);
    }

    @Override
    protected BaseShowParameter getBaseShowParameter() {
        BaseShowParameter baseShowParameter = super.getBaseShowParameter();
        Long orderOrgId = (Long) this.getModel().getDataEntity().getLong("splitorg.id");
        // Passes the split organization id to the opened page as orderOrgId.
        baseShowParameter.setCustomParam("orderOrgId", orderOrgId);
        baseShowParameter.setCaption(ResManager.loadKDString("预算分解单", "BgDecomposeBillListPlugin_0", "epm-eb-formplugin", new Object[0]));
        return baseShowParameter;
    }

    /**
     * 区分不同的单据
     */
    @Override
    public String getBillShowType() {
        return ApplyBillType.SPLIT.getNumber();
    }

    /**
     * 合单的当前单据
     */
    @Override
    protected ApproveBill getCurApproveBill() {
        // 申请单id
        Long applyBillId = (Long) this.getModel().getDataEntity().getLong("sourcebillid");
        // Looks the approval bill up by the source bill id stored on the split bill, not by the
        // split bill's own id.
        return ApproveBillUtil.getInstance().getApproveBill(new QFilter("id", "=", applyBillId));
    }

    /**
     * 根据上级组织获取所有下级组织
     */
    private Set<Long> getAllDimensionByMem(Long model, Long curMemberNum, String dimensionNum) {
        // Finds the member with id curMemberNum in the Entity view bound to the current business
        // model, then lists all its members in dimensionNum's view with RangeEnum.ALL, returning
        // their ids.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model);
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(showInfo.getBizModel());
        Member curMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), dimViewMap.get(
                SysDimensionEnum.Entity.getNumber()), curMemberNum);
        List<Member> members = modelCacheHelper.getMemberSort(dimensionNum,
                dimViewMap.get(dimensionNum), curMember.getNumber(), RangeEnum.ALL.getIndex());
        if (members != null && members.size() != 0) {
            return members.stream().map(BaseCache::getId).collect(Collectors.toSet());
        }
        // An empty set here leads the caller to fall back to the permitted entity set.
        return new HashSet<>(16);
    }
}
