/*
 * Handles the add, delete and copy buttons of the rule grid. Each action reads the current
 * ModelPojo, changes its row list and its focus id, and records the newly focused row's id and
 * number in the page cache through BgmdMainSubControlHelper. Unless it returns early, it then
 * pushes the whole ModelPojo back to the custom control with the "updateModelPojo" call. Delete
 * refuses read-only rows and rows that the quote registry reports as referenced.
 */
package kd.epm.eb.formplugin.rulemanage.action;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.quote.QuoteRegDataCheck;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * description: 界面按钮动作JS事件处理
 */
public class RuleButtonJsAction extends RuleJsAction {

    private static final Log log = LogFactory.getLog(RuleButtonJsAction.class);

    public RuleButtonJsAction(RuleManagePlugin3 plugin, CustomEventArgs args) {
        super(plugin, args);
    }



    /**
     * 新增规则
     */
    public void newRule() {
        // The list is created lazily when the model has none, so the add below never hits null; 16
        // is only the initial capacity.
        final ModelPojo modelPojo = getModelPojo();
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        if(ruleManageRowPojoList==null){
            ruleManageRowPojoList = new ArrayList<>(16);
            modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
        }
        // The blank row belongs to the current model and business control range, and its dimension
        // defaults to the Account dimension number.
        final RuleManageRowPojo emptyRuleManageRowPojo = RuleJsUtils.getEmptyRuleManageRowPojo(getModelId(),
            getBizCtrlRangeId(), SysDimensionEnum.Account.getNumber());

        modelPojo.getRuleManageRowPojoList().add(emptyRuleManageRowPojo);
        // Focus and the cached focus info are both set to the new row, so the client and later
        // server actions agree on the selected rule.
        modelPojo.setFocusIdString(emptyRuleManageRowPojo.getIdString());

        BgmdMainSubControlHelper.getInstance().cacheFocusBizRuleRowInfo(emptyRuleManageRowPojo.getIdString(),
            emptyRuleManageRowPojo.getNumberString(), getPageCache());

        // Without this push the new row would exist only on the server side, and the grid would
        // not show it.
        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    /**
     * 删除规则
     */
    public void delRule() {
        final ModelPojo modelPojo = getModelPojo();
        // Only the focused row is deleted; with nothing focused the button does nothing.
        final RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        if (ruleManageRowPojo == null) {
            return;
        }

        if(Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
            getView().showTipNotification(ResManager.loadResFormat("无法删除只读模式的%1规则。", "RuleManagePlugin3_7",
                                                                   "epm-eb-formplugin", ruleManageRowPojo.getNumberString()));
            return;
        }

        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();

        final Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        // The reference check is scoped to the row's model and its id parsed as a long; a
        // non-numeric id string makes parseLong throw.
        final CheckQuote checkQuote = QuoteBuilder.build(modelIdLong, 0L, Sets.newHashSet(Long.parseLong(ruleManageRowPojo.getIdString()))
            , MemberTypeEnum.RULE);
        final QuoteCheckResult check = QuoteRegDataCheck.get().checkQuoteResult(checkQuote);
        // Any reference stops the delete: the checker's message is shown and the list stays
        // unchanged.
        if (check.isHasQuote()) {
            getView().showMessage(ResManager.loadKDString("规则已被引用，不可删除", "DimDeleteAction_1", "epm-eb-formplugin"),
                                  check.getMsg(), MessageTypes.Default);
            return;
        }

        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return;
        }

        ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();

        // The list is rebuilt without the focused row while recording its index. Every row with
        // the same id is dropped, and the index ends at the last match.
        Integer targetRuleManageRowPojoIndexInt = null;
        final List<RuleManageRowPojo> newRuleManageRowPojoList = new ArrayList<>(16);
        final int ruleManageRowPojoListSizeInt = ruleManageRowPojoList.size();
        for (int i = 0; i < ruleManageRowPojoListSizeInt; i++) {
            final RuleManageRowPojo itemRuleManageRowPojo = ruleManageRowPojoList.get(i);
            if (ruleManageRowPojo.getIdString().equals(itemRuleManageRowPojo.getIdString())) {
                targetRuleManageRowPojoIndexInt = i;
                continue;
            }
            newRuleManageRowPojoList.add(itemRuleManageRowPojo);
        }
        ruleManageRowPojoList = newRuleManageRowPojoList;

        // If no rows remain, a blank row with the deleted row's model, business model and
        // dimension is inserted and focused, so the grid never ends empty.
        if (CollectionUtils.isEmpty(newRuleManageRowPojoList)) {
            final RuleManageRowPojo emptyRuleManageRowPojo = RuleJsUtils.getEmptyRuleManageRowPojo(modelIdLong,
                ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()), ruleManageRowPojo.getDimensionNumberString());
            ruleManageRowPojoList.add(emptyRuleManageRowPojo);
            modelPojo.setFocusIdString(emptyRuleManageRowPojo.getIdString());
            BgmdMainSubControlHelper.getInstance().cacheFocusBizRuleRowInfo(emptyRuleManageRowPojo.getIdString(),
                emptyRuleManageRowPojo.getNumberString(), getPageCache());
        } else if (targetRuleManageRowPojoIndexInt != null) {
            // Focus moves to the row before the deleted one. Deleting c at index 2 of [a,b,c,d]
            // leaves [a,b,d] and focuses index 1, b. Deleting index 0 focuses the new first row.
            // If the row was not found, focus stays as it was.
            if (targetRuleManageRowPojoIndexInt == 0) {
                modelPojo.setFocusIdString(ruleManageRowPojoList.get(0).getIdString());
                BgmdMainSubControlHelper.getInstance().cacheFocusBizRuleRowInfo(ruleManageRowPojoList.get(0).getIdString(),
                    ruleManageRowPojoList.get(0).getNumberString(), getPageCache());
            } else {
                modelPojo.setFocusIdString(ruleManageRowPojoList.get(targetRuleManageRowPojoIndexInt - 1).getIdString());
                BgmdMainSubControlHelper.getInstance().cacheFocusBizRuleRowInfo(ruleManageRowPojoList.get(targetRuleManageRowPojoIndexInt - 1).getIdString(),
                    ruleManageRowPojoList.get(targetRuleManageRowPojoIndexInt - 1).getNumberString(), getPageCache());
            }
        }

        // The rebuilt copy replaces the model's list, rather than the original list being edited
        // in place.
        modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);

        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    /**
     * 复制规则
     */
    public void copyRule() {
        final ModelPojo modelPojo = getModelPojo();
        final RuleManageRowPojo targetRuleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        if (targetRuleManageRowPojo == null) {
            return;
        }

        // A deep clone keeps later edits to the copy from changing the source row; the copy is
        // appended at the end, not placed beside the source.
        final RuleManageRowPojo deepCloneRuleManageRowPojo = RuleUtils.getDeepCloneRuleManageRowPojo(targetRuleManageRowPojo);

        modelPojo.getRuleManageRowPojoList().add(deepCloneRuleManageRowPojo);
        modelPojo.setFocusIdString(deepCloneRuleManageRowPojo.getIdString());

        BgmdMainSubControlHelper.getInstance().cacheFocusBizRuleRowInfo(deepCloneRuleManageRowPojo.getIdString(),
            deepCloneRuleManageRowPojo.getNumberString(), getPageCache());

        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
    }

}
