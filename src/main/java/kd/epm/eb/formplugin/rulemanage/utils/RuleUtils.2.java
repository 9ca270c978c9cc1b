package kd.epm.eb.formplugin.rulemanage.utils;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojoTypeEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.EnumUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RuleUtils {

    /**
     * 打开业务规则
     * @param     openRulePojo 打开业务规则实体
     */
    public static void openRule(IFormView formView, OpenRulePojo openRulePojo) {

        // When a business model is given, it must have at least one dataset. A null or zero id
        // skips this check.
        if (ObjUtils.notNullOrZero(openRulePojo.getBusinessModelIdLong())) {
            //选择的业务模型必须存在至少一个数据集
            List<Long> dataSetIdLongList = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(openRulePojo.getBusinessModelIdLong());
            if (CollectionUtils.isEmpty(dataSetIdLongList)) {
                throw new KDBizException(ResManager.loadKDString("选择的业务模型无数据集。", "RuleManagePlugin2_114", "epm-eb-formplugin"));
            }
        }
        // A missing model id, or a model whose cache has no Account root member, passes silently.
        // Only an Account root that exists but has no children is rejected.
        LambdaUtils.run(() -> {
            //选择的体系必须存在科目成员
            if (ObjUtils.nullOrZero(openRulePojo.getModelIdLong())) {
                return;
            }
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(openRulePojo.getModelIdLong());
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, SysDimensionEnum.Account.getNumber());
            if (accountMember == null) {
                return;
            }
            List<Member> accountChildrenMemberList = accountMember.getChildren();
            if (CollectionUtils.isEmpty(accountChildrenMemberList)) {
                throw new KDBizException(ResManager.loadKDString("选择的体系无科目成员。", "RuleManagePlugin2_116", "epm-eb-formplugin"));
            }
        });
        // NEW and PREVIEW open without existing rules, so they skip the selection checks. Every
        // other type, including COPY and EDIT, needs between 1 and 50 rule ids.
        if (!StringUtils.equalsAny(openRulePojo.getTypeString(), OpenRulePojoTypeEnum.NEW.name(), OpenRulePojoTypeEnum.PREVIEW.name())) {
            if (CollectionUtils.isEmpty(openRulePojo.getRuleIdLongList())) {
                throw new KDBizException(ResManager.loadKDString("请选择至少一条业务规则。", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin"));
            }
            if (openRulePojo.getRuleIdLongList().size() > 50) {
                throw new KDBizException(ResManager.loadKDString("请选择不超过50条规则。", "BizRuleGroupListPlugin2_46", "epm-eb-formplugin"));
            }
            List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                    .field("fid", "fnumber", "frulebatch")
                    .whereIn("fid", openRulePojo.getRuleIdLongList())
                    .toRowList();
            // Rules are grouped by number, and any number seen more than once is rejected. For
            // example, selecting rules with numbers A, A, B fails with "A". This check runs before
            // the existence check, so a duplicate is reported even when some ids are also missing.
            Set<String> moreThanOneRuleNumberStringSet = ebBizrulesetList.stream()
                    .collect(Collectors.groupingBy(item -> item.getNumberString())).entrySet().stream()
                    .filter(item -> item.getValue().size() > 1).map(item -> item.getKey()).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(moreThanOneRuleNumberStringSet)) {
                throw new KDBizException(ResManager.loadResFormat("存在多个编码为%1的规则。", "RuleManagePlugin3_35", "epm-eb-formplugin", StrUtils.join(",", moreThanOneRuleNumberStringSet)));
            }
            Set<Long> existRuleIdLongSet = ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet());
            // Ids that were requested but not returned by the query are reported as missing. The
            // subtraction keeps the request list's multiplicity, so a missing id selected twice
            // appears twice in the message.
            Collection<Long> subtractCollection = CollectionUtils.subtract(openRulePojo.getRuleIdLongList(), existRuleIdLongSet);
            if (CollectionUtils.isNotEmpty(subtractCollection)) {
                throw new KDBizException(ResManager.loadResFormat("业务规则“%1”不存在。", "RuleManagePlugin3_9", "epm-eb-formplugin", StrUtils.join(",", subtractCollection)));
            }
            // Batch-generated rules cannot be mixed with other rules; if every selected rule is
            // batch-generated, the type is switched to RULE_BATCH. This reassignment must happen
            // before the pojo is serialized into the open parameters, since the caption chain and
            // the opened form both read the type.
            LambdaUtils.run(() -> {
                //批量生成的规则不能与其他规则一起打开，只含批量生成的规则时按批量规则打开
                Pair<List<EbBizruleset>, List<EbBizruleset>> matchedAndNotMatchedListPair =
                        LambdaUtils.getMatchedAndNotMatchedListPair(ebBizrulesetList, item -> ObjUtils.notNullOrZero(item.getRulebatchLong()));
                List<EbBizruleset> ruleBatchEbBizrulesetList = matchedAndNotMatchedListPair.getLeft();
                if (CollectionUtils.isEmpty(ruleBatchEbBizrulesetList)) {
                    return;
                }
                if (CollectionUtils.isNotEmpty(matchedAndNotMatchedListPair.getRight())) {
                    String messageString = ruleBatchEbBizrulesetList.stream()
                            .map(item -> item.getNumberString())
                            .collect(Collectors.joining(","));
                    throw new KDBizException(ResManager.loadResFormat("请单独打开批量生成的规则“%1”。", "RuleManagePlugin3_43", "epm-eb-formplugin", messageString));
                }
                openRulePojo.setTypeString(OpenRulePojoTypeEnum.RULE_BATCH.name());
            });
        }
        Map<String, Object> openParameter = new HashMap<>(16);
        openParameter.put("formId", "eb_rulemanage5");
        // The whole pojo, including any type changed above, travels to the target form as JSON
        // keyed by the pojo's class name. The receiving form has to read it under the same key.
        openParameter.put(OpenRulePojo.class.getName(), JsonUtils.getJsonString(openRulePojo));
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        IFormView parentView = formView.getParentView();
        // With no parent view, an empty parent page id is set instead of null.
        showParameter.setParentPageId(parentView == null ? "" : parentView.getPageId());
        // A fresh page id is used for each call, so opening the rule form again creates a new page
        // and does not reuse an existing one.
        showParameter.setPageId(StrUtils.getSimpleUuidIdString());
        showParameter.setStatus(OperationStatus.EDIT);
        // An unknown or absent show type falls back to opening in a new main tab.
        ShowType showType = EnumUtils.getEnum(ShowType.class, openRulePojo.getShowTypeString());
        if (showType == null) {
            showType = ShowType.MainNewTabPage;
        }
        showParameter.getOpenStyle().setShowType(showType);
        // The branches are checked in order, so a type of PREVIEW, NEW, COPY, EDIT or RULE_BATCH
        // takes precedence over the readonly flag. The read-only caption applies to other types
        // only when the type is READ_ONLY or the flag is TRUE.
        LambdaUtils.run(() -> {
            if (OpenRulePojoTypeEnum.PREVIEW.name().equals(openRulePojo.getTypeString())) {
                showParameter.setCaption(ResManager.loadKDString("业务规则-预览", "BizRuleGroupListPlugin2_51", "epm-eb-formplugin"));
            } else if (OpenRulePojoTypeEnum.NEW.name().equals(openRulePojo.getTypeString())
                    || OpenRulePojoTypeEnum.COPY.name().equals(openRulePojo.getTypeString())) {
                showParameter.setCaption(ResManager.loadKDString("业务规则-新增", "BizRuleGroupListPlugin2_2", "epm-eb-formplugin"));
            } else if (OpenRulePojoTypeEnum.EDIT.name().equals(openRulePojo.getTypeString())) {
                showParameter.setCaption(ResManager.loadKDString("业务规则-编辑", "BizRuleGroupListPlugin2_44", "epm-eb-formplugin"));
            } else if (OpenRulePojoTypeEnum.RULE_BATCH.name().equals(openRulePojo.getTypeString())) {
                showParameter.setCaption(ResManager.loadKDString("业务规则-批量生成的规则", "BizRuleGroupListPlugin2_50", "epm-eb-formplugin"));
            } else if (OpenRulePojoTypeEnum.READ_ONLY.name().equals(openRulePojo.getTypeString())
                    || Boolean.TRUE.equals(openRulePojo.getReadonlyBoolean())) {
                showParameter.setCaption(ResManager.loadKDString("业务规则-只读模式", "BizRuleGroupListPlugin2_52", "epm-eb-formplugin"));
            } else {
                showParameter.setCaption(ResManager.loadKDString("业务规则-修改", "BizRuleGroupListPlugin2_42", "epm-eb-formplugin"));
            }
        });
        // This passes the caller's own page id, which differs from the parent page id set above;
        // that one comes from the caller's parent view.
        showParameter.setCustomParam("parentpageid", formView.getPageId());
        formView.showForm(showParameter);
    }

}
