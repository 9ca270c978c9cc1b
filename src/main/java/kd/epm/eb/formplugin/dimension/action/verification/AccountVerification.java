/*
 * Adds account-dimension checks to pasting a cut member, on top of the base member checks. The cut
 * member is read back from the page cache. When the model's isBgmd flag is set, the cut member
 * must belong to the same dataset as the target. A failed check shows a tip and returns false, or
 * throws for the "openapi" entity.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;

import org.jetbrains.annotations.NotNull;

/**
 * 科目维度  成员校验
 */
public class AccountVerification extends BaseMemberVerification {

    public AccountVerification(@NotNull DimManagerInfo dimInfo, @NotNull IAction action, @NotNull IFormPlugin plugin, @NotNull IFormView view, @NotNull IPageCache pageCache) {
        super(dimInfo, action, plugin, view, pageCache);
    }

    @Override
    protected boolean verifyPaste() {
        // The base checks run first, and because && short-circuits, the account-specific check
        // runs only when they pass.
        return super.verifyPaste() && $verifyPaste();
    }

    private boolean $verifyPaste() {
        // The cut member is stored as a Base64-serialized DimManagerInfo under "cutMemberIds"; an
        // empty or missing entry means nothing was cut, so the paste is refused.
        String cutMemberCache = getPageCache().get("cutMemberIds");
        if (StringUtils.isEmpty(cutMemberCache)) {
            getView().showTipNotification(ResManager.loadKDString("请先剪切成员。", "AccountVerification_0", "epm-eb-cube", new Object[0]));
            return false;
        }
        DimManagerInfo cutMember = (DimManagerInfo) SerializationUtils.deSerializeFromBase64(cutMemberCache);
        if (getDimInfo().getModel().isBgmd()) {
            // A missing dataset on either side becomes 0; the paste is refused when IDUtils judges
            // the cut dataset id null or the two ids differ, e.g. cut 101 against current 202.
            long _cutDatasetId = cutMember.getDataset() != null ? cutMember.getDataset().getId() : 0l;
            long _currDatasetId = getDimInfo().getDataset() != null ? getDimInfo().getDataset().getId() : 0l;
            if (IDUtils.isNull(_cutDatasetId) || _cutDatasetId != _currDatasetId) {
                // When the business entity number is "openapi", the refusal is thrown as a
                // KDBizException, so the caller gets an error instead of a false result.
                if ("openapi".equals(getBizEntityNumber())) {
                    throw new KDBizException(ResManager.loadKDString("不允许将科目成员粘贴到其它数据集。", "AccountVerification_2", "epm-eb-cube", new Object[0]));
                }
                getView().showTipNotification(ResManager.loadKDString("不允许将科目成员粘贴到其它数据集。", "AccountVerification_1", "epm-eb-cube", new Object[0]));
                return false;
            }
        }
        return true;
    }
}
