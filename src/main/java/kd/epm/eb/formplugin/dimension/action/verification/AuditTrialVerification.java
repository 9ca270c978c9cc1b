/*
 * Audit-trail dimension checks for adding a child member and pasting a cut member, layered over
 * the base member checks. Both checks read the member's use code from epm_audittrialmembertree.
 * Adding a child is refused under BudgetOccupation and under decompose-use members. Pasting first
 * reruns the add-new check on the target parent, then confirms the cut member exists, and for use
 * codes "40" and "10" counts sibling uses under the target. Each refusal throws KDBizException
 * when the page id is "openapi"; otherwise it shows a tip and returns false.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.AuditTrailUseEnum;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;

import org.jetbrains.annotations.NotNull;

/**
 * 线索维度  成员校验
 */
public class AuditTrialVerification extends BaseMemberVerification {

    /**
     * Name of the use-code field, read by both the add-new check and the paste check.
     */
    private static final String USE = "use";

    public AuditTrialVerification(@NotNull DimManagerInfo dimInfo, @NotNull IAction action, IFormPlugin plugin, @NotNull IFormView view, @NotNull IPageCache pageCache) {
        super(dimInfo, action, plugin, view, pageCache);
    }

    @Override
    protected boolean verifyAddNew() {
        return super.verifyAddNew() && $verifyAddNew();
    }

    /**
     * The selected member is the one that would become the parent of the new member.
     */
    private boolean $verifyAddNew() {
        String memberNumber = getDimInfo().getMember().getNumber();
        long selectMemberId = getDimInfo().getMember().getId();
        // BudgetOccupation is matched by member number, not by id, so any member with that number
        // is refused a child.
        if ("BudgetOccupation".equals(memberNumber)) {
            String tip = ResManager.loadKDString("在途占用预算不允许新增下级。",
                    "DimMemBaseAction_24", "epm-eb-cube", new Object[0]);
            if("openapi".equals(getView().getPageId())) {
                throw new KDBizException(tip);
            }

            getView().showTipNotification(tip);
            return false;
        }

        // This is a single-row lookup of the selected member's use; when no row is found, the
        // decompose check is skipped and adding is allowed.
        QFBuilder builder = new QFBuilder();
        builder.add("id", "=", selectMemberId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_audittrialmembertree", USE, builder.toArray());

        //调整分解的节点，不可有子节点
        if (dynamicObject != null && AuditTrailUseEnum.DECOMPOSE.getCode().equals(dynamicObject.getString(USE))) {
            String tip = ResManager
                    .loadKDString("调整分解类型的线索成员不允许添加下级成员。", "DimMemBaseAction_28", "epm-eb-cube",
                            new Object[0]);
            if("openapi".equals(getView().getPageId())) {
                throw new KDBizException(tip);
            }

            getView().showTipNotification(tip);
            return false;
        }

        return true;
    }

    @Override
    protected boolean verifyPaste() {
        return super.verifyPaste() && $verifyPaste();
    }

    private boolean $verifyPaste() {
        // This calls the overridden verifyAddNew, so the target parent must pass both the base
        // add-new checks and the ones above; a paste is treated as adding a child under it.
        if (!verifyAddNew()) {
            return false;
        }

        String cutMemberCache = getPageCache().get("cutMemberIds");
        if (StringUtils.isEmpty(cutMemberCache)) {
            if("openapi".equals(getView().getPageId())){
                throw new KDBizException(ResManager.loadKDString("请传入需要移动的成员。",
                        "DimensionManagerList_75", "epm-eb-formplugin", new Object[0]));
            }
            getView().showTipNotification(ResManager.loadKDString("请先剪切成员。", "AccountVerification_0", "epm-eb-cube", new Object[0]));
            return false;
        }

        // The cached value deserializes back into the cut member's DimManagerInfo; its number is
        // used in messages and to exclude the member from the sibling counts.
        DimManagerInfo cutMember = (DimManagerInfo) SerializationUtils.deSerializeFromBase64(cutMemberCache);
        String cutNumber = cutMember.getMember().getNumber();

        QFBuilder builder = new QFBuilder();
        builder.add("id", "=", cutMember.getMemberId());
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_audittrialmembertree", USE, builder.toArray());
        // No row for the cut member's id means it is not in the tree table, so the paste is
        // refused with its number in the message.
        if (dynamicObject == null) {
            String tip = ResManager
                    .loadResFormat("维度成员“%1”不存在。", "MemberDeleteImpl_1", "epm-eb-mservice", cutNumber);
            if("openapi".equals(getView().getPageId())) {
                throw new KDBizException(tip);
            }

            getView().showTipNotification(tip);
            return false;
        }

        String use = dynamicObject.getString("use");
        //同一上级下仅可有一个调整分解用途成员，且须已存在报表填报用途成员
        if (kd.epm.eb.common.utils.StringUtils.equals("40", use) || kd.epm.eb.common.utils.StringUtils.equals("10", use)) {
            int count40 = 0, count10;
            long selectMemberId = getDimInfo().getMember().getId();
            // Children of the target parent with use "10" or "40" are queried, leaving out rows
            // with the cut member's own number so that the member is not counted against itself.
            QFilter qFilter = QFilter.of("parent = ? and number != ? and use in (?,?)", selectMemberId, cutNumber, "10", "40");
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epm_audittrialmembertree", "number,use", qFilter.toArray());
            for (DynamicObject dy : dynamicObjects) {
                if ("40".equals(dy.getString(USE))) {
                    count40 += 1;
                }
            }
            // Every row returned has use "10" or "40", so the rows that are not "40" are "10";
            // e.g. 3 rows with one "40" give count40 = 1 and count10 = 2.
            count10 = dynamicObjects.size() - count40;

            if (kd.epm.eb.common.utils.StringUtils.equals("40", use)) {
                // A "40" member is refused if the target already has another "40" child; otherwise
                // it still needs at least one "10" sibling, so count40 = 0 with count10 = 0 is
                // refused.
                if (count40 > 0) {
                    String tip = ResManager
                            .loadKDString("非明细线索成员下仅可设置一个调整分解用途成员。", "DimMemBaseAction_29", "epm-eb-cube",
                                    new Object[0]);

                    if("openapi".equals(getView().getPageId())) {
                        throw new KDBizException(tip);
                    }

                    getView().showTipNotification(tip);
                    return false;
                } else {
                    if (count10 < 1) {
                        String tip = ResManager
                                .loadKDString("不存在报表填报用途成员，请先添加一个报表填报用途成员。", "DimMemBaseAction_33", "epm-eb-cube",
                                        new Object[0]);
                        if("openapi".equals(getView().getPageId())) {
                            throw new KDBizException(tip);
                        }

                        getView().showTipNotification(tip);
                        return false;
                    }
                }
            } else if (kd.epm.eb.common.utils.StringUtils.equals("10", use)) {
                if (count40 > 0 && count10 > 0) {
                }
            }
        }
        // Members with any other use, and "40" members that pass both counts, are allowed to
        // paste.
        return true;
    }
}
