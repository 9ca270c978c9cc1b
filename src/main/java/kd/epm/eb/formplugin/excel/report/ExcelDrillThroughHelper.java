/*
 * Builds an extra row partition from the dimension members found on the selected cell's row, so
 * that a drill-through also carries those row members. Each member is looked up in the model
 * cache: metric members become the partition's metric member, and other members become one-member
 * dimension entries. The partition is appended to the template model's row partitions, and the
 * helper is returned so callers can chain `.collect()` after this step.
 */
package kd.epm.eb.formplugin.excel.report;

import com.google.common.collect.Lists;

import java.util.Map;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.template.templateview.DrillThroughHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.metric.DefaultMetricDimMmeber;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;

public class ExcelDrillThroughHelper extends DrillThroughHelper {

	public ExcelDrillThroughHelper(SpreadSelector spreadSelector, IEbSpreadManager ebSpreadManager,ITemplateModel templateModel) {
		super(spreadSelector,ebSpreadManager,templateModel);
	}

	/**
	 * 代替父类 把指标行 维度行放入页面
	 */
	@Override
	public DrillThroughHelper transforRowDimIntoPageDim() {
		// Members are keyed by dimension number and are read for the selector's start row only,
		// even when a range is selected.
		Map<String, CellDimMember> rowdims=ebSpreadManager.getRowpartitionDimMemsByRow(spreadSelector.getStartRow());
		// With no row members the template model is left untouched, but `this` is still returned
		// so the calling chain keeps working.
		if (rowdims==null ||rowdims.isEmpty()){
			return this;
		}
		RowColPartition colPartition=new RowColPartition();
		for (Map.Entry<String, CellDimMember> coldimentry:rowdims.entrySet())
		{

			if (coldimentry.getValue() instanceof MetricCellDimMember){
				MetricCellDimMember metricCellDimMember=(MetricCellDimMember)coldimentry.getValue();
				// Metric members are looked up without a dimension view, while other dimensions
				// use the template's view for that dimension.
				Member member_temp = modelCacheHelper.getMember(coldimentry.getKey(), null,
						coldimentry.getValue().getDimMemberNumber());
				IMetricDimMmeber metricDimMember=new DefaultMetricDimMmeber();
				metricDimMember.setName(member_temp.getName());
				metricDimMember.setNumber(metricCellDimMember.getDimMemberNumber());
				metricDimMember.setDecimalnum(metricCellDimMember.getDecimalnum());
				metricDimMember.setSign(metricCellDimMember.getSign());
				// Each metric entry passes a fresh one-element list, so the partition is given one
				// metric per call.
				colPartition.setMetricDimMmebers(Lists.newArrayList(metricDimMember));

			}else{
				Member member=modelCacheHelper.getMember(coldimentry.getKey(),templateModel.getDimemsionViews().get(coldimentry.getKey()), coldimentry.getValue().getDimMemberNumber());
				// A member missing from the cache under the template's view adds no entry, so that
				// dimension is simply absent from the partition.
				if(member!=null){
					IRowColDimensionEntry colDimensionEntry=new DefaultRowColDimensionEntry();
					IDimension dimension=new DefaultDimension();
					dimension.setNumber(coldimentry.getKey());
					dimension.setName(modelCacheHelper.getDimension(coldimentry.getKey()).getName());
					colDimensionEntry.setDimension(dimension);
					IDimensionMember dimensionMember=new DefaultDimMember();
					dimensionMember.setNumber(coldimentry.getValue().getDimMemberNumber());
					dimensionMember.setName(member.getName());
					dimensionMember.setScope(10);
					colDimensionEntry.addOneMember(dimensionMember);
					colPartition.addOneRowColDimensionEntry(colDimensionEntry);
				}
			}
		}
		// The partition is appended to the existing row partitions, so partitions already present
		// are kept.
		templateModel.getPartitionSetting().getRowPartition().add(colPartition);
		return this;
	}
}
