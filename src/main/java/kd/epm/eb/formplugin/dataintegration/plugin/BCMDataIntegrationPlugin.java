/*
 * Drives a data-integration form whose source side is a model stored in bcm_model, with dimensions
 * in bcm_dimension, and whose target side is a dataset of the current model. The central piece is
 * the mapping entry bcmdimmapentity: each row pairs a target dimension with a source dimension
 * that has the same number, and may carry a fixed source member, a fixed target member or a member
 * mapping. Property changes, clicks and F7 close callbacks feed routines that rewrite entry rows
 * between beginInit and endInit, refresh the grid with updateView, and often rebuild the
 * integration range through the base class. Loading a record reconciles the stored rows with
 * current names and with newly added dimensions, and beforeDoSave validates the rows before the
 * base class saves.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Fills in the base plugin's mapping hooks through the field-key getters near the end, and
 * supplies the source-model specific loading, selection and validation logic.
 */
public class BCMDataIntegrationPlugin extends DataIntegrationBasePlugin {

	/**
	 * Entry field keys that serve as property names in propertyChanged, as control keys in click,
	 * and as columns in setEnable. POINT_SRC_MEM and POINT_TAR_MEM are the display fields. The
	 * stored numbers sit in bcmpointsourcemem and bcmpointtarmem.
	 */
	private static final String SRC_DIM_NAME = "bcmdimsourcename";
	private static final String POINT_SRC_MEM = "bcmpointsourceshow";
	private static final String MEM_MAPPING = "bcmdimmemmap";
	private static final String POINT_TAR_MEM = "bcmpointtarmemshow";

	/**
	 * Source number written on the budget-period target row. No bcm_dimension record carries it,
	 * so getSourceDim and getSelectedSourceDimId look up Year instead, and isEnableSetPointSrcMem
	 * locks the fixed source member for it.
	 */
	private static final String YEAR_PERIOD = "Year-Period";

	@Override
	public void initialize() {
		super.initialize();
		// The mapping grid gets this plugin as its bind listener, so entryGridBindData runs on
		// every bind and can reapply the per-row lock states, which are not stored with the data.
		EntryGrid mapEntryGrid = this.getControl("bcmdimmapentity");
		mapEntryGrid.addDataBindListener(this);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// These F7 listeners let beforeF7Select narrow the source-model and org-view lists. The
		// click listeners route the three button-style fields to their custom pickers in click.
		addF7SelectListener(this, "srcmodel", "srcorgview");
		addClickListeners(SRC_DIM_NAME, POINT_SRC_MEM, "srcrangemembers");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// A new record has no mapping rows yet, but the integration range entry is still built
		// once, so the form starts consistent.
		updateIntegrationRangeEntry(false);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		getView().setVisible(true, "flexpanelap22");
		getView().setVisible(true, "srcmodel", "srcorgview", "srcrangemembers");
		// Panel flexpanelap3 is hidden whenever isNewEbForm() reports true.
		getView().setVisible(!isNewEbForm(), "flexpanelap3");
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// Order matters here. The range text comes from the saved record, the mapping rows are
		// reconciled next, and the range entry is rebuilt last, once the rows are final.
		fillSourceOrgRangeText();
		updateMappingEntryAfterLoad();
		updateIntegrationRangeEntry(false);
	}

	/**
	 * 根据记录填充源范围成员的显示文本
	 */
	private void fillSourceOrgRangeText() {
		// srcrangememrecord is a multi-select base-data collection. Its names are de-duplicated
		// and joined with ";": records named A, A and B give "A;B". An empty collection leaves the
		// text field untouched.
		DynamicObjectCollection value = (DynamicObjectCollection) this.getModel().getValue("srcrangememrecord");
		if (CollectionUtils.isNotEmpty(value)) {
			Object[] names = value.stream().map(e -> e.getString("fbasedataid.name")).distinct().toArray();
			this.getModel().setValue("srcrangemembers", StringUtils.join(names, ";"));
		}
	}

	/**
	 * 数据加载完后更新维度映射分录行的字段值，用于维度名称改变 和源体系维度新增等场景。
	 */
	private void updateMappingEntryAfterLoad() {
		// The three passes below all edit rows inside one init bracket. Names are refreshed first,
		// rows for new dataset dimensions are added next, and rows for new source dimensions are
		// added last. The grid is then redrawn once.
		this.getModel().beginInit();
		updateMapEntryNameShow();
		dealDataSetDimChanged();
		dealBcmDimChanged();
		this.getModel().endInit();
		this.getView().updateView("bcmdimmapentity");
	}

	// 源模型新增维度，更新分录体现目标数据集没有，源模型有的维度。
	private void dealBcmDimChanged() {
		// Adds a row, with no target, for each source dimension that no row references yet.
		// getBcmModelDimension already leaves out Period and Year.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("bcmdimmapentity");
		if (CollectionUtils.isEmpty(entryEntity)) {
			return;
		}
		Set<String> existBcmDimNums = entryEntity.stream().map(e -> e.getString("bcmdimsourcenumber"))
				.collect(Collectors.toSet());
		Map<String, SimpleObject> bcmModelDimensions = this.getBcmModelDimension(this.getSourceModelId());
		// Removing the numbers already used leaves only the new source dimensions. For example,
		// source dimensions {Entity, Custom1, Custom2} with rows that reference Entity and Custom1
		// leave {Custom2}.
		existBcmDimNums.forEach(bcmModelDimensions::remove);
		if (bcmModelDimensions.size() > 0) {
			Collection<SimpleObject> values = bcmModelDimensions.values();
			Set<Long> dimIds = values.stream().map(SimpleObject::getId).collect(Collectors.toSet());
			Map<Long, SimpleObject> bcmDimNoneMemMap = getBcmDimNoneMem(dimIds);
			// batchCreateNewEntryRow returns the new row indexes in creation order, so index[i++]
			// pairs each index with the next map value in iteration order.
			int[] index = this.getModel().batchCreateNewEntryRow("bcmdimmapentity", values.size());
			int i = 0;
			for (SimpleObject value : values) {
				DynamicObject rowEntity = (DynamicObject) this.getModel().getEntryRowEntity("bcmdimmapentity",
						index[i++]);
				rowEntity.set("bcmdimsourcenumber", value.getNumber());
				rowEntity.set("bcmdimsourcename", value.getName());
				// New rows only receive the dimension's None member as their fixed source member,
				// not the fixed per-dimension defaults that loadDimMappingEntry applies.
				SimpleObject bcmNoneMem = bcmDimNoneMemMap.get(value.getId());
				if (bcmNoneMem != null) {
					rowEntity.set("bcmpointsourcemem", bcmNoneMem.getNumber());
					rowEntity.set("bcmpointsourceshow", bcmNoneMem.getName());
				}
			}
		}
	}

	/**
	 * 获取源维度下的空成员
	 *
	 * @param dimIds 源维度集合
	 */
	private Map<Long, SimpleObject> getBcmDimNoneMem(Set<Long> dimIds) {
		// Finds the None member of each source dimension by convention: the member number is the
		// dimension shortnumber followed by "None". A dimension with shortnumber AT is matched to
		// member ATNone.
		DynamicObjectCollection query = QueryServiceHelper.query("bcm_dimension", "id,shortnumber",
				new QFilter("id", "in", dimIds).toArray());
		if (CollectionUtils.isEmpty(query)) {
			return new HashMap<>(0);
		}

		Map<Long, String> noneNumberMap = query.stream()
				.collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("shortnumber") + "None"));
		QFilter qFilter = new QFilter("dimension", "in", noneNumberMap.keySet()).and("number", "in",
				noneNumberMap.values());
		// Members of every listed dimension are read from the single member entity that
		// SysDimensionEnum.Project reports for this source. Both the dimension id and the number
		// must match.
		DynamicObjectCollection noneMemberObjects = QueryServiceHelper.query(
				SysDimensionEnum.Project.getBcmMembermodel(), "dimension,id,number,name", qFilter.toArray());
		if (CollectionUtils.isEmpty(noneMemberObjects)) {
			return new HashMap<>(0);
		}

		// The result is keyed by dimension id. Dimensions with no such member are simply absent,
		// and callers treat a missing key as "no default".
		Map<Long, SimpleObject> bcmDimNoneMemMap = new HashMap<>(noneMemberObjects.size());
		for (DynamicObject noneMember : noneMemberObjects) {
			bcmDimNoneMemMap.put(noneMember.getLong("dimension"), new SimpleObject(noneMember.getLong("id"),
					noneMember.getString("name"), noneMember.getString("number")));
		}
		return bcmDimNoneMemMap;
	}

	/**
	 * Maps each source dimension id to the name of its member entity. getDefaultPointSrcMem
	 * queries that entity when it looks up a fixed default member.
	 */
	private Map<Long, String> getBcmDimensionMemberModel(Set<Long> dimIds) {
		DynamicObjectCollection query = QueryServiceHelper.query("bcm_dimension", "id,membermodel",
				new QFilter("id", "in", dimIds).toArray());
		if (CollectionUtils.isEmpty(query)) {
			return new HashMap<>(0);
		}
		return query.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("membermodel")));
	}

	// 数据集新增维度，更新分录体现无目标维度，但数据集有的维度。
	private void dealDataSetDimChanged() {
		// Adds one target-only row for each dataset dimension that no row targets yet. The row's
		// fixed target member is the dimension's None member, looked up with view id 0.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("bcmdimmapentity");
		if (CollectionUtils.isEmpty(entryEntity)) {
			return;
		}
		Set<String> existDimNums = entryEntity.stream().map(e -> e.getString("bcmdimtarnumber"))
				.collect(Collectors.toSet());
		List<Dimension> dimensionList = getIModelCacheHelper().getDimensionList(getDatasetId());
		for (Dimension dimension : dimensionList) {
			if (existDimNums.contains(dimension.getNumber())) {
				continue;
			}
			int newEntryRow = this.getModel().createNewEntryRow("bcmdimmapentity");
			DynamicObject rowEntity = this.getModel().getEntryRowEntity("bcmdimmapentity", newEntryRow);
			rowEntity.set("bcmdimtarnumber", dimension.getNumber());
			rowEntity.set("bcmdimtarname", dimension.getName());
			Member member = dimension.getMember(0L, dimension.getNoneNumber());
			if (member != null) {
				rowEntity.set("bcmpointtarmem", member.getNumber());
				rowEntity.set("bcmpointtarmemshow", member.getName());
			}
		}
	}

	/**
	 * 更新维度名称，分录中保存的值都是number或viewid,需要获取其name字段并展示。
	 */
	private void updateMapEntryNameShow() {
		// Rows store only numbers and view ids. This pass copies the current display names onto
		// them, so renamed dimensions and members show correctly after loading.
		getDatasetId();
		Long sourceModelId = getSourceModelId();
		IModelCacheHelper cacheHelper = this.getIModelCacheHelper();
		Map<String, SimpleObject> bcmModelDimensions = this.getBcmModelDimension(sourceModelId);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("bcmdimmapentity");

		for (DynamicObject object : entryEntity) {
			String bcmDim = object.getString("bcmdimsourcenumber");
			// Year-Period always gets the localized label. Another source number keeps its old
			// name when the source model no longer has that dimension.
			if (YEAR_PERIOD.equals(bcmDim)) {
				object.set("bcmdimsourcename", ResManager.loadKDString("财年-期间", "BCMDataIntegrationPlugin_1", "epm-eb-formplugin"));
			} else {
				SimpleObject simpleObject = bcmModelDimensions.get(bcmDim);
				if (simpleObject != null) {
					object.set("bcmdimsourcename", simpleObject.getName());
				}
			}

			String pointSourceMemNum = object.getString("bcmpointsourcemem");
			if (StringUtils.isNotEmpty(pointSourceMemNum)) {
				// A stored fixed source member that can no longer be resolved loses its number.
				// The display text is not touched here.
				SimpleObject mem = getPointSourceDimMemObject(sourceModelId, bcmDim, pointSourceMemNum);
				if (mem != null) {
					object.set("bcmpointsourceshow", mem.getName());
				} else {
					// 查找不到的成员设置为空
					object.set("bcmpointsourcemem", null);
				}
			}

			String tarDimNum = object.getString("bcmdimtarnumber");
			if (StringUtils.isNotEmpty(tarDimNum)) {
				Dimension dimension = cacheHelper.getDimension(tarDimNum);
				if (dimension != null) {
					object.set("bcmdimtarname", dimension.getName());

					String tarMem = object.getString("bcmpointtarmem");
					// The fixed target member is resolved within the view saved on the row. A row
					// without a saved view reads 0 here.
					long viewId = object.getLong("bcmpointtarmemview.id");
					if (StringUtils.isNotEmpty(tarMem)) {
						Member member = dimension.getMember(viewId, tarMem);
						if (member != null) {
							object.set("bcmpointtarmemshow", member.getName());
						}
					}
				}
			}
		}
	}

	/**
	 * 获取源维度的固定点值。
	 *
	 * @param sourceModelId   源体系id
	 * @param bcmDim          源维度编码
	 * @param pointSourceMemNum 固定点值的值
	 */
	private SimpleObject getPointSourceDimMemObject(Long sourceModelId, String bcmDim, String pointSourceMemNum) {
		// Resolves a source member in two queries. The dimension record supplies its id and its
		// memberform, which is the entity that holds that dimension's members. The member is then
		// read by model, dimension and number. Returns null when either record is missing;
		// Year-Period always misses because it has no dimension record.
		QFilter dimQFilter = new QFilter("model", "=", sourceModelId).and("number", "=", bcmDim);
		DynamicObject bcmDimObject = QueryServiceHelper.queryOne("bcm_dimension", "id,memberform",
				dimQFilter.toArray());
		if (bcmDimObject != null) {
			long dimId = bcmDimObject.getLong("id");
			String memberForm = bcmDimObject.getString("memberform");

			QFilter memQFilter = new QFilter("model", "=", sourceModelId).and("dimension", "=", dimId).and("number",
					"=", pointSourceMemNum);
			DynamicObject bcmMember = QueryServiceHelper.queryOne(memberForm, "id,number,name", memQFilter.toArray());
			if (bcmMember != null) {
				return new SimpleObject(bcmMember.getLong("id"), bcmMember.getString("name"),
						bcmMember.getString("number"));
			}
		}
		return null;
	}

	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		super.entryGridBindData(e);
		EntryGrid entryGrid = (EntryGrid) e.getSource();
		String entryKey = entryGrid.getEntryKey();
		// Only the dimension mapping grid needs per-row locking; other grids are left to the base
		// class.
		if ("bcmdimmapentity".equals(entryKey)) {
			dimMappingEntryBindData();
		}
	}

	/**
	 * 维度分录绑定数据后，需要根据维度设置单据体锁定行
	 */
	private void dimMappingEntryBindData() {
		// Without both a model and a dataset, the target dimensions cannot be resolved, so nothing
		// is locked or unlocked.
		Long modelId = this.getModelId();
		Long datasetId = this.getDatasetId();
		if (IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(datasetId)) {
			return;
		}

		IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("bcmdimmapentity");
		if (CollectionUtils.isNotEmpty(entryEntity)) {
			// The row counter follows the entry order, which matches the grid row indexes that
			// setEnable expects.
			int row = 0;
			for (DynamicObject object : entryEntity) {
				String dimNumber = object.getString("bcmdimtarnumber");
				String bcmDimNum = object.getString("bcmdimsourcenumber");
				// A target number that is missing from the cache yields null, and
				// isEnableSetSourceField then locks the source dimension name for that row.
				Dimension dimension = modelCacheHelper.getDimension(dimNumber);
				getView().setEnable(isEnableSetSourceField(dimension), row, SRC_DIM_NAME);
				getView().setEnable(isEnableSetPointSrcMem(bcmDimNum), row, POINT_SRC_MEM);
				// The member mapping is editable only when the row has both a source number and a
				// target number. Argument order does not matter, since both values are only tested
				// for being non-empty.
				getView().setEnable(isEnableSetDimMemMapping(bcmDimNum, dimNumber), row, MEM_MAPPING);
				getView().setEnable(isEnableSetPointTarDimMem(dimension), row, POINT_TAR_MEM);
				row++;
			}
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Entry fields such as MEM_MAPPING act on the entry's current row, so the handlers below
		// read them with plain getValue.
		String name = e.getProperty().getName();
		if ("srcmodel".equals(name)) {
			sourceModelChanged();
		} else if ("datasetid".equals(name)) {
			dataSetChanged();
		} else if ("srcorgview".equals(name)) {
			sourceOrgViewChanged();
		} else if ("srcrangemembers".equals(name)) {
			sourceOrgRangeChanged();
		} else if (MEM_MAPPING.equals(name)) {
			dimMemMapChanged(e);
		} else if (SRC_DIM_NAME.equals(name)) {
			sourceDimNameChanged();
		} else if (POINT_SRC_MEM.equals(name)) {
			pointSourceMemChanged();
		} else if (POINT_TAR_MEM.equals(name)) {
			pointTargetMemChanged();
		}
	}

	private void sourceOrgRangeChanged() {
		// Only clearing the text matters here. Filled values arrive together with their record ids
		// through sourceRangeOrgMemSelect, so a cleared text also clears the stored ids.
		String value = (String) this.getModel().getValue("srcrangemembers");
		if (StringUtils.isEmpty(value)) {
			this.getModel().setValue("srcrangememrecord", null);
		}
	}

	/**
	 * 源组织视图变化时，处理目标维度是组织维度的分录维度映射。
	 */
	private void sourceOrgViewChanged() {
		// A new org view makes the chosen range members and the Entity row's member mapping stale,
		// so both are reset.
		getModel().setValue("srcrangemembers", null);
		dealMapEntryDimMemMap("Entity");
	}

	/**
	 * Clears the member mapping of the first row that targets ebDimNum, then stops. Rows are built
	 * with one target dimension each, so at most one row should match.
	 */
	private void dealMapEntryDimMemMap(String ebDimNum) {
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("bcmdimmapentity");
		if (CollectionUtils.isNotEmpty(entryEntity)) {
			this.getModel().beginInit();
			for (DynamicObject object : entryEntity) {
				if (ebDimNum.equals(object.getString("bcmdimtarnumber"))) {
					object.set("bcmdimmemmap", null);
					break;
				}
			}
			this.getModel().endInit();
			this.getView().updateView("bcmdimmapentity");
		}
	}

	private void dataSetChanged() {
		// A dataset change cannot be mapped until a source model is chosen. Otherwise the rows are
		// rebuilt from scratch and the range entry is rebuilt with true, unlike the false used
		// after other edits.
		Long srcModelId = getSourceModelId();
		if (IDUtils.isEmptyLong(srcModelId)) {
			return;
		}
		this.loadDimMappingEntry(srcModelId);
		updateIntegrationRangeEntry(true);
	}

	/**
	 * 目标固定成员清空时，同步清空其编码并更新集成范围。
	 */
	private void pointTargetMemChanged() {
		// Only the clearing case is handled here. Picking a member goes through
		// pointDimMemberSelectCallBack, which writes both fields under init.
		String value = (String) this.getModel().getValue("bcmpointtarmemshow");
		if (StringUtils.isEmpty(value)) {
			this.getModel().beginInit();
			this.getModel().setValue("bcmpointtarmem", null);
			this.getModel().endInit();
			this.getView().updateView("bcmdimmapentity");
			updateIntegrationRangeEntry(false);
		}
	}

	/**
	 * 源固定点值清空时，同步清空其编码。
	 */
	private void pointSourceMemChanged() {
		// Keeps the hidden number consistent when the user empties the display text, so a cleared
		// member is not saved by its number.
		String value = (String) this.getModel().getValue("bcmpointsourceshow");
		if (StringUtils.isEmpty(value)) {
			this.getModel().beginInit();
			this.getModel().setValue("bcmpointsourcemem", null);
			this.getModel().endInit();
			this.getView().updateView("bcmdimmapentity");
		}
	}

	/**
	 * 源维度名称清空时，清空源维度编码和源固定点值，并重新整理分录。
	 */
	private void sourceDimNameChanged() {
		// Clearing a row's source name detaches its source dimension. The fixed members are
		// remembered first, so that when updateMapEntryAfterBcmDimChanged re-adds the freed
		// dimension as a source-only row, it gets its previous fixed member back.
		String value = (String) this.getModel().getValue("bcmdimsourcename");
		if (StringUtils.isEmpty(value)) {
			Map<String, SimpleObject> memoryPointSrcMemMap = getSelectedPointSrcMemMap();
			this.getModel().beginInit();
			this.getModel().setValue("bcmdimsourcenumber", null);
			this.getModel().setValue("bcmpointsourcemem", null);
			this.getModel().setValue("bcmpointsourceshow", null);
			updateMapEntryAfterBcmDimChanged(memoryPointSrcMemMap);
			this.getModel().endInit();
			this.getView().updateView("bcmdimmapentity");
		}
	}

	/**
	 * 获取分录中已经选定的源维度固定点值。
	 */
	public Map<String, SimpleObject> getSelectedPointSrcMemMap() {
		// Collects fixed source members by source dimension number, only from rows where the
		// number, display name and member number are all filled. If two rows share a source
		// number, the later row wins.
		Map<String, SimpleObject> memoryPointSrcMemMap = new HashMap<>(16);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("bcmdimmapentity");
		if (CollectionUtils.isNotEmpty(entryEntity)) {
			for (DynamicObject object : entryEntity) {
				String bcmDimNum = object.getString("bcmdimsourcenumber");
				String pointSrcMemName = object.getString(POINT_SRC_MEM);
				String pointSrcMemNum = object.getString("bcmpointsourcemem");
				if (StringUtils.isNotEmpty(bcmDimNum) && StringUtils.isNotEmpty(pointSrcMemName)
						&& StringUtils.isNotEmpty(pointSrcMemNum)) {
					memoryPointSrcMemMap.put(bcmDimNum, new SimpleObject(pointSrcMemName, pointSrcMemNum));
				}
			}
		}

		return memoryPointSrcMemMap;
	}

	/**
	 * 单据体维度映射的值变化时，清空目标固定成员和源固定点值。
	 */
	private void dimMemMapChanged(PropertyChangedArgs e) {
		// Only a newly chosen mapping is handled; clearing the mapping changes nothing. A mapping
		// and fixed members are kept mutually exclusive, so picking a mapping wipes the fixed
		// target member (display, number and view) and the fixed source member.
		DynamicObject memMapping = (DynamicObject) this.getModel().getValue("bcmdimmemmap");
		if (memMapping != null) {
			// The header field type selects which side's view the mapping describes: "input" uses
			// the target side, any other value uses the source side.
			String type = (String) this.getModel().getValue("type");
			this.getModel().beginInit();
			// 清空目标固定成员及其编码、视图
			this.getModel().setValue(POINT_TAR_MEM, null);
			this.getModel().setValue("bcmpointtarmem", null);
			this.getModel().setValue("bcmpointtarmemview", null);
			// 清空源固定点值及其编码
			this.getModel().setValue(POINT_SRC_MEM, null);
			this.getModel().setValue("bcmpointsourcemem", null);
			this.getModel().endInit();
			this.getView().updateView("bcmdimmapentity");
			updateIntegrationRangeEntry(false);

			// The change set gives the new value and the row that changed. The dimension number is
			// taken from that row, not from a current-row lookup.
			DynamicObject dynamicObject = (DynamicObject) e.getChangeSet()[0].getNewValue();
			String dimNum = null;
			Long viewId = 0L;
			if (dynamicObject != null) {
				if ("input".equals(type)) {
					// 通过getChangeSet获取当前行的维度编码
					dimNum = e.getChangeSet()[0].getDataEntity().getString("bcmdimtarnumber");
					String targetsysinfo = dynamicObject.getString("targetsysinfo");
					if (StringUtils.isNotEmpty(targetsysinfo)) {
						// The sysinfo field holds JSON. For example, {"view":"123"} gives viewId
						// 123 through IDUtils.toLong. Without a view key, viewId stays 0.
						Map<String, Object> map = JSON.parseObject(targetsysinfo, Map.class);
						if (map.containsKey("view")) {
							viewId = IDUtils.toLong(map.get("view"));
						}
					}
				} else {
					dimNum = e.getChangeSet()[0].getDataEntity().getString("bcmdimsourcenumber");
					String sourcesysinfo = dynamicObject.getString("sourcesysinfo");
					if (StringUtils.isNotEmpty(sourcesysinfo)) {
						Map<String, Object> map = JSON.parseObject(sourcesysinfo, Map.class);
						if (map.containsKey("view")) {
							viewId = IDUtils.toLong(map.get("view"));
						}
					}
				}
			}
			// 维度映射改变，如果其下有对应的视图限定，清空视图限定
			clearIntegrationRangeEntryWhenViewChange(dimNum, viewId);
		}
	}

	/**
	 * 源体系变化时重新加载维度映射分录；源体系清空时，清空源组织视图、源范围成员以及维度映射和集成范围分录。
	 */
	private void sourceModelChanged() {
		// A chosen model resets the org view to its default and rebuilds the rows and the range.
		// Clearing the model empties every value that depended on it, including both entries.
		DynamicObject srcModel = (DynamicObject) this.getModel().getValue("srcmodel");
		if (srcModel != null) {
			long srcModelId = srcModel.getLong("id");
			setDefaultOrgView(srcModelId);
			loadDimMappingEntry(srcModelId);
			updateIntegrationRangeEntry(false);
		} else {
			this.getModel().setValue("srcorgview", null);
			this.getModel().setValue("srcrangemembers", null);
			this.getModel().deleteEntryData("bcmdimmapentity");
			this.getModel().deleteEntryData("interangeentry");
		}
	}

	/**
	 * 将源组织视图的默认值设为默认视图。
	 * 
	 * @param srcModelId 源体系id
	 */
	private void setDefaultOrgView(Long srcModelId) {
		// The default org view is the source model's bcm_cslscheme record numbered DefaultScheme.
		// If there is none, the current org view is left as it is.
		QFilter qFilter = new QFilter("model", "=", srcModelId);
		qFilter.and("number", "=", "DefaultScheme");
		DynamicObject object = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qFilter.toArray());
		if (object != null) {
			this.getModel().setValue("srcorgview", object.getLong("id"));
		}
	}

	/**
	 * 加载维度映射表。
	 * 
	 * @param srcModelId 源体系id
	 */
	private void loadDimMappingEntry(Long srcModelId) {
		// 清空分录
		this.getModel().deleteEntryData("bcmdimmapentity");
		// Rows are always wiped first, so without a dataset the entry ends up empty rather than
		// stale.
		long datasetId = getDatasetId();
		if (IDUtils.isEmptyLong(datasetId)) {
			return;
		}
		Map<String, Long> viewMap = getIModelCacheHelper().getViewsByDataSet(datasetId);
		// 根据源体系id获取源维度列表
		Map<String, SimpleObject> bcmModelDimensions = this.getBcmModelDimension(srcModelId);
		// 获取数据集维度列表
		List<Dimension> ebModelDimensions = getIModelCacheHelper().getDimensionList(datasetId);
		// 获取源维度下的空成员
		Set<Long> dimIds = bcmModelDimensions.values().stream().map(SimpleObject::getId).collect(Collectors.toSet());
		Map<Long, SimpleObject> bcmDimNoneMemMap = this.getBcmDimNoneMem(dimIds);
		// 获取源维度的成员模型
		Map<Long, String> bcmDimensionMemberModelMap = this.getBcmDimensionMemberModel(dimIds);

		this.getModel().beginInit();

		// 先保存数据集维度数据
		int[] index = this.getModel().batchCreateNewEntryRow("bcmdimmapentity", ebModelDimensions.size());
		int i = 0, j = 0;
		for (Dimension ebDimension : ebModelDimensions) {
			DynamicObject rowEntity = this.getModel().getEntryRowEntity("bcmdimmapentity", index[i++]);
			String dimNumber = ebDimension.getNumber();
			rowEntity.set("bcmdimtarnumber", dimNumber);
			rowEntity.set("bcmdimtarname", ebDimension.getName());
			if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
				rowEntity.set("bcmdimsourcenumber", YEAR_PERIOD);
				rowEntity.set("bcmdimsourcename", ResManager.loadKDString("财年-期间", "BCMDataIntegrationPlugin_1", "epm-eb-formplugin"));
			} else {
				SimpleObject bcmDim = bcmModelDimensions.get(dimNumber);
				if (bcmDim != null) {
					rowEntity.set("bcmdimsourcenumber", bcmDim.getNumber());
					rowEntity.set("bcmdimsourcename", bcmDim.getName());
					// 源维度存在时，先在维度集合中删除该维度
					bcmModelDimensions.remove(dimNumber);

					SimpleObject defaultPointSrcMem = getDefaultPointSrcMem(bcmDim.getNumber(), bcmDim.getId(),
							bcmDimNoneMemMap, bcmDimensionMemberModelMap);
					if (defaultPointSrcMem != null) {
						rowEntity.set("bcmpointsourcemem", defaultPointSrcMem.getNumber());
						rowEntity.set("bcmpointsourceshow", defaultPointSrcMem.getName());
					}
				}
			}

			// getDefaultPointTarDimMem from the base class picks the fixed target member using the
			// dataset's view map.
			Member defaultPointTarDimMem = getDefaultPointTarDimMem(ebDimension, viewMap);
			if (defaultPointTarDimMem != null) {
				rowEntity.set("bcmpointtarmemshow", defaultPointTarDimMem.getName());
				rowEntity.set("bcmpointtarmem", defaultPointTarDimMem.getNumber());
			}
		}

		// 再编辑维度集合中剩余的体系维度数据
		if (bcmModelDimensions.size() > 0) {
			int[] index1 = this.getModel().batchCreateNewEntryRow("bcmdimmapentity", bcmModelDimensions.size());
			for (SimpleObject value : bcmModelDimensions.values()) {
				DynamicObject rowEntity = this.getModel().getEntryRowEntity("bcmdimmapentity", index1[j++]);
				String number = value.getNumber();
				rowEntity.set("bcmdimsourcenumber", number);
				rowEntity.set("bcmdimsourcename", value.getName());

				SimpleObject defaultPointSrcMem = getDefaultPointSrcMem(number, value.getId(), bcmDimNoneMemMap,
						bcmDimensionMemberModelMap);
				if (defaultPointSrcMem != null) {
					rowEntity.set("bcmpointsourcemem", defaultPointSrcMem.getNumber());
					rowEntity.set("bcmpointsourceshow", defaultPointSrcMem.getName());
				}
			}
		}

		this.getModel().endInit();
		this.getView().updateView("bcmdimmapentity");
	}

	/**
	 * 获取源体系的源维度列表。过滤掉期间和年度维度。
	 * 
	 * @param srcModelId 源体系id
	 * @return K=源维度编码,V=源维度
	 */
	private Map<String, SimpleObject> getBcmModelDimension(Long srcModelId) {
		// Period and Year are excluded, so they never appear as source rows; the budget period row
		// uses Year-Period instead. The LinkedHashMap keeps the query order, which sets the order
		// of any rows added from it. Both branches return a new mutable map that callers shrink
		// with remove.
		HashSet<String> ignoreBcmDims = Sets.newHashSet("Period", "Year");
		QFilter qFilter = new QFilter("model", "=", srcModelId);
		qFilter.and("number", "not in", ignoreBcmDims);
		DynamicObjectCollection query = QueryServiceHelper.query("bcm_dimension", "id,number,name",
				qFilter.toArray());
		if (CollectionUtils.isNotEmpty(query)) {
			Map<String, SimpleObject> bcmDims = new LinkedHashMap<>(query.size());
			for (DynamicObject object : query) {
				long id = object.getLong("id");
				String number = object.getString("number");
				String name = object.getString("name");
				bcmDims.put(number, new SimpleObject(id, name, number));
			}
			return bcmDims;
		}
		return new HashMap<>(0);
	}

	@Override
	public void click(EventObject evt) {
		// Routes the click listeners registered in registerListener to the custom pickers.
		super.click(evt);
		Control source = (Control) evt.getSource();
		String sourceKey = source.getKey();
		if (SRC_DIM_NAME.equals(sourceKey)) {
			sourceDimNameSelect();
		} else if (POINT_SRC_MEM.equals(sourceKey)) {
			pointSrcDimMemberSelect();
		} else if ("srcrangemembers".equals(sourceKey)) {
			sourceOrgRangeBeforeF7();
		}
	}

	/**
	 * 源维度名称选择
	 */
	private void sourceDimNameSelect() {
		// Opens a bcm_dimension list of the source dimensions this row may take. The list leaves
		// out the fixed BCM dimensions and keeps only dimensions that sit in source-only rows,
		// plus the row's current one.
		Long sourceModelId = getSourceModelId();
		if (IDUtils.isEmptyLong(sourceModelId)) {
			return;
		}
		String ebDimNum = (String) this.getModel().getValue("bcmdimtarnumber");
		IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		Dimension dimension = modelCacheHelper.getDimension(ebDimNum);
		// This is the same rule that locks the column in dimMappingEntryBindData, so a locked row
		// cannot reach the picker through a click either.
		if (!isEnableSetSourceField(dimension)) {
			return;
		}
		// 源组织, 科目, 年, 期间, 公司间,审计轨迹,货币单位,变更类型,业务场景在BCM中时默认维度，不允许设置变更
		Set<String> unableSelectBcmDimNum = Sets.newHashSet(DimTypesEnum.ENTITY.getNumber(),
				DimTypesEnum.ACCOUNT.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(),
				DimTypesEnum.INTERCOMPANY.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber(),
				DimTypesEnum.CURRENCY.getNumber(), DimTypesEnum.CHANGETYPE.getNumber(),
				DimTypesEnum.SCENARIO.getNumber());
		String bcmDimNum = (String) this.getModel().getValue("bcmdimsourcenumber");
		Long selectedSourceDimId = getSelectedSourceDimId(sourceModelId, bcmDimNum);

		// 获取本分录中未维护的源维度编码
		Set<String> noMappingBcmDim = getNoMappingBcmDim();
		// 当前维度始终可选择
		noMappingBcmDim.add(bcmDimNum);

		ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bcm_dimension", false);
		listShowParameter.setCloseCallBack(new CloseCallBack(this, "sourceDimNameSelect"));
		List<QFilter> qFilters = new ArrayList<>(4);
		qFilters.add(new QFilter("number", "not in", unableSelectBcmDimNum));
		qFilters.add(new QFilter("number", "in", noMappingBcmDim));
		qFilters.add(new QFilter("model", "=", sourceModelId));
		listShowParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
		// Preselects the row's current source dimension. A Year-Period row preselects Year, and 0
		// means no preselection is found.
		listShowParameter.setSelectedRow(selectedSourceDimId);
		this.getView().showForm(listShowParameter);
	}

	/**
	 * 获取当前选中的源维度的id。
	 * 
	 * @param sourceModelId 源体系id
	 * @param bcmDimNum     源维度编码
	 * @return 源维度id
	 */
	private Long getSelectedSourceDimId(Long sourceModelId, String bcmDimNum) {
		// 财年-期间统一按财年维度处理
		if (YEAR_PERIOD.equals(bcmDimNum)) {
			bcmDimNum = "Year";
		}
		if (StringUtils.isNotEmpty(bcmDimNum)) {
			QFilter qFilter = new QFilter("model", "=", sourceModelId);
			qFilter.and("number", "=", bcmDimNum);
			DynamicObject object = QueryServiceHelper.queryOne("bcm_dimension", "id", qFilter.toArray());
			if (object != null) {
				return object.getLong("id");
			}
		}
		return 0L;
	}

	/**
	 * 从维度映射分录中，获取未设置目标维度的源维度编码。
	 */
	private Set<String> getNoMappingBcmDim() {
		// Source-only rows are the ones whose source dimension is still free for another row to
		// claim.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("bcmdimmapentity");
		Set<String> noMappingBcmDim = new HashSet<>(16);
		if (CollectionUtils.isNotEmpty(entryEntity)) {
			for (DynamicObject object : entryEntity) {
				String tarDim = object.getString("bcmdimtarnumber");
				String sourceDim = object.getString("bcmdimsourcenumber");
				if (StringUtils.isEmpty(tarDim) && StringUtils.isNotEmpty(sourceDim)) {
					noMappingBcmDim.add(sourceDim);
				}
			}
		}
		return noMappingBcmDim;
	}

	/**
	 * 源固定点值选择
	 */
	private void pointSrcDimMemberSelect() {
		// The picker opens only when a source model and a source number exist and the dimension
		// allows a fixed source member. It then also needs the model record and the dimension
		// record.
		Long sourceModelId = getSourceModelId();
		if (IDUtils.isEmptyLong(sourceModelId)) {
			return;
		}
		// 源维度编码
		String srcDimNumber = (String) this.getModel().getValue("bcmdimsourcenumber");
		if (StringUtils.isEmpty(srcDimNumber)) {
			return;
		}
		if (!this.isEnableSetPointSrcMem(srcDimNumber)) {
			return;
		}

		DynamicObject sourceModel = BusinessDataServiceHelper.loadSingleFromCache(sourceModelId, "bcm_model",
				"id,number,shownumber");
		if (sourceModel == null) {
			return;
		}

		SimpleObject sourceDim = getSourceDim(sourceModelId, srcDimNumber);
		if (sourceDim == null) {
			return;
		}

		String pointSrcMem = (String) this.getModel().getValue("bcmpointsourcemem");
		// Resolves the current fixed member, so the picker can preselect it as an id, number and
		// name triple.
		SimpleObject selectPointSrcMem = getPointSourceDimMemObject(sourceModelId, srcDimNumber, pointSrcMem);

		String sourceModelNum = sourceModel.getString("number");
		Long dimId = sourceDim.getId();
		String dimNum = sourceDim.getNumber();
		String dimName = sourceDim.getName();

		MemberF7Parameter f7Param = new MemberF7Parameter();
		f7Param.setEbModelId(this.getModelId());
		f7Param.setModelId(sourceModelId);
		f7Param.setModelNumber(sourceModelNum);
		f7Param.setDimensionId(dimId);
		f7Param.setDimensionNumber(dimNum);
		f7Param.setDimensionName(dimName);
		f7Param.setReturnClassName(ListSelectedRowCollection.class.getName());
		// Single selection matches the callback, which reads only the first returned row.
		f7Param.setMultiSelect(false);
		if (selectPointSrcMem != null) {
			List<String[]> members = new ArrayList<>();
			members.add(new String[] { String.valueOf(selectPointSrcMem.getId()), selectPointSrcMem.getNumber(),
					selectPointSrcMem.getName() });
			f7Param.setSelectedVirtualMember(members);
		}
		NewF7Utils.openVirtualF74JC(getView(), f7Param, new CloseCallBack(this, "pointSrcDimMemberSelect"));
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		// The action ids here match the ones passed to each CloseCallBack when its picker was
		// opened.
		String backKey = event.getActionId();
		Object returnData = event.getReturnData();
		if ("sourceDimNameSelect".equals(backKey)) {
			sourceDimNameSelectCallBack(returnData);
		} else if ("pointSrcDimMemberSelect".equals(backKey)) {
			pointSrcDimMemberSelectCallBack(returnData);
		} else if ("sourceRangeOrgMemSelect".equals(backKey)) {
			sourceRangeOrgMemSelect(returnData);
		}
	}

	/**
	 * 参与范围组织选择回调
	 * 
	 * @param returnData 回调数据。
	 */
	private void sourceRangeOrgMemSelect(Object returnData) {
		// The display text joins every returned name with ";", while the ids are de-duplicated
		// before being stored in srcrangememrecord.
		if (returnData instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection objects = (ListSelectedRowCollection) returnData;
			Object[] array = objects.stream().map(ListSelectedRow::getName).toArray();
			Object[] ids = objects.stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().toArray();
			this.getModel().setValue("srcrangemembers", StringUtils.join(array, ";"));
			this.getModel().setValue("srcrangememrecord", ids);
		}
	}

	/**
	 * 源固定点值选择回调
	 * 
	 * @param returnData 回调数据。
	 */
	private void pointSrcDimMemberSelectCallBack(Object returnData) {
		// A fixed source member excludes a member mapping, so the mapping is cleared together with
		// setting the member. This mirrors dimMemMapChanged, and the range entry is rebuilt
		// afterwards.
		if (returnData instanceof ListSelectedRowCollection) {
			ListSelectedRow selectedRow = ((ListSelectedRowCollection) returnData).get(0);
			String name = selectedRow.getName();
			String number = selectedRow.getNumber();

			this.getModel().beginInit();
			this.getModel().setValue("bcmpointsourceshow", name);
			this.getModel().setValue("bcmpointsourcemem", number);
			this.getModel().setValue("bcmdimmemmap", null);
			this.getModel().endInit();
			this.getView().updateView("bcmdimmapentity");
			updateIntegrationRangeEntry(false);
		}
	}

	@Override
	protected void pointDimMemberSelectCallBack(Object returnData) {
		// Stores the picked fixed target member and clears the mapping. The member's view comes
		// from the row's data map key viewid, and defaults to 0 when the key is absent.
		if (returnData instanceof ListSelectedRowCollection) {
			this.getModel().beginInit();
			ListSelectedRow selectedRow = ((ListSelectedRowCollection) returnData).get(0);
			String number = selectedRow.getNumber();
			String name = selectedRow.getName();

			this.getModel().setValue(getPointTarMemShowFieldKey(), name);
			this.getModel().setValue(getPointTarMemFieldKey(), number);
			this.getModel().setValue(getDimMappingFieldKey(), null);
			if (selectedRow.getDataMap() != null) {
				this.getModel().setValue("bcmpointtarmemview",
						selectedRow.getDataMap().getOrDefault("viewid", 0L));
			}

			this.getModel().endInit();
			this.getView().updateView(this.getDimMappingEntryKey());
			updateIntegrationRangeEntry(false);
		}
	}

	/**
	 * 源维度名称选择回调
	 * 
	 * @param returnData 回调数据。
	 */
	private void sourceDimNameSelectCallBack(Object returnData) {
		// The fixed members are captured before any edit. Otherwise the row losing its source
		// dimension would lose its remembered member.
		if (returnData instanceof ListSelectedRowCollection) {
			// 为了再重新加载分录时，保留之前设置过的固定点值，需要保存之前维护过的源维度的固定点值。
			Map<String, SimpleObject> memoryPointSrcMemMap = getSelectedPointSrcMemMap();
			ListSelectedRow selectedRow = ((ListSelectedRowCollection) returnData).get(0);
			String number = selectedRow.getNumber();
			String name = selectedRow.getName();

			this.getModel().beginInit();
			this.getModel().setValue("bcmdimsourcenumber", number);
			this.getModel().setValue("bcmdimsourcename", name);
			// 源维度变更时，需要将其下的目标维度成员映射置空
			this.getModel().setValue("bcmdimmemmap", null);

			// If the picked source dimension already had a fixed member on its source-only row,
			// that member moves to this row before the source-only row is deleted.
			SimpleObject simpleObject = memoryPointSrcMemMap.get(number);
			if (simpleObject != null) {
				this.getModel().setValue("bcmpointsourceshow", simpleObject.getName());
				this.getModel().setValue("bcmpointsourcemem", simpleObject.getNumber());
			}
			updateMapEntryAfterBcmDimChanged(memoryPointSrcMemMap);
			this.getModel().endInit();
			this.getView().updateView("bcmdimmapentity");
		}
	}

	/**
	 * 源维度名称变化后，需要重新加载分录，但是需要特殊处理数据集维度以及固定值点，需要存在的依旧存在，不存在的删除，之前设置过的固定点值可以允许保留。
	 * 
	 * @param memoryPointSrcMemMap 源维度固定点值缓存
	 */
	private void updateMapEntryAfterBcmDimChanged(Map<String, SimpleObject> memoryPointSrcMemMap) {
		// Runs in two phases. First it deletes every source-only row, since each one may now be a
		// duplicate. Then it re-adds a row for every source dimension that no surviving row
		// references, restoring remembered fixed members rather than defaults.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("bcmdimmapentity");
		if (CollectionUtils.isNotEmpty(entryEntity)) {
			Set<Integer> needDelRows = new HashSet<>(16);
			for (DynamicObject object : entryEntity) {
				String bcmDimNum = object.getString("bcmdimsourcenumber");
				String ebDimNum = object.getString("bcmdimtarnumber");
				if (StringUtils.isEmpty(ebDimNum) && StringUtils.isNotEmpty(bcmDimNum)) {
					// seq is 1-based while deleteEntryRows takes 0-based indexes, so a row with
					// seq 5 is deleted as index 4.
					needDelRows.add(object.getInt("seq") - 1);
				}
			}
			if (needDelRows.size() > 0) {
				this.getModel().deleteEntryRows("bcmdimmapentity",
						needDelRows.stream().mapToInt((x) -> x).toArray());
			}
			Map<String, SimpleObject> bcmModelDimensions = this.getBcmModelDimension(this.getSourceModelId());
			for (DynamicObject object : entryEntity) {
				String bcmDimNum = object.getString("bcmdimsourcenumber");
				bcmModelDimensions.remove(bcmDimNum);
			}
			if (bcmModelDimensions.size() > 0) {
				int[] index = this.getModel().batchCreateNewEntryRow("bcmdimmapentity", bcmModelDimensions.size());
				int i = 0;
				for (Map.Entry<String, SimpleObject> entry : bcmModelDimensions.entrySet()) {
					SimpleObject value = entry.getValue();
					DynamicObject rowEntity = this.getModel().getEntryRowEntity("bcmdimmapentity", index[i++]);
					rowEntity.set("bcmdimsourcenumber", value.getNumber());
					rowEntity.set("bcmdimsourcename", value.getName());
					SimpleObject memoryPointSrcMem = memoryPointSrcMemMap.get(value.getNumber());
					if (memoryPointSrcMem != null) {
						rowEntity.set("bcmpointsourceshow", memoryPointSrcMem.getName());
						rowEntity.set("bcmpointsourcemem", memoryPointSrcMem.getNumber());
					}
				}
			}
		}
	}

	/**
	 * 保存前校验维度映射、集成范围和维度视图。
	 * 目标维度和源维度都有填写时，目标固定点值和源固定点值任意一个有填写都要填写另一个。
	 */
	@Override
	protected void beforeDoSave() {
		// The base checks run first. Then the mapping rows, the integration range and the
		// dimension views are checked in turn; any of them can abort the save by throwing.
		super.beforeDoSave();
		checkDimMappingInfo();
		checkInterRangeInfo();
		checkDimView();
	}

	/**
	 * Enforces three rules. A source-only row needs a fixed source member. A target-only row needs
	 * a fixed target member. A row with both dimensions has either no fixed member or both. The
	 * first two collect names and report them after the loop, while the third throws at the first
	 * offending row.
	 */
	private void checkDimMappingInfo() {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("bcmdimmapentity");
		if (CollectionUtils.isNotEmpty(entryEntity)) {
			Set<String> invalidBcmDimName = new HashSet<>(16);
			Set<String> invalidEbDimName = new HashSet<>(16);
			for (DynamicObject object : entryEntity) {
				String bcmDim = object.getString("bcmdimsourcenumber");
				String bcmDimName = object.getString("bcmdimsourcename");
				String pointSrcMem = object.getString("bcmpointsourcemem");
				String ebDimName = object.getString("bcmdimtarname");
				String ebDim = object.getString("bcmdimtarnumber");
				String pointTarMem = object.getString("bcmpointtarmem");
				Long mappingId = object.getLong("bcmdimmemmap_id");
				// 源维度有填写，目标维度无填写，源固定点为空，该源维度没有映射
				if (StringUtils.isEmpty(ebDim) && StringUtils.isEmpty(pointSrcMem)
						&& StringUtils.isNotEmpty(bcmDim) && StringUtils.isNotEmpty(bcmDimName)) {
					invalidBcmDimName.add(bcmDimName);
				}
				// 目标维度有填写，源维度无填写，目标固定点为空，该目标维度无指定成员维护。
				if (StringUtils.isEmpty(bcmDim) && StringUtils.isEmpty(pointTarMem)
						&& StringUtils.isNotEmpty(ebDim) && StringUtils.isNotEmpty(ebDimName)) {
					invalidEbDimName.add(ebDimName);
				}
				// 源维度和目标都有填写，源固定点和目标固定点都为空，则认为是正常维度维护。只有源固定点时，必须存在目标固定点
				if (StringUtils.isNotEmpty(bcmDim) && StringUtils.isNotEmpty(ebDim)
						&&
						// 源固定点有值，但是目标固定点无值
						(StringUtils.isNotEmpty(pointSrcMem) && StringUtils.isEmpty(pointTarMem)
								||
								// 目标固定点有值，但是源固定点无值
								StringUtils.isNotEmpty(pointTarMem) && StringUtils.isEmpty(pointSrcMem))) {
					throw new KDBizException(ResManager.loadResFormat(
							"请配置目标维度-%1维度的目标成员/源成员。", "BCMDataIntegrationPlugin_16", "epm-eb-formplugin", ebDimName));
				}
				// 目标维度为有视图的维度时，记录其维度映射
				if (!View.NoViewDimNums.contains(ebDim) && IDUtils.isNotEmptyLong(mappingId)) {
					// Mapping ids are grouped by target dimension in the base-class map
					// dimToDimMappingIdMap, but only for dimensions outside View.NoViewDimNums.
					dimToDimMappingIdMap.computeIfAbsent(ebDim, e -> new HashSet<>(16)).add(mappingId);
				}
			}
			if (invalidBcmDimName.size() > 0) {
				throw new KDBizException(ResManager.loadResFormat("请配置源维度“%1”的源成员。",
						"BCMDataIntegrationPlugin_2", "epm-eb-formplugin", StringUtils.join(invalidBcmDimName.toArray(), ",")));
			}
			if (invalidEbDimName.size() > 0) {
				throw new KDBizException(ResManager.loadResFormat("请配置目标维度“%1”的指定目标成员。",
						"BCMDataIntegrationPlugin_17", "epm-eb-formplugin", StringUtils.join(invalidEbDimName.toArray(), ",")));
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		super.beforeF7Select(event);
		// Only the source model and org view lookups are narrowed here; other F7 fields are left
		// to the base class.
		String name = event.getProperty().getName();
		if ("srcmodel".equals(name)) {
			sourceModelBeforeF7(event);
		} else if ("srcorgview".equals(name)) {
			sourceOrgViewBeforeF7(event);
		}
	}

	@Override
	protected QFilter getDimMappingFilter() {
		// Builds the filter for the member-mapping picker. With no target dimension it returns
		// null silently. A missing source dimension, source model, org view (for Entity only) or
		// dimension record returns null with a tip.
		String ebDimNum = (String) this.getModel().getValue("bcmdimtarnumber");
		if (StringUtils.isEmpty(ebDimNum)) {
			return null;
		}
		String bcmDimNum = (String) this.getModel().getValue("bcmdimsourcenumber");
		if (StringUtils.isEmpty(bcmDimNum)) {
			getView().showTipNotification(ResManager.loadKDString("请选择源维度。", "BCMDataIntegrationPlugin_3", "epm-eb-formplugin"));
			return null;
		}
		Long sourceModelId = getSourceModelId();
		if (IDUtils.isEmptyLong(sourceModelId)) {
			getView().showTipNotification(ResManager.loadKDString("请选择源体系。", "BCMDataIntegrationPlugin_4", "epm-eb-formplugin"));
			return null;
		}
		Long sourceOrgViewId = null;
		if ("Entity".equals(bcmDimNum)) {
			sourceOrgViewId = getSourceOrgViewId();
			if (IDUtils.isEmptyLong(sourceOrgViewId)) {
				getView().showTipNotification(ResManager.loadKDString("请选择源组织视图。", "BCMDataIntegrationPlugin_5", "epm-eb-formplugin"));
				return null;
			}
		}
		SimpleObject sourceDim = getSourceDim(sourceModelId, bcmDimNum);
		if (sourceDim == null) {
			getView()
					.showTipNotification(ResManager.loadKDString("源维度id未获取到，当前源维度不存在可能被删除。", "BCMDataIntegrationPlugin_6", "epm-eb-formplugin"));
			return null;
		}
		Long modelId = this.getModelId();
		long datasetId = this.getDatasetId();
		Long sourceDimId = sourceDim.getId();
		IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		// The target dimension is read from the cache without a null check; the early return above
		// only guarantees that the row has a target number.
		Long dimensionId = modelCacheHelper.getDimension(ebDimNum).getId();

		List<Long> viewIds = modelCacheHelper.getViewGroupViewsByDataSetAndDimNumber(datasetId, ebDimNum);

		// The filter is built for the INPUT direction from the source model, source dimension,
		// optional org view, target model, dataset, target dimension and the dataset's view-group
		// views for that dimension.
		return EASDataIntegrationUtil.getBcmDimMemberMapFilter(DataIntegrationType.INPUT, sourceModelId, sourceDimId,
				sourceOrgViewId, modelId, datasetId, dimensionId, viewIds);
	}

	/**
	 * 获取源维度。
	 * 
	 * @param sourceModelId 源体系id
	 * @param bcmDimNum     源维度编码
	 * @return 源维度模型
	 */
	private SimpleObject getSourceDim(Long sourceModelId, String bcmDimNum) {
		// 财年-期间统一获取年度
		if (YEAR_PERIOD.equals(bcmDimNum)) {
			bcmDimNum = "Year";
		}
		QFilter qFilter = new QFilter("model", "=", sourceModelId).and("number", "=", bcmDimNum);
		DynamicObject object = QueryServiceHelper.queryOne("bcm_dimension", "id,number,name", qFilter.toArray());
		if (object != null) {
			return new SimpleObject(object.getLong("id"), object.getString("name"), object.getString("number"));
		}
		return null;
	}

	/**
	 * 源范围组织成员选择
	 */
	private void sourceOrgRangeBeforeF7() {
		// Throwing a KDBizException stops the picker and shows the message when the model, org
		// view or Entity dimension is missing.
		DynamicObject sourceModel = BusinessDataServiceHelper.loadSingleFromCache(getSourceModelId(), "bcm_model",
				"id,number,shownumber");
		if (sourceModel == null) {
			throw new KDBizException(ResManager.loadKDString("请选择源体系。", "BCMDataIntegrationPlugin_4", "epm-eb-formplugin"));
		}
		DynamicObject srcOrgView = (DynamicObject) this.getModel().getValue("srcorgview");
		if (srcOrgView == null) {
			throw new KDBizException(ResManager.loadKDString("请选择源组织视图。", "BCMDataIntegrationPlugin_5", "epm-eb-formplugin"));
		}
		Long sourceModelId = sourceModel.getLong("id");
		SimpleObject sourceDim = getSourceDim(sourceModelId, "Entity");
		if (sourceDim == null) {
			throw new KDBizException(ResManager.loadKDString("找不到当前体系的组织维度。", "BCMDataIntegrationPlugin_18", "epm-eb-formplugin"));
		}
		String sourceModelNum = sourceModel.getString("number");
		Long dimId = sourceDim.getId();
		String dimNum = sourceDim.getNumber();
		String dimName = sourceDim.getName();
		String viewNumber = srcOrgView.getString("number");

		MemberF7Parameter f7Param = new MemberF7Parameter();
		f7Param.setEbModelId(this.getModelId());
		f7Param.setModelId(sourceModelId);
		f7Param.setModelNumber(sourceModelNum);
		f7Param.setDimensionId(dimId);
		f7Param.setDimensionNumber(dimNum);
		f7Param.setDimensionName(dimName);
		// 组织视图
		f7Param.setSchemaNumber(viewNumber);
		f7Param.setReturnClassName(ListSelectedRowCollection.class.getName());
		// Members already in the stored range are passed as preselected id, number and name
		// triples.
		DynamicObjectCollection selectedMems = (DynamicObjectCollection) this.getModel().getValue("srcrangememrecord");
		if (CollectionUtils.isNotEmpty(selectedMems)) {
			List<String[]> members = new ArrayList<>(10);
			for (DynamicObject selectedMem : selectedMems) {
				DynamicObject memDynamicObject = selectedMem.getDynamicObject("fbasedataid");
				members.add(new String[] { memDynamicObject.getString("id"), memDynamicObject.getString("number"),
						memDynamicObject.getString("name") });
			}
			f7Param.setSelectedVirtualMember(members);
		}

		NewF7Utils.openVirtualF74JC(getView(), f7Param, new CloseCallBack(this, "sourceRangeOrgMemSelect"));
	}

	/**
	 * 源组织视图只能选择源体系下的视图。
	 */
	private void sourceOrgViewBeforeF7(BeforeF7SelectEvent event) {
		DynamicObject sourceModel = (DynamicObject) this.getModel().getValue("srcmodel");
		if (sourceModel == null) {
			throw new KDBizException(ResManager.loadKDString("请选择源体系。", "BCMDataIntegrationPlugin_4", "epm-eb-formplugin"));
		}
		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		// The model filter is added to the control's existing filters, so the list shows only
		// views of the chosen source model.
		List<QFilter> qFilters = ((BasedataEdit) this.getControl("srcorgview")).getQFilters();
		if (qFilters == null) {
			qFilters = new ArrayList<>(16);
		}
		qFilters.add(new QFilter("model", "=", sourceModel.getLong("id")));
		showParameter.setCustomParam("custom", 1);
		showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
	}

	/**
	 * 只能选择有权限的源体系。
	 */
	private void sourceModelBeforeF7(BeforeF7SelectEvent event) {
		// The default list filter is switched off and replaced by a number filter. The allowed
		// numbers are the keys of the map returned by the bcm service getModels. A null reply
		// yields an empty number set.
		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		showParameter.setCustomParam("noNeedDefaultQFilter", true);
		Map<String, Object> permModelInfo = (Map<String, Object>) DispatchServiceHelper.invokeBizService("fi", "bcm",
				"BIModelService", "getModels", new Object[0]);
		Set<String> modelNumbers = new HashSet<>(16);
		if (permModelInfo != null) {
			modelNumbers.addAll(permModelInfo.keySet());
		}
		showParameter.getListFilterParameter().getQFilters().add(new QFilter("number", "in", modelNumbers));
	}

	/**
	 * 获取源维度的默认固定点。只针对在bcm中的默认公用维度
	 * 
	 * @return 维度的默认固定点，没有时返回null
	 */
	private SimpleObject getDefaultPointSrcMem(String bcmDimNumber, Long bcmDimId,
			Map<Long, SimpleObject> bcmDimNoneMemMap, Map<Long, String> bcmDimensionMemberModelMap) {
		// 通过数据库获取的默认空成员, 如果包含固定值点是默认空成员
		if (bcmDimNoneMemMap.containsKey(bcmDimId)) {
			return bcmDimNoneMemMap.get(bcmDimId);
		}
		// 默认公用维度
		String defaultPointSrcMemNum = null;
		switch (bcmDimNumber) {
		case "AuditTrail":
			defaultPointSrcMemNum = "RptDS";
			break;
		case "Currency":
			defaultPointSrcMemNum = "CNY";
			break;
		case "ChangeType":
			defaultPointSrcMemNum = "CurrentPeriod";
			break;
		case "Scenario":
			defaultPointSrcMemNum = "MRpt";
			break;
		case "Process":
			defaultPointSrcMemNum = "EIRpt";
			break;
		case "MultiGAAP":
			defaultPointSrcMemNum = "IFRS";
			break;
		case "DataSort":
			defaultPointSrcMemNum = "Actual";
			break;
		case "InternalCompany":
			defaultPointSrcMemNum = "ICNone";
			break;
		default:
			// 非默认公用维度，默认无默认固定点
			return null;
		}
		String memberModel = bcmDimensionMemberModelMap.get(bcmDimId);
		if (memberModel == null) {
			return null;
		}
		// For example, a Currency dimension with no None member resolves member CNY within its own
		// member entity.
		QFilter qFilter = new QFilter("dimension", "=", bcmDimId).and("number", "=", defaultPointSrcMemNum);
		DynamicObject object = QueryServiceHelper.queryOne(memberModel, "id,number,name", qFilter.toArray());
		if (object == null) {
			return null;
		}
		return new SimpleObject(object.getLong("id"), object.getString("name"), object.getString("number"));
	}

	/**
	 * 源固定点值字段控制
	 */
	private boolean isEnableSetPointSrcMem(String bcmDimNumber) {
		// Returns true for the listed dimension types and for any number not found in
		// DimTypesEnum, such as custom dimensions. Returns false for empty numbers, Year-Period
		// and the other enum types such as Entity or Account.
		if (StringUtils.isEmpty(bcmDimNumber)) {
			return false;
		}
		if (YEAR_PERIOD.equals(bcmDimNumber)) {
			return false;
		}

		return DimTypesEnum.INTERCOMPANY.getNumber().equals(bcmDimNumber)
				|| DimTypesEnum.AUDITTRIAL.getNumber().equals(bcmDimNumber)
				|| DimTypesEnum.CURRENCY.getNumber().equals(bcmDimNumber)
				|| DimTypesEnum.CHANGETYPE.getNumber().equals(bcmDimNumber)
				|| DimTypesEnum.SCENARIO.getNumber().equals(bcmDimNumber)
				|| DimTypesEnum.PROCESS.getNumber().equals(bcmDimNumber)
				|| DimTypesEnum.MULTIGAAP.getNumber().equals(bcmDimNumber)
				|| DimTypesEnum.DATASORT.getNumber().equals(bcmDimNumber)
				|| DimTypesEnum.MYCOMPANY.getNumber().equals(bcmDimNumber)
				|| !DimTypesEnum.include(bcmDimNumber);
	}

	/**
	 * 获取已设置目标维度但未指定目标成员的维度编码。
	 */
	@Override
	protected Set<String> getDimMapNoSetMembersDimNums() {
		// A target dimension that has neither a fixed target member number counts as unset,
		// whatever its mapping or source dimension. Rows with no target are ignored, and an empty
		// entry gives an empty set.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("bcmdimmapentity");
		if (CollectionUtils.isNotEmpty(entryEntity)) {
			Set<String> numbers = new HashSet<>(16);
			for (DynamicObject object : entryEntity) {
				String dimMember = (String) object.get("bcmpointtarmem");
				String dimTarNumber = object.getString("bcmdimtarnumber");
				// 目标维度不为空，但是目标成员为空 时才算是未维护
				if (StringUtils.isNotEmpty(dimTarNumber) && StringUtils.isEmpty(dimMember)) {
					numbers.add(dimTarNumber);
				}
			}
			return numbers;
		}
		return new HashSet<>(0);
	}

	/**
	 * 源维度控制
	 */
	private boolean isEnableSetSourceField(Dimension dimension) {
		// A missing dimension locks the field. Preset dimensions other than Project are locked,
		// except Metric, DataType and Version. Non-preset dimensions and Project stay editable.
		if (dimension == null) {
			return false;
		}
		String dimensionNumber = dimension.getNumber();
		if (dimension.isPreset() && !SysDimensionEnum.Project.getNumber().equals(dimensionNumber)) {
			// 数据类型、度量、版本还是允许设置
			return SysDimensionEnum.Metric.getNumber().equals(dimensionNumber)
					|| SysDimensionEnum.DataType.getNumber().equals(dimensionNumber)
					|| SysDimensionEnum.Version.getNumber().equals(dimensionNumber);
		}
		return true;
	}

	// =================
	// 维度成员映射字段控制
	// =================
	private boolean isEnableSetDimMemMapping(String dimNum, String bcmDimNum) {
		// Both the source and target numbers must be present.
		return StringUtils.isNotEmpty(dimNum) && StringUtils.isNotEmpty(bcmDimNum);
	}

	// ==============
	// 获取字段值
	// ==============

	private Long getSourceModelId() {
		// Returns 0L rather than null when no model is chosen, so callers can test the value with
		// IDUtils.isEmptyLong.
		DynamicObject value = (DynamicObject) this.getModel().getValue("srcmodel");
		if (value != null) {
			return value.getLong("id");
		}
		return 0L;
	}

	private Long getSourceOrgViewId() {
		DynamicObject value = (DynamicObject) this.getModel().getValue("srcorgview");
		if (value != null) {
			return value.getLong("id");
		}
		return 0L;
	}

	/**
	 * These overrides give the base class the field keys of this form's mapping entry, so shared
	 * logic such as pointDimMemberSelectCallBack writes to the right columns.
	 */
	@Override
	String getTarDimNumberFieldKey() {
		return "bcmdimtarnumber";
	}

	@Override
	String getDimMappingFieldKey() {
		return MEM_MAPPING;
	}

	@Override
	String getPointTarMemFieldKey() {
		return "bcmpointtarmem";
	}

	@Override
	String getPointTarMemShowFieldKey() {
		return POINT_TAR_MEM;
	}

	@Override
	String getDimMappingEntryKey() {
		return "bcmdimmapentity";
	}

	@Override
	Long getDimMappingEntryView(String dimnumber) {
		// Finds the view of the member mapping on the first row that targets dimnumber, reading
		// the view key of its targetsysinfo JSON. Returns 0L when there is no such row, no
		// mapping, no JSON or no view key.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("bcmdimmapentity");
		if (CollectionUtils.isEmpty(entryEntity)) {
			return 0L;
		}
		Optional<DynamicObject> bcmdimtarnumber = entryEntity.stream()
				.filter(x -> dimnumber.equals(x.getString("bcmdimtarnumber"))).findFirst();
		if (bcmdimtarnumber.isPresent()) {
			DynamicObject dynamicObject = bcmdimtarnumber.get();
			DynamicObject bcmdimmemmap = dynamicObject.getDynamicObject(MEM_MAPPING);
			if (bcmdimmemmap != null) {
				String info = bcmdimmemmap.getString("targetsysinfo");
				if (StringUtils.isNotEmpty(info)) {
					Map<String, Object> map = (Map<String, Object>) JSON.parseObject(info, Map.class);
					if (map.containsKey("view")) {
						return IDUtils.toLong(map.get("view"));
					}
				}
			}

		}
		return 0L;
	}

	@Override
	Long getpointTarEntryView(String dimnumber) {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("bcmdimmapentity");
		if (CollectionUtils.isEmpty(entryEntity)) {
			return 0L;
		}
		Optional<DynamicObject> bcmdimtarnumber = entryEntity.stream()
				.filter(x -> dimnumber.equals(x.getString("bcmdimtarnumber"))).findFirst();
		if (bcmdimtarnumber.isPresent()) {
			DynamicObject dynamicObject = bcmdimtarnumber.get();
			return dynamicObject.getLong("bcmpointtarmemview.id");
		}
		return 0L;
	}
}
