/*
 * Lists model permission records (epm_modelperm) and lets the user open, edit or delete them. Each
 * time the list filter is built, permission rows that point to a model id missing from T_EB_Model
 * are deleted first. The filter then narrows rows by the model permission filter and by the
 * application's report types. Deleting is split into two steps: itemClick asks the user to
 * confirm, and confirmCallBack blocks deletion if any selected model has sub-models, otherwise
 * runs the "modeldel" operation on the underlying epm_model ids. The edit form's close callback
 * and import results come back through closedCallBack, which refreshes the list.
 */
package kd.epm.eb.formplugin.model.permission;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListGridView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <h3> ModelDistributeListPlugin </h3>
 * <p>体系管理</p>
 *
 */
public class ModelDistributeListPlugin extends AbstractListPlugin implements ClickListener, EBPermission {
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The plugin implements ClickListener, so it registers itself on the grid control.
		ListGridView list = this.getView().getControl("gridview");
		list.addClickListener(this);
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		// 查找是否有无关联体系的对象权限
		// 有则删除
		StringBuilder baseSql = new StringBuilder();
		// Finds orphaned permission rows whose fmodelid matches no row in T_EB_Model.
		baseSql.append("select fid from t_eb_modelperm t where not exists(select 1 from T_EB_Model where fid=t.fmodelid)");
		List<Long> ids = new ArrayList<>();
		// 获取数据
		try (
			DataSet result = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, baseSql.toString(), null)
		) {
			// The DataSet is drained inside try-with-resources, so it is closed before the delete
			// below runs.
			Iterator<Row> rows = result.iterator();
			while (rows.hasNext()) {
				Row memberRow = rows.next();
				Long id = memberRow.getLong("fid");
				ids.add(id);
			}
		}
		// The delete runs only when orphans were found; the new DynamicObject is created only to
		// supply the epm_modelperm entity type that DeleteServiceHelper needs.
		if(ids.size() >0) {
			DynamicObject modelPerm = BusinessDataServiceHelper.newDynamicObject("epm_modelperm");
			DeleteServiceHelper.delete(modelPerm.getDataEntityType(), ids.toArray(new Long[0]) );
		}
		
		// The cleanup runs on every filter event, before the model filters are appended.
		setModleFilter(e);
	}
	
	@Override
	public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
		super.listColumnCompareTypesSet(args);
		String listFieldKey = args.getListFieldKey();
		// Only the combo of the "model.reporttype" column is changed; every other column returns
		// untouched.
		if (!"model.reporttype".equals(listFieldKey)) {
			return;
		}

		List<ValueMapItem> comboItems = args.getComboItems();
		for (ValueMapItem comboItem : comboItems) {
			String value = comboItem.getValue();
			// Only the item whose value equals BG's index is renamed to a localized label; other
			// items keep their names.
			if (ApplicationTypeEnum.BG.getIndex().equals(value)) {
				comboItem.setName(new LocaleString(ResManager.loadKDString("\u65b0\u8d39\u7528\u9884\u7b97", "ModelDistributeListPlugin_7", "epm-eb-formplugin", new Object[0])));
				continue;
			}
		}
		
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// In the "eb" app the copy, clear and log buttons are hidden; other apps keep them.
		if ("eb".equals(this.getView().getFormShowParameter().getAppId())) {
			this.getView().setVisible(false, "btn_copy", "btn_clear", "btn_log");
		}
	}
	
	protected void setModleFilter(SetFilterEvent e) {
		e.getQFilters().add(MemberPermHelper.getModelPermFilter("model"));
		ApplicationTypeEnum sign = ModelUtil.queryApp(this.getView());
		QFilter qf = null;
		// EB lists only report type "4"; BGBD lists types "4", "7" or BG's index, joined with or.
		if (ApplicationTypeEnum.EB == sign) {
			qf = new QFilter("model.ReportType", QCP.equals, "4");
		} else if (ApplicationTypeEnum.BGBD == sign) {
			qf = new QFilter("model.ReportType", QCP.equals, "4")
					.or("model.ReportType", QCP.equals, "7")
					.or("model.ReportType", QCP.equals, ApplicationTypeEnum.BG.getIndex());
		}
		e.getQFilters().add(qf);
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		
		if ("distribute".equals(key)) {
			BillList billList = this.getControl("billlistap");
			
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			// Exactly one row must be selected; zero or several rows show a tip and stop.
			if (selectedRows.size() != 1) {
				this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u884c\u8bb0\u5f55\u8fdb\u884c\u7ba1\u7406\u5458\u6307\u5b9a\u3002", "ModelDistributeListPlugin_0", "epm-eb-formplugin", new Object[0]));
				return;
			}
			ListSelectedRow selectedRow = selectedRows.get(0);
			Object billId = selectedRow.getPrimaryKeyValue();		
			// The model name is read through the permission record's model reference, for the
			// caption and the custom parameter.
			DynamicObject dy = QueryServiceHelper.queryOne("epm_modelperm", "model.name", new QFilter("id", QCP.equals, billId).toArray());
			String modelName = dy.getString("model.name");
			
			Map<String, Object> openParameter = new HashMap<String,Object>(); 
			openParameter.put("formId", "epm_modelperm");
			openParameter.put("pkId", billId.toString());
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
			showParameter.setStatus(OperationStatus.EDIT);
			showParameter.setCaption(ResManager.loadResFormat("\u4f53\u7cfb\u7ba1\u7406 - %1","ModelDistributeListPlugin_1","epm-eb-formplugin",new Object[]{modelName}));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam("modelName", modelName);
			// "modelId" carries the selected permission record's key, the same value as pkId, not
			// the epm_model id.
			showParameter.setCustomParam("modelId", billId.toString());
			// The callback id "distribute" makes closedCallBack clear the selection and refresh
			// the list when the form closes.
			CloseCallBack closeCallBack = new CloseCallBack(this, "distribute");
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
			
		} else if ("tbldel".equals(key)) {
			// Keys come from the list view's own selection; an empty selection shows a tip and
			// stops.
			Object[] ids =  ((IListView) this.getView()).getSelectedRows().getPrimaryKeyValues();
			if (ids.length <= 0) {
				this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u5220\u9664\u7684\u4f53\u7cfb\u3002", "ModelDistributeListPlugin_2", "epm-eb-formplugin", new Object[0]));
				return;
			}
			// The actual delete is deferred to confirmCallBack under the id "tbldel".
			this.getView().showConfirm(ResManager.loadKDString("\u5220\u9664\u8be5\u4f53\u7cfb\u540e\uff0c\u5c06\u65e0\u6cd5\u6062\u590d\uff0c\u786e\u8ba4\u5220\u9664\uff1f", "ModelDistributeListPlugin_3", "epm-eb-formplugin", new Object[0])
					, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("tbldel", this));
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String callBackId = evt.getCallBackId();
		switch (callBackId) {
			case "tbldel":
				if (MessageBoxResult.Yes.equals(evt.getResult())) {
					// The selection is read again at confirm time, and permission keys are mapped
					// to model ids through model.id; the set collapses two permission rows of one
					// model into one id.
					Object[] ids =  ((IListView) this.getView()).getSelectedRows().getPrimaryKeyValues();
					DynamicObjectCollection modelDy = QueryServiceHelper.query("epm_modelperm", "model.id,model.name",
							new QFilter("id", QCP.in, ids).toArray());
					Set<Long> idSet = new HashSet<>(modelDy.size());
					for (DynamicObject dy : modelDy) {
						idSet.add(dy.getLong("model.id"));
					}
					// 判断是否有子体系
					if (modelDy.size() > 0) {
						// Every selected model is checked for sub-models; if any has one,
						// the whole delete aborts with an exception before anything is removed.
						for (DynamicObject dy : modelDy) {
							Set<Long> mainSubIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(dy.getLong("model.id"));
							if (CollectionUtils.isNotEmpty(mainSubIds)) {
								// 当前体系存在子体系
								throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u4f53\u7cfb\u5b58\u5728\u5b50\u4f53\u7cfb\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\u3002", "BgmdMainSubModelList_6", "epm-eb-formplugin", new Object[0]));
							}
						}
					}
					// Loading epm_model and rebuilding idSet from the loaded rows means only ids
					// that still exist as models reach the operation.
					QFilter filter = new QFilter("id", QCP.in, idSet);
					DynamicObject[] models = BusinessDataServiceHelper.load("epm_model", "id,shownumber,reporttype", new QFilter[] { filter });

					idSet.clear();
					String modelTableKey = "epm_model";
					for (DynamicObject dy : models) {
						idSet.add(dy.getLong("id"));
					}
					OperateOption op = OperateOption.create();
					String appId = this.getView().getFormShowParameter().getAppId();
					// The current app id travels to the "modeldel" operation as the "appnumber"
					// variable.
					op.setVariableValue("appnumber", appId);
					OperationResult executeOperate = OperationServiceHelper.executeOperate("modeldel", modelTableKey, idSet.toArray(), op);					
					// Any non-empty message from the operation counts as failure: a tip is shown
					// and the break skips the refresh and the log.
					if (executeOperate.getMessage() != null && !executeOperate.getMessage().isEmpty()) {
						this.getView().showTipNotification(ResManager.loadKDString("\u4f53\u7cfb\u5df2\u5b58\u5728\u62a5\u8868\u6216\u63a7\u5236\u8bb0\u5f55\uff0c\u5220\u9664\u5931\u8d25\u3002", "ModelDistributeListPlugin_5", "epm-eb-formplugin", new Object[0]));
						break;
					}
					this.getView().showSuccessNotification(ResManager.loadKDString("\u5220\u9664\u6210\u529f", "ModelDistributeListPlugin_4", "epm-eb-formplugin", new Object[0]));
					IListView listView = (IListView) this.getView();
					
					// Both the list view and the billlistap control are refreshed, and the
					// selection is cleared, so no deleted row stays selected.
					listView.refresh();
					BillList billList = this.getControl("billlistap");
					billList.refresh();
					billList.clearSelection();
					// Only the first loaded model's shownumber fills the log's %1$s slot; with no
					// loaded models it stays an empty string.
					String modelName = "";
					if (models.length != 0)
						modelName = models[0].getString("shownumber");
					writeLog("delete", new MultiLangEnumBridge("\u5220\u9664", "ModelDistributeListPlugin_9", "epm-eb-formplugin"),
							new MultiLangEnumBridge("\u4f53\u7cfb\uff1a%1$s\u5df2\u5220\u9664\u3002", "ModelDistributeListPlugin_8", "epm-eb-formplugin"), modelName);
				}
				break;
		}
	}

	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		// Cancelling the event stops the list's default double-click handling.
		evt.setCancel(true);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		IListView listView = (IListView) this.getView();
		// "distribute" always clears and refreshes; "import" does so only when return data is
		// present; other action ids fall through.
		switch (actionId) {
		case "distribute" :
			listView.clearSelection();
			listView.refresh();
			break;
		case "import":
			if (ObjectUtils.isEmpty(e.getReturnData())) {
				return;
			}
			this.getView().showSuccessNotification(ResManager.loadKDString("\u5bfc\u5165\u6210\u529f", "ModelDistributeListPlugin_6", "epm-eb-formplugin", new Object[0]));
			listView.clearSelection();
			listView.refresh();
			break;
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// The default hyperlink action is cancelled; the epm_model record referenced by the
		// focused permission row opens modally instead, with that row's key passed as "pid".
		args.setCancel(true);
		BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
		Object focusRowPkId = list.getFocusRowPkId();
		DynamicObject modelDy = QueryServiceHelper.queryOne("epm_modelperm", "model.id,model.name",
				new QFilter("id", QCP.equals, focusRowPkId).toArray());
		DynamicObject model = BusinessDataServiceHelper.loadSingle(modelDy.get("model.id"), "epm_model");
		
		BillShowParameter param = new BillShowParameter();
		param.setFormId("epm_model");
		param.setCustomParam("pid", focusRowPkId);
		param.setPkId(model.getLong("id"));
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.getOpenStyle().setTargetKey("_submaintab_");
		this.getView().showForm(param);
		
	}

	@Override
	public Long getModelId() {
		// 体系管理不需要校验
		return 0L;
	}

	@Override
	public boolean isCheckModel() {
		return false;
	}
	
}
