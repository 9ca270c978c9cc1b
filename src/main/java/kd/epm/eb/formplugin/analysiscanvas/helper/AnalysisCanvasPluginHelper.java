/*
 * Static helpers for an analysis-canvas form plugin. They keep per-dimension view ids, the chosen
 * model id and selector ids in the form's page cache, limit the model and dataset F7 lookups, and
 * open member and range pickers. They turn picker results into display text and select items,
 * build DimensionModel lists from entry rows, find saved selectors that share a dimension, and
 * scale numbers by a unit. Shared state lives in the IFormView page cache: a JSON map of dimension
 * number to view id under a caller-chosen key, plus entries keyed "model", "canvasId", and
 * dimension-select column plus dimension number. A typical round trip opens a picker with
 * openNewF7 or openCustomF7Range. The close callback then passes the result to
 * buildSelectF7ReturnValue, which records the view through setDimView, and buildDimensionModel
 * later reads that view map.
 */
package kd.epm.eb.formplugin.analysiscanvas.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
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
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.model.ChartConfigModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.CompareTable;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.SelectModel;
import kd.epm.eb.business.analysiscanvas.model.SplitModel;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasEnum;
import kd.epm.eb.formplugin.qinganalysis.model.TextEditSelectItem;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class AnalysisCanvasPluginHelper {
	private static final String LONG_NUMBER_SPLIT_CHAR = "!";
	/**
	 * Callback name for which the short openCustomF7Range overloads pass enableView as false;
	 * every other callback gets view switching.
	 */
	private static final String CLOSE_CALLBACK_SUB_DIMMEMBER = "closeCallbacksubDimmember";
	/**
	 * Upper limit on distinct member numbers that a multi-select dimension may expand to in
	 * buildDimensionModel.
	 */
	private static final Integer SELECT_MEMBER_SIZE = 100;
	/**
	 * Shared across threads, so formatData locks on it before use, because DecimalFormat keeps
	 * mutable state; the pattern groups thousands and prints at most two fraction digits.
	 */
	private static final DecimalFormat FORMATTER = new DecimalFormat("#,###.##");

	/**
	 * 清除页面缓存中保存的维度视图
	 */
	public static void clearDimViewInPageCache(String key, IFormView formView){
		// After removal, getDimensionView returns an empty object, so getViewId falls back to the
		// business model's default views.
		formView.getPageCache().remove(key);
	}
	/**
	 * 获取页面缓存中保存的维度视图
	 */
	public static JSONObject getDimensionView(String key, IFormView formView){
		String dimViewStr = formView.getPageCache().get(key);
		JSONObject dimensionViews;
		// The cache holds only a JSON string, so the object returned is a fresh parse; changes to
		// it persist only if written back, as setDimView does.
		if (StringUtils.isNotEmpty(dimViewStr)) {
			dimensionViews = JSON.parseObject(dimViewStr);
		} else {
			dimensionViews = new JSONObject();
		}
		return dimensionViews;
	}

	/**
	 * Resolves a view id in this order: the cached view map under viewKey, then the view
	 * registered for the dataset's business model, base views included. When neither has one, an
	 * empty string goes to IDUtils.toLong.
	 */
	public static long getViewId(long modelId, long datasetId, String dimNumber, String viewKey, IFormView formView) {
		JSONObject dimensionViews = getDimensionView(viewKey, formView);
		String viewId = dimensionViews.getString(dimNumber);
		if (StringUtils.isBlank(viewId)) {
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
			Long busModelId = modelCache.getBusModelByDataSet(datasetId);
			Map<String, Long> viewsByDataSet = modelCache.getViewsByBusModelIncludeBase(busModelId);
			viewId = viewsByDataSet.get(dimNumber) == null ? "" : String.valueOf(viewsByDataSet.get(dimNumber));
		}
		return IDUtils.toLong(viewId);
	}

	public static void setDimView(String dimNumber, String viewKey, Object viewId, IFormView formView){
		JSONObject dimensionViews = getDimensionView(viewKey, formView);
		// A null or empty id leaves the cache unchanged, so an earlier view for this dimension is
		// kept; a numeric 0 is still stored as "0".
		if (viewId == null || StringUtils.isEmpty(viewId.toString())){
			return;
		}
		dimensionViews.put(dimNumber, viewId.toString());
		// The whole map is re-serialized, so other dimensions' views under the same key are
		// preserved.
		formView.getPageCache().put(viewKey, dimensionViews.toJSONString());
	}



	/**
	 * 获取主界面模型id
	 */
	public static Long getModelId(IFormView formView) {
		// The model id is cached as a string on first read; later calls return the cached value
		// without consulting the "model" field again until that cache entry is removed.
		String modelId = (String) formView.getPageCache().get("model");
		if (StringUtils.isEmpty(modelId)) {
			DynamicObject value = (DynamicObject) formView.getModel().getValue("model");
			if (value == null) {
				// No model selected yields 0L, which the dataset branch of beforeF7Select treats
				// as empty.
				return 0L;
			}
			modelId = value.getString("id");
			formView.getPageCache().put("model", modelId);
		}
		return IDUtils.toLong(modelId);
	}

	/**
	 * 拦截主界面要选择的对象的基础资料，选择模型限定在权限内，选择数据集限定在所选模型下
	 */
	public static void beforeF7Select(BeforeF7SelectEvent e, IFormView formView) {
		String propName = e.getProperty().getName();
		if ("model".equals(propName)) {
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			BasedataEdit list = (BasedataEdit) formView.getControl("model");
			// Existing control filters are kept and the permission filter is appended to the list
			// returned by the control.
			List<QFilter> qFilterList = list.getQFilters();
			if (qFilterList == null) {
				qFilterList = new ArrayList<>();
			}
			// Models are limited to those the current user reaches through roles for the epm_model
			// object within the app of this view.
			Set<Long> roleModels = FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", ModelUtil.queryApp(formView));
			qFilterList.add(new QFilter("id", "in", roleModels));
			showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
		} else if ("dataset".equals(propName)) {
			// A dataset cannot be picked before a model, because the filter below restricts
			// datasets to the selected model.
			if (!IDUtils.isNotEmptyLong(getModelId(formView))) {
				throw new KDBizException(ResManager.loadKDString("请选择体系。", "AnalysisCanvasDesignPlugin_14", "epm-eb-formplugin", new Object[0]));
			}
			e.addCustomQFilter(new QFilter("model", "=", getModelId(formView)));
		}
	}

	/**
	 * 根据ID从页面缓存中获取选择器对象模型
	 */
	public static SelectModel getSelectorDimModel(String selectorId, IFormView formView){
		// Selectors are saved per canvas; the canvas id comes from the page cache, and the first
		// item whose id matches wins. If none matches, the method returns null.
		String canvasId = (String) formView.getPageCache().get("canvasId");
		List<CustomItem> selectItems = AnalysisCanvasRememberHelper.getSelectItems(canvasId);
		Optional<CustomItem> optional = selectItems.stream().filter(item -> item.getId().equals(selectorId)).findFirst();
		if (optional.isPresent()) {
			CustomItem selectItem = optional.get();
			return ModelHelper.getModel(selectItem, SelectModel.class);
		}
		return null;
	}

	/**
	 * 获取维度选择的成员
	 */
	public static String getSelectMemberStr(SelectModel selectModel,IFormView formView) {
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId(formView));
		DimensionModel dim = selectModel.getDim();
		String dimNumber = dim.getDim();
		List<MemberModel> members = dim.getMems();
		// Members are resolved in the selector's own view for this dimension, not the page's
		// current view.
		Long selectorViewId = getSelectorViewId(selectModel, dimNumber);
		StringBuilder sb = new StringBuilder();
		for (MemberModel memberModel : members) {
			String memberNumber = memberModel.getNum();
			Integer scope = memberModel.getScope();
			Member member = getMember(modelCache, dimNumber, selectorViewId,memberNumber);
			// Members that are missing, or whose view no longer exists, are skipped silently.
			if (member != null) {
				buildMultiSelectF7ReturnValue(sb, member.getName(), scope);
			}
		}
		// Every appended entry ends with a comma, so the last character is cut. Members A with
		// scope ONLY and B with another scope give "A,B<connector><range>," and then
		// "A,B<connector><range>". With no members found the result is "".
		return sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "";
	}

	/**
	 * 根据id获取选择器维度的视图id
	 */
	public static Long getSelectorViewId(String selectorId, String dimNumber, IFormView formView){
		SelectModel  selectModel = getSelectorDimModel(selectorId, formView);
		if(selectModel==null){
			return 0L;
		}
		return getSelectorViewId(selectModel, dimNumber);
	}

	/**
	 * 根据选择器模型获取维度的视图id
	 */
	private static Long getSelectorViewId(SelectModel selectModel, String dimNumber) {
		// A selector without a view map yields 0, which getMember treats as "no view" and looks up
		// without the existence check.
		if (selectModel.getDimensionViews() == null) {
			return 0L;
		}
		return IDUtils.toLong(selectModel.getDimensionViews().getString(dimNumber));
	}


	/**
	 * 设置选定的维度，更新分录字段的值
	 */
	public static void setSelectedDim(ClosedCallBackEvent evt, IFormView formView, AnalysisCanvasEnum field) {
		if (evt.getReturnData() == null) {
			return;
		}
		Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
		// Only an explicit "ok" event from the child form updates the row; cancel or close leaves
		// it unchanged.
		if (!"ok".equals(returnData.get("event"))) {
			return;
		}
		// 获取选择的查询器id
		String selectorId = String.valueOf(returnData.get("id"));
		String canvasId = (String) formView.getPageCache().get("canvasId");
		// 获取选定的维度成员的名称
		String selectMemberStr = "";
		// 获取选择器维度的对象模型，可能为空
		SelectModel selectModel = getSelectorDimModel(selectorId, formView);
		if (selectModel != null) {
			selectMemberStr = getSelectMemberStr(selectModel, formView);
		}

		// 更新分录文本框显示和维度隐藏字段值
		String dimNum = getCurrEntryDim(null, formView, field);
		// 被选中的查询器id，用于生成查询
		formView.getPageCache().put(field.getDimSelect() + dimNum, selectorId);
		// The row index is read from the same entry as the dimension above, so name and members
		// land on the row the user was editing.
		int rowIndex = getCurrEntryRow(formView, field);
		// 设置名称
		formView.getModel().setValue(field.getDimSelect(), AnalysisCanvasRememberHelper.getSelectName(canvasId, selectorId), rowIndex);
		// 设置选定的维度成员名称
		formView.getModel().setValue(field.getDimMember(), selectMemberStr, rowIndex);
	}
	/**
	 * 获取当前表体选择行的维度
	 */
	public static String getCurrEntryDim(Integer rowIndex, IFormView formView){
		if (rowIndex == null) {
			rowIndex = getCurrEntryRow(formView);
		}
		// This overload is fixed to entry "entryentity" and field "dimnumber"; the
		// AnalysisCanvasEnum overload takes entity and column names from the enum.
		DynamicObject row = (DynamicObject) formView.getModel().getEntryRowEntity("entryentity", rowIndex);
		return row.getString("dimnumber");
	}

	/**
	 * 获取当前表体选择行的维度
	 */
	public static String getCurrEntryDim(Integer rowIndex, IFormView formView, AnalysisCanvasEnum field){
		if (rowIndex == null) {
			rowIndex = getCurrEntryRow(formView, field);
		}
		DynamicObject row = (DynamicObject) formView.getModel().getEntryRowEntity(field.getEntity(), rowIndex);
		return row.getString(field.getDimNumber());
	}

	/**
	 * 获取当前表体维度是否多选
	 */
	public static Boolean getCurrEntryIsMulti(IFormView formView){
		DynamicObject row = (DynamicObject) formView.getModel().getEntryRowEntity("entryentity", getCurrEntryRow(formView));
		return row.getBoolean("dimmemberismulti");
	}
	/**
	 * 获取当前表体维度是否多选
	 */
	public static Boolean getCurrEntryIsMulti(IFormView formView, AnalysisCanvasEnum field){
		DynamicObject row = (DynamicObject) formView.getModel().getEntryRowEntity(field.getEntity(), getCurrEntryRow(formView, field));
		return row.getBoolean(field.getDimMultiple());
	}
	/**
	 * 获取当前表体选择行的行号
	 */
	public static int getCurrEntryRow(IFormView formView){
		// Returns the index of the focused row in "entryentity"; both getCurrEntryDim and
		// getCurrEntryIsMulti rely on it when no row is given.
		return formView.getModel().getEntryCurrentRowIndex("entryentity");
	}

	/**
	 * 获取当前表体选择行的行号
	 */
	public static int getCurrEntryRow(IFormView formView, AnalysisCanvasEnum field){
		return formView.getModel().getEntryCurrentRowIndex(field.getEntity());
	}


	/**
	 * Handles two picker result shapes. Both append display text to sb and items to list, both
	 * cache the view through setDimView, and both return (dimNumber, viewId). If the data is
	 * neither shape, both values in the pair stay null.
	 */
	public static Pair<String, Long> buildSelectF7ReturnValue(StringBuilder sb, List<TextEditSelectItem> list, ClosedCallBackEvent evt, String viewKey, IFormView formView) {
		String dimNumber = null;
		Object viewId = null;
		if (evt.getReturnData() instanceof DynamicObjectCollection) {
			DynamicObjectCollection rows = (DynamicObjectCollection) evt.getReturnData();
			// An empty selection is rejected rather than clearing the previous members.
			if (CollectionUtils.isEmpty(rows)) {
				throw new KDBizException(ResManager.loadResFormat("请配置维度成员数据。",
						"AnalysisCanvasBizIndicatorConfigPlugin_2",
						"epm-eb-formplugin", new Object[0]));
			}
			for (DynamicObject row : rows) {
				TextEditSelectItem item = new TextEditSelectItem();
				item.setId(row.getString("memberid"));
				item.setScope(row.getString("scope"));
				item.setNumber(row.getString("number"));
				item.setName(row.getString("name"));
				buildMultiSelectF7ReturnValue(sb, row.getString("name"), row.getInt("scope"));
				list.add(item);
			}
			// Dimension and view come from the first row only, so all rows are taken to share
			// them.
			dimNumber = rows.get(0).getString("dimNum");
			viewId = rows.get(0).getLong("viewid");
			setDimView(dimNumber, viewKey, viewId, formView);
		} else if (evt.getReturnData() instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection members = (ListSelectedRowCollection) evt.getReturnData();
			if (CollectionUtils.isEmpty(members)) {
				throw new KDBizException(ResManager.loadResFormat("请配置维度成员数据。",
						"AnalysisCanvasBizIndicatorConfigPlugin_2",
						"epm-eb-formplugin", new Object[0]));
			}
			// Rows from the member picker carry no scope, so each is recorded as ONLY.
			for (ListSelectedRow member : members) {
				TextEditSelectItem item = new TextEditSelectItem();
				item.setId(member.getPrimaryKeyValue().toString());
				item.setScope(String.valueOf(RangeEnum.ONLY.getIndex()));
				item.setNumber(member.getNumber());
				item.setName(member.getName());
				buildMultiSelectF7ReturnValue(sb, member.getName(), RangeEnum.ONLY.getIndex());
				list.add(item);
				// Dimension and view are read per row, so the last row's values end up in the
				// returned pair. String.valueOf turns a missing dimNumber into the text "null".
				dimNumber = String.valueOf(member.getDataMap().get("dimNumber"));
				viewId = member.getDataMap().get("viewid");
				setDimView(dimNumber, viewKey, viewId, formView);
			}
		}
		return Pair.of(dimNumber, IDUtils.toLong(viewId));
	}

	/**
	 * 构建多成员选择F7的返回值
	 */
	public static void buildMultiSelectF7ReturnValue(StringBuilder sb, String name, int val) {
		// ONLY shows just the name. Other ranges append the localized connector and the range
		// name, such as "name<connector><range>". Each entry ends with a comma that callers trim.
		if (RangeEnum.getRangeByVal(val) == RangeEnum.ONLY) {
			sb.append(name).append(',');
		} else {
			sb.append(name).append(ResManager.loadKDString("的","AnalysisCanvasVarConfigPlugin_0","epm-eb-formplugin", new Object[0]))
					.append(RangeEnum.getRangeByVal(val).getName())
					.append(',');
		}
	}
	/**
	 * 打开成员范围选择器
	 */
	public static void openCustomF7Range(Long modelId, Long bizModelId, Long dataSetId, String dimNumber, long viewId, String callback, List<QFilter> qFilters
			, String selectItemStr, IFormView formView, IFormPlugin formPlugin) {
		// Range selection is not locked and no default range is set. View switching is enabled for
		// any callback except CLOSE_CALLBACK_SUB_DIMMEMBER.
		openCustomF7Range(modelId, bizModelId, dataSetId, dimNumber, viewId, callback, qFilters, selectItemStr, formView, formPlugin, null, false, !CLOSE_CALLBACK_SUB_DIMMEMBER.equals(callback));
	}
	/**
	 * 打开成员范围选择器
	 */
	public static void openCustomF7Range(Long modelId, Long bizModelId, Long dataSetId, String dimNumber, long viewId, String callback, List<QFilter> qFilters
			, String selectItemStr, IFormView formView, IFormPlugin formPlugin, RangeEnum defaultRange) {
		openCustomF7Range(modelId, bizModelId, dataSetId, dimNumber, viewId, callback, qFilters, selectItemStr, formView, formPlugin, defaultRange, false, !CLOSE_CALLBACK_SUB_DIMMEMBER.equals(callback));
	}
	/**
	 * 打开成员范围选择器
	 */
	public static void openCustomF7Range(Long modelId, Long bizModelId, Long dataSetId, String dimNumber, long viewId, String callback, List<QFilter> qFilters
			, String selectItemStr, IFormView formView, IFormPlugin formPlugin, RangeEnum defaultRange, boolean lockRangeSelect, boolean enableView) {
		// For the budget period dimension, the member whose number equals the dimension number is
		// filtered out. The filter is added to the caller's list, so that list must be mutable.
		if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)){
			qFilters.add(new QFilter("number","!=",SysDimensionEnum.BudgetPeriod.getNumber()));
		}
		RangeF7Param param = new RangeF7Param();
		param.setCloseCallBack(new CloseCallBack(formPlugin, callback));
		param.setqFilters(qFilters);
		param.setLockRangeSelect(lockRangeSelect);
		param.setEnableView(enableView);
		// The picker is opened with a permission check, scoped to the business model and dataset
		// given here.
		param.setNeedPermCheck(true);
		param.setSign(dimNumber);
		param.setBizModelId(bizModelId);
		param.setDatasetId(dataSetId);
		if(defaultRange != null){
			param.setDefaultRange(defaultRange);
		}
		// A view id whose view no longer exists is reset to 0, so the picker opens without a view
		// instead of on a missing one.
		if (viewId != 0){
			// 检查视图存不存在
			if (!ModelHelper.viewExisted(viewId)) {
				viewId = 0;
			}
		}

		if (StringUtils.isNotEmpty(selectItemStr)) {
			// Earlier selections are passed back as number-plus-range conditions, so the picker
			// opens with them preselected.
			List<TextEditSelectItem> selectItemList = JSON.parseArray(selectItemStr, TextEditSelectItem.class);
			List<MemberCondition> conList = selectItemList.stream()
					.map(s -> {
						MemberCondition memberCondition = new MemberCondition();
						memberCondition.setNumber(s.getNumber());
						memberCondition.setRange(s.getScope());
						return memberCondition;
					}).collect(Collectors.toList());
			param.setCon_list(conList);
		}
		CustomF7utils.openCustomF7Range(modelId, dimNumber, viewId, formView, param);
	}


	/**
	 * 打开成员选择器
	 */
	public static void openNewF7(Long modelId, Long dataSetId, String dimNumber, long viewId, String callback, List<QFilter> qFilters
			, String selectItemStr, IFormView formView, IFormPlugin formPlugin) {
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		// The picker is configured to return ListSelectedRow data, which is the second branch
		// handled by buildSelectF7ReturnValue.
		MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
		// The business model comes from the dataset, so the member tree is limited to that
		// dataset's business model.
		f7Param.setBusModelId(modelCache.getBusModelByDataSet(dataSetId));
		f7Param.setDatasetId(dataSetId);
		f7Param.setViewId(viewId);
		f7Param.addCustomFilter(qFilters);
		f7Param.setEnableView(true);
		f7Param.setReturnAllData(true);
		// 预算期间不可选择根节点
		f7Param.setCanSelectBudgetPeriodRoot(false);
		if (StringUtils.isNotEmpty(selectItemStr)) {
			List<TextEditSelectItem> itemList = JSON.parseArray(selectItemStr, TextEditSelectItem.class);
			// Preselected ids are parsed with Long.parseLong, so an item with a missing or
			// non-numeric id throws before the picker opens.
			Set<Long> ids = itemList.stream().map(p -> Long.parseLong(p.getId())).collect(Collectors.toSet());
			f7Param.setSelectIds(ids);
		}
		CloseCallBack closeCallBack = new CloseCallBack(formPlugin, callback);
		NewF7Utils.openF7(formView, f7Param, closeCallBack);
	}

	/**
	 * 查找成员
	 */
	public static Member getMember(IModelCacheHelper modelCache, String dimNumber, Long viewId, String memNumber) {
		// 检查视图存不存在
		if (viewId != 0){
			if (!ModelHelper.viewExisted(viewId)) {
				return null;
			}
		}
		Member member = modelCache.getMember(dimNumber, viewId, memNumber);
		return member;
	}

	/**
	 * 验证维度和成员存不存在
	 */
	public static void checkDimension(IModelCacheHelper modelCache, long datasetId, String dimNumber, Long viewId, String memNumber){
		// The dimension must belong to the dataset and the member must exist in the given view.
		// Each failure throws with a message naming the dimension number or name and the member
		// number.
		Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(datasetId);
		Dimension dimension = dimensionMap.get(dimNumber);
		if (dimension == null) {
			throw new KDBizException(ResManager.loadResFormat("请重新配置维度“%1”。", "AnalysisCanvasDesignPlugin_16", "epm-eb-formplugin", new Object[]{dimNumber}));
		}
		Member member = modelCache.getMember(dimNumber, viewId, memNumber);
		if (member == null) {
			throw new KDBizException(ResManager.loadResFormat("请重新配置维度“%1”的成员“%2”。", "AnalysisCanvasDesignPlugin_17", "epm-eb-formplugin", new Object[]{dimension.getName(), memNumber}));

		}
	}
	/**
	 * 构建维度对象
	 */
	public static List<DimensionModel> buildDimensionModel(IFormView formView, IModelCacheHelper modelCache, JSONObject dimensionViews, String dataSetId, AnalysisCanvasEnum field) {
		// Builds one DimensionModel per entry row, in row order. A row is multi-select only when
		// the enum defines a multiple column and the row's flag is true. Only multi-select rows
		// look up a referenced selector id in the page cache.
		DynamicObjectCollection dimEntry = formView.getModel().getEntryEntity(field.getEntity());
		return (List<DimensionModel>) dimEntry.stream().map(entry -> {
			String dimName = entry.getString(field.getDimName());
			String dimNumber = entry.getString(field.getDimNumber());
			String dimViewId = dimensionViews.getString(dimNumber);
			boolean isMulti = !StringUtils.isEmpty(field.getDimMultiple())?entry.getBoolean(field.getDimMultiple()):false;
			String relSelectId = isMulti? formView.getPageCache().get(field.getDimSelect() + dimNumber):null;
			List<TextEditSelectItem> selectItemList = Collections.emptyList();
			if (StringUtils.isBlank(relSelectId)) {
				String selectItemStr = formView.getPageCache().get(dimNumber + field.getPostfix());
				// Without a selector, the row's members come from the JSON that the caller stored
				// under dimension number plus the enum postfix. If that JSON is missing or empty,
				// the method throws with the enum's message format filled with the dimension name.
				selectItemList = JSON.parseArray(selectItemStr, TextEditSelectItem.class);
				if (CollectionUtils.isEmpty(selectItemList)) {
					throw new KDBizException(String.format(field.getBridge(), dimName));
				}
				if (isMulti) {
					Set<String> multiMembers = new HashSet<>(16);
					selectItemList.forEach(s -> {
						// Each item is expanded by its scope in the cached view. The set removes
						// duplicates, so three items each expanding to 40 distinct members give
						// 120, which exceeds 100 and throws.
						List<Member> members = modelCache.getMember(dimNumber, IDUtils.toLong(dimViewId), s.getNumber(), Integer.parseInt(s.getScope()));
						members.forEach(member -> {
							multiMembers.add(member.getNumber());
						});
					});
					if (multiMembers.size() > SELECT_MEMBER_SIZE) {
						throw new KDBizException(ResManager.loadResFormat("维度：%1多选下拉菜单成员个数不允许超过%2个。", "AnalysisCanvasPluginHelper_1", "epm-eb-formplugin", new Object[]{dimName, SELECT_MEMBER_SIZE}));
					}
				}
			} else {
				// 更新维度视图
				Long selectorViewId = getSelectorViewId(relSelectId, dimNumber, formView.getParentView());
				dimensionViews.put(dimNumber, String.valueOf(selectorViewId));
			}
			List<MemberModel> memberModels = selectItemList.stream().map(s -> {
				// Each member is validated against the dataset and view before it is added, so a
				// missing member aborts the whole build.
				checkDimension(modelCache, IDUtils.toLong(dataSetId), dimNumber, IDUtils.toLong(dimViewId), s.getNumber());
				MemberModel memberModel = new MemberModel();
				memberModel.setNum(s.getNumber());
				memberModel.setScope(Integer.parseInt(s.getScope()));
				return memberModel;
			}).collect(Collectors.toList());
			DimensionModel dimModel = new DimensionModel();
			dimModel.setDim(dimNumber);
			// S is true for single-select; getDimensionModelFromSelectItem passes such dimensions
			// through unchanged.
			dimModel.setS(!isMulti);
			dimModel.setMems(memberModels);
			// 关联引用选择器id，不为空就是引用选择器生成的数据
			dimModel.setRelSelectId(relSelectId);
			return dimModel;
		}).collect(Collectors.toList());
	}


	/**
	 * 过滤拥有一样维度的选择器
	 */
	public static List<CustomItem> filterSameDimSelector(String canvasId, String modelId, String dataset, String dimNumber) {
		// Loads the canvas's saved selectors and delegates the matching to the overload below.
		List<CustomItem> selectItems = AnalysisCanvasRememberHelper.getSelectItems(canvasId);
		return filterSameDimSelector(selectItems, modelId, dataset, dimNumber);

	}

	/**
	 * 过滤拥有一样维度的选择器
	 */
	public static List<CustomItem> filterSameDimSelector(List<CustomItem> selectItems, String modelId, String dataset, String dimNumber) {
		// 有视图的维度视图不同业务体系是可以选的
		Set<String> hasViewDims = Sets.newHashSet(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.InternalCompany.getNumber());
		// Account selectors match only when they use the same dataset.
		if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
			// 科目维度需要同数据集
			return selectItems.stream()
					.filter(item -> {
						SelectModel model = ModelHelper.getModel(item, SelectModel.class);
						return model.getDataset().equals(dataset) && model.getDim().getDim().equals(dimNumber);
					})
					.collect(Collectors.toList());
		}
		// Other system dimensions, except Entity, ChangeType and InternalCompany, match on the
		// same model alone.
		if (!hasViewDims.contains(dimNumber) && SysDimensionEnum.include(dimNumber, true)) {
			// 系统维度需要同模型
			return selectItems.stream()
					.filter(item -> {
						SelectModel model = ModelHelper.getModel(item, SelectModel.class);
						if (!model.getDim().getDim().equals(dimNumber)) {
							return false;
						}
						// 要求同模型
						return model.getModel().equals(modelId);
					})
					.collect(Collectors.toList());
		}
		// All other dimensions, custom ones and the three view-bearing system ones, need the same
		// model and the same business model. Two datasets of one model therefore match only when
		// both map to the same business model.
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(modelId));
		Long bizModelId = modelCache.getBusModelByDataSet(IDUtils.toLong(dataset));
		return selectItems.stream()
				.filter(item -> {
					SelectModel model = ModelHelper.getModel(item, SelectModel.class);
					if (!model.getDim().getDim().equals(dimNumber)) {
						return false;
					}
					String itemModelId = model.getModel();
					if (!itemModelId.equals(modelId)) {
						return false;
					}
					IModelCacheHelper itemModelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(itemModelId));
					Long itemBizModelId = itemModelCache.getBusModelByDataSet(IDUtils.toLong(model.getDataset()));
					// 要求同业务模型
					return itemBizModelId.equals(bizModelId);
				})
				.collect(Collectors.toList());

	}


	/**
	 * 转换为分割模型
	 */
	public static SplitModel convertToSplitModel(ChartModel chartModel, String canvasId) {
		SplitModel splitModel = new SplitModel();
		splitModel.setModel(chartModel.getModel());
		splitModel.setDataset(chartModel.getDataset());
		// Only the first chart config is used; the chart must have at least one.
		ChartConfigModel chartConfigModel = chartModel.getChartConfig().get(0);
		splitModel.setDimensionViews(chartConfigModel.getDimensionViews());
		// With series members present, the split uses the series dimension and its first member
		// only.
		if (CollectionUtils.isNotEmpty(chartConfigModel.getSerMems())) {
			splitModel.setDim(chartConfigModel.getSerDim());
			splitModel.setMember(chartConfigModel.getSerMems().get(0));
		}
		List<DimensionModel> dims = getDimensionModelFromSelectItem(chartConfigModel.getDims(), canvasId);
		splitModel.setDims(dims);
		return splitModel;
	}



	/**
	 * 转变维度对象为取第一个成员
	 */
	public static List<DimensionModel> getDimensionModelFromSelectItem(List<DimensionModel> dims, String canvasId) {
		// Single-select dimensions are returned as is. Multi-select ones become single-select on
		// one member, so split output has one member per dimension.
		return dims.stream().map(e -> {
			if (e.getS()) {
				// 单选直接返回
				return e;
			}
			// 从选择项中获取
			List<CustomItem> selectItems = AnalysisCanvasRememberHelper.getSelectItems(canvasId);
			Optional<CustomItem> first = selectItems.stream().filter(item -> item.getId().equals(e.getRelSelectId())).findFirst();
			if (first.isPresent()) {
				CustomItem customItem = first.get();
				SelectModel selectModel = ModelHelper.getModel(customItem, SelectModel.class);
				DimensionModel dimensionModel = selectModel.getDim();
				// The referenced selector's first member is used with its scope forced to ONLY.
				// The selector link is cleared so the result does not read as selector-generated.
				MemberModel memberModel = dimensionModel.getMems().get(0);
				memberModel.setScope(RangeEnum.ONLY.getIndex());
				dimensionModel.setMems(Collections.singletonList(memberModel));
				dimensionModel.setS(true);
				dimensionModel.setRelSelectId(null);
				return dimensionModel;
			}
			// 未找到则返回第一个成员，一般不会
			DimensionModel dimensionModel = new DimensionModel();
			dimensionModel.setDim(e.getDim());
			dimensionModel.setS(true);
			if (CollectionUtils.isNotEmpty(e.getMems())) {
				dimensionModel.setMems(Collections.singletonList(e.getMems().get(0)));
			}
			return dimensionModel;
		}).collect(Collectors.toList());
	}

	/**
	 * 格式化数据，调整金额单位
	 */
	public static Object formatData(Object val, CompareTable.AnalysisCanvasUnit unit) {
		// Null becomes an empty string and strings are returned unchanged. Any other value is
		// parsed from its toString, so non-numeric text throws NumberFormatException.
		if (val == null) {
			return "";
		}
		BigDecimal bigDecimal;
		if (val instanceof BigDecimal) {
			bigDecimal = (BigDecimal) val;
		} else if (val instanceof String) {
			// 字符串无法处理
			return val;
		} else {
			bigDecimal = new BigDecimal(val.toString());
		}
		// Divides by the unit's value to two decimals with HALF_UP, then strips trailing zeros.
		// With a unit value of 10000, 1234567 gives 123.46, and 1200000 gives 120.00, which strips
		// to 1.2E+2.
		return bigDecimal.divide(new BigDecimal(unit.getValue()), 2, RoundingMode.HALF_UP).stripTrailingZeros();
	}

	/**
	 * 格式化数据，调整金额单位并加上千分位符
	 */
	public static Object formatData(Object val, CompareTable.AnalysisCanvasUnit unit, Boolean isThousand) {
		Object data = formatData(val, unit);
		if (data instanceof BigDecimal) {
			// toPlainString prevents the exponent form that stripTrailingZeros can produce, so
			// 1.2E+2 prints as "120".
			if (!Boolean.TRUE.equals(isThousand)) {
				return ((BigDecimal) data).toPlainString();
			}
			//加千分位符
			synchronized (FORMATTER) {
				return FORMATTER.format(data);
			}
		}
		return data;
	}

}
