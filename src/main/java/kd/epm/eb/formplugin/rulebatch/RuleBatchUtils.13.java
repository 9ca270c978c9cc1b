package kd.epm.eb.formplugin.rulebatch;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleBatchUtils {

	/**
	 * 检查右等式成员所在数据集与左侧数据集不同的维度，是否都已设置成员或设置为个性维度
	 */
	public static void checkScopeOfMember(RuleBatchPlanPojo ruleBatchPlanPojo) {
		RuleManageRowPojo ruleManageRowPojo = ruleBatchPlanPojo.getTemplateRuleManageRowPojo();
		List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
		// 模型级别模型的缓存
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());

		// Left dimensions are keyed by number after dropping repeated ids; two distinct ids that
		// share a number would still make toMap throw IllegalStateException.
		Map<String, kd.epm.eb.common.model.Dimension> leftDimensionMap = DatasetServiceHelper.getInstance()
				.listDimensionByDatasetId(ruleBatchPlanPojo.getDatasetIdLong()).stream()
				.filter(LambdaUtils.distinct(kd.epm.eb.common.model.Dimension::getId))
				.collect(Collectors.toMap(kd.epm.eb.common.model.Dimension::getNumber, dimension -> dimension));
		Set<String> leftDimensionNumberStringSet = leftDimensionMap.keySet();

		// 跳过前两项
		for (int j = 2; j < formulaPojoList.size(); j++) {
			FormulaPojo formulaPojo = formulaPojoList.get(j);
			if (!"member".equals(formulaPojo.getTypeString())) {
				continue;
			}
			// 右等式的会计主表 的科目编码
			// 判断如果是科目维度的规则，则会计科目就是公式里面的科目成员
			String rightAccountMemberNumberString = LambdaUtils.get(() -> {
				// For a rule on the Account dimension the formula's own number is the account;
				// otherwise the account comes from the Account entry among the non-main members,
				// and without one the entry is skipped.
				if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
					return formulaPojo.getNumberString();
				}
				FormulaMembPojo accountFormulaMembPojo = LambdaUtils.getTarget(formulaPojo.getNotMainMemberList(),
						item -> null != item && SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));

				if (null == accountFormulaMembPojo) {
					return null;
				}
				return accountFormulaMembPojo.getNumberString();
			});

			if (StringUtils.isBlank(rightAccountMemberNumberString)) {
				continue;
			}

			// 公式里面设置的会计主表成员的代码
			Member rightAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null,
					rightAccountMemberNumberString);
			// 右等式的会计主表 的科目成员
			if (null == rightAccountMember) {
				continue;
			}
			// Only accounts stored in a dataset other than the left one need the cross-dataset
			// checks; same-dataset accounts share all dimensions.
			Long notMainMemberDatasetIdLong = rightAccountMember.getDatasetId();
			// 如果右等式科目所在数据集跟左侧数据集一致，则跳过该循环
			if (ruleBatchPlanPojo.getDatasetIdLong().equals(notMainMemberDatasetIdLong)) {
				continue;
			}
			// 找出科目的维度set
			Map<String, kd.epm.eb.common.model.Dimension> notMainDimensionMap = DatasetServiceHelper.getInstance()
					.listDimensionByAccountId(rightAccountMember.getId(), ruleBatchPlanPojo.getModelIdLong()).stream()
					.collect(Collectors.toMap(kd.epm.eb.common.model.Dimension::getNumber, dimension -> dimension));
			Set<String> notMainDimensionNumberStringSet = notMainDimensionMap.keySet();
			// 计算左右两侧共有的维度
			Collection<String> intersectionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet,
					notMainDimensionNumberStringSet);

			/*
			 * 右等式科目的维度中左侧没有的，必须在右等式设置成员或设置为个性维度
			 */
			LambdaUtils.run(() -> {
				// 右等式科目的维度都在左侧则不用检查
				if (notMainDimensionNumberStringSet.size() <= intersectionNumberStringSet.size()) {
					return;
				}

				// 相减计算维度的差集
				Collection<String> subtractNumberStringSet = CollectionUtils
						.subtract(notMainDimensionNumberStringSet, intersectionNumberStringSet);

				// 右等式已设置成员的差集维度
				Map<String, FormulaMembPojo> subtractFormulaMembPojoMap = LambdaUtils.get(() -> {
					// A right dimension counts as covered when the operand names a member for it;
					// a null list means none are covered.
					if (CollectionUtils.isEmpty(formulaPojo.getNotMainMemberList())) {
						return Collections.emptyMap();
					}
					return formulaPojo.getNotMainMemberList().stream()
							.filter(notMainFormulaMembPojo -> null != notMainFormulaMembPojo
									&& subtractNumberStringSet.contains(notMainFormulaMembPojo.getDimNumber()))
							.collect(Collectors.toMap(FormulaMembPojo::getDimNumber, notMainFormulaMembPojo -> notMainFormulaMembPojo));
				});

				// 已设置维度范围就不继续了
				if (subtractNumberStringSet.size() == subtractFormulaMembPojoMap.size()) {
					return;
				}

				// 没有设置成员的维度
				Collection<String> unsetDimensionNumberStringSet = LambdaUtils.get(() -> {
					Collection<String> _unsetDimensionNumberStringSet = CollectionUtils.subtract(subtractNumberStringSet,
							subtractFormulaMembPojoMap.keySet());

					// Dimensions still missing a member are excused if the operand lists them as
					// individual dimensions.
					if (CollectionUtils.isEmpty(formulaPojo.getIndividualDimensionNumberStringList())) {
						return _unsetDimensionNumberStringSet;
					}
					return _unsetDimensionNumberStringSet.stream()
							.filter(item -> !formulaPojo.getIndividualDimensionNumberStringList().contains(item))
							.collect(Collectors.toSet());
				});

				// 已设置维度个性规则就不继续了
				if (CollectionUtils.isEmpty(unsetDimensionNumberStringSet)) {
					return;
				}

				String formulaPojoString = StrUtils.format("{}({})", formulaPojo.getValueString(),
						formulaPojo.getNumberString());
				// Names are sorted so the message lists the same dimensions in the same order
				// every time, e.g. "Entity(E),Version(V)".
				String dimensionString = notMainDimensionMap.entrySet().stream()
						.filter(entry -> unsetDimensionNumberStringSet.contains(entry.getKey()))
						.map(entry -> StrUtils.format("{}({})", entry.getValue().getName(), entry.getValue().getNumber())).sorted()
						.collect(Collectors.joining(","));
				// The first uncovered operand stops the whole check; later operands are not
				// examined.
				throw new KDBizException(
						ResManager.loadResFormat("右等式“%1”成员范围“%2”维度未设置维度成员或设置为个性维度，请设置。",
								"RuleBatchPlugin_58", "epm-eb-formplugin", formulaPojoString, dimensionString));
			});

			/*
			 * 左侧维度中右等式科目没有的，必须在共性范围设置成员或设置为个性维度
			 */
			LambdaUtils.run(() -> {
				// 左侧维度都在右等式科目中则不用检查
				if (leftDimensionNumberStringSet.size() <= intersectionNumberStringSet.size()) {
					return;
				}

				// 相减计算维度的差集
				Collection<String> subtractNumberStringSet = CollectionUtils.subtract(leftDimensionNumberStringSet,
						intersectionNumberStringSet);

				// 共性范围已设置成员的差集维度
				Map<String, RuleRangePojo> subtractRuleRangePojoMap = ruleManageRowPojo.getRuleRangePojoList()
						.stream()
						.filter(item -> null != item
								&& subtractNumberStringSet.contains(item.getNumberString())
								&& CollectionUtils.isNotEmpty(item.getRuleRangMemberPojoList()))
						.collect(Collectors.toMap(RuleRangePojo::getNumberString, item -> item));

				// 已设置维度范围就不继续了
				if (subtractRuleRangePojoMap.size() == subtractNumberStringSet.size()) {
					return;
				}

				// 没有设置成员的维度
				Collection<String> unsetDimensionNumberStringSet = LambdaUtils.get(() -> {
					Collection<String> _unsetDimensionNumberStringSet = CollectionUtils.subtract(subtractNumberStringSet,
							subtractRuleRangePojoMap.keySet());

					// Here the exemption comes from the row's individual ranges, not from the
					// operand's individual dimensions.
					if (CollectionUtils.isEmpty(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIndividualRuleRangePojoList())) {
						return _unsetDimensionNumberStringSet;
					}
					Set<String> dimensionNumberStringSet = ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIndividualRuleRangePojoList()
							.stream().map(item -> item.getNumberString())
							.collect(Collectors.toSet());
					return _unsetDimensionNumberStringSet.stream()
							.filter(item -> !dimensionNumberStringSet.contains(item))
							.collect(Collectors.toSet());
				});

				// 已设置维度个性规则就不继续了
				if (CollectionUtils.isEmpty(unsetDimensionNumberStringSet)) {
					return;
				}

				String dimensionString = leftDimensionMap.entrySet().stream()
						.filter(entry -> unsetDimensionNumberStringSet.contains(entry.getKey()))
						.map(entry -> StrUtils.format("{}({})", entry.getValue().getName(), entry.getValue().getNumber())).sorted()
						.collect(Collectors.joining(","));
				throw new KDBizException(
						ResManager.loadResFormat("维度“%1”在共性范围未设置维度成员或设置为个性维度，请重新设置。",
								"RuleBatchPlugin_59", "epm-eb-formplugin", dimensionString));
			});
		}
	}

	/**
	 * 计算左侧必须要有的维度编码
	 */
	public static Set<String> leftMustHaveDimensionNumberStringSet(RuleBatchPlanPojo ruleBatchPlanPojo,
			RuleManageRowPojo ruleManageRowPojo) {

		// Null input, or a formula with no entries past the first two, yields null rather than an
		// empty set.
		if (null == ruleBatchPlanPojo || null == ruleManageRowPojo) {
			return null;
		}

		List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
		if (CollectionUtils.isEmpty(formulaPojoList) || formulaPojoList.size() <= 2) {
			return null;
		}

		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());

		Map<String, kd.epm.eb.common.model.Dimension> leftDimensionMap = DatasetServiceHelper.getInstance()
				.listDimensionByDatasetId(ruleBatchPlanPojo.getDatasetIdLong()).stream()
				.filter(LambdaUtils.distinct(kd.epm.eb.common.model.Dimension::getId))
				.collect(Collectors.toMap(kd.epm.eb.common.model.Dimension::getNumber, dimension -> dimension));
		Set<String> leftDimensionNumberStringSet = leftDimensionMap.keySet();

		// LinkedHashSet keeps insertion order: Account and Metric first, then dimensions in the
		// order they are found.
		Set<String> leftMustHaveDimensionNumberStringSet = new LinkedHashSet<>(16);

		// 科目肯定在左侧必须有
		if (!SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
			leftMustHaveDimensionNumberStringSet.add(SysDimensionEnum.Account.getNumber());
		}
		// 指标肯定在左侧必须有
		if (!SysDimensionEnum.Metric.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
			leftMustHaveDimensionNumberStringSet.add(SysDimensionEnum.Metric.getNumber());
		}

		for (int j = 2; j < formulaPojoList.size(); j++) {
			FormulaPojo formulaPojo = formulaPojoList.get(j);

			// Besides plain members, the YearValue function is examined; its member list is read
			// from its third sub-formula (index 2).
			boolean yearValueFunc = "function".equals(formulaPojo.getTypeString())
					&& RuleFunctionEnum.YearValue.getName().equals(formulaPojo.getToolEnumKeyString());
			if (!"member".equals(formulaPojo.getTypeString()) && !yearValueFunc) {
				continue;
			}

			// 凡是在右等号设置过个性维度必须在前面有的，都设置
			LambdaUtils.run(() -> {
				List<String> individualDimensionNumberStringList = formulaPojo.getIndividualDimensionNumberStringList();
				if (CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
					return;
				}

				for (String individualDimensionNumberString : individualDimensionNumberStringList) {
					// A dimension is only added if the left dataset actually has it, so the result
					// is always a subset of the left dimensions plus Account and Metric.
					if (leftDimensionNumberStringSet.contains(individualDimensionNumberString)) {
						leftMustHaveDimensionNumberStringSet.add(individualDimensionNumberString);
					}
				}
			});

			// 右等式设置了成员的维度，左侧必须有
			LambdaUtils.run(() -> {
				List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
				if (yearValueFunc) {
					// This assumes YearValue always has at least three sub-formulas; fewer would
					// throw IndexOutOfBoundsException.
					notMainMemberList = formulaPojo.getSubFormulaPojoList().get(2).getNotMainMemberList();
				}

				if (CollectionUtils.isEmpty(notMainMemberList)) {
					return;
				}

				for (FormulaMembPojo formulaMembPojo : notMainMemberList) {

					// 以@开头的成员不计入
					if (StringUtils.isNotBlank(formulaMembPojo.getNumberString()) && formulaMembPojo.getNumberString().startsWith("@")){
						continue;
					}

					if (leftDimensionNumberStringSet.contains(formulaMembPojo.getDimNumber())) {
						leftMustHaveDimensionNumberStringSet.add(formulaMembPojo.getDimNumber());
					}
				}

			});

			// 年度取值函数的子函数指定的维度，不是当前成员时左侧必须有
			FormulaPojo childFormulaPojo = formulaPojo.getChildFormulaPojo();
			if (yearValueFunc && null != childFormulaPojo) {
				IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
				Set<String> funSet = new HashSet<>(16);
				// funSet gathers the child function's name and its nested functions' names, so
				// CurrMBR used anywhere inside exempts the dimension.
				funSet.add(childFun.getFunctionName());
				RuleUtils.putInChildFun(funSet, childFun);

				Map<String, Object> allValues = childFun.getAllValues();
				String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
				// The dimension named by the child function is required only when the left side
				// has it and CurrMBR is absent.
				if (!funSet.contains(RuleFunctionEnum.CurrMBR.getName()) && leftDimensionNumberStringSet.contains(dimNumber)){
					leftMustHaveDimensionNumberStringSet.add(dimNumber);
				}
			}

			// 右等式的会计主表 的科目编码
			// 判断如果是科目维度的规则，则会计科目就是公式里面的科目成员
			String rightAccountMemberNumberString = LambdaUtils.get(() -> {
				if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
					return formulaPojo.getNumberString();
				}
				FormulaMembPojo accountFormulaMembPojo = LambdaUtils.getTarget(formulaPojo.getNotMainMemberList(),
						item -> null != item && SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));

				if (null == accountFormulaMembPojo) {
					return null;
				}
				return accountFormulaMembPojo.getNumberString();
			});

			if (StringUtils.isBlank(rightAccountMemberNumberString)) {
				continue;
			}

			// 公式里面设置的会计主表成员的代码
			Member rightAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null,
					rightAccountMemberNumberString);
			// 右等式的会计主表 的科目成员
			if (null == rightAccountMember) {
				continue;
			}
			Long notMainMemberDatasetIdLong = rightAccountMember.getDatasetId();
			// 如果右等式科目所在数据集跟左侧数据集一致，则跳过该循环
			if (ruleBatchPlanPojo.getDatasetIdLong().equals(notMainMemberDatasetIdLong)) {
				continue;
			}
			// 找出科目的维度set
			Map<String, kd.epm.eb.common.model.Dimension> notMainDimensionMap = DatasetServiceHelper.getInstance()
					.listDimensionByAccountId(rightAccountMember.getId(), ruleBatchPlanPojo.getModelIdLong()).stream()
					.collect(Collectors.toMap(kd.epm.eb.common.model.Dimension::getNumber, dimension -> dimension));
			Set<String> notMainDimensionNumberStringSet = notMainDimensionMap.keySet();
			// 计算左右两侧共有的维度
			Collection<String> intersectionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet,
					notMainDimensionNumberStringSet);

			/*
			 * 左侧维度中右等式科目没有、且未在共性范围设置成员或设置为个性维度的，左侧必须有
			 */
			LambdaUtils.run(() -> {
				// 左侧维度都在右等式科目中则不用处理
				if (leftDimensionNumberStringSet.size() <= intersectionNumberStringSet.size()) {
					return;
				}

				// 相减计算维度的差集
				Collection<String> subtractNumberStringSet = CollectionUtils.subtract(leftDimensionNumberStringSet,
						intersectionNumberStringSet);

				// 共性范围已设置成员的差集维度
				Map<String, RuleRangePojo> subtractRuleRangePojoMap = ruleManageRowPojo.getRuleRangePojoList()
						.stream()
						.filter(item -> null != item
								&& subtractNumberStringSet.contains(item.getNumberString())
								&& CollectionUtils.isNotEmpty(item.getRuleRangMemberPojoList()))
						.collect(Collectors.toMap(RuleRangePojo::getNumberString, item -> item));

				// 已设置维度范围就不继续了
				if (subtractRuleRangePojoMap.size() == subtractNumberStringSet.size()) {
					return;
				}

				// 没有设置成员的维度
				Collection<String> unsetDimensionNumberStringSet = LambdaUtils.get(() -> {
					Collection<String> _unsetDimensionNumberStringSet = CollectionUtils.subtract(subtractNumberStringSet,
							subtractRuleRangePojoMap.keySet());

					// Unlike checkScopeOfMember, uncovered dimensions are added to the result
					// instead of raising an error.
					if (CollectionUtils.isEmpty(ruleManageRowPojo.getIndividualRuleRangePojoList())) {
						return _unsetDimensionNumberStringSet;
					}
					Set<String> dimensionNumberStringSet = ruleManageRowPojo.getIndividualRuleRangePojoList()
							.stream().map(item -> item.getNumberString())
							.collect(Collectors.toSet());
					return _unsetDimensionNumberStringSet.stream()
							.filter(item -> !dimensionNumberStringSet.contains(item))
							.collect(Collectors.toSet());
				});

				// 已设置维度个性规则就不继续了
				if (CollectionUtils.isEmpty(unsetDimensionNumberStringSet)) {
					return;
				}

				// Walking the left key set instead of the unset collection keeps additions in
				// left-dimension order.
				for (String dimensionNumberString : leftDimensionNumberStringSet) {
					if (unsetDimensionNumberStringSet.contains(dimensionNumberString)) {
						leftMustHaveDimensionNumberStringSet.add(dimensionNumberString);
					}
				}
			});
		}

		return leftMustHaveDimensionNumberStringSet;
	}
}
