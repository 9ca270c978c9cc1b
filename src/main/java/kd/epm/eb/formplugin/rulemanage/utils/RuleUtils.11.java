package kd.epm.eb.formplugin.rulemanage.utils;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleGatherPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleUtils {

    /*
     * 获取 规则编辑页面生成的引用数据
     */
    public static List<MemberQuoteDao> getMemberQuoteDaoList(List<RuleManageRowPojo> ruleManageRowPojoList) {

        // A null or empty input gives null, not an empty list, so callers must check for null; a
        // non-empty input always gives a list, possibly empty.
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return null;
        }
        // 规则关系表
        List<MemberQuoteDao> scopeOfApplicationMemberQuoteDaoList = RuleUtils.getScopeOfApplicationMemberQuoteDaoList(ruleManageRowPojoList);
        List<MemberQuoteDao> formulaMemberQuoteDaoList = RuleUtils.getFormulaMemberQuoteDaoList(ruleManageRowPojoList);
        // Scope-of-application references come first, then formula references; both parts may be
        // null or empty and are simply skipped.
        List<MemberQuoteDao> memberQuoteDaoList = new LinkedList<>();
        if (CollectionUtils.isNotEmpty(scopeOfApplicationMemberQuoteDaoList)) {
            memberQuoteDaoList.addAll(scopeOfApplicationMemberQuoteDaoList);
        }
        if (CollectionUtils.isNotEmpty(formulaMemberQuoteDaoList)) {
            memberQuoteDaoList.addAll(formulaMemberQuoteDaoList);
        }
        return memberQuoteDaoList;

    }

    public static void saveRuleManageRowPojoList(List<RuleManageRowPojo> ruleManageRowPojoList) {

        ModelPojo modelPojo = new ModelPojo();
        modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
        // The rows are checked and reorganized before the save objects are built, so the gathered
        // data reflects the normalized rows; no model id is passed.
        RuleUtils.checkAndReorganize(null, modelPojo);
        RuleGatherPojo ruleGatherPojo = getRuleGatherPojo(ruleManageRowPojoList);
        RuleUtils.saveRuleGatherPojo(ruleGatherPojo);
    }

    public static RuleGatherPojo getRuleGatherPojo(List<RuleManageRowPojo> ruleManageRowPojoList) {

        RuleAuditPojo ruleAuditPojo = new RuleAuditPojo();
        ModelPojo modelPojo = new ModelPojo();
        modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
        ruleAuditPojo.setModelPojo(modelPojo);


        List<DynamicObject> ruleDojList = RuleUtils.getRuleDynamicObjectList(ruleAuditPojo);

        // 解析公式
        List<DynamicObject> formulaMemberDojList = RuleUtils.getFormulaMemberDynamicObjectList(ruleAuditPojo);
        // 函数配置的识别方案相关的数据
        List<DynamicObject> formulaMemberDojByFunction = RuleUtils.getFormulaMemberDojByFunction(ruleAuditPojo);
        // The function list is read from the audit pojo after the two calls above have filled it,
        // so this depends on their order.
        List<DynamicObject> functionDojList = ruleAuditPojo.getFunctionList().stream().map(item -> item.toDynamicObj()).collect(Collectors.toList());

        // This is the audit-pojo overload, not the row-list overload above.
        List<MemberQuoteDao> memberQuoteDaoList = getMemberQuoteDaoList(ruleAuditPojo);
        RuleGatherPojo ruleGatherPojo = new RuleGatherPojo();
        ruleGatherPojo.setRuleDojList(ruleDojList);
        ruleGatherPojo.setFormulaMemberDojList(formulaMemberDojList);
        ruleGatherPojo.setFormulaMemberDojByFunction(formulaMemberDojByFunction);
        ruleGatherPojo.setFunctionDojList(functionDojList);
        ruleGatherPojo.setMemberQuoteDaoList(memberQuoteDaoList);
        return ruleGatherPojo;

    }

    public static void saveRuleGatherPojo(RuleGatherPojo ruleGatherPojo) {
        // A null gather does nothing; each empty part is skipped on its own, so partial gathers
        // save only what they hold.
        if (ruleGatherPojo == null) {
            return;
        }
        if (CollectionUtils.isNotEmpty(ruleGatherPojo.getRuleDojList())) {
            SaveServiceHelper.save(ruleGatherPojo.getRuleDojList().toArray(new DynamicObject[0]));
        }
        if (CollectionUtils.isNotEmpty(ruleGatherPojo.getFormulaMemberDojList())) {
            SaveServiceHelper.save(ruleGatherPojo.getFormulaMemberDojList().toArray(new DynamicObject[0]));
        }
        if (CollectionUtils.isNotEmpty(ruleGatherPojo.getFunctionDojList())) {
            SaveServiceHelper.save(ruleGatherPojo.getFunctionDojList().toArray(new DynamicObject[0]));
        }
        if (CollectionUtils.isNotEmpty(ruleGatherPojo.getFormulaMemberDojByFunction())) {
            SaveServiceHelper.save(ruleGatherPojo.getFormulaMemberDojByFunction().toArray(new DynamicObject[0]));
        }
        // Member references are saved through the remote MemberQuoteService rather than
        // SaveServiceHelper, after all rule-related objects.
        if (CollectionUtils.isNotEmpty(ruleGatherPojo.getMemberQuoteDaoList())) {
            DispatchServiceHelper.invokeBizService("epm", "eb"
                    , "MemberQuoteService", "save"
                    , new Object[]{ruleGatherPojo.getMemberQuoteDaoList()});
        }
    }


    public static List<FormulaMemberDto> getFormulaMemberDtoList(IModelCacheHelper modelCacheHelper, Member... memberArray) {
        List<FormulaMemberDto> formulaMemberDtoList = new ArrayList<>(10);

        // Passing no members returns an empty list; a null element in the array would fail in the
        // conversion call.
        for (Member member : memberArray) {
            FormulaMemberDto formulaMemberDto = RuleUtils.memberToFormulaMemberDto(member, modelCacheHelper);
            formulaMemberDtoList.add(formulaMemberDto);
        }
        return formulaMemberDtoList;

    }

    public static FormulaMemberDto memberToFormulaMemberDto(Member member, IModelCacheHelper modelCacheHelper) {

        FormulaMemberDto formulaMemberDto = new FormulaMemberDto();

        formulaMemberDto.setId(member.getId());
        formulaMemberDto.setNumber(member.getNumber());
        formulaMemberDto.setLongNumber(member.getLongNumber());
        formulaMemberDto.setName(member.getName());
        formulaMemberDto.setDimNumber(member.getDimension().getNumber());
        formulaMemberDto.setDimShortNumber(member.getDimension().getShortNumber());
        // Only view members carry a view id and view number; plain members leave both unset.
        if (member instanceof ViewMember) {
            Long viewId = ((ViewMember) member).getViewId();
            formulaMemberDto.setViewId(viewId);
            formulaMemberDto.setViewNumber(RuleUtils.getViewNumber(modelCacheHelper, formulaMemberDto.getDimNumber(), viewId));
        }
        return formulaMemberDto;
    }

    // 函数配置中的公式还原
    public static List<DynamicObject> getFormulaMemberDojByFunction(RuleAuditPojo ruleAuditPojo) {
        List<DynamicObject> formulaMemberDynamicObjectList = new ArrayList<>(16);

        // 函数公式配置的数据还原
         List<IRuleFunction> functionList = ruleAuditPojo.getFunctionList();
        // Rows are keyed by their id string converted to Long; Collectors.toMap throws
        // IllegalStateException if two rows share an id, so row ids must be unique within one
        // call.
        Map<Long, RuleManageRowPojo> ruleManageRowPojoMap = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().stream()
                .collect(Collectors.toMap(item -> ObjUtils.getLong(item.getIdString()), item -> item));

        for (IRuleFunction ruleFunction : functionList) {
            RuleFunctionEnum functionEnum = RuleFunctionEnum.getFunctionEnumByName(ruleFunction.getFunctionName());
            Map<String, Object> allValues = ruleFunction.getAllValues();
            // A function whose business rule id matches no row gets a null row here; that only
            // matters when the parsed member has reference dimension members, because only then
            // does the row get read.
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoMap.get(ruleFunction.getBizRuleId());
            // Each recognised function writes the generated member key back into its own value
            // map, so the function objects collected after this call carry keys that match the
            // formula member rows built here.
            if (RuleFunctionEnum.RecognitionP == functionEnum) {
                String account = (String) allValues.get("account");
                // The value under "account" is expected to be a JSON FormulaMemberPojo; if the key
                // is absent, the null string goes to JsonUtils.readValue, and a null result would
                // fail at setRuleId.
                FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account, FormulaMemberPojo.class);
                accountMemberPojo.setRuleId(ruleFunction.getBizRuleId());
                DynamicObject bizruleformulaaccDynamicObject = RuleUtils.formulaMemberPojoToDoj(ruleManageRowPojo, accountMemberPojo);
                allValues.put("accountmemberkey", bizruleformulaaccDynamicObject.getString("memberkey"));
                bizruleformulaaccDynamicObject.set("aggtype", AggType.FINANCE.getIndex());
                formulaMemberDynamicObjectList.add(bizruleformulaaccDynamicObject);

            } else if (RuleFunctionEnum.RecognitionSP == functionEnum) {
                String account = (String) allValues.get("account");
                FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account, FormulaMemberPojo.class);
                accountMemberPojo.setRuleId(ruleFunction.getBizRuleId());
                DynamicObject bizruleformulaaccDynamicObject = RuleUtils.formulaMemberPojoToDoj(ruleManageRowPojo, accountMemberPojo);
                allValues.put("accountmemberkey", bizruleformulaaccDynamicObject.getString("memberkey"));
                bizruleformulaaccDynamicObject.set("aggtype", AggType.FINANCE.getIndex());
                formulaMemberDynamicObjectList.add(bizruleformulaaccDynamicObject);
            } else if (RuleFunctionEnum.RecognitionPC == functionEnum) {
                String account = (String) allValues.get("account");
                FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account, FormulaMemberPojo.class);
                accountMemberPojo.setRuleId(ruleFunction.getBizRuleId());
                DynamicObject bizruleformulaaccDynamicObject = RuleUtils.formulaMemberPojoToDoj(ruleManageRowPojo, accountMemberPojo);
                allValues.put("accountmemberkey", bizruleformulaaccDynamicObject.getString("memberkey"));
                bizruleformulaaccDynamicObject.set("aggtype", AggType.FINANCE.getIndex());
                formulaMemberDynamicObjectList.add(bizruleformulaaccDynamicObject);

                String returnperiod = (String) allValues.get("returnperiod");

                FormulaMemberPojo returnperiodMemberPojo = JsonUtils.readValue(returnperiod, FormulaMemberPojo.class);
                returnperiodMemberPojo.setRuleId(ruleFunction.getBizRuleId());
                DynamicObject doj = RuleUtils.formulaMemberPojoToDoj(ruleManageRowPojo, returnperiodMemberPojo);
                allValues.put("returnperiodmemberkey", doj.getString("memberkey"));
                formulaMemberDynamicObjectList.add(doj);
            } else if (RuleFunctionEnum.YearValue == functionEnum) {
                String account = (String) allValues.get("account");
                FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account, FormulaMemberPojo.class);
                accountMemberPojo.setRuleId(ruleFunction.getBizRuleId());
                DynamicObject bizruleformulaaccDynamicObject = RuleUtils.formulaMemberPojoToDoj(ruleManageRowPojo, accountMemberPojo);
                // Unlike the recognition functions, this account row is marked with the year-value
                // aggregation type.
                bizruleformulaaccDynamicObject.set("aggtype", AggType.YEARVALUE.getIndex());
                allValues.put("accountmemberkey", bizruleformulaaccDynamicObject.getString("memberkey"));
                formulaMemberDynamicObjectList.add(bizruleformulaaccDynamicObject);
            } else if (RuleFunctionEnum.Member == functionEnum){
                String dimGroupStr = (String) allValues.get(FunctionItemEnum.DIMGROUP.getKey());
                // The dimension group is optional, so a blank value produces no row and no
                // "dimgroupmemberkey".
                if (StringUtils.isNotBlank(dimGroupStr)){
                    FormulaMemberPojo dimGroupMemberPojo = JsonUtils.readValue(dimGroupStr, FormulaMemberPojo.class);
                    dimGroupMemberPojo.setRuleId(ruleFunction.getBizRuleId());
                    DynamicObject bizruleformulaaccDynamicObject = RuleUtils.formulaMemberPojoToDoj(ruleManageRowPojo, dimGroupMemberPojo);
                    bizruleformulaaccDynamicObject.set("aggtype", AggType.SUM.getIndex());
                    allValues.put("dimgroupmemberkey", bizruleformulaaccDynamicObject.getString("memberkey"));
                    formulaMemberDynamicObjectList.add(bizruleformulaaccDynamicObject);
                }
            }

        }
        return formulaMemberDynamicObjectList;
    }

    // 从识别方案中生成 eb_bizrulesetacc
    public static DynamicObject formulaMemberPojoToDoj(RuleManageRowPojo ruleManageRowPojo, FormulaMemberPojo accountMemberPojo) {

        DynamicObject bizruleformulaaccDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bizrulesetacc");
        // Every call draws a fresh global id, so calling this twice for the same member gives two
        // separate rows rather than an update.
        bizruleformulaaccDynamicObject.set("id", DBServiceHelper.genGlobalLongId());
        // 成员 id
        bizruleformulaaccDynamicObject.set("memberkey", accountMemberPojo.getMemberKey());
        bizruleformulaaccDynamicObject.set("ruleid", accountMemberPojo.getRuleId());
        bizruleformulaaccDynamicObject.set("memberid", accountMemberPojo.getMainDimMemberId());
        // Members taken from function settings are always stored with '0' here, unlike left-hand
        // formula members.
        bizruleformulaaccDynamicObject.set("isleft", '0');
        List<FormulaMemberDto> formulaMemberDtoList = new ArrayList<>(16);
        List<DimMemberPojo> refDimMembers = accountMemberPojo.getRefDimMembers();
        if (CollectionUtils.isNotEmpty(refDimMembers)) {
            // The model cache is looked up only when reference members exist, so a rule row
            // without a model id fails only on that path.
            Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
            // The returned views are discarded; the call seems to be made only for its effect on
            // the cache before the member lookups below.
            modelCacheHelper.getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
            for (DimMemberPojo formulaMembPojo : refDimMembers) {
                Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(), formulaMembPojo.getViewId(), formulaMembPojo.getNumber());
                formulaMemberDtoList.add(RuleUtils.memberToFormulaMemberDto(member, modelCacheHelper));
            }
        }
        // An empty reference list is still serialized, so the field always holds a JSON array,
        // never null.
        bizruleformulaaccDynamicObject.set("dimenstionjsonfix", SerializationUtils.toJsonString(formulaMemberDtoList));

        return bizruleformulaaccDynamicObject;
    }

    // 检查规则适用范围中未选择成员的维度
    public static DynamicAlertPojo checkRange(ModelPojo modelPojo) {

        List<String> dimensionTipStringList = new ArrayList<>(16);

        // The list is read by position so that a rule without a valid order number can be numbered
        // from its index, e.g. index 2 becomes row 3.
        for(int i=0;i<modelPojo.getRuleManageRowPojoList().size();i++){
            RuleManageRowPojo ruleManageRowPojo = modelPojo.getRuleManageRowPojoList().get(i);
            // Read-only rules skip both the order-number fill and the range check, so they never
            // contribute a tip.
            if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
                // 只读的规则不能改 ，规则范围
                continue;
            }
            // 排序，从 1 开始
            if (ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger() <= 0) {
                // The order number is mutated in place on the caller's pojo; values of 0, negative
                // or null are replaced, while positive values stay even if they repeat.
                ruleManageRowPojo.setOrderNumberInteger(i + 1);
            }
            Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
            Set<String> dimensionNumberStringSet = RuleUtils.getDimensionNumberStringSet(modelIdLong, ruleManageRowPojo.getDimensionNumberString(),ruleManageRowPojo);
            if (dimensionNumberStringSet != null && !dimensionNumberStringSet.isEmpty()) {
                // The dimension numbers are turned into display names joined by commas, e.g.
                // "Entity,Account" for two unselected dimensions in one row.
                String dimensionTipString = dimensionNumberStringSet.stream().map(item -> modelCacheHelper.getDimension(item).getName()).collect(Collectors.joining(","));
                dimensionTipStringList.add(ResManager.loadResFormat("第%1行规则适用范围中%2未选择成员。请先选择成员。"
                        , "RuleErrorInfo_57"
                        , "epm-eb-formplugin"
                        , ruleManageRowPojo.getOrderNumberInteger(), dimensionTipString));
            }
        }

        if (CollectionUtils.isEmpty(dimensionTipStringList)) {
            // Null rather than an alert means every editable row passed the check.
            return null;
        }


        DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
        // 添加小提示
        dynamicAlertPojo.setTitleString(ResManager.loadResFormat("提醒信息"
                , "RuleErrorInfo_36"
                , "epm-eb-formplugin"));
        // One line per failing rule, in list order.
        dynamicAlertPojo.setMessageString(String.join("\n", dimensionTipStringList));
        dynamicAlertPojo.setOperationTypeString("know");

        return dynamicAlertPojo;

    }

}
