package kd.epm.eb.formplugin.decompose.plugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.decompose.service.DataDecomposeService;
import kd.epm.eb.business.decompose.service.DecomposeSchemeService;
import kd.epm.eb.business.decompose.service.DecomposeTaskService;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.decompose.entity.DecomposeAgentEnum;
import kd.epm.eb.common.decompose.entity.DecomposeConstant;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeType;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.collections.CollectionUtils;

public class DecomposeTaskPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, ItemClickListener,
		TreeNodeClickListener, RowClickEventListener, TabSelectListener, CellClickListener,BeforeF7SelectListener {

	private DecomposeTaskService decomposeTaskService = DecomposeTaskService.getInstance();
	private DataDecomposeService dataDecomposeService = DataDecomposeService.getInstance();
	private DecomposeSchemeService decomposeSchemeService = DecomposeSchemeService.getInstance();
	private static final Log log = LogFactory.getLog(DataDecomposeService.class);

	private IModelCacheHelper modelCacheHelper;

	public IModelCacheHelper getModelCacheHelper() {
		// Created lazily from the current model id on first use and reused afterwards.
		if (modelCacheHelper == null) {
			modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		}
		return modelCacheHelper;
	}
	// 视图json
	private String viewJson;

	// 单位
	private String unit;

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
		// In admin mode the click is ignored.
		if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), this.getView())) {
			return;
		}
		String column = hyperLinkClickEvent.getFieldName();
		int rowIndex = hyperLinkClickEvent.getRowIndex();
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("target_entryentity");
		String dimension = (String) entryGrid.getModel().getValue("target_decdimension", rowIndex);
		String dimensionJson = (String) entryGrid.getModel().getValue("target_decdimensionjson", rowIndex);
		DynamicObject dynamicObject = decomposeTaskService.queryTaskById((Long) entryGrid.getModel().getValue("targetid", rowIndex));
		int status = dynamicObject.getInt("status");
		// Only tasks still waiting for decomposition may reorder their decomposition dimensions.
		if (!TaskStatus.WAIT.getValue().equals(status)) {
			// 仅待分解的数据才允许切换分解维度顺序。
			this.getView().showTipNotification(ResManager.loadKDString("仅待分解的数据才允许切换分解维度顺序。",
					"DecomposeTaskPlugin_16", "epm-eb-formplugin"));
			return;
		}
		if ("target_decdimension".equals(column)) {
			// The clicked row is kept in the page cache so that the dimension_order close callback
			// can write the chosen order back to it.
			this.getPageCache().put("dimensionIndex", String.valueOf(rowIndex));
			showDimensionOrderForm(dimension, dimensionJson);
		}
	}

	/**
	 * 展示维度顺序框
	 */
	private void showDimensionOrderForm(String dimension, String decDimensions) {
		FormShowParameter formShow = new FormShowParameter();
		formShow.setFormId("bgm_decompose_dim_order");
		Map<String, Object> params = new HashMap<>(16);
		// Full-width commas are normalised to ASCII commas, so the order form receives one
		// consistent separator.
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
		search.addEnterListener(event -> {
			// Search text is lower-cased and trimmed before the tree lookup.
			TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), this.getView(), getPageCache(),
					new TreeSearchUtil.TreeSearchParam("lefttree", "lefttreecache"));
		});
		this.setEntryGridColor("scheme_task_entryentity", "status");
		this.setEntryGridColor("task_entryentity", "task_status");
		this.setEntryGridColor("target_entryentity", "target_status");
	}

	@Override
	public void afterBindData(EventObject e) {
		try {
			super.afterBindData(e);
			IFormView formView = this.getView();
			// Custom dimension columns 1 to CUSTOM_DIM_NUM, inclusive, start hidden in both the
			// task grid and the target grid.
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
			// With an empty change set, row 0 is assumed.
			int rowIndex = 0;
			if (changeSet.length > 0) {
				rowIndex = changeSet[0].getRowIndex();
			}
			String needChange = getPageCache().get("needChange");
			switch (name) {
			case "tab_change":
				// Records that the decomposition grid holds edits.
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
					// When a confirm dialog is shown, the change is finished later in its
					// callback.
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
			// Any failure reaches the user as a KDBizException that carries only the original
			// message.
			throw new KDBizException(ex.getMessage());
		}
	}

	// 调整后改变，重算本期变化并向上汇总
	private void resultChange(int index) {
		DynamicObject entryRowEntity = getModel().getEntryRowEntity("tree_entryentity", index);
		BigDecimal tabPendingtrial = entryRowEntity.getBigDecimal("tab_pendingtrial");
		BigDecimal tabResult = entryRowEntity.getBigDecimal("tab_result");
		// Any non-zero value marks the row for issuing. A zero value leaves issueflag as it was.
		if (BigDecimal.ZERO.compareTo(tabResult) != 0) {
			entryRowEntity.set("issueflag", "1");
		}
		// tab_change is derived as adjusted minus pending, e.g. 120 - 100 = 20. It is written
		// before summing so that the parents add up the new value.
		setDataNoProperChange("tab_change", tabResult.subtract(tabPendingtrial), index);
		int rootIndex = getRootIndex(index);
		if (rootIndex == -1) {
			return;
		}
		sumDecomposeValue(getModel().getEntryEntity("tree_entryentity"), index);
		Object pid = entryRowEntity.get("pid");
		// Cells under the root are locked only when a child row was edited; edits on a top-level
		// row leave them enabled.
		if (!Objects.equals(pid, 0L)) {
			enableTreeEntryEntityCell(rootIndex, false);
		}
	}

	// 比例改变
	private void ratioChange(int index) {
		DynamicObject entryRowEntity = getModel().getEntryRowEntity("tree_entryentity", index);
		BigDecimal tabRatio = entryRowEntity.getBigDecimal("tab_ratio");
		if (BigDecimal.ZERO.compareTo(tabRatio) != 0) {
			entryRowEntity.set("issueflag", "1");
		}
		int rootIndex = getRootIndex(index);
		if (rootIndex == -1) {
			return;
		}
		sumDecomposeValue(getModel().getEntryEntity("tree_entryentity"), index);
		Object pid = entryRowEntity.get("pid");
		if (!Objects.equals(pid, 0L)) {
			// For child rows, the amounts of the root's subtree are rebuilt from the new ratios.
			calcAmount(DecomposeAgentEnum.RATIO.getValue(), rootIndex);
			enableTreeEntryEntityCell(rootIndex, false);
		}
	}

	// 本期试算改变
	private void inputChange(int index) {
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
		if (DecomposeAgentEnum.INPUT.getValue().equals(decomposeAgent)
				|| DecomposeSchemeType.ADJUST.getValue().equals(schemeType)
				|| DecomposeAgentEnum.AVG.getValue().equals(decomposeAgent)
				|| DecomposeAgentEnum.LAST_PERIOD.getValue().equals(decomposeAgent)) {
			decomposeValid = true;
		}
		// Ratios are recomputed from amounts only for child rows, and only for agents that are
		// driven by amounts, or for adjust schemes.
		if (!Objects.equals(pid, 0L) && decomposeValid) {
			calcAmount(DecomposeAgentEnum.INPUT.getValue(), rootIndex);
			enableTreeEntryEntityCell(rootIndex, false);
		}
	}

	private void calcAmount(String type, int rootIndex) {
		String schemeType = getSchemeType();

		DynamicObjectCollection entryEntity = getModel().getEntryEntity("tree_entryentity");
		DynamicObject root = entryEntity.get(rootIndex);
		BigDecimal tabValue = root.getBigDecimal("tab_value");
		List<Integer> childrenIndexList = getAllChildrenIndex(entryEntity, root.getLong("id"), rootIndex);
		// 仅在指标分解且存在子节点时，在金额与比例之间互算
		boolean needCalc = DecomposeSchemeType.TARGET.getValue().equals(schemeType) && !CollectionUtils.isEmpty(childrenIndexList);
		if (needCalc) {
			if (DecomposeAgentEnum.INPUT.getValue().equals(type)) {
				for (int i = rootIndex; i <= childrenIndexList.get(childrenIndexList.size() - 1); i++) {
					DynamicObject dynamicObject = entryEntity.get(i);
					BigDecimal tabChange = dynamicObject.getBigDecimal("tab_change");
					// Rows rootIndex through the last descendant (the root included) are
					// recomputed. Each ratio is a percentage of the root's tab_value at scale 15,
					// e.g. change 50 on value 200 gives 25.000000000000000. A tab_value of zero
					// makes divide throw ArithmeticException.
					BigDecimal divide = tabChange.multiply(new BigDecimal(100)).divide(tabValue, 15,
							RoundingMode.HALF_UP);
					setDataNoProperChange("tab_ratio", divide, i);
				}
			} else if (DecomposeAgentEnum.RATIO.getValue().equals(type)) {
				for (int i = rootIndex; i <= childrenIndexList.get(childrenIndexList.size() - 1); i++) {
					DynamicObject dynamicObject = entryEntity.get(i);
					BigDecimal tabRatio = dynamicObject.getBigDecimal("tab_ratio");
					// Inverse of the input case: value 200 at ratio 25 gives change
					// 50.000000000000000.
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
		IDataModel dataModel = getModel();
		int parentIndex = getParentIndex(index);
		if (parentIndex == -1) {
			return;
		}
		// 根据分解动因计算汇总本期变化
		String decomposeAgent = (String) dataModel.getValue("decompose_agent");
		String schemeType = getSchemeType();
		DynamicObject parentRow = entryEntity.get(parentIndex);
		// Children are found by matching their pid against the parent's primary key.
		Long pkValue = (Long) parentRow.getPkValue();
		List<Integer> childrenIndex = getChildrenIndex(dataModel.getEntryEntity("tree_entryentity"), pkValue, parentIndex);

		boolean validAgent = DecomposeAgentEnum.INPUT.getValue().equals(decomposeAgent)
				|| DecomposeAgentEnum.AVG.getValue().equals(decomposeAgent)
				|| DecomposeAgentEnum.LAST_PERIOD.getValue().equals(decomposeAgent);
		if (DecomposeSchemeType.TARGET.getValue().equals(schemeType) && validAgent) {
			BigDecimal newData = BigDecimal.ZERO;
			for (Integer integer : childrenIndex) {
				DynamicObject rowEntity = entryEntity.get(integer);
				BigDecimal tabChange = rowEntity.getBigDecimal("tab_change");
				String tabAggoprt = rowEntity.getString("tab_aggoprt");
				// Each child is folded into the running total using its own aggregation operator,
				// starting from zero.
				newData = decomposeTaskService.getNewAmountByAggoprt(tabAggoprt, newData, tabChange);
			}
			setDataNoProperChange("tab_change", newData, parentIndex);
		} else if (DecomposeSchemeType.TARGET.getValue().equals(schemeType)
				&& DecomposeAgentEnum.RATIO.getValue().equals(decomposeAgent)) {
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
			return;
		} else if (DecomposeSchemeType.ADJUST.getValue().equals(schemeType)) {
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

	private void setDataNoProperChange(String key, Object newData, int index) {
		// Values written between beginInit and endInit do not fire propertyChanged. This keeps the
		// recalculated cells from re-entering inputChange, resultChange or ratioChange. The view
		// is then refreshed by hand.
		getModel().beginInit();
		// An index of -1 writes a header field instead of an entry row.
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
		List<Integer> children = new LinkedList<>();
		// Only direct children are collected. The scan stops at the next top-level row (pid 0),
		// since later rows belong to another root.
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
		List<Integer> children = new LinkedList<>();
		List<Long> pidList = new LinkedList<>();
		pidList.add(pkValue);
		// Rows are expected in tree order, with every descendant placed after its root and before
		// the next row whose pid is 0. Each matched row's id joins pidList, so grandchildren and
		// deeper rows match as well.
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

}
