/*
 * Runs the list page for dimension match rule groups (entity eb_adddimmaterule). Toolbar buttons
 * open the add or edit form in a new main tab, delete groups, or enable and disable them. Deletion
 * and status changes wait for a confirmation box and then run in confirmCallBack, which checks
 * each selected group and reports failures in one summary form. The page cache carries state
 * between events: filterContainerInit stores "modelfilter" for the business-model F7 lookup,
 * filterContainerSearchClick stores "schemeQfilter" and expandClick stores "expandfilter", and
 * setFilter applies the last two to the list query.
 */
package kd.epm.eb.formplugin.materule;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.ListExpandEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.control.dimmaterule.DimmateruleUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 维度匹配关系功能列表界面插件
 */
@SuppressWarnings("unchecked")
public class DimensionMateRuleListPlugin extends AbstractListPlugin {

	/**
	 * Used only to record exceptions that the filter handlers catch and swallow, at info level.
	 */
	private static final Log log = LogFactory.getLog(DimensionMateRuleListPlugin.class);

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration itemClick would never receive the toolbar button keys it
		// switches on.
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// The case labels must equal the toolbar item keys exactly as spelled, e.g. "delet" and
		// "refesh".
		String key = evt.getItemKey();
		//根据标识获取操作的列表（BillList）
		BillList billList = (BillList) this.getControl("billlistap");
		BaseShowParameter showParameter = null;
        DynamicObject rule = null;
		switch (key) {
			case "btn_add":
				//打开维度匹配（新增）界面
                showParameter = openFormPage(null);
				this.getView().showForm(showParameter);
				break;
			case "modify":
				//校验：支持仅选择一条数据 进行修改规则
				if (billList.getSelectedRows().size() != 1) {
					this.getView().showTipNotification(ResManager
							.loadKDString("不支持批量修改，请选择一行记录进行修改。", "DimensionMateRuleListPlugin_13",
									"epm-eb-formplugin", new Object[0]));
					break;
				}
				//打开维度匹配（修改）界面之前: 获取当前行记录的主键
				Object primaryKeyValue = billList.getSelectedRows().get(0).getPrimaryKeyValue();
				// Reloads the record from the database; a row deleted since the list was drawn
				// yields null and the tip below.
				rule = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "eb_adddimmaterule");
				//打开维度匹配（修改）界面
				if (rule != null) {
					this.getView().showForm(openFormPage(rule));
				} else {
					//未加载到记录时提示
					this.getView().showTipNotification(ResManager.loadKDString("请选择“维度匹配关系”。",
							"DimensionMateRuleListPlugin_1", "epm-eb-formplugin", new Object[0]));
				}
				break;
			case "delet":
				//删除维度匹配关系
				if (billList.getSelectedRows().size() == 0) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的行。",
							"DimensionMateRuleListPlugin_2", "epm-eb-formplugin", new Object[0]));
					// An empty selection stops before any confirmation; the deletion itself
					// happens in confirmCallBack under callback id "del".
					return;
				}
				this.getView().showConfirm(ResManager.loadKDString("是否删除选择的数据？",
						"DimMemberMappingListPlugin_34", "epm-eb-formplugin", new Object[0]),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener("del"));
				break;
			case "refesh":
				//刷新
				refreshData();
				break;
			case "enable":
			case "disable":
				if (billList.getSelectedRows().size() == 0) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条记录进行操作",
							"DimensionMateRuleListPlugin_29", "epm-eb-formplugin", new Object[0]));
					break;
				} else {
					// The callback id is the button key itself, so confirmCallBack can tell enable
					// from disable.
					String tips = "enable".equals(key)
							? ResManager.loadKDString("是否启用规则组？", "DimensionMateRuleListPlugin_17",
							"epm-eb-formplugin", new Object[0])
							: ResManager.loadKDString("是否禁用规则组？", "DimensionMateRuleListPlugin_18",
									"epm-eb-formplugin", new Object[0]);
					this.getView().showConfirm(tips, MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener(key, this));
					// Both branches break, so this case never falls through into "upgrade".
					break;
                }
            case "upgrade":
                //升级数据，升级旧数据，新的匹配规则
                DimmateruleUtils.getInstance().ruleBillUpgrade(null);
				break;

		}
	}

	@Override
	public void expandClick(ListExpandEvent e) {
		super.expandClick(e);
		// Restricts expanded rows to cards whose model is among the user's models; setFilter reads
		// this key once and then removes it.
		Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), false);
		QFilter qFilter=new QFilter("cardentity.model.id","in",modelIds.toArray());
		getPageCache().put("expandfilter", SerializationUtils.serializeToBase64(qFilter));
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String callBackId = evt.getCallBackId();
		BillList billList = (BillList) this.getControl("billlistap");
		// Deletion runs in stages: permission, the record-actual rule, then references. Each stage
		// drops rejected ids from delIds and adds one message per group, so a group produces at
		// most one error.
		if ("del".equals(callBackId) && MessageBoxResult.Yes.name().equals(evt.getResultValue())) {
			Object[] deleteIds = billList.getSelectedRows().getPrimaryKeyValues();
            //获取操作数据
			DynamicObject[] checkDyn = BusinessDataServiceHelper.load(deleteIds,
					MetadataServiceHelper.getDataEntityType("eb_adddimmaterule"));
			Set<Long> delIds = new HashSet<>(checkDyn.length);
			// Grouping by the owning bill id lets the record-actual check run once per bill, not
			// once per group.
			Map<Long, List<DynamicObject>> billGrps = Arrays.stream(checkDyn)
					.collect(Collectors.groupingBy(k -> k.getLong("bill.id"), Collectors.toList()));
			//匹配规则组-权限判断
			Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), false);
			List<String> errInfos = new ArrayList<>(checkDyn.length);
			for (DynamicObject dynamicObject : checkDyn) {
				// A group with even one card row in a model outside the user's model set is
				// rejected whole; it never enters delIds.
				if (dynamicObject.getDynamicObjectCollection("cardentity").stream()
						.anyMatch(k -> !modelIds.contains(k.getLong("model.id")))) {
					errInfos.add(ResManager.loadResFormat(
							"部分匹配规则无操作权限，不允许删除规则组%1，请先删除匹配规则",
							"DimensionMateRuleListPlugin_19", "epm-eb-formplugin",
							new Object[] { dynamicObject.getString("number") }));
				} else {
					delIds.add(dynamicObject.getLong("id"));
				}
			}
			//同单据规则组-必须记录实际数判断
			for (Map.Entry<Long, List<DynamicObject>> billGrp : billGrps.entrySet()) {
				// If every selected group of this bill is disabled, deleting them leaves the
				// bill's enabled groups unchanged, so the check is skipped.
				if (billGrp.getValue().stream().allMatch(k -> !k.getBoolean("status"))) {
					continue;
				}
				List<Long> grpIds = billGrp.getValue().stream().map(k -> k.getLong("id"))
						.collect(Collectors.toList());
				// Loads every enabled group of the bill, selected or not, reading only
				// isonlycheck.
				DynamicObject[] dimmateruleGrp = BusinessDataServiceHelper.load("eb_adddimmaterule",
						"isonlycheck", new QFBuilder("bill.id", "=", billGrp.getKey())
								.and("status", "=", true).toArray());
				// 查询出是否有其他生效规则
				if (Arrays.stream(dimmateruleGrp).filter(k -> !grpIds.contains(k.getLong("id"))).count() > 0
						&& Arrays.stream(dimmateruleGrp).filter(k -> !grpIds.contains(k.getLong("id")))
								.allMatch(k -> k.getBoolean("isonlycheck"))) {
					billGrp.getValue().stream().forEach(dynamicObject1 -> {
						// Only groups that passed the permission stage are reported here, which
						// keeps one message per group.
						if (delIds.contains(dynamicObject1.getLong("id"))) {
							errInfos.add(ResManager.loadResFormat(
									"唯一匹配规则组必须记录实际数，不允许删除规则组%1",
									"DimensionMateRuleListPlugin_23", "epm-eb-formplugin",
									new Object[] { dynamicObject1.getString("number") }));
							delIds.remove(dynamicObject1.getLong("id"));
						}
					});
				}
			}
			//被引用关系规则不支持删除
			if (!delIds.isEmpty()) {
				// Finds groups whose sourcegroup points at a candidate; refMap maps each
				// referenced id to the ids of the groups pointing at it.
				QFilter filter = new QFilter("sourcegroup.fbasedataid","in",delIds);
				Map<Long, Set<Long>> refMap = new HashMap<>();
				try (DataSet rs = QueryServiceHelper
						.queryDataSet("queryrefdimmate", "eb_adddimmaterule",
								"id,sourcegroup.fbasedataid", filter.toArray(), null)) {
					while (rs != null && rs.hasNext()) {
						Row r = rs.next();
						refMap.computeIfAbsent(r.getLong("sourcegroup.fbasedataid"),
								f -> new HashSet<>(10)).add(r.getLong("id"));
					}
				}
				if (!refMap.isEmpty()) {
					for (DynamicObject dynamicObject : checkDyn) {
						Long id = dynamicObject.getLong("id");
						// canDelete reads delIds, so a group removed here counts as not deleted
						// for groups checked after it.
						if (delIds.contains(id) && !canDelete(id, delIds, refMap)) {
							errInfos.add(ResManager.loadResFormat(
									"维度匹配规则组被关联上游单据规则组引用，不允许删除规则组%1，请先删除引用关系",
									"DimensionMateRuleListPlugin_31", "epm-eb-formplugin",
									new Object[] { dynamicObject.getString("number") }));
							delIds.remove(id);
						}
					}
				}
			}

			//执行删除操作
			if (!delIds.isEmpty()) {
				DeleteServiceHelper.delete(
						MetadataServiceHelper.getDataEntityType("eb_adddimmaterule"),
						delIds.toArray());
				refreshData();
				//操作日志记录
				MultiLangEnumBridge opName = new MultiLangEnumBridge("删除",
						"DimensionMateRuleListPlugin_15", "epm-eb-formplugin");
				MultiLangEnumBridge opDesc = new MultiLangEnumBridge("删除成功",
						"DimensionMateRuleListPlugin_10", "epm-eb-formplugin");
				writeLogWithEntityNumber("eb_adddimmaterule", null, "delete", opName,
						opDesc, null);
			}
			if (errInfos.size() > 0) {
				// Counts are total loaded, deleted and refused; e.g. 5 selected with 2 refused
				// gives 5, 3, 2.
				String title = ResManager.loadResFormat("共%1$s张条数据，成功%2$s条，失败%3$s条",
						"DimensionMateRuleListPlugin_24", "epm-eb-formplugin",
						new Object[] { checkDyn.length, delIds.size(), errInfos.size() });
				CommonServiceHelper.showErrorInfoFormWithTitle(this.getView(), errInfos,
						ResManager.loadKDString("删除结果",
								"DimensionMateRuleListPlugin_28", "epm-eb-formplugin",
								new Object[0]),
						title);
				//操作日志记录
				MultiLangEnumBridge opName = new MultiLangEnumBridge("删除",
						"DimensionMateRuleListPlugin_15", "epm-eb-formplugin");
				MultiLangEnumBridge opDesc = new MultiLangEnumBridge("共%1$s张条数据，成功%2$s条，失败%3$s条",
						"DimensionMateRuleListPlugin_32", "epm-eb-formplugin");
				writeLogWithEntityNumber("eb_adddimmaterule", null, "delete", opName,
						opDesc,
						ObjUtils.getStringArray(
								new Object[] { checkDyn.length, delIds.size(), errInfos.size() }));
			} else {
				this.getView().showSuccessNotification(
						ResManager.loadKDString("删除成功",
								"DimensionMateRuleListPlugin_10", "epm-eb-formplugin",
								new Object[0]));
			}

		}else if (("enable".equals(callBackId) || "disable".equals(callBackId))
				&& MessageBoxResult.Yes.name().equals(evt.getResultValue())) {
			// The confirmation result is compared with Yes, the same as for deletion.
			Object[] pkIds = billList.getSelectedRows().getPrimaryKeyValues();
            //获取操作数据
			DynamicObject[] updateObjs = BusinessDataServiceHelper.load(pkIds,
					BusinessDataServiceHelper.newDynamicObject("eb_adddimmaterule").getDataEntityType());
			MultiLangEnumBridge opName = "enable".equals(callBackId)
					? new MultiLangEnumBridge("启用", "DimensionMateRuleListPlugin_20",
							"epm-eb-formplugin")
					: new MultiLangEnumBridge("禁用", "DimensionMateRuleListPlugin_21",
							"epm-eb-formplugin");
			List<String> errInfos = new ArrayList<>(updateObjs.length);
			for (DynamicObject updateObj : updateObjs) {
				// The status is set before checkGroup so the check sees the new value: true for
				// enable, false for disable.
				updateObj.set("status", "enable".equals(callBackId));
                //启用/禁用 操作时,错误提醒
				String checkSameDimension = DimmateruleUtils.getInstance().checkGroup(updateObj);
				// A non-empty message means failure; that group is not saved, so its status change
				// stays in memory only.
				if (StringUtils.isNotEmpty(checkSameDimension)) {
					errInfos.add(ResManager
							.loadResFormat("%1%2失败，%3",
									"DimensionMateRuleListPlugin_27", "epm-eb-formplugin",
									new Object[] { updateObj.getString("number"),
											opName.loadKDString(),
											checkSameDimension }));
				} else {
					// Each passing group is saved on its own, so earlier saves stand even if later
					// groups fail.
					SaveServiceHelper.save(new DynamicObject[] { updateObj });
				}
			}
			if (errInfos.size() > 0){
				// Successes are derived as total minus errors; e.g. 4 groups with 1 failure shows
				// 4, 3, 1.
				String title = ResManager.loadResFormat("共%1$s张条数据，成功%2$s条，失败%3$s条",
						"DimensionMateRuleListPlugin_24", "epm-eb-formplugin",
						new Object[] { updateObjs.length,
								updateObjs.length - errInfos.size(), errInfos.size() });
				CommonServiceHelper.showErrorInfoFormWithTitle(this.getView(), errInfos,
						ResManager.loadKDString("提交结果",
								"DimensionMateRuleListPlugin_25", "epm-eb-formplugin",
								new Object[0]),
						title);
				//操作日志记录
				MultiLangEnumBridge opDesc = new MultiLangEnumBridge("共%1$s张条数据，成功%2$s条，失败%3$s条",
						"DimensionMateRuleListPlugin_32", "epm-eb-formplugin");
				writeLogWithEntityNumber("eb_adddimmaterule", null, "enable_or_unenable",
						opName, opDesc,ObjUtils.getStringArray(new Object[]{updateObjs.length,updateObjs.length - errInfos.size(),errInfos.size()}));
			}else{
				this.getView()
					.showSuccessNotification(
							ResManager.loadResFormat("%1$s成功",
									"DimensionMateRuleListPlugin_26", "epm-eb-formplugin",
									new Object[] { opName.loadKDString() }));
				//操作日志记录
				MultiLangEnumBridge opDesc = new MultiLangEnumBridge("成功",
						"OperationLogUtil_0001", "epm-eb-common");
				writeLogWithEntityNumber("eb_adddimmaterule", null, "enable_or_unenable",
						opName, opDesc,null);
			}

            //刷新
			refreshData();
		}
	}

	/**
	 * Returns true when no selected-for-deletion rule group outside delIds still references id,
	 * following references transitively through groups that are also being deleted. refMap maps a
	 * group id to the ids of groups whose sourcegroup points at it. Example: refMap {1:[2], 2:[3]}
	 * with delIds {1,2} gives false for 1, because 3 still references 2 and is not deleted; with
	 * delIds {1,2,3} it gives true. A group already visited in the same check counts as deletable,
	 * so a reference cycle among deleted groups ends.
	 */
	private boolean canDelete(Long id, Set<Long> delIds, Map<Long, Set<Long>> refMap) {
		return canDelete(id, delIds, refMap, new HashSet<>());
	}

	private boolean canDelete(Long id, Set<Long> delIds, Map<Long, Set<Long>> refMap, Set<Long> visited) {
		// A group already seen in this walk is treated as deletable, so a reference cycle among
		// deleted groups ends.
		if (!visited.add(id)) {
			return true;
		}
		// A null id, or one that no group references, has nothing blocking it.
		if (!IDUtils.isNull(id) && refMap != null && refMap.get(id) != null
				&& !refMap.get(id).isEmpty()) {
			Set<Long> refids = refMap.get(id);
			for (Long refid : refids) {
				// A referrer that is also being deleted must itself pass the same test; any
				// referrer that stays makes the whole chain fail.
				if (delIds.contains(refid)) {
					if (!canDelete(refid, delIds, refMap, visited)) {
						return false;
					}
				} else {
					return false;
				}
			}
			return true;
		} else {
			return true;
		}
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
//		1.简单判断 支持用户操作
		if (null == getPageCache().get("clearSelect")
				&& null != evt.getCurrentListSelectedRow()
				&& null != getView().getFormShowParameter().getCustomParam("singleBill")) {
			ListSelectedRow currentClickRow = evt.getCurrentListSelectedRow();
			Long selectId = (Long) currentClickRow.getPrimaryKeyValue();
			// 获取单据列表
			BillList billList = (BillList) this.getControl("billlistap");
			// 获取所有选中分录
			DynamicObject[] selectedRows = BusinessDataServiceHelper.load(
					billList.getSelectedRows().getPrimaryKeyValues(),
					MetadataServiceHelper.getDataEntityType("eb_adddimmaterule"));
			// Maps each currently selected id to its bill number; ids that are not selected are
			// absent.
			Map<Long, String> billMap = Arrays.stream(selectedRows).collect(
					Collectors.toMap(k -> k.getLong("id"), v -> v.getString("bill.number")));
//			进行过滤
			ArrayList<Integer> s = new ArrayList<>();
			// 去除与当前行同单据的其他已选分录
			int focus = 0;
			for (int i = 0; i < billList.getCurrentListAllRowCollection().size(); i++) {
				Long id = (Long) billList.getCurrentListAllRowCollection().get(i).getPrimaryKeyValue();
				// Keeps the clicked row plus selected rows from other bills, which drops every
				// other selected row from the clicked row's bill. If the click deselected the row,
				// its bill number is null here, so every other selected row is kept and the
				// clicked row is selected again.
				if (id.equals(selectId)
						|| (null != billMap.get(id) && !billMap.get(id).equals(billMap.get(selectId)))) {
					s.add(i);
				}
				if (id.equals(selectId)) {
					// Index of the clicked row on the current page; stays 0 if it is not found.
					focus = i;
				}
			}
			// Clearing first makes selectRows set exactly the computed rows instead of adding them
			// to the old selection.
			billList.clearPageSelection();
			billList.selectRows(s.stream().mapToInt((k) -> k).toArray(), focus);
			getPageCache().put("clearSelect", "true");
		} else {
			getPageCache().remove("clearSelect");
		}
	}

	// 添加设置传递条件
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
		// Only scheme columns on model fields feed the cached filter that the business-model F7
		// lookup depends on.
		List<FilterColumn> modelFilters = schemeFilterColumns.stream()
				.filter(k -> k.getFieldName().startsWith("model.")).collect(Collectors.toList());
		List<QFilter> listQfilter = new ArrayList<>();
		for (FilterColumn modelFilter : modelFilters) {
			ControlFilters controlFilters = modelFilter.getContext().getControlFilters();
			if (null != controlFilters
					&& !controlFilters.getFilter(modelFilter.getFieldName()).isEmpty()) {
				// Copies the values chosen in the model filter control into an "in" condition on
				// the same field.
				listQfilter.add(new QFilter(modelFilter.getFieldName(), "in", controlFilters
						.getFilter(modelFilter.getFieldName()).toArray()));
			}
		}
		if (!listQfilter.isEmpty()) {
			getPageCache().put("modelfilter",
					SerializationUtils.serializeToBase64(listQfilter));
		} else {
			// Removing the key makes filterContainerBeforeF7Select refuse the business-model
			// lookup until a model is chosen.
			getPageCache().remove("modelfilter");
		}
	}

	// 校验过滤方案条件，并转换生效时间条件
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		args.getCurrentCommonFilter();
		super.filterContainerSearchClick(args);
		if (args.getFilterValues() != null && args.getFilterValues().containsKey("schemefilter")) {
			for (Map<String, List<Object>> schemefilter : (List<Map<String, List<Object>>>) (List) args
					.getFilterValues().get("schemefilter")) {
//				不支持的比较条件
				String compareId = schemefilter.get("Compare").get(0).toString();
				// The listed compare ids are refused outright; the exception aborts the search and
				// shows the field name.
				if (Arrays.asList(new String[] { "-1", "-2", "-3", "-4", "-5", "-6", "37", "9" })
						.contains(compareId)) {
					throw new KDBizException(
							ResManager.loadResFormat("字段%1不支持该条件",
									"DimensionMateRuleListPlugin_22", "epm-eb-formplugin",
									new Object[] { schemefilter.get("FieldName") }));
				}
				try {
					List<String> compareIds = Arrays.asList(new String[] { "13", "11", "10", "61",
							"63", "92", "51", "24", "77", "78", "66", "68", "25", "73", "8", "52",
							"26", "79", "69" });
					// Only effectivetime entries whose compare id is in this list get rewritten
					// and cached, and the method then returns without looking at later entries.
					// Other effectivetime comparisons remove the cache, and when no effectivetime
					// entry exists at all the previous value is kept.
					if (null != schemefilter.get("FieldName") && "effectivetime".equals(schemefilter.get("FieldName").get(0))) {
						if (compareIds.contains(compareId)) {
							dealTimeQfilter(args.getQFilter("effectivetime"));
							getPageCache().put("schemeQfilter", SerializationUtils
									.serializeToBase64(args.getQFilter("effectivetime")));
							return;
						}
						getPageCache().remove("schemeQfilter");
					}
				} catch (Exception e) {
					// A failure here is only logged, and the loop moves on to the next scheme
					// entry.
					log.info("" + e);
				}
			}
		}
	}



//	添加过滤条件时
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		if (args.getFieldName().startsWith("model.")) {
			// Model lookups show only the user's models.
			args.setCustomQFilters(ModelUtil.getModelFilter(this.getView()));
			args.getCustomParams().put("callFromRefBillEdit", true);
		} else if (args.getFieldName().startsWith("bussmodel.")) {
			// Business-model lookups are limited by the models chosen in the filter scheme, as
			// cached by filterContainerInit.
			if (null != getPageCache().get("modelfilter")) {
				List<QFilter> modelFilter = (List<QFilter>) SerializationUtils
						.deSerializeFromBase64(getPageCache().get("modelfilter"));
				args.setCustomQFilters(modelFilter);
			} else {
				args.setCancel(true);
				this.getView().showTipNotification(ResManager
						.loadKDString("请先设置体系条件", "DimensionMateRuleListPlugin_30", "epm-eb-formplugin", new Object[0]));
			}
		} else if(args.getFieldName().startsWith("bill.")) {
			// Bill lookups offer only records whose billtype is "bill".
			args.setCustomQFilters(Lists.newArrayList(new QFilter("billtype","=","bill")));
		}

	}

	@Override
	public void setFilter(SetFilterEvent e){
		super.setFilter(e);
		if (null != getPageCache().get("schemeQfilter")) {
			try {
				QFilter qFilter = (QFilter) SerializationUtils
						.deSerializeFromBase64(getPageCache().get("schemeQfilter"));
				// The cached effective-time filter replaces whatever filter on the same property
				// the search produced, and it stays in force on every query until
				// filterContainerSearchClick removes it.
				e.getQFilters().removeIf(k -> qFilter.getProperty().equals(k.getProperty()));
				e.getQFilters().add(qFilter);
			} catch (Exception exception) {
				log.info("" + exception);
			}
		}
		if (null != getPageCache().get("expandfilter")) {
			QFilter qFilter = (QFilter) SerializationUtils
					.deSerializeFromBase64(getPageCache().get("expandfilter"));
			// The expand filter is applied to one query only, then dropped.
			e.getQFilters().add(qFilter);
			getPageCache().remove("expandfilter");
		}

	}


	protected void refreshData() {
		BillList billList = (BillList) this.getControl("billlistap");
		// Clearing before refreshing stops stale selections from carrying over to rows that may
		// have been deleted or changed.
		billList.clearSelection();
		billList.refresh();
	}

	/** 打开维度匹配（维度匹配关系）界面 */
	private BaseShowParameter openFormPage(DynamicObject rule) {
		BaseShowParameter formShowParameter = new BaseShowParameter();
		//指定界面
		formShowParameter.setFormId("eb_adddimmaterule");
        if (rule != null) {
            // The edit form receives this page id under both "pageid" and "parentid"; add mode
            // passes only "parentid".
            formShowParameter.setCustomParam("pageid", this.getView().getPageId());
            //存在规则组时，传递规则主键
			formShowParameter.setPkId(rule.getLong("id"));
            //单据状态和操作状态为修改
			formShowParameter.setBillStatus(BillOperationStatus.EDIT);
			formShowParameter.setStatus(OperationStatus.EDIT);
			//设置标题
			formShowParameter.setCaption(ResManager.loadKDString("修改维度匹配规则", "DimensionMateRuleListPlugin_3",
					"epm-eb-formplugin", new Object[0]));
        } else {
            //规则组不存在、当前未选择时，单据状态和操作状态为新增
			formShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
			formShowParameter.setStatus(OperationStatus.ADDNEW);
			//设置标题
			formShowParameter.setCaption(ResManager.loadKDString("新增维度匹配规则", "DimensionMateRuleListPlugin_4",
					"epm-eb-formplugin", new Object[0]));
        }
        formShowParameter.setCustomParam("parentid", this.getView().getPageId());
		//设置打开方式
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
		//设置弹窗关闭后的回调
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "closerefreshkey"));
		return formShowParameter;
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
        //需要刷新的，执行刷新
		if ("closerefreshkey".equals(closedCallBackEvent.getActionId())
				&& "success".equals(closedCallBackEvent.getReturnData())) {
			refreshData();
		}
	}

	private void dealTimeQfilter(QFilter oldFilter) {
		// Turns a point or range condition on effective time into an overlap test against the
		// card's validity window. Example: effectivetime >= T becomes effectivetime <= T and
		// (invalidtime >= T or invalidtime is null), so it finds rules in force at T.
		// effectivetime < T becomes invalidtime >= T or invalidtime is null.
		switch (oldFilter.getCP()) {
			case ">":
			case ">=":
			case "=":
				oldFilter.__setCP("<=");
				if (null == oldFilter.getNests(false) || oldFilter.getNests(false).isEmpty()) {
					QFilter andQf = new QFilter("cardentity.invalidtime", ">=", oldFilter.getValue());
					andQf.or("cardentity.invalidtime", "is null", null);
					oldFilter.and(andQf);
				} else {
//			需要继续递归
					QFilter nestfilter = oldFilter.getNests(false).get(0).getFilter();
					if (null != nestfilter && "cardentity.effectivetime".equals(nestfilter.getProperty())) {
						dealTimeQfilter(nestfilter);
						break;
					}
				}
				break;
			case "<":
			case "<=":
				// The value T is kept and the comparison becomes >= whether the original was
				// strict or not.
				oldFilter.__setProperty("cardentity.invalidtime");
				oldFilter.__setCP(">=");
				oldFilter.or("cardentity.invalidtime", "is null", null);
				break;
		}
        //生效时间转义为失效时间
		List<QFilter.QFilterNest> nests = oldFilter.getNests(false);
		// Renames the first nested filter's property to the invalid-time field; in the two
		// non-recursive branches that filter already uses it.
		nests.get(0).getFilter().__setProperty("cardentity.invalidtime");
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
        //对编码列支持超链接
		if ("number".equals(args.getFieldName())){
            //获取当前行的主键
            Object pkId = ((BillListHyperLinkClickEvent)args.getHyperLinkClickEvent())
                    .getCurrentRow().getPrimaryKeyValue();
            //根据主键加载单据
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(pkId, "eb_adddimmaterule");
            BaseShowParameter showParameter = openFormPage(rule);
            //打开（修改）维度匹配界面
			this.getView().showForm(showParameter);
			args.setCancel(true);
		}
	}

	@Override
    public boolean isCheckModel() {
		// Answers false to the base class hook; model restrictions in this class come from the
		// ModelUtil calls in expandClick, the F7 lookup and the delete check.
		return false;
	}

}
