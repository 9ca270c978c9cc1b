/*
 * Shows one grid of mutex records gathered from two tables, the approval mutex table and the
 * general mutex record table. When new data is created, and when the refresh toolbar item is
 * clicked, both tables are read in full, each row is mapped to a MixingMutexRecordObj, and the
 * grid is rebuilt from that list. Deleting selected rows first asks for confirmation. The selected
 * ids are then split by each row's isauditbill flag and deleted from the table they came from, and
 * the grid is reloaded. The isauditbill column is the only thing that tells deletion which table a
 * row belongs to.
 */
package kd.epm.eb.formplugin.Mutex;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 互斥记录表单
 *
 */
public class MutexRecordListPlugin extends AbstractFormPlugin {

	/**
	 * Key of the entry grid that holds the merged records; it names both the model entry and the
	 * grid control.
	 */
	private static final String entryentityKey = "entryentity" ;

	@Override
	public void afterCreateNewData(EventObject e) {
		initRecordList();
	}

	/**
	 * Audit records are added first and the others after them, so grid order follows list order.
	 */
	private void initRecordList() {
		List<MixingMutexRecordObj> allRecord = new ArrayList<>(16) ;
		// 查询互审记录
		selectAuditBillMutexRecord(allRecord);
		// 查询其余业务的互斥记录
		selectOtherMutexRecord(allRecord);
		IDataModel dataModel = this.getModel() ;
		// 清空数据
		dataModel.deleteEntryData(entryentityKey);
		if (allRecord.size() > 0){
			// Creates every row in one call; index advances with the loop, so the n-th record
			// fills the n-th row. For example, 2 audit and 3 other records fill rows 0 to 4, with
			// the audit records at 0 and 1.
			dataModel.batchCreateNewEntryRow(entryentityKey, allRecord.size());
			int index = 0 ;
			for(MixingMutexRecordObj recordObj : allRecord){
				DynamicObject object = dataModel.getEntryRowEntity(entryentityKey, index) ;
				object.set("id", recordObj.getRowId());
				object.set("billtype", recordObj.getBillType());
				object.set("billnumber", recordObj.getBillNumber());
				object.set("optype", recordObj.getOpType());
				object.set("nodenumber", recordObj.getNodeNumber());
				// The creator field holds a loaded user object rather than the raw id, and it is
				// set only when an id is present.
				if (recordObj.getCreator() != null){
					object.set("creator", BusinessDataServiceHelper.loadSingleFromCache(recordObj.getCreator(), "bos_user"));
				}
				object.set("createdate", recordObj.getCreateDate());
				// Stored per row so that deleteRecord can choose which table to delete from.
				object.set("isauditbill", recordObj.isAuditBill());
				object.set("ipaddress", recordObj.getIpAddress());
				index ++;
			}
			this.getView().updateView(entryentityKey);
		}
	}

	private void selectAuditBillMutexRecord(List<MixingMutexRecordObj> allRecord) {
		// A null filter reads every row of the approval mutex table.
		DynamicObjectCollection objects = QueryServiceHelper.query("eb_centralappmutex",
				"id,billno,nodenumber,approver,createdate,ipaddress", null) ;
		objects.forEach(obj -> {
			MixingMutexRecordObj recordObj = new MixingMutexRecordObj();
			recordObj.setBillNumber(obj.getString("billno"));
			recordObj.setRowId(obj.getLong("id"));
			recordObj.setCreator(obj.getLong("approver"));
			recordObj.setCreateDate(obj.getDate("createdate"));
			recordObj.setNodeNumber(obj.getString("nodenumber"));
			// These rows carry no bill type or operation, so a fixed bill type and "edit" are
			// filled in and the row is flagged as an audit record.
			recordObj.setBillType("eb_centralappbill");
			recordObj.setOpType("edit");
			recordObj.setAuditBill(true);
			recordObj.setIpAddress(obj.getString("ipaddress"));
			allRecord.add(recordObj);
		});
	}

	private void selectOtherMutexRecord(List<MixingMutexRecordObj> allRecord) {
		// Unlike the audit query, bill type and operation come from the row itself, and neither
		// the node number nor the audit flag is set.
		DynamicObjectCollection objects = QueryServiceHelper.query("eb_mutexrecord",
				"id,billtype,billnumber,optype,creator,createdate,ipaddress", null) ;
		objects.forEach(obj -> {
			MixingMutexRecordObj recordObj = new MixingMutexRecordObj();
			recordObj.setBillNumber(obj.getString("billnumber"));
			recordObj.setRowId(obj.getLong("id"));
			recordObj.setCreator(obj.getLong("creator"));
			recordObj.setCreateDate(obj.getDate("createdate"));
			recordObj.setBillType(obj.getString("billtype"));
			recordObj.setOpType(obj.getString("optype"));
			recordObj.setIpAddress(obj.getString("ipaddress"));
			allRecord.add(recordObj);
		});
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("toolbarap");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if ("reflush".equals(itemKey)){
			initRecordList();
		} else if ("delete".equals(itemKey)){
			EntryGrid entryGrid = this.getControl(entryentityKey);
			// The selection is read here only to warn on an empty selection and to show the count;
			// deleteRecord reads it again after the user confirms.
			int[] selectRows = entryGrid.getSelectRows();
			// 至少删除一行数据
			if (selectRows.length == 0){
				this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的行。", "MutexRecordListPlugin_1", "epm-eb-formplugin")) ;
			} else {
				// The callback id "delete" ties this dialog to confirmCallBack; answering No does
				// nothing.
				this.getView().showConfirm(ResManager.loadResFormat("是否要删除选中的%1条记录？","MutexRecordListPlugin_2", "epm-eb-formplugin", selectRows.length),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener("delete", this));
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if ("delete".equals(callBackId) && result == MessageBoxResult.Yes){
			deleteRecord();
		}
	}

	/**
	 * Ids go into two sets because the grid mixes two tables, and the sets also drop duplicate
	 * ids. Each delete runs only when its set is non-empty. For example, selecting rows 0 and 3,
	 * where row 0 is an audit record, deletes one id from each table.
	 */
	private void deleteRecord() {
		EntryGrid entryGrid = this.getControl(entryentityKey);
		int[] selectRows = entryGrid.getSelectRows();
		Set<Long> auditRecords = new HashSet<>(16);
		Set<Long> otherRecords = new HashSet<>(16);
		for (int index : selectRows) {
			DynamicObject row = this.getModel().getEntryRowEntity(entryentityKey, index);
			if (row.getBoolean("isauditbill")){
				auditRecords.add(row.getLong("id"));
			} else {
				otherRecords.add(row.getLong("id"));
			}
		}
		if (auditRecords.size() > 0){
			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_centralappmutex"), auditRecords.toArray());
		}
		if (otherRecords.size() > 0){
			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_mutexrecord"), otherRecords.toArray());
		}
		this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "MutexRecordListPlugin_3", "epm-eb-formplugin")) ;
		// Reloads from the database so that deleted rows leave the grid.
		initRecordList();
	}
}
