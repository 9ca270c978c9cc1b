/*
 * Backs the dialog for creating or editing a report template within a model. On new data it sets
 * the model from the "model" parameter, limits business-model choices to that model, and in edit
 * mode fills the fields from the JSON "data" parameter. OK checks the number format, then that
 * number and name are each unique within the model apart from this template's own id. It then
 * returns an AnalyseReportTemplate built from the fields to the parent and closes without saving
 * anything itself.
 */
package kd.epm.eb.formplugin.analysereport;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.analysereport.constants.AnalyseReportTemplate;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptCommonService;

public class AnalyseReportTemplateEditPlugin extends AbstractFormPlugin {
	private static final String MODEL = "model";

	private static final String BTN_OK = "btn_ok";

	@Override
	public void registerListener(EventObject e) {
		this.addItemClickListeners(new String[] { "toolbarap" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The "model" parameter must be a Long, otherwise the cast fails.
		Long modelid = (Long)this.getView().getFormShowParameter().getCustomParam("model");
		this.getModel().setValue(MODEL, modelid);
		this.setValueWhenEdit();
		BasedataEdit bizmodel = (BasedataEdit)this.getControl("bizmodel");
		// Only business models belonging to the chosen model can be picked.
		bizmodel.setQFilter(new QFilter("model", "=", modelid));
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

	private void confirm() {

		if (!this.validator()) {
			return;
		}
		this.getView().returnDataToParent(this.getReportData());
		this.getModel().setDataChanged(false);
		this.getView().close();
	}

	private boolean validator() {
		String number=(String) this.getModel().getValue("number");
		if(!AnalyseRptCommonService.numberFormatCheck(number,this.getView())){
			return false;
		}
		
		Long id = (Long) this.getModel().getValue("id");

		//编码校验
		QFBuilder qf1 = new QFBuilder(MODEL, "=", this.getModelId());
		qf1.add("number", "=", number);
		// Excluding its own id lets an edited template keep its number without matching itself.
		qf1.add("id", "!=", id);

		if (QueryServiceHelper.exists("eb_analysereporttemplate", qf1.toArrays())) {
			this.getView().showTipNotification(ResManager.loadKDString("编码在该体系下存在。",
					"AnalyseReportTemplateEditPlugin_0", "epm-eb-formplugin"));

			// In edit mode the number field is re-enabled so the duplicate can be corrected, even
			// if setValueWhenEdit locked it.
			if (this.isEdit()) {
				this.getView().setEnable(true, "number");
			}

			return false;
		}


		//名称校验
		QFBuilder qf = new QFBuilder(MODEL, "=", this.getModelId());
		String name = this.getModel().getValue("name").toString();
		qf.add("name", "=", name);

		// 如果查到多个说明该名称已被使用
		Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("eb_analysereporttemplate", "id,number", qf.toArray());
		// 如果查询结果中包含自己说明未对名称进行修改，不必提示名称误差
		objectMap.remove(id);
		if (objectMap.size() > 0) {
			// 提示名称已被他人正在使用
			this.getView().showTipNotification(ResManager.loadKDString("名称在该体系下已存在。",
					"AnalyseReportTemplateEditPlugin_1", "epm-eb-formplugin"));

			return false;
		}
		return true;
	}

	@Override
	public Long getModelId() {
		return (Long) this.getValue(MODEL, "id");
	}

	private AnalyseReportTemplate getReportData() {
		IDataModel iDataModel = this.getModel();
		AnalyseReportTemplate template = new AnalyseReportTemplate();
		template.setNumber(iDataModel.getValue("number").toString());
		template.setName(iDataModel.getValue("name").toString());
		template.setDescription(iDataModel.getValue("description").toString());
		template.setModelid(this.getModelId());
		template.setEnable((Boolean) iDataModel.getValue("status"));
		// Requires a business model to be set; a null value would throw here.
		template.setBizModelid(((DynamicObject) iDataModel.getValue("bizmodel")).getLong("id"));
		return template;
	}

	/**
	 * 判断是否是编辑状态
	 * @return
	 */
	private boolean isEdit() {
		return OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus();
	}

	/**
	 * 根据编辑的状态进行赋值
	 */
	private void setValueWhenEdit() {
		// 首先判断是否是编辑状态，不是编辑则说明是新建状态
		if (!this.isEdit()) {
			return;
		}
		// The "data" parameter is the serialized template being edited.
		AnalyseReportTemplate temp = (AnalyseReportTemplate) SerializationUtils
			.fromJsonString((String) this.getView().getFormShowParameter().getCustomParam("data"),
					AnalyseReportTemplate.class);
		IDataModel iDataModel = this.getModel();
		iDataModel.setValue("number", temp.getNumber());
		iDataModel.setValue("name", temp.getName());
		iDataModel.setValue("description", temp.getDescription());
		iDataModel.setValue("status", temp.isEnable());
		iDataModel.setValue("bizmodel", temp.getBizModelid());
		//报告编码不可修改
		Long id = temp.getId();
		if(id != null){
            iDataModel.setValue("id", id);
			QFilter filter = new QFilter("id", "=",id);
			// The number is locked only when the template has at least one share user.
			filter.and("shareusers.fbasedataid_id", "is not null", "");
			if(QueryServiceHelper.exists("eb_analysereporttemplate", filter.toArray())){
				this.getView().setEnable(false, "number");
			}

		}
		// A template's business model cannot be changed once created.
		this.getView().setEnable(false, "bizmodel");
	}
}
