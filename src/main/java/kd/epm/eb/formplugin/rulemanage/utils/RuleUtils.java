package kd.epm.eb.formplugin.rulemanage.utils;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.quote.QuoteSave;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.orm.EbBizruleformulaacc;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.pojo.DimensionPojo;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.rule.edit.RuleErrorPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class RuleUtils {
	private static final Log log = LogFactory.getLog(RuleUtils.class);

	public static final String	epm_rule_auto_increment		= "epm_rule_auto_increment";
	public static final String	modelid						= "modelid";
	public static final String	parentpageid				= "parentpageid";
	public static final String	formId						= "formId";
	public static final String	RULE_MUTEX_KEY_STRING		= "RULE_MUTEX_KEY_STRING";
	public static final String	SUFFIX_EDIT = ".edit";

	/*
	 * 重建成员引用。
	 */
	public static void createMemberReference(Long modelLong) {
		List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
				.field("fid")
				.whereEqual("fmodel", modelLong)
				.toRowList();

		// 没有业务规则时不需要重建。
		if (CollectionUtils.isEmpty(ebBizrulesetList)) {
			return;
		}

		// 每100个放到一个线程中执行。
		List<List<EbBizruleset>> partition = Lists.partition(ebBizrulesetList, 100);

		// There is one count per partition. For example, 250 rules give 3 partitions (100, 100 and
		// 50), so the latch starts at 3.
		CountDownLatch latch = new CountDownLatch(partition.size());

		for (List<EbBizruleset> page : partition) {
			// Each partition runs as one task on the long-running pool, and its members are saved
			// in one batch, so one task's failure does not affect another partition's save.
			EpmThreadPools.EXEC_LONGTIME_POOL.execute(() -> {
				try {
					// Each task has its own list because the lambdas run on pool threads, so
					// nothing here is shared between threads.
					List<MemberQuoteDao> batchList = Lists.newArrayListWithExpectedSize(200);
					for (EbBizruleset ebBizruleset : page) {
						// A failure while building references for one rule is swallowed, so that
						// rule is skipped and the rest of the page is still collected and saved.
						LambdaUtils.run(() -> {
							List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(Lists.newArrayList(ebBizruleset.getIdLong()));
							if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
								return;
							}
							List<MemberQuoteDao> memberQuoteDaoList = RuleUtils.getMemberQuoteDaoList(ruleManageRowPojoList);
							if (CollectionUtils.isEmpty(memberQuoteDaoList)) {
								return;
							}
							batchList.addAll(memberQuoteDaoList);
						}, throwable -> LambdaUtils.doNothing());
					}
					// 保存成员引用。
					QuoteSave.get().save(batchList);
				} finally {
					// 每个批次完成后计数减一。
					latch.countDown();
				}
			});
		}

		// 等待这些线程执行完毕。
		try {
			// This blocks until every partition task has counted down. The finally block in each
			// task guarantees the count reaches zero even when saving throws, so the wait cannot
			// hang on a failed batch.
			latch.await();
		} catch (InterruptedException e) {
			// The interrupt is turned into a business exception. The tasks already submitted keep
			// running on the pool.
			throw new KDBizException("error createMemberReference");
		}
	}

	/**
	 * This collects, per rule id, the dimensions and members that its scope or its formulas
	 * reference but that are missing from the model cache. It returns null when the map is empty
	 * or the first rule has no model. All rules are assumed to share the first rule's model.
	 */
	public static Map<String,RuleErrorPojo> getRuleErrorPojoMap(Map<String,EbBizruleset> ebBizrulesetMap,List<EbBizruleformulaacc> ebBizruleformulaaccList)
	{
		if(MapUtils.isEmpty(ebBizrulesetMap))
		{
			return null;
		}

		Map<String, RuleErrorPojo> ruleErrorPojoMap=new LinkedHashMap<>(16);

		// 从业务规则里头获取模型id。
		EbBizruleset firstEbBizruleset = ebBizrulesetMap.values().iterator().next();
		Long modelLong = firstEbBizruleset.getModelLong();
		if (modelLong == null) {
			return null;
		}

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelLong, true);

		for(Map.Entry<String,EbBizruleset> entry : ebBizrulesetMap.entrySet()) {

			String ruleIdString = entry.getKey();
			EbBizruleset ebBizruleset = entry.getValue();
			// A rule with no use scope is skipped in this pass, but its formulas are still checked
			// in the second loop.
			if (StringUtils.isBlank(ebBizruleset.getUsescopeString())) {
				continue;
			}

			List<FormulaCondition> formulaConditionList = JsonUtils.readValue(ebBizruleset.getUsescopeString(), new TypeReference<List<FormulaCondition>>() {
			});

			for (FormulaCondition formulaCondition : formulaConditionList) {
				Dimension dimension = modelCache.getDimension(formulaCondition.getDimensionNumber());

				if (dimension == null) {
					// An error record is created only on the first problem for that rule id. The
					// range id and rule number are rewritten with the same values on each later
					// problem.
					RuleErrorPojo ruleErrorPojo=ruleErrorPojoMap.computeIfAbsent(ruleIdString,k->new RuleErrorPojo());
					ruleErrorPojo.setBizctrlrangeIdLong(ebBizruleset.getBizctrlrangeidLong());
					ruleErrorPojo.setRuleNumberString(ebBizruleset.getNumberString());

					List<DimensionPojo> dimensionPojoList = ruleErrorPojo.getDimensionPojoList();
					if (dimensionPojoList == null) {
						dimensionPojoList = new LinkedList<>();
						ruleErrorPojo.setDimensionPojoList(dimensionPojoList);
					}

					DimensionPojo dimensionPojo = new DimensionPojo();
					dimensionPojo.setDimensionIdLong(formulaCondition.getDimension());
					dimensionPojo.setDimensionNumberString(formulaCondition.getDimensionNumber());

					dimensionPojoList.add(dimensionPojo);
					continue;
				}

				List<MemberCondition> memberConditionList = formulaCondition.getMemberList();
				if (CollectionUtils.isEmpty(memberConditionList)) {
					continue;
				}

				for (MemberCondition memberCondition : memberConditionList) {
					// Property conditions and template variables are skipped because they do not
					// name a member that can be looked up.
					if (memberCondition.isProp()) {
						continue;
					}
					if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimension.getNumber())) {
						continue;
					}

					Member member = dimension.getMember(memberCondition.getViewIdLong(), memberCondition.getNumber());

					if (member != null) {
						continue;
					}

					RuleErrorPojo ruleErrorPojo=ruleErrorPojoMap.computeIfAbsent(ruleIdString,k->new RuleErrorPojo());
					ruleErrorPojo.setBizctrlrangeIdLong(ebBizruleset.getBizctrlrangeidLong());
					ruleErrorPojo.setRuleNumberString(ebBizruleset.getNumberString());

					List<MemberPojo> memberPojoList = ruleErrorPojo.getMemberPojoList();
					if (memberPojoList == null) {
						memberPojoList = new LinkedList<>();
						ruleErrorPojo.setMemberPojoList(memberPojoList);
					}

					DimensionPojo dimensionPojo = new DimensionPojo();
					dimensionPojo.setDimensionNumberString(formulaCondition.getDimensionNumber());

					MemberPojo memberPojo = new MemberPojo();
					memberPojo.setMemberIdLong(ObjUtils.getLong(memberCondition.getId()));
					memberPojo.setDimensionPojo(dimensionPojo);
					memberPojo.setMemberNumberString(memberCondition.getNumber());

					memberPojoList.add(memberPojo);
				}
			}
		}

		// The formula list must be non-null here. The rule looked up below must be in the map too,
		// or the first missing dimension or member will throw on the null rule.
		for (EbBizruleformulaacc ebBizruleformulaacc : ebBizruleformulaaccList) {

			if (StringUtils.isBlank(ebBizruleformulaacc.getDimenstionjsonfixString())) {
				continue;
			}

			List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(ebBizruleformulaacc.getDimenstionjsonfixString(), FormulaMemberDto.class);

			if (CollectionUtils.isEmpty(formulaMemberDtoList)) {
				continue;
			}

			String ruleIdString = ObjUtils.getString(ebBizruleformulaacc.getRuleidLong());

			EbBizruleset ebBizruleset = ebBizrulesetMap.get(ruleIdString);

			for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {

				// Formula members flagged as variables are skipped, as are those the template
				// check recognises as variables.
				if (Boolean.TRUE.equals(formulaMemberDto.getVariable())) {
					continue;
				}
				if (TemplateVarCommonUtil.checkIsVar(formulaMemberDto.getNumber(), formulaMemberDto.getDimNumber())) {
					continue;
				}

				Dimension dimension = modelCache.getDimension(formulaMemberDto.getDimNumber());

				if (dimension == null) {
					RuleErrorPojo ruleErrorPojo=ruleErrorPojoMap.computeIfAbsent(ruleIdString,k->new RuleErrorPojo());
					ruleErrorPojo.setBizctrlrangeIdLong(ebBizruleset.getBizctrlrangeidLong());
					ruleErrorPojo.setRuleNumberString(ebBizruleset.getNumberString());

					List<DimensionPojo> dimensionPojoList = ruleErrorPojo.getDimensionPojoList();
					if (dimensionPojoList == null) {
						dimensionPojoList = new LinkedList<>();
						ruleErrorPojo.setDimensionPojoList(dimensionPojoList);
					}

					DimensionPojo dimensionPojo = new DimensionPojo();
					dimensionPojo.setDimensionNumberString(formulaMemberDto.getDimNumber());

					dimensionPojoList.add(dimensionPojo);
					continue;
				}

				Member member = dimension.getMember(formulaMemberDto.getViewId(), formulaMemberDto.getNumber());
				if (member != null) {
					continue;
				}

				RuleErrorPojo ruleErrorPojo=ruleErrorPojoMap.computeIfAbsent(ruleIdString,k->new RuleErrorPojo());
				ruleErrorPojo.setBizctrlrangeIdLong(ebBizruleset.getBizctrlrangeidLong());
				ruleErrorPojo.setRuleNumberString(ebBizruleset.getNumberString());

				List<MemberPojo> memberPojoList = ruleErrorPojo.getMemberPojoList();
				if (memberPojoList == null) {
					memberPojoList = new LinkedList<>();
					ruleErrorPojo.setMemberPojoList(memberPojoList);
				}

				DimensionPojo dimensionPojo = new DimensionPojo();
				// The dimension number here comes from the cache, while the scope pass uses the
				// number stored in the condition.
				dimensionPojo.setDimensionNumberString(dimension.getNumber());

				MemberPojo memberPojo = new MemberPojo();
				memberPojo.setMemberIdLong(formulaMemberDto.getId());
				memberPojo.setDimensionPojo(dimensionPojo);
				memberPojo.setMemberNumberString(formulaMemberDto.getNumber());

				memberPojoList.add(memberPojo);
			}

		}

		// Filling in the range names is best-effort. A failure in the query is swallowed, and the
		// errors are returned without names.
		LambdaUtils.run(()->{

			if(MapUtils.isEmpty(ruleErrorPojoMap))
			{
				return;
			}

			Set<Long> bizctrlrangeIdLongSet=ruleErrorPojoMap.values().stream()
					.map(RuleErrorPojo::getBizctrlrangeIdLong)
					.filter(item->item!=null && item>0)
					.collect(Collectors.toSet());
			if(CollectionUtils.isEmpty(bizctrlrangeIdLongSet))
			{
				return;
			}

			// The rows are keyed by fid as a string, which is why the lookup below converts the id
			// to a string.
			Map<String, Map<String,Object>> businessmodelRowMap=DbUtils.getColumnRowMap("t_eb_businessmodel",
					DBRoute.of("epm"),
					StrUtils.format("select fid,fname from t_eb_businessmodel where fid in {}",DbUtils.getInValueString(bizctrlrangeIdLongSet)),null,"fid");

			if(MapUtils.isEmpty(businessmodelRowMap))
			{
				return;
			}
			for(RuleErrorPojo ruleErrorPojo : ruleErrorPojoMap.values())
			{
				Long bizctrlrangeIdLong=ruleErrorPojo.getBizctrlrangeIdLong();
				if(bizctrlrangeIdLong==null)
				{
					continue;
				}

				Map<String,Object> businessmodelMap=businessmodelRowMap.get(ObjUtils.getString(bizctrlrangeIdLong));
				if(MapUtils.isEmpty(businessmodelMap))
				{
					continue;
				}

				ruleErrorPojo.setBizctrlrangeNameString(ObjUtils.getString(businessmodelMap.get("fname")));
			}

		});

		return ruleErrorPojoMap;
	}

	public static List<String> getTipNotificationStringList(Map<String,RuleErrorPojo> ruleErrorPojoMap)
	{
		if(MapUtils.isEmpty(ruleErrorPojoMap))
		{
			return null;
		}

		// The keys are dropped because only the error records are shown. The size is taken first
		// so the comparator can use it as the fallback sort key.
		List<RuleErrorPojo> ruleErrorPojoArrayList=new ArrayList<>(ruleErrorPojoMap.values());

		final int ruleErrorPojoArrayListSizeInt=ruleErrorPojoArrayList.size();

		// Errors are ordered by the numeric tail of the rule number. For "R:007" the part after
		// the last colon is "007", which becomes 7 after the leading zeros are stripped. Blank or
		// non-numeric tails sort as the list size, which places them after every rule whose number
		// is smaller than that.
		ruleErrorPojoArrayList=ruleErrorPojoArrayList.stream().sorted(Comparator.comparing(ruleErrorPojo->{

			String ruleNumberString=ruleErrorPojo.getRuleNumberString();

			if(StringUtils.isBlank(ruleNumberString))
			{
				return ruleErrorPojoArrayListSizeInt;
			}

			String[] itemNumberStringArray=ruleNumberString.split(":");

			if(ArrayUtils.isEmpty(itemNumberStringArray))
			{
				return ruleErrorPojoArrayListSizeInt;
			}

			ruleNumberString=itemNumberStringArray[itemNumberStringArray.length-1];

			// The leading zeros are stripped before parsing. The parse check accepts a leading 0
			// as an octal or hex prefix, so "010" would otherwise parse as 8.
			ruleNumberString=ruleNumberString.replaceAll("^(0+)", "");

			if(!NumberUtils.isCreatable(ruleNumberString))
			{
				return ruleErrorPojoArrayListSizeInt;
			}

			// A numeric tail too large for an int still passes the parse check but fails here, so
			// the sort throws for such rule numbers.
			int itemInt=NumberUtils.createInteger(ruleNumberString);

			return itemInt;
		})).collect(Collectors.toList());

		List<String> tipNotificationStringList=new ArrayList<>(16);

		// The four header lines always come first, and each rule's numbered entries follow in
		// sorted order, counting from 1.
		tipNotificationStringList.add(ResManager.loadKDString("下列业务规则有问题，数据修复方案","RuleManageQueryOp_1","epm-eb-formplugin"));
		tipNotificationStringList.add(ResManager.loadKDString("如果不需要对应的规则,在规则列表中删除对应的规则即可。","RuleManageQueryOp_3","epm-eb-formplugin"));
		tipNotificationStringList.add(ResManager.loadKDString("如需对应规则，请先创建以下维度或维度成员。","RuleManageQueryOp_2","epm-eb-formplugin"));
		tipNotificationStringList.add(ResManager.loadKDString("注意：下列业务规则允许以只读方式打开，以便截图保存。","RuleManageQueryOp_8","epm-eb-formplugin"));

		for(int i=0;i<ruleErrorPojoArrayListSizeInt;i++)
		{
			RuleErrorPojo ruleErrorPojo=ruleErrorPojoArrayList.get(i);

			List<DimensionPojo> dimensionPojoList=ruleErrorPojo.getDimensionPojoList();

			tipNotificationStringList.add(ResManager.loadResFormat("%1.业务规则:%2","RuleManageQueryOp_4","epm-eb-formplugin",i+1,ruleErrorPojo.getRuleNumberString()));

			if(StringUtils.isNotBlank(ruleErrorPojo.getBizctrlrangeNameString()))
			{
				tipNotificationStringList.add(ruleErrorPojo.getBizctrlrangeNameString());
			}

			if(CollectionUtils.isNotEmpty(dimensionPojoList))
			{
				// Dimension numbers are collected into a set, so repeats are listed once and the
				// order is not kept.
				String dimensionString=String.join(",",dimensionPojoList.stream().map(DimensionPojo::getDimensionNumberString).collect(Collectors.toSet()));
				tipNotificationStringList.add(ResManager.loadResFormat("维度不存在：%1。","RuleManageQueryOp_6","epm-eb-formplugin",dimensionString));
			}

			// 只有维度异常的规则没有成员列表。
			List<MemberPojo> memberPojoList=ruleErrorPojo.getMemberPojoList();
			// Member entries marked as variables or properties, or with a blank number, are left
			// out of the message.
			List<MemberPojo> withoutVariableMemberPojoList=memberPojoList==null ? new ArrayList<>() : memberPojoList.stream()
					.filter(item->!Boolean.TRUE.equals(item.getVariableBoolean()) && !Boolean.TRUE.equals(item.getPropBoolean()) && StringUtils.isNotBlank(item.getMemberNumberString()))
					.collect(Collectors.toList());

			if(!CollectionUtils.isEmpty(withoutVariableMemberPojoList))
			{
				String memberString=String.join(",",withoutVariableMemberPojoList.stream().map(item->item.getDimensionPojo().getDimensionNumberString()+"->"+item.getMemberNumberString()).collect(Collectors.toSet()));
				tipNotificationStringList.add(ResManager.loadResFormat("维度成员不存在：%1。","RuleManageQueryOp_7","epm-eb-formplugin",memberString));
			}
		}

		return tipNotificationStringList;
	}

	// 检测是否有维度或者维度成员异常的业务规则，如有，打开提示对话框。
	public static boolean checkExistErrorBoolean(Long modelIdLong,IFormView formView)
	{
		// Rules whose type is '1' are excluded, and the formula query below applies the same
		// filter through a subquery, so both lists cover the same set of rules.
		Map<String,EbBizruleset> ebBizrulesetMap=OrmBuilder.clazz(EbBizruleset.class)
				.field("fid","fperiodoffset","fusescope","fnumber","fbizctrlrangeid","fmodel")
				.whereAppend("fmodel","= ?","and","fruletype<> '1'")
				.paramNumber(modelIdLong)
				.toStringRowMap("fid");

		List<EbBizruleformulaacc> ebBizruleformulaaccList = OrmBuilder.clazz(EbBizruleformulaacc.class)
				.field("fruleid","fmemberkey","fdimenstionjsonfix")
				.whereAppend("fruleid","in","(","select","fid","from","t_eb_bizruleset","where","fmodel","= ?","and","fruletype","<> '1')")
				.paramNumber(modelIdLong)
				.toRowList();

		Map<String, RuleErrorPojo> ruleErrorPojoMap=RuleUtils.getRuleErrorPojoMap(ebBizrulesetMap,ebBizruleformulaaccList);
		List<String> tipNotificationStringList=RuleUtils.getTipNotificationStringList(ruleErrorPojoMap);

		// The dialog opens only when there is a view. Without one, errors are still computed but
		// false is returned, so callers cannot tell that case apart from having no errors.
		if(!CollectionUtils.isEmpty(tipNotificationStringList) && formView!=null)
		{
			DynamicAlertPojo dynamicAlertPojo=new DynamicAlertPojo();
			dynamicAlertPojo.setTitleString(ResManager.loadKDString("维度及维度成员检测结果","RuleManageQueryOp_9","epm-eb-formplugin"));
			dynamicAlertPojo.setMessageString(String.join("\n",tipNotificationStringList));
			dynamicAlertPojo.setOperationTypeString("know");
			DynamicAlertUtils.openDynamicAlert(formView,dynamicAlertPojo);

			return true;
		}

		return false;
	}

}
