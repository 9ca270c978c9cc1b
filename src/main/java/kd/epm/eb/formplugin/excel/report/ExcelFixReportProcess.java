/*
 * Adapts the fixed-layout budget report plugin so that an Excel client can drive it without a
 * rendered form. The constructor builds a form view for "eb_executetask", initializes the
 * inherited plugin, marks the page cache as coming from Excel and applies the selected spread.
 * Each request handler then reuses the inherited click, F7, paste, callback and save logic.
 * Instead of updating UI controls, the handler collects its results in the operate map of the
 * shared ExcelSpreadContainer and returns that map. State between calls lives in the page cache
 * (default members, extra filters, F7 selection flags, float paste info), so later handlers depend
 * on values that earlier ones stored.
 */
package kd.epm.eb.formplugin.excel.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.ValueFilter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimMemberEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelReportShowBizRuleBo;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.AdHocSolutionDimMember;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.report.reportview.utils.PasteCheckUtils;
import kd.epm.eb.formplugin.utils.FixReportRowColDeleteHelper;
import kd.epm.eb.olap.service.view.ViewMemberManager;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.fix.FloatPasteInfo;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerSerializerUtil;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class ExcelFixReportProcess extends FixReportProcess implements IExcelOpenReportBaseService {

	/**
	 * Order matters here: the view must exist before initialize() and before the page cache is
	 * used, and "sourceFrom" is written before the spread selection runs so that the selection
	 * logic can already see it.
	 */
	public ExcelFixReportProcess(ExcelOpenReportParams openReportParams, ExcelSpreadContainer spreadContainer) {
		this.spreadContainer = spreadContainer;
		setView(iniFormView(openReportParams,"eb_executetask"));
		initialize();
		getPageCache().put("sourceFrom", "excel");
		ExcelSpreadJsAction selectedSpread = new ExcelSpreadJsAction(this, getSpreadKey());
		selectedSpread.selectedSpread(getPageCache(),openReportParams);
	}

	@Override
	public void cacheSpreadManager() {
		super.cacheSpreadManager();
		// Stores the spread manager as JSON in the page cache, or stores null when no manager has
		// been built yet, so that a later request can restore it.
		getPageCache().put("spread_mananger_cache_key", Objects.isNull(ebSpreadManager)?null: EbSpreadManagerSerializerUtil.toJson(ebSpreadManager));//缓存SpreadManager
	}

	@Override
	public ExcelFixReportProcess getReportPlugin(ExcelOpenReportParams openReportParams) {
		setReportPlugin(this,openReportParams);
		return this;
	}

	/**
	 * Resolves the business rule that applies to the selection's start cell. When nothing is
	 * selected it returns without touching the operate map, and when no rule is found the map is
	 * also left unchanged.
	 */
	public void viewComputeProcess(Object args) {
			String pointStr = getSpreadSelector()
					.getStartPosition();
			if(pointStr == null)
				return;
			FormShowParameter formShowParameter = getFormShowParameter(pointStr);
			ExcelReportHelper helper = new ExcelReportHelper();
			ExcelReportShowBizRuleBo reportShowBizRuleBo = helper.getBizRuleObjByDimMembs(formShowParameter);
			if(reportShowBizRuleBo != null) {
				((ExcelSpreadContainer)spreadContainer).getOperateMaps().put("ReportShowBizRuleBo",reportShowBizRuleBo);
			}
	}

	@Override
	public void drillthrough(final Object param) {
		try {
			ExcelFixDrillThroughHelper fixhelper = new ExcelFixDrillThroughHelper(getSpreadSelector(), getTemplateModel(),getSpreadManager());
			ITemplateModel templateModel_temp = null;
			// When Entity is a row or column dimension, only the page members are defaulted.
			// Otherwise the entity filter has to be applied as well, so it is reloaded from the
			// page cache first if it has not been set yet.
			if(getTemplateModel().getRowcolDims().contains(SysDimensionEnum.Entity.getNumber())) {
				//根据当前 view 的page维度成员创建新的 model, 这样就不影响其他操作
				templateModel_temp = fixhelper.getTemplateModel().initDefaultPageDimMember(getView()).collect();
			} else {
				if(getExtraQfilter().isEmpty()) {
					refreshDefaultDimMember();
				}
				//根据当前 view 的page维度成员创建新的 model, 这样就不影响其他操作
				templateModel_temp = fixhelper.getTemplateModel().initEntityFilter((QFilter) getExtraQfilter().get(SysDimensionEnum.Entity.getNumber())).initDefaultPageDimMember(getView()).collect();
			}

			//根据当前 选中区域维度成员创建的 model, 在这里正好可以把 Entity 选择成员带过去
			Map<String, String> defaultmember = fixhelper.getDefaultMember();

			ExcelReportHelper helper = new ExcelReportHelper();
			List<AdHocSolutionDimMember> returns = helper.
					getSolutionDimMembers(templateModel_temp, defaultmember, getModelCacheHelper());
			// The three keys are written together, and only when at least one solution member was
			// found; an empty result leaves the operate map without a drill-through payload.
			if(returns.size() > 0) {
				LinkedHashMap<String, Object> operateMaps = ((ExcelSpreadContainer) spreadContainer).getOperateMaps();
				operateMaps.put("SolutionDimMember", returns);
				operateMaps.put("DatasetID", templateModel_temp.getTemplateBaseInfo().getDatasetID());
				operateMaps.put("dimenstionViews", templateModel_temp.getDimensionView());
			}
		}catch (KDBizException e) {
			getView().showErrorNotification(e.getMessage());
		}catch(Exception e) {
			getView().showErrorNotification(ResManager.loadKDString("请选择有效的单元格。", "FixReportProcess_14", "epm-eb-formplugin", new Object[0]));
		}
	}

	@Override
	public void cacheCurTemplateModel(AbstractReportPlugin plugin) {

		// Caches this instance's template model and then writes the serialized template base info
		// into the page cache of the given plugin, which may be a different instance.
		super.cacheTemplateModel();
		plugin.getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
	}

	protected boolean needSetTemplatePageEntity() {
		return true;
	}

	protected void iniControl() {

	}
	/**
	 * @description 不渲染视图地重建页面维度面板
	 */
	protected void rebuildPageView() {
		// Builds the page dimension panel without rendering a view: pages are not locked and
		// hidden dimensions are left out, while the cached defaults, extra filters and
		// drill-through key are carried over.
		ITemplateModel templateModel = getTemplateModel();
		setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
		PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(getView(), templateModel, getSpreadManager());
		pageViewPanelDraw.setNeedlockpage(false);
		pageViewPanelDraw.setShowHideDim(false);
		pageViewPanelDraw.setDefaultDimMember(getDefaultDimMember());
		pageViewPanelDraw.setExtraQfilter(getExtraQfilter());
		pageViewPanelDraw.setDrillthrough_key(getDrillthrough_key());
		pageViewPanelDraw.buildWithOutView();
	}


	@Override
	protected void hideOrShowMenu() {
	}
	@Override
	protected boolean canQuickAnalyze() {
		return false;
	}

	@Override
	protected boolean backFloatF7Scopes(String dimNumber,
										MemberF7Parameter f7Param,
										Set<Long> seletedIds,
										boolean isQuickAddNew) {

		// Instead of opening an F7 dialog, this writes the F7 scope into the operate map under
		// "backFloatF7Scopes" and returns true. For example, with Account and dataset ids [7, 9],
		// "viewId" is 7 rather than the view id.
		List<String> F7Result = getF7Result(dimNumber, f7Param);
		Map<String,Object> filters = new HashMap<>(3);
		// 科目维度有数据集时取第一个数据集ID，否则取视图ID
		Long viewOrDataSetId = f7Param.getViewId();
		if (SysDimensionEnum.Account.getNumber().equals(dimNumber)
				&& CollectionUtils.isNotEmpty(f7Param.getDatasetIds())){
			viewOrDataSetId = (Long) f7Param.getDatasetIds().get(0);
		}
		filters.put("viewId", viewOrDataSetId);
		filters.put(dimNumber, F7Result);
		filters.put("seletedId", seletedIds);
		filters.put("multiSelect", f7Param.isMultiSelect());
		filters.put("isQuickAddNew", isQuickAddNew);

		((ExcelSpreadContainer)spreadContainer).getOperateMaps()
				.put("backFloatF7Scopes", filters);

		return true;
	}

	protected void setPanelVisible() {
	}
	@Override
	protected void refreshDefaultDimMember() {
		// The defaults always come from "excelDefaultDimMember", so a null entry there overwrites
		// "defaultDimMember" with null. The extra filters are replaced only when a serialized copy
		// is cached.
		getPageCache().put("defaultDimMember",getPageCache().get("excelDefaultDimMember"));
		String extraQfilterStr =  getPageCache().get("extraQfilter");
		if(extraQfilterStr!=null){
			setExtraQfilter((Map) ObjectSerialUtil.deSerializedBytes(extraQfilterStr ));
		}
	}

	public void afterSaveReoprt(boolean saveSuss) {
	}


	/*****************************************************************
	 * 对接并发互斥标记
	 *****************************************************************/
	@Override
	public String getMutexKey() {
		//互斥标记
		String mutextKey = (String)this.getPageCache().get("mutexKey");
		return mutextKey;

	}

	@Override
	public void subAfterItemClick(ItemClickEvent e){
		switch(e.getItemKey()) {
			case "btn_save":
				String cacheStr = getPageCache().get(ExcelApiCommon.CACHE_CALLBACKMETHOD);
				if(cacheStr!=null){
					getSpreadContainer(this).getOperateMaps().put(ExcelApiCommon.CACHE_CALLBACKMETHOD, cacheStr);
				}
				String modelid = this.getPageCache().get("KEY_MODEL_ID");
				String processid = this.getPageCache().get("current_report_id");
				String orgViewId = this.getPageCache().get("CURRENT_ORG_VIEW");
				if(StringUtils.isNotEmpty(processid) && StringUtils.isNotEmpty(orgViewId)){
					ApproveBillUtil.updateReportStatus(Long.parseLong(modelid),Long.parseLong(processid),Long.parseLong(orgViewId));
				}
				break;
		}
	}

	/*******************************************************************************
	 * 浮动单元格F7点击，返回F7可选范围
	 *******************************************************************************/
	protected LinkedHashMap<String,Object> backFloatF7Scopes(ExcelOpenReportParams openReportParams) {
		Object value = openReportParams.getValue();
		if(value != null){
			if(value instanceof  Map){
				getPageCache().put("sourceFrom", "excel");
				getPageCache().put("selectExist",String.valueOf(((Map)value).get("selectExist")));
				getPageCache().put("pasteValue",String.valueOf(((Map)value).get("pasteValue")));
				getPageCache().put("selectedId",String.valueOf(((Map)value).get("selectedId")));
			}else{
				getPageCache().remove("selectExist");
				getPageCache().remove("pasteValue");
				getPageCache().remove("selectedId");
			}
		}else{
			getPageCache().remove("selectExist");
			getPageCache().remove("pasteValue");
			getPageCache().remove("selectedId");
		}
		spreadF7Click(openReportParams.getStartrow(), openReportParams.getStartcol());
		return getSpreadContainer(this).getOperateMaps();
	}

	protected LinkedHashMap<String,Object> setF7Value(ExcelOpenReportParams openReportParams) {

		// Replays a closed F7 dialog: each element of the value list becomes a selected row whose
		// primary key is that element.
		closedCallBack(this, "cellF7",getSelectRow(openReportParams));

		return getSpreadContainer(this).getOperateMaps();
	}

	protected LinkedHashMap<String,Object> quickAddF7Value(ExcelOpenReportParams openReportParams) {

		// Quick-add runs only when "values" holds exactly one cell and that cell is a
		// LinkedHashMap. In every other case nothing is added, and "floatPasteInfo" in the operate
		// map becomes null because its cache entry was cleared just before.
		LinkedHashMap<String,Object> cellMap = convertJsonMap2LinkedHashMap(openReportParams);
		Object values =  cellMap.get("values");
		//本次操作前，确保缓存里没有floatPasteInfo，后面从页面缓存中取此数据进行新成员校验
		getPageCache().remove("floatPasteInfo");
		if(values instanceof List){
			List valueList = (List) values;
			if(valueList.size() == 1){
				Object cellData = valueList.get(0);
				if(cellData instanceof LinkedHashMap){
					doQuickAddNew((Map) cellData);
				}
			}
		}
		getSpreadContainer(this).getOperateMaps()
				.put("floatPasteInfo",getPageCache().get("floatPasteInfo"));
		return getSpreadContainer(this).getOperateMaps();

	}

	/**
	 * Handles the client's decisions on pasted float members, given as a list. Any other value
	 * type skips all processing and returns the operate map unchanged.
	 */
	protected LinkedHashMap<String,Object> pasteF7ValueUpdate(ExcelOpenReportParams openReportParams) {
		long modelId = openReportParams.getBaseInfo().getModelId();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		if(openReportParams.getValue() instanceof List) {

			ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			List<FloatPasteInfo> pasteInfoList = null;
			try {
				// The value is converted to JSON with fastjson and read back with Jackson into
				// typed objects. Unknown properties are ignored, and a parse failure becomes a
				// business exception.
				pasteInfoList = objectMapper.readValue(
					JSON.toJSONString(openReportParams.getValue()), new TypeReference<List<FloatPasteInfo>>() {
					});
			} catch (JsonProcessingException e) {
				throw new KDBizException("floatPasteInfo deserialization error");
			}
			if (pasteInfoList == null) {
				return null;
			}

			// The grouping builds new lists, so the removals below change only the grouped lists.
			// The callback at the end still receives the complete deserialized list.
			Map<String, List<FloatPasteInfo>> floatPasteInfoMap =
				pasteInfoList.stream().collect(Collectors.groupingBy(FloatPasteInfo::getDimNumber));
			//定义一个Map,key为维度，value为该维度下需要保存（deal为1）的粘贴信息；deal为3的数据被剔除
			Map<String, List<FloatPasteInfo>> needToSaveDataMap = new LinkedHashMap<>(16);
			// Entries with deal 3 are dropped, and groups left empty are removed. Entries with
			// deal 1 are kept per dimension for saving. For example, deals [1, 3, 2] for one
			// dimension leave [1, 2] in the group and [1] to save.
			Iterator<Map.Entry<String, List<FloatPasteInfo>>> iterator = floatPasteInfoMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, List<FloatPasteInfo>> next = iterator.next();
				List<FloatPasteInfo> value = next.getValue();
				value.removeIf(floatPasteInfo -> 3 == floatPasteInfo.getDeal());
				if (CollectionUtils.isEmpty(value)) {
					iterator.remove();
				}
				for (FloatPasteInfo pasteInfo : value) {
					if (1 == pasteInfo.getDeal()) {
						List<FloatPasteInfo> list = needToSaveDataMap.computeIfAbsent(next.getKey(), v -> new ArrayList<>(10));
						list.add(pasteInfo);
					}
				}
			}
			//这里的Map中不存在跨维度数据，只需遍历value里所有的数据，然后新增维度成员插入附加属性值
			for (Map.Entry<String, List<FloatPasteInfo>> entry : needToSaveDataMap.entrySet()) {
				List<FloatPasteInfo> value = entry.getValue();
				//没有需要保存的数据
				if (CollectionUtils.isEmpty(value)) {
					continue;
				}
				//校验回调数据有效性与合法性
				PasteCheckUtils.getInstance().doMainSubModelCheck(modelCacheHelper, value);
				//新增成员
				Boolean validPass = PasteCheckUtils.getInstance().newDimMember(value, modelCacheHelper, getView(),getReportPlugin(openReportParams));
				DynamicObjectType originalType = EntityMetadataCache.getDataEntityType("epm_userdefinedmembertree");
				FloatPasteInfo pasteInfo = value.get(0);
				//粘贴信息中的成员编码
				List<String> numbers = value.stream().map(FloatPasteInfo::getNumber).collect(Collectors.toList());
				List<DynamicObject> dynamicObjects = ViewMemberManager
					.getInstance().queryViewMemberByNumber(modelId, pasteInfo.getDimNumber(), pasteInfo.getViewId(), numbers, "");

				//按视图成员关联的成员ID加载成员树中的成员
				DynamicObject[] load = BusinessDataServiceHelper.load(dynamicObjects.stream()
						.map(dynamicObject1 -> dynamicObject1.getLong("memberid")).distinct().toArray(), originalType);
				List<ExcelDimMemberEntity> addMembers = new ArrayList<>(10);
				for (DynamicObject dynamicObject : load) {
					ExcelDimMemberEntity excelDimMemberEntity = new ExcelDimMemberEntity();
					// For tree members, both id and memberId are the tree row id. The view-member
					// loop below sets the view row id and its linked member id separately, and it
					// also adds dseq and the view id.
					excelDimMemberEntity.setId(dynamicObject.getLong("id"));
					excelDimMemberEntity.setMemberId(dynamicObject.getLong("id"));
					excelDimMemberEntity.setNumber(dynamicObject.getString("number"));
					excelDimMemberEntity.setName(dynamicObject.getString("name"));
					excelDimMemberEntity.setIsLeaf(dynamicObject.getBoolean("isleaf"));
					excelDimMemberEntity.setLevel(dynamicObject.getInt("level"));
					excelDimMemberEntity.setShowNumber(dynamicObject.getString("shownumber"));
					excelDimMemberEntity.setParentId(dynamicObject.getLong("parent.id"));
					excelDimMemberEntity.setDimensionId(dynamicObject.getLong("dimension.id"));
					excelDimMemberEntity.setCreateTime(dynamicObject.getDate("createtime"));
					excelDimMemberEntity.setModifyTime(dynamicObject.getDate("modifytime"));
					excelDimMemberEntity.setLongNumber(dynamicObject.getString("longnumber"));
					excelDimMemberEntity.setMemberSource(dynamicObject.getString("membersource"));
					addMembers.add(excelDimMemberEntity);
				}

				//视图成员
				for (DynamicObject dynamicObject : dynamicObjects) {
					ExcelDimMemberEntity excelDimMemberEntity = new ExcelDimMemberEntity();
					excelDimMemberEntity.setId(dynamicObject.getLong("id"));
					excelDimMemberEntity.setMemberId(dynamicObject.getLong("memberid"));
					excelDimMemberEntity.setNumber(dynamicObject.getString("number"));
					excelDimMemberEntity.setName(dynamicObject.getString("name"));
					excelDimMemberEntity.setIsLeaf(dynamicObject.getBoolean("isleaf"));
					excelDimMemberEntity.setLevel(dynamicObject.getInt("level"));
					excelDimMemberEntity.setShowNumber(dynamicObject.getString("shownumber"));
					excelDimMemberEntity.setParentId(dynamicObject.getLong("parent"));
					excelDimMemberEntity.setDimensionId(dynamicObject.getLong("dimension"));
					excelDimMemberEntity.setModifyTime(dynamicObject.getDate("modifydate"));
					excelDimMemberEntity.setLongNumber(dynamicObject.getString("longnumber"));
					excelDimMemberEntity.setDseq(dynamicObject.getLong("dseq"));
					excelDimMemberEntity.setSchemeId(dynamicObject.getLong("view"));
					addMembers.add(excelDimMemberEntity);
				}
				// Dates are serialized as "yyyy-MM-dd HH:mm:ss" text in the JSON sent to the
				// client; every other value passes through unchanged.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				ValueFilter valueFilter = (object, key, fieldValue) -> {
					if (fieldValue instanceof Date) {
						return sdf.format(fieldValue);
					} else {
						return fieldValue;
					}
				};

				// A null validation result returns at once. This skips any remaining dimensions
				// and the "floatpasteupdate" callback below.
				if (validPass == null) {
					return getSpreadContainer(this).getOperateMaps();
				}

				if (validPass) {
					getSpreadContainer(this).getOperateMaps()
						.put("insertMembers", JSONArray.toJSONString(addMembers, valueFilter));
					//新增成员之后再进行回调属性关联
					PasteCheckUtils.getInstance().insertAttribute(value, modelCacheHelper.getModelobj().getId());
				}
			}

			// Runs the inherited float paste callback with the full paste list, serialized the
			// same way the form path passes it.
			closedCallBack(this, "floatpasteupdate",ObjectSerialUtil.toByteSerialized(pasteInfoList));
		}
		return getSpreadContainer(this).getOperateMaps();
	}

	private ListSelectedRowCollection getSelectRow(ExcelOpenReportParams openReportParams) {
		ListSelectedRowCollection returns = new ListSelectedRowCollection();
		// A null request or a null value gives an empty selection; otherwise the value must be a
		// List.
		if(openReportParams == null || openReportParams.getValue() == null) return returns;
		List<Object> values = (List)openReportParams.getValue();
		for(Object value : values){
			ListSelectedRow row = new ListSelectedRow();
			row.setPrimaryKeyValue(value);
			returns.add(row);
		}
		return returns;
	}

	protected LinkedHashMap<String,Object> insertFloatRows(ExcelOpenReportParams openReportParams) {
		// The simulated cell click puts "addContextMenuItems" into the operate map only for a row
		// that has float cells. Without that key, an error naming the cell as "row|col" is
		// returned and no row is inserted.
		cellClick(getSpreadSelector(openReportParams));
		if(getSpreadContainer(this).getOperateMaps().get("addContextMenuItems") == null) {
			getSpreadContainer(this).getOperateMaps()
				.put(ExcelApiCommon.KEY_ERROR,String.format(ResManager.loadKDString("所选行%1$s不含浮动单元格，不能新增行。", "ExcelFixReportProcess_0",
								"epm-eb-formplugin", new Object[0]),
						openReportParams.getStartrow()+"|"+openReportParams.getStartcol()));
			return getSpreadContainer(this).getOperateMaps();
		}
		// Rows are inserted through the inherited callback, and the area info is then refreshed so
		// that the client gets the new layout.
		closedCallBack(this, "insertFloatRows",openReportParams.getValue());
		getAreaInfos(this);
		return getSpreadContainer(this).getOperateMaps();
	}
	protected LinkedHashMap<String,Object> confirmCallBack(ExcelOpenReportParams openReportParams) {
		// The value has the form "callbackId!result". For example, "abc!2" gives callback id "abc"
		// with result 2. A value without "!" or with a non-integer result throws before the
		// callback runs.
		String[] strs = openReportParams.getValue().toString().split("!");
		MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, strs[0], Integer.parseInt(strs[1]));
		confirmCallBack(event);
		return getSpreadContainer(this).getOperateMaps();
	}

	private void closedCallBack(ExcelFixReportProcess plugin, String actionId, Object ret) {
		// Wraps the data in a dialog-closed event so that Excel requests reuse the same
		// closedCallBack handlers as the form.
		ClosedCallBackEvent event = new ClosedCallBackEvent(plugin, actionId, ret);
		plugin.closedCallBack(event);
	}

	@Override
	protected void saveToOlap(Map<String, List<BGCell>> partitionDatas){
		super.saveToOlap(partitionDatas);
		// Counts the saved cells across all partitions, with null or empty input counting as 0.
		// For example, partitions of 3 and 2 cells report "5" under the save-count key.
		int dataSize = 0;
		if(MapUtils.isEmpty(partitionDatas)){
			dataSize = 0;
		}else{
			dataSize = partitionDatas.values().stream().mapToInt(List::size).sum();
		}
		getSpreadContainer(this).getOperateMaps()
				.put(ExcelApiCommon.KEY_SAVEDATAS,String.valueOf(dataSize));
	}

	public LinkedHashMap<String, Object> spreadF7LookUpDataSub(LookUpDataArgs args) {
		// Runs the inherited lookup; results reach the client through the operate map instead of
		// the view.
		super.spreadF7LookUpData(args);
		return getSpreadContainer(this).getOperateMaps();
	}

	@Override
	protected void invokeDeleteRowCol(boolean resolveSpread) {
		ITemplateModel templateModel = getTemplateModel();
		IEbSpreadManager spreadManager = getSpreadManager();
		ISpreadContainer spreadContainer = getSpreadContainer();
		FixReportRowColDeleteHelper.invokeDeleteRowCol(templateModel,spreadManager,spreadContainer,getView(),resolveSpread);
		// When the spread is not re-resolved, F7 styling is applied again to the first value cell
		// of each float area, and areas whose float direction is -1 are skipped. Point takes the
		// column first and then the row.
		if(!resolveSpread) {
			/**
			 * 更新单元格格式为F7
			 */
			for(MultiAreaManager multiAreaManager : spreadManager.getMultiAreaManager()) {
				int floatonWhere = multiAreaManager.getFloatonWhere();
				if(floatonWhere == -1)
					continue;
				MultiAreaManager.ValueArea valueArea = multiAreaManager.getValueAreaStart();
				Point dataPoint = new Point(valueArea.getCol_start(), valueArea.getRow_start());
				FixReportRowColDeleteHelper.setFloatCellF7Style(multiAreaManager,dataPoint,spreadContainer,true,templateModel.getModelId());
			}
		}
	}

	@Override
	protected void putInSaveDataContext(BgTemplate templateBaseInfo) {
		//标识应用报表
		OlapTraceServiceHelper.setTraceOpInfo(templateBaseInfo.getNumber());
		// Saves started from here are tagged with the template number for tracing and recorded in
		// the audit context as coming from the Excel API.
		OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.ExcelApi));
	}
}
