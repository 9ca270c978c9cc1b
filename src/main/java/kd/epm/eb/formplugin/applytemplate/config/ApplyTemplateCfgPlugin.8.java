package kd.epm.eb.formplugin.applytemplate.config;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.common.applyTemplate.constants.AuditTrailUseEnum;
import kd.epm.eb.common.applyTemplate.constants.BussPlanEntryPresetFieldsEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPresetFieldsEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.DimUseTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateAtCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateColCfgEntity;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Configuration page for apply templates: it keeps per-tab column settings, dimension panel
 * selections and audit trail values in the page cache and validates them against the template.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class ApplyTemplateCfgPlugin extends ApplyTemplateCfgBasePlugin implements BeforeF7SelectListener, TabSelectListener, CellClickListener, RowClickEventListener {

	private static final Log log = LogFactory.getLog(ApplyTemplateCfgPlugin.class);

	private IModelCacheHelper modelCacheHelper;

	/**
	 * 校验模板列与当前配置列，
	 * 1、模板列与当前配置列个数不一致
	 * 2、模板列已发生变化
	 */
	private void handleCheckCols() {
		// The cached config holds one column list per tab, and each list must match the template's
		// columns.
		Map<String, List<ApplyTemplateColCfgEntity>> cacheColCfg = getCacheColCfg();
		ColumnList columnList = ApplyTemplateUtils.getEntrycfgByApplyTemplateID(getTemplateId());
		List<BaseColumn> baseColumns = getBaseColumns(columnList);
		for (Map.Entry<String, List<ApplyTemplateColCfgEntity>> mapEntry : cacheColCfg.entrySet()) {
			List<ApplyTemplateColCfgEntity> value = mapEntry.getValue();
			// A list of a different length is rejected first, so the key check below never has to
			// deal with missing or extra columns.
			if(value.size()!=baseColumns.size()){
				log.info("handleCheckCols() ---- templateColum size:"+baseColumns.size()+";setting size:"+value.size());
				throw new KDBizException(ResManager.loadKDString("模板列与当前配置列数量不一致，请重新打开基础设置页面进行配置。",
						"ApplyTemplateCfgPlugin_15", "epm-eb-formplugin", new Object[0]));
			}
			// Every template column key must appear in the cached list; with the sizes equal, this
			// also rules out a renamed column.
			for(BaseColumn baseColumn : baseColumns){
				boolean flag = false;
				for(ApplyTemplateColCfgEntity entity : value){
					String colkey = entity.getColkey();
					if(StringUtils.equals(colkey,baseColumn.getKey())){
						flag = true;
						break;
					}
				}
				if(!flag){
					throw new KDBizException(ResManager.loadKDString("模板列已发生变化。请重新打开基础设置页面进行配置。",
							"ApplyTemplateCfgPlugin_16", "epm-eb-formplugin", new Object[0]));
				}
			}
		}
	}


	/**
	 * 检查业务分录中是否有重复行。
	 * 	检查条件:除 "range", "code", "status", "modifydate", "modifier" 这五类字段外,其余字段值相同的则认为满足重复条件.
   * 	 如果有重复行,保存校验时中断操作,否则显示错误通知
	 */
	private void checkDuplicateRows(boolean saveCheck) {
		DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_businessplan");
		EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity_businessplan");
		List<Control> items = entryGrid.getItems();
		//需要校验的分录字段
		Set<String> entryKeys = items.stream()
				.filter(item -> !item.getKey().endsWith("_code")
				&& !item.getKey().endsWith("_range")
				&& !item.getKey().endsWith("_status")
				&& !item.getKey().endsWith("_modifier")
				&& !item.getKey().contains("_modifydate"))
				.map(Control::getKey)
				.collect(Collectors.toSet());
		List<DynamicObject> objectsWithSameProperties = new ArrayList<>(2);
		// The outer loop stops one row early because each row is only compared with the rows after
		// it. An empty grid or a single row never enters the loop.
		for (int i = 0; i < entryEntity.size() - 1; i++) {
			DynamicObject currentItem = entryEntity.get(i);
			for (int j = i + 1; j < entryEntity.size(); j++) {
				DynamicObject otherItem = entryEntity.get(j);
				if (hasSameProperties(currentItem, otherItem, entryKeys)) {
					objectsWithSameProperties.add(currentItem);
					objectsWithSameProperties.add(otherItem);
					// Only the first match for each row is kept. Later pairs are still collected,
					// but only the first pair (positions 0 and 1) is reported.
					break;
				}
			}
		}
		if (objectsWithSameProperties.size() > 0) {
			// When saving, the duplicate aborts the operation. Otherwise it only shows a
			// notification and returns.
			if(saveCheck){
				throw new KDBizException(ResManager.loadResFormat("第%1行与第%2行重复，请检查。",
						"ApplyTemplateCfgPlugin_24", "epm-eb-formplugin",
						String.valueOf(objectsWithSameProperties.get(0).getInt("seq")),
						String.valueOf(objectsWithSameProperties.get(1).getInt("seq"))));
			}
			this.getView().showErrorNotification(ResManager.loadResFormat("第%1行与第%2行重复，请检查。",
					"ApplyTemplateCfgPlugin_24", "epm-eb-formplugin",
					String.valueOf(objectsWithSameProperties.get(0).getInt("seq")),
					String.valueOf(objectsWithSameProperties.get(1).getInt("seq"))));
		}
	}

	// Two rows count as equal when no compared property differs. With no properties to compare,
	// the result is always true.
	private static boolean hasSameProperties(DynamicObject item1, DynamicObject item2, Set<String> propertiesToCompare) {
		List<Boolean> booleanList = new ArrayList<>(16);
		for (String property : propertiesToCompare) {
			// both items have a value for the property: compare the values
			if(item1.get(property) != null && item2.get(property) != null){
				//业务计划表 比较（忽略顺序）
				if(BussPlanEntryPresetFieldsEnum.BUSINESSPLANSHEET.getColKey().equals(property)){
					String value1 = (String) item1.get(property);
					// The plan sheet value is compared as a comma-split set, so order and repeated
					// entries are ignored. For example, "a,b" equals "b,a,a".
					Set<String> businessPlanSet1 = new HashSet<>(Arrays.asList(value1.split(",")));
					String value2 = (String) item2.get(property);
					Set<String> businessPlanSet2 = new HashSet<>(Arrays.asList(value2.split(",")));
					boolean isEqual = businessPlanSet1.size() == businessPlanSet2.size() && businessPlanSet1.containsAll(businessPlanSet2);
					booleanList.add(isEqual);
					continue;
				}
				// Multi-select basedata fields ending in "_name" are compared by their set of
				// referenced basedata ids, not by the collection objects.
				if(property.endsWith("_name")){
					DynamicObjectCollection value1 = (DynamicObjectCollection) item1.get(property);
					Set<Long> basedataIds1 = new HashSet<>(16);
					value1.forEach(s -> basedataIds1.add(s.getLong("fbasedataid.id")));
					DynamicObjectCollection value2 = (DynamicObjectCollection) item2.get(property);
					Set<Long> basedataIds2 = new HashSet<>(16);
					value2.forEach(s -> basedataIds2.add(s.getLong("fbasedataid.id")));
					boolean isEqual = basedataIds1.size() == basedataIds2.size() && basedataIds1.containsAll(basedataIds2);
					booleanList.add(isEqual);
					continue;
				}
				Object value1 = item1.get(property);
				Object value2 = item2.get(property);
				// Only a mismatch is recorded here, because an absence of false already means
				// equal.
				if (!Objects.equals(value1, value2)) {
					booleanList.add(false);
				}
			} else if (item1.get(property) == null && item2.get(property) == null) {
				//两个都为null
				booleanList.add(true);
			}  else {
				//一个为null 一个有值
				booleanList.add(false);
			}
		}
		return !booleanList.contains(false);
	}

	@Override
	public IModelCacheHelper getIModelCacheHelper() {
		// The super result is fetched once and reused. A null result is fetched again on the next
		// call.
		if (modelCacheHelper == null) {
			modelCacheHelper = super.getIModelCacheHelper();
		}
		return modelCacheHelper;
	}

	/**
	 * 处理申报表勾选列属性发生变化.
	 *
	 * @param e 属性改变事件参数对象
	 */
	private void handleColCheckPropChange(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first entry of the change set is handled.
		Object newValue = changeSet[0].getNewValue();
		int rowIndex = changeSet[0].getRowIndex();
		String name = property.getName();
		//只允许勾选一个属性 【勾选时】
		if (name.startsWith("h_") && newValue instanceof Boolean && (Boolean) newValue) {
			//除了  汇总和汇总展示这二行 因为汇总和汇总展示 可多选
			singleCheck(name, rowIndex);
		}
	}

	/**
	 * 除了当前已勾选，其他不允许勾选。
	 * @param colName 列名
	 * @param currentRowIndex 当前行
	 */
	private void singleCheck(String colName, int currentRowIndex) {
		ColCfgPropEnum[] values = ColCfgPropEnum.values();
		// The last two property rows are never cleared here. Row indexes from ColCfgPropEnum are
		// 1-based, so 1 is subtracted to get the 0-based grid row.
		for (int i = 0; i < values.length - 2; i++) {
			if (i == currentRowIndex) {
				continue;
			}
			//汇总行、汇总展示行可多选
			if (currentRowIndex == ColCfgPropEnum.AGGREGATE.getRowIndex() - 1
			|| currentRowIndex == ColCfgPropEnum.SUMMARYDISPLAY.getRowIndex() - 1) {
				continue;
			}

			getModel().setValue(colName, false, i);
		}
	}

	/**
	 * 处理各类型分录维度面板属性发生变化.
	 *
	 * @param e 属性改变事件参数对象
	 */
	private void handlePanelDimPropChange(PropertyChangedArgs e) {
		//业务计划分录面板
		handleBusinessPlanPanelDimPropChange(e);
		//统计维度面板
		handleStatisticsPanelDimPropChange(e);
		// 数据初始化中的可修改维度面板(包括 单据中指定,单据中可修改,单据中必录)
		handleDataInitDimPanelDimPropChange(e);
	}

	/**
	 * 处理业务计划分录面板维度属性发生变化.
	 *
	 * @param e 属性改变事件参数对象
	 */
	private void handleBusinessPlanPanelDimPropChange(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		ChangeData[] changeSet = e.getChangeSet();
		Object newValue = changeSet[0].getNewValue();
		String name = property.getName();
		if (name.startsWith("flexpanel_businessplan")) {
			if(!(newValue instanceof Boolean)) return;
			// The dimension id is whatever remains of the field name after the panel prefix is
			// removed.
			String dimId = name.replace(getPanelDimIdPrefix("flexpanel_businessplan"), "");
			if ((Boolean) newValue) {
				cacheSelectedPanelDimId(IDUtils.toLong(dimId), DimUseTypeEnum.BUSINESS_PLAN);
			} else {
				removeSelectedPanelDimId(IDUtils.toLong(dimId), DimUseTypeEnum.BUSINESS_PLAN);
			}
			//动态创建entryEntity字段
			dynamicCreateEntryField();
		}
	}


	/**
	 * 处理统计维度面板属性发生变化.
	 *
	 * @param e 属性改变事件参数对象
	 */
	private void handleStatisticsPanelDimPropChange(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		ChangeData[] changeSet = e.getChangeSet();
		Object newValue = changeSet[0].getNewValue();
		String name = property.getName();
		if (name.startsWith("flexpanel_statistics")) {
			if(!(newValue instanceof Boolean)) return;
			String dimId = name.replace(getPanelDimIdPrefix("flexpanel_statistics"), "");
			if ((Boolean) newValue) {
				cacheSelectedPanelDimId(IDUtils.toLong(dimId), DimUseTypeEnum.STATISTICS);
			} else {
				removeSelectedPanelDimId(IDUtils.toLong(dimId), DimUseTypeEnum.STATISTICS);

			}
		}
	}


	/**
	 * 处理 数据初始化中的可修改维度面板 属性发生变化.(包括 单据中指定,单据中可修改,单据中必录)
	 *
	 * @param e 属性改变事件参数对象
	 */
	private void handleDataInitDimPanelDimPropChange(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		ChangeData[] changeSet = e.getChangeSet();
		Object newValue = changeSet[0].getNewValue();
		String name = property.getName();
		if (name.startsWith("flexpanel_init_dim")) {
			if(!(newValue instanceof Boolean)) return;
			String dimId = name.replace(getPanelDimIdPrefix("flexpanel_init_dim"), "");
			if ((Boolean) newValue) {
				cacheSelectedDataInitPanelDimId(IDUtils.toLong(dimId));
			} else {
				removeSelectedDataInitPanelDimId(IDUtils.toLong(dimId));
			}
		}
	}

	private void handleTemplateColPropChange(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		ChangeData[] changeSet = e.getChangeSet();
		Object newValue = changeSet[0].getNewValue();
		int rowIndex = changeSet[0].getRowIndex();
		String name = property.getName();
		if (name.startsWith("h_") && newValue instanceof Boolean) {
			// Audit trail handling runs before the column config is cached, and it can reset this
			// same cell.
			handleAuditValuePropChange(e);
			cacheCurrentColCfg(name, rowIndex, (Boolean) newValue);
			// On the apply tab, checking or unchecking the aggregate row also sets the summary
			// display row to the same value.
			if (rowIndex == ColCfgPropEnum.AGGREGATE.getRowIndex() - 1) {
				if (FormTypeEnum.APPLY == getCurrentTabType()) {
					getModel().setValue(name, newValue, ColCfgPropEnum.SUMMARYDISPLAY.getRowIndex() - 1);
				}
			}
			getPageCache().put("currentColKey", name);
			getPageCache().put("currentColSelectedValue", newValue.toString());
			getPageCache().put("notAuditTrailMember", String.valueOf(false));
		}
	}


	private void handleAuditValuePropChange(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		ChangeData[] changeSet = e.getChangeSet();
		Object newValue = changeSet[0].getNewValue();
		int rowIndex = changeSet[0].getRowIndex();
		String name = property.getName();
		// The aggregate and summary display rows carry no audit trail, so they are skipped.
		if (ColCfgPropEnum.AGGREGATE.getRowIndex() == (rowIndex + 1) ||
				ColCfgPropEnum.SUMMARYDISPLAY.getRowIndex() == (rowIndex + 1)) {
			return;
		}
		// The caller has already checked that the value is a Boolean, so this cast does not fail.
		if ((boolean) newValue) {
			setAuditTrailPropChange(rowIndex,name);
		} else {
			//取消选中，清空
			setAuditTrailValue(null, null, null);
			setCurrentColAuditTrailValue(null,"");
		}
	}

	private void setAuditTrailPropChange(int rowIndex,String name){

		Object value = getModel().getValue(ColCfgPresetFieldsEnum.EDIT_TYPE.getKey(), rowIndex);
		//列不需要处理审计追踪时直接返回
		if (!colIfNeedHandleAuditTrail(name)) {
			return;
		}
		// Audit trail values are set only for columns whose edit type is write.
		if (null != value && StringUtils.equals(value.toString(),ColCfgPropEnum.WRITE.getDesc())) {
			Map<String, String> hidePanelAuditTrail = getHidePanelAuditTrail();
			// A preset from the hidden panel overrides the column mapping. The same member is used
			// for the leaf, non-leaf and split proportion values, and the panel is locked.
			if (null != hidePanelAuditTrail && hidePanelAuditTrail.size() > 0) {
				String memberIdStr = hidePanelAuditTrail.get("memberId");
				String memberName = hidePanelAuditTrail.get("name");
				Long memberId = IDUtils.toLong(memberIdStr);
				setCurrentColAuditTrailValue(memberId, memberName);
				setAuditTrailValue(memberId, memberId, memberId);
				this.getView().setEnable(Boolean.FALSE, "audittrailpanel");
				return;
			}
			//获取审计追踪维度ID
			QFilter filter = new QFilter("model", "=", this.getModelId());
			filter.and("number", "=", SysDimensionEnum.AuditTrail.getNumber());
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("epm_dimension",  filter.toArray());
			long currentAuditTrailId = dynamicObject.getLong("id");
			List<DataMapDimension> auditTrailMaps = getAuditTrailMaps(name);
			// If the column has no audit trail mapping, the values are cleared.
			if (CollectionUtils.isEmpty(auditTrailMaps)) {
				setAuditTrailValue(null, null, null);
				setCurrentColAuditTrailValue(null,"");
			} else {
				//列对应的map，包含审计追踪维度成员
				Member currentColAuditTrailMember = getAuditTrailFromCol(auditTrailMaps, currentAuditTrailId);
				if (currentColAuditTrailMember != null) {
					Long currentAuditMemId = currentColAuditTrailMember.getId();
					FormTypeEnum currentTabType = getCurrentTabType();
					// Outside the apply tab, defaults are derived from the column's member first.
					// They are then overridden by the saved settings of the first cached column
					// with this key.
					if (FormTypeEnum.APPLY != currentTabType) {
						Member currentMember = getIModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(), null, currentAuditMemId);
						Member nonLeafMem = getNonLeafAuditTrailMem(currentAuditMemId);
						Member leafMem = getLeafAuditTrailMem(currentAuditMemId);
						Member spMem = getSplitProportionAuditTrailMem(currentAuditMemId);
						// 设置审计追踪可用状态，再设置审计追踪值和显示
						setAuditTrailEnable(currentAuditMemId);
						Long leafMemId = leafMem == null ? null : leafMem.getId();
						Long nonLeafId = nonLeafMem == null ? null : nonLeafMem.getId();
						Long splitProportionId = spMem == null ? null : spMem.getId();
						List<ApplyTemplateColCfgEntity> colCfg = getCacheColCfgByFormType(getCurrentTabType());
						for (ApplyTemplateColCfgEntity entity : colCfg) {
							if(!StringUtils.equals(entity.getColkey(), name)){
								continue;
							}
							List<ApplyTemplateAtCfgEntity> atCfgEntities = entity.getAtCfgEntities();
							if(atCfgEntities == null){
								continue;
							}
							for(ApplyTemplateAtCfgEntity atCfgEntity : atCfgEntities){
								String auditTrailUse = atCfgEntity.getAuditTrailUse();
								if (AuditTrailUseEnum.SPLIT_PROPORTION.getCode().equals(auditTrailUse)) {
									// A saved split proportion member is ignored when the column's
									// own member is a leaf, so the derived default is kept.
									if(currentMember!=null && currentMember.isLeaf()){
										continue;
									}
									splitProportionId = atCfgEntity.getAuditTrailMemId();
								} else if (AuditTrailUseEnum.ADJUST_NON_LEAF.getCode().equals(auditTrailUse)) {
									nonLeafId = atCfgEntity.getAuditTrailMemId();
								} else if (AuditTrailUseEnum.ADJUST_LEAF.getCode().equals(auditTrailUse)) {
									leafMemId = atCfgEntity.getAuditTrailMemId();
								}
							}
							break;
						}
						setAuditTrailValue(leafMemId, nonLeafId, splitProportionId);
						setCurrentColAuditTrailValue(currentAuditMemId,currentColAuditTrailMember.getName());
					} else {
						// On the apply tab, a non-leaf member is rejected: the cell is unchecked
						// again, the flag is stored and a tip is shown.
						if (!currentColAuditTrailMember.isLeaf()) {
							//申报节点，选中审计追踪维度明细成员才可以点选
							this.getModel().setValue(name, false, rowIndex);
							getPageCache().put("notAuditTrailMember", String.valueOf(true));
							setAuditTrailValue(null, null, null);
							this.getView().showTipNotification(ResManager.loadKDString("申报环节读写属性的列线索必须为明细成员，请检查。",
									"ApplyTemplateCfgPlugin_20", "epm-eb-formplugin", new Object[0]));
						} else {
							setCurrentColAuditTrailValue(currentAuditMemId,currentColAuditTrailMember.getName());
						}
					}
				}
			}

		}
	}

}
