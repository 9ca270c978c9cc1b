/*
 * Maps a hyperlink click in the dynamic entry grid to the rule id stored for that row and opens
 * that rule through RuleUtils.openRule, in edit mode but read-only. Each guard returns without
 * opening anything, so a missing parameter or a bad row leaves the page as it was.
 */
package kd.epm.eb.formplugin.rulemanage.reportshowbizrule;

import com.fasterxml.jackson.core.type.TypeReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojoTypeEnum;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicInterface;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

/**
 * The "rules involved" link of the report cell list: opens, read-only, the rule matched for the
 * clicked row. The rule ids travel with the grid (param "ruleIdLongListJsonString"), one per row.
 */
public class ReportShowBizRuleDynamicInterfaceImpl implements DynamicInterface {

    @Override
    public void hyperLinkClick(DynamicEntryEntityPojo dynamicEntryEntityPojo, HyperLinkClickEvent hyperLinkClickEvent, IFormView view) {
        if (dynamicEntryEntityPojo.getParamMap() == null) {
            return;
        }
        List<Long> ruleIdLongList = JsonUtils.readValue(dynamicEntryEntityPojo.getParamMap().get("ruleIdLongListJsonString"),
                new TypeReference<List<Long>>() { });
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        // Skips a null list, a row index outside it (for example row 3 when there are 3 ids), or a
        // row whose id is null.
        if (ruleIdLongList == null || rowIndex < 0 || rowIndex >= ruleIdLongList.size() || ruleIdLongList.get(rowIndex) == null) {
            return;
        }
        OpenRulePojo openRulePojo = new OpenRulePojo();
        openRulePojo.setTypeString(OpenRulePojoTypeEnum.EDIT.name());
        openRulePojo.setReadonlyBoolean(true);
        // The open request takes a list, which here holds just the one rule of the clicked row.
        openRulePojo.setRuleIdLongList(new ArrayList<>(Collections.singletonList(ruleIdLongList.get(rowIndex))));
        RuleUtils.openRule(view, openRulePojo);
    }
}
