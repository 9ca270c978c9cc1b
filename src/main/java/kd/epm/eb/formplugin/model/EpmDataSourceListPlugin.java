/*
 * Manages the list of epm_datasource records. The "btn_add" toolbar item opens a modal form for a
 * new record, and a hyperlink click opens the focused record in the same form. Either form
 * refreshes the list when it closes. "btn_delete" runs in two steps: itemClick checks the
 * selection and the quote flag, then keeps the id in the page cache under "deleteId".
 * confirmCallBack reads that id back and deletes the record only after the user answers Yes.
 */
package kd.epm.eb.formplugin.model;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * 数据源列表
 */
public class EpmDataSourceListPlugin extends AbstractListPlugin {

	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[]{"toolbarap"});
	}
	
	/**
	 * The itemKey doubles as the callback id for both the confirm box and the close callback,
	 * which is how confirmCallBack recognises a delete request.
	 */
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if("btn_delete".equals(itemKey)) {
			BillList control = getControl("billlistap");
			ListSelectedRowCollection selectedRows = control.getSelectedRows();
			// Exactly one row is allowed, so an empty selection and a multi-row selection get the
			// same tip, and nothing is cached or confirmed.
			if(selectedRows.size() != 1) {
				getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "EpmDataSourceListPlugin_0", "epm-eb-formplugin", new Object[0]));
				return;
			}
			Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
			// A record whose quote field equals "1" is refused before the confirm box appears, so
			// confirmCallBack never sees a referenced record.
			if(checkquote(primaryKeyValue)) {
				getView().showTipNotification(ResManager.loadKDString("选中的数据源已被体系引用，不允许删除。", "EpmDataSourceListPlugin_1", "epm-eb-formplugin", new Object[0]));
				return;
			}
			// The id is kept in the page cache so that it is still available when confirmCallBack
			// runs in a later request.
			getPageCache().put("deleteId", primaryKeyValue.toString());
			getView().showConfirm(ResManager.loadKDString("确认删除所选内容？", "EpmDataSourceListPlugin_2", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(itemKey));
		}else if("btn_add".equals(itemKey)) {
			BaseShowParameter showparameter = new BaseShowParameter();
			showparameter.setStatus(OperationStatus.ADDNEW);
			showparameter.setCaption(ResManager.loadKDString("数据源", "EpmDataSourceListPlugin_3", "epm-eb-formplugin", new Object[0]));
			showparameter.setFormId("epm_datasource");
			showparameter.getOpenStyle().setShowType(ShowType.Modal);
			CloseCallBack clo = new CloseCallBack(this, itemKey);
			showparameter.setCloseCallBack(clo);
			this.getView().showForm(showparameter);
		}
	}

	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		MessageBoxResult result = evt.getResult();
		String callBackId = evt.getCallBackId();
		if(MessageBoxResult.Yes == result && "btn_delete".equals(callBackId)) {
			String deleteId = getPageCache().get("deleteId");
			// A missing cache entry skips the delete, but the list is still refreshed below.
			if(deleteId != null) {
				DeleteServiceHelper.delete("epm_datasource", new QFilter[]{
						new QFilter("id", "=", IDUtils.toLong(deleteId))
				});
				// Clearing the key stops a repeated Yes callback from deleting the same id twice.
				getPageCache().put("deleteId", null);
				getView().showSuccessNotification(ResManager.loadKDString("删除成功", "EpmDataSourceListPlugin_4", "epm-eb-formplugin", new Object[0]));
				this.writeLog("delete", new MultiLangEnumBridge("删除","EpmDataSourceListPlugin_6","epm-eb-formplugin"),new MultiLangEnumBridge("删除成功","EpmDataSourceListPlugin_4","epm-eb-formplugin"));
			}
			// Runs on every Yes answer to a delete, so the grid and its selection are reset even
			// when nothing was deleted.
			refreshList();
		}
	}

	/**
	 * Refreshes the list for every closed child form, whether it was opened with "btn_add" or
	 * "btn_edit", and whether or not it saved anything.
	 */
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);		
		refreshList();
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		// Cancelling the default hyperlink action leaves only the modal form opened below.
		args.setCancel(true);
		
		Object pkid = ((BillList)args.getHyperLinkClickEvent().getSource()).getFocusRowPkId();
		Map<String, Object> openParameter = new HashMap<>();
		openParameter.put("formId", "epm_datasource");
		openParameter.put("pkId", String.valueOf(pkid));
		FormShowParameter formShowParameter = BaseShowParameter.createFormShowParameter(openParameter);
		formShowParameter.setCaption(ResManager.loadKDString("数据源配置", "EpmDataSourceListPlugin_5", "epm-eb-formplugin", new Object[0]));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// "btn_edit" is used only as a callback id, because closedCallBack refreshes the list
		// without checking the id.
		CloseCallBack clo  =new CloseCallBack(this, "btn_edit");
		formShowParameter.setCloseCallBack(clo);
		this.getView().showForm(formShowParameter);
	}

	@Override
	public boolean isCheckModel() {
		return false;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
	}

	/**
	 * Returns true only when a record exists that has this id and has quote equal to "1".
	 */
	private boolean checkquote(Object id) {
		QFilter qf1 = new QFilter("id", "=", IDUtils.toLong(id));
		QFilter qf2 = new QFilter("quote", "=", "1");
		return QueryServiceHelper.exists("epm_datasource",new QFilter[]{qf1,qf2});
	}

	private void refreshList() {
		BillList billlist = getControl("billlistap");
		billlist.refresh();
		// Clearing the selection after the refresh stops a row that has just been deleted from
		// staying selected.
		billlist.clearSelection();
	}
}
