/*
 * Drives the edit form of a data integration plan that maps columns of a source table object onto
 * the dimensions of a dataset. Choosing a dataset rebuilds the dimension mapping entry. Choosing a
 * source object rebuilds the column lists shared by the dimension, metric and single-metric source
 * fields. Within a dimension row, the property change handlers keep a source field, a member
 * mapping and a fixed member from standing together, and most changes refresh the integration
 * range entry. When the form comes from an EAS model, or the record has an EAS database, rows get
 * fixed source fields and default mappings, and some fields are locked. Before saving, the rows
 * are validated and a plan is created through DataIntegrationService, whose target object, trigger
 * and table name are written back to the form.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMetricType;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationPlan;
import kd.epm.eb.business.dataintegration.service.DataIntegrationService;
import kd.epm.eb.business.easupgrade.constant.EasUpgradeConstants;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.business.easupgrade.utils.EASUpgradeUtils;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class DataIntegrationPlugin extends DataIntegrationBasePlugin {
    /**
     * The same strings serve as model property names and as control keys of the mapping entries.
     */
    private static final String DIMSOURCE_KEY = "dimsource";
    private static final String METRICSOURCENAME_KEY = "metricsourcename";
    private static final String SRCSINGLEMETRIC_KEY = "srcsinglemetric";
    private static final String SRCMETRICTYPE_KEY = "srcmetrictype";

    private static final String DIMMEMBER_KEY = "dimmember";
    private static final String DIMMEMBMAP_KEY = "dimmembmap";
    private static final String TARGETSYS_KEY = "targetsys";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The metric target name opens the member picker for the Metric dimension through click
        // rather than through a plain F7 list.
        this.addClickListeners("metrictargetname");
    }

    /**
     * 当档案创建后
     *
     * @param e
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The mapping rows are built from the dataset value already on the new record;
        // updataDimMapEntity4DataSet empties the entry first, so rows are not duplicated.
        DynamicObject datasetObj = (DynamicObject) this.getModel().getValue("datasetid");
        this.updataDimMapEntity4DataSet(datasetObj);
        this.updateIntegrationRangeEntry(false);
    }

    /**
     * 当数据加载后
     */
    public void afterLoadData(EventObject e) {
        DynamicObject newSourceObj = (DynamicObject) this.getModel().getValue("sourceobj");
        // needClear is false, so saved source fields and mappings survive while the combo lists
        // are rebuilt for the saved source object.
        this.updateMapEntity4SourceObj(newSourceObj, false);
        DynamicObject datasetObj = (DynamicObject) this.getModel().getValue("datasetid");
        // A loaded plan keeps its rows; checkDimChange only appends rows for dataset dimensions
        // that have no row yet.
        this.checkDimChange(datasetObj);
        this.updateIntegrationRangeEntry(false);
    }

    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Each branch reads only the first change in the change set, together with its row index
        // for entry fields.
        String propName = e.getProperty().getName();
        Object newValueDimsrc;
        int rowIndex;

        switch (propName) {
            // 源数据对象
            case "sourceobj":
                this.afterSourceObjChange((DynamicObject) e.getChangeSet()[0].getNewValue());
                break;
            // 数据集
            case "datasetid": {
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                this.updataDimMapEntity4DataSet(newValue);
                // The range entry refresh gets true only here, when the dataset itself has
                // changed; every other caller in this class passes false.
                this.updateIntegrationRangeEntry(true);
                break;
            }

            // 源表维度源字段名称变动清空成员下拉框和关联下拉框。
            case DIMSOURCE_KEY: {
                newValueDimsrc = e.getChangeSet()[0].getNewValue();
                rowIndex = e.getChangeSet()[0].getRowIndex();
                // A non-blank source field clears the fixed member, its number and the member
                // mapping in the same row; clearing the source field leaves them untouched.
                if (newValueDimsrc != null && StringUtils.isNotBlank(newValueDimsrc.toString())) {
                    this.getModel().setValue(DIMMEMBER_KEY, null, rowIndex);
                    this.getModel().setValue("dimmembnum", null, rowIndex);
                    this.getModel().setValue(DIMMEMBMAP_KEY, null, rowIndex);
                }
                break;
            }
            // 指标字段名称和指标下拉框绑定同样的值。
            case METRICSOURCENAME_KEY:
                // metricsourcename is the visible combo and metricsource the stored value; both
                // are set to the same value in the same row, and baseValidate checks metricsource.
                this.getModel().setValue("metricsource", e.getChangeSet()[0].getNewValue(), e.getChangeSet()[0].getRowIndex());
                break;
            // 维度成员字段变动清空源字段名称和关联
            case DIMMEMBER_KEY:
                newValueDimsrc = e.getChangeSet()[0].getNewValue();
                rowIndex = e.getChangeSet()[0].getRowIndex();
                // A chosen fixed member clears the source field, mapping and member view. Clearing
                // the member clears its number and view, so no member number remains without its
                // name.
                if (newValueDimsrc != null && StringUtils.isNotBlank(newValueDimsrc.toString())) {
                    this.getModel().setValue(DIMSOURCE_KEY, null, rowIndex);
                    this.getModel().setValue(DIMMEMBMAP_KEY, null, rowIndex);
                    this.getModel().setValue("dimmemberview", null, rowIndex);
                } else {
                    this.getModel().setValue("dimmembnum", null, rowIndex);
                    this.getModel().setValue("dimmemberview", null, rowIndex);
                }
                this.updateIntegrationRangeEntry(false);
                break;
            // 维度关联变动成员字段、视图字段
            case DIMMEMBMAP_KEY:
                Object newValueMap = e.getChangeSet()[0].getNewValue();
                rowIndex = e.getChangeSet()[0].getRowIndex();
                // A non-blank mapping replaces any fixed member in that row.
                if (newValueMap != null && StringUtils.isNotBlank(newValueMap.toString())) {
                    this.getModel().setValue(DIMMEMBER_KEY, null, rowIndex);
                }
                this.updateIntegrationRangeEntry(false);
                DynamicObject dynamicObject = (DynamicObject) e.getChangeSet()[0].getNewValue();
                String dimNum = null;
                Long viewId = 0L;
                // The view id comes from the "view" key of the mapping's targetsysinfo JSON. With
                // no mapping, dimNum stays null and viewId stays 0, and viewId also stays 0 when
                // the JSON is empty or has no such key. For example, targetsysinfo {"view":123} on
                // a row with dimtarget X gives (X, 123).
                if (dynamicObject != null) {
                    DynamicObject dataEntity = e.getChangeSet()[0].getDataEntity();
                    dimNum = dataEntity.getString("dimtarget");
                    String targetsysinfo = dynamicObject.getString("targetsysinfo");
                    if (StringUtils.isNotEmpty(targetsysinfo)) {
                        Map map = JSON.parseObject(targetsysinfo, Map.class);
                        if (map.containsKey("view")) {
                            viewId = IDUtils.toLong(map.get("view"));
                        }
                    }
                }
                this.clearIntegrationRangeEntryWhenViewChange(dimNum, viewId);
                break;
            case SRCMETRICTYPE_KEY:
                String newValMetricType = (String) e.getChangeSet()[0].getNewValue();
                // The order matters: the panels are toggled and the unused side cleared, then the
                // Metric row is added or removed, then the range entry is refreshed.
                this.setMetriTypeVisible(newValMetricType);
                this.updataDimMapEntity4MetricType(newValMetricType);
                this.updateIntegrationRangeEntry(false);
        }
    }

    /**
     * 根据度量类型，增减度量映射实体
     *
     * @param metricType
     */
    private void updataDimMapEntity4MetricType(String metricType) {
        DynamicObjectCollection dimMapInfo = this.getModel().getEntryEntity("dimmapentity");
        // With multiple metrics the Metric row leaves the dimension entry, since metrics are then
        // mapped in the metric mapping panel that setMetriTypeVisible shows; only the first
        // matching row is deleted.
        if (DataIntegrationMetricType.MUTIPLE.getCode().equals(metricType)) {
            for (int i = 0; i < dimMapInfo.size(); i++) {
                if (SysDimensionEnum.Metric.getNumber().equals(dimMapInfo.get(i).getString("dimtarget"))) {
                    this.getModel().deleteEntryRow("dimmapentity", i);
                    break;
                }
            }
        } else {
            // Any other metric type appends a Metric row taken from the dataset's entryentity; it
            // goes after the existing rows, the same last position updataDimMapEntity4DataSet
            // gives it.
            DynamicObject datasetObj = (DynamicObject) this.getModel().getValue("datasetid");
            DynamicObjectCollection allDims = datasetObj.getDynamicObjectCollection("entryentity");
            DynamicObject metricDim = null;
            for (DynamicObject dim : allDims) {
                if (SysDimensionEnum.Metric.getNumber().equals(dim.getString("datasetdim.number"))) {
                    metricDim = dim;
                    break;
                }
            }

            if (metricDim != null) {
                int newRowIndex = this.getModel().createNewEntryRow("dimmapentity");
                this.getModel().setValue("dimtarget", metricDim.getString("datasetdim.number"), newRowIndex);
                this.getModel().setValue("dimtargetname", metricDim.getString("datasetdim.name"), newRowIndex);
                this.getModel().setValue("dimtargetid", metricDim.getLong("datasetdim.id"), newRowIndex);
            }

        }
    }

    /**
     * 根据度量类型改变面板的显示
     *
     * @param metricType
     */
    private void setMetriTypeVisible(String metricType) {
        // Single shows the single-metric field and deletes all metric mapping rows. Any other
        // value, null included, shows the mapping panel and clears the single-metric field, so
        // after the call only one of the two carries data.
        if (DataIntegrationMetricType.SINGLE.getCode().equals(metricType)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexmetricmap"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"srcsinglemetric"});
            this.getModel().deleteEntryData("metricmapentity");
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexmetricmap"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"srcsinglemetric"});
            this.getModel().setValue("srcsinglemetric", null);
        }
    }


    /**
     * 源数据对象改变时调用
     *
     * @param newSourceObj 源数据对象
     */
    private void afterSourceObjChange(DynamicObject newSourceObj) {
        // 设置源系统
        Long sourceSysId = null;
        // The source system is the group of the chosen source object; a null object or group sets
        // it to null.
        if (newSourceObj != null) {
            DynamicObject sourceSysObj = newSourceObj.getDynamicObject("group");
            if (sourceSysObj != null) {
                sourceSysId = sourceSysObj.getLong("id");
            }
        }
        this.getModel().setValue("sourcesys", sourceSysId);
        // needClear is true because the old source fields name columns of the previous object.
        this.updateMapEntity4SourceObj(newSourceObj, true);
    }

    /**
     * 通过源数据对象里有关字段内容更新映射分录
     *
     * @param newSourceObj
     * @param needClear
     */
    private void updateMapEntity4SourceObj(DynamicObject newSourceObj, boolean needClear) {
        IDataModel dataModel = this.getModel();
        // Only the source-side fields are cleared: the source field and member mapping of each
        // dimension row and the source name of each metric row. Fixed members stay.
        if (needClear) {
            int dimMampEntityRowCount = dataModel.getEntryRowCount("dimmapentity");
            for (int index = 0; index < dimMampEntityRowCount; index++) {
                dataModel.setValue(DIMSOURCE_KEY, null, index);
                dataModel.setValue(DIMMEMBMAP_KEY, null, index);
            }

            int metricMampEntityRowCount = dataModel.getEntryRowCount("metricmapentity");
            for (int index = 0; index < metricMampEntityRowCount; index++) {
                dataModel.setValue(METRICSOURCENAME_KEY, null, index);
            }
        }

        // One item list, built from the source object and the EAS database id, feeds all three
        // combos, so they offer the same columns.
        List<ComboItem> itemList = EASDataIntegrationUtil.buildCombListOfSourceObj(newSourceObj, (Long) this.getModel().getValue("easdb_id"));
        ComboEdit comboEdit = (ComboEdit) this.getControl(DIMSOURCE_KEY);
		ComboEdit comboEdit1 = (ComboEdit) this.getControl(METRICSOURCENAME_KEY);
		ComboEdit singleMetricCombo = (ComboEdit) this.getControl(SRCSINGLEMETRIC_KEY);

		comboEdit.setComboItems(itemList);
        comboEdit1.setComboItems(itemList);
		singleMetricCombo.setComboItems(itemList);
	}

	@Override
	protected void beforeDoSave() {
		super.beforeDoSave();
		// Validation runs before an id is generated or a plan created, so a rejected form leaves
		// the id and plan fields unchanged.
		this.baseValidate();
		Long sourceObjId = (Long) getPropValueOfF7Obj("sourceobj", "id");
		Long targetSysId = (Long) getPropValueOfF7Obj(TARGETSYS_KEY, "id");

		Long id = (Long) this.getModel().getValue("id");
		// A new record has a null or zero id; a global id is generated here so the plan and the
		// saved record share it.
		if (id == null || id == 0L) {
			id = DBServiceHelper.genGlobalLongId();
		}

		DataIntegrationPlan plan = DataIntegrationService.getInstance().createPlan(id, this.getModelId(), this.getDatasetId(), sourceObjId, targetSysId);

		// The target object, trigger id and table name of the created plan are copied onto the
		// form so they are saved with the record.
		this.getModel().setValue("id", id);
		this.getModel().setValue("targetobj", plan.getTargetObjId());
		this.getModel().setValue("triggerid", plan.getTriggerId());
		this.getModel().setValue("tablename", plan.getTableName());
	}

	/**
	 * 基本校验，复选框字段长度等
	 */
	private void baseValidate() {
		DynamicObject dataEntity = this.getModel().getDataEntity(Boolean.TRUE.booleanValue());
		DynamicObjectCollection dimMapInfo = dataEntity.getDynamicObjectCollection("dimmapentity");

		for (DynamicObject row : dimMapInfo) {
			String dimsource = row.getString(DIMSOURCE_KEY);
			String dimmember = row.getString(DIMMEMBER_KEY);
			String dimNum = row.getString("dimtarget");
			Long dimMappingId = row.getLong("dimmembmap_id");
			// Each dimension row needs either a source field or a fixed member; a row with both
			// blank stops the save.
			if (StringUtils.isBlank(dimsource) && StringUtils.isBlank(dimmember)) {
				throw new KDBizException(ResManager.loadKDString("维度映射分录有行未选择“源字段”且未选择指定的“维度成员”。", "DataIntegrationPlugin_1", "epm-eb-formplugin", new Object[0]));
			}

			if (StringUtils.isNotBlank(dimsource)) {
				// The multi-select value is split on commas, empty pieces are dropped, and more
				// than 5 values are rejected. For example, "a,b,c,d,e,f" gives 6 parts and is
				// rejected.
				String[] dimsourceArr = StringUtils.split(dimsource, ",");
				if (dimsourceArr.length > 5) {
					throw new KDBizException(ResManager.loadKDString("源字段名称多选不允许超过5个值。", "DataIntegrationPlugin_2", "epm-eb-formplugin", new Object[0]));
				}
			}

			// Rows of dimensions that have views and carry a mapping id are grouped by dimension
			// number in dimToDimMappingIdMap, one set of mapping ids per dimension, for the checks
			// that follow the loop.
			if (!View.NoViewDimNums.contains(dimNum) && IDUtils.isNotEmptyLong(dimMappingId)) {
				dimToDimMappingIdMap.computeIfAbsent(dimNum, (e) -> new HashSet<>(16)).add(dimMappingId);
			}
		}

		String metricType = dataEntity.getString("srcmetrictype");
		// Metric mapping rows are checked only for the multiple type: at least one row is
		// required, and every row needs both metricsource and metrictarget.
		if (DataIntegrationMetricType.MUTIPLE.getCode().equals(metricType)) {
			DynamicObjectCollection metricMapInfo = dataEntity.getDynamicObjectCollection("metricmapentity");
			if (metricMapInfo.size() == 0) {
				throw new KDBizException(ResManager.loadKDString("度量映射分录未设置。", "DataIntegrationPlugin_3", "epm-eb-formplugin", new Object[0]));
			}

			for (DynamicObject row : metricMapInfo) {
				if (StringUtils.isBlank(row.getString("metricsource")) || StringUtils.isBlank(row.getString("metrictarget"))) {
					throw new KDBizException(ResManager.loadKDString("度量映射分录有行未设置必录项。", "DataIntegrationPlugin_4", "epm-eb-formplugin", new Object[0]));
				}
			}
		}

		// The range and view checks run last, once every row-level check has passed.
		this.checkInterRangeInfo();
		this.checkDimView();
	}


	@Override
	public void afterBindData(EventObject ent) {
		super.afterBindData(ent);
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		this.getView().setVisible(true, new String[]{"flexpanelap2"});
		this.getView().setVisible(true, new String[]{"sourceobj", "sourcesys", "srcmetrictype", "srcsinglemetric"});
		this.getView().setVisible(true, new String[]{"targetsys"});
		// The target object field is shown only in edit status; the other listed fields are shown
		// in every status.
		this.getView().setVisible(status == OperationStatus.EDIT, new String[]{"targetobj"});
		String metricType = (String) this.getModel().getDataEntity().getString("srcmetrictype");
		// The stored metric type reapplies the panel visibility, which also clears the side that
		// type does not use.
		this.setMetriTypeVisible(metricType);

		// Any failure in the EAS setup is logged and swallowed, so the form still opens without
		// the EAS defaults.
		try {
			this.initIfEAS();
		} catch (Exception e) {
			log.error("error occur,", e);
		}
	}

	/**
	 * 通过EAS模型创建集成方案时，对默认值进行处理
	 * 1.源数据字段
	 * 2.模型、集成对象与实施方案的隐藏赋值
	 * 3.不可修改项
	 */
	private void initIfEAS() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// srcDsId is read from the form's custom parameters; the defaults in this block are
		// applied only when it is not null.
		Long srcDsId = (Long) formShowParameter.getCustomParam("srcDsId");
		if (IDUtils.isNotNull(srcDsId)) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(srcDsId, "isc_metadata_schema");
			if (dynamicObject == null) {
				// A null result from loadSingle means the integration object could not be read,
				// and opening stops here.
				throw new KDBizException(ResManager.loadKDString("获取集成对象失败，请稍后重试。", "", "epm-eb-formplugin"));
			}
			String easModelNumber = (String) formShowParameter.getCustomParam("easModelNumber");
			String easModelName = (String) formShowParameter.getCustomParam("easModelName");
			Long easdbId = (Long) formShowParameter.getCustomParam("easdbId");
			// Number and name get the prefix "EAS_" and a trailing underscore; for example, model
			// number M01 gives "EAS_M01_".
			this.getModel().setValue("number", "EAS_" + easModelNumber + "_");
			this.getModel().setValue("name", "EAS_" + easModelName + "_");
			this.getModel().setValue("easdb", easdbId);
			this.getModel().setValue("easdatacenter", EASUpgradeUtils.getDataCenter(easdbId));
			this.getModel().setValue("easmodel", formShowParameter.getCustomParam("easModelID"));
			this.getModel().setValue("sourceobj", srcDsId);
			// The single-metric source column is fixed to "fvalue" for EAS plans.
			this.getModel().setValue(SRCSINGLEMETRIC_KEY, "fvalue");

			IDataModel dataModel = this.getModel();
			IFormView view = this.getView();
			int dimMampEntityRowCount = dataModel.getEntryRowCount("dimmapentity");
			Long modelId = getModelId();
			// The model cache and default mapping category are fetched once and reused for every
			// row.
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
			Long defaultMapCat = EASDataIntegrationUtil.getDefaultMapCat(modelId);
			for (int index = 0; index < dimMampEntityRowCount; index++) {
				this.setDefaultByEAS(dataModel, view, modelCache, index, defaultMapCat);
			}
			this.getView().updateView("dimmapentity");
		}

		// This block runs for any record with an EAS database, new or loaded, so the locks are
		// restored each time the data is bound.
		Long easdbId = (Long) this.getModel().getValue("easdb_id");
		if (IDUtils.isNotNull(easdbId)) {
			this.getView().setEnable(Boolean.valueOf(false), new String[]{"sourceobj"});
			this.getView().setEnable(Boolean.valueOf(false), new String[]{"srcmetrictype"});
			this.getView().setEnable(Boolean.valueOf(false), new String[]{"srcsinglemetric"});

			IDataModel dataModel = this.getModel();
			IFormView view = this.getView();
			int dimMampEntityRowCount = dataModel.getEntryRowCount("dimmapentity");
			for (int index = 0; index < dimMampEntityRowCount; index++) {
				String dimtarget = (String) dataModel.getValue("dimtarget", index);
				// Only dimensions listed in EB_EAS_DIM_MAP get a locked source field; other rows
				// stay editable.
				if (EasUpgradeConstants.EB_EAS_DIM_MAP.containsKey(dimtarget)) {
					view.setEnable(false, index, new String[]{"dimsource"});
				}
			}
		}
	}

	/**
	 * 检查是否新增维度
	 *
	 * @param datasetObj 数据集对象
	 */
	private void checkDimChange(DynamicObject datasetObj) {
		IModelCacheHelper cacheHelper = this.getIModelCacheHelper();
		DynamicObjectCollection dimensions = datasetObj.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection dimMaperList = this.getModel().getEntryEntity("dimmapentity");
		// Collectors.toMap throws IllegalStateException on two rows with the same dimtarget, so
		// the entry must hold at most one row per dimension.
		Map<String, DynamicObject> dimMaperMap = dimMaperList.stream().collect(Collectors.toMap(e -> e.getString("dimtarget"), e -> e));

		for (DynamicObject dim : dimensions) {
			String dimNumber = dim.getString("datasetdim.number");

			Dimension dimension = cacheHelper.getDimension(dimNumber);
			// A row is added only for a dimension known to the model cache, other than Metric,
			// that has no row yet.
			if (dimension != null) {
				if (!SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
					if (!dimMaperMap.containsKey(dimNumber)) {
						int newRowIndex = this.getModel().createNewEntryRow("dimmapentity");
						this.getModel().setValue("dimtarget", dim.getString("datasetdim.number"), newRowIndex);
						this.getModel().setValue("dimtargetname", dim.getString("datasetdim.name"), newRowIndex);
						this.getModel().setValue("dimtargetid", dim.getLong("datasetdim.id"), newRowIndex);
						// The new row defaults its fixed member to the member with the dimension's
						// none number, looked up with view id 0; if that member is not found, the
						// row stays without a member.
						Member member = dimension.getMember(0L, dimension.getNoneNumber());
						if (member != null) {
							this.getModel().setValue("dimmember", member.getName(), newRowIndex);
							this.getModel().setValue("dimmembnum", member.getNumber(), newRowIndex);
						}
					}
				}
			}
		}
	}

	/**
	 * 根据数据集来更新维度映射分录。
	 *
	 * @param newDataSetObj 新数据集对象
	 */
	private void updataDimMapEntity4DataSet(DynamicObject newDataSetObj) {
		IDataModel dataModel = this.getModel();
		// The entry is emptied first, so a null dataset, id 0 or a dataset without dimensions
		// leaves no rows.
		dataModel.deleteEntryData("dimmapentity");
		if (newDataSetObj == null) {
			return;
		}

		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		long datasetIdLong = newDataSetObj.getLong("id");
		if (datasetIdLong == 0L) {
			return;
		}

		List<Dimension> dimensionList = modelCacheHelper.getDimensionList(Long.valueOf(datasetIdLong));
		if (CollectionUtils.isEmpty(dimensionList)) {
			return;
		}

		Dimension accountDimension = null;
		Dimension metricDimension = null;
		// The TreeMap orders the other dimensions by number. For example, dimensions numbered Z1
		// and A1 give rows Account, A1, Z1, and Metric follows only for the single type.
		Map<String, Dimension> otherDimensionMap = new TreeMap<>();
		for (Dimension dimension : dimensionList) {
			String dimensionNumberString = dimension.getNumber();
			if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
				accountDimension = dimension;
				continue;
			}

			if (SysDimensionEnum.Metric.getNumber().equals(dimensionNumberString)) {
				metricDimension = dimension;
				continue;
			}

			otherDimensionMap.put(dimensionNumberString, dimension);
		}

		// The Account dimension is required because it always fills the first row.
		if (accountDimension == null) {
			throw new KDBizException(ResManager.loadKDString("无法获取科目维度信息。", "DataIntegrationPlugin_5", "epm-eb-formplugin", new Object[0]));
		}

		List<Dimension> sortDimensionList = new ArrayList<>(dimensionList.size());
		sortDimensionList.add(accountDimension);
		sortDimensionList.addAll(otherDimensionMap.values());
		String metricType = (String) dataModel.getDataEntity().getString("srcmetrictype");
		if (DataIntegrationMetricType.SINGLE.getCode().equals(metricType) && metricDimension != null) {
			sortDimensionList.add(metricDimension);
		}

		// All rows are created at once and then filled by index, so row i holds
		// sortDimensionList.get(i).
		dataModel.batchCreateNewEntryRow("dimmapentity", sortDimensionList.size());
		Long easdbId = (Long) this.getModel().getValue("easdb_id");
		IFormView view = this.getView();
		Long defaultMapCat = EASDataIntegrationUtil.getDefaultMapCat(getModelId());
		for (int i = 0; i < sortDimensionList.size(); i++) {
			Dimension dimension = sortDimensionList.get(i);
			String dimensionNumber = dimension.getNumber();
			dataModel.setValue("dimtarget", dimensionNumber, i);
			dataModel.setValue("dimtargetname", dimension.getName(), i);
			dataModel.setValue("dimtargetid", dimension.getId(), i);

			// EAS defaults are applied only when the record has an EAS database.
			if (IDUtils.isNotNull(easdbId)) {
				this.setDefaultByEAS(dataModel, view, modelCacheHelper, i, defaultMapCat);
			}
		}

		this.getView().updateView("dimmapentity");
	}

	/**
	 * EAS对象，设置默认值
	 *
	 * @param dataModel
	 * @param view
	 * @param modelCacheHelper
	 * @param index
	 * @param defaultMapCat
	 */
	private void setDefaultByEAS(IDataModel dataModel, IFormView view, IModelCacheHelper modelCacheHelper, int index, Long defaultMapCat) {
		String dimtarget = (String) dataModel.getValue("dimtarget", index);
		// A dimension in EB_EAS_DIM_MAP gets its mapped source column and a locked field. Metric,
		// Currency, DataType and Version also get the default member mapping of the default
		// mapping category.
		if (EasUpgradeConstants.EB_EAS_DIM_MAP.containsKey(dimtarget)) {
			dataModel.setValue("dimsource", EasUpgradeConstants.EB_EAS_DIM_MAP.get(dimtarget), index);
			view.setEnable(false, index, new String[]{"dimsource"});
			if (SysDimensionEnum.Metric.getNumber().equals(dimtarget)
					|| SysDimensionEnum.Currency.getNumber().equals(dimtarget)
					|| SysDimensionEnum.DataType.getNumber().equals(dimtarget)
					|| SysDimensionEnum.Version.getNumber().equals(dimtarget)) {
				Long defaultMemberMap = EASDataIntegrationUtil.getDefaultMemberMapIfEAS(modelCacheHelper, dimtarget, defaultMapCat);
				dataModel.setValue("dimmembmap", defaultMemberMap, index);
			}

		} else if (SysDimensionEnum.ChangeType.getNumber().equals(dimtarget)) {
			Member currentPeriod = modelCacheHelper.getMember(dimtarget, null, "CurrentPeriod");
			this.getModel().setValue("dimmember", currentPeriod.getName(), index);
			this.getModel().setValue("dimmembnum", currentPeriod.getNumber(), index);
		} else if (SysDimensionEnum.AuditTrail.getNumber().equals(dimtarget)) {
			// AuditTrail rows get "EntityInput" only when that member is a leaf; otherwise the row
			// keeps no fixed member.
			Member entityInput = modelCacheHelper.getMember(dimtarget, null, "EntityInput");
			if (entityInput.isLeaf()) {
				this.getModel().setValue("dimmember", entityInput.getName(), index);
				this.getModel().setValue("dimmembnum", entityInput.getNumber(), index);
			}
		}
	}

	/**
	 * F7过滤
	 * 1:源对象，物理表
	 */
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		String propKey = beforeF7SelectEvent.getProperty().getName();
		// The F7 show parameter is cast to ListShowParameter to reach its list filter.
		ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
		switch (propKey) {
			case "sourceobj":
				// Source objects are limited to type TABLE and target systems to links whose
				// database type is "self"; other fields get no extra filter.
				filterParameter.getQFilters().add(new QFilter("type", "=", "TABLE"));
				return;
			case TARGETSYS_KEY:
				filterParameter.getQFilters().add(new QFilter("dblink.database_type", "=", "self"));
				return;
		}
	}

	@Override
	protected QFilter getDimMappingFilter() {
		Long modelId = this.getModelId();
		long datasetId = this.getDatasetId();
		IModelCacheHelper iModelCacheHelper = this.getIModelCacheHelper();
		// dimtarget and dimsource are read without a row index, so they come from the entry's
		// current row.
		String dimNumber = (String) this.getModel().getValue("dimtarget");
		List<Long> viewId = iModelCacheHelper.getViewGroupViewsByDataSetAndDimNumber(datasetId, dimNumber);
		Long dimensionId = iModelCacheHelper.getDimension(dimNumber).getId();
		Long sourceObjectId = this.getSourceObjectId();
		String dimSource = (String) this.getModel().getValue(DIMSOURCE_KEY);
		Set<String> fields = new HashSet<>(16);
		// The comma-separated source fields are split, empty pieces are dropped and duplicates
		// merge in the set; "a,,b,a" gives {a, b}.
		if (StringUtils.isNotEmpty(dimSource)) {
			String[] split = dimSource.split(",");
			for (String s : split) {
				if (!StringUtils.isEmpty(s) && !",".equals(s)) {
					fields.add(s);
				}
			}
		}

		// Without any source field there is no filter, and the user is told to choose a source
		// field first.
		if (fields.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择源字段名称。", "DataIntegrationPlugin_11", "epm-eb-formplugin", new Object[0]));
			return null;
		} else {
			// The filter is built for the INPUT direction from the source object, model, dataset,
			// dimension, its view group views and the chosen fields.
			return EASDataIntegrationUtil.getEasDimMemberMapFilter(DataIntegrationType.INPUT, sourceObjectId, modelId, datasetId, dimensionId, viewId, fields.toArray(new String[0]));
		}
	}


	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String sourceKey = source.getKey();
		if ("metrictargetname".equals(sourceKey)) {
			// metrictarget is read without a row index, so it comes from the current row; its
			// value preselects the member in the picker.
			String memberNum = (String) this.getModel().getValue("metrictarget");
			this.showDimMembSelectForm(SysDimensionEnum.Metric.getNumber(), memberNum);
		}

	}

	private void showDimMembSelectForm(String dimNum, String memberNum) {
		Long modelId = getModelId();
		Long datasetId = getDatasetId();
		Long busModelId = DatasetServiceHelper.getBusModelIdByDataset(datasetId);
		List<kd.epm.eb.common.model.Dimension> dimensions = DatasetServiceHelper.getInstance()
				.listDimensionByDatasetId(datasetId);

		// Collectors.toMap throws on duplicate dimension numbers in the dataset.
		Map<String, kd.epm.eb.common.model.Dimension> dimensionMap = dimensions.stream()
				.collect(Collectors.toMap(kd.epm.eb.common.model.Dimension::getNumber, e -> e));

		kd.epm.eb.common.model.Dimension dimension = dimensionMap.get(dimNum);
		// The view id stays 0 when the dataset has no dimension with that number.
		Long viewId = 0L;
		if (dimension != null) {
			viewId = dimension.getViewId();
		}

		IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
		Member member = modelCacheHelper.getMember(dimNum, viewId, memberNum);
		MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNum), ListSelectedRow.class.getName());
		f7Param.setBusModelId(busModelId);
		f7Param.setViewId(viewId);
		f7Param.setDatasetId(datasetId);
		// The current member is preselected only when it exists in that view.
		if (member != null) {
			f7Param.setSelectId(member.getId());
		}

		f7Param.setOnlySelLeaf(true);
		f7Param.setCutTree(false);
		EASDataIntegrationUtil.setF7PermParam(f7Param, modelCacheHelper.getModelobj().getId(), this.isInput());
		// The action id "dimMemberSelect!" plus the dimension number, e.g. "dimMemberSelect!X", is
		// matched by prefix in closedCallBack and split on "!" in dimMemberSelectCloseBack to
		// recover the number.
		NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, "dimMemberSelect!" + dimNum));
	}

	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String backKey = closedCallBackEvent.getActionId();
		if (backKey.startsWith("dimMemberSelect")) {
			this.dimMemberSelectCloseBack(closedCallBackEvent, backKey);
		}

	}

	protected void pointDimMemberSelectCallBack(Object returnData) {
		ListSelectedRowCollection returnData1;
		// Only the first selected row is used. The writes are grouped between beginInit and
		// endInit, after which the mapping entry view and the range entry are refreshed
		// explicitly.
		if (returnData instanceof ListSelectedRowCollection) {
			this.getModel().beginInit();
			returnData1 = (ListSelectedRowCollection) returnData;
			ListSelectedRow selectedRow = returnData1.get(0);
			String number = selectedRow.getNumber();
			String name = selectedRow.getName();
			this.getModel().setValue(this.getPointTarMemShowFieldKey(), name);
			this.getModel().setValue(this.getPointTarMemFieldKey(), number);
			this.getModel().setValue(this.getDimMappingFieldKey(), null);
			this.getModel().setValue(DIMSOURCE_KEY, null);
			if (selectedRow.getDataMap() != null) {
				// The member view is taken from "viewid" in the row's data map, defaulting to 0.
				this.getModel().setValue("dimmemberview", selectedRow.getDataMap().getOrDefault("viewid", 0L));
			}

			this.getModel().endInit();
			this.getView().updateView(this.getDimMappingEntryKey());
			this.updateIntegrationRangeEntry(false);
		}
	}

	protected void dimMemberSelectCloseBack(ClosedCallBackEvent closedCallBackEvent, String backKey) {
		ListSelectedRowCollection backData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
		// A null result, as when the picker is closed without choosing, changes nothing; an empty
		// collection clears the target fields instead.
		if (backData == null) {
			return;
		}

		String dimNum = backKey.split("!")[1];
		IDataModel dataModel = this.getModel();
		String metricType = (String) this.getModel().getDataEntity().getString("srcmetrictype");
		// Metric picks in multiple mode go to the current metric mapping row; all other picks set
		// the fixed member of the current dimension row.
		if (DataIntegrationMetricType.MUTIPLE.getCode().equals(metricType) && dimNum.equals(SysDimensionEnum.Metric.getNumber())) {
			int rowIndex = dataModel.getEntryCurrentRowIndex("metricmapentity");
			if (backData.isEmpty()) {
				dataModel.setValue("metrictargetname", null, rowIndex);
				dataModel.setValue("metrictarget", null, rowIndex);
			} else {
				dataModel.setValue("metrictargetname", backData.get(0).getName(), rowIndex);
				dataModel.setValue("metrictarget", backData.get(0).getNumber(), rowIndex);
			}
		} else {
			int rowIndex = dataModel.getEntryCurrentRowIndex("dimmapentity");
			if (backData.isEmpty()) {
				dataModel.setValue("dimmember", null, rowIndex);
				dataModel.setValue("dimmembnum", null, rowIndex);
			} else {
				dataModel.setValue("dimmember", backData.get(0).getName(), rowIndex);
				dataModel.setValue("dimmembnum", backData.get(0).getNumber(), rowIndex);
			}
		}
	}

	@Override
	protected Set<String> getDimMapNoSetMembersDimNums() {
		// A row counts when it has a target dimension but no fixed member, whether it uses a
		// source field, a mapping or neither. An empty entry gives an empty set.
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("dimmapentity");
		if (CollectionUtils.isNotEmpty(entryEntity)) {
			Set<String> numbers = new HashSet<>(16);
			for (DynamicObject object : entryEntity) {
				String dimTarget = object.getString("dimtarget");
				String dimMember = (String) object.get("dimmember");
				if (StringUtils.isNotEmpty(dimTarget) && StringUtils.isEmpty(dimMember)) {
					numbers.add(dimTarget);
				}
			}

			return numbers;
		} else {
			return new HashSet<>(0);
		}
	}

	/**
	 * 0 stands for no chosen source object.
	 */
	private Long getSourceObjectId() {
		DynamicObject value = (DynamicObject) this.getModel().getValue("sourceobj");
		if (value != null) {
			return value.getLong("id");
		} else {
			return 0L;
		}
	}

	/**
	 * These keys give the base plugin the field names this form uses for its dimension mapping
	 * entry.
	 */
	@Override
	String getTarDimNumberFieldKey() {
		return "dimtarget";
	}

	@Override
	String getDimMappingFieldKey() {
		return "dimmembmap";
	}

	@Override
	String getPointTarMemFieldKey() {
		return "dimmembnum";
	}

	@Override
	String getPointTarMemShowFieldKey() {
		return "dimmember";
	}

	@Override
	String getDimMappingEntryKey() {
		return "dimmapentity";
	}

	@Override
	Long getDimMappingEntryView(String dimnumber) {
		// The first row whose dimtarget matches supplies the view from its mapping's targetsysinfo
		// "view" key; an empty entry, no matching row, no mapping or no key gives 0.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimmapentity");
		if (kd.epm.eb.common.utils.CollectionUtils.isEmpty(entryEntity)) {
			return 0L;
		} else {
			Optional<DynamicObject> bcmdimtarnumber = entryEntity.stream().filter(x -> dimnumber.equals(x.getString("dimtarget"))).findFirst();
			if (bcmdimtarnumber.isPresent()) {
				DynamicObject dynamicObject = bcmdimtarnumber.get();
				DynamicObject bcmdimmemmap = dynamicObject.getDynamicObject("dimmembmap");
				if (bcmdimmemmap != null) {
					String info = bcmdimmemmap.getString("targetsysinfo");
					if (StringUtils.isNotEmpty(info)) {
						Map<String, Object> map = JSON.parseObject(info, Map.class);
						if (map.containsKey("view")) {
							return IDUtils.toLong(map.get("view"));
						}
					}
				}
			}

			return 0L;
		}
	}

	@Override
	Long getpointTarEntryView(String dimnumber) {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimmapentity");
		if (kd.epm.eb.common.utils.CollectionUtils.isEmpty(entryEntity)) {
			return 0L;
		} else {
			// Here the view comes from the fixed member's dimmemberview of the first matching row,
			// not from the mapping; an empty entry or no matching row gives 0.
			Optional<DynamicObject> bcmdimtarnumber = entryEntity.stream().filter(x -> dimnumber.equals(x.getString("dimtarget"))).findFirst();
			if (bcmdimtarnumber.isPresent()) {
				DynamicObject dynamicObject = bcmdimtarnumber.get();
				return dynamicObject.getLong("dimmemberview.id");
			} else {
				return 0L;
			}
		}
	}
}
