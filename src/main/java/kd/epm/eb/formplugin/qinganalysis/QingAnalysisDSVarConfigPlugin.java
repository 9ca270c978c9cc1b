/*
 * Configures the member values that each variable of an analysis data source takes within one
 * model. On new data the page reads "model" and "id" from the show parameters. It caches the model
 * id and fills the entry grid from the stored variable configs, joined with eb_periodvariable
 * rows. Clicking "variable" opens a member selector for the current row's dimension, and the close
 * callback writes the chosen names and a JSON member list back into that row. "btn_ok" checks that
 * every row has a value, then updates the configs, logs the save, notifies the parent view and
 * closes.
 */
package kd.epm.eb.formplugin.qinganalysis;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.qinganalysis.QingAnalysisDSVarModelService;
import kd.epm.eb.business.qinganalysis.QingAnalysisDSVarService;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDSVar;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDSVarModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class QingAnalysisDSVarConfigPlugin extends AbstractBasePlugin implements ClickListener {

	private static final String BTN_VAR_CONF="variable";

	private static final String SELECT_VARIABLE_CLOSE_CALLBACK = "selectVariableCloseCallBack";
	private static final String ENTRY_ENTITY= "entryentity";

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		// The model id is kept in the page cache as a string because getModelId reads it from
		// there, so this put must run before initEntry.
		this.getPageCache().put("model", params.get("model").toString());
		this.initEntry(IDUtils.toLong(params.get("id")));
	}

	@Override
	public void registerListener(EventObject e){
		super.registerListener(e);
		this.addClickListeners(BTN_VAR_CONF,"btn_ok");
	}

	@Override
	public Long getModelId(){
		String modelId = this.getPageCache().get("model");
		return IDUtils.toLong(modelId);
	}

	/**
	 * 初始化变量
	 * @param qingDsId
	 */
	private void initEntry(Long qingDsId){
		// Clearing first means a repeated initialisation never stacks duplicate rows.
		this.getModel().deleteEntryData(ENTRY_ENTITY);
		List<Long> varIdList = null;
		// With no data source id, or a data source that has no variables, the branch below falls
		// back to every config of the model.
		if (IDUtils.isNotEmptyLong(qingDsId)){
			List<QingAnalysisDSVar> dsVarList = QingAnalysisDSVarService.getInstance().query(qingDsId);
			if (CollectionUtils.isNotEmpty(dsVarList)){
				varIdList = dsVarList.stream().map(QingAnalysisDSVar::getVariableId).collect(Collectors.toList());
			}
		}
		long modelId = this.getModelId();
		List<QingAnalysisDSVarModel> varConfList;
		if (CollectionUtils.isNotEmpty(varIdList)){
			varConfList = QingAnalysisDSVarModelService.getInstance().queryByVariable(modelId,varIdList);
		}else {
			varConfList = QingAnalysisDSVarModelService.getInstance().queryByModel(modelId);
		}
		if (CollectionUtils.isEmpty(varConfList)){
			return;
		}
		QFilter qFilter = null;
		// Builds one OR-ed condition per config, each matching model, variable number and
		// dimension, so a single query fetches all variable records.
		for (QingAnalysisDSVarModel var : varConfList){
			if (qFilter == null){
				qFilter = new QFilter("model","=",modelId)
						.and("number","=",var.getVarNumber())
						.and("dimension","=",var.getDimensionId());
			}else{
				qFilter.or(new QFilter("model","=",modelId)
						.and("number","=",var.getVarNumber())
						.and("dimension","=",var.getDimensionId()));
			}
		}

		if(qFilter == null){
			return;
		}
		DynamicObjectCollection varInfoList = QueryServiceHelper.query("eb_periodvariable",
				"id, name, number, grouptype, dimension",
				new QFilter[]{qFilter});

		if (varInfoList.isEmpty()){
			return;
		}
		// Keyed by variable id; if two configs share an id, the later one wins.
		Map<Long,QingAnalysisDSVarModel> varConfMap = varConfList.stream().collect(Collectors.toMap(QingAnalysisDSVarModel::getVariableId,v->v,(o1, o2) -> o2));
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		// One row is created per queried variable, and fields are filled only where a config
		// matches, so a variable without a config stays as a blank row.
		this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, varInfoList.size());
		for (int i=0;i<varInfoList.size();i++){
			DynamicObject dyObj = varInfoList.get(i);
			long dimensionId = dyObj.getLong("dimension");
			Dimension dimension = modelCache.getDimension(dimensionId);
			long varId = dyObj.getLong("id");
			QingAnalysisDSVarModel varConf = varConfMap.get(varId);
			if(varConf!=null){
				this.getModel().setValue("dataid",varConf.getId(),i);
				this.getModel().setValue("dimname",dimension.getName(),i);
				this.getModel().setValue("dimnumber",dimension.getNumber(),i);
				this.getModel().setValue("varname",  dyObj.getString("name"),i);
				this.getModel().setValue("varnumber",dyObj.getString("number"),i);
				this.getModel().setValue("vartype",  dyObj.getString("grouptype"),i);
				String varJson = varConf.getVariableJson();
				if (StringUtils.isNotBlank(varJson)){
					this.getModel().setValue("variablejson",varJson,i);
					// The stored JSON is a list of member maps; their "name" values are joined for
					// display, e.g. [{"name":"A"},{"name":"B"}] becomes "A,B".
					List<Map<String, Object>> memberInfos = SerializationUtils.fromJsonString(varJson, List.class);
					String name = memberInfos.stream().map(x -> x.get("name").toString()).collect(Collectors.joining(","));
					this.getModel().setValue("variable",name,i);
				}
			}
		}

	}

	@Override
	public void click(EventObject evt) {
		// Both click keys are registered in registerListener; any other key is ignored.
		String key = ((Control)evt.getSource()).getKey();
		if (key==null){
			return;
		}
		switch (key){
			case BTN_VAR_CONF:
				this.showMemberSelect();
				break;
			case "btn_ok":
				this.saveConfig();
				break;
			default:
				break;
		}
	}

	private void showMemberSelect() {
		// The selector always works on the row that is current when the button is clicked;
		// setSelectVariable later writes to the current row again.
		int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
		DynamicObject row = this.getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
		String dimNumber = row.getString("dimnumber");
		Long modelId = this.getModelId();
		// The selector's dimension comes from the row's dimension number, which initEntry filled
		// from the model cache.
		MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber),ListSelectedRow.class.getName());

		String type = row.getString("vartype");
		//变量值为按层级取数时，只允许选择不超过本级次的最顶级
		List<QFilter> filters = new ArrayList<>(16);
		// Level-mode variables also hide the root, so only members at level 1 or 2 can be chosen.
		if ("2".equals(type)){
			f7Param.setCanSelectRoot(false);
			filters.add(new QFilter("level","<=",2));
		}
		String variableJson = row.getString("variablejson");
		Set<Long> ids = new HashSet<>(16);
		Set<Long> viewIds = new HashSet<>(16);
		if (StringUtils.isNotEmpty(variableJson)){
			// The stored JSON is parsed twice: member ids are preselected in the selector, and
			// view ids choose which view it opens on.
			JsonUtils.<List<Map<String, Object>>>readValue(variableJson,new TypeReference<List<Map<String, Object>>>(){}).forEach(map -> ids.add(Long.parseLong(map.get("id").toString())));
			JsonUtils.<List<Map<String, Object>>>readValue(variableJson,new TypeReference<List<Map<String, Object>>>(){}).forEach(map -> viewIds.add(IDUtils.toLong(map.get("view"))));
		}
		if (CollectionUtils.isNotEmpty(ids)){
			f7Param.setSelectIds(ids);
		}
		// On the metric dimension, only currency, non-monetary and rate data types are offered.
		if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)){
			filters.add(new QFilter("datatype","in", Lists.newArrayList(MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex(),MetricDataTypeEnum.RATE.getIndex())));
		}
		f7Param.addCustomCommFilter(filters);

		f7Param.setEnableView(true);
		String bizmodel = (String) getView().getFormShowParameter().getCustomParam("bizmodel");
		if (StringUtils.isNotEmpty(bizmodel)){
			f7Param.setBusModelId(Long.parseLong(bizmodel));
		}
		String dataset = (String) getView().getFormShowParameter().getCustomParam("dataset");
		if (StringUtils.isNotEmpty(dataset)){
			f7Param.setDatasetId(Long.parseLong(dataset));
		}
		//如果有已选择的数据集，则数据集为选择的数据集
		f7Param.setLoadDefaultBusModel(StringUtils.isNotEmpty(dataset)||StringUtils.isNotEmpty(bizmodel));
		// When stored members carry views, the first id from the set is used; with several
		// distinct views the set's iteration order decides which one.
		if (CollectionUtils.isNotEmpty(viewIds)){
			f7Param.setViewId(viewIds.iterator().next());
		}else if(StringUtils.isEmpty(dataset)&&StringUtils.isEmpty(bizmodel)){
			//如果既没选数据集对应的视图，也没选有变量值的视图，则加载默认视图
			IModelCacheHelper iModelCacheHelper = this.getIModelCacheHelper();
			Long defaultViewIdOnDim = iModelCacheHelper.getDefaultViewIdOnDim(dimNumber);
			f7Param.setViewId(defaultViewIdOnDim);
		}
		f7Param.setCanSelectBudgetPeriodRoot(false);
		// The action id ties the selector's closing back to closedCallBack, which routes it to
		// setSelectVariable.
		NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, SELECT_VARIABLE_CLOSE_CALLBACK));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		if ("variable".equals(key)){
			// Clearing the displayed value also clears the JSON, so old member ids are neither
			// preselected nor saved for that row.
			String newVal = (String) e.getChangeSet()[0].getNewValue();
			if (StringUtils.isBlank(newVal)){
				int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
				this.getModel().setValue("variablejson","",rowIndex);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		if(SELECT_VARIABLE_CLOSE_CALLBACK.equals(actionId)){
			this.setSelectVariable(evt);
		}
	}

	private void setSelectVariable(ClosedCallBackEvent evt) {
		// A null result leaves the row unchanged.
		ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) evt.getReturnData();
		if (selectedRows==null){
			return;
		}
		int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
		List<Map<String,Object>> memberInfos = new ArrayList<>(selectedRows.size());
		for (ListSelectedRow selectedRow : selectedRows){
			Map<String,Object> memberInfoMap = new HashMap<>(16);
			memberInfoMap.put("id",selectedRow.getPrimaryKeyValue());
			memberInfoMap.put("name",selectedRow.getName());
			memberInfoMap.put("number",selectedRow.getNumber());
			// The view id is taken from each selected row's data map so the next selection can
			// reopen the same view.
			memberInfoMap.put("view",selectedRow.getDataMap().get("viewid"));
			memberInfos.add(memberInfoMap);
		}
		// An empty selection keeps the row's previous value rather than clearing it.
		if (!memberInfos.isEmpty()){
			String name = memberInfos.stream().map(x -> x.get("name").toString()).collect(Collectors.joining(","));
			this.getModel().setValue("variable",name,rowIndex);
			String memberJson = SerializationUtils.toJsonString(memberInfos);
			this.getModel().setValue("variablejson",memberJson,rowIndex);
		}
	}

	private void saveConfig() {
		DynamicObjectCollection varConfList = this.getModel().getEntryEntity(ENTRY_ENTITY);
		// Validation runs over all rows before any update, so one empty row aborts the whole save
		// with a business exception and the page stays open.
		varConfList.forEach(e ->{
			if(StringUtils.isEmpty(e.getString("variable"))){
				throw new KDBizException(ResManager.loadKDString("请选择变量值。","QingAnalysisDSVarConfigPlugin_1","epm-eb-formplugin"));
			}
		});
		// An empty grid skips saving and logging and just closes the page.
		if (CollectionUtils.isNotEmpty(varConfList)){
			QingAnalysisDSVarModelService.getInstance().update(this.getModelId(),varConfList);
			MultiLangEnumBridge opName = new MultiLangEnumBridge("保存","ControlProcessAddPlugin_16","epm-eb-formplugin");
			MultiLangEnumBridge opDesc = new MultiLangEnumBridge("保存成功","ControlProcessAddPlugin_15","epm-eb-formplugin");
			writeLog(null, "save", opName, opDesc, null);
			this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。","QingAnalysisDsEditPlugin_7","epm-eb-formplugin"));
			// The success notification is shown on the parent view, and the parent view is passed
			// to sendFormAction as the target.
			this.getView().sendFormAction(this.getView().getParentView());
		}
		this.getView().close();
	}

}
