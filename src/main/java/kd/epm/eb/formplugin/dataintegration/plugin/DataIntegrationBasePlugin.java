/*
 * Base form plugin for input-type data integration pages. After data binding it hides the mapping
 * panels, the source fields and the target fields, then fills the integration range entry.
 * Clicking the subclass's show field opens a single-select member picker for the target dimension.
 * The picker's close callback writes the chosen member's name and number, clears the dimension
 * mapping and reloads the default integration range. Subclasses supply the field keys and the set
 * of dimension numbers that have no source members; that set decides which dimensions appear in
 * the integration range.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.StringUtils;

public abstract class DataIntegrationBasePlugin extends AbstractDataIntegrationPlugin {
	// 指标映射控件
	protected static final String METRIC_MAP_FLEX = "flexmetricmap";
	// 自定义维度映射控件
	protected static final String CUSTOM_DIM_MAPPING_FLEX = "flexpanelap2";
	// 总账维度映射控件
	protected static final String GL_DIM_MAPPING_FLEX = "flexpanelap21";
	// 预算维度映射控件
	protected static final String BCM_DIM_MAPPING_FLEX = "flexpanelap22";
	//源对象
	protected static final String SOURCE_OBJ = "sourceobj";
	//源系统
	protected static final String SOURCE_SYS = "sourcesys";
	//指标类型
	protected static final String SOURCE_METRIC_TYPE = "srcmetrictype";
	//单指标
	protected static final String SOURCE_SINGLE_METRIC = "srcsinglemetric";
	//取数类型
	protected static final String SOURCE_GET_DATA_TYPE = "getdatatype";
	//体系（云）
	protected static final String SOURCE_CAL_MODEL = "calculatemodel";
	//方案（云）
	protected static final String SOURCE_CAL_VIEW = "calculateview";
	//组织（云）
	protected static final String SOURCE_CAL_ORG_MEM = "calculateorgmem";
	//账表（云）
	protected static final String SOURCE_ACCOUNT_TABLE = "accounttable";
	//账簿类型
	protected static final String SOURCE_ACCOUNT_BOOK_TYPE = "accountbooktype";
	//期间类型
	protected static final String SOURCE_CAL_PERIOD_TYPE = "calculateperiodtype";
	//币别
	protected static final String SOURCE_CURRENCY = "currency";
	// 源模型
	protected static final String SOURCE_MODEL = "srcmodel";
	// 源组织视图
	protected static final String SOURCE_ORG_VIEW = "srcorgview";
	// 源集成范围
	protected static final String SOURCE_RANGE_MEMBERS = "srcrangemembers";
	// 源集成范围数据
	protected static final String SOURCE_RANGE_MEMBERS_RECORD = "srcrangememrecord";
	// 目标系统
	protected static final String TAR_SYSTEM = "targetsys";
	// 目标对象（系统）
	protected static final String TAR_INTER_OBJECT = "targetobj";
	// 自定义维度映射entry
	protected static final String CUSTOM_MAP_ENTRY = "dimmapentity";
	// 总账维度映射entry
	protected static final String GL_MAP_ENTRY = "gldimmapentity";
	// 预算维度映射entry
	protected static final String BCM_MAP_ENTRY = "bcmdimmapentity";
	// 指标映射entry
	protected static final String METRIC_MAP_ENTRY = "metricmapentity";


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The show field key comes from the subclass, and registering it here is what lets click()
		// open the member picker for that field.
		addClickListeners(getPointTarMemShowFieldKey());
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 影藏控件
		getView().setVisible(false, CUSTOM_DIM_MAPPING_FLEX, GL_DIM_MAPPING_FLEX, BCM_DIM_MAPPING_FLEX, METRIC_MAP_FLEX);
		getView().setVisible(false, SOURCE_OBJ, SOURCE_SYS, SOURCE_METRIC_TYPE, SOURCE_SINGLE_METRIC, SOURCE_GET_DATA_TYPE, SOURCE_CAL_MODEL,
				         SOURCE_CAL_VIEW,SOURCE_CAL_ORG_MEM,SOURCE_ACCOUNT_TABLE,SOURCE_ACCOUNT_BOOK_TYPE,SOURCE_CAL_PERIOD_TYPE,
				SOURCE_MODEL, SOURCE_ORG_VIEW, SOURCE_RANGE_MEMBERS, TAR_INTER_OBJECT);
		getView().setVisible(false, TAR_SYSTEM);

		// The range entry is bound only after the fields are hidden, so each load of the page ends
		// with the range entry filled.
		interRangeEntryBindData();
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String backKey = event.getActionId();
		Object returnData = event.getReturnData();
		// This action id must match the one passed to closeCallBack in pointTarDimMemberSelect;
		// any other callback is ignored here.
		if ("pointDimMemberSelect".equals(backKey)) {
			this.pointDimMemberSelectCallBack(returnData);
		}
	}

	protected void pointDimMemberSelectCallBack(Object returnData) {
		if (returnData instanceof ListSelectedRowCollection) {
			// The three setValue calls run between beginInit and endInit, in init mode, so the
			// mapping entry is then refreshed explicitly with updateView.
			getModel().beginInit();

			// The picker is opened in single-select mode, so only the first selected row is read.
			ListSelectedRow selectedRow = ((ListSelectedRowCollection) returnData).get(0);
			String number = selectedRow.getNumber();
			String name = selectedRow.getName();

			getModel().setValue(getPointTarMemShowFieldKey(), name);
			getModel().setValue(getPointTarMemFieldKey(), number);
			// 目标维度变更，需要置空维度映射关系
			getModel().setValue(getDimMappingFieldKey(), null);

			getModel().endInit();
			getView().updateView(getDimMappingEntryKey());
			// 这里加载默认集成范围
			updateIntegrationRangeEntry(false);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String sourceKey = source.getKey();
		if (getPointTarMemShowFieldKey().equals(sourceKey)) {
			// 目标特定成员
			this.pointTarDimMemberSelect();
		}
	}

	/**
	 * 目标特定成员选择
	 */
	protected void pointTarDimMemberSelect() {
		// Without a target dimension number there is nothing to pick from, so the picker is not
		// opened.
		String dimNumber = (String) getModel().getValue(getTarDimNumberFieldKey());
		if (StringUtils.isEmpty(dimNumber)) {
			return;
		}

		long datasetId = getDatasetId();
		Long bizModelId = getBizModelId();
		Long modelId = getModelId();
		IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		// A view held on the current entry takes precedence. Otherwise the dataset's view map,
		// keyed by dimension number, is used, and it may still yield null.
		Long viewId = getpointTarEntryView(dimNumber);

		if(viewId == null){
			// 获取数据集下的方案缓存
			viewId = modelCacheHelper.getViewsByDataSetIncludeBase(datasetId).get(dimNumber);
		}

		// The return type is ListSelectedRow, which matches the instanceof check in
		// pointDimMemberSelectCallBack.
		MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
		// 如设置false则不可选根节点
		f7Param.setCanSelectBudgetPeriodRoot(false);
		// Together with setOnlySelLeaf(true) below, only leaf members of the dimension can be
		// chosen.
		f7Param.setCanSelectRoot(false);
		f7Param.setDatasetId(datasetId);
		f7Param.setBusModelId(bizModelId);
		f7Param.setViewId(viewId);
		f7Param.setOnlySelLeaf(true);
		// 启用视图设置
		f7Param.setEnableView(true);

		// 设置默认选中的成员
		String selectMemNum = (String)getModel().getValue(getPointTarMemFieldKey());
		// The current member is preselected only if its number resolves in the chosen view; an
		// unresolved number is silently skipped.
		if(StringUtils.isNotEmpty(selectMemNum)){
			Member mem = modelCacheHelper.getMember(dimNumber, viewId, selectMemNum);
			if(mem != null){
				f7Param.setSelectId(mem.getId());
			}
		}

		// 成员过滤
		EASDataIntegrationUtil.setF7PermParam(f7Param, modelId, isInput());
		// 弹出选择页面
		NewF7Utils.openF7(getView(), f7Param, NewF7Utils.closeCallBack(this, "pointDimMemberSelect"));
	}

	/**
	 * 是否启用编辑目标特定成员
	 */
	protected boolean isEnableSetPointTarDimMem(Dimension dimension) {
		// A null dimension never allows a specific target member.
		if(dimension == null){
			return false;
		}

		String dimensionNumber = dimension.getNumber();

		boolean isEntity = SysDimensionEnum.Entity.getNumber().equals(dimensionNumber);
		boolean isBudgetPeriod = SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumber);
		boolean isAccount = SysDimensionEnum.Account.getNumber().equals(dimensionNumber);

		// Entity, BudgetPeriod and Account are excluded; any other dimension, for example Version,
		// returns true.
		return !(isEntity || isBudgetPeriod || isAccount);
	}


	/**
	 * 获取目标维度的默认成员
	 */
	protected Member getDefaultPointTarDimMem(Dimension dimension, Map<String, Long> viewMap) {
		String dimensionNumber = dimension.getNumber();
		// The view id may be null when the map has no entry for this dimension; the lookup is
		// still made with that null view.
		Long viewId = viewMap.get(dimensionNumber);

		Member member = null;
		// Each listed dimension has a fixed default member number, for example Currency resolves
		// to the member numbered CNY in the dimension's view.
		if("DataType".equals(dimensionNumber)){
			member = dimension.getMember(viewId,"Actual");
		}else if("AuditTrail".equals(dimensionNumber)){
			member = dimension.getMember(viewId,"EntityInput");
		}else if("Version".equals(dimensionNumber)){
			member = dimension.getMember(viewId,"ACTUAL");
		}else if("Currency".equals(dimensionNumber)){
			member = dimension.getMember(viewId,"CNY");
		}else if("ChangeType".equals(dimensionNumber)){
			member = dimension.getMember(viewId, "DataIntegration"); //数据集成
		}else if("Metric".equals(dimensionNumber)){
			member = dimension.getMember(viewId,"Money");
		}else if(!SysDimensionEnum.include(dimensionNumber,true)
				|| SysDimensionEnum.InternalCompany.getNumber().equals(dimensionNumber)){
			// 取none成员
			member = dimension.getMember(viewId,dimension.getNoneNumber());
		}

		// A dimension that matches none of the branches gets null, as does a fixed number missing
		// from the view.
		return member;
	}

	@Override
	List<Dimension> getIntegrationRangeDimensions(){
		// 集成范围取维度映射中源维度为空的维度
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		// Range dimensions are exactly those the subclass reports as having no source members in
		// the dimension mapping.
		Set<String> dimMapNoSetMembersDimNums = this.getDimMapNoSetMembersDimNums();

		List<Dimension> dimensions = new ArrayList<>(10);
		for(String number : dimMapNoSetMembersDimNums){
			// Each number is resolved through the model cache; the list keeps the set's iteration
			// order, not any fixed order.
			dimensions.add(modelCacheHelper.getDimension(number));
		}

		return dimensions;
	}

	@Override
	DataIntegrationType getDataIntegrationType() {
		// This base class always reports the input direction.
		return DataIntegrationType.INPUT;
	}

	// 目标维度编码字段
	abstract String getTarDimNumberFieldKey();

	// 计划目标特定成员-选择字段key
	abstract String getPointTarMemFieldKey();

	// 计划目标特定成员-展示字段key
	abstract String getPointTarMemShowFieldKey();

	// 维度映射中源维度为空的维度集合
	abstract Set<String> getDimMapNoSetMembersDimNums();
}
