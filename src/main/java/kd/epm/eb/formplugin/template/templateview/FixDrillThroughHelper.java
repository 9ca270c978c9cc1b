/*
 * Builds a fresh template model for drill-through from a selection of cells lying in one row of a
 * spread. getTemplateModel checks the selection and gathers the data-area managers under it. It
 * then fills a new model in order: start position, base info, dimension views, viewpoint and page
 * dimensions copied from the source template, and finally row and column partitions read from the
 * cells' dimension members. initEntityFilter, initDefaultPageDimMember and collect all work on the
 * model built there, so getTemplateModel must run first. Along the way defaultMember gathers one
 * member number per dimension, and member and dimension lookups go through a model cache fetched
 * lazily from the source template's model id.
 */
package kd.epm.eb.formplugin.template.templateview;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.metric.DefaultMetricDimMmeber;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.DefaultPartitionSetting;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.PartitionInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * 根据所选同一行的单元格构建下钻用的模板模型
 */
public class FixDrillThroughHelper {
	/**
	 * Viewpoint dimensions whose numbers are in this set (Scenario and Process) go into the hidden
	 * entries of the new model instead of its viewpoint entries, and get no entry in
	 * defaultMember.
	 */
	private static final Set<String> hidedims = Sets.newHashSet(SysDimensionEnum.Scenario.getNumber(),SysDimensionEnum.Process.getNumber());

	private SpreadSelector spreadSelector;
	private ITemplateModel templateModel;
	private IEbSpreadManager spreadManager;
	private ITemplateModel dynamic_templateModel;
	//dimnumer:membernumber
	private Map<String, String> defaultMember = new HashMap<>(16);
	/**
	 * Set only by initPageDimension, when the source template's page dimensions include Entity.
	 */
	private boolean isEntityInPage = false;
	/**
	 * Filled on first use by getModelCacheHelper.
	 */
	private IModelCacheHelper modelCacheHelper = null;
	/**
	 * Filled by getTemplateModel from the selected cells; getTemplateModel rejects the selection
	 * if more than one distinct manager is found, so later steps see at most one.
	 */
	Set<MultiAreaManager> multiAreaManagers = new HashSet<>(16);
	
	public FixDrillThroughHelper(SpreadSelector spreadSelector, ITemplateModel templateModel,IEbSpreadManager spreadManager) {
		this.spreadSelector = spreadSelector;
		this.templateModel = templateModel;
		this.spreadManager = spreadManager;
	}

	/**
	 * Validates the selection and builds dynamic_templateModel, throwing KDBizException when the
	 * selection spans rows, touches several data areas, belongs to an area whose row or column
	 * partition is Metric alone, or yields no usable row or column members; returns this so calls
	 * can be chained.
	 */
	public FixDrillThroughHelper getTemplateModel() {
		// Later steps read the row only through getStartRow, so a selection spanning several rows
		// is refused up front.
		if(spreadSelector == null || spreadSelector.getStartRow() != spreadSelector.getEndRow()) {
			throw new KDBizException(ResManager.loadKDString("请选择同一行的连续单元格。", "FixDrillThroughHelper_0", "epm-eb-formplugin", new Object[0]));
		}
		
		// Cells outside any data area give null and are skipped; if none of the cells is in an
		// area, the set stays empty and initRowColDims later throws because the start cell has no
		// area.
		for(int col = spreadSelector.getStartCol(); col<=spreadSelector.getEndCol();col++) {
			AreaInfo areaInfo = spreadManager.getAreaInfoByRowCol(spreadSelector.getStartRow(), col);
			
			if(areaInfo != null) {
				multiAreaManagers.add(areaInfo.getMultiAreaManager());
			}
		}
		
		if(multiAreaManagers.size() > 1) {
			throw new KDBizException(ResManager.loadKDString("所选行包含多个不同的数据区域。", "FixDrillThroughHelper_4", "epm-eb-formplugin", new Object[0]));
		}
		
		for(MultiAreaManager multiAreaManager:multiAreaManagers) {
			List<String>  rowdims = multiAreaManager.getRowpartitionDims();
			List<String>  coldims = multiAreaManager.getColpartitionDims();
			
			// For example, rowdims = [Metric] fails the check, while [Metric, Account] passes
			// because the size is not one.
			if((rowdims != null && rowdims.size() == 1 && SysDimensionEnum.Metric.getNumber().equals(rowdims.get(0)) ||(coldims != null  && coldims.size() == 1 && SysDimensionEnum.Metric.getNumber().equals(coldims.get(0))))) {
				throw new KDBizException(ResManager.loadKDString("所选数据区域的行维或列维仅设置了度量维度，不支持查询分析。", "FixDrillThroughHelper_6", "epm-eb-formplugin", new Object[0]));				
			}
		}
		
		// The steps below fill the new model in a fixed order: initRowColDims runs last, appending
		// page entries after those copied by initPageDimension. Its default row members overwrite
		// any viewpoint default of the same dimension written by initViewDimension.
		dynamic_templateModel = TemplateFactory.buildTemplateModel();
		
		initPartitionInfo(dynamic_templateModel);
		
		//模板背景
		initBgTemplate(dynamic_templateModel);
		
		initDimensionViews();
		//关注点维度
		initViewDimension(dynamic_templateModel);
		//页面维
		initPageDimension(dynamic_templateModel);
		//行维、列维
		initRowColDims();
		
		return this;
	}

	/**
	 * Keys of the form dim_part are area-specific. For example, with area index "2", the key
	 * Entity_2 maps Entity to its view id, while Entity_3 is ignored. Two different ids for one
	 * dimension throw. Keys without an underscore are copied as they are. Area-specific values are
	 * added last, so they replace a plain key with the same dimension number.
	 */
	private void initDimensionViews() {
		
		if(templateModel != null && templateModel.getDimemsionViews() != null) {
			// With no area manager collected, no view at all is copied.
			if(multiAreaManagers.size() > 0) {
				Map<String,Long> partDimViews = new HashMap<>(16);
				String [] partViewKey = null;
				for(MultiAreaManager multiAreaManager:multiAreaManagers) {
					for(Entry<String,Long> entry: templateModel.getDimemsionViews().entrySet()) {
						if(entry.getKey().contains("_")) {
							partViewKey = entry.getKey().split("_");
							String dimNumber = partViewKey[0];
							String partNumber = partViewKey[1];
							if(partNumber.equals(multiAreaManager.getAreaIndex())) {
								if(partDimViews.get(dimNumber) == null || partDimViews.get(dimNumber).equals(entry.getValue())) {
									partDimViews.put(dimNumber, entry.getValue());
								}else {
									throw new KDBizException(ResManager.loadKDString("所选行无有效数据，请重新选择。", "FixDrillThroughHelper_3", "epm-eb-formplugin", new Object[0]));									
								}
							}
						}else {
							dynamic_templateModel.getDimemsionViews().put(entry.getKey(), entry.getValue());
						}						
					}
				}
				
				dynamic_templateModel.getDimemsionViews().putAll(partDimViews);				
			}
		}
	}

	/**
	 * Replaces the members of the page entry numbered Entity with every epm_entitymembertree row
	 * that matches the filter, keeping its name and number with scope 10; other page entries are
	 * left alone. Needs getTemplateModel to have run.
	 */
	public FixDrillThroughHelper initEntityFilter(QFilter entityqfilter) {
		for(IPageDimensionEntry iPageDimensionEntry: dynamic_templateModel.getPagemembentry()) {
			String dimnumber = iPageDimensionEntry.getDimension().getNumber();
			if("Entity".equals(dimnumber)) {
				//按照entityqfilter给重新设置默认成员
				iPageDimensionEntry.setMembers(new ArrayList<>(16));
				List<QFilter> qfilters = Lists.newArrayList(entityqfilter);
				if(qfilters == null) {
					return this;
				}
				// try-with-resources closes the data set even when reading a row fails.
				try(DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "epm_entitymembertree", "name, number",
						qfilters.toArray(new QFilter[0]), null);)
				{
					while (dataSet.hasNext()) {
						Row row = dataSet.next();
						IDimensionMember dimensionMember = new DefaultDimMember();
						dimensionMember.setName(row.getString("name"));
						dimensionMember.setNumber(row.getString("number"));
						dimensionMember.setScope(10);
						iPageDimensionEntry.addOneMember(dimensionMember);
					}
				}
			}
		}
		
		return this;
	}
	
	/**
	 * Chooses a default member for each page dimension from the spread manager's members, then the
	 * form field named after the dimension's member tree model, then the entry's first member.
	 * putIfAbsent keeps any default already set by the viewpoint or row steps.
	 */
	public FixDrillThroughHelper initDefaultPageDimMember(IFormView formView) {
		
		for (IPageDimensionEntry pageDimensionEntry : dynamic_templateModel.getPagemembentry()) {
			
			String dimnumber = pageDimensionEntry.getDimension().getNumber();
			
			String f7key = SysDimensionEnum.getMemberTreemodelByNumber(dimnumber).toLowerCase();
			
			Object value = null;
			
			try {
				// Any exception here, such as a dimension missing from the map or an empty member
				// set, falls through to the next source.
				value = spreadManager.getAlldimensionWithMembers().get(dimnumber).iterator().next();
			} catch (Exception e) {
				try {
					value = formView.getModel().getValue(f7key);	
				} catch (Exception e2) {
					value = pageDimensionEntry.getMembers().get(0).getNumber();
				}					
			}
			
			// A value that is neither a DynamicObject nor a String leaves the dimension without a
			// default.
			if (value instanceof DynamicObject) {				
				defaultMember.putIfAbsent(dimnumber, ((DynamicObject)value).getString("number"));				
			}else if (value instanceof String) {
				defaultMember.putIfAbsent(dimnumber, (String)value);		
			}
		}
		
		return this;
	}

	public ITemplateModel collect() {
		return dynamic_templateModel;
	}

	private void initPartitionInfo(ITemplateModel dynamic_templateModel) {
		IPartitionSetting partitionSetting = new DefaultPartitionSetting();
		PartitionInfo partitionInfo = new PartitionInfo();
		
		// The new model's partition starts at the sheet's top-left cell.
		partitionInfo.setStartposition("A1");

		partitionSetting.setPartitionInfo(partitionInfo);

		dynamic_templateModel.setPartitionSetting(partitionSetting);
	}

	/**
	 * Locates the source area setting for the selection's start cell and sets row dimensions aside
	 * from Metric. It then fills page entries, the row partition, the default row members and the
	 * column partitions in that order. It throws when the start cell matches no area setting.
	 */
	private void initRowColDims() {
		IMultiAreaSetting this_areaRangeEntry = null;
		
		int arearowstart = 0;
		int areacolstart = 0;
		int arearowend = 0;
		int areacolend = 0;

		AreaInfo areaInfo = spreadManager.getAreaInfoByRowCol(spreadSelector.getStartRow(), spreadSelector.getStartCol());

		if (areaInfo != null && areaInfo.getMultiAreaManager() != null) {
			String areaIndex = areaInfo.getMultiAreaManager().getAreaIndex();
			
			for(IMultiAreaSetting multiAreaSetting:this.templateModel.getAreaRanges()) {
				// The text before the first ':' of the area range is compared with the area index
				// of the start cell.
				if(multiAreaSetting.getAreaRange().split(":")[0].equals(areaIndex)) {
					this_areaRangeEntry = multiAreaSetting;
					// Y bounds are the area's rows and feed the row scan in
					// putRowdimIntoPageEntry.
					arearowstart = areaInfo.getMultiAreaManager().getAreaRange().getY_start();
					arearowend = areaInfo.getMultiAreaManager().getAreaRange().getY_end();
					areacolstart = areaInfo.getMultiAreaManager().getAreaRange().getX_start();
					areacolend = areaInfo.getMultiAreaManager().getAreaRange().getX_end();
					break;
				}
			}
		}

		if (this_areaRangeEntry == null) {
			throw new KDBizException(ResManager.loadKDString("请选择有效数值的单元格。", "FixDrillThroughHelper_1", "epm-eb-formplugin", new Object[0]));			
		}

		Set<String> rowdimnumbers = new LinkedHashSet<>();
		
		// Metric is never added as a row dimension; it only marks the metric as lying in rows
		// through setMetric.
		for (String rowDim : this_areaRangeEntry.getRowdims()) {
			if (!rowDim.equals(SysDimensionEnum.Metric.getNumber()))
				rowdimnumbers.add(rowDim);
			else
				setMetric(rowdimnumbers, rowDim);
		}
		
		//收集所有的页面维度上的行维度
		putRowdimIntoPageEntry(arearowstart, arearowend, spreadSelector.getStartCol(), spreadSelector.getEndCol(), rowdimnumbers, spreadManager.getDimemsionViews(), areaInfo.getMultiAreaManager().getAreaIndex());
		//所有的行维度信息存放到rowpartition
		putRowdimIntoRowPartition();
		//填充默认的行维成员
		getDefaultRowDimMembers(rowdimnumbers);
		//收集所有关注列
		Set<String> coldimnumbers = new LinkedHashSet<>(this_areaRangeEntry.getColdims().size());
		
		for (String colDim :  this_areaRangeEntry.getColdims()) {			
			coldimnumbers.add(colDim);
		}
		
		// When Metric is a column dimension, the metric moves to columns and the metric members
		// gathered for the row partition are dropped. get(0) is present because
		// putRowdimIntoRowPartition always leaves at least one row partition.
		if(coldimnumbers.contains(SysDimensionEnum.Metric.getNumber())) {
			dynamic_templateModel.getAreaRangeEntry().setMetricInRow(Boolean.FALSE);
			dynamic_templateModel.getPartitionSetting().getRowPartition().get(0).getMetricDimMmebers().clear();			
		}

		//列维度信息放入colpartition
		putColdimIntoColpartition(coldimnumbers);
	}

	/**
	 * Hook for Metric found among the row dimensions; here it only flags metric-in-row and leaves
	 * rowdimnumbers unchanged.
	 */
	protected void setMetric(Set<String> rowdimnumbers, String rowDim) {
		dynamic_templateModel.getAreaRangeEntry().setMetricInRow(Boolean.TRUE);
	}

	/**
	 * Turns each dimension found by the cell scan into a page entry of the new model. Members the
	 * cache cannot resolve under the area's view are dropped, but the entry is still added even if
	 * it ends up with no members.
	 */
	protected void putRowdimIntoPageEntry(int arearowstart, int arearowend, int startcol, int endCol,
			Set<String> rowdimnumbers, Map<String, Long> dimensionViews, String areaIndex) {
		
		Map<String, Set<String>> dimmembers = new HashMap<>(16);
		//先从单元格中获取所有的维度成员
		getRowDimnumberFromCell(dimmembers, arearowstart, arearowend, startcol, endCol, rowdimnumbers);
		
		dimmembers.forEach((dimnumber, numbers) -> {
			IPageDimensionEntry pageDim = new DefaultPageDimensionEntry();

			DefaultDimension dimension = new DefaultDimension();

			dimension.setNumber(dimnumber);
			dimension.setName(this.getModelCacheHelper().getDimension(dimnumber).getName());

			pageDim.setDimension(dimension);
			
			// The view id is looked up per dimension and per area index, so members are resolved
			// in the view the area uses.
			Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews, dimnumber, areaIndex);

			for (String number : numbers) {
				Member member = this.getModelCacheHelper().getMember(dimnumber, viewId, number);
				if(member != null) {
					IDimensionMember dimmember = new DefaultDimMember();

					dimmember.setName(member.getName());
					dimmember.setNumber(number);
					dimmember.setScope(10);

					pageDim.addOneMember(dimmember);						
				}
			}

			this.dynamic_templateModel.addPagemembentry(pageDim);
		});
	}

	/**
	 * 获取数据区域各行的行维度成员及区域页面成员，当前列无结果时向左逐列查找
	 */
	private void getRowDimnumberFromCell(Map<String, Set<String>> dimmembers, int arearowstart, int arearowend, int startcol, int endCol,
			Set<String> rowdimnumbers) {
		
		// Every row of the area is probed at column endCol. Rows before the area's first row or
		// with a negative relative row add nothing. Area page view dimensions are added for each
		// usable row whether or not they are row dimensions.
		for (int i = arearowstart; i <= arearowend; i++) {
			AreaInfo areaInfo = this.spreadManager.getAreaInfoByRowCol(i, endCol);
			if (areaInfo != null && i >= areaInfo.getRow_start() && areaInfo.getRelativerow() >= 0) {
				Map<String, CellDimMember> dimMemberMap = areaInfo.getMultiAreaManager()
						.getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
				if (dimMemberMap != null) {
					for (Entry<String, CellDimMember> entry : dimMemberMap.entrySet()) {
						String dimnumber = entry.getKey();
						if (rowdimnumbers.contains(dimnumber) && entry.getValue() != null) {
							Set<String> members_temp = dimmembers.get(dimnumber);
							if (members_temp == null) {
								members_temp = new HashSet<>(16);
								dimmembers.put(dimnumber, members_temp);
							}
							members_temp.add(entry.getValue().getDimMemberNumber());
						}
					}
				}

				// 获取数据区域页面成员
				Map<String, PageViewDimMember> areaPageViewDims = areaInfo.getMultiAreaManager().getAreaPageViewDims();
				if (areaPageViewDims != null) {
					for (Entry<String, PageViewDimMember> entry : areaPageViewDims.entrySet()) {
						String dimnumber = entry.getKey();
						Set<String> members_temp = dimmembers.get(dimnumber);
						if (members_temp == null) {
							members_temp = new HashSet<>(16);
							dimmembers.put(dimnumber, members_temp);
						}
						members_temp.add(entry.getValue().getNumber());
					}
				}
			}
		}
		
		// For example, with columns 3 to 5 selected and nothing found at column 5, the scan
		// repeats at column 4 and then at 3, and stops there. It recurses only while nothing has
		// been collected.
		endCol--;

		if (endCol >= startcol && dimmembers.size() == 0)
			this.getRowDimnumberFromCell(dimmembers, arearowstart, arearowend, startcol, endCol, rowdimnumbers);
	}

	/**
	 * Fills the first row partition, creating and adding it when the model has none, from the row
	 * partition members of each selected cell.
	 */
	private void putRowdimIntoRowPartition() {
		RowColPartition rowPartition = new RowColPartition();
		if(this.dynamic_templateModel.getPartitionSetting().getRowPartition().size() > 0)
			rowPartition = this.dynamic_templateModel.getPartitionSetting().getRowPartition().get(0);
		else
			this.dynamic_templateModel.getPartitionSetting().getRowPartition().add(rowPartition);
		
		for (int col = spreadSelector.getStartCol(); col <= spreadSelector.getEndCol(); col++) {
			int row = spreadSelector.getStartRow();
			AreaInfo areaInfo = this.spreadManager.getAreaInfoByRowCol(row, col);
			Map<String,Long> dimemsionViews = spreadManager.getDimemsionViews();
			if (areaInfo != null && col >= areaInfo.getCol_start() && areaInfo.getRelativerow() >= 0) {
				Map<String, CellDimMember> dimMemberMap = null;
				dimMemberMap = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());

				if (dimMemberMap != null) {
					for (Entry<String, CellDimMember> entry : dimMemberMap.entrySet()) {
						String dimnumber = entry.getKey();
						Long viewId = DimensionViewServiceHelper.getViewId(dimemsionViews, dimnumber, areaInfo.getMultiAreaManager().getAreaIndex());
						Member member_cache = this.getModelCacheHelper().getMember(dimnumber,viewId,entry.getValue().getDimMemberNumber());
						Dimension dimension_cache = this.getModelCacheHelper().getDimension(dimnumber);
						if (member_cache != null && dimension_cache != null) {
							if(SysDimensionEnum.Metric.getNumber().equals(dimnumber)) {
								Member member = this.getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(),null,entry.getValue().getDimMemberNumber());
								// Only the first resolvable Metric member is kept. It is looked up
								// with a null view id, unlike the other dimensions.
								if(member != null && rowPartition.getMetricDimMmebers().isEmpty()) {
									IMetricDimMmeber metricDimMmeber = new DefaultMetricDimMmeber();
									metricDimMmeber.setName(member.getName());
									metricDimMmeber.setNumber(member.getNumber());
		
									rowPartition.getMetricDimMmebers().add(metricDimMmeber);							
								}								
							}else {
								// Each qualifying column adds one entry for each non-metric
								// dimension, holding that dimension's single member.
								IRowColDimensionEntry colDimensionEntry = new DefaultRowColDimensionEntry();
	
								IDimension dimension = new DefaultDimension();
								dimension.setNumber(dimension_cache.getNumber());
								dimension.setName(dimension_cache.getName());
	
								colDimensionEntry.setDimension(dimension);
	
								IDimensionMember dimensionMember = new DefaultDimMember();
								dimensionMember.setName(member_cache.getName());
								dimensionMember.setNumber(member_cache.getNumber());
	
								colDimensionEntry.setMembers(Lists.newArrayList(dimensionMember));
								rowPartition.addOneRowColDimensionEntry(colDimensionEntry);								
							}
						}
					}				
				}
			}
		}	
	}
	
	/**
	 * Builds one column partition per selected cell from its column partition members, keeping
	 * only dimensions listed in coldimnumbers. It then appends them to the model, throwing when no
	 * column gives any.
	 */
	private void putColdimIntoColpartition(Set<String> coldimnumbers) {
		List<RowColPartition> colPartitions = new ArrayList<>(16);
		for (int col = spreadSelector.getStartCol(); col <= spreadSelector.getEndCol(); col++) {
			int row = spreadSelector.getStartRow();
			AreaInfo areaInfo = this.spreadManager.getAreaInfoByRowCol(row, col);
			if (areaInfo != null && col >= areaInfo.getCol_start() && areaInfo.getRelativerow() >= 0) {
				Map<String, CellDimMember> dimMemberMap = null;
				// The cell's relative column picks the column partition members, while the area
				// test above reuses the same row check as the row partition.
				dimMemberMap = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());

				if (dimMemberMap != null) {						
					RowColPartition colPartition = new RowColPartition();
					for (Entry<String, CellDimMember> entry : dimMemberMap.entrySet()) {
						for (String coldimnumber : coldimnumbers) {
							if (coldimnumber.equals(entry.getKey())) {
								Map<String,Long> dimemsionViews = spreadManager.getDimemsionViews();
								Long viewId = DimensionViewServiceHelper.getViewId(dimemsionViews, coldimnumber, areaInfo.getMultiAreaManager().getAreaIndex());
								Member member_cache = this.getModelCacheHelper().getMember(coldimnumber,viewId,entry.getValue().getDimMemberNumber());
								Dimension dimension_cache = this.getModelCacheHelper().getDimension(coldimnumber);

								if (member_cache != null && dimension_cache != null) {
									if(coldimnumber.equals(SysDimensionEnum.Metric.getNumber())) {
										IMetricDimMmeber metricDimMmeber = new DefaultMetricDimMmeber();
										metricDimMmeber.setName(member_cache.getName());
										metricDimMmeber.setNumber(member_cache.getNumber());
										
										colPartition.getMetricDimMmebers().add(metricDimMmeber);
									}else {
										IRowColDimensionEntry colDimensionEntry = new DefaultRowColDimensionEntry();

										IDimension dimension = new DefaultDimension();
										dimension.setNumber(dimension_cache.getNumber());
										dimension.setName(dimension_cache.getName());

										colDimensionEntry.setDimension(dimension);

										IDimensionMember dimensionMember = new DefaultDimMember();
										dimensionMember.setName(member_cache.getName());
										dimensionMember.setNumber(member_cache.getNumber());

										colDimensionEntry.setMembers(Lists.newArrayList(dimensionMember));
										colPartition.addOneRowColDimensionEntry(colDimensionEntry);
									}
								}
							}
						}
					}
					// A partition with no non-metric entry is skipped even if it holds metric
					// members; for example, a column whose only column dimension is Metric is
					// dropped.
					if(colPartition.getRowColDimensionEntries() == null || colPartition.getRowColDimensionEntries().isEmpty()){
						continue;
					}
					colPartitions.add(colPartition);
				}
			}
		}
		
		
		if (colPartitions.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("所选列无有效数据，请重新选择。", "FixDrillThroughHelper_2", "epm-eb-formplugin", new Object[0]));
		}
		
		dynamic_templateModel.getPartitionSetting().getColPartition().addAll(colPartitions);
	}

	/**
	 * Takes the row dimension members of the first selected cell, scanning left to right, that has
	 * any. It writes them with put, overwriting earlier defaults such as viewpoint ones, and
	 * throws when no cell has one.
	 */
	private void getDefaultRowDimMembers(Set<String> rowdimnumbers) {
		boolean find = false;
		for (int col = spreadSelector.getStartCol(); col <= spreadSelector.getEndCol(); col++) {
			int row = spreadSelector.getStartRow();
			AreaInfo areaInfo = this.spreadManager.getAreaInfoByRowCol(row, col);
			if (areaInfo != null && row >= areaInfo.getRow_start() && areaInfo.getRelativerow() >= 0) {
				Map<String, CellDimMember> dimMemberMap = areaInfo.getMultiAreaManager()
						.getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
	
				if (dimMemberMap != null) {
					for (Entry<String, CellDimMember> entry : dimMemberMap.entrySet()) {
						if (rowdimnumbers.contains(entry.getKey())) {
							this.defaultMember.put(entry.getKey(), entry.getValue().getDimMemberNumber());
							find = true;
						}
					}
					// Stops at the first cell that contributed, so one row's members are used.
					if (find)
						break;
				}
			}
		}
		if (!find)
			throw new KDBizException(ResManager.loadKDString("所选行无有效的数据，请选择有效数值的行。", "FixDrillThroughHelper_5", "epm-eb-formplugin", new Object[0]));	
	}

	/**
	 * Copies each source page entry with its members and their scopes, taking the dimension name
	 * from the model cache rather than from the source entry.
	 */
	private void initPageDimension(ITemplateModel dynamic_templateModel) {
		for (IPageDimensionEntry pageDimEntry : this.templateModel.getPagemembentry()) {

			IPageDimensionEntry pageDim = new DefaultPageDimensionEntry();

			DefaultDimension dimension = new DefaultDimension();

			dimension.setNumber(pageDimEntry.getDimension().getNumber());
			dimension.setName(this.getModelCacheHelper().getDimension(pageDimEntry.getDimension().getNumber()).getName());

			pageDim.setDimension(dimension);

			for (IDimensionMember member : pageDimEntry.getMembers()) {
				IDimensionMember dimmember = new DefaultDimMember();

				dimmember.setName(member.getName());
				dimmember.setNumber(member.getNumber());
				dimmember.setScope(member.getScope());

				pageDim.addOneMember(dimmember);
			}

			dynamic_templateModel.addPagemembentry(pageDim);
			
			if(dimension.getNumber().equals(SysDimensionEnum.Entity.getNumber())) {
				this.isEntityInPage = true;
			}
		}
	}

	/**
	 * Copies each viewpoint dimension with its single member. Non-hidden ones also record that
	 * member as the dimension's default.
	 */
	private void initViewDimension(ITemplateModel dynamic_templateModel) {
		for (IViewPointDimensionEntry viewDimEntry : this.templateModel.getViewpointmembentry()) {

			IViewPointDimensionEntry viewpoint = new DefaultViewPointDimensionEntry();

			DefaultDimension dimension = new DefaultDimension();
			dimension.setNumber(viewDimEntry.getDimension().getNumber());
			dimension.setName(viewDimEntry.getDimension().getName());

			viewpoint.setDimension(dimension);

			IDimensionMember dimmember = new DefaultDimMember();
			dimmember.setName(viewDimEntry.getMember().getName());
			dimmember.setNumber(viewDimEntry.getMember().getNumber());
			dimmember.setScope(viewDimEntry.getMember().getScope());

			viewpoint.setMember(dimmember);
			
			if(hidedims.contains(viewDimEntry.getDimension().getNumber())) {
				dynamic_templateModel.addHidedimentry(viewpoint);
			}else {
				dynamic_templateModel.addViewpointmembentry(viewpoint);

				this.defaultMember.put(dimension.getNumber(), dimmember.getNumber());				
			}
		}
	}

	private void initBgTemplate(ITemplateModel dynamic_templateModel) {
		// Passes the source template's base info and metric cell style to the new model.
		dynamic_templateModel.setTemplateBaseInfo(templateModel.getTemplateBaseInfo());
		dynamic_templateModel.setMetricCellStyleInfo(this.templateModel.getMetricCellStyleInfo());

	}

	/**
	 * Returns the field itself, so later calls that add defaults are seen through the returned
	 * map.
	 */
	public Map<String, String> getDefaultMember() {
		return defaultMember;
	}

	public boolean isEntityInPage() {
		return isEntityInPage;
	}

	/**
	 * The cache is fetched once for the source template's model id and reused by every later
	 * lookup.
	 */
	public IModelCacheHelper getModelCacheHelper() {
		if(modelCacheHelper == null) {
			modelCacheHelper = ModelCacheContext.getOrCreate(this.templateModel.getModelId());	
		}			
		
		return modelCacheHelper;
	}
	
}
