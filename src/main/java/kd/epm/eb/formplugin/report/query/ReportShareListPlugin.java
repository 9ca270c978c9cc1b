/*
 * Backs the list of report share records that the current user has sent out. setFilter limits rows
 * to the user's own shares, and checkIsLook copies workflow message read states into each share's
 * look flag. Cancelling a share happens in two steps: cancelShare asks the user to confirm, then
 * confirmCallBack sets the selected shares and any onward reshares to status B with batch SQL.
 * Deleting is blocked while a share is still active, and after a delete the user query schemes are
 * cleaned up. filterContainerInit builds the model filter options and stores the chosen model in
 * the page cache, where getModelId reads it.
 */
package kd.epm.eb.formplugin.report.query;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 报表分享
 */
public class ReportShareListPlugin extends AbstractListPlugin implements BeforeFilterF7SelectListener,
		FilterContainerInitListener {

	/**
	 * Toolbar item keys. BTN_CANCELSHARE is also the confirm callback id, which is how
	 * confirmCallBack recognises the answer to the prompt that cancelShare shows.
	 */
	private static final String BTN_TBMAIN = "tbmain";
	private static final String BTN_CANCELSHARE = "cancelshare";
	private static final String BTN_REFRESH = "tblrefresh";
    /**
     * Page cache key for the serialized model combo items, so the permission and model queries in
     * filterContainerInit run only once per page.
     */
    public final static String MODEL_COMBOITEMS = "MODEL_COMBOITEMS";
	/**
	 * Model options for this plugin instance, either read back from the page cache or built fresh
	 * in filterContainerInit.
	 */
	private List<ComboItem> model_comboItems;

	@Override
	public void initialize() {
		super.initialize();
		this.getView().getFormShowParameter().setAppId("bgm");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(BTN_TBMAIN);
		// Cancel share is registered both as a click control and as a toolbar item, but only
		// itemClick acts on it; click just passes to the parent.
		this.addClickListeners(BTN_CANCELSHARE);
		this.addItemClickListeners(BTN_CANCELSHARE);
		FilterContainer filterContainer = getControl("filtercontainerap");
		filterContainer.addBeforeF7SelectListener(this);
        filterContainer.addFilterContainerInitListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Syncs the look flags with read messages before the list data is shown.
		checkIsLook();
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// Refreshing runs checkIsLook again, so messages read since the page opened are reflected
		// in the look flag.
		switch (itemKey) {
		case BTN_CANCELSHARE:
			cancelShare();
			break;
		case BTN_REFRESH:
			checkIsLook();
			break;
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// 只查询本人分享出去的或传阅出去的报表
		super.setFilter(e);
		// Keeps only records whose sharer is the current user and whose template type is neither M
		// nor E. These conditions are added alongside whatever filters the parent class set.
		QFilter filter = new QFilter("sharers", QCP.equals, UserUtils.getUserId());
		filter.and(new QFilter("templatetype", QCP.not_in, new String[] { "M", "E" }));
		e.getQFilters().add(filter);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		final String type = ((AbstractOperate) e.getSource()).getOperateKey();
		if (type.equals("delete")) {
			// 存在已分享状态的单据时，不允许进行删除操作；
			ListSelectedRowCollection selectedRows = e.getListSelectedData();
			if (selectedRows != null) {
				// Row ids are turned into a Long set, so duplicate selections collapse. If even
				// one selected record still has share status A, the whole delete is cancelled, not
				// just that row.
				boolean hasSharedRecord = QueryServiceHelper.exists("eb_reportshare",
						new QFilter[] {
								new QFilter("id", QCP.in,
										selectedRows.stream().map(row -> IDUtils.toLong(row.getPrimaryKeyValue()))
												.collect(Collectors.toSet())),
								new QFilter("sharestatus", QCP.equals, "A") });
				if (hasSharedRecord) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("所选记录中含已分享状态，请先取消分享再进行删除操作。", "ReportShareListPlugin_3",
									"epm-eb-formplugin", new Object[0]));
					e.setCancel(true);
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		final String type = ((AbstractOperate) e.getSource()).getOperateKey();
		if (type.equals("delete")) {
			// 同步删除用户查询方案中的相关数据
			List<Object> pkIds = e.getOperationResult().getSuccessPkIds();
			// Only ids the delete reports as successful are cleaned, so records that failed to
			// delete keep their query-scheme data.
			if (pkIds != null && pkIds.size() > 0) {
				List<Long> ids = pkIds.stream().map(id -> Long.parseLong(id.toString())).collect(Collectors.toList());
				// The model id comes from getModelId, which returns 0 when the page cache holds no
				// model.
				ReportQueryHelper.deleleUserQuerySchemeDys(this.getUserId(), this.getModelId(), ids, true);
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		// Acts only on the confirm raised by cancelShare, and only when the result is Yes.
		if (BTN_CANCELSHARE.equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(mbce.getResult())) {
				IListView listview = (IListView) this.getView();
				// Processes every selected row, although cancelShare only checked that a current
				// row exists.
				Object[] selectRows = listview.getSelectedRows().toArray();
				for (Object ob : selectRows) {
					Long selectId = IDUtils.toLong(ob.toString());
					String receive = "";
					String repNumber = ((ListSelectedRow) ob).getNumber();
					// Loads every share record with the same report number. The selected record's
					// receiver is the starting point for finding onward reshares of that report.
					QFilter filter1 = new QFilter("number", QCP.equals, repNumber);
					QFilter[] filters = new QFilter[] { filter1 };
					String selctFields = "id,sharers,receiver,number,name";
					DynamicObjectCollection dcs = QueryServiceHelper.query("eb_reportshare", selctFields, filters);
					for (DynamicObject dc : dcs) {
						if (selectId.equals(dc.getLong("id"))) {
							receive = dc.getString("receiver");
							break;
						}
					}
					// Example: the selected row shares the report to B, B reshared it to C, and C
					// to D. Then receive is B, and the recursion yields [C, D].
					List<Long> allShareChilds = new ArrayList<>(dcs.size());
					getSharesAllChilds(receive, dcs, allShareChilds);
					
					DBRoute eb = DBRoute.of("epm");
					List<Object[]> params = new ArrayList<>(allShareChilds.size());
					List<Object[]> sqlParams = new ArrayList<>(allShareChilds.size());
					StringBuilder sb = new StringBuilder();
					// When there are onward reshares, each one adds a parameter row (number,
					// receiver, selected id). Otherwise a single row (number, selected id) updates
					// just the selected record.
					if (allShareChilds.size() > 0 && allShareChilds != null) {
						for (Long s : allShareChilds) {
							params.add(new Object[] { s });
							sqlParams.add(new Object[] { repNumber, s, selectId });
						}
						sb.append("update t_eb_reportshare set fsharestatus = 'B' where fnumber = ?")
								.append(" and freceiverid = ? ").append(" or fid = ?");
					} else {
						params.add(new Object[] { selectId });
						sqlParams.add(new Object[] { repNumber, selectId });
						sb.append("update t_eb_reportshare set fsharestatus = 'B' where fnumber = ?")
								.append(" and fid = ? ");
					}
					// 取消分享给%1$s的报表%2$s
					this.writeLog("cancelShare",
							new MultiLangEnumBridge("取消分享", "ReportShareListPlugin_4", "epm-eb-formplugin"),
							new MultiLangEnumBridge("取消分享给%1$s的报表%2$s", "ReportShareListPlugin_5", "epm-eb-formplugin"),
							new String[] { JSON.toJSONString(params), repNumber });
					// The log entry has already been written with the receiver ids, or the
					// selected id, serialized as JSON. The batch update then runs once per
					// selected row.
					this.executeBatch(eb, sb.toString(), sqlParams);
					// The list is refreshed after each selected row, so the view shows the new
					// share statuses.
					this.getView().invokeOperation("refresh");
				}
			}
		}
	}

	private void executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList) {
		// Runs the same SQL once for each parameter array on the given route.
		DB.executeBatch(dbRoute, sql, paramsList);
	}

	/*
	 * 取消分享
	 */
	public void cancelShare() {
		IListView listview = (IListView) this.getView();
		// Only checks that a row is selected. The actual cancelling waits for the user's answer in
		// confirmCallBack.
		ListSelectedRow selectRow = listview.getCurrentSelectedRowInfo();
		if (selectRow == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选中要操作的行。", "ReportShareListPlugin_0",
					"epm-eb-formplugin", new Object[0]));
			return;
		}
		this.getView().showConfirm(
				// 是否取消分享？
				ResManager.loadKDString("是否取消分享？", "ReportShareListPlugin_1", "epm-eb-formplugin", new Object[0]),
				MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_CANCELSHARE, this));
		return;
	}

	/*
	 * 打开分享列表时，进行判断该msgid对应的消息是否是已读状态， 如果是已读状态就改为A：已查看状态
	 */
	public void checkIsLook() {
		List<Long> mesIdList = new ArrayList<Long>(16);
		List<Object[]> msgReceivers = new LinkedList<Object[]>();
		// Look flag B means not yet viewed, and A means viewed. Only the current user's unviewed
		// shares are checked.
		QFilter filter1 = new QFilter("islook", QCP.equals, "B"); // 未查看状态的
		QFilter filter2 = new QFilter("sharers", QCP.equals, UserUtils.getUserId()); // 本人分享出去的
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_reportshare", "messageid",
				new QFilter[] { filter1, filter2 });
		if (dynamicObjects != null) {
			for (DynamicObject dynamicObject : dynamicObjects) {
				mesIdList.add(dynamicObject.getLong("messageid"));
			}
			// Collects the message ids of those shares so their receiver rows can be read from the
			// workflow message receiver table.
			QFilter qFilter = new QFilter("messageid", QCP.in, mesIdList);
			DynamicObjectCollection messageObjects = QueryServiceHelper.query("wf_msg_receiver",
					"id,readstate,messageid,receiverid", new QFilter[] { qFilter });
			if (messageObjects == null) {
				return;
			}
			Long msgId = null;
			Set<Long> receivers = null;
			for (DynamicObject messageobject : messageObjects) {
				// Each read receiver row becomes a (messageid, receiverid) pair. Matching on both
				// values means one message sent to several receivers updates only the rows of
				// receivers who actually read it.
				if ("read".equals(messageobject.get("readstate").toString())) { // 说明是已读
					msgReceivers.add(new Long[] { messageobject.getLong("messageid"),
							messageobject.getLong("receiverid") });
				}
			}
			// Skips the database call when no receiver has read a message.
			if (msgReceivers.size() > 0) {
				DB.executeBatch(DBRoute.of("epm"),
						"update t_eb_reportshare set fislook = 'A' where fmessageid = ? and freceiverid = ? ",
						msgReceivers);
			}
		}
	}

	/*
	 * 获取所有下级报表分享记录
	 */
	public void getSharesAllChilds(String receive, DynamicObjectCollection docs, List<Long> allShareChilds) {
		// Depth-first search through the share records: each record whose sharer is the current
		// receiver adds its own receiver and recurses from there. The contains check stops repeats
		// and keeps a cycle such as B to C to B from recursing forever.
		for (DynamicObject doc : docs) {
			if (doc.getString("sharers").equals(receive) && !allShareChilds.contains(doc.getLong("receiver"))) {
				allShareChilds.add(doc.getLong("receiver"));
				getSharesAllChilds(doc.get("receiver").toString(), docs, allShareChilds);
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {
		beforeFilterF7SelectEvent.getFieldName();
	}

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        List<FilterColumn> filterCol = commonFilterColumns.stream().filter((e) ->
                e.getFieldName().equals("modelid.name")).collect(Collectors.toList());
        if (filterCol==null || filterCol.isEmpty()) {
            return;
        }
        CommonFilterColumn cfc=(CommonFilterColumn)filterCol.get(0);

        ControlFilters controlFilters = cfc.getContext().getControlFilters();
        // When a preset model id control filter exists, its first value is cached under "model".
        // It is also cached under KEY_MODEL_ID unless it is an empty string.
        if(controlFilters!=null&&controlFilters.getFilter("modelid.id")!=null&&controlFilters.getFilter("modelid.id").size()>0){
            String selectModelFilterId = controlFilters.getFilter("modelid.id").get(0).toString();
            if(!"".equals(selectModelFilterId)){
                getPageCache().put("KEY_MODEL_ID",selectModelFilterId);
            }
            getPageCache().put("model", selectModelFilterId);
        }

        // Reuses the options cached earlier in this page and skips the permission queries.
        if(getPageCache().get(MODEL_COMBOITEMS)!=null){
            model_comboItems = (List<ComboItem>)ObjectSerialUtil.deSerializedBytes(getPageCache().get(MODEL_COMBOITEMS));
        }else {
            // 获取有权限的模型.
            List<QFilter> modelQFilters = new ArrayList<>(16);
            // 如果是超级用户或者管理员
            QFilter superid = new QFilter("id", QCP.in, MemberPermHelper.getLimitedModelListByUser());
            // 如果用户拥有该报表类型权限
            QFilter haspermid = new QFilter("id", QCP.in,
                    FunPermissionHelper.getEffectiveByPermModel("eb_reportshare", ModelUtil.queryApp(this.getView())));
            QFilter perRoleids = new QFilter("id", QCP.in,
                    FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", ModelUtil.queryApp(this.getView()), "eb_reportshare", "47150e89000000ac"));
            //该模型的报表有被当前用户分享.
            QFilter shareModelId = getModelOfShareReport();

            modelQFilters.add(superid.or(haspermid).or(perRoleids).or(shareModelId));
            // Also limits the options to models whose report type is the BGMD application type
            // index.
            modelQFilters.add(new QFilter("reporttype", QCP.equals, ApplicationTypeEnum.BGMD.getIndex()));

            DynamicObjectCollection col = QueryServiceHelper.query("model", "epm_model", "id,name", modelQFilters.toArray(new QFilter[modelQFilters.size()]), null);

            // Clears the column's existing options before they are replaced further down.
            cfc.getComboItems().clear();
            List<ComboItem> comboItems = new ArrayList<>(16);
            col.forEach((e) -> comboItems.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id"))));
            model_comboItems = comboItems;

            getPageCache().put(MODEL_COMBOITEMS,ObjectSerialUtil.toByteSerialized(model_comboItems));
        }

        // With no model available, initialization stops with a business exception instead of
        // showing an empty filter.
        if (model_comboItems == null || model_comboItems.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("当前无任何体系。", "ReportShareListPlugin_2",
                    "epm-eb-formplugin", new Object[0]));
        }

        cfc.setComboItems(model_comboItems);

        // The user's saved model selection takes priority. Otherwise the first option becomes the
        // default. Either way both cache keys are overwritten, replacing any values stored from
        // the control filter.
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
        if (IDUtils.isNotNull(modelId)) {
            cfc.setDefaultValue(modelId.toString());
            getPageCache().put("KEY_MODEL_ID", modelId.toString());
            getPageCache().put("model", modelId.toString());
        } else {
            cfc.setDefaultValue(model_comboItems.get(0).getValue());
            getPageCache().put("KEY_MODEL_ID", model_comboItems.get(0).getValue());
            getPageCache().put("model", model_comboItems.get(0).getValue());
        }
        // Falls back to the first option if the step above left KEY_MODEL_ID unset.
        if (null == getPageCache().get("KEY_MODEL_ID")) {
            getPageCache().put("KEY_MODEL_ID", model_comboItems.get(0).getValue());
        }
    }

    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {

    }

    /**
     * 获取当前用户分享了报表的体系
     */
	private QFilter getModelOfShareReport(){
        // A set removes repeated model ids across share records. When the user has shared nothing,
        // the filter gets an empty id list.
        Set<Long> modelSet = new HashSet<>(16);
        Long userId = UserUtils.getUserId();
        QFilter filter1 = new QFilter("sharers", QCP.equals, userId);
        DynamicObjectCollection dys = QueryServiceHelper.query("eb_reportshare", "modelid", new QFilter[]{filter1});
        if(dys!=null&&dys.size()>0){
            for(DynamicObject dy:dys){
                modelSet.add(dy.getLong("modelid"));
            }
        }
        List<Long> modelList = new ArrayList<>(modelSet);
        QFilter filter = new QFilter("id",QCP.in,modelList);
        return filter;
	}
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        List<QFilter> qFilters = args.getFilterParameter().getQFilters();
        // KEY_MODEL_ID is cleared before scanning, then set from any "model.id" filter, and that
        // model is saved as the user's selection.
        getPageCache().put("KEY_MODEL_ID", null);
        if (qFilters != null) {
            qFilters.forEach((e) -> {
                if ("model.id".equals(e.getProperty()) && !e.getValue().equals(getPageCache().get("KEY_MODEL_ID"))) {
                    getPageCache().put("KEY_MODEL_ID", e.getValue().toString());
                    UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), IDUtils.toLong(e.getValue()));
                }
            });

            // With no filters at all, the first selected main org id is taken as the model and
            // stored under "model".
            if (qFilters.size() == 0) {
                if (args.getSelectMainOrgIds().size() > 0) {
                    Long aLong = (Long) args.getSelectMainOrgIds().get(0);
                    getPageCache().put("model", aLong.toString());
                }
            }

        }
    }

    @Override
    public Long getModelId() {
        // Returns 0 when "model" is absent or empty. Text that is not a number makes
        // Long.parseLong throw NumberFormatException.
        Long modelId = 0L;
        String model = (String) getPageCache().get("model");
        if (model != null && !model.isEmpty()) {
            modelId = Long.parseLong(getPageCache().get("model"));
        }
        return modelId;
    }
}
