/*
 * Edits a data set inside a model and lets the user pick its business model. Model and catalog are
 * preset from the caller's custom params, and a save is checked for a model, the number format,
 * the number being unique within the model and a non-empty name. The business-model F7 is either
 * filtered by model for lookup or replaced by a modal selector whose result comes back through
 * closedCallBack. getModelId caches the model id in the page cache, and the F7 handling relies on
 * it.
 */
package kd.epm.eb.formplugin.dataset;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.OperationContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class DataSetEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// The plugin listens to the business-model field so beforeF7Select can filter or replace
		// its selector.
		BasedataEdit businessModel = (BasedataEdit) this.getView().getControl("businessmodel");
		businessModel.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();

		Object objModel = map.get("model");
		Object objParent = map.get("catalog");
		// A custom param of "0" leaves the field unset; the catalog param is cast to String before
		// it is set.
		if (!"0".equals(objModel)) {
			this.getModel().setValue("model", objModel);
		}
		if (!"0".equals(objParent)) {
			this.getModel().setValue("catalog", (String) objParent);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String opType = ((FormOperate) args.getSource()).getType();
		 if ("save".equals(opType)) {
			IDataModel dataModel = getModel();
			DynamicObject modelDy = (DynamicObject) dataModel.getValue("model");
			if (modelDy == null) {
				args.setCancel(true);
				getView().showTipNotification(
						ResManager.loadKDString("读取体系失败，请返回后重试。",
								"DataSetEditPlugin_0",
								"epm-eb-formplugin", new Object[0]));
				return;
			}
			Long modelId = modelDy.getLong("id");
			String number = (String) dataModel.getValue("number");
			// The number format is checked before the uniqueness query, so a malformed number
			// never reaches the database.
			if (!CheckStringsUtil.check(number)) {
				getView().showTipNotification(
						ResManager.loadKDString("编码仅允许包含半角数字、半角字母，不允许以数字开头。",
								"DataSetEditPlugin_1",
								"epm-eb-formplugin", new Object[0]),
						5000);
				args.setCancel(true);
				return;
			}
			QFBuilder qb = new QFBuilder();
			qb.add("model", "=", modelId);
			qb.add("number", "=", number);
			Object id = dataModel.getValue("id");
			// When the id is a Long, the record's own row is excluded, so an unchanged number does
			// not match itself.
			if (id instanceof Long) {
				qb.add(new QFilter("id", "!=", id));
			}
			// A duplicate cancels the save but does not return, so the name check below still runs
			// and both messages can show.
			if (QueryServiceHelper.exists("eb_dataset", qb.toArrays())) {
				getView().showErrorNotification(ResManager.loadKDString("同一体系下已存在相同编码的数据集。",
						"DataSetEditPlugin_2", "epm-eb-formplugin",
						new Object[0]));
				args.setCancel(true);
			}
			OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
			// The name is checked through its value for the current locale.
			if (StringUtils.isEmpty(name.getLocaleValue())) {
				getView().showTipNotification(
						ResManager.loadKDString("请输入名称。", "OrganizationViewEditPlugin_45", "epm-eb-formplugin",
								new Object[0]));
				args.setCancel(true);
				return;
			}
	}
		if ("close".equals(opType)) {
			// A close operation marks the model unchanged; beforeClosed does the same for every
			// close.
			getModel().setDataChanged(false);
		}
	}

	@Override
	public void afterLoadData(EventObject e) {

		BaseShowParameter param = (BaseShowParameter) this.getView().getFormShowParameter();
		Long id = IDUtils.toLong(param.getPkId());
		// The primary key is cached as "datasetid" only when it is present and non-zero.
		if (id != null && id != 0) {
			getPageCache().put("datasetid", id.toString());
		}

		String number = (String) this.getModel().getValue("number");
		// The number is disabled after load, so a loaded data set cannot change its number.
		this.getView().setEnable(Boolean.FALSE, new String[] { "number" });

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
		List<Object> ids = e.getOperationResult().getSuccessPkIds();
		if (e.getSource() instanceof Save) {

			// Only the first saved id is returned, as a string, and only when at least one id
			// succeeded.
			if (issuccess && ids.size() > 0) {
				this.getView().returnDataToParent(String.valueOf(ids.get(0)));
				this.getView().close();
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		getModel().setDataChanged(false);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String key = beforeF7SelectEvent.getProperty().getName();
		if ("businessmodel".equals(key)) {
			OperationContext context = OperationContext.get();
			// The operation method picks the path: "getLookUpList" only filters the list by model,
			// while "click" and "showMore" replace the standard selector.
			if (context.getOpMethod().equals("getLookUpList")) {
				QFilter qf = new QFilter("model", "=", getModelId());
				ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				param.getListFilterParameter().setFilter(qf);
			} else if (context.getOpMethod().equals("click") || context.getOpMethod().equals("showMore")) {
				// The standard F7 is cancelled and the modal "eb_bizmodelselect" form opens with
				// the model id; its result returns under "key_bizmodel".
				beforeF7SelectEvent.setCancel(true);
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setFormId("eb_bizmodelselect");
				formShowParameter.setCustomParam("model", String.valueOf(getModelId()));
				CloseCallBack closeCallBack = new CloseCallBack(this, "key_bizmodel");
				formShowParameter.setCloseCallBack(closeCallBack);
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				getView().showForm(formShowParameter);
			}
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String key = closedCallBackEvent.getActionId();
		if ("key_bizmodel".equals(key)) {
			// The selector returns a string id; an empty value leaves the field as it was.
			String id = (String) closedCallBackEvent.getReturnData();
			if (StringUtils.isEmpty(id)) {
				return;
			}
			this.getModel().setValue("businessmodel", id);
		}
	}

	@Override
	public Long getModelId() {
		Long modelid = 0l;
		// A non-zero cached model id is used first. With an empty cache and model field id 100,
		// the method returns 100 and caches "100" for later calls, while an empty field returns 0
		// without caching.
		if (getPageCache().get("model") != null && Long.parseLong(getPageCache().get("model")) != 0) {
			modelid = Long.valueOf(getPageCache().get("model"));
			return modelid;
		}
		DynamicObject ob = (DynamicObject) this.getModel().getValue("model");
		if (ob == null) {
			return 0L;
		}
		modelid = ob.getLong("id");
		getPageCache().put("model", modelid.toString());
		return modelid;
	}
}
