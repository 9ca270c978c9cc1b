/*
 * Lets the user pick which models under a main model to export, and returns the chosen model ids
 * to the parent view. The main model's id and number come from the form's custom parameters. On
 * creation, renderTreeEntity checks the user's rights and builds the tree grid: the main model is
 * row 0 and its descendants are inserted recursively from one query. After binding, every row is
 * selected, and row clicks keep row 0 selected by restoring the last valid selection from the page
 * cache. On OK, the selection is validated against parent/sub-model rules before the ids are
 * returned and the form closes.
 */
package kd.epm.eb.formplugin.dataModelTrans;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dataModelTrans.dto.DataModelFormClosedResult;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.DMSpecialFeildTemplate;
import kd.epm.eb.model.permission.MemberPermHelper;

public class DataModelExportRangePlugin extends AbstractFormPlugin implements TreeNodeQueryListener,
		TreeNodeClickListener , RowClickEventListener {

	/**
	 * Key shared by the entry entity and the tree entry grid control that displays it.
	 */
	private static final String TREEENTRYENTITY = "treeentryentity";
	/**
	 * 当前用户有管理权的体系
	 */
	private Set<Long> manageModelIds;
	/**
	 * 当前用户有功能权限的体系
	 */
	private Set<Long> userPerm;
	/**
	 * 超级用户具有所有权限
	 */
	private Boolean isAllPerm;

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		//获取当前主体系信息
		renderTreeEntity();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setDefault();
	}

	private void setDefault() {
		setDefaultSelectRows();
	}

	/**
	 * Selects every row and caches the index array under "preSelectIndex" so that entryRowClick
	 * can restore it; for 4 rows the cache holds [0,1,2,3].
	 */
	private void setDefaultSelectRows() {
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(TREEENTRYENTITY);
		int[] rowsIndexs = new int[entryEntity.size()];
		for (int i = 0 ; i < entryEntity.size(); i++) {
			rowsIndexs[i] = i;
		}
		getTreeEntryGrid().selectRows(rowsIndexs, 0);
		getPageCache().put("preSelectIndex", SerializationUtils.toJsonString(rowsIndexs));
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Routes the OK button to click, where the export selection is validated.
		this.addClickListeners("btn_ok");
		getTreeEntryGrid().addCellClickListener(this);
		getTreeEntryGrid().addRowClickListener(this);
	}

	/**
	 * Enforces that row 0, the main model, stays selected. If a click leaves it out, the grid
	 * reverts to the cached selection, or to row 0 alone when nothing is cached, and a tip is
	 * shown. Otherwise the new selection becomes the cached one. Example: the cache holds [0,1,2]
	 * and the user clears row 0, leaving [1,2]; the grid is reset to [0,1,2].
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);
		int[] selectRows = getTreeEntryGrid().getSelectRows();
		boolean contains = false;
		for (int selectRow : selectRows) {
			if (selectRow == 0) {
				contains = true;
				break;
			}
		}
		if (!contains) {
			String preSelectIndex = getPageCache().get("preSelectIndex");
			if (StringUtils.isEmpty(preSelectIndex)) {
				getTreeEntryGrid().selectRows(0);
			} else {
				getTreeEntryGrid().selectRows(SerializationUtils.fromJsonString(preSelectIndex, int[].class), 0);
			}
			getView().showTipNotification(ResManager.loadKDString("必须勾选第一行体系。", "DataModelExportRangePlugin_03",
					"epm-eb-formplugin"));
		} else {
			getPageCache().put("preSelectIndex", SerializationUtils.toJsonString(selectRows));
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String opkey = ((Control) evt.getSource()).getKey();
		// Validation order: something is selected, at least two models are selected, every chosen
		// non-root model has its direct parent chosen, and every chosen non-root model with
		// sub-models has at least one of them chosen. Only then are the ids returned.
		if ("btn_ok".equals(opkey)) {
			int[] selectRows = getTreeEntryGrid().getSelectRows();
			if (selectRows == null || selectRows.length == 0) {
				getView().showTipNotification(ResManager.loadKDString("请勾选要导出的体系。",
						"DataModelExportRangePlugin_04", "epm-eb-formplugin"));
				return;
			}

			List<Long> exportModelIdList = new ArrayList<>(16);
			Map<String, DynamicObject> modelNumberMap = new LinkedHashMap<>(16);
			Map<String, String> rowIndexParentNumberMap = new HashMap<>(16);
			Map<String, Set<String>> allSubModelParentMap = new HashMap<>(16);
			// Fills allSubModelParentMap with each model number in the main model's subtree mapped
			// to its direct sub-model numbers. Leaves map to empty sets.
			getDirectSubModelMap(getSelectModelNumber(), allSubModelParentMap);
			for (int selectRow : selectRows) {
				DynamicObject entryRowEntity = getModel().getEntryRowEntity(TREEENTRYENTITY, selectRow);
				modelNumberMap.put(entryRowEntity.getString("model.shownumber"), entryRowEntity);
				exportModelIdList.add(entryRowEntity.getLong("model.id"));
				// Row 0 is the main model, so it is kept out of the parent and sub-model checks
				// below; it still counts in modelNumberMap as a possible parent.
				if (selectRow != 0) {
					rowIndexParentNumberMap.put(entryRowEntity.getString("model.shownumber"),
							entryRowEntity.getString("model.parentnumber"));
				}
			}
			// A single selected model is rejected outright, so the main model cannot be exported
			// without at least one sub-model.
			if (exportModelIdList.size() < 2) {
				getView().showTipNotification(ResManager.loadResFormat("存在主子关系的体系，不允许单独导出。",
						"DataModelExportRangePlugin_06", "epm-eb-formplugin"));
				return;
			}
			Set<String> lackParentNumbers = new HashSet<>(16);
			Set<String> lackSubNumbers = new HashSet<>(16);
			for (Map.Entry<String, String> entry : rowIndexParentNumberMap.entrySet()) {
				String number = entry.getKey();
				String parentNumber = entry.getValue();
				// modelNumberMap holds every selected shown number, including row 0, so a missing
				// key means the parent row was not ticked.
				DynamicObject dynamicObject = modelNumberMap.get(parentNumber);
				if (dynamicObject == null) {
					lackParentNumbers.add(number);
				}
				// Sub-models are never row 0, so looking them up in rowIndexParentNumberMap covers
				// every selected sub-model. Example: root A is selected, B (parent A) is selected,
				// and B's sub-models are C and D; if neither C nor D is selected, B is reported.
				Set<String> subModelNumbers = allSubModelParentMap.get(number);
				if (CollectionUtils.isNotEmpty(subModelNumbers)) {
					boolean flag = false;
					for (String subModelNumber : subModelNumbers) {
						if (rowIndexParentNumberMap.containsKey(subModelNumber)) {
							flag = true;
							break;
						}
					}
					if (!flag) {
						lackSubNumbers.add(number);
					}
				}

			}
			// Missing-parent errors take priority over missing-sub-model errors; the offending
			// numbers are joined with ";" into one tip.
			if (CollectionUtils.isNotEmpty(lackParentNumbers)) {
				getView().showTipNotification(ResManager.loadResFormat("体系“%1”的直接上级体系未勾选，请补全后导出。",
						"DataModelExportRangePlugin_05", "epm-eb-formplugin", String.join(";", lackParentNumbers)));
				return;
			}
			if (CollectionUtils.isNotEmpty(lackSubNumbers)) {
				getView().showTipNotification(ResManager.loadResFormat("体系“%1”的子体系至少勾选一个，请补全后导出。", "DataModelExportRangePlugin_08",
						"epm-eb-formplugin", String.join(";", lackSubNumbers)));
				return;
			}
			// Each selected model id is passed with the parent view to DMSpecialFeildTemplate
			// before the result is returned.
			exportModelIdList.forEach(modelId -> DMSpecialFeildTemplate.getInstance().exportCheckTemplateUpdate(modelId,
					getView().getParentView()));

			DataModelFormClosedResult dataModelFormClosedResult = new DataModelFormClosedResult();
			dataModelFormClosedResult.setCode(DataModelFormClosedResult.DataModelFormClosedResultCode.SUCCESS);
			dataModelFormClosedResult.setExportModelIdList(exportModelIdList);
			// The log lists the selected shown numbers comma-joined in selection order, which the
			// LinkedHashMap preserves.
			writeLog(null, "export",
					new MultiLangEnumBridge("体系导出", "DataModelExportController_01", "epm-eb-formplugin"),
					new MultiLangEnumBridge("体系“%1$s”导出。", "DataModelExportController_02", "epm-eb-formplugin"),
					new String[] { StringUtils.join(modelNumberMap.keySet(), ',') });
			getView().returnDataToParent(dataModelFormClosedResult);
			getView().close();
		}
	}

	/**
	 * Recursively gathers the level values of every descendant of modelNumber, running one query
	 * per visited node. The model itself is excluded.
	 */
	private Set<Integer> getAllModelLevel(String modelNumber) {
		Set<Integer> result = new HashSet<>(16);
		QFilter qFilter = new QFilter("reporttype", "=", "7");
		qFilter.and("parentnumber", "=", modelNumber);
		DynamicObjectCollection subModelList = QueryServiceHelper.query("epm_model", "level, shownumber",
				qFilter.toArray());
		if (CollectionUtils.isEmpty(subModelList)) {
			return result;
		}
		Set<Integer> levels;
		for (DynamicObject dynamicObject : subModelList) {
			result.add(dynamicObject.getInt("level"));
			levels = getAllModelLevel(dynamicObject.getString("shownumber"));
			if (CollectionUtils.isNotEmpty(levels)) {
				result.addAll(levels);
			}
		}
		return result;
	}

	/**
	 * Depth-first walk that records each model's direct sub-models in allSubModelParentMap. The
	 * entry is created before querying, so leaves still get an empty set. For leaves the return
	 * value is null; the click handler reads only the filled map.
	 */
	private Set<String> getDirectSubModelMap(String modelNumber, Map<String, Set<String>> allSubModelParentMap) {
		Set<String> result = allSubModelParentMap.computeIfAbsent(modelNumber, t -> new HashSet<>(16));
		QFilter qFilter = new QFilter("reporttype", "=", "7");
		qFilter.and("parentnumber", "=", modelNumber);
		DynamicObjectCollection subModelList = QueryServiceHelper.query("epm_model", "level, parentnumber,shownumber",
				qFilter.toArray());
		if (CollectionUtils.isEmpty(subModelList)) {
			return null;
		}
		for (DynamicObject dynamicObject : subModelList) {
			String shownumber = dynamicObject.getString("shownumber");
			result.add(shownumber);
			getDirectSubModelMap(shownumber, allSubModelParentMap);
		}
		return result;
	}

	/**
	 * Stops with a tip when no main model number was passed, when the main model has no direct
	 * sub-models, or when the user lacks manage rights on it. Otherwise it builds the whole tree
	 * under an init block.
	 */
	private void renderTreeEntity() {
		String selectModelNumber = this.getSelectModelNumber();
		if (StringUtils.isEmpty(selectModelNumber)) {
			getView().showTipNotification(ResManager.loadKDString("请选择要导出的体系。",
					"DataModelExportRangePlugin_01", "epm-eb-formplugin"));
			return;
		}
		DynamicObjectCollection dynamicObjects = queryDirectLevelSubModelList(selectModelNumber);
		if (CollectionUtils.isEmpty(dynamicObjects)) {
			getView().showTipNotification(ResManager.loadKDString("请选择有子体系的体系进行导出。",
					"DataModelExportRangePlugin_02", "epm-eb-formplugin"));
			return;
		}
		// getSelectModelId yields 0 when the parameter is missing, which then fails the
		// manage-rights check below.
		Long selectModelId = getSelectModelId();
		// These three permission fields must be filled before expandAllSubModelList runs, because
		// expandSubModelList reads them for every inserted row.
		manageModelIds = MemberPermHelper.getLimitedModelListByUser();
		isAllPerm = checkHasAllPerm();
		QFilter filter = new QFilter("user.id", "=", UserUtils.getUserId());
		userPerm = FunPermissionHelper.getAllHasPermModel(new QFilter[] { filter });
		if (!manageModelIds.contains(selectModelId)) {
			getView().showTipNotification(
					ResManager.loadResFormat("主体系“%1”没有管理权，不允许导出。", "DataModelExportRangePlugin_004",
							"epm-eb-formplugin", getSelectModelNumber()));
			return;
		}
		getModel().getDataEntity(true);
		// beginInit/endInit bracket the bulk row inserts, and updateView afterwards pushes the
		// finished entry to the grid.
		this.getModel().beginInit();
		// 插入顶层体系节点
		int newEntryRow = getModel().createNewEntryRow(TREEENTRYENTITY);
		getModel().setValue("model", selectModelId, newEntryRow);
		DynamicObject selectModelRow = getModel().getEntryRowEntity(TREEENTRYENTITY, newEntryRow);
		// Permission code "1" marks managed models, and "2" marks models with only function
		// permission or a super user; otherwise the field stays unset.
		if (manageModelIds.contains(selectModelId)) {
			selectModelRow.set("permission", "1");
		} else if (userPerm.contains(selectModelId)) {
			// 查询权限具有执行权限，在界面也只有查询权限
			selectModelRow.set("permission", "2");
		} else if (isAllPerm) {
			selectModelRow.set("permission", "2");
		}

		selectModelRow.set("isgroupnode", true);
		List<Integer> expandRows = new ArrayList<>(16);
		expandRows.add(newEntryRow);
		expandAllSubModelList(selectModelNumber, newEntryRow, expandRows);

		if (CollectionUtils.isNotEmpty(expandRows)) {
			int[] ints = expandRows.stream().mapToInt(t -> t).toArray();
			getTreeEntryGrid().expand(ints);
		}

		this.getModel().endInit();
		this.getView().updateView(TREEENTRYENTITY);
	}

	/**
	 * Inserts a row for each direct child of parentNumber taken from the pre-grouped map. It then
	 * recurses with the new row as the anchor, so grandchildren are placed relative to their own
	 * parent row. A row with descendants is flagged as a group node and its index is added to
	 * expandRows. The method returns all descendants found, or null when there are none.
	 */
	private List<DynamicObject> expandSubModelList(String parentNumber, Map<String, List<DynamicObject>> modelNumberMap, int beforeRowIndex, List<Integer> expandRows) {
		List<DynamicObject> result = new ArrayList<>(16);
		if (modelNumberMap == null || modelNumberMap.size() == 0) {
			return null;
		}
		if (StringUtils.isEmpty(parentNumber)) {
			return null;
		}
		List<DynamicObject> dynamicObjects = modelNumberMap.get(parentNumber);
		if (CollectionUtils.isEmpty(dynamicObjects)) {
			// 没有子体系
			return null;
		} else {
			result.addAll(dynamicObjects);
			for (DynamicObject dynamicObject : dynamicObjects) {
				int newEntryRow = getModel().insertEntryRow(TREEENTRYENTITY, beforeRowIndex);
				long id = dynamicObject.getLong("id");
				getModel().setValue("model", id, newEntryRow);
				DynamicObject selectModelRow = getModel().getEntryRowEntity(TREEENTRYENTITY, newEntryRow);
				if (manageModelIds.contains(id)) {
					selectModelRow.set("permission", "1");
				} else if (userPerm.contains(id)) {
					// 查询权限具有执行权限，在界面也只有查询权限
					selectModelRow.set("permission", "2");
				} else if (isAllPerm) {
					selectModelRow.set("permission", "2");
				}
				List<DynamicObject> subModelList = expandSubModelList(dynamicObject.getString("shownumber"), modelNumberMap,
						newEntryRow, expandRows);
				if (CollectionUtils.isNotEmpty(subModelList)) {
					result.addAll(subModelList);
					selectModelRow.set("isgroupnode", true);
					expandRows.add(newEntryRow);
				}
			}
		}
		return result;
	}

	private void expandAllSubModelList(String selectModelNumber, int beforeRowIndex, List<Integer> expandRows) {
		if (StringUtils.isEmpty(selectModelNumber)) {
			return ;
		}
		// One query groups every model that has a parent number by that parent. This avoids a
		// database round trip per tree node.
		Map<String, List<DynamicObject>> modelNumberMap = getSelectModelAllSubModelMap();
		expandSubModelList(selectModelNumber, modelNumberMap, beforeRowIndex, expandRows);
	}

	private Map<String, List<DynamicObject>> getSelectModelAllSubModelMap() {
		Map<String, List<DynamicObject>> result = new HashMap<>(16);
		QFilter qFilter = new QFilter("reporttype", "=", "7");
		qFilter.and("parentnumber", "is not null" , "");
		DynamicObjectCollection allSubModelList = QueryServiceHelper.query("epm_model", "id, shownumber, level, parentnumber, permcontrol",
				qFilter.toArray());
		// When no model has a parent, an empty map is returned after the tip, and
		// expandSubModelList then inserts nothing.
		if(CollectionUtils.isEmpty(allSubModelList)) {
			getView().showTipNotification(ResManager.loadKDString("没有可导出的体系。",
					"DataModelExportRangePlugin_003", "epm-eb-formplugin"));
			return result;
		}
		List<DynamicObject> subModelList;
		for (DynamicObject dynamicObject : allSubModelList) {
			subModelList = result.computeIfAbsent(dynamicObject.getString("parentnumber"),
					t -> new ArrayList<>(16));
			subModelList.add(dynamicObject);
		}
		return result;

	}

	/**
	 * Returns the direct sub-models of the given number with reporttype 7, or null for an empty
	 * number.
	 */
	private DynamicObjectCollection queryDirectLevelSubModelList(String selectModelNumber) {
		if (StringUtils.isEmpty(selectModelNumber)) {
			return null;
		}
		QFilter qFilter = new QFilter("parentnumber", "=", selectModelNumber);
		qFilter.and("reporttype", "=", "7");
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epm_model", "id, shownumber, level, parentnumber, permcontrol",
				qFilter.toArray());
		return dynamicObjects;
	}

	/**
	 * Lazily loads the children of an expanded node. It queries the node's direct sub-models and
	 * batch-inserts that many rows under rowKey. It then fills model and permission (from
	 * permcontrol) and flags rows that have sub-models of their own. Row 0 is reselected
	 * afterwards.
	 */
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
		int rowKey = treeNodeEvent.getRowKey();
		Object model = getModel().getValue("model", rowKey);
		if (model == null) {
			return;
		}
		DynamicObject modelObj = (DynamicObject) model;
		DynamicObjectCollection subModelList = queryDirectLevelSubModelList(modelObj.getString("shownumber"));
		if (CollectionUtils.isEmpty(subModelList) || subModelList == null) {
			return;
		}

		getModel().getDataEntity(true);
		this.getModel().beginInit();
		int[] ints = getModel().batchInsertEntryRow(TREEENTRYENTITY, rowKey, subModelList.size());
		int index = 0;
		Set<String> hasSubModelNumberSet = queryHasSubModelNumberSet(
				subModelList.stream().map(t -> t.getLong("id")).collect(Collectors.toSet()));
		for (DynamicObject dynamicObject : subModelList) {
			getModel().setValue("model", dynamicObject.get("id"), ints[index]);
			getModel().setValue("permission", dynamicObject.get("permcontrol"), ints[index]);
			if (hasSubModelNumberSet.contains(dynamicObject.getString("shownumber"))) {
				getModel().setValue("isgroupnode", true, ints[index]);
			}
			index++;
		}
		this.getModel().endInit();
		this.getView().updateView(TREEENTRYENTITY);
		getTreeEntryGrid().selectRows(0);
	}

	/**
	 * Returns every parent number among models with reporttype 7, so membership means that shown
	 * number has at least one sub-model. An empty id set yields an empty set without querying.
	 */
	private Set<String> queryHasSubModelNumberSet(Set<Long> modelIds) {
		Set<String> result = new HashSet<>(16);
		if(CollectionUtils.isEmpty(modelIds)) {
			return result;
		}
		QFilter qFilter = new QFilter("parentnumber", "is not null", "");
		qFilter.and("reporttype", "=", "7");
		DynamicObjectCollection hasParentModelList = QueryServiceHelper.query("epm_model", "parentnumber",
				new QFilter[] { qFilter});
		return hasParentModelList.stream().map(t -> t.getString("parentnumber")).collect(Collectors.toSet());
	}

	private TreeEntryGrid getTreeEntryGrid() {
		return this.getControl(TREEENTRYENTITY);
	}

	/**
	 * Returns 0L when the custom parameter is absent; the value is converted with IDUtils.toLong.
	 */
	private Long getSelectModelId() {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		if (customParams != null) {
			Object selectModelId = customParams.get("selectModelId");
			if (selectModelId != null) {
				return IDUtils.toLong(selectModelId);
			}
		}
		return 0L;
	}

	/**
	 * Returns null when the custom parameter is absent, which makes renderTreeEntity stop with a
	 * tip.
	 */
	private String getSelectModelNumber() {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		if (customParams != null) {
			Object selectModelNumber = customParams.get("selectModelNumber");
			if (selectModelNumber != null) {
				return selectModelNumber.toString();
			}
		}
		return null;
	}

	/**
	 * The current user counts as a super user when their id has any row in t_perm_superuser on the
	 * sys route.
	 */
	private Boolean checkHasAllPerm() {
		String sql = "select fid from t_perm_superuser where fuserid = " + UserUtils.getUserId();
		try (DataSet ds = DB.queryDataSet("queryPerm", DBRoute.of("sys"), sql)) {
			if (ds.hasNext()) {
				// 超级管理员
				return true;
			} else {
				return false;
			}
		}
	}

}
