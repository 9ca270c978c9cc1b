/*
 * Backs the form for creating or editing an analysis report under the template whose id arrives as
 * the "tempid" custom parameter. Whether data is new or loaded, setValueWhenEdit loads that
 * template and caches its model and business-model ids in the page cache. getModelId and
 * getBizModelId read those ids, so they only work after that step. Clicking varvaltext hands this
 * plugin to openVarValSelForm, and a selection returned under action id VarValSel goes to
 * fillBackVarVal. The OK button validates, saves only edited and changed reports, returns number,
 * name and template id to the parent, and closes.
 */
package kd.epm.eb.formplugin.analysereport;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.analyzeReport.service.AnalyseRptTmpUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.analysereport.pojo.MemberView;
import kd.epm.eb.common.analysereport.pojo.var.MemberVarValObj;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptCommonService;

public class AnalyseReportEditPlugin extends AbstractBasePlugin implements VarValSettingHandler {

	private static final String BTN_OK = "btn_ok";

	@Override
	public void registerListener(EventObject e) {

		this.addItemClickListeners("toolbarap");
		this.addClickListeners("varvaltext");
	}


	@Override
	public void afterCreateNewData(EventObject e){
		setValueWhenEdit();
	}

	/**
	 * 绑定数据方法
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// When the multilingual name has text but none for the current language, its toString text
		// is copied into the current language so the field is not blank; dataChanged is then reset
		// so this fill-in does not count as a user edit.
		String langStr = RequestContext.get().getLang().toString();
		OrmLocaleValue nameOrmValue =(OrmLocaleValue) this.getModel().getValue("name");//设置多语言字段
		if (nameOrmValue!=null&&!nameOrmValue.isEmpty()&&StringUtils.isEmpty( nameOrmValue.get(langStr))){
			nameOrmValue.setItem(langStr, nameOrmValue.toString());
		}
		this.getModel().setValue("name", nameOrmValue);
		this.getModel().setDataChanged(false);
	}

	/**
	 * 按钮单击事件
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {

		switch (evt.getItemKey()) {
		case BTN_OK:
			confirm();
			break;
		default:
		}
	}

	@Override
	public void click(EventObject evt) {

		super.click(evt);
		String ctlKey = ((Control) evt.getSource()).getKey();

		if ("varvaltext".equals(ctlKey)) {
			openVarValSelForm(this);
		}
	}

	@Override
	public Long getModelId() {
		// Parses the id that setValueWhenEdit stored; before that the cache entry is missing and
		// Long.parseLong throws NumberFormatException.
		return Long.parseLong(this.getPageCache().get("rpt_modelId"));
	}

	@Override
	public Long getBizModelId() {
		return Long.parseLong(this.getPageCache().get("rpt_bizModelId"));
	}

	private Long getRptTemplateId() {
		// The parameter must be a numeric String; a missing or non-numeric value makes
		// Long.valueOf throw.
		return Long.valueOf((String)getView().getFormShowParameter().getCustomParam("tempid"));
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);

		Object returnData = closedCallBackEvent.getReturnData();
		String actionId   = closedCallBackEvent.getActionId();

		// Null return data means the selector closed without a choice, so the variable rows stay
		// unchanged.
		if (returnData != null && "VarValSel".equals(actionId)) {
			fillBackVarVal((ListSelectedRowCollection) returnData);
		}
	}


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		dealPropChange(e);
	}

	private void confirm() {

		if (!this.validator()) {
			return;
		}

		// Only an existing report with changes is saved here; a new report is not saved, and the
		// parent gets its data either way.
		if (this.isEdit() && this.getModel().getDataChanged()) {
			SaveServiceHelper.save(new DynamicObject[] {this.getModel().getDataEntity(true)});
		}

		this.getView().returnDataToParent(this.getReportData());

		// Clearing the flag before close means the closing view sees no pending changes.
		this.getModel().setDataChanged(false);
		this.getView().close();
	}

	private boolean validator() {
		String number=(String) this.getModel().getValue("number");
		if(!AnalyseRptCommonService.numberFormatCheck(number,this.getView())){
			return false;
		}

		String tempid = (String)this.getView().getFormShowParameter().getCustomParam("tempid");
		// Uniqueness is scoped to this template, so the same number may exist under another
		// template; the check runs only on create because edit mode disables the number field.
		QFBuilder qf = new QFBuilder("rpttemp", "=", Long.parseLong(tempid));
		qf.add("number", "=", number);
		// 已经存在
		if (!this.isEdit() && QueryServiceHelper.exists("eb_analysereport", qf.toArrays())) {
			this.getView().showTipNotification(ResManager.loadKDString("报告编码在该模板下已存在。",
					"AnalyseReportEditPlugin_0", "epm-eb-formplugin"));
			
			return false;
		}

		//变量值校验
		DynamicObjectCollection entryRows = this.getModel().getEntryEntity("varentryentity");
		// Keyed by variable id, so if two rows share a varitem the later row's value and view win.
		Map<Long, Pair<Long, Long>> varValMap = new HashMap<>(entryRows.size());

		List<String> emptyRowIndex = new ArrayList<>(entryRows.size());
		// One-based row counter for the message, e.g. rows 2 and 4 without a value give "2,4".
		int index = 1;
		for (DynamicObject row : entryRows) {

			//变量值
			Long varValId = row.getLong("varvalid");

			Long viewId = row.getLong("varvalviewid");

			if (isEmpty(varValId)) {
				emptyRowIndex.add(String.valueOf(index));
			}

			Long varId = row.getLong("varitem.id");

			varValMap.put(varId, new Pair(varValId, viewId));

			index++;
		}

		if (emptyRowIndex.size() > 0) {

			this.getView().showTipNotification(ResManager.loadResFormat("行“%1”的变量值未设置。",
					"AnalyseReportEditPlugin_1", "epm-eb-formplugin",String.join(",", emptyRowIndex)));

			return false;
		}

		//保存为用户记录
		AnalyseRptTmpUtil.getInstance().addVarValUserRecord(getRptTemplateId(), varValMap);

		return true;
	}

	private Map<String, Object> getReportData() {
		
		Map<String, Object> map = new HashMap<>(4);
		map.put("rptnumber", this.getValue("number", null));
		map.put("rptname", this.getValue("name", null));
		map.put("tempid", getView().getFormShowParameter().getCustomParam("tempid"));
		// Variable value info is added only on create; an edited report returns just number, name
		// and tempid.
		if(!isEdit()){
			//把所有的变量信息返回前端
			AnalyseReportUtil.getInstance().addVarValInfo4Params(selValInfo(), map);
		}
		return map;
	}


	/**
	 * 是否编辑
	 * @return
	 */
	private boolean isEdit() {
		return OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus();
	}

	private void setValueWhenEdit() {


		// Runs for both new and loaded data despite its name, and throws KDBizException when the
		// template id does not resolve to a record.
		Long tempId = getRptTemplateId();

		DynamicObject tempObj = BusinessDataServiceHelper.loadSingle(tempId, "eb_analysereporttemplate");
		if (tempObj == null) {
			throw new KDBizException(ResManager.loadResFormat("获取模板对象失败：%1。",
					"AnalyseReportEditPlugin_2", "epm-eb-formplugin",tempId));
		}

		//缓存体系和业务体系ID
		this.getPageCache().put("rpt_modelId", tempObj.getString("model.id"));
		this.getPageCache().put("rpt_bizModelId", tempObj.getString("bizmodel.id"));


		Map<String, Object> customParams =  getView().getFormShowParameter().getCustomParams();

		if (isEdit()) {//编辑

			// An existing report's number is fixed.
			getView().setEnable(false, "number");

		} else {//新增

			//指定编码
			IDataModel iDataModel = this.getModel();
			// A number supplied by the caller is set and locked, so loadUserRecord sees a number
			// and skips the remembered values.
			Object number = customParams.get("rptnumber");
			if (notEmpty(number)) {
				iDataModel.setValue("number", number);
				getView().setEnable(false, "number");
			}

			//名称
			Object name = customParams.get("rptname");
			if (notEmpty(name)) {

				// rptname is JSON mapping language codes to text, e.g. {"zh_CN":"A","en_US":"B"};
				// each entry is written into the multilingual name.
				Map<String, String> rptName = (Map<String, String>) JSONUtils.parse(name.toString(), HashMap.class);
				OrmLocaleValue nameOrmValue =(OrmLocaleValue) this.getModel().getValue("name");//设置多语言字段
				if (rptName != null) {
					for (Map.Entry<String, String> entry : rptName.entrySet()) {
						nameOrmValue.setItem(entry.getKey(), entry.getValue());
					}
				}
				iDataModel.setValue("name", nameOrmValue);
			}

			//页面布局
			Map<String, List<MemberVarValObj>> varValInfo = AnalyseReportUtil.getInstance().getVarValInfoFromParam(customParams);
			// Entry rows come from the variable info passed in the parameters; without any, the
			// tips field is hidden instead.
			if (notEmpty(varValInfo)) {
				this.initVarEntry(varValInfo);
			} else {
				//隐藏变量赋值tips提示
				this.getView().setVisible(false, "tips");
			}
		}

		// Read-only mode ("1") locks the name and variable rows and hides the OK button.
		if ("1".equals(customParams.get("isReadOnly"))) {//只读
			getView().setEnable(false, "name");
			getView().setVisible(false, BTN_OK);
			getView().setEnable(false, "varentryentity");
			
			//隐藏变量赋值tips提示
			getView().setVisible(false, "tips");
		}
		
		this.initVarEntry(this.getModelId());

		this.getModel().setValue("tips", ResManager.loadKDString("修改变量赋值，点击“生成报告”更新报告内容。",
				"AnalyseReportEditPlugin_3", "epm-eb-formplugin"));

		// Resetting the flag keeps these programmatic values from looking like user edits, which
		// would otherwise trigger the save in confirm.
		this.getModel().setDataChanged(false);

	}



	private void initVarEntry(Map<String, List<MemberVarValObj>> varValObjs) {

		IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
		DynamicObjectCollection entryRows = this.getModel().getEntryEntity("varentryentity");

		// The rows are added to the model's live entry collection in place.
		AnalyseReportUtil.getInstance().buildVarEntryRows(varValObjs, entryRows, modelCacheHelper);
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		this.setValueWhenEdit();

	}

	//获取变量值选择器上次记录
	@Override
	public Map<Long, MemberView> getVarValUserRecord() {

		// Remembered values apply only to a report without a number; otherwise an empty map is
		// returned.
		if (this.loadUserRecord()) {
			Map<Long, MemberView> varValUserRecord = AnalyseRptTmpUtil.getInstance().getVarValUserRecord(this.getRptTemplateId());

			if (notEmpty(varValUserRecord)) {

				Long bizModelId = this.getBizModelId();
				Long modelId = this.getModelId();

				// Loads the dimension number of every variable that has a remembered value.
				DynamicObject[] varObjs = BusinessDataServiceHelper.load("eb_periodvariable", "id,dimension.number", new QFilter("id", "in", varValUserRecord.keySet()).toArray());
				IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
				Map<String, Long> defaultViews = modelCacheHelper.getViewsByBusModel(bizModelId);

				for (DynamicObject obj : varObjs) {

					Long varId = obj.getLong("id");
					String dimNumber = obj.getString("dimension.number");

					MemberView memberInfo = varValUserRecord.get(varId);

					if (notEmpty(dimNumber) && memberInfo != null) {

						//异义视图
						Long viewId = memberInfo.getViewId();
						// A record without a view gets the business model's default view for
						// dimensions that support views.
						if (isEmpty(viewId) && SysDimensionEnum.dimHasView(dimNumber)) {
							viewId = defaultViews.get(dimNumber);
							memberInfo.setViewId(viewId);
						}

						//成员
						Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(dimNumber, modelId, bizModelId, memberInfo.getViewId(), DimMembPermType.READ, true);

						// A remembered member the user can no longer read is dropped; a null
						// permission set means no restriction, so the record is kept.
						if (permMembIds != null && !permMembIds.contains(memberInfo.getMemberId())) {
							varValUserRecord.remove(varId);
						}
					}
				}
			}

			return varValUserRecord;
		}


		return new HashMap<>(1);
	}

	@Override
	public Map<Long, Set<Long>> getDimVarInfo() {
		Long rptTemplateId = this.getRptTemplateId();
		return AnalyseReportUtil.getInstance().getTempRefVarInfos(rptTemplateId);
	}

	//加载用户记录: 没有编码则为非修改
	@Override
	public boolean loadUserRecord() {
		// An empty number means a new report, so remembered values are offered only when creating.
		return isEmpty(this.getModel().getValue("number"));
	}
}
