/*
 * Runs a list page that shows the variable groups of the chosen model as a tree of dimensions, and
 * shows the variables of the focused group in the "entryentity" grid. initDimensionTree builds the
 * tree and stores three things in the page cache: the serialized root, the next "dseq" and the
 * JSON set of dimension ids. getCurrentNode, search and the dialog openers read these back, so the
 * tree must be built before any of them run. A node click records "currentNodeId", shows or hides
 * the period columns and reloads the grid through refreshBillList; for the budget period dimension
 * it first saves the preset "@BaseY" and "@NextY01" variables when they are missing. Deleting
 * variables or whole groups checks member quotes and asks for confirmation, then finishes in
 * confirmCallBack, which clears the model's variable cache and refreshes the page.
 */
package kd.epm.eb.formplugin.rulemanage.variable;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.common.dao.variable.VariableCacheService;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractListPlugin;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <p>
 * 变量分组管理
 *
 */
public class VariableManagerList extends MainSubAbstractListPlugin implements TreeNodeClickListener, SearchEnterListener {

	/**
	 * Key of the control that opens the model picker in showModelForm.
	 */
	private static final String MODELSELECT = "modelselect";

	/**
	 * Tree toolbar buttons, handled in click: edit, delete and add a group, and step through
	 * search results.
	 */
	private static final String BAR_EDIT = "bar_edit";

	private static final String BAR_DEL = "bar_del";

	private static final String BAR_ADD = "bar_add";

	private static final String BAR_UP = "bar_up";

	private static final String BAR_DOWN = "bar_down";

	/**
	 * List toolbar items, handled in itemClick: add, modify and delete variables, and rebuild the
	 * tree.
	 */
	private static final String BTN_ADD = "btn_add";

	private static final String BTN_MODIFY = "btn_modify";

	private static final String BTN_DEL = "btn_del";

	private static final String BTN_REFRESH = "btn_refresh";

	private static final String TREEVIEW = "treeviewap";

	private static final String SEARCH = "searchap";

	/**
	 * Action id of the model picker's close callback; closedCallBack compares it with the literal
	 * "modelclick".
	 */
	private static final String MODELCLICK = "modelclick";

	/**
	 * Page cache key that holds the serialized root TreeNode; getCurrentNode reads the same key as
	 * the literal "rootNode".
	 */
	private static final String ROOT = "rootNode";

	private static final String MODEL = "model";

	/**
	 * Prepended to a budget period group id to form the id of its period-variables child; code
	 * tests node ids with contains() to choose filters and forms.
	 */
	private final static String SINGLE_LEVEL_PREFIX = "singlelevel:";

	/**
	 * Prepended to a budget period group id to form the id of its year-variables child node.
	 */
	private final static String MULTI_LEVEL_PREFIX = "multilevel:";

	private static final Log log = LogFactory.getLog(VariableManagerList.class);

	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);

		// Routes toolbar item clicks to itemClick, button clicks to click, Enter in the search box
		// to search, and tree node clicks to treeNodeClick.
		this.addItemClickListeners("toolbarap");

		this.addClickListeners(MODELSELECT, BAR_EDIT, BAR_DEL, BAR_ADD, BAR_UP, BAR_DOWN);

		Search dimensionSearch = (Search) this.getControl(SEARCH);

		dimensionSearch.addEnterListener(this);

		TreeView treeView = (TreeView) this.getView().getControl(TREEVIEW);

		treeView.addTreeNodeClickListener(this);

	}

	@Override
	public void afterCreateNewData(EventObject e) {

		super.afterCreateNewData(e);

		// 隐藏偏移量列
		this.getView().setVisible(false, new String[]{"offset"});

		// 体系为空，则用户选择体系。
		if (!setDefaultModel()) {
			// With no model the tree stays empty; picking a model later rebuilds it through
			// propertyChanged.
			return;
		}
		this.updateModelLabel();
		this.refreshAll();
	}

	/**
	 * 设置默认选择体系（要求用户必选体系）。
	 *
	 * @return
	 */
	private boolean setDefaultModel() {
		// Gets the model to preselect from UserSelectUtil; a null-like id leaves the field empty
		// and returns false, so the caller skips building the tree.
		Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL, false);
		if (IDUtils.isNull(modelId)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择体系。", "VariableManagerList_0", "epm-eb-formplugin"));
			return false;
		}
		this.getModel().setValue(MODEL, modelId);
		return true;
	}

	private void updateModelLabel() {
		// Precondition: the model field is already filled, because getString is called on its
		// value without a null check.
		DynamicObject modelObj = (DynamicObject) this.getModel().getValue(MODEL);
		Label modelLabel = (Label) this.getControl("modellabel");
		modelLabel.setText(modelObj.getString("name"));
	}

	@Override
	public Long getModelId() {
		// Returns 0L rather than null when no model is chosen, so callers can pass the result
		// straight into filters and custom params.
		DynamicObject modelObj = (DynamicObject) this.getModel().getValue(MODEL);
		if (modelObj == null) {
			return 0L;
		}
		return modelObj.getLong("id");
	}

	private void showModelForm() {

		// Opens the generic list F7 over "epm_model" as a single-select lookup in a 960x580 modal;
		// the chosen row comes back in closedCallBack under MODELCLICK.
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.setFormId("bos_listf7");
		listShowParameter.setBillFormId("epm_model");
		listShowParameter.setShowApproved(true);
		listShowParameter.setShowUsed(true);
		listShowParameter.setLookUp(true);
		listShowParameter.setMultiSelect(false);
		listShowParameter.setShowTitle(false);
		listShowParameter.getOpenStyle().setShowType(ShowType.Modal);

		StyleCss css = new StyleCss();
		css.setWidth("960px");
		css.setHeight("580px");
		listShowParameter.getOpenStyle().setInlineStyleCss(css);

		listShowParameter.setCloseCallBack(new CloseCallBack(this, MODELCLICK));

		// Reuses the filters set on the model field, so the picker offers the same models as the
		// field itself; a null list becomes empty so ListFilterParameter still gets a list.
		List<QFilter> qFilterList = ((BasedataEdit) this.getControl("model")).getQFilters();
		if (qFilterList == null){
			qFilterList = new ArrayList<>(16);
		}
		listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
		this.getView().showForm(listShowParameter);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case BAR_ADD:
			showAddDimensionPage(null);
			break;
		case BAR_DEL:
			deleteDimension();
			break;
		case BAR_EDIT:
			// "0" is the global root id built in initDimensionTree, so editing the root does
			// nothing.
			TreeNode editNode = getCurrentNode();
			if (editNode != null && "0".equals(editNode.getId())) {
				break;
			}
			// With no focused node, nodeId is null and the group dialog opens in add mode.
			// Otherwise the "id" from the node data opens that group record. The year and period
			// child nodes share their parent's data map, so editing "multilevel:123" opens group
			// 123.
			String nodeId = editNode == null ? null : String.valueOf(((Map<?, ?>) editNode.getData()).get("id"));
			showAddDimensionPage(nodeId);
			break;
		case BAR_UP:
		// Both move buttons go to searchResultMove, which works out the direction from the key.
		case BAR_DOWN:
			searchResultMove(key);
			break;
		case MODELSELECT:
			showModelForm();// 选择模型;
			break;
		default:
			break;
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {

		super.itemClick(evt);

		String key = evt.getItemKey();
		switch (key) {
		case BTN_DEL:
			delete();
			break;
		case BTN_ADD:
		case BTN_MODIFY:
			openAddNewPage(key);
			break;
		case BTN_REFRESH:
			this.refreshAll();
			break;
		// Runs the variable upgrade service on demand.
		case "updatevar":
			updateVar();
			break;
		default:
			break;
		}
	}

	private void updateVar() {
		// Calls the upgrade service with four null arguments; any result that is not an
		// UpgradeResult, null included, ends the method with no message.
		Object retData = DispatchServiceHelper.invokeBizService("epm", "eb", "VariableMemberUpgradeService", "beforeExecuteSqlWithResult", new Object[] {null, null, null, null});
		if (!(retData instanceof UpgradeResult)) {
			return;
		}
		UpgradeResult result = (UpgradeResult) retData;
		if (result.isSuccess()) {
			// 日志记录
			writeLog("update",
					new MultiLangEnumBridge("变量升级","AddVariableMemberPlugin_8", "epm-eb-formplugin"),
					new MultiLangEnumBridge("变量升级成功", "AddVariableMemberPlugin_9", "epm-eb-formplugin"));
			this.getView()
					.showSuccessNotification(ResManager.loadKDString("升级成功", "VariableManagerList_16", "epm-eb-formplugin"));
		} else {
			String errorInfo = result.getErrorInfo();
			// The error info "hasUpdated" means the upgrade already ran, so it is shown as a
			// success rather than an error.
			if ("hasUpdated".equals(errorInfo)) {
				this.getView()
						.showSuccessNotification(ResManager.loadKDString("升级已完成，无需再次升级。", "VariableManagerList_17", "epm-eb-formplugin"));
			} else {
				this.getView()
						.showErrorNotification(ResManager.loadKDString("升级失败，请联系管理员。", "VariableManagerList_18", "epm-eb-formplugin"));
				// Any other failure shows a generic error, and the detail goes only to the log.
				log.info("VariableUpdateError: " + errorInfo);
			}
		}
	}

	/**
	 *  删除变量
	 */
	private void delete() {
		EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
		// Null or empty selection stops here with a tip.
		int[] rows = entryGrid.getSelectRows();
		if (rows == null || rows.length == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择需要删除的行。", "VariableManagerList_1", "epm-eb-formplugin"));
			return;
		}
		Set<Long> varIds = Sets.newHashSetWithExpectedSize(rows.length);
		// Stays 0 until the first row is read, so the dimension is taken from the first selected
		// variable only. refreshBillList fills the grid from a single dimension, so all selected
		// rows share it.
		Long dimensionId = 0L;
		for (int row : rows) {
			DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", row);
			// A preset year variable ("@BaseY" or "@NextY01" with grouptype "2") anywhere in the
			// selection cancels the whole delete, not just that row.
			if ("2".equals(entryRowEntity.getString("grouptype")) && ("@BaseY".equals(entryRowEntity.get("number"))||"@NextY01".equals(entryRowEntity.get("number")))){
				this.getView().showTipNotification(ResManager.loadKDString("预置成员不可删除。", "VariableManagerList_35", "epm-eb-formplugin"));
				return;
			}
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entryRowEntity.getLong("id"), "eb_periodvariable");
			if (dimensionId == 0L){
				dimensionId = dynamicObject.getDynamicObject("dimension").getLong("id");
			}
			varIds.add(entryRowEntity.getLong("id"));
		}
		// Passes the same set as both the target and the starting parents, so all descendants are
		// added to it. For example, selecting A, whose child B has child C, gives {A, B, C}.
		addAllChild(varIds,varIds);
		// The quote check covers the descendants too, so a quoted child blocks deleting its
		// parent.
		QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(QuoteBuilder.build(this.getModelId(), dimensionId, varIds, MemberTypeEnum.VARIABLE));
		if (quote.isHasQuote()){
			this.getView().showMessage(ResManager.loadKDString("变量已被引用，不允许删除。", "VariableManagerList_19", "epm-eb-formplugin"), quote.getMsg(), MessageTypes.Default);
			return;
		}
		// The records are only deleted in confirmCallBack under "VariableDelete", after the user
		// confirms.
		this.getView().showConfirm(ResManager.loadKDString("确定删除选中的变量？", "VariableManagerList_13", "epm-eb-formplugin"),
				MessageBoxOptions.OKCancel, new ConfirmCallBackListener("VariableDelete"));
	}

	private void addAllChild(Set<Long> varIds, Set<Long> parentIds) {
		// Parent ids are matched as strings in the "parentid" filter.
		Set<String> varStringIds = parentIds.stream().map(x -> x.toString()).collect(Collectors.toSet());

		DynamicObjectCollection query = QueryServiceHelper.query("eb_periodvariable", "id", new QFilter("parentid", "in", varStringIds).toArray());
		// Runs one query per tree level; recursion stops when a level returns no children.
		Set<Long> childIds = query.stream().map(var -> var.getLong("id")).collect(Collectors.toSet());
		if (childIds != null && !childIds.isEmpty()) {
			varIds.addAll(childIds);
			addAllChild(varIds,childIds);
		}
	}

	/**
	 * 获取引用的变量
	 *
	 * @param modelNumber
	 * @param dimensionNum
	 * @param selectVarNums
	 * @return
	 */
	private Map<String, String> getReferVariable(String modelNumber, String dimensionNum,
			List<String> selectVarNums) {
		// Maps each quoted member number to the name of the resource that quotes it. When several
		// quote rows share a member number, the last one wins. A null selectVarNums checks every
		// member of the dimension.
		Map<String, String> referVars = new HashMap<>(16);
		QFilter qf = new QFilter("modelnumber", "=", modelNumber);
		qf.and("dimensionnumber", "=", dimensionNum);
		if (selectVarNums != null) {
			qf.and("membernumber", "in", selectVarNums);
		}
		DynamicObjectCollection results = QueryServiceHelper.query("eb_member_quote",
				"id,quotenumber,resource,membernumber", qf.toArray());
		if (!results.isEmpty()) {
			results.forEach(e -> {
				// The stored "resource" index is turned into a readable resource name through
				// MemberQuoteResourceEnum.
				String referSource = MemberQuoteResourceEnum.getEnumByIndex(e.getInt("resource")).getName();
				String memberNum = e.getString("membernumber");
				referVars.put(memberNum, referSource);
			});
		}
		return referVars;
	}

	/**
	 * 新增或修改变量
	 *
	 * @param key
	 */
	private void openAddNewPage(String key) {
		// In add mode the parameter stays blank. In modify mode it is rebuilt from formId and pkId
		// so the form opens the existing record.
		FormShowParameter formShowParameter = new FormShowParameter();
		if (BTN_MODIFY.equals(key)) {
			EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
			int[] rows = entryGrid.getSelectRows();
			// Modify needs exactly one selected row; selecting zero or several rows shows a tip.
			if (rows.length != 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请仅选择一行数据。", "VariableManagerList_5", "epm-eb-formplugin"));
				return;
			}
			String id = this.getModel().getValue("id", rows[0]).toString();
			Map<String, Object> openParameter = new HashMap<>(16);
			openParameter.put("formId", "eb_periodvariable");
			openParameter.put("pkId", id);
			formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
			// Tells the variable form that it is editing, not creating.
			formShowParameter.setCustomParam("isModify", "1");
		}
		formShowParameter.setFormId("eb_periodvariable");
		// "addAndModifyMember" reaches the last branch of closedCallBack, which reloads the grid.
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "addAndModifyMember"));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam(MODEL, this.getModelId());
		// The group check runs after the modify setup, so modify with nothing focused in the tree
		// also stops here.
		TreeNode node = getCurrentNode();
		if (node == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择分组。", "VariableManagerList_34", "epm-eb-formplugin"));
			return;
		}
		// Only adding under a year-variables node switches to "eb_multivariable" with grouptype
		// "2". Modifying there keeps "eb_periodvariable" and sets no grouptype. The
		// period-variables node sets grouptype "1" for both add and modify.
		if (node.getId().contains("multilevel:") && BTN_ADD.equals(key)) {
			formShowParameter.setFormId("eb_multivariable");
			formShowParameter.setCustomParam("grouptype", "2");
		} else if (node.getId().contains("singlelevel:")) {
			formShowParameter.setCustomParam("grouptype", "1");
		}
		@SuppressWarnings("unchecked")
		Map<String, String> dataMap = (Map<String, String>) node.getData();
		// Rejects the budget period group node itself, whose id equals its data "id". Its children
		// carry a prefix, so they pass: for group "123", node "123" is refused but
		// "multilevel:123" is accepted.
		if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dataMap.get("dimensionNumber"))
				&& node.getId().equals(dataMap.get("id"))) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请选择明细分组。", "VariableManagerList_33", "epm-eb-formplugin"));
			return;
		}
		// The dimension id comes from the shared node data, so child nodes pass their parent
		// group's dimension.
		String dimensionId = dataMap.get("dimensionId");
		formShowParameter.setCustomParam("dimension", dimensionId);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 删除维度
	 */
	private void deleteDimension() {
		TreeView treeView = (TreeView) this.getControl(TREEVIEW);
		// Reads the focused id straight from the tree state, before looking the node up in the
		// cached tree.
		String nodeId = treeView.getTreeState().getFocusNodeId();
		if (StringUtils.isEmpty(nodeId)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择需要删除的维度。", "VariableManagerList_7", "epm-eb-formplugin"));
			return;
		}
		// The year and period child nodes are preset groups and cannot be deleted.
		if (nodeId.contains("multilevel:") || nodeId.contains("singlelevel:")){
			this.getView().showTipNotification(ResManager.loadKDString("预置分组不可删除。", "VariableManagerList_41", "epm-eb-formplugin"));
			return;
		}
		// When the focus id is not in the cached tree, the quote check is skipped and the
		// confirmation still appears.
		TreeNode node = getCurrentNode();
		if (node != null) {
			@SuppressWarnings("unchecked")
			Map<String, String> dataMap = (Map<String, String>) node.getData();
			String dimensionId = dataMap.get("dimensionId");
			// Collects every variable of this group's dimension in the current model, because
			// deleting a group removes them all.
			DynamicObjectCollection query = QueryServiceHelper.query("eb_periodvariable", "id,number", new QFilter("model", "=", getModelId()).and("dimension","=",Long.valueOf(dimensionId)).toArray());
			Set<Long> varIds = query.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
			QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(QuoteBuilder.build(this.getModelId(), Long.parseLong(dimensionId), varIds, MemberTypeEnum.VARIABLE));
			if (quote.isHasQuote()){
				this.getView().showMessage(ResManager.loadKDString("变量已被引用，不允许删除。", "VariableManagerList_19", "epm-eb-formplugin"), quote.getMsg(), MessageTypes.Default);
				return;
			}
		}
		// The deletion itself runs in confirmCallBack under "dimensionDelete".
		this.getView().showConfirm(
				ResManager.loadKDString("删除维度同时将会删除该维度的所有变量，是否删除所选择的维度？", "VariableManagerList_8",
						"epm-eb-formplugin"),
				MessageBoxOptions.YesNo, new ConfirmCallBackListener("dimensionDelete"));
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		MessageBoxResult result = event.getResult();
		// 根据返回的结果执行相应操作
		if (MessageBoxResult.Yes != result) {
			return;
		}
		String callBackId = event.getCallBackId();
		// The batch delete helpers fill this map with "title" and "errMessage" when a quote check
		// fails.
		Map<String, String> operationResult = new HashMap<>(16);
		if ("dimensionDelete".equals(callBackId)) {
			TreeNode node = this.getCurrentNode();
			if (node != null) {
				String nodeId = node.getId();
				@SuppressWarnings("unchecked")
				Map<String, String> dataMap = (Map<String, String>) node.getData();
				String dimensionId = dataMap.get("dimensionId");
				// The variables are deleted first, and the group record is deleted only when that
				// succeeds, so a quoted variable keeps both.
				if (batchDeleteVariableByDim(operationResult, null,dimensionId)) {
					DeleteServiceHelper.delete("eb_dimensionvariable",
							new QFilter[] { new QFilter("id", "=", Long.valueOf(nodeId)) });
					// Clears the remembered node so that the rebuilt tree focuses the first group
					// instead of the removed one.
					this.getPageCache().put("currentNodeId", null);
					this.getView().showSuccessNotification(
							ResManager.loadKDString("删除成功。", "VariableManagerList_3", "epm-eb-formplugin"));
					Set<Long> ids = new HashSet<>(16);
					ids.add(Long.valueOf(nodeId));
					// 删除该维度分组的引用记录
					DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
							new Object[] { MemberQuoteResourceEnum.VarDimension.getType(), ids });
					// Clears the model's variable cache once the stored variables have changed.
					VariableCacheService.getInstance().clearCache(getModelId());
					this.refreshAll();
				} else {
					// Joins a fixed prefix with the quote message; the "title" put in
					// operationResult is not used here.
					String message = StringUtils.join(new String[] {
							ResManager.loadKDString("删除变量管理的维度失败：\n", "VariableManagerList_2","epm-eb-formplugin"),
							operationResult.get("errMessage") });
					String title = ResManager.loadKDString("删除失败", "VariableManagerList_4",
							"epm-eb-formplugin");
					this.showOperationResult(title, message);
				}
				// 日志记录
				writeLog("delete", new MultiLangEnumBridge("变量分组删除", "VariableManagerList_38", "epm-eb-formplugin"),
						new MultiLangEnumBridge("变量分组：%1$s，删除成功。", "ExamineListPlugin_56", "epm-eb-formplugin"), new String[] {node.getText()});
			}
		} else if ("VariableDelete".equals(callBackId)) {
			EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
			// Re-reads the grid selection at confirm time.
			int[] rows = entryGrid.getSelectRows();
			if (batchDeleteVariable(operationResult, rows, rows.length)) {
				// 日志记录
				writeLog("delete", new MultiLangEnumBridge("变量删除", "VariableManagerList_39", "epm-eb-formplugin"),
						new MultiLangEnumBridge("变量删除成功", "VariableManagerList_40", "epm-eb-formplugin"));
				this.getView()
						.showSuccessNotification(ResManager.loadKDString("删除成功。", "VariableManagerList_3", "epm-eb-formplugin"));
				VariableCacheService.getInstance().clearCache(getModelId());
				// Only the grid is reloaded; deleting variables leaves the group tree unchanged.
				this.refreshBillList();
			} else {
				this.showOperationResult(operationResult.get("title"), operationResult.get("errMessage"));
			}
		}
	}

	private boolean batchDeleteVariableByDim(Map<String, String> operationResult, Object unused, String dimensionId) {
		// Repeats the quote check at confirm time, against the variables of the dimension as they
		// are now.
		DynamicObjectCollection query = QueryServiceHelper.query("eb_periodvariable", "id,number", new QFilter("model", "=", getModelId()).and("dimension","=",Long.valueOf(dimensionId)).toArray());
		Set<Long> varIds = query.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
		QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(QuoteBuilder.build(this.getModelId(), Long.parseLong(dimensionId), varIds, MemberTypeEnum.VARIABLE));
		if (quote.isHasQuote()){
			operationResult.put("title", ResManager.loadKDString("变量已被引用，不允许删除。", "VariableManagerList_19", "epm-eb-formplugin"));
			operationResult.put("errMessage",quote.getMsg());
			return false;
		}
		// Deletes all variables of the dimension in a single call.
		QFilter qFilter = new QFilter("id", "in", varIds);
		DeleteServiceHelper.delete("eb_periodvariable", new QFilter[] { qFilter });
		return true;
	}


	/**
	 * 批量删除变量
	 *
	 * @param operationResult
	 * @param rows
	 * @param rowSum
	 * @return
	 */
	private boolean batchDeleteVariable(Map<String, String> operationResult, int[] rows, int rowSum) {
		// rows.length is passed as rowSum, so every selected row is read.
		List<Long> selectIds = this.getSelectVarIds(rows, rowSum);
		Set<String> selectIdString = selectIds.stream().map(x -> x.toString()).collect(Collectors.toSet());
		// Loads the selected records with their dimension; descendants are appended below with
		// only id and number.
		DynamicObjectCollection query = QueryServiceHelper.query("eb_periodvariable", "id,number,dimension.id", new QFilter("id", "in", selectIds).toArray());
		queryAllChild(query,selectIdString);
		Long dimensionid = 0L;
		// query.get(0) is a selected record whenever any selected id was found, because the
		// descendants are appended after the selected records.
		if (CollectionUtils.isNotEmpty(query)){
			dimensionid = query.get(0).getLong("dimension.id");
		}
		// The merge keeps the first number for a repeated id. A child that was selected along with
		// its parent appears twice, once from each query, and is kept once.
		Map<Long, String> numberMap = query.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x.getString("number"), (a, b) -> a));
		Set<Long> varIds = numberMap.keySet();
		QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(QuoteBuilder.build(this.getModelId(), dimensionid, varIds, MemberTypeEnum.VARIABLE));
		if (quote.isHasQuote()){
				operationResult.put("title", ResManager.loadKDString("变量已被引用，不允许删除。", "VariableManagerList_19", "epm-eb-formplugin"));
				operationResult.put("errMessage",quote.getMsg());
				return false;
		}
		QFilter qFilter = new QFilter("id", "in", varIds);
		DeleteServiceHelper.delete("eb_periodvariable", new QFilter[] { qFilter });
		return true;
	}

	private void queryAllChild(DynamicObjectCollection baseQuery, Set<String> selectIdString) {
		// Appends each level of children to baseQuery and recurses on their ids as strings; it
		// stops at the first empty level.
		DynamicObjectCollection childQuery = QueryServiceHelper.query("eb_periodvariable", "id,number", new QFilter("parentid", "in", selectIdString).toArray());
		if (childQuery != null && !childQuery.isEmpty()) {
			baseQuery.addAll(childQuery);
			Set<String> childIds = childQuery.stream().map(x -> x.getString("id")).collect(Collectors.toSet());
			queryAllChild(baseQuery,childIds);
		}
	}

	/**
	 * 获取选择的变量Id
	 *
	 * @param rows
	 * @param rowSum
	 * @return
	 */
	private List<Long> getSelectVarIds(int[] rows, int rowSum) {
		List<Long> ids = new ArrayList<>(16);
		// With null rows it reads grid rows 0 to rowSum-1 in order; otherwise it reads
		// rows[0..rowSum-1], so rowSum must not exceed rows.length. Null ids are skipped.
		for (int i = 0; i < rowSum; i++) {
			Object id = this.getModel().getValue("id", rows == null ? i : rows[i]);
			if (id != null) {
				ids.add(Long.valueOf(id.toString()));
			}
		}
		return ids;
	}

	/**
	 * 获取选择的变量Id
	 *
	 * @param numberList
	 * @param rows
	 * @param rowSum
	 * @return
	 */
	private Set<Long> getVariableIdByNumber(List<String> numberList, int[] rows, int rowSum) {
		Set<Long> varIdList = new HashSet<>(16);
		for (int i = 0; i < rowSum; i++) {
			// Uses the same row mapping as getSelectVarIds and keeps the ids of rows whose number
			// is in numberList.
			int row = rows == null ? i : rows[i];
			String number = this.getModel().getValue("number", row).toString();
			if (numberList.contains(number)) {
				varIdList.add(Long.valueOf(this.getModel().getValue("id", row).toString()));
			}
		}
		return varIdList;
	}

	/**
	 * 拼接成员被引用的提示信息
	 *
	 * @param numberMap
	 * @return
	 */
	private String getErrMessage(Map<String, String> numberMap) {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> info : numberMap.entrySet()) {
			// Writes one line per entry, with the quoting resource as %1 and the member number as
			// %2.
			builder.append(ResManager.loadResFormat("%1引用了成员%2\n", "VariableManagerList_15", "epm-eb-formplugin",
					info.getValue(), info.getKey()));
		}
		return builder.toString();
	}

	/**
	 * 显示返回给用户的结果信息
	 *
	 * @param title
	 * @param errMessage
	 */
	private void showOperationResult(String title, String errMessage) {
		FormShowParameter showParameter = new FormShowParameter();
		// Opens the framework's operation result form with the given title and message; its
		// "OperationResult" close lands in the last branch of closedCallBack, which reloads the
		// grid.
		showParameter.setFormId("bos_operationresult");
		showParameter.setCloseCallBack(new CloseCallBack(this, "OperationResult"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("title", title);
		showParameter.setCustomParam("errorMsg", errMessage);
		showParameter.setShowTitle(Boolean.FALSE);
		this.getView().showForm(showParameter);
	}

	/**
	 * 新增或修改维度
	 *
	 * @param nodeId
	 */
	private void showAddDimensionPage(String nodeId) {
		FormShowParameter formShowParameter = new FormShowParameter();
		// A non-empty nodeId opens that "eb_dimensionvariable" record for editing; otherwise a new
		// group is created.
		if (StringUtils.isNotEmpty(nodeId)) {
			Map<String, Object> openParameter = new HashMap<>();
			openParameter.put("formId", "eb_dimensionvariable");
			openParameter.put("pkId", nodeId);
			formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
		}
		formShowParameter.setFormId("eb_dimensionvariable");
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "addAndModifyDimension"));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam(MODEL, this.getModelId());
		// "newSeq" is the next "dseq" worked out in initDimensionTree. For example, existing dseq
		// values 1, 3 and 7 give 8.
		String seq = this.getPageCache().get("newSeq");
		formShowParameter.setCustomParam("dseq", SerializationUtils.fromJsonString(seq, Integer.class));
		// Passes the JSON set of dimension ids that already have a group, as stored in the cache
		// by initDimensionTree.
		formShowParameter.setCustomParam("dimensionIds", this.getPageCache().get("dimensionIds"));
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

		super.closedCallBack(closedCallBackEvent);

		String key = closedCallBackEvent.getActionId();

		if ("modelclick".equals(key)) {
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();

			// A cancelled picker, or any count other than one row, leaves the model unchanged.
			if (returnData == null || returnData.size() != 1) {
				return;
			}

			// The tree rebuild for the new model is left to the MODEL branch of propertyChanged.
			this.getModel().setValue(MODEL, returnData.get(0).getPrimaryKeyValue());

		} else if ("addAndModifyDimension".equals(key)) {
			// The group dialog can change the group set, "dseq" and the dimension set, so the
			// whole tree is rebuilt.
			this.refreshAll();
		} else {
			// Every other action, including the variable dialog and the operation result form,
			// reloads the grid and returns to page 1; setDataChanged(false) keeps the filled rows
			// from counting as user edits.
			this.refreshBillList();
			EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
			this.getModel().setDataChanged(false);
			entryGrid.setPageIndex(1);
		}
	}

	/**
	 * 体系改变后，更新index 需要重置搜索、清空子节点成员。
	 *
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		super.propertyChanged(e);

		String key = e.getProperty().getName();

		if (MODEL.equals(key)) {

			updateModelLabel();

			// Drops the node id from the old model, so the rebuild focuses the first group of the
			// new model.
			getPageCache().put("currentNodeId", null);

			this.refreshAll();

			// Remembers the new model as the user's choice.
			UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), this.getModelId());

			TreeView treeView = (TreeView) this.getView().getControl(TREEVIEW);

			List<Map<String, Object>> selectedNodes = treeView.getTreeState().getSelectedNodes();

			// When no tree node ends up selected, the grid is emptied so rows from the old model
			// do not remain.
			if (selectedNodes.isEmpty()) {
				this.getModel().deleteEntryData("entryentity");
			}
		}
	}

	private void refreshAll() {
		// Only the tree is rebuilt here; the grid reloads through the treeNodeClick that
		// initDimensionTree calls.
		this.refreshTree();
	}

	/**
	 * 选择维度时的维度树的填充。
	 */
	private void refreshTree() {
		this.initDimensionTree();
	}

	/**
	 * 构建维度树并定位到当前节点
	 */
	private void initDimensionTree() {
		TreeView treeView = this.getControl(TREEVIEW);
		// Clears the control before adding the rebuilt root.
		treeView.deleteAllNodes();

		String selects = "id, number,dimension.name, dimension.id, dimension.number, dseq";
		QFilter[] filters = new QFilter[] { new QFilter(MODEL, "=", getModelId()) };
		// Sorted by "dseq", so the last row holds the largest value, which the "newSeq"
		// calculation below relies on.
		DynamicObjectCollection dimensionCollection = QueryServiceHelper.query("eb_dimensionvariable", selects, filters,
				"dseq");
		// 全局根节点
		String rootNodeId = "0";
		TreeNode root = new TreeNode();
		root.setId(rootNodeId);
		root.setParentid(null);
		root.setText(ResManager.loadKDString("维度", "VariableManagerList_9", "epm-eb-formplugin"));
		Map<String, Object> data = new HashMap<>(16);
		Set<String> dimensionSet = new HashSet<>(16);
		data.put("id", rootNodeId);
		data.put("name", root.getText());
		data.put("level", "1");
		root.setData(data);
		// With no groups, the next "dseq" starts at 1.
		if (dimensionCollection == null || dimensionCollection.size() == 0) {
			this.getPageCache().put("newSeq", SerializationUtils.toJsonString(1));
		} else {
			for (DynamicObject dimensionObj : dimensionCollection) {
				List<TreeNode> children = root.getChildren();
				if (children == null) {
					children = new ArrayList<>(16);
					root.setChildren(children);
				}
				TreeNode relationNode = new TreeNode();
				relationNode.setParentid(rootNodeId);
				// The node id is the group record id, which the group edit and delete use as the
				// primary key.
				relationNode.setId(dimensionObj.getString("id"));
				relationNode.setText(
						dimensionObj.getString("dimension.name") + "(" + dimensionObj.getString("number") + ")");
				Map<String, Object> data2 = new HashMap<>(16);
				data2.put("id", dimensionObj.getString("id"));
				data2.put("name", dimensionObj.getString("dimension.name"));
				data2.put("level", "2");
				data2.put("dimensionId", dimensionObj.getString("dimension.id"));
				data2.put("dimensionNumber", dimensionObj.getString("dimension.number"));
				relationNode.setData(data2);

				// Only the budget period group gets the year and period child nodes.
				if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionObj.getString("dimension.number"))) {
					this.initMultiTree(relationNode);
				}
				children.add(relationNode);
				dimensionSet.add(dimensionObj.getString("dimension.id"));
			}
			this.getPageCache().put("newSeq", SerializationUtils
					.toJsonString(dimensionCollection.get(dimensionCollection.size() - 1).getInt("dseq") + 1));
		}
		treeView.addNode(root);
		treeView.expand(rootNodeId);
		// The tree control only reports the focused id, so the full tree is cached as bytes for
		// getCurrentNode and search to rebuild.
		this.getPageCache().put(ROOT, ObjectSerialUtil.toByteSerialized(root));
		this.getPageCache().put("dimensionIds", SerializationUtils.toJsonString(dimensionSet));
		String beforeNodeId = this.getPageCache().get("currentNodeId");
		// 重载
		if (StringUtils.isNotEmpty(beforeNodeId)) {

			// Refocuses the node remembered from the last click, and simulates a click on it so
			// the columns and the grid follow.
			TreeNode treeNode = root.getTreeNode(beforeNodeId, 2);

			treeView.focusNode(treeNode);

			treeNodeClick(new TreeNodeEvent(this, treeNode.getParentid(), treeNode.getId()));

		} else {

			// Otherwise the first group is focused and clicked; with no groups the grid is just
			// emptied.
			if (root.getChildren() != null && root.getChildren().size() > 0) {
				TreeNode node = root.getChildren().get(0);
				treeView.focusNode(node);
				treeNodeClick(new TreeNodeEvent(this, node.getParentid(), node.getId()));
			} else {
				this.getModel().deleteEntryData("entryentity");
			}
		}

	}

	private void initMultiTree(TreeNode relationNode) {

		List<TreeNode> childs = new ArrayList<>(16);

		// The year-variables child has node type "2", and its id is MULTI_LEVEL_PREFIX plus the
		// group id.
		TreeNode childNode1 = new TreeNode();
		childNode1.setParentid(relationNode.getId());
		childNode1.setId(MULTI_LEVEL_PREFIX + relationNode.getId());
		childNode1.setText(ResManager.loadKDString("年变量", "VariableManagerList_31", "epm-eb-formplugin"));
		childNode1.setType("2");

		// Shares the parent's data map, so dimension lookups work on the child, while the "id" in
		// the data stays the group's id.
		childNode1.setData(relationNode.getData());
		// The period-variables child has node type "1", and its id is SINGLE_LEVEL_PREFIX plus the
		// group id.
		TreeNode childNode2 = new TreeNode();
		childNode2.setParentid(relationNode.getId());
		childNode2.setId(SINGLE_LEVEL_PREFIX + relationNode.getId());
		childNode2.setText(
				ResManager.loadKDString("期间变量", "VariableManagerList_32", "epm-eb-formplugin"));
		childNode2.setType("1");

		childNode2.setData(relationNode.getData());

		childs.add(childNode1);
		childs.add(childNode2);
		relationNode.addChildren(childs);
	}

	private void refreshBillList() {
		// Clears the grid first, so every early return below leaves it empty.
		this.getModel().deleteEntryData("entryentity");// 删除数据
		TreeNode node = this.getCurrentNode();
		QFilter qFilter = new QFilter(MODEL, "=", getModelId());
		if (node == null) {
			return;
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> data = (Map<String, Object>) node.getData();
		// The root node has no "dimensionId", so focusing it shows an empty grid.
		if (data.get("dimensionId") == null) {
			return;
		}

		qFilter.and(new QFilter("dimension.id", "=", Long.valueOf(data.get("dimensionId").toString())));
		// The period node shows grouptype other than "2". The year node shows grouptype "2" with
		// periodtype "0". A budget period group node shows the union of both, and any other
		// dimension has no grouptype filter.
		if (node.getId().contains(SINGLE_LEVEL_PREFIX)) {
			qFilter.and(new QFilter("grouptype", "!=", '2'));
		} else if (node.getId().contains(MULTI_LEVEL_PREFIX)) {
			qFilter.and(new QFilter("grouptype", "=", '2').and("periodtype", "=", '0'));
		} else {
			// isBudgetPeriod also saves any missing preset year variables before this query runs.
			if (isBudgetPeriod()) {
				qFilter.and(new QFilter("grouptype", "!=", '2').or(new QFilter("grouptype", "=", '2').and("periodtype", "=", '0')));
			}
		}

		DynamicObjectCollection variableInfos = QueryServiceHelper.query("eb_periodvariable",
				"id, name, number, offset, description,grouptype", new QFilter[] { qFilter }, "number asc");
		if (variableInfos == null || variableInfos.size() == 0) {
			return;
		}
		// Creates all rows at once, then fills them by index in "number" order.
		this.getModel().batchCreateNewEntryRow("entryentity", variableInfos.size());
		int row = 0;
		for (DynamicObject variableInfo : variableInfos) {

			this.getModel().setValue("id", variableInfo.getString("id"), row);
			this.getModel().setValue("name", variableInfo.getString("name"), row);
			this.getModel().setValue("number", variableInfo.getString("number"), row);
			this.getModel().setValue("offset", variableInfo.getString("offset"), row);
			this.getModel().setValue("description", variableInfo.getString("description"), row);
			this.getModel().setValue("grouptype",
					"2".equals(variableInfo.getString("grouptype")) ? "2" : "1", row);
			row++;
		}
		this.getView().updateView("entryentity");
		// The grid is read-only; changes go through the variable dialogs.
		this.getView().setEnable(Boolean.FALSE, new String[] { "entryentity" });
	}

	private TreeNode getCurrentNode() {
		TreeView treeView = this.getControl(TREEVIEW);
		// Rebuilds the cached tree and finds the focused id in it; returns null before the first
		// build.
		TreeNode root = (TreeNode) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("rootNode"));
		return root == null ? null : root.getTreeNode(treeView.getTreeState().getFocusNodeId(), 2);
	}

	private Boolean isBudgetPeriod() {
		TreeNode node = this.getCurrentNode();
		if (node == null) {
			return false;
		}
		@SuppressWarnings("unchecked")
		Map<String, String> data = (Map<String, String>) node.getData();
		// Besides answering the question, this saves the preset year variables for the dimension
		// when they are missing, so every caller triggers that check.
		if (SysDimensionEnum.BudgetPeriod.getNumber().equals(data.get("dimensionNumber"))) {
			this.initMultiVariable(data.get("dimensionId"));
			return true;
		}
		return false;
	}

	@Override
	public void search(SearchEnterEvent event) {

		Search search = (Search) event.getSource();
		String key = search.getKey();

		// Keeps both the trimmed text as typed and its lowercase form; a node matches if its text
		// contains either. Typing "ABC" matches "ABC" or "abc", but not "Abc".
		String textUpper = event.getText().trim();
		String text = textUpper.toLowerCase();
		List<TreeNode> searchResult = new ArrayList<>(16);

		if (SEARCH.equals(key)) {
			TreeNode root = (TreeNode) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(ROOT));
			// Only the group nodes under the root are searched, not the year and period children.
			List<TreeNode> child = root.getChildren();

			if (child != null) {
				for (TreeNode node : child) {
					String message = node.getText();
					if (message.contains(text) || message.contains(textUpper)) {
						searchResult.add(node);
					}
				}
			}
		}
		if (searchResult.size() == 0) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("无相关的维度。", "VariableManagerList_10", "epm-eb-formplugin"));
		} else {
			TreeView treeView = this.getControl(TREEVIEW);
			// Focuses the first match and caches all matches so the up and down buttons can step
			// through them.
			treeView.focusNode(searchResult.get(0));
			this.getPageCache().put("searchResult", ObjectSerialUtil.toByteSerialized(searchResult));
			this.refreshBillList();
		}

	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		String nodeId = evt.getNodeId().toString();
		// Stored so that later tree rebuilds can refocus this node.
		this.getPageCache().put("currentNodeId", nodeId);
		// Only the budget period dimension shows the offset and grouptype columns.
		if (isBudgetPeriod()) {
			this.getView().setVisible(Boolean.TRUE, new String[]{"offset"});
			this.getView().setVisible(Boolean.TRUE, new String[]{"grouptype"});
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[]{"grouptype"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"offset"});
		}
		this.refreshBillList();
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
		// Marks the freshly filled grid as unchanged and returns it to page 1.
		this.getModel().setDataChanged(false);
		entryGrid.setPageIndex(1);
	}

	private void initMultiVariable(String dimensionId) {
		// Collects every new record so that they can be saved in one call.
		Set<DynamicObject> saves = new HashSet<>(19);
		// "@BaseY" is created with offset 0 and periodtype 0. VariableUtils.setChildrens adds its
		// related records to saves, using the new record's id as their parent.
		if (!checkVariable(Long.valueOf(dimensionId), "@BaseY")) {
			DynamicObject dynamicObject = getVariableDynamicObject("@BaseY",
					ResManager.getLocaleString("基准年", "VariableManagerList_36", "epm-eb-formplugin"), dimensionId, 0, 0);
			saves.add(dynamicObject);
			VariableUtils.setChildrens("@BaseY",ResManager.getLocaleString("基准年","VariableManagerList_36","epm-eb-formplugin"),dimensionId,0,saves,getModelId(),getUserId(), dynamicObject.getLong("id"));
		}

		// "@NextY01" is created with offset 1; its children are added the same way.
		if (!checkVariable(Long.valueOf(dimensionId), "@NextY01")) {
			DynamicObject dynamicObject = getVariableDynamicObject("@NextY01",
					ResManager.getLocaleString("向后偏移1年", "VariableManagerList_37", "epm-eb-formplugin"), dimensionId,
					1, 0);
			saves.add(dynamicObject);
			VariableUtils.setChildrens("@NextY01",ResManager.getLocaleString("向后偏移1年","VariableManagerList_37","epm-eb-formplugin"),dimensionId,0,saves,getModelId(),getUserId(), dynamicObject.getLong("id"));
		}
		if (CollectionUtils.isNotEmpty(saves)){
			SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
		}
	}

	private DynamicObject getVariableDynamicObject(String number, ILocaleString name, String dimensionId, int offset,
			int periodType) {
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_periodvariable");
		// The id is assigned before saving, so child records can refer to it in the same batch.
		dynamicObject.set("id", Long.valueOf(GlobalIdUtil.genGlobalLongId()));
		dynamicObject.set("number", number);
		dynamicObject.set("name", name);
		dynamicObject.set("dimension", dimensionId);
		dynamicObject.set("periodtype", Integer.valueOf(periodType));
		// Every record built here is a year variable (grouptype 2), whatever number it is given.
		dynamicObject.set("grouptype", Integer.valueOf(2));
		dynamicObject.set("offset", Integer.valueOf(offset));
		dynamicObject.set("createtime", new Date(System.currentTimeMillis()));
		dynamicObject.set("creater", getUserId());
		dynamicObject.set(MODEL, getModelId());
		dynamicObject.set("parentid", '0');
		return dynamicObject;
	}

	private Boolean checkVariable(Long dimensionId, String number) {
		// True when the model already has a variable with this number under the given dimension.
		return QueryServiceHelper.exists("eb_periodvariable",
				new QFilter(MODEL, "=", getModelId()).and("dimension", "=", dimensionId).and("number", "=", number)
						.toArray());
	}

	private void searchResultMove(String key) {
		// -1 means the focused node is not among the cached search results.
		int index = -1;
		String result = this.getPageCache().get("searchResult");
		if (StringUtils.isEmpty(result)) {
			return;
		}
		TreeView treeView = this.getControl(TREEVIEW);
		String currentNodeId = treeView.getTreeState().getFocusNodeId();
		@SuppressWarnings("unchecked")
		List<TreeNode> resultNodes = (List<TreeNode>) ObjectSerialUtil.deSerializedBytes(result);
		for (int i = 0; i < resultNodes.size(); i++) {
			if (resultNodes.get(i).getId().equals(currentNodeId)) {
				index = i;
				break;
			}
		}

		// When focus has left the results, it jumps back to the first match.
		if (index == -1) {
			treeView.focusNode(resultNodes.get(0));
			this.refreshBillList();
			return;
		}

		// Steps through the results: with [A, B, C] and B focused, up goes to A and down goes to
		// C; the ends show a tip instead of wrapping.
		if (BAR_UP.equals(key)) {
			if (index == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("已是第一个维度。", "VariableManagerList_11", "epm-eb-formplugin"));
				return;
			}
			treeView.focusNode(resultNodes.get(index - 1));
			this.refreshBillList();
		} else {
			if (index == resultNodes.size() - 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("已是最后一个维度。", "VariableManagerList_12", "epm-eb-formplugin"));
				return;
			}
			treeView.focusNode(resultNodes.get(index + 1));
			this.refreshBillList();
		}
	}
}
