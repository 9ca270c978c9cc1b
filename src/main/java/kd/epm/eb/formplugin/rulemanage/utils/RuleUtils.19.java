package kd.epm.eb.formplugin.rulemanage.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.pojo.CustomPropertyPojo;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicEntryEntityUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleUtils {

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
