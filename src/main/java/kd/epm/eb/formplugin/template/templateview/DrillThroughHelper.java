/*
 * Reshapes a budget template model so that one selected row of cells can be drilled into. It first
 * checks the selection, then empties the template's row and column partitions, narrows the
 * dimension views to the ones the selected cells use, and rebuilds one column partition per
 * selected column. The calls are meant to be chained: getTemplateModel first, then
 * transforRowDimIntoPageDim, which turns the row's dimensions into page dimensions and records
 * each one's default member, and finally collect to obtain the model. Every step changes the same
 * ITemplateModel given to the constructor, so order matters: running getTemplateModel later would
 * wipe the row partition that the metric step sets.
 */
package kd.epm.eb.formplugin.template.templateview;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.metric.DefaultMetricDimMmeber;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;

/**钻取辅助类
 */
public class DrillThroughHelper {

	/**
	 * Selection the drill starts from; only its start row and its start and end columns are read,
	 * and getTemplateModel rejects it when it spans more than one row.
	 */
	protected SpreadSelector spreadSelector;
	protected IEbSpreadManager ebSpreadManager;
	protected ITemplateModel templateModel;
	protected IModelCacheHelper modelCacheHelper;

	/**
	 * 默认维度成员
	 */
	protected Map<String, String> defaultMember = new HashMap<>(16);

	public DrillThroughHelper(SpreadSelector spreadSelector, IEbSpreadManager ebSpreadManager,
			ITemplateModel templateModel) {
		this.spreadSelector = spreadSelector;
		this.ebSpreadManager = ebSpreadManager;
		this.templateModel = templateModel;
		// The cache helper is fetched per model id and serves every dimension and member name
		// lookup below.
		modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
	}

	public DrillThroughHelper getTemplateModel() {
		// Both checks use only the selection's start. With the value area starting at row 3,
		// column 2, a selection at row 5 from column 2 passes, while rows 5 to 6, or a start at
		// column 1, throws.
		if (spreadSelector == null || spreadSelector.getStartRow() != spreadSelector.getEndRow()) {
			throw new KDBizException(ResManager.loadKDString("请选择同一行的连续单元格。", "DrillThroughHelper_0",
					"epm-eb-formplugin", new Object[0]));
		}

		if (spreadSelector.getStartRow() < ebSpreadManager.getEbook().getSheet(0).getValueAreaRowStart()
				|| spreadSelector.getStartCol() < ebSpreadManager.getEbook().getSheet(0).getValueAreaColStart()) {
			throw new KDBizException(ResManager.loadKDString("请选择有效数值的单元格。", "DrillThroughHelper_1",
					"epm-eb-formplugin", new Object[0]));
		}

		// Order matters here: partitions are emptied first so that collectSelectColdims appends to
		// fresh lists, and views are narrowed before it so that its member lookups find a view
		// under each plain dimension number.
		this.clearPartition();
		this.initDimensionViews();
		this.collectSelectColdims();

		return this;
	}

	/**
	 *
	 * 用所选行列片段的维度视图替换模板中的片段视图
	 *
	 */
	private void initDimensionViews() {
		if (templateModel != null && templateModel.getDimemsionViews() != null) {
			Map<String, Long> tempDimViews = templateModel.getDimemsionViews();
			Map<String, Long> partDimViews = new HashMap<>(16);

			// Keys containing "_r" or "_c" carry a partition suffix. A key holding both lands in
			// both sets, and removing it twice does nothing extra.
			Set<String> rowPartViewKeys = tempDimViews.keySet().stream().filter(e -> e.contains("_r"))
					.collect(Collectors.toSet());
			Set<String> colPartViewKeys = tempDimViews.keySet().stream().filter(e -> e.contains("_c"))
					.collect(Collectors.toSet());

			String dimNumber = null;
			String partNum = null;
			String partViewKey = null;

			// 处理行片段视图
			if (rowPartViewKeys.size() > 0) {
				Map<String, CellDimMember> rowdims = ebSpreadManager
						.getRowpartitionDimMemsByRow(spreadSelector.getStartRow());

				Set<String> selectedRowPartViewKeys = null;

				if (rowdims != null && rowdims.size() > 0) {
					for (Map.Entry<String, CellDimMember> entry : rowdims.entrySet()) {
						// The lookup key is the dimension number, an underscore and the cell's
						// partition, so a view is picked only when the template defines one for
						// exactly that partition. Otherwise the dimension keeps whatever plain-key
						// view the map already holds.
						partViewKey = entry.getKey() + "_" + entry.getValue().getPartition();

						// 如果模板视图包含当前片段编号的key，说明视图是自定义的，不需要使用全局统一的视图
						if (tempDimViews.containsKey(partViewKey)) {
							// 判断同一维度之间是否有多个不同的视图
							if (partDimViews.get(entry.getKey()) == null) {
								partDimViews.put(entry.getKey(), tempDimViews.get(partViewKey));
							} else {
								// 同一维度有不同视图，抛异常
								if (!partDimViews.get(entry.getKey()).equals(tempDimViews.get(partViewKey))) {
									// Two partitions of the same dimension on the selected row
									// that name different views cannot share one view, so the
									// selection is rejected.
									throw new KDBizException(ResManager.loadKDString("所选行无有效数据，请重新选择。",
											"FixDrillThroughHelper_3", "epm-eb-formplugin", new Object[0]));
								}
								partDimViews.put(entry.getKey(), tempDimViews.get(partViewKey));
							}
						}
					}
				}

				// All row partition keys are dropped, including ones the selected row does not
				// use, leaving only plain keys plus the views put back at the end.
				rowPartViewKeys.forEach(e -> {
					Long l = tempDimViews.remove(e);
				});
			}

			// 处理列片段视图
			if (colPartViewKeys.size() > 0) {
				int col = spreadSelector.getStartCol();
				int maxcol = spreadSelector.getEndCol();

				// Unlike rows, every selected column is scanned, so a view chosen for a dimension
				// must agree across all of them; columns 4 to 6 mean three lookups.
				for (; col <= maxcol; col++) {
					Map<String, CellDimMember> coldims = ebSpreadManager.getColpartitionDimMemsByCol(col);

					if (coldims == null || coldims.size() <= 0) {
						continue;
					}

					for (Map.Entry<String, CellDimMember> entry : coldims.entrySet()) {
						partViewKey = entry.getKey() + "_" + entry.getValue().getPartition();

						// 如果模板视图包含当前片段编号的key，说明视图是自定义的，不需要使用全局统一的视图
						if (tempDimViews.containsKey(partViewKey)) {

							// 判断同一维度之间是否有多个不同的视图
							if (partDimViews.get(entry.getKey()) == null) {
								partDimViews.put(entry.getKey(), tempDimViews.get(partViewKey));
							}else {
								// 同一维度有不同视图，抛异常
								if (!partDimViews.get(entry.getKey()).equals(tempDimViews.get(partViewKey))) {
									throw new KDBizException(ResManager.loadKDString("所选行无有效数据，请重新选择。",
											"FixDrillThroughHelper_3", "epm-eb-formplugin", new Object[0]));
								}
								partDimViews.put(entry.getKey(), tempDimViews.get(partViewKey));
							}
						}
					}
				}

				colPartViewKeys.forEach(e -> {
					Long l = tempDimViews.remove(e);
				});
			}

			// Chosen views overwrite any plain-key entry for the same dimension, since the later
			// lookups read views by dimension number alone.
			tempDimViews.putAll(partDimViews);
		}
	}

	/**
	 * 收集列维度片段的信息
	 *
	 */
	private void collectSelectColdims() {
		int col = spreadSelector.getStartCol();
		int maxcol = spreadSelector.getEndCol();

		for (; col <= maxcol; col++) {
			Map<String, CellDimMember> coldims = ebSpreadManager.getColpartitionDimMemsByCol(col);

			if (coldims == null || coldims.size() <= 0) {
				continue;
			}

			// One partition is built for each non-empty column and appended in column order.
			RowColPartition colPartition = new RowColPartition();

			for (Map.Entry<String, CellDimMember> coldimentry : coldims.entrySet()) {
				if (coldimentry.getValue() instanceof MetricCellDimMember) {
					// 处理指标
					MetricCellDimMember metricCellDimMember = (MetricCellDimMember) coldimentry.getValue();
					Member member_temp = modelCacheHelper.getMember(coldimentry.getKey(),
							templateModel.getDimemsionViews().get(coldimentry.getKey()),
							coldimentry.getValue().getDimMemberNumber());

					IMetricDimMmeber metricDimMember = new DefaultMetricDimMmeber();
					metricDimMember.setName(member_temp.getName());
					metricDimMember.setNumber(metricCellDimMember.getDimMemberNumber());
					metricDimMember.setDecimalnum(metricCellDimMember.getDecimalnum());
					metricDimMember.setSign(metricCellDimMember.getSign());

					// The metric list is replaced, not appended to, so a column holds one metric
					// member.
					colPartition.setMetricDimMmebers(Lists.newArrayList(metricDimMember));

				} else {
					Member member = modelCacheHelper.getMember(coldimentry.getKey(),
							templateModel.getDimemsionViews().get(coldimentry.getKey()),
							coldimentry.getValue().getDimMemberNumber());
					// Members missing from the chosen view are skipped, which leaves that
					// dimension out of this column's partition.
					if (member != null) {
						// 处理其它维度
						IRowColDimensionEntry colDimensionEntry = new DefaultRowColDimensionEntry();
						IDimension dimension = new DefaultDimension();
						dimension.setNumber(coldimentry.getKey());
						dimension.setName(modelCacheHelper.getDimension(coldimentry.getKey()).getName());
						colDimensionEntry.setDimension(dimension);

						IDimensionMember dimensionMember = new DefaultDimMember();
						dimensionMember.setNumber(coldimentry.getValue().getDimMemberNumber());
						dimensionMember.setName(member.getName());
						dimensionMember.setScope(10);
						colDimensionEntry.addOneMember(dimensionMember);

						colPartition.addOneRowColDimensionEntry(colDimensionEntry);
					}
				}
			}

			templateModel.getPartitionSetting().getColPartition().add(colPartition);
		}
	}

	private Map<String, CellDimMember> getColpartitionDimMemsByCol(int col) {
		if (templateModel == null || ebSpreadManager == null) {
			return null;
		}

		// The partition map comes from the spread manager only for dynamic templates, matched by
		// comparing the type number as a string; every other type yields null.
		int templateType = templateModel.getTemplateBaseInfo().getTemplatetype();

		if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(String.valueOf(templateType))) {
			return ebSpreadManager.getColpartitionDimMemsByCol(col);
		}

		if (BgTemplateTypeEnum.EBFIX.getNumber().equals(String.valueOf(templateType))) {

		}

		return null;
	}

	private void clearPartition() {
		// Resets the partition layout to start at A1 with empty row and column lists, discarding
		// whatever partitions the template held before.
		templateModel.getPartitionSetting().getPartitionInfo().setStartposition("A1");
		templateModel.getPartitionSetting().setRowPartition(new ArrayList<>(16));
		templateModel.getPartitionSetting().setColPartition(new ArrayList<>(16));
	}

	public DrillThroughHelper transforRowDimIntoPageDim() {
		Map<String, CellDimMember> rowdims = ebSpreadManager
				.getRowpartitionDimMemsByRow(spreadSelector.getStartRow());

		// Each non-metric dimension of the selected row becomes a page dimension. Its choices are
		// every member of that dimension present in the sheet, and the row's own member is
		// recorded as the default.
		for (Map.Entry<String, CellDimMember> rowdimentry : rowdims.entrySet()) {
			if (rowdimentry.getValue() instanceof MetricCellDimMember) {
				// 处理指标
				this.addMetricIntoRowPartition((MetricCellDimMember)rowdimentry.getValue());
				continue;
			}

			IPageDimensionEntry pageDimEntry = new DefaultPageDimensionEntry();

			// 设置当前维度
			Dimension dimension_temp = modelCacheHelper.getDimension(rowdimentry.getKey());
			IDimension dimension = new DefaultDimension();
			dimension.setName(dimension_temp.getName());
			dimension.setNumber(dimension_temp.getNumber());
			pageDimEntry.setDimension(dimension);

			// 设置维度下的成员
			Set<String> memnums = ebSpreadManager.getAlldimensionWithMembers().get(dimension.getNumber());

			// Members are resolved through the view narrowed by initDimensionViews, so
			// getTemplateModel must run first; members absent from that view are left out.
			for (String memnum : memnums) {
				Member member_temp = modelCacheHelper.getMember(rowdimentry.getKey(),
						templateModel.getDimemsionViews().get(rowdimentry.getKey()), memnum);

				if (member_temp != null) {
					IDimensionMember dimensionMember = new DefaultDimMember();
					dimensionMember.setScope(10);
					dimensionMember.setName(member_temp.getName());
					dimensionMember.setNumber(member_temp.getNumber());
					pageDimEntry.addOneMember(dimensionMember);
				}
			}

			templateModel.getPagemembentry().add(pageDimEntry);

			// A later entry for the same dimension number replaces the earlier default.
			defaultMember.put(dimension.getNumber(), rowdimentry.getValue().getDimMemberNumber());
		}

		return this;
	}

	/**
	 * Replaces the whole row partition list with one partition holding this metric, so if the row
	 * has several metric entries only the last one iterated remains. The metric's name is looked
	 * up with a null view.
	 */
	private void addMetricIntoRowPartition(MetricCellDimMember value) {
		RowColPartition rowpartition = new RowColPartition();
		IMetricDimMmeber metricDimMmeber = new DefaultMetricDimMmeber();
		metricDimMmeber.setNumber(value.getDimMemberNumber());
		metricDimMmeber.setSign(value.getSign());
		metricDimMmeber.setDecimalnum(value.getDecimalnum());
		metricDimMmeber.setScope(10);
		metricDimMmeber.setName(modelCacheHelper
				.getMember(SysDimensionEnum.Metric.getNumber(), null, value.getDimMemberNumber()).getName());
		rowpartition.setMetricDimMmebers(Lists.newArrayList(metricDimMmeber));
		this.templateModel.getPartitionSetting().setRowPartition(Lists.newArrayList(rowpartition));
	}

	public DrillThroughHelper initPageDimFilter(IFormView view) {
		// Returns this without reading the view, which keeps the call chain intact.
		return this;
	}

	public ITemplateModel collect() {
		// Returns the same model instance the constructor received, now changed in place by the
		// earlier steps.
		return this.templateModel;
	}

	public Map<String, String> getDefaultMember() {
		// Returns the live map, keyed by dimension number with the default member number as its
		// value; it stays empty until transforRowDimIntoPageDim runs.
		return defaultMember;
	}
}
