/*
 * Drives a list of RPA task log records scoped to one model and one RPA scheme. The two ids live
 * in the page cache under "KEY_MODEL_ID" and "schemeId". They are seeded from the form's show
 * parameters when the page is created, and getModelId and getRpaSchemeId read them back.
 * Filter-container events fill the model and scheme combo columns, limit the F7 pickers and update
 * the cached ids when the user searches. Picking a new model rebuilds the scheme options. Toolbar
 * buttons open a record's log URL, sync its status from the RPA service, or reload the list
 * filtered by the cached ids with the newest id first.
 */
package kd.epm.eb.formplugin.rpa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListGridView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.rpa.RpaService;
import kd.epm.eb.business.rpa.dao.RpaSchemeDao;
import kd.epm.eb.business.rpa.dao.RpaTaskLogDao;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.collections4.MapUtils;

public class RpaTaskLogListPlugin extends AbstractListPlugin {

	/**
	 * Action id checked in closedCallBack; a child view closed with this id makes the list reload.
	 */
	private static final String TASK_LOG_CLOSE_CALLBACK = "taskLogCloseCallback";
	/**
	 * Kept from filter init so setSchemeFilterCol can refill the options after a model search. It
	 * stays null when the container has no "scheme.name" column, and then every refill does
	 * nothing.
	 */
	private CommonFilterColumn schemeFilterCol;


	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// Model options are built before scheme options. Both read getModelId, which fills the
		// cache from the show parameters on first use.
		modelFilterInit(args);
		rpaSchemeFilterInit(args);

	}

	private void modelFilterInit(FilterContainerInitArgs args) {
		List<FilterColumn> cols = args.getCommonFilterColumns();
		// Only the first column whose field is "model.name" is used; without one the method
		// returns early.
		CommonFilterColumn filterColumn = (CommonFilterColumn) cols.stream().filter(c -> c.getFieldName().equals("model.name")).findFirst().orElse(null);
		if (filterColumn == null) {
			return;
		}
		String modelId = String.valueOf(this.getModelId());
		Set<Long> perRoleIds = FunPermissionHelper.getRoleModel(UserUtils.getUserId(),
				"epm_model", ApplicationTypeEnum.BGMD, "eb_rpa_scheme", "47150e89000000ac");
		QFilter qFilter = new QFilter("id", "in", perRoleIds);
		DynamicObjectCollection col = QueryServiceHelper.query("model", "epm_model", "id,name", qFilter.toArray(), null);
		//先清空
		filterColumn.getComboItems().clear();
		List<ComboItem> comboItems = new ArrayList<>(16);
		col.forEach(e -> comboItems.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id"))));
		//一次性set进去
		filterColumn.setComboItems(comboItems);
		// The default is the current model id as text, so it can match option values built from
		// each row's "id".
		filterColumn.setDefaultValue(modelId);
	}

	private void rpaSchemeFilterInit(FilterContainerInitArgs args) {
		List<FilterColumn> cols = args.getCommonFilterColumns();
		schemeFilterCol = (CommonFilterColumn) cols.stream().filter(c -> c.getFieldName().equals("scheme.name")).findFirst().orElse(null);
		setSchemeFilterCol();
	}

	private void setSchemeFilterCol() {
		if (schemeFilterCol == null) {
			return;
		}
		Long rpaSchemeId = this.getRpaSchemeId();
		// Scheme options are always loaded for the model currently cached, not for any model
		// chosen in the column.
		DynamicObjectCollection col = RpaSchemeDao.getInstance().loadByModel(this.getModelId());
		//先清空
		schemeFilterCol.getComboItems().clear();
		List<ComboItem> comboItems = new ArrayList<>(16);
		col.forEach(e -> comboItems.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id"))));
		//一次性set进去
		schemeFilterCol.setComboItems(comboItems);
		// Counts the options whose value equals the current scheme id, so the default is set only
		// when that scheme belongs to the loaded model. For example, scheme 42 under a model with
		// schemes 41 and 42 gives a count of 1.
		long count = comboItems.stream().filter(rpaScheme -> (rpaScheme != null && rpaSchemeId.toString().equals(rpaScheme.getValue()))).count();
		String rpaScheme = rpaSchemeId.toString();
		if (count > 0) {
			schemeFilterCol.setDefaultValue(rpaScheme);
		}
		// The scheme id is cached even when it is not among the options, so getQFilter still
		// filters by it.
		this.getPageCache().put("schemeId", rpaScheme);
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		if ("model.id".equals(args.getFieldName())) {
			// The model picker is limited to the same permitted model set used for the combo
			// options.
			Set<Long> perRoleIds = FunPermissionHelper.getRoleModel(UserUtils.getUserId(),
					"epm_model", ApplicationTypeEnum.BGMD, "eb_rpa_scheme", "47150e89000000ac");
			QFilter qFilter = new QFilter("id", "in", perRoleIds);
			args.addCustomQFilter(qFilter);
			args.getCustomParams().put("callFromRefBillEdit", true);
		}
		if ("scheme.id".equals(args.getFieldName())) {
			// The scheme picker's custom filters are replaced, and its base filters extended, so
			// that only schemes of the current model are offered.
			args.setCustomQFilters(Collections.singletonList(new QFilter("model", "=", getModelId())));
			args.getQfilters().add(new QFilter("model", "=", getModelId()));
			args.getCustomParams().put("callFromRefBillEdit", true);
		}
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
		if (currentCommonFilter != null) {
			// Only the first "FieldName" entry is examined. A model search caches the new id
			// first, so that setSchemeFilterCol, reading it through getModelId, rebuilds scheme
			// options for that model.
			if ("model.id".equals(currentCommonFilter.get("FieldName").get(0))) {
				Long modelId = IDUtils.toLong(currentCommonFilter.get("Value").get(0));
				if (IDUtils.isNull(modelId)) {
					getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4f53\u7cfb\u3002", "RpaTaskLogListPlugin_4", "epm-eb-formplugin", new Object[0]));
				} else {
					// 保存用户选择的体系
					UserSelectUtils.saveUserSelectModelId(getView(), modelId);
					// 将模型id记录到缓存中
					getPageCache().put("KEY_MODEL_ID", modelId.toString());
					DynamicObjectCollection col = RpaSchemeDao.getInstance().loadByModel(modelId);
					if (col.isEmpty()) {
						// When the new model has no schemes, any scheme condition is removed from
						// the submitted custom filters. This keeps a scheme from the previous
						// model out of the search.
						List<Map<String, Object>> listMap = (List<Map<String, Object>>) args.getFilterValues().get("customfilter");
						listMap.removeIf((Predicate<Map<String, Object>>) t -> ((List<Object>) t.get("FieldName")).get(0) != null && "scheme.id".equals(((List<Object>) t.get("FieldName")).get(0)));
						getView().showTipNotification(ResManager.loadKDString("\u8be5\u4f53\u7cfb\u4e0b\u65e0RPA\u673a\u5668\u4eba\u65b9\u6848\u3002", "RpaTaskLogListPlugin_3", "epm-eb-formplugin", new Object[0]));
					}
					setSchemeFilterCol();
				}
			} else if ("scheme.id".equals(currentCommonFilter.get("FieldName").get(0))) {
				// Choosing a scheme only updates the cache; getQFilter picks it up on the next
				// refresh.
				getPageCache().put("schemeId", String.valueOf(currentCommonFilter.get("Value").get(0)));
			}

		}

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Both values are cast to Long and cached as text; the getters parse them back.
		Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		Long rpaSchemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
		this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
		this.getPageCache().put("schemeId", rpaSchemeId.toString());
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Toolbar clicks are routed to itemClick.
		this.addItemClickListeners("toolbarap");
		ListGridView list = getView().getControl("gridview");
		list.addClickListener(this);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Rows are read before the switch. Showing or syncing a log needs exactly one selected
		// row; otherwise checkIsSelectOneData throws a business exception that ends the handler.
		ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
		switch (key) {
			case "btn_showlog":
				checkIsSelectOneData(selectedRows);
				this.showLog(IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue()));
				break;
			case "btn_synctasklog":
				checkIsSelectOneData(selectedRows);
				this.syncLog(IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue()));
				// 同步后继续刷新列表
			case "btn_refresh":
				this.refreshBillList();
				break;

			default:
				break;
		}
	}


	private void showLog(Long id) {
		// A missing record or an empty task id falls through to a tip shown for 1500 ms.
		DynamicObject dynamicObject = RpaTaskLogDao.getInstance().load(id);
		if (dynamicObject != null) {
			String taskId = dynamicObject.getString("taskid");
			if (StringUtils.isNotEmpty(taskId)) {
				String url = RpaService.getInstance().getTaskLogUrl(taskId);
				this.getView().openUrl(url);
				return;
			}
		}
		this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u65b9\u6848\u6682\u65e0\u65e5\u5fd7\u3002", "RpaTaskLogListPlugin_1", "epm-eb-formplugin", new Object[0]), 1500);
	}

	private void syncLog(Long id) {
		DynamicObject dynamicObject = RpaTaskLogDao.getInstance().load(id);
		if (dynamicObject != null) {
			String taskId = dynamicObject.getString("taskid");
			if (StringUtils.isNotEmpty(taskId)) {
				// Only a non-empty task info map is written back, keyed by task id. An empty map
				// gives the same tip as a missing record.
				Map<String, Object> taskInfo = RpaService.getInstance().getTaskInfo(taskId);
				if (MapUtils.isNotEmpty(taskInfo)) {
					RpaTaskLogDao.getInstance().updateStatus(taskId,taskInfo);
				return;
				}
			}
		}
		this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u65b9\u6848\u6682\u65e0\u65e5\u5fd7\u3002", "RpaTaskLogListPlugin_1", "epm-eb-formplugin", new Object[0]), 1500);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String key = closedCallBackEvent.getActionId();
		if (TASK_LOG_CLOSE_CALLBACK.equals(key)) {
			this.refreshBillList();
		}
	}

	private void refreshBillList() {
		BillList billList = (BillList)this.getView().getControl("billlistap");
		// The selection is cleared so earlier row picks do not carry over. The filter is rebuilt
		// from the cached ids on every reload.
		billList.setClearSelection(true);
		billList.setFilter(this.getQFilter());
		billList.setOrderBy("id desc");
		billList.refresh();
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// The first list load uses the same newest-first order as refreshBillList.
		e.setOrderBy("id desc");
	}


	private QFilter getQFilter() {
		QFilter q1 = new QFilter("scheme", "=", getRpaSchemeId());
		QFilter q2 = new QFilter("model", "=", getModelId());
		// Both conditions must hold. For example, scheme 42 with model 7 lists only logs whose
		// scheme is 42 and whose model is 7.
		QFilter qa = q1.and(q2);
		return qa;
	}

	private void checkIsSelectOneData(ListSelectedRowCollection selectedRows) {
		if (selectedRows.size() != 1) {
			throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u884c\u6570\u636e\u3002", "RpaTaskLogListPlugin_0", "epm-eb-formplugin", new Object[0]));
		}
	}

	/** 获取模型id */
	@Override
	public Long getModelId() {
		// The page cache is checked first. When it holds no value, the show parameter is used and
		// cached as text for later calls.
		Long modelId = IDUtils.toLong(this.getPageCache().get("KEY_MODEL_ID"));
		if (IDUtils.isEmptyLong(modelId)) {
			modelId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
			/* 当前体系放缓存中 */
			this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
		}
		return modelId;
	}

	/** 获取机器人方案id */
	public Long getRpaSchemeId() {
		// Same lookup as getModelId. The cache is checked first, then the "schemeId" show
		// parameter, which is cached as text.
		Long rpaSchemeId = IDUtils.toLong(this.getPageCache().get("schemeId"));
		if (IDUtils.isEmptyLong(rpaSchemeId)) {
			rpaSchemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
			/* 当前方案放缓存中 */
			this.getPageCache().put("schemeId", rpaSchemeId.toString());
		}
		return rpaSchemeId;
	}

}
