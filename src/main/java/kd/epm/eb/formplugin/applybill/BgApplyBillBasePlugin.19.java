package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationValueColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.formula.ExpressionContext;
import kd.epm.eb.common.formula.ExpressionParseHelper;
import kd.epm.eb.common.formula.Iexpression;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class BgApplyBillBasePlugin extends AbstractBasePlugin
		implements EntryGridBindDataListener, CellClickListener, TabSelectListener, BeforeF7SelectListener, RowClickEventListener, UploadListener, AttachmentDownloadListener,
		AttachmentOperaClickListener, SelectRowsEventListener, IApplyBill, MainPage {

	protected static final Log log = LogFactory.getLog(BgApplyBillBasePlugin.class);
	protected static final BigDecimal BiggestNum = new BigDecimal("99999999999.99");


	/**
	 * Caps a computed value at BiggestNum and warns the user for 5000 ms. Only the upper bound is
	 * checked, so large negative values pass through unchanged. A value exactly equal to the cap
	 * also triggers the tip.
	 */
	protected BigDecimal checkNumSize(BigDecimal number, String colName) {

		if (number != null && number.compareTo(BiggestNum) >= 0) {
			this.getView().showTipNotification(ResManager.loadResFormat("当前列“%1”计算结果值“%2”过大，已设置为默认的最大值“%3”。",
					"BgApplyBillBasePlugin_20",
					"epm-eb-formplugin",
					colName,
					number.setScale(2, BigDecimal.ROUND_DOWN),
					BiggestNum), 5000);
			// The capped value replaces the result, so the cell never holds more than
			// 99999999999.99.
			return BiggestNum;
		}
		return number;
	}

	/**
	 * Evaluates the column's formula for one row and writes the result into the cell. Steps run in
	 * a fixed order: truncate to 10 decimals, convert by unit, then cap. A null result is still
	 * written, which clears the cell.
	 */
	private void handleCalculateColumnUpdate(int rowIndex, String columnKey, BaseColumn column, String entryentityName, EntryTemplateConfig entryTemplateConfig) {
		CalculateColumn calculateColumn = (CalculateColumn) column;
		Set<String> currencyColumnKeys = new HashSet<>(16);
		// Entry keys starting with "bizentryentity" keep an empty currency set, so their results
		// are never divided by the unit.
		if (!entryentityName.startsWith("bizentryentity")) {
			// 非业务分录才取金额列
			currencyColumnKeys = entryTemplateConfig.getCurrencyColumnKeys();
		}
		BigDecimal unitData = getUnitData(entryTemplateConfig.getUnit());

		ExpressionContext expressionContext = new ExpressionContext(rowIndex, getView(), getModel());
		expressionContext.setUnitData(unitData);
		expressionContext.setCurrencyColumnKeys(currencyColumnKeys);
		String formula = calculateColumn.getFormula();
		try {
			Iexpression exp = ExpressionParseHelper.parse(formula);
			exp.setContext(expressionContext);
			BigDecimal calculate = exp.calculate();
			if (calculate != null) {
				// Truncates the result rather than rounding it, so later steps see at most 10
				// decimals.
				calculate = deleNumberProces(calculate, 10);

				if (expressionContext.getCurrencyColumnKeys().contains(column.getKey())) {
					// This is an exact divide with no scale. For example, 123456 with a unit of
					// 10000 gives 12.3456. A quotient with no finite decimal expansion throws
					// ArithmeticException, which the catch below rethrows as KDBizException.
					calculate = calculate.divide(unitData);
				}
				calculate = checkNumSize(calculate,column.getTitle());
			}
			getModel().setValue(columnKey, calculate, rowIndex);
		} catch (Exception e1) {
			BgApplyBillBasePlugin.log.error(e1);
			// Any parse or evaluation failure is logged and then surfaced to the user as a
			// business exception carrying the original message.
			throw new KDBizException(e1.getMessage());
		}
	}

	/**
	 * 处理 维度数据列 数值
	 *
	 * @param rowIndex            行号
	 * @param column              维度数据列
	 * @param entryentityName     分录实体key
	 * @param entryTemplateConfig 模板配置数据
	 */
	protected void handleDimonsionDataColumnUpdate(int rowIndex, String columnKey, BaseColumn column, String entryentityName, Map<String, EntryTemplateConfig> entryTemplateConfigMap, EntryTemplateConfig entryTemplateConfig) {
		DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) column;

		// This column type takes part in calculation only when its formula switch is on and a
		// formula is present.
		if (!dimensionDataColumn.getOpenCalFormula() || StringUtils.isEmpty(dimensionDataColumn.getFormula())) {
			// 没有打开开关，或者公式为空
			return;
		}
		Set<String> currencyColumnKeys = new HashSet<>(16);
		if (!entryentityName.startsWith("bizentryentity")) {
			// 非业务分录才取金额列
			currencyColumnKeys = entryTemplateConfig.getCurrencyColumnKeys();
		}
		BigDecimal unitData = getUnitData(entryTemplateConfig.getUnit());

		ExpressionContext expressionContext = new ExpressionContext(rowIndex, getView(), getModel());
		expressionContext.setUnitData(unitData);
		expressionContext.setCurrencyColumnKeys(currencyColumnKeys);
		String formula = dimensionDataColumn.getFormula();
		try {
			Iexpression exp = ExpressionParseHelper.parse(formula);
			exp.setContext(expressionContext);
			BigDecimal calculate = exp.calculate();
			if (calculate != null) {
				calculate = deleNumberProces(calculate, 10);

				boolean viewPercentageSign = dimensionDataColumn.isViewPercentageSign();
				//金额列且非百分比时按单位换算
				if (expressionContext.getCurrencyColumnKeys().contains(column.getKey()) && !viewPercentageSign) {
					calculate = calculate.divide(unitData);
				}
				calculate = checkNumSize(calculate,column.getTitle());
			}

			EntryTemplateConfig templateConfig = entryTemplateConfigMap.get(entryentityName);
			String busPlanDetailKey = templateConfig.getBusPlanDetailKey();

			// On a main entry, the matching business entry is found by key, e.g. "entryentity1"
			// becomes "bizentryentity1".
			boolean mainEntry = isMainEntry(entryentityName);
			List<String> sumhcolumnkeys = new ArrayList<>(16);
			boolean isopen = false;

			if (mainEntry) {
				String bizEntityKey = entryentityName.replace("entryentity", "bizentryentity");
				EntryTemplateConfig bizTempconfig = entryTemplateConfigMap.get(bizEntityKey);
				sumhcolumnkeys = bizTempconfig.getBizSumColumns().values().stream().map(s -> s).collect(Collectors.toList());

				// The busPlanDetailKey field on the row decides whether the business detail drives
				// the row's totals.
				isopen = (boolean) getModel().getValue(busPlanDetailKey, rowIndex);

			}
			// When the row's detail switch is on and this column is one of the business-entry sum
			// columns, the calculated value is not written. The cell is left to the detail sum.
			if (!sumhcolumnkeys.contains(columnKey) || !isopen) {
				getModel().setValue(columnKey, calculate, rowIndex);
			}

		} catch (Exception e1) {
			BgApplyBillBasePlugin.log.error(e1);
			throw new KDBizException(e1.getMessage());
		}
	}

	/**
	 * Zero and null are returned as given, so they never go through the string truncation.
	 */
	private BigDecimal deleNumberProces(BigDecimal value, int index) {
		if (value != null && value.compareTo(BigDecimal.ZERO) != 0) {
			String rateStr = getRateStr(value.toString(), index);//保留小数点位数

			return new BigDecimal(rateStr);
		}
		return value;
	}

	/**
	 * Cuts the decimal part of a plain number string to at most index digits without rounding. For
	 * example, "3.14159265358979" with index 10 gives "3.1415926535", and "2.5" stays "2.5".
	 * Strings without a "." are returned unchanged.
	 */
	public String getRateStr(String rateStr, int index) {
		if (rateStr.indexOf(".") != -1) {
			int num = 0;
			num = rateStr.indexOf(".");
			String dianAfter = rateStr.substring(0, num + 1);
			String afterData = rateStr.replace(dianAfter, "");
			if (afterData.length() < index) {
				index = afterData.length();
			}
			return rateStr.substring(0, num) + "." + afterData.substring(0, index);
		}
		return rateStr;
	}

	/**
	 * 处理数值列计算
	 *
	 * @param rowIndex            行号
	 * @param column              数值列
	 * @param entryentityName     分录实体key
	 * @param entryTemplateConfig 模板配置数据
	 */
	protected void handleNumberColumnUpdate(int rowIndex, String columnKey, BaseColumn column, String entryentityName, Map<String, EntryTemplateConfig> entryTemplateConfigMap, EntryTemplateConfig entryTemplateConfig) {
		NumberColumn numberColumn = (NumberColumn) column;

		String formula = numberColumn.getFormula();
		Set<String> currencyColumnKeys = new HashSet<>(16);
		if (!entryentityName.startsWith("bizentryentity")) {
			// 非业务分录才取金额列
			currencyColumnKeys = entryTemplateConfig.getCurrencyColumnKeys();
		}

		BigDecimal unitData = getUnitData(entryTemplateConfig.getUnit());

		ExpressionContext expressionContext = new ExpressionContext(rowIndex, getView(), getModel());
		expressionContext.setUnitData(unitData);
		expressionContext.setCurrencyColumnKeys(currencyColumnKeys);

		try {
			Iexpression exp = ExpressionParseHelper.parse(formula);
			exp.setContext(expressionContext);
			BigDecimal calculate = exp.calculate();
			if (calculate != null) {
				calculate = deleNumberProces(calculate, 10);

				boolean ispercentage = numberColumn.isIspercentage();

				//金额列且非百分比时按单位换算
				if (expressionContext.getCurrencyColumnKeys().contains(column.getKey()) && !ispercentage) {
					calculate = calculate.divide(unitData);
				}
				calculate = checkNumSize(calculate,column.getTitle());
			}

			// The same skip rule as the dimension data column applies here. Business sum columns
			// of a main-entry row are only written when the row's detail switch is off.
			EntryTemplateConfig templateConfig = entryTemplateConfigMap.get(entryentityName);
			String busPlanDetailKey = templateConfig.getBusPlanDetailKey();
			boolean mainEntry = isMainEntry(entryentityName);
			List<String> sumhcolumnkeys = new ArrayList<>(16);
			boolean isopen = false;

			if (mainEntry) {
				String bizEntityKey = entryentityName.replace("entryentity", "bizentryentity");
				EntryTemplateConfig bizTempconfig = entryTemplateConfigMap.get(bizEntityKey);

				sumhcolumnkeys = bizTempconfig.getBizSumColumns().values().stream().map(s -> s).collect(Collectors.toList());

				isopen = (boolean) getModel().getValue(busPlanDetailKey, rowIndex);

			}

			if (!sumhcolumnkeys.contains(columnKey) || !isopen) {
				getModel().setValue(columnKey, calculate, rowIndex);
			}
		} catch (Exception e1) {
			BgApplyBillBasePlugin.log.error(e1);
			throw new KDBizException(e1.getMessage());
		}
	}

	/**
	 * Builds a reverse dependency map from each referenced column key to the keys of the columns
	 * whose value depends on it. For example, a column "c" with formula "[a]+[b]" adds "c" under
	 * both "a" and "b". A key referenced by several columns collects all of them, in entry order.
	 * Duplicates are kept.
	 */
	private Map<String, List<String>> getNeedUpdatedColumnKeys(Map<String, List<BaseColumn>> entryconfiginfo) {
		Map<String, List<String>> configMap = new HashMap<>(16);

		List<String> relationDimKeys = new ArrayList<>(16);
		Map<String, Long> relationDimAndSchemeMap = new HashMap<>(16);
		for (Map.Entry<String, List<BaseColumn>> entry : entryconfiginfo.entrySet()) {

			String mapkey = entry.getKey();

			List<BaseColumn> list = entry.getValue();
			for (BaseColumn column : list) {
				// A fresh copy is made per column, so the main-entry columns added for a business
				// entry never leak into the original list or into the next column.
				List<BaseColumn> newList = new ArrayList<>(list);
				String key = column.getKey();
				ColumnEnum type = column.getType();

				switch (type.getValue()) {
					case 1:
						DimensionColumn dimensionColumn = (DimensionColumn) column;
						break;
					case 7:
						NumberColumn numberColumn = (NumberColumn) column;
						String formula7 = numberColumn.getFormula();
						if (!"".equals(formula7)) {
							try {
								List<String> exprs = getExprs(formula7);
								for (String expr : exprs) {

									if (configMap.get(expr) == null) {
										List<String> keyList = new ArrayList<>();
										keyList.add(key);
										configMap.put(expr, keyList);
									} else {
										configMap.get(expr).add(key);
									}
								}

							} catch (Exception e1) {
								// A formula that fails to parse is logged and skipped, so its
								// column simply gets no dependencies.
								BgApplyBillBasePlugin.log.error(e1);
							}
						}
						break;
					case 2:
						MeasureColumn measureColumn = (MeasureColumn) column;
						break;
					case 4:
						RelationDimensionColumn relationDimensionColumn = (RelationDimensionColumn) column;
						long relationDimensionId = relationDimensionColumn.getRelationDimensionId();
						// Business entries ("biz" prefix) may relate to a dimension held on their
						// main entry. The main entry's key is the same key with the first three
						// characters removed.
						if (mapkey.startsWith("biz")) {
							List<BaseColumn> baseColumns = entryconfiginfo.get(mapkey.substring(3));
							newList.addAll(baseColumns);
						}
						String relationkey = getDimensionRelationship(newList, relationDimensionId);
						// An empty key means no column carries the related dimension, so no
						// dependency is recorded. The column is still listed in relationDimKeys.
						if (relationkey.length() > 0) {
							if (configMap.get(relationkey + "") == null) {
								List<String> keyList = new ArrayList<>();
								keyList.add(key);
								configMap.put(relationkey + "", keyList);
							} else {
								configMap.get(relationkey + "").add(key);
							}
						}
						relationDimKeys.add(key);
						relationDimAndSchemeMap.put(key, relationDimensionColumn.getDimensionBussSchemeId());
						break;
					case 3:
						TextColumn textColumn = (TextColumn) column;
						break;
					case 6:
						CalculateColumn calculateColumn = (CalculateColumn) column;
						String formula6 = calculateColumn.getFormula();
						if (!"".equals(formula6)) {
							try {
								List<String> exprs = getExprs(formula6);
								for (String expr : exprs) {

									if (configMap.get(expr) == null) {
										List<String> keyList = new ArrayList<>();
										keyList.add(key);
										configMap.put(expr, keyList);
									} else {
										configMap.get(expr).add(key);
									}
								}

							} catch (Exception e1) {
								BgApplyBillBasePlugin.log.error(e1);
							}
						}
						break;
					case 5:
						RelationValueColumn relationValueColumn = (RelationValueColumn) column;
						break;
					case 12:
						DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) column;
						String formula11 = dimensionDataColumn.getFormula();
						// Dimension data columns register dependencies only under the same
						// condition used when they are calculated.
						if (StringUtils.isNotEmpty(formula11) && dimensionDataColumn.getOpenCalFormula()) {
							try {
								List<String> exprs = getExprs(formula11);
								for (String expr : exprs) {
									if (configMap.get(expr) == null) {
										List<String> keyList = new ArrayList<>();
										keyList.add(key);
										configMap.put(expr, keyList);
									} else {
										configMap.get(expr).add(key);
									}
								}
							} catch (Exception e1) {
								BgApplyBillBasePlugin.log.error(e1);
							}
						}
						break;
				}

			}

		}
		// The relation-dimension keys and their scheme ids are kept in the page cache as JSON for
		// later requests. This is a side effect of building the map.
		getPageCache().put("relationDimKeys", SerializationUtils.toJsonString(relationDimKeys));
		getPageCache().put("relationDimAndSchemeMap", SerializationUtils.toJsonString(relationDimAndSchemeMap));

		return configMap;
	}

	/**
	 * Returns every bracketed reference in order, with double quotes removed. For example,
	 * `["amt"]*[rate]` gives "amt" and "rate". The non-greedy match stops at the first "]".
	 */
	private List<String> getExprs(String formula) {
		List<String> exprs = new ArrayList<>(16);
		// 解析公式中方括号内引用的列
		String regex = "\\[(.*?)]";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(formula);
		while (m.find()) {
			String find = m.group(1).replaceAll("\"", "");
			exprs.add(find);
		}
		return exprs;
	}

	/**
	 * Returns the key of the first dimension, relation-dimension or row-dimension column whose
	 * dimension id matches, in list order. It returns "" when none matches.
	 */
	private String getDimensionRelationship(List<BaseColumn> list, long relationDimensionId) {
		for (BaseColumn column : list) {
			String key = column.getKey();
			ColumnEnum type = column.getType();

			switch (type.getValue()) {
				case 1:
					DimensionColumn dimensionColumn = (DimensionColumn) column;
					long dimensionId = dimensionColumn.getDimensionId();
					if (relationDimensionId == dimensionId) {
						return key;
					}
					break;
				case 4:
					RelationDimensionColumn relationDimensionColumn = (RelationDimensionColumn) column;

					long relationDimensionColumnDimensionId = relationDimensionColumn.getDimensionId();
					if (relationDimensionId == relationDimensionColumnDimensionId) {
						return key;
					}
					break;
				case 11:
					RowDimensionColumn rowcolumn = (RowDimensionColumn) column;
					long rowdimensionId = rowcolumn.getDimensionId();
					if (relationDimensionId == rowdimensionId) {
						return key;
					}
					break;
			}

		}
		return "";
	}

	/**
	 * F7 过滤维度
	 */
	private void beforeFilterDimensionF7(Long datasetId, List<DimensionMemberRange> dimensionMemberRanges, BeforeF7SelectEvent event) {

		// The set starts empty and is only filled from the dataset's configured ranges. Without a
		// dataset or ranges, the F7 filter is given an empty set of numbers.
		Set<String> allMemberNumbers = new HashSet<>(16);
		Long bussModelId = 0L;
		String dimensionNumber = getCurrentDimNumber(event.getProperty().getName());
		if (dimensionNumber == null) {
			return;
		}
		Long viewId = null;
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());

		DynamicObject dataset = BusinessDataServiceHelper.loadSingle(datasetId, "eb_dataset");
		if (dataset != null) {
			// 业务模型
			DynamicObject bussRangeModel = dataset.getDynamicObject("businessmodel");
			bussModelId = bussRangeModel.getLong("id");
			// 视图Id
			Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(bussRangeModel.getLong("id"));
			viewId = viewIds.get(dimensionNumber);

			if (dimensionMemberRanges != null && !dimensionMemberRanges.isEmpty()) {
				// 数据集配置的范围值
				for (DimensionMemberRange dimensionMemberRange : dimensionMemberRanges) {
					String memberNumber = dimensionMemberRange.getNumber();
					// The scope must be an integer string; parseInt throws otherwise.
					int range = Integer.parseInt(dimensionMemberRange.getScope());
					List<Member> members = modelCacheHelper.getMember(dimensionNumber, viewId, memberNumber, range);
					if (members != null && !members.isEmpty()) {
						for (Member member : members) {
							allMemberNumbers.add(member.getNumber());
						}
					}
				}
			}
		}

		// 按类型取得的维度成员过滤
		Set<String> qfDimMembNumberByType = this.getQfDimMembNumberByType(modelCacheHelper, dimensionNumber, viewId);
		if (qfDimMembNumberByType != null) {
			// When a type-based set exists, only members present both in the dataset range and in
			// that set remain.
			allMemberNumbers.retainAll(qfDimMembNumberByType);
		}
		// 只保留末级成员
		List<String> leafMembers = modelCacheHelper.getMembers(viewId, dimensionNumber).stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toList());
		// Only leaf members are offered, so range members that have children are dropped here.
		allMemberNumbers = allMemberNumbers.stream().filter(i -> leafMembers.contains(i)).collect(Collectors.toSet());

		Long modelId = this.getModelId();
		MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, dimensionNumber), ListSelectedRow.class.getName());
		f7Param.setBusModelId(bussModelId);

		// Only the Account dimension passes the dataset id to the F7.
		if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
			f7Param.setDatasetId(datasetId);
		}
		// The view is applied only when one was resolved for this dimension. It stays null when
		// the dataset could not be loaded.
		if (IDUtils.isNotNull(viewId)) {
			f7Param.setViewId(viewId);
		}

		f7Param.addCustomFilter(new QFilter("number", "in", allMemberNumbers));
		NewF7Utils.openF7(event, f7Param);
	}
}
