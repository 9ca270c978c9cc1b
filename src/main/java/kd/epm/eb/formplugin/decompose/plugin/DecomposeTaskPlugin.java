package kd.epm.eb.formplugin.decompose.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.decompose.service.DataDecomposeService;
import kd.epm.eb.business.decompose.service.DecomposeSchemeService;
import kd.epm.eb.business.decompose.service.DecomposeTaskService;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.decompose.DecDimensionUtil;
import kd.epm.eb.common.decompose.DecomposeStatus;
import kd.epm.eb.common.decompose.DynamicObjectUtil;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeDetail;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeRecord;
import kd.epm.eb.common.decompose.entity.BgNumberCell;
import kd.epm.eb.common.decompose.entity.DecDimension;
import kd.epm.eb.common.decompose.entity.DecomposeAgentEnum;
import kd.epm.eb.common.decompose.entity.DecomposeConstant;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeStatus;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeType;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.AdjustDecomposeTypeEnum;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import org.apache.commons.collections.CollectionUtils;


/**
 * Form plugin for the decomposition task page. It drives the scheme tree, the task, target and
 * dimension grids, the unit toggle and the confirm dialogs.
 * Form plugin for decomposition tasks: tree expansion, unit conversion of amounts,
 * entry-grid population and business model switching.
 * 预算下解任务界面
 */
public class DecomposeTaskPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, ItemClickListener,
		TreeNodeClickListener, RowClickEventListener, TabSelectListener, CellClickListener,BeforeF7SelectListener {

	/**
	 * Service singletons for task and log queries, OLAP reads and writes, and scheme-level adjust
	 * handling; the plugin also calls the platform save, delete and query helpers directly.
	 */
	private DecomposeTaskService decomposeTaskService = DecomposeTaskService.getInstance();
	private DataDecomposeService dataDecomposeService = DataDecomposeService.getInstance();
	private DecomposeSchemeService decomposeSchemeService = DecomposeSchemeService.getInstance();
	private static final Log log = LogFactory.getLog(DataDecomposeService.class);

	private IModelCacheHelper modelCacheHelper;

	/**
	 * Created lazily for the model in the 'model' field; getModelId throws when no model is
	 * chosen, so this must only be reached after a model is set.
	 */
	public IModelCacheHelper getModelCacheHelper() {
		if (modelCacheHelper == null) {
			modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		}
		return modelCacheHelper;
	}
	// 视图json
	private String viewJson;

	// 单位
	private String unit;

	/**
	 * Registers the listeners that drive the page: left tree clicks and lazy expansion, hyperlink
	 * and cell clicks on the target grid, and item, select and click events on the dimension tab
	 * control.
	 */
	@Override
	public void initialize() {
		super.initialize();
		TreeView treeView = getView().getControl("lefttree");
		treeView.addTreeNodeClickListener(this);
		treeView.addTreeNodeQueryListener(this);

		EntryGrid entryGrid = getView().getControl("target_entryentity");
		entryGrid.addHyperClickListener(this);
		entryGrid.addCellClickListener(this);
		Tab tab = (Tab) this.getView().getControl("tabap");
		tab.addItemClickListener(this);
		tab.addTabSelectListener(this);
		tab.addClickListener(this);
	}

	/**
	 * 超链接点击事件
	 *
	 * @param hyperLinkClickEvent
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		// In admin mode the helper reports the restriction itself and the click is ignored.
		if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), this.getView())) {
			return;
		}
		String column = hyperLinkClickEvent.getFieldName();
		int rowIndex = hyperLinkClickEvent.getRowIndex();
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("target_entryentity");
		String dimension = (String) entryGrid.getModel().getValue("target_decdimension", rowIndex);
		String dimensionJson = (String) entryGrid.getModel().getValue("target_decdimensionjson", rowIndex);
		// The status is taken from the stored task rather than from the grid text, so the check
		// reflects the saved state of the task.
		DynamicObject dynamicObject = decomposeTaskService.queryTaskById((Long) entryGrid.getModel().getValue("targetid", rowIndex));
		int status = dynamicObject.getInt("status");
		if (!TaskStatus.WAIT.getValue().equals(status)) {
			// 仅待分解的数据才允许切换分解维度顺序。
			this.getView().showTipNotification(ResManager.loadKDString("仅待分解的数据才允许切换分解维度顺序。",
					"DecomposeTaskPlugin_16", "epm-eb-formplugin"));
			return;
		}
		// Only the dimension-order column opens the dialog; the row index is cached because both
		// the close callback and the later confirm callback must write back to the same row.
		if ("target_decdimension".equals(column)) {
			this.getPageCache().put("dimensionIndex", String.valueOf(rowIndex));
			showDimensionOrderForm(dimension, dimensionJson);
		}
	}

	/**
	 * 展示维度顺序框
	 */
	private void showDimensionOrderForm(String dimension, String decDimensions) {
		// Opens the modal order dialog. The grid shows dimension names joined with full-width
		// commas, which become ASCII commas for the dialog, and the raw DecDimension JSON is
		// passed along; the result comes back through closedCallBack under the 'dimension_order'
		// action.
		FormShowParameter formShow = new FormShowParameter();
		formShow.setFormId("bgm_decompose_dim_order");
		Map<String, Object> params = new HashMap<>(16);
		String replace = dimension.replace("，", ",");
		params.put("dimension", replace);
		params.put("dimensionList", decDimensions);
		formShow.setCustomParams(params);
		String caption = ResManager.loadKDString("分解维度顺序设置", "TargetSchemeListPlugin_36", "epm-eb-formplugin");
		formShow.setCaption(caption);
		formShow.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "dimension_order");
		formShow.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShow);
	}

	/**
	 * Besides the model F7 filter, this wires the business-model switch and the tree search
	 * buttons, both toolbars, the floating menu and cell clicks on the tree grid.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit basedataEdit = getControl("model");
		basedataEdit.addBeforeF7SelectListener(this);

		addClickListeners("bizmodelswitch", "searchnext", "searchbefore");
		Toolbar mbar = (Toolbar) this.getView().getControl("toolbarap");
		mbar.addItemClickListener(this);
		Toolbar advcontoolbar = (Toolbar) this.getView().getControl("toolbarap1");
		advcontoolbar.addItemClickListener(this);
		addItemClickListeners("floatmenuap");
		TreeEntryGrid taskTreeView = this.getView().getControl("tree_entryentity");
		taskTreeView.addCellClickListener(this);
		Search search = getControl("searchap");
		// Enter in the search box searches the left tree case-insensitively, working on the
		// serialized tree kept under 'lefttreecache'.
		search.addEnterListener(event -> {
			TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), this.getView(), getPageCache(),
					new TreeSearchUtil.TreeSearchParam("lefttree", "lefttreecache"));
		});
		// Colors the status column of each of the three task grids.
		this.setEntryGridColor("scheme_task_entryentity", "status");
		this.setEntryGridColor("task_entryentity", "task_status");
		this.setEntryGridColor("target_entryentity", "target_status");
	}

	@Override
	public void afterBindData(EventObject e) {
		try {
			super.afterBindData(e);
			IFormView formView = this.getView();
			// Custom-dimension columns up to CUSTOM_DIM_NUM and the start, issue and last-period
			// controls start hidden; panels and agent changes show them when needed, and
			// showSchemeTask resets the page to the scheme panel.
			for (int i = 1; i <= DecomposeConstant.CUSTOM_DIM_NUM; i++) {
				formView.setVisible(false, "task_customdim" + i, "target_customdim" + i);
			}
			formView.setVisible(false, "btn_start", "btn_issue", "last_period");
			showSchemeTask();
			return;
		} catch (Exception ex) {
			throw new KDBizException(ex.getMessage());
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		try {
			super.propertyChanged(e);
			String name = e.getProperty().getName();
			ChangeData[] changeSet = e.getChangeSet();
			// Only the first changed row is used; with an empty change set row 0 is assumed.
			int rowIndex = 0;
			if (changeSet.length > 0) {
				rowIndex = changeSet[0].getRowIndex();
			}
			// 'needChange' is set only by the declined model-change confirm, so the revert it
			// causes passes through the 'model' case without a second dialog.
			String needChange = getPageCache().get("needChange");
			switch (name) {
			// Each amount, result or ratio edit marks the page as holding unsaved data;
			// showChangeFlagConfirm checks this flag before tree, tab, cell, model, refresh and
			// issue actions.
			case "tab_change":
				getPageCache().put("change_flag_cache", "1");
				inputChange(rowIndex);
				break;
			case "tab_result":
				getPageCache().put("change_flag_cache", "1");
				resultChange(rowIndex);
				break;
			case "tab_ratio":
				getPageCache().put("change_flag_cache", "1");
				ratioChange(rowIndex);
				break;
			case "model":
				// 切换模型
				DynamicObject model = (DynamicObject) getModel().getValue("model");
				// needChange 不为空时不弹确认框
				if (StringUtils.isEmpty(needChange)) {
					// With unsaved edits the switch waits for 'confirm_model_change'; otherwise
					// the new model's default business model is applied and the model is
					// remembered as the user's choice.
					if (showChangeFlagConfirm("confirm_model_change")) {
						return;
					}
					modelChanged(null);
					UserSelectUtils.saveUserSelectModelId(this.getView(), model.getLong("id"));
				} else {
					getPageCache().remove("needChange");
				}
				break;
			case "decompose_agent":
				decomposeAgentChanged();
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			throw new KDBizException(ex.getMessage());
		}
	}

	// 调整后改变，重算本期变化并向上汇总
	private void resultChange(int index) {
		// Runs after an edit of the adjusted result: change is recomputed as result minus pending
		// value, e.g. result 1200 over pending 1000 gives change 200, and then rolled up through
		// the ancestors.
		DynamicObject entryRowEntity = getModel().getEntryRowEntity("tree_entryentity", index);
		BigDecimal tabPendingtrial = entryRowEntity.getBigDecimal("tab_pendingtrial");
		BigDecimal tabResult = entryRowEntity.getBigDecimal("tab_result");
		// A non-zero value marks the row as edited, which save and submit require before they
		// treat the row's change as a real decomposition value.
		if (BigDecimal.ZERO.compareTo(tabResult) != 0) {
			entryRowEntity.set("issueflag", "1");
		}
		setDataNoProperChange("tab_change", tabResult.subtract(tabPendingtrial), index);
		// getRootIndex returns -1 for row 0, so an edit in the first row stops after its own
		// change is set.
		int rootIndex = getRootIndex(index);
		if (rootIndex == -1) {
			return;
		}
		sumDecomposeValue(getModel().getEntryEntity("tree_entryentity"), index);
		Object pid = entryRowEntity.get("pid");
		// Only rows below a root re-evaluate editability, starting at their root and stopping at
		// the next root row.
		if (!Objects.equals(pid, 0L)) {
			enableTreeEntryEntityCell(rootIndex, false);
		}
	}

	// 比例改变
	private void ratioChange(int index) {
		// Runs after a ratio edit: ratios are rolled up, and for a non-root row every row in its
		// root's subtree gets its change recomputed from the root value.
		DynamicObject entryRowEntity = getModel().getEntryRowEntity("tree_entryentity", index);
		BigDecimal tabRatio = entryRowEntity.getBigDecimal("tab_ratio");
		if (BigDecimal.ZERO.compareTo(tabRatio) != 0) {
			entryRowEntity.set("issueflag", "1");
		}
		int rootIndex = getRootIndex(index);
		if (rootIndex == -1) {
			return;
		}
		// Roll-up happens before the amount conversion so parents already carry the aggregated
		// ratio when calcAmount converts them.
		sumDecomposeValue(getModel().getEntryEntity("tree_entryentity"), index);
		Object pid = entryRowEntity.get("pid");
		if (!Objects.equals(pid, 0L)) {
			calcAmount(DecomposeAgentEnum.RATIO.getValue(), rootIndex);
			enableTreeEntryEntityCell(rootIndex, false);
		}
	}

	// 本期试算改变
	private void inputChange(int index) {
		// Runs after a change edit: adjust schemes first set result to pending plus change, e.g.
		// pending 1000 and change -150 give 850; the change is then rolled up and ratios are
		// refreshed for the subtree.
		DynamicObject entryRowEntity = getModel().getEntryRowEntity("tree_entryentity", index);
		BigDecimal tabChange = entryRowEntity.getBigDecimal("tab_change");
		if (BigDecimal.ZERO.compareTo(tabChange) != 0) {
			entryRowEntity.set("issueflag", "1");
		}
		int rootIndex = getRootIndex(index);
		if (rootIndex == -1) {
			return;
		}
		String schemeType = getSchemeType();
		// 调整方案：调整后 = 调整前 + 本期试算
		if (DecomposeSchemeType.ADJUST.getValue().equals(schemeType)) {
			BigDecimal tabPendingtrial = entryRowEntity.getBigDecimal("tab_pendingtrial");
			setDataNoProperChange("tab_result", tabPendingtrial.add(tabChange), index);
		}

		sumDecomposeValue(getModel().getEntryEntity("tree_entryentity"), index);
		Object pid = entryRowEntity.get("pid");
		String decomposeAgent = (String) getModel().getValue("decompose_agent");
		boolean decomposeValid = false;
		// The amount-to-ratio pass is requested for input, average and last-period agents and for
		// any adjust scheme, but calcAmount itself only converts for target schemes.
		if (DecomposeAgentEnum.INPUT.getValue().equals(decomposeAgent)
				|| DecomposeSchemeType.ADJUST.getValue().equals(schemeType)
				|| DecomposeAgentEnum.AVG.getValue().equals(decomposeAgent)
				|| DecomposeAgentEnum.LAST_PERIOD.getValue().equals(decomposeAgent)) {
			decomposeValid = true;
		}
		if (!Objects.equals(pid, 0L) && decomposeValid) {
			calcAmount(DecomposeAgentEnum.INPUT.getValue(), rootIndex);
			enableTreeEntryEntityCell(rootIndex, false);
		}
	}

	/**
	 * Converts between amount and ratio for the root at rootIndex and its descendants, all
	 * measured against the root's tab_value. INPUT gives ratio = change * 100 / value, e.g. 250 of
	 * 1000 is 25; RATIO gives change = value * ratio / 100, e.g. 25 of 1000 is 250. Results are
	 * rounded half-up to 15 decimals and written without change events.
	 */
	private void calcAmount(String type, int rootIndex) {
		String schemeType = getSchemeType();

		DynamicObjectCollection entryEntity = getModel().getEntryEntity("tree_entryentity");
		DynamicObject root = entryEntity.get(rootIndex);
		BigDecimal tabValue = root.getBigDecimal("tab_value");
		List<Integer> childrenIndexList = getAllChildrenIndex(entryEntity, root.getLong("id"), rootIndex);
		// 仅在指标分解且存在子节点时，在金额与比例之间互算
		boolean needCalc = DecomposeSchemeType.TARGET.getValue().equals(schemeType) && !CollectionUtils.isEmpty(childrenIndexList);
		// Rows from the root to its last descendant are contiguous, because getAllChildrenIndex
		// stops at the next root, so the index range covers exactly the subtree.
		if (needCalc) {
			if (DecomposeAgentEnum.INPUT.getValue().equals(type)) {
				for (int i = rootIndex; i <= childrenIndexList.get(childrenIndexList.size() - 1); i++) {
					DynamicObject dynamicObject = entryEntity.get(i);
					BigDecimal tabChange = dynamicObject.getBigDecimal("tab_change");
					BigDecimal divide = tabChange.multiply(new BigDecimal(100)).divide(tabValue, 15,
							RoundingMode.HALF_UP);
					setDataNoProperChange("tab_ratio", divide, i);
				}
			} else if (DecomposeAgentEnum.RATIO.getValue().equals(type)) {
				for (int i = rootIndex; i <= childrenIndexList.get(childrenIndexList.size() - 1); i++) {
					DynamicObject dynamicObject = entryEntity.get(i);
					BigDecimal tabRatio = dynamicObject.getBigDecimal("tab_ratio");
					BigDecimal divide = tabValue.multiply(tabRatio).divide(new BigDecimal(100), 15,
							RoundingMode.HALF_UP);
					setDataNoProperChange("tab_change", divide, i);
				}
			}
		}
	}

	/**
	 * 按分解动因汇总子节点的本期变化或比例到父节点，并递归向上直到根节点
	 *
	 * @param entryEntity
	 * @param index
	 */
	private void sumDecomposeValue(DynamicObjectCollection entryEntity, int index) {
		// Folds the direct children of the edited row's parent into the parent, then recurses on
		// the parent, so one edit ripples up until a root or row 0 is reached.
		IDataModel dataModel = getModel();
		int parentIndex = getParentIndex(index);
		if (parentIndex == -1) {
			return;
		}
		// 根据分解动因计算汇总本期变化
		String decomposeAgent = (String) dataModel.getValue("decompose_agent");
		String schemeType = getSchemeType();
		DynamicObject parentRow = entryEntity.get(parentIndex);
		Long pkValue = (Long) parentRow.getPkValue();
		// Only direct children count; getNewAmountByAggoprt folds each child's value into the
		// running total according to that child's aggregation operator.
		List<Integer> childrenIndex = getChildrenIndex(dataModel.getEntryEntity("tree_entryentity"), pkValue, parentIndex);

		// Agents whose children carry amounts; ratio is handled by its own branch below.
		boolean validAgent = DecomposeAgentEnum.INPUT.getValue().equals(decomposeAgent)
				|| DecomposeAgentEnum.AVG.getValue().equals(decomposeAgent)
				|| DecomposeAgentEnum.LAST_PERIOD.getValue().equals(decomposeAgent);
		// Target scheme with an amount-based agent: the parent's change becomes the aggregate of
		// its children's changes.
		if (DecomposeSchemeType.TARGET.getValue().equals(schemeType) && validAgent) {
			BigDecimal newData = BigDecimal.ZERO;
			for (Integer integer : childrenIndex) {
				DynamicObject rowEntity = entryEntity.get(integer);
				BigDecimal tabChange = rowEntity.getBigDecimal("tab_change");
				String tabAggoprt = rowEntity.getString("tab_aggoprt");
				newData = decomposeTaskService.getNewAmountByAggoprt(tabAggoprt, newData, tabChange);
			}
			setDataNoProperChange("tab_change", newData, parentIndex);
		} else if (DecomposeSchemeType.TARGET.getValue().equals(schemeType)
				&& DecomposeAgentEnum.RATIO.getValue().equals(decomposeAgent)) {
			// Ratio agent: the parent's ratio is aggregated from its children's ratios the same
			// way.
			BigDecimal newData = BigDecimal.ZERO;
			for (Integer integer : childrenIndex) {
				DynamicObject rowEntity = entryEntity.get(integer);
				BigDecimal tabRatio = rowEntity.getBigDecimal("tab_ratio");
				String tabAggoprt = rowEntity.getString("tab_aggoprt");
				newData = decomposeTaskService.getNewAmountByAggoprt(tabAggoprt, newData, tabRatio);
			}
			setDataNoProperChange("tab_ratio", newData, parentIndex);
		} else if (DecomposeSchemeType.TARGET.getValue().equals(schemeType) && !validAgent(decomposeAgent)) {
			// 指标  未选动因，汇总直接提示
			this.getView().showTipNotification(ResManager.loadKDString("请选择分解动因，再进行操作。",
					"DecomposeTaskPlugin_5", "epm-eb-formplugin"));
			// Returning here skips the recursion, so ancestors keep their previous totals until an
			// agent is chosen.
			return;
		} else if (DecomposeSchemeType.ADJUST.getValue().equals(schemeType)) {
			// Adjust scheme: changes are aggregated as above, and the parent's result is refreshed
			// to aggregated change plus its own pending value.
			BigDecimal newData = BigDecimal.ZERO;
			for (Integer integer : childrenIndex) {
				DynamicObject rowEntity = entryEntity.get(integer);
				BigDecimal tabChange = rowEntity.getBigDecimal("tab_change");
				String tabAggoprt = rowEntity.getString("tab_aggoprt");
				newData = decomposeTaskService.getNewAmountByAggoprt(tabAggoprt, newData, tabChange);
			}
			setDataNoProperChange("tab_change", newData, parentIndex);
			// 调整时 根节点以下的所有父节点的调整后也要更新
			long pid = (long) getModel().getValue("pid", parentIndex);
			if (pid != 0L || DecomposeSchemeType.TARGET.getValue().equals(schemeType)) {
				setDataNoProperChange("tab_result", newData.add(parentRow.getBigDecimal("tab_pendingtrial")), parentIndex);
			}
		}
		// 递归直到根节点
		sumDecomposeValue(entryEntity, parentIndex);
	}

	/**
	 * Writes a field between beginInit and endInit so the value is set without raising
	 * propertyChanged again, which keeps the roll-up from re-entering the edit handlers; index -1
	 * writes a header field instead of an entry cell. updateView then refreshes only that cell or
	 * field.
	 */
	private void setDataNoProperChange(String key, Object newData, int index) {
		getModel().beginInit();
		if (index != -1) {
			getModel().setValue(key, newData, index);
		} else {
			getModel().setValue(key, newData);
		}
		getModel().endInit();
		if (index != -1) {
			getView().updateView(key, index);
		} else {
			getView().updateView(key);
		}
	}

	/**
	 * @param entryEntity 树形实体
	 * @param pkValue     当前节点PK
	 * @param index       当前节点的下标
	 * @return 直接子节点序号 子节点均在当前节点之下
	 */
	private List<Integer> getChildrenIndex(DynamicObjectCollection entryEntity, Long pkValue, int index) {
		// Relies on the grid layout where a node's subtree follows it directly, so scanning
		// downward finds its direct children and can stop at the next root row. Example: rows
		// R(pid 0), A(pid R), B(pid A), C(pid R), S(pid 0) give [1, 3] for R at index 0.
		List<Integer> children = new LinkedList<>();
		for (int i = index + 1; i < entryEntity.size(); i++) {
			DynamicObject entryRowEntity = getModel().getEntryRowEntity("tree_entryentity", i);
			Long pid = (Long) entryRowEntity.get("pid");
			if (Objects.equals(pkValue, pid)) {
				// 子节点pid=当前节点pk
				children.add(i);
			} else if (pid == 0) {
				return children;
			}
		}
		return children;
	}

	/**
	 * @param entryEntity 树形实体
	 * @param pkValue     当前节点PK
	 * @param index       当前节点的下标
	 * @return 所有后代节点序号 子节点均在当前节点之下
	 */
	private List<Integer> getAllChildrenIndex(DynamicObjectCollection entryEntity, Long pkValue, int index) {
		// Collects every descendant by widening the set of accepted parent ids as rows are found,
		// which works because each row appears after its parent. With the rows in the example
		// above, R gives [1, 2, 3].
		List<Integer> children = new LinkedList<>();
		List<Long> pidList = new LinkedList<>();
		pidList.add(pkValue);
		for (int i = index + 1; i < entryEntity.size(); i++) {
			DynamicObject entryRowEntity = entryEntity.get(i);
			Long pid = (Long) entryRowEntity.get("pid");
			if (pidList.contains(pid)) {
				// 子节点pid=当前子节点pk
				children.add(i);
				pidList.add(entryRowEntity.getLong("id"));
			} else if (pid == 0) {
				return children;
			}
		}
		return children;
	}

    /**
     * Searches upward for the row whose pk equals this row's pid; -1 for row 0 or when no row
     * matches, as for a root.
     */
    private int getParentIndex(int index) {
        if (index == 0) {
            return -1;
        }
        IDataModel model = this.getModel();
        Long pid = model.getEntryRowEntity("tree_entryentity", index).getLong("pid");
        for (int i = index - 1; i >= 0; i--) {
            DynamicObject entryRowEntity = model.getEntryRowEntity("tree_entryentity", i);
            Long pkValue = (Long) entryRowEntity.getPkValue();
            if (Objects.equals(pkValue, pid)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A root row (pid 0) is its own root; otherwise the parent is found upward and the search
     * repeats from there. Row 0 yields -1, which the edit handlers treat as nothing to recompute.
     */
    private int getRootIndex(int index) {
        if (index == 0) {
            return -1;
        }
        IDataModel model = this.getModel();
        Long pid = model.getEntryRowEntity("tree_entryentity", index).getLong("pid");
        if (Objects.equals(pid, 0L)) {
            return index;
        }
        for (int i = index - 1; i >= 0; i--) {
            DynamicObject entryRowEntity = model.getEntryRowEntity("tree_entryentity", i);
            Long pkValue = (Long) entryRowEntity.getPkValue();
            if (Objects.equals(pkValue, pid)) {
                if (entryRowEntity.getLong("pid") == 0) {
                    return i;
                } else {
                    return getRootIndex(i);
                }
            }
        }
        return -1;
    }

    /**
     * True only when the value equals the value of one of the DecomposeAgentEnum constants, so
     * null and empty give false.
     */
    private boolean validAgent(String agent) {
        DecomposeAgentEnum[] values = DecomposeAgentEnum.values();
        boolean include = false;
        for (DecomposeAgentEnum decomposeAgentEnum : values) {
            if (decomposeAgentEnum.getValue().equals(agent)) {
                include = true;
                break;
            }
        }
        return include;
    }

    private void decomposeAgentChanged() {
        String value = (String) getModel().getValue("decompose_agent");
        if (this.validAgent(value)) {
            String needConfirm = this.getPageCache().get("needConfirm");
            // Average and last period recompute every child value, so the user confirms first; a
            // non-empty 'needConfirm' means the agent was changed by code (initTabData or the
            // declined confirm) and the dialog is skipped.
            if (DecomposeAgentEnum.LAST_PERIOD.getValue().equals(value) ||
                    DecomposeAgentEnum.AVG.getValue().equals(value)) {
                if (StringUtils.isEmpty(needConfirm)) {
                    this.getView().showConfirm(ResManager.loadKDString("继续操作将会清除未保存的数据，是否确认继续操作？", "DecomposeTaskPlugin_32", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, (new ConfirmCallBackListener("confirm_agent_change", this)));
                    return;
                }
            } else {
                // Input and ratio keep the current values and only change which cells are
                // editable.
                this.enableTreeEntryEntityCell(0, true);
            }
            // The cached agent is the value restored when a later agent confirm is declined.
            this.getPageCache().put("decompose_agent", value);
        } else if (StringUtils.isEmpty(value)) {
            if (DecomposeSchemeType.TARGET.getValue().equals(getSchemeType())) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择分解动因，再进行操作。", "DecomposeTaskPlugin_5", "epm-eb-formplugin", new Object[0]));
            }
        }
        this.setLastPeriodVisible();
    }

    /**
     * The last-period column is visible only while the last-period agent is selected.
     */
    private void setLastPeriodVisible() {
        String value = (String) getModel().getValue("decompose_agent");
        this.getView().setVisible(DecomposeAgentEnum.LAST_PERIOD.getValue().equals(value), "last_period");
    }

    public void click(EventObject evt) {
        super.click(evt);
        try {
            // The search buttons step backward or forward through matches of the last left-tree
            // search.
            String key = ((Control) evt.getSource()).getKey();
            if ("bizmodelswitch".equals(key)) {
                this.showBizModelForm();
            } else if ("searchbefore".equals(key)) {
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam("lefttree", "lefttreecache",
                        TreeSearchUtil.SearchBtnStatus.LEFT));
            } else if ("searchnext".equals(key)) {
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam("lefttree", "lefttreecache",
                        TreeSearchUtil.SearchBtnStatus.RIGHT));
            }
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * Returns true when unsaved edits exist and a confirm was shown; the caller must stop, and
     * confirmCallBack redoes the action under callBackId. Returns false without a dialog when the
     * flag is absent or '0'.
     */
    private boolean showChangeFlagConfirm(String callBackId) {
        String changeFlag = getPageCache().get("change_flag_cache");
        if ("1".equals(changeFlag)) {
            this.getView().showConfirm(ResManager.loadKDString("分解数据未保存，继续操作将会清除未保存的数据，是否确认继续操作？", "DecomposeTaskPlugin_13", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(callBackId, this));
            return true;
        }
        return false;
    }

    /**
     * In admin mode toolbar clicks go through the admin check, with only 'btn_exit' exempted.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        //管理员模式时工具栏按钮控制
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, this.getModelId(), this.getView(),
                Sets.newHashSet("btn_exit"));

    }

    /**
     * Save and submit share submitDecLog and differ only in isSubmit; failures are logged with
     * their stack trace and rethrown as KDBizException with the message.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        try {
            String key = evt.getItemKey();
            switch (key) {
                case "btn_start":
                    this.start();
                    break;
                case "dec_submit":
                    this.submitDecLog(true, true);
                    break;
                case "dec_save":
                    this.submitDecLog(false, true);
                    break;
                case "btn_issue":
                    this.beforeIssue();
                    break;
                case "btn_cancel":
                    this.cancel();
                    break;
                case "btn_unit":
                case "btn_unit4":
                    this.setUnitTitle(key);
                    break;
                case "btn_refresh":
                    this.btnRefresh();
                    break;
                case "btn_done":
                    this.complete();
                    break;
                case "floatmenuitemap":
                    this.showFloat();
                    break;
                case "clear_value":
                    this.clearValue();
                    break;
                case "btn_export":
                    this.exportData();
                    break;
                case "btn_import":
                    this.openImportPage();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            log.error(CommonServiceHelper.getStackTraceStr(ex));
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * The import form's result returns through closedCallBack as 'close_import', which reloads the
     * tab and saves without a tip.
     */
    private void openImportPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("decompose_import");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("导入", "DecomposeTaskPlugin_50", "epm-eb-formplugin", new Object[0]));
        CloseCallBack callBack = new CloseCallBack(this, "close_import");
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Exports the tree grid through a template built from the scheme type, the task's
     * decomposition dimensions, the current dimension and the agent.
     */
    private void exportData() {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        String schemeType = getSchemeType();
        String agent = (String) this.getModel().getValue("decompose_agent");
        //表头
        long taskId = Long.parseLong(this.getPageCache().get("currentTaskId"));
        DynamicObject task = this.getTask(taskId);
        String decDimensionJson = task.getString("decdimensionjson");
        List<DecDimension> decDimensions = JSONArray.parseArray(decDimensionJson, DecDimension.class);
        DecDimension decDimension = getDecDimension();
        ImportEntity importEntity = decomposeTaskService.prepareTemplateData(modelCache, schemeType,
                decDimensions, decDimension.getDimNumber(), agent);
        Map<String, Header> sheetHeaderMap = importEntity.getSheetHeaderMap();
        //数据
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("tree_entryentity");
        // The current dimension's member is resolved in its configured view for the number
        // columns, while the name columns look members up with view id 0.
        Long viewId = getViewId(decDimension.getDimNumber());
        for (DynamicObject dynamicObject : entryEntity) {
            Map<String, Object> dataMap = new HashMap<>(sheetHeaderMap.size());
            String src = dynamicObject.getString("tab_dimensionjson");
            Map<String, String> demensionMap = decomposeTaskService.stringtoMap(src);
            Member decMember = decomposeTaskService.getMemberFromJson(modelCache, demensionMap, decDimension.getDimNumber(), viewId);
            for (DecDimension dimension : decDimensions) {
                Member member = decomposeTaskService.getMemberFromJson(modelCache, demensionMap, dimension.getDimNumber(), 0L);
                dataMap.put(dimension.getDimNumber(), member.getName());
            }
            // pid and id keep the tree shape in the file; the grandparent number is written only
            // when the parent member is found.
            dataMap.put("pid", dynamicObject.getLong("pid"));
            dataMap.put("id", dynamicObject.getLong("id"));
            dataMap.put("number", decMember.getNumber());
            dataMap.put("parentNumber", decMember.getParentNumber());
            Member parent = modelCache.getMember(decDimension.getDimNumber(), viewId, decMember.getParentNumber());
            if (parent != null) {
                dataMap.put("grandParentNumber", parent.getParentNumber());
            }
            // Amounts are taken as shown in the grid, so they carry the current unit scaling; the
            // task value appears only on root rows.
            long pid = dynamicObject.getLong("pid");
            BigDecimal value = dynamicObject.getBigDecimal("tab_value");
            BigDecimal change = dynamicObject.getBigDecimal("tab_change");
            dataMap.put("change", change);
            if (pid == 0) {
                dataMap.put("value", value);
            }
            // Adjust schemes add pending and result, target schemes add the ratio; rows of any
            // other scheme type are left out of the data list.
            if (DecomposeSchemeType.ADJUST.getValue().equals(schemeType)) {
                BigDecimal totalValue = dynamicObject.getBigDecimal("tab_result");
                BigDecimal pendingtrial = dynamicObject.getBigDecimal("tab_pendingtrial");
                dataMap.put("pendingtrial", pendingtrial);
                dataMap.put("result", totalValue);
                dataList.add(dataMap);
            } else if (DecomposeSchemeType.TARGET.getValue().equals(schemeType)) {
                BigDecimal ratio = dynamicObject.getBigDecimal("tab_ratio");
                dataMap.put("ratio", ratio);
                dataList.add(dataMap);
            }
        }
        // The service writes the file and returns a URL that the client is told to download,
        // followed by an export log entry.
        String url = decomposeTaskService.exportData(importEntity, dataList);
        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
        writeLog("export", new MultiLangEnumBridge("导出","RelQueryExecuteRecordPlugin_46","epm-eb-formplugin"), new MultiLangEnumBridge("导出成功。","RelQueryExecuteRecordPlugin_45","epm-eb-formplugin"));
    }

    /**
     * Resets change and ratio to zero on every row, and for adjust schemes the result to the
     * pending value, e.g. pending 1000 with change 200 goes back to result 1000. Rows are marked
     * edited and editability is then re-evaluated for the whole grid.
     */
    private void clearValue() {
        DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity("tree_entryentity");
        // 获取表单视图
        IFormView view = this.getView();
        //清空调整值:调整后金额=本期金额+调整值=本期金额，调整占比=调整值/本期金额=0，调整值=0
        for (DynamicObject dynamicObject : entryEntitys) {
            if (DecomposeSchemeType.ADJUST.getValue().equals(getSchemeType())){
                BigDecimal pendingtrial = dynamicObject.getBigDecimal("tab_pendingtrial");
                dynamicObject.set("tab_result", pendingtrial);
            }
            dynamicObject.set("tab_ratio", BigDecimal.ZERO);
            dynamicObject.set("tab_change", BigDecimal.ZERO);
            // 需重新相同的行，刷新明细表的计算
            dynamicObject.set("issueflag", "1");
        }
        view.updateView("tree_entryentity");
        this.enableTreeEntryEntityCell(0, true);
    }

    /**
     * Toggles the floating panel from the cached 'showFloat' value; any value other than 'false',
     * including none, hides the panel on this click.
     */
    private void showFloat() {
        String showFloat = this.getPageCache().get("showFloat");
        if ("false".equals(showFloat)) {
            this.getView().setVisible(true, "flex_float");
            this.getPageCache().put("showFloat", "true");
        } else {
            this.getView().setVisible(false, "flex_float");
            this.getPageCache().put("showFloat", "false");
        }
    }

    /**
     * Tree node ids are 'schemeId' for scheme nodes and 'schemeId!entityId' for entity nodes, e.g.
     * '101!205' gives 101; an empty id gives 0.
     */
    private Long getSchemeIdFromNodeId(String focusNodeId) {
        if (StringUtils.isNotEmpty(focusNodeId)) {
            String[] strings = focusNodeId.split("!");
            return Long.parseLong(strings[0]);
        }
        return 0L;
    }

    /**
     * Takes the last segment, so '101!205' gives 205, while a scheme node '101' gives 101 itself.
     */
    private Long getEntityIdFromNodeId(String focusNodeId) {
        if (StringUtils.isNotEmpty(focusNodeId)) {
            String[] strings = focusNodeId.split("!");
            return Long.parseLong(strings[strings.length - 1]);
        }
        return 0L;
    }

    /**
     * Only a scheme that is not yet finished asks for confirmation, and the completion runs in
     * 'confirm_complete'; nothing happens when the scheme cannot be loaded.
     */
    private void complete() {
        TreeView tree = (TreeView) this.getView().getControl("lefttree");
        Long schemeId = this.getSchemeIdFromNodeId(tree.getTreeState().getFocusNodeId());
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(schemeId,
                "eb_decompose_scheme", "id,status");
        if (dynamicObject != null) {
            String status = dynamicObject.getString("status");
            if (!DecomposeSchemeStatus.FINISHED.getNumber().equals(status)) {
                this.getView().showConfirm(ResManager.loadKDString("分解方案还存在未完成分解的数据，方案设置分解完成后，将不能继续进行目标分解。",
                                "DecomposeTaskPlugin_15",
                                "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("confirm_complete", this));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("方案已分解完成。", "DecomposeTaskPlugin_18",
                        "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        String callBackId = messageBoxClosedEvent.getCallBackId();
        EntryGrid entryGrid;
        int index=0;
        try {
            // Each id resumes a deferred action. Yes branches reset the unsaved flag where the
            // action throws away grid edits, and No branches put the previous selection back.
            switch (callBackId){
                //完成分解
                case "confirm_complete":
                    // The scheme is marked finished before its tasks are set to done and the page
                    // is refreshed.
                    if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                        TreeView tree = this.getView().getControl("lefttree");
                        String focusNodeId = tree.getTreeState().getFocusNodeId();
                        long schemeId = getSchemeIdFromNodeId(focusNodeId);

                        // 0.更新方案状态
                        decomposeTaskService.updateSchemeStatus(schemeId,DecomposeSchemeStatus.FINISHED);

                        // 1.修改所有任务为已完成状态
                        finishDecomposeTask(schemeId);
                    }
                    break;
                //目标选择
                case "confirm_select":
                    // Writes the cached new order into the row, persists the reordered JSON and
                    // reloads that row's detail by clicking its status cell.
                    if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                        entryGrid = this.getView().getControl("target_entryentity");
                        String dimensionIndex = this.getPageCache().get("dimensionIndex");
                        index = Integer.parseInt(dimensionIndex);
                        String newDimension = this.getPageCache().get("newDimension");
                        entryGrid.getModel().setValue("target_decdimension",newDimension,index);
                        saveTargetDecDimension();
                        entryGrid.clickCell("target_status",index);
                    }
                break;
                case "confirm_refresh":
                    // Yes discards edits and rebuilds the tree and current tab; No keeps the edits
                    // untouched.
                    if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
                        this.getPageCache().put("change_flag_cache","0");
                        refreshTabData();
                    }
                    break;
                case "confirm_model_change":
                    // Yes remembers the model and applies its default business model.
                    if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                        getPageCache().put("change_flag_cache","0");
                        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
                        UserSelectUtils.saveUserSelectModelId(this.getView(), model.getLong("id"));
                        setDefaultBusinessModel(null);
                    } else {
                        // Reverting the model value fires propertyChanged again, and 'needChange'
                        // makes that pass skip the confirm.
                        getPageCache().put("needChange","false");
                        getModel().setValue("model",Long.parseLong(getPageCache().get("model")));
                    }
                    break;
                //页签跳转
                case "confirm_tab_select":
                    // Yes re-selects the target tab, which runs tabSelected and initTabData again
                    // now that the flag is '0'; No reactivates the tab that was showing.
                    Tab tab = this.getView().getControl("tabap");
                    if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                        getPageCache().put("change_flag_cache","0");
                        String selectTab = getPageCache().get("selectTab");
                        tab.selectTab(selectTab);
                    }else {
                        String currentTab = getPageCache().get("currentTab");
                        tab.activeTab(currentTab);
                    }
                    break;
                //业务模型变化
                case "confirm_bizmodel_change":
                    // The business model chosen in the F7 was cached under 'bizModelId' by
                    // closedCallBack.
                    if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                        getPageCache().put("change_flag_cache","0");
                        String bizModelIdStr = getPageCache().get("bizModelId");
                        businessModelChanged(Long.parseLong(bizModelIdStr));
                    }
                    break;
                case "confirm_tree_click":
                    // Loads the grids of the node that was focused when the dialog opened.
                    if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                        TreeView tv = this.getView().getControl("lefttree");
                        String focusNodeId = tv.getTreeState().getFocusNodeId();
                        treeClick(focusNodeId);
                        getPageCache().put("change_flag_cache","0");
                    }
                    break;
                case "confirm_agent_change":
                    // Yes reloads the tab with the newly chosen agent; No restores the cached
                    // agent.
                    String value = (String) this.getModel().getValue("decompose_agent");
                    if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                        agentChange(0);
                        getPageCache().put("decompose_agent", value);
                    }else {
                        // When the restored agent is average or last period, 'needConfirm' keeps
                        // the restore from opening the agent dialog again.
                        String agent = getPageCache().get("decompose_agent");
                        if(DecomposeAgentEnum.LAST_PERIOD.getValue().equals(agent) || DecomposeAgentEnum.AVG.getValue().equals(agent))
                            getPageCache().put("needConfirm", "false");
                        this.getModel().setValue("decompose_agent",agent);
                    }

                    // 'needConfirm' is removed on both branches so the next user change prompts
                    // normally.
                    getPageCache().remove("needConfirm");
                    break;
                case "confirm_cell_click":
                    // Yes loads the newly focused target row; No reselects the row whose detail is
                    // still shown, read from 'currentIndex'.
                    entryGrid = this.getView().getControl("target_entryentity");
                    if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                        int focusRow = entryGrid.getEntryState().getFocusRow();
                        getPageCache().put("change_flag_cache","0");
                        doCellClick("target_entryentity",focusRow);
                    }else {
                        int currentIndex = Integer.parseInt(getPageCache().get("currentIndex"));
                        entryGrid.selectRows(currentIndex);
                    }
                    break;
                case "confirm_issue_click":
                    if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                        issue();
                    }
                    break;
                case "confirm_cancel_decompose":
                    // The id list is rebuilt from the current grid selection before doCancel runs.
                    if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                        List<Long> idList = new ArrayList<>(10);
                        if(getCancelIdList(idList)){
                            doCancel(idList);
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }

    }


    /**
     * Stores the task's view JSON in the page cache; getViewJson reads it back.
     */
    private void putViewJsonIntoCache(String viewJson) {
        this.getView().getPageCache().put("viewjson", viewJson);
    }

    /**
     * Read from the page cache on first use; the field only memoizes the value inside this plugin
     * instance.
     */
    private String getViewJson() {
        if (this.viewJson == null) {
            this.viewJson = this.getView().getPageCache().get("viewjson");
        }
        return this.viewJson;
    }

    /**
     * Applies the agent chosen after the confirm by rebuilding the current tab with it.
     */
    private void agentChange(int rootIndex){
        String agent = (String) this.getModel().getValue("decompose_agent");
        if(validAgent(agent)) {
            setLastPeriodVisible();

            // Input and ratio only need their editable cells re-enabled; initTabData runs its own
            // enable pass at the end.
            if(!DecomposeAgentEnum.AVG.getValue().equals(agent) && !DecomposeAgentEnum.LAST_PERIOD.getValue().equals(agent))
                enableTreeEntryEntityCell(rootIndex, true);
            // 'agentChange' makes initTabData use this agent instead of the one stored on the
            // dimension; it is removed right after.
            getPageCache().put("agentChange",agent);
            Tab tab = this.getView().getControl("tabap");
            String currentTab = tab.getCurrentTab();
            // Clearing the flag keeps initTabData's unsaved-data check from prompting, since the
            // user has just confirmed.
            getPageCache().remove("change_flag_cache");
            initTabData(currentTab);
            getPageCache().remove("agentChange");
        }
    }


    /**
     * Loads every task of the scheme, sets each to done and saves them in one call before
     * refreshing the page.
     */
    private void finishDecomposeTask(Long schemeId) {
        DynamicObject[] dynamicObjects = decomposeTaskService.queryTaskBySchemeId(schemeId);
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("status", TaskStatus.DONE.getValue());
            DynamicObjectUtil.init2Update(dynamicObject);
        }

        // The page is refreshed only after the save so the reloaded grids show the done status.
        SaveServiceHelper.save(dynamicObjects);

        btnRefresh();

        this.getView().showSuccessNotification(ResManager.loadKDString("分解已完成。", "DecomposeTaskPlugin_17", "epm-eb-formplugin", new Object[0]));
    }



    /**
     * Moves to the next dimension tab after a submit, e.g. 'dimenpage2' becomes 'dimenpage3' when
     * the task has at least three dimensions; otherwise the current tab stays.
     */
    private void activeNextTab(){
        Tab tab = this.getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        int next = Integer.parseInt(currentTab.replace("dimenpage",""))+1;

        List<DecDimension> decDimensions = JSONArray.parseArray(getPageCache().get("thisDecdimensionjsonCache"), DecDimension.class);
        if(next<=decDimensions.size()) {
            String nextTab = "dimenpage"+next;
            tab.activeTab(nextTab);
            tab.selectTab(nextTab);
        }
    }

    /**
     * btnRefresh logic( The page could be the scheme task page or Target page)
     * if in Scheme Task Page, refresh whole scheme page's left tree and refresh Task panel;
     * if in Target Page, refresh the right side panel.
     *
     */
    private void btnRefresh() {

        // The 'panel' cache value is set by showSchemeTask, showEntityTask and
        // showDecomposeTarget.
        String panel = this.getPageCache().get("panel");

        if("scheme_taskpanel".equals(panel) || "entity_taskpanel".equals(panel)){

            // Rebuilds the tree without a simulated click, then reloads the focused node's grids
            // explicitly.
            buildLeftTreeData(getModelId(),getBizModelId(), false);

            TreeView tv = this.getView().getControl("lefttree");

            String focusNodeId = tv.getTreeState().getFocusNodeId();
            if(StringUtils.isNotEmpty(focusNodeId)){
                treeClick(focusNodeId);
            }
        }else if("decompose_targetpanel".equals(panel)){
            // Refreshing the target panel throws away edits, so unsaved data asks first.
            if(showChangeFlagConfirm("confirm_refresh")){
                return;
            }
            refreshTabData();

            // Target values are re-read from the stored tasks and converted to the current display
            // unit.
            DynamicObjectCollection taskEntryEntity = this.getModel().getEntryEntity("target_entryentity");
            List<Long> taskIds = taskEntryEntity.stream().map(e -> e.getLong("targetid")).collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", taskIds);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_decompose_task", "id,value", qFilter.toArray());
            for (DynamicObject dynamicObject : taskEntryEntity) {
                for (DynamicObject object : dynamicObjects) {
                    if(IDUtils.equals(Long.valueOf(dynamicObject.getLong("targetid")), Long.valueOf(object.getLong("id")))){
                        dynamicObject.set("target_value", getNewAmount(object.getBigDecimal("value")));
                        break;
                    }
                }
            }
            this.getView().updateView("target_entryentity");
        }
    }




    /**
     * Switches between raw display ('0') and ten-thousands ('4'). The unit is stored before
     * refreshAmount because refreshAmount reads the new unit to decide the direction; choosing the
     * unit already in effect does not rescale.
     */
    private void setUnitTitle(String key) {
        String unit = getUnit();
        if (unit == null) {
            setUnit("0");
            unit = "0";
        }

        Map<String, Object> map = new HashMap<>(1);
        Map<String, Object> hashMap = new HashMap<>(1);

        if("btn_unit".equals(key) && !StringUtils.equals("0", unit)){
            setUnit("0");
            refreshAmount();
            hashMap.put("zh_CN", "--");
        }else if("btn_unit4".equals(key) && !StringUtils.equals("4", unit)){
            setUnit("4");
            refreshAmount();
            hashMap.put("zh_CN", ResManager.loadKDString("万", "DecomposeTaskPlugin_21", "epm-eb-formplugin", new Object[0]));
        }
        map.put("text", hashMap);
        this.getView().updateControlMetadata("unit", map);
    }

    /**
     * Rescales every amount already shown in the task, target and tree grids in place, e.g. 25000
     * becomes 2.5 after switching to '4' and 2.5 becomes 25000 after switching back. Grid colors
     * and cell locks are applied again afterwards.
     */
    private void refreshAmount() {
        DynamicObjectCollection taskEntryEntity = this.getModel().getEntryEntity("task_entryentity");
        for (DynamicObject dynamicObject : taskEntryEntity) {
            BigDecimal taskValue = (BigDecimal) dynamicObject.get("task_value");
            dynamicObject.set("task_value", getRefreshAmount(taskValue));
        }
        this.getView().updateView("task_entryentity");
        setEntryGridColor("task_entryentity", "task_status");

        DynamicObjectCollection targetEntryEntity = this.getModel().getEntryEntity("target_entryentity");
        for (DynamicObject dynamicObject : targetEntryEntity) {
            BigDecimal targetValue = (BigDecimal) dynamicObject.get("target_value");
            dynamicObject.set("target_value", getRefreshAmount(targetValue));
        }
        this.getView().updateView("target_entryentity");
        setEntryGridColor("target_entryentity", "target_status");

        // All five amount columns of the tree grid are rescaled together so that result, pending
        // and change stay consistent.
        DynamicObjectCollection treeEntryEntity = this.getModel().getEntryEntity("tree_entryentity");
        for (DynamicObject dynamicObject : treeEntryEntity) {
            BigDecimal tabValue = (BigDecimal) dynamicObject.get("tab_value");
            BigDecimal tabPendingtrial = (BigDecimal) dynamicObject.get("tab_pendingtrial");
            BigDecimal tabChange = (BigDecimal) dynamicObject.get("tab_change");
            BigDecimal tabResult = (BigDecimal) dynamicObject.get("tab_result");
            BigDecimal lastPeriod = (BigDecimal) dynamicObject.get("last_period");
            dynamicObject.set("tab_value", getRefreshAmount(tabValue));
            dynamicObject.set("tab_pendingtrial", getRefreshAmount(tabPendingtrial));
            dynamicObject.set("tab_change", getRefreshAmount(tabChange));
            dynamicObject.set("tab_result", getRefreshAmount(tabResult));
            dynamicObject.set("last_period", getRefreshAmount(lastPeriod));
        }
        this.getView().updateView("tree_entryentity");
        enableTreeEntryEntityCell(0, true);
    }

    /**
     * Expects the unit to be the new one: '0' means the grid still holds ten-thousands, so values
     * are multiplied by 10000, while '4' divides by 10000 to 15 decimals; any other unit yields
     * zero.
     */
    private Object getRefreshAmount(BigDecimal value){
        String unit = getUnit();
        if (StringUtils.equals("0", unit)){
            return value.multiply(new BigDecimal(10000));
        }else if(StringUtils.equals("4",unit)){
            return value.divide(new BigDecimal(10000), 15, RoundingMode.HALF_UP);
        }
        return BigDecimal.ZERO;
    }

    /**
     * Collects task ids of the rows selected in the entity task grid; false with a tip when
     * nothing is selected.
     */
    private Boolean getSelecttaskIdList(List<Long> taskIdList) {
        EntryGrid taskEntryGrid = (EntryGrid) this.getView().getControl("task_entryentity");

        int[] selectRows = taskEntryGrid.getSelectRows();
        if(selectRows.length<1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "DecomposeSchemePlugin_5", "epm-eb-formplugin", new Object[0]));
            return false;
        }

        // A selected task without any decomposition dimension aborts the whole start with an
        // exception.
        for (int fromRowId : selectRows) {
            String decdimension = (String) taskEntryGrid.getModel().getValue("task_decdimension", fromRowId);
            //任务未分解维度不能开始分解；
            if(StringUtils.isEmpty(decdimension))
                throw new KDBizException(ResManager.loadKDString("无待分解的维度。", "DecomposeTaskPlugin_51", "epm-eb-formplugin", new Object[0]));

            Long taskId = (Long) taskEntryGrid.getModel().getValue("taskid", fromRowId);
            taskIdList.add(taskId);
        }
        return true;
    }

    //fill ids of the selected in-progress tasks into idList for cancel decompose
    private Boolean getCancelIdList(List<Long> idList) {
        // Collects ids of selected in-progress tasks, judged by the status text shown in the grid.
        EntryGrid taskEntryGrid = (EntryGrid) this.getView().getControl("task_entryentity");
        EntryGrid targetEntryGrid = (EntryGrid) this.getView().getControl("target_entryentity");

        int[] taskSelectRows = taskEntryGrid.getSelectRows();
        int[] targetSelectRows = targetEntryGrid.getSelectRows();
        if (taskSelectRows.length < 1 && targetSelectRows.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "DecomposeSchemePlugin_5", "epm-eb-formplugin", new Object[0]));
            return false;
        }

        // The task grid is used when only it has a selection, the target grid when only that one
        // does; if both have selections neither branch adds ids, so the tip below is shown.
        if (taskSelectRows.length >= 1 && targetSelectRows.length < 1) {
            for (int taskSelectRow : taskSelectRows) {
                String status = (String) taskEntryGrid.getModel().getValue("task_status", taskSelectRow);
                if(TaskStatus.START.getText().equals(status)) {
                    Long taskId = (Long) taskEntryGrid.getModel().getValue("taskid", taskSelectRow);
                    idList.add(taskId);
                }
            }
        } else if (taskSelectRows.length < 1) {
            for (int targetSelect : targetSelectRows) {
                String status = (String) taskEntryGrid.getModel().getValue("target_status", targetSelect);
                if(TaskStatus.START.getText().equals(status)) {
                    Long taskId = (Long) targetEntryGrid.getModel().getValue("targetid", targetSelect);
                    idList.add(taskId);
                }
            }
        }

        // Also reached when rows are selected but none is in progress.
        if(CollectionUtils.isEmpty(idList)){
            this.getView().showTipNotification(ResManager.loadKDString("仅处理中的任务允许取消分解。", "DecomposeTaskPlugin_8", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private void start() {
        // Switches to the target panel and loads the selected tasks into the target grid, which is
        // emptied first so only this selection appears.
        List<Long> taskIdList = new LinkedList<>();
        if(getSelecttaskIdList(taskIdList)) {
            showDecomposeTarget();
            // delete target_entryentity rows first
            this.getModel().deleteEntryData("target_entryentity");

            QFilter qFilter = new QFilter("id", "in", taskIdList);
            putTaskByEntryEntityKey(qFilter,"target_entryentity");
        }
    }

    private void cancel() {
        // Cancelling is allowed only while the scheme is in progress; the confirm leads to
        // 'confirm_cancel_decompose', which rebuilds the id list and calls doCancel.
        DynamicObject scheme = (DynamicObject) getModel().getValue("scheme");
        if(scheme==null)
            throw new KDBizException(ResManager.loadKDString("分解方案不存在。", "DecomposeTaskPlugin_53", "epm-eb-formplugin", new Object[0]));

        if(!DecomposeSchemeStatus.START.getNumber().equals(scheme.getString("status"))){
            this.getView().showTipNotification(ResManager.loadKDString("仅分解中的方案允许取消分解。", "DecomposeTaskPlugin_34", "epm-eb-formplugin", new Object[0]));
            return;
        }

        List<Long> taskIdList = new LinkedList<>();
        if(this.getCancelIdList(taskIdList)) {
            this.getView().showConfirm(ResManager.loadKDString("此操作会将待分解值重新平均分解至明细成员，请确认是否取消分解？", "DecomposeTaskPlugin_35", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirm_cancel_decompose", this));
        }
    }

    private void doCancel(List<Long> taskIdList) {
        // Returns tasks to the waiting state: logs and adjust records are deleted, dimensions
        // reset, and each task's value is written back through avgToDetail.
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();

        DynamicObject[] tasks = this.decomposeTaskService.queryTaskByIds(taskIdList);
        // All or nothing: one stored task that is not in progress aborts the cancel before
        // anything changes.
        boolean present = Arrays.stream(tasks).anyMatch(dynamicObject ->TaskStatus.START.getValue().intValue() != dynamicObject.getInt("status"));
        if(present){
            this.getView().showTipNotification(ResManager.loadKDString("仅处理中的任务允许取消分解。", "DecomposeTaskPlugin_8", "epm-eb-formplugin", new Object[0]));
            return;
        }

        List<BgNumberCell> numberCells = new ArrayList<>(tasks.length);
        for (DynamicObject task : tasks) {
            if(TaskStatus.WAIT.getValue().intValue() == task.getInt("status")){
                continue;
            }

            // Every decomposition dimension goes back to waiting with the input agent, and the
            // task itself back to waiting.
            String decdimensionjson = task.getString("decdimensionjson");
            List<DecDimension> decDimensions = JSONArray.parseArray(decdimensionjson, DecDimension.class);
            for (DecDimension decDimension : decDimensions) {
                decDimension.setStatus(DecomposeStatus.WAIT.getValue());
                decDimension.setAgent(DecomposeAgentEnum.INPUT.getValue());
            }
            task.set("decdimensionjson", JSONArray.toJSONString(decDimensions));
            task.set("status", TaskStatus.WAIT.getValue());
            DynamicObjectUtil.init2Update(task);


            String srcdimensionjson = task.getString("srcdimensionjson");
            Map<String, String> memberMap = this.decomposeTaskService.stringtoMap(srcdimensionjson);
            long taskId = task.getLong("id");

            // The log ids are read before the delete because the adjust cleanup needs them; adjust
            // records are removed when a sub row points at one of the logs or at the task itself.
            QFilter qFilter = new QFilter("task", "=", taskId);
            DynamicObjectCollection logs = QueryServiceHelper.query("eb_decompose_log", "id", qFilter.toArray());
            List<Long> logIds = logs.stream().map(e -> e.getLong("id")).collect(Collectors.toList());

            DeleteServiceHelper.delete("eb_decompose_log", qFilter.toArray());
            logIds.add(taskId);
            DeleteServiceHelper.delete("eb_decomposeadjust", new QFilter("eb_decomposeadjustsub.decomposetask", "in", logIds).toArray());

            // Each cancelled task contributes one cell with its full stored value to the write
            // below.
            Long datasetId = DecDimensionUtil.getDatasetId(modelCacheHelper, memberMap);
            BgNumberCell bgNumberCell = new BgNumberCell(datasetId, memberMap, task.getBigDecimal("value"));
            numberCells.add(bgNumberCell);
        }

        //添加日志操作方法类型
        this.addOlapAuditLog();
        // The audit context set just above tags this OLAP write; the tasks are saved only after
        // it.
        this.dataDecomposeService.avgToDetail(this.getModelId(), numberCells);

        SaveServiceHelper.save(tasks);

        this.getView().showSuccessNotification(ResManager.loadKDString("取消成功。", "DecomposeTaskPlugin_14", "epm-eb-formplugin", new Object[0]));
        this.updateViewStatus();
    }

    private void updateViewStatus() {
        // Reloads whichever grid the cancel came from: the entity task grid, or the target grid
        // after marking its rows and the root tree rows as waiting.
        EntryGrid taskEntryGrid = (EntryGrid)this.getControl("task_entryentity");
        EntryGrid targetEntryGrid = (EntryGrid)this.getControl("target_entryentity");
        DynamicObject[] dataEntitys = targetEntryGrid.getEntryData().getDataEntitys();
        int[] taskSelectRows = taskEntryGrid.getSelectRows();
        int[] targetSelectRows = targetEntryGrid.getSelectRows();
        if (taskSelectRows.length >= 1) {
            this.getTaskByEntity();
        } else if (targetSelectRows.length >= 1) {
            List<Long> idList = new ArrayList(10);
            this.updateTreeNodeStatus(DecomposeStatus.WAIT.getText());

            for (int i = 0; i < dataEntitys.length; ++i) {
                Long id = (Long)this.getModel().getValue("targetid", i);
                idList.add(id);
                this.getModel().setValue("target_status", TaskStatus.WAIT.getText(), i);
            }

            QFilter qFilter = new QFilter("id", "in", idList);
            // Cached last-period and average maps are dropped and the page is treated as saved
            // before the target grid reloads.
            this.getPageCache().remove("lastPeriodMap");
            this.getPageCache().remove("avgMap");
            this.getPageCache().put("change_flag_cache", "0");
            this.putTaskByEntryEntityKey(qFilter, "target_entryentity");
        }

        this.enableTreeEntryEntityCell(0, true);
    }

    private void validScheme() {
        //校验方案
        DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
        // Reloads the scheme so a status changed elsewhere is noticed; throws unless the stored
        // scheme is in progress.
        DynamicObject schemeFromDb = BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "eb_decompose_scheme", "id,status,type");
        if (schemeFromDb == null) {
            throw new KDBizException(ResManager.loadResFormat("方案不存在。", "DecomposeTaskPlugin_24", "epm-eb-formplugin", new Object[0]));
        }

        if (!DecomposeSchemeStatus.START.getNumber().equals(schemeFromDb.getString("status"))) {
            throw new KDBizException(ResManager.loadResFormat("仅允许操作分解中的方案。", "DecomposeTaskPlugin_30", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void submitDecLog(boolean isSubmit, boolean showTip) {
        // Saves (isSubmit false) or submits the current tab. Non-root tree rows become
        // eb_decompose_log rows, while root rows only supply pending and change for the existing
        // root logs. On submit the transaction also marks adjust sub rows, saves adjust records,
        // writes OLAP data and moves to the next tab; showTip false suppresses the save message,
        // as after an import.
        this.validScheme();
        this.getPageCache().put("change_flag_cache", "0");
        DynamicObject scheme = (DynamicObject)this.getModel().getValue("scheme");
        IModelCacheHelper modelCacheContext = this.getModelCacheHelper();
        DecDimension thisDecDimension = this.getDecDimension();
        if (thisDecDimension == null) {
            return;
        }

        // currentTaskId was cached by doCellClick for the selected target row.
        Long taskId = Long.parseLong(this.getPageCache().get("currentTaskId"));
        DynamicObject task = this.getTask(taskId);
        if (TaskStatus.DONE.getValue().intValue() == task.getInt("status")){
            this.getView().showTipNotification(ResManager.loadKDString("任务状态为已处理，不允许提交或保存。", "DecomposeTaskPlugin_12", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // A dimension already submitted cannot be saved again.
        if (TaskStatus.DONE.getValue().equals(thisDecDimension.getStatus())) {
            this.getView().showTipNotification(ResManager.loadKDString("已分解数据不允许再次提交或保存。", "DecomposeTaskPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        } else {
            // The cached dimension JSON is kept so the catch block can restore it, since
            // updateDecomposeTask replaces both cache entries inside the transaction.
            String cur_decDimensionJson_cache = this.getPageCache().get("thisDecdimensionjsonCache");
            String cur_this_decDimension_cache = this.getPageCache().get("thisDecDimensionCache");
            List<DecDimension> decDimensions = JSONArray.parseArray(this.getPageCache().get("thisDecdimensionjsonCache"), DecDimension.class);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("tree_entryentity");
            DynamicObjectCollection decomposeLogs = new DynamicObjectCollection();
            List<AdjustDecomposeRecord> decomposeAdjusts = new ArrayList(10);
            Set<Long> idList = new HashSet(16);
            Set<Long> pidList = new HashSet(16);
            HashMap<Long, BigDecimal> pendingtrialMap = new HashMap(16);
            HashMap<Long, BigDecimal> changeMap = new HashMap(16);
            // Tracks the latest root row; because children follow their root in the grid, each log
            // records the root it sits under.
            Long parent = 0L;
            String viewJson = this.getViewJson();
            String schemeType = this.getSchemeType();
            Long entityViewId = this.getEntityViewId(scheme.getLong("id"));
            boolean hasIssueFlag = false;

            for (DynamicObject entryRowEntity : entryEntity) {
                long id = entryRowEntity.getLong("id");
                long pid = entryRowEntity.getLong("pid");
                // Grid amounts are converted back to stored scale, e.g. 12.5 in ten-thousands
                // becomes 125000.
                BigDecimal value = this.getNewSaveAmount(entryRowEntity.getBigDecimal("tab_value"));
                BigDecimal change = this.getNewSaveAmount(entryRowEntity.getBigDecimal("tab_change"));
                BigDecimal pendingtrial = this.getNewSaveAmount(entryRowEntity.getBigDecimal("tab_pendingtrial"));
                String srcdimensionjson = entryRowEntity.getString("tab_dimensionjson");
                Map<String, String> srcdimensionMap = this.decomposeTaskService.stringtoMap(srcdimensionjson);
                // When this list is empty the row is treated as a leaf: on submit its log is
                // marked done and its adjust record is built as a leaf.
                List<DecDimension> list = DecDimensionUtil.getDecDimensionListFromSrc(modelCacheContext, srcdimensionjson, viewJson, scheme);

                if (pid != 0L){
                    idList.add(id);

                    DynamicObject log = BusinessDataServiceHelper.newDynamicObject("eb_decompose_log");
                    // The log keeps the grid row id, so repeated saves replace the same rows after
                    // the delete by id below.
                    log.set("id", id);
                    log.set("pid", pid);
                    log.set("task", taskId);
                    // For a child row, value and change are both the amount allocated to it.
                    log.set("value", change);
                    log.set("change", change);
                    log.set("pendingtrial", pendingtrial);
                    log.set("parent", parent);

                    String issueFlag = entryRowEntity.getString("issueflag");
                    // At least one non-root row must carry a non-zero change and the edited flag,
                    // otherwise nothing is saved.
                    if(BigDecimal.ZERO.compareTo(change) != 0 && StringUtils.equals(issueFlag, "1")){
                        hasIssueFlag = true;
                    }

                    log.set("issueflag", issueFlag);
                    log.set("srcdimensionjson", AdjustServiceHelper.toJsonString(srcdimensionMap));
                    if (isSubmit) {
                        boolean isLeaf = false;
                        if (list.size() < 1) {
                            isLeaf = true;
                            log.set("status", DecomposeStatus.DONE.getValue());
                        }

                        // Only edited rows with a non-zero change produce adjust records.
                        if (BigDecimal.ZERO.compareTo(change) != 0 && "1".equals(entryRowEntity.getString("issueflag"))) {
                            decomposeAdjusts.add(this.getAdjustDynamicObject(id, modelCacheContext, entryRowEntity, isLeaf, entityViewId, schemeType));
                        }

                        DecDimensionUtil.setDecDimension(log, thisDecDimension);
                        log.set("submitflag", "1");
                    }else {
                        log.set("submitflag", "0");
                    }

                    decomposeLogs.add(log);
                }else {
                    // Root rows are not written as new logs; their id, pending and change are kept
                    // for updating the existing root logs.
                    parent = id;
                    pidList.add(parent);
                    pendingtrialMap.put(parent, pendingtrial);
                    changeMap.put(parent, change);

                    // On submit a root whose value differs from its rolled-up change blocks the
                    // whole submit when its metric aggregates; nothing has been written yet at
                    // this point.
                    if (isSubmit && value.compareTo(change) != 0) {
                        Member metricMember = modelCacheContext.getMember(SysDimensionEnum.Metric.getNumber(), null, srcdimensionMap.get(SysDimensionEnum.Metric.getNumber()));
                        if (metricMember.hasAgg()) {
                            this.getView().showTipNotification(ResManager.loadKDString("分解目标值不等于分解值，不允许提交。", "DecomposeTaskPlugin_6", "epm-eb-formplugin", new Object[0]));
                            return;
                        }
                    }
                }
            }

            // Checked after the loop so the root checks above run first.
            if(!hasIssueFlag){
                this.getView().showTipNotification(ResManager.loadKDString("暂无有效的分解值，请在可编辑的单元格中录入分解值。", "DecomposeTaskPlugin_7", "epm-eb-formplugin", new Object[0]));
                return;
            }

            if (decomposeLogs.isEmpty()) {
                return;
            }

            // Old logs with the same ids are deleted and rewritten, then the root logs are loaded
            // to update status and totals; everything up to the OLAP write shares this
            // transaction.
            try (TXHandle tx = TX.required("submitDecLog")) {
                try {
                    QFilter qFilter = new QFilter("id", "in", idList);
                    DeleteServiceHelper.delete("eb_decompose_log", qFilter.toArray());
                    SaveServiceHelper.save(decomposeLogs.toArray(new DynamicObject[0]));
                    DynamicObject[] logs = this.decomposeTaskService.queryDecLogsByIds(pidList);

                    for (DynamicObject log : logs) {
                        if (isSubmit) {
                            log.set("status", DecomposeStatus.DONE.getValue());
                        }

                        // Root pending and change are overwritten only when this tab is the first
                        // decomposition dimension.
                        if (decDimensions != null && decDimensions.size() > 0 && decDimensions.get(0).getDimNumber().equals(thisDecDimension.getDimNumber())) {
                            log.set("pendingtrial", pendingtrialMap.get(Long.valueOf(log.getLong("id"))));
                            log.set("change", changeMap.get(Long.valueOf(log.getLong("id"))));
                        }
                    }

                    SaveServiceHelper.save(logs);
                    // The task's status and dimension JSON are updated within the same
                    // transaction.
                    this.updateDecomposeTask(task, thisDecDimension, entryEntity, isSubmit);

                    if (isSubmit) {
                        this.updateAdjustSub(pidList, taskId);
                        AdjustServiceHelper.saveAdjustDecomposeRecord(decomposeAdjusts);
                        //添加日志操作方法类型
                        this.addOlapAuditLog();

                        // The task's view JSON provides the per-dimension views used by the OLAP
                        // write.
                        Map<String, String> viewMap = (Map) JSON.parseObject(viewJson, HashMap.class);
                        Map<String, Long> dimViewMap = AdjustServiceHelper.getDimViewMap(viewMap);
                        this.olapSave(entryEntity, modelCacheContext, dimViewMap);
                        this.activeNextTab();
                        this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "DecomposeTaskPlugin_4", "epm-eb-formplugin", new Object[0]));
                    } else if (showTip) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DecomposeTaskPlugin_10", "epm-eb-formplugin", new Object[0]));
                    }
                } catch (Throwable ex) {
                    // Any failure rolls back the database work, restores the cached dimension JSON
                    // that updateDecomposeTask may already have replaced, and rethrows with the
                    // message.
                    log.error(ex);
                    tx.markRollback();
                    this.getPageCache().put("thisDecdimensionjsonCache", cur_decDimensionJson_cache);
                    this.getPageCache().put("thisDecDimensionCache", cur_this_decDimension_cache);
                    throw new KDBizException(ex.getMessage());
                }
            }
        }
    }

    private void addOlapAuditLog() {

        // Tags the next OLAP save with the scheme number and an event type: target decompose for
        // target schemes, decompose adjust otherwise. Does nothing without a scheme.
        DynamicObject object = (DynamicObject) this.getModel().getValue("scheme");
        if (object == null) {
            return;
        }

        String type = object.getString("type");
        String schemeNumber = object.getString("number");

        // 设置日志 事件OP
        OlapTraceServiceHelper.setTraceOpInfo(schemeNumber);
        // 设置 事件类型
        OlapContext.setSaveDataContext(new SaveDataContext(DecomposeSchemeType.TARGET.getValue().equals(type)
                ? OlapDataAuditEventEnum.TargetDecompose : OlapDataAuditEventEnum.DecomposeAdjust));
    }

    private void updateAdjustSub(Set<Long> pidList, Long taskId) {
        // Sets status 2 on adjust sub rows referencing any root log id or the task; the task id is
        // added to the caller's set, and nothing runs when there are no root ids. Each id is its
        // own batch parameter for the single placeholder.
        if (pidList.size() > 0) {
            pidList.add(taskId);
            List<Object[]> params = pidList.stream().map(e -> new Object[]{e}).collect(Collectors.toList());
            DB.executeBatch(BgFormConstant.DBROUTE, "update t_eb_decomposeadjustsub set fstatus = 2 where fdecomposetask in (?)", params);
        }

    }

    private void updateDecomposeTask(DynamicObject task) {
        // Prepares the task for update through DynamicObjectUtil and saves it on its own.
        DynamicObjectUtil.init2Update(task);
        SaveServiceHelper.save(new DynamicObject[]{task});
    }

    /**
     * 更新任务信息
     * 
     * @param task
     * @param thisDecDimension
     * @param entryEntity
     * @param isSubmit
     */
    private void updateDecomposeTask(DynamicObject task, DecDimension thisDecDimension,
            DynamicObjectCollection entryEntity, boolean isSubmit) {
        // 暂存、提交的，都给任务加上“开始状态”
        IFormView view = this.getView();
        // Both save and submit leave the task in progress; the rest keeps the page cache, the
        // stored task and the target grid row in step.
        IDataModel model = this.getModel();
        Long taskId = task.getLong("id");
        task.set("status", TaskStatus.START.getValue());
        // 原来任务的dec
        String newDecdimensionjson = task.getString("decdimensionjson");
        // 更新本维度状态
        if (isSubmit) {
            // On submit the dimension becomes done, root rows show done, and every amount cell
            // plus the agent, save, submit, clear and import controls are locked.
            thisDecDimension.setStatus(DecomposeStatus.DONE.getValue());
            // 更新树状态
            this.updateTreeNodeStatus(DecomposeStatus.DONE.getText());
            // 表格行不可编辑
            for (int i = 0; i < entryEntity.size(); i++) {
                view.setEnable(Boolean.FALSE, i, new String[] {"tab_result", "tab_change", "tab_ratio"});
            }
            view.setEnable(Boolean.FALSE,
                new String[] {"decompose_agent", "dec_save", "dec_submit", "clear_value", "btn_import"});
        }
        // The agent in use is stored on the dimension, so reopening the tab restores it.
        String agent = (String)this.getModel().getValue("decompose_agent");
        thisDecDimension.setAgent(agent);
        this.getPageCache().put("thisDecDimensionCache", JSON.toJSONString(thisDecDimension));
        // 无论是暂存还是提交，都覆盖缓存中的dec
        newDecdimensionjson = DecDimensionUtil.setThisDecDimension(newDecdimensionjson, thisDecDimension);
        // setThisDecDimension puts this dimension into the task's JSON; the cache and the task
        // then carry the same string.
        this.getPageCache().put("thisDecdimensionjsonCache", newDecdimensionjson);
        task.set("decdimensionjson", newDecdimensionjson);
        // 更新任务信息
        this.updateDecomposeTask(task);
        // 刷新列表里的值，使其和保存的任务保持一致
        DynamicObjectCollection targetEntryEntity =
            this.getModel().getEntryEntity("target_entryentity");
        // Only the first target row with this task id is updated.
        for (int i = 0; i < targetEntryEntity.size(); i++) {
            DynamicObject entry = targetEntryEntity.get(i);
            Long targetid = entry.getLong("targetid");
            // 如果targetid和保存的记录的taskid一样，修改其对应的分解维度和状态
            if (taskId.equals(targetid)) {
                model.setValue("target_decdimensionjson", newDecdimensionjson, i);
                model.setValue("target_status",
                    TaskStatus.getTextByValue(Integer.valueOf(task.getInt("status"))), i);
                break;
            }
        }
        this.setEntryGridColor("target_entryentity", "target_status");
    }

    /**
     * 更新树状态
     * 
     * @param status
     */
    private void updateTreeNodeStatus(String status) {
        // Only root rows (pid 0) get the new status text.
        DynamicObjectCollection treeEntryEntity =
            this.getModel().getEntryEntity("tree_entryentity");
        for (int i = 0; i < treeEntryEntity.size(); i++) {
            DynamicObject entry = treeEntryEntity.get(i);
            long pid = entry.getLong("pid");
            if (pid == 0) {
                this.getModel().setValue("tab_status", status, i);
            }
        }
    }

    private AdjustDecomposeRecord getAdjustDynamicObject(Long logId, IModelCacheHelper modelCacheContext, DynamicObject entryRowEntity,
                                                         boolean isLeaf, Long entityViewId, String schemeType) {
        // Builds one adjust record for an edited row: the full member map and the ids of its
        // system dimensions, plus one detail holding pending, change and result in stored scale.
        String srcdimensionjson = entryRowEntity.getString("tab_dimensionjson");
        Map<String, String> srcdimensionMap = decomposeTaskService.stringtoMap(srcdimensionjson);
        AdjustDecomposeRecord record = new AdjustDecomposeRecord();
        record.setModelId(this.getModelId());
        record.setBusinessModelId(this.getBizModelId());
        record.setDataSetId(DecDimensionUtil.getDatasetId(modelCacheContext, srcdimensionMap));
        record.setMemberMap(srcdimensionMap);
        record.setEntityId(decomposeTaskService.getMemberIdFromJson(modelCacheContext, srcdimensionMap,
            SysDimensionEnum.Entity.getNumber()));
        record.setAccountId(decomposeTaskService.getMemberIdFromJson(modelCacheContext, srcdimensionMap,
            SysDimensionEnum.Account.getNumber()));
        record.setBudgetPeriodId(decomposeTaskService.getMemberIdFromJson(modelCacheContext, srcdimensionMap,
            SysDimensionEnum.BudgetPeriod.getNumber()));
        record.setVersionId(decomposeTaskService.getMemberIdFromJson(modelCacheContext, srcdimensionMap,
            SysDimensionEnum.Version.getNumber()));
        record.setDataTypeId(decomposeTaskService.getMemberIdFromJson(modelCacheContext, srcdimensionMap,
            SysDimensionEnum.DataType.getNumber()));
        record.setAuditTrailId(decomposeTaskService.getMemberIdFromJson(modelCacheContext, srcdimensionMap,
            SysDimensionEnum.AuditTrail.getNumber()));
        record.setCurrencyId(decomposeTaskService.getMemberIdFromJson(modelCacheContext, srcdimensionMap,
            SysDimensionEnum.Currency.getNumber()));

        AdjustDecomposeDetail detail = new AdjustDecomposeDetail();
        // Adjust schemes record the entity view from the view JSON and the whole view map; target
        // schemes use the scheme's entity view and mark leaves as not needing decomposition, other
        // rows as waiting.
        if (DecomposeSchemeType.ADJUST.getValue().equals(schemeType)) {
            // 组织调整分解
            detail.setType(AdjustDecomposeTypeEnum.DECOMPOSE.getNumber());
            // 组织视图
            Long viewId = this.getViewId(SysDimensionEnum.Entity.getNumber());
            detail.setEntityViewId(viewId);
            String viewjson = getViewJson();
            if (StringUtils.isNotEmpty(viewjson)) {
                detail.setViewMap(decomposeTaskService.stringtoMap(viewjson));
            }
        } else {
            // 目标分解
            detail.setType(AdjustDecomposeTypeEnum.TARGET_DECOMPOSE.getNumber());
            if (isLeaf) {
                detail.setStatus(DecomposeStatus.NOT_NEED_DECOMPOSE.getValue());
            } else {
                detail.setStatus(DecomposeStatus.WAIT.getValue());
            }
            detail.setEntityViewId(entityViewId);
        }
        // The detail's log id equals the grid row id, which is also the id of the saved log.
        detail.setPendingTrial(
            this.getNewSaveAmount(entryRowEntity.getBigDecimal("tab_pendingtrial")));
        detail.setAdjustTrial(
            this.getNewSaveAmount(entryRowEntity.getBigDecimal("tab_change")));
        detail.setFixTrial(
            this.getNewSaveAmount(entryRowEntity.getBigDecimal("tab_result")));
        detail.setDecomposeTaskId(logId);
        record.addDetail(detail);
        return record;
    }

    /**
     * 下达之前
     *
     */
    private void beforeIssue() {
        // Unsaved edits ask first; a Yes resumes in 'confirm_issue_click'.
        if (showChangeFlagConfirm("confirm_issue_click")) {
            return;
        }
        this.validScheme();
        this.issue();
    }

    /**
     * 下达
     */
    private void issue() {
        // 检查当前组织的分解任务是否都已分解并提交
        DynamicObject scheme = (DynamicObject)this.getModel().getValue("scheme");
        // Issues the waiting and in-progress tasks of the entity behind the focused tree node.
        List<Long> taskIdList = new ArrayList<>(10);
        List<Object[]> params = new ArrayList<>(10);
        TreeView tree = (TreeView)this.getView().getControl("lefttree");
        IModelCacheHelper modelCacheContext = getModelCacheHelper();
        long entityId =
            this.getEntityIdFromNodeId(tree.getTreeState().getFocusNodeId());
        QFilter qFilter = new QFilter("scheme", "=", this.getSchemeId());
        qFilter.and("entity", "=", Long.valueOf(entityId));
        qFilter.and("status", "in",
            Arrays.asList(TaskStatus.WAIT.getValue(), TaskStatus.START.getValue()));
        DynamicObject[] tasks = BusinessDataServiceHelper.load("eb_decompose_task",
            "id,srcdimensionjson,decdimensionjson,modifydate,modifier,status", qFilter.toArray());
        for (DynamicObject task : tasks) {
            // 判断分解任务维度组合中的组织维度成员是否为叶子
            String dimensionjson = task.getString("srcdimensionjson");
            Map<String, String> memberMap = decomposeTaskService.stringtoMap(dimensionjson);
            // Whether the task's entity member is a leaf changes which dimensions must be done.
            boolean entityDimLeaf = this.isEntityDimLeaf(memberMap);
            // 组织维度未分解完成，或组织为叶子且存在未分解的维度时，都不能下达
            String decdimensionjson = task.getString("decdimensionjson");
            List<DecDimension> decDimensions =
                JSONArray.parseArray(decdimensionjson, DecDimension.class);
            for (DecDimension decDimension : decDimensions) {
                // The entity dimension must be done, and for a leaf entity every dimension must be
                // done; the first violation stops the issue before anything is saved.
                if (SysDimensionEnum.Entity.getNumber().equals(decDimension.getDimNumber())
                        && !DecomposeStatus.DONE.getValue().equals(decDimension.getStatus())) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("当前组织维度存在未分解任务，不可下达。",
                            "DecomposeTaskPlugin_54", "epm-eb-formplugin", new Object[0]));
                    return;
                } else if (entityDimLeaf
                        && !DecomposeStatus.DONE.getValue().equals(decDimension.getStatus())) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("当前组织维度存在未分解任务，无法下达。",
                            "DecomposeTaskPlugin_56", "epm-eb-formplugin", new Object[0]));
                    return;
                }
            }
            // The new status stays in memory until the unsubmitted-log check below passes.
            task.set("status", TaskStatus.DONE.getValue());
            DynamicObjectUtil.init2Update(task);
            long taskId = task.getLong("id");
            taskIdList.add(taskId);
            params.add(new Object[] {taskId});
        }
        // 分解未提交的，不可下达
        QFilter qFilter1 = new QFilter("task", "in", taskIdList);
        qFilter1.and("submitflag", "=", "0");
        // Any log of these tasks that was saved but never submitted blocks the issue.
        if (QueryServiceHelper.exists("eb_decompose_log", qFilter1.toArray())) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("分解数据未提交，请先提交分解数据。",
                    "DecomposeTaskPlugin_11", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Tasks are saved as done before the adjust records of subordinate entities are examined.
        SaveServiceHelper.save(tasks);

        // 是否有树上下级的调整孤儿任务
        DynamicObjectCollection childAdjusts =
            decomposeSchemeService.getAdjusts(this.getScheme(), modelCacheContext,
                Collections.singletonList(entityId));
        // Adjust records found below this entity are turned into new decomposition tasks; the
        // success tip appears only when there are none.
        if (childAdjusts.isEmpty()) {// 没有下级的调整任务，直接提示下达成功
            this.getView()
                .showSuccessNotification(ResManager.loadKDString("下达成功。", "DecomposeTaskPlugin_3",
                    "epm-eb-formplugin", new Object[0]));
        } else {
            // 下级的调整孤儿节点生成分解任务
            DynamicObject[] adjustTasks
                = decomposeSchemeService.adjustToDecomposeTask(modelCacheContext, childAdjusts, scheme);
            SaveServiceHelper.save(adjustTasks);
        }

        // 顺便更新调整子表里的状态
        if (params.size() > 0) {
            // Adjust sub rows of the issued tasks get status 2.
            DB.executeBatch(BgFormConstant.DBROUTE,
                "update t_eb_decomposeadjustsub set fstatus=2 where fdecomposetask=? ", params);
        }
        // The tree is rebuilt with a simulated click so the grids reflect the new statuses.
        long schemeId = scheme.getLong("id");
        // 刷新当前界面数据
        buildLeftTreeData(this.getModelId(), this.getBizModelId(), true);

        // 还有没有待分解或分解中的任务？
        if (!decomposeTaskService.existsTaskByStatus(schemeId, Arrays.asList(TaskStatus.WAIT.getValue(), TaskStatus.START.getValue()))) {
            // The scheme is finished once no waiting or in-progress task remains.
            decomposeTaskService.updateSchemeStatus(schemeId, DecomposeSchemeStatus.FINISHED);
        }
        // 记日志
        writeLog("assign", new MultiLangEnumBridge("下达", "DecomposeTaskPlugin_57", "epm-eb-formplugin"),
            new MultiLangEnumBridge("下达成功。", "DecomposeTaskPlugin_3", "epm-eb-formplugin"));
    }

    /**
     * 目标分解和调整分解olap保存（形成cube数据和action）
     * 
     * @param entryEntity 变更差异额
     * @param dimViewMap
     */
    private void olapSave(DynamicObjectCollection entryEntity, IModelCacheHelper modelCacheContext,
            Map<String, Long> dimViewMap) {
        // Writes the decomposition to OLAP for the current dimension.
        Long modelId = getModelId();
        List<BgNumberCell> list = new ArrayList<>(10);
        DynamicObject scheme = (DynamicObject)this.getModel().getValue("scheme");
        // 0 调整分解 1目标分解
        String type = scheme.getString("type");
        // 应该是本维度的数据
        DecDimension thisDecDimension = this.getDecDimension();
        if (thisDecDimension == null) {
            return;
        }
        // 存放每个key对应维度分解任务的视图
        Map<String, Map<String, Long>> cellViewMap = new HashMap<>(16);
        // Root rows run their cleanup at once: target schemes delete existing detail under the
        // root's members, adjust schemes roll the root back with its value along the current
        // dimension. Edited non-root rows with a non-zero change become cells written in one batch
        // after the loop.
        for (DynamicObject entryRowEntity : entryEntity) {
            long pid = entryRowEntity.getLong("pid");
            BigDecimal value = getNewSaveAmount(entryRowEntity.getBigDecimal("tab_value"));
            String srcdimensionjson = entryRowEntity.getString("tab_dimensionjson");
            Map<String, String> memberMap = decomposeTaskService.stringtoMap(srcdimensionjson);
            Long datasetId = DecDimensionUtil.getDatasetId(modelCacheContext, memberMap);
            // 如果pid=0则为数据分解列表中的父层次
            if (pid == 0) {
                // 目标分解
                if (DecomposeSchemeType.TARGET.getValue().equals(type)) {
                    // 清空明细
                    log.warn("目标分解开始删除明细，维度组合：" + memberMap);
                    dataDecomposeService.delDetail(modelId, datasetId, memberMap);
                } else {
                    // 调整分解/则反写回退
                    log.warn("调整分解开始回退明细，维度组合：" + memberMap);
                    String dimNumber = thisDecDimension.getDimNumber();
                    dataDecomposeService.adjustBack(modelId, datasetId, memberMap, value, dimNumber, dimViewMap);
                }
                continue;
            }
            // 点数据记录
            BigDecimal change = getNewSaveAmount(entryRowEntity.getBigDecimal("tab_change"));
            // Rows with a zero change or without the edited flag add no cell.
            String issueFlag = entryRowEntity.getString("issueflag");
            // 仅变更单元格才需反写明细
            if (BigDecimal.ZERO.compareTo(change) != 0 && StringUtils.equals(issueFlag, "1")) {
                BgNumberCell bgNumberCell = new BgNumberCell(datasetId, memberMap, change);
                list.add(bgNumberCell);
            }
            // Every non-root row maps its member combination to the same dimension-view map for
            // the adjust write.
            cellViewMap.put(memberMap.toString(), dimViewMap);
        }
        // 目标分解
        if (DecomposeSchemeType.TARGET.getValue().equals(type)) {
            // 更新明细
            dataDecomposeService.avgToDetail(modelId, list);
        } else {
            // Adjust schemes write the collected changes with the per-cell views.
            dataDecomposeService.adjustToOlap(modelId.longValue(), list, cellViewMap);
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // 'selectTab' is what the tab confirm re-selects on Yes; selecting the tab that is already
        // current does nothing.
        try {
            // 获取到切换tab的页签id
            String tabKey = tabSelectEvent.getTabKey();
            getPageCache().put("selectTab", tabKey);
            String currentTab = getPageCache().get("currentTab");
            if (tabKey.equals(currentTab)) {
                return;
            }
            this.initTabData(tabKey);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 刷新页签数据
     */
    private void refreshTabData() {
        // 刷新树和父表
        this.buildLeftTreeData(this.getModelId(), this.getBizModelId(), false);
        // The tree is rebuilt first without a click, then the current tab is initialized again.
        Tab tab = (Tab)getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // 再对tab里面的东西做初始化
        this.initTabData(currentTab);
    }

    /**
     * 获取任务
     * 
     * @param taskId 任务id
     * @return 任务
     */
    private DynamicObject getTask(Long taskId) {
        // Throws when the task no longer exists.
        DynamicObject task = decomposeTaskService.queryTaskById(taskId);
        if (task == null) {
            throw new KDBizException(ResManager.loadResFormat("任务不存在。", "DecomposeTaskPlugin_29",
                "epm-eb-formplugin", new Object[0]));
        }
        return task;
    }

    /**
     * 组织维度是否为叶子维度
     * 
     * @param memberMap 维度组合
     * @return 是否为叶子
     */
    private boolean isEntityDimLeaf(Map<String, String> memberMap) {
        // Looks up the row's entity member in the view chosen by getViewId; false when the member
        // is not found.
        String dim = SysDimensionEnum.Entity.getNumber();
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        Member member = modelCacheHelper.getMember(dim, this.getViewId(dim), memberMap.get(dim));
        if (member != null) {
            return member.isLeaf();
        }
        return false;
    }

	/**
	 * Builds the tree grid for tab 'dimenpageN', the Nth entry of the task's dimension list. It
	 * refuses to leave the current tab while the previous dimension is not done, asks before
	 * discarding edits, then takes root rows from the logs of the previous dimension and expands
	 * them under the current dimension. A done dimension is rebuilt read-only from saved logs;
	 * otherwise values come from the agent.
	 */
	private void initTabData(String tabKey) {

		Tab tab = (Tab) getView().getControl("tabap");
		// before tab
		String currentTab = (String)getPageCache().get("currentTab");
		// Requires currentTaskId, which doCellClick caches when a target row is chosen.
		long taskId = Long.parseLong(getPageCache().get("currentTaskId"));

		DynamicObject task = getTask(taskId);
		String decDimensionJson = task.getString("decdimensionjson");
		String viewjson = task.getString("viewjson");

		// The task's view JSON becomes the view source for getViewId and for later lazy expansion.
		Map<String, String> viewMap = JSON.parseObject(viewjson, HashMap.class);
		Map<String, Long> dimViewMap = AdjustServiceHelper.getDimViewMap(viewMap);
		this.putViewJsonIntoCache(viewjson);
		getPageCache().put("thisDecdimensionjsonCache", decDimensionJson);

		IModelCacheHelper modelCacheContext = getModelCacheHelper();

		// if previous has not finish,return
		int tabNum = Integer.parseInt(tabKey.replace("dimenpage",""));
		// The tab number picks the dimension, e.g. 'dimenpage2' selects the second entry.
		List<DecDimension> decDimensions = JSONArray.parseArray(decDimensionJson, DecDimension.class);
		if(decDimensions.size() == 0){
			throw new KDBizException(ResManager.loadKDString("无待分解的维度。",
					"DecomposeTaskPlugin_51",
					"epm-eb-formplugin",
					new Object[0]));
		}
		DecDimension thisDecDimension = decDimensions.get(tabNum - 1);
		DecDimension previousDecDimen = DecDimensionUtil.getPreviousDecDimen(thisDecDimension, decDimensions);

		// tab confirm changeFlag
		if(previousDecDimen != null && !DecomposeStatus.DONE.getValue().equals(previousDecDimen.getStatus())){
			// The tab control switches back and the grid stays as it was.
			tab.activeTab(currentTab);
			getView().showTipNotification(ResManager.loadResFormat("%1维度未提交分解结果，请提交后再切换维度分解。",
					"DecomposeTaskPlugin_33", "epm-eb-formplugin", new Object[]{decomposeTaskService.getDimNameByDimNumber(modelCacheContext,previousDecDimen.getDimNumber())}));
			return;

		// showChangeFlagConfirm
		}else if(showChangeFlagConfirm("confirm_tab_select")){
			// The tab switch resumes in 'confirm_tab_select' after the user answers.
			return;
		}

		// confirm success
		 getPageCache().put("currentTab", tabKey);
		 // From here the tab is current and the page holds no unsaved data.
		 getPageCache().put("change_flag_cache", "0");

		// cache this dec dimension
		 getPageCache().put("thisDecDimensionCache", JSON.toJSONString(thisDecDimension));

		IFormView view = this.getView();

		// init tree view column
		initTabDecDimen(view, modelCacheContext, decDimensions);

		TreeEntryGrid treeEntryGrid = (TreeEntryGrid) getView().getControl("tree_entryentity");

		// lock
		getView().setEnable(TaskStatus.DONE.getValue().intValue() != task.getInt("status")
				&& !DecomposeStatus.DONE.getValue().equals(thisDecDimension.getStatus()),
				"decompose_agent","dec_save","dec_submit","clear_value","btn_import");

		// A done task whose current dimension never finished stops here without rebuilding the
		// grid.
		if(!DecomposeStatus.DONE.getValue().equals(thisDecDimension.getStatus()) && TaskStatus.DONE.getValue().equals(task.getInt("status"))){
			return;
		}

		// analysis by task and dimension
		String dimNumber = thisDecDimension.getDimNumber();
		String dimMember = thisDecDimension.getDimMember();

		// When no logs exist for the previous dimension, newDecomposeRows creates and saves a
		// single root log carrying the task value.
		DynamicObject[] decomposeRows = decomposeTaskService.queryDecLogsByTaskAndDim(taskId, previousDecDimen);

		if(decomposeRows == null || decomposeRows.length == 0){
			decomposeRows = this.newDecomposeRows(previousDecDimen,task);
		}
		// 'needConfirm' keeps the agent setValue below from opening the agent dialog in
		// decomposeAgentChanged.
		getPageCache().put("needConfirm", "false");

		String schemeType = this.getSchemeType();
		// Set decompose Agent
		String agent = getPageCache().get("agentChange");
		// Priority: an agent just confirmed by the user, then the agent stored on the dimension,
		// then input.
		if(StringUtils.isEmpty(agent)){
			agent = thisDecDimension.getAgent();
		}
		if(StringUtils.isEmpty(agent)){
			// Default agent
			agent = DecomposeAgentEnum.INPUT.getValue();
		}
		if(DecomposeSchemeType.TARGET.getValue().equals(schemeType)){
			this.getModel().setValue("decompose_agent", agent);
			setLastPeriodVisible();
		}else if(DecomposeSchemeType.ADJUST.getValue().equals(schemeType)){
			// Adjust schemes run without an agent.
			this.getModel().setValue("decompose_agent", null);
			this.getView().setVisible(false, "disable");
		}
		getPageCache().remove("needConfirm");

		String decomposeAgent = (String)getModel().getValue("decompose_agent");

		List<DecomposeTreeNode> decomposeTreeNodes = new LinkedList<>();
		// One level-0 node per root log; logs whose member is missing from this dimension's view
		// are skipped.
		for (DynamicObject row : decomposeRows) {
			BigDecimal value = row.getBigDecimal("value");
			BigDecimal change = row.getBigDecimal("change");
			long logId = row.getLong("id");
			String srcdimensionjson = row.getString("srcdimensionjson");
			Map<String, String> memberMap = decomposeTaskService.stringtoMap(srcdimensionjson);

			// init level-0
			Long dimViewId = dimViewMap.get(dimNumber);
			Member thisMember = modelCacheContext.getMember(dimNumber, dimViewId, memberMap.get(dimNumber));
			if (thisMember == null) {
				continue;
			}

			DecomposeTreeNode decomposeTreeNode = new DecomposeTreeNode();
			decomposeTreeNodes.add(decomposeTreeNode);
			decomposeTreeNode.setExpand(true);
			decomposeTreeNode.setPid(0L);
			decomposeTreeNode.setId(logId);
			decomposeTreeNode.setLevel(0);
			decomposeTreeNode.setSrcdimensionjson(srcdimensionjson);
			decomposeTreeNode.setTabDecdim1(thisMember.getName());
			decomposeTreeNode.setTabAggoprt(decomposeTaskService.getAggType(srcdimensionjson, dimNumber, modelCacheContext,dimViewId));
			// Roots start flagged '1' here; enableTreeEntryEntityCell later sets root rows to '0'.
			decomposeTreeNode.setIssueflag("1");
			decomposeTreeNode.setTabValue(getNewAmount(value));
			decomposeTreeNode.setTabStatus(DecomposeStatus.getTextByValue(row.getInt("status")));
			decomposeTreeNode.setTabChange(getNewAmount(change));

			log.info("decompose thisDecDimension.getStatus()："+thisDecDimension.getStatus());

			if(DecomposeStatus.DONE.getValue().equals(thisDecDimension.getStatus())){

				log.info("decompose finish");
				BigDecimal pendingtrial = row.getBigDecimal("pendingtrial");
				// For dimensions after the first, a done root shows its pending value plus its
				// change.
				if(decDimensions.size() > 0 && !decDimensions.get(0).getDimNumber().equals(thisDecDimension.getDimNumber())){
					pendingtrial = pendingtrial.add(change);
				}
				decomposeTreeNode.setTabPendingtrial(getNewAmount(pendingtrial));
				decomposeTreeNode.setTabResult(getNewAmount(pendingtrial));
				decomposeTreeNode.setTabRatio(new BigDecimal(100));

				// analysis child rows recursively
				DynamicObject[] dynamicObjects = decomposeTaskService.queryDecLogsByParent(logId);
				// Children are taken under the dimension's configured member and matched to the
				// saved child logs.
				List<Member> members = getChildrenByView(modelCacheContext, dimNumber, dimMember);
				if(CollectionUtils.isNotEmpty(members)){
					decomposeTreeNode.setIsgroupnode(true);
					expendOneLevel(decomposeTreeNodes, modelCacheContext, dynamicObjects,logId, value, dimNumber, members);
				}
			}else{
				log.info("decompose not finish");
				List<Member> members = getChildrenByView(modelCacheContext, dimNumber, dimMember);
				if(CollectionUtils.isNotEmpty(members)){
					decomposeTreeNode.setIsgroupnode(true);
					// Not done: values are computed by the agent, and the whole subtree is loaded
					// when the row's entity member is a leaf.
					this.expendOneLevel(decomposeTreeNodes, modelCacheContext, members,
							memberMap, decomposeTreeNode, decomposeTreeNode.getTabValue(),
							isEntityDimLeaf(memberMap),thisDecDimension,decomposeAgent,schemeType,dimViewMap);
				}
			}
		}
		IDataModel dataModel = getModel();
		// The grid is emptied and refilled so row positions match the node list.
		dataModel.deleteEntryData(treeEntryGrid.getKey());
		createRows(decomposeTreeNodes, treeEntryGrid, dataModel,null);

		// Fills the columns of the other decomposition dimensions for every row.
		initTabRowDimen(modelCacheContext, decDimensions, dimNumber, dimViewMap);

		view.updateView(treeEntryGrid.getKey());
		this.enableTreeEntryEntityCell(0,true);
		return;
	}

	/**
	 * Writes nodes into tree grid rows. With InsertRow the rows are inserted relative to that row,
	 * as for lazy expansion; otherwise they are created in the emptied grid, so list position i
	 * matches row index i.
	 */
	private void createRows(List<DecomposeTreeNode> decomposeTreeNodes,TreeEntryGrid treeEntryGrid,  IDataModel dataModel, Integer InsertRow) {
		int[] ints;
		dataModel.beginInit();
		if(InsertRow != null){
			ints = dataModel.batchInsertEntryRow("tree_entryentity", InsertRow, decomposeTreeNodes.size());
		}else {
			ints = dataModel.batchCreateNewEntryRow("tree_entryentity", decomposeTreeNodes.size());
		}
		dataModel.endInit();
		// Fields are set directly on the row entities after endInit, so no propertyChanged runs
		// for them.
		List<Integer> expandIds = new ArrayList<>(decomposeTreeNodes.size());
		for (int i = 0; i < decomposeTreeNodes.size(); i++) {
			DecomposeTreeNode decomposeTreeNode = decomposeTreeNodes.get(i);
			DynamicObject entryRowEntity = dataModel.getEntryRowEntity("tree_entryentity", ints[i]);
			entryRowEntity.set("id",decomposeTreeNode.getId());
			entryRowEntity.set("pid",decomposeTreeNode.getPid());
			entryRowEntity.set("level",decomposeTreeNode.getLevel());
			entryRowEntity.set("tab_dimensionjson",decomposeTreeNode.getSrcdimensionjson());
			entryRowEntity.set("tab_decdim1",decomposeTreeNode.getTabDecdim1());
			entryRowEntity.set("tab_value",decomposeTreeNode.getTabValue());
			entryRowEntity.set("tab_status",decomposeTreeNode.getTabStatus());
			entryRowEntity.set("tab_aggoprt",decomposeTreeNode.getTabAggoprt());
			entryRowEntity.set("tab_change",decomposeTreeNode.getTabChange());
			entryRowEntity.set("issueflag",decomposeTreeNode.getIssueflag());
			entryRowEntity.set("last_period",decomposeTreeNode.getLastPeriod());
			entryRowEntity.set("isgroupnode",decomposeTreeNode.isIsgroupnode());
			entryRowEntity.set("disable",decomposeTreeNode.getDisable());
			entryRowEntity.set("tab_result",decomposeTreeNode.getTabResult());
			entryRowEntity.set("tab_pendingtrial",decomposeTreeNode.getTabPendingtrial());
			entryRowEntity.set("tab_ratio",decomposeTreeNode.getTabRatio());
			if(decomposeTreeNode.isExpand()){
				expandIds.add(i);
			}
		}
		// Only a full rebuild adjusts expansion: the rows marked expand are collapsed and then
		// expanded one level.
		if(InsertRow == null){
			// collapse all | expand one
			int[] expandIds1 = expandIds.stream().mapToInt(Integer::intValue).toArray();
			if(treeEntryGrid == null){
				treeEntryGrid = (TreeEntryGrid) getView().getControl("tree_entryentity");
			}
			treeEntryGrid.collapse(expandIds1);
			treeEntryGrid.expandOne(expandIds1);
		}
	}

	// creates and saves a default root decompose log for the task and dimension
	private DynamicObject[] newDecomposeRows(DecDimension thisDecDimension, DynamicObject task) {
		DynamicObject logObject = BusinessDataServiceHelper.newDynamicObject("eb_decompose_log");
		logObject.set("id", GlobalIdUtil.genGlobalLongId());
		logObject.set("parent",0L);
		logObject.set("task", task.getLong("id"));
		logObject.set("value", task.getBigDecimal("value"));
		// Change starts equal to the task value, meaning the whole amount is still to be split.
		logObject.set("change", task.getBigDecimal("value"));
		logObject.set("srcdimensionjson", task.getString("srcdimensionjson"));
		logObject.set("issueflag","1");

		DecDimensionUtil.setDecDimension(logObject,thisDecDimension);
		// Saved at once so its id can serve as the pid of child rows and logs.
		SaveServiceHelper.save(new DynamicObject[]{logObject});
		return new DynamicObject[]{logObject};
	}

	private void initTabTitle(IFormView view, IModelCacheHelper modelCacheContext,  List<DecDimension> decDimensions) {
		// Shows one tab per decomposition dimension, titled with the dimension name, and selects
		// the first.
		Tab tab = (Tab) getView().getControl("tabap");

		// set tab text invisible
		for (int i = 1; i <= DecomposeConstant.DEC_DIM_NUM; i++) {
			view.setVisible(false,"dimenpage" + i);
		}

		for (int i = 0; i < decDimensions.size(); i++) {
			String dimNumber = decDimensions.get(i).getDimNumber();
			Dimension dimension = modelCacheContext.getDimension(dimNumber);
			String tabKey = "dimenpage" + (i + 1) ;
			view.setVisible(true,tabKey);
			TabPage tabPage = (TabPage)view.getControl(tabKey);
			tabPage.setText(new LocaleString(dimension.getName()));
		}
		String firstTab = "dimenpage1";
		 // Removing 'currentTab' makes tabSelected treat dimenpage1 as new even when it was
		 // already current, so the grid is rebuilt for the newly chosen task.
		 getPageCache().remove("currentTab");
		 tab.selectTab(firstTab);
		tab.activeTab(firstTab);
	}

	private void initTabDecDimen(IFormView view, IModelCacheHelper modelCacheContext,  List<DecDimension> decDimensions) {
		// Column tab_decdim1 shows the current dimension, and the other dimensions fill
		// tab_decdim2, 3 and on in list order; initTabRowDimen fills row values with the same
		// numbering.
		for (int i = 1; i <= DecomposeConstant.CUSTOM_DIM_NUM; i++) {
			view.setVisible(false,"tab_decdim" + i);
		}

		TreeEntryGrid treeEntryGrid = (TreeEntryGrid)getView().getControl("tree_entryentity");

		// Reads the dimension that initTabData cached just before.
		DecDimension thisDecDimension = getDecDimension();

		Dimension dimension = modelCacheContext.getDimension(thisDecDimension.getDimNumber());
		String decdimNum = "tab_decdim" + 1;
		view.setVisible(true,decdimNum);
		treeEntryGrid.setColumnProperty(decdimNum,"header",new LocaleString(dimension.getName()));

		int num=1;
		for (DecDimension decDimension : decDimensions) {
			if(!StringUtils.equals(decDimension.getDimNumber(),thisDecDimension.getDimNumber())){
				Dimension dimension1 = modelCacheContext.getDimension(decDimension.getDimNumber());
				String decdimKey = "tab_decdim" + (num + 1) ;
				view.setVisible(true,decdimKey);
				treeEntryGrid.setColumnProperty(decdimKey,"header",new LocaleString(dimension1.getName()));
				num++;
			}
		}
	}

	@Override
	public void queryTreeNodeChildren(TreeNodeEvent evt) {
		try {
			Control source = (Control) evt.getSource();

			// The left tree lazy-loads entity nodes; the tree grid lazy-loads member rows; other
			// sources are ignored.
			if(source.getKey().equals("lefttree")){
				queryLeftTreeNodeChildren(evt);
				return;
			}else if(!source.getKey().equals("tree_entryentity")){
				return;
			}
			IModelCacheHelper modelCache = getModelCacheHelper();
			int rowKey = evt.getRowKey();
			// A negative row key carries no row to expand.
			if(rowKey < 0){
				return;
			}
			IDataModel dataModel = getModel();
			int entryRowCount = getModel().getEntryRowCount("tree_entryentity");
			DynamicObject obj = getModel().getEntryRowEntity("tree_entryentity", rowKey);
			long pid = obj.getLong("id");
			// next is null for the last row; when the next row is already a child of this row, its
			// children were loaded before and nothing is added.
			DynamicObject next = rowKey + 2 > entryRowCount?null:getModel().getEntryRowEntity("tree_entryentity", rowKey + 1) ;
			if(!(next != null && next.getLong("pid") == pid && StringUtils.isNotEmpty(next.getString("id")))){

				// group value
				String srcdimensionjson = obj.getString("tab_dimensionjson");
				Map<String, String> memberMap = decomposeTaskService.stringtoMap(srcdimensionjson);

				DecDimension decDimension = getDecDimension();
				String thisDecDimen = decDimension.getDimNumber();

				// query value
				int rootIndex = getRootIndex(rowKey);

				// The root row supplies the value against which the new rows' ratios are computed.
				DynamicObject rootObj = getModel().getEntryRowEntity("tree_entryentity", rootIndex);
				DynamicObject row = getModel().getEntryRowEntity("tree_entryentity", rowKey);

				String schemeType = this.getSchemeType();
				String decomposeAgent = (String)dataModel.getValue("decompose_agent");
				List<DecomposeTreeNode> decomposeTreeNodes = new LinkedList<>();

				// A node built from the expanded row's id, level, pid, change and last-period
				// value is passed as the parent for expendOneLevel.
				DecomposeTreeNode decomposeTreeNode = new DecomposeTreeNode();
				decomposeTreeNode.setLevel(row.getInt("level"));
				decomposeTreeNode.setId(row.getLong("id"));
				decomposeTreeNode.setLastPeriod(row.getBigDecimal("last_period"));
				decomposeTreeNode.setTabChange(row.getBigDecimal("tab_change"));
				decomposeTreeNode.setPid(row.getLong("pid"));

				List<Member> members = getChildrenByView(modelCache,decDimension.getDimNumber(),memberMap.get(thisDecDimen));

				String viewJson = getViewJson();
				Map<String, String> viewMap = JSON.parseObject(viewJson, HashMap.class);
				Map<String, Long> dimViewMap = AdjustServiceHelper.getDimViewMap(viewMap);
				// loadAll is false: one level is added, plus deeper levels only where saved child
				// logs exist, all bounded by TREE_MAX_LEVEL.
				if (CollectionUtils.isNotEmpty(members)) {
					this.expendOneLevel(decomposeTreeNodes, modelCache, members,
							memberMap, decomposeTreeNode, rootObj.getBigDecimal("tab_value"),
							false,
							decDimension, decomposeAgent, schemeType, dimViewMap);
				}

				// The new rows go in relative to the expanded row; editability is then recomputed
				// from its root down.
				createRows(decomposeTreeNodes,null, dataModel,rowKey);
				this.enableTreeEntryEntityCell(rootIndex,true);
				// init dim option
				List<DecDimension> decDimensions = JSONArray.parseArray(getPageCache().get("thisDecdimensionjsonCache"), DecDimension.class);
				this.initTabRowDimen(modelCache, decDimensions,thisDecDimen, dimViewMap);
				getView().updateView("tree_entryentity");

			}
		}catch (Exception e){
			log.error(CommonServiceHelper.getStackTraceStr(e));
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * True when any of the given descendants has a non-zero change; false for an empty list.
	 */
	private boolean hasNoZeroChild(DynamicObjectCollection entryEntity, List<Integer> children) {
		if (children.isEmpty()) {
			return false;
		}
		boolean hasNotZero = false;
		for (int i : children) {
			DynamicObject child = entryEntity.get(i);
			if (BigDecimal.ZERO.compareTo(child.getBigDecimal("tab_change")) != 0) {
				hasNotZero = true;
				break;
			}
		}
		return hasNotZero;
	}

	/**
	 * The current tab's dimension, cached as JSON by initTabData and updateDecomposeTask; null
	 * when nothing is cached.
	 */
	private DecDimension getDecDimension() {
		return JSON.parseObject(getPageCache().get("thisDecDimensionCache"), DecDimension.class);
	}

	/**
	 * Recomputes each row's edited flag and enables cells accordingly. With isAll false it starts
	 * at rootIndex and stops at the next root row; with isAll true it covers the whole grid.
	 */
	private void enableTreeEntryEntityCell(int rootIndex, boolean isAll) {
		DecDimension decDimension = this.getDecDimension();
		String decomposeAgent = (String) this.getModel().getValue("decompose_agent");
		int startIndex = 0;
		if (!isAll)
			startIndex = rootIndex;
		DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity("tree_entryentity");
		IFormView view = this.getView();
		for (int i = startIndex; i < entryEntitys.size(); i++) {
			DynamicObject obj = entryEntitys.get(i);
			Long pid = obj.getLong("pid");
			Long id = obj.getLong("id");
			// Reaching a root other than the starting one ends the partial pass.
			if (pid.longValue() == 0L && !isAll) {
				Long rootId = ((DynamicObject) entryEntitys.get(startIndex)).getLong("id");
				if (!id.equals(rootId))
					return;
			}
			// A done dimension and every root row are locked.
			if (DecomposeStatus.DONE.getValue().equals(decDimension.getStatus())) {
				obj.set("issueflag", "0");
			} else if (pid.longValue() == 0L) {
				obj.set("issueflag", "0");
			} else {
				// A non-root leaf keeps its current flag; a parent is editable only when none of
				// its descendants holds a non-zero change, e.g. a parent whose child holds 50 is
				// locked and becomes editable again when all its descendants are back to zero.
				String srcdimensionjson = obj.getString("tab_dimensionjson");
				Map<String, String> memberMap = this.decomposeTaskService.stringtoMap(srcdimensionjson);
				List<Integer> children = getAllChildrenIndex(entryEntitys, id, i);
				// A leaf entity member is locked while a dimension other than the entity is being
				// decomposed.
				if (!children.isEmpty()) {
					if (isEntityDimLeaf(memberMap)
							&& !StringUtils.equals(decDimension.getDimNumber(), SysDimensionEnum.Entity.getNumber())) {
						obj.set("issueflag", "0");
					} else if (hasNoZeroChild(entryEntitys, children)) {
						obj.set("issueflag", "0");
					} else {
						obj.set("issueflag", "1");
					}
				}
			}
			String issueFlag = obj.getString("issueflag");
			// Locked rows get all amount cells disabled; editable non-root rows open cells
			// according to the scheme type and agent.
			if (!"1".equals(issueFlag)) {
				view.setEnable(Boolean.valueOf(false), i, new String[] { "tab_change", "tab_result", "tab_ratio" });
			} else if (pid.longValue() != 0L) {
				// Target schemes: input opens change, ratio opens ratio, and average or last
				// period keep all cells closed because the agent computed them.
				if (DecomposeSchemeType.TARGET.getValue().equals(getSchemeType())) {
					if (DecomposeAgentEnum.INPUT.getValue().equals(decomposeAgent)) {
						view.setEnable(Boolean.valueOf(false), i, new String[] { "tab_result", "tab_ratio" });
						view.setEnable(Boolean.valueOf(true), i, new String[] { "tab_change" });
					} else if (DecomposeAgentEnum.RATIO.getValue().equals(decomposeAgent)) {
						view.setEnable(Boolean.valueOf(false), i, new String[] { "tab_result", "tab_change" });
						view.setEnable(Boolean.valueOf(true), i, new String[] { "tab_ratio" });
					} else if (DecomposeAgentEnum.LAST_PERIOD.getValue().equals(decomposeAgent)
							|| DecomposeAgentEnum.AVG.getValue().equals(decomposeAgent)) {
						view.setEnable(Boolean.valueOf(false), i, new String[] { "tab_result", "tab_change",
								"tab_ratio" });
					}
				} else if (DecomposeSchemeType.ADJUST.getValue().equals(getSchemeType())) {
					// Adjust schemes open both change and result, since either edit updates the
					// other.
					view.setEnable(Boolean.valueOf(true), i, new String[] { "tab_change", "tab_result" });
				}
			}
		}
		view.updateView("tree_entryentity");
	}

	/**
	 * 按分解维度的成员编码索引分解记录
	 */
	private Map<String, DynamicObject> decLogArrayToMap(DynamicObjectCollection childRows, String dimension) {
		// A later log with the same member number replaces the earlier one in the map.
		Map<String, DynamicObject> map = new HashMap<>(16);
		for (DynamicObject log : childRows) {
			String srcdimensionjson = log.getString("srcdimensionjson");
			JSONObject srcdimensionJsonObject = JSON.parseObject(srcdimensionjson);
			map.put(srcdimensionJsonObject.getString(dimension), log);
		}
		return map;
	}

	/**
	 * 获取成员在维度视图下的直接下级成员，按序号排序
	 *
	 * @param dimNumber   维度编码
	 * @param numberNumber 上级成员编码
	 * @return 维度成员集合
	 */
	public List<Member> getChildrenByView(IModelCacheHelper modelCacheContext, String dimNumber, String numberNumber) {
		// The view comes from getViewId; the children are sorted by seq into a new list, so
		// callers may remove from it. An unknown member gives an empty list.
		Long viewId = getViewId(dimNumber);
		Member member1 = modelCacheContext.getMember(dimNumber, viewId, numberNumber);
		if (member1 != null) {
			return member1.getChildrenNotWithCosmic().stream().sorted(Comparator.comparing(BaseCache::getSeq))
					.collect(Collectors.toList());
		}
		return new ArrayList<>(10);
	}

	/**
	 * Appends nodes for the given members under decomposeTreeNode and recurses into expanded
	 * children, computing each child's change, ratio, pending and last-period value by scheme type
	 * and agent. tabValue is the root value as displayed and is converted back before any
	 * division. memberMap is overwritten in place for each child and serialized immediately, so
	 * later overwrites do not alter earlier nodes.
	 */
	private void expendOneLevel(List<DecomposeTreeNode> decomposeTreeNodes, IModelCacheHelper modelCacheContext,
								List<Member> members, Map<String, String> memberMap,
								DecomposeTreeNode decomposeTreeNode, BigDecimal tabValue, boolean loadAll,
								DecDimension decDimension, String decomposeAgent, String schemeType,
								Map<String, Long> dimViewMap) {
		// Without loadAll nothing deeper than TREE_MAX_LEVEL is expanded.
		int level = decomposeTreeNode.getLevel();
		if (!loadAll && level >= DecomposeConstant.TREE_MAX_LEVEL.intValue())
			return;
		level++;
		Long pid = decomposeTreeNode.getId();
		// Saved child logs of this node supply stored changes and ids for its children.
		DynamicObjectCollection childRows = this.decomposeTaskService.queryDecLogsByPid(pid);
		// Setup that only a root node gets: pending and result from OLAP for adjust schemes, ratio
		// and the agent's starting change for target schemes.
		if (decomposeTreeNode.getPid().longValue() == 0L) {
			if (childRows.size() == 0)
				decomposeTreeNode.setTabChange(BigDecimal.ZERO);
			// A root without child logs starts with zero change.
			if (DecomposeSchemeType.ADJUST.getValue().equals(schemeType)) {
				BigDecimal totalValue = this.decomposeTaskService.getValueFromOlap(memberMap, modelCacheContext,
						dimViewMap);
				BigDecimal pendingtrial = getNewAmount(totalValue);
				decomposeTreeNode.setTabPendingtrial(pendingtrial);
				decomposeTreeNode.setTabResult(getNewAmount(totalValue));
			} else if (DecomposeSchemeType.TARGET.getValue().equals(schemeType)) {
				// Root ratio is change * 100 / value, e.g. 400 of 1000 is 40.
				BigDecimal divide = decomposeTreeNode.getTabChange().multiply(new BigDecimal(100))
						.divide(decomposeTreeNode.getTabValue(), 15, RoundingMode.HALF_UP);
				decomposeTreeNode.setTabRatio(divide);
				// The last-period total is shown only when non-zero.
				BigDecimal lastTotalAmount = null;
				if (DecomposeAgentEnum.LAST_PERIOD.getValue().equals(decomposeAgent)) {
					lastTotalAmount = getLastPeriodAmount(decomposeTreeNode.getSrcdimensionjson(), modelCacheContext,
							dimViewMap);
					if (BigDecimal.ZERO.compareTo(lastTotalAmount) != 0)
						decomposeTreeNode.setLastPeriod(getNewAmount(lastTotalAmount));
				}
				// Average, or last period when the root has last-period data, takes the whole
				// value as the root's change, e.g. value 1000 gives change 1000 and ratio 100,
				// which the children then share.
				if ((DecomposeAgentEnum.LAST_PERIOD.getValue().equals(decomposeAgent)
						&& BigDecimal.ZERO.compareTo(lastTotalAmount) != 0)
						|| DecomposeAgentEnum.AVG.getValue().equals(decomposeAgent)) {
					decomposeTreeNode.setTabChange(decomposeTreeNode.getTabValue());
					decomposeTreeNode.setTabRatio(new BigDecimal(100));
				}
			}
		}
		// Logs are matched to members by member number in the current dimension.
		Map<String, DynamicObject> logMap = decLogArrayToMap(childRows, decDimension.getDimNumber());
		Map<String, BigDecimal> memberValueMap = new HashMap<>(16);
		Long datasetId = DecDimensionUtil.getDatasetId(modelCacheContext, memberMap);
		List<Map<String, String>> memberMaps = new ArrayList<>(members.size());
		Set<Long> logIds = new HashSet<>(members.size());
		// Members are dropped when disabled in an adjust scheme, when their aggregation is the
		// skip sign, or when their number ends with 'offsetentry'.
		for (Iterator<Member> iterator = members.iterator(); iterator.hasNext(); ) {
			Member e = iterator.next();
			if ((DecomposeSchemeType.ADJUST.getValue().equals(schemeType) && e.isDisable())
					|| StringUtils.equals(e.getAggType(), AggOprtEnum.SKIP.getSign())
					|| e.getNumber().endsWith("offsetentry")) {
				iterator.remove();
			}
		}
		List<String> noBudgetMember = new ArrayList<>(16);
		for (Member member1 : members) {
			Map<String, String> memberMap1 = new HashMap<>(memberMap);
			memberMap1.put(decDimension.getDimNumber(), member1.getNumber());
			// For last period, each child's member map is moved to the previous period, and
			// periods missing from the model are collected for a tip.
			if (DecomposeAgentEnum.LAST_PERIOD.getValue().equals(decomposeAgent)
					&& DecomposeSchemeType.TARGET.getValue().equals(schemeType)) {
				memberMap1 = this.decomposeTaskService.getLastMember(memberMap1);
				String lastPeriod = memberMap1.get(SysDimensionEnum.BudgetPeriod.getNumber());
				if (lastPeriod != null) {
					Member lastPeriodMember = modelCacheContext.getMember(SysDimensionEnum.BudgetPeriod.getNumber(),
							Long.valueOf(0L), lastPeriod);
					if (lastPeriodMember == null)
						noBudgetMember.add(lastPeriod);
				}
			}
			memberMaps.add(memberMap1);
			DynamicObject logObj = logMap.get(member1.getNumber());
			if (logObj != null)
				logIds.add(logObj.getLong("id"));
		}
		// logIds becomes the set of child ids that have saved child logs of their own; only those
		// children are expanded when loadAll is false.
		DynamicObjectCollection dynamicObjects = this.decomposeTaskService.queryDecLogsByPids(logIds);
		logIds = (Set<Long>) dynamicObjects.stream().map(e -> e.getLong("pid")).collect(Collectors.toSet());
		// With a missing previous period no values are queried, so last-period shares stay zero.
		if (!noBudgetMember.isEmpty()) {
			getView().showTipNotification(ResManager.loadResFormat("上一年期间成员%1不存在", "DecomposeTaskPlugin_58", "epm-eb-formplugin", new Object[]{String.join("、", noBudgetMember)}));
		} else if (DecomposeSchemeType.ADJUST.getValue().equals(schemeType) || DecomposeAgentEnum.LAST_PERIOD.getValue()
				.equals(decomposeAgent)) {
			memberValueMap = this.dataDecomposeService.queryValues(decDimension.getDimNumber(), datasetId, memberMaps,
					modelCacheContext, dimViewMap);
		}
		// Parent amounts and the total are brought back to stored scale before any division.
		BigDecimal lastParentAmount = getNewSaveAmount(decomposeTreeNode.getLastPeriod());
		BigDecimal parentAmount = getNewSaveAmount(decomposeTreeNode.getTabChange());
		BigDecimal parentAmountRemain = parentAmount;
		BigDecimal currentTotalAmount = getNewSaveAmount(tabValue);
		// Index of the first node that received a computed share; the rounding remainder is added
		// to it.
		Integer firstHasLastDataIndex = null;
		for (int i = 0; i < members.size(); i++) {
			Member childMember = members.get(i);
			// The member map now names this child; the JSON snapshot below keeps it.
			memberMap.put(decDimension.getDimNumber(), childMember.getNumber());
			DecomposeTreeNode treeNode = new DecomposeTreeNode();
			decomposeTreeNodes.add(treeNode);
			treeNode.setPid(pid);
			treeNode.setLevel(level);
			treeNode.setSrcdimensionjson(JSON.toJSONString(memberMap));
			treeNode.setTabDecdim1(childMember.getName());
			treeNode.setTabAggoprt(childMember.getAggType());
			treeNode.setIssueflag("1");
			treeNode.setIsgroupnode(false);
			treeNode.setDisable(getDisableStr(childMember));
			BigDecimal change = BigDecimal.ZERO;
			// A saved log provides the id and change; otherwise a new global id is generated for
			// the row.
			DynamicObject logObj = logMap.get(childMember.getNumber());
			long id;
			if (logObj != null) {
				id = logObj.getLong("id");
				change = logObj.getBigDecimal("change");
			} else {
				id = GlobalIdUtil.genGlobalLongId();
			}
			treeNode.setId(Long.valueOf(id));
			treeNode.setTabChange(getNewAmount(change));
			// Adjust: pending comes from OLAP and the result is pending plus change, e.g. 800 +
			// 200 = 1000.
			if (DecomposeSchemeType.ADJUST.getValue().equals(schemeType)) {
				BigDecimal pendingtrial = memberValueMap.getOrDefault(childMember.getNumber(), BigDecimal.ZERO);
				treeNode.setTabPendingtrial(getNewAmount(pendingtrial));
				treeNode.setTabResult(getNewAmount(pendingtrial.add(change)));
			} else if (DecomposeSchemeType.TARGET.getValue().equals(schemeType)) {
				// Target: ratio against the root total, left unset when change or total is zero.
				if (BigDecimal.ZERO.compareTo(change) != 0 && BigDecimal.ZERO.compareTo(currentTotalAmount) != 0)
					treeNode.setTabRatio(change.multiply(new BigDecimal(100)).divide(currentTotalAmount, 15,
							RoundingMode.HALF_UP));
				if (DecomposeAgentEnum.LAST_PERIOD.getValue().equals(decomposeAgent)) {
					BigDecimal lastPeriodAmount = BigDecimal.ZERO;
					// When decomposing the budget period, the last-period value is keyed by the
					// previous period's number.
					if (SysDimensionEnum.BudgetPeriod.getNumber().equals(decDimension.getDimNumber())) {
						lastPeriodAmount = memberValueMap.getOrDefault(
								DecomposeTaskService.getInstance().getLastBudgetPeriod(childMember.getNumber()),
								BigDecimal.ZERO);
					} else {
						lastPeriodAmount = memberValueMap.getOrDefault(childMember.getNumber(), BigDecimal.ZERO);
					}
					BigDecimal currentPeriodAmount = BigDecimal.ZERO;
					// Share = parent change * child last value / parent last value, e.g. 1000 *
					// 100 / 400 = 250; with a zero parent last value every share stays zero.
					if (BigDecimal.ZERO.compareTo(lastParentAmount) != 0) {
						if (firstHasLastDataIndex == null)
							firstHasLastDataIndex = Integer.valueOf(decomposeTreeNodes.size() - 1);
						currentPeriodAmount = parentAmount.multiply(lastPeriodAmount).divide(lastParentAmount, 15,
								RoundingMode.HALF_UP);
						parentAmountRemain = parentAmountRemain.subtract(currentPeriodAmount);
					}
					treeNode.setTabChange(getNewAmount(currentPeriodAmount));
					treeNode.setLastPeriod(getNewAmount(lastPeriodAmount));
					BigDecimal divide = currentPeriodAmount.multiply(new BigDecimal(100)).divide(currentTotalAmount, 15,
							RoundingMode.HALF_UP);
					treeNode.setTabRatio(divide);
				} else if (DecomposeAgentEnum.AVG.getValue().equals(decomposeAgent)) {
					if (firstHasLastDataIndex == null)
						firstHasLastDataIndex = Integer.valueOf(decomposeTreeNodes.size() - 1);
					// Equal split to 15 decimals, e.g. 100 over 3 members gives 33.333333333333333
					// each and leaves 0.000000000000001.
					BigDecimal apportionValue = parentAmount.divide(BigDecimal.valueOf(members.size()), 15,
							RoundingMode.HALF_UP);
					parentAmountRemain = parentAmountRemain.subtract(apportionValue);
					treeNode.setTabChange(getNewAmount(apportionValue));
					BigDecimal divide = apportionValue.multiply(new BigDecimal(100)).divide(currentTotalAmount, 15,
							RoundingMode.HALF_UP);
					treeNode.setTabRatio(divide);
				}
			}
			// Group status and grandchildren are looked up with the same member filter as above.
			List<Member> children = new ArrayList<>(10);
			if (!childMember.isLeaf() && level < DecomposeConstant.TREE_MAX_LEVEL.intValue()) {
				children = getChildrenByView(modelCacheContext, decDimension.getDimNumber(), childMember.getNumber());
				for (Iterator<Member> iterator = children.iterator(); iterator.hasNext(); ) {
					Member e = iterator.next();
					if ((DecomposeSchemeType.ADJUST.getValue().equals(schemeType) && e.isDisable())
							|| StringUtils.equals(e.getAggType(), AggOprtEnum.SKIP.getSign())
							|| e.getNumber().endsWith("offsetentry"))
						iterator.remove();
				}
				if (children.size() > 0)
					treeNode.setIsgroupnode(true);
			}
			// Children are expanded when loading everything or when saved logs exist below this
			// child.
			if (loadAll || logIds.contains(Long.valueOf(id))) {
				if (!childMember.isLeaf() && level < DecomposeConstant.TREE_MAX_LEVEL.intValue())
					treeNode.setExpand(true);
				if (CollectionUtils.isNotEmpty(children))
					expendOneLevel(decomposeTreeNodes, modelCacheContext, children, memberMap, treeNode, tabValue,
							loadAll, decDimension, decomposeAgent, schemeType, dimViewMap);
			}
		}
		// The rounding remainder goes to the first node that got a share, so the children add up
		// to the parent change.
		if (parentAmountRemain.compareTo(BigDecimal.ZERO) != 0 && firstHasLastDataIndex != null) {
			DecomposeTreeNode remainNode = decomposeTreeNodes.get(firstHasLastDataIndex.intValue());
			remainNode.setTabChange(remainNode.getTabChange().add(getNewAmount(parentAmountRemain)));
		}
	}

	/**
	 * Localized enabled or disabled text for the member's 'disable' column.
	 */
	private String getDisableStr(Member member) {
		String disable;
		if (member.isDisable()) {
			disable = ResManager.loadKDString("禁用", "MemberListF7_7", "epm-eb-formplugin", new Object[0]);
		} else {
			disable = ResManager.loadKDString("启用", "MemberListF7_8", "epm-eb-formplugin", new Object[0]);
		}
		return disable;
	}

	/**
	 * Keys logs whose pid matches by their member number in dimNumber; Collectors.toMap throws
	 * IllegalStateException if two such logs share a member number.
	 */
	private Map<String, DynamicObject> getFromPid(DynamicObject[] dynamicObjects, Long pid, String dimNumber) {
		return Arrays.stream(dynamicObjects).filter(o -> pid.equals(o.getLong("pid")))
				.collect(Collectors.toMap(e -> {
					String srcdimensionjson = e.getString("srcdimensionjson");
					Map<String, String> srcdimensionMap = decomposeTaskService.stringtoMap(srcdimensionjson);
					return srcdimensionMap.get(dimNumber);
				}, e -> e));
	}


    /**
     * 展开下一级
     */
    private void expendOneLevel(List<DecomposeTreeNode> decomposeTreeNodes, IModelCacheHelper modelCacheContext, DynamicObject[] dynamicObjects, Long pid, BigDecimal value, String dimNumber, List<Member> members) {
        // Read-only rebuild for a done dimension: only members with a saved log under pid appear,
        // each expanded and recursed into. value is the root's stored value and is used for every
        // ratio.
        Map<String, DynamicObject> logMap = getFromPid(dynamicObjects, pid, dimNumber);
        for (Member childMember : members) {
            DynamicObject dynamicObject = logMap.get(childMember.getNumber());
            if (dynamicObject != null) {
                long id = dynamicObject.getLong("id");
                String srcdimensionjson = dynamicObject.getString("srcdimensionjson");
                DecomposeTreeNode treeNode = new DecomposeTreeNode();
                decomposeTreeNodes.add(treeNode);
                treeNode.setId(id);
                treeNode.setPid(pid);
                treeNode.setSrcdimensionjson(srcdimensionjson);

                treeNode.setTabDecdim1(childMember.getName());
                // The log's value field holds the allocated change.
                BigDecimal change = dynamicObject.getBigDecimal("value");
                BigDecimal pendingtrial = dynamicObject.getBigDecimal("pendingtrial");

                treeNode.setTabChange(getNewAmount(change));



                // Ratio against the root value, e.g. 250 of 1000 is 25.
                treeNode.setTabRatio(change.multiply(new BigDecimal(100)).divide(value, 15, RoundingMode.HALF_UP));

                String schemeType = getSchemeType();
                // Adjust schemes also show pending and pending plus change as result.
                if( DecomposeSchemeType.ADJUST.getValue().equals(schemeType)){
                    treeNode.setTabPendingtrial(getNewAmount(pendingtrial));
                    treeNode.setTabResult(getNewAmount(pendingtrial.add(change)));
                }


                treeNode.setExpand(true);
                List<Member> childrenMembers = getChildrenByView(modelCacheContext, dimNumber, childMember.getNumber());
                if (CollectionUtils.isNotEmpty(childrenMembers)) {
                    expendOneLevel(decomposeTreeNodes, modelCacheContext, dynamicObjects, id, value, dimNumber, childrenMembers);
                }
            }
        }
    }


    /**
     * 获取上期数据
     */
    private BigDecimal getLastPeriodAmount(String stringStringMap, IModelCacheHelper modelCacheContext, Map<String, Long> dimViewMap) {
        // Maps the member combination to its previous period and reads that value from OLAP with
        // the given views.
        Map<String, String> hashMap = decomposeTaskService.stringtoMap(stringStringMap);
        Map<String, String> lastMember = decomposeTaskService.getLastMember(hashMap);
        return decomposeTaskService.getValueFromOlap(lastMember, modelCacheContext, dimViewMap);
    }

    /**
     * Null until set; putTaskByEntryEntityKey and setUnitTitle default it to '0'.
     */
    private String getUnit() {
        if (unit == null) {
            unit = getPageCache().get("unit");
        }
        return unit;
    }

    /**
     * Updates the page cache and the memoized field together.
     */
    private void setUnit(String unit) {
        getPageCache().put("unit", unit);
        this.unit = unit;
    }

    /**
     * Display conversion: with unit '4' the stored value is divided by 10000 to 15 decimals, e.g.
     * 123456 shows as 12.3456; otherwise it is shown unchanged.
     */
    private BigDecimal getNewAmount(BigDecimal value) {
        if (StringUtils.equals("4", getUnit())) {
            return value.divide(new BigDecimal(10000), 15, RoundingMode.HALF_UP);
        } else {
            return value;
        }
    }

    /**
     * Inverse of getNewAmount for saving: with unit '4' the shown value is multiplied by 10000,
     * e.g. 12.3456 back to 123456; null gives zero.
     */
    private BigDecimal getNewSaveAmount(BigDecimal value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (StringUtils.equals("4", getUnit())) {
            return value.multiply(new BigDecimal(10000));
        } else {
            return value;
        }
    }

    /**
     * Fills columns tab_decdim2 and on with member names from each row's JSON, in the same order
     * as initTabDecDimen skipping the current dimension.
     */
    private void initTabRowDimen(IModelCacheHelper modelCacheContext, List<DecDimension> decDimensions, String dimNumber, Map<String, Long> dimViewMap) {
        IDataModel dataModel = this.getModel();
        int num = 1;
        for (DecDimension decDimension : decDimensions) {
            if (StringUtils.equals(decDimension.getDimNumber(), dimNumber)) {
                continue;
            }
            // The column number advances only for dimensions other than the current one.
            String decdimKey = "tab_decdim" + (num + 1);
            int rowCount = dataModel.getEntryRowCount("tree_entryentity");
            for (int rowId = 0; rowId < rowCount; rowId++) {
                DynamicObject entryRowEntity = dataModel.getEntryRowEntity("tree_entryentity", rowId);
                String srcdimensionjson = entryRowEntity.getString("tab_dimensionjson");
                JSONObject jsonObject = JSON.parseObject(srcdimensionjson);
                String memberNumber = jsonObject.getString(decDimension.getDimNumber());
                Long dimViewId = dimViewMap.get(decDimension.getDimNumber());
                Member member = modelCacheContext.getMember(decDimension.getDimNumber(), dimViewId, memberNumber);
                entryRowEntity.set(decdimKey, member.getName());
            }
            num++;
        }
    }

    /**
     * Loads tasks matching qFilter into the task or target grid, whose field names share the
     * prefix derived from the grid key.
     */
    private void putTaskByEntryEntityKey(QFilter qFilter,String entryEntityKey) {
        EntryGrid entryGrid = this.getControl(entryEntityKey);

        // 'task_entryentity' gives 'task', so fields become 'task_value', 'taskid' and so on.
        String proTitle = entryEntityKey.replace("_entryentity","");
        this.setCustomDimColumnTitle(proTitle, entryGrid);
        // The task grid is sorted by status and latest change first; the target grid keeps load
        // order.
        String selectProperties = "id,status,srcdimensionjson,decdimensionjson,viewjson,value,entity.name,modifier.id,scheme.type";
        DynamicObject[] tasks;
        if("task_entryentity".equals(entryEntityKey)){
            tasks = BusinessDataServiceHelper.load("eb_decompose_task", selectProperties, qFilter.toArray(),"status,modifydate desc");
        }else {
            tasks = BusinessDataServiceHelper.load("eb_decompose_task", selectProperties, qFilter.toArray());
        }
        this.getModel().deleteEntryData(entryEntityKey);
        IModelCacheHelper modelCacheContext = this.getModelCacheHelper();
        // A missing unit defaults to raw display.
        String unit = this.getUnit();
        if (unit == null) {
            unit = "0";
            this.setUnit(unit);
        }
        IDataModel dataModel = this.getModel();
        DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
        // Version, data type, audit trail and currency come from the scheme and go into header
        // fields.
        dataModel.setValue(proTitle + "_version", scheme.getDynamicObject("version").getString("name"));
        dataModel.setValue(proTitle + "_datatype", scheme.getDynamicObject("datatype").getString("name"));
        dataModel.setValue(proTitle + "_audittrail", scheme.getDynamicObject("audittrail").getString("name"));
        dataModel.setValue(proTitle + "_currency", scheme.getDynamicObject("currency").getString("name"));
        // With no tasks the grid stays empty after the header fields are set.
        if (tasks.length < 1) return;
        for (DynamicObject row : tasks) {
            String srcdimensionjson = row.getString("srcdimensionjson");
            Map<String, String> srcdimensionMap = decomposeTaskService.stringtoMap(srcdimensionjson);
            Member metricMember = modelCacheContext.getMember(SysDimensionEnum.Metric.getNumber(), null, srcdimensionMap.get(SysDimensionEnum.Metric.getNumber()));
            // Only tasks whose metric passes metricIsCurrencyOrUnCurrencyAndHasAgg get a row.
            if (decomposeTaskService.metricIsCurrencyOrUnCurrencyAndHasAgg(metricMember)) {
                String budgetPeriod = decomposeTaskService.getMemberNameFromJson(modelCacheContext, srcdimensionMap, SysDimensionEnum.BudgetPeriod.getNumber());
                String account = decomposeTaskService.getMemberNameFromJson(modelCacheContext, srcdimensionMap, SysDimensionEnum.Account.getNumber());
                String changeType = decomposeTaskService.getMemberNameFromJson(modelCacheContext, srcdimensionMap, SysDimensionEnum.ChangeType.getNumber());

                String decDimensionJson = row.getString("decdimensionjson");
                List<DecDimension> decDimensions = JSONArray.parseArray(decDimensionJson, DecDimension.class);
                int rowId = this.getModel().createNewEntryRow(entryEntityKey);
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(entryEntityKey, rowId);
                entryRowEntity.set(proTitle + "id",row.getLong("id"));
                entryRowEntity.set(proTitle + "_entity", row.getString("entity.name"));
                entryRowEntity.set(proTitle + "_account", account);
                entryRowEntity.set(proTitle + "_metric", metricMember.getName());
                entryRowEntity.set(proTitle + "_budgetperiod", budgetPeriod);
                entryRowEntity.set(proTitle + "_changetype", changeType);
                entryRowEntity.set(proTitle + "_decdimension", decomposeTaskService.getDecdimensionStr(modelCacheContext, decDimensions));
                entryRowEntity.set(proTitle + "_status", TaskStatus.getTextByValue(row.getInt("status")));
                entryRowEntity.set(proTitle + "_value", getNewAmount(row.getBigDecimal("value")));
                // The task grid shows who changed the task; the target grid keeps the dimension
                // and view JSON that tabs and the order dialog need.
                if("task_entryentity".equals(entryEntityKey)){
                    entryRowEntity.set(proTitle + "_decomposer", row.get("modifier"));
                }else {
                    entryRowEntity.set(proTitle + "_decdimensionjson", decDimensionJson);
                    entryRowEntity.set(proTitle + "_viewjson", row.getString("viewjson"));
                }
                // Custom-dimension columns are filled in each dimension's view from the task's
                // view JSON.
                Map<String, String> viewMap = JSON.parseObject(row.getString("viewjson"), HashMap.class);
                Map<String, Long> dimViewMap = AdjustServiceHelper.getDimViewMap(viewMap);
                this.setCustomDimColumn(modelCacheContext, srcdimensionMap, dimViewMap, entryRowEntity,proTitle);
            }
        }
        // Loading rows does not count as a user change.
        this.getModel().setDataChanged(false);
        if("task_entryentity".equals(entryEntityKey)){
            entryGrid.setPageIndex(1);
        }
        this.getView().updateView(entryEntityKey);
        this.clearSelection(entryEntityKey);
        // The target grid clicks the status cell of its first row and selects it.
        if("target_entryentity".equals(entryEntityKey)){
            entryGrid.clickCell("target_status",0);
            entryGrid.selectRows(0);
            this.setEntryGridColor(entryEntityKey,"target_status");
        }else {
            this.setEntryGridColor(entryEntityKey,"task_status");
        }
    }

    /**
     * Coloring is done by the service from the status field's values.
     */
    private void setEntryGridColor(String entryGridKey,String fieldKey){
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(entryGridKey);
        EntryGrid entryGrid = this.getControl(entryGridKey);
        decomposeTaskService.setEntryGridColor(dynamicObjects, entryGrid,fieldKey);
    }

    /**
     * Clears the other grid's selection so getCancelIdList and updateViewStatus see a selection in
     * one grid only.
     */
    private void clearSelection(String entryEntityKey) {
        if("target_entryentity".equals(entryEntityKey)){
            EntryGrid control = this.getControl("task_entryentity");
            control.clearEntryState();
        }else if("task_entryentity".equals(entryEntityKey)){
            EntryGrid control = this.getControl("target_entryentity");
            control.clearEntryState();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            super.afterCreateNewData(e);
            // Restores the user's last model and its business model; without one the user is asked
            // to pick a model.
            Long modelId = UserSelectUtils.getUserSelectModelId(this.getView());
            if (IDUtils.isNotNull(modelId)) {
                this.getModel().setValue("model", modelId);
                long businessModelId = UserSelectUtils.getUserSelectBusinessModelId(this.getView(), modelId);
                this.modelChanged(businessModelId);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DecomposeTaskPlugin_36", "epm-eb-formplugin", new Object[0]));
            }

            // The agent combo lists every DecomposeAgentEnum value.
            List<ComboItem> itemList = new ArrayList<>(10);
            for (DecomposeAgentEnum value : DecomposeAgentEnum.values()) {
                ComboItem item = new ComboItem(new LocaleString(value.getName()), value.getValue());
                itemList.add(item);
            }
            ComboEdit dimCombo = this.getControl("decompose_agent");
            dimCombo.setComboItems(itemList);
            return;
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * The current model id is cached so a declined model-change confirm can set it back.
     */
    private void modelChanged(Long bizModelId) {
        this.getPageCache().put("model", String.valueOf(this.getModelId()));
        this.setDefaultBusinessModel(bizModelId);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        try{
            String actionId = evt.getActionId();
            // Applies a business model picked in the F7; a non-list result, an empty selection or
            // the current model do nothing.
            if ("bizmodelclick".equals(actionId)) {
                if (!(evt.getReturnData() instanceof ListSelectedRowCollection)) {
                    return;
                }
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
                if (returnData.size() <= 0) {
                    return;
                }
                Long bizModelId = (Long) returnData.get(0).getPrimaryKeyValue();
                Long bizModelId1 = getBizModelId();
                if (Objects.equals(bizModelId, bizModelId1)) {
                    return;
                }
                // The id is cached so 'confirm_bizmodel_change' can apply it after the user
                // answers.
                this.getPageCache().put("bizModelId", String.valueOf(bizModelId));
                //业务模型切换后，检查是否需要提示，数据未提交
                if (!this.showChangeFlagConfirm("confirm_bizmodel_change")) {
                    this.businessModelChanged(bizModelId);
                }
            } else if ("dimension_order".equals(actionId)) {
                if (evt.getReturnData() != null) {
                    String returnData = (String) evt.getReturnData();
                    // The dialog returns ASCII commas; full-width ones match the grid text, and an
                    // unchanged order shows no confirm.
                    returnData = returnData.replace(",", "，");
                    EntryGrid entryGrid = this.getView().getControl("target_entryentity");
                    String dimensionIndex = this.getPageCache().get("dimensionIndex");
                    int index = Integer.parseInt(dimensionIndex);
                    String dimension = (String) entryGrid.getModel().getValue("target_decdimension", index);
                    if (!StringUtils.equals(returnData, dimension)) {
                        this.getPageCache().put("newDimension", returnData);
                        this.getView().showConfirm(ResManager.loadKDString("重新设置“分解维度顺序”，将会清空未保存的数据，是否确认重新设置？", "DecomposeTaskPlugin_19", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirm_select", this));
                    }
                }
            } else if ("close_import".equals(actionId)) {
                // A non-null result means the import wrote data: the tab is reloaded and then
                // saved without a tip.
                if (evt.getReturnData() != null) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("导入成功!", "DecomposeTaskPlugin_49", "epm-eb-formplugin", new Object[0]));
                    //刷新当前页签数据
                    Tab tab = this.getView().getControl("tabap");
                    String currentTab = tab.getCurrentTab();
                    this.initTabData(currentTab);
                    this.submitDecLog(false, false);
                }
            }
        }catch (Exception e){
            throw new KDBizException(e.getMessage());
        }
    }


    /**
     * Rebuilds the row's DecDimension list in the order of the displayed names, split on
     * full-width commas, and persists it to the task. Names matching no dimension are dropped, and
     * nothing is saved when no name matches.
     */
    private void saveTargetDecDimension() {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("target_entryentity");
        String dimensionIndex = this.getPageCache().get("dimensionIndex");
        int index = Integer.parseInt(dimensionIndex);
        String dimensionJson = (String) entryGrid.getModel().getValue("target_decdimensionjson", index);
        String dimensionStr = (String) entryGrid.getModel().getValue("target_decdimension", index);
        long targetId = (Long)entryGrid.getModel().getValue("targetid", index);
        List<DecDimension> decDimensions = JSONArray.parseArray(dimensionJson, DecDimension.class);
        Map<String, DecDimension> hashMap = new HashMap<>(16);
        for (DecDimension decDimension : decDimensions) {
            String dimNumber = decDimension.getDimNumber();
            IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            if (dimension != null) {
                String name = dimension.getName();
                hashMap.put(name, decDimension);
            }
        }
        String[] split = dimensionStr.split("，");

        List<DecDimension> list = new ArrayList<>(10);
        for (String s : split) {
            DecDimension decDimension = hashMap.get(s);
            if (decDimension != null){
                list.add(decDimension);
            }
        }
        if (CollectionUtils.isNotEmpty(list)) {
            String newDimensionJson  = JSONArray.toJSONString(list);
            entryGrid.getModel().setValue("target_decdimensionjson", newDimensionJson);

            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(targetId, "eb_decompose_task", "decdimensionjson");
            dynamicObject.set("decdimensionjson",newDimensionJson);
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }

    /**
     * Without an id the earliest-created business model of the current model is used; when the
     * model has none, nothing changes.
     */
    private void setDefaultBusinessModel(Long bizModelId) {
        if (bizModelId == null || bizModelId == 0L) {
            QFilter qFilter = new QFilter("model", "=", this.getModelId());
            DynamicObjectCollection businessModelCollection = QueryServiceHelper.query("eb_businessmodel", "id,name,number", qFilter.toArray(), "createdate");
            if (businessModelCollection == null || businessModelCollection.size() == 0) {
                return;
            } else {
                bizModelId = businessModelCollection.get(0).getLong("id");
            }
        }
        this.businessModelChanged(bizModelId);
    }

    /**
     * Resets the page to the scheme panel, stores the new business model in the field, the page
     * cache and the user selection, then rebuilds the tree with a simulated click.
     */
    private void businessModelChanged(Long bizModelId) {
        UserSelectUtils.saveUserSelectBusinessModelId(this.getView(), this.getModelId(), bizModelId);
        showSchemeTask();
        //更新bizmodel值
        getModel().setValue("bizmodel", bizModelId);
        // 更新cache
        this.setBizModelCache(bizModelId);
        this.updateBizModelLabels();

        this.getView().setVisible(false, "btn_done", "btn_cancel");
        this.buildLeftTreeData(getModelId(), bizModelId, true);
    }

    /**
     * 0 when no business model is chosen.
     */
    protected Long getBizModelId() {
        Long bizModelId = 0L;
        DynamicObject bizmodel = (DynamicObject) getModel().getValue("bizmodel");
        if (bizmodel != null) {
            bizModelId = (Long) bizmodel.getPkValue();
        }
        return bizModelId;
    }

    /**
     * Empties all four grids after resetting to the scheme panel.
     */
    private void deleteAll() {
        IDataModel model = this.getModel();
        showSchemeTask();
        model.deleteEntryData("scheme_task_entryentity");
        model.deleteEntryData("task_entryentity");
        model.deleteEntryData("target_entryentity");
        model.deleteEntryData("tree_entryentity");

        getView().updateView("scheme_task_entryentity");
        getView().updateView("task_entryentity");
        getView().updateView("target_entryentity");
        getView().updateView("tree_entryentity");
    }

    private void setBizModelCache(Long bizModelId) {
        this.getView().getPageCache().put("bizmodel", String.valueOf(bizModelId));
    }

    private void updateBizModelLabels() {
        DynamicObject bizModel = (DynamicObject) this.getModel().getValue("bizmodel");
        String modelname = bizModel.getString("name");

        ((Label)this.getControl("bizmodellabel")).setText(modelname);
    }

    /**
     * Opens a single-select F7 of business models limited to the current model.
     */
    private void showBizModelForm() {

        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("eb_businessmodel");
        listShowParameter.setShowUsed(true);
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        listShowParameter.setCloseCallBack(
                new CloseCallBack(this, "bizmodelclick"));

        BasedataEdit basedataEdit = (BasedataEdit)this.getControl("bizmodel");
        List<QFilter> qFilterList = basedataEdit.getQFilters();
        if (qFilterList == null)
            qFilterList = new ArrayList<>(16);
        qFilterList.add(new QFilter("model", "=", this.getModelId()));
        // The default-filter opt-out is added only when custom params exist.
        if (listShowParameter.getCustomParams() != null)
            listShowParameter.getCustomParams().put("noNeedDefaultQFilter", "true");
        listShowParameter.setListFilterParameter(
                new ListFilterParameter(qFilterList, null));

        this.getView().showForm(listShowParameter);
    }

    /**
     * Throws a business exception when no model is chosen.
     */
    @Override
    public Long getModelId(){
        DynamicObject model = (DynamicObject)this.getModel().getValue("model");
        if (model == null)
            throw new KDBizException(ResManager.loadResFormat("请选择体系。", "ModifyNotePlugin_1", "epm-eb-formplugin"));
        return (Long)model.getPkValue();
    }

    /**
     *	树过滤条件
     */
    private QFilter getLeftTreeQfilter(Long modelId, Long bizModelId) {
        // Tasks of schemes in this model and business model whose status is in progress or
        // finished, limited to entities the user may read.
        QFilter qFilter = new QFilter("scheme.model", "=", modelId);
        qFilter.and("scheme.bizmodel", "=", bizModelId);
        List<String> list = new LinkedList<>();
        list.add(DecomposeSchemeStatus.START.getNumber());
        list.add(DecomposeSchemeStatus.FINISHED.getNumber());
        qFilter.and("scheme.status", "in", list);
        andHasPermEntityQfilter(qFilter, modelId, bizModelId);
        return qFilter;
    }
    
    /**
     * Model administrators see all entities; other users only entities readable in any entity view
     * of the business model.
     */
    private void andHasPermEntityQfilter(QFilter qFilter, Long modelId, Long bizModelId) {
        // 是否系统管理员
        boolean modelManage = MemberPermHelper.ifUserHasRootPermByModel(UserUtils.getUserId(), String.valueOf(modelId));
        if (!modelManage) {
            Set<Long> hasPermEntitySet = new HashSet<>(16);
            // 获取体系分布管理视图
            List<Long> viewIds = getIModelCacheHelper().getViewGroupViewsByBusModelAndDimNumber(bizModelId, SysDimensionEnum.Entity.getNumber());
            for (Long viewId : viewIds) {
                Set<Long> readPermMembIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, bizModelId, viewId, true);
                if (readPermMembIds != null)
                    hasPermEntitySet.addAll(readPermMembIds);
            }
            // An impossible '1 = 2' condition matches nothing, so a user without readable entities
            // sees no tasks.
            if (hasPermEntitySet.isEmpty() ) {
                qFilter.and("1", "=", 2);
            } else {
                qFilter.and("entity", "in", hasPermEntitySet);
            }
        }
    }

    /**
     *	懒加载
     */
    private void queryLeftTreeNodeChildren(TreeNodeEvent event) {
        // 方案id
        String schemeId = (String) event.getNodeId();
        // The expanded node id is the scheme id.
        TreeView tv = (TreeView) event.getSource();
        queryLeftTreeNodeChildren(tv, schemeId, null);
    }

    /**
     *	获取树结构
     */
    private void queryLeftTreeNodeChildren(TreeView tv, String schemeId, String focusNodeId) {
        // Adds entity nodes of a scheme under its node in the cached tree and opens the branch
        // containing focusNodeId.
        try {
            List<TreeNode> nodes = new LinkedList<>();
            TreeNode rootNode = SerializationUtils.fromJsonString(getPageCache().get("lefttreecache"), TreeNode.class);
            TreeNode schemeNode = rootNode.getTreeNode(schemeId, 1);

            // 分解任务实体成员
            QFilter qFilter = this.getLeftTreeQfilter(this.getModelId(), this.getBizModelId());
            qFilter.and("scheme", "=", Long.parseLong(schemeId));
            // Distinct entities that have tasks in this scheme.
            String oql = "select entity.id,entity.number,entity.name from eb_decompose_task where " + qFilter + " group by entity.id,entity.number,entity.name";
            DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), oql);
            if (ds == null || ds.isEmpty()) {
                return;
            }

            IModelCacheHelper modelCacheContext = getModelCacheHelper();
            // key : 节点id,  value : 节点树成员
            Map<String, TreeNode> treeNodeMap = new HashMap<>(16);

            List<Member> members = new ArrayList<>(10);
            List<Member> pViewMembers = new ArrayList<>(10);

            String dim = SysDimensionEnum.Entity.getNumber();
            Long viewId = getEntityViewId(Long.parseLong(schemeId));
            while (ds.hasNext()) {
                Row row = ds.next();
                Long memberId = row.getLong("entity.id");

                // Entities are resolved in the scheme's entity view; ones missing there are
                // skipped.
                Member member = modelCacheContext.getMember(dim, viewId, memberId);
                if (member == null) {
                    continue;
                }
                members.add(member);
            }
            // Sorting by level puts ancestors first so each parent node exists before its
            // descendants are placed.
            members = members.stream().sorted(Comparator.comparing(Member::getLevel)).collect(Collectors.toList());
            pViewMembers = pViewMembers.stream().sorted(Comparator.comparing(Member::getLevel)).collect(Collectors.toList());

            Long bizModelId = getBizModelId();
            for (Member member : members) {
                addChild(nodes, schemeNode, schemeId, modelCacheContext, member, treeNodeMap, viewId, bizModelId);
            }
            for (Member member : pViewMembers) {
                addChild(nodes, schemeNode, schemeId, modelCacheContext, member, treeNodeMap, viewId, bizModelId);
            }

            // The node that is or contains the focus is opened.
            for (TreeNode node : nodes) {
                if (StringUtils.equals(node.getId(), focusNodeId)) {
                    node.setIsOpened(true);
                    break;
                }
                TreeNode treeNode = node.getTreeNode(focusNodeId, 100);
                if (treeNode != null) {
                    node.setIsOpened(true);
                }
            }
            // The updated tree is written back to the cache and the search state reset, since
            // search works on the cached tree.
            this.getPageCache().put("lefttreecache",SerializationUtils.toJsonString(rootNode));
            TreeSearchUtil.clearSearchPageCache(this.getPageCache(), new TreeSearchUtil.TreeSearchParam("lefttree","lefttreecache"));
            tv.addNodes(nodes);
        } catch (Exception e) {
            log.error(CommonServiceHelper.getStackTraceStr(e));
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 添加节点，构建树
     */
    private void addChild(List<TreeNode> nodes, TreeNode schemeNode, String schemeId, IModelCacheHelper modelCacheContext, Member member, Map<String, TreeNode> treeNodeMap, Long viewId, Long bizModelId) {
        // Node ids combine scheme and member id; a member attaches under the nearest ancestor
        // already in the tree, or under the scheme node when none is present.
        if(member != null) {
            String nodeId = schemeId + "!" + member.getId();
            String memberName = member.getName();
            String parentId = getParentId(modelCacheContext, member, treeNodeMap, schemeId, viewId, bizModelId);
            if (StringUtils.isNotEmpty(parentId)) {
                TreeNode parentTreeNode = treeNodeMap.get(parentId);
                TreeNode treeNode = new TreeNode(parentId, nodeId, memberName);
                treeNodeMap.put(nodeId, treeNode);
                parentTreeNode.addChild(treeNode);
                nodes.add(treeNode);
            } else {
                TreeNode treeNode = new TreeNode(schemeId, nodeId, memberName);
                treeNodeMap.put(nodeId, treeNode);
                schemeNode.addChild(treeNode);
                nodes.add(treeNode);
            }
        }
    }

    /**
     *	递归获取父节点id
     */
    private String getParentId(IModelCacheHelper modelCacheContext, Member member, Map<String, TreeNode> treeNodeMap, String schemeId, Long viewId, Long bizModelId) {
        // Walks up the member's ancestors until one already has a node; null when the top is
        // reached. E.g. an entity whose parent has no task attaches to its grandparent when that
        // one has a node.
        if(member == null) {
            return null;
        }
        String parentId = schemeId + "!" + member.getParentId();
        if (treeNodeMap.containsKey(parentId)) {
            return parentId;
        }
        String dimNumber = member.getDimension().getNumber();
        Long parentId1 = member.getParentId();

        Member member1 = modelCacheContext.getMember(dimNumber, viewId, parentId1);
        return getParentId(modelCacheContext, member1, treeNodeMap, schemeId, viewId, bizModelId);
    }

    /**
     * Rebuilds the left tree of schemes, keeps the focused scheme selected, loads its entities and
     * optionally clicks the focus node.
     */
    private void buildLeftTreeData(Long modelId, Long bizModelId, boolean clickFlag) {
        TreeView tv = (TreeView) this.getView().getControl("lefttree");
        tv.getTreeState().getSelectedNodeId();
        String focusNodeId = tv.getTreeState().getFocusNodeId();

        // 刷新树，选中的节点是哪个分解方案，就需要聚焦到哪个分解方案
        String focusSchemeId = null;
        // The scheme part of the focused id is remembered before the nodes are deleted.
        if (focusNodeId != null) {
            focusSchemeId = focusNodeId.split("!")[0];
        }

        // 先删除所有节点
        tv.deleteAllNodes();
        QFilter qFilter = this.getLeftTreeQfilter(modelId, bizModelId);
        String oql = "select scheme.id,scheme.number,scheme.name from eb_decompose_task where " + qFilter + " group by scheme.id,scheme.number,scheme.name";
        DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), oql);
        // No schemes left: every grid is cleared.
        if (ds == null || ds.isEmpty()) {
            this.deleteAll();
            return;
        }

        // 添加根节点
        TreeNode rootNode = new TreeNode();
        rootNode.setIsOpened(true);
        rootNode.setId("0");
        rootNode.setText("0");
        Set<Long> schemeIds = new HashSet<>(16);
        while (ds.hasNext()) {
            Row row = ds.next();
            Long schemeId = row.getLong("scheme.id");
            String schemeName = row.getString("scheme.name");
            // Each scheme appears once even when several query rows carry it.
            if (schemeIds.add(schemeId)) {
                TreeNode treeNode = new TreeNode("0", String.valueOf(schemeId), schemeName, true);
                rootNode.addChild(treeNode);
            }
        }
        ds.close();
        // The cached tree is what lazy loading and search read later.
        this.getPageCache().put("lefttreecache",SerializationUtils.toJsonString(rootNode));
        TreeSearchUtil.clearSearchPageCache(this.getPageCache(), new TreeSearchUtil.TreeSearchParam("lefttree","lefttreecache"));
        tv.addNode(rootNode);
        tv.setRootVisible(false);

        List<TreeNode> childrenNodes = rootNode.getChildren();
        // 默认选中第一个
        TreeNode selectNode = childrenNodes.get(0);
        if (StringUtils.isNotEmpty(focusSchemeId)) {
            for (TreeNode treeNode : childrenNodes) {
                if (StringUtils.equals(focusSchemeId, treeNode.getId())) {
                    selectNode = treeNode;
                    break;
                }
            }
        }

        // 选中方案后，设置方案的值
        this.getModel().setValue("scheme", Long.parseLong(selectNode.getId()));
        queryLeftTreeNodeChildren(tv, selectNode.getId(), focusNodeId);
        // Reloaded from the cache because queryLeftTreeNodeChildren added the entity nodes there.
        rootNode = SerializationUtils.fromJsonString(this.getPageCache().get("lefttreecache"), TreeNode.class);
        TreeNode focusNode = rootNode.getTreeNode(focusNodeId, 100);

        // With clickFlag the focus node, or the scheme when it is gone, is clicked to reload the
        // grids; otherwise only focus is restored.
        if (clickFlag) {
            if (focusNode == null) {
                focusNode = selectNode;
            }
            tv.focusNode(focusNode);
            tv.treeNodeClick(focusNode.getParentid(), focusNode.getId());
        } else {
            tv.focusNode(focusNode);
        }

        tv.expand(selectNode.getId());
    }

    /**
     *	树节点单击
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Unsaved edits defer the click to 'confirm_tree_click'.
        try {
            String nodeId = (String) evt.getNodeId();

            if (showChangeFlagConfirm("confirm_tree_click"))
                return;

            treeClick(nodeId);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private void treeClick(String nodeId) {
        try {
            // All grids are cleared before the new node's data loads.
            this.deleteAll();
            String[] strings = nodeId.split("!");
            Long schemeId = this.getSchemeIdFromNodeId(nodeId);
            this.getModel().setValue("scheme", schemeId);
            if (strings.length > 1) {
                this.getPageCache().put("entityIdCache", strings[1]);
            }
            // A scheme node shows the scheme's tasks and the complete button for target schemes;
            // an entity node shows that entity's tasks and the issue button.
            if (strings.length == 1) {
                showSchemeTask();
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(schemeId, "eb_decompose_scheme", "id,status,type");
                if (dynamicObject != null) {
                    String type = dynamicObject.getString("type");
                    showDecomposeComplete(DecomposeSchemeType.TARGET.getValue().equals(type));
                }
                this.getTaskByScheme(schemeId);
                this.getView().setVisible(!Boolean.TRUE, "btn_issue");
            } else {
                showEntityTask();
                showDecomposeComplete(!Boolean.TRUE);
                this.getView().setVisible(!Boolean.FALSE, "btn_issue");
                this.getTaskByEntity();
            }

            DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue("scheme");
            // Cancel is offered only for target schemes.
            this.getView().setVisible(DecomposeSchemeType.TARGET.getValue().equals(dynamicObject.getString("type")), "btn_cancel");
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * The complete button is visible only when the flag is true.
     */
    private void showDecomposeComplete(boolean visible) {
        getView().setVisible(visible, "btn_done");
    }

    /**
     * Marks the scheme panel as current for btnRefresh, shows it with the start button and empties
     * the detail grids.
     */
    private void showSchemeTask() {
        this.getPageCache().put("panel", "scheme_taskpanel");
        this.getView().setVisible(!Boolean.FALSE, "scheme_taskpanel", "btn_start");
        this.getView().setVisible(!Boolean.TRUE, "entity_taskpanel", "decompose_targetpanel", "btn_issue", "decompose_result", "floatmenuap");

        IDataModel model = this.getModel();
        model.deleteEntryData("task_entryentity");
        model.deleteEntryData("target_entryentity");
        model.deleteEntryData("tree_entryentity");
    }

    /**
     * Marks the target panel as current, shows issue and hides the rest; custom columns are shown
     * again per task by setCustomDimColumn.
     */
    private void showDecomposeTarget() {
        IFormView iFormView = this.getView();

        this.getPageCache().put("panel", "decompose_targetpanel");
        iFormView.setVisible(!Boolean.FALSE, "decompose_targetpanel", "btn_issue");
        iFormView.setVisible(!Boolean.TRUE, "entity_taskpanel", "scheme_taskpanel", "btn_start", "decompose_result", "floatmenuap");

        IDataModel model = this.getModel();
        model.deleteEntryData("task_entryentity");
        model.deleteEntryData("scheme_task_entryentity");

        for (int i = 1; i <= DecomposeConstant.CUSTOM_DIM_NUM; i++) {
            iFormView.setVisible(!Boolean.TRUE, "target_customdim" + i);
        }
    }

    /**
     * Marks the entity panel as current and empties the scheme, target and tree grids.
     */
    private void showEntityTask() {
        this.getPageCache().put("panel", "entity_taskpanel");
        IFormView iFormView = this.getView();
        iFormView.setVisible(!Boolean.FALSE, "entity_taskpanel", "btn_start", "floatmenuap");
        iFormView.setVisible(!Boolean.TRUE, "scheme_taskpanel", "decompose_targetpanel", "btn_issue", "decompose_result");

        IDataModel model = this.getModel();
        model.deleteEntryData("scheme_task_entryentity");
        model.deleteEntryData("target_entryentity");
        model.deleteEntryData("tree_entryentity");

        for (int i = 1; i <= DecomposeConstant.CUSTOM_DIM_NUM; i++) {
            iFormView.setVisible(!Boolean.TRUE, "task_customdim" + i);
        }
    }

    /**
     * 获取实体任务分录
     */
    private void getTaskByEntity() {
        // Requires an entity id cached by treeClick; without one nothing loads.
        String entityId = this.getPageCache().get("entityIdCache");
        if (StringUtils.isNotEmpty(entityId)) {
            DynamicObject scheme = (DynamicObject)this.getModel().getValue("scheme");
            if (scheme == null)
                throw new KDBizException(ResManager.loadKDString("分解方案不存在。", "DecomposeTaskPlugin_53", "epm-eb-formplugin"));

            Long schemeId = scheme.getLong("id");
            this.getModel().setValue("scheme", schemeId);
            QFilter qFilter1 = new QFilter("scheme.id", "=", schemeId);
            // Tasks of schemes still in the saved state are excluded.
            qFilter1.and("scheme.status", "!=", DecomposeSchemeStatus.SAVE.getNumber());
            qFilter1.and("entity.id", "=", Long.parseLong(entityId));
            this.putTaskByEntryEntityKey(qFilter1,"task_entryentity");
        }
    }

    /**
     * 填充自定义维度列的成员名称
     */
    private void setCustomDimColumn(IModelCacheHelper modelCacheContext, Map<String, String> srcdimensionMap, Map<String, Long> dimViewMap, DynamicObject entryRowEntity, String proTitle) {
        // Needs the key map cached by setCustomDimColumnTitle, so that must run first for the same
        // grid.
        Map<String, String> customdimKeyMap = SerializationUtils.fromJsonString(getPageCache().get("customdimKeyMap"), Map.class);
        List<Dimension> dimensionList = modelCacheContext.getDimensionListByBusModel(getBizModelId());
        for (Dimension dimension : dimensionList) {
            if (!dimension.isPreset()) {
                String fieldKey = customdimKeyMap.get(proTitle + "_" + dimension.getNumber());
                if (fieldKey != null) {
                    getView().setVisible(true, fieldKey);
                    Long dimViewId = dimViewMap.get(dimension.getNumber());
                    Member member = dimension.getMember(dimViewId, srcdimensionMap.get(dimension.getNumber()));
                    // A member missing from the view falls back to the dimension's none member.
                    if (member == null) {
                        member = dimension.getMember(dimViewId, dimension.getNoneNumber());
                    }
                    entryRowEntity.set(fieldKey, decomposeTaskService.getMemberName(member));
                }
            }
        }

    }

    /**
     * 设置自定义维度列标题
     */
    private void setCustomDimColumnTitle(String proTitle, EntryGrid entryGrid) {
        // 自定义第1个维度开始计数
        int customdimNum = 1;
        // 模型缓存助手
        IModelCacheHelper modelCacheContext = getModelCacheHelper();

        // 设置自定义列
        List<Dimension> dimensionList = modelCacheContext.getDimensionListByBusModel(getBizModelId());
        // Maps 'prefix_dimNumber' to the next free custom column, counting non-preset dimensions
        // in order, e.g. the second custom dimension of the task grid gets 'task_customdim2'.
        Map<String, String> customdimKeyMap = new HashMap<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            if (!dimension.isPreset()) {
                String fieldKey = proTitle + "_customdim" + customdimNum;
                customdimKeyMap.put(proTitle + "_" + dimension.getNumber(), fieldKey);

                entryGrid.setColumnProperty(fieldKey, "header", new LocaleString(dimension.getName()));
                customdimNum++;
            }
        }
        getPageCache().put("customdimKeyMap", SerializationUtils.toJsonString(customdimKeyMap));
    }

    /**
     * 获取分解方案下的任务
     *
     * @param schemeId
     */
    private void getTaskByScheme(Long schemeId) {
        // Lists scheme tasks the user may see, excluding schemes still in the saved state.
        QFilter qFilter = new QFilter("scheme.id", "=", schemeId);
        qFilter.and("scheme.status", "!=", DecomposeSchemeStatus.SAVE.getNumber());
        andHasPermEntityQfilter(qFilter, getModelId(), getBizModelId());
        String selectProperties = "status,srcdimensionjson,scheme.number,scheme.name,entity.id,entity.number,entity.name";
        DynamicObject[] tasks = BusinessDataServiceHelper.load("eb_decompose_task", selectProperties, qFilter.toArray(), "status,modifydate desc");
        IDataModel model = this.getModel();
        model.deleteEntryData("scheme_task_entryentity");
        if (tasks.length < 1) {
            return;
        }
        IModelCacheHelper modelCacheContext = getModelCacheHelper();
        for (DynamicObject row : tasks) {
            Map<String, String> srcdimensionMap = decomposeTaskService.stringtoMap(row.getString("srcdimensionjson"));
            Member metricMember = modelCacheContext.getMember(SysDimensionEnum.Metric.getNumber(), null, srcdimensionMap.get(SysDimensionEnum.Metric.getNumber()));
            // Only tasks whose metric passes the service check get a row.
            if (decomposeTaskService.metricIsCurrencyOrUnCurrencyAndHasAgg(metricMember)) {
                String version = decomposeTaskService.getMemberNameFromJson(modelCacheContext, srcdimensionMap, SysDimensionEnum.Version.getNumber());
                String dataType = decomposeTaskService.getMemberNameFromJson(modelCacheContext, srcdimensionMap, SysDimensionEnum.DataType.getNumber());
                String budgetPeriod = decomposeTaskService.getMemberNameFromJson(modelCacheContext, srcdimensionMap, SysDimensionEnum.BudgetPeriod.getNumber());
                int rowId = model.createNewEntryRow("scheme_task_entryentity");
                DynamicObject entryRowEntity = model.getEntryRowEntity("scheme_task_entryentity", rowId);
                entryRowEntity.set("number", row.getString("scheme.number"));
                entryRowEntity.set("name", row.getString("scheme.name"));
                entryRowEntity.set("datatype", dataType);
                entryRowEntity.set("version", version);
                entryRowEntity.set("budgetperiods", budgetPeriod);
                entryRowEntity.set("status", TaskStatus.getTextByValue(row.getInt("status")));
                entryRowEntity.set("entity", row.getString("entity.name"));
            }
        }
        // Loading rows does not count as a user change.
        this.getModel().setDataChanged(false);
        EntryGrid entryGrid = getView().getControl("scheme_task_entryentity");
        entryGrid.setPageIndex(1);
        this.getView().updateView("scheme_task_entryentity");
        setEntryGridColor("scheme_task_entryentity", "status");
    }


    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        try {
            EntryGrid entryGrid = (EntryGrid) cellClickEvent.getSource();
            String fieldKey = cellClickEvent.getFieldKey();
            // The order column is handled by hyperLinkClick, and negative rows carry no data.
            if ("target_decdimension" .equals(fieldKey)) {
                return;
            }
            int row = cellClickEvent.getRow();
            if (row < 0) {
                return;
            }
            // Unsaved edits defer the click to 'confirm_cell_click'.
            if (showChangeFlagConfirm("confirm_cell_click")) {
                return;
            }
            doCellClick(entryGrid.getKey(), row);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 分解方案关联的视图Id
     *
     * @param schemeId
     * @return
     */
    private Long getEntityViewId(Long schemeId) {
        // 0 when the scheme is not found.
        DynamicObject scheme = QueryServiceHelper.queryOne("eb_decompose_scheme", "entityview.id", new QFilter[]{new QFilter("id", "=", schemeId)});
        if (scheme != null) {
            return scheme.getLong("entityview.id");
        } else {
            return 0l;
        }
    }

    /**
     * 获取维度视图Id
     *
     * @param dimNumber
     * @return
     */
    private Long getViewId(String dimNumber) {
        // Order: the view from the task's view JSON, then the business model's view for the
        // dimension, then 0.
        Long viewId = null;
        String viewJson = getViewJson();
        if (!StringUtils.isEmpty(viewJson)) {
            JSONObject jsonObject = JSONObject.parseObject(viewJson);
            viewId = jsonObject.getLong(dimNumber);
        }
        if (viewId == null) {
            IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
            Map<String, Long> viewsByBusModel = modelCacheHelper.getViewsByBusModel(getBizModelId());
            if (viewsByBusModel != null) {
                viewId = viewsByBusModel.get(dimNumber);
            }
        }
        if (viewId == null) {
            viewId = 0l;
        }
        return viewId;
    }

    /**
     * 获取方案Id
     *
     * @return
     */
    private Long getSchemeId() {
        // 0 when no scheme is set.
        DynamicObject object = (DynamicObject) getModel().getValue("scheme");
        if (object == null) {
            return 0l;
        }
        return (Long) object.getLong("id");
    }

    private DynamicObject getScheme() {
        // Reloads the full scheme; throws without a scheme.
        DynamicObject object = (DynamicObject) getModel().getValue("scheme");
        if (object == null) {
            throw new KDBizException("scheme is null");
        }
        return BusinessDataServiceHelper.loadSingle(object.getPkValue(), "eb_decompose_scheme");
    }

    /**
     * 分解方案类型
     *
     * @return
     */
    private String getSchemeType() {
        // null when no scheme is set.
        DynamicObject object = (DynamicObject) getModel().getValue("scheme");
        if (object == null) {
            return null;
        }
        return object.getString("type");
    }

    private void doCellClick(String key, int index) {

        IFormView view = this.getView();
        // Only target rows load a decomposition: the task id and focus row are cached, columns are
        // shown by scheme type, and initTabTitle selects the first dimension tab.
        if ("target_entryentity" .equals(key)) {
            // 模型缓存助手
            IModelCacheHelper modelCacheContext = getModelCacheHelper();
            view.setVisible(true, "decompose_result");
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(key, index);
            Long taskId = entryRowEntity.getLong("targetid");
            EntryGrid entryGrid = view.getControl("target_entryentity");
            // 'currentIndex' is what a declined cell confirm selects again.
            int focusRow = entryGrid.getEntryState().getFocusRow();
            this.getPageCache().put("currentIndex", String.valueOf(focusRow));
            this.getPageCache().put("currentTaskId", String.valueOf(taskId));
            String decDimensionJson = entryRowEntity.getString("target_decdimensionjson");
            List<DecDimension> decDimensions = JSONArray.parseArray(decDimensionJson, DecDimension.class);
            String schemeType = getSchemeType();
            if (DecomposeSchemeType.TARGET.getValue().equals(schemeType)) {
                getView().setVisible(true, "tab_ratio");
                getView().setVisible(false, new String[]{"tab_pendingtrial", "tab_result"});
                this.getPageCache().put("decompose_agent", (String) this.getModel().getValue("decompose_agent"));
                getView().setVisible(true, new String[]{"decompose_agent"});
            } else if (DecomposeSchemeType.ADJUST.getValue().equals(schemeType)) {
                getView().setVisible(false, new String[]{"tab_ratio", "last_period"});
                getView().setVisible(false, new String[]{"decompose_agent"});
                getView().setVisible(true, new String[]{"tab_pendingtrial", "tab_result"});
            }
            // Selecting the first tab runs tabSelected, which builds the tree grid through
            // initTabData.
            initTabTitle(view, modelCacheContext, decDimensions);

        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        if (property == null) {
            return;
        }
        String key = property.getName();
        ListShowParameter showP = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();//表单参数
        // Limits the model F7 to the models the helper allows for this view, keeping any filters
        // already on the control.
        if ("model" .equals(key)) {
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl("model")).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList(10);
            }
            qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
            showP.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }

    }
}
