package kd.epm.eb.formplugin.versionconstrast;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.constant.VersionConstrastConstants;
import kd.epm.eb.common.enums.DataUnitEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.versionconstrast.VersionConstrastCheckDto;
import kd.epm.eb.common.versionconstrast.VersionConstrastData;
import kd.epm.eb.common.versionconstrast.VersionConstrastNode;
import kd.epm.eb.common.versionconstrast.VersionConstrastParam;
import kd.epm.eb.common.versionconstrast.VersionConstrastSimpleData;
import kd.epm.eb.formplugin.control.bgavailablebalance.obj.FlexPanelBuilder;

public class VersionConstrastHelper implements VersionConstrastConstants{
	private static final Log log = LogFactory.getLog(VersionConstrastHelper.class);


	/**
	 * Orders leaves row-first (rowSeq, then colSeq) or column-first (colSeq, then rowSeq). Null
	 * nodes and null sequence numbers sort before the others.
	 */
	static class NodeSort implements Comparator<VersionConstrastNode>{
		private boolean isRow = true;

		public NodeSort(boolean isRow) {
			this.isRow = isRow;
		}
		@Override
		public int compare(VersionConstrastNode node1, VersionConstrastNode node2) {
			if(node1 == null) return -1;
			if(node2 == null) return 1;
			int r;
			if(isRow){
				r = compare(node1.getRowSeq(), node2.getRowSeq());
				if(r == 0){
					return compare(node1.getColSeq(), node2.getColSeq());
				}
				return r;
			}else{
				r = compare(node1.getColSeq(), node2.getColSeq());
				if(r == 0){
					return compare(node1.getRowSeq(), node2.getRowSeq());
				}
				return r;
			}
		}
		private int compare(Integer s1,Integer s2) {
			if(s1 == null) return -1;
			if(s2 == null) return 1;
			return s1.compareTo(s2);
		}

	}

	public String formatValue(VersionConstrastSimpleData d, String v, boolean isRate) {
		if(StringUtils.isEmpty(v)){
			return v;
		}
		if(MetricUtils.isNumeric(d.getMetricDataType().getIndex())){
			try{
				// A rate metric is always formatted as a rate, whatever the caller passed.
				if(MetricDataTypeEnum.RATE.getIndex().equals(d.getMetricDataType().getIndex())){
					isRate = true;
				}
                BigDecimal value = this.getNumberValue(d, v, isRate);
				DecimalFormat df =new DecimalFormat(getNumberFormat(d, isRate));
				// HALF_UP replaces DecimalFormat's default HALF_EVEN, so 0.125 at two decimals
				// shows 0.13 rather than 0.12.
				df.setRoundingMode(RoundingMode.HALF_UP);
				v = df.format(value);
			}catch(ParseException e){
				log.error(e);
			}
		}else if (MetricDataTypeEnum.isDate(d.getMetricDataType().getIndex())) {
			// Date metrics hold epoch milliseconds as text.
			Date value = this.getDateValue(v);
			return getDateFormat().format(value);
		}
		return v;
	}

	public Date getDateValue(String v) {
		if(StringUtils.isEmpty(v)){
			return null;
		}
		return new Date(Convert.toLong(v));
	}
	public BigDecimal getNumberValue(VersionConstrastSimpleData d, String v,
			boolean isRate) throws ParseException {
		if(StringUtils.isEmpty(v)){
			return null;
		}
		if(MetricDataTypeEnum.RATE.getIndex().equals(d.getMetricDataType().getIndex())){
			isRate = true;
		}
		BigDecimal value = Convert.toBigDecimal(getFormat().parse(v));
		if(!isRate){
			// Non-rate values are divided by the display unit. DECIMAL128 keeps divisions like 1/3
			// from throwing on a non-terminating result. For example, with a unit value of 1000,
			// 1500 becomes 1.5.
			value = value.divide(new BigDecimal(d.getUnit().getValue()), MathContext.DECIMAL128);
		}
		return value;
	}
	public String getNumberFormat(VersionConstrastSimpleData d, boolean isRate) {
		int precision =d.getPrecision();
		// Rates are always shown with two decimals, whatever the metric's own precision.
		if (isRate)
			precision = 2;
		if(MetricDataTypeEnum.RATE.getIndex().equals(d.getMetricDataType().getIndex())){
			isRate = true;
		}
		// The "%" suffix makes DecimalFormat multiply by 100, so a rate of 0.1234 with two
		// decimals shows as 12.34%.
		if(isRate){
			return MetricUtils.decimal2FormatStr(precision)+"%";
		}else{
			return MetricUtils.decimal2FormatStr(d.getPrecision());
		}
	}

	/**
	 * 展示当前页data
	 * @param versionConstrastPlugin
	 * @param dataModel
	 * @param versionconstrastobj
	 * @param dto
	 * @param cacheHelper
	 * @param param
	 * @return
	 */
	protected List<VersionConstrastData> queryCurrPageDatas(VersionConstrastPlugin versionConstrastPlugin,IDataModel dataModel,VersionConstrastPojo versionconstrastobj,VersionConstrastCheckDto dto, IModelCacheHelper cacheHelper, VersionConstrastParam param) {
		int onePageSize = getOnePageSize(versionConstrastPlugin, dataModel);
		int page = getCurPageInfo(versionConstrastPlugin, dataModel);
		return queryVersionConstrastDatas(versionConstrastPlugin, dto, cacheHelper, param, onePageSize, page, true, new VersionConstrastData());
	}

	public <T extends VersionConstrastSimpleData> List<T> queryVersionConstrastDatas(
			VersionConstrastPlugin versionConstrastPlugin,VersionConstrastCheckDto dto, IModelCacheHelper cacheHelper, VersionConstrastParam param,
			int onePageSize, int page, boolean isUseSelected,T newObj) {
		// Very large page sizes start with a capacity of 16 rather than allocating the full page
		// size up front.
		List<T> datas = new ArrayList<>(onePageSize>10000?16:onePageSize);

		List<VersionConstrastNode> leafNodes  = new ArrayList<>(onePageSize>10000?16:onePageSize);
		// When nodes are selected, that list itself is used, so the sort below reorders the dto's
		// selected nodes in place.
		if(isUseSelected && dto.getSelectedNodes()!= null && !dto.getSelectedNodes().isEmpty()){
			leafNodes  = dto.getSelectedNodes();
		}else{
			dto.getRoot().getLeafNodes(leafNodes);
		}
		leafNodes.sort(new NodeSort(isRowSort(versionConstrastPlugin)));

		// Only nodes without cached data are queried. The same objects already sit in datas, so
		// filling them from the query updates the page entries in place.
		Map<Long, T> queryDatas = new LinkedHashMap<>(16);

		// Pages are 1-based, so the scan starts at onePageSize*(page-1). For example, page 3 with
		// 20 rows per page starts at index 40. Nodes without an id add nothing, so the loop reads
		// on until the page is full or the leaves run out.
		for (int index = onePageSize * (page - 1); index < leafNodes.size(); index++) {
			VersionConstrastNode node = leafNodes.get(index);
			if(IDUtils.isNotNull(node.getId())){
				if(node.getData()!= null){
					datas.add(node.getData());
				}else{
					T data = (T) newObj.newInstance();
					data.setId(node.getId());
					queryDatas.put(data.getId(), data);
					datas.add(data);
				}
			}
			// Stop once the page holds onePageSize entries.
			if(datas.size()>=onePageSize){
				break;
			}
		}

		if(!queryDatas.isEmpty()){
			DataUnitEnum unitEnum = getUnit(param);
			Map<String, kd.epm.eb.common.ebcommon.common.Pair<Boolean, BigDecimal>> styleMap = buildStyleMap(param);
			Map<String, Integer> decimalnums = new HashMap<>(10);
			Map<String, String> metricDataTypes = new HashMap<>(10);
			this.queryDecimalnums(cacheHelper, metricDataTypes, decimalnums);
			QFilter filter = new QFilter("id", "in", queryDatas.keySet());
			DynamicObjectCollection col = QueryServiceHelper.query("bgm_versioncontrastreport", VersionConstrastData.queryFields,
					filter.toArray());
			for(DynamicObject obj: col){
				T data = queryDatas.get(obj.getLong("id"));
				// A queried row whose id was not requested is logged and skipped.
				if(data == null){
					log.info("queryCurrPageDatas-data-is-null:"+obj.getLong("id"));
					continue;
				}
				this.buildVersionConstrastData(cacheHelper, unitEnum, styleMap, decimalnums, metricDataTypes, obj, data);
			}
		}

		// The float row is appended only on the last page, and only when paging is not driven by
		// the selected nodes.
		if(dto.getFloatRow()!= null && getPageCount(versionConstrastPlugin)<=page &&
				(dto.getSelectedNodes() == null || dto.getSelectedNodes().isEmpty())){// 如果是通过选择的维度数量计算分页的，如果在选择维度时候选,不添加合计行
			datas.add(dto.getFloatRow());
		}
		return datas;
	}

	/**
	 * 从查询结果构建data
	 * @param cacheHelper
	 * @param unitEnum
	 * @param styleMap
	 * @param decimalnums
	 * @param metricDataTypes
	 * @param obj
	 * @param data
	 */
	public void buildVersionConstrastData(IModelCacheHelper cacheHelper, DataUnitEnum unitEnum,
			Map<String, kd.epm.eb.common.ebcommon.common.Pair<Boolean, BigDecimal>> styleMap, Map<String, Integer> decimalnums,
			Map<String, String> metricDataTypes, DynamicObject obj, VersionConstrastSimpleData data) {
		// Build must run first so the metric id is set before the data type lookup, and the data
		// type must be set before the unit and precision.
		data.build(obj);
		String metricNumber = this.setMetricDataType(cacheHelper, metricDataTypes, data);
		this.setUnitPrecision(decimalnums, unitEnum, styleMap, metricNumber, data);
	}

	/**
	 * @param cacheHelper
	 * @param metricDataTypes
	 * @param data
	 * @return String 指标编码
	 */
	public String setMetricDataType(IModelCacheHelper cacheHelper, Map<String, String> metricDataTypes,
			VersionConstrastSimpleData data) {
		String metricNumber = cacheHelper.getDimension(SysDimensionEnum.Metric.getNumber()).getMember(Long.valueOf(0), data.getMetricId()).getNumber();
		// The data type comes from the map filled by queryDecimalnums, keyed by metric number.
		data.setMetricDataType(MetricDataTypeEnum.getByIndex(metricDataTypes.get(metricNumber)));
		return metricNumber;
	}

	/**
	 * Without a plugin or a cached value, sorting defaults to row order. The choice is kept per
	 * view in the page cache.
	 */
	public boolean isRowSort(VersionConstrastPlugin plugin) {
		if(plugin == null){
			return true;
		}
		String sorttype =  plugin.getPageCache().get(getCacheKey(plugin.getView(),"versionconstrastsorttype"));
		return Convert.toBool(sorttype, true);
	}

	public void setRowSort(VersionConstrastPlugin plugin, boolean isRowSort) {
		plugin.getPageCache().put(getCacheKey(plugin.getView(),"versionconstrastsorttype"),String.valueOf(isRowSort));
	}

	/**
	 * 绘制标题
	 * @param versionConstrastPlugin
	 * @param showColumns
	 * @param colWidths
	 * @param cacheHelper
	 * @param versionconstrastobj
	 * @return
	 */
	protected ControlAp<?> drawTitle(VersionConstrastPlugin versionConstrastPlugin,
			List<String> showColumns, Map<String, Integer> colWidths,IModelCacheHelper cacheHelper, VersionConstrastPojo versionconstrastobj) {
		FlexPanelBuilder headAp = FlexPanelBuilder.build("flex-start", false, "100%", "108.0px")
				.addBorder("1px solid #D9D9D9",null,"1px solid #D9D9D9","1px solid #D9D9D9").setBackColor("#F2F2F2").setKey("maintitle").setOverflow("hidden").addPadding("0px","0px","0px","0px").setGrow(0).setShrink(0);
		//成员列标题
		addMemberTitle(versionConstrastPlugin, headAp, colWidths);
		//值列标题
		FlexPanelBuilder allValuePanel = drawAllValuePanel(showColumns, colWidths,3);
		// With only one shown column, the value area holds just the settings panel at its fixed
		// width.
		if(showColumns.size()==1){
			allValuePanel.setWidth(getOneWidth("set") +"px");
			addSet(versionConstrastPlugin, allValuePanel, 3);
		}else {
			addValueTitle(versionConstrastPlugin, showColumns, allValuePanel,
					"curvalue", cacheHelper, versionconstrastobj, colWidths);
			addValueTitle(versionConstrastPlugin, showColumns, allValuePanel,
					"targetvalue", cacheHelper, versionconstrastobj, colWidths);
			addDiffTitle(versionConstrastPlugin, showColumns, allValuePanel, "diffvalue", colWidths);
			addDiffTitle(versionConstrastPlugin, showColumns, allValuePanel, "diffrate", colWidths);
		}
		headAp.addItems(allValuePanel.get());
		return headAp.get();
	}

	/**
	 * 表头单元格共用的构建器（字号13）
	 */
	private FlexPanelBuilder builder = null;
	/**
	 * Created once per helper instance and reused for every header cell that needs font size 13.
	 */
	private FlexPanelBuilder getBuilder(){
		if(builder == null){
			builder = FlexPanelBuilder.build().setFontSize(13);
		}
		return builder;
	}


	private void addMemberTitle(VersionConstrastPlugin versionConstrastPlugin, FlexPanelBuilder headAp,
			Map<String, Integer> colWidths) {
		String colKey= "member";
		FlexPanelBuilder memberPanel = FlexPanelBuilder.build("flex-start", true, getWidth(colWidths, colKey)+"px", "100%")
				.addBorder(null,"1px solid #D9D9D9",null,null)
				.addPadding(null,"12px",null,"12px").setJustifyContent("flex-start")
				.setOverflow("hidden");

		String title= isRowSort(versionConstrastPlugin) ?
				ResManager.loadKDString("按行排序","VersionConstrastPlugin_3", "epm-eb-formplugin",new Object[0])
				:ResManager.loadKDString("按列排序","VersionConstrastPlugin_4", "epm-eb-formplugin",new Object[0]);

		FlexPanelAp titleFlex = getBuilder()
				.addCell(title, "60px", "100%")
				.setJustifyContent("flex-start")
				.get();
		memberPanel.addItems(titleFlex);

		// The sort and filter icons appear only on screen, never in an export.
		if(!VersionConstrastExportHelper.isExport(versionConstrastPlugin.getView()) ){
			FlexPanelAp sortFlex = FlexPanelBuilder.build().setFontSize(14)
					.addVector("btn_sorttype","kdfont kdfont-zongxiangxianshi","16px","16px",null
							,"eyJ0eXBlIjowLCJjb250ZW50IjoiJCB7XG7CoMKgdHJhbnNmb3JtOiByb3RhdGUoMTgwZGVnKTtcbsKgfVxuIn0=",null,null,true)
					.setOverflow("hidden").setGrow(0).setShrink(0).get();
			memberPanel.addItems(sortFlex);

			String forceColor = null;
			// The filter icon is highlighted while a selection is active.
			if(isVersionConstrastSelected(versionConstrastPlugin)){
				forceColor = "#276FF5";
			}
			FlexPanelAp filterFlex = FlexPanelBuilder.build().setFontSize(14)
					.addVector("btn_filter","kdfont kdfont-guolv_mian","16px","16px",forceColor,null,null,null,true)
					.addPadding("5px",null,null,null)
					.setOverflow("hidden").setGrow(0).setShrink(0).get();
			memberPanel.addItems(filterFlex);
		}
		headAp.addItems(memberPanel.get());
	}

	private List<String> getValueColKeys(List<String> showColumns,
			String colKey) {
		List<String> colKeys = new ArrayList<>();
		if("curvalue".equals(colKey)){
			colKeys.add("curvalue");colKeys.add("curnote");
		}else{
			colKeys.add("targetvalue");colKeys.add("targetnote");
		}
		// Keeps only the shown columns. The value-then-note order is preserved.
		colKeys.retainAll(showColumns);//保留交集
		return colKeys;
	}

	private void addValueTitle(VersionConstrastPlugin versionConstrastPlugin,
			List<String> showColumns, FlexPanelBuilder headAp, String colKey,IModelCacheHelper cacheHelper, VersionConstrastPojo versionconstrastobj,
			Map<String, Integer> colWidths) {
		List<String> colKeys = getValueColKeys(showColumns, colKey);//保留交集
		if(colKeys.isEmpty()){
			return;
		}
		int width = getWidth(colWidths, colKey);
		// The last shown group also hosts the settings panel, so its text area gives up that
		// width.
		boolean isLast = isLastColumn(showColumns, colKeys);

		FlexPanelBuilder titilPanel = FlexPanelBuilder.build("flex-start", false, width + "px", "108.0px")
				.addBorder(null,"1px solid #D9D9D9",null,null)
				.setJustifyContent("flex-start")
				.setOverflow("hidden").setDirection("column").setAlignItems("stretch");

		FlexPanelBuilder groupPanel = FlexPanelBuilder.build("flex-start", false, "100%", "72.0px")
		.setJustifyContent("flex-start")
		.setOverflow("hidden").setDirection("row").setAlignItems("stretch");


			int groupwidth = width;
			if (isLast) {
				groupwidth -= getOneWidth("set");
			}
			// The width is given as a truncated integer percentage. For example, width 300 with a
			// settings width of 40 gives 260*100/300 = 86%.
			FlexPanelBuilder groupPanel1 = FlexPanelBuilder.build("flex-start", false, groupwidth*100/width + "%", "100%")
					.setDirection("column").setAlignItems("stretch").setJustifyContent("flex-start")
					.setOverflow("auto");
			
			

			if("curvalue".equals(colKey)){
				FlexPanelAp versionFlex = getBuilder()
						.addCell(versionconstrastobj.getCurVersion().getName(), "100%", "36.0px")
						.setJustifyContent("flex-start")
						.addBorder(null,null,"1px solid #D9D9D9",null)
						.addPadding(null,null,null,"12px")
						.get();
				groupPanel1.addItems(versionFlex);

				FlexPanelAp datatypeFlex = getBuilder()
						.addCell(versionconstrastobj.getCurDataType().getName(), "100%", "36.0px")
						.setJustifyContent("flex-start")
						.addBorder(null,null,"1px solid #D9D9D9",null)
						.addPadding(null,null,null,"12px")
						.get();
				groupPanel1.addItems(datatypeFlex);
			} else {
				// Export writes the target version and data type as plain text. On screen they are
				// combo boxes so the target can be changed.
				if (VersionConstrastExportHelper.isExport(versionConstrastPlugin.getView())) {
					FlexPanelAp versionFlex = getBuilder()
							.addCell(versionconstrastobj.getTargetVersion().getName(), "100%", "36.0px")
							.setJustifyContent("flex-start")
							.addBorder(null, null, "1px solid #D9D9D9", null)
							.addPadding(null, null, null, "12px")
							.get();
					groupPanel1.addItems(versionFlex);

					FlexPanelAp datatypeFlex = getBuilder()
							.addCell(versionconstrastobj.getTargetDataType().getName(), "100%", "36.0px")
							.setJustifyContent("flex-start")
							.addBorder(null, null, "1px solid #D9D9D9", null)
							.addPadding(null, null, null, "12px")
							.get();
					groupPanel1.addItems(datatypeFlex);
				} else {
					FlexPanelAp versionFlex = getBuilder()
							.addCombox("targetversionlist", "","targetversionlist", "100%", "36.0px", false,
									"#F2F2F2", getComboItems(cacheHelper, SysDimensionEnum.Version.getNumber()),
									versionconstrastobj.getTargetVersion().getNumber())
							.setJustifyContent("flex-start")
							.addBorder(null, null, "1px solid #D9D9D9", null)
							.addPadding("25px", "12px", "-1px", "12px").setOverflow("hidden")
							.get();
					groupPanel1.addItems(versionFlex);

					FlexPanelAp datatypeFlex = getBuilder()
							.addCombox("targetversionlist", "","targetdatatypelist", "100%", "36.0px", false,
									"#F2F2F2", getComboItems(cacheHelper, SysDimensionEnum.DataType.getNumber()),
									versionconstrastobj.getTargetDataType().getNumber())
							.setJustifyContent("flex-start")
							.addBorder(null, null, "1px solid #D9D9D9", null)
							.addPadding("25px", "12px", "-1px", "12px").setOverflow("hidden")
							.get();
					groupPanel1.addItems(datatypeFlex);

				}
			}

			groupPanel.addItems(groupPanel1.get());
			if(isLast){
				addSet(versionConstrastPlugin, groupPanel, 2);
			}


			//值+批注
			FlexPanelBuilder valuePanel = FlexPanelBuilder.build("flex-start", false, "100%", "36.0px")
					.setJustifyContent("flex-start").setOverflow("hidden")
					.setDirection("row");


			if (colKeys.contains("curvalue") || colKeys.contains("targetvalue")) {
				FlexPanelBuilder valueFlex = getBuilder()
						.addCell(ResManager.loadKDString("值","VersionConstrastPlugin_5", "epm-eb-formplugin",new Object[0]), "50%", "36.0px")
						.setJustifyContent("flex-start")
						.addPadding(null,null,null,"12px")
						;
				// The divider between value and note is drawn only when both columns are shown.
				if(colKeys.size() > 1){
					valueFlex.addBorder(null,"1px solid #D9D9D9",null,null) ;
				}
				valuePanel.addItems(valueFlex.get());
			}

			if (colKeys.contains("curnote") || colKeys.contains("targetnote")) {
				FlexPanelBuilder valueFlex = getBuilder()
						.addCell(ResManager.loadKDString("批注","VersionConstrastPlugin_6", "epm-eb-formplugin",new Object[0]), "50%", "36.0px")
						.setJustifyContent("flex-start")
						.addPadding(null,null,null,"12px")
						;
				valuePanel.addItems(valueFlex.get());
			}

			titilPanel.addItems(groupPanel.get());
			titilPanel.addItems(valuePanel.get());

		headAp.addItems(titilPanel.get());
	}
}
