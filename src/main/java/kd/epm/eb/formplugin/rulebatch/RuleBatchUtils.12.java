package kd.epm.eb.formplugin.rulebatch;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.EbDataset;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers that check rule batch templates and their account and dimension
 * ranges against the model and dataset, and that collect the dimensions usable
 * with a given account.
 */
public class RuleBatchUtils {

	/**
	 * Rejects a template whose left side is not a member, that has no individual range, or that
	 * leaves a dataset dimension with no view member in the common range and not marked
	 * individual.
	 */
	public static void checkHasViewDimRuleRange(RuleBatchPlanPojo ruleBatchPlanPojo, IModelCacheHelper modelCacheHelper) {
		RuleManageRowPojo templateRuleManageRowPojo = ruleBatchPlanPojo.getTemplateRuleManageRowPojo();
		if (templateRuleManageRowPojo == null || CollectionUtils.isEmpty(templateRuleManageRowPojo.getFormulaPojoList()))
			throw new KDBizException(ResManager.loadKDString("请添加规则模板。", "RuleBatchPlugin_23", "epm-eb-formplugin", new Object[0]));
		FormulaPojo firstFormulaPojo = (FormulaPojo)templateRuleManageRowPojo.getFormulaPojoList().get(0);
		if (!"member".equals(firstFormulaPojo.getTypeString()))
			throw new KDBizException(ResManager.loadResFormat("第%1行规则左等式不为成员类型，请检查。", "RuleErrorInfo_72", "epm-eb-formplugin", new Object[] { Integer.valueOf(1) }));
		List<RuleRangePojo> individualRuleRangePojoList = templateRuleManageRowPojo.getIndividualRuleRangePojoList();
		if (CollectionUtils.isEmpty(individualRuleRangePojoList))
			throw new KDBizException(ResManager.loadKDString("请为左等式设置个性范围。", "RuleBatchPlugin_1", "epm-eb-formplugin", new Object[0]));
		List<RuleRangePojo> ruleRangePojoList = templateRuleManageRowPojo.getRuleRangePojoList();
		// Common and individual range dimensions are merged into one set, so a dimension counts as
		// covered if it appears in either range.
		Set<String> rangeDimNumSet = (Set<String>)ruleRangePojoList.stream().map(RuleRangePojo::getNumberString).collect(Collectors.toSet());
		Set<String> leftIndividualRuleRangeDimNumSet = (Set<String>)individualRuleRangePojoList.stream().map(RuleRangePojo::getNumberString).collect(Collectors.toSet());
		rangeDimNumSet.addAll(leftIndividualRuleRangeDimNumSet);
		String accountNumber = "";
		String dimensionNumberString = templateRuleManageRowPojo.getDimensionNumberString();
		if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
			accountNumber = firstFormulaPojo.getNumberString();
		} else {
			// When the rule is not on the account dimension, the account comes from the first
			// member of the account entry in the common range; with no such entry the account
			// number stays empty.
			RuleRangePojo ruleRangePojo = (RuleRangePojo)LambdaUtils.getTarget(ruleRangePojoList, item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
			if (ruleRangePojo != null) {
				RuleRangMemberPojo ruleRangMemberPojo = ruleRangePojo.getRuleRangMemberPojoList().get(0);
				accountNumber = ruleRangMemberPojo.getNumberString();
			}
		} 
		Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountNumber);
		Long datasetId = ruleBatchPlanPojo.getDatasetIdLong();
		if (member != null)
			datasetId = member.getDatasetId();
		// Dimensions come from the account member's dataset when that member is found, otherwise
		// from the plan's dataset, so an account in another dataset changes which dimensions are
		// required.
		Set<String> dimNumberSetByDataset = (Set<String>)modelCacheHelper.getDimensionList(datasetId).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
		Set<String> needRangeDimNameSet = new HashSet<>(dimNumberSetByDataset.size());
		for (String dimNum : dimNumberSetByDataset) {
			// A dimension must be covered unless it is the rule's own dimension, already appears
			// in the common or individual range, or is listed in View.NoViewDimNums; every
			// remaining one is collected so a single error names them all.
			if (!dimensionNumberString.equals(dimNum) && !rangeDimNumSet.contains(dimNum) && !View.NoViewDimNums.contains(dimNum)) {
				Dimension dimension = modelCacheHelper.getDimension(dimNum);
				needRangeDimNameSet.add(dimension.getName() + "(" + dimension.getNumber() + ")");
			} 
		} 
		if (CollectionUtils.isNotEmpty(needRangeDimNameSet))
			throw new KDBizException(ResManager.loadResFormat("维度“%1”需在共性范围指定对应视图成员或设置为个性维度，请重新设置。", "RuleBatchPlugin_97", "epm-eb-formplugin", new Object[] { StringUtils.join(needRangeDimNameSet, ",") }));
	}

	/**
	 * Only rules on the account dimension are checked; the left-hand account member must belong to
	 * the plan's dataset, and otherwise the dataset name is loaded just to build the error
	 * message.
	 */
	public static void checkLeafDataset(RuleBatchPlanPojo ruleBatchPlanPojo, RuleManageRowPojo ruleManageRowPojo, IModelCacheHelper modelCacheHelper) {
		if (!SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString()))
			return;
		List<FormulaPojo> currentFormulaPojoList = ruleManageRowPojo.getFormulaPojoList();
		if (CollectionUtils.isEmpty(currentFormulaPojoList))
			return;
		FormulaPojo firstFormulaPojo = currentFormulaPojoList.get(0);
		if (!"member".equals(firstFormulaPojo.getTypeString()))
			throw new KDBizException(ResManager.loadKDString("规则模板左等式为非成员类型，请检查。", "RuleBatchPlugin_60", "epm-eb-formplugin", new Object[0]));
		Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, firstFormulaPojo.getNumberString());
		// The dataset name is read only on mismatch, so the extra lookup happens only on the
		// failing path.
		if (!ruleBatchPlanPojo.getDatasetIdLong().equals(member.getDatasetId())) {
			EbDataset ebDataset = OrmBuilder.clazz(EbDataset.class).field(new String[] { "fname" }).whereEqual("fid", ruleBatchPlanPojo.getDatasetIdLong()).getTarget();
			throw new KDBizException(ResManager.loadResFormat("规则模板左等式不属于%1，请检查。", "RuleBatchPlugin_80", "epm-eb-formplugin", new Object[] { ebDataset.getNameString() }));
		} 
	}

	/**
	 * Rejects ranges that use dimensions the governing account's dataset lacks; which account
	 * governs depends on whether the rule is on the account dimension.
	 */
	public static void checkRuleManageRowPojoLeafDataset(RuleManageRowPojo ruleManageRowPojo, IModelCacheHelper modelCacheHelper) {
		Set<String> selectedDimensionNumberStringSet = new HashSet<>(16);
		if (CollectionUtils.isNotEmpty(ruleManageRowPojo.getRuleRangePojoList()))
			selectedDimensionNumberStringSet.addAll((Set<String>)ruleManageRowPojo.getRuleRangePojoList().stream().map(RuleRangePojo::getNumberString).collect(Collectors.toSet()));
		if (CollectionUtils.isNotEmpty(ruleManageRowPojo.getIndividualRuleRangePojoList()))
			for (RuleRangePojo individualRuleRangePojo : ruleManageRowPojo.getIndividualRuleRangePojoList())
				selectedDimensionNumberStringSet.add(individualRuleRangePojo.getNumberString());
		if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
			LambdaUtils.run(() -> {
				Set<String> canUsedDimNumberStringSet = getCanUsedDimensionNumberStringSet(ruleManageRowPojo, modelCacheHelper);
				// An empty or null allowed set means no account could be resolved, and the check
				// is skipped rather than failing.
				if (CollectionUtils.isEmpty(canUsedDimNumberStringSet))
					return;
				Set<String> cannotUsedDimNumberStringSet = (Set<String>)selectedDimensionNumberStringSet.stream().filter(item -> !canUsedDimNumberStringSet.contains(item)).collect(Collectors.toSet());
				if (CollectionUtils.isEmpty(cannotUsedDimNumberStringSet))
					return;
				String messageString = (String)cannotUsedDimNumberStringSet.stream().map(item -> {
					
							Dimension dimension = modelCacheHelper.getDimension(item);
							return dimension.getName() + "(" + dimension.getNumber() + ")";
						}).collect(Collectors.joining(","));
				throw new KDBizException(ResManager.loadResFormat("左等式所属数据集不含以下维度“%1”，请从共性范围或个性范围中剔除。", "RuleBatchListPlugin_10", "epm-eb-formplugin", new Object[] { messageString }));
			});
		} else {
			LambdaUtils.run(() -> {
				// The rule's own dimension must also exist in the account's dataset, so it is
				// added before comparing.
				selectedDimensionNumberStringSet.add(ruleManageRowPojo.getDimensionNumberString());
				Set<String> canUsedDimNumberStringSet = getCanUsedDimensionNumberStringSet(ruleManageRowPojo, modelCacheHelper);
				if (CollectionUtils.isEmpty(canUsedDimNumberStringSet))
					return;
				// The account dimension is excluded here, because it is the source of the allowed
				// set rather than a member of it.
				Set<String> cannotUsedDimNumberStringSet = (Set<String>)selectedDimensionNumberStringSet.stream().filter(item -> !canUsedDimNumberStringSet.contains(item) && !SysDimensionEnum.Account.getNumber().equals(item)).collect(Collectors.toSet());
				if (CollectionUtils.isEmpty(cannotUsedDimNumberStringSet))
					return;
				// The account member is looked up again only so the error can name it; with no
				// account entry or no members, nothing is thrown.
				RuleRangePojo accountRuleRangePojo = (RuleRangePojo)LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
				if (accountRuleRangePojo == null)
					return;
				if (CollectionUtils.isEmpty(accountRuleRangePojo.getRuleRangMemberPojoList()))
					return;
				RuleRangMemberPojo ruleRangMemberPojo = accountRuleRangePojo.getRuleRangMemberPojoList().get(0);
				String messageString = (String)cannotUsedDimNumberStringSet.stream().map(item -> {
					
							Dimension dimension = modelCacheHelper.getDimension(item);
							return dimension.getName() + "(" + dimension.getNumber() + ")";
						}).collect(Collectors.joining(","));
				throw new KDBizException(ResManager.loadResFormat("共性范围科目维度下维度成员“%1”所属数据集不含以下维度“%2”，请从共性范围或个性范围中剔除。", "RuleBatchListPlugin_9", "epm-eb-formplugin", new Object[] { ruleRangMemberPojo.getNameString(), messageString }));
			});
		} 
	}

	/**
	 * Returns the dimension numbers of a dataset; a dataset with no dimensions yields an empty
	 * set.
	 */
	public static Set<String> getCanUsedDimensionNumberStringSet(Long dataSetIdLong) {
		return (Set<String>)DatasetServiceHelper.getInstance().listDimensionByDatasetId(dataSetIdLong).stream().map(item -> item.getNumber()).collect(Collectors.toSet());
	}

	/**
	 * Returns null when no account can be resolved: on the account dimension, the first formula
	 * must be a member; otherwise the common range needs an account entry with at least one
	 * member. Only the first member is used.
	 */
	public static Set<String> getCanUsedDimensionNumberStringSet(RuleManageRowPojo ruleManageRowPojo, IModelCacheHelper modelCacheHelper) {
		Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
		if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
			if (CollectionUtils.isEmpty(ruleManageRowPojo.getFormulaPojoList()))
				return null;
			if (!"member".equals(ruleManageRowPojo.getFormulaPojoList().get(0).getTypeString()))
				return null;
			Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, ruleManageRowPojo.getFormulaPojoList().get(0).getNumberString());
			// The allowed dimensions depend on the account and the model, so the model id is
			// passed along with the account id.
			return (Set<String>)DatasetServiceHelper.getInstance().listDimensionByAccountId(member.getId(), modelIdLong).stream().map(item -> item.getNumber()).collect(Collectors.toSet());
		} 
		RuleRangePojo accountRuleRangePojo = (RuleRangePojo)LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
		if (accountRuleRangePojo == null)
			return null;
		if (CollectionUtils.isEmpty(accountRuleRangePojo.getRuleRangMemberPojoList()))
			return null;
		RuleRangMemberPojo ruleRangMemberPojo = accountRuleRangePojo.getRuleRangMemberPojoList().get(0);
		Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, ruleRangMemberPojo.getNumberString());
		return (Set<String>)DatasetServiceHelper.getInstance().listDimensionByAccountId(member.getId(), modelIdLong).stream().map(item -> item.getNumber()).collect(Collectors.toSet());
	}

}
