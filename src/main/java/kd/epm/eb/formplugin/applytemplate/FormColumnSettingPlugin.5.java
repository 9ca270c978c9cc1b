package kd.epm.eb.formplugin.applytemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.DimFlexInfo;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.FixedValueColumn;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.ebcommon.common.enums.MetricDatatypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

/**
 * Form plugin that edits one template column. Each set* method copies a column into form fields,
 * and each get* method builds the column back from them.
 */
public class FormColumnSettingPlugin extends AbstractFormPlugin implements TreeNodeClickListener, ClickListener, BeforeF7SelectListener {

	/**
	 * Written into "columncategory" whenever a column is shown on the form, so an unset category
	 * shows as an empty string.
	 */
	private String columnCategory = "";

	//上一张窗口传过来的排除维度数据
	private List<TempDimConfig> parentCacheDataToDissList;

	/**
	 * Zero stands for "no parent business dataset".
	 */
	private long fromParentBussinessId = 0L;

	private void setFixedValueColumn(FixedValueColumn column) {
		getModel().setValue("key", column.getKey());
		getModel().setValue("sort", column.getSort());
		getModel().setValue("type", column.getType().getValue());
		getModel().setValue("title", column.getTitle());
		getModel().setValue("columncategory", this.columnCategory);

		getModel().setValue("ismustinput", column.getIsmustinput());
		getModel().setValue("ispullfrommodel", column.getIspullfrommodel());
		// 控制是否显示双层标题名称
		getModel().setValue("isdoubletitle", column.isIsdoubletitle()); // 默认不显示
		getModel().setValue("grouptitle", column.getGrouptitle()); // 双层标题名称

		getModel().setValue("valuefield", column.getValueFields());

	}

	private void setDimensionColumn(DimensionColumn model) {
		getModel().setValue("key", model.getKey());
		getModel().setValue("sort", model.getSort());
		getModel().setValue("type", model.getType().getValue());
		getModel().setValue("title", model.getTitle());
		getModel().setValue("columncategory", this.columnCategory);

		getModel().setValue("ismustinput", model.getIsmustinput());
		getModel().setValue("ispullfrommodel", model.getIspullfrommodel());
		// 控制是否显示双层标题名称
		getModel().setValue("isdoubletitle", model.isIsdoubletitle()); // 默认不显示
		getModel().setValue("grouptitle", model.getGrouptitle()); // 双层标题名称

		getModel().setValue("displayoption", model.getShowOptionEnum().getValue());
		getModel().setValue("bussinessmodelid", model.getBussinessModelId());
		getModel().setValue("dimensionid", model.getDimensionId());

		// A fresh StringBuilder is passed for each column.
		setDimensionMemberRange(model.getDimensionMemberRanges(), new StringBuilder());
	}

	private DimensionColumn getDimensionColumn() {
		DimensionColumn column = getColumn(DimensionColumn.class);

		String key = (String) getView().getFormShowParameter().getCustomParam("columnkey");

		// A non-positive sort is reset to 0 here, whereas the measure and relation columns take
		// the next free sort instead.
		if (column.getSort() <= 0) {
			column.setSort(0);
		}

		// The old column is removed only when a columnkey was passed and it differs from the built
		// column's key. A null columnkey removes nothing.
		if (key != null && !key.equals(column.getKey())) {
			deleteColumn((String) getModelValue("key"));
		}

		column.setTitle((String) getModelValue("title"));
		column.setCategory((String) getModelValue("columncategory"));

		column.setIsmustinput((Boolean) getModelValue("ismustinput"));
		column.setIspullfrommodel((Boolean) getModelValue("ispullfrommodel"));

		column.setShowOptionEnum(getShowOptionEnumByValue((String) getModelValue("displayoption")));

		// 控制是否显示双层标题名称
		column.setIsdoubletitle((Boolean) getModelValue("isdoubletitle")); // 默认不显示
		column.setGrouptitle((String) getModelValue("grouptitle")); // 双层标题名称

		column.setBussinessModelId(getDynamicModelValue("bussinessmodelid"));
		column.setDimensionId(getDynamicModelValue("dimensionid"));

		// Member model and dimension number are copied only when a dimension is selected.
		// Otherwise they keep the column's earlier values.
		DynamicObject model = (DynamicObject) getModel().getValue("dimensionid");
		if (model != null) {
			column.setBaseEntityId(model.getString("membermodel"));//业务数据列表模型字段
			column.setDimNumber(model.getString("number"));
		}

		column.setDimensionMemberRanges(getDimensionMemberRange());

		return column;
	}

	private void setRelationDimensionColumn(RelationDimensionColumn model) {
		getModel().setValue("key", model.getKey());
		getModel().setValue("sort", model.getSort());
		getModel().setValue("type", model.getType().getValue());
		getModel().setValue("title", model.getTitle());
		getModel().setValue("columncategory", this.columnCategory);

		getModel().setValue("ismustinput", model.getIsmustinput());
		getModel().setValue("ispullfrommodel", model.getIspullfrommodel());
		// 控制是否显示双层标题名称
		getModel().setValue("isdoubletitle", model.isIsdoubletitle()); // 默认不显示
		getModel().setValue("grouptitle", model.getGrouptitle()); // 双层标题名称

		getModel().setValue("displayoption", model.getShowOptionEnum().getValue());
		getModel().setValue("bussinessmodelid", model.getBussinessModelId());
		getModel().setValue("dimensionid", model.getDimensionId());

		getModel().setValue("relationbussinessmodelid", model.getRelationBussinessModelId());
		getModel().setValue("relationdimensionid", model.getRelationDimensionId());
		getModel().setValue("dimensionrelationidtype", model.getDimensionrelationidtype());
		getModel().setValue("dimensionrelationid", model.getDimensionBussSchemeId());

		setDimensionMemberRange(model.getDimensionMemberRanges(), new StringBuilder());
	}

	private RelationDimensionColumn getRelationDimensionColumn() {
		RelationDimensionColumn column = getColumn(RelationDimensionColumn.class);

		// The Integer cast throws NullPointerException if sort is empty. A sort of 0 is replaced
		// by the next free sort, and it is applied only when the column has no positive sort yet.
		int sort = (Integer) getModel().getValue("sort");
		if (sort == 0) {
			sort = getNextSort();
		}

		if (column.getSort() <= 0) {
			column.setSort(sort);
		}

		this.deleteColumn((String) getModelValue("key"));

		column.setTitle((String) getModelValue("title"));
		column.setCategory((String) getModelValue("columncategory"));

		column.setIsmustinput((Boolean) getModelValue("ismustinput"));
		column.setIspullfrommodel((Boolean) getModelValue("ispullfrommodel"));

		column.setShowOptionEnum(getShowOptionEnumByValue((String) getModelValue("displayoption")));

		// 控制是否显示双层标题名称
		column.setIsdoubletitle((Boolean) getModelValue("isdoubletitle")); // 默认不显示
		column.setGrouptitle((String) getModelValue("grouptitle")); // 双层标题名称

		column.setBussinessModelId(getDynamicModelValue("bussinessmodelid"));
		column.setDimensionId(getDynamicModelValue("dimensionid"));

		column.setDimensionMemberRanges(getDimensionMemberRange());
		column.setRelationBussinessModelId(getDynamicModelValue("relationbussinessmodelid"));
		column.setRelationDimensionId(getDynamicModelValue("relationdimensionid"));

		column.setDimensionrelationidtype((String) getModelValue("dimensionrelationidtype"));
		column.setDimensionBussSchemeId(getDynamicModelValue("dimensionrelationid"));

		DynamicObject model = (DynamicObject) getModel().getValue("dimensionid");
		if (model != null) {
			column.setBaseEntityId(model.getString("membermodel"));//业务数据列表模型字段
		}

		return column;
	}

	private void setMeasureColumn(MeasureColumn model) {
		getModel().setValue("key", model.getKey());
		getModel().setValue("sort", model.getSort());
		getModel().setValue("type", model.getType().getValue());
		getModel().setValue("title", model.getTitle());
		getModel().setValue("columncategory", this.columnCategory);

		getModel().setValue("ismustinput", model.getIsmustinput());
		getModel().setValue("ispullfrommodel", model.getIspullfrommodel());
		getModel().setValue("isdoubletitle", model.isIsdoubletitle()); // 默认不显示
		getModel().setValue("grouptitle", model.getGrouptitle()); // 双层标题名称
		// 不显示无权限
		getModel().setValue("beforesubmitnolook", model.isBeforesubmitnolook()); // 是否无权限仍显示
		// 汇总
		getModel().setValue("issummary", model.isIssummary()); // 是否汇总
		// 引用的指标
		getModel().setValue("hcolumnkey", model.getHcolumnkey());

		setDataMapDiss(model.getDataMapDimensions());
	}

	/**
	 * Zero means no parent dataset was passed, and then null is returned without a query.
	 */
	private DynamicObject getBussinessModelById() {
		DynamicObject result = null;
		if (fromParentBussinessId != 0L) {
			result = BusinessDataServiceHelper.loadSingle(fromParentBussinessId, "eb_dataset");
		}

		return result;
	}

	/**
	 * 加载排除维度F7控件
	 */
	private void loadDataMapDissEntry() {
		boolean bizFormColumn = isBizFormColumn();
		if (bizFormColumn) {
			DimFlexInfo bizDimFlexInfo = getBizDimFlexInfo();
			if (bizDimFlexInfo != null) {
				Collection<TempDimConfig> colcfgs = bizDimFlexInfo.getColDimConfig().values();
				if (!colcfgs.isEmpty()) {
					List<String> dimensionIds = colcfgs.stream().map(s -> s.getDimensionId()).collect(Collectors.toList());
					if (!dimensionIds.isEmpty()) {
						getModel().deleteEntryData("entryentity");
						getModel().batchCreateNewEntryRow("entryentity", dimensionIds.size());
						int rowindex = 0;
						for (String id : dimensionIds) {
							getModel().setValue("e_dimensionid", Long.parseLong(id), rowindex);
							rowindex++;
						}
					}
				}
			}
		} else {
			DynamicObject fromParentBussinessModel = this.getBussinessModelById();
			if (fromParentBussinessModel != null) {
				List<Long> dimensionIds = this.getDimIds("panel4");
				if (!dimensionIds.isEmpty()) {
					getModel().deleteEntryData("entryentity");
					getModel().batchCreateNewEntryRow("entryentity", dimensionIds.size());

					int rowindex = 0;
					for (Long id : dimensionIds) {
						getModel().setValue("e_dimensionid", id, rowindex);
						rowindex++;
					}
				}
			}

		}
	}

	/**
	 * 针对指标维度设置F7的排除维度
	 */
	private List<Long> getDimIds(String panelType) {
		boolean bizFormColumn = isBizFormColumn();
		if (bizFormColumn) {
			DimFlexInfo bizDimFlexInfo = getBizDimFlexInfo();
			if (bizDimFlexInfo != null) {
				// "panel3" maps to row dimension config and "panel4" to column dimension config.
				// Any other panel, a missing flex info, or an empty config yields an empty list.
				if ("panel3".equals(panelType)) {
					Collection<TempDimConfig> values = bizDimFlexInfo.getRowDimConfig().values();
					if (!values.isEmpty()) {
						// Long.parseLong throws NumberFormatException for a non-numeric dimension
						// id.
						return values.stream().map(s -> Long.parseLong(s.getDimensionId())).collect(Collectors.toList());
					}
				} else if ("panel4".equals(panelType)) {
					Collection<TempDimConfig> values = bizDimFlexInfo.getColDimConfig().values();
					if (!values.isEmpty()) {
						return values.stream().map(s -> Long.parseLong(s.getDimensionId())).collect(Collectors.toList());
					}
				}
			}
			return new ArrayList<>(16);
		} else {
			// Outside the biz-form path, this list must have been set and every config must carry
			// a panel. Otherwise this throws NullPointerException. The ids are converted with
			// IDUtils.toLong, not parsed.
			return this.parentCacheDataToDissList.stream().filter(config ->
					config.getPanel().equals(panelType)
			).map(config ->
					IDUtils.toLong(config.getDimensionId())
			).collect(Collectors.toList());
		}
	}

	/**
	 * 针对指标维度设置F7的排除维度
	 */
	private List<String> getDimParam(String panelType, Function<TempDimConfig, String> dimConfigConsumer) {
		return this.parentCacheDataToDissList.stream().filter(config ->
				config.getPanel().equals(panelType)
		).map(dimConfigConsumer).collect(Collectors.toList());
	}

	/**
	 * 根据维度成员表格对象名称和数据id 得到维度成员名称
	 */
	private String getDissBaseInfoByEntyId(String number, Long pkid, boolean isVar) {
		// Variables are looked up in eb_periodvariable. A dimension number with no system enum
		// falls back to the Project member model. If no record matches, an empty string is
		// returned.
		String entityId = null;
		if (isVar) {
			entityId = "eb_periodvariable";
		} else {
			SysDimensionEnum sysDimensionEnum = SysDimensionEnum.getEnumByNumber(number);

			if (sysDimensionEnum == null) {
				sysDimensionEnum = SysDimensionEnum.Project;
			}

			entityId = sysDimensionEnum.getMemberTreemodel();
		}

		DynamicObject data = QueryServiceHelper.queryOne(entityId, "name", new QFilter[]{new QFilter("id", "=", pkid)});
		if (data != null) {
			return data.getString("name");
		} else {
			return "";
		}

	}

	private void setDataMapDiss(List<DataMapDimension> datas) {
		if (datas == null || datas.isEmpty()) {
			return;
		}
		// Column dimensions come first, then row dimensions when ispullfrommodel is set. Entry row
		// order follows this list, and a null ispullfrommodel counts as false.
		List<Long> toShowDimIds = this.getDimIds("panel4");
		if (Convert.toBool(this.getValue("ispullfrommodel", null), false)) {
			toShowDimIds.addAll(this.getDimIds("panel3"));
		}
		if (toShowDimIds.isEmpty()) {
			return;
		}
		// Dimension ids in the saved mappings must be unique, or toMap throws
		// IllegalStateException. Rows whose dimension has no saved mapping still get a row, with
		// the member left empty.
		Map<Long, DataMapDimension> datasMap = datas.stream().collect(
				Collectors.toMap(
						DataMapDimension::getDimensionId, // 维度ID作为键
						map2 -> map2 // 数据映射对象作为值
				)
		);
		// The entry is cleared before rows are created, so row indexes start at 0 and match the
		// position in toShowDimIds.
		getModel().deleteEntryData("entryentity");
		getModel().batchCreateNewEntryRow("entryentity", toShowDimIds.size());
		int rowindex = 0;
		for (Long dimId : toShowDimIds) {

			getModel().setValue("e_dimensionid", dimId, rowindex);

			DataMapDimension dynamicObject = datasMap.get(dimId);
			if (dynamicObject != null) {
				getModel().setValue("e_dimensionmemberid", dynamicObject.getDimensionRememberId(), rowindex);
				getModel().setValue("e_dimensionmembernum", dynamicObject.getMembNum(), rowindex);
				DynamicObject dimensionModel = (DynamicObject) getModel().getValue("e_dimensionid", rowindex);
				if (dimensionModel != null) {
					String textName = getDissBaseInfoByEntyId(dimensionModel.getString("number"), dynamicObject.getDimensionRememberId(), dynamicObject.isVar());
					getModel().setValue("e_dimensionmembertext", textName, rowindex);
				}
			}
			rowindex++;

		}
	}

	private List<DataMapDimension> getDataMapDiss() {
		List<DataMapDimension> datas = new ArrayList<>();

		DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");

		for (DynamicObject entry : entrys) {
			datas.add(change2DataDimMap(entry));
		}

		return datas;
	}

	private DataMapDimension change2DataDimMap(DynamicObject entryRow) {

		DataMapDimension dMapDimension = new DataMapDimension();

		String dimNum = entryRow.getString("e_dimensionid.number");
		long dimensionRememberId = entryRow.getLong("e_dimensionmemberid");
		String membNum = entryRow.getString("e_dimensionmembernum");

		dMapDimension.setDimensionId(entryRow.getLong("e_dimensionid.id"));
		dMapDimension.setDimNum(dimNum);
		// Member number, member id and the variable flag are set only when a member is chosen. An
		// empty member yields a mapping carrying only the dimension.
		if (IDUtils.isNotEmptyLong(dimensionRememberId)) {
			dMapDimension.setMembNum(membNum);
			dMapDimension.setDimensionRememberId(dimensionRememberId);
			dMapDimension.setVar(TemplateVarCommonUtil.checkIsVar(membNum, dimNum));
		}
		return dMapDimension;
	}

	/**
	 * Same rules as the MeasureColumn variant, applied to a DimensionDataColumn.
	 */
	private List<DataMapDimension> getDataMapDissNew(DimensionDataColumn column) {

		List<DataMapDimension> datas = new ArrayList<>();

		DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");

		for (DynamicObject entry : entrys) {

			Long e_dimensionmemberid = entry.getLong("e_dimensionmemberid");
			String memberModel = entry.getString("e_dimensionid.membermodel");
			// 获取指标所属类型
			if (!this.isEmpty(e_dimensionmemberid) && StringUtils.equals(memberModel, SysDimensionEnum.Metric.getMemberTreemodel())) {
				QFilter qFilter = new QFilter("id", "=", e_dimensionmemberid);
				// Only the data type, aggregation flag and enum entries are loaded, from the
				// cache.
				DynamicObject metricdata = BusinessDataServiceHelper.loadSingleFromCache(SysDimensionEnum.Metric.getMemberTreemodel(), "datatype,isagg,enumentryentity.enumnumber,enumentryentity.enumname", new QFilter[]{qFilter});
				if (metricdata != null) {
					String datatype = metricdata.getString("datatype");
					boolean isagg = metricdata.getBoolean("isagg");
					column.setIsaggregation(isagg);
					if (StringUtils.equals(datatype, MetricDatatypeEnum.TEXT.getIndex())) {
						column.setFieldtype(FieldTypeEnum.TextField);//文本框类型
					} else if (StringUtils.equals(datatype, MetricDatatypeEnum.DATA.getIndex())) {
						column.setFieldtype(FieldTypeEnum.Date);//日期
					} else if (StringUtils.equals(datatype, MetricDatatypeEnum.ENUM.getIndex())) {
						column.setFieldtype(FieldTypeEnum.EnumField);//枚举
						DynamicObjectCollection enumsDatas = metricdata.getDynamicObjectCollection("enumentryentity");
						// An enum metric with no enum entries keeps whatever enum data the column
						// already had.
						if (enumsDatas != null && !enumsDatas.isEmpty()) {
							List<ComboItem> comboItemList = new ArrayList<>();
							for (DynamicObject enumdata : enumsDatas) {
								String number = enumdata.getString("enumnumber");
								String name = enumdata.getString("enumname");
								comboItemList.add(new ComboItem(
										new LocaleString(name), number)
								);
							}
							column.setEnumdata(comboItemList);
						}
					} else {
						// Any data type other than text, date or enum becomes a number field.
						column.setFieldtype(FieldTypeEnum.NumberField);//默认为数字框
					}
				}
			}

			datas.add(change2DataDimMap(entry));
		}

		return datas;
	}

	/**
	 * Every entry row becomes a mapping. Only rows whose member belongs to the metric model also
	 * set the column's field type, aggregation flag and enum items. If several such rows exist,
	 * the last one wins.
	 */
	private List<DataMapDimension> getDataMapDiss(MeasureColumn column) {

		List<DataMapDimension> datas = new ArrayList<>();

		DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");

		for (DynamicObject entry : entrys) {

			Long e_dimensionmemberid = entry.getLong("e_dimensionmemberid");
			String memberModel = entry.getString("e_dimensionid.membermodel");
			// 获取指标所属类型
			if (!this.isEmpty(e_dimensionmemberid) && StringUtils.equals(memberModel, SysDimensionEnum.Metric.getMemberTreemodel())) {
				QFilter qFilter = new QFilter("id", "=", e_dimensionmemberid);
				DynamicObject metricdata = BusinessDataServiceHelper.loadSingleFromCache(SysDimensionEnum.Metric.getMemberTreemodel(), "datatype,isagg,enumentryentity.enumnumber,enumentryentity.enumname", new QFilter[]{qFilter});
				if (metricdata != null) {
					String datatype = metricdata.getString("datatype");
					boolean isagg = metricdata.getBoolean("isagg");
					column.setIsaggregation(isagg);
					if (StringUtils.equals(datatype, MetricDatatypeEnum.TEXT.getIndex())) {
						column.setFieldtype(FieldTypeEnum.TextField);//文本框类型
					} else if (StringUtils.equals(datatype, MetricDatatypeEnum.DATA.getIndex())) {
						column.setFieldtype(FieldTypeEnum.Date);//日期
					} else if (StringUtils.equals(datatype, MetricDatatypeEnum.ENUM.getIndex())) {
						column.setFieldtype(FieldTypeEnum.EnumField);//枚举
						DynamicObjectCollection enumsDatas = metricdata.getDynamicObjectCollection("enumentryentity");
						if (enumsDatas != null && !enumsDatas.isEmpty()) {
							List<ComboItem> comboItemList = new ArrayList<>();
							for (DynamicObject enumdata : enumsDatas) {
								String number = enumdata.getString("enumnumber");
								String name = enumdata.getString("enumname");
								comboItemList.add(new ComboItem(
										new LocaleString(name), number)
								);
							}
							column.setEnumdata(comboItemList);
						}
					} else {
						column.setFieldtype(FieldTypeEnum.NumberField);//默认为数字框
					}
				}
			}

			datas.add(change2DataDimMap(entry));
		}

		return datas;
	}

	private MeasureColumn getMeasureColumn() {
		MeasureColumn column = getColumn(MeasureColumn.class);

		int sort = (Integer) getModel().getValue("sort");
		if (sort == 0) {
			sort = getNextSort();
		}

		// NumberField is set before getDataMapDiss(column) runs, so a chosen metric's data type
		// can still override it. Reversing the order would lose the metric type.
		column.setFieldtype(FieldTypeEnum.NumberField);
		if (column.getSort() <= 0) {
			column.setSort(sort);
		}

		this.deleteColumn((String) getModelValue("key"));

		column.setTitle((String) getModelValue("title"));
		column.setCategory((String) getModelValue("columncategory"));

		column.setIsmustinput((Boolean) getModelValue("ismustinput"));
		column.setIspullfrommodel((Boolean) getModelValue("ispullfrommodel"));

		// 控制是否显示双层标题名称
		column.setIsdoubletitle((Boolean) getModelValue("isdoubletitle")); // 默认不显示
		column.setGrouptitle((String) getModelValue("grouptitle")); // 双层标题名称

		// 为true时当权限设置后不显示发布数据时不显示指标
		column.setBeforesubmitnolook((Boolean) getModelValue("beforesubmitnolook")); // 是否无权限仍显示

		//设置数据联动的维度

		column.setDataMapDimensions(getDataMapDiss(column));

		// This is true when the entry holds more rows than there are column dimensions, which
		// happens when row dimensions were appended because ispullfrommodel was set. For example,
		// 3 column dimensions plus 2 row dimensions gives 5 mappings against 3, so the flag
		// becomes true.
		column.setContainRowDim(column.getDataMapDimensions().size() != this.getDimIds("panel4").size());

		//汇总
		column.setIssummary((Boolean) getModelValue("issummary")); // 是否汇总

		// 引用的指标
		column.setHcolumnkey((String) getModelValue("hcolumnkey"));
		return column;
	}
}
