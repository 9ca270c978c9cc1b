/*
 * Drives an OLAP log query page that is scoped to one model and one of its datasets. The dataset
 * comes from page parameters, falling back to the model's first dataset. It is kept in a dataset
 * field whose F7 only lists datasets of the current model. Changing that field switches the page
 * with the new ids. Dimension F7s open with per-dimension single or multi selection. The member
 * view each F7 returns is stored in the page cache. getMemberMap later uses those views to expand
 * selected members to detail members and intersect them with the user's read permissions. Cube
 * number, dimension list and validation all depend on the resolved dataset id.
 */
package kd.epm.eb.formplugin.logmanage;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.LanguageUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.epbs.common.cache.model.Member;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.log.olap.AbstractOlapLogPlugin;

public class EpbsOlapLogNewPlugin extends AbstractOlapLogPlugin {
	private static final Log log = LogFactory.getLog(EpbsOlapLogNewPlugin.class);
	private static final String DATASET = "dataset";
	/**
	 * 存放成员选择器查看参数
	 */
	private static final String MEM_VIEW_MAP = "memViewMap";
	/**
	 * 预制单值维度，缓存常用的单值维度
	 */
	private static final Set<String> singleDims = new HashSet<>(Arrays.asList(
			SysDimensionEnum.Entity.getNumber(),
			SysDimensionEnum.BudgetPeriod.getNumber(),
			SysDimensionEnum.Version.getNumber(),
			SysDimensionEnum.Currency.getNumber(),
			SysDimensionEnum.Metric.getNumber(),
			SysDimensionEnum.InternalCompany.getNumber()
	));

	/**
	 * Lazily created cache of operation target key to display name; it lives as long as this
	 * plugin instance, so each metadata lookup happens once.
	 */
	private Map<String, String> entityMap = null; //缓存业务表的描述，多次使用


	@Override
	protected void initData() {
		// Base initialisation runs first, then the dataset field is filled from getDataSetId, so
		// the fallback to the first dataset also applies here.
		super.initData();
		// 设置初始数据集
		getModel().setValue(DATASET, getDataSetId());
	}


	@Override
	protected boolean isCreateDimComponent() {
		// Besides the base rule, dimension components are built only once a dataset is set,
		// because the dimension list is read per dataset.
		if (super.isCreateDimComponent()) {
			//打开界面的时候，同时要检查是不是有值
			Object dimensionObj = this.getModel().getValue("dataset");
			if (dimensionObj == null) {
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addF7SelectListener(this, DATASET);
	}

	protected String getCubeNumber() {
        // 此处已经把EB传统模型的查询逻辑做了兼容
        // 为数据集或兼容的EB模型的第一个数据集的Cube
		IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
		Model modelobj = iModelCacheHelper.getModelobj();
		boolean modelByEB = modelobj.isModelByEB();
		if (modelByEB) {
			return ShrekOlapUtils.getCubeNumber(modelobj);
		} else if (modelobj.isModelByNewEB()){

			List<Dataset> allDatasets = DatasetServiceHelper.getAllDatasets(getModelId());
			return ShrekOlapUtils.getCubeNumber(allDatasets.get(0));
		}
		return ShrekOlapUtils.getCubeNumber(Dataset.of(DatasetServiceHelper.loadDatasets(getDataSetId())));
	}

	@Override
	protected Optional<String> validate() {
		// Base validation errors take precedence; the dataset check runs only when the base check
		// passes.
		Optional<String> validate = super.validate();
		if (validate.isPresent()) {
			return validate;
		}
		if (getDataSetId() == 0) {
			return Optional.of(ResManager.loadKDString("请选择数据集。", "OlapLogPlugin_6", "epm-epbs-formplugin"));
		}
		return validate;
	}

	/**
	 * Turns an entity number into its localized display name; an empty input is returned as is,
	 * and when the entity type is unknown or reading it throws, the raw number is cached and
	 * returned instead.
	 */
	protected String getOpTargetDesc(Map<String, String> opTargetList, String optarget) {
		if (StringUtils.isEmpty(optarget)) {
			return optarget;
		}
		if (null == entityMap) {
			entityMap = Maps.newLinkedHashMapWithExpectedSize(100);
		}
		String entityName = entityMap.computeIfAbsent(optarget, f -> {
			try {
				DynamicObjectType type = EntityMetadataCache.getDataEntityType(f);
				if (type == null) {
					return f;
				}
				return LanguageUtils.getLocaleValue(type.getDisplayName());
			} catch (Exception ex) {
				log.warn("parse-metadata-error", ex);
				return f;
			}
		});
		return entityName;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		super.beforeF7Select(event);

		String name = event.getProperty().getName();
		switch (name) {
			case DATASET:
				// Limits the dataset F7 to datasets of the current model.
				event.getCustomQFilters().add(new QFilter("model", "=", getModelId()));
				break;
		}
	}

	/**
	 * 获取数据集
	 */
	public Long getDataSetId() {
		// Reads the "dataset" page parameter; when that gives 0 and the page was opened with
		// firstvisitPage, the model's first dataset is used. Example: dataset absent,
		// firstvisitPage set, datasets [101, 102] gives 101; with no datasets, 0 is returned.
		Long dataset = IDUtils.toLong(getFormShowParameter().getCustomParam("dataset"));
		// 当前模型的第一个数据集
		if (dataset == 0L && getFormShowParameter().getCustomParam("firstvisitPage") != null){
			List<Dataset> allDatasets = DatasetServiceHelper.getAllDatasets(getModelId());
			if (!allDatasets.isEmpty())
				return allDatasets.get(0).getId();
		}

		return dataset;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if (e.getProperty().getName().equals(DATASET)) {
			// The page is switched only on a real change; re-selecting the same dataset does
			// nothing.
			long datasetId = IDUtils.toLong2(e.getChangeSet()[0].getNewValue());
			long datasetId2 = IDUtils.toLong2(e.getChangeSet()[0].getOldValue());
			if (datasetId != datasetId2) {
				switchPage(pageParams -> {
					// The current model id and the new dataset id are written into the page
					// parameters handed to switchPage.
					Map m = (Map) pageParams;
					m.put("KEY_MODEL_ID", IDUtils.toLong2(getModel().getValue("model")));
					m.put(DATASET, datasetId);
				});
			}
		}
	}

	protected Set<String> getSingleDims() {
		// With custom parameter type "1" no dimension is single-valued, so every dimension F7
		// allows multiple selection; otherwise the preset single-value dimensions apply.
		if (Objects.equals("1", PluginUtils.getCustomParams(getView(), "type"))) {
			return Sets.newHashSet();
		}
		return singleDims;
	}

	protected void openF7(String f7Key, String dimNumber) {
		Long modelId = getModelId();
		Long datasetId = getDataSetId();
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
		// Starts from a single-select member F7 for the dimension and widens it to multi-select
		// for dimensions outside getSingleDims.
		MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, dimNumber);
		f7Param.setReturnClassName(ListSelectedRow.class.getName());
		f7Param.setEnableView(true);

		if (!getSingleDims().contains(dimNumber)) {
			f7Param.setMultiSelect(true);
		}
		f7Param.setBusModelId(modelCache.getBusModelByDataSet(datasetId));

		// Only the Account dimension is scoped to the current dataset.
		if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
			f7Param.setDatasetId(datasetId);
		}

		Object keyValue = this.getModel().getValue(f7Key);
		// Pre-selects previously chosen members only when the field already shows a value.
		if (keyValue != null && StringUtils.isNotEmpty(keyValue.toString())) {
			List<Long> memberIdsFromCache = getMemberIdsFromCache(f7Key);
			if (memberIdsFromCache != null) {
				f7Param.setSelectIds(new HashSet<>(memberIdsFromCache));
			}
		}
		// The callback key is the field key, so closedCallBack can tell which field the selection
		// belongs to.
		NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, f7Key));
	}

	protected Member getMemberByNumber(String dimNumber, String memberNumber) {
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
		Dimension dimension = modelCache.getDimension(dimNumber);
		// Looks the number up in the dimension's member structure and converts the EB member to
		// the epbs Member type; returns null when the number is not found.
		kd.epm.eb.common.cache.impl.Member member = dimension.getStructOfMember(memberNumber);
		if (member != null) {
			return new Member(member.getId(), member.getNumber(), member.getName());
		}
		return null;
	}

	public List<kd.epm.epbs.common.cache.model.Dimension> getDimensionList() {
		// Returns an empty list when the model id is unset or the dataset id is not positive.
		if (IDUtils.isNotNull(getModelId())) {
			IModelCacheHelper modelCache = getIModelCacheHelper();
			Long dataSetId = getDataSetId();
			if (dataSetId != null && dataSetId > 0) {
				List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
				// New EB forms leave out the InternalCompany dimension; otherwise every dimension
				// of the dataset is converted.
				if (this.isNewEbForm()){
					return dimensionList.stream().filter(dimension -> !SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber()))
							.map(e -> new kd.epm.epbs.common.cache.model.Dimension(e.getId(), e.getNumber(), e.getName(),e.getMemberModel(), e.isPreset())).collect(Collectors.toList());
				}
				return dimensionList.stream()
						.map(e -> new kd.epm.epbs.common.cache.model.Dimension(e.getId(), e.getNumber(), e.getName(),
								e.getMemberModel(), e.isPreset())).collect(Collectors.toList());
			}
		}
		return Collections.emptyList();
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent cbe) {
		super.closedCallBack(cbe);
		cacheMemViewMap(cbe);
	}

	private void cacheMemViewMap(ClosedCallBackEvent cbe) {
		// The return data is read as the selected-row collection that openF7 asks the F7 to
		// return; an empty selection leaves the view map unchanged.
		ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) cbe.getReturnData();
		if (CollectionUtils.isEmpty(selectedRows)) return;
		Map<String, Object> dataMap = selectedRows.get(0).getDataMap();
		// Only the first row is read, and its viewid and dimNumber record which member view that
		// dimension was picked in.
		Long viewId = IDUtils.toLong(dataMap.get("viewid"));
		if (IDUtils.isNotEmptyLong(viewId)) {
			Map<String, Long> memViewMap = getMemViewMap();
			memViewMap.put((String) dataMap.get("dimNumber"), viewId);
			// The map is written back to the page cache, because getMemViewMap hands out a fresh
			// deserialized map.
			getPageCache().put(MEM_VIEW_MAP, SerializationUtils.serializeToBase64(memViewMap));
		}
	}

	private Map<String, Long> getMemViewMap() {
		String cache = getPageCache().get(MEM_VIEW_MAP);
		if (cache != null) {
			return (Map<String, Long>) SerializationUtils.deSerializeFromBase64(cache);
		} else {
			// No cached map yet: returns an empty map, which is only persisted once
			// cacheMemViewMap stores a view.
			return new HashMap<>(16);
		}
	}

	/**
	 * 按权限过滤选择的成员
	 */
	protected Map<String, Set<String>> getMemberMap() {
		// Builds dimension number to allowed member numbers for the query. Selected members are
		// expanded with their detail children, using the view recorded for that dimension, and
		// then intersected with the user's read permissions. Unselected dimensions get the
		// permission set itself. Example: selected {A}, detail children {A1, A2}, permitted {A1,
		// X} gives {A1}.
		Long modelId = getModelId();
		Long dataSetId = getDataSetId();

		Map<String, Long> views = getMemViewMap();//成员对应用的视图id

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Map<String, Set<String>> dimMemberMap = Maps.newHashMapWithExpectedSize(16);
		Map<String, Set<String>> permissionMap = Maps.newHashMapWithExpectedSize(16);
		Long bizCtrlRangeId = modelCache.getBusModelByDataSet(dataSetId);

		// 获取权限
		List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
		Map<String, Long> viewIds = modelCache.getViewsByDataSet(dataSetId);
		// Permissions are read for every dimension of the dataset, each with the view id the
		// dataset assigns to that dimension.
		for (kd.epm.eb.common.cache.impl.Dimension dimension : dimensionList) {
			String dimNumber = dimension.getNumber();
			Set<String> permMemberNumbers = DimMembPermHelper.getPermMembNumbers(dimNumber,
					modelId, bizCtrlRangeId, viewIds.get(dimNumber), DimMembPermType.READ, true);
			permissionMap.put(dimNumber, permMemberNumbers);
		}
		// 控件维度映射
		Map<String, String> dimMapping = getDimMapping();
		for (Map.Entry<String, String> entry : dimMapping.entrySet()) {
			String f7key = entry.getKey();
			String dimNumber = entry.getValue();
			List<String> memberNumbersFromCache = getMemberNumbersFromCache(f7key);
			if (memberNumbersFromCache != null) {//已选成员：展开明细成员后与权限成员取交集
				// The selected numbers stay in the set alongside their detail children, so parents
				// are kept too.
				Set<String> memberNumbers = new HashSet<>(memberNumbersFromCache);
				Long view = views.get(dimNumber);
				for (String memberNumber : memberNumbersFromCache) {
					List<kd.epm.eb.common.cache.impl.Member> detailChildren = modelCache.getDetailChildren(modelCache.getMember(dimNumber, view, memberNumber));
					if (detailChildren != null) {
						memberNumbers.addAll(detailChildren.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
					}
				}
				// The set starts with the cached numbers, so it is empty only when the cached list
				// is empty; the method then returns at once with just the dimensions handled so
				// far.
				if (memberNumbers.isEmpty()) {
					//当前用户(dimNumber)维度过滤出来无成员
					log.info("当前用户(" + dimNumber + ")维度过滤出来无成员");
					return dimMemberMap;
				}
				Set<String> permMembNumbers = permissionMap.get(dimNumber);
				if (permMembNumbers == null) {
					dimMemberMap.put(dimNumber, memberNumbers);
				} else {
					// Guava's intersection is an unmodifiable view over both sets, not a copy.
					Set<String> intersection = Sets.intersection(memberNumbers, permMembNumbers);
					dimMemberMap.put(dimNumber, intersection);
				}
			} else {
				//用户对应维度不进行过滤，以此做权限控制
				Set<String> permissionMembers = permissionMap.get(dimNumber);
				if (permissionMembers != null) {
					dimMemberMap.put(dimNumber, permissionMembers);
				}
			}
		}
		return dimMemberMap;
	}

	protected IModelCacheHelper getIModelCacheHelper() {
		return ModelCacheContext.getOrCreate(getModelId());
	}

	protected boolean isNewEbForm(){
		// Defaults to false when there is no view; otherwise it is true only when the page cache
		// holds "true" under newEbForm.
		boolean result = false;
		IFormView view = this.getView();
		if (view != null){
			String formSign = this.getView().getPageCache().get("newEbForm");
			result = "true".equals(formSign);
		}
		return result;
	}
}
