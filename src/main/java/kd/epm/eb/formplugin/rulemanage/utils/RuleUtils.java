package kd.epm.eb.formplugin.rulemanage.utils;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.graph.EndpointPair;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.extension.ConcurrentHashSet;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.business.quote.QuoteSave;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.orm.EbBizruleformulaacc;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.orm.EbExecutecase;
import kd.epm.eb.common.orm.EbExecutecaseRule;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.orm.EbPeriodvariableGroupTypeEnum;
import kd.epm.eb.common.orm.EbRulefunction;
import kd.epm.eb.common.pojo.CustomAttributeRelationTypeEnum;
import kd.epm.eb.common.pojo.CustomPropertyPojo;
import kd.epm.eb.common.pojo.DbBatchPojo;
import kd.epm.eb.common.pojo.DimensionPojo;
import kd.epm.eb.common.pojo.DynamicAlertException;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.MutexPojo;
import kd.epm.eb.common.pojo.RuleReleaseChangePojo;
import kd.epm.eb.common.rule.edit.CheckRangeItemPojo;
import kd.epm.eb.common.rule.edit.ExecuterangePojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.FuzzyMatchingMemberPojo;
import kd.epm.eb.common.rule.edit.FuzzyMatchingPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojoTypeEnum;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleEnlargePojo;
import kd.epm.eb.common.rule.edit.RuleErrorPojo;
import kd.epm.eb.common.rule.edit.RuleGatherPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.edit.SelectionPojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphNodePojoTree;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.AssertUtils;
import kd.epm.eb.common.utils.base.CodeRuleServiceUtils;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.EnumUtils;
import kd.epm.eb.common.utils.base.FrontUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;
import kd.epm.eb.formplugin.rulemanage.RelationGraphUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.formplugin.rulemanage.RuleSaveUtils;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicEntryEntityUtils;
import kd.epm.eb.formplugin.rulemanage.pojo.RuleErrorDataPojo;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.service.LeafFeature;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;


/**
 * Utility that repairs stored business-rule data for one model, writing the repairs back to
 * t_eb_bizruleset and t_eb_bizruleformulaacc.
 * 业务规则工具类
 * 业务规则提供一个简单的接口，方便其它地方使用业务规则
 * Converts edited rule rows into "eb_bizruleset" data objects for saving. Read-only rows are
 * skipped and not returned. Enabled rows also register their usage scope in the audit pojo's
 * condition map. Function items from every processed row are collected into the audit pojo's
 * function list.
 * Builds the "eb_bizrulesetacc" rows that record which members each editable rule formula touches.
 * 规则相关工具方法
 *
 */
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

    /**
     * Recomputes missing dataset links, leaf-level execute range, use scope and right-side formula
     * members for every enabled rule of the model, then saves all repairs in one transaction. Any
     * exception marks the transaction for rollback and is rethrown, so no partial repair is
     * committed.
     */
    public static void fixErrorData(Long modelIdLong) {
		// The model cache is dropped and rebuilt first, so the dimension and member lookups below
		// read current metadata rather than a stale cache.
		ModelCacheContext.removeModel(modelIdLong);
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

		DatasetServiceHelper.getInstance();
		try (TXHandle tx = TX.required()) {
			try{
				//修改数据集
				LambdaUtils.run(() -> {
					List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
							.field("fid", "fbizmodels")
							.whereEqual("fmodel", modelIdLong)
							.toRowList();
					// An empty result means no rule set exists for the model, so there is nothing
					// to relink.
					if(CollectionUtils.isEmpty(ebBizrulesetList)) {
						return;
					}
					// Only rule sets whose fbizmodels is empty or a single space get a dataset id;
					// rule sets that already hold a value are left alone.
					ArrayList<String> stringArrayList = Lists.newArrayList("", " ");
					ebBizrulesetList = ebBizrulesetList.stream().filter(item -> stringArrayList.contains(item.getBizmodelsString())).collect(Collectors.toList());
					if(CollectionUtils.isEmpty(ebBizrulesetList)) {
						return;
					}
					List<Long> ruleIdLongList = ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toList());
					DbBatchPojo dbBatchPojo = new DbBatchPojo();
					dbBatchPojo.setDbRoute(DBRoute.of("epm"));
					// 要更新几个字段就写几个'?'，最后一个是id
					dbBatchPojo.setSqlString("update t_eb_bizruleset set fbizmodels=? where fid=?");
					dbBatchPojo.setParamArrayList(new ArrayList<>(16));
					for (Long ruleIdLong : ruleIdLongList) {
						// A failure on one rule is logged and skipped, so the other rules can
						// still get their dataset id.
						try {
							// 获取规则信息
							List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(Lists.newArrayList(ruleIdLong));
							if(CollectionUtils.isEmpty(ruleManageRowPojoList)) {
								continue;
							}
							// The first row of the rule's query result decides the dataset id,
							// which is stored as a string.
							dbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(ObjUtils.getString(getDatesetIdLong(modelIdLong, ruleManageRowPojoList.get(0))), ruleIdLong));
						} catch (Throwable throwable) {
							log.error(throwable);
						}
					}
					// An empty batch is not executed.
					if(CollectionUtils.isEmpty(dbBatchPojo.getParamArrayList())) {
						return;
					}
					// 执行sql
					DbUtils.executeBatch(dbBatchPojo);
				});

				RuleService ruleService = RuleService.getInstance();
				// 删除公式缓存
				ruleService.deleteRuleFromCacheByModel(modelIdLong);

				// 错误的数据集合
				List<RuleErrorDataPojo> ruleErrorDataPojoList = new ArrayList<>(16);

				// Only rules with status "1" and a ruletype other than "1" are repaired.
				QFilter qFilter = new QFilter("model", "=", modelIdLong)
						.and(new QFilter("status", "=", "1"))
						.and(new QFilter("ruletype", "!=", "1"));
				// 获取所有规则
				List<RuleDto> ruleDtoList = ruleService.listRule(qFilter, true, null);
				for (RuleDto ruleDto : ruleDtoList) {
					// 判断左边度量成员和粒度
					Map<String, Set<String>> leftMemberNumberStringMap = ruleDto.getLeftMembers();
					// This expects the left side to always list a Metric member. A missing Metric
					// entry throws here and rolls back the whole repair.
					Member leftMetricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(),null,leftMemberNumberStringMap.get(SysDimensionEnum.Metric.getNumber()).iterator().next());
					// A metric member that has aggregation must run on leaf level only, so any
					// other leaf feature is marked to be reset to LEAF.
					if(null != leftMetricMember && leftMetricMember.hasAgg() && (LeafFeature.LEAF != ruleDto.getNewLeafFeature())) {
						RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
						ruleErrorDataPojoList.add(ruleErrorDataPojo);
						ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
						ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
						ruleErrorDataPojo.setLeafFeature(LeafFeature.LEAF);
					}

					Set<String> leftAccountMemberNumberStringSet = leftMemberNumberStringMap.get(SysDimensionEnum.Account.getNumber());
					// Without a left account member the target dataset cannot be found, so the
					// dimension checks for this rule are skipped.
					if(CollectionUtils.isEmpty(leftAccountMemberNumberStringSet)) {
						continue;
					}

					Member leftAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, leftAccountMemberNumberStringSet.iterator().next());
					if(null == leftAccountMember) {
						continue;
					}

					List<Dimension> leftDimensionList = modelCacheHelper.getDimensionList(leftAccountMember.getDatasetId());
					Set<String> leftDimensionNumberStringSet = leftDimensionList.stream().map(Dimension::getNumber).collect(Collectors.toSet());

					Map<String, Map<String, Set<String>>> rightMemberNumberStringMap = ruleDto.getRightMembers();
					// Each right-side entry is compared against the left dataset. Entries without
					// a resolvable account member are skipped.
					for(Map.Entry<String, Map<String, Set<String>>> rightEntry: rightMemberNumberStringMap.entrySet()) {

						Set<String> accountMemberNumberStringSet = rightEntry.getValue().get(SysDimensionEnum.Account.getNumber());
						if(CollectionUtils.isEmpty(accountMemberNumberStringSet)) {
							continue;
						}

						String accountMemberNumberString = accountMemberNumberStringSet.iterator().next();
						Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemberNumberString);
						if(null == accountMember) {
							continue;
						}
						Long datasetId = accountMember.getDatasetId();
						// View ids are looked up from the right entry's dataset, and they are also
						// used for the left-only dimensions below.
						Map<String, Long> viewsByDataSet = modelCacheHelper.getViewsByDataSet(datasetId);

						List<Dimension> rightDimensionList = modelCacheHelper.getDimensionList(datasetId);
						Set<String> rightDimensionNumberStringSet = rightDimensionList.stream().map(Dimension::getNumber).collect(Collectors.toSet());

						Collection<String> intersectionDimensionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet, rightDimensionNumberStringSet);
						// These are the dimensions the left dataset has but this right dataset
						// lacks.
						Collection<String> leftMoreDimensionNumberStringSet = CollectionUtils.subtract(leftDimensionNumberStringSet, intersectionDimensionNumberStringSet);

						//判断是否需要追加使用范围的维度数据
						if(CollectionUtils.isNotEmpty(leftMoreDimensionNumberStringSet)) {
							List<FormulaCondition> leftFormulaConditionList = new ArrayList<>(16);
							for (String leftMoreDimensionNumberString : leftMoreDimensionNumberStringSet) {
								if(CollectionUtils.isNotEmpty(leftMemberNumberStringMap.get(leftMoreDimensionNumberString))) {
									continue;
								}
								Dimension dimension = modelCacheHelper.getDimension(leftMoreDimensionNumberString);
								if(null == dimension) {
									continue;
								}
								Long viewId = viewsByDataSet.get(dimension.getNumber());
								Member member = dimension.getMember(viewId, dimension.getShortNumber() + "None");
								if(null == member) {
									continue;
								}

								FormulaCondition formulaCondition = new FormulaCondition();
								leftFormulaConditionList.add(formulaCondition);
								formulaCondition.setDimension(dimension.getId());
								formulaCondition.setDimensionNumber(dimension.getNumber());
								formulaCondition.setDimShortNumber(dimension.getShortNumber());
								List<MemberCondition> memberConditionList = new ArrayList<>(1);
								formulaCondition.setMemberList(memberConditionList);
								MemberCondition memberCondition = new MemberCondition();
								memberConditionList.add(memberCondition);
								memberCondition.setId(member.getId());
								memberCondition.setNumber(member.getNumber());
								memberCondition.setName(member.getName());
								memberCondition.setLongnumber(member.getLongNumber());
								// The range is ONLY, so just the None member itself is taken,
								// without its descendants.
								memberCondition.setRange(RangeEnum.ONLY.getIndex() + "");
							}
							if(CollectionUtils.isEmpty(leftFormulaConditionList)) {
								// If no condition was built, the rest of this right entry is
								// skipped, including its right-side checks.
								continue;
							}

							// The appended conditions are added after the rule's existing use
							// scope, so the stored use scope keeps its original conditions.
							List<FormulaCondition> formulaConditionList = JsonUtils.readValue(ruleDto.getUseScope(), new TypeReference<List<FormulaCondition>>() {});
							RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
							ruleErrorDataPojoList.add(ruleErrorDataPojo);
							ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
							ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
							formulaConditionList.addAll(leftFormulaConditionList);
							ruleErrorDataPojo.setFormulaConditionList(formulaConditionList);
						}


						// The right item is matched to this entry by its member key. Entries
						// without a matching item are not repaired.
						RuleRightItemDto rightRuleRightItemDto = LambdaUtils.getTarget(ruleDto.getRuleRightItemDto(), item -> item.getMemberKey().equals(rightEntry.getKey()));
						if(null == rightRuleRightItemDto) {
							continue;
						}

						// This is a copy of the right formula members with the BudgetPeriod member
						// removed.
						List<FormulaMemberDto> withoutBudgetPeriodFormulaMemberDtoList = rightRuleRightItemDto.getFormulaMemberList().stream().filter(item -> !SysDimensionEnum.BudgetPeriod.getNumber().equals(item.getDimNumber())).collect(Collectors.toList());

						Integer integer = ruleDto.getOffsetMap().get(rightEntry.getKey());
						Collection<String> rightMoreDimensionNumberStringSet = CollectionUtils.subtract(rightDimensionNumberStringSet, intersectionDimensionNumberStringSet);
						List<FormulaMemberDto> rightMoreFormulaMemberList = new ArrayList<>(16);
						// Right-only dimensions that the entry does not fix get their None member
						// as well, mirroring the left-side handling above.
						if(CollectionUtils.isNotEmpty(rightMoreDimensionNumberStringSet)) {
							for (String rightMoreDimensionNumberString : rightMoreDimensionNumberStringSet) {
								if(CollectionUtils.isNotEmpty(rightEntry.getValue().get(rightMoreDimensionNumberString))) {
									continue;
								}
								Dimension dimension = modelCacheHelper.getDimension(rightMoreDimensionNumberString);
								if(null == dimension) {
									continue;
								}
								Long viewId = viewsByDataSet.get(dimension.getNumber());
								Member member = dimension.getMember(viewId, dimension.getShortNumber() + "None");
								if(null == member) {
									continue;
								}
								rightMoreFormulaMemberList.add(memberToFormulaMemberDto(member, modelCacheHelper));
							}
						}


						// True only when the right side names a BudgetPeriod member and the entry
						// also has an offset. In that case the BudgetPeriod member is dropped from
						// the stored member list.
						boolean budgetPeriodBoolean = rightRuleRightItemDto.getFormulaMemberList().size() > withoutBudgetPeriodFormulaMemberDtoList.size() && null != integer;
						if(budgetPeriodBoolean || CollectionUtils.isNotEmpty(rightMoreFormulaMemberList)) {
							RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
							ruleErrorDataPojoList.add(ruleErrorDataPojo);
							ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
							ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
							Map<String, List<FormulaMemberDto>> formulaMemberListMap = new LinkedHashMap<>(1);
							ruleErrorDataPojo.setFormulaMemberListMap(formulaMemberListMap);
							List<FormulaMemberDto> finalRightMoreFormulaMemberList;
							if(budgetPeriodBoolean) {
								finalRightMoreFormulaMemberList = new ArrayList<>(withoutBudgetPeriodFormulaMemberDtoList);
							}
							else {
								finalRightMoreFormulaMemberList = new ArrayList<>(rightRuleRightItemDto.getFormulaMemberList());
							}
							if(CollectionUtils.isNotEmpty(rightMoreFormulaMemberList)) {
								finalRightMoreFormulaMemberList.addAll(rightMoreFormulaMemberList);
							}
							formulaMemberListMap.put(rightEntry.getKey(), finalRightMoreFormulaMemberList);
						}


					}

				}
				if(CollectionUtils.isEmpty(ruleErrorDataPojoList)) {
					return;
				}

				// Several repair records may exist for one rule, one per check, so they are merged
				// by rule id in first-seen order. For a field set by more than one record, the
				// later non-empty value wins. Formula member maps are merged by member key.
				Map<Long, RuleErrorDataPojo> ruleErrorDataPojoMap = new LinkedHashMap<>(16);
				for(RuleErrorDataPojo ruleErrorDataPojo : ruleErrorDataPojoList) {
					RuleErrorDataPojo itemRuleErrorDataPojo = ruleErrorDataPojoMap.computeIfAbsent(ruleErrorDataPojo.getRuleIdLong(), k -> ruleErrorDataPojo);
					LeafFeature leafFeature = ruleErrorDataPojo.getLeafFeature();
					if(null != leafFeature) {
						itemRuleErrorDataPojo.setLeafFeature(leafFeature);
					}
					if(CollectionUtils.isNotEmpty(ruleErrorDataPojo.getFormulaConditionList())) {
						itemRuleErrorDataPojo.setFormulaConditionList(ruleErrorDataPojo.getFormulaConditionList());
					}
					if(MapUtils.isNotEmpty(ruleErrorDataPojo.getFormulaMemberListMap())) {
						Map<String, List<FormulaMemberDto>> formulaMemberListMap = itemRuleErrorDataPojo.getFormulaMemberListMap();
						if(formulaMemberListMap == null) {
							itemRuleErrorDataPojo.setFormulaMemberListMap(ruleErrorDataPojo.getFormulaMemberListMap());
							// Skipping the putAll here is safe, because this record is the one
							// already stored for the rule.
							continue;
						}
						itemRuleErrorDataPojo.getFormulaMemberListMap().putAll(ruleErrorDataPojo.getFormulaMemberListMap());
					}
				}

				DbBatchPojo executerangeDbBatchPojo = new DbBatchPojo();
				executerangeDbBatchPojo.setDbRoute(DBRoute.of("epm"));
				// 要更新几个字段就写几个'?'，最后一个是id
				executerangeDbBatchPojo.setSqlString("update t_eb_bizruleset set fexecuterange=? where fid=?");
				executerangeDbBatchPojo.setParamArrayList(new ArrayList<>(16));

				DbBatchPojo usescopeDbBatchPojo = new DbBatchPojo();
				usescopeDbBatchPojo.setDbRoute(DBRoute.of("epm"));
				// 要更新几个字段就写几个'?'，最后一个是id
				usescopeDbBatchPojo.setSqlString("update t_eb_bizruleset set fusescope=? where fid=?");
				usescopeDbBatchPojo.setParamArrayList(new ArrayList<>(16));

				DbBatchPojo bizruleformulaaccDbBatchPojo = new DbBatchPojo();
				bizruleformulaaccDbBatchPojo.setDbRoute(DBRoute.of("epm"));
				// Formula member repairs are keyed by both rule id and member key, so each
				// right-side entry updates only its own row.
				bizruleformulaaccDbBatchPojo.setSqlString("update t_eb_bizruleformulaacc set fdimenstionjsonfix=? where fruleid=? and fmemberkey=?");
				bizruleformulaaccDbBatchPojo.setParamArrayList(new ArrayList<>(16));

				// Each merged rule adds a row to a batch only for the fields it actually repairs.
				for(RuleErrorDataPojo ruleErrorDataPojo : ruleErrorDataPojoMap.values()) {
					Long ruleIdLong = ruleErrorDataPojo.getRuleIdLong();

					//叶子级特性相关
					LeafFeature leafFeature = ruleErrorDataPojo.getLeafFeature();
					if(null != leafFeature) {
						executerangeDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(leafFeature.getNumber(), ruleIdLong));
					}

					// 使用范围
					List<FormulaCondition> formulaConditionList = ruleErrorDataPojo.getFormulaConditionList();
					if(CollectionUtils.isNotEmpty(formulaConditionList)) {
						usescopeDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(JsonUtils.getJsonString(formulaConditionList), ruleIdLong));
					}

					// 右边被赋值成员
					Map<String, List<FormulaMemberDto>> formulaMemberListMap = ruleErrorDataPojo.getFormulaMemberListMap();
					if(MapUtils.isNotEmpty(formulaMemberListMap)) {
						for(Map.Entry<String, List<FormulaMemberDto>> formulaMemberListMapEntry : formulaMemberListMap.entrySet()) {
							bizruleformulaaccDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(SerializationUtils.toJsonString(formulaMemberListMapEntry.getValue()), ruleIdLong, formulaMemberListMapEntry.getKey()));
						}
					}

				}


				// 执行sql
				DbUtils.executeBatch(executerangeDbBatchPojo, usescopeDbBatchPojo, bizruleformulaaccDbBatchPojo);
			}
			catch (Exception e){
				log.error(e);
				tx.markRollback();
				throw e;
			}
		}
	}

    /**
     * 对非None成员使用None(成对规则外加成员无None)占位
     *
     * @param modelIdLong 模型id
     */
    public static void addDimensionNone(Long modelIdLong) {
        //  删除模型的缓存
        ModelCacheContext.removeModel(modelIdLong);
        //  从缓存中获取
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        DatasetServiceHelper.getInstance();
        // The model cache was dropped just above and rebuilt by getOrCreate, so the rule lookups
        // below read current dimensions, views and members rather than stale cached ones.
        try (TXHandle tx = TX.required()) {
            // Any failure, including a failed batch update, logs the error, marks the required
            // transaction for rollback and rethrows it wrapped in IllegalArgumentException, so no
            // partial update is committed.
            try {
                //  删除缓存中业务规则集合
                RuleService.getInstance().deleteRuleFromCacheByModel(modelIdLong);
                //  存放规则中哪些维度要增加None
                List<RuleErrorDataPojo> ruleErrorDataPojoList = new ArrayList<>(16);
                //  查询模型下启用的规则(排除ruletype为1的规则)
                QFilter qFilter = new QFilter("model", "=", modelIdLong).and(new QFilter("status", "=", "1"))
                        .and(new QFilter("ruletype", "!=", "1"));
                //  查询这所有的规则
                List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter, true, null);
                //  遍历规则逐条处理
                for (RuleDto ruleDto : ruleDtoList) {
                    //  获取左边的成员
                    Map<String, Set<String>> leftMemberNumberStringMap = ruleDto.getLeftMembers();
                    //  获取左侧科目维度的成员集合
                    Set<String> leftAccountMemberNumberStringSet = leftMemberNumberStringMap.get(SysDimensionEnum.Account.getNumber());
                    //  空跳过
                    if (CollectionUtils.isEmpty(leftAccountMemberNumberStringSet)) continue;
                    //  获取左边第一个成员
                    Member leftAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, leftAccountMemberNumberStringSet.iterator().next());
                    //  空跳过
                    if (leftAccountMember == null) {
                        // A rule whose first left account number no longer resolves to a member is
                        // skipped entirely; with no dataset, the left dimension set cannot be
                        // built.
                        continue;
                    }
                    //  获取左边数据集的维度编码集合
                    List<Dimension> leftDimensionList = modelCacheHelper.getDimensionList(leftAccountMember.getDatasetId());
                    //  编码集合
                    Set<String> leftDimensionNumberStringSet = leftDimensionList.stream().map(item -> item.getNumber()).collect(Collectors.toSet());
                    //  获取所有右边的成员
                    Map<String, Map<String, Set<String>>> rightMemberNumberStringMap = ruleDto.getRightMembers();
                    //  遍历所有右边key
                    for (Map.Entry<String, Map<String, Set<String>>> rightEntry : rightMemberNumberStringMap.entrySet()) {
                        //  所有维度key和维度成员的集合
                        Map<String, Set<String>> memberNumberStringMap = rightEntry.getValue();
                        //  获取科目维度的成员集合
                        Set<String> accountMemberNumberStringSet = memberNumberStringMap.get(SysDimensionEnum.Account.getNumber());
                        //  空跳过
                        if (CollectionUtils.isEmpty(accountMemberNumberStringSet)) continue;
                        //  获取科目第一个成员
                        String accountMemberNumberString = accountMemberNumberStringSet.iterator().next();
                        // 获取科目成员
                        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemberNumberString);
                        //  空跳过
                        if (accountMember == null) {
                            // Only the first account number of each right key is used to find that
                            // key's dataset; keys whose account set is empty or unresolved add no
                            // None members.
                            continue;
                        }
                        //  右边科目所属数据集id
                        Long datasetId = accountMember.getDatasetId();
                        //  本数据集下所有视图
                        Map<String, Long> viewsByDataSet = modelCacheHelper.getViewsByDataSet(datasetId);
                        // 获取右边数据集的维度编码集合
                        List<Dimension> rightDimensionList = modelCacheHelper.getDimensionList(datasetId);
                        //  编码集合
                        Set<String> rightDimensionNumberStringSet = rightDimensionList.stream().map(item -> item.getNumber()).collect(Collectors.toSet());
                        //计算两个集合的交集(都有的维度编码)
                        Collection<String> intersectionDimensionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet, rightDimensionNumberStringSet);
                        //  左集合比交集多出的维度编码
                        Collection<String> leftMoreDimensionNumberStringSet = CollectionUtils.subtract(leftDimensionNumberStringSet, intersectionDimensionNumberStringSet);
                        //  左集合中有的右集合中没有的时候
                        if (CollectionUtils.isNotEmpty(leftMoreDimensionNumberStringSet)) {
                            //  左集合用法范围内多出来的维度对应的范围集合
                            List<FormulaCondition> leftFormulaConditionList = new ArrayList<>(16);
                            // 遍历左集合多的维度
                            for (String leftMoreDimensionNumberString : leftMoreDimensionNumberStringSet) {
                                //  如果当前维度在维度成员编码集合中存在的话说明业务规则该维度已经填值,不需要设置None
                                if (CollectionUtils.isNotEmpty(leftMemberNumberStringMap.get(leftMoreDimensionNumberString))) continue;
                                // 获取维度
                                Dimension dimension = modelCacheHelper.getDimension(leftMoreDimensionNumberString);
                                //  空跳过
                                if (dimension == null) continue;
                                //  维度可见视图
                                Long viewId = viewsByDataSet.get(dimension.getNumber());
                                //  维度默认的None成员
                                Member member = dimension.getMember(viewId, dimension.getShortNumber() + "None");
                                //  None为null跳过
                                if (member == null) continue;
                                //  需要增加的None成员
                                FormulaCondition formulaCondition = new FormulaCondition();
                                // The left scope condition pins the dimension to its own None
                                // member only (RangeEnum.ONLY), so the rule's use scope covers
                                // exactly that one member on dimensions the left dataset has but
                                // the right dataset lacks.
                                leftFormulaConditionList.add(formulaCondition);
                                formulaCondition.setDimension(dimension.getId());
                                formulaCondition.setDimensionNumber(dimension.getNumber());
                                formulaCondition.setDimShortNumber(dimension.getShortNumber());
                                List<MemberCondition> memberConditionList = new ArrayList<>(1);
                                formulaCondition.setMemberList(memberConditionList);
                                MemberCondition memberCondition = new MemberCondition();
                                memberConditionList.add(memberCondition);
                                memberCondition.setId(member.getId());
                                memberCondition.setNumber(member.getNumber());
                                memberCondition.setName(member.getName());
                                memberCondition.setLongnumber(member.getLongNumber());
                                memberCondition.setRange(RangeEnum.ONLY.getIndex() + "");
                            }
                            //  空跳过
                            if (CollectionUtils.isEmpty(leftFormulaConditionList)) continue;

                            //  业务规则用法范围集合
                            List<FormulaCondition> formulaConditionList = JsonUtils.readValue(ruleDto.getUseScope(), new TypeReference<List<FormulaCondition>>() {
                            });
                            //  每条规则设置一行
                            {
                                //  需要修改的规则数据
                                RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                                // One entry is added per right key that produces left-side
                                // conditions, so the same rule can appear several times; the merge
                                // loop further down keeps one entry per rule id.
                                ruleErrorDataPojoList.add(ruleErrorDataPojo);
                                //  设置规则id和编码
                                ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                                ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                                //  设置需要用法范围的维度
                                formulaConditionList.addAll(leftFormulaConditionList);
                                //  设置修改后的新的用法范围集合
                                ruleErrorDataPojo.setFormulaConditionList(formulaConditionList);
                            }
                        }
                        //  得到对应的右边维度
                        RuleRightItemDto rightRuleRightItemDto = LambdaUtils.getTarget(ruleDto.getRuleRightItemDto(), item -> item.getMemberKey().equals(rightEntry.getKey()));
                        //  为null说明异常直接跳过
                        if (rightRuleRightItemDto == null) continue;
                        //  右边有而左边没有的维度集合(扩展维度)
                        Collection<String> rightMoreDimensionNumberStringSet = CollectionUtils.subtract(rightDimensionNumberStringSet, intersectionDimensionNumberStringSet);
                        //  需要在右边增加的维度None
                        List<FormulaMemberDto> rightMoreFormulaMemberList = new ArrayList<>(16);
                        //  右边的这些扩展维度如果当前key没有使用的情况下需要设置为None
                        if (CollectionUtils.isNotEmpty(rightMoreDimensionNumberStringSet)) {
                            //  遍历维度
                            for (String rightMoreDimensionNumberString : rightMoreDimensionNumberStringSet) {
                                //  当前维度有成员的情况下跳过
                                if (CollectionUtils.isNotEmpty(rightEntry.getValue().get(rightMoreDimensionNumberString))) continue;
                                // 获取维度
                                Dimension dimension = modelCacheHelper.getDimension(rightMoreDimensionNumberString);
                                //  空跳过
                                if (dimension == null) continue;
                                //  维度可见视图
                                Long viewId = viewsByDataSet.get(dimension.getNumber());
                                //  维度默认的None成员
                                Member member = dimension.getMember(viewId, dimension.getShortNumber() + "None");
                                //  None为null跳过
                                if (member == null) continue;
                                //  需要增加的None成员
                                rightMoreFormulaMemberList.add(memberToFormulaMemberDto(member, modelCacheHelper));
                            }
                        }
                        //  右边没有None维度跳过
                        if (CollectionUtils.isEmpty(rightMoreFormulaMemberList)) continue;
                        //  需要修改的规则数据
                        RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                        // This entry carries only right-side members; its use scope stays unset so
                        // the merge does not overwrite a scope already recorded for this rule.
                        ruleErrorDataPojoList.add(ruleErrorDataPojo);
                        //  设置规则id和编码
                        ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                        ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                        //  右边业务规则,Key + 维度成员集合
                        Map<String, List<FormulaMemberDto>> formulaMemberListMap = new LinkedHashMap<>(1);
                        ruleErrorDataPojo.setFormulaMemberListMap(formulaMemberListMap);
                        //  需要修改的业务规则维度成员集合
                        List<FormulaMemberDto> finalRightMoreFormulaMemberList = new ArrayList<>(rightRuleRightItemDto.getFormulaMemberList());
                        //  添加上None成员
                        if (CollectionUtils.isNotEmpty(rightMoreFormulaMemberList)) finalRightMoreFormulaMemberList.addAll(rightMoreFormulaMemberList);
                        //  设置到业务规则中
                        formulaMemberListMap.put(rightEntry.getKey(), finalRightMoreFormulaMemberList);
                    }
                }
                //  规则没有需要修改的数据,直接跳过
                if (CollectionUtils.isEmpty(ruleErrorDataPojoList)) {
                    // Returning here still leaves the transaction handle to close normally;
                    // nothing has been written yet.
                    return;
                }
                //  规则对应的修改数据集合
                Map<Long, RuleErrorDataPojo> ruleErrorDataPojoMap = new LinkedHashMap<>(16);
                //  按规则合并修改数据
                for (RuleErrorDataPojo ruleErrorDataPojo : ruleErrorDataPojoList) {
                    //  获取不到放入map中
                    RuleErrorDataPojo itemRuleErrorDataPojo = ruleErrorDataPojoMap.computeIfAbsent(ruleErrorDataPojo.getRuleIdLong(), k -> ruleErrorDataPojo);
                    //  叶子特性
                    LeafFeature leafFeature = ruleErrorDataPojo.getLeafFeature();
                    //  不为空时设置
                    if (leafFeature != null) itemRuleErrorDataPojo.setLeafFeature(leafFeature);
                    //  不为空说明有设置用法范围,那么用这个去更新
                    if (CollectionUtils.isNotEmpty(ruleErrorDataPojo.getFormulaConditionList())) {
                        // When several right keys each extend the use scope, the later list
                        // replaces the earlier one instead of being combined. Each list was parsed
                        // afresh from the rule's original scope, so only the last key's additions
                        // survive.
                        itemRuleErrorDataPojo.setFormulaConditionList(ruleErrorDataPojo.getFormulaConditionList());
                    }
                    //  不为空说明有右边维度成员设置None
                    if (MapUtils.isNotEmpty(ruleErrorDataPojo.getFormulaMemberListMap())) {
                        // Right-side maps from several entries are merged per member key; a
                        // repeated key keeps the later list.
                        Map<String, List<FormulaMemberDto>> formulaMemberListMap = itemRuleErrorDataPojo.getFormulaMemberListMap();
                        if (formulaMemberListMap == null) {
                            itemRuleErrorDataPojo.setFormulaMemberListMap(ruleErrorDataPojo.getFormulaMemberListMap());
                        } else itemRuleErrorDataPojo.getFormulaMemberListMap().putAll(ruleErrorDataPojo.getFormulaMemberListMap());
                    }
                }
                //  ruleMap转化为需要修改的规则
                //  修改用法范围
                DbBatchPojo usescopeDbBatchPojo = new DbBatchPojo();
                // Both batches target the "epm" route and run in one DbUtils.executeBatch call
                // inside the surrounding transaction.
                usescopeDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                usescopeDbBatchPojo.setSqlString("update t_eb_bizruleset set fusescope=? where fid=?");
                usescopeDbBatchPojo.setParamArrayList(new ArrayList<>(16));
                //  右边业务规则需要修改的维度成员集合
                DbBatchPojo bizruleformulaaccDbBatchPojo = new DbBatchPojo();
                bizruleformulaaccDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                bizruleformulaaccDbBatchPojo.setSqlString("update t_eb_bizruleformulaacc set fdimenstionjsonfix=? where fruleid=? and fmemberkey=?");
                bizruleformulaaccDbBatchPojo.setParamArrayList(new ArrayList<>(16));
                //  需要修改的数据集合
                for (RuleErrorDataPojo ruleErrorDataPojo : ruleErrorDataPojoMap.values()) {
                    // Use scope is written as a JSON list of FormulaCondition keyed by rule id;
                    // right members go per (rule id, member key) row of t_eb_bizruleformulaacc.
                    Long ruleIdLong = ruleErrorDataPojo.getRuleIdLong();
                    //  设置用法范围的维度
                    List<FormulaCondition> formulaConditionList = ruleErrorDataPojo.getFormulaConditionList();
                    if (CollectionUtils.isNotEmpty(formulaConditionList)) {
                        usescopeDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(JsonUtils.getJsonString(formulaConditionList), ruleIdLong));
                    }
                    Map<String, List<FormulaMemberDto>> formulaMemberListMap = ruleErrorDataPojo.getFormulaMemberListMap();
                    if (MapUtils.isNotEmpty(formulaMemberListMap)) {
                        for (Map.Entry<String, List<FormulaMemberDto>> formulaMemberListMapEntry : formulaMemberListMap.entrySet()) {
                            bizruleformulaaccDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(SerializationUtils.toJsonString(formulaMemberListMapEntry.getValue()), ruleIdLong,
                                    formulaMemberListMapEntry.getKey()));
                        }
                    }
                }
                //  批量执行
                DbUtils.executeBatch(usescopeDbBatchPojo, bizruleformulaaccDbBatchPojo);
            } catch (Exception e) {
                log.error(e);
                tx.markRollback();
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * 校验规则是否放大
     */
    public static void checkRuleEnlarge(IFormView formView, Long modelId) {
        // Same filter as addDimensionNone: enabled rules whose ruletype is not 1.
        QFilter qFilter = new QFilter("model", "=", modelId).and(new QFilter("status", "=", "1"))
                .and(new QFilter("ruletype", "!=", "1"));
        List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter, false, null);
        if (CollectionUtils.isEmpty(ruleDtoList)) return;

        //获取模型缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        //存放数据集下的放大错误信息.key:DatasetId, value:错误信息
        Map<Long, List<String>> datasetPartErrorMsgMap = new HashMap<>();
        //循环获取到规则
        for (RuleDto ruleDto : ruleDtoList) {
            //业务规则公式解析成表达式
            IExpress expr = null;
            // A formula that fails to parse stops the whole check with an error notification;
            // later rules are not examined and no result dialog is shown.
            try {
                String formulaString = ruleDto.getFormulaString();
                Parse2RPN parse2RPN = new Parse2RPN(formulaString);
                parse2RPN.parse();
                expr = parse2RPN.getExpr();
            } catch (Exception e) {
                formView.showErrorNotification("parse rule [" + ruleDto.getNumber() + "] error,please check the rule.");
                return;
            }
            //左侧维度及成员编码
            Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
            //from left account member to query its dataset.
            Set<String> leftAccountMembers = leftMembers.get(SysDimensionEnum.Account.getNumber());
            // Throws if a rule has no left account members or the first one is not in the cache;
            // there is no empty or null check here, unlike addDimensionNone.
            String next = leftAccountMembers.iterator().next();
            Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, next);
            //获取数据集下的维度信息
            Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(accountMember.getDatasetId());
            //数据集下的视图
            Map<String, Long> viewMap = modelCache.getViewsByDataSet(accountMember.getDatasetId());

            // The dimension numbers of the left account's dataset are the reference set the
            // evaluator compares the right side against.
            Set<String> dimNumbers = dimensionMap.keySet();
            //使用应用验证规则是否放大的类
            RuleEnlargeEvaluator evaluator = new RuleEnlargeEvaluator(ruleDto, dimNumbers, modelCache);
            Set<String> notDims = null;
            // The cast assumes the parsed formula is a binary assignment (left = right); any other
            // shape, or an evaluator error, ends the check with a KDBizException.
            try {
                //校验公式右侧,得到放大的维度
                notDims = ((BinaryExpr) expr).getRight().checkRuleEnlarge(evaluator);
            } catch (Exception e) {
                log.error("checkRuleEnlargeError:", e);
                throw new KDBizException(ResManager.loadKDString("校验规则放大倍数出错，请联系管理员。", "RuleUtils_3", "epm-eb-formplugin"));
            }

            if (CollectionUtils.isNotEmpty(notDims)) {
                //放大倍数:左侧已选成员数,未选时取明细成员数,各维度相乘
                BigInteger sum = BigInteger.ONE;
                for (String notDim : notDims) {
                    Set<String> selectMembers = leftMembers.get(notDim);
                    // A dimension with no left selection counts its whole detail range in the
                    // dataset's view instead.
                    if (selectMembers == null) {
                        int detailRange = getDetailRange(modelCache, viewMap, notDim);
                        sum = sum.multiply(BigInteger.valueOf(detailRange));
                        continue;
                    }
                    sum = sum.multiply(BigInteger.valueOf(selectMembers.size()));
                }

                // getDimension is assumed to resolve every reported dimension number; a null here
                // would throw.
                Set<String> notDimNames = notDims.stream().map(dim ->
                        modelCache.getDimension(dim).getName()
                ).collect(Collectors.toSet());

                // Messages are grouped by the rule's own dataset id, kept in rule order within
                // each group.
                List<String> errorMessageStringList = datasetPartErrorMsgMap.computeIfAbsent(ruleDto.getDataSetId(), v -> new LinkedList<>());
                errorMessageStringList.add(ResManager.loadResFormat("%1规则数据放大，放大维度为%2，放大倍数为%3倍。", "RuleErrorInfo_27", "epm-eb-formplugin",
                        ruleDto.getNumber(), notDimNames, sum));
            }
        }

        // Rules that are not enlarged add nothing, so an empty map means a success message and no
        // alert.
        if (MapUtils.isEmpty(datasetPartErrorMsgMap)) {
            formView.showSuccessNotification(ResManager.loadResFormat("不存在数据放大的规则。", "RuleErrorInfo_28", "epm-eb-formplugin"));
            return;
        }

        DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
        List<String> errorMessageStringList = Lists.newLinkedList();
        for (Map.Entry<Long, List<String>> entry : datasetPartErrorMsgMap.entrySet()) {
            Long datasetId = entry.getKey();
            Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(datasetId);
            errorMessageStringList.add(ResManager.loadResFormat("数据集[%1]的放大规则如下", "RuleErrorInfo_34", "epm-eb-formplugin", dataSet.getName()));
            List<String> errMsg = entry.getValue();
            errorMessageStringList.addAll(errMsg);
            // A blank line separates one dataset's block from the next in the joined alert text.
            errorMessageStringList.add(" ");
        }

        dynamicAlertPojo.setMessageString(String.join("\n", errorMessageStringList));
        //已阅操作
        dynamicAlertPojo.setOperationTypeString("know");
        DynamicAlertUtils.openDynamicAlert(formView, dynamicAlertPojo);
    }

    /**
     * 获取规则放大pojo
     */
    public static List<RuleEnlargePojo> getRuleEnlargePojoList(List<RuleDto> ruleDtoList) {
        // Rules for which getRuleEnlargePojo returns null are dropped, so the result can be
        // shorter than the input.
        return ruleDtoList.stream().map(item -> getRuleEnlargePojo(item)).filter(Objects::nonNull).collect(Collectors.toList());
    }// 日志<Br>
	
	/**
	 * 计算规则的放大倍数。<br>
	 * @param ruleDto
	 * @return 倍数对象pojo
	 */
	public static RuleEnlargePojo getRuleEnlargePojo( RuleDto ruleDto) {

		final IModelCacheHelper modelCache= ModelCacheContext.getOrCreate(ruleDto.getModelId());
		
		final String formulaString = ruleDto.getFormulaString();
		
		final Parse2RPN parse2RPN = new Parse2RPN(formulaString);
		parse2RPN.parse();
		
		final IExpress expr = parse2RPN.getExpr();
		
		final Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
		final Set<String> leftAccountMembers = leftMembers.get( SysDimensionEnum.Account.getNumber() );
		// Without a left-side account member the dataset cannot be found, so no multiple is
		// computed.
		if( CollectionUtils.isEmpty(leftAccountMembers) ){
			return null;
		}
		// Only the first account member is used; it fixes the dataset whose dimensions and views
		// are read below.
		final String next = leftAccountMembers.iterator().next();
		Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, next );
		
		// 当前模型拥有的维度集合
		final Map<String, Dimension> dimensionMap = modelCache.getDimensionMap( accountMember.getDatasetId() );
		final Map<String, Long> viewMap = modelCache.getViewsByDataSet( accountMember.getDatasetId() );
		
		final Set<String> dimNumbers = dimensionMap.keySet();
		
		// 计算维度的范围大小
		final RuleEnlargeEvaluator evaluator = new RuleEnlargeEvaluator( ruleDto, dimNumbers,modelCache );
		final Set<String> notDims;
		try {
			// Assumes the parsed formula is a binary expression whose right side is the source
			// expression; any other shape or any failure in the check is logged with the rule
			// number and rethrown as a business error.
			notDims = ((BinaryExpr) expr).getRight().checkRuleEnlarge( evaluator );
		} catch (Exception e) {
			log.error( "checkRuleEnlargeError:"+ ruleDto.getNumber(), e );
			throw new KDBizException( ResManager.loadKDString("校验规则放大倍数出错，请联系管理员。","RuleUtils_3","epm-eb-formplugin",new Object[0]) );
		}
		// An empty result means the right side covers every dimension, so the rule is not enlarged
		// and no pojo is returned.
		if( CollectionUtils.isEmpty(notDims) ) {
			return null;
		}
		
		// BigInteger keeps the product exact when many dimensions are multiplied, e.g. 500 x 300 x
		// 1000 is already 150,000,000 and more dimensions would overflow a long.
		BigInteger sum= BigInteger.ONE;
		for( String notDim : notDims ) {
			Set<String> selectMembers = leftMembers.get(notDim);
			
			// A dimension missing from the left-side members counts all its leaf members in the
			// dataset view; one that is listed counts only the members chosen there.
			if( selectMembers==null ) {//这里表示不限定,需要获取当前维度的全部成员
				int detailRange = getDetailRange(modelCache, viewMap, notDim);
				sum = sum.multiply( BigInteger.valueOf(detailRange) );
			}else {
				sum = sum.multiply( BigInteger.valueOf(selectMembers.size()) );
			}
		}

		// The pojo carries dimension names, not numbers, even though its setter names numbers.
		final Set<String> notDimNames = notDims.stream().map(dim -> {
			return modelCache.getDimension(dim).getName();
		}).collect(Collectors.toSet());

		final RuleEnlargePojo ruleEnlargePojo = new RuleEnlargePojo();
		ruleEnlargePojo.setRuleIdLong( ruleDto.getId() );
		ruleEnlargePojo.setRuleNumberString( ruleDto.getNumber());
		ruleEnlargePojo.setMagnificationTimesBigInteger( sum );
		ruleEnlargePojo.setDimensionNumberStringSet( notDimNames );
		
		return ruleEnlargePojo;
	}


	/**
	 * 获取当前维度所有明细成员的个数
	 * @param modelCache 缓存
	 * @param viewMap 维视图字段对应的value
	 * @param dimNumber 需要获取的维度
	 * @return 当前维度所有明细成员个数
	 */
	public static int getDetailRange( IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber ) {
		// Counts distinct leaf numbers in the view mapped for this dimension; a missing view entry
		// passes a null view id through.
		Dimension dimension = modelCache.getDimension( dimNumber );

		Long viewId = viewMap.get( dimension.getNumber() );

		List<Member> allMembers = dimension.getAllMembers( viewId );
		final Set<String> collect = allMembers.stream().filter( Member::isLeaf ).map( BaseCache::getNumber )
				.collect( Collectors.toSet() );
		return collect.size();
	}

	/**
	 * Finds the row whose id string equals the focused id.
	 */
	public static RuleManageRowPojo getFocusRuleManageRowPojo( String focusRuleIdLongString,
			ModelPojo modelPojo ) {
		return LambdaUtils.getTarget( modelPojo.getRuleManageRowPojoList(),
				item -> focusRuleIdLongString.equals( item.getIdString() ) );
	}
	
	/**
	 * Returns null when there is no model or the focus id is blank.
	 */
	public static RuleManageRowPojo getFocusRuleManageRowPojo(ModelPojo modelPojo) {
		if( modelPojo==null ){
			return null;
		}
		final String focusIdString = modelPojo.getFocusIdString();
		if( StringUtils.isBlank(focusIdString) ){
			return null;
		}
		
		return getFocusRuleManageRowPojo(focusIdString, modelPojo);
	}

	/**
	 * 按规则收集其引用的维度成员。
	 * @param modelIdLong
	 * @param ruleIdLongList
	 */
	public static List<RuleRefMember> getRuleRefMember2(Long modelIdLong, List<Long> ruleIdLongList) {
		// Null, not an empty list, is returned for no rule ids or no matching rows.
		if (CollectionUtils.isEmpty(ruleIdLongList)) {
			return null;
		}
		List<RuleManageRowPojo> originRuleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(ruleIdLongList);
		if(CollectionUtils.isEmpty(originRuleManageRowPojoList)){
			return null;
		}
		// Sized by the requested ids, but only rules that still reference at least one plain
		// member get an entry.
		List<RuleRefMember> ruleRefMemberList = new ArrayList<>(ruleIdLongList.size());
		final IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
		for (RuleManageRowPojo ruleManageRowPojo : originRuleManageRowPojoList) {
			List<MemberQuoteDao> memberQuoteDaoList = getMemberQuoteDaoList(Lists.newArrayList(ruleManageRowPojo));
			if (memberQuoteDaoList == null || memberQuoteDaoList.isEmpty()) {
				continue;
			}
			// Only references of the member type are kept; other quote types are dropped.
			memberQuoteDaoList = memberQuoteDaoList.stream()
					.filter(item -> MemberTypeEnum.MEMBER.equals(item.getMemberType())).collect(Collectors.toList());
			if (CollectionUtils.isEmpty(memberQuoteDaoList)) {
				continue;
			}
			RuleRefMember ruleRefMember = new RuleRefMember(ObjUtils.getLong(ruleManageRowPojo.getIdString()));
			ruleRefMemberList.add(ruleRefMember);
			final Map<String, RuleRefMember.RuleViewRefMember> refMemberMap = ruleRefMember.getRefMemberMap();
			for (MemberQuoteDao memberQuoteDao : memberQuoteDaoList) {
				Dimension dimension = modelCacheHelper.getDimension(memberQuoteDao.getDimensionId());
				// References to dimensions or members no longer in the model cache are skipped.
				if (dimension==null) {
					continue;
				}
				// The view is resolved per reference from its own dataset, so one rule can
				// reference members through different views.
				final Map<String, Long> viewsByBusModel = modelCacheHelper.getViewsByBusModel(memberQuoteDao.getDatasetId());
				final Long viewIdLong = viewsByBusModel.get(dimension.getNumber());
				Member member = dimension.getMember(viewIdLong, memberQuoteDao.getResourceId());
				if (member==null) {
					continue;
				}
				// One entry per dimension number; the view id recorded is the one from the first
				// reference to that dimension.
				RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> {
					return new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewIdLong);
				});
				ruleViewRefMember.getMembers().add(member.getNumber());
			}
		}
		return ruleRefMemberList;
	}

    /**
     * Collects, for each given rule, the dimension members it references through its use scope,
     * its formula account fixed dimensions and its function formulas. It returns null when the id
     * list is empty or no rule matches the model. Otherwise there is one entry per rule found,
     * with unresolvable dimensions or members skipped.
     */
    @Deprecated
    public static List<RuleRefMember> getRuleRefMember(Long modelIdLong, List<Long> ruleIdLongList) {
        if (CollectionUtils.isEmpty(ruleIdLongList)) {
            return null;
        }
        Map<Long, EbBizruleset> ebBizrulesetMap = OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fid", "fusescope", "fperiodoffset", "fnumber", "fbizctrlrangeid"})
                .where("{} = {} and {} in {}",
                        new Object[]{"fmodel", modelIdLong, "fid", DbUtils.getInValueString(ruleIdLongList)})
                .toLongRowMap("fid");
        if (MapUtils.isEmpty(ebBizrulesetMap)) {
            return null;
        }

        // Formula accounts are grouped by rule id so each rule below can find its own rows. A rule
        // with no rows gets no entry.
        Map<Long, List<EbBizruleformulaacc>> ebBizruleformulaaccMap = OrmBuilder.clazz(EbBizruleformulaacc.class)
                .field(new String[]{"fruleid", "fmemberkey", "fdimenstionjsonfix"})
                .whereIn("fruleid", ruleIdLongList)
                .toRowList()
                .stream()
                .collect(Collectors.groupingBy(EbBizruleformulaacc::getRuleidLong));

        List<EbRulefunction> ebRulefunctionList = OrmBuilder.clazz(EbRulefunction.class)
                .field(new String[]{"fruleid", "ffunctionkey", "fid", "ffunctionshowstr", "ffunctiontype",
                        "ffunctioninfostr"})
                .whereIn("fruleid", ruleIdLongList)
                .toRowList();

        // Function rows are converted once for all rules, then looked up per rule by rule id.
        Map<Long, List<FormulaPojo>> functionFormulaPojoMap = getFunctionFormulaPojoMap(modelIdLong, ebRulefunctionList);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        // result
        List<RuleRefMember> ruleRefMemberList = Lists.newArrayListWithExpectedSize(ebBizrulesetMap.size());

        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelIdLong);

        for (Map.Entry<Long, EbBizruleset> ebBizrulesetEntry : ebBizrulesetMap.entrySet()) {
            // The entry is added before it is filled, so a rule with no resolvable references
            // still appears with an empty map.
            RuleRefMember ruleRefMember = new RuleRefMember(ebBizrulesetEntry.getKey());
            ruleRefMemberList.add(ruleRefMember);

            Map<String, RuleRefMember.RuleViewRefMember> refMemberMap = ruleRefMember.getRefMemberMap();

            EbBizruleset ebBizruleset = ebBizrulesetEntry.getValue();
            Long bizmodelId = ebBizruleset.getBizctrlrangeidLong();
            Map<String, Long> viewsByBusModel = modelCacheHelper.getViewsByBusModelIncludeBase(bizmodelId);
            
            // 作用域存在的维度和成员
            LambdaUtils.run(() -> {
                String usescopeString = ebBizruleset.getUsescopeString();
                if (StringUtils.isBlank(usescopeString)) {
                    return;
                }

                // The use scope is stored as a JSON list of dimension conditions. A blank or empty
                // list contributes nothing.
                List<FormulaCondition> formulaConditionList = JsonUtils.readValue(usescopeString, new TypeReference<List<FormulaCondition>>() {
                });
                if (CollectionUtils.isEmpty(formulaConditionList)) {
                    return;
                }
                for (FormulaCondition formulaCondition : formulaConditionList) {
                    Dimension dimension = modelCacheHelper.getDimension(formulaCondition.getDimensionNumber());
                    if (dimension == null) {
                        continue;
                    }
                    List<MemberCondition> memberConditionList = formulaCondition.getMemberList();
                    if (CollectionUtils.isEmpty(memberConditionList)) {
                        continue;
                    }

                    for (MemberCondition memberCondition : memberConditionList) {
                        if (memberCondition.isProp()) {
                            // A property condition expands to every member whose property value
                            // matches the condition's long number. An empty expansion contributes
                            // nothing.
                            Set<String> memberNumberStringSet = MemberPropCache.getMembersByPropValues(memberPropCache, dimension.getNumber(), memberCondition.getLongnumber());
                            if (CollectionUtils.isEmpty(memberNumberStringSet)) {
                                continue;
                            }
                            // computeIfAbsent keys only by dimension number, so the view id
                            // recorded is the one from the first condition that creates the entry.
                            // Later conditions on the same dimension add their members but keep
                            // that first view.
                            RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), memberCondition.getViewIdLong()));
                            ruleViewRefMember.getMembers().addAll(memberNumberStringSet);
                        } else {
                            Member member = dimension.getMember(memberCondition.getViewIdLong(), memberCondition.getNumber());
                            if (member == null) {
                                continue;
                            }
                            RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), memberCondition.getViewIdLong()));
                            ruleViewRefMember.getMembers().add(member.getNumber());
                        }
                    }
                }
            });

            // fixed dimension members of the formula accounts
            LambdaUtils.run(() -> {
                List<EbBizruleformulaacc> ebBizruleformulaaccList = ebBizruleformulaaccMap.get(ebBizrulesetEntry.getKey());
                if (CollectionUtils.isEmpty(ebBizruleformulaaccList)) {
                    return;
                }

                for (EbBizruleformulaacc ebBizruleformulaacc : ebBizruleformulaaccList) {
                    String dimenstionjsonfixString = ebBizruleformulaacc.getDimenstionjsonfixString();
                    if (StringUtils.isBlank(dimenstionjsonfixString)) {
                        continue;
                    }

                    // Fixed dimensions are stored as a JSON array of member descriptors on each
                    // formula account row.
                    List<FormulaMemberDto> formulaMemberDtoList = (List<FormulaMemberDto>) JSON.parseArray(dimenstionjsonfixString, FormulaMemberDto.class);
                    if (CollectionUtils.isEmpty(formulaMemberDtoList)) {
                        continue;
                    }

                    for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
                        // Variable members have no fixed member number to resolve, so they are not
                        // recorded as references.
                        if (Boolean.TRUE.equals(formulaMemberDto.getVariable())) {
                            continue;
                        }

                        Dimension dimension = modelCacheHelper.getDimension(formulaMemberDto.getDimNumber());
                        if (dimension == null) {
                            continue;
                        }
                        Member member = dimension.getMember(formulaMemberDto.getViewId(), formulaMemberDto.getNumber());
                        if (member == null) {
                            continue;
                        }
                        RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), formulaMemberDto.getViewId()));
                        ruleViewRefMember.getMembers().add(member.getNumber());
                    }
                }
            });

            // function formulas
            LambdaUtils.run(() -> {
                if (MapUtils.isEmpty(functionFormulaPojoMap)) {
                    return;
                }
                List<FormulaPojo> formulaPojoList = functionFormulaPojoMap.get(ebBizruleset.getIdLong());
                if (CollectionUtils.isEmpty(formulaPojoList)) {
                    return;
                }
                for (FormulaPojo formulaPojo : formulaPojoList) {
                    // Only tokens of type "function" can reference members. Other token types are
                    // skipped entirely.
                    if (!"function".equals(formulaPojo.getTypeString())) {
                        continue;
                    }

                    // New-style functions report their own member quotes by member id. After that,
                    // the same pojo still goes through the sub-formula checks below.
                    if (formulaPojo.isNewFun()) {
                        IRuleFunction ruleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);

                        List<MemberQuoteDao> funQuoteList = ruleFunction.genFunctionRefQuote(modelIdLong, ebBizruleset.getBizctrlrangeidLong(),ebBizruleset.getIdLong());
                        Map<String, Object> allValues =ruleFunction.getAllValues();
                        if (CollectionUtils.isNotEmpty(funQuoteList)) {
                            for (MemberQuoteDao memberQuoteDao : funQuoteList) {
                                Dimension dimension = modelCacheHelper.getDimension(memberQuoteDao.getDimensionId());
                                if (dimension == null) {
                                    continue;
                                }
                                Set<Long> memberIdLongSet = memberQuoteDao.getMemberIds();
                                if (CollectionUtils.isEmpty(memberIdLongSet)) {
                                    continue;
                                }

                                // The default view comes from the rule's business-model views,
                                // including base views. It is null when the dimension has none
                                // there, and getMember then receives a null view id.
                                Long viewId = viewsByBusModel.get(dimension.getNumber());
                                // A function that carries "allvals_view_id" overrides the view
                                // taken from the business model, so the override applies to every
                                // quoted dimension of that function.
                                if(allValues.containsKey("allvals_view_id")){
                                    viewId = IDUtils.toLong(allValues.get("allvals_view_id"));
                                }

                                for (Long memberIdLong : memberIdLongSet) {
                                    Member member = dimension.getMember(viewId, memberIdLong);
                                    if (member == null) {
                                        continue;
                                    }
                                    // The lambda below needs an effectively final copy, because
                                    // viewId may be reassigned above.
                                    Long finalViewId = viewId;
                                    RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), finalViewId));
                                    ruleViewRefMember.getMembers().add(member.getNumber());
                                }
                            }
                        }
                    }

                    List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
                    if (CollectionUtils.isEmpty(subFormulaPojoList)) {
                        continue;
                    }

                    String toolEnumKeyString = formulaPojo.getToolEnumKeyString();
                    if (RuleFunctionEnum.IsChild.name().equals(toolEnumKeyString)) {
                        // IsChild is read only when it has exactly six sub-formulas. Index 2 must
                        // be the dimension token and index 4 the member token, so any other shape
                        // is skipped.
                        if (subFormulaPojoList.size() != 6) {
                            continue;
                        }

                        // The positions 2 and 4 are fixed by the token layout of the function
                        // expression, not by names. A change to that layout silently yields no
                        // references.
                        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
                        if (!"indivisible".equals(dimensionFormulaPojo.getTypeString())) {
                            continue;
                        }

                        FormulaPojo memberFormulaPojo = subFormulaPojoList.get(4);
                        if (!"member".equals(memberFormulaPojo.getTypeString())) {
                            continue;
                        }

                        Dimension dimension = modelCacheHelper.getDimension(dimensionFormulaPojo.getNumberString());
                        if (dimension == null) {
                            continue;
                        }
                        Long viewId = IDUtils.toLong(memberFormulaPojo.getViewIdString());
                        Member member = dimension.getMember(viewId, memberFormulaPojo.getNumberString());
                        if (member == null) {
                            continue;
                        }
                        RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewId));
                        ruleViewRefMember.getMembers().add(member.getNumber());
                    } else if (RuleFunctionEnum.Count.name().equals(toolEnumKeyString)) {
                        // Count needs at least six sub-formulas. Index 2 is the dimension, and
                        // every "member" token from index 4 onward is collected.
                        if (subFormulaPojoList.size() < 6) {
                            continue;
                        }

                        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
                        if (!"indivisible".equals(dimensionFormulaPojo.getTypeString())) {
                            continue;
                        }

                        for (int i = 4; i < subFormulaPojoList.size(); i++) {
                            FormulaPojo memberFormulaPojo = subFormulaPojoList.get(i);
                            if ("member".equals(memberFormulaPojo.getTypeString())) {
                                String memberNumberString = memberFormulaPojo.getNumberString();
                                if (StringUtils.isBlank(memberNumberString)) {
                                    continue;
                                }
                                // strip the last dot-separated segment from the member number
                                String[] memberNumberRangeStringArray = memberNumberString.split("\\.");
                                if (ArrayUtils.isEmpty(memberNumberRangeStringArray)) {
                                    continue;
                                }
                                // Worked example: for "A.B.C" the last segment "C" has length 1,
                                // so length 5 - 1 - 1 = 3 leaves "A.B", the number before the
                                // final dot. A number with no dot gives length - length - 1 = -1,
                                // and substring then throws.
                                String realMemberNumberString = memberNumberString.substring(0, memberNumberString.length() - memberNumberRangeStringArray[memberNumberRangeStringArray.length - 1].length() - 1);

                                Dimension dimension = modelCacheHelper.getDimension(dimensionFormulaPojo.getNumberString());
                                if (dimension == null) {
                                    continue;
                                }
                                Long viewId = IDUtils.toLong(memberFormulaPojo.getViewIdString());
                                Member member = dimension.getMember(viewId, realMemberNumberString);
                                if (member == null) {
                                    continue;
                                }
                                RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewId));
                                ruleViewRefMember.getMembers().add(member.getNumber());
                            }
                        }
                    } else if (RuleFunctionEnum.RecognitionP.name().equals(toolEnumKeyString) ||
                            RuleFunctionEnum.RecognitionPC.name().equals(toolEnumKeyString) ||
                            RuleFunctionEnum.RecognitionSP.name().equals(toolEnumKeyString)) {

                        // Recognition functions name their main members in the account dimension.
                        // Any extra dimensions come through each token's non-main member list.
                        Dimension accountDim = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());

                        // Null entries may appear in the sub-formula list and are ignored.
                        for (FormulaPojo subFormulaPojo : subFormulaPojoList) {
                            if (subFormulaPojo == null) {
                                continue;
                            }

                            if ("member".equals(subFormulaPojo.getTypeString())) {
                                Long viewId = IDUtils.toLong(subFormulaPojo.getViewIdString());
                                // accountDim is used without a null check, so a model without the
                                // account dimension fails here.
                                Member member = accountDim.getMember(viewId, subFormulaPojo.getNumberString());
                                if (member != null) {
                                    RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(accountDim.getNumber(), v -> new RuleRefMember.RuleViewRefMember(accountDim.getNumber(), viewId));
                                    ruleViewRefMember.getMembers().add(member.getNumber());
                                }
                                List<FormulaMembPojo> notMainMemberList = subFormulaPojo.getNotMainMemberList();
                                if (CollectionUtils.isEmpty(notMainMemberList)) {
                                    continue;
                                }
                                for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                                    Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                                    if (dimension == null) {
                                        continue;
                                    }
                                    Long _viewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                                    member = dimension.getMember(_viewId, formulaMembPojo.getNumberString());
                                    if (member == null) {
                                        continue;
                                    }
                                    RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), _viewId));
                                    ruleViewRefMember.getMembers().add(member.getNumber());
                                }
                            }
                        }
                    }

                }
            });
        }

        return ruleRefMemberList;
    }

    /**
     * Builds function formula pojos grouped by owning rule id, keeping the order of the input
     * rows. An empty input gives an empty map.
     */
    public static Map<Long, List<FormulaPojo>> getFunctionFormulaPojoMap(Long modelIdLong, List<EbRulefunction> ebRulefunctionList) {
        Map<Long, List<FormulaPojo>> functionFormulaPojoMap = Maps.newHashMap();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        for (EbRulefunction ebRulefunction : ebRulefunctionList) {
            RuleFunction ruleFunction = RuleFunctionFactory.getFunction(ebRulefunction.getFunctionkeyString(),
                    ebRulefunction.getFunctioninfostrString(), ebRulefunction.getFunctiontypeString());
            ruleFunction.setBizRuleId(ebRulefunction.getRuleidLong());
            ruleFunction.setFunctionShowStr(ebRulefunction.getFunctionshowstrString());
            FormulaPojo formulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, ruleFunction);
            // The initial capacity is only a sizing hint. Each rule id gets its own list.
            functionFormulaPojoMap.computeIfAbsent(ebRulefunction.getRuleidLong(), item -> new ArrayList<>(16)).add(formulaPojo);
        }
        return functionFormulaPojoMap;
    }

    /**
     * Returns the dataset id of the left-hand account member, or 0 when that member cannot be
     * found in the model.
     */
    public static Long getLeftDataSetIdLong(RuleManageRowPojo ruleManageRowPojo) {
        Long leftDataSet = 0L;
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        // A null view looks the account up without restricting to a view.
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, getLeftAccountNumberString(ruleManageRowPojo));
        if (member != null) {
            leftDataSet = member.getDatasetId();
        }
        return leftDataSet;
    }

    /**
     * Finds the account number on the left side. When the row's dimension is the account, it is
     * the first formula token. Otherwise it is the first range member of the account entry in the
     * rule range, or null when there is none.
     */
    public static String getLeftAccountNumberString(RuleManageRowPojo ruleManageRowPojo) {
        // Validation runs before either branch reads from the lists.
        checkLeftAccountMember(ruleManageRowPojo);
        if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
            // This assumes the formula list is non-empty when the row dimension is the account.
            return ruleManageRowPojo.getFormulaPojoList().get(0).getNumberString();
        } else {
            return ruleManageRowPojo.getRuleRangePojoList().stream()
                    .filter(item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()))
                    .map(item -> item.getRuleRangMemberPojoList().get(0).getNumberString())
                    .findFirst()
                    .orElse(null);
        }
    }

    public static void checkLeftAccountMember(RuleManageRowPojo ruleManageRowPojo) {
        String messageString = LambdaUtils.get(() -> {
            // The row label prefers a positive order number, then the rule number, and falls back
            // to an empty label.
            if (ruleManageRowPojo.getOrderNumberInteger() != null && ruleManageRowPojo.getOrderNumberInteger() > 0) {
                return ResManager.loadResFormat("第%1行", "RuleManagePlugin3_39", "epm-eb-formplugin",
                        ruleManageRowPojo.getOrderNumberInteger());
            }
            if (StringUtils.isNotBlank(ruleManageRowPojo.getNumberString())) {
                return ruleManageRowPojo.getNumberString();
            }
            return "";
        });
        if (CollectionUtils.isEmpty(ruleManageRowPojo.getFormulaPojoList())) {
            throw new KDBizException(ResManager.loadResFormat("请填写%1规则。",
                    "RuleManagePlugin3_21", "epm-eb-formplugin", messageString));
        }
        // The left side of the formula, the first entry, must be a member reference.
        if (!"member".equals(ruleManageRowPojo.getFormulaPojoList().get(0).getTypeString())) {
            throw new KDBizException(ResManager.loadResFormat("%1规则左等式不为成员类型，请检查。",
                    "RuleManagePlugin3_62", "epm-eb-formplugin", messageString));
        }
        LambdaUtils.run(() -> {
            // When the rule's own dimension is Account, the dataset check does not apply.
            if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                return;
            }

            RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if (ruleRangePojo == null || CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                return;
            }

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            Set<Long> dataSetIdLongSet = ruleRangePojo.getRuleRangMemberPojoList().stream()
                    .map(item -> modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),
                            null, item.getNumberString()).getDatasetId())
                    .collect(Collectors.toSet());
            // All Account members in the scope must map to exactly one dataset. Two datasets fail
            // this check, and so does an empty mapping.
            if (dataSetIdLongSet.size() != 1) {
                throw new KDBizException(ResManager.loadResFormat("请检查规则“%1”适用范围中的所有科目成员是否属于同一数据集。", "RuleManagePlugin3_40", "epm-eb-formplugin", messageString));
            }
        });
    }

    /**
     * @param ruleDtoList 用于比对的全部业务规则列表
     */
    public static void checkScopeOfApplicationOverlap(List<RuleDto> ruleDtoList, Collection<Long> modRuleIds) {
        // An empty or null modRuleIds means every rule in the list is checked.
        List<RuleDto> modDtoList = ruleDtoList;
        // 部分修改只校验修改部分是否冲突
        if (CollectionUtils.isNotEmpty(modRuleIds)) {
            modDtoList = ruleDtoList.stream().filter(e -> modRuleIds.contains(e.getId())).collect(Collectors.toList());
        }
        // 多线程执行，每3条规则一组分批执行
        List<List<RuleDto>> pageList = Lists.partition(modDtoList, 3);
        for (List<RuleDto> sub : pageList) {
            // 错误信息
            ConcurrentHashSet<String> errorMsg = new ConcurrentHashSet<>(16);
            // The latch count equals the batch size, which is at most 3, because each submitted
            // task counts down exactly once.
            CountDownLatch latch = new CountDownLatch(sub.size());
            for (RuleDto ruleDto : sub) {
                EpmThreadPools.RULE_HANDLE_POOL.execute(() -> {
                    // Pool threads are reused, so the dimension check flag for this rule's model
                    // is set on every task.
                    EpmThreadLocalUtils.setDimNoCheckVersion(ruleDto.getModelId());
                    try {
                        // 该条规则的左成员，按维度分组
                        Map<String, Set<String>> leftDimensionAndMemberSetNumberStringMap = ruleDto.getLeftMembers();
                        if (MapUtils.isEmpty(leftDimensionAndMemberSetNumberStringMap)) {
                            return;
                        }
                        Set<String> ruleAuditPojoNumberStringSet = leftDimensionAndMemberSetNumberStringMap.keySet();
                        // 其它规则
                        for (RuleDto previousRuleDto: ruleDtoList) {
                            if (ruleDto.getId().equals(previousRuleDto.getId())) {
                                continue;
                            }
                            // 两个可以完美互斥,忽略
                            if ((kd.epm.eb.algo.olap.LeafFeature.LEAF == ruleDto.getLeafFeature() && kd.epm.eb.algo.olap.LeafFeature.NOTLEAF == previousRuleDto.getLeafFeature())
                                    || (kd.epm.eb.algo.olap.LeafFeature.LEAF == previousRuleDto.getLeafFeature() && kd.epm.eb.algo.olap.LeafFeature.NOTLEAF == ruleDto.getLeafFeature())) {
                                continue;
                            }

                            Map<String, Set<String>> previousLeftDimensionAndMemberSetNumberStringMap = previousRuleDto.getLeftMembers();
                            if (MapUtils.isEmpty(previousLeftDimensionAndMemberSetNumberStringMap)) {
                                continue;
                            }
                            // 存在相同维度
                            Collection<String> ruleAuditPojoNumberStringIntersectionSet = ruleAuditPojoNumberStringSet.stream()
                                    .filter(previousLeftDimensionAndMemberSetNumberStringMap.keySet()::contains)
                                    .collect(Collectors.toSet());
                            if (CollectionUtils.isEmpty(ruleAuditPojoNumberStringIntersectionSet)) {
                                continue;
                            }
                            boolean existEmptyMemberNumberStringIntersectionSet = false;
                            for (String ruleAuditPojoNumberString : ruleAuditPojoNumberStringIntersectionSet) {
                                Set<String> memberNumberStringSet = leftDimensionAndMemberSetNumberStringMap.get(ruleAuditPojoNumberString);
                                Set<String> previousMemberNumberStringSet = previousLeftDimensionAndMemberSetNumberStringMap.get(ruleAuditPojoNumberString);

                                if (CollectionUtils.isEmpty(memberNumberStringSet)
                                        || CollectionUtils.isEmpty(previousMemberNumberStringSet)) {
                                    continue;
                                }
                                if (memberNumberStringSet.stream().noneMatch(previousMemberNumberStringSet::contains)) {
                                    existEmptyMemberNumberStringIntersectionSet = true;
                                    break;
                                }
                            }
                            // Two rules overlap unless at least one shared dimension has disjoint
                            // member sets. A shared dimension where either side is empty does not
                            // separate them. For example, Account {A1,A2} against {A2} and Entity
                            // {E1} against {E2} do not conflict because Entity separates them,
                            // while Account alone with {A1,A2} against {A2} does conflict.
                            if (!existEmptyMemberNumberStringIntersectionSet) {
                                throw new KDBizException(ResManager.loadResFormat("请检查%1与%2规则的适用范围是否重复。", "RuleErrorInfo_32",
                                        "epm-eb-formplugin", ruleDto.getNumber(), previousRuleDto.getNumber()));
                            }
                        }
                    } catch (Exception e) {
                        log.error("业务规则处理后继出错", e);
                        errorMsg.add(e.getMessage());
                    } finally {
                        // The countdown runs in finally so the latch is released on every path,
                        // including the early returns, and await cannot hang.
                        latch.countDown();
                    }
                });
            }
            try {
                latch.await();
            } catch (InterruptedException e) {
                log.error(e);
                throw new KDBizException(ResManager.loadKDString("业务规则多线程处理后继出错。", "RuleGraphService_41", "epm-eb-business", new Object[0]));
            }
            // Messages are appended with no separator, and the set gives them no fixed order.
            if (!errorMsg.isEmpty()) {
                StringBuffer msgString = new StringBuffer();
                for (String msg : errorMsg) {
                    msgString.append(msg);
                }
                throw new KDBizException(ResManager.loadResFormat(msgString.toString(), "RuleGraphService_42", "epm-eb-business", new Object[0]));
            }
        }
    }

    /**
     * The copy is a new, unsaved rule. It gets a fresh id, no number or type, is disabled, and is
     * not marked read-only, so saving it cannot overwrite the source rule.
     */
    public static RuleManageRowPojo getDeepCloneRuleManageRowPojo(RuleManageRowPojo ruleManageRowPojo) {
        RuleManageRowPojo deepCloneRuleManageRowPojo = JsonUtils.deepClone(ruleManageRowPojo);
        deepCloneRuleManageRowPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
        deepCloneRuleManageRowPojo.setReadOnlyBoolean(null);
        deepCloneRuleManageRowPojo.setEnableBoolean(false);
        deepCloneRuleManageRowPojo.setNumberString(null);
        deepCloneRuleManageRowPojo.setSavedInDbBoolean(false);
        deepCloneRuleManageRowPojo.setTypeString(null);

        List<FormulaPojo> formulaPojoList = deepCloneRuleManageRowPojo.getFormulaPojoList();
        if (CollectionUtils.isNotEmpty(formulaPojoList)) {
            // Formula and sub-formula uuids are regenerated so the copy shares no uuid with the
            // source. Only two levels are renamed.
            for (FormulaPojo formulaPojo : formulaPojoList) {
                formulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());

                List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
                if (CollectionUtils.isEmpty(subFormulaPojoList)) {
                    continue;
                }
                for (FormulaPojo subFormulaPojo : subFormulaPojoList) {
                    subFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
                }
            }
        }

        return deepCloneRuleManageRowPojo;
    }

    /**
     * A blank number gives null, not ".edit". For example, "R01" becomes "R01.edit".
     */
    public static String addEditSuffixString(String numberString) {
        if (StringUtils.isBlank(numberString)) {
            return null;
        }

        return numberString + ".edit";
    }

    /**
     * Returns the requested rules plus each one's edit counterpart. The edit counterpart of "R01"
     * is "R01.edit", and that of "R01.edit" is "R01". It throws when none of the ids exist.
     */
    public static List<EbBizruleset> getEditGroupEbBizrulesetList(List<Long> ruleIdLongList) {
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fid", "fmodel", "fbizctrlrangeid", "fnumber", "fstatus"}).whereIn("fid", ruleIdLongList)
                .toRowList();
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadResFormat("业务规则“%1”不存在。", "RuleManagePlugin3_9", "epm-eb-formplugin", StrUtils.join(",", ruleIdLongList)));

        }

        LambdaUtils.run(() -> {
            Set<String> numberStringSet = ebBizrulesetList.stream()
                    .map(item -> {
                        if (item.getNumberString().endsWith(".edit")) {
                            return item.getNumberString().substring(0, item.getNumberString().length() - ".edit".length());
                        }

                        return addEditSuffixString(item.getNumberString());
                    })
                    .collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(numberStringSet)) {
                return;
            }

            // The counterpart lookup uses the model and control range of the first row only, so
            // all ids are expected to share them.
            EbBizruleset ebBizruleset = ebBizrulesetList.get(0);
            List<EbBizruleset> extraEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                    .field(new String[]{"fid", "fnumber", "fstatus"})
                    .whereEqual("fmodel", ebBizruleset.getModelLong())
                    .whereEqual("fbizctrlrangeid", ebBizruleset.getBizctrlrangeidLong())
                    .whereIn("fnumber", numberStringSet)
                    .toRowList();
            if (CollectionUtils.isEmpty(extraEbBizrulesetList)) {
                return;
            }

            // This mutates the list returned by the first query, so the result holds the original
            // rows followed by the counterpart rows.
            ebBizrulesetList.addAll(extraEbBizrulesetList);
        });

        return ebBizrulesetList;
    }

    /**
     * An empty set returns here, so neither the sub-model sign update nor the deletes run.
     */
    public static void deleteRule(Long modelIdLong, Set<Long> needDeleteRuleIdLongSet) {
        if (CollectionUtils.isEmpty(needDeleteRuleIdLongSet)) {
            return;
        }

        // Sub-model signs are updated before the rule rows are deleted.
        mainSubUpdateSign(modelIdLong, needDeleteRuleIdLongSet);
        deleteRule(needDeleteRuleIdLongSet);
    }

    /**
     * The account and function rows keyed by ruleid are removed before the rule rows themselves.
     * Member references are then cleared for both the rule and the rule list resource types.
     */
    public static void deleteRule(Set<Long> needDeleteRuleIdLongSet) {
        DeleteServiceHelper.delete("eb_bizrulesetacc", (QFilter[]) CollUtils.getArray(
                new QFilter[]{new QFilter("ruleid", "in", needDeleteRuleIdLongSet)}
        ));
        DeleteServiceHelper.delete("eb_rulefunctionsentity", (QFilter[]) CollUtils.getArray(
                new QFilter[]{new QFilter("ruleid", "in", needDeleteRuleIdLongSet)}
        ));
        DeleteServiceHelper.delete("eb_bizruleset", (QFilter[]) CollUtils.getArray(
                new QFilter[]{new QFilter("id", "in", needDeleteRuleIdLongSet)}
        ));
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
                new Object[]{MemberQuoteResourceEnum.BizRule.getType(), needDeleteRuleIdLongSet});
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
                new Object[]{MemberQuoteResourceEnum.BizRuleList.getType(), needDeleteRuleIdLongSet});
    }

    public static void mainSubUpdateSign(Long modelIdLong, Set<Long> needDeleteRuleIdLongSet) {
        // Nothing happens without a model id, without rule ids, or when the model has no
        // sub-models.
        if (modelIdLong != null && CollectionUtils.isNotEmpty(needDeleteRuleIdLongSet)) {
            Set<Long> allSubIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(modelIdLong);
            if (CollectionUtils.isNotEmpty(allSubIds)) {
                Set<Long> allSubDataIds = BgmdMainSubControlHelper.getInstance().getDataIdsByIds("eb_bizruleset", needDeleteRuleIdLongSet, allSubIds);
                if (CollectionUtils.isNotEmpty(allSubDataIds)) {
                    // Matching copies in sub-models are marked with sign "2".
                    BgmdMainSubControlHelper.getInstance().updateSubSign("eb_bizruleset", "2", allSubDataIds);
                }
            }
        }
    }
    /**
     * Publishes the given rules. If an edited copy "X.edit" is released while "X" exists, the copy
     * replaces "X" under X's id. Throws KDBizException when the input is empty, unknown, locked,
     * contains same-group rules, is already enabled, or conflicts with an existing number. Returns
     * one change pojo per released rule, mapping the input id to the resulting id.
     */
    public static List<RuleReleaseChangePojo> release(Collection<Long> ruleIdLongCollection) {
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("待发布的规则为空", "DynamicEntryEntityUtils_7", "epm-eb-formplugin"));
        }
        // The model and control range are taken from the first id only. All later queries and the
        // graph assume that every rule passed in shares them.
        EbBizruleset firstEbBizruleset = OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fmodel", "fbizctrlrangeid"})
                .whereEqual("fid", ruleIdLongCollection.iterator().next())
                .getTarget();
        if (firstEbBizruleset == null) {
            throw new KDBizException(ResManager.loadKDString("待发布的规则为空", "DynamicEntryEntityUtils_7", "epm-eb-formplugin"));
        }
        Map<Long, RuleReleaseChangePojo> ruleReleaseChangePojoMap = new HashMap<>(16);
        //1. 待发布的规则
        //1.1 查询规则列表
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fid", "fmodel", "fbizctrlrangeid", "fnumber", "fstatus", "frulebatch"})
                .whereIn("fid", ruleIdLongCollection)
                .toRowList();
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadKDString("待发布的规则为空", "DynamicEntryEntityUtils_7", "epm-eb-formplugin"));
        }
        //1.2 检查并整理待发布的规则
        List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(Lists.newArrayList(ruleIdLongCollection));
        ModelPojo modelPojo = new ModelPojo();
        modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
        // Passing null means the check runs without a form view. The check may throw, and that
        // aborts the release before any data changes.
        checkAndReorganize(null, modelPojo);
        //1.3 判读锁定
        LambdaUtils.run(() -> {
            String mutexMessageString = getMutexMessageString(Lists.newArrayList(ruleIdLongCollection));
            if (StringUtils.isBlank(mutexMessageString)) {
                return;
            }
            throw new KDBizException(mutexMessageString);
        });
        //1.4 检查待发布的规则中是否有同组规则
        List<List<EbBizruleset>> groupEbBizrulesetList = ebBizrulesetList.stream()
                .collect(Collectors.groupingBy(item -> StringUtils.substringBeforeLast(item.getNumberString(), ".edit")))
                .values().stream()
                .filter(item -> item.size() > 1)
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(groupEbBizrulesetList)) {
            String messageString = groupEbBizrulesetList.stream()
                    .map(itemEbBizrulesetList -> itemEbBizrulesetList.stream()
                            .map(EbBizruleset::getNumberString)
                            .collect(Collectors.joining(",", "[", "]")))
                    .collect(Collectors.joining(","));
            throw new KDBizException(ResManager.loadResFormat("待发布的规则中，%1是同组规则。", "DynamicEntryEntityUtils_8", "epm-eb-formplugin", messageString));
        }
        //1.5 过滤出已是发布状态的规则
        List<EbBizruleset> enableEbBizrulesetList = ebBizrulesetList.stream()
                .filter(item -> EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString()))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(enableEbBizrulesetList)) {
            String contentString = enableEbBizrulesetList.stream().map(EbBizruleset::getNumberString)
                    .collect(Collectors.joining(","));
            throw new KDBizException(ResManager.loadResFormat("待发布的规则中%1已是发布状态", "DynamicEntryEntityUtils_9", "epm-eb-formplugin", contentString));
        }
        //1.6 检查编码重复
        List<EbBizruleset> repetitiveEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fid", "fnumber"})
                .whereEqual("fmodel", firstEbBizruleset.getModelLong())
                .whereEqual("fbizctrlrangeid", firstEbBizruleset.getBizctrlrangeidLong())
                .whereIn("fnumber", ebBizrulesetList.stream().map(item -> item.getNumberString()).collect(Collectors.toSet()))
                .whereNotIn("fid", ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet()))
                .toRowList();
        if (CollectionUtils.isNotEmpty(repetitiveEbBizrulesetList)) {
            // Each element re-joins the whole list, so the message repeats the full set of numbers
            // once per duplicate row.
            String contentString = repetitiveEbBizrulesetList.stream()
                    .map(itemEbBizrulesetList -> repetitiveEbBizrulesetList.stream()
                            .map(EbBizruleset::getNumberString)
                            .collect(Collectors.joining(",", "[", "]")))
                    .collect(Collectors.joining(","));
            throw new KDBizException(ResManager.loadResFormat("同一体系的同一业务模型下存在相同编码的规则：%1。", "RuleReleasePlugin_19", "epm-eb-formplugin", contentString));
        }
        //1.7 删除已存在的同组规则
        List<EbBizruleset> needDeleteEbBizrulesetList = LambdaUtils.get(() -> {
            // Maps each number to its counterpart in the same group: "X.edit" gives "X", and "X"
            // gives its edit-suffixed form. This finds the other copy of the pair that already
            // exists.
            Set<String> needDeleteRuleNumberStringSet = ebBizrulesetList.stream()
                    .map(item -> {
                        if (item.getNumberString().endsWith(".edit")) {
                            return StringUtils.substringBeforeLast(item.getNumberString(), ".edit");
                        }
                        return addEditSuffixString(item.getNumberString());
                    })
                    .collect(Collectors.toSet());
            // The set can only be empty when ebBizrulesetList is empty, which was rejected
            // earlier.
            if (CollectionUtils.isEmpty(needDeleteRuleNumberStringSet)) {
                return null;
            }
            // Also matches rules whose number equals a number being released, such as an older
            // published copy, so that copy is deleted too. Ids in the release batch are excluded,
            // so the batch never deletes itself.
            List<EbBizruleset> _needDeleteEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                    .field(new String[]{"fid", "fnumber"})
                    .whereEqual("fmodel", firstEbBizruleset.getModelLong())
                    .whereEqual("fbizctrlrangeid", firstEbBizruleset.getBizctrlrangeidLong())
                    .whereIn("fnumber", Sets.union(needDeleteRuleNumberStringSet, ebBizrulesetList.stream().map(item -> item.getNumberString()).collect(Collectors.toSet())))
                    .whereNotIn("fid", ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet()))
                    .toRowList();
            if (CollectionUtils.isEmpty(_needDeleteEbBizrulesetList)) {
                return null;
            }
            Set<Long> _needDeleteRuleIdLongSet = _needDeleteEbBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet());
            log.info("Delete rule:" + JsonUtils.getJsonString(_needDeleteRuleIdLongSet));
            //删除规则
            deleteRule(firstEbBizruleset.getModelLong(), _needDeleteRuleIdLongSet);
            return _needDeleteEbBizrulesetList;
        });
        //1.8 查询所有规则
        List<RuleDto> prepareRules = RuleService.getInstance().listRule(firstEbBizruleset.getBizctrlrangeidLong(), false, ebBizrulesetList.stream().map(EbBizruleset::getIdLong).collect(Collectors.toList()));
        prepareRules.forEach(x->x.setStatus(true));
        List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(firstEbBizruleset.getBizctrlrangeidLong(), true, null);
        ruleDtoList.addAll(prepareRules);

        //1.9 检查发布的规则应用范围是否重叠
        checkScopeOfApplicationOverlap(ruleDtoList, ruleIdLongCollection);
        //1.10 判断需要更新图关系的规则范围
        Set<Long> affectedRuleIdLongSet = ebBizrulesetList.stream().map(EbBizruleset::getIdLong).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(needDeleteEbBizrulesetList)) {
            affectedRuleIdLongSet.addAll(needDeleteEbBizrulesetList.stream().map(EbBizruleset::getIdLong).collect(Collectors.toSet()));
        }
        //1.11 计算规则图节点
        List<GraphNode> graphNodes = RuleGraphService.getInstance().getGraphNodes(firstEbBizruleset.getBizctrlrangeidLong(), ruleDtoList, affectedRuleIdLongSet, firstEbBizruleset.getModelLong());
        //1.12 在事务中保存图关系，更新规则状态并去掉.edit
        DbUtils.txHandle(() -> {
            RuleGraphService.getInstance().saveSuccessors(firstEbBizruleset.getBizctrlrangeidLong(), graphNodes);
            LambdaUtils.run(() -> {
                for (EbBizruleset ebBizruleset : ebBizrulesetList) {
                    RuleReleaseChangePojo ruleReleaseChangePojo = new RuleReleaseChangePojo();
                    ruleReleaseChangePojo.setInputRuleIdLong(ebBizruleset.getIdLong());
                    ruleReleaseChangePojo.setInputRuleNumberString(ebBizruleset.getNumberString());
                    ruleReleaseChangePojo.setOutputRuleIdLong(ebBizruleset.getIdLong());
                    ruleReleaseChangePojoMap.put(ruleReleaseChangePojo.getInputRuleIdLong(), ruleReleaseChangePojo);
                    OrmBuilder.clazz(EbBizruleset.class)
                            .setSqlString("fstatus=?,fnumber=?")
                            .param(Lists.newArrayList(EbBizrulesetStatusEnum.ENABLE.getDbStatusString(), StringUtils.substringBeforeLast(ebBizruleset.getNumberString(), ".edit")))
                            .whereEqual("fid", ebBizruleset.getIdLong())
                            .update();
                }
                //将修改规则、公式和执行方案指向已存在的规则、公式和执行方案
                if (CollectionUtils.isEmpty(needDeleteEbBizrulesetList)) {
                    return;
                }
                // Only non-".edit" rules can be originals. toMap throws on a duplicate number,
                // which is why the earlier checks reject same-group and same-number rules before
                // this point.
                Map<String, EbBizruleset> ebBizrulesetMap = needDeleteEbBizrulesetList.stream().filter(item -> !item.getNumberString().endsWith(".edit")).collect(Collectors.toMap(item -> item.getNumberString(), item -> item));
                if (MapUtils.isEmpty(ebBizrulesetMap)) {
                    return;
                }
                List<EbBizruleset> editEbBizrulesetList = ebBizrulesetList.stream().filter(item -> item.getNumberString().endsWith(".edit")).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(editEbBizrulesetList)) {
                    return;
                }
                for (EbBizruleset ebBizruleset : editEbBizrulesetList) {
                    EbBizruleset originEbBizruleset = ebBizrulesetMap.get(StringUtils.substringBeforeLast(ebBizruleset.getNumberString(), ".edit"));
                    if (originEbBizruleset == null) {
                        continue;
                    }
                    // Every rule in ebBizrulesetList was put into the map in the loop above, so
                    // this lookup is never null.
                    RuleReleaseChangePojo ruleReleaseChangePojo = ruleReleaseChangePojoMap.get(ebBizruleset.getIdLong());
                    ruleReleaseChangePojo.setOutputRuleIdLong(originEbBizruleset.getIdLong());
                    //更新规则
                    OrmBuilder.clazz(EbBizruleset.class)
                            .setColumnString(new String[]{"fid"})
                            .param(Lists.newArrayList(originEbBizruleset.getIdLong()))
                            .whereEqual("fid", ebBizruleset.getIdLong())
                            .update();
                    //更新公式
                    OrmBuilder.clazz(EbBizruleformulaacc.class)
                            .setColumnString(new String[]{"fruleid"})
                            .param(Lists.newArrayList(originEbBizruleset.getIdLong()))
                            .whereEqual("fruleid", ebBizruleset.getIdLong())
                            .update();
                    //更新规则方案
                    OrmBuilder.clazz(EbRulefunction.class)
                            .setColumnString(new String[]{"fruleid"})
                            .param(Lists.newArrayList(originEbBizruleset.getIdLong()))
                            .whereEqual("fruleid", ebBizruleset.getIdLong())
                            .update();
                    // Reads the rule under its new id, after the id swap, so member quotes are
                    // saved against the original id.
                    List<RuleManageRowPojo> originRuleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(Lists.newArrayList(originEbBizruleset.getIdLong()));
                    List<MemberQuoteDao> memberQuoteDaoList = getMemberQuoteDaoList(originRuleManageRowPojoList);
                    if (CollectionUtils.isEmpty(memberQuoteDaoList)) {
                        continue;
                    }
                    QuoteSave.get().save(memberQuoteDaoList);
                }
                // The old ".edit" ids no longer exist after the swap. Their quote records and sign
                // data are cleaned up under those ids.
                Set<Long> needDeleteRuleIdLongSet = editEbBizrulesetList.stream().map(item->item.getIdLong()).collect(Collectors.toSet());
                //更新数据
                mainSubUpdateSign(firstEbBizruleset.getModelLong(), needDeleteRuleIdLongSet);
                //删除引用
                DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete", new Object[]{MemberQuoteResourceEnum.BizRule.getType(), needDeleteRuleIdLongSet});
            });
            //删除规则批次中未发布的规则
            LambdaUtils.run(()->{
                // A null or zero rule batch means the rule belongs to no batch. Only real batches
                // are cleaned.
                List<EbBizruleset> ruleBatchEbBizrulesetList = ebBizrulesetList.stream().filter(item->ObjUtils.notNullOrZero(item.getRulebatchLong())).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(ruleBatchEbBizrulesetList)) {
                    return;
                }
                Set<Long> ruleBatchIdLongSet = ruleBatchEbBizrulesetList.stream().map(item -> item.getRulebatchLong()).collect(Collectors.toSet());
                for (Long ruleBatchIdLong : ruleBatchIdLongSet) {
                    // After the release, every rule still NOT_ENABLE in the same batch and model
                    // is removed. This includes rules the caller did not pass in.
                    OrmBuilder.clazz(EbBizruleset.class)
                            .whereEqual("fmodel", firstEbBizruleset.getModelLong())
                            .whereEqual("frulebatch", ruleBatchIdLong)
                            .whereEqual("fstatus", EbBizrulesetStatusEnum.NOT_ENABLE)
                            .delete();
                }
            });
        });

        return new ArrayList<>(ruleReleaseChangePojoMap.values());
    }

    /**
     * Sets the given rules back to NOT_ENABLE, deactivates their relations and refreshes execution
     * status. Ids that are not enabled are silently skipped. The call throws only if none of them
     * are enabled.
     */
    public static void cancelRelease(Collection<Long> ruleIdLongCollection) {
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("取消发布的规则为空。", "RuleManagePlugin3_26", "epm-eb-formplugin"));
        }
        Long firstRuleIdLong = ruleIdLongCollection.iterator().next();
        EbBizruleset firstEbBizruleset = OrmBuilder.clazz(EbBizruleset.class).field(new String[]{"fmodel", "fbizctrlrangeid"})
                .whereEqual("fid", firstRuleIdLong).getTarget();
        if (firstEbBizruleset == null) {
            throw new KDBizException(ResManager.loadResFormat("找不到ID为%1的规则。", "RuleManagePlugin3_34", "epm-eb-formplugin", firstRuleIdLong));
        }
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field(new String[]{"fid", "fmodel", "fbizctrlrangeid", "fnumber", "fstatus"})
                .whereIn("fid", ruleIdLongCollection)
                .toRowList();
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadResFormat("找不到ID为%1的规则。", "RuleManagePlugin3_34", "epm-eb-formplugin", StrUtils.join(",", ruleIdLongCollection)));
        }
        //过滤发布状态的规则
        ebBizrulesetList = ebBizrulesetList.stream()
                .filter(item -> EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadKDString("选择的规则为未发布状态。", "RuleManagePlugin3_33", "epm-eb-formplugin"));
        }
        // Only enabled rules are updated and deactivated. The model and range again come from the
        // first id.
        Set<Long> enableRuleIdLongSet = ebBizrulesetList.stream().map(item -> ObjUtils.getLong(item.getIdLong())).collect(Collectors.toSet());
        //更新规则状态
        OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fstatus"})
                .param(ObjUtils.getObjectArray(EbBizrulesetStatusEnum.NOT_ENABLE.getDbStatusString()))
                .whereIn("fid", enableRuleIdLongSet).update();
        //停用相应激活的规则
        RuleRelationService.getInstance().disableRules(firstEbBizruleset.getBizctrlrangeidLong(), enableRuleIdLongSet);
        //更新相应的执行状态
        RuleCaseService.getInstance().updateStatus(firstEbBizruleset.getModelLong(), firstEbBizruleset.getBizctrlrangeidLong());
    }

    /**
     * Returns null when no other user holds a lock. Otherwise it returns one message per lock,
     * joined with commas.
     */
    public static String getMutexMessageString(List<Long> ruleIdLongList) {
        List<MutexPojo> mutexPojoList = getRuleMutexPojoList(ruleIdLongList);
        if (CollectionUtils.isEmpty(mutexPojoList)) {
            return null;
        }
        RequestContext requestContext = RequestContext.get();
        long currUserIdLong = requestContext.getCurrUserId();
        // The user ids are compared as primitive longs, which assumes getUserIdLong is never null.
        List<MutexPojo> notCurrentUserMutexPojoList = mutexPojoList.stream().filter(item -> currUserIdLong != item.getUserIdLong()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(notCurrentUserMutexPojoList)) {
            return null;
        }
        return notCurrentUserMutexPojoList.stream()
                .map(item -> {
                    return ResManager.loadResFormat("%1正在被%2编辑。", "RuleManagePlugin3_29", "epm-eb-formplugin",item.getParamString(),item.getUserNameString());
                })
                .collect(Collectors.joining(","));
    }

    /**
     *  获取所有正在编辑的规则
     */
    public static List<MutexPojo> getRuleMutexPojoList(List<Long> ruleIdLongList) {
        return LockUtils.getMutexList(
                LockUtils.getPrefixKeyStringList("RULE_MUTEX_KEY_STRING",ruleIdLongList));
    }

    /**
     * 设置规则互斥锁
     *
     * @param ruleIdAndNumberMap key id,value number
     */
    public static List<MutexPojo> setRuleMutexPojoList(Map<Long, String> ruleIdAndNumberMap) {
        RequestContext requestContext = RequestContext.get();
        List<MutexPojo> mutexPojoList = ruleIdAndNumberMap.entrySet().stream().map(item -> {
            MutexPojo mutexPojo = new MutexPojo();
            mutexPojo.setOriginKeyString(ObjUtils.getString(item.getKey()));
            mutexPojo.setKeyString(LockUtils.getPrefixKeyString("RULE_MUTEX_KEY_STRING", mutexPojo.getOriginKeyString()));
            mutexPojo.setUserIdLong(requestContext.getCurrUserId());
            mutexPojo.setUserNameString(requestContext.getUserName());
            mutexPojo.setParamString(item.getValue());
            return mutexPojo;
        }).collect(Collectors.toList());
        return LockUtils.setMutexList(mutexPojoList);
    }

    /**
     * 释放规则互斥锁
     *
     * @param ruleIdLongList key ruleIdList
     */
    public static void removeRuleMutexPojoList(Long modelIdLong, List<Long> ruleIdLongList) {
        if (ObjUtils.nullOrZero(modelIdLong) || CollectionUtils.isEmpty(ruleIdLongList)) return;
        LockUtils.removeMutexPojoList(ObjUtils.getString(modelIdLong), LockUtils.getPrefixKeyStringList("RULE_MUTEX_KEY_STRING", ruleIdLongList));
    }

    /**
     * 根据业务规则id生成对应的执行方案
     *
     * @param ruleIdLongCollection 业务规则id集合
     * @return 执行方案对象 EbExecutecase
     */
    public static EbExecutecase createExecuteCase(Collection<Long> ruleIdLongCollection) {
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("参数不可为空", "RuleManagePlugin3_31", "epm-eb-formplugin", new Object[0]));
        }
        Long firstRuleIdLong = ruleIdLongCollection.iterator().next();
        EbBizruleset firstEbBizruleset = OrmBuilder.clazz(EbBizruleset.class).field("fmodel").whereEqual("fid", firstRuleIdLong).getTarget();
        if (firstEbBizruleset == null) {
            throw new KDBizException(ResManager.loadResFormat("找不到ID为%1的规则。", "RuleManagePlugin3_34", "epm-eb-formplugin", firstRuleIdLong));
        }
        // 查询ruleIdLongCollection对应的规则
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fid", "fmodel", "fbizctrlrangeid", "fusescope").whereIn("fid", ruleIdLongCollection).toRowList();
        // This re-checks the input collection, not the query result, so an empty query result is
        // not caught here; it surfaces at get(0) below as an index error.
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("参数不可为空", "RuleManagePlugin3_31", "epm-eb-formplugin", new Object[0]));
        }
        Set<Long> ruleIdLongSet = ebBizrulesetList.stream().map(EbBizruleset::getIdLong).collect(Collectors.toSet());
        // 找到第一个业务规则所在的规则拓扑图
        EbBizruleset ebBizruleset = ebBizrulesetList.get(0);
        MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(ebBizruleset.getBizctrlrangeidLong());
        // Nodes are re-keyed by id string so the graph can be passed to RelationGraphUtils and
        // matched against the string form of the input ids. Self loops are disallowed, so putEdge
        // throws if the source graph has an edge from a node to itself.
        MutableGraph<String> mutableGraph = GraphBuilder.directed().allowsSelfLoops(false).build();
        for (GraphNode graphNode : graph.nodes()) {
            mutableGraph.addNode(ObjUtils.getString(graphNode.getNodeId()));
        }
        for (EndpointPair<GraphNode> edge : graph.edges()) {
            mutableGraph.putEdge(ObjUtils.getString(edge.nodeU().getNodeId()), ObjUtils.getString(edge.nodeV().getNodeId()));
        }
        // 获取规则列表可达节点id列表，即下游节点
        Set<String> reachableNodeSet = ruleIdLongSet.stream().map(item -> Graphs.reachableNodes(mutableGraph, ObjUtils.getString(item))).
                flatMap(Set::stream).collect(Collectors.toSet());
        // 诱导子图
        MutableGraph<String> subGraph = Graphs.inducedSubgraph(mutableGraph, reachableNodeSet);
        RelationGraphNodePojoTree relationGraphNodePojoTree = RelationGraphUtils.getRelationGraphNodePojoTree(subGraph);
        List<String> ruldIdStringList = ruleIdLongCollection.stream().map(ObjUtils::getString).collect(Collectors.toList());
        // Sort order: depth in the relation tree first, then the position in the caller's list,
        // then the tree's own order. Ties within one depth keep the caller's order, and rules
        // reached only as downstream nodes get Integer.MAX_VALUE and fall after the caller's rules
        // of the same depth. For input [7, 3], where 3 and 9 both sit at depth 2, the order is 3,
        // then 9.
        Comparator<RelationGraphNodePojoTree> relationGraphNodePojoTreeComparator = Comparator.comparing(RelationGraphNodePojoTree::getDeepInteger).thenComparing(item -> {
            int indexInt = ruldIdStringList.indexOf(item.getCurrentString());
            if (indexInt < 0) return Integer.MAX_VALUE;
            return indexInt + 1;
        }).thenComparing((Function<RelationGraphNodePojoTree, Integer>) RelationGraphNodePojoTree::getOrderInteger);
        // The synthetic root is dropped so that only real rule ids reach ObjUtils.getLong.
        List<Long> sortedNodeIdLongList = RelationGraphUtils.getItemRelationGraphNodePojoTreeList(relationGraphNodePojoTree).stream().
                filter(item -> !"DEFAULT_ROOT_NODE_ID_STRING".equals(item.getCurrentString())).
                sorted(relationGraphNodePojoTreeComparator).map(item -> ObjUtils.getLong(item.getCurrentString())).collect(Collectors.toList());
        // 补充图中可达但不在入参中的下游规则
        List<EbBizruleset> needSortEbBizrulesetList = LambdaUtils.get(() -> {
            // Downstream rules reachable from the inputs but not passed in are loaded too, so the
            // execution case also runs everything they feed.
            List<Long> extraRuleIdLongList = sortedNodeIdLongList.stream().filter(item -> !ruleIdLongSet.contains(item)).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(extraRuleIdLongList)) return ebBizrulesetList;
            List<EbBizruleset> extraEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fid", "fmodel", "fbizctrlrangeid", "fusescope").whereIn("fid", extraRuleIdLongList).toRowList();
            if (CollectionUtils.isEmpty(extraEbBizrulesetList)) return ebBizrulesetList;
            return (List<EbBizruleset>) ListUtils.union(ebBizrulesetList, extraEbBizrulesetList);
        });
        // The position in the sorted node list defines the final order. A rule with no position
        // (indexOf is -1) gets key 0, so it sorts ahead of every graph-ordered rule; this is a
        // stable sort, so such rules keep their relative order.
        needSortEbBizrulesetList = needSortEbBizrulesetList.stream().sorted(Comparator.comparing(item -> sortedNodeIdLongList.indexOf(item.getIdLong()) + 1)).collect(Collectors.toList());
        EbExecutecase ebExecutecase = new EbExecutecase();
        ebExecutecase.setIdLong(GlobalIdUtil.genGlobalLongId());
        // The number and name are derived from the generated id, for example an id of 123 gives
        // "ZD-123", so they are unique whenever the id is.
        ebExecutecase.setNumberString("ZD-" + ebExecutecase.getIdLong());
        ebExecutecase.setNameString(ebExecutecase.getNumberString());
        ebExecutecase.setModelidLong(ebBizruleset.getModelLong());
        ebExecutecase.setBusinessmodelidLong(ebBizruleset.getBizctrlrangeidLong());
        // The rule count includes the appended downstream rules, not just the input size.
        ebExecutecase.setRuleamountLong(ObjUtils.getLong(needSortEbBizrulesetList.size()));
        List<EbExecutecaseRule> ebExecutecaseRuleList = needSortEbBizrulesetList.stream().map(item -> {
            EbExecutecaseRule ebExecutecaseRule = new EbExecutecaseRule();
            ebExecutecaseRule.setEntryidLong(GlobalIdUtil.genGlobalLongId());
            ebExecutecaseRule.setIdLong(ebExecutecase.getIdLong());
            ebExecutecaseRule.setBizruleidLong(item.getIdLong());
            ebExecutecaseRule.setScopeString(item.getUsescopeString());
            return ebExecutecaseRule;
        }).collect(Collectors.toList());
        Date date = TimeServiceHelper.now();
        Long userIdLong = UserUtils.getUserId();
        // The case is saved as an eb_bizruledimfilter record sharing the EbExecutecase id, so the
        // returned object and the stored record can be matched by id.
        DynamicObject bizruledimfilterDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bizruledimfilter");// 业务规则维度成员过滤
        bizruledimfilterDynamicObject.set("id", ebExecutecase.getIdLong());
        bizruledimfilterDynamicObject.set("name", ebExecutecase.getNameString());
        bizruledimfilterDynamicObject.set("number", ebExecutecase.getNumberString());
        bizruledimfilterDynamicObject.set("model", ebExecutecase.getModelidLong());
        bizruledimfilterDynamicObject.set("businessmodel", ebExecutecase.getBusinessmodelidLong());
        bizruledimfilterDynamicObject.set("ruleamount", ebExecutecase.getRuleamountLong());
        bizruledimfilterDynamicObject.set("createtime", date);
        bizruledimfilterDynamicObject.set("modifytime", date);
        bizruledimfilterDynamicObject.set("creator", userIdLong);
        bizruledimfilterDynamicObject.set("modifier", userIdLong);
        DynamicObjectCollection ruleentityDynamicObjectCollection = bizruledimfilterDynamicObject.getDynamicObjectCollection("ruleentity");
        ruleentityDynamicObjectCollection.clear();
        for (int i = 0; i < ebExecutecaseRuleList.size(); i++) {
            EbExecutecaseRule ebExecutecaseRule = ebExecutecaseRuleList.get(i);
            DynamicObject dynamicObject = ruleentityDynamicObjectCollection.addNew();
            dynamicObject.set("bizrule", ebExecutecaseRule.getBizruleidLong());
            dynamicObject.set("scope", ebExecutecaseRule.getScopeString());
            // seq starts at 1 and follows the sorted order, which is the execution order of the
            // case.
            dynamicObject.set("seq", ObjUtils.getLong(i + 1));
        }
        SaveServiceHelper.save(new DynamicObject[]{bizruledimfilterDynamicObject});
        return ebExecutecase;
    }

    /**
     * 获取规则自增序号
     *
     * @param modelIdLong modelIdLong
     * @param sizeInt     sizeInt
     * @return ruleAutoIncrementNumberLongList
     */
    public static List<Long> getRuleAutoIncrementNumberLongList(Long modelIdLong, int sizeInt) {
        if (ObjUtils.nullOrZero(modelIdLong)) {
            throw new KDBizException(ResManager.loadResFormat("请填写体系ID。", "RuleErrorInfo_31", "epm-eb-formplugin"));
        }
        // One blank record per requested number is built because the code rule service issues one
        // number per object; sizeInt of 0 yields no objects and then fails as an empty result.
        List<DynamicObject> dynamicObjectList = new ArrayList<>(sizeInt);
        for (int i = 0; i < sizeInt; i++) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("epm_rule_auto_increment");
            dynamicObject.set("modelid", modelIdLong);
            dynamicObjectList.add(dynamicObject);
        }
        List<String> numberStringList = CodeRuleServiceUtils.getNumberStringList("epm_rule_auto_increment", dynamicObjectList);
        if (CollectionUtils.isEmpty(numberStringList)) {
            throw new KDBizException(ResManager.loadResFormat("业务规则自增序号获取失败。", "RuleErrorInfo_30", "epm-eb-formplugin"));
        }
        return numberStringList.stream().map(item -> {
            if (StringUtils.isBlank(item)) {
                throw new KDBizException(ResManager.loadResFormat("业务规则自增序号获取失败。", "RuleErrorInfo_30", "epm-eb-formplugin"));
            }
            // Leading zeros are stripped before parsing, so "000123" becomes 123. A string of only
            // zeros becomes empty and is rejected by isCreatable below.
            item = item.replaceAll("^(0+)", StringUtils.EMPTY);
            if (!NumberUtils.isCreatable(item)) {
                throw new KDBizException(ResManager.loadResFormat("业务规则自增序号获取失败。", "RuleErrorInfo_30", "epm-eb-formplugin"));
            }
            // isCreatable also accepts decimal and hex forms, so createLong can still throw
            // NumberFormatException on such values.
            return NumberUtils.createLong(item);
        }).collect(Collectors.toList());
    }

    /**
     * 获取体系是否为从属体系
     *
     * @param modelIdLong modelIdLong
     * @return true 为从属体系 false 不从属体系
     */
    public static boolean getSubModelBoolean(Long modelIdLong) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // Only a level above 1 counts as subordinate; a null level means not subordinate.
        return (modelCacheHelper.getModelobj().getLevelLong() != null && modelCacheHelper.getModelobj().getLevelLong() > 1L);
    }

    /**
     * 按维度顺序重新排序公式中的非主维度成员
     *
     * @param ruleManageRowPojo ruleManageRowPojo
     */
    public static void sortFormulaPojo(RuleManageRowPojo ruleManageRowPojo, FormulaPojo formulaPojo) {
        List<FormulaPojo> formulaPojoList = LambdaUtils.get(() -> {
            if (formulaPojo == null) return ruleManageRowPojo.getFormulaPojoList();
            return Lists.newArrayList(formulaPojo);
        });
        if (CollectionUtils.isEmpty(formulaPojoList)) return;
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(getLeftDataSetIdLong(ruleManageRowPojo));
        // Without an account member in a formula, the left-side dimensions are used minus the
        // account dimension, since the account is placed separately.
        List<Dimension> leftDimensionList = dimensionList.stream().filter(e -> !SysDimensionEnum.Account.getNumber().equals(e.getNumber())).collect(Collectors.toList());
        for (FormulaPojo itemFormulaPojo : formulaPojoList) {
            if (!"member".equals(itemFormulaPojo.getTypeString())) continue;
            List<FormulaMembPojo> notMainMemberList = itemFormulaPojo.getNotMainMemberList();
            if (CollectionUtils.isEmpty(notMainMemberList)) continue;
            String currentFormulaPojoAccountMemberNumberString = notMainMemberList.stream().filter(item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber())).map(FormulaMembPojo::getNumberString).findFirst().orElse(null);
            List<Dimension> rightDimensionList = LambdaUtils.get(() -> {
                if (StringUtils.isBlank(currentFormulaPojoAccountMemberNumberString)) return leftDimensionList;
                Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, currentFormulaPojoAccountMemberNumberString);
                // When the formula names an account member, its own dataset's dimensions define
                // the order. A member not found in the cache leads to a NullPointerException here.
                List<Dimension> rdimensionList = modelCacheHelper.getDimensionList(accountMember.getDatasetId());
                return rdimensionList;
            });
            List<Dimension> scopeOfMemberDimensionList = rightDimensionList.stream().sorted(Comparator.comparingInt(BaseCache::getSeq)).collect(Collectors.toList());
            List<String> scopeOfMemberDimensionNumberStringList = scopeOfMemberDimensionList.stream().map(Dimension::getNumber).collect(Collectors.toList());
            // Members whose dimension is not in the ordering list get index -1 and move to the
            // front; the sort is stable, so equal keys keep their prior order.
            notMainMemberList = notMainMemberList.stream().sorted(Comparator.comparing(item -> scopeOfMemberDimensionNumberStringList.indexOf(item.getDimNumber()))).collect(Collectors.toList());
            itemFormulaPojo.setNotMainMemberList(notMainMemberList);
        }
    }

    /**
     * 获取业务规则数据集id：主维度为科目时取首个公式的科目成员，否则取规则范围中的首个科目成员
     *
     * @param modelIdLong       modelIdLong
     * @param ruleManageRowPojo ruleManageRowPojo
     * @return datasetIdLong
     */
    public static Long getDatesetIdLong(Long modelIdLong, RuleManageRowPojo ruleManageRowPojo) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
            // For an account main dimension this assumes at least one formula, and uses the first
            // formula's member to find the dataset; an unknown member number leads to a
            // NullPointerException.
            String accountMemberNumberString = ruleManageRowPojo.getFormulaPojoList().get(0).getNumberString();
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemberNumberString);
            return member.getDatasetId();
        }
        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
        // Returns null when there is no account range, no range members, or no cached member, so
        // callers must handle a missing dataset.
        if (ruleRangePojo == null || CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) return null;
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, ruleRangePojo.getRuleRangMemberPojoList().get(0).getNumberString());
        if (member == null) return null;
        return member.getDatasetId();
    }

    /**
     * 获取业务规则自增序号编码
     *
     * @param ruleManageRowPojo ruleManageRowPojo
     * @return orderNo
     */
    public static String getAutoIncrementRuleNumberString(RuleManageRowPojo ruleManageRowPojo) {
        return getAutoIncrementRuleNumberStringList(ruleManageRowPojo, 1).get(0);
    }

    /**
     * 获取规则自增序号基准编码
     *
     * @param ruleManageRowPojo ruleManageRowPojo
     * @return baseNumberString
     */
    public static String getBaseNumberString(RuleManageRowPojo ruleManageRowPojo) {
        // The base number is taken from the first formula, so the formula list must not be empty.
        return getBaseNumberString(ruleManageRowPojo, ruleManageRowPojo.getFormulaPojoList().get(0));
    }

    /**
     * 生成规则自增序号编码
     *
     * @param ruleManageRowPojo ruleManageRowPojo
     * @param sizeInteger       sizeInteger
     * @return orderNoList
     */
    public static List<String> getAutoIncrementRuleNumberStringList(RuleManageRowPojo ruleManageRowPojo, Integer sizeInteger) {
        String baseNumberString = getBaseNumberString(ruleManageRowPojo);
        List<String> ruleNumberStringList = new ArrayList<>(sizeInteger);
        for (int i = 0; i < sizeInteger; i++) {
            // Each requested number starts from the same base; the skip-existing call then assigns
            // distinct sequence values to it.
            ruleNumberStringList.add(baseNumberString);
        }
        List<Long> ruleAutoIncrementNumberLongList = getSkipExistNumberRuleAutoIncrementNumberLongList(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()), ruleNumberStringList);
        // The result is base plus sequence, for example base "R" and sequence 5 give "R5". It
        // assumes the sequence list has at least sizeInteger entries.
        return LambdaUtils.getList(sizeInteger, indexInteger -> baseNumberString + ruleAutoIncrementNumberLongList.get(indexInteger));
    }
    

    /**
     * Returns one auto-increment number per base number, in input order, such that no resulting
     * base-plus-number code already exists in the model. Throws when the model id is empty or the
     * list is null or empty.
     */
    public static List<Long> getSkipExistNumberRuleAutoIncrementNumberLongList(Long modelIdLong, List<String> ruleBaseNumberStringList) {
        if (IDUtils.isEmptyLong(modelIdLong) || CollectionUtils.isEmpty(ruleBaseNumberStringList)) {
            throw new KDBizException(ResManager.loadResFormat("业务规则自增序号获取失败。", "RuleErrorInfo_30", "epm-eb-formplugin"));
        }
        int ruleBaseNumberStringListSizeInt = ruleBaseNumberStringList.size();
        List<Long> ruleAutoIncrementNumberLongList = getRuleAutoIncrementNumberLongList(modelIdLong, ruleBaseNumberStringListSizeInt);
        List<String> ruleNumberStringList = new ArrayList<>(ruleBaseNumberStringListSizeInt);

        for (int i = 0; i < ruleBaseNumberStringListSizeInt; i++) {
            // The rule number is the base number followed directly by the sequence value, matching
            // the colon-terminated form built by getBaseNumberString.
            ruleNumberStringList.add(ruleBaseNumberStringList.get(i) + ruleAutoIncrementNumberLongList.get(i));
        }

        QFilter qFilter1 = new QFilter("model", "=", modelIdLong);
        QFilter qFilter2 = new QFilter("number", "in", ruleNumberStringList);
        boolean existBoolean = QueryServiceHelper.exists("eb_bizruleset", new QFilter[]{qFilter1, qFilter2});
        // When any generated number already exists for the model, 100 numbers are drawn and thrown
        // away before recursing, so the next attempt starts past the clash; the recursion repeats
        // this until no number in the batch is taken.
        if (existBoolean) {
            // skip ahead and retry when a generated number is already taken
            getRuleAutoIncrementNumberLongList(modelIdLong, 100);
            ruleAutoIncrementNumberLongList = getSkipExistNumberRuleAutoIncrementNumberLongList(modelIdLong, ruleBaseNumberStringList);
        }
        return ruleAutoIncrementNumberLongList;
    }

    /**
     * 获取规则编码的基础编码（后接自增序号）
     * 子模型：模型编码:维度编码:公式编码:
     * 非子模型：维度编码:公式编码:
     */
    public static String getBaseNumberString(RuleManageRowPojo ruleManageRowPojo, FormulaPojo formulaPojo) {
        String baseNumberString = getBaseNumberWithoutModelNumberString(ruleManageRowPojo, formulaPojo);
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());

        // Sub-models prefix the model number so that rule codes stay distinct across models.
        if (getSubModelBoolean(modelIdLong)) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
            return (modelCacheHelper.getModelobj().getNumber() + ":" + baseNumberString);
        }

        return baseNumberString;
    }

    /**
     * 获取规则编码的基础编码，不包含模型编码
     * 维度编码:公式编码:
     */
    public static String getBaseNumberWithoutModelNumberString(RuleManageRowPojo ruleManageRowPojo, FormulaPojo formulaPojo) {
        return (ruleManageRowPojo.getDimensionNumberString() + ":" + formulaPojo.getNumberString() + ":");
    }

    /**
     * Builds the member references made by each rule's scope of application. Returns null, not an
     * empty list, when the input is null or empty.
     */
    public static List<MemberQuoteDao> getScopeOfApplicationMemberQuoteDaoList(List<RuleManageRowPojo> ruleManageRowPojoList) {
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return null;
        }

        List<MemberQuoteDao> memberQuoteDaoList = new LinkedList<>();
        // The model of the first row is used for every row, so all rows must belong to the same
        // model.
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // Period variables are loaded once for the whole model and reused for every row instead of
        // queried per member.
        List<EbPeriodvariable> ebPeriodvariableList = OrmBuilder.clazz(EbPeriodvariable.class).field("fid", "fnumber", "fdimensionid", "fmodelid", "fgrouptype").whereEqual("fmodelid", modelIdLong).toRowList();

        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelIdLong);
        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
            Long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
            modelCacheHelper.getViewsByBusModel(businessModelIdLong);
            Long ruleIdLong = ObjUtils.getLong(ruleManageRowPojo.getIdString());
            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();

            if (CollectionUtils.isEmpty(ruleRangePojoList)) {
                continue;
            }
            for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {

                // The included and the removed member lists are both scanned, so a member excluded
                // from the range still counts as referenced by the rule.
                for (List<RuleRangMemberPojo> ruleRangMemberPojoList : Lists.newArrayList(ruleRangePojo.getRuleRangMemberPojoList(), ruleRangePojo.getRemoveRuleRangMemberPojoList())) {
                    if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                        continue;
                    }
                    // The dimension is looked up once per range list; a range number not in the
                    // dimension map leaves this null and any member in that list then fails on
                    // dimension.getId().
                    Dimension dimension = dimensionMap.get(ruleRangePojo.getNumberString());
                    for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
                        // Property members are recorded as attribute-value quotes via the property
                        // cache and skip the ordinary member lookup below; a missing property
                        // value throws.
                        if (Boolean.TRUE.equals(ruleRangMemberPojo.getPropBoolean())) {
                            RuleRangMemberPojo propRuleRangMemberPojo = ruleRangMemberPojo.getPropRuleRangMemberPojo();
                            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(ruleRangePojo.getNumberString(), propRuleRangMemberPojo.getNumberString(), ruleRangMemberPojo.getNumberString());
                            memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                    dimension.getId(), propertyValue.getId(), MemberTypeEnum.ATTRIBUTEVALUE, MemberQuoteResourceEnum.BizRule, ruleIdLong));
                            continue;
                        } else if (Boolean.TRUE.equals(ruleRangMemberPojo.getVariable())) {
                            Long dimensionIdLong = dimension.getId();
                            for (EbPeriodvariable ebPeriodvariable : ebPeriodvariableList) {
                                if (!dimensionIdLong.equals(ebPeriodvariable.getDimensionidLong())) {
                                    continue;
                                }
                                // Loops over all period variables of the rule's dimension; a
                                // variable is added for each matching number, and nothing stops
                                // the same variable from being added twice if numbers repeat.
                                if (ebPeriodvariable.getNumberString().equals(ruleRangMemberPojo.getNumberString())) {
                                    memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                            dimension.getId(), ebPeriodvariable.getIdLong(), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.BizRule, ruleIdLong));
                                } else if ("@BaseY".equals(ebPeriodvariable.getNumberString())) {
                                    memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                            dimension.getId(), ebPeriodvariable.getIdLong(), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.BizRule, ruleIdLong));
                                }
                            }
                            continue;
                        }

                        // Ordinary members are resolved within the chosen view; members not found
                        // in the cache are silently left out.
                        Long viewId = IDUtils.toLong(ruleRangMemberPojo.getViewIdString());
                        Member member = modelCacheHelper.getMember(dimension.getNumber(), viewId, ruleRangMemberPojo.getNumberString());
                        if (member != null) {
                            MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                    dimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong);
                            // The view id is registered against the member id for this quote
                            // before the quote is added, so later lookups can tell which view the
                            // reference came from.
                            RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), viewId, memberQuoteDao);
                            memberQuoteDaoList.add(memberQuoteDao);
                        }
                    }
                }

            }
        }

        return memberQuoteDaoList;
    }

    /**
     * Builds the member references made by each rule's formula parts: plain members, non-main
     * members and variables, and members used inside function arguments. Returns null when the
     * input is null or empty.
     */
    public static List<MemberQuoteDao> getFormulaMemberQuoteDaoList(List<RuleManageRowPojo> ruleManageRowPojoList) {
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return null;
        }

        List<MemberQuoteDao> memberQuoteDaoList = new LinkedList<>();
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        List<EbPeriodvariable> ebPeriodvariableList = OrmBuilder.clazz(EbPeriodvariable.class).field("fid", "fnumber", "fdimensionid", "fmodelid", "fgrouptype").whereEqual("fmodelid", modelIdLong).toRowList();

        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
            Dimension mainDimension = dimensionMap.get(ruleManageRowPojo.getDimensionNumberString());
            // Rows whose main dimension is not in the model are skipped entirely, including all of
            // their formulas.
            if (mainDimension == null) {
                continue;
            }
            Long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
            modelCacheHelper.getViewsByBusModel(businessModelIdLong);
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();

            if (CollectionUtils.isEmpty(formulaPojoList)) {
                continue;
            }

            Long ruleIdLong = ObjUtils.getLong(ruleManageRowPojo.getIdString());
            for (FormulaPojo formulaPojo : formulaPojoList) {
                // Parts with no type cannot be classified and are ignored.
                if (formulaPojo == null || StringUtils.isBlank(formulaPojo.getTypeString())) {
                    continue;
                }

                if ("member".equals(formulaPojo.getTypeString())) {

                    Long viewId = IDUtils.toLong(formulaPojo.getViewIdString());
                    Member member = modelCacheHelper.getMember(mainDimension.getNumber(), viewId, formulaPojo.getNumberString());
                    if (member != null) {
                        MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                mainDimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong);
                        RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), viewId, memberQuoteDao);
                        memberQuoteDaoList.add(memberQuoteDao);
                    }

                    List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                    if (CollectionUtils.isEmpty(notMainMemberList)) {
                        continue;
                    }
                    for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                        // Entries without a numeric member id are skipped before the dimension
                        // lookup, so text-only references never produce a quote.
                        if (formulaMembPojo == null || !NumberUtils.isCreatable(formulaMembPojo.getMemberIdString())) {
                            continue;
                        }
                        Dimension notMainDimension = dimensionMap.get(formulaMembPojo.getDimNumber());
                        if (notMainDimension == null) {
                            continue;
                        }
                        if (Boolean.TRUE.equals(formulaMembPojo.isVariable())) {
                            Long dimensionIdLong = notMainDimension.getId();
                            // Only the first variable matching both dimension and number is used;
                            // when none matches, no quote is added.
                            EbPeriodvariable ebPeriodvariable = LambdaUtils.getTarget(ebPeriodvariableList, item -> dimensionIdLong.equals(item.getDimensionidLong()) && item.getNumberString().equals(formulaMembPojo.getNumberString()));
                            if (ebPeriodvariable == null) {
                                continue;
                            }
                            memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                    notMainDimension.getId(), ebPeriodvariable.getIdLong(), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.BizRule, ruleIdLong));
                            continue;
                        }

                        Long _viewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                        member = modelCacheHelper.getMember(notMainDimension.getNumber(), _viewId, formulaMembPojo.getNumberString());
                        if (member != null) {
                            MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                    notMainDimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong);
                            RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), _viewId, memberQuoteDao);
                            memberQuoteDaoList.add(memberQuoteDao);
                        }
                    }

                } else if ("function".equals(formulaPojo.getTypeString())) {

                    // New-style functions report their own references; the classic argument
                    // parsing below still runs for them afterwards.
                    if (formulaPojo.isNewFun()) {
                        IRuleFunction iRuleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
                        List<MemberQuoteDao> funQuoteList = iRuleFunction.genFunctionRefQuote(modelIdLong, businessModelIdLong, ruleIdLong);
                        if (funQuoteList != null) {
                            memberQuoteDaoList.addAll(funQuoteList);
                        }
                    }

                    List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
                    if (CollectionUtils.isEmpty(subFormulaPojoList)) {
                        continue;
                    }
                    String toolEnumKeyString = formulaPojo.getToolEnumKeyString();
                    if (RuleFunctionEnum.IsChild.name().equals(toolEnumKeyString)) {
                        // IsChild is read positionally: only lists of exactly six parts are
                        // handled, with the dimension at index 2 and the member at index 4; any
                        // other size is skipped.
                        if (subFormulaPojoList.size() != 6) {
                            continue;
                        }
                        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
                        if (!"indivisible".equals(dimensionFormulaPojo.getTypeString())) {
                            continue;
                        }
                        FormulaPojo memberFormulaPojo = subFormulaPojoList.get(4);
                        if (!"member".equals(memberFormulaPojo.getTypeString())) {
                            continue;
                        }
                        // No null check is made here, so a dimension number not found in the model
                        // throws when the member is looked up.
                        Dimension dimension = dimensionMap.get(dimensionFormulaPojo.getNumberString());

                        Long viewId = IDUtils.toLong(memberFormulaPojo.getViewIdString());
                        Member member = modelCacheHelper.getMember(dimension.getNumber(), viewId, memberFormulaPojo.getNumberString());
                        if (member != null) {
                            MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                    dimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong);
                            RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), viewId, memberQuoteDao);
                            memberQuoteDaoList.add(memberQuoteDao);
                        }
                    } else if (RuleFunctionEnum.Count.name().equals(toolEnumKeyString)) {
                        // Count needs at least six parts; index 2 holds the dimension and every
                        // part from index 4 onward that is a member is treated as a range-suffixed
                        // member number.
                        if (subFormulaPojoList.size() < 6) {
                            continue;
                        }
                        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
                        if (!"indivisible".equals(dimensionFormulaPojo.getTypeString())) {
                            continue;
                        }

                        for (int i = 4; i < subFormulaPojoList.size(); i++) {
                            FormulaPojo memberFormulaPojo = subFormulaPojoList.get(i);
                            if (!"member".equals(memberFormulaPojo.getTypeString())) {
                                continue;
                            }
                            String memberNumberString = memberFormulaPojo.getNumberString();
                            if (StringUtils.isBlank(memberNumberString)) {
                                continue;
                            }
                            // strip the trailing ".range" suffix to get the member number
                            String[] memberNumberRangeStringArray = memberNumberString.split("\\.");
                            if (ArrayUtils.isEmpty(memberNumberRangeStringArray)) {
                                continue;
                            }
                            // Drops the last dot-separated segment and its dot, e.g. "A.B.all" has
                            // length 7 and last segment "all" of length 3, so 7 - 3 - 1 = 4 keeps
                            // "A.B". A number with no dot gives a one-element array and a length
                            // of -1, which throws.
                            String realMemberNumberString = memberNumberString.substring(0, memberNumberString.length() - memberNumberRangeStringArray[memberNumberRangeStringArray.length - 1].length() - 1);

                            Dimension dimension = dimensionMap.get(dimensionFormulaPojo.getNumberString());
                            Long viewId = IDUtils.toLong(memberFormulaPojo.getViewIdString());

                            Member member = modelCacheHelper.getMember(dimension.getNumber(), viewId, realMemberNumberString);
                            if (member != null) {
                                MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                        dimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong);
                                RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), viewId, memberQuoteDao);
                                memberQuoteDaoList.add(memberQuoteDao);
                            }
                        }

                    } else if (RuleFunctionEnum.RecognitionP.name().equals(toolEnumKeyString)
                            || RuleFunctionEnum.RecognitionPC.name().equals(toolEnumKeyString)
                            || RuleFunctionEnum.RecognitionSP.name().equals(toolEnumKeyString)) {
                        // The Recognition functions resolve their member arguments against the
                        // Account dimension, and their non-main members against each member's own
                        // dimension.
                        Dimension accountDim = dimensionMap.get(SysDimensionEnum.Account.getNumber());
                        for (FormulaPojo subFormulaPojo : subFormulaPojoList) {
                            if (subFormulaPojo == null) {
                                continue;
                            }
                            if ("member".equals(subFormulaPojo.getTypeString())) {

                                Long viewId = IDUtils.toLong(subFormulaPojo.getViewIdString());
                                Member member = modelCacheHelper.getMember(accountDim.getNumber(), viewId, subFormulaPojo.getNumberString());
                                if (member != null) {
                                    MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                            accountDim.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong);
                                    RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), viewId, memberQuoteDao);
                                    memberQuoteDaoList.add(memberQuoteDao);
                                }

                                List<FormulaMembPojo> notMainMemberList = subFormulaPojo.getNotMainMemberList();
                                if (CollectionUtils.isEmpty(notMainMemberList)) {
                                    continue;
                                }
                                for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                                    Dimension dimension = dimensionMap.get(formulaMembPojo.getDimNumber());
                                    if (dimension == null) {
                                        continue;
                                    }
                                    Long _viewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                                    member = modelCacheHelper.getMember(dimension.getNumber(), _viewId, formulaMembPojo.getNumberString());
                                    if (member != null) {
                                        MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                                dimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong);
                                        RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), _viewId, memberQuoteDao);
                                        memberQuoteDaoList.add(memberQuoteDao);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return memberQuoteDaoList;
    }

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
    /**
     *
     * 获取相对函数中未在适用范围内指定的维度
     *
     *
     */
    private static void checkRelationFuncRangeItem(IModelCacheHelper iModelCacheHelper,
                                                   List<RuleRangePojo> ruleRangePojoList,
                                                   List<CheckRangeItemPojo> checkRangeItemPojoList,
                                                   FormulaPojo formulaPojo,
                                                   List<String> leftDimensionNumberStringList){

        // Collects the outer function name plus every nested function name, so a CurrMBR anywhere
        // in the chain exempts the dimension from the range check.
        IRuleFunction ruleFunction=RuleJsUtils.functionFormulaPojoToRuleFunction(iModelCacheHelper,formulaPojo);

        Set<String> funSet = new HashSet<>(16);

        funSet.add(ruleFunction.getFunctionName());

        putInChildFun(funSet,ruleFunction);
        Map<String,Object> allValues = ruleFunction.getAllValues();
        String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        // Reports the function's target dimension only when it belongs to the left account's
        // dataset and no CurrMBR appears in the nesting. If the rule range already has members for
        // that dimension, nothing is added.
        if(!funSet.contains(RuleFunctionEnum.CurrMBR.getName())
                && leftDimensionNumberStringList.contains(dimNumber)){
            RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleRangePojoList, item->item.getNumberString().equals(dimNumber));
            if(ruleRangePojo!=null && CollectionUtils.isNotEmpty(ruleRangePojo.getRuleRangMemberPojoList())){
                return;
            } else {
                CheckRangeItemPojo checkRangeItemPojo = new CheckRangeItemPojo();
                checkRangeItemPojo.setFormulaPojo(formulaPojo);
                FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
                // dimNumber must name a dimension known to the model cache, because the returned
                // Dimension is used without a null check.
                Dimension dimension = iModelCacheHelper.getDimension(dimNumber);
                formulaMembPojo.setDimNumber(dimension.getNumber());
                formulaMembPojo.setDimensionNameString(dimension.getName());
                checkRangeItemPojo.setFormulaMembPojo(formulaMembPojo);
                checkRangeItemPojoList.add(checkRangeItemPojo);
            }
        }
    }

    /**
     * Walks nested functions depth-first through the dimmember, dimmemberrange and
     * relation-function slots, adding each child's name. It recurses only while the current level
     * carries the childIsFun key.
     */
    public static void putInChildFun(Set<String> ruleFunSet,IRuleFunction ruleFunction){
        Map<String,Object> allValues = ruleFunction.getAllValues();

        if(allValues.containsKey("childIsFun")){
            String funStr= (String) allValues.get("dimmember");

            if(StringUtils.isNotEmpty(funStr)){
                RuleFunction childFun= RuleFunctionFactory.fromJsonString(funStr);
                ruleFunSet.add(childFun.getFunctionName());
                putInChildFun(ruleFunSet,childFun);
            }


            String funStr2= (String) allValues.get("dimmemberrange");

            if(StringUtils.isNotEmpty(funStr2)){
                RuleFunction childFun= RuleFunctionFactory.fromJsonString(funStr2);
                ruleFunSet.add(childFun.getFunctionName());
                putInChildFun(ruleFunSet,childFun);
            }

            String funStr3= (String) allValues.get(FunctionItemEnum.RELATIONFUN.getKey());

            if(StringUtils.isNotEmpty(funStr3)){
                RuleFunction childFun= RuleFunctionFactory.fromJsonString(funStr3);
                ruleFunSet.add(childFun.getFunctionName());
                putInChildFun(ruleFunSet,childFun);
            }


        }


    }

    /**
     * Returns null rather than an empty set when no dimension lacks a range entry, so callers must
     * check for null.
     */
    public static Set<String> getDimensionNumberStringSet(
            Long modelIdLong
            , String mainDimensionNumberString
            , RuleManageRowPojo ruleManageRowPojo){
        List<CheckRangeItemPojo> checkRangeItemPojoList = getCheckRangeItemPojoList(modelIdLong,mainDimensionNumberString,ruleManageRowPojo);
        // An empty result becomes null here, not an empty set.
        if(CollectionUtils.isEmpty(checkRangeItemPojoList)) return null;
        Set<String> dimensionNumberStringSet = checkRangeItemPojoList.stream().map(item->item.getFormulaMembPojo().getDimNumber()).collect(Collectors.toSet());
        return dimensionNumberStringSet;
    }
    public static List<CheckRangeItemPojo> getCheckRangeItemPojoList(
            Long modelIdLong
            , String mainDimensionNumberString
            , RuleManageRowPojo ruleManageRowPojo){
        IModelCacheHelper iModelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        boolean accountDimensionBoolean = SysDimensionEnum.Account.getNumber().equals(mainDimensionNumberString);

        List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
        String leftAccountMemberNumberString = LambdaUtils.get(() -> {
            if(accountDimensionBoolean){
                List<FormulaPojo> formulaPojoList1 = ruleManageRowPojo.getFormulaPojoList();
                if(CollectionUtils.isEmpty(formulaPojoList1)) return null;
                FormulaPojo formulaPojo1 = formulaPojoList1.get(0);
                if(formulaPojo1 == null) return null;
                return formulaPojo1.getNumberString();
            }
            RuleRangePojo ruleRangePojo1 = LambdaUtils.getTarget(ruleRangePojoList, item->SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if(ruleRangePojo1 == null) return null;
            RuleRangMemberPojo ruleRangMemberPojo = LambdaUtils.getTarget(ruleRangePojo1.getRuleRangMemberPojoList(), item->item != null);
            if(ruleRangMemberPojo == null) return null;
            return ruleRangMemberPojo.getNumberString();
        });
        Member leftAccountMember = iModelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),null,leftAccountMemberNumberString);
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        List<CheckRangeItemPojo> checkRangeItemPojoList = Lists.newArrayList();
        // Starts at index 2, so the first two formula entries are never checked; entry 0 is read
        // separately as the left-hand account member when the main dimension is Account.
        for (int j = 2; j < formulaPojoList.size(); j++) {
            FormulaPojo formulaPojo = formulaPojoList.get(j);
            boolean yearValueFunc = "function".equals(formulaPojo.getTypeString())
                    && RuleFunctionEnum.YearValue.getName().equals(formulaPojo.getToolEnumKeyString());
            boolean relationFunc = "function".equals(formulaPojo.getTypeString())
                    && RuleFunctionEnum.isRelationFunction(formulaPojo.getToolEnumKeyString());
            boolean isMember = "member".equals(formulaPojo.getTypeString());
            boolean checkFlag = isMember || yearValueFunc || relationFunc;
            if(!checkFlag){ // 只有成员，年初函数，相对函数需校验维度是否存在
                continue;
            }
            List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
            // 年初函数取第三个子公式的非主维成员
            if(yearValueFunc){
                // For a year-value function only the third sub-formula's non-main members are
                // checked, so the sub-formula list must hold at least three entries or this
                // throws.
                notMainMemberList = formulaPojo.getSubFormulaPojoList().get(2).getNotMainMemberList();
            }
            List<FormulaMembPojo> finalNotMainMemberList = notMainMemberList;
            Member rightAccountMember = LambdaUtils.get(() -> {
                if(accountDimensionBoolean){
                    return iModelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),null,formulaPojo.getNumberString());
                }
                if(CollectionUtils.isEmpty(finalNotMainMemberList)) return null;
                FormulaMembPojo formulaMembPojo1 = LambdaUtils.getTarget(finalNotMainMemberList, item->SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
                if(formulaMembPojo1 == null) return null;
                return iModelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),null,formulaMembPojo1.getNumberString());
            });
            // When the right side names no account member of its own, it falls back to the left
            // account, so the two dimension lists match and the intersection is just the left
            // dataset's dimensions.
            if(rightAccountMember == null){
                rightAccountMember = leftAccountMember;
            }
            // leftAccountMember comes from the cache and has no null check; if the left account
            // number is missing or unknown, this dereference fails.
            List<Dimension> leftDimensionList = iModelCacheHelper.getDimensionList(leftAccountMember.getDatasetId());
            List<Dimension> rightDimensionList = iModelCacheHelper.getDimensionList(rightAccountMember.getDatasetId());
            List<String> leftDimensionNumberStringList = leftDimensionList.stream().map(item->item.getNumber()).collect(Collectors.toList());
            List<String> rightDimensionNumberStringList = rightDimensionList.stream().map(item->item.getNumber()).collect(Collectors.toList());
            Collection<String> intersectionDimensionNumberStringCollection = CollectionUtils.intersection(leftDimensionNumberStringList,rightDimensionNumberStringList);
            if(CollectionUtils.isEmpty(intersectionDimensionNumberStringCollection)) continue; //左右两侧的交集维度为空
            // The main dimension and Metric never need a range entry, so they are removed before
            // the per-member check. An empty remainder skips the formula.
            intersectionDimensionNumberStringCollection.remove(mainDimensionNumberString);
            intersectionDimensionNumberStringCollection.remove(SysDimensionEnum.Metric.getNumber());
            if(CollectionUtils.isEmpty(intersectionDimensionNumberStringCollection)) continue;//去除主维度和度量后的交集维度为空
            //如果科目明细带维度（notMainMemberList），且
            //非变量>在详细性不一致的维度间交集里全局范围未设定
            if(CollectionUtils.isNotEmpty(notMainMemberList) && (isMember||yearValueFunc)){
                for(FormulaMembPojo formulaMembPojo : notMainMemberList){
                    if(formulaMembPojo == null) continue;
                    if(formulaMembPojo.isVariable()) continue;
                    if(!intersectionDimensionNumberStringCollection.contains(formulaMembPojo.getDimNumber())) continue;
                    // A dimension counts as covered only if the rule range lists it with at least
                    // one member. A range entry with an empty member list still gets reported.
                    RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleRangePojoList, item->item.getNumberString().equals(formulaMembPojo.getDimNumber()));
                    if(ruleRangePojo!=null && CollectionUtils.isNotEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                        continue;
                    }
                    CheckRangeItemPojo checkRangeItemPojo = new CheckRangeItemPojo();
                    checkRangeItemPojo.setFormulaPojo(formulaPojo);
                    checkRangeItemPojo.setFormulaMembPojo(formulaMembPojo);
                    checkRangeItemPojoList.add(checkRangeItemPojo);
                }
                FormulaPojo childFormulaPojo = formulaPojo.getChildFormulaPojo();
                // A year-value function may wrap a relation function as its child. That child is
                // checked against the left dataset's dimensions just like a top-level relation
                // function.
                if(yearValueFunc && childFormulaPojo!=null){
                    checkRelationFuncRangeItem(
                            iModelCacheHelper
                            , ruleRangePojoList
                            , checkRangeItemPojoList
                            , childFormulaPojo
                            , leftDimensionNumberStringList);
                }
            }
            if(relationFunc){
                checkRelationFuncRangeItem(
                        iModelCacheHelper
                        , ruleRangePojoList
                        , checkRangeItemPojoList
                        , formulaPojo
                        , leftDimensionNumberStringList);
            }
        }
        return checkRangeItemPojoList;
    }


    /**
     * 公式两侧的科目成员维度详细级别不一致时，取左侧科目成员所在模型的其它维度与右侧成员进行交集，导出的全局适用范围维度则需要在另一侧也包含，如不包含则报错提示。
     *
     */
    public static void checkLeftRightAccountDimRange(List<FormulaMemberPojo> formulaMembs,
                                                     List<FormulaCondition> conditions,
                                                     IModelCacheHelper modelCacheHelper,
                                                     RuleManageRowPojo ruleManageRowPojo
    ){
        // With fewer than two members there is no right side to compare against, so nothing is
        // checked.
        if(formulaMembs == null || formulaMembs.size() < 2)
            return;
        FormulaMemberPojo leftMember = formulaMembs.get(0);
        Set<String> rightMembRangeDimNums = new HashSet<>(16);
        // Left-side range dimensions come from the rule's global conditions, while right-side ones
        // come from each right member's own referenced dimensions.
        Set<String> leftMembRangeDimNums = new HashSet<>(conditions.size());
        conditions.forEach(rangeDim -> leftMembRangeDimNums.add(rangeDim.getDimensionNumber()));
        Member leftAccountMemb = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),null,leftMember.getMainDimMemberId());
        // Caches the dimension maps by dataset id so that right members sharing a dataset trigger
        // only one lookup.
        Map<Long, Map<String, Dimension>> cacheDataSet = new HashMap<>();
        Map<String, Dimension> leftMembAllDims = getRefDims(leftAccountMemb.getDatasetId(),cacheDataSet,modelCacheHelper);
        for(int i = 1; i < formulaMembs.size(); i++){
            FormulaMemberPojo rightMember = formulaMembs.get(i);
            Member rightAccountMemb = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),null,rightMember.getMainDimMemberId());
            if(null == rightAccountMemb)
                continue;
            // Members in the same dataset share one dimension set and cannot disagree, so only
            // cross-dataset pairs are checked.
            if(leftAccountMemb.getDatasetId().equals(rightAccountMemb.getDatasetId()))
                continue;
            // The right-side set is reused across iterations, so it is cleared before each
            // member's dimensions are added.
            rightMembRangeDimNums.clear();
            rightMember.getRefDimMembers().forEach(memb->rightMembRangeDimNums.add(memb.getDimNumber()));
            Map<String, Dimension> rigthMembAllDims = getRefDims(rightAccountMemb.getDatasetId(), cacheDataSet, modelCacheHelper);
            kd.epm.eb.common.model.Pair<Boolean, Dimension> missDimInfo = checkBizModelDimContain(leftMembRangeDimNums,rightMembRangeDimNums,leftMembAllDims,rigthMembAllDims);
            if(null != missDimInfo){
                // Key true means the missing dimension belongs to the left account's dataset, so
                // the message names the left member; false names the right member.
                if(missDimInfo.getKey()){
                    String error = ResManager.loadResFormat("第%1行规则中，%2的维度%3是右侧科目所在数据集没有的维度，请手动指定适用范围。"
                            , "RuleErrorInfo_48", "epm-eb-formplugin"
                            , ruleManageRowPojo.getOrderNumberInteger()
                            , toStringFormulaMemb(leftMember)
                            , missDimInfo.getValue().getName());
                    throw new KDBizException(error);
                }
                String error = ResManager.loadResFormat("第%1行规则中，%2的维度%3是右侧科目所在数据集没有的维度，请手动指定适用范围。"
                        , "RuleErrorInfo_49", "epm-eb-formplugin"
                        , ruleManageRowPojo.getOrderNumberInteger()
                        , toStringFormulaMemb(rightMember)
                        , missDimInfo.getValue().getName());
                throw new KDBizException(error);
            }
        }
    }

    /**
     * Returns the dataset's dimensions without Account, keeping the cache's order. The expected
     * size is one less than the full map because Account is dropped.
     */
    public static Map<String, Dimension> getRefDims(Long bizModelId,Map<Long,Map<String, Dimension>> cacheDataSet,IModelCacheHelper modelCacheHelper){
        return cacheDataSet.computeIfAbsent(bizModelId,v->{
            Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap(bizModelId);
            Map<String, Dimension> notAccdimensionMap = Maps.newLinkedHashMapWithExpectedSize(dimensionMap.size()-1);
            dimensionMap.forEach((k,dim)->{
                if(!SysDimensionEnum.Account.getNumber().equals(k))
                    notAccdimensionMap.put(k,dim);
            });
            return notAccdimensionMap;
        });
    }

    /**
     * Returns the first dimension that exists on one side only and is not covered by that side's
     * range. Left-side gaps are checked before right-side gaps, and null means both sides are
     * consistent. For example, if the left dataset has Entity and Project, the right has only
     * Entity, and the conditions omit Project, the result is (true, Project).
     */
    public static kd.epm.eb.common.model.Pair<Boolean,Dimension> checkBizModelDimContain(Set<String> leftMembRangeDimNums,Set<String> rightMembRangeDimNums,Map<String, Dimension> leftMembAllDims,Map<String, Dimension> rigthMembAllDims){
        for(Map.Entry<String, Dimension> dim : leftMembAllDims.entrySet()){
            if(!rigthMembAllDims.containsKey(dim.getKey())
                    && !leftMembRangeDimNums.contains(dim.getKey())){ //适用范围不包含此维度
                return new kd.epm.eb.common.model.Pair(true,dim.getValue());
            }
        }
        for(Map.Entry<String, Dimension> dim : rigthMembAllDims.entrySet()){
            if(!leftMembAllDims.containsKey(dim.getKey())
                    && !rightMembRangeDimNums.contains(dim.getKey())){ //适用范围不包含此维度
                return new kd.epm.eb.common.model.Pair(false,dim.getValue());
            }
        }
        return null;
    }

    /**
     *
     * 根据成员举例FormulaMemberPojo转为String
     *
     * 目前仅取科目成员即可。
     */
    public static String toStringFormulaMemb(FormulaMemberPojo formulaMemberInfo) {
        // Only Account-dimension members are printed, as name(number). If several exist they are
        // joined with no separator.
        StringBuilder showVal = new StringBuilder();
        formulaMemberInfo.getRefDimMembers().forEach(dimMemberPojo->{
            String dimNumber = dimMemberPojo.getDimNumber();
            if (null != dimNumber && dimNumber.equals(SysDimensionEnum.Account.getNumber())) {
                showVal.append(dimMemberPojo.getName()).append("(").append(dimMemberPojo.getNumber()).append(")");
            }
        });
        // If the member has no Account entry, this throws instead of returning an empty label.
        if(showVal.length() != 0)
            return showVal.toString();
        throw new KDBizException(ResManager.loadKDString("成员信息返回出错。", "RuleManagePlugin2_68", "epm-eb-formplugin"));
    }

    /**
     *
     * 初始化BizRuleSet
     *
     */
    public static DynamicObject getRuleDynamicObj(DynamicObject ruleDynamicObject,Long idLong, Long modelId) {
        // Id, creation date and creator are set only on a new object. Model, modify date and
        // modifier are refreshed on every call.
        if(ruleDynamicObject == null){
            ruleDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bizruleset");
            ruleDynamicObject.set("id",idLong);
            ruleDynamicObject.set("createdate",TimeServiceHelper.now());
            ruleDynamicObject.set("creater", RequestContext.get().getCurrUserId());
        }
        ruleDynamicObject.set("model",modelId);
        ruleDynamicObject.set("modifydate", TimeServiceHelper.now());
        ruleDynamicObject.set("modifier",RequestContext.get().getCurrUserId());

        return ruleDynamicObject;
    }


    public static String getFormulaShowString(List<FormulaPojo> formulaPojoList) {
        StringBuilder stringBuilder=new StringBuilder();
        // Concatenates the value strings with no separator, so the result is the formula text in
        // list order.
        for(FormulaPojo  formulaPojo:formulaPojoList){
            String valueString=formulaPojo.getValueString();
            stringBuilder.append(valueString);
        }
        return stringBuilder.toString();
    }

    /**
     * 规则引用信息初始化
     */
    public static List<MemberQuoteDao> getMemberQuoteDaoList(RuleAuditPojo ruleAuditPojo) {
        // Read-only rows are left out, so only editable rows produce quote records.
        List<RuleManageRowPojo> ruleManageRowPojoList=ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().stream()
                .filter(item-> !Boolean.TRUE.equals(item.getReadOnlyBoolean()))
                .collect(Collectors.toList());
        return getMemberQuoteDaoList(ruleManageRowPojoList);
    }

	public static List<DynamicObject> getRuleDynamicObjectList(RuleAuditPojo ruleAuditPojo){
		List<RuleManageRowPojo> ruleManageRowPojoList = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList();
		List<Long> ruleIdLongList = ruleManageRowPojoList.stream().map(e -> ObjUtils.getLong(e.getIdString())).collect(Collectors.toList());
		//加载已存在的规则
		Map<Long, DynamicObject> ruleDynamicObjectMap = LambdaUtils.get(() -> {
			DynamicObject[] ruleDynamicObjectArray = BusinessDataServiceHelper.load(ruleIdLongList.toArray(),EntityMetadataCache.getDataEntityType("eb_bizruleset"));
			if (ArrayUtils.isEmpty(ruleDynamicObjectArray)) {
				// The empty map makes every row fall through to building a new object below.
				return Collections.emptyMap();
			}
			// toMap throws if two loaded objects share an id.
			return Arrays.stream(ruleDynamicObjectArray).collect(Collectors.toMap(ruleDynamicObject -> ruleDynamicObject.getLong("id"),ruleDynamicObject -> ruleDynamicObject));
		});

		List<DynamicObject> ruleDynamicObjectList= new ArrayList<>(16);
		ruleAuditPojo.setFunctionList(new ArrayList<>(16));
		// Model and business model are taken from the first row and applied to every row. An empty
		// row list fails here with an index exception.
		RuleManageRowPojo firstRuleManageRowPojo = ruleManageRowPojoList.get(0);
		Long modelIdLong = ObjUtils.getLong(firstRuleManageRowPojo.getModelIdLongString());
		Long businessModelIdLong = ObjUtils.getLong(firstRuleManageRowPojo.getBusinessModelIdLongString());

		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
		List<EbPeriodvariable> ebPeriodvariableList = OrmBuilder.clazz(EbPeriodvariable.class)
				.field(new String[]{"fid", "fnumber", "fdimensionid", "fmodelid", "fgrouptype"})
				.whereEqual("fmodelid", modelIdLong).toRowList();

		int sizeInt = ruleManageRowPojoList.size();
		for (int i=0; i < sizeInt; i++){
			RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
			//只读规则不重新设置
			if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
				continue;
			}
			// Order numbers are 1-based positions in the full list, so skipped read-only rows
			// still use up a number. For example, if row 0 is read-only, the next row gets order
			// 2. Error messages below quote this number.
			ruleManageRowPojo.setOrderNumberInteger(i + 1);
			Dimension mainDimension = modelCacheHelper.getDimension(ruleManageRowPojo.getDimensionNumberString());
			Long ruleIdLong = ObjUtils.getLong(ruleManageRowPojo.getIdString());

			//取已存在的规则对象，不存在则新建
			DynamicObject ruleDynamicObject = ruleDynamicObjectMap.get(ruleIdLong);
			if (ruleDynamicObject == null) {
				ruleDynamicObject = getRuleDynamicObj(ruleDynamicObject, ruleIdLong, modelIdLong);
			}
			ruleDynamicObjectList.add(ruleDynamicObject);
			String numberString = ruleManageRowPojo.getNumberString();
			ruleDynamicObject.set("number", numberString); //规则唯一编码
			ruleDynamicObject.set("bizctrlrange", businessModelIdLong); //设置业务模型id
			// The name is checked after number and business model are already set, so a failure
			// leaves this object partly updated.
			if (StringUtils.isBlank(ruleManageRowPojo.getNameString()) || ruleManageRowPojo.getNameString().length() > 50){
				throw new KDBizException(ResManager.loadResFormat("第%1规则的名称不允许为空，且不允许超过50个字符。",
						"RuleErrorInfo_62", "epm-eb-formplugin",new Object[]{ruleManageRowPojo.getOrderNumberInteger()}));
			}
			ruleDynamicObject.set("name", ruleManageRowPojo.getNameString()); //设置名称
			ruleDynamicObject.set("description", ruleManageRowPojo.getNoteString()); //设置描述
			ruleDynamicObject.set("status", ruleManageRowPojo.getEnableBoolean()); //设置生效
			ruleDynamicObject.set("executerange", ruleManageRowPojo.getExecuterangeString()); //设置执行范围
			ruleDynamicObject.set("maindimension", mainDimension.getId()); //设置主维度
			ruleDynamicObject.set("bizmodels", ObjUtils.getString(getDatesetIdLong(modelIdLong, ruleManageRowPojo))); // 获取规则所属业务数据集
			ruleDynamicObject.set("rulebatch", ObjUtils.getLong(ruleManageRowPojo.getRuleBatchIdString()));
			// 使用范围

			List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
			Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(businessModelIdLong);
			List<FormulaCondition> formulaConditionList = new ArrayList<>(ruleRangePojoList.size());
			for ( RuleRangePojo ruleRangePojo: ruleRangePojoList){
				Dimension dimension = modelCacheHelper.getDimension(ruleRangePojo.getNumberString());
				FormulaCondition formulaCondition = new FormulaCondition();
				formulaCondition.setDimension(dimension.getId());
				String dimensionNumber = dimension.getNumber();
				formulaCondition.setDimensionNumber(dimensionNumber);
				formulaCondition.setDimShortNumber(dimension.getShortNumber());
				formulaCondition.setMemberList(new ArrayList<>(16));
				List<MemberCondition> memberConditionList = getMemberConditionList(ruleRangePojo,ruleRangePojo.getRuleRangMemberPojoList(), modelCacheHelper, viewMap);
				if (CollectionUtils.isNotEmpty(memberConditionList)) {
					formulaCondition.getMemberList().addAll(memberConditionList);
				}
				// Excluded members go into the same member list as included ones and are told
				// apart only by the remove flag.
				List<MemberCondition> removeMemberConditionList = getMemberConditionList(ruleRangePojo,ruleRangePojo.getRemoveRuleRangMemberPojoList(), modelCacheHelper, viewMap);
				if (removeMemberConditionList != null && !removeMemberConditionList.isEmpty()) {
					removeMemberConditionList.forEach(item ->{
						if (item != null) {
							item.setRemoveBoolean(true);
						}
					});
					formulaCondition.getMemberList().addAll(removeMemberConditionList);
				}
				formulaConditionList.add(formulaCondition);
			}
			ruleDynamicObject.set("usescope", JsonUtils.getJsonString( formulaConditionList));
			// 报表视图范围
			Map<String, String> ruleView = ruleManageRowPojo.getRuleView();
			// An empty or null view map leaves any ruleview stored earlier on an existing object
			// unchanged.
			if (ruleView != null && !ruleView.isEmpty()){
				ruleDynamicObject.set("ruleview", JsonUtils.getJsonString(ruleView));
			}

			List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
			StringBuilder formulaStringBuilder = new StringBuilder();
			StringBuilder formulaStringBuilderForParse = new StringBuilder();
			Map<String, Long> periodOffset = new HashMap<>(16);
			Map<String, FormulaMemberPojo> formulaMemberPojos = new LinkedHashMap<>(16);
			// 公式中涉及的函数
			Map<String, IRuleFunction> functionMap = new HashMap<>(16);
			for( FormulaPojo formulaPojo :  ruleManageRowPojo.getFormulaPojoList()){
				String typeString = formulaPojo.getTypeString();

				if ("member".equals(typeString)) {
					// Each save gives member items a fresh global id, so their "formult`<id>" keys
					// differ on every save. Formula strings, periodOffset and the dependency keys
					// all use these new keys.
					formulaPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
					formulaPojo.setKeyString(StrUtils.format("formult`{}", formulaPojo.getIdString()));
					FormulaMemberPojo memberPojo = new FormulaMemberPojo();
					memberPojo.setMemberKey(formulaPojo.getKeyString());
					memberPojo.setMainDimMemberId(Convert.toLong(formulaPojo.getMainMemberIdString()));
					List<DimMemberPojo> dimMemberPojoList = new ArrayList<>(16);
					memberPojo.setRefDimMembers(dimMemberPojoList);
					//主维度
					LambdaUtils.run(()->{
						Dimension dimension = modelCacheHelper.getDimension(ruleManageRowPojo.getDimensionNumberString());
						Member member = modelCacheHelper.getMember(ruleManageRowPojo.getDimensionNumberString(),IDUtils.toLong(formulaPojo.getViewIdString()), formulaPojo.getNumberString());
						if(member == null){
							throw new KDBizException(ResManager.loadResFormat("规则“%1”中ID为“%2”的维度成员不存在。", "RuleBatchModifyPlugin_4",
									"epm-eb-formplugin", new Object[] { numberString ,memberPojo.getMainDimMemberId()}));
						}

						String dataModelNumber = null;
						// A dataset number is stored only for Account members; for other
						// dimensions it stays null.
						if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
							DynamicObject dynamicObject = DatasetServiceHelper.loadDatasets(member.getDatasetId());
							dataModelNumber = dynamicObject.getString("number");
						}
						dimMemberPojoList.add(new DimMemberPojo(member.getId(), member.getNumber(), member.getLongNumber(), member.getName(),
								ruleManageRowPojo.getDimensionNumberString(), dimension.getShortNumber(), dataModelNumber));
					});

					formulaMemberPojos.put(formulaPojo.getKeyString(), memberPojo);
					List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
					if (CollectionUtils.isNotEmpty(notMainMemberList)) {
						for ( FormulaMembPojo formulaMembPojo: notMainMemberList) {

							//期间维度的动态参数：按编码找到期间变量，把其ID存至memberIdString属性
							if (SysDimensionEnum.BudgetPeriod.getNumber().equals(formulaMembPojo.getDimNumber())
									&& formulaMembPojo.isVariable()) {
								LambdaUtils.run(() -> {
									Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
									if (dimension == null) {
										return;
									}

									EbPeriodvariable ebPeriodvariable = LambdaUtils.getTarget(ebPeriodvariableList, item ->
											dimension.getId().equals(item.getDimensionidLong()) && item.getNumberString().equals(formulaMembPojo.getNumberString()));
									if (ebPeriodvariable == null) {
										return;
									}

									formulaMembPojo.setMemberIdString(ObjUtils.getString(ebPeriodvariable.getIdLong()));
									// Year-group variables keep their resolved id but get no
									// periodOffset entry. Only other variables map this item's key
									// to the variable id. A later variable in the same item
									// overwrites an earlier one.
									if (EbPeriodvariableGroupTypeEnum.YEAR.getValueStringList().contains(ebPeriodvariable.getGrouptypeString())) {
										return;
									}
									periodOffset.put(formulaPojo.getKeyString(),ebPeriodvariable.getIdLong());
								});
							} else {
								LambdaUtils.run(()->{
									Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
									// A blank number is rejected before lookup, so the message can
									// name the dimension even though no member exists.
									if(StringUtils.isBlank(formulaMembPojo.getNumberString())) {
										throw new KDBizException(ResManager.loadResFormat("规则“%1”的公式项：成员范围“%2”的维度“%3”中维度成员不存在，请重新选择。", "RuleBatchModifyPlugin_5",
												"epm-eb-formplugin", new Object[] { numberString ,formulaPojo.getValueString(), dimension.getName()}));
									}
									Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(), IDUtils.toLong(formulaMembPojo.getViewIdString()), formulaMembPojo.getNumberString());
									if(member == null){
										throw new KDBizException(ResManager.loadResFormat("规则“%1”的公式项：成员范围“%2”的维度“%3”中维度成员“%4”不存在，请重新选择。", "RuleBatchModifyPlugin_3",
												"epm-eb-formplugin", new Object[] { numberString ,formulaPojo.getValueString(), dimension.getName(),formulaMembPojo.getNumberString()}));
									}
									String dataModelNumber = null;
									if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
										DynamicObject dynamicObject = DatasetServiceHelper.loadDatasets(member.getDatasetId());
										dataModelNumber = dynamicObject.getString("number");
									}
									dimMemberPojoList.add(new DimMemberPojo(member.getId(), member.getNumber(), member.getLongNumber(), member.getName(),
											formulaMembPojo.getDimNumber(), dimension.getShortNumber(), dataModelNumber));
								});
							}
						}
					}
					formulaStringBuilder.append(StrUtils.format("MBR:[{}]",formulaPojo.getKeyString()));
					formulaStringBuilderForParse.append(StrUtils.format("MBR:[{}]",formulaPojo.getKeyString()));
				} else if ("text".equals(typeString)) {
					formulaStringBuilder.append(formulaPojo.getValueString());
					formulaStringBuilderForParse.append(formulaPojo.getValueString());
				} else if ("logic".equals(typeString)) {
					formulaStringBuilder.append(formulaPojo.getValueString());
					formulaStringBuilderForParse.append(formulaPojo.getValueString());
				} else if("function".equals(typeString)) {
					IRuleFunction ruleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
					ruleFunction.setBizRuleId(ruleIdLong);
					functionMap.put(ruleFunction.getFunctionKey(), ruleFunction);
					// 如果是新函数 解析时不存key 而是存函数本身
					if (formulaPojo.isNewFun()){
						formulaStringBuilderForParse.append(ruleFunction.genNewFunParseStr());
					} else {
						formulaStringBuilderForParse.append(StrUtils.format("MBR:[{}]",formulaPojo.getKeyString()));
					}

					formulaStringBuilder.append(StrUtils.format("MBR:[{}]", formulaPojo.getKeyString()));
				}else if("other".equals(typeString)){
					formulaStringBuilder.append(formulaPojo.getValueString());
					formulaStringBuilderForParse.append(formulaPojo.getValueString());
				}
			}

			String canParseFormula = formulaStringBuilderForParse.toString();
			// Only items that have a key are indexed; text, logic and other items usually have
			// none. Duplicate keys make toMap throw.
			Map<String, FormulaPojo> formulaPojoMap = formulaPojoList.stream().filter(filter -> StringUtils.isNotBlank(filter.getKeyString())).collect(Collectors.toMap(FormulaPojo::getKeyString, v -> v));

			// A formula made only of empty text yields a blank parse string and is rejected.
			if(StringUtils.isBlank(canParseFormula)){
				throw new KDBizException(ResManager.loadKDString("输入的公式有错误。", "RuleManagePlugin2_98", "epm-eb-formplugin", new Object[0]));
			}
			Long datasetIdLong = getLeftDataSetIdLong(ruleManageRowPojo);
			// The row index i is passed as-is, which is 0-based, unlike the order number.
			CheckEnvironment checkEnvironment = RuleSaveUtils.checkFormulaFormat(i, ruleManageRowPojo, modelIdLong, ruleManageRowPojo.getDimensionNumberString(), datasetIdLong, canParseFormula, formulaPojoMap, functionMap);
			//标记公式右边依赖的公式项
			Set<String> dependFormulaPojoKeyStringSet = checkEnvironment.getRightMemberKeys();
			// Items whose keys appear on the formula's right side are marked as dependencies. The
			// flag is only ever set here, never cleared.
			for (FormulaPojo formulaPojo : formulaPojoList) {
				if (dependFormulaPojoKeyStringSet.contains(formulaPojo.getKeyString())) {
					formulaPojo.setNeedDependBoolean(true);
				}
			}
			ruleDynamicObject.set("ifhasnotparam", checkEnvironment.isIfHasNotParam());
			ruleDynamicObject.set("formulastring", formulaStringBuilder.toString()); // 公式
			ruleDynamicObject.set("formulastringforparse", canParseFormula); // 解析用公式
			ruleDynamicObject.set("formulashow", getFormulaShowString(formulaPojoList)); // 前台显示公式
			ruleDynamicObject.set("periodoffset", JsonUtils.getJsonString(periodOffset)); // 期间偏移

			// 仅对生效的规则进行会计科目范围校验
			if (Boolean.TRUE.equals(ruleManageRowPojo.getEnableBoolean())) {
				if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
					// formulaMemberPojos keeps insertion order, so members are checked in the
					// order they appear in the formula.
					checkLeftRightAccountDimRange(new ArrayList<>(formulaMemberPojos.values()), formulaConditionList, modelCacheHelper, ruleManageRowPojo);
				}
				ruleAuditPojo.getAllFormulaConditionMap().put(ruleIdLong, formulaConditionList);
			}
			ruleAuditPojo.getFunctionList().addAll(functionMap.values());
		}
		return ruleDynamicObjectList;
	}

    /**
     * Returns a new list that is empty when the model has no rule rows; read-only rows and rows
     * without formulas add nothing.
     */
    public static List<DynamicObject> getFormulaMemberDynamicObjectList(RuleAuditPojo ruleAuditPojo) {
        List<RuleManageRowPojo> ruleManageRowPojoList = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList();
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return new ArrayList<>();
        }
        List<DynamicObject> formulaMemberDynamicObjectList = new ArrayList<>(16);
        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
                continue;
            }
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                continue;
            }
            Long ruleIdLong = ObjUtils.getLong(ruleManageRowPojo.getIdString());

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            for (int i = 0; i < formulaPojoList.size(); i++) {
                FormulaPojo formulaPojo = formulaPojoList.get(i);
                if ("member".equals(formulaPojo.getTypeString())) {
                    // Only formula items of type "member" produce a row; other item types are
                    // skipped without a row.
                    DynamicObject bizruleformulaaccDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bizrulesetacc");
                    // The row is added before its fields are set, so every member item yields
                    // exactly one row in formula order.
                    formulaMemberDynamicObjectList.add(bizruleformulaaccDynamicObject);
                    // Each row gets a fresh global id, so calling this twice for the same rule
                    // gives rows with different ids.
                    bizruleformulaaccDynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
                    bizruleformulaaccDynamicObject.set("memberkey", formulaPojo.getKeyString());
                    bizruleformulaaccDynamicObject.set("ruleid", ruleIdLong);
                    bizruleformulaaccDynamicObject.set("memberid", ObjUtils.getLong(formulaPojo.getMainMemberIdString()));
                    bizruleformulaaccDynamicObject.set("aggtype", formulaPojo.getAggType());
                    bizruleformulaaccDynamicObject.set("periodshift", formulaPojo.getPeriodShift());

                    // The first formula item is marked '1'; later items '0' if they need a dependency, else '2'
                    if (i == 0) {
                        // Index 0 is the first item of the formula, whether or not it is a member
                        // item, so a formula that starts with a non-member item has no row marked
                        // '1'.
                        bizruleformulaaccDynamicObject.set("isleft", '1');
                    } else if (Boolean.TRUE.equals(formulaPojo.getNeedDependBoolean())) {
                        bizruleformulaaccDynamicObject.set("isleft", '0');
                    } else {
                        bizruleformulaaccDynamicObject.set("isleft", '2');
                    }

                    // The result of this call is not kept; only the cache helper is used
                    // afterwards.
                    modelCacheHelper.getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
                    // The returned list is extended below with the non-main members, so it must
                    // accept additions.
                    List<FormulaMemberDto> formulaMemberDtoList = LambdaUtils.get(() -> {

                        Long viewId = IDUtils.toLong(formulaPojo.getViewIdString());
                        // The main member is looked up by the row's dimension number, the item's
                        // view and the item's number.
                        Member member = modelCacheHelper.getMember(ruleManageRowPojo.getDimensionNumberString(), viewId, formulaPojo.getNumberString());
                        return getFormulaMemberDtoList(modelCacheHelper, Lists.newArrayList(member).toArray(new Member[0]));
                    });

                    // 非主行成员
                    List<FormulaMembPojo> notMainMemberIdStringList = formulaPojo.getNotMainMemberList();
                    if (CollectionUtils.isNotEmpty(notMainMemberIdStringList)) {
                        for (FormulaMembPojo formulaMembPojo : notMainMemberIdStringList) {
                            if (!formulaMembPojo.isVariable()) {

                                // A non-variable member is looked up in its own dimension, which
                                // can differ from the row's dimension.
                                Long viewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                                Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(), viewId, formulaMembPojo.getNumberString());
                                formulaMemberDtoList.add(memberToFormulaMemberDto(member, modelCacheHelper));
                            } else {
                                // 属于非业务成员，不需要获取成员
                                FormulaMemberDto formulaMemberDto = new FormulaMemberDto();
                                formulaMemberDto.setVariable(true);
                                formulaMemberDto.setDimNumber(formulaMembPojo.getDimNumber());
                                // A variable carries the id, number and name taken from the
                                // formula item, since there is no cached member to read them from.
                                formulaMemberDto.setId(ObjUtils.getLong(formulaMembPojo.getMemberIdString()));
                                formulaMemberDto.setNumber(formulaMembPojo.getNumberString());
                                formulaMemberDto.setName(formulaMembPojo.getNameString());

                                formulaMemberDtoList.add(formulaMemberDto);
                            }
                        }
                    }

                    // The main member comes first in the JSON, followed by the non-main members in
                    // formula order.
                    bizruleformulaaccDynamicObject.set("dimenstionjsonfix", SerializationUtils.toJsonString(formulaMemberDtoList));
                }
            }
        }
        return formulaMemberDynamicObjectList;
    }

    /**
     * Checks a rule set before it is saved or opened and normalizes its rows in place: blank
     * numbers, missing order numbers, empty ranges and empty formula items are fixed or removed on
     * the passed objects. Any failed rule throws KDBizException with the row's order number in the
     * message.
     */
    public static void checkAndReorganize(OpenRulePojo openRulePojo, ModelPojo modelPojo) {
        LambdaUtils.run(() -> {
            List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
            if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
                return;
            }
            final RuleManageRowPojo firstRuleManageRowPojo = ruleManageRowPojoList.get(0);
            // All rows must share the model and business model of the first row. A single row
            // passes without comparison. This block runs before the ignore flag is read, so it
            // cannot be skipped.
            LambdaUtils.run(() -> {
                if (ruleManageRowPojoList.size() == 1) {
                    return;
                }
                final List<RuleManageRowPojo> notSameModelOrBizctrlrangeRuleManageRowPojoList = ruleManageRowPojoList.stream()
                        .filter(item -> !item.getModelIdLongString().equals(firstRuleManageRowPojo.getModelIdLongString())
                                || !item.getBusinessModelIdLongString().equals(firstRuleManageRowPojo.getBusinessModelIdLongString()))
                        .collect(Collectors.toList());
                if (CollectionUtils.isEmpty(notSameModelOrBizctrlrangeRuleManageRowPojoList)) {
                    return;
                }
                throw new KDBizException(
                        ResManager.loadKDString("规则应来自同一体系的同一业务模型。", "RuleManagePlugin2_118", "epm-eb-formplugin"));
            });
        });
        // When the caller sets the ignore flag, every per-row check below is skipped, along with
        // the closing range alert and view check. Only the same-model check above still applies.
        if (openRulePojo != null && Boolean.TRUE.equals(openRulePojo.getIgnoreCheckResultBoolean())) {
            return;
        }
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            throw new KDBizException(
                    ResManager.loadKDString("请先添加规则。", "RuleManagePlugin2_73", "epm-eb-formplugin"));
        }
        // The first row's model drives every cache lookup. This is only valid because all rows
        // were checked above to share that model.
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelIdLong);

        Map<String, Map<String, Set<String>>> varValueMap = ReportVarUtil.getVarValuesByRule(
                ProcessTypeEnum.RULE.getIndex(), modelIdLong);
        boolean intersectionBoolean = (CustomAttributeRelationTypeEnum.intersection
                == KdUtils.getCustomAttributeRelationTypeEnum(modelIdLong));
        for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
            // A blank number becomes "" so the prefix check further down never calls substring on
            // null. With "", lastIndexOf gives -1, so the prefix taken is empty.
            if (StringUtils.isBlank(ruleManageRowPojo.getNumberString())) {
                ruleManageRowPojo.setNumberString("");
            }
            // A missing, zero or negative order number falls back to the 1-based list position.
            // For example, the third row becomes 3. Every error message for the row uses this
            // value.
            if (ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger() <= 0) {
                ruleManageRowPojo.setOrderNumberInteger(i + 1);
            }
            AssertUtils.isBlank(ruleManageRowPojo.getNameString(),
                    ResManager.loadResFormat("第%1行规则名称不允许为空。", "RuleErrorInfo_29", "epm-eb-formplugin",
                            ruleManageRowPojo.getOrderNumberInteger()));
            AssertUtils.maxLength(ResManager.loadResFormat("第%1行规则名称", "RuleErrorInfo_50", "epm-eb-formplugin",
                    ruleManageRowPojo.getOrderNumberInteger()), 100, ruleManageRowPojo.getNameString());
            AssertUtils.maxLength(ResManager.loadResFormat("第%1行规则注释", "RuleErrorInfo_51", "epm-eb-formplugin",
                    ruleManageRowPojo.getOrderNumberInteger()), 300, ruleManageRowPojo.getNoteString());
            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
            if (CollectionUtils.isEmpty(ruleRangePojoList)) {
                throw new KDBizException(
                        ResManager.loadResFormat("请为第%1行规则适用范围选择维度成员。", "RuleErrorInfo_58", "epm-eb-formplugin",
                                ruleManageRowPojo.getOrderNumberInteger()));
            }
            // Read before the ranges are filtered. It decides the leaf or non-leaf checks near the
            // end of the row.
            final LeafFeature leafFeature = LeafFeature.of(
                    ruleManageRowPojo.getExecuterangeString());
            // Null ranges and ranges with no selected members are dropped. The result is written
            // back to the row, so later lookups through the row only see filled ranges.
            ruleRangePojoList = ruleRangePojoList.stream()
                    .filter(ruleRangePojo -> {
                        return ruleRangePojo != null && CollectionUtils.isNotEmpty(
                                ruleRangePojo.getRuleRangMemberPojoList());
                    })
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(ruleRangePojoList)) {
                throw new KDBizException(
                        ResManager.loadResFormat("请为第%1行规则适用范围选择维度成员。", "RuleErrorInfo_58", "epm-eb-formplugin",
                                ruleManageRowPojo.getOrderNumberInteger()));
            }
            ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);
            final String dimensionNumberString = ruleManageRowPojo.getDimensionNumberString();
            // A left side outside the Metric dimension needs a Metric range with members.
            if (!SysDimensionEnum.Metric.getNumber().equals(dimensionNumberString)) {
                LambdaUtils.run(() -> {
                    RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                            (item) -> SysDimensionEnum.Metric.getNumber().equals(item.getNumberString()));
                    if (ruleRangePojo != null
                            && !CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                        return;
                    }
                    throw new KDBizException(
                            ResManager.loadResFormat("请为第%1行规则适用范围中“度量”维度选择成员。",
                                    "RuleErrorInfo_56", "epm-eb-formplugin",
                                    ruleManageRowPojo.getOrderNumberInteger()));
                });
            }
            // A left side outside the Account dimension needs an Account range. Later code depends
            // on this: the left account member and the final Remove check both read the first
            // Account range member.
            if (!SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                LambdaUtils.run(() -> {
                    RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                            (item) -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
                    if (ruleRangePojo != null
                            && !CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                        // Selected and removed Account members are merged. Every one of them must
                        // belong to the same dataset. For example, two members in datasets 10 and
                        // 11 give a set of size 2 and are rejected.
                        Set<Long> dataSetIdLongSet = CollUtils.getMergeList(ruleRangePojo.getRuleRangMemberPojoList(),
                                        ruleRangePojo.getRemoveRuleRangMemberPojoList()).stream()
                                .map(item -> modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null,
                                                item.getNumberString())
                                        .getDatasetId())
                                .collect(Collectors.toSet());
                        if (dataSetIdLongSet.size() != 1) {
                            throw new KDBizException(
                                    ResManager.loadResFormat("请检查第%1行规则适用范围中的所有“科目”成员是否属于同一个数据集。",
                                            "RuleErrorInfo_60", "epm-eb-formplugin",
                                            ruleManageRowPojo.getOrderNumberInteger()));
                        }
                        return;
                    }
                    throw new KDBizException(
                            ResManager.loadResFormat("请在第%1行规则适用范围中选择科目成员。", "RuleErrorInfo_59", "epm-eb-formplugin",
                                    ruleManageRowPojo.getOrderNumberInteger()));
                });
            }
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                throw new KDBizException(
                        ResManager.loadKDString("请先添加规则。", "RuleManagePlugin2_73", "epm-eb-formplugin"));
            }
            // Null items and "text" items with a blank value are dropped. Any other type is kept
            // even when its value is blank. The filtered list is written back, and an empty result
            // is rejected.
            formulaPojoList = formulaPojoList.stream()
                    .filter(item -> {
                        if (item == null) {
                            return false;
                        }
                        return !"text".equals(item.getTypeString())
                                || !StringUtils.isBlank(item.getValueString());
                    })
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                throw new KDBizException(
                        ResManager.loadKDString("请先添加规则。", "RuleManagePlugin2_73", "epm-eb-formplugin"));
            }
            ruleManageRowPojo.setFormulaPojoList(formulaPojoList);
            LambdaUtils.run(() -> {
                // Non-blank uuids must be unique across the top-level items and their direct
                // sub-items together. A sub-item that repeats a parent's uuid is rejected. Blank
                // uuids are not checked.
                final Set<String> formulaPojoUuidStringSet = new HashSet<>(16);
                for (FormulaPojo formulaPojo : ruleManageRowPojo.getFormulaPojoList()) {
                    if (StringUtils.isBlank(formulaPojo.getUuidString())) {
                        continue;
                    }
                    if (formulaPojoUuidStringSet.contains(formulaPojo.getUuidString())) {
                        throw new KDBizException(
                                ResManager.loadResFormat("第%1行规则公式项不允许复制。", "RuleManagePlugin2_122",
                                        "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                    }
                    formulaPojoUuidStringSet.add(formulaPojo.getUuidString());
                    final List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
                    if (CollectionUtils.isEmpty(subFormulaPojoList)) {
                        continue;
                    }
                    for (FormulaPojo subFormulaPojo : subFormulaPojoList) {
                        if (StringUtils.isBlank(subFormulaPojo.getUuidString())) {
                            continue;
                        }
                        if (formulaPojoUuidStringSet.contains(subFormulaPojo.getUuidString())) {
                            throw new KDBizException(
                                    ResManager.loadResFormat("第%1行规则公式项不允许复制。", "RuleManagePlugin2_122",
                                            "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                        }
                        formulaPojoUuidStringSet.add(subFormulaPojo.getUuidString());
                    }
                }
            });
            // The first item is the left side of the equation. Items from index 1 onward are the
            // right side.
            FormulaPojo firstFormulaPojo = formulaPojoList.get(0);
            if (!"member".equals(firstFormulaPojo.getTypeString())) {
                throw new KDBizException(
                        ResManager.loadResFormat("第%1行规则左等式不为成员类型，请检查", "RuleErrorInfo_39",
                                "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
            }
            String numberString = ruleManageRowPojo.getNumberString();
            // The number's prefix is everything up to and including its last colon. For example,
            // "a:b:c" gives "a:b:". That prefix must end with the base number derived from the
            // left item, so a changed left side is detected.
            if (!numberString.substring(0, numberString.lastIndexOf(":") + 1)
                    .endsWith(getBaseNumberWithoutModelNumberString(ruleManageRowPojo, firstFormulaPojo))) {
                throw new KDBizException(
                        ResManager.loadResFormat("第%1行规则的左等式不允许修改。", "RuleErrorInfo_61", "epm-eb-formplugin",
                                ruleManageRowPojo.getOrderNumberInteger()));
            }
            // Views of the business model, keyed by dimension number. They are used to resolve the
            // single Metric range member below.
            Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(
                    ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
            Member leftMember = modelCacheHelper.getMember(dimensionNumberString,
                    IDUtils.toLong(firstFormulaPojo.getViewIdString()),
                    firstFormulaPojo.getNumberString());
            if (leftMember == null) {
                throw new KDBizException(
                        ResManager.loadResFormat("第%1行规则左等式不为成员类型，请检查", "RuleErrorInfo_39",
                                "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
            }
            final boolean accountDimensionBoolean = SysDimensionEnum.Account.getNumber()
                    .equals(dimensionNumberString);
            // The Account member for the left side. If the left dimension is Account, this is the
            // left member itself. Otherwise it is the first member of the Account range, which the
            // check above guarantees exists.
            final Member leftAccountMember = LambdaUtils.get(() -> {
                if (accountDimensionBoolean) {
                    return leftMember;
                }
                RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                        (item) -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
                return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null,
                        ruleRangePojo.getRuleRangMemberPojoList().get(0).getNumberString());
            });
            final int sizeInt = formulaPojoList.size();
            // Starts at 1 so the left side is not treated as a right-side operand.
            for (int j = 1; j < sizeInt; j++) {
                FormulaPojo rightFormulaPojo = formulaPojoList.get(j);
                if ("member".equals(rightFormulaPojo.getTypeString())) {
                    final Member rightFormulaPojoMember = modelCacheHelper.getMember(dimensionNumberString,
                            IDUtils.toLong(rightFormulaPojo.getViewIdString()),
                            rightFormulaPojo.getNumberString());
                    if (rightFormulaPojoMember == null) {
                        throw new KDBizException(
                                ResManager.loadResFormat("第%1行规则右等式 %2(%3) 不存在，请检查。",
                                        "RuleErrorInfo_67", "epm-eb-formplugin",
                                        ruleManageRowPojo.getOrderNumberInteger(),
                                        rightFormulaPojo.getValueString(), rightFormulaPojo.getNumberString()));
                    }
                    final List<FormulaMembPojo> notMainMemberList = rightFormulaPojo.getNotMainMemberList();
                    // A right-side member without extra dimension members needs no dataset check.
                    if (CollectionUtils.isEmpty(notMainMemberList)) {
                        continue;
                    }
                    // 右等式有科目成员时取其数据集，否则取左等式科目成员的数据集
                    final Member rightAccountMember = LambdaUtils.get(() -> {
                                if (accountDimensionBoolean) {
                                    return rightFormulaPojoMember;
                                }
                                if (CollectionUtils.isEmpty(notMainMemberList)) {
                                    return null;
                                }
                                FormulaMembPojo formulaMembPojo = LambdaUtils.getTarget(notMainMemberList,
                                        (item) -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
                                if (formulaMembPojo == null) {
                                    return null;
                                }
                                return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null,
                                        formulaMembPojo.getNumberString());
                            }
                    );
                    // The dataset comes from the right side's own Account member when it names
                    // one, and otherwise from the left side's Account member.
                    long datasetIdLong = leftAccountMember.getDatasetId();
                    if (rightAccountMember != null) {
                        datasetIdLong = rightAccountMember.getDatasetId();
                    }
                    Set<String> dimensionNumberStringSet = modelCacheHelper.getDimensionMap(
                            datasetIdLong).keySet();

                    for (FormulaMembPojo rightNotMainFormulaMembPojo : notMainMemberList) {
                        String fmMemberNumber = rightNotMainFormulaMembPojo.getNumberString();
                        // Blank numbers and numbers starting with "@" are not looked up as
                        // members.
                        if (StringUtils.isBlank(fmMemberNumber) || fmMemberNumber.startsWith("@")) {
                            continue;
                        }
                        String rightDimNumber = rightNotMainFormulaMembPojo.getDimNumber();
                        String rightViewIdString = rightNotMainFormulaMembPojo.getViewIdString();
                        if (StringUtils.isBlank(rightDimNumber) || StringUtils.isBlank(
                                rightNotMainFormulaMembPojo.getNumberString())) {
                            continue;
                        }
                        final Member rightNotMainFormulaMembPojoMember = modelCacheHelper.getMember(rightDimNumber,
                                IDUtils.toLong(rightViewIdString),
                                rightNotMainFormulaMembPojo.getNumberString());
                        if (rightNotMainFormulaMembPojoMember == null) {
                            throw new KDBizException(
                                    ResManager.loadResFormat("第%1行规则右等式 %2(%3) 成员范围 %4(%5)"
                                                    + "维度 %6(%7)维度成员 不存在，请检查。", "RuleErrorInfo_68",
                                            "epm-eb-formplugin",
                                            ruleManageRowPojo.getOrderNumberInteger(),
                                            rightFormulaPojo.getValueString(), rightFormulaPojo.getNumberString(),
                                            rightNotMainFormulaMembPojo.getDimensionNameString(), rightDimNumber,
                                            rightNotMainFormulaMembPojo.getNameString(),
                                            rightNotMainFormulaMembPojo.getNumberString()));
                        }
                        // The Account dimension is exempt here. Every other dimension named on the
                        // right side must exist in the chosen dataset.
                        if (!SysDimensionEnum.Account.getNumber().equals(rightDimNumber) && !dimensionNumberStringSet.contains(
                                rightDimNumber)) {
                            String rightFormulaPojoString = StrUtils.format("{}({})", rightFormulaPojo.getValueString(),
                                    rightFormulaPojo.getNumberString());
                            String rightNotMainFormulaMembPojoString = StrUtils.format("{}({})",
                                    LambdaUtils.get(() -> {
                                        // A missing dimension shows an empty name in the message
                                        // instead of failing.
                                        final Dimension dimension = modelCacheHelper.getDimension(rightDimNumber);
                                        if (dimension == null) {
                                            return "";
                                        }
                                        return dimension.getName();
                                    }), rightDimNumber);
                            throw new KDBizException(
                                    ResManager.loadResFormat(
                                            "第%1行规则“%2”成员范围中的“%3”维度在当前数据集中不存在，请检查。", "RuleErrorInfo_40",
                                            "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(),
                                            rightFormulaPojoString, rightNotMainFormulaMembPojoString));
                        }
                    }

                }
            }
            if (SysDimensionEnum.Metric.getNumber().equals(dimensionNumberString)) {
                // An aggregated left Metric member may only apply to leaf members.
                if (leftMember.hasAgg() && (LeafFeature.LEAF != leafFeature)) {
                    throw new KDBizException(
                            ResManager.loadResFormat("第%1行规则左等式为聚合类型，适用成员类型只能为“仅明细”。",
                                    "RuleErrorInfo_41", "epm-eb-formplugin",
                                    ruleManageRowPojo.getOrderNumberInteger()));
                }
            } else {
                LambdaUtils.run(() -> {
                    RuleRangePojo metricRuleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                            (item -> SysDimensionEnum.Metric.getNumber().equals(item.getNumberString())));
                    final List<RuleRangMemberPojo> metricRuleRangMemberPojoList;
                    // No Metric range means there is nothing to check here.
                    if (metricRuleRangePojo == null) {
                        return;
                    }
                    metricRuleRangMemberPojoList = metricRuleRangePojo.getRuleRangMemberPojoList();
                    // Exactly one Metric range member is allowed. Zero or more than one throws.
                    // That member is resolved in the business model's Metric view. If it is
                    // aggregated, the rule must apply to leaf members only.
                    if (metricRuleRangMemberPojoList != null && metricRuleRangMemberPojoList.size() == 1) {
                        Member metricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(),
                                viewMap.get(SysDimensionEnum.Metric.getNumber()),
                                metricRuleRangMemberPojoList.get(0).getNumberString());
                        if (metricMember.hasAgg() && (LeafFeature.LEAF != leafFeature)) {
                            throw new KDBizException(
                                    ResManager.loadResFormat(
                                            "第%1行规则适用范围中，度量的成员为聚合类型，适用成员类型只能为“仅明细”。",
                                            "RuleErrorInfo_42", "epm-eb-formplugin",
                                            ruleManageRowPojo.getOrderNumberInteger()));
                        }
                        return;
                    }
                    throw new KDBizException(
                            ResManager.loadResFormat("第%1行规则适用范围中度量的维度成员应仅有一个。",
                                    "RuleErrorInfo_66", "epm-eb-formplugin",
                                    ruleManageRowPojo.getOrderNumberInteger()));
                });
            }
            // 适用范围中的维度须存在于左等式科目成员所在的数据集
            List<Dimension> leftDimensionList = modelCacheHelper.getDimensionList(leftAccountMember.getDatasetId())
                    .stream().filter(e -> {
                        return !SysDimensionEnum.Account.getNumber().equals(e.getNumber());
                    }).collect(Collectors.toList());
            Set<String> dimensionNumberStringSet = leftDimensionList.stream()
                    .map(BaseCache::getNumber).collect(Collectors.toSet());
            for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                if (!(SysDimensionEnum.Account.getNumber().equals(ruleRangePojo.getNumberString())
                        || dimensionNumberStringSet.contains(ruleRangePojo.getNumberString()))) {
                    throw new KDBizException(
                            ResManager.loadResFormat("第%1行规则的适用范围中%2维度在当前数据集不存在。", "RuleErrorInfo_16",
                                    "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(),
                                    ruleRangePojo.getNameString()));
                }
            }
            // 数据集中的维度需在适用范围中指定成员
            Set<String> rangeDimNumSet = ruleRangePojoList.stream().map(RuleRangePojo::getNumberString)
                    .collect(Collectors.toSet());
            Set<String> needRangeDimNameSet = new HashSet<>(dimensionNumberStringSet.size());
            // Every dataset dimension must appear in the range. The exceptions are the left
            // dimension and dimensions listed in View.NoViewDimNums. All missing dimensions are
            // reported together as "name(number)".
            for (String dimNum : dimensionNumberStringSet) {
                // 跳过左等式维度、已在适用范围中的维度和可以忽略视图的维度
                if (dimensionNumberString.equals(dimNum) || rangeDimNumSet.contains(dimNum)
                        || View.NoViewDimNums.contains(dimNum)) {
                    continue;
                }
                Dimension dimension = modelCacheHelper.getDimension(dimNum);
                needRangeDimNameSet.add(dimension.getName() + "(" + dimension.getNumber() + ")");
            }
            if (CollectionUtils.isNotEmpty(needRangeDimNameSet)) {
                throw new KDBizException(ResManager.loadResFormat(
                        "第%1行规则的“%2”维度需在适用范围指定对应视图成员，请添加。", "RuleErrorInfo_79", "epm-eb-formplugin",
                        ruleManageRowPojo.getOrderNumberInteger(), StringUtils.join(needRangeDimNameSet, ",")));
            }
            if (LeafFeature.NOTLEAF == leafFeature) {
                // 适用成员为非明细时，左等式或适用维度成员必须包含一个非明细成员
                if (ruleRangePojoList.size() == leftDimensionList.size()
                        && leftMember.isLeaf()) {
                    Boolean includeNotLeafMemberBoolean = LambdaUtils.get(() -> {
                        for (RuleRangePojo ruleRangePojo : ruleManageRowPojo.getRuleRangePojoList()) {
                            Set<Member> ruleRangePojoDelegateMemberSet = getRuleRangePojoDelegateMemberSet(
                                    ruleManageRowPojo, ruleRangePojo, modelCacheHelper, memberPropCache, varValueMap,
                                    viewMap, intersectionBoolean);
                            // Ranges that resolve to no members are skipped and do not count as
                            // containing a non-leaf member.
                            if (CollectionUtils.isEmpty(ruleRangePojoDelegateMemberSet)) {
                                continue;
                            }
                            for (Member member : ruleRangePojoDelegateMemberSet) {
                                if (member != null && !member.isLeaf()) {
                                    return true;
                                }
                            }
                        }
                        return false;
                    });
                    if (!Boolean.TRUE.equals(includeNotLeafMemberBoolean)) {
                        throw new KDBizException(
                                ResManager.loadResFormat(
                                        "第%1行规则适用成员类型为“仅非明细”。左等式或适用范围成员必须包含非明细成员。",
                                        "RuleErrorInfo_44", "epm-eb-formplugin",
                                        ruleManageRowPojo.getOrderNumberInteger()));
                    }
                }
            } else if (LeafFeature.LEAF == leafFeature) {
                // 适用成员为明细时，左等式必须为明细成员
                if (!leftMember.isLeaf()) {
                    throw new KDBizException(
                            ResManager.loadResFormat("第%1行规则适用成员类型为“仅明细”，左等式只能为明细成员。",
                                    "RuleErrorInfo_45", "epm-eb-formplugin",
                                    ruleManageRowPojo.getOrderNumberInteger()));
                }
                // 适用成员为明细时，适用范围各维度须含明细成员
                LambdaUtils.run(() -> {
                    for (RuleRangePojo ruleRangePojo : ruleManageRowPojo.getRuleRangePojoList()) {
                        Set<Member> ruleRangePojoDelegateMemberSet = getRuleRangePojoDelegateMemberSet(
                                ruleManageRowPojo, ruleRangePojo, modelCacheHelper, memberPropCache, varValueMap,
                                viewMap, intersectionBoolean);
                        if (CollectionUtils.isEmpty(ruleRangePojoDelegateMemberSet)) {
                            continue;
                        }
                        // Each range that resolves to members must include at least one leaf
                        // member. A range that resolves to nothing is skipped.
                        final Member leafMember = LambdaUtils.getTarget(ruleRangePojoDelegateMemberSet, (item) -> {
                            return item != null && item.isLeaf();
                        });
                        if (leafMember == null) {
                            throw new KDBizException(ResManager.loadResFormat(
                                    "第%1行规则适用成员类型为“仅明细”，适用范围成员只能为明细成员。错误项：%2。",
                                    "RuleErrorInfo_46", "epm-eb-formplugin",
                                    ruleManageRowPojo.getOrderNumberInteger(),
                                    ruleRangePojo.getNameString()));
                        }
                    }
                });
            }
            // 适用范围中“科目”成员不能Remove后都取空
            LambdaUtils.run(() -> {
                // This check is skipped when the left dimension is Account, or when there is no
                // Account range.
                if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                    return;
                }
                RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                        (item) -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
                if (ruleRangePojo == null) {
                    return;
                }
                Set<Member> ruleRangePojoDelegateMemberSet = getRuleRangePojoDelegateMemberSet(
                        ruleManageRowPojo, ruleRangePojo, modelCacheHelper, memberPropCache, varValueMap,
                        viewMap, intersectionBoolean);
                // Removing members must not leave the Account range empty.
                if (CollectionUtils.isEmpty(ruleRangePojoDelegateMemberSet)) {
                    throw new KDBizException(ResManager.loadResFormat(
                            "第%1行规则适用范围中‘科目’维度下维度成员经Remove后为空，请重新选择",
                            "RuleErrorInfo_63", "epm-eb-formplugin",
                            ruleManageRowPojo.getOrderNumberInteger()));
                }
            });
        }
        // These cross-row checks run only after every row has passed and been normalized.
        RuleJsUtils.checkScopeOfMember(modelPojo, modelCacheHelper);

        RuleJsUtils.checkYearValueDimContainLeftDataSet(modelPojo);
        RuleJsUtils.checkYearValueDimContainLeftDataSet(modelPojo);
        RuleJsUtils.checkDifferentDataSetFunc(modelPojo);
        // Range problems are collected into an alert rather than thrown immediately. A non-null
        // alert stops the method before the view check.
        DynamicAlertPojo dynamicAlertPojo = checkRange(modelPojo);
        LambdaUtils.run(() -> {
            if (dynamicAlertPojo == null) {
                return;
            }
            if (openRulePojo != null && BooleanUtils.isTrue(openRulePojo.getIgnoreCheckResultBoolean())) {
                return;
            }
            throw new DynamicAlertException(dynamicAlertPojo);
        });
        // Runs last, only when no range alert was raised.
        RuleJsUtils.checkDifferentView(modelPojo);
    }

    /**
     * Returns "name(number)", or only one part when the other is null, and null when both are
     * null. Example: "Cash" and "1001" give "Cash(1001)".
     */
    public static String formatNameAndNum(String name, String number) {
        StringBuilder sb = new StringBuilder();
        if (name != null) {
            sb.append(name);
        }
        if (number != null) {
            sb.append('(').append(number).append(')');
        }
        if (sb.length() == 0) {
            return null;
        }
        return sb.toString();
    }

    /**
     * For each row this rebuilds the execution range list first, then picks the value from it; the
     * default depends on that fresh list, so the order of the two steps matters.
     */
    public static void setExecuterangePojoList(ModelPojo modelPojo) {
        if (modelPojo == null) {
            return;
        }
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return;
        }

        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            ruleManageRowPojo.setExecuterangePojoList(RuleJsUtils.getExecuterangePojoList(ruleManageRowPojo));
            ruleManageRowPojo.setExecuterangeString(defaultExecuterangeString(ruleManageRowPojo));
        }
    }

    /**
     * 获取执行范围 map<valueString, ExecuterangePojo>
     */
    public static Map<String, ExecuterangePojo> getExecuterangePojoMap() {
        // Insertion order is ALL, LEAF, NOTLEAF, and callers that take the first entry depend on
        // it. All three start out enabled.
        Map<String, ExecuterangePojo> executerangePojoMap = new LinkedHashMap<>(3);

        ExecuterangePojo allExecuterangePojo = new ExecuterangePojo();
        allExecuterangePojo.setValueString(LeafFeature.ALL.name());
        allExecuterangePojo.setDisabledBoolean(false);
        executerangePojoMap.put(allExecuterangePojo.getValueString(), allExecuterangePojo);

        ExecuterangePojo leafExecuterangePojo = new ExecuterangePojo();
        leafExecuterangePojo.setValueString(LeafFeature.LEAF.name());
        leafExecuterangePojo.setDisabledBoolean(false);
        executerangePojoMap.put(leafExecuterangePojo.getValueString(), leafExecuterangePojo);

        ExecuterangePojo noleafExecuterangePojo = new ExecuterangePojo();
        noleafExecuterangePojo.setValueString(LeafFeature.NOTLEAF.name());
        noleafExecuterangePojo.setDisabledBoolean(false);
        executerangePojoMap.put(noleafExecuterangePojo.getValueString(), noleafExecuterangePojo);

        return executerangePojoMap;
    }

    /**
     * 获取执行范围默认值
     */
    public static String defaultExecuterangeString(RuleManageRowPojo ruleManageRowPojo) {
        if (ruleManageRowPojo == null) {
            return null;
        }
        List<ExecuterangePojo> executerangePojoList = ruleManageRowPojo.getExecuterangePojoList();
        if (CollectionUtils.isEmpty(executerangePojoList)) {
            return null;
        }
        // 过滤掉禁用的执行范围
        Map<String, ExecuterangePojo> executerangePojoMap = executerangePojoList.stream()
                .filter(executerangePojo -> !Boolean.TRUE.equals(executerangePojo.getDisabledBoolean()))
                .collect(Collectors
                        .toMap(ExecuterangePojo::getValueString, executerangePojo -> executerangePojo,
                                (oldVal, newVal) -> oldVal, LinkedHashMap::new));

        // 当前选择的合法，使用当前的
        if (executerangePojoMap.containsKey(ruleManageRowPojo.getExecuterangeString())) {
            return ruleManageRowPojo.getExecuterangeString();
        }

        // 否则默认使用第一个
        if (MapUtils.isEmpty(executerangePojoMap)) {
            return null;
        }
        // The first enabled range in list order becomes the default.
        return executerangePojoMap.values().iterator().next().getValueString();
    }

    public static List<ExecuterangePojo> getExecuterangePojoList() {
        return new ArrayList<>(getExecuterangePojoMap().values());
    }

    /**
     * The Chinese text is built from the enum's name. English text exists only for the four listed
     * types; any other type leaves en_US unset.
     */
    public static Map<String, Object> getParamMap(ShowTypeEnum showTypeEnum) {
        Map<String, Object> paramMap = new HashMap<>(1);
        Map<String, Object> languageMap = new HashMap<>(5);
        languageMap.put("zh_CN", ResManager.loadResFormat("显示%1", "RuleManagePlugin2_90", "epm-eb-formplugin", new Object[]{showTypeEnum.getName()}));
        if (ShowTypeEnum.NAME == showTypeEnum) {

            languageMap.put("en_US", "Display Name");
        } else if (ShowTypeEnum.NUMBER == showTypeEnum) {

            languageMap.put("en_US", "Display Code");
        } else if (ShowTypeEnum.NUMNAME == showTypeEnum) {

            languageMap.put("en_US", "Display Code Name");
        } else if (ShowTypeEnum.ALL == showTypeEnum) {

            languageMap.put("en_US", "Display All");
        }
        paramMap.put("text", languageMap);
        return paramMap;
    }

    /**
     * 自定义属性值包含的维度成员
     */
    public static void openPropDynamicEntryEntity(IFormView formView, CustomEventArgs customEventArgs) {
        // Reads the row, the range member and the range from the event JSON. The range member must
        // carry its property member, which is read without a null check.
        JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());

        RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);

        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());

        RuleRangMemberPojo ruleRangMemberPojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RuleRangMemberPojo.class)), RuleRangMemberPojo.class);
        RuleRangePojo ruleRangePojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RuleRangePojo.class)), RuleRangePojo.class);

        RuleRangMemberPojo propRuleRangMemberPojo = ruleRangMemberPojo.getPropRuleRangMemberPojo();

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelIdLong);

        // The view is resolved from the row's business model and the range's dimension number. The
        // members are then the ones whose property value matches this range member's number.
        Long viewIdLong = modelCacheHelper.getViewByBusModelAndDimNumber(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()), ruleRangePojo.getNumberString());

        List<Member> memberList = MemberPropCache.getMembersByPropValues(modelCacheHelper,
                memberPropCache,
                viewIdLong,
                ruleRangePojo.getNumberString(),
                propRuleRangMemberPojo.getNumberString(),
                ruleRangMemberPojo.getNumberString());

        // The title takes the form "(range-property-value)" followed by a localized suffix.
        List<String> pageTitleStringList = new ArrayList<>(16);
        pageTitleStringList.add("(");
        pageTitleStringList.add(ruleRangePojo.getNameString());
        pageTitleStringList.add("-");
        pageTitleStringList.add(propRuleRangMemberPojo.getNameString());
        pageTitleStringList.add("-");
        pageTitleStringList.add(ruleRangMemberPojo.getNameString());
        pageTitleStringList.add(")");

        // An empty result only shows a tip with the title and opens no page.
        if (CollectionUtils.isEmpty(memberList)) {
            pageTitleStringList.add(ResManager.loadKDString("自定义属性值包含的维度成员为空。", "RuleManagePlugin3_5", "epm-eb-formplugin"));
            formView.showTipNotification(String.join("", pageTitleStringList));
            return;
        }

        DynamicEntryEntityPojo dynamicEntryEntityPojo = new DynamicEntryEntityPojo();
        pageTitleStringList.add(ResManager.loadKDString("自定义属性值包含的维度成员", "RuleManagePlugin3_4", "epm-eb-formplugin"));
        dynamicEntryEntityPojo.setPageTitleString(String.join("", pageTitleStringList));

        Map<String, String> headerMap = new LinkedHashMap<>(16);
        headerMap.put("number", ResManager.loadKDString("编码", "DimensionCombinationPlugin_3", "epm-eb-formplugin"));
        headerMap.put("name", ResManager.loadKDString("名称", "DimensionCombinationPlugin_4", "epm-eb-formplugin"));
        dynamicEntryEntityPojo.setHeaderMap(headerMap);

        List<Map<String, String>> rowMapList = new ArrayList<>(16);
        dynamicEntryEntityPojo.setRowMapList(rowMapList);

        for (Member member : memberList) {
            Map<String, String> rowMap = new LinkedHashMap<>(2);
            rowMap.put("number", member.getNumber());
            rowMap.put("name", member.getName());
            rowMapList.add(rowMap);
        }

        // The page is read-only and offers only a close button.
        dynamicEntryEntityPojo.setOnlyCloseButtonBoolean(true);
        DynamicEntryEntityUtils.openDynamicEntryEntity(formView, dynamicEntryEntityPojo, null);
    }

    public static void selectFuzzyMatchingMember(CustomControl customControl, CustomEventArgs customEventArgs) {
        String eventArgsString = customEventArgs.getEventArgs();
        // A blank payload, or one without a model, returns before the try block, so no update is
        // sent to the front end.
        if (StringUtils.isBlank(eventArgsString)) {
            return;
        }
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        if (modelPojo == null) {
            return;
        }
        try {
            // Clears the fuzzy-matching state first, so even an early return pushes a model with
            // it reset.
            modelPojo.setFuzzyMatchingPojo(null);
            FuzzyMatchingMemberPojo fuzzyMatchingMemberPojo = JsonUtils.readValue(jsonNode.get("fuzzyMatchingMemberPojo"), FuzzyMatchingMemberPojo.class);
            if (fuzzyMatchingMemberPojo == null) {
                return;
            }
            RuleManageRowPojo ruleManageRowPojo = getFocusRuleManageRowPojo(modelPojo);
            if (ruleManageRowPojo == null) {
                return;
            }
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                return;
            }

            // The node UUIDs mark where the user is typing: the replaced range lies after the last
            // computed node and before the next node.
            String lastComputeNodeUuidString = modelPojo.getLastComputeNodeUuidString();
            if (StringUtils.isBlank(lastComputeNodeUuidString)) {
                return;
            }
            Integer lastComputeFormulaPojoIndexInteger = null;
            Integer nextNodeFormulaPojoIndexInteger = null;
            String nextNodeUuidString = modelPojo.getNextNodeUuidString();

            // Without a next node the replaced range runs to the end of the list; this sets the
            // default that the loop below overrides when the UUID matches.
            if (StringUtils.isBlank(nextNodeUuidString)) {
                nextNodeFormulaPojoIndexInteger = formulaPojoList.size() - 1;
            }

            int formulaPojoListSizeInt = formulaPojoList.size();
            for (int i = 0; i < formulaPojoListSizeInt; i++) {
                FormulaPojo itemFormulaPojo = formulaPojoList.get(i);

                if (StringUtils.isNotBlank(lastComputeNodeUuidString) && lastComputeNodeUuidString.equals(itemFormulaPojo.getUuidString())) {
                    lastComputeFormulaPojoIndexInteger = i;
                }

                if (StringUtils.isNotBlank(nextNodeUuidString) && nextNodeUuidString.equals(itemFormulaPojo.getUuidString())) {
                    nextNodeFormulaPojoIndexInteger = i;
                }
            }

            // Both nodes must be found in the list, with the last computed node not after the next
            // node; otherwise the formula list is left unchanged.
            if (lastComputeFormulaPojoIndexInteger == null || nextNodeFormulaPojoIndexInteger == null || lastComputeFormulaPojoIndexInteger > nextNodeFormulaPojoIndexInteger) {
                return;
            }

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));

            BusinessModelServiceHelper.getInstance().getViewId(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()), ruleManageRowPojo.getDimensionNumberString(), modelCacheHelper.getModelobj().getId());

            // The member is looked up with the view id that came with the fuzzy match, under the
            // focused row's dimension.
            Member member = modelCacheHelper.getMember(ruleManageRowPojo.getDimensionNumberString(),
                    IDUtils.toLong(fuzzyMatchingMemberPojo.getViewIdString()), fuzzyMatchingMemberPojo.getNumberString());

            FormulaPojo newFormulaPojo = new FormulaPojo();

            newFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
            newFormulaPojo.setCallbackMethodNameString("showMembRange");
            newFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
            newFormulaPojo.setValueString(member.getName());
            newFormulaPojo.setNumberString(member.getNumber());
            newFormulaPojo.setShowNumberString(member.getShowNumber());
            newFormulaPojo.setTypeString("member");

            List<FormulaPojo> newFormulaPojoList = new ArrayList<>(16);

            // Skips the formulas strictly between the last computed node and the next node; those
            // are the typed text the chosen member replaces. If the two indexes are equal, nothing
            // is skipped.
            for (int i = 0; i < formulaPojoList.size(); i++) {
                if ((i > lastComputeFormulaPojoIndexInteger && i < nextNodeFormulaPojoIndexInteger)) {
                    continue;
                }

                // With no next node, the next index was set to the last element, so that element
                // is also dropped here. Example: a size of 5, a last index of 1 and no next node
                // keep 0 and 1, then the new member, skipping 2, 3 and 4.
                if (StringUtils.isBlank(nextNodeUuidString) && i == nextNodeFormulaPojoIndexInteger) {
                    continue;
                }

                newFormulaPojoList.add(formulaPojoList.get(i));

                // The new member is inserted right after the last computed node, so it takes the
                // place of the skipped range.
                if (i == lastComputeFormulaPojoIndexInteger) {
                    newFormulaPojoList.add(newFormulaPojo);
                }
            }

            // Drops null entries and empty "text" formulas left after the splice; other types are
            // kept even when their value is blank.
            newFormulaPojoList = newFormulaPojoList.stream().filter(formulaPojo -> {
                if (formulaPojo == null) {
                    return false;
                }
                if ("text".equals(formulaPojo.getTypeString())) {
                    return StringUtils.isNotBlank(formulaPojo.getValueString());
                }
                return true;
            }).collect(Collectors.toList());

            ruleManageRowPojo.setFormulaPojoList(newFormulaPojoList);

        } finally {
            RuleJsUtils.invokeCustom(customControl, "updateModelPojo", modelPojo, null);
        }
    }

    /**
     * 模糊匹配
     * @param customControl 控件
     * @param customEventArgs 参数
     */
    public static void fuzzyMatching(CustomControl customControl, CustomEventArgs customEventArgs) {

        // A blank payload returns before anything is parsed, and nothing is sent back to the
        // client.
        String eventArgsString = customEventArgs.getEventArgs();
        if (StringUtils.isBlank(eventArgsString)) {
            return;
        }

        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        // If the model or focused row cannot be read, the method returns without the finally block
        // running, so the client is not updated.
        if (modelPojo == null) {
            return;
        }

        RuleManageRowPojo ruleManageRowPojo = getFocusRuleManageRowPojo(modelPojo);
        if (ruleManageRowPojo == null) {
            return;
        }

        SelectionPojo selectionPojo = modelPojo.getSelectionPojo();
        // Selection height, top and left are needed to position the popup. If any is missing, the
        // method returns before the try block and sends no update.
        if (selectionPojo == null
                || selectionPojo.getClientHeightInteger() == null
                || selectionPojo.getActualTopInteger() == null
                || selectionPojo.getActualLeftInteger() == null) {
            return;
        }

        try {

            // The popup object is attached before any early return, so a caret with no text to
            // match still shows an empty popup at the selection position.
            FuzzyMatchingPojo fuzzyMatchingPojo = new FuzzyMatchingPojo();
            fuzzyMatchingPojo.setUuidString(StrUtils.getSimpleUuidIdString());
            fuzzyMatchingPojo.setShowBoolean(true);
            fuzzyMatchingPojo.setStylePojo(RuleFuzzyMatchingUtils.getStylePojo(selectionPojo));
            modelPojo.setFuzzyMatchingPojo(fuzzyMatchingPojo);

            String lastComputeNodeUuidString = modelPojo.getLastComputeNodeUuidString();
            if (StringUtils.isBlank(lastComputeNodeUuidString)) {
                return;
            }

            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                return;
            }

            String nextNodeUuidString = modelPojo.getNextNodeUuidString();
            Integer lastComputeFormulaPojoIndexInteger = null;
            Integer nextNodeFormulaPojoIndexInteger = null;
            // With no next node, the segment runs to the end of the formula list. A non-null index
            // is set here only so the null check below passes. The subList call uses size() in
            // that case, not this index.
            if (StringUtils.isBlank(nextNodeUuidString)) {
                nextNodeFormulaPojoIndexInteger = formulaPojoList.size() - 1;
            }

            int formulaPojoListSizeInt = formulaPojoList.size();
            for (int i = 0; i < formulaPojoListSizeInt; i++) {
                FormulaPojo itemFormulaPojo = formulaPojoList.get(i);
                if (StringUtils.isNotBlank(lastComputeNodeUuidString)
                        && lastComputeNodeUuidString.equals(itemFormulaPojo.getUuidString())) {
                    lastComputeFormulaPojoIndexInteger = i;
                }
                if (StringUtils.isNotBlank(nextNodeUuidString)
                        && nextNodeUuidString.equals(itemFormulaPojo.getUuidString())) {
                    nextNodeFormulaPojoIndexInteger = i;
                }
            }

            // Both indexes are needed, and the last computed node must not come after the next
            // node. Otherwise there is no text segment between them and no matching happens.
            if (lastComputeFormulaPojoIndexInteger == null
                    || nextNodeFormulaPojoIndexInteger == null
                    || lastComputeFormulaPojoIndexInteger > nextNodeFormulaPojoIndexInteger) {
                return;
            }

            List<FormulaPojo> fuzzyMatchingFormulaPojoList;
            if (StringUtils.isBlank(nextNodeUuidString)) {
                // The bounds exclude the last computed node itself. For a list of 5 with last
                // computed at index 1 and no next node, the segment is indices 2..4.
                fuzzyMatchingFormulaPojoList = formulaPojoList.subList(lastComputeFormulaPojoIndexInteger + 1, formulaPojoList.size());
            } else {
                // The end bound is exclusive, so the next node is left out. With last at 1 and
                // next at 4, the segment is indices 2..3. If last and next are adjacent or the
                // same, the segment is empty.
                fuzzyMatchingFormulaPojoList = formulaPojoList.subList(lastComputeFormulaPojoIndexInteger + 1, nextNodeFormulaPojoIndexInteger);
            }

            if (CollectionUtils.isEmpty(fuzzyMatchingFormulaPojoList)) {
                return;
            }

            // Only non-null "text" tokens with non-blank values count toward the search text.
            // Other token types in the segment are dropped, not treated as separators.
            fuzzyMatchingFormulaPojoList = fuzzyMatchingFormulaPojoList.stream().filter(formulaPojo -> {
                if (formulaPojo == null) {
                    return false;
                }

                if (!"text".equals(formulaPojo.getTypeString())) {
                    return false;
                }

                return StringUtils.isNotBlank(formulaPojo.getValueString());
            }).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(fuzzyMatchingFormulaPojoList)) {
                return;
            }

            // The remaining text tokens are concatenated with no delimiter. For example, "ab" and
            // "c" give the search string "abc".
            String fuzzyMatchingString = fuzzyMatchingFormulaPojoList.stream().map(FormulaPojo::getValueString).collect(Collectors.joining(""));
            if (StringUtils.isBlank(fuzzyMatchingString)) {
                return;
            }

            Long bizModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            Long viewIdLong = IDUtils.toLong(ruleManageRowPojo.getMainDimViewIdString());
            List<Member> memberList = modelCacheHelper.getMembers(viewIdLong, ruleManageRowPojo.getDimensionNumberString());

            List<Long> dataSetIdLongList = null;
            // For the Account dimension, members are limited to datasets of the row's business
            // model. For other dimensions the list stays null and no dataset filter applies.
            if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                dataSetIdLongList = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelIdLong);
            }

            List<Member> matchMemberList = new ArrayList<>(16);
            for (Member member : memberList) {

                if (dataSetIdLongList != null && !dataSetIdLongList.contains(member.getDatasetId())) {
                    continue;
                }

                // This is a case-sensitive substring match on number or name. A member matching
                // both is still added only once.
                if (member.getNumber().contains(fuzzyMatchingString) || member.getName().contains(fuzzyMatchingString)) {
                    matchMemberList.add(member);
                }
            }

            // Metric members are kept only if their "datatype" property is one of the three listed
            // data types. Members with no properties are dropped.
            if (SysDimensionEnum.Metric.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                List<String> metricDataTypeEnumIndexStringList = Stream.of(MetricDataTypeEnum.CURRENCY, MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE)
                        .map(MetricDataTypeEnum::getIndex)
                        .collect(Collectors.toList());
                matchMemberList = matchMemberList.stream()
                        .filter(member -> {
                            Map<String, String> propertieMap = member.getProperties();
                            return MapUtils.isNotEmpty(propertieMap)
                                    && metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"));
                        })
                        .collect(Collectors.toList());
            }

            if (CollectionUtils.isEmpty(matchMemberList)) {
                return;
            }

            List<FuzzyMatchingMemberPojo> fuzzyMatchingMemberPojoList = new ArrayList<>(10);
            for (Member member : matchMemberList) {
                FuzzyMatchingMemberPojo fuzzyMatchingMemberPojo = new FuzzyMatchingMemberPojo();
                fuzzyMatchingMemberPojoList.add(fuzzyMatchingMemberPojo);
                fuzzyMatchingMemberPojo.setNumberString(member.getNumber());
                fuzzyMatchingMemberPojo.setShowNumberString(member.getShowNumber());
                fuzzyMatchingMemberPojo.setNameString(member.getName());
                fuzzyMatchingMemberPojo.setViewIdString(ruleManageRowPojo.getMainDimViewIdString());
                fuzzyMatchingMemberPojo.setViewNumberString(ruleManageRowPojo.getMainDimViewNumberString());
            }

            // The first match becomes the default choice. This is safe because an empty match list
            // returned earlier.
            fuzzyMatchingMemberPojoList.get(0).setDefalutBoolean(true);
            fuzzyMatchingPojo.setFuzzyMatchingMemberPojoList(fuzzyMatchingMemberPojoList);
        } finally {
            // Runs on every exit once modelPojo is parsed, including early returns and exceptions,
            // so the client always gets the updated model. When the try block was entered, that
            // model carries a visible fuzzy-matching popup, even with no candidates.
            RuleJsUtils.invokeCustom(customControl, "updateModelPojo", modelPojo, null);
        }

    }

    /**
     * 获取匹配转换的成员范围
     *
     * @param ruleRangePojo 范围维度
     * @param ruleRangMemberPojoList 范围成员
     * @param modelCacheHelper 缓存器
     * @param viewMap 视图
     * @return 匹配成员范围
     */
    public static List<MemberCondition> getMemberConditionList(RuleRangePojo ruleRangePojo,
                                                               List<RuleRangMemberPojo> ruleRangMemberPojoList,
                                                               IModelCacheHelper modelCacheHelper,
                                                               Map<String, Long> viewMap) {
        // Returns null, not an empty list, when no range members are given. Callers must check for
        // null.
        if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
            return null;
        }

        List<MemberCondition> memberConditionList = new ArrayList<>(16);
        for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
            MemberCondition memberCondition = new MemberCondition();

            Long viewId = ObjUtils.getLong(ruleRangMemberPojo.getViewIdString());
            String viewNumber = ruleRangMemberPojo.getViewNumberString();

            // Property members take their long number as "<property number>!<member number>", are
            // flagged as prop, and carry the view.
            if (Boolean.TRUE.equals(ruleRangMemberPojo.getPropBoolean())) {
                RuleRangMemberPojo propRuleRangMemberPojo = ruleRangMemberPojo.getPropRuleRangMemberPojo();
                memberCondition.setId(Convert.toLong(ruleRangMemberPojo.getIdString()));
                memberCondition.setName(ruleRangMemberPojo.getNameString());
                memberCondition.setNumber(ruleRangMemberPojo.getNumberString());
                memberCondition.setLongnumber(propRuleRangMemberPojo.getNumberString() + "!" + memberCondition.getNumber());
                memberCondition.setProp(true);
                memberCondition.setViewIdLong(viewId);
                memberCondition.setViewNumber(viewNumber);
            } else if (Boolean.TRUE.equals(ruleRangMemberPojo.getVariable())) {
                memberCondition.setId(Convert.toLong(ruleRangMemberPojo.getIdString()));
                memberCondition.setName(ruleRangMemberPojo.getNameString());
                memberCondition.setNumber(ruleRangMemberPojo.getNumberString());
                memberCondition.setLongnumber(ruleRangMemberPojo.getNumberString() + "!" + memberCondition.getNumber());
            } else {
                // Plain members are resolved through the model cache by dimension, view and
                // number. Their id, name and long number come from the cache entry, not from the
                // pojo.
                Member member = modelCacheHelper.getMember(ruleRangePojo.getNumberString(), IDUtils.toLong(ruleRangMemberPojo.getViewIdString()), ruleRangMemberPojo.getNumberString());
                memberCondition.setId(member.getId());
                memberCondition.setName(member.getName());
                memberCondition.setNumber(member.getNumber());
                memberCondition.setLongnumber(member.getLongNumber());
                memberCondition.setViewIdLong(viewId);
                memberCondition.setViewNumber(viewNumber);
            }
            // The scope string is copied as-is for all three kinds of member.
            memberCondition.setRange(ruleRangMemberPojo.getScopeString());

            memberConditionList.add(memberCondition);
        }
        return memberConditionList;
    }

    /**
     * 根据规则范围维度获取去重之后的成员集合
     *
     * @param ruleManageRowPojo 规则配置行
     * @param ruleRangePojo 规则范围
     * @return 规则范围维度成员集合
     */
    public static Set<Member> getRuleRangePojoDelegateMemberSet(RuleManageRowPojo ruleManageRowPojo,
                                                                RuleRangePojo ruleRangePojo,
                                                                IModelCacheHelper modelCacheHelper,
                                                                MemberPropCache memberPropCache,
                                                                Map<String, Map<String, Set<String>>> varValueMap,
                                                                Map<String, Long> viewMap,
                                                                Boolean intersectionBoolean) {
        Set<Member> normalMemberSet = getRuleRangMemberPojoListDelegateMemberSet(ruleManageRowPojo, ruleRangePojo, ruleRangePojo.getRuleRangMemberPojoList(), modelCacheHelper, memberPropCache, varValueMap, viewMap, intersectionBoolean);
        // A null or empty include set is returned unchanged, so callers may get null here.
        if (normalMemberSet == null || CollectionUtils.isEmpty(normalMemberSet)) {
            return normalMemberSet;
        }

        if (CollectionUtils.isEmpty(ruleRangePojo.getRemoveRuleRangMemberPojoList())) {
            return normalMemberSet;
        }

        // The remove list is resolved with the same intersection flag as the include list.
        Set<Member> removeMemberSet = getRuleRangMemberPojoListDelegateMemberSet(ruleManageRowPojo, ruleRangePojo, ruleRangePojo.getRemoveRuleRangMemberPojoList(), modelCacheHelper, memberPropCache, varValueMap, viewMap, intersectionBoolean);
        if (removeMemberSet == null || CollectionUtils.isEmpty(removeMemberSet)) {
            return normalMemberSet;
        }

        // Exclusion compares member numbers, not object identity. Any included member whose number
        // appears in the remove set is dropped.
        Set<String> memberNumberStringSet = removeMemberSet.stream().map(item -> item.getNumber()).collect(Collectors.toSet());
        return normalMemberSet.stream()
                .filter(item -> !memberNumberStringSet.contains(item.getNumber()))
                .collect(Collectors.toSet());
    }

    /**
     * 根据规则范围成员获取去重之后的成员集合
     *
     * @param ruleManageRowPojo 规则配置行
     * @param ruleRangePojo 规则范围
     * @param ruleRangMemberPojoList 规则范围成员POJO
     * @return 规则范围维度成员集合
     */
    public static Set<Member> getRuleRangMemberPojoListDelegateMemberSet(
            RuleManageRowPojo ruleManageRowPojo,
            RuleRangePojo ruleRangePojo,
            List<RuleRangMemberPojo> ruleRangMemberPojoList,
            IModelCacheHelper modelCacheHelper,
            MemberPropCache memberPropCache,
            Map<String, Map<String, Set<String>>> varValueMap,
            Map<String, Long> viewMap,
            Boolean intersectionBoolean) {

        // Returns null, not an empty set, for an empty or null input list.
        if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
            return null;
        }

        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());

        // Left holds non-property members, both plain and variable. Right holds members chosen by
        // a custom property value.
        Pair<List<RuleRangMemberPojo>, List<RuleRangMemberPojo>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(
                ruleRangMemberPojoList, item -> !Boolean.TRUE.equals(item.getPropBoolean())
        );

        List<RuleRangMemberPojo> normalRuleRangMemberPojoList = matchedAndNotMatchedListPair.getLeft();
        Set<Member> normalMemberSet = normalRuleRangMemberPojoList.stream()
                .map(item -> {
                    Long viewId = IDUtils.toLong(item.getViewIdString());
                    if (Boolean.TRUE.equals(item.getVariable())) {
                        String messageString = ruleManageRowPojo.getNumberString();
                        if(StringUtils.isBlank(messageString)){
                            messageString = "";
                        }
                        // The message is loaded as a template with its %1$s and %2$s placeholders
                        // unfilled. The row number string computed above is overwritten and never
                        // used in it.
                        messageString = ResManager.loadKDString("请在规则列表中为%1$s维度的%2$s变量赋值。",
                                "RuleRangeJsAction_1", "epm-eb-formplugin");
                        // Variables are expanded to concrete member numbers using varValueMap.
                        // Each number is then resolved with the item's scope.
                        Set<String> memberNumberStringSet = ReportVarUtil.getRealDimByVar(modelIdLong, item.getNumberString(),
                                ruleRangePojo.getNumberString(), varValueMap, messageString);
                        return memberNumberStringSet.stream()
                                .map(memberNumberString -> modelCacheHelper.getMember(ruleRangePojo.getNumberString(), viewId, memberNumberString, Integer.parseInt(item.getScopeString())))
                                .flatMap(Collection::stream).collect(Collectors.toSet());
                    }
                    return modelCacheHelper.getMember(ruleRangePojo.getNumberString(), viewId, item.getNumberString(), Integer.parseInt(item.getScopeString()));
                })
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        List<RuleRangMemberPojo> propRuleRangMemberPojoList = matchedAndNotMatchedListPair.getRight();
        if (CollectionUtils.isEmpty(propRuleRangMemberPojoList)) {
            return normalMemberSet;
        }

        Set<Member> propMemberSet = propRuleRangMemberPojoList.stream()
                .map(item -> {
                    Long viewIdLong = IDUtils.toLong(item.getViewIdString());
                    List<Member> propMemberList = MemberPropCache.getMembersByPropValues(modelCacheHelper, memberPropCache, viewIdLong, ruleRangePojo.getNumberString(), item.getPropRuleRangMemberPojo().getNumberString(), item.getNumberString());
                    if (CollectionUtils.isEmpty(propMemberList)) {
                        // A property value that matches no member is treated as a configuration
                        // error for that row, not as an empty contribution.
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中“%2”维度的“%3”自定义属性至少选择一个成员。",
                                "RuleErrorInfo_47", "epm-eb-formplugin",
                                ruleManageRowPojo.getOrderNumberInteger(), ruleRangePojo.getNameString(), item.getPropRuleRangMemberPojo().getNameString() + "." + item.getNameString()));
                    }
                    return propMemberList;
                })
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        // When only property members are given, their union is returned no matter what the
        // intersection flag is.
        if (CollectionUtils.isEmpty(normalRuleRangMemberPojoList)) {
            return propMemberSet;
        }

        // With the intersection flag, plain members are kept only if their number also appears
        // among property matches. Otherwise the two sets are merged.
        if (Boolean.TRUE.equals(intersectionBoolean)) {
            Set<String> memberNumberStringSet = propMemberSet.stream().map(item -> item.getNumber()).collect(Collectors.toSet());
            return normalMemberSet.stream().filter(item -> memberNumberStringSet.contains(item.getNumber())).collect(Collectors.toSet());
        }

        normalMemberSet.addAll(propMemberSet);
        return normalMemberSet;
    }

    /**
     * Tool types not listed here leave the formula's tip text unchanged. Null arguments do
     * nothing.
     */
    public static void setTipString(ToolEnum toolEnum, FormulaPojo formulaPojo) {
        if (toolEnum == null || formulaPojo == null) {
            return;
        }

        if (ToolEnum.PeriodShift == toolEnum) {
            formulaPojo.setTipString(ResManager.loadKDString("PeriodShift(请选择主维度成员，请手工录入整数值或者选择返回数值的函数和主维度成员)",
                    "RuleManagePlugin3_55", "epm-eb-formplugin"));
        } else if (ToolEnum.ABS == toolEnum) {
            formulaPojo.setTipString(ResManager.loadKDString("ABS(请选择主维度成员或手动录入数值)",
                    "RuleManagePlugin3_47", "epm-eb-formplugin"));
        } else if (ToolEnum.AVGRange == toolEnum) {
            formulaPojo.setTipString(ResManager.loadKDString("AVGRange(请选择主维度成员,请选择关系函数)",
                    "RuleManagePlugin3_48", "epm-eb-formplugin"));
        } else if (ToolEnum.AVGRangeS == toolEnum) {
            formulaPojo.setTipString(ResManager.loadKDString("AVGRangeS(请选择主维度成员,请选择关系函数)",
                    "RuleManagePlugin3_49", "epm-eb-formplugin"));
        } else if (ToolEnum.MaxRange == toolEnum) {
            formulaPojo.setTipString(ResManager.loadKDString("MaxRange(请选择主维度成员,请选择关系函数)",
                    "RuleManagePlugin3_50", "epm-eb-formplugin"));
        } else if (ToolEnum.MinRange == toolEnum) {
            formulaPojo.setTipString(ResManager.loadKDString("MinRange(请选择主维度成员,请选择关系函数)",
                    "RuleManagePlugin3_51", "epm-eb-formplugin"));
        } else if (ToolEnum.SumRange == toolEnum) {
            formulaPojo.setTipString(ResManager.loadKDString("SumRange(请选择主维度成员,请选择关系函数)",
                    "RuleManagePlugin3_54", "epm-eb-formplugin"));
        } else if (ToolEnum.Max == toolEnum) {
            formulaPojo.setTipString(ResManager.loadKDString("Max(请选择主维度成员或者手工录入数值，请选择主维度成员或者手工录入数值)",
                    "RuleManagePlugin3_52", "epm-eb-formplugin"));
        } else if (ToolEnum.Min == toolEnum) {
            formulaPojo.setTipString(ResManager.loadKDString("Min(请选择主维度成员或者手工录入数值，请选择主维度成员或者手工录入数值)",
                    "RuleManagePlugin3_53", "epm-eb-formplugin"));
        } else if (ToolEnum.Date == toolEnum) {
            formulaPojo.setTipString(ResManager.loadKDString("Date(请输入日期)",
                    "RuleManagePlugin3_56", "epm-eb-formplugin"));
        }else if (ToolEnum.DateDif == toolEnum) {
            formulaPojo.setTipString(ResManager.loadKDString("DateDif(开始日期，结束日期，D：计算天数；M：计算月数；Y：计算年数)",
                    "RuleManagePlugin3_58", "epm-eb-formplugin"));
        }
    }
    /**
     * 公式编辑器维度成员条件列表转公式各列表
     */
    public static List<FormulaPojo> convertMemberConditionListToFormulaPojoList (IModelCacheHelper modelCacheHelper, String dimensionNumberString, List<kd.epm.eb.common.dao.formula.MemberCondition> memberConditionList) {
        List<FormulaPojo> subFormulaPojoList = new ArrayList<FormulaPojo>(16);
        int sizeInt =  memberConditionList.size();
        for (int i = 0;i<sizeInt;i++) {
            kd.epm.eb.common.dao.formula.MemberCondition memberCondition = memberConditionList.get(i);
            String viewIdStr = memberCondition.getViewId();
            Member member = modelCacheHelper.getMember(dimensionNumberString,IDUtils.toLong(viewIdStr),memberCondition.getNumber());
            FormulaPojo memberFormulaPojo = new FormulaPojo();
            memberFormulaPojo.setRemoveBoolean(memberCondition.getRemoveBoolean());
            memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
            memberFormulaPojo.setViewIdString(viewIdStr);
            memberFormulaPojo.setViewNumberString(getViewNumber(modelCacheHelper,dimensionNumberString,IDUtils.toLong(viewIdStr)));

            // If the member is not found in the cache, the entry is still typed "member" and keeps
            // its view and remove flag, but it gets no id, value or number strings.
            if (member!=null) {
                memberFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
                // Value and number strings take the form member plus range suffix, for example
                // "number.rangeNumber". The same suffix number is used for the show number.
                RangeEnum rangeEnum = RangeEnum.getRangeByVal(Convert.toInt(memberCondition.getRange()));
                memberFormulaPojo.setValueString(member.getName() + "." + rangeEnum.getName());
                memberFormulaPojo.setNumberString(member.getNumber() + "." + rangeEnum.getNumber());
                memberFormulaPojo.setShowNumberString(member.getShowNumber() + "." + rangeEnum.getNumber());
            }
            memberFormulaPojo.setTypeString("member");
            // A comma text element separates consecutive members. None is added before the first
            // one.
            if (i != 0) {
                subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
            }
            subFormulaPojoList.add(memberFormulaPojo);
        }
        return subFormulaPojoList;
    }


    /**
     * Rewrites the display strings of every YearValue account operand in the model in place,
     * according to the chosen display type.
     */
    public static void handleYearValueDisplayType(String showTypeEnumValueString, ModelPojo modelPojo, Long modelId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        StringBuilder numberSb = new StringBuilder();
        StringBuilder showNumberSb = new StringBuilder();
        StringBuilder nameSb = new StringBuilder();

        StringBuilder stringBuilder = new StringBuilder();
        List<String> numberList = new ArrayList<>(16);
        List<String> nameList = new ArrayList<>(16);

        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            for (FormulaPojo formulaPojo : formulaPojoList) {
                if ("function".equals(formulaPojo.getTypeString())
                        && RuleFunctionEnum.YearValue.getName().equals(formulaPojo.getToolEnumKeyString())) {
                    // These buffers are shared across every YearValue match in every row, so they
                    // are cleared here. Otherwise text from an earlier function would leak into
                    // this one.
                    numberSb.setLength(0);
                    showNumberSb.setLength(0);
                    nameSb.setLength(0);
                    stringBuilder.setLength(0);
                    numberList.clear();
                    nameList.clear();
                    // Element 2 of a YearValue function's sub-list is the account operand. This
                    // method relies on that position and reads its member and its non-main members
                    // from there.
                    FormulaPojo accountFormPojo = (FormulaPojo) formulaPojo.getSubFormulaPojoList().get(2);
                    String mainDimNumber = accountFormPojo.getMainDimNumber();
                    // When no main dimension is recorded, the Account dimension is assumed.
                    if (mainDimNumber == null) {
                        mainDimNumber = SysDimensionEnum.Account.getNumber();
                    }
                    Member mainMember = modelCacheHelper.getMember(mainDimNumber, IDUtils.toLong(accountFormPojo.getViewIdString()), IDUtils.toLong(accountFormPojo.getMainMemberIdString()));
                    List<FormulaMembPojo> notMainMemberList = accountFormPojo.getNotMainMemberList();
                    numberSb.append(mainMember.getNumber()).append("|");
                    showNumberSb.append(mainMember.getShowNumber()).append("|");
                    nameSb.append(mainMember.getName()).append("|");
                    numberList.add(mainMember.getNumber());
                    nameList.add(mainMember.getName());
                    for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                        numberSb.append(formulaMembPojo.getNumberString()).append("|");
                        showNumberSb.append(formulaMembPojo.getShowNumberString()).append("|");
                        nameSb.append(formulaMembPojo.getNameString()).append("|");
                        numberList.add(formulaMembPojo.getNumberString());
                        nameList.add(formulaMembPojo.getNameString());
                    }
                    // Every part was appended with a trailing "|", so one character is cut. For
                    // example, "A|B|" becomes "A|B". The main member is always appended first, so
                    // the buffers are never empty at this point.
                    numberSb.setLength(numberSb.length() - 1);
                    showNumberSb.setLength(showNumberSb.length() - 1);
                    nameSb.setLength(nameSb.length() - 1);
                    // Display types "1" and "2" keep the joined number, show-number and name
                    // strings. Types "3" and "4" blank the numbers and fold them into the value
                    // instead. Any other value leaves the account operand unchanged.
                    switch (showTypeEnumValueString) {
                        case "1":
                        case "2":
                            accountFormPojo.setNumberString(numberSb.toString());
                            accountFormPojo.setShowNumberString(showNumberSb.toString());
                            accountFormPojo.setValueString(nameSb.toString());
                            break;
                        case "3":
                        case "4":
                            accountFormPojo.setNumberString("");
                            accountFormPojo.setShowNumberString("");
                            for (int i = 0; i < nameList.size(); i++) {
                                // nameList and numberList are filled in step, so index i pairs a
                                // name with its own number. For example, names A and B with
                                // numbers a and b give "A(a)|B(b)" after the trailing "|" is cut.
                                stringBuilder.append(nameList.get(i)).append("(").append(numberList.get(i)).append(")").append("|");
                            }
                            stringBuilder.setLength(stringBuilder.length() - 1);
                            accountFormPojo.setValueString(stringBuilder.toString());
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }



    /**
     * For a YearValue function, stores the dimensions its account and relation operands refer to
     * in the page cache under "selRuleRangeByYv". handleRuleFunctionChangeAddRuleRange reads them
     * from there later.
     */
    public static void handleYearValueSelRuleRangePageCache(IRuleFunction ruleFunction, Long modelId, IPageCache pageCache) {
        if (ruleFunction == null) {
            return;
        }
        if (!RuleFunctionEnum.YearValue.getName().equals(ruleFunction.getFunctionName())) {
            return;
        }
        Map<String, Object> allValues = ruleFunction.getAllValues();
        String accountStr = (String) allValues.get(FunctionItemEnum.ACCOUNT.getKey());
        String relationStr = (String) allValues.get(FunctionItemEnum.RELATIONFUN.getKey());
        List<String> rangeDimNumberList = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(accountStr)) {
            FormulaMemberPojo formulaMemberInfo = (FormulaMemberPojo) SerializationUtils.fromJsonString(accountStr,
                    FormulaMemberPojo.class);
            List<DimMemberPojo> refDimMembers = formulaMemberInfo.getRefDimMembers();
            for (int i = 0;i < refDimMembers.size();i++) {
                // The first referenced dimension member is the account itself. Only the dimensions
                // after it become rule ranges.
                if (i == 0) {
                    // 排除科目维
                    continue;
                }
                DimMemberPojo memberPojo = refDimMembers.get(i);
                rangeDimNumberList.add(memberPojo.getDimNumber());
            }
        }

        if (StringUtils.isNotEmpty(relationStr)) {
            RuleFunction relationFun = RuleFunctionFactory.fromJsonString(relationStr);
            Set<String> funSet = new HashSet<>(16);
            funSet.add(relationFun.getFunctionName());
            // The set collects the relation function and all nested function names. A CurrMBR
            // anywhere in that tree means its dimension is not added as a range.
            putInChildFun(funSet, relationFun);
            if (!funSet.contains(RuleFunctionEnum.CurrMBR.getName())) {
                Map<String, Object> relAllValues = relationFun.getAllValues();
                String relDimNumStr = (String) relAllValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                rangeDimNumberList.add(relDimNumStr);
            }
        }

        // With no range dimensions, nothing is written and any earlier "selRuleRangeByYv" entry
        // stays in the cache.
        if (CollectionUtils.isEmpty(rangeDimNumberList)) {
            return;
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<RuleRangePojo> ruleRangePojoList = getRuleRangePojos(rangeDimNumberList, modelCacheHelper);
        pageCache.put("selRuleRangeByYv", SerializationUtils.serializeToBase64(ruleRangePojoList));
    }

    /**
     * Stores the relation function's dimension as a single rule range under
     * "selRuleRangeByRelation".
     */
    public static void handleRelationSelRuleRangePageCache(IRuleFunction ruleFunction, Long modelId, IPageCache pageCache) {
        if (ruleFunction == null) {
            return;
        }
        if (!RuleFunctionEnum.isRelationFunction(ruleFunction.getFunctionName())) {
            return;
        }
        Map<String, Object> allValues = ruleFunction.getAllValues();
        // Only relation functions that carry "allvals_view_id" contribute a range. Others return
        // without touching the cache.
        if (!allValues.containsKey("allvals_view_id")) {
            return;
        }
        String dimensionNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<RuleRangePojo> ruleRangePojoList = getRuleRangePojos(Collections.singletonList(dimensionNumber), modelCacheHelper);
        pageCache.put("selRuleRangeByRelation", SerializationUtils.serializeToBase64(ruleRangePojoList));
    }

    /**
     * Builds one range entry per dimension that the cache helper returns for the given numbers,
     * copying its id, number and name.
     */
    public static List<RuleRangePojo> getRuleRangePojos(List<String> rangeDimNumberList, IModelCacheHelper modelCacheHelper) {
        String[] rangeDimArr = rangeDimNumberList.toArray(new String[0]);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(rangeDimArr);
        List<RuleRangePojo> ruleRangePojoList = new ArrayList<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            RuleRangePojo ruleRangePojo = new RuleRangePojo();
            ruleRangePojo.setIdString(ObjUtils.getString(dimension.getId()));
            ruleRangePojo.setNumberString(dimension.getNumber());
            ruleRangePojo.setNameString(dimension.getName());
            ruleRangePojoList.add(ruleRangePojo);
        }
        return ruleRangePojoList;
    }

    /**
     * Merges the rule ranges cached by the YearValue and relation handlers into the row's range
     * list. Both cache entries are consumed in the process.
     */
    public static void handleRuleFunctionChangeAddRuleRange(RuleManageRowPojo ruleManageRowPojo, IPageCache pageCache) {
        if (ruleManageRowPojo == null) {
            return;
        }
        Set<String> hasIdStringSet = new HashSet<>(16);
        List<RuleRangePojo> allSelRuleRanges = new ArrayList<>(16);

        // The YearValue ranges are read before the relation ranges, so when both name the same
        // dimension id, the YearValue entry is the one kept.
        handleSelRangeByCache(pageCache, hasIdStringSet, allSelRuleRanges, "selRuleRangeByYv");
        handleSelRangeByCache(pageCache, hasIdStringSet, allSelRuleRanges, "selRuleRangeByRelation");

        // When neither cache key held ranges, the row is left as it is.
        if (!CollectionUtils.isNotEmpty(allSelRuleRanges)) {
            return;
        }

        Long dataSetId = getLeftDataSetIdLong(ruleManageRowPojo);
        // If the row's left side has no data set, the data set from "batchLeftDataset" in the page
        // cache is used, when present.
        if (IDUtils.isEmptyLong(dataSetId)) {
            String batchLeftDataset = pageCache.get("batchLeftDataset");
            if (StringUtils.isNotEmpty(batchLeftDataset)) {
                dataSetId = IDUtils.toLong(batchLeftDataset);
            }
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);
        Set<Long> dimIdSet = dimensionList.stream().map(BaseCache::getId).collect(Collectors.toSet());

        // The row's own range list is modified in place. No copy is returned.
        List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
        Set<String> idStringSet = ruleRangePojoList.stream().map(RuleRangePojo::getIdString).collect(Collectors.toSet());
        for (RuleRangePojo selRuleRange : allSelRuleRanges) {
            String idString = selRuleRange.getIdString();
            // A cached range is added only if the row does not have it yet and its dimension
            // belongs to the data set. Ranges outside the data set are dropped.
            if (!idStringSet.contains(idString) && dimIdSet.contains(IDUtils.toLong(idString))) {
                ruleRangePojoList.add(selRuleRange);
            }
        }
    }

    private static void handleSelRangeByCache(IPageCache pageCache, Set<String> hasIdStringSet, List<RuleRangePojo> allSelRuleRanges,
                                              String cacheKey) {
        String selRuleRangeStrByRel = pageCache.get(cacheKey);
        if (StringUtils.isNotEmpty(selRuleRangeStrByRel)) {
            List<RuleRangePojo> selRuleRanges = (List<RuleRangePojo>) SerializationUtils.deSerializeFromBase64(
                    selRuleRangeStrByRel);
            for (RuleRangePojo selRuleRange : selRuleRanges) {
                String idString = selRuleRange.getIdString();
                // hasIdStringSet is shared across both cache keys, so a dimension id seen under
                // the first key is skipped under the second.
                if (hasIdStringSet.contains(idString)) {
                    continue;
                }
                hasIdStringSet.add(idString);
                allSelRuleRanges.add(selRuleRange);
            }
            // The entry is removed after it is read, so each cached selection is applied at most
            // once.
            pageCache.remove(cacheKey);
        }
    }

	/*
	 * 将年度取值函数可用值类型对应的维度补充到规则范围中。
	 */
	public static void handleYearValueRuleRange(ModelPojo modelPojo) {
		List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
		// The model id is read from the first row only and shared by all rows; an empty row list
		// throws here.
		Long modelId = IDUtils.toLong(ruleManageRowPojoList.get(0).getModelIdLongString());
		if (IDUtils.isEmptyLong(modelId)) {
			return;
		}
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
			// Rows with the common scope disabled are skipped; when that flag is null, a read-only
			// row is skipped instead, so an explicit false overrides read-only.
			if (Boolean.TRUE.equals(ruleManageRowPojo.getDisableCommonScopeBoolean())
					|| ruleManageRowPojo.getDisableCommonScopeBoolean() == null && Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
				continue;
			}

			List<String> rangeDimNumberList = new ArrayList<>(16);// 年度取值函数的可用值类型对应的维度编码列表
			// 获取年度取值函数对应的可用值类型的维度
			List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
			for (FormulaPojo formulaPojo : formulaPojoList) {
				if (formulaPojo.getTypeString().equals("function") && formulaPojo.getToolEnumKeyString().equals(RuleFunctionEnum.YearValue.getName())) {
					// 向规则范围列表中添加原有维度
					List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
					// Index 2 of the YearValue sub-formulas is taken as the account argument, so
					// the function must always carry at least three sub-formulas or this throws.
					FormulaPojo accountFormula = subFormulaPojoList.get(2);// 科目
					List<FormulaMembPojo> notMainMemberList = accountFormula.getNotMainMemberList();
					if (CollectionUtils.isNotEmpty(notMainMemberList)) {
						rangeDimNumberList.addAll(notMainMemberList.stream().map(FormulaMembPojo::getDimNumber).collect(Collectors.toList()));
					}

					FormulaPojo childFormulaPojo = formulaPojo.getChildFormulaPojo();
					if (childFormulaPojo != null) {
						IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
						Set<String> funSet = new HashSet<>(16);
						funSet.add(childFun.getFunctionName());
						putInChildFun(funSet, childFun);
						// 不为当前表外层内部函数，当前表外层内部函数直接操作单元格，不影响规则范围列表中的数据
						if (!funSet.contains(RuleFunctionEnum.CurrMBR.getName())) {
							Map<String, Object> allValues = childFun.getAllValues();
							rangeDimNumberList.add((String)allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey()));
						}
					}
				}
			}

			if (CollectionUtils.isEmpty(rangeDimNumberList)) {
				continue;
			}

			// 获取左侧数据集（取左侧代理数据集）
			Long dataSetId = RuleUtils.getLeftDataSetIdLong(ruleManageRowPojo);
			List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);
			Set<String> dimNumberSet = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());

			// 获取选择的维度对应的维度对象
			List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
			Set<String> numberStringSet = ruleRangePojoList.stream().map(RuleRangePojo::getNumberString).collect(Collectors.toSet());
			List<RuleRangePojo> individualRuleRangePojoList = ruleManageRowPojo.getIndividualRuleRangePojoList();
			if (CollectionUtils.isNotEmpty(individualRuleRangePojoList)) {
				numberStringSet.addAll(individualRuleRangePojoList.stream().map(RuleRangePojo::getNumberString).collect(Collectors.toSet()));
			}
			// 将选中的函数可用值类型添加到规则范围中
			List<RuleRangePojo> selRuleRangePojoList = RuleUtils.getRuleRangePojos(rangeDimNumberList, modelCacheHelper);
			for (RuleRangePojo selRuleRange : selRuleRangePojoList) {
				String numberString = selRuleRange.getNumberString();
				// 非重复的维度且在左侧数据集存在的，需要添加
				if (!numberStringSet.contains(numberString) && dimNumberSet.contains(numberString)) {
					ruleRangePojoList.add(selRuleRange);
				}
			}
		}
	}

	/**
	 * 主维度视图由一个值改为另一个值时，通知自定义控件保存模型数据。
	 */
	public static void handleMainDimViewChange(PropertyChangedArgs e, CustomControl customControl) {
		Object oldVal = e.getChangeSet()[0].getOldValue();
		Object newVal = e.getChangeSet()[0].getNewValue();
		// Only a change from one set value to another triggers the save; setting a first value or
		// clearing it does not.
		if (oldVal != null && newVal != null) {
			RuleJsUtils.invokeCustom(customControl, "saveModelPojo", null, "changeMainDimensionView");
		}
	}

	/**
	 * 设置主维度视图F7的可选范围
	 */
	public static void setMainDimViewF7Filter(BeforeF7SelectEvent event, BasedataEdit control, Long modelId, Long bizModelId, String mainDimNumber) {
		if (event.getFormShowParameter() instanceof ListShowParameter) {
			ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
			// The control's existing filters are kept and the view-id filter is appended, so both
			// restrict the F7 list.
			List<QFilter> qFilterList = control.getQFilters();
			if (qFilterList == null) {
				qFilterList = new ArrayList<>(16);
			}
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
			List<Long> viewsByDimNumber = modelCache.getViewGroupViewsByBusModelAndDimNumber(bizModelId, mainDimNumber);
			qFilterList.add(new QFilter("id", "in", viewsByDimNumber));
			showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
		}
	}

	/**
	 * 为每个视图分组的第一个规则范围成员设置视图编码和视图名称。
	 */
	public static void setFirstRuleRangeMemberView(Dimension dimension, List<RuleRangMemberPojo> ruleRangMemberPojoList) {
		if (CollectionUtils.isNotEmpty(ruleRangMemberPojoList)) {
			// Members are grouped by view id string; only the first member of each group gets the
			// view number and name, and groups with an empty id or a view unknown to the dimension
			// are left as they are.
			Map<String, List<RuleRangMemberPojo>> memberCollect = ruleRangMemberPojoList.stream().collect(Collectors.groupingBy(RuleRangMemberPojo::getViewIdString));
			for (Map.Entry<String, List<RuleRangMemberPojo>> entry : memberCollect.entrySet()) {
				String viewIdStr = entry.getKey();
				Long viewId = IDUtils.toLong(viewIdStr);
				if (IDUtils.isEmptyLong(viewId)) {
					continue;
				}
				View view = dimension.getView(viewId);
				if (view == null) {
					continue;
				}
				List<RuleRangMemberPojo> tempRuleRangeMemList = entry.getValue();
				RuleRangMemberPojo ruleRangMemberPojo = tempRuleRangeMemList.get(0);
				ruleRangMemberPojo.setViewNumberString(view.getNumber());
				ruleRangMemberPojo.setViewNameString(view.getName());
			}
		}
	}

	/**
	 * 根据视图id获取视图编码
	 */
	public static String getViewNumber(IModelCacheHelper modelCacheHelper, String dimNumber, Long viewId) {
		if (modelCacheHelper == null || StringUtils.isEmpty(dimNumber) || IDUtils.isEmptyLong(viewId)) {
			return StringUtils.EMPTY;
		}
		Dimension dimension = modelCacheHelper.getDimension(dimNumber);
		// A blank dimension number returns early, but a number unknown to the cache is not checked
		// before getView.
		View view = dimension.getView(viewId);
		return view == null ? StringUtils.EMPTY : view.getNumber();
	}

	/**
	 * 根据视图Number获取视图id.</br>
	 * 如果视图为空，则取缺省视图。
	 */
	public static Long getViewIdByNumber(IModelCacheHelper modelCacheHelper, String dimNumber, String viewNumber) {
		// 0 is the result when inputs are missing, the dimension has no views, or no view number
		// matches; an empty view number yields the dimension's default view instead.
		Long viewId = 0L;
		if (modelCacheHelper == null || StringUtils.isEmpty(dimNumber)) {
			return viewId;
		}
		Dimension dimension = modelCacheHelper.getDimension(dimNumber);
		if (StringUtils.isEmpty(viewNumber)) {
			viewId = dimension.getDefaultViewId();
			return viewId;
		}
		List<Long> viewList = dimension.getViewList();
		if (CollectionUtils.isEmpty(viewList)) {
			return viewId;
		}
		for (Long tempViewId : viewList) {
			View view = dimension.getView(tempViewId);
			if (view != null && view.getNumber().equals(viewNumber)) {
				viewId = view.getId();
				break;
			}
		}
		return viewId;
	}

	/**
	 * 根据传递的维度编码和维度值长编码，当长编码的第一段与维度编码相同时去掉该段
	 *
	 * @param dimNumber 维度编码
	 * @param propertyValueLongNumber 维度长编码
	 * @return 去掉目标维度后的新维度长编码
	 */
	public static String getNewPropertyValueLongNumber(String dimNumber, String propertyValueLongNumber) {
		if (StringUtils.isBlank(dimNumber) || StringUtils.isBlank(propertyValueLongNumber)) {
			return propertyValueLongNumber;
		}
		String resultPropLongNumber = propertyValueLongNumber;
		// Segments are split on "!" and the first one is dropped when it equals the dimension
		// number, e.g. dim "Entity" with "Entity!E01!E02" gives "E01!E02"; "Entity" alone gives
		// "".
		String[] split = propertyValueLongNumber.split("!");
		if (dimNumber.equals(split[0])) {
			StringBuilder stringBuilder = new StringBuilder();
			for (int i = 0; i < split.length; i++) {
				if (i != 0) {
					stringBuilder.append(split[i]).append("!");
				}
			}
			// Removes the trailing "!" added after the last kept segment.
			if (stringBuilder.length() > 0) {
				stringBuilder.setLength(stringBuilder.length() - 1);
			}
			resultPropLongNumber = stringBuilder.toString();
		}
		return resultPropLongNumber;
	}

	/**
	 * 获取各维度视图对应的视图编码
	 *
	 * @return 维度编码：视图编码
	 */
	public static Map<String, String> getRuleViewMap(IModelCacheHelper modelCacheHelper, Map<String, Set<Long>> dimViewMap) {
		if (dimViewMap == null || dimViewMap.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<String, String> ruleView = new HashMap<>(16);
		for (Map.Entry<String, Set<Long>> entry : dimViewMap.entrySet()) {
			String dimNum = entry.getKey();// 行的值，也就是维度的编码
			if (StringUtils.isBlank(dimNum)) {
				continue;
			}
			// Dimensions listed in View.NoViewDimNums carry no view and are left out of the result
			// instead of raising the missing-view error.
			if (View.NoViewDimNums.contains(dimNum)) {
				continue;
			}
			Set<Long> _viewIdSet = entry.getValue();
			if (CollectionUtils.isEmpty(_viewIdSet)) {
				// Any other dimension with an empty view set stops the whole build with a business
				// error naming the dimension.
				throw new KDBizException(ResManager.loadResFormat("“%1”维度无视图，请检查。", "RuleErrorInfo_81", "epm-eb-formplugin", dimNum));
			}

			// 这里是拿到主键ID，然后拿到视图实体
			Dimension dimension = modelCacheHelper.getDimension(dimNum);
			// Only one id is taken from the set; with several ids the choice follows the set's
			// iteration order.
			View view = dimension.getView(_viewIdSet.iterator().next());
			if (view != null) {
				ruleView.put(dimNum, view.getNumber());
			}
		}
		return ruleView;
	}

	/**
	 * 通过视图id获取视图编码。
	 */
	public static String getViewNumberByViewId(Dimension dimension, Long viewId) {
		String viewNum = StringUtils.EMPTY;
		if (dimension == null) {
			return viewNum;
		}
		View view = dimension.getView(viewId);
		if (view != null) {
			viewNum = view.getNumber();
		}
		return viewNum;
	}

	/*
	 * 自定义属性成员拆分展示
	 */
	public static void openCustomPropertyMemberBox(IFormView formView, IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, Long viewIdLong, CustomPropertyPojo customPropertyPojo) {
		List<Member> memberList = MemberPropCache.getMembersByPropValues(modelCacheHelper, memberPropCache, viewIdLong,
				customPropertyPojo.getDimensionNumberString(), customPropertyPojo.getCustomPropertyNumberString(), customPropertyPojo.getCustomPropertyValueNumberString());
		// The title is built as "(dimension-property-value)" followed by a message; when no member
		// has this property value only a tip is shown and no dialog opens.
		List<String> pageTitleStringList = new LinkedList<>();
		pageTitleStringList.add("(");
		pageTitleStringList.add(customPropertyPojo.getDimensionNameString());
		pageTitleStringList.add("-");
		pageTitleStringList.add(customPropertyPojo.getCustomPropertyNameString());
		pageTitleStringList.add("-");
		pageTitleStringList.add(customPropertyPojo.getCustomPropertyValueNameString());
		pageTitleStringList.add(")");
		if (CollectionUtils.isEmpty(memberList)) {
			pageTitleStringList.add(ResManager.loadKDString("自定义属性值包含的维度成员为空。", "RuleManagePlugin3_5", "epm-eb-formplugin"));
			formView.showTipNotification(String.join("", pageTitleStringList));
			return;
		}
		DynamicEntryEntityPojo dynamicEntryEntityPojo = new DynamicEntryEntityPojo();
		pageTitleStringList.add(ResManager.loadKDString("自定义属性值包含的维度成员", "RuleManagePlugin3_4", "epm-eb-formplugin"));
		dynamicEntryEntityPojo.setPageTitleString(String.join("", pageTitleStringList));

		// Linked maps keep the column order number then name in the header and in every row.
		Map<String, String> headerMap = new LinkedHashMap<>(16);
		headerMap.put("number", ResManager.loadKDString("编码", "DimensionCombinationPlugin_3", "epm-eb-formplugin"));
		headerMap.put("name", ResManager.loadKDString("名称", "DimensionCombinationPlugin_4", "epm-eb-formplugin"));
		dynamicEntryEntityPojo.setHeaderMap(headerMap);

		List<Map<String, String>> rowMapList = new LinkedList<>();
		dynamicEntryEntityPojo.setRowMapList(rowMapList);
		for (Member member : memberList) {
			Map<String, String> rowMap = new LinkedHashMap<>(2);
			rowMap.put("number", member.getNumber());
			rowMap.put("name", member.getName());
			rowMapList.add(rowMap);
		}
		dynamicEntryEntityPojo.setOnlyCloseButtonBoolean(true);
		DynamicEntryEntityUtils.openDynamicEntryEntity(formView, dynamicEntryEntityPojo, null);
	}

	/**
	 * 获取区间的数据集id
	 */
	public static Long getRangeDatasetId(String uuidString, RuleManageRowPojo ruleManageRowPojo) {
		Long rangeDatasetId = 0L;
		if (ruleManageRowPojo == null) {
			return rangeDatasetId;
		}
		int index = 0;
		List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
		if (CollectionUtils.isEmpty(formulaPojoList)) {
			return rangeDatasetId;
		}
		// With a uuid, index stays 0 when no formula matches it, so the backward search is skipped
		// and the scan begins right after the first item; without a uuid the search starts from
		// the last formula.
		if (StringUtils.isNotBlank(uuidString)) {
			for (int i = 0; i < formulaPojoList.size(); i++) {
				FormulaPojo pojo = formulaPojoList.get(i);
				if (pojo.getUuidString().equals(uuidString)) {
					index = i;
					break;
				}
			}
		} else {
			index = formulaPojoList.size() - 1;
		}
		// 查找最近的一个区间 坐标
		int indexRange = 0;
		// Walks back from the chosen formula toward the start looking for a "Range" item; index 0
		// is never tested, so a range at position 0 and no range at all both leave indexRange at 0
		// and the scan below starts at 1.
		for (; index > 0; index--) {
			FormulaPojo pojo = formulaPojoList.get(index);
			if (pojo.getValueString().contains("Range")) {
				indexRange = index;
				break;
			}
		}
		// Only the first "member" formula after the range is used: the loop breaks after it
		// whether or not an account member is found, leaving the result at 0 when the cache has no
		// member for that number.
		for (int i = indexRange + 1; i < formulaPojoList.size(); i++) {
			FormulaPojo pojo = formulaPojoList.get(i);
			if (pojo == null || !pojo.getTypeString().equals("member")) {
				continue;
			}
			String accountMemNum = "";
			// 获取科目成员编码
			if (ruleManageRowPojo.getDimensionNumberString().equals(SysDimensionEnum.Account.getNumber())) {
				accountMemNum = pojo.getNumberString();
			} else {
				List<FormulaMembPojo> notMainMemberList = pojo.getNotMainMemberList();
				if (CollectionUtils.isNotEmpty(notMainMemberList)) {
					for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
						if (formulaMembPojo.getDimNumber().equals(SysDimensionEnum.Account.getNumber())) {
							accountMemNum = formulaMembPojo.getNumberString();
							break;
						}
					}
				}
			}
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
			Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemNum);
			if (member != null) {
				rangeDatasetId = member.getDatasetId();
			}
			break;
		}
		return rangeDatasetId;
	}
}
