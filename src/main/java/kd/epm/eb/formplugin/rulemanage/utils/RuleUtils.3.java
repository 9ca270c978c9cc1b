package kd.epm.eb.formplugin.rulemanage.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.pojo.DbBatchPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.formplugin.rulemanage.pojo.RuleErrorDataPojo;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.service.LeafFeature;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Utility that repairs stored business-rule data for one model, writing the repairs back to
 * t_eb_bizruleset and t_eb_bizruleformulaacc.
 */
public class RuleUtils {
    private static final Log log = LogFactory.getLog(RuleUtils.class);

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
}
