/*
 * Edits a budget control dimension record, which has a chosen model, an optional business model,
 * and an entry grid of dimensions (id, number and name per row). The record can also have a set of
 * assigned organisations, picked by moving nodes from an organisation tree on the left to a tree
 * on the right. Both trees, and the id and name lookups for the right tree, live in the page cache
 * as serialized values, so every button handler reloads them, changes them and writes them back.
 * On save, beforeDoOperation turns the right tree into pending eb_controlversionorg rows in savez,
 * validates, fills summary header fields and stores the user-defined dimensions as they were
 * before the save. afterDoOperation then writes the organisation rows under the saved id, updates
 * grouped control rules for user-defined dimensions that were added or removed, and returns
 * overlap warnings about organisations to the parent view.
 */
package kd.epm.eb.formplugin.control;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.AbstractOperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.OrgUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.formplugin.utils.TreeUtils;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Form plugin that also acts as the before-F7 listener for the model and businessmodel fields, so
 * it can narrow what each lookup list offers.
 */
public class BgmControldinemsionPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * Page cache key whose JSON set of organisation numbers is read by getCacheAssignNumbers;
	 * createNode colours an organisation green only when its number is in both this set and the
	 * assignAllNumbers set.
	 */
	private String assignNumbers = "assignNumbers"; // 编辑时 查询出来的分配组织
	/**
	 * Page cache key that initLeftTree fills, in edit mode, with the organisation numbers already
	 * assigned to the record being edited.
	 */
	private String assignAllNumbers = "assignAllNumbers"; // 编辑时 查询出来的所有已分配组织

	/**
	 * Control key of the left TreeView; the leftTree constant is the page cache key under which
	 * that tree's root is stored as JSON.
	 */
	private static final String left_tree_key = "treeleft";

	/**
	 * Control key of the right TreeView; its cached root is stored under "righttree", the same
	 * text as the rightTree constant.
	 */
	private static final String right_tree_key = "treeright";

	// 左树
	public static final String leftTree = "lefttree";

	// 右侧树
	public static final String rightTree = "righttree";

	/**
	 * Depth limit passed to getTreeNode when singleMoveRight looks up a selected node in the
	 * cached left tree.
	 */
	protected static final int MAXLEVEL = 20;

	// 左侧组织集合 键
	protected static final String LList = "llist";
	// 左侧获取焦点节点编码 键
	protected static final String LFocus = "lfocus";
	// 左侧老搜索节点数据 键
	protected static final String LOldNodeCache = "loldnode";

	// 右侧组织集合 键
	protected static final String RList = "rlist";
	// 右侧获取焦点节点编码 键
	protected static final String RFocus = "rfocus";
	// 右侧老搜索节点数据 键
	protected static final String ROldNodeCache = "roldnode";

	/**
	 * Pending eb_controlversionorg rows, one per organisation id on the right tree.
	 * baritemconfirmByVersion fills it during a save; setValueToOrgRange, saveOrgrange, checkOrg
	 * and isExitOrg read it.
	 */
	private List<DynamicObject> savez = new ArrayList<>(16);
	/**
	 * Organisation id to display name for right-tree nodes, loaded from the page cache during a
	 * save so setValueToOrgRange can build the summary text.
	 */
	private Map<String, String> rightTreeNodeIdAndName = new HashMap<>(16);

	private static final String BUSINESSMODEL = "businessmodel";// 业务模型
	private static final String ADDDIM = "adddim"; // 添加维度
	private static final String DELDIM = "deldim"; // 删除维度
	private static final String BTNOK = "btnok"; // 保存
	private static final String BTNGO = "btngo"; // 添加 右
	private static final String BTNBACK = "btnback"; // 移除 左
	public static final String STATUS_TAB_SELECTED = "statusTabSelected";
	private static final String ADVCONTOOLBARAP = "advcontoolbarap"; // 维度工具栏

	/**
	 * Callback id of the dimension picker dialog; closedCallBack adds the returned dimensions only
	 * for this id.
	 */
	private static final String SELECT_DIM = "select_dim";
	private static final String ADDDIM_CONTROLRECOR_EXIST = "adddim_controlrecor_exist"; // 添加维度，已存在控制记录，弹出对话框，提示用户的标志

	/**
	 * Page cache key for the Base64-serialized list of user-defined dimensions that the record
	 * used before the current save.
	 */
	private static final String CACHE_BEFORE_USER_DEFINED_DIMS = "beforeUserDefinedDims";

	/**
	 * getexitOrg joins names with +, so a missing business model name turns into the text "null";
	 * checkOrg compares against this text to choose the message without a business model.
	 */
	private static final String NULL_STR = "null";
	// 分配组织 不展示的维度
	private static List<String> NONEDDDIM = Lists.newArrayList(SysDimensionEnum.Scenario.getNumber(),
			SysDimensionEnum.InternalCompany.getNumber(), SysDimensionEnum.Process.getNumber(),SysDimensionEnum.DataType.getNumber());

	/**
	 * Grey, disabled organisation nodes that createNode collects while the left tree is built;
	 * initLeftTree passes them to checkNodes so they show as ticked.
	 */
	private List<TreeNode> checkNodes = new ArrayList<>(16);

	/**
	 * Wires the lookup listeners, toolbar and button clicks, the tab switch and both search boxes.
	 * The search handlers capture the page cache and view once, so each later search works on the
	 * cached tree data rather than on fields of this plugin.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit model = (BasedataEdit) this.getControl("model");
		model.addBeforeF7SelectListener(this);

		BasedataEdit businessmodel = (BasedataEdit) this.getControl("businessmodel");
		businessmodel.addBeforeF7SelectListener(this);
		this.addClickListeners(new String[] { BTNOK, BTNGO, BTNBACK });
		this.addItemClickListeners(new String[] { ADVCONTOOLBARAP });
		addTabListeners();

		// 搜索按钮
		this.addClickListeners(new String[] { "searchbefore", "searchnext", "searchbefore1", "searchnext1" });

		// 左树层级展开关闭
		this.addClickListeners(new String[] { "allexpand", "allshrink" });


		// Left-tree search lower-cases and trims the text, then searches with the left tree's
		// cache keys (node list, focus, previous search node).
		Search sl = this.getControl("searchapleft");
		IPageCache pageCache = this.getPageCache();
		IFormView view = this.getView();
		sl.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent event) {
				// 控制组织搜索展开标志
				TreeSearchUtil.CONTROL_SET_ORG_FLAG = true;
				// TreeSearchUtil.CONTROL_SET_ORG_FLAG is a static field. It is set only around the
				// left, organisation-tree search and cleared right after, so later callers see it
				// false again.
				TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), view, pageCache,
						new TreeSearchUtil.TreeSearchParam(left_tree_key, leftTree, LList, LFocus, LOldNodeCache));
				TreeSearchUtil.CONTROL_SET_ORG_FLAG = false;
			}
		});

		// Right-tree search uses the right tree's cache keys and leaves the static flag untouched.
		Search sr = this.getControl("searchapright");
		sr.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent event) {
				TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), view, pageCache,
						new TreeSearchUtil.TreeSearchParam(right_tree_key, rightTree, RList, RFocus, ROldNodeCache));
			}
		});

	}

	/**
	 * New-record setup runs in a fixed order: the model is set from the show parameter first,
	 * because setVisable and setDimensionByEb both decide what to do from getModelId.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		setEnableFiled();// 设置字段状态
		setModelValue();// 设置模型值
		setVisable();// 设置显示控件
		setDimensionByEb();// 根据EB模型设置维度
		// 如果是新增，并且传过来的是业务模型
		if (ModelUtil.isBGModel(getModelId())) {
			// For a BG model, the business model is the one whose model field matches; it is
			// filled in and hidden so the user cannot pick another.
			DynamicObject val = BusinessDataServiceHelper.loadSingleFromCache("eb_businessmodel",
					"id,number,name", new QFilter[] { new QFilter("model", QCP.equals, getModelId()) });
			getModel().setValue("businessmodel", val);
			getView().setVisible(false, "businessmodel");
		}
	}

	/**
	 * 根据EB模型设置维度
	 */
	private void setDimensionByEb() {
		// Only for models that are neither bgmd nor BG: the grid is filled with every dimension of
		// the model, minus the Scenario, InternalCompany, Process and DataType dimensions listed
		// in NONEDDDIM.
		boolean bgmdModel = CommonUtils.isBgmdModel(getModelId());
		if (!bgmdModel && !ModelUtil.isBGModel(getModelId())) {
			List<Dimension> allDimension = CommonUtils.getAllDimension(getModelId());
			// 维度去除：场景、公司、流程、数据类型
			removeNotNeedDimension(allDimension);
			// 添加行
			addLine(allDimension.size());
			// 赋维度数据
			setEntityValue(allDimension);
		}

	}

	/**
	 * 维度去除：场景、公司、流程、数据类型
	 * @param allDimension 所有维度
	 */
	private void removeNotNeedDimension(List<Dimension> allDimension) {
		// The loop walks a copy and removes from the original list, because removing from the list
		// being iterated would throw ConcurrentModificationException.
		List<Dimension> allDimension_new = new ArrayList<>(allDimension.size());
		allDimension_new.addAll(allDimension);
		for (Dimension dimension : allDimension_new) {
			// Dimensions are matched by number, so a removed dimension is one whose number equals
			// one of the four excluded system numbers.
			if (NONEDDDIM.contains(dimension.getNumber())) {
				allDimension.remove(dimension);
			}
		}

	}

	/**
	 * 设置显示控件
	 */
	private void setVisable() {
		// For plain models the business model field and the dimension toolbar are hidden, so the
		// grid content comes only from setDimensionByEb and cannot be added to or deleted from by
		// hand.
		boolean bgmdModel = CommonUtils.isBgmdModel(getModelId());
		if (!bgmdModel && !ModelUtil.isBGModel(getModelId())) {
			getView().setVisible(false, new String[] { BUSINESSMODEL, ADVCONTOOLBARAP });
		}

	}

	/**
	 * Refreshes the grid after data is bound. In edit mode it fills names, may lock fields and,
	 * for plain models, rebuilds the rows. For a BG model that is not in edit mode, it rebuilds
	 * the rows from the business model's system dimensions.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setEntryValue();// 设置分录值 增加维度名称
		setEnableFiled();// 设置字段状态
		// setEntryValue has just written number and name values into the rows, so the changed flag
		// is reset and loading alone does not count as an edit.
		this.getModel().setDataChanged(false);//解决加载数据以后数据改变标记问题
		// Only in edit mode are the model and business model fields locked, because only then can
		// control records already exist for the saved record.
		if (getView().getFormShowParameter().getStatus().getValue() == OperationStatus.EDIT.getValue()) {
			setOtherEnableFiled();
		}
		// editEbset can replace the bound rows of a plain model with the model's current
		// dimensions; see addLine, which clears the grid outside ADDNEW.
		editEbset();
		// 如果页面状态不是编辑状态，并且是业务模型
		if (ModelUtil.isBGModel(getModelId())
				&& getView().getFormShowParameter().getStatus().getValue() != OperationStatus.EDIT.getValue()) {
			// 删除所有行
			getModel().deleteEntryData("entryentity");
			// Returns null when no business model is selected; the grid then stays empty after
			// deleteEntryData.
			DynamicObjectCollection dynamicObjects = queryBusinessModel();
			if (dynamicObjects == null) {
				return;
			}
			// 获取业务模型业务维度
			List<Dimension> sysDim = new ArrayList<>(16);
			// With isAll false, the returned list of user-defined dimensions is ignored; only
			// sysDim is used, and it already excludes InternalCompany.
			getDimensions(dynamicObjects, sysDim, false);
			// 添加行
			addLine(sysDim.size());
			// 赋维度数据
			setEntityValue(sysDim);
			this.getView().updateView("entryentity");
		}
	}

	/**
	 * 编辑EB
	 */
	private void editEbset() {
		// 如果页面是编辑状态,并且不是业务模型
		if (getView().getFormShowParameter().getStatus().getValue() == OperationStatus.EDIT.getValue()
				&& !CommonUtils.isBgmdModel(getModelId()) && !ModelUtil.isBGModel(getModelId())) {
			// In edit mode addLine deletes the saved rows for a plain model before
			// setDimensionByEb writes the model's current dimensions, so the grid always shows the
			// full set minus the four excluded ones.
			setVisable();
			setDimensionByEb();
		} else if (ModelUtil.isBGModel(getModelId())) {// 如果是业务模型
			getView().setVisible(false, new String[] { BUSINESSMODEL });
		}
	}

	/**
	 * Throws when no model is chosen. For EB models in edit mode it clears the changed flag, so
	 * the rows rebuilt by editEbset do not count as unsaved changes.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		if (IDUtils.isEmptyLong(getModelId())) {
			throw new KDBizException(ResManager.loadKDString("请选择预算体系。", "BgmControldinemsionPlugin_25", "epm-eb-formplugin", new Object[0]));
		}
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		Model model = modelCacheHelper.getModelobj();
		if (getView().getFormShowParameter().getStatus().getValue() == OperationStatus.EDIT.getValue()
				&& model != null && model.isModelByEB()) {
			getModel().setDataChanged(false);
		}
	}

	/**
	 * Uses the business-model control record check when the model has business models, and the EB
	 * check otherwise. Once records exist, model and business model can no longer be changed.
	 */
	private void setOtherEnableFiled() {
		boolean isExit;
		if (CommonUtils.hasBusinessModel(getModelId())) {
			isExit = BgControlUtils.hasBgControlRecord(getModelId(), getBussModelId());
		} else {
			isExit = BgControlUtils.hasEbBgControlRecord(getModelId());
		}
		if (isExit) {
			this.getView().setEnable(false, new String[] { "model" });
			// 控制维度实体业务模型字段不可编辑
			this.getView().setEnable(false, new String[] { BUSINESSMODEL });
		}
	}

	/**
	 * Adding a dimension asks for confirmation first when the business model already has control
	 * records, since such a dimension then cannot be deleted. Deleting goes through delEntryRow's
	 * checks.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if (ADDDIM.equals(key)) {
			boolean isExit = BgControlUtils.hasBgControlRecord(this.getModelId(), getBussModelId());
			if (isExit) {
				this.getView().showConfirm(ResManager.loadKDString("业务模型中已存在控制记录。维度添加后不允许删除，请确认是否添加。",
						"BgmControldinemsionPlugin_14", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener(ADDDIM_CONTROLRECOR_EXIST, this));
			} else {
				openSelectDimPage();
			}
		} else if (DELDIM.equals(key)) {
			delEntryRow();
		}
	}

	/**
	 * The add-dimension dialog opens only after the user confirms the prompt; cancelling does
	 * nothing.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String confirmId = messageBoxClosedEvent.getCallBackId();
		if (ADDDIM_CONTROLRECOR_EXIST.equals(confirmId)) {
			if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
				openSelectDimPage();
			}
		}
	}

	/**
	 * Removes only the first selected row, and only if it passes three checks in order. The row
	 * must not be a system dimension of the business model. The business model must have no
	 * control records. A dimension-match rule must not bind a business field to it.
	 */
	private void delEntryRow() {
		EntryGrid entryGrid = getControl("entryentity");
		int[] rows = entryGrid.getSelectRows();
		if (rows.length == 0) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请选择一行数据。", "BgmControldinemsionPlugin_0", "epm-eb-formplugin", new Object[0]));
			return;
		}
		// 获取公共维度
		Map<Long, Dimension> businessModelDimidAndDim = getBusinessModelDimidAndDim(true);
		DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", rows[0]);
		long dimensionId = entryRowEntity.getLong("dimensionid");
		if (businessModelDimidAndDim.containsKey(dimensionId)) {
			this.getView().showTipNotification(ResManager.loadKDString("预置维度不允许删除。", "BgmControldinemsionPlugin_1", "epm-eb-formplugin", new Object[0]));
			return;
		}
		boolean isExit = BgControlUtils.hasBgControlRecord(getModelId(), getBussModelId());
		if (isExit) {
			// The error names the business model; if it can no longer be loaded, no message is
			// shown and the remaining checks still run.
			DynamicObject businessModel = BusinessModelServiceHelper.getInstance().getBusinessModel(getBussModelId());
			if (businessModel != null) {
				this.getView().showErrorNotification(
						ResManager.loadResFormat("%1业务模型中已存在控制记录，无法删除维度。", "BgmControldinemsionPlugin_13",
								"epm-eb-formplugin", new Object[] { businessModel.getString("name") }));
				return;
			}
		}
		// 校验：自定义维度已在维度匹配规则中配置了业务字段，不允许删除，需要取消业务字段配置
		if (checkDimMateRuleByUserDefinedDim(dimensionId)) {
			getView().showErrorNotification(ResManager.loadKDString("该自定义维度已在维度匹配规则中配置了业务字段，不允许删除。", "BgmControldinemsionPlugin_15", "epm-eb-formplugin", new Object[0]));
			return;
		}

		getModel().deleteEntryRow("entryentity", rows[0]);
	}

	/**
	 * 检查维度匹配规则中是否使用了自定义维度字段
	 * @param dimensionId 自定义维度ID
	 */
	private boolean checkDimMateRuleByUserDefinedDim(long dimensionId) {
		// A single filter ANDs model and business model, so rules of other business models never
		// block a delete.
		QFilter[] qFilters = new QFilter[]{new QFilter("model", QCP.equals, getModelId()).and("entryentity.subentryentity.bussmodel", QCP.equals, getBussModelId())};
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_dimmaterule",
				"model,entryentity.subentryentity.bussmodel,entryentity.subentryentity.number,"
				+"entryentity.subentryentity.userdefineddimid1,entryentity.subentryentity.userdefineddimid2,"
				+"entryentity.subentryentity.userdefineddimid3,entryentity.subentryentity.userdefineddimid4,"
				+"entryentity.subentryentity.userdefineddimid5,entryentity.subentryentity.userdefineddimid6,"
				+"entryentity.subentryentity.userdefined1field,entryentity.subentryentity.userdefined2field,"
				+"entryentity.subentryentity.userdefined3field,entryentity.subentryentity.userdefined4field,"
				+"entryentity.subentryentity.userdefined5field,entryentity.subentryentity.userdefined6field",
				qFilters);
		for (DynamicObject dynamicObject : dynamicObjects) {
			// Each sub-entry has six slot pairs. For example, if userdefineddimid3 is 1001 and
			// userdefined3field is 5, the method returns true for 1001; if that field is 0 or
			// null, slot 3 is ignored.
			for(int i=1;i<=6;i++) {
				Long userDefinedDimId = (Long) dynamicObject.get("entryentity.subentryentity.userdefineddimid"+i);
				Long userDefinedField = (Long) dynamicObject.get("entryentity.subentryentity.userdefined"+i+"field");
				boolean fieldExistFlag = userDefinedField != null && userDefinedField > 0L;
				if(userDefinedDimId.equals(dimensionId) && fieldExistFlag ){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Dispatches button clicks. The buttons ending in "1" step through the left organisation tree
	 * with the static flag set; the unsuffixed search buttons step through the right tree.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String opkey = ((Control) evt.getSource()).getKey();
		if (BTNGO.equals(opkey)) {
			singleMoveRight();
		} else if (BTNBACK.equals(opkey)) {
			singleMoveLeft();
		} else if ("searchbefore1".equals(opkey)) {
			TreeSearchUtil.CONTROL_SET_ORG_FLAG = true;
			TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(left_tree_key, leftTree, LList, LFocus, LOldNodeCache, TreeSearchUtil.SearchBtnStatus.LEFT));
			TreeSearchUtil.CONTROL_SET_ORG_FLAG = false;
		} else if ("searchnext1".equals(opkey)) {
			TreeSearchUtil.CONTROL_SET_ORG_FLAG = true;
			TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(left_tree_key, leftTree, LList, LFocus, LOldNodeCache, TreeSearchUtil.SearchBtnStatus.RIGHT));
			TreeSearchUtil.CONTROL_SET_ORG_FLAG = false;
		} else if ("searchbefore".equals(opkey)) {
			TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(right_tree_key, rightTree, RList, RFocus, ROldNodeCache, TreeSearchUtil.SearchBtnStatus.LEFT));
		} else if ("searchnext".equals(opkey)) {
			TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(right_tree_key, rightTree, RList, RFocus, ROldNodeCache, TreeSearchUtil.SearchBtnStatus.RIGHT));
		} else if ("allexpand".equals(opkey)) {
			spreadAll();
		} else if ("allshrink".equals(opkey)) {
			collapseAll();
		}
	}

	/**
	 * On save the order matters. baritemconfirmByVersion must fill savez and the id-to-name map
	 * before setValueToOrgRange reads them. checkData either returns true or throws, so a failed
	 * check stops the save through the exception.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		if ("save".equals(operateKey)) {
			// 设置组织范围数据到实体中，确保修改树节点选中项后可以保存到数据库
			baritemconfirmByVersion();
			// 校验数据
			if (!checkData()) {
				args.setCancel(true);
				return;
			}
			setValueToOrgRange();
			setControlDimValue();
			setModifierValue();
			// 校验更改前，自定义维度的数据，存放到缓存中，在save成功后，与更改后转换的自定义维度进行对比
			// 更新对比结果中新增或减少的维度，新增与减少的维度索引不统一，需要进行校正
			List<kd.epm.eb.common.cache.impl.Dimension> userDefinedDimensions = getBeforeControlUserDefinedDims();
			// The list is stored as Base64 in the page cache, because afterDoOperation reads it
			// after the database already holds the new state.
			this.getPageCache().put(CACHE_BEFORE_USER_DEFINED_DIMS, SerializationUtils.serializeToBase64(userDefinedDimensions));
		}
	}

	/**
	 * 获取保存之前，控制维度中使用的自定义维度
	 * @return List<Dimension>    返回类型
	 */
	private List<kd.epm.eb.common.cache.impl.Dimension> getBeforeControlUserDefinedDims() {
		List<kd.epm.eb.common.cache.impl.Dimension> userDefinedDimensions = new ArrayList<>(16);
		if (isEdit()) { // 编辑态，将表中原有数据，转换成维度对象集合
			Object pkId = ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId();
			DynamicObject controlDimension = BusinessDataServiceHelper.loadSingle(pkId,"eb_bgmcontroldimension");
			getUserDefinedDimsByControlDim(userDefinedDimensions, controlDimension);
		}
		return userDefinedDimensions;
	}

	/**
	 * 获取更改控制维度中，使用的自定义维度
	 * @return List<Dimension>    返回类型
	 */
	private List<kd.epm.eb.common.cache.impl.Dimension> getControlUserDefinedDims() {
		List<kd.epm.eb.common.cache.impl.Dimension> userDefinedDimensions = new ArrayList<>(16);
		// 控制维度分录中自定义维度集合
		DynamicObject ctrlDims = getModel().getDataEntity();
		getUserDefinedDimsByControlDim(userDefinedDimensions, ctrlDims);
		return userDefinedDimensions;
	}

	/**
	 * Adds to the given list the model's user-defined dimensions that appear in the record's grid.
	 * The list follows the model's dseq and createtime order, not grid order. For example, if the
	 * model has A, B, C with dseq 1, 2, 3 and the grid holds C and A, the result is [A, C].
	 */
	private void getUserDefinedDimsByControlDim(
			List<kd.epm.eb.common.cache.impl.Dimension> userDefinedDimensions,
			DynamicObject ctrlDims) {
		QFBuilder qb1 = new QFBuilder();
		qb1.add(new QFilter("issysdimension","=","0"));
		qb1.and("model","=",getModelId());
		// 模型中自定义维度集合
		DynamicObjectCollection docs = QueryServiceHelper.query("epm_dimension",
				"id,name,issysdimension,number,description,dseq", qb1.toArray(), "dseq, createtime");
		// With no grid rows the list is left empty, which afterDoOperation treats as no
		// user-defined dimensions at all.
		DynamicObjectCollection entries = ctrlDims.getDynamicObjectCollection("entryentity");
		if (entries!=null && !entries.isEmpty()) {
			IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(getModelId());
			// 使用的维度id集合
			List<Long> dimensionId = entries.stream().map(e -> e.getLong("dimensionid")).collect(Collectors.toList());
			// 从模型维度集合中过滤出用户勾选使用的维度
			for (DynamicObject doc : docs) {
				if (dimensionId.contains(doc.getLong("id"))) {
					userDefinedDimensions.add(cacheHelper.getDimension(doc.getLong("id")));
				}
			}
		}
	}

	/**
	 * Runs only after a successful save. It replaces the record's organisation rows, works out
	 * which user-defined dimensions are new, updates grouped rules (not for EB models), runs the
	 * control record checks, reports organisation overlaps and writes the log.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		if ("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
			if (isEdit()) {
				Object pkId = ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId();
				// In edit mode the old organisation rows of this record are deleted first;
				// saveOrgrange then inserts the rows from savez, so the saved set is exactly what
				// is on the right tree.
				DeleteServiceHelper.delete("eb_controlversionorg",
						new QFilter[] { new QFilter("controlversionid", QCP.equals, Long.parseLong(pkId.toString())) });
				writeLog(null, "delete", new MultiLangEnumBridge("删除", "ControlProcessAssignOrgPlugin_1", "epm-eb-formplugin"),
						new MultiLangEnumBridge("控制版本分配组织：%1$s已删除。", "ControlProcessAssignOrgPlugin_11", "epm-eb-formplugin"),
						new String[] { IDUtils.toString(pkId) });
			}
			// 记录主表id和组织范围记录控制版本id
			AbstractOperationResult operationResult = (AbstractOperationResult) args.getOperationResult();
			List<Object> successPkIds = operationResult.getSuccessPkIds();
			// The first successful primary key is the saved control dimension id, which becomes
			// the controlversionid of each organisation row.
			Long controlVersionId = IDUtils.toLong(successPkIds.get(0));
			saveOrgrange(controlVersionId);
			// 获取自定义维度
			List<kd.epm.eb.common.cache.impl.Dimension> userDefinedDimensions = getControlUserDefinedDims();
			// 自定义维度与其索引顺序的映射
			Map<Long, Integer> userDefinedDimIndexMap = new HashMap<>(userDefinedDimensions.size());
			if(CollectionUtils.isNotEmpty(userDefinedDimensions)) {
				for (int i = 0; i < userDefinedDimensions.size(); i++) {
					userDefinedDimIndexMap.put(userDefinedDimensions.get(i).getId(), i+1);
				}
			}
			List<kd.epm.eb.common.cache.impl.Dimension> beforeUserDefinedDims = new ArrayList<>(16);
			String beforeUserDefinedDimsStr = getPageCache().get(CACHE_BEFORE_USER_DEFINED_DIMS);
			if(StringUtils.isNotBlank(beforeUserDefinedDimsStr)) {
				// Without a cached value the before-list stays empty, so every current
				// user-defined dimension is treated as added.
				beforeUserDefinedDims = (List<kd.epm.eb.common.cache.impl.Dimension>) SerializationUtils.deSerializeFromBase64(beforeUserDefinedDimsStr);
			}
			// 取更改新增的自定义维度集合
			userDefinedDimensions.removeAll(beforeUserDefinedDims);
			
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
			if(!modelCacheHelper.getModelobj().isModelByEB()) {
				// 删除分组方案中包含的被删除的维度
				handleControlRuleGroupDimByChangeUserDefinedDim(userDefinedDimensions, userDefinedDimIndexMap);
			}
			// 获取更改后的控制维度，与之前的对比
			DynamicObject ctrlDims = getModel().getDataEntity();
			BgControlUtils.checkBgControlRecord(getModelId(), getBussModelId(), ctrlDims,userDefinedDimensions);
			BgControlUtils.checkBgControlRecordIndex(getModelId(), getBussModelId(), ctrlDims);
			// Overlaps do not undo the save; the messages are only handed back to the parent view
			// when there are any.
			List<String> messages = checkOrg();
			if(CollectionUtils.isNotEmpty(messages)) {
				this.getView().returnDataToParent(messages);
			}
			// 操作日志
			if (isEdit()) {
				writeLog(null, "save", new MultiLangEnumBridge("修改保存", "BgmControldinemsionPlugin_26", "epm-eb-formplugin"),
						new MultiLangEnumBridge("编号：%1$s，保存成功。", "BgmControldinemsionPlugin_28", "epm-eb-formplugin"),
						new String[] { StringUtils.join(successPkIds, ",") });
			} else {
				writeLog(null, "addnew", new MultiLangEnumBridge("新增保存", "BgmControldinemsionPlugin_27", "epm-eb-formplugin"),
						new MultiLangEnumBridge("编号：%1$s，保存成功。", "BgmControldinemsionPlugin_28", "epm-eb-formplugin"),
						new String[] { StringUtils.join(successPkIds, ",") });
			}
		}

	}

	/**
	 * 假如控制维度的范围中有自定义维度，更改控制维度自定义维度后，需要针对分组方案中包含的自定义维度进行相应的处理
	 */
	private void handleControlRuleGroupDimByChangeUserDefinedDim(
			List<kd.epm.eb.common.cache.impl.Dimension> userDefinedDimensions,
			Map<Long, Integer> userDefinedDimIndexMap) {
		QFilter qFilter = new QFilter("model", "=", getModelId());
		if (getBussModelId() > 0L) {
			qFilter.and("bussmodel", QCP.equals, getBussModelId());
		}
		qFilter.and("group", QCP.large_than, 0L);
		Collection<DynamicObject> groupControlRuleCollection = BusinessDataServiceHelper.loadFromCache("eb_bgcontrolrulemain", qFilter.toArray()).values();
		if(CollectionUtils.isNotEmpty(groupControlRuleCollection)) {
			List<DynamicObject> groupControlRuleList = groupControlRuleCollection.stream().collect(Collectors.toList());
			for(DynamicObject groupControlRule : groupControlRuleList){
				// groupdim 包含 在修改后的导入的索引数据，移除不存在的，保留存在的
				DynamicObjectCollection groupDims = groupControlRule.getDynamicObjectCollection("groupdims");
				// A group dimension with no dimension, or whose dimension is absent from the index
				// map, is removed.
				groupDims.removeIf(groupDim -> groupDim.getDynamicObject("groupdim") == null ||  userDefinedDimIndexMap.get(groupDim.getDynamicObject("groupdim").getLong("id")) == null);
				// 查询剩余的其他的值
				Set<Long> existSet = groupDims.stream().map(e -> e.getDynamicObject("groupdim").getLong("id")).collect(Collectors.toSet());
				// 重新设置已有分组维度的索引
				for (DynamicObject groupDim : groupDims) {
					// The remaining rows take their new 1-based position, since removing or adding
					// dimensions can shift indexes.
					groupDim.set("obodimindex", userDefinedDimIndexMap.get(groupDim.getDynamicObject("groupdim").getLong("id")));
				}
				for (kd.epm.eb.common.cache.impl.Dimension userDefinedDimension : userDefinedDimensions){
					// 如果已经存在就不再进行插入了
					if (existSet != null && existSet.contains(userDefinedDimension.getId())){
						continue;
					}
					// 行数据
					DynamicObject rowGroupDim = new DynamicObject(groupDims.getDynamicObjectType());
					rowGroupDim.set("groupdim", userDefinedDimension.getId());
					rowGroupDim.set("isobodim", true);
					rowGroupDim.set("obodimindex", userDefinedDimIndexMap.get(userDefinedDimension.getId()));
					rowGroupDim.set("ismemberrange", false);
					groupDims.add(rowGroupDim);
				}
				// 成员范围 obomemranges
				// 查询所包含的包含在上面的动态数据，减少其他的多余的
				DynamicObjectCollection oboMemRanges = groupControlRule.getDynamicObjectCollection("obomemranges");
				// Member ranges follow the same rule: any range whose dimension is no longer in
				// the record is dropped.
				oboMemRanges.removeIf(oboMemRange -> oboMemRange.getDynamicObject("obodim") == null || userDefinedDimIndexMap.get(oboMemRange.getDynamicObject("obodim").getLong("id")) ==null);
			}
			// All loaded rules are saved together, including rules where nothing changed.
			SaveServiceHelper.save(groupControlRuleList.toArray(new DynamicObject[0]));
		}

	}

	/**
	 * Stamps the saved record id on every pending organisation row and saves them. With no pending
	 * rows it deletes any rows stored under that id instead.
	 */
	private void saveOrgrange(Long o) {
		if (isExitOrg()) {
			if (savez != null) {
				for (DynamicObject dynamicObject : savez) {
					dynamicObject.set("controlversionid", o);
				}
				SaveServiceHelper.save(savez.toArray(new DynamicObject[0]));
			}
		} else {
			DeleteServiceHelper.delete("eb_controlversionorg",
					new QFilter[] { new QFilter("controlversionid", QCP.equals, o) });
		}

	}

	/**
	 * 设置已选中分配组织到实体中的值
	 */
	private void setValueToOrgRange() {
		StringBuilder stringBuilder = new StringBuilder();
		for (DynamicObject dynamicObject : savez) {
			stringBuilder.append(rightTreeNodeIdAndName.get(dynamicObject.get("orgrange"))).append(",");
			if (stringBuilder.length() > 50) {
				stringBuilder.append("...");
				break;
			}
		}
		String s = stringBuilder.toString();
		if (!s.isEmpty() && !s.endsWith(".")) {
			s = s.substring(0, s.length() - 1);
		}
		getModel().setValue("orgrange", s);
	}

	/**
	 * Adds the organisations selected on the left tree to the right tree. It skips organisations
	 * already on the right and organisations already stored for the controlversionid show
	 * parameter, then redraws the right tree and caches it again.
	 */
	private void singleMoveRight() {
		TreeView leftTree = this.getView().getControl(left_tree_key);
		TreeView rightTree = this.getView().getControl(right_tree_key);
		TreeNode leftTreeRoot = this.getCacheLeftRoot();
		TreeNode rightTreeRoot = getCacheRightRoot();
		Set<String> rightTreeNodeIds = getRightTreeNodeIds();

		// 遍历左侧选中的节点，添加到右侧树
		List<String> selectIds_s = leftTree.getTreeState().getSelectedNodeId();
		List<Long> selectIds = IDUtils.toLongs(selectIds_s);
		Set<Long> hasSelect = new HashSet<>(16);

		// Without a controlversionid show parameter the id stays 0, so only rows stored under 0
		// count as already assigned.
		Long controlversionid = 0L;
		Object controlversion = getFormCustomParam("controlversionid");
		if (controlversion != null) {
			controlversionid = (Long) controlversion;
		}

		try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryAssign",
				"eb_controlversionorg", "orgrange",
				new QFilter[] { new QFilter("orgrange", "in", selectIds).and("controlversionid", "=", controlversionid) },
				null)) {
			while (dataSet.hasNext()) {
				Row next = dataSet.next();
				hasSelect.add(next.getLong("orgrange"));
			}
		}
		selectIds.forEach(selectId -> {
			if (!rightTreeNodeIds.contains(String.valueOf(selectId)) && !hasSelect.contains(selectId)) {
				// The node is looked up in the cached left tree up to MAXLEVEL levels deep, and
				// only a flat copy without children is added.
				TreeNode node = leftTreeRoot.getTreeNode(String.valueOf(selectId), MAXLEVEL);
				rightTreeRoot.addChild(copyTreeNode(node));
			}
		});
		// The right view is cleared and rebuilt from the updated root, because the tree control is
		// replaced as a whole rather than patched.
		rightTree.deleteAllNodes();
		rightTree.addNode(rightTreeRoot);
		rightTree.expand(rightTreeRoot.getId());
		if (hasSelect.size() > 0) {
			this.getView().showTipNotification(ResManager.loadKDString("已跳过已分配的组织。",
					"ControlProcessAssignOrgPlugin_6", "epm-eb-formplugin", new Object[0]), 1000);
		}
		// Recaching also refreshes the id set that the next move and the save read.
		cacheRightRoot(rightTreeRoot);
	}

	/**
	 * A business model is required for bgmd and BG models. When adding, a bgmd model allows one
	 * record per model and business model, and any other model allows one record per model. Each
	 * failure throws and the method otherwise returns true.
	 */
	private boolean checkData() {
		Boolean isBgm = CommonUtils.isBgmdModel(getModelId());
		if (isBgm || ModelUtil.isBGModel(getModelId())) {
			if (getModel().getValue("businessmodel") == null) {
				throw new KDBizException(ResManager.loadKDString("请选择业务模型。", "BgmControldinemsionPlugin_3", "epm-eb-formplugin", new Object[0]));
			}
		}
		if (getView().getFormShowParameter().getStatus().getValue() == OperationStatus.ADDNEW.getValue()) {
			if (isBgm) {
				boolean exists = QueryServiceHelper.exists("eb_bgmcontroldimension",
						new QFilter[] { new QFilter("model", QCP.equals, getModelId()).and("businessmodel",
								QCP.equals, getBussModelId()) });
				if (exists) {
					throw new KDBizException(
							ResManager.loadKDString("该体系已存在相应的控制维度。", "BgmControldinemsionPlugin_2", "epm-eb-formplugin", new Object[0]));
				}
			} else {
				boolean exists = QueryServiceHelper.exists("eb_bgmcontroldimension",
						new QFilter[] { new QFilter("model", QCP.equals, getModelId()) });
				if (exists) {
					throw new KDBizException(ResManager.loadKDString("控制维度已存在。", "BgmControldinemsionPlugin_12", "epm-eb-formplugin", new Object[0]));
				}
			}
		}
		return true;
	}


	/**
	 * Collects the organisation ids on orgId's long number path. The path is split on "!" and each
	 * segment is looked up in numberMap. For example, "01!0101!010102" with includeSelf true
	 * yields the ids of 01, 0101 and 010102; with false, the org's own number is removed first. An
	 * id of 0, or one not in idMap, gives an empty set.
	 */
	public static Set<Long> getParentIds(@NotNull Map<String, Map<String,Object>> numberMap, @NotNull Map<String, Map<String,Object>> idMap, Long orgId, boolean includeSelf) {
		Set<Long> ids = new HashSet<>();
		if (orgId == 0) {
			return ids;
		}
		Map<String,Object> orgUnit = idMap.get(String.valueOf(orgId));
		if (orgUnit == null || orgUnit.get("longnumber") == null) {
			return ids;
		} else {
			String[] numbers = kd.epm.eb.common.utils.StringUtils.toNoEmptyString(orgUnit.get("longnumber")).split("!");
			Set<String> numSets = new HashSet<>();
			if (numbers != null) {
				for (String number : numbers) {
					numSets.add(number);
				}
				if (!includeSelf) {
					numSets.remove(kd.epm.eb.common.utils.StringUtils.toNoEmptyString(orgUnit.get("org.number")));
				}
			}
			for (String number : numSets){
				// Empty segments, such as those from a leading or doubled "!", are skipped.
				if (kd.epm.eb.common.utils.StringUtils.isEmpty(number)) {
					continue;
				}
				orgUnit = numberMap.get(number);
				if (orgUnit != null) {
					Long id = IDUtils.toLong(orgUnit.get("org.id"));
					if (IDUtils.isNotNull(id)) {
						ids.add(id);
					}
				}
			}
		}
		return ids;
	}


	/**
	 * Lists orgId's descendants from childOrgMap, where each path segment maps to every unit whose
	 * long number contains it. For example, if 0101 and 010101 both have segment 0101, the
	 * children of 0101 are [010101]; with hasSelf, 0101 comes first.
	 */
	private List<Map<String,Object>> queryChildren(Map<String, Collection<Map<String, Object>>> childOrgMap, Map<String, Map<String, Object>> numberMap, Map<String, Map<String, Object>> idMap, Long orgId, boolean hasSelf) {
		List<Map<String,Object>> childrens = new ArrayList<>();
		if (orgId != null && orgId != 0) {
			Map<String,Object> orgUnit = idMap.get(String.valueOf(orgId));
			if (orgUnit != null) {
				if (hasSelf) {
					childrens.add(orgUnit);
				}
				Collection<Map<String,Object>> orgunits = childOrgMap.get((String) orgUnit.get("org.number"));
				if (orgunits != null){
					for(Map<String,Object> o : orgunits) {
						// childOrgMap also holds the unit under its own number, so the loop skips
						// it to avoid listing it twice.
						if (orgUnit.get("org.number").equals(o.get("org.number"))) {
							continue;
						}
						childrens.add(o);
					}
				}
			}
		}
		return childrens;
	}

	/**
	 * Builds warnings for organisations in savez that overlap with organisations assigned to other
	 * control dimension records of the parent view's models. An overlap is the same organisation,
	 * an ancestor or a descendant. Ancestors and descendants come either from one full load of the
	 * organisation structure or from one OrgUtils query per organisation.
	 */
	private List<String> checkOrg() {
		Map<Long,String> idAndName =  new HashMap<>(16);
		Map<Long, Set<Long>> longListMap = getexitOrg(idAndName);
		Map<Long, Set<Long>> parentMap = new HashMap<>(16);
		Map<Long, Set<Long>> childMap = new HashMap<>(16);
		
		// 是否一次查询全部组织
		boolean isQueryAllOrg = BgControlLogUtils.isQueryAllOrg();
		Map<String,Map<String,Object>> numberMap = new HashMap<>(16);
		Map<String,Map<String,Object>> idMap = new HashMap<>(16);
		Map<String,Collection<Map<String,Object>>> childOrgMap = new HashMap<>(16);
		// When the full load is chosen, three lookups are built: by number, by id, and from each
		// path segment to every unit below or at it, which queryChildren uses.
		if (isQueryAllOrg) {
			QFBuilder builder = new QFBuilder();
			builder.add(new QFilter("view","=",Long.parseLong(OrgViewTypeEnum.IS_ORGUNIT.getViewType())));
			Collection<Map<String, Object>> orgUnits = OrgUtils.queryOrgUnits("bos_org_structure", builder);
			if (orgUnits != null) {
				for (Map<String, Object> orgUnit : orgUnits) {
					numberMap.put(kd.epm.eb.common.utils.StringUtils.toNoEmptyString(orgUnit.get("org.number")),orgUnit);
					idMap.put(kd.epm.eb.common.utils.StringUtils.toNoEmptyString(orgUnit.get("org.id")),orgUnit);
					String[] numbers = kd.epm.eb.common.utils.StringUtils.toNoEmptyString(orgUnit.get("longnumber")).split("!");
					for (String number: numbers){
						childOrgMap.computeIfAbsent(number,f -> new ArrayList<>(10)).add(orgUnit);
					}
				}
			}
		}
		
		
		for (DynamicObject dynamicObject : savez) {
			Long orgrange = dynamicObject.getLong("orgrange");
			if (orgrange != null && orgrange != 0){
				Set<Long> parentIds = null;
				if (isQueryAllOrg) {
					parentIds = getParentIds(numberMap, idMap,orgrange,true);
				}else {
					parentIds = OrgUtils.getParentIds("bos_org_structure", orgrange, true,OrgViewTypeEnum.IS_ORGUNIT);
				}
				// Both parent lookups include the organisation itself, so it is removed to leave
				// only ancestors.
				parentIds.remove(orgrange);
				parentMap.put(orgrange, parentIds);

				List<Map<String, Object>> maps = null;
				if (isQueryAllOrg) {
					maps = queryChildren(childOrgMap, numberMap, idMap, orgrange, true);
				}else {
					maps = OrgUtils.queryChildren("bos_org_structure", OrgViewTypeEnum.IS_ORGUNIT, orgrange, true);
				}

				Set<Long> childIds = new HashSet<>(maps.size());
				for (Map<String, Object> map : maps) {
					childIds.add((Long) map.get("org.id"));
				}
				// The child lists also include the organisation itself (hasSelf true), so it is
				// removed to leave only descendants.
				childIds.remove(orgrange);
				childMap.put(orgrange, childIds);
			}
		}
		
		Object pkId = null;
		if (isEdit()) {
			pkId = ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId();
		} else if (!savez.isEmpty()) {
			// In add mode saveOrgrange has already stamped the new id onto the rows, so the first
			// row yields the id of the record just saved.
			pkId = String.valueOf(savez.get(0).get("controlversionid"));
		}

		// First pass: gather every organisation id involved in an overlap, so all names can be
		// fetched in a single query.
		Set<Long> ls = new HashSet<>(16);
		Set<Long> hasIds = new HashSet<>(16);
		for (Map.Entry<Long, Set<Long>> map : parentMap.entrySet()) {
			for (Map.Entry<Long, Set<Long>> map1 : longListMap.entrySet()) {
				// pkId comes from the show parameter, or from the saved org rows in add mode, so a
				// String id matches the control version being saved and that version is skipped;
				// ids of any other type never match.
				if (pkId != null && map1.getKey().toString().equals(pkId)) {
					continue;
				}
				ls.clear();
				ls.add(map.getKey());// 当前
				ls.addAll(map.getValue());// 上级
				ls.addAll(childMap.get(map.getKey()));// 下级
				ls.retainAll(map1.getValue());
				if (!ls.isEmpty()) {
					hasIds.add(map.getKey());//当前
					hasIds.addAll(ls);
				}
			}
		}
		// Names come from the organisation structure and are keyed by org id; an id without a row
		// prints as null in the message.
		QFilter qf = new QFilter("org.id", "in", hasIds);
		Map<Long, String> orgNameMap = new HashMap<>(hasIds.size());

		try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryOrgUnitMap",
				"bos_org_structure", "id,org.id,number,org.name", qf.toArray(), null)) {
			while (dataSet.hasNext()) {
				Row next = dataSet.next();
				orgNameMap.put(next.getLong("org.id"), next.getString("org.name"));
			}
		}
		List<String> detail = new ArrayList<>(orgNameMap.size());
		// Second pass: for each saved organisation and each other record, add numbered messages
		// for a direct match, for each overlapping ancestor and for each overlapping descendant.
		// The number is detail.size() + 1, so messages count 1, 2, 3 in order.
		for (Map.Entry<Long, Set<Long>> map : parentMap.entrySet()) {
			Set<Long> value = map.getValue();
			for (Map.Entry<Long, Set<Long>> map1 : longListMap.entrySet()) {
				if (pkId != null && map1.getKey().toString().equals(pkId)) {
					continue;
				}
				String name = idAndName.get(map1.getKey());
				// idAndName values are "model name#@3@business model name", built in getexitOrg,
				// so index 0 is the model name and index 1 the business model name.
				String[] split = name.split("#@3@");
				String modelName = split[0];
				String businessName = split[1];
				if (map1.getValue().contains(map.getKey())) {
					if (NULL_STR.equals(businessName)) {
						detail.add(ResManager.loadResFormat("%1、组织“%2”已分配体系“%3”下的预算控制维度。",
								"BgmControldinemsionPlugin_18",
								"epm-eb-formplugin",
								new Object[] { detail.size() + 1, orgNameMap.get(map.getKey()),modelName }));
					} else {
						detail.add(ResManager.loadResFormat("%1、组织“%2”已分配体系“%3”下的业务模型“%4”预算控制维度。",
								"BgmControldinemsionPlugin_19",
								"epm-eb-formplugin",
								new Object[] { detail.size() + 1, orgNameMap.get(map.getKey()),modelName, businessName }));
					}
				}

				// 判断上级
				ls.clear();
				ls.addAll(value);
				ls.retainAll(map1.getValue());
				// 上级中有已存在的组织
				if (!ls.isEmpty()) {
					for (Long id : ls) {
						if (NULL_STR.equals(businessName)) {
							detail.add(
									ResManager.loadResFormat("%1、组织“%2”的上级组织“%3”已分配体系“%4”下的预算控制维度。",
											"BgmControldinemsionPlugin_20",
											"epm-eb-formplugin",
											new Object[] { detail.size() + 1, orgNameMap.get(map.getKey()),
													orgNameMap.get(id),modelName }));
						} else {
							detail.add(
									ResManager.loadResFormat("%1、组织“%2”的上级组织“%3”已分配体系“%4”下的业务模型“%5”预算控制维度。",
											"BgmControldinemsionPlugin_21",
											"epm-eb-formplugin",
											new Object[] { detail.size() + 1, orgNameMap.get(map.getKey()),
													orgNameMap.get(id),modelName, businessName }));
						}
					}
				}

				// 判断下级
				ls.clear();
				ls.addAll(childMap.get(map.getKey()));
				ls.retainAll(map1.getValue());
				if (!ls.isEmpty()) {
					for (Long id : ls) {
						if (NULL_STR.equals(businessName)) {
							detail.add(ResManager.loadResFormat("%1、组织“%2”的下级组织“%3”已分配体系“%4”下的预算控制维度。",
									"BgmControldinemsionPlugin_22",
									"epm-eb-formplugin",
									new Object[] { detail.size() + 1, orgNameMap.get(map.getKey()),
											orgNameMap.get(id),modelName }));
						} else {
							detail.add(
									ResManager.loadResFormat("%1、组织“%2”的下级组织“%3”已分配体系“%4”下的业务模型“%5”预算控制维度。",
											"BgmControldinemsionPlugin_23",
											"epm-eb-formplugin",
											new Object[] { detail.size() + 1, orgNameMap.get(map.getKey()),
													orgNameMap.get(id),modelName, businessName }));
						}
					}
				}
			}
		}
		return detail;
	}


	/**
	 * Maps each control dimension record of the parent view's models to the set of organisation
	 * ids assigned to it, and fills idAndName with its joined model and business model names. For
	 * example, rows (v1, o1), (v1, o2), (v2, o1) give {v1: {o1, o2}, v2: {o1}}. Records without
	 * organisations are absent from the map.
	 */
	public Map<Long, Set<Long>> getexitOrg(Map<Long,String> idAndName) {
		List<Long> list = new ArrayList<>(16);
		Map<Long, Set<Long>> map = new HashMap<>(16);
		Set<Long> modelIds = ModelUtil.getModelIds(getView().getParentView(), false);
		QFilter modelQf = new QFilter("model","in",modelIds);
		DynamicObjectCollection query = QueryServiceHelper.query("eb_bgmcontroldimension",
				"id,model.name,businessmodel.name",
				
				new QFilter[] { modelQf });
		for (DynamicObject dynamicObject : query) {
			list.add(dynamicObject.getLong("id"));
			idAndName.put(dynamicObject.getLong("id"), dynamicObject.getString("model.name")+"#@3@"+dynamicObject.getString("businessmodel.name"));
		}

		DynamicObjectCollection query1 = QueryServiceHelper.query("eb_controlversionorg",
				"controlversionid,orgrange",
				new QFilter[] { new QFilter("controlversionid", QCP.in, list) });
		for (DynamicObject dynamicObject : query1) {
			long controlversionid = dynamicObject.getLong("controlversionid");
			Set<Long> list1 = map.get(controlversionid);
			if ( list1 == null) {
				list1 = new HashSet<>(8);
				list1.add(dynamicObject.getLong("orgrange"));
				map.put(controlversionid, list1);
			}else {
				list1.add(dynamicObject.getLong("orgrange"));
			}
		}
		return map;
	}

	/**
	 * Creator and create time are set only for new records; modifier and time are updated on every
	 * save.
	 */
	private void setModifierValue() {
		if (getView().getFormShowParameter().getStatus().getValue() == OperationStatus.ADDNEW.getValue()) {
			getModel().setValue("creator", UserUtils.getUserId());
			getModel().setValue("createtime", TimeServiceHelper.now());
		}
		getModel().setValue("modifier", UserUtils.getUserId());
		getModel().setValue("modifiertime", TimeServiceHelper.now());
	}

	/**
	 * Only once per page (the isfirst cache flag), in edit mode for bgmd or BG models, it fills
	 * each row's number and name from the business model's dimensions, matched by the stored
	 * dimension id.
	 */
	private void setEntryValue() {
		if (getView().getFormShowParameter().getStatus().getValue() == OperationStatus.EDIT.getValue()
				&& getPageCache().get("isfirst") == null
				&& (CommonUtils.isBgmdModel(getModelId()) || ModelUtil.isBGModel(getModelId()))) {
			// 获取业务模型维度id和值
			Map<Long, Dimension> businessModelDimidAndDim = getBusinessModelDimidAndDim(false);
			DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
			for (DynamicObject dynamicObject : entryEntity) {
				dynamicObject.set("dimensionnumber",
						businessModelDimidAndDim.get(dynamicObject.getLong("dimensionid")).getNumber());
				dynamicObject.set("dimensionname",
						businessModelDimidAndDim.get(dynamicObject.getLong("dimensionid")).getName());
			}
			getPageCache().put("isfirst", "1");
		}
		this.getView().updateView("entryentity");
	}

	/**
	 * 设置控制维度表头，维度名称过长时截断
	 */
	private void setControlDimValue() {
		// 控制维度实体
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
		StringBuilder stringBuilder = new StringBuilder();
		for (DynamicObject dynamicObject : entryEntity) {
			if (stringBuilder.length() > 190) {
				stringBuilder.append("...");
				break;
			}
			stringBuilder.append(dynamicObject.getString("dimensionname")).append(",");
		}
		String value = "";
		if (stringBuilder.length() > 0 && stringBuilder.length() > 185) {
			value = stringBuilder.substring(0, 185);
		} else {
			value = stringBuilder.toString();
		}
		if (value.endsWith(",")) {
			value = value.substring(0, value.length() - 1);
		}
		getModel().setValue("controldim", value);
	}

	/**
	 * Opens the dimension picker as a modal dialog. It offers only business model dimensions not
	 * already in the grid, and also leaves out InternalCompany for BG models. It passes the count
	 * of user-defined rows already present as "size", with the number filter serialized to Base64.
	 */
	private void openSelectDimPage() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("eb_seldimension");
		CloseCallBack closeCallBack = new CloseCallBack(this, SELECT_DIM);
		List<String> businessModelDimNumber = getBusinessModelDimNumber();
		Map<Long, Dimension> businessModelDimidAndDim = getBusinessModelDimidAndDim(true);
		DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
		int i = 0;
		for (DynamicObject dynamicObject : dynamicObjects) {
			if (dynamicObject == null || dynamicObject.get("dimensionnumber") == null) {
				continue;
			} else {
				// Rows are matched by number to strike offered dimensions, while a row counts as
				// user-defined when its id is not among the business model's system dimensions.
				businessModelDimNumber.remove(dynamicObject.getString("dimensionnumber"));// 减去已经存在的
				if (!businessModelDimidAndDim.containsKey(dynamicObject.getLong("dimensionid"))) {
					++i;// 统计自定义维度数量
				}
			}
		}
		if (CommonUtils.isBgModel(getModelId())) {
			businessModelDimNumber.removeIf(k -> (SysDimensionEnum.InternalCompany.getNumber().equals(k)));// 去除内部公司维度
		}
		QFilter numberQf = new QFilter("number", QCP.in, businessModelDimNumber);
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(numberQf);
		showParameter.setCustomParam("size", i);
		showParameter.setCustomParam("Qflters", SerializationUtils.serializeToBase64(qFilters));
		showParameter.setCustomParam("model", String.valueOf(this.getModelId()));
		showParameter.setCloseCallBack(closeCallBack);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setShowTitle(true);
		showParameter.setCaption(ResManager.loadKDString("维度选择", "BgmControldinemsionPlugin_5", "epm-eb-formplugin", new Object[0]));
		this.getView().showForm(showParameter);
	}

	/**
	 * Throws when no business model is chosen, since there is then no dimension list to offer.
	 */
	private List<String> getBusinessModelDimNumber() {
		DynamicObjectCollection dynamicObjects = queryBusinessModel();
		if (dynamicObjects == null) {
			throw new KDBizException(ResManager.loadKDString("请先选择业务模型。", "BgmControldinemsionPlugin_6", "epm-eb-formplugin", new Object[0]));
		}
		List<String> dimNumber = new ArrayList<>(16);
		for (DynamicObject dynamicObject : dynamicObjects) {
			dimNumber.add(dynamicObject.getString("viewentry.dimension.number"));
		}
		return dimNumber;
	}

	/**
	 * Maps dimension id to Dimension for the current business model's view entries; with isSys
	 * true, only system dimensions are included.
	 */
	private Map<Long, Dimension> getBusinessModelDimidAndDim(boolean isSys) {
		DynamicObjectCollection dynamicObjects = queryBusinessModel();
		Map<Long, Dimension> idAndDim = new HashMap<>(16);
		for (DynamicObject dynamicObject : dynamicObjects) {
			if (isSys) {
				if (dynamicObject.getBoolean("viewentry.dimension.issysdimension")) {
					idAndDim.put(dynamicObject.getLong("viewentry.dimension.id"),
							new Dimension(dynamicObject.getLong("viewentry.dimension.id"),
									dynamicObject.getString("viewentry.dimension.name"),
									dynamicObject.getString("viewentry.dimension.number")));
				}
			} else {
				idAndDim.put(dynamicObject.getLong("viewentry.dimension.id"),
						new Dimension(dynamicObject.getLong("viewentry.dimension.id"),
								dynamicObject.getString("viewentry.dimension.name"),
								dynamicObject.getString("viewentry.dimension.number")));
			}
		}
		return idAndDim;
	}

	/**
	 * Unlike the business model lookup, this covers every dimension of the model, so any id
	 * returned by the picker can be resolved.
	 */
	private Map<Long, Dimension> getModelDimidAndDim() {
		DynamicObjectCollection dynamicObjects = queryDimension();
		Map<Long, Dimension> idAndDim = new HashMap<>(16);
		for (DynamicObject dynamicObject : dynamicObjects) {
			idAndDim.put(dynamicObject.getLong("id"),
					new Dimension(dynamicObject.getLong("id"), dynamicObject.getString("name"),
							dynamicObject.getString("number")));
		}
		return idAndDim;
	}

	private DynamicObjectCollection queryDimension() {
		return QueryServiceHelper.query("epm_dimension", "id,number,name,issysdimension",
				new QFilter[] { new QFilter("model", QCP.equals, getModelId()) });
	}

	/**
	 * The model id arrives as a Long in the KEY_MODEL_ID show parameter; without it, the model
	 * field is set to null.
	 */
	private void setModelValue() {
		Long customParam = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		this.getModel().setValue("model", customParam);
	}

	/**
	 * Despite its name, this only writes the localized label into textfield; it does not change
	 * whether any field is enabled.
	 */
	private void setEnableFiled() {
		this.getModel().setValue("textfield", ResManager.loadKDString("业务单元", "BgmControldinemsionPlugin_8", "epm-eb-formplugin", new Object[0]));
	}

	/**
	 * Business model lookups are limited to the chosen model and leave out business models that
	 * already have a control dimension record; with no model, the lookup is cancelled. Model
	 * lookups are limited to models for which the user holds the permission item of the current
	 * status (add or edit).
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		if ("businessmodel".equals(key)) {
			List<QFilter> filters = ((BasedataEdit) e.getSource()).getQFilters();
			if (filters == null) {
				filters = new ArrayList<QFilter>(16);
			}
			Long model = getModelId();
			if (IDUtils.isEmptyLong(model)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择预算体系。", "BgmControldinemsionPlugin_25", "epm-eb-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			filters.add(new QFilter("model", QCP.equals, model));
			DynamicObjectCollection bgmControlDim = QueryServiceHelper.query("eb_bgmcontroldimension",
					"id,businessmodel", new QFilter[] { new QFilter("model", QCP.equals, model) });
			List<Long> businessModelIds = new ArrayList<>(bgmControlDim.size());
			if (CollectionUtils.isNotEmpty(bgmControlDim)) {
				for (DynamicObject dynamicObject : bgmControlDim) {
					businessModelIds.add(dynamicObject.getLong("businessmodel"));
				}
				// The not_in filter is added only when records exist, because the list of used ids
				// would otherwise be empty.
				filters.add(new QFilter("id", QCP.not_in, businessModelIds));
			}
			showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
			showParameter.setShowApproved(false);
			showParameter.setShowUsed(false);
		} else if ("model".equals(key)) {
			List<QFilter> filters = ((BasedataEdit) e.getSource()).getQFilters();
			if (filters == null) {
				filters = new ArrayList<QFilter>(16);
			}
			// In a status other than ADDNEW or EDIT the set stays empty, so the in filter offers
			// no models.
			Set<Long> modelIds = new HashSet<>(16);
			if (this.getView().getFormShowParameter().getStatus().getValue() == OperationStatus.ADDNEW.getValue()) {
				modelIds = ModelUtil.getModelIdsWithPermItem("eb_controldimlist", ModelUtil.queryApp(this.getView().getParentView()),
						"47156aff000000ac");
			} else if (this.getView().getFormShowParameter().getStatus().getValue() == OperationStatus.EDIT.getValue()) {
				modelIds = ModelUtil.getModelIdsWithPermItem("eb_controldimlist", ModelUtil.queryApp(this.getView().getParentView()),
						"4715a0df000000ac");
			}
			filters.add(new QFilter("id", QCP.in, modelIds));
			showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
			showParameter.setShowApproved(false);
			showParameter.setShowUsed(false);
			NewF7Utils.dealSelectRows(showParameter, e);
		}
	}

	/**
	 * A new business model clears the grid and fills it with its system dimensions, except
	 * InternalCompany; clearing it leaves the grid empty. A new model clears the grid and the
	 * business model, makes both controls visible again and then reapplies the rules of the new
	 * model type.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		if (BUSINESSMODEL.equals(key)) {
			getModel().deleteEntryData("entryentity");
			DynamicObjectCollection dynamicObjects = queryBusinessModel();
			if (dynamicObjects == null) {
				return;
			}
			// 获取业务模型业务维度
			List<Dimension> sysDim = new ArrayList<>(16);
			getDimensions(dynamicObjects, sysDim, false);
			// 添加行
			addLine(sysDim.size());
			// 赋维度数据
			setEntityValue(sysDim);
		} else if ("model".equals(key)) {
			// Clearing the model field is ignored, so the grid keeps its rows until another model
			// is chosen.
			if (e.getChangeSet()[0].getNewValue() == null) {
				return;
			}
			getModel().deleteEntryData("entryentity");
			getView().setVisible(true, new String[] { BUSINESSMODEL, ADVCONTOOLBARAP });
			getModel().setValue(BUSINESSMODEL, null);
			setEnableFiled();
			// setVisable runs after both controls were made visible, so it hides them again only
			// for plain models.
			setVisable();
			setDimensionByEb();
			if (ModelUtil.isBGModel(getModelId())) {
				DynamicObject val = BusinessDataServiceHelper.loadSingleFromCache("eb_businessmodel",
						"id,number,name", new QFilter[] { new QFilter("model", QCP.equals, getModelId()) });
				getModel().setValue("businessmodel", val);
				getView().setVisible(false, new String[] { BUSINESSMODEL });
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		if (SELECT_DIM.equals(actionId)) {
			Object returnData = evt.getReturnData();
			addDimension(returnData);
		}
	}

	/**
	 * Appends one row for each dimension id returned by the picker, in the picker's order. For
	 * example, ids [7, 9] fill new rows with the number, name and id of dimensions 7 and 9. A null
	 * return, when the dialog is closed without a choice, adds nothing.
	 */
	private void addDimension(Object returnData) {
		List<Long> ids = null;
		if (returnData != null) {
			ids = (List<Long>) returnData;
			Map<Long, Dimension> businessModelDimidAndDim = getModelDimidAndDim();
			int[] ints = addLine(ids.size());
			for (int i = 0; i < ints.length; i++) {
				getModel().setValue("dimensionnumber", businessModelDimidAndDim.get(ids.get(i)).getNumber(), ints[i]);
				getModel().setValue("dimensionname", businessModelDimidAndDim.get(ids.get(i)).getName(), ints[i]);
				getModel().setValue("dimensionid", businessModelDimidAndDim.get(ids.get(i)).getId(), ints[i]);
			}
			this.getView().updateView("entryentity");
		} else {
			return;
		}
	}

	/**
	 * Fills grid row i from list item i. Callers clear the grid before addLine so the row count
	 * equals the list size; extra rows without a matching item would fail.
	 */
	private void setEntityValue(List<Dimension> sysDim) {
		// 获取动态控制维度实体
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
		for (int i = 0; i < entryEntity.size(); i++) {
			((DynamicObject) entryEntity.get(i)).set("dimensionnumber", sysDim.get(i).getNumber());
			((DynamicObject) entryEntity.get(i)).set("dimensionname", sysDim.get(i).getName());
			((DynamicObject) entryEntity.get(i)).set("dimensionid", sysDim.get(i).getId());
		}
		this.getView().updateView("entryentity");
	}

	/**
	 * Creates size new grid rows and returns their indexes for addDimension. Outside ADDNEW, for
	 * plain models, it first deletes the existing rows, so the new rows replace them.
	 */
	private int[] addLine(int size) {
		if (this.getView().getFormShowParameter().getStatus().getValue() != OperationStatus.ADDNEW.getValue()
				&& !CommonUtils.isBgmdModel(getModelId()) && !ModelUtil.isBGModel(getModelId())) {
			getModel().deleteEntryData("entryentity");
		}
		this.getModel().beginInit();
		int[] ints = getModel().batchCreateNewEntryRow("entryentity", size);
		this.getModel().endInit();
		return ints;
	}

	/**
	 * System dimensions other than InternalCompany go into sysDim; user-defined dimensions are
	 * returned. Rows keep the dseq order of queryBusinessModel.
	 */
	private List<Dimension> getDimensions(DynamicObjectCollection dynamicObjects, List<Dimension> sysDim,
			boolean isAll) {
		List<Dimension> list = new ArrayList<>(16);
		for (DynamicObject dynamicObject : dynamicObjects) {
			Dimension dimension = new Dimension(dynamicObject.getLong("viewentry.dimension.id"),
					dynamicObject.getString("viewentry.dimension.name"),
					dynamicObject.getString("viewentry.dimension.number"));
			if (dynamicObject.getBoolean("viewentry.dimension.issysdimension")) {
				if (!SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
					sysDim.add(dimension);
				}
			} else {
				list.add(dimension);
			}
		}
		return list;
	}

	/**
	 * 获取业务模型视图实体
	 */
	private DynamicObjectCollection queryBusinessModel() {
		Object value = getModel().getValue("businessmodel");
		Long id = 0L;
		if (value != null) {
			id = ((DynamicObject) value).getLong("id");
			DynamicObjectCollection query = QueryServiceHelper.query("eb_businessmodel",
					"id,viewentry.dimension.id,viewentry.dimension.name,viewentry.dimension.number,viewentry.dimension.issysdimension",
					new QFilter[] { new QFilter("id", QCP.equals, id)
							.and(new QFilter("viewentry.dimension.number", QCP.is_notnull, "")) },
					"viewentry.dimension.dseq");
			return query;
		}
		return null;
	}

	/**
	 * Returns 0 when no model is chosen; callers test this with IDUtils.isEmptyLong.
	 */
	@Override
	public Long getModelId() {
		DynamicObject model = (DynamicObject) getModel().getValue("model");
		if (model != null) {
			return model.getLong("id");
		}
		return 0L;
	}


	/**
	 * True when at least one organisation row is pending; saveOrgrange then saves rather than
	 * deletes.
	 */
	public boolean isExitOrg() {
		if (savez.size() == 0) {
			return false;
		}
		return true;
	}

	/**
	 * The trees are built again every time the setorg tab is selected, so they reflect the current
	 * cache and database state.
	 */
	private void addTabListeners() {
		Tab tab = (Tab) getControl("dimset");
		tab.addTabSelectListener(new TabSelectListener() {
			@Override
			public void tabSelected(TabSelectEvent arg0) {
				if ("setorg".equals(arg0.getTabKey())) {
					// 初始化左树，放置分配组织数据
					initLeftTree();
					// 初始化右树，放置已分配组织数据
					initRightTree();
				}
			}

		});
	}

	/**
	 * Builds the left organisation tree for view type "15". In edit mode the record's assigned
	 * numbers are first cached as assignAllNumbers, which createNode reads while the child map is
	 * built. When the assignNumbers key holds no value, each of those organisations is drawn grey,
	 * disabled and ticked.
	 */
	private void initLeftTree() {
		TreeView leftTree = getControl(left_tree_key);
		TreeNode root = getLeftRoot();
		if (isEdit()) {
			Set<String> assignOrgNumbers = getAssignOrgNumbersByVersion(
					Long.parseLong((String) ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId()));
			cacheAllAssignNumbers(assignOrgNumbers);
		}
		if (root != null) {
			// The children are attached from the parent-id map recursively, so the whole tree is
			// built in memory before the control receives it.
			Map<String, List<TreeNode>> orgChildrenTreeDataEB = getOrgChildrenTreeDataEB("15");
			expandleftNextLevel(root, orgChildrenTreeDataEB);
			cacheLeftRoot(root);
			leftTree.addNode(root);
			leftTree.expand(root.getId());
			leftTree.checkNodes(checkNodes);
		}
	}

	/**
	 * The root is the first top-level organisation of view "15". When there is none, a placeholder
	 * root with id "-1" and the localized text for "all" is used.
	 */
	protected TreeNode getLeftRoot() {
		DynamicObjectCollection root = OrgTreeUtils.getSubOrgByParentId("", "15", null, "level", false);
		TreeNode rootNode;
		if (CollectionUtils.isEmpty(root)) {
			LocaleString text = new LocaleString(ResManager.loadKDString("全部", "ControlProcessAssignOrgPlugin_7",
					"epm-eb-formplugin", new Object[0]));
			rootNode = new TreeNode("", "-1", text.getLocaleValue());
		} else {
			DynamicObject orgObj = (DynamicObject) root.get(0);
			rootNode = genTreeNode(orgObj);
			rootNode.setParentid("");
			rootNode.setIsOpened(true);
		}
		return rootNode;
	}

	/**
	 * Uses the org field as the node id, so ids match the org.id keys of the child map built in
	 * getOrgChildrenTreeDataEB.
	 */
	private TreeNode genTreeNode(DynamicObject orgObj) {
		TreeNode rootleft = new TreeNode();
		Long leftRootId = orgObj.getLong("org");
		rootleft.setId(leftRootId.toString());
		rootleft.setLongNumber(orgObj.getString("longNumber"));
		rootleft.setText(orgObj.getString("name"));
		Map<String, String> data = new HashMap<>();
		data.put("isNew", "1");
		data.put("name", orgObj.getString("name"));
		data.put("number", orgObj.getString("longnumber"));
		data.put("id", orgObj.getString("org"));
		rootleft.setData(data);
		return rootleft;
	}

	/**
	 * 缓存编辑时 已分配组织的编码
	 */
	private void cacheAllAssignNumbers(Set<String> numbers) {
		this.getPageCache().put(assignAllNumbers, SerializationUtils.toJsonString(numbers));
	}

	private void cacheAssignNumbers(Set<String> numbers) {
		this.getPageCache().put(assignNumbers, SerializationUtils.toJsonString(numbers));
	}

	/**
	 * Attaches children from the parent-id map depth-first. An empty child list becomes null,
	 * which spreadChild and collapseChild use to recognise leaves.
	 */
	private void expandleftNextLevel(TreeNode parentNode, Map<String, List<TreeNode>> childrenDataMap) {
		List<TreeNode> treeNodes = childrenDataMap.get(parentNode.getId());
		if (treeNodes != null) {
			parentNode.addChildren(treeNodes);
		}
		if (parentNode.getChildren() != null) {
			if (parentNode.getChildren().size() == 0) {
				parentNode.setChildren(null);
			} else {
				for (TreeNode child : parentNode.getChildren()) {
					expandleftNextLevel(child, childrenDataMap);
				}
			}
		}

	}

	protected void cacheLeftRoot(TreeNode rootleft) {
		this.getPageCache().put(leftTree, SerializationUtils.toJsonString(rootleft));
	}

	/**
	 * Groups enabled, unfrozen organisations of the given tree type by parent id. Rows are ordered
	 * by level, sortcode and long number, and only the first row per org id is kept, so a
	 * duplicate lower in the order is dropped.
	 */
	private Map<String, List<TreeNode>> getOrgChildrenTreeDataEB(String ovType) {

		Set<String> allNumbers = getCacheAllAssignNumbers();
		Set<String> numbers = getCacheAssignNumbers();
		Map<String, List<TreeNode>> orgHashMap = new HashMap<>(16);
		Set<String> idset = new HashSet<>(16);

		ORM ormOV = ORM.create();
		QFilter f2 = new QFilter("view.treetype", QCP.equals, ovType);
		QFilter f4 = new QFilter("org.enable", QCP.equals, "1");
		QFilter freezeFilter = new QFilter("isfreeze", QCP.equals, "0");
		QFilter freezeFilter1 = new QFilter("isfreeze", QCP.is_null, null);
		freezeFilter.or(freezeFilter1);
		String selectFields = "org.id,org.name,org.number,org.fcomment,parent.id,isleaf,longNumber,level,isfreeze";
		DataSet ds = ormOV.queryDataSet(OrgViewServiceHelper.class.getName(), "bos_org_structure", selectFields,
				new QFilter[] { f2, f4, freezeFilter }, "level,sortcode,longnumber");
		if (ds != null) {
			try {
				for (Iterator iter = ds.iterator(); iter.hasNext();) {
					Row row = (Row) iter.next();
					String id = row.getString("org.id");
					// 排除重复记录
					if (idset.contains(id)) {
						continue;
					}
					idset.add(id);

					String parentid = row.getString("parent.id");
					String number = row.getString("longNumber");
					String orgNumber = row.getString("org.number");
					String name = row.getString("org.name");

					TreeNode orgLeft = createNode(id, parentid, number, orgNumber, name, allNumbers, numbers);
					List<TreeNode> treeNodeList = orgHashMap.get(parentid);
					if (treeNodeList == null) {
						treeNodeList = new ArrayList<>(16);
						orgHashMap.put(parentid, treeNodeList);
					}
					treeNodeList.add(orgLeft);
				}
			} finally {
				if (ds != null) {
					ds.close();
				}
			}
		}

		return orgHashMap;
	}

	/**
	 * Returns null when nothing is cached; createNode then colours no node.
	 */
	protected Set<String> getCacheAllAssignNumbers() {
		if (StringUtils.isNotEmpty(this.getPageCache().get(assignAllNumbers))) {
			Set<String> assignnumbers = SerializationUtils
					.fromJsonString(this.getPageCache().get(assignAllNumbers), Set.class);
			return assignnumbers;
		}
		return null;
	}

	protected Set<String> getCacheAssignNumbers() {
		if (StringUtils.isNotEmpty(this.getPageCache().get(assignNumbers))) {
			Set<String> assignnumbers = SerializationUtils.fromJsonString(this.getPageCache().get(assignNumbers),
					Set.class);
			return assignnumbers;
		}
		return null;
	}


	/**
	 * 创建树节点
	 */
	private TreeNode createNode(String id, String parentid, String number, String orgNumber, String name,
			Set<String> allNumbers, Set<String> numbers) {
		TreeNode orgLeft = new TreeNode();
		boolean checkNodeFlag = false;
		orgLeft.setId(id);
		orgLeft.setLongNumber(number);
		Map<String, String> data = new HashMap<>(16);
		data.put("name", name);
		data.put("number", orgNumber);
		orgLeft.setData(data);
		orgLeft.setText(orgNumber + " " + name);
		if (allNumbers != null && allNumbers.contains(orgNumber)) {
			if (numbers != null && numbers.contains(orgNumber)) {//已分配
				data.put("color", "green");
				orgLeft.setColor("green");
			} else { // 分配了，但非我们能操作的
				data.put("color", "grey");
				orgLeft.setColor("grey");
				orgLeft.setDisabled(true);
				orgLeft.setCheckable(true);
				checkNodeFlag = true;
			}
		}
		orgLeft.setParentid(parentid);
		if (checkNodeFlag) {
			checkNodes.add(orgLeft);
		}
		return orgLeft;
	}

	/**
	 * The isJoin flag records that the organisation tab was opened. baritemconfirmByVersion then
	 * trusts the cached right tree instead of reloading the saved organisations.
	 */
	private void initRightTree() {
		TreeView rightTree = getControl(right_tree_key);
		TreeNode root = getRigthRoot();
		this.getPageCache().put("isJoin", "1");
		if (isEdit()) {
			expandrightNextlevelByVersion(root,
					Long.parseLong((String) ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId()));
		}
		cacheRightRoot(root);
		rightTree.addNode(root);
		rightTree.expand(root.getId());
	}

	/**
	 * A new root with id "-1" is built on every call, so the stored children are attached afresh
	 * each time.
	 */
	protected TreeNode getRigthRoot() {
		TreeNode rightTreeNode = new TreeNode();
		rightTreeNode.setId("-1");
		rightTreeNode.setText(ResManager.loadKDString("已分配组织", "ControlProcessAssignOrgPlugin_8",
				"epm-eb-formplugin", new Object[0]));
		return rightTreeNode;
	}

	/**
	 * Any status other than ADDNEW counts as edit, including view mode.
	 */
	private boolean isEdit() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		OperationStatus billstatus = formShowParameter.getStatus();
		if (!OperationStatus.ADDNEW.equals(billstatus)) {
			return true;
		}
		return false;
	}

	/**
	 * Replaces the root's children with one flat node per organisation stored for the record; each
	 * id is the organisation id and each text is "number name".
	 */
	private void expandrightNextlevelByVersion(TreeNode root, Long controlversionid) {
		QFBuilder qfBuilder = new QFBuilder();
		if (controlversionid != null) {
			qfBuilder.add(new QFilter("controlversionid", QCP.equals, controlversionid));
		}
		DynamicObjectCollection result = QueryServiceHelper.query("eb_controlversionorg",
				"id,orgrange.name,orgrange.number,orgrange.id", qfBuilder.toArray());
		List<TreeNode> children = new ArrayList<>(16);
		for (DynamicObject dynamicObject : result) {
			Map<String, Object> data = new HashMap<>(16);
			data.put("name", dynamicObject.getString("orgrange.name"));
			data.put("number", dynamicObject.getString("orgrange.number"));
			children.add(new TreeNode(root.getId(), dynamicObject.getString("orgrange.id"),
					dynamicObject.getString("orgrange.number") + " " + dynamicObject.getString("orgrange.name"), data));
		}
		root.setChildren(children);
	}

	/**
	 * Returns an empty set for a null or 0 id, such as a record not yet saved.
	 */
	private Set<String> getAssignOrgNumbersByVersion(Long controlVersionId) {
		Set<String> assignOrgNumbers = new HashSet<>(16);
		if (controlVersionId == null || controlVersionId == 0) {
			return assignOrgNumbers;
		}
		QFBuilder qfBuilder = new QFBuilder();
		if (controlVersionId != null) {
			qfBuilder.add(new QFilter("controlversionid", QCP.equals, controlVersionId));
		}
		DynamicObjectCollection result = QueryServiceHelper.query("eb_controlversionorg",
				"id,orgrange.name,orgrange.number,orgrange.id", qfBuilder.toArray());
		for (DynamicObject dynamicObject : result) {
			assignOrgNumbers.add(dynamicObject.getString("orgrange.number"));
		}
		return assignOrgNumbers;
	}

	/**
	 * Walks the nodes from TreeSearchUtil.getQueue, resets each child's parent id and caches four
	 * values: the tree JSON, child id to name (despite the variable's name), the set of names and
	 * the set of ids. The ids key is spelled "rigthTreeNodeIds" and must match
	 * getRightTreeNodeIds.
	 */
	protected void cacheRightRoot(TreeNode rootRight) {
		Queue<TreeNode> queue = TreeSearchUtil.getQueue(rootRight);
		Set<String> nodeIds = new HashSet<>();
		Set<String> nodeNames = new HashSet<>(16);
		Map<String, String> IdandNumber = new HashMap<>(16);
		while (!queue.isEmpty()) {
			TreeNode node = queue.poll();
			List<TreeNode> children = node.getChildren();
			if (children != null) {
				for (TreeNode child : children) {
					child.setParentid(node.getId());// 重新设置子节点的parentid
					nodeIds.add(child.getId());
					nodeNames.add((String) ((Map) child.getData()).get("name"));
					IdandNumber.put(child.getId(), (String) ((Map) child.getData()).get("name"));
				}
			}
		}
		nodeIds.remove(rootRight.getId());
		this.getPageCache().put("righttree", SerializationUtils.toJsonString(rootRight));
		this.getPageCache().put("rightTreeNodeIdAndName", ObjectSerialUtil.toByteSerialized(IdandNumber));
		this.getPageCache().put("rightTreeNodeNames", ObjectSerialUtil.toByteSerialized(nodeNames));
		this.getPageCache().put("rigthTreeNodeIds", ObjectSerialUtil.toByteSerialized(nodeIds));
	}

	/**
	 * Returns null until initLeftTree has cached a tree; spreadAll and collapseAll then do
	 * nothing.
	 */
	protected TreeNode getCacheLeftRoot() {
		if (StringUtils.isNotEmpty(this.getPageCache().get(leftTree))) {
			TreeNode leftRoot = SerializationUtils.fromJsonString(this.getPageCache().get(leftTree), TreeNode.class);
			return leftRoot;
		}
		return null;
	}

	protected TreeNode getCacheRightRoot() {
		TreeNode rightRoot = SerializationUtils.fromJsonString(this.getPageCache().get("righttree"), TreeNode.class);
		return rightRoot;
	}

	/**
	 * Returns the cached right-tree ids. If nothing is cached yet it stores an empty set and
	 * returns a new empty set, so a save made before the tab was opened starts from no
	 * organisations.
	 */
	private Set<String> getRightTreeNodeIds() {
		Set<String> nodeIds = null;
		String nodeIdsStr = this.getPageCache().get("rigthTreeNodeIds");
		if (nodeIdsStr == null) {
			nodeIds = new HashSet<>(16);
			this.getPageCache().put("rigthTreeNodeIds", ObjectSerialUtil.toByteSerialized(nodeIds));
		} else {
			if (((HashSet) ObjectSerialUtil.deSerializedBytes(nodeIdsStr)).size() != 0) {
				nodeIds = (Set<String>) ObjectSerialUtil.deSerializedBytes(nodeIdsStr);
			} else {
				nodeIds = new HashSet<>(16);
			}
		}
		return nodeIds;
	}

	/**
	 * 复制树节点
	 * 
	 */
	private TreeNode copyTreeNode(TreeNode node) {
		TreeNode newNode = new TreeNode();
		if ("red".equals(node.getColor())) {
			return null;
		}
		 newNode.setId(node.getId());
		 newNode.setText(node.getText());
		 newNode.setData(node.getData());
		return newNode;
	}

	/**
	 * Removes the organisations ticked on the right tree, which uses ticked nodes rather than
	 * selected ones, redraws and recaches it. It then updates the matching left-tree tick state
	 * and caches the left tree again.
	 */
	private void singleMoveLeft() {
		TreeView rightTree = getView().getControl(right_tree_key);
		List<String> checkOrgIds = rightTree.getTreeState().getCheckedNodeIds();
		if (checkOrgIds.size() == 0) {
			getView().showTipNotification(
					ResManager.loadKDString("请至少选择右侧的一个节点。", "ControlProcessAssignOrgPlugin_5", "epm-eb-formplugin",
							new Object[0]));
			return;
		}
		// 删除右侧树
		TreeNode rightTreeNode = this.getCacheRightRoot();
		checkOrgIds.forEach(orgId -> rightTreeNode.deleteChildNode(orgId));
		rightTree.deleteAllNodes();
		rightTree.addNode(rightTreeNode);
		rightTree.expand(rightTreeNode.getId());
		cacheRightRoot(rightTreeNode);
		// 同步左树中对应节点的勾选状态
		TreeView leftTree = getControl(left_tree_key);
		TreeNode leftRoot = this.getCacheLeftRoot();
		TreeUtils.changeLeafTreeCheckNodes(leftTree, leftRoot, checkOrgIds);
		cacheLeftRoot(leftRoot);
	}

	/**
	 * Marks the root and every node with children as opened, then redraws the left tree. The
	 * cached copy is not rewritten, so the next reload from the cache shows the stored open state
	 * again.
	 */
	protected void spreadAll() {
		TreeNode leftRoot = this.getCacheLeftRoot();
		if (leftRoot == null) {
			return;
		}
		TreeView treeleft = getView().getControl(left_tree_key);
		if (leftRoot.getChildren() != null) {
			leftRoot.setIsOpened(true);
			spreadChild(leftRoot, treeleft);
		}
		treeleft.deleteAllNodes();
		treeleft.addNode(leftRoot);
	}

	protected void spreadChild(TreeNode leftRoot, TreeView treeleft) {
		leftRoot.getChildren().forEach(new Consumer<TreeNode>() {

			@Override
			public void accept(TreeNode t) {
				if (t.getChildren() != null) {
					t.setIsOpened(true);
					spreadChild(t, treeleft);
				}
			}
		});
	}

	/**
	 * Closes every node with children below the root but leaves the root's own open state
	 * unchanged, so the first level stays visible.
	 */
	protected void collapseAll() {
		TreeNode leftRoot = this.getCacheLeftRoot();
		if (leftRoot == null) {
			return;
		}
		TreeView treeleft = getView().getControl(left_tree_key);
		if (leftRoot.getChildren() != null) {
			collapseChild(leftRoot, treeleft);
		}
		treeleft.deleteAllNodes();
		treeleft.addNode(leftRoot);
	}

	protected void collapseChild(TreeNode leftRoot, TreeView treeleft) {
		leftRoot.getChildren().forEach(new Consumer<TreeNode>() {

			@Override
			public void accept(TreeNode t) {
				if (t.getChildren() != null) {
					t.setIsOpened(false);
					collapseChild(t, treeleft);
				}
			}
		});
	}

	/**
	 * Turns the right-tree organisation ids into pending eb_controlversionorg rows in savez. In
	 * edit mode, when the tab was never opened, it first reloads and caches the saved
	 * organisations. It then adds their ids and stamps the record id on each row. Otherwise the
	 * rows have no record id until saveOrgrange sets it.
	 */
	private void baritemconfirmByVersion() {
		Set<String> choosedOrgIds = getRightTreeNodeIds();
		Long controlversionids = null;
		if (isEdit() && this.getPageCache().get("isJoin") == null) {
			TreeNode root = getRigthRoot();
			expandrightNextlevelByVersion(root,
					Long.parseLong((String) ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId()));
			// Caching the reloaded tree before the id-to-name map is read makes the saved
			// organisations' names available to setValueToOrgRange.
			cacheRightRoot(root);
			controlversionids = Long.parseLong(
					((BaseShowParameter) this.getView().getFormShowParameter()).getPkId().toString());
			DynamicObjectCollection query = QueryServiceHelper.query("eb_controlversionorg", "orgrange",
					new QFilter[] { new QFilter("controlversionid", QCP.equals, controlversionids) });
			for (DynamicObject dynamicObject : query) {
				choosedOrgIds.add(dynamicObject.getString("orgrange"));
			}
		}
		rightTreeNodeIdAndName = getRightTreeNodeIdAndName();
		Object finalControlversionids = controlversionids;
		choosedOrgIds.forEach(id -> {
			DynamicObject save = BusinessDataServiceHelper.newDynamicObject("eb_controlversionorg");
			save.set("orgrange", id);
			if (finalControlversionids != null) {
				save.set("controlversionid", finalControlversionids);
			}
			savez.add(save);
		});
	}

	/**
	 * Reads the cached id-to-name map; if nothing is cached it stores an empty map and returns an
	 * empty map, so every summary name then prints as null.
	 */
	private Map<String, String> getRightTreeNodeIdAndName() {
		Map<String, String> nodeIdAndName = new HashMap<>(16);
		String nodeIdsStr = this.getPageCache().get("rightTreeNodeIdAndName");
		if (nodeIdsStr == null) {
			this.getPageCache().put("rightTreeNodeIdAndName", ObjectSerialUtil.toByteSerialized(nodeIdAndName));
		} else {
			nodeIdAndName = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(nodeIdsStr);
		}
		return nodeIdAndName;
	}

	/**
	 * Returns 0 when no business model is chosen; handleControlRuleGroupDimByChangeUserDefinedDim
	 * then leaves out the business model filter.
	 */
	private Long getBussModelId() {
		Object bussmodel = getModel().getValue("businessmodel");
		if (bussmodel != null) {
			return ((DynamicObject) bussmodel).getLong("id");
		}
		return 0L;
	}
}
