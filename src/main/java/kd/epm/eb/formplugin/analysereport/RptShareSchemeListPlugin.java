/*
 * Runs a list of share schemes ("eb_rptsharescheme") limited to one model, whose id comes from the
 * "model" custom parameter stored in the model field on creation. The list's filter events add a
 * model = id condition, and so does each refresh. Toolbar items open a modal add form, delete
 * after a Yes/No confirmation, return one selected scheme to the parent form, or refresh. Delete
 * is two steps: beforeDelete shows a confirm with callback id "btn_delete", and confirmCallBack
 * runs deleteRows only on Yes. Clicking a row link opens that scheme modally in edit status, and
 * the platform's own link handling is cancelled.
 */
package kd.epm.eb.formplugin.analysereport;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractListPlugin;

public class RptShareSchemeListPlugin extends AbstractListPlugin implements HyperLinkClickListener, SetFilterListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("toolbarap");
		BillList control = (BillList) this.getControl("billlistap");

		//监听列表超链接的点击事件
		control.addHyperClickListener(this);
		//此事件为过滤前事件
		control.addSetFilterListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// getModelId reads the id of this field, so the value must be set before refresh runs on
		// the next line.
		getModel().setValue("model", getView().getFormShowParameter().getCustomParam("model"));
		refresh(getModelId());
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			//添加
			case "btn_add":
				addNew(itemKey);
				break;
			//删除
			case "btn_delete":
				beforeDelete(itemKey);
				break;
			case "btn_select":
				selectSchemeForTemplate();
				break;
			//刷新
			case "btn_refresh":
				refresh(getModelId());
				break;
			default:
		}
	}


	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		BillList billList = (BillList) evt.getSource();
		Object focusRowPkId = billList.getFocusRowPkId();
		// Nothing opens when no row has focus.
		if (focusRowPkId == null) {
			return;
		}

		// 以编辑状态打开方案
		Map<String, Object> openParameter = new HashMap<>(4);
		openParameter.put("formId", "eb_rptsharescheme");
		openParameter.put("pkId", focusRowPkId.toString());
		openParameter.put("Status", String.valueOf(OperationStatus.EDIT.getValue()));

		FormShowParameter formShowParameter = BaseShowParameter.createFormShowParameter(openParameter);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		// Cancelling the default link handling leaves hyperLinkClick as the only code that opens a
		// scheme.
		args.setCancel(true);
	}

	private void addNew(String key) {
		Map<String, Object> openParameter = new HashMap<>(4);
		openParameter.put("formId", "eb_rptsharescheme");

		FormShowParameter formShowParameter = BaseShowParameter.createFormShowParameter(openParameter);
		// The callback id is the toolbar key "btn_add", but closedCallBack refreshes whatever the
		// id is.
		formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
		// The new scheme form receives the current model id, so a saved scheme matches this list's
		// model filter.
		formShowParameter.setCustomParam("model", getModelId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(formShowParameter);
	}


	/**
	 * Only asks for confirmation; the rows are deleted later in confirmCallBack when the user
	 * answers Yes, matched by the "btn_delete" callback id.
	 */
	private void beforeDelete(String key) {
		List<Long> selectRowPkIds = getSelectRowPkIds();
		if (selectRowPkIds.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。",
					"RptShareSchemeListPlugin_0", "epm-eb-formplugin", new Object[0]));
			return;
		}
		this.getView().showConfirm(ResManager.loadKDString("是否要删除所选数据？", "RptShareSchemeListPlugin_1",
				"epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo,
				new ConfirmCallBackListener(key));

	}

	private void deleteRows() {
		// The selection is read again when the user confirms, not taken from the moment the
		// confirm was shown.
		List<Long> selectRowPkIds = getSelectRowPkIds();
		// Every selected primary key goes into one "id in (...)" filter, so all selected rows are
		// deleted in one call.
		QFBuilder qf = new QFBuilder("id", "in", selectRowPkIds);
		// 业务对象模型【共享方案】
		DeleteServiceHelper.delete("eb_rptsharescheme", qf.toArray());
		this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "RptShareSchemeListPlugin_2",
				"epm-eb-formplugin", new Object[0]));
		refresh(getModelId());
	}

	private void selectSchemeForTemplate() {
		List<Long> selectRowPkIds = getSelectRowPkIds();
		// Exactly one row is required; zero or several selected rows only show a tip.
		if (selectRowPkIds.size() != 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一个方案。", "RptShareSchemeListPlugin_3",
					"epm-eb-formplugin", new Object[0]));
			return;
		}
		// Null here means the scheme no longer exists, for example because it was deleted after
		// the list was loaded.
		DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(selectRowPkIds.get(0), "eb_rptsharescheme");
		if (object == null) {
			this.getView().showTipNotification(ResManager.loadKDString("方案可能已删除，请刷新后重试。", "RptShareSchemeListPlugin_4",
					"epm-eb-formplugin", new Object[0]));
			return;
		}
		// The whole scheme object goes back to the parent form, and this list then closes.
		this.getView().returnDataToParent(object);
		this.getView().close();
	}

	private void refresh(Long modelid) {
		//获取列表控件
		BillList control = (BillList) this.getControl("billlistap");


		//获取当前的全局过滤条件
		List<QFilter> globalFilterList = control.getFilterParameter().getQFilters();
		//添加过滤条件
		globalFilterList.add(new QFilter("model", QCP.equals, modelid));


		//清空列表中原来选中的数据
		control.clearSelection();
		//刷新列表
		control.refresh();
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		if (e.getSource() instanceof BillList) {
			// Only filter events from the list get the model condition, so the list shows schemes
			// of the current model only.
			e.getQFilters().add(new QFilter("model", QCP.equals, getModelId()));
		}
	}

	@Override
	public Long getModelId() {
		return (Long) this.getValue("model", "id");
	}

	private List<Long> getSelectRowPkIds() {
		BillList control = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = control.getSelectedRows();
		// Each primary key is cast to Long, so the scheme ids must be long values.
		return selectedRows.stream().map(s -> (Long) s.getPrimaryKeyValue()).collect(Collectors.toList());
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// Any child form closing with this plugin as callback target reloads the list, so added or
		// edited schemes appear.
		refresh(getModelId());
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		MessageBoxResult result = evt.getResult();
		// Only Yes continues to the callback id check.
		if (result != MessageBoxResult.Yes) {
			return;
		}
		String callBackId = evt.getCallBackId();
		if ("btn_delete".equals(callBackId)) {
			deleteRows();
		}
	}
}
