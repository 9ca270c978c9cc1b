/*
 * Runs the shared dimension data list, which is scoped by a "model" field above it. The model is
 * preset from the user's remembered choice, its F7 is narrowed by ModelUtil, and each change is
 * remembered through UserSelectUtil and refreshes the list. setFilter limits rows to the current
 * model id, and new bills open only once a model is chosen. The enable and disable buttons load
 * the selected records and reject the batch if any record is already in the requested state.
 * Otherwise they flip the status, save, refresh and log the affected numbers.
 */
package kd.epm.eb.formplugin.scheme;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 共享维度数据列表
 *
 */
public class EbShareDimensionDataListPlugin extends AbstractListPlugin implements BeforeF7SelectListener {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit modelEdit = (BasedataEdit) this.getControl("model");
		modelEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Presets the model from the user's remembered choice. An id that IDUtils treats as null
		// leaves the field empty.
		Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
		if (IDUtils.isNotNull(modelId)) {
			this.getModel().setValue("model", (Object) modelId);
		}
	}

	@Override
	public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
		String key = beforeF7SelectEvent.getProperty().getName();
		if (key.equals("model")) {
			ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			final List<QFilter> qFilters = parameter.getListFilterParameter().getQFilters();
			qFilters.addAll(ModelUtil.getModelFilter(this.getView()));
			NewF7Utils.dealSelectRows(parameter, beforeF7SelectEvent);
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// With no model chosen, getModelId returns 0, so the list shows only rows whose model is
		// 0.
		QFilter qModelAndBuilder = new QFilter("model", "=", this.getModelId());
		e.addCustomQFilter(qModelAndBuilder);
	}

	@Override
	public Long getModelId() {

		// Returns the chosen model's id, or 0 when none is chosen. beforeShowBill treats 0 as
		// meaning no model.
		DynamicObject model = (DynamicObject) this.getModel().getValue("model");
		Long modelId = 0L;
		if (model != null) {
			modelId = model.getLong("id");
		}
		return modelId;
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		if (key.equals("model")) {
			Object obj = this.getModel().getValue("model");
			// The choice is remembered only when the new value is a model object. Clearing the
			// model still refreshes the list, which then filters on 0.
			if (obj instanceof DynamicObject) {
				Long modelId = ((DynamicObject) obj).getLong("id");
				UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
			}

			BillList billList = (BillList) this.getControl("billlistap");
			billList.refresh();	// 刷新列表
		}

	}

	@Override
	public void beforeShowBill(final BeforeShowBillFormEvent e) {
		BillShowParameter showParameter = (BillShowParameter) e.getParameter();
		// A new bill needs a model. When the id is 0, the open is cancelled with a tip. Otherwise
		// the id is passed to the bill as the string custom parameter "model".
		if (showParameter.getStatus().equals(OperationStatus.ADDNEW)) {
			long modelId = this.getModelId();
			if (modelId == 0L) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择体系", "EbShareDimensionDataListPlugin_0", "epm-eb-formplugin", new Object[0]));
				e.setCancel(true);
			} else {
				showParameter.setCustomParam("model", String.valueOf(this.getModelId()));
			}
		}
	}

	@Override
	public void itemClick(final ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case "btnenable":
			this.itemClick_enable();
			break;
		case "btndisable":
			this.itemClick_disable();
			break;
		default:
			break;
		}
	}

	public void itemClick_enable() {
		// Logs and notifies only when enableAndDisable returns true, so an empty selection or a
		// rejected batch produces no log and no success message.
		DynamicObject[] shareDims = this.queryData(true);
		if (enableAndDisable(shareDims, true)) {
			Set<String> numberSet = getShareDimNumberSet(shareDims);

			// The numbers are joined with commas into the %1$s placeholder. For example, records
			// A1 and B2 give "A1,B2", in the set's hash order.
			writeLog("enable", new MultiLangEnumBridge("启用", "EbShareDimensionDataListPlugin_5", "epm-eb-formplugin"),
					new MultiLangEnumBridge("编号%1$s启用成功", "EbShareDimensionDataListPlugin_7", "epm-eb-formplugin"),
					new String[] { StringUtils.join(numberSet, ",") });

			this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "CurrencyConvertListPlugin_4",
					"epm-eb-formplugin", new Object[0]), 1000);
		}
	}

	private Set<String> getShareDimNumberSet(DynamicObject[] shareDims) {
		// Collects distinct numbers, so duplicates collapse. A null or empty array gives an empty
		// set.
		Set<String> numberSet = new HashSet<>(16);
		if (shareDims == null || shareDims.length == 0) {
			return numberSet;
		}
		for (DynamicObject shareDim : shareDims) {
			numberSet.add(shareDim.getString("number"));
		}
		return numberSet;
	}

	public void itemClick_disable() {
		DynamicObject[] shareDims = this.queryData(false);
		if (enableAndDisable(shareDims, false)) {
			Set<String> numberSet = getShareDimNumberSet(shareDims);
			writeLog("disable", new MultiLangEnumBridge("禁用", "EbShareDimensionDataListPlugin_6", "epm-eb-formplugin"),
					new MultiLangEnumBridge("编号%1$s禁用成功", "EbShareDimensionDataListPlugin_8", "epm-eb-formplugin"),
					new String[] { StringUtils.join(numberSet, ",") });
			this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "CurrencyConvertListPlugin_5",
					"epm-eb-formplugin", new Object[0]), 1000);
		}
	}

	private DynamicObject[] queryData(final boolean isEnable) {
		// Loads id, number and status for the selected rows. Returns null when the list control is
		// absent, or when nothing is selected, in which case a tip naming the action is shown
		// first.
		DynamicObject[] objs = null;
		final BillList list = (BillList) this.getControl("billlistap");
		if (list != null) {
			final ListSelectedRowCollection rows = list.getSelectedRows();
			if (!rows.isEmpty()) {
				final QFBuilder builder = new QFBuilder();
				builder.add("id", "in", (Object) rows.getPrimaryKeyValues());
				objs = BusinessDataServiceHelper.load("eb_sharedimensiondata", "id,number,status", builder.toArray());
			}
			else if (isEnable) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择要启用的记录。", "EbShareDimensionDataListPlugin_3", "epm-eb-formplugin", new Object[0]), 1000);
			}
			else {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择要禁用的记录。", "EbShareDimensionDataListPlugin_31", "epm-eb-formplugin", new Object[0]), 1000);
			}
		}
		return objs;
	}

	private boolean enableAndDisable(final DynamicObject[] shareDims, final boolean isEnable) {
		// Works all-or-nothing. The first record already in the requested state shows a tip and
		// returns false before anything is saved. A null or empty array returns false silently.
		if (shareDims == null || shareDims.length == 0) {
			return false;
		}
		for (DynamicObject obj : shareDims) {
			final boolean status = obj.getBoolean("status");
			if (isEnable) {
				if (status) {
					this.getView()
							.showTipNotification(
									ResManager.loadKDString("存在已启用的数据记录，无需重复启用。", "EbShareDimensionDataListPlugin_1", "epm-eb-formplugin", new Object[0]),
									1000);
					return false;
				}
			}
			else if (!status) {
				this.getView()
						.showTipNotification(
								ResManager.loadKDString("存在已禁用的数据记录，无需重复禁用。", "EbShareDimensionDataListPlugin_2", "epm-eb-formplugin", new Object[0]),
								1000);
				return false;
			}
			// status is a boolean where true means enabled. It is set in memory here and written
			// by the batch update below.
			obj.set("status", isEnable);
		}
		// One batch update writes every flipped record. The list then reloads so the grid shows
		// the new status.
		SaveServiceHelper.update(shareDims);
		final BillList list = (BillList) this.getControl("billlistap");
		if (list != null) {
			list.refreshData();
		}
		return true;
	}

}
