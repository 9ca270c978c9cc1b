package kd.epm.eb.formplugin.rulebatch;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.orm.EbPeriodvariableGroupTypeEnum;
import kd.epm.eb.common.pojo.ExcelCellPojo;
import kd.epm.eb.common.pojo.ImportPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.rule.rulebatch.RuleBatchImportResultPojo;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.var.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RuleBatchUtils {

	/**
	 * 根据导入的excel行构造规则批量方案行, 并收集校验错误
	 *
	 * @param ruleBatchPlanPojo      导入前规则批量方案实体
	 */
	public static RuleBatchImportResultPojo getRuleBatchImportResultPojo(ImportPojo importPojo, RuleBatchPlanPojo ruleBatchPlanPojo, List<List<ExcelCellPojo>> excelCellPojoRowList) {
		List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = new LinkedList<>();
		List<ExcelCellPojo> errorExcelCellPojoList = new LinkedList<>();

		RuleBatchPlanRowPojo headRuleBatchPlanRowPojo = ruleBatchPlanPojo.getHeadRuleBatchPlanRowPojo();

		RuleBatchPlanFormulaPojo headLeftRuleBatchPlanFormulaPojo = headRuleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
		List<RuleBatchPlanFormulaPojo> headRightRuleBatchPlanFormulaPojoList = headRuleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
		int leftColumnInt = headLeftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().size();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
		Long businessModelIdLong = ruleBatchPlanPojo.getBusinessModelIdLong();
		Map<String, List<Long>> dimViewIdsMap = modelCacheHelper.getViewGroupViewsByBusModel(businessModelIdLong);
		// Builds a dimension to view number to view index limited to the view groups chosen for
		// the business model. Views missing from the dimension cache are ignored.
		final Map<String, Map<String, View>> dimViewMap = Maps.newHashMapWithExpectedSize(dimViewIdsMap.size());
		dimViewIdsMap.forEach((dimNum, views) -> {
			Dimension dimension = modelCacheHelper.getDimension(dimNum);
			for (Long viewId : views) {
				View view = dimension.getView(viewId);
				if (view == null) {
					continue;
				}
				Map<String, View> viewMap = dimViewMap.computeIfAbsent(dimNum, k -> Maps.newHashMapWithExpectedSize(16));
				viewMap.put(view.getNumber(), view);
			}
		});

		/**
		 *  增量导入(appendandupdate)时, 取出当前规则批量方案中在数据库里已启用的规则行, 按编码索引
		 */
		final Map<String, RuleBatchPlanRowPojo> remainRuleBatchPlanRowPojoMap = LambdaUtils.get(() -> {
			// Outside "appendandupdate" the map stays null, so the published-rule check at column
			// 0 is skipped entirely.
			boolean isAppendAndUpdate = importPojo != null && "appendandupdate".equals(importPojo.getImportTypeString());
			if (!isAppendAndUpdate) {
				return null;
			}
			List<RuleBatchPlanRowPojo> remainRuleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
			if (CollectionUtils.isEmpty(remainRuleBatchPlanRowPojoList)) {
				return null;
			}
			Set<Long> ruleIdLongSet = remainRuleBatchPlanRowPojoList.stream().map(item->item.getRuleIdLong()).collect(Collectors.toSet());

			// Only rows whose rule is enabled in the database count as published. Rows that exist
			// only in the plan, or are disabled, may be overwritten by import.
			Set<Long> dbRuleIdLongSet = OrmBuilder.clazz(EbBizruleset.class)
					.field("fid")
					.whereIn("fid", ruleIdLongSet)
					.whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
					.toRowList().stream().map(item -> item.getIdLong())
					.collect(Collectors.toSet());
			if (CollectionUtils.isEmpty(dbRuleIdLongSet)) {
				return null;
			}
			return remainRuleBatchPlanRowPojoList.stream()
					.filter(item->dbRuleIdLongSet.contains(item.getRuleIdLong()))
					.collect(Collectors.toMap(item->item.getNumberString(), item->item));
		});

		List<EbPeriodvariable> ebPeriodvariableList = OrmBuilder.clazz(EbPeriodvariable.class)
				.field("fid","fnumber","fdimensionid","fmodelid","fgrouptype")
				.whereEqual("fmodelid", ruleBatchPlanPojo.getModelIdLong())
				.toRowList();

		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
		// Excel rows 0 to 3 are header rows and are skipped. Reported error rows use this same
		// zero-based index i.
		for (int i = 4, excelCellPojoRowListSizeInt = excelCellPojoRowList.size(); i < excelCellPojoRowListSizeInt; i++) {
			List<ExcelCellPojo> excelCellPojoList = excelCellPojoRowList.get(i);

			if (CollectionUtils.isEmpty(excelCellPojoList)) {
				continue;
			}

			RuleBatchPlanRowPojo ruleBatchPlanRowPojo = new RuleBatchPlanRowPojo();
			// Every imported row gets a fresh global id, even when its number matches an existing
			// rule.
			ruleBatchPlanRowPojo.setRuleIdLong(GlobalIdUtil.genGlobalLongId());
			ruleBatchPlanRowPojo.setIdString(ObjUtils.getString(ruleBatchPlanRowPojo.getRuleIdLong()));
			ruleBatchPlanRowPojoList.add(ruleBatchPlanRowPojo);
			RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = new RuleBatchPlanFormulaPojo();
			leftRuleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(new LinkedList<>());
			ruleBatchPlanRowPojo.setLeftRuleBatchPlanFormulaPojo(leftRuleBatchPlanFormulaPojo);
			ruleBatchPlanRowPojo.setRightRuleBatchPlanFormulaPojoList(new LinkedList<>());
			for (int j = 0, excelCellPojoListSizeInt = excelCellPojoList.size(); j < excelCellPojoListSizeInt; j++) {
				ExcelCellPojo excelCellPojo = excelCellPojoList.get(j);
				String valueString = excelCellPojo.getValueString();
				// Blank cells are skipped before the column dispatch. A blank left column
				// therefore adds no scope at all, which shifts nothing else because scopes carry
				// their own dimension.
				if (StringUtils.isBlank(valueString)) {
					continue;
				}

				final int finalI = i;
				final int finalJ = j;
				if (j == 0) {
					//编码
					ruleBatchPlanRowPojo.setNumberString(valueString);
					LambdaUtils.run(()->{
						if (MapUtils.isEmpty(remainRuleBatchPlanRowPojoMap) || StringUtils.isBlank(ruleBatchPlanRowPojo.getNumberString())) {
							return;
						}
						RuleBatchPlanRowPojo remainRuleBatchPlanRowPojo = remainRuleBatchPlanRowPojoMap.get(ruleBatchPlanRowPojo.getNumberString());
						if (remainRuleBatchPlanRowPojo == null) {
							return;
						}
						String errorString = ResManager.loadResFormat("规则“%1”已发布，请取消发布后再导入",
							"RuleBatchPlugin_63", "epm-eb-formplugin", new Object[]{ruleBatchPlanRowPojo.getNumberString()});

						errorExcelCellPojoList.add(new ExcelCellPojo()
								.setRowInteger(finalI)
								.setColInteger(finalJ)
								.setErrorString(errorString));
					});
				} else if (j == 1) {
					//名称
					ruleBatchPlanRowPojo.setNameString(valueString);
				} else if (j == 2) {
					// 该列不导入
				} else if (j == 3) {
					//备注
					ruleBatchPlanRowPojo.setNoteString(valueString);
				} else {
					// Column layout: 0 number, 1 name, 2 skipped, 3 note, then one column per
					// left-side scope of the head row, then the right-side formula scopes in
					// order. With 3 left scopes, cells 4 to 6 are left and cell 7 is right index
					// 0.
					if (j - 4 < leftColumnInt) {
						//左等式 - 适用范围
						final RuleBatchPlanScopePojo itemRuleBatchPlanScopePojo = JsonUtils.deepClone(headLeftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().get(j - 4));
						leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().add(itemRuleBatchPlanScopePojo);
						// The deep-cloned header scope keeps its dimension settings, but its
						// header members are cleared. A blank or rejected cell therefore gives a
						// scope with no members instead of inheriting the header's.
						itemRuleBatchPlanScopePojo.setMemberPojoList(null);

						if (StringUtils.isBlank(valueString)) {
							continue;
						}

						String dimensionNumberString = itemRuleBatchPlanScopePojo.getDimensionNumberString();
						String[] viewArray = valueString.split(":");
						String valueFirst = viewArray.length > 0 ? viewArray[0] : null;
						if (ArrayUtils.isEmpty(viewArray)) {
							continue;
						}

						Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
						String dimensionName = dimension.getName();

						Long viewId = 0L;
						String viewNumber = "";
						String memberStr;
						// A null viewMap means the dimension has no view group for this business
						// model. Any view code is then accepted and viewId stays 0.
						Map<String, View> viewMap = dimViewMap.get(dimensionNumberString);
						// Dimensions listed in NoViewDimNums take a bare member, "M". All others
						// require "view:member"; text after a second colon is ignored.
						if (View.NoViewDimNums.contains(dimensionNumberString)) {
							if (viewArray.length > 1) {
								errorExcelCellPojoList.add(new ExcelCellPojo()
										.setRowInteger(i)
										.setColInteger(j)
										.setErrorString(ResManager.loadResFormat("左等式适用范围的%1维度没有视图，不能指定视图编码", "RuleBatchPlugin_89", "epm-eb-formplugin",
												new Object[]{dimensionName})));
								continue;
							}
							memberStr = valueFirst;
						} else {
							if (viewArray.length == 1) {
								errorExcelCellPojoList.add(new ExcelCellPojo()
										.setRowInteger(i)
										.setColInteger(j)
										.setErrorString(ResManager.loadResFormat("左等式适用范围的%1维度没有指定视图编码", "RuleBatchPlugin_93", "epm-eb-formplugin",
												new Object[]{dimensionName})));
								continue;
							} else if (viewMap != null && !viewMap.containsKey(valueFirst)) {
								errorExcelCellPojoList.add(new ExcelCellPojo()
										.setRowInteger(i)
										.setColInteger(j)
										.setErrorString(ResManager.loadResFormat("左等式适用范围的%1维度的%2视图不存在或不在业务模型选择的视图组内", "RuleBatchPlugin_90", "epm-eb-formplugin",
												new Object[]{dimensionName,valueFirst})));
								continue;
							} else  {
								if (viewMap != null) {
									// Safe to dereference because the branch above already
									// rejected missing keys when viewMap is non-null.
									viewId = viewMap.get(valueFirst).getId();
									viewNumber = valueFirst;
								}
								memberStr = viewArray[1];
							}
						}
						if (StringUtils.isBlank(memberStr)) {
							continue;
						}
						final Long finalViewId = viewId;
						final String finalViewNumber = viewNumber;
						// The list is created before both member lambdas run. The clone's member
						// list was nulled earlier, so a cell with a view but a blank member leaves
						// the scope with a null list rather than an empty one.
						itemRuleBatchPlanScopePojo.setMemberPojoList(new LinkedList<>());
						// 构造需要添加的成员
						LambdaUtils.run(() -> {

							String normalMemberString = LambdaUtils.get(() -> {
								// A cell holds normal members, optionally followed by one
								// Remove(...) group. "A,B,Remove(C)" yields "A,B" here and "C"
								// below; "Remove(C)" alone yields no normal members.
								if (memberStr.startsWith("Remove(")) {
									return null;
								} else if (memberStr.contains(",Remove(")) {
									return memberStr.split(",Remove[(]")[0];
								} else {
									return memberStr;
								}
							});

							List<MemberPojo> normalMemberPojoList = getMemberPojoList(ruleBatchPlanPojo, errorExcelCellPojoList, modelCacheHelper, ebPeriodvariableList, memberPropCache, finalI, finalJ, dimensionNumberString, dimension, finalViewId, finalViewNumber, viewMap, normalMemberString);

							if (CollectionUtils.isEmpty(normalMemberPojoList)) {
								return;
							}
							// 包含所有成员
							itemRuleBatchPlanScopePojo.getMemberPojoList().addAll(normalMemberPojoList);
						});

						// 构造需要剔除的成员列表 (Remove(xxx))
						LambdaUtils.run(() -> {

							String needRemoveMemberString = LambdaUtils.get(() -> {
								if (memberStr.startsWith("Remove(")) {
									// Strips the "Remove(" prefix and the last character, which is
									// assumed to be the closing parenthesis. "Remove(C)" becomes
									// "C".
									return memberStr.substring("Remove(".length(), memberStr.length() - 1);
								} else if (memberStr.contains(",Remove(")) {
									// Splitting on ",Remove(" gives the part after it at index 1.
									// Dropping its last character removes the closing parenthesis,
									// so "A,Remove(C)" gives "C".
									String _needRemoveMemberString = memberStr.split(",Remove[(]")[1];
									return _needRemoveMemberString.substring(0, _needRemoveMemberString.length() - 1);
								} else {
									return null;
								}
							});

							List<MemberPojo> needRemoveMemberPojoList = getMemberPojoList(ruleBatchPlanPojo, errorExcelCellPojoList, modelCacheHelper, ebPeriodvariableList, memberPropCache, finalI, finalJ, dimensionNumberString, dimension, finalViewId, finalViewNumber, viewMap, needRemoveMemberString);
							if (CollectionUtils.isEmpty(needRemoveMemberPojoList)) {
								return;
							}
							// Removed members go into the same scope list as normal ones, and only
							// the remove flag tells them apart. So the normal block must create
							// the list first and must not replace it.
							needRemoveMemberPojoList.forEach(item->item.setRemoveBoolean(true));
							// 包含需要剔除的成员
							itemRuleBatchPlanScopePojo.getMemberPojoList().addAll(needRemoveMemberPojoList);
						});
					} else {
						//右等式 - 适用范围
						Pair<RuleBatchPlanFormulaPojo, String> ruleBatchPlanFormulaPojoAndDimensionNumberStringPair = getRuleBatchPlanFormulaPojoAndDimensionNumberStringPair(headRightRuleBatchPlanFormulaPojoList, j - 4 - leftColumnInt);
						if (ruleBatchPlanFormulaPojoAndDimensionNumberStringPair == null) {
							continue;
						}

						RuleBatchPlanFormulaPojo headRightRuleBatchPlanFormulaPojo = ruleBatchPlanFormulaPojoAndDimensionNumberStringPair.getLeft();
						if (headRightRuleBatchPlanFormulaPojo == null) {
							continue;
						}
						RuleBatchPlanFormulaPojo rightRuleBatchPlanFormulaPojo = LambdaUtils.get(() -> {
							List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
							if (rightRuleBatchPlanFormulaPojoList == null) {
								ruleBatchPlanRowPojo.setRightRuleBatchPlanFormulaPojoList(new LinkedList<>());
								return null;
							} else {
								// Right formulas are matched to the head formula by uuid. Several
								// columns of the same formula then fill one cloned formula per row
								// instead of creating duplicates.
								return LambdaUtils.getTarget(rightRuleBatchPlanFormulaPojoList, item -> item.getFormulaPojo().getUuidString().equals(headRightRuleBatchPlanFormulaPojo.getFormulaPojo().getUuidString()));
							}
						});
						if (rightRuleBatchPlanFormulaPojo == null) {
							// The deep clone brings in the head formula's scopes. Columns not
							// given in the row keep the head's members, unlike left scopes, which
							// are cleared.
							rightRuleBatchPlanFormulaPojo = JsonUtils.deepClone(headRightRuleBatchPlanFormulaPojo);
							ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList().add(rightRuleBatchPlanFormulaPojo);
						}

						List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = rightRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
						if (CollectionUtils.isEmpty(ruleBatchPlanScopePojoList)) {
							continue;
						}

						String dimensionNumberString = ruleBatchPlanFormulaPojoAndDimensionNumberStringPair.getRight();
						if (StringUtils.isBlank(dimensionNumberString)) {
							continue;
						}
						RuleBatchPlanScopePojo ruleBatchPlanScopePojo = LambdaUtils.getTarget(ruleBatchPlanScopePojoList
								, item -> item.getDimensionNumberString().equals(dimensionNumberString));

						String[] viewArray = valueString.split(":");
						String valueFirst = viewArray.length > 0 ? viewArray[0] : null;
						if (ArrayUtils.isEmpty(viewArray)) {
							continue;
						}

						Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
						String dimensionName = dimension.getName();

						Long viewId = 0L;
						String memberStr;
						Map<String, View> viewMap = dimViewMap.get(dimensionNumberString);
						if (View.NoViewDimNums.contains(dimensionNumberString)) {
							if (viewArray.length > 1) {
								errorExcelCellPojoList.add(new ExcelCellPojo()
										.setRowInteger(i)
										.setColInteger(j)
										.setErrorString(ResManager.loadResFormat("右等式适用范围的%1维度没有视图，不能指定视图编码", "RuleBatchPlugin_91", "epm-eb-formplugin",
												new Object[]{dimensionName})));
								continue;
							}
							memberStr = valueFirst;
						} else {
							if (viewArray.length == 1) {
								errorExcelCellPojoList.add(new ExcelCellPojo()
										.setRowInteger(i)
										.setColInteger(j)
										.setErrorString(ResManager.loadResFormat("右等式适用范围的%1维度没有指定视图编码", "RuleBatchPlugin_94", "epm-eb-formplugin",
												new Object[]{dimensionName})));
								continue;
							} else if (viewMap != null && !viewMap.containsKey(valueFirst)) {
								errorExcelCellPojoList.add(new ExcelCellPojo()
										.setRowInteger(i)
										.setColInteger(j)
										.setErrorString(ResManager.loadResFormat("右等式适用范围的%1维度的%2视图不存在或不在业务模型选择的视图组内", "RuleBatchPlugin_92", "epm-eb-formplugin",
												new Object[]{dimensionName,valueFirst})));
								continue;
							} else  {
								if (viewMap != null) {
									viewId = viewMap.get(valueFirst).getId();
								}
								memberStr = viewArray[1];
							}
						}

						// 构造成员
						MemberPojo memberPojo = new MemberPojo();
						memberPojo.setMemberNumberString(memberStr);
						if (StringUtils.isBlank(memberPojo.getMemberNumberString())) {
							continue;
						}

						//判断是不是变量
						if (StringUtils.isNotBlank(memberPojo.getMemberNumberString()) && memberPojo.getMemberNumberString().startsWith("@")) {
							Dimension dimension1 = modelCacheHelper.getDimension(ruleBatchPlanScopePojo.getDimensionNumberString());
							// Variables start with "@" and must exist in this model's period
							// variables for the scope's dimension. The number must match exactly.
							EbPeriodvariable ebPeriodvariable = LambdaUtils.getTarget(ebPeriodvariableList, item -> dimension1.getId().equals(item.getDimensionidLong()) && item.getNumberString().equals(memberPojo.getMemberNumberString()));
							if (ebPeriodvariable == null) {
								//变量不存在
								String errorString = ResManager.loadResFormat("变量%1不存在",
										"RuleBatchPlugin_42", "epm-eb-formplugin", new Object[]{memberPojo.getMemberNumberString()});
								errorExcelCellPojoList.add(new ExcelCellPojo()
										.setRowInteger(i)
										.setColInteger(j)
										.setErrorString(errorString));
							} else {
								// Year-group variables are rejected on the right side; only
								// budget-period variables are allowed there.
								if (EbPeriodvariableGroupTypeEnum.YEAR.getValueStringList().contains(ebPeriodvariable.getGrouptypeString())) {
									//右等式只允许导入预算期间的期间变量
									String errorString = ResManager.loadResFormat("%1变量非期间变量，右等式只允许导入预算期间的期间变量",
											"RuleBatchPlugin_67", "epm-eb-formplugin", new Object[]{memberPojo.getMemberNumberString()});
									errorExcelCellPojoList.add(new ExcelCellPojo()
											.setRowInteger(i)
											.setColInteger(j)
											.setErrorString(errorString));
								} else {
									//为变量
									memberPojo.setVariableBoolean(true);
									memberPojo.setMemberNameString(ReportVarUtil.getVarMemberName(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanScopePojo.getDimensionNumberString(), memberPojo.getMemberNumberString()));
									if (StringUtils.isBlank(memberPojo.getMemberNameString())) {
										//变量不存在
										String errorString = ResManager.loadResFormat("变量%1不存在",
												"RuleBatchPlugin_42", "epm-eb-formplugin", new Object[]{memberPojo.getMemberNumberString()});
										errorExcelCellPojoList.add(new ExcelCellPojo()
												.setRowInteger(i)
												.setColInteger(j)
												.setErrorString(errorString));
									} else {
										// A right-side scope takes exactly one member; this
										// replaces whatever list the clone inherited.
										ruleBatchPlanScopePojo.setMemberPojoList(Lists.newArrayList(memberPojo));
									}
								}

							}
						} else {
							//需要从缓存中，获取成员Id， 成员名称， 视图编码等信息
							Member member = modelCacheHelper.getMemberByShowNumber(dimensionNumberString, viewId, memberPojo.getMemberNumberString());
							if (member == null) {
								String errorString = ResManager.loadResFormat("维度成员“%1”不存在",
									"RuleBatchPlugin_44", "epm-eb-formplugin", new Object[]{memberPojo.getMemberNumberString()});

								errorExcelCellPojoList.add(new ExcelCellPojo()
										.setRowInteger(i)
										.setColInteger(j)
										.setErrorString(errorString));
								continue;
							}
							//度量维度 格式正确
							if (SysDimensionEnum.Metric.getNumber().equals(dimensionNumberString)) {
								// Metric members must have datatype currency, nonmonetary or rate.
								// A member with no properties also fails.
								List<String> metricDataTypeEnumIndexStringList = Stream.of(MetricDataTypeEnum.CURRENCY, MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE).map(MetricDataTypeEnum::getIndex).collect(Collectors.toList());
								Map<String, String> propertieMap = member.getProperties();
								if (MapUtils.isEmpty(propertieMap) || !metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"))) {
									String errorString = ResManager.loadResFormat("%1格式不正确，度量维度仅支持选择“货币”、“数值”、“百分比”类型的成员",
											"RuleBatchPlugin_70", "epm-eb-formplugin", new Object[]{memberPojo.getMemberNumberString()});
									errorExcelCellPojoList.add(new ExcelCellPojo()
											.setRowInteger(i)
											.setColInteger(j)
											.setErrorString(errorString));
									continue;
								}
							}
							if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
								// Account members must belong to the plan's dataset, because the
								// right side has to share the left side's dataset.
								List<Member> memberList = modelCacheHelper.getMembers(null, dimensionNumberString);
								Member existMember = LambdaUtils.getTarget(memberList, item -> ruleBatchPlanPojo.getDatasetIdLong().equals(item.getDatasetId()) && item.getNumber().equals(memberPojo.getMemberNumberString()));
								if (existMember == null) {
									String errorString = ResManager.loadResFormat("维度成员“%1”所在的数据集与当前批量规则方案的左等式所属数据集不一致",
											"RuleBatchPlugin_71", "epm-eb-formplugin", new Object[]{memberPojo.getMemberNumberString()});
									errorExcelCellPojoList.add(new ExcelCellPojo()
											.setRowInteger(i)
											.setColInteger(j)
											.setErrorString(errorString));
									continue;
								}
							}
							memberPojo.setMemberNameString(member.getName());
							// The member is stored with its cached number, which can differ from
							// the display number typed in the cell.
							memberPojo.setMemberNumberString(member.getNumber());
							memberPojo.setMemberIdLong(member.getId());

							// View details are only attached when the view code was validated
							// against the business model's view groups.
							if (viewMap != null && viewMap.containsKey(valueFirst)) {
								View view = viewMap.get(valueFirst);
								memberPojo.setViewIdString(IDUtils.toString(view.getId()));
								memberPojo.setViewNumberString(view.getNumber());
								memberPojo.setViewNameString(view.getName());
							}
							ruleBatchPlanScopePojo.setMemberPojoList(Lists.newArrayList(memberPojo));
						}
					}
				}
			}
		}

		RuleBatchImportResultPojo ruleBatchImportResultPojo = new RuleBatchImportResultPojo();
		ruleBatchImportResultPojo.setRuleBatchPlanRowPojoList(ruleBatchPlanRowPojoList);
		ruleBatchImportResultPojo.setErrorExcelCellPojoList(errorExcelCellPojoList);
		return ruleBatchImportResultPojo;
	}

}
