/*
 * Refreshes the member information stored in business rules after dimension members change.
 * updateAfterMemberPaste finds the rules that reference the given members and hands their ids to
 * afterSave. afterSave loads each rule's member entries, fills in the dataset number for account
 * members that lack one, sets current member names from the model cache, writes the refreshed JSON
 * back and saves the entries. It then rebuilds the rule functions of those rules and groups them
 * by rule id. The class is an eagerly created singleton with no instance fields besides itself.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteReturnMsg;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.MemberCutCheckUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;

public class RuleUpdateServiceImpl {

    private  final static Log log = LogFactory.getLog(RuleUpdateServiceImpl.class);
    private  final static RuleUpdateServiceImpl instance = new RuleUpdateServiceImpl();

    private RuleUpdateServiceImpl() {
    }

    public static RuleUpdateServiceImpl getInstance() {
        return instance;
    }


    public void updateAfterMemberPaste(Long modelId,Long dimensionId, Set<Long> dimMemberIds) {
        // A null or empty member set does nothing.
        if(dimMemberIds == null || dimMemberIds.isEmpty()) return;
        //查询引用了这些成员的规则，再刷新这些规则中的成员信息
        MemberQuoteReturnMsg returnMsg = MemberCutCheckUtil.checkMemberQuotes(modelId,dimensionId,dimMemberIds, MemberQuoteResourceEnum.BizRule);
        // The elements of the quote result are used as rule primary keys, and afterSave runs only
        // when at least one rule references the members.
        if(!returnMsg.getResult().isEmpty()){
            afterSave(modelId,new ArrayList<>(returnMsg.getResult()));
        }
    }


    @Deprecated
    public  void afterSave(Long modelid,List<Object> pkids){
        DynamicObject[] pojoDojs = null;
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelid);
        if(pkids!=null&&!pkids.isEmpty()){
            pojoDojs = BusinessDataServiceHelper.load(pkids.toArray(), EntityMetadataCache.getDataEntityType("eb_bizruleset"));
        }
        // No ids, or no rules found for them, ends the method before any entry is loaded or saved.
        if(pojoDojs==null||pojoDojs.length<1) return;
        // Groups member entries first by rule id string, then by member key.
        Map<String,Map<String,FormulaMemberPojo>> memberMapInfo = new HashMap<>(pkids.size());
        pojoDojs[0].getLong("model.id");

        //按规则id归集规则中的函数
        Map<String,Map<String, IRuleFunction>> functions =new HashMap<>(16);

        // Loads the member entries of every rule in pkids, including their fixed-dimension JSON,
        // which is refreshed below.
        DynamicObject[] membDojs =  BusinessDataServiceHelper.load("eb_bizrulesetacc",
                "ruleid,memberkey,dimenstionjsonfix,dimenstionjsonvar",
                new QFilter("ruleid","in",pkids).toArray());
        for (DynamicObject doj : membDojs) {
            String ruleid = doj.getString("ruleid");
            FormulaMemberPojo formulaMemberPojo = RuleManageJsonUtil.getRefDimMembers(doj.getString("dimenstionjsonfix"));
            formulaMemberPojo.setMemberKey(doj.getString("memberkey"));
            for (DimMemberPojo dimMemberPojo : formulaMemberPojo.getRefDimMembers()) {
                // Only an account member with no data model number that exists in the cache under
                // a null view gets a dataset. Its number is found by looking up the dataset
                // through the account's id.
                if(dimMemberPojo.getDimNumber().equals(SysDimensionEnum.Account.getNumber())
                        && StringUtils.isEmpty(dimMemberPojo.getDataModelNumber())
                        && modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, dimMemberPojo.getNumber()) != null
                ){
                    Dataset dataSet = DatasetServiceHelper.getInstance().queryDataSetByAccountId(modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, dimMemberPojo.getNumber()).getId());
                    dimMemberPojo.setDataModelNumber(dataSet.getNumber());
                }

                // The name is refreshed by dimension, view and number. A member that is not found
                // is logged and keeps its stored name, and the loop continues with the remaining
                // members.
                Member member = modelCache.getMember(dimMemberPojo.getDimNumber(), dimMemberPojo.getViewId(), dimMemberPojo.getNumber());
                if(member ==null) {
                    log.info("budget-bizrule-log : member not found. obj id is " + doj.getLong("id"));
                    continue;
                }
                dimMemberPojo.setName(member.getName());
            }

            // A later entry with the same member key in the same rule replaces the earlier one in
            // this map.
            Map<String,FormulaMemberPojo> members = memberMapInfo.computeIfAbsent(ruleid,k->new HashMap<>(16));
            members.put(formulaMemberPojo.getMemberKey(),formulaMemberPojo);
            // The refreshed member info is set back on the loaded object and saved below.
            doj.set("dimenstionjsonfix",RuleManageJsonUtil.writeInfoAsString(formulaMemberPojo) );
        }
        // Saves every loaded entry in a single call, including entries whose JSON did not change.
        SaveServiceHelper.save(membDojs);

        DynamicObject[] functionObj = BusinessDataServiceHelper.load("eb_rulefunctionsentity",
                "ruleid,functionshowstr,functionkey,functioninfostr,functiontype", new QFilter("ruleid", "in", pkids).toArray());
        for (DynamicObject obj:functionObj){
            // Each function is rebuilt from its stored key, info and type. It is then tagged with
            // its rule id and filed under that id and its function key.
            RuleFunction ruleFunction = RuleFunctionFactory.getFunction(obj.getString("functionkey"), obj.getString("functioninfostr"), obj.getString("functiontype"));
            Long ruleid = obj.getLong("ruleid");
            ruleFunction.setBizRuleId(ruleid);
            functions.computeIfAbsent(ruleid.toString(),v->new HashMap<>(16)).put(obj.getString("functionkey"), ruleFunction);
            ruleFunction.setFunctionShowStr(obj.getString("functionshowstr"));
        }
    }

}
