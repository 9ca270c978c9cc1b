/*
 * Manages the list of application scenarios for the model the user picks. The picked model is
 * saved per user through `UserSelectUtils` and cached as a string under `model` in the page cache.
 * That cached id drives the list filter, the id passed to the modal edit form and the reference
 * lookup. Toolbar `add` opens the edit form empty, and a hyperlink opens it on an existing row.
 * Closing that form refreshes the list. `delete` goes through a preset check, a confirmation, a
 * reference check and then deletes only the unreferenced rows.
 */
package kd.epm.eb.formplugin.dimension.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * description: 应用场景管理
 *
 */

public class AppScenarioListPlugin extends MainSubAbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * Control and cache keys; `MODEL` is both the field name and the page-cache key.
	 */
	private static final String TOOLBARAP = "toolbarap";
	private static final String MODEL = "model";
	private static final String ADD_CLOSECALLBACK = "add_closecallback";
	private static final String BILLLIST = "billlistap";
	/**
	 * Rows whose number is in this set are never passed to deletion; `itemClick` refuses the whole
	 * delete if any selected row matches.
	 */
	private static final Set<String> PRESET_NUMBER =
			new HashSet<>(Arrays.asList("001", "002", "Target_sys"));

	@Override
	public void initialize() {
		super.initialize();
		BillList billList = this.getControl(BILLLIST);
		// Every list load appends the model filter from `getqFilter`.
		billList.addSetFilterListener(this::setFilter);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(TOOLBARAP);
		BasedataEdit dataEdit = this.getView().getControl(MODEL);
		dataEdit.addBeforeF7SelectListener(this);
		BillList billList = this.getControl(BILLLIST);
		billList.addHyperClickListener(this::hyperClick);
	}

	protected void setFilter(SetFilterEvent e) {
		e.getQFilters().add(this.getqFilter());
	}

	/**
	 * With no cached model the filter is model = 0. Otherwise it uses `getModelId`, for example
	 * "12" gives model = 12.
	 */
	protected QFilter getqFilter() {
		Long modelIdLong = 0L;
		if (StringUtils.isNotEmpty(this.getPageCache().get(MODEL))) {
			modelIdLong = this.getModelId();
		}
		QFilter qFilter = new QFilter(MODEL, "=", modelIdLong);
		return qFilter;
	}

	public void hyperClick(HyperLinkClickEvent e) {
		super.hyperLinkClick(e);
		BillList billList = (BillList) e.getSource();
		// Unboxing assumes the focused row has a Long primary key.
		long id = (Long) billList.getFocusRowPkId();
		this.hyperLink(String.valueOf(id));
	}

	public void hyperLink(String id) {
		// The row may have been removed since the list loaded; in that case a tip is shown and the
		// list is reloaded instead of opening the form.
		boolean exists = QueryServiceHelper.exists("eb_applicationscenario", id);
		if (exists) {
			this.openAddPage(id);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("数据不存在。", "AppScenarioListPlugin_0", "epm-eb-formplugin"));
			this.refreshBillList();
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Restores the model the user last picked, saving its id in the cache so the list filter
		// and add button can use it at once.
		Long modelId = UserSelectUtils.getUserSelectModelId(getView());
		if (IDUtils.isNotNull(modelId)) {
			this.getModel().setValue(MODEL, modelId);
			this.getPageCache().put(MODEL, modelId.toString());
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择体系",
					"AppScenarioListPlugin_2", "epm-eb-formplugin"));
		}
	}

	public void modelChanged(Long modelId) {
		// Updating the cache before refreshing makes the reload pick up the new filter.
		this.getPageCache().put(MODEL,modelId.toString());
		this.refreshBillList();
	}

	private void refreshBillList(){
		BillList billList = this.getView().getControl(BILLLIST);
		billList.clearSelection();
		billList.refresh();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		if (MODEL.equals(key)) {
			DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
			if (null != model) {
				Long modelId = model.getLong("id");
				UserSelectUtils.saveUserSelectModelId(this.getView(), modelId);
				this.modelChanged(modelId);
			}else{
				// A null cache value makes `getqFilter` fall back to model = 0, and `getModelId`
				// fall back to the field.
				this.getPageCache().put(MODEL, null);
				this.refreshBillList();
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if ("add".equals(key)) {
			// 0 means neither the cache nor the field holds a model.
			long modelId = this.getModelId();
			if (modelId == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择体系",
						"AppScenarioListPlugin_3", "epm-eb-formplugin"));
				return;
			}
			this.openAddPage(null);
		} else if ("delete".equals(key)) {
			BillList billList = this.getControl(BILLLIST);
			ListSelectedRowCollection lists = billList.getSelectedRows();
			if (lists == null || lists.size() == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的数据。",
						"AppScenarioListPlugin_4", "epm-eb-formplugin"));
				return;
			}
			// Example: selected numbers {"001","X1"} keep only {"001"}, so the delete is refused.
			Set<String> collect = lists.stream().map(m -> m.getNumber()).collect(Collectors.toSet());
			collect.retainAll(PRESET_NUMBER);
			if (collect.size() > 0) {
				this.getView().showTipNotification(ResManager.loadKDString("所选数据包含系统预置数据，不能删除。",
						"AppScenarioListPlugin_11", "epm-eb-formplugin"));
				return;
			}
			this.getView().showConfirm(ResManager.loadKDString("确认删除所选应用场景？",
					"AppScenarioListPlugin_5", "epm-eb-formplugin"),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_comfirm", this));
		} else if ("refresh".equals(key)) {
			this.refreshBillList();
		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String key = messageBoxClosedEvent.getCallBackId();
		// When `deleteValidate` finds every selected row referenced, it returns before the
		// superclass handler and before `delete`; any other answer or callback id reaches the
		// superclass.
		if ("delete_comfirm".equals(key) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			if (this.deleteValidate()) {
				return;
			}
		}
		super.confirmCallBack(messageBoxClosedEvent);
		// `delete` re-reads the selection and recomputes references rather than reusing
		// `deleteValidate`'s set.
		if ("delete_comfirm".equals(key) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			this.delete();
		}
	}

	private boolean deleteValidate() {
		BillList billList = this.getControl(BILLLIST);
		ListSelectedRowCollection lists = billList.getSelectedRows();
		Set<Long> ids = new HashSet<>(lists.size());
		for (ListSelectedRow list : lists) {
			Long id = (Long) list.getPrimaryKeyValue();
			ids.add(id);
		}
		// Example: selected {10,11} with 11 referenced leaves {10}, so validation passes; if both
		// were referenced the set is empty and the tip is shown.
		ids.removeAll(this.getQutoIds());
		int afterSize = ids.size();
		if (afterSize == 0){
			this.getView().showTipNotification(ResManager.loadKDString("所选应用场景已被引用。",
					"AppScenarioListPlugin_6", "epm-eb-formplugin"));
			return true;
		}
		return false;
	}

	private void delete(){
		BillList billList = this.getControl(BILLLIST);
		ListSelectedRowCollection lists = billList.getSelectedRows();
		Set<Long> ids = new HashSet<>(lists.size());
		for (ListSelectedRow list : lists) {
			Long id = (Long) list.getPrimaryKeyValue();
			ids.add(id);
		}
		// Comparing the sizes before and after removing referenced ids picks the message. For
		// example, 2 selected and 1 left shows the "skipped referenced" tip, while 2 and 2 shows
		// plain success.
		int beforeSize = ids.size();
		ids.removeAll(this.getQutoIds());
		int afterSize = ids.size();
		try {
			DeleteServiceHelper.delete("eb_applicationscenario",
					new QFilter[]{new QFilter("id", "in", ids)});
			if(beforeSize != afterSize){
				this.getView().showTipNotification(ResManager.loadKDString("删除成功。已跳过被引用的应用场景。",
						"AppScenarioListPlugin_7", "epm-eb-formplugin"));
			} else {
				this.getView().showSuccessNotification(ResManager.loadKDString("删除成功",
						"AppScenarioListPlugin_8", "epm-eb-formplugin"));
			}
			MultiLangEnumBridge opName = new MultiLangEnumBridge("应用场景删除","AppScenarioListPlugin_91", "epm-eb-formplugin");
			this.writeLog(null, "delete", opName, null, null);
		} catch (Exception e) {
			MultiLangEnumBridge opName = new MultiLangEnumBridge("应用场景删除","AppScenarioListPlugin_91", "epm-eb-formplugin");
			this.writeLog(null, "delete", opName, null, null, false);
			throw new KDBizException(e.getMessage());
		}
		this.refreshBillList();
	}

	/**
	 * Collects the ids referenced under the current model from two sources: `bizmodel` values in
	 * `epm_datatypemembertree`, and `scenarioentry.appscenario` values in `eb_businessmodel`. The
	 * entry query returns a row per entry, and the set removes repeats.
	 */
	private Set<Long> getQutoIds(){
		Set<Long> quotIds = new HashSet<>();
		// 数据类型成员树中的引用
		QFilter modelQf = new QFilter(MODEL, "=", this.getModelId());
		DynamicObjectCollection bizModel = QueryServiceHelper.query("epm_datatypemembertree",
				"bizmodel", modelQf.toArray());
		for (DynamicObject dynamicObject : bizModel) {
			quotIds.add(dynamicObject.getLong("bizmodel"));
		}
		// 业务模型
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_businessmodel", "scenarioentry" +
				".appscenario", new QFilter[] {modelQf});
		// Returning here gives the same result as running the empty loop.
		if (dynamicObjects.size() == 0) {
			return quotIds;
		}
		for (DynamicObject dynamicObject : dynamicObjects) {
			quotIds.add(dynamicObject.getLong("scenarioentry.appscenario"));
		}
		return quotIds;
	}


	/**
	 * A null or empty id opens the form in add-new mode. Otherwise it opens in edit mode on that
	 * primary key. Either way the cached model id is passed for the edit plugin to read.
	 */
	private void openAddPage(String id) {
		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.setFormId("eb_applicationscenario");
		showParameter.setCustomParam(MODEL, this.getPageCache().get(MODEL));
		CloseCallBack closeCallBack = new CloseCallBack(this, ADD_CLOSECALLBACK);
		showParameter.setCloseCallBack(closeCallBack);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setShowTitle(true);
		showParameter.setCaption(ResManager.loadKDString("应用场景", "AppScenarioListPlugin_10", "epm-eb-formplugin"));

		if (StringUtils.isNotEmpty(id)) {
			showParameter.setPkId(id);
			showParameter.setStatus(OperationStatus.EDIT);
			showParameter.setCustomParam("id", id);
		}else{
			showParameter.setStatus(OperationStatus.ADDNEW);
		}
		this.getView().showForm(showParameter);
	}


	@Override
	public Long getModelId() {
		String modelId = (String) this.getPageCache().get(MODEL);
		// Same lookup as the edit plugin. It prefers the cached string, else reads the field and
		// caches its id, and returns 0 when no model is set.
		if (StringUtils.isEmpty(modelId)) {
			DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
			if (null == model) {
				return  0L;
			}
			modelId = model.getString("id");
			this.getPageCache().put(MODEL, modelId);
		}
		return Long.valueOf(modelId);
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String key = closedCallBackEvent.getActionId();
		// Reloads after the modal closes, whether or not it saved.
		if (ADD_CLOSECALLBACK.equals(key)) {
			this.refreshBillList();
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		if (MODEL.equals(key)) {
			if (getControl(MODEL) != null) {
				ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
				// Starts from the control's own filters, using a new list when there are none, and
				// adds the model filters from `ModelUtil` before handing them to the F7 list.
				List<QFilter> qFilterList = ((BasedataEdit) getControl(MODEL)).getQFilters();
				if (qFilterList == null) {
					qFilterList = new ArrayList<>();
				}
				//列出有权限的成员权限（模型内）
				qFilterList.addAll(ModelUtil.getModelFilter(getView()));
				showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
				NewF7Utils.dealSelectRows(showParameter,e);
			}

		}
	}
}
