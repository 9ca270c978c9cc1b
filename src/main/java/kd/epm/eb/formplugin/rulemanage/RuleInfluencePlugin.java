/*
 * Fills a read-only form that lists the objects a business rule affects. The opener passes a
 * RuleInfluenceModelPojo as JSON, stored under a custom parameter keyed by that class's full name.
 * afterCreateNewData parses it and walks each influence type in turn. For every item of a type it
 * appends one row to an entry entity, and both the entry key and its field keys end in the type
 * enum's name.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.pojo.RuleInfluenceModelPojo;
import kd.epm.eb.common.pojo.RuleInfluencePojo;
import kd.epm.eb.common.pojo.RuleInfluenceRowPojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 业务规则影响
 *
 * */
public class RuleInfluencePlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(RuleInfluencePlugin.class);
    public static final String eb_rule_influence = "eb_rule_influence";

    @Override
    public void afterCreateNewData(EventObject e) {

        try {
            Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
            // The key is the fully qualified class name, so the opener must store the JSON under
            // exactly that string.
            String jsonString = ObjUtils.getString(customParamMap.get(RuleInfluenceModelPojo.class.getName()));
            RuleInfluenceModelPojo ruleInfluenceModelPojo = JsonUtils.readValue(jsonString, RuleInfluenceModelPojo.class);

            List<RuleInfluencePojo> ruleInfluencePojoList = ruleInfluenceModelPojo.getRuleInfluencePojoList();
            // With no influence groups it returns before beginInit, so no rows are created and the
            // init bracket is never opened.
            if (CollectionUtils.isEmpty(ruleInfluencePojoList)) {
                return;
            }

            // Every row write happens between beginInit and endInit; the two calls must stay
            // paired around the loop.
            this.getModel().beginInit();
            // 设置影响结果
            for (RuleInfluencePojo ruleInfluencePojo : ruleInfluencePojoList) {
                // A group without a type is skipped because every entry and field key is built
                // from the type's name.
                if(ruleInfluencePojo.getRuleInfluenceTypeEnum() == null) {
                    continue;
                }

                List<RuleInfluenceRowPojo> ruleInfluenceRowPojoList = ruleInfluencePojo.getRuleInfluenceRowPojoList();
                if (CollectionUtils.isEmpty(ruleInfluenceRowPojoList)) {
                    continue;
                }

                for (RuleInfluenceRowPojo ruleInfluenceRowPojo : ruleInfluenceRowPojoList) {
                    String ruleInfluenceTypeEnumNameString = ruleInfluencePojo.getRuleInfluenceTypeEnum().name();

                    // For a type named T the row goes into "entryentity_T" and its cells into
                    // "textfield_number_T", "textfield_name_T" and "textfield_isleaf_T"; i is the
                    // index of the new row.
                    int i = this.getModel().createNewEntryRow("entryentity_" + ruleInfluenceTypeEnumNameString);
                    this.getModel().setValue("textfield_number_" + ruleInfluenceTypeEnumNameString, ruleInfluenceRowPojo.getNumberString(),i);
                    this.getModel().setValue("textfield_name_" + ruleInfluenceTypeEnumNameString, ruleInfluenceRowPojo.getNameString(),i);

                    // 末级标识不为空时才设置
                    if(StringUtils.isNotBlank(ruleInfluenceRowPojo.getLeafString())){
                        // A blank leaf string leaves the field at its default instead of
                        // overwriting it with an empty value.
                        this.getModel().setValue("textfield_isleaf_" + ruleInfluenceTypeEnumNameString, ruleInfluenceRowPojo.getLeafString(),i);
                    }
                }
            }
            this.getModel().endInit();

        }catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleInfluencePlugin#afterCreateNewData", ex);
        }
    }

}
