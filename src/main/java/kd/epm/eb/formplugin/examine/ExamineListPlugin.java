/*
 * Drives the list page for examine (勾稽关系) records of one model and business model, with a left tab
 * holding either a group tree or a template tree that decides which rows the bill list shows.
 * Opening the page picks a model, then a business model, then fakes a selection of the group tab;
 * that rebuilds the tree and replays a click on the cached node. Tree roots and clicked node ids
 * live in the page cache as JSON and plain ids, so every later handler rebuilds the current node
 * from there. Toolbar actions add, copy, move, enable, disable and delete examines through modal
 * forms whose close and confirm callbacks run the actual writes and reload the page.
 */
package kd.epm.eb.formplugin.examine;

import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.BizModelEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.examine.bo.ExamineBaseInfo;
import kd.epm.eb.common.examine.bo.ExamineViewMember;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.permission.EBPermissionUtils;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractListPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/***
 * 勾稽关系树
 */
public class ExamineListPlugin extends MainSubAbstractListPlugin
		implements BeforeF7SelectListener, TreeNodeClickListener, CreateListDataProviderListener, EBPermission, HyperLinkClickListener {
	private static final Log log=LogFactory.getLog(ExamineListPlugin.class);
	/**
	 * Key of the model basedata field on this page; getCurModelId reads its value and
	 * beforeF7Select routes its F7 through PluginUtils.setModelFilter.
	 */
	protected static final String MODEL_KEY="model";
	private static final String BAR_ADD = "baradd";
	private static final String BAR_COPY = "barcopy";
	private static final String BAR_ENABLE = "barenable";
	private static final String BAR_FORBIDDEN = "barforbidden";
	// 勾稽关系 - 移动
	private static final String BTN_MOVE = "btn_move";
	private static final String BAR_REFRESH = "barrefresh";
	private static final String BAR_DELETE = "bardelete";
	private static final String BAR_EXIT = "barexit";
	private static final String TOOLBARAP = "toolbarap";
	private static final String VARIABLE_SET ="variable_set";
	public static final String EB_EXAMINE  = "eb_examine";
	public static final String EB_EXAMINE_NUMBER_AGC  = "eb_examine_number_agc";
	private static final String BTN_ADD = "btnadd";
	private static final String BTN_EDIT = "btnedit";
	private static final String BTN_DELETE = "btndelete";

	/**
	 * Callback ids handed to showConfirm; confirmCallBack only runs the matching delete when the
	 * dialog returns Yes.
	 */
	private static final String CONFIRM_DELETE_TREE_NODE = "confirmDeleteTreeNode";
	private static final String CONFIRM_DELETE_EXAMINE = "confirmDeleteExamine";

	/**
	 * Custom-parameter key under which openExamineGroupPage passes the serialized clicked group
	 * node to the group form.
	 */
	protected static final String CLICK_NODE_PAGE_PARAM = "clickNodePageParam";
	protected static final String AFTER_AE_EXAMINE = "afterAEExamine";
	public static final  String BUSINESS_MODEL_KEY = "businessmodel";
	/**
	 * 列表唯一标识
	 */
	private static final String BILLLISTKEY = "billlistap";

	/**
	 * 顶部过滤面板
	 */
	private static final String FILTER_CONTAINER = "filtercontainerap";

	private static final String LEFT_TAB = "lefttab";

	private static final String EXAMINE_TAB = "examinetab";

	private static final String TEMPLATE_TAB = "templatetab";

	private static final String EXAMINE_GROUP_TREE = "examinegrouptree";

	private static final String TEMPLATE_TREE = "templatetree";

	private static final String EXAMINE_GROUP_LIST = "examinegrouplist";

	private static final String BIZMODEL_KEY = "bizmodel";
	private static final String BIZMODEL_SWITCH = "bizmodelswitch";

	private static final String BIZMODEL_LABEL = "bizmodlelable";

	//勾稽关系树左侧树点击的节点
	private static final String CACHE_EXAMINE_GROUP_TREE_NODE = "cacheExamineGroupTreeNodeId";
	/**
	 * Page-cache key for the clicked template node id; its partner above holds the clicked group
	 * node id, and getClickNodeFromCache picks between them by a flag.
	 */
	private static final String CACHE_TEMPLATE_TREE_NODE = "cacheTemplateTreeNodeId";
	/**
	 * Page-cache keys holding each left tree's root as a JSON string, written by
	 * putLeftRootToCache after every tree rebuild and read back by getLeftRootFromCache.
	 */
	private static final String CACHE_TEMPLATE_TREE = "cacheTemplateTree";
	private static final String CACHE_EXAMINEGROUP_TREE = "cacheExamineGroupTree";
	/**
	 * Custom-parameter key that carries the whole serialized group tree to the group form opened
	 * by openExamineGroupPage.
	 */
	public static final String CACHE_EXAMINEGROUP_TREE_PARAM = "cacheExamineGroupTreeParam";
	public static final String EXAMINE_GROUP_CLOSECALLBACK = "examineGroupCloseCallBack";
	private static final String EXAMINE_MOVE_CLOSECALLBACK = "examineMoveCloseCallBack";
	/**
	 * Custom-parameter key set only in edit mode; its value is "1" when the edited group is a leaf
	 * by ExamineServiceImpl.isLeaf, otherwise "0".
	 */
	public static final String LOCK_SIGN = "needLockMemberScope";
	/**
	 * Close-callback id for the base-info modal; its return data becomes the examineBaseInfo
	 * parameter of the examine form opened next.
	 */
	public static final String ADD_EXAMINE_BASE_INFO = "addExamineBaseInfo";
	public static final String LABELAP = "labelap";

	/**
	 * Hooks this plugin in as the list's data-provider factory so createListDataProvider can
	 * rewrite each page of rows, and points the filter panel at the eb_examine form.
	 */
	@Override
	public void initialize() {
		super.initialize();
		BillList billList = this.getControl(BILLLISTKEY);
	    billList.addCreateListDataProviderListener(this);
		FilterContainer fc = this.getControl(FILTER_CONTAINER);
		if (fc != null) {
			fc.getContext();
			fc.setBillFormId(EB_EXAMINE);
		}
	}

	/**
	 * Replaces the combo items of the "maindimension" filter column with the current business
	 * model's dimensions, except the internal-company dimension. Each item value is "id-number",
	 * the same shape createListDataProvider later splits on "-". Business errors pass through
	 * unchanged; any other error is logged and rethrown as a generic message carrying the request
	 * trace id.
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		try {
			super.filterContainerInit(args);
			List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
			// 修改基类的筛选列为主维度时的代码
			for (FilterColumn filterColumn : commonFilterColumns) {
				if ("maindimension".equals(filterColumn.getFieldName()) && filterColumn instanceof CommonFilterColumn) {
					// Dimensions are loaded per column match, so a layout with no "maindimension"
					// column makes no dimension lookup at all.
					List<Dimension> dimensionList = this.getIModelCacheHelper().getDimensionListByBusModel(this.getCurBizModel());
					List<ComboItem> comboItemList = dimensionList.stream()
							.filter(x -> !SysDimensionEnum.InternalCompany.getNumber().equals(x.getNumber())).map(dimension -> new ComboItem(new LocaleString(dimension.getName()),
									dimension.getId() + "-" + dimension.getNumber())).collect(Collectors.toList());
					((CommonFilterColumn) filterColumn).setComboItems(comboItemList);
				}
			}
		} catch (KDBizException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
		}
	}

	/**
	 * Registers every UI listener: toolbar, buttons, both model F7 fields, list hyperlinks and
	 * filter, group grid hyperlinks, tab switching, clicks on both trees, and the enter-key search
	 * boxes. The two search boxes each search one tree, and the four search-step buttons are
	 * dispatched in click by their keys.
	 */
	@Override
	public void registerListener(EventObject e) {
		// 添加表格条码丶工具条监听器
		this.addItemClickListeners(TOOLBARAP);
		// 添加按钮事件
		this.addClickListeners(BTN_ADD, BTN_EDIT, BTN_DELETE,BIZMODEL_SWITCH,"searchbefore","searchnext","searchbefore1","searchnext1");
		BasedataEdit dataEdit = this.getControl(MODEL_KEY);
		if (null != dataEdit) {
			dataEdit.addBeforeF7SelectListener(this);
		}
		dataEdit = this.getControl(BIZMODEL_KEY);
		if (null != dataEdit) {
			dataEdit.addBeforeF7SelectListener(this);
		}

		BillList billList = (BillList) this.getControl(BILLLISTKEY);
		billList.addHyperClickListener(this);
		billList.addSetFilterListener(this::setFilter);

		EntryGrid entryGrid = this.getControl(EXAMINE_GROUP_LIST);
		entryGrid.addHyperClickListener(this);

		Tab leftTab = this.getControl(LEFT_TAB);
		leftTab.addTabSelectListener(this::tabSelected);

		this.addTreeNodeClickListener(this,EXAMINE_GROUP_TREE);
		this.addTreeNodeClickListener(this,TEMPLATE_TREE);

		addSearchListener("searchap1",EXAMINE_GROUP_TREE,CACHE_EXAMINEGROUP_TREE);
		addSearchListener("searchap2",TEMPLATE_TREE,CACHE_TEMPLATE_TREE);
	}

	/**
	 * Sets up a freshly opened page in a fixed order: model first, business model second, then the
	 * group tab is selected programmatically. The business model lookup needs a model, and the tab
	 * load needs both, so the order cannot be swapped.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		try {
			super.afterCreateNewData(e);
			this.getView().setVisible(false, LABELAP);

			//初始化体系
			initModel();

			//如果没有体系，后续跳过，不需要执行
			if (IDUtils.isEmptyLong(this.getModelId())) {
				// With no model at all, initModel has already shown a tip; stopping here keeps
				// getCurBizModel from being called and throwing.
				return;
			}

			// 初始业务模型
			this.initBizModel();

			// 初始化业务
			TabSelectEvent tabSelectEvent = new TabSelectEvent(this.getControl(LEFT_TAB),EXAMINE_TAB);
			// Selecting the group tab through tabSelected loads the group tree and replays a node
			// click, which in turn fills the list on first display.
			this.tabSelected(tabSelectEvent);
		} catch (KDBizException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
		}
	}

	/**
	 * Takes the business model id the user last saved for this model, or the default from
	 * getCurBizModel when none is stored. Only an id that still exists in eb_businessmodel is
	 * written to the field and shown in the label.
	 */
	private void initBizModel() {
		//获取缓存的用户选择
		Long curBizModel = UserSelectUtils.getUserSelectBusinessModelId(this.getView(), this.getModelId());
		if (IDUtils.isEmptyLong(curBizModel)) {
			curBizModel = this.getCurBizModel();
		}

		//设置缓存的用户选择
		if (IDUtils.isNotNull(curBizModel)) {
			QFilter qf = (new QFilter("id", "=", curBizModel));
			DynamicObject object = QueryServiceHelper.queryOne("eb_businessmodel", "name", qf.toArray());
			if (null != object) {
				this.getModel().setValue(BIZMODEL_KEY, curBizModel);
				Label label = this.getControl(BIZMODEL_LABEL);
				label.setText(object.getString("name"));
			}
		}

		// The switch panel is visible only when isNewEbForm returns false.
		this.getView().setVisible(!isNewEbForm(), "bizmodelflex");
	}

	/**
	 * Writes the model id chosen by UserSelectUtil into the model field; when none comes back,
	 * only a tip is shown and the field stays empty.
	 */
	private void initModel() {
		Long modelId = this.getModelIdAfterCreateNewData();
		if (IDUtils.isNotNull(modelId)) {
			this.getModel().setValue(MODEL_KEY, modelId);
		} else {
			this.getView()
					.showTipNotification(ResManager.loadKDString("不存在任何体系，请先新增体系。", "ExamineListPlugin_23", "epm-eb-formplugin",
							new Object[0]));
		}
	}

	/**
	 * Limits the two F7 lookups: the model field uses the shared model filter, and the
	 * business-model field lists only business models of the current model.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		try {
			String key = event.getProperty().getName();

			if (MODEL_KEY.equals(key)) {
				PluginUtils.setModelFilter(event,this.getView());
			} else if (BIZMODEL_KEY.equals(key)) {
				ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
				List<QFilter> filters = ((BasedataEdit) event.getSource()).getQFilters();
				// The control may hand back no filter list, so a new list is created before the
				// model condition is appended.
				if (filters == null) {
					filters = new ArrayList(16);
				}
				// getCurModelId throws a business error when no model is selected, so the
				// business-model F7 cannot open without a model.
				filters.add(new QFilter("model", "=", getCurModelId()));
				showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
			}
		} catch (KDBizException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
		}
	}

	/**
	 * Reacts to the two model fields: a model change re-derives the business model and reloads; a
	 * business-model change updates the label, stores the choice, and reloads.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		try {
			switch (e.getProperty().getName()) {
			case MODEL_KEY:
				modelChange();
				return;
			// After bizModelChange the case falls into default, which only returns, so no other
			// handler runs.
			case BIZMODEL_KEY:
				bizModelChange();
			default:
				return;
			}
		} catch (KDBizException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
		}
	}
	/**
	 * The label and stored user choice update only when a business model is set; pageRefresh runs
	 * in every case so the tree and list follow the field.
	 */
	private void bizModelChange() {
		//更新业务模型切换面板业务模型显示名称
		DynamicObject bizModel = (DynamicObject) this.getModel().getValue(BIZMODEL_KEY);
		if (null != bizModel) {
			Label label = this.getControl(BIZMODEL_LABEL);
			label.setText(bizModel.getString("name"));

			//保存用户选择
			UserSelectUtils.saveUserSelectBusinessModelId(this.getView(), this.getModelId(), bizModel.getLong("id"));
		}
		this.pageRefresh();
	}

	/**
	 * Ignores a cleared model. Otherwise it saves the new model as the user's choice, re-resolves
	 * the business model against it, then reloads the current tab.
	 */
	private void modelChange() {
		Long newModelId = this.getCurModelId();
		if (IDUtils.isEmptyLong(newModelId)) {
			return;
		}
		//更新缓存的用户选择
		UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), newModelId);
		this.initBizModel();
		this.pageRefresh();
	}

	/**
	 * Every clicked control is checked against the permission items mapped to its key before click
	 * runs.
	 */
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		try {
			super.beforeClick(evt);
			if (evt.getSource() instanceof Control) checkPermission(this.getView(), ((Control) evt.getSource()).getKey());
		} catch (KDBizException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
		}
	}

	/**
	 * Number-column links on the examine list need the edit permission item; group-code links on
	 * the group grid need the group permission and then open that group for editing.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		try {
			String column = event.getFieldName();

			if ("number".equals(column)) {
				checkPermission();
			} else if ("examinegroupnumber".equals(column)){
				checkExamineGroupPermItem();
				this.examineGroupHyperlink();
			}
		} catch (KDBizException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
		}
	}

	/**
	 * 点击勾稽关系分组超链接事件
	 */
	private void examineGroupHyperlink() {
		// Finds the clicked grid row's group inside the cached group tree, searching up to 10
		// levels deep. Nothing opens when the row has no id, the tree is not cached yet, or the
		// group is not found.
		Object value = this.getModel().getValue("examinegroupid");
		TreeNode clickNodeFromCache = getClickNodeFromCache(false);
		if (null == value || null == clickNodeFromCache) {
			return;
		}
		TreeNode treeNode = clickNodeFromCache.getTreeNode(value.toString(), 10);
		if (null != treeNode) {
			openExamineGroupPage(treeNode, "2");
		}
	}


	/**
	 * Looks up the permission item mapped to this page's entity and the "baredit" operation and
	 * checks it. The stored value is split on "@" into three parts that go to doEBCheckPermission
	 * in order; a missing mapping or fewer than three parts means no check is made.
	 */
	private void checkPermission() {
		String source = getView().getEntityId();
		if (StringUtils.isBlank(source)) {
			throw new KDBizException("view is null.");
		}
		String operation = "baredit";
		Map<String, Map<String, String>> permItemsMap = EBPermissionUtils.getInstance().getPermItem().getPermItemsMap();
		Map<String, String> entityItems = permItemsMap.get(source);
		if (entityItems != null) {
			String permItem = entityItems.get(operation);
			if (permItem != null) {
				String[] items = permItem.split("@");
				if (items == null || items.length < 3) {
					return;
				}
				this.doEBCheckPermission(items[0], items[1], items[2]);
			}
		}
	}

	/**
	 * Routes button clicks: add ("1") and edit ("2") of a group, group delete, the business-model
	 * switch, and the previous/next buttons of each tree search. Each search step names its tree
	 * and that tree's cache key, so the two trees keep separate search state.
	 */
	@Override
	public void click(EventObject evt) {
		try {
			super.click(evt);
			String key = ((Control) evt.getSource()).getKey();
			switch (key) {
			case BTN_ADD:
				showTreeAddOrEditForm("1");
				break;
			case BTN_EDIT:
				showTreeAddOrEditForm("2");
				break;
			case BTN_DELETE:
				showTreeDeleteFrom();
				break;
			case BIZMODEL_SWITCH:
				switchBizModel();
				break;
			case "searchbefore":
				TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(EXAMINE_GROUP_TREE,CACHE_EXAMINEGROUP_TREE, TreeSearchUtil.SearchBtnStatus.LEFT));
				break;
			case "searchnext":
				TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(EXAMINE_GROUP_TREE,CACHE_EXAMINEGROUP_TREE, TreeSearchUtil.SearchBtnStatus.RIGHT));
				break;
			case "searchbefore1":
				TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TEMPLATE_TREE,CACHE_TEMPLATE_TREE, TreeSearchUtil.SearchBtnStatus.LEFT));
				break;
			case "searchnext1":
				TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TEMPLATE_TREE,CACHE_TEMPLATE_TREE, TreeSearchUtil.SearchBtnStatus.RIGHT));
				break;
			default:
				break;
			}
		} catch (KDBizException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
		}
	}

	/**
	 * 检查勾稽关系分组权限项--工具条操作使用权限工具方法检查
	 */
	private void checkExamineGroupPermItem() {
		// Lets the action go on when no model is set, when checkItemPermission returns non-zero
		// for the given permission item, or when the user has root permission in the model;
		// otherwise it throws.
		Long modelId = this.getModelId();
		if (IDUtils.isEmptyLong(modelId)) {
			return;
		}
		Long userId = UserUtils.getUserId();
		int is = checkItemPermission(userId, modelId, getBizAppId(), this.getView().getEntityId(), "4715a0df000000ac");
		if (is != 0) {
			return;
		}
		//如果是有根节点就不判断
		if (MemberPermHelper.ifUserHasRootPermByModel(userId,modelId)){
			return;
		}
		throw new KDBizException(ResManager.loadKDString("您没有勾稽关系的勾稽关系分组操作权限。","ExamineListPlugin_83", "epm-eb-formplugin"));
	}

	/**
	 * Validates a move and opens a single-select list F7 of groups in the same model and business
	 * model. The move runs only when the group tab is active, a non-root group is clicked, and at
	 * least one examine row is selected; the chosen target comes back through
	 * EXAMINE_MOVE_CLOSECALLBACK.
	 */
	private void moveExamine() {
		//判断模板页签
		Tab control = this.getControl(LEFT_TAB);
		TreeNode clickNodeFromCache = getClickNodeFromCache(false);
		if (TEMPLATE_TAB.equals(control.getCurrentTab())) {
			this.getView().showTipNotification(ResManager.loadKDString("请在“按勾稽关系分组”页签下选择勾稽关系移动。", "ExamineListPlugin_79", "epm-eb-formplugin", new Object[0]));
			return;
		}
		// The root node's id is the business model id, so comparing with it rejects the root as a
		// move source.
		if (null == clickNodeFromCache || clickNodeFromCache.getId().equals(this.getCurBizModel().toString())) {
			this.getView().showTipNotification(ResManager.loadKDString("请选中一个勾稽关系分组节点。", "ExamineListPlugin_78", "epm-eb-formplugin", new Object[0]));
			return;
		}
		BillList list = this.getControl(BILLLISTKEY);
		ListSelectedRowCollection cards = list.getSelectedRows();
		if(cards == null || cards.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选中要移动的勾稽关系。", "ExamineListPlugin_76", "epm-eb-formplugin", new Object[0]));
			return;
		}
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setFormId("bos_listf7");
		showParameter.setBillFormId("eb_examinecategory");
		showParameter.setShowApproved(true);
		showParameter.setShowUsed(true);
		showParameter.setLookUp(true);
		showParameter.setMultiSelect(false);
		StyleCss css = new StyleCss();
		css.setWidth("960px");
		css.setHeight("580px");
		showParameter.getOpenStyle().setInlineStyleCss(css);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);

		QFilter qFilter = new QFilter("model", "=", this.getModelId()).and(BUSINESS_MODEL_KEY,"=",this.getCurBizModel());
		showParameter.getListFilterParameter().setFilter(qFilter);
		showParameter.setCloseCallBack( new CloseCallBack(this, EXAMINE_MOVE_CLOSECALLBACK));
		this.getView().showForm(showParameter);
	}

	/**
	 * Moves the selected examines from the clicked group to the group picked in the F7. Both the
	 * relation table and the group column on the examine table are updated, and only rows still
	 * pointing at the source group change. Both ids and a non-empty selection are required;
	 * otherwise nothing is written and only the page reloads.
	 */
	private void moveExamine(ClosedCallBackEvent evt) {
		Object returnData = evt.getReturnData();
		if (returnData == null) {
			return;
		}
		// Stays 0 when the return data is not a row collection, which skips the update below.
		long toExamineGroup = 0L;
		if (returnData instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection returnRows = (ListSelectedRowCollection) returnData;
			if (returnRows.isEmpty()) {
				return;
			}
			toExamineGroup = IDUtils.toLong(returnRows.get(0).getPrimaryKeyValue());
		}

		//获取当前树节点信息
		long examineGroupId = 0L;
		TreeNode clickNodeFromCache = getClickNodeFromCache(false);
		if (null != clickNodeFromCache && !clickNodeFromCache.getId().equals(this.getCurBizModel().toString())) {
			examineGroupId = IDUtils.toLong(clickNodeFromCache.getId());
		}

		//获取选中的勾稽关系数据
		Set<Long> selectExamineIds = new HashSet(16);
		BillList control = this.getControl(BILLLISTKEY);
		ListSelectedRowCollection selectedRows = control.getSelectedRows();
		for (ListSelectedRow selectedRow : selectedRows) {
			selectExamineIds.add(IDUtils.toLong(selectedRow.getPrimaryKeyValue()));
		}
		if(IDUtils.isNotEmptyLong(toExamineGroup)
				&& IDUtils.isNotEmptyLong(examineGroupId) && selectExamineIds.size() > 0){
			try {
				// The IN list gets one placeholder per selected id, and the same parameter array
				// fits both statements. For two ids the parameters are [target, id1, id2, source],
				// matching "set … = ?", the two IN slots, and the trailing "= ?".
				String sql = "update t_eb_examine_relation set fbasedataid = ? where fid in (" + SqlBatchUtils.getBatchParamsSql(selectExamineIds.size()) + ") and fbasedataid =  ? ;";
				String oldDataSql = "update t_eb_examine set fgroup = ? where fid in (" + SqlBatchUtils.getBatchParamsSql(selectExamineIds.size()) + ") and fgroup =  ? ;";
				List<Object> sqlParams = new ArrayList(selectExamineIds.size() + 2);
				sqlParams.add(toExamineGroup);
				sqlParams.addAll(selectExamineIds);
				sqlParams.add(examineGroupId);
				//修改关联数据表
				DB.execute(DBRoute.of("epm"), sql, sqlParams.toArray());
				//修改老数据的分组字段
				DB.execute(DBRoute.of("epm"), oldDataSql, sqlParams.toArray());

				// The examine cache is cleared after the direct SQL writes so later reads see the
				// new grouping; any SQL error is logged and rethrown with its own message.
				ExamineServiceImpl.getInstance().clearExamineCache(getModelId());
				this.getView().showSuccessNotification(ResManager.loadKDString("移动成功。", "ExamineListPlugin_80", "epm-eb-formplugin", new Object[0]));
			} catch (Exception ex) {
				log.error(ex);
				throw new KDBizException(ex.getMessage());
			}
		}

		pageRefresh();
	}

	/**
	 * Toolbar items get the same permission check as buttons, keyed by the item key, before
	 * itemClick runs.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		try {
			super.beforeItemClick(evt);
			checkPermission(this.getView(), evt.getItemKey());
		} catch (KDBizException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
		}
	}

	/**
	 * Dispatches toolbar items. Most entries run the action and then write an operation log.
	 * Status changes also clear the model's examine cache so the new status is reloaded from
	 * storage.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		try {
			super.itemClick(evt);
			String key = evt.getItemKey();
			switch (key) {
			case BAR_ADD:
				this.showExamineBaseInfo();
				MultiLangEnumBridge opName = new MultiLangEnumBridge("勾稽关系新增", "ExamineListPlugin_50", "epm-eb-formplugin");
				MultiLangEnumBridge opDesc = new MultiLangEnumBridge("勾稽关系新增成功","ExamineListPlugin_51", "epm-eb-formplugin");
				OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), null, "add", opName, opDesc, null);
				break;
			case BAR_COPY:
				this.copyExamine();
				opName = new MultiLangEnumBridge("勾稽关系复制", "ExamineListPlugin_54", "epm-eb-formplugin");
				opDesc = new MultiLangEnumBridge("勾稽关系复制成功","ExamineListPlugin_55", "epm-eb-formplugin");
				OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), null, "copy", opName, opDesc, null);
				break;
			case BAR_DELETE:
				this.showExamineDeleteForm();
				// The cache is cleared as soon as the delete confirmation is shown; the actual
				// delete runs later in confirmCallBack.
				ExamineServiceImpl.getInstance().clearExamineCache(getModelId());
				break;
			case BAR_REFRESH:
				pageRefresh();
				break;
			case BAR_EXIT:
				this.getView().close();
				break;
			case BAR_FORBIDDEN:
				this.changeExamineStatus(BAR_FORBIDDEN);
				ExamineServiceImpl.getInstance().clearExamineCache(getModelId());
				opName = new MultiLangEnumBridge("勾稽关系禁用", "ExamineListPlugin_65", "epm-eb-formplugin");
				opDesc = new MultiLangEnumBridge("勾稽关系禁用成功","ExamineListPlugin_66", "epm-eb-formplugin");
				OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), null, "disable", opName, opDesc, null);
				break;
			case BAR_ENABLE:
				this.changeExamineStatus(BAR_ENABLE);
				ExamineServiceImpl.getInstance().clearExamineCache(getModelId());
				opName = new MultiLangEnumBridge("勾稽关系启用", "ExamineListPlugin_67", "epm-eb-formplugin");
				opDesc = new MultiLangEnumBridge("勾稽关系启用成功","ExamineListPlugin_68", "epm-eb-formplugin");
				OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), null, "enable", opName, opDesc, null);
				break;
			case VARIABLE_SET:
				this.showVariableSetFrom();
				break;

			//勾稽关系移动
			case BTN_MOVE:
				this.moveExamine();
				opName = new MultiLangEnumBridge("勾稽关系移动", "ExamineListPlugin_52", "epm-eb-formplugin");
				opDesc = new MultiLangEnumBridge("勾稽关系移动成功","ExamineListPlugin_53", "epm-eb-formplugin");
				OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), null, "move", opName, opDesc, null);
				break;
				//勾稽关系升级按钮
			case "btn_upgrade":
				this.upgrade();
				opName = new MultiLangEnumBridge("勾稽关系升级", "ExamineListPlugin_74", "epm-eb-formplugin");
				opDesc = new MultiLangEnumBridge("勾稽关系升级成功","ExamineListPlugin_75", "epm-eb-formplugin");
				OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), null, "upgrade", opName, opDesc, null);
				break;
			default:
				break;
			}
		} catch (KDBizException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
		}
	}

	/**
	 * 显示勾稽关系基本信息界面
	 */
	private void showExamineBaseInfo() {
		// Opens the base-info modal for a new examine in the clicked group. When the root is
		// clicked, the model's preset SYS_default group of the current business model is used
		// instead. The object travels byte-serialized, and its close callback leads to
		// showExamineAddForm.
		FormShowParameter showParameter = new FormShowParameter();
		Map<String, Object> paramsMap = new HashMap<>(16);
		//获取当前选中的勾稽关系分组
		TreeNode clickNode = getClickNodeFromCache(false);
		if(null == clickNode){
			this.getView().showTipNotification(ResManager.loadKDString("请先选择一个勾稽关系分组。", "ExamineListPlugin_8", "epm-eb-formplugin", new Object[0]));
			return;
		}
		showParameter.setStatus(OperationStatus.ADDNEW);
		ExamineBaseInfo examineBaseInfo = new ExamineBaseInfo();
		examineBaseInfo.setModelId(getCurModelId());
		examineBaseInfo.setBizModelId(this.getCurBizModel());
		// The root node carries "root" as its long number, set in generateExamineGroupTree, so
		// this test picks out the root.
		if(StringUtils.equals("root", clickNode.getLongNumber())){
			DynamicObject object = QueryServiceHelper.queryOne("eb_examinecategory", "id", new QFilter("model", "=", this.getModelId()).and(BUSINESS_MODEL_KEY, "=", this.getCurBizModel()).and("code", "=", "SYS_default").toArray());
			examineBaseInfo.setGroup(object.getString("id"));
		}else{
			examineBaseInfo.setGroup(clickNode.getId());
		}
		//序列化勾稽关系基本信息
		paramsMap.put("examineBaseInfo", ObjectSerialUtil.toByteSerialized(examineBaseInfo));
		showParameter.setCaption(ResManager.loadKDString("勾稽关系基本信息", "ExamineListPlugin_14", "epm-eb-formplugin", new Object[0]));
		showParameter.setFormId("eb_examine_base_info");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParams(paramsMap);
		CloseCallBack closeCallBack = new CloseCallBack(this, ADD_EXAMINE_BASE_INFO);
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}


	@Override
	public Long getUserId() {
		return super.getUserId();
	}


	/**
	 * Returns true so the base plugin requires a model for its checks.
	 */
	@Override
	public boolean isCheckModel() {
		return true;
	}

	/**
	 * Routes every model id lookup to the page field, so it throws the same "select a model" error
	 * when the field is empty.
	 */
	@Override
	public Long getModelId() {
		return this.getCurModelId();
	}

	/**
	 * 变量赋值
	 */
	private void showVariableSetFrom() {
		// Opens the variable form for this model with type "2" in edit mode. When a type-2
		// variable row already exists, its id is passed as the primary key so that row is opened
		// instead of a blank one.
		Map<String,Object> params = new HashMap<>(16);
		long modelId = this.getModelId();
		QFilter qFilter = new QFilter("model", "=", modelId).and("type","=","2");
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_rule_varible","id", qFilter.toArray());
		Long id = null;
		params.put("model",modelId);
		params.put("type","2");
		BaseShowParameter parameter = new BaseShowParameter();
		parameter.setFormId("eb_rule_varible");
		parameter.setCustomParams(params);
		if(null != dynamicObject){
			id = dynamicObject.getLong("id");
			parameter.setPkId(id.toString());
		}

		parameter.setCaption(ResManager.loadKDString("变量赋值", "ExamineListPlugin_39", "epm-eb-formplugin", new Object[0]));
		parameter.setBillStatus(BillOperationStatus.EDIT);
		parameter.getOpenStyle().setShowType(ShowType.Modal);

		CloseCallBack closeCallBack = new CloseCallBack(this, "showvariableset");
		parameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(parameter);

	}

	/**
	 * 启用禁用勾稽关系
	 *
	 * @param statusStr
	 */
	private void changeExamineStatus(String statusStr) {
		// Sets the status of every selected examine, "0" for disable and "1" for enable, then
		// saves, logs, and reloads the list. Enabling first runs checkExamineRange, which throws
		// before anything is saved when scopes clash.
		BillList billList = (BillList) this.getControl(BILLLISTKEY);
		if (billList.getSelectedRows().size() < 1) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请选择一行数据。", "ExamineListPlugin_0", "epm-eb-formplugin", new Object[0]));
			return;
		}

		if (BAR_ENABLE.equals(statusStr)) {
			this.checkExamineRange(billList.getSelectedRows().getPrimaryKeyValues());
		}

		DynamicObject[] doArr = BusinessDataServiceHelper.load(billList.getSelectedRows().getPrimaryKeyValues(), billList.getEntityType());

		for (DynamicObject dynamicObject : doArr) {
			// Any status string other than BAR_FORBIDDEN is treated as enable.
			dynamicObject.set("status", BAR_FORBIDDEN.equals(statusStr) ? "0" : "1");
		}
		SaveServiceHelper.save(doArr);
		MultiLangEnumBridge opName = new MultiLangEnumBridge("启用/禁用", "ExamineListPlugin_1", "epm-eb-formplugin");
		MultiLangEnumBridge opDesc = new MultiLangEnumBridge("启用/禁用成功。","ExamineListPlugin_2", "epm-eb-formplugin");
		OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), null, "enable/disable", opName, opDesc, null);
		// The list is reloaded before the success tip so the new status is already shown.
		this.initBillList();
		if (BAR_FORBIDDEN.equals(statusStr)) {
			this.getView()
					.showSuccessNotification(ResManager.loadKDString("禁用成功。", "ExamineListPlugin_32", "epm-eb-formplugin",
							new Object[0]));
		} else if (BAR_ENABLE.equals(statusStr)) {
			this.getView()
					.showSuccessNotification(ResManager.loadKDString("启用成功。", "ExamineListPlugin_33", "epm-eb-formplugin",
							new Object[0]));
		}
	}

	/**
	 * Checks each selected examine against every other selected one and against all examines
	 * returned by listExamineFromLocalCache for the model. The selected ones are read fresh from
	 * the database so their scopes are current; the first clash found throws.
	 */
	private void checkExamineRange(Object[] ids) {
		//共有的数据
		Map<Long, ExamineDto> examineDtoMap = ExamineServiceImpl.getInstance().listExamineFromLocalCache(getModelId())
				.getExamineDtoList().stream()
				.collect(Collectors.toMap(ExamineDto::getId, x -> x));
		//不是共有的数据
		Set<Long> longIds = Arrays.stream(ids).map(x -> Long.parseLong(x.toString())).collect(Collectors.toSet());
		// String ids from the list are parsed to Long; a non-numeric key would throw
		// NumberFormatException here.
		List<ExamineDto> examineDtos = ExamineServiceImpl.getInstance().listExamineFromDB(getModelId(),"",longIds);

		for (ExamineDto examineDto : examineDtos) {
			for (ExamineDto examineDto1 : examineDtos) {
				checkExamineRange(examineDto, examineDto1);
			}
			for (ExamineDto examineDto1 : examineDtoMap.values()) {
				checkExamineRange(examineDto, examineDto1);
			}
		}
	}

	/**
	 * Throws when two different examines have the same formula and overlapping scopes. The check
	 * is skipped for the same id, a different formula, or no shared dimension key.
	 */
	private void checkExamineRange(ExamineDto examineDto, ExamineDto examineDto1) {
		//规则不同不用比较
		if (examineDto.getId().equals(examineDto1.getId()) || !examineDto1.getFormulaStr().equals(examineDto.getFormulaStr())) {
			return;
		}
		// Only dimensions present in both scope maps matter; with none in common the two examines
		// cannot overlap.
		Collection<String> examineAuditPojoNumberStringIntersectionSet = CollectionUtils.intersection(examineDto1.getScopes().keySet(),examineDto.getScopes().keySet());
		if (CollectionUtils.isEmpty(examineAuditPojoNumberStringIntersectionSet)) {
			return;
		}

		boolean existEmptyMemberNumberStringIntersectionSet = false;
		for (String ruleAuditPojoNumberString : examineAuditPojoNumberStringIntersectionSet) {
			Set<String> memberNumberStringSet = examineDto1.getScopes().get(ruleAuditPojoNumberString);
			Set<String> previousMemberNumberStringSet = examineDto.getScopes().get(ruleAuditPojoNumberString);
			// A dimension left empty on either side does not separate the two, so it is skipped
			// and cannot clear the clash.
			if (CollectionUtils.isEmpty(memberNumberStringSet) || CollectionUtils.isEmpty(previousMemberNumberStringSet) ) {
				continue;
			}

			Collection<String> memberNumberStringIntersectionSet = CollectionUtils.intersection(memberNumberStringSet, previousMemberNumberStringSet);
			// One shared dimension with disjoint members is enough to keep them apart. Example: A
			// {Entity:[E1,E2], Account:[A1]} and B {Entity:[E3], Account:[A1]} share keys, but
			// Entity gives an empty intersection, so the flag is set and nothing is thrown.
			if (CollectionUtils.isEmpty(memberNumberStringIntersectionSet)) {
				existEmptyMemberNumberStringIntersectionSet = true;
				break;
			}
		}
		// Reached with the flag unset when every shared dimension intersects or is empty on a
		// side. Example: B {Entity:[E2], Account:[A1]} against A above gives {E2} and {A1}, so it
		// throws.
		if(!existEmptyMemberNumberStringIntersectionSet){
			throw new KDBizException(ResManager.loadResFormat("%1与%2勾稽关系的适用范围重复，请检查",
					"EbExamineEditPlugin_66", "epm-eb-formplugin",new Object[]{examineDto1.getNumber(), examineDto.getNumber()}));
		}
	}
	/**
	 * Handles the return of the three modals this page opens: the group form, the move F7 and the
	 * base-info form. The group tree is reloaded whenever the group form closes, even when it was
	 * cancelled.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		try {
			super.closedCallBack(evt);
			String actionKey = evt.getActionId();
			if (actionKey.equals(EXAMINE_GROUP_CLOSECALLBACK)) {
				//刷新左侧树
				loadExamineGroupTree();
				Object returnData = evt.getReturnData();
				if(null == returnData){
					return;
				}
				// With return data from the group form, the model's examines are loaded through
				// listExamineFromLocalCache.
				ExamineServiceImpl.getInstance().listExamineFromLocalCache(getModelId());
			}
			else if (actionKey.equals(EXAMINE_MOVE_CLOSECALLBACK)) {
				moveExamine(evt);
			}
			else if (actionKey.equals(ADD_EXAMINE_BASE_INFO)) {
				Object returnData = evt.getReturnData();
				if(null == returnData){
					return;
				}
				// The base-info form returns a string that is passed on unchanged to the examine
				// form as its examineBaseInfo parameter.
				this.showExamineAddForm(returnData.toString());
			}
		} catch (KDBizException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
		}
	}

	/**
	 * Runs the group or examine delete only when the user confirmed with Yes; a No or Cancel
	 * answer does nothing.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		try {
			super.confirmCallBack(evt);
			String callBackId = evt.getCallBackId();
			switch (callBackId) {
			case CONFIRM_DELETE_TREE_NODE:
				if (MessageBoxResult.Yes.name().equals(evt.getResultValue())) {
					this.deleteTreeNodes();
					MultiLangEnumBridge opName = new MultiLangEnumBridge("勾稽关系分组删除", "ExamineListPlugin_69", "epm-eb-formplugin");
					MultiLangEnumBridge opDesc = new MultiLangEnumBridge("勾稽关系分组删除成功","ExamineListPlugin_70", "epm-eb-formplugin");
					OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), null, "groupDelete", opName, opDesc, null);
				}
				break;
			case CONFIRM_DELETE_EXAMINE:
				if (MessageBoxResult.Yes.name().equals(evt.getResultValue())) {
					this.deleteExamine();
					MultiLangEnumBridge opName = new MultiLangEnumBridge("勾稽关系删除", "ExamineListPlugin_71", "epm-eb-formplugin");
					MultiLangEnumBridge opDesc = new MultiLangEnumBridge("勾稽关系删除成功","ExamineListPlugin_72", "epm-eb-formplugin");
					OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), null, "delete", opName, opDesc, null);
				}
				break;
			default:
				break;
			}
		} catch (KDBizException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
		}
	}

	/**
	 * 这里利用一个扩展点，用于设置勾稽关系列表每一行的公式中的数据
	 */
	@Override
	public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Wraps the default provider so each page of rows gets readable texts. The first pass
		// gathers member references from every formula on the page; one batched member query then
		// serves the second pass. That pass replaces the stored main-dimension value with the
		// dimension name and the formula with its display form.
		args.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection allRows = null;
				try {
					allRows = super.getData(start, limit);
					// 分组成员id-number信息
					List<String> membInfoStrList = new ArrayList<>(16);
					// Rows without a formula property are skipped here and left unchanged in the
					// second pass.
					for (DynamicObject row : allRows) {
						if (row.containsProperty("formula")) {
							String formulaStr = row.getString("formula");
							ExamineServiceHelper.findMembInfoStr(membInfoStrList, formulaStr);
						}
					}
					// 找出公式中包括的所有维度对应的成员, 并查询成员信息
					Map<String, Set<ExamineViewMember>> dimMapMembNums = ExamineServiceHelper.mapDimMembNums(null, membInfoStrList, null, null);
					// Member details are fetched once for the whole page rather than per row,
					// keyed by dimension.
					Map<String, DynamicInfoCollection> dimMembFullInfo = ExamineServiceHelper.qureyDimMembInfo(dimMapMembNums,
							getCurModelId());

					Map<Long, String> templateInfoMap = ExamineServiceImpl.getInstance().getTemplateInfoMap(getModelId());
					IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
					for (DynamicObject row : allRows) {
						if (row.containsProperty("formula") && row.containsProperty("maindimension")) {
							String formulaStr = row.getString("formula");
							String maindimension = row.getString("maindimension");
							String dimNum;
							// A blank main dimension defaults to the account dimension of
							// SysDimensionEnum.
							if (StringUtils.isBlank(maindimension)) {
								dimNum = SysDimensionEnum.Account.getNumber();
							} else {
								// Stored values have the "id-number" shape built in
								// filterContainerInit; "123-Entity" gives "Entity". A value
								// without "-" would throw ArrayIndexOutOfBoundsException and
								// surface as the generic parse error below.
								dimNum = maindimension.split("-")[1];
							}
							Dimension dimension = modelCacheHelper.getDimension(dimNum);
							row.set("maindimension", dimension.getName());
							// The formula display text is built from the member details, the
							// template names of the model, and the row's main dimension.
							row.set("formula", ExamineServiceHelper.changeFormulaShow(formulaStr, dimMembFullInfo, templateInfoMap, modelCacheHelper.getDimension(dimNum)));
						}
					}
				}catch (KDBizException e){
					throw e;
				}catch (Exception e){
					log.error(e);
					throw new KDBizException(ResManager.loadResFormat("勾稽关系解析出错，请联系管理员[tranceId:%1]。", "ExamineListPlugin_73", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
							}
				return allRows;
			}
		});
	}


	/**
	 * 重新加载外部UI
	 */
	protected void pageRefresh() {
		// Re-fires selection of the tab that is currently active, which rebuilds that tab's tree
		// and replays the cached click on it.
		Tab tab = this.getControl(LEFT_TAB);
		TabSelectEvent tabSelectEvent = new TabSelectEvent(tab,tab.getCurrentTab());
		this.tabSelected(tabSelectEvent);
	}

	/**
	 * 展开树
	 * @param treenode
	 */
	protected void spreadAllNode(TreeNode treenode) {
		// Recursively marks the node and every descendant as opened; a null node or null child
		// list ends that branch.
		if (treenode == null) {
			return;
		}
		treenode.setIsOpened(true);
		if (null != treenode.getChildren()) {
			List<TreeNode> nodes = treenode.getChildren();
			for (TreeNode t : nodes) {
				spreadAllNode(t);
			}
		}
	}

	/**
	 * 获取体系
	 *
	 * @return
	 */
	protected Long getCurModelId() {
		// Reads the id of the model field's value and throws a business error when no model is
		// selected.
		DynamicObject curModel = (DynamicObject) getModel().getValue(MODEL_KEY);
		if(null == curModel){
			throw new KDBizException(ResManager.loadKDString("请先选择体系。", "ExamineListPlugin_81", "epm-eb-formplugin", new Object[0]));
		}
		return curModel.getLong("id");
	}

	/**
	 * 展示树菜单删除窗口
	 */
	private void showTreeDeleteFrom() {
		//获取当前选中节点
		TreeNode clickNode = getClickNodeFromCache(false);
		// Checks a group delete before asking for confirmation. Nothing happens with no click; the
		// root, the preset default group or any group holding examines is refused with a tip. Only
		// a group subtree holding no examines at all reaches the confirm dialog.
		if(null == clickNode){
			return;
		}
		//根节点不可删除
		Map<String,Object> data = (Map<String, Object>) clickNode.getData();
		// The root node is recognised by its "root" long number.
		if(null != data &&  StringUtils.equals("root",String.valueOf(clickNode.getLongNumber()))){
			this.getView().showTipNotification(ResManager.loadKDString("请先选择一个勾稽关系分组。", "ExamineListPlugin_8", "epm-eb-formplugin", new Object[0]));
			return;
		}
		//获取所有子节点id
		Set<Long> treeKeys = new LinkedHashSet<>();
		// The clicked group and all its descendants are collected, because the delete later
		// removes the whole subtree.
		this.getExamineGroupChildrenNodeIds(treeKeys, clickNode);
		QFilter qf = new QFilter("group", QCP.in, treeKeys);

		// 预置的默认分组不允许删除
		if(QueryServiceHelper.exists("eb_examinecategory",new QFilter("id",QCP.in,treeKeys).and("code","=","SYS_default").toArray())){
			// The check covers the whole subtree, so a parent of SYS_default cannot be deleted
			// either.
			getView().showTipNotification(ResManager.loadKDString("预置的默认勾稽关系组不允许删除。", "ExamineListPlugin_41", "epm-eb-formplugin", new Object[0]));
			return;
		}
		// 分组下存在勾稽关系时不允许删除
		try (DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				EB_EXAMINE, "id", qf.toArray(), "")) {
			// The query uses the "group" field only; examines linked solely through the
			// multi-group field are not counted here.
			if (rows == null || !rows.hasNext()) {
				String msg = ResManager.loadKDString("系统将删除选中的勾稽关系分类，请确认。", "ExamineListPlugin_7", "epm-eb-formplugin", new Object[0]);
				this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener(CONFIRM_DELETE_TREE_NODE, this));
			} else {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请先删除勾稽关系，再删除勾稽关系分组。", "ExamineListPlugin_15",
								"epm-eb-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * Opens the group form in add ("1") or edit ("2") mode for the clicked node. Editing the root
	 * is refused, and adding a child is refused when the clicked group has a dimension member
	 * scope.
	 */
	private void showTreeAddOrEditForm(String type) {
		//检查是否已选择节点
		TreeNode clickNode = getClickNodeFromCache(false);
		if(null == clickNode){
			this.getView().showTipNotification(ResManager.loadKDString("请先选择一个勾稽关系分组。", "ExamineListPlugin_8", "epm-eb-formplugin", new Object[0]));
			return;
		}
		//判断根节点不能修改
		if(StringUtils.equals("root",clickNode.getLongNumber()) && type.equals("2")){
			this.getView().showTipNotification(ResManager.loadKDString("请先选择一个勾稽关系分组。", "ExamineListPlugin_8", "epm-eb-formplugin", new Object[0]));
			return;
		}
		//判断分组下是否存在维度成员范围,存在，不可以增加下级或传递维度成员范围
		if(type.equals("1") && ExamineServiceImpl.getInstance().existDimMemberScope(IDUtils.toLong(clickNode.getId()))){
			this.getView().showTipNotification(ResManager.loadKDString("该勾稽关系分组设置了维度成员范围，不可以增加下级勾稽关系分组。", "ExamineCategoryListF7Plugin_1", "epm-eb-formplugin", new Object[0]));
			return;
		}
		//打开勾稽关系分组设置页面
		this.openExamineGroupPage(clickNode,type);
	}

	/**
	 * Builds the group form parameters: model, business model, the serialized cached group tree
	 * and the clicked node. Its close callback reloads the tree. In edit mode the lock flag tells
	 * the form whether the group is a leaf.
	 */
	private void openExamineGroupPage(TreeNode clickNode, String type) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("eb_examinecategory");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		Map<String, Object> paramsMap = new HashMap<>(16);
		paramsMap.put("model",this.getCurModelId());
		paramsMap.put(BUSINESS_MODEL_KEY,this.getCurBizModel());

		// 当前左侧树存入自定义参数
		TreeNode leftTree = getLeftRootFromCache(false);
		// The tree is read from the page cache, so it reflects the last loadExamineGroupTree
		// rather than the database now.
		paramsMap.put(CACHE_EXAMINEGROUP_TREE_PARAM, ObjectSerialUtil.toByteSerialized(leftTree));
		paramsMap.put(CLICK_NODE_PAGE_PARAM,ObjectSerialUtil.toByteSerialized(clickNode));

		showParameter.setCustomParams(paramsMap);
		showParameter.setCloseCallBack( new CloseCallBack(this, EXAMINE_GROUP_CLOSECALLBACK));

		if (Objects.equal("1", type)) {
			showParameter.setStatus(OperationStatus.ADDNEW);
			showParameter.setCaption(ResManager.loadKDString("新增分组", "ExamineListPlugin_9", "epm-eb-formplugin", new Object[0]));
			//新增不允许传递维度成员
		} else {
			paramsMap.put(LOCK_SIGN, isNeedLockMemberScope(clickNode) ? "1" : "0");
			showParameter.setStatus(OperationStatus.EDIT);
			showParameter.setCaption(ResManager.loadKDString("修改分组", "ExamineListPlugin_11", "epm-eb-formplugin", new Object[0]));
		}
		this.getView().showForm(showParameter);
	}

	/**
	 * 展示勾稽关系删除窗口
	 */
	private void showExamineDeleteForm() {
		// Allows a delete only when none of the selected examines is enabled; any enabled row
		// turns the request into a tip.
		BillList list = this.getControl(BILLLISTKEY);
		ListSelectedRowCollection cards = list.getSelectedRows();
		if(cards == null || cards.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选中要删除的记录。", "ExamineListPlugin_12", "epm-eb-formplugin", new Object[0]));
			return;
		}
		Object[] ids = cards.getPrimaryKeyValues();
		// Status is stored as a boolean here; true means enabled and blocks the delete.
		QFilter qf = new QFilter("status", QCP.equals, true).and(new QFilter("id", QCP.in, ids));
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(EB_EXAMINE,"id",qf.toArray());
		if (dynamicObjects.size()>0) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请选中状态为“禁用”的勾稽关系。", "ExamineListPlugin_20", "epm-eb-formplugin",
							new Object[0]));
		} else {
			String msg = ResManager.loadKDString("系统将删除选中的记录，请确认。", "ExamineListPlugin_13", "epm-eb-formplugin",
					new Object[0]);
			this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener(CONFIRM_DELETE_EXAMINE, this));
		}
	}

	/**
	 * Opens the examine edit form in a new main tab in add mode. The same group rule applies as in
	 * showExamineBaseInfo: the root maps to the SYS_default group, otherwise the clicked group is
	 * used. The base-info string from the modal is forwarded unchanged.
	 */
	private void showExamineAddForm(String  examineBaseInfo) {
		BaseShowParameter showParameter = new BaseShowParameter();
		Map<String, Object> paramsMap = new HashMap<>(16);
		//获取当前选中的勾稽关系分组
		TreeNode clickNode = getClickNodeFromCache(false);
		if(null == clickNode){
			this.getView().showTipNotification(ResManager.loadKDString("请先选择一个勾稽关系分组。", "ExamineListPlugin_8", "epm-eb-formplugin", new Object[0]));
			return;
		}

		showParameter.setStatus(OperationStatus.ADDNEW);
		if(StringUtils.equals("root", clickNode.getLongNumber())){
			DynamicObject object = QueryServiceHelper.queryOne("eb_examinecategory", "id", new QFilter("model", "=", this.getModelId()).and(BUSINESS_MODEL_KEY, "=", this.getCurBizModel()).and("code", "=", "SYS_default").toArray());
			paramsMap.put("group", object.getString("id"));
		}else{
			paramsMap.put("group",clickNode.getId());
		}
		paramsMap.put("model",this.getCurModelId());
		paramsMap.put(BUSINESS_MODEL_KEY,this.getCurBizModel());
		paramsMap.put("examineBaseInfo",examineBaseInfo);

		showParameter.setCaption(ResManager.loadKDString("勾稽关系", "DataModelTransEnum_9", "epm-eb-formplugin", new Object[0]));
		showParameter.setFormId(EB_EXAMINE);
		// The form opens in a tab rather than a modal; its close callback id AFTER_AE_EXAMINE is
		// not among those handled in closedCallBack here.
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setCustomParams(paramsMap);
		CloseCallBack closeCallBack = new CloseCallBack(this, AFTER_AE_EXAMINE);
		showParameter.setCloseCallBack(closeCallBack);

		this.getView().showForm(showParameter);
	}

	/**
	 * Deletes the clicked group and all its descendants, marks the parent as a leaf when it has no
	 * children left, and removes the member references of the deleted groups. It then logs and
	 * rebuilds the tree.
	 */
	private void deleteTreeNodes() {
		TreeNode clickNode = getClickNodeFromCache(false);
		if (null == clickNode) {
			return;
		}
		Set<Long> treeKeys = new LinkedHashSet<>();
		// Ids are gathered depth-first from the cached tree, so groups saved after the last reload
		// are not included.
		this.getExamineGroupChildrenNodeIds(treeKeys, clickNode);

		//删除分组及其下级分组
		DeleteServiceHelper.delete("eb_examinecategory", new QFilter("id", "in", treeKeys).toArray());

		// 将上级标为叶子节点
		DynamicObject object = BusinessDataServiceHelper.loadSingle("eb_examinecategory",
				"isleaf", new QFilter("id", "=", IDUtils.toLong(clickNode.getParentid())).toArray());
		// When the parent does not load as a category, for example when it is the root whose id is
		// the business model, no leaf flag is written.
		if (null != object && !QueryServiceHelper.exists("eb_examinecategory",
				new QFilter("parent", "=", IDUtils.toLong(clickNode.getParentid())).toArray())) {
			object.set("isleaf", 1);
			SaveServiceHelper.save(new DynamicObject[]{object});
		}

		// Member references are deleted by resource type "examine group" and the same id set as
		// the groups.
		DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
				new Object[]{MemberQuoteResourceEnum.ExamineGroup.getType(), treeKeys});

		MultiLangEnumBridge opName = new MultiLangEnumBridge("删除", "ExamineListPlugin_16", "epm-eb-formplugin");
		MultiLangEnumBridge opDesc = new MultiLangEnumBridge("勾稽关系分类删除成功。","ExamineListPlugin_17", "epm-eb-formplugin");
		OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), null, "delete", opName, opDesc, null);

		//删除后，更新树
		loadExamineGroupTree();
		this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ExamineListPlugin_22", "epm-eb-formplugin",
				new Object[0]));
	}

	/**
	 * Deletes only the selected rows whose status is false, that is disabled, and reports success
	 * when at least one row was removed. Dimension references are then dropped for all selected
	 * ids, not only the deleted ones.
	 */
	private void deleteExamine() {
		BillList billList = (BillList) this.getControl(BILLLISTKEY);
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (selectedRows.size() < 1) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请选择一行数据。", "ExamineListPlugin_0", "epm-eb-formplugin", new Object[0]));
			return;
		}
		Object[] ids = selectedRows.getPrimaryKeyValues();
		// Filtering on status again here keeps enabled rows from being deleted even if their
		// status changed after the confirm dialog.
		QFilter qf = new QFilter("status", QCP.equals, false).and(new QFilter("id", QCP.in, ids));
		int deleteRows = DeleteServiceHelper.delete(EB_EXAMINE, qf.toArray());
		if (deleteRows > 0) {
			deleteDimQuote(ids);
			this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ExamineListPlugin_22", "epm-eb-formplugin", new Object[0]));
			MultiLangEnumBridge opName = new MultiLangEnumBridge("删除", "ExamineListPlugin_16", "epm-eb-formplugin");
			MultiLangEnumBridge opDesc = new MultiLangEnumBridge("勾稽关系删除成功。","ExamineListPlugin_19", "epm-eb-formplugin");
			OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), null, "delete", opName, opDesc, null);
			this.initBillList();
		}else{
			this.getView()
			.showTipNotification(ResManager.loadKDString("请选中状态为“禁用”的勾稽关系。", "ExamineListPlugin_20", "epm-eb-formplugin", new Object[0]));
		}

	}

	/**
	 * 删除维度引用关系
	 *
	 * @param ids 勾稽关系id
	 */
	private void deleteDimQuote(Object[] ids) {
		// Removes member references of resource type "examine" for the given ids; an empty or null
		// array makes no call.
		if ((ids == null) || (ids.length == 0)) {
			return;
		}

		Set<Long> resourceIds = Sets.newHashSetWithExpectedSize(ids.length);
		for (Object id : ids) {
			resourceIds.add(IDUtils.toLong(id));
		}

		DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
				new Object[]{MemberQuoteResourceEnum.Examine.getType(), resourceIds});
	}

	/**
	 * 获取勾稽关系分组id集合
	 * @param ids
	 * @param curNode
	 */
	private void getExamineGroupChildrenNodeIds(Set<Long> ids, TreeNode curNode) {
		// Adds the node's id and, recursively, every descendant's id, parsed as Long; any
		// non-numeric id would throw NumberFormatException.
		List<TreeNode> children = curNode.getChildren();
		ids.add(Long.parseLong(curNode.getId()));
		if (children != null) {
			for (TreeNode child : children) {
				getExamineGroupChildrenNodeIds(ids, child);
			}
		}
	}

	/**
	 * 获取当前模板树下所有模板id
	 * @param ids
	 * @param curNode
	 */
	private void getCurTemplateChildrenNodeIds(Set<Long> ids, TreeNode curNode) {
		// Adds this node's id only when its data marks it as a template; descendants are walked
		// through getExamineGroupChildrenNodeIds.
		List<TreeNode> children = curNode.getChildren();
		Object dataMap = curNode.getData();
		if (dataMap != null && "template".equals(((Map<?, ?>) dataMap).get("type"))) {
			ids.add(Long.parseLong(curNode.getId()));
		}
		if (children != null) {
			for (TreeNode child : children) {
				getExamineGroupChildrenNodeIds(ids, child);
			}
		}
	}


	/**
	 * Adds the model condition to every list query, then the condition of the active tab:
	 * templates on the template tab, groups otherwise.
	 */
	@Override
	public void setFilter(SetFilterEvent e){
		try {
			log.info("examine filter start");
			super.setFilter(e);
			//设置过滤条件
			e.getQFilters().add(new QFilter("model", "=",  this.getModelId()));
			Tab leftTab = this.getControl(LEFT_TAB);
			String currentTab = leftTab.getCurrentTab();
			if(TEMPLATE_TAB.equals(currentTab)){
				templateTabFilter(e);
			} else {
				examineGroupTabFilter(e);
			}
			log.info("examine filter end："+e.getQFilters().toString());
		} catch (KDBizException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
		}

	}

	/**
	 * 按模板组织查询
	 * @param e
	 */
	private void templateTabFilter(SetFilterEvent e) {
		// Filters by the templates under the clicked template node; with no click or no template
		// ids, an "id = 0" condition stands in so the list comes back empty.
		TreeNode currentNode = getClickNodeFromCache(true);
		Set<Long> templateIds = new LinkedHashSet<>();
		if (null != currentNode){
			this.getCurTemplateChildrenNodeIds(templateIds, currentNode);
		}
		if (CollectionUtils.isEmpty(templateIds)) {
			e.getQFilters().add(new QFilter("id", QCP.equals,0L));
		} else {
			e.getQFilters().add(new QFilter("ebtemplates.fbasedataid_id", QCP.in,templateIds));
		}
	}

	/**
	 * 按分组条件过滤
	 * @param e
	 */
	protected void examineGroupTabFilter(SetFilterEvent e) {
		// Filters by the clicked group and its descendants, matched against either the single
		// group field or the multi-group field. With no clicked node, the set holds only 0.
		TreeNode currentNode = getClickNodeFromCache(false);
		Set<Long> groupIds = new LinkedHashSet<>();
		if (null != currentNode){
			this.getExamineGroupChildrenNodeIds(groupIds, currentNode);
		}else{
			groupIds.add(0L);
		}
		e.getQFilters().add(new QFilter("group", QCP.in,groupIds).or("mutigroup.fbasedataid_id", QCP.in,groupIds));
	}

	/**
	 * Forces the eb_examine form for list drill-down. In edit mode it also passes base info with
	 * the current model and the business model taken from the examine's group.
	 */
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		try {
			super.beforeShowBill(e);
			BillShowParameter billShowParameter = (BillShowParameter) e.getParameter();
			if (billShowParameter instanceof BaseShowParameter) {
				billShowParameter.setFormId("eb_examine");
				//获取表单编辑态-修改
				int statusVal = billShowParameter.getBillStatusValue();
				// New bills get no base info from here; only the edit status value triggers the
				// lookup.
				if (statusVal == BillOperationStatus.EDIT.getValue()) {
					ExamineBaseInfo examineBaseInfo = new ExamineBaseInfo();
					examineBaseInfo.setModelId(getCurModelId());
					DynamicObject object = QueryServiceHelper.queryOne("eb_examine",
							"group.businessmodel", new QFilter("id", "=", billShowParameter.getPkId()).toArray());
					if (null != object) {
						examineBaseInfo.setBizModelId(object.getLong("group.businessmodel"));
					}
					//传递勾稽关系基本信息
					billShowParameter.setCustomParam("examineBaseInfo", ObjectSerialUtil.toByteSerialized(examineBaseInfo));
				}
			}
		} catch (KDBizException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
		}
	}

	/**
	 * 勾稽关系复制
	 */
	private void copyExamine() {
		// Builds one copy per selected examine through getCopyScheme and saves all copies in one
		// call, then reloads the list. Any copy that cannot be built throws before anything is
		// saved.
		DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL_KEY);
		if(	null == model ) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "DiffAnalyzePlugin_0", "epm-eb-formplugin", new Object[0]));
			return;
		}
		BillList list = this.getControl(BILLLISTKEY);
		ListSelectedRowCollection cards = list.getSelectedRows();
		if(cards == null || cards.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选中要复制的记录。", "ExamineListPlugin_34", "epm-eb-formplugin", new Object[0]));
			return;
		}

		List<DynamicObject> copySchemes = new ArrayList(16);
		Object[] ids = cards.getPrimaryKeyValues();
		for (Object id : ids) {
			DynamicObject copyScheme = this.getCopyScheme(id);
			copySchemes.add(copyScheme);
		}

		SaveServiceHelper.save(copySchemes.toArray(new DynamicObject[0]));
		this.initBillList();
	}

	/**
	 * Copies every field of the stored examine except number and name into a new object. It then
	 * gives the copy a new global id, a suffixed number and name, a disabled status "0", the
	 * current user and time, and main/sub defaults.
	 */
	private DynamicObject getCopyScheme(Object id) {
		Long pkId = ConvertUtils.toLong(id);
		DynamicObject scheme = BusinessDataServiceHelper.loadSingle(pkId, EB_EXAMINE);
		if (null == scheme) {
			throw new KDBizException(ResManager.loadKDString("获取勾稽关系信息失败。", "ExamineListPlugin_35", "epm-eb-formplugin",
					new Object[0]));
		} else {
			DynamicObject scheme_copy = BusinessDataServiceHelper.newDynamicObject(EB_EXAMINE);
			Set<String> ignoreKeys = new HashSet(16);
			ignoreKeys.add("number");
			ignoreKeys.add("name");
			DynamicObjectUtils.copy(scheme, scheme_copy, ignoreKeys);
			long schemeId = DB.genGlobalLongId();
			String number = scheme.getString("number");
			// One suffix from getCopyIndex is shared by number and name, so both get the same
			// index.
			String indexStr = ExecuteAnalyseUtil.getInstance().getCopyIndex(number, EB_EXAMINE,
					this.getModelId());
			String number_copy = number + indexStr;
			this.checkNumberLength(number_copy);
			String name_copy = scheme.getString("name") + indexStr;
			this.checkNameLength(name_copy);

			scheme_copy.set("number", number_copy);
			scheme_copy.set("name", name_copy);
			scheme_copy.set("id", schemeId);
			// Copies start disabled, so they do not face the range check until someone enables
			// them.
			scheme_copy.set("status", "0");

			Date now = TimeServiceHelper.now();
			Long userId = UserUtils.getUserId();
			scheme_copy.set("creater", userId);
			scheme_copy.set("modifier", userId);
			scheme_copy.set("createdate", now);
			scheme_copy.set("modifydate", now);

			// 主子勾稽关系初始化
			BgmdMainSubControlHelper.getInstance().setDefaultValueWhenCopy(scheme_copy);

			return scheme_copy;
		}
	}

	/**
	 * Numbers longer than 50 characters are rejected; a 48-character number plus a 3-character
	 * suffix gives 51 and throws.
	 */
	private void checkNumberLength(String propertyString) {
		if (propertyString.length() > 50) {
			throw new KDBizException(ResManager.loadKDString("勾稽关系复制后，编码长度不得超过50个字符。",
					"ExamineListPlugin_36", "epm-eb-formplugin", new Object[0]));
		}
	}

	/**
	 * Names longer than 80 characters are rejected.
	 */
	private void checkNameLength(String propertyString) {
		if (propertyString.length() > 80) {
			throw new KDBizException(ResManager.loadKDString("勾稽关系复制后，名称长度不得超过50个字符。",
					"ExamineListPlugin_37", "epm-eb-formplugin", new Object[0]));
		}
	}

	/**
	 * 获取勾稽关系关联体系id
	 * @return
	 */
	protected Long getModelIdAfterCreateNewData() {
		// The last flag passed to UserSelectUtil is false.
		return UserSelectUtil.getModelIdAfterCreateNewData(this.getView(),MODEL_KEY,false);
	}

	/**
	 * 切换页签
	 */
	private void tabSelected(TabSelectEvent tabSelectEvent) {
		// Shared entry for real tab clicks and the synthetic events built by afterCreateNewData
		// and pageRefresh.
		String tabKey = tabSelectEvent.getTabKey();
		this.leftTabSelected(tabKey);
	}

	/**
	 * 切换页签
	 * @param tabKey
	 */
	private void leftTabSelected(String tabKey) {
		// Tab keys other than the two known ones are ignored.
		if (EXAMINE_TAB.equals(tabKey)) {
			this.examineTabSelected();
		} else if (TEMPLATE_TAB.equals(tabKey)) {
			this.templateTabSelected();
		}
	}

	/**
	 * 按勾稽关系组织
	 */
	private void examineTabSelected() {
		this.loadExamineGroupTree();
	}

	/**
	 * 按模板组织
	 */
	private void templateTabSelected() {
		this.loadTemplateTree();
	}

	/**
	 * Sends a click to the template-tree or group-tree handler by the source control's key. Both
	 * trees and the tree reloads call it, the latter with synthetic events.
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		try {
			String treeKey = ((Control)evt.getSource()).getKey();
			if(TEMPLATE_TREE.equals(treeKey)){
				this.templateTreeNodeClick(evt);
			}else if(EXAMINE_GROUP_TREE.equals(treeKey)){
				this.examineGroupTreeNodeClick(evt);
			}

		} catch (KDBizException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
		}
	}

	/**
	 * Stores the clicked template node id, shows the examine list with its filter panel, hides the
	 * group grid, and reloads the list so setFilter picks up the new node.
	 */
	private void templateTreeNodeClick(TreeNodeEvent evt) {
		String nodeId = (String) evt.getNodeId();
		putClickNodeToCache(nodeId, true);
		this.getView().setVisible(true, BILLLISTKEY,FILTER_CONTAINER);
		this.getView().setVisible(false, EXAMINE_GROUP_LIST,LABELAP);
		this.initBillList();
	}

	/**
	 * Stores the clicked id first because both branches read the clicked node back from the cache.
	 */
	private void examineGroupTreeNodeClick(TreeNodeEvent evt){
		String nodeId = (String) evt.getNodeId();
		putClickNodeToCache(nodeId, false);
		// The root's id equals the business model id, so a root click shows the group grid and any
		// other click shows that group's examines.
		if (StringUtils.equals(nodeId, this.getCurBizModel().toString())) {
			this.loadExamineGroupList();
		} else {
			this.loadCurGroupExamine();
		}
	}
	private void loadCurGroupExamine() {
		this.getView().setVisible(true, BILLLISTKEY,FILTER_CONTAINER);
		this.getView().setVisible(false, EXAMINE_GROUP_LIST,LABELAP);
		this.initBillList();
	}

	/**
	 * 加载勾稽关系分组列表
	 */
	private void loadExamineGroupList() {
		// Swaps the list for the group grid and fills one row per group of the current business
		// model, sorted by level, with its dimension member scopes.
		this.getView().setVisible(false, BILLLISTKEY,FILTER_CONTAINER);
		this.getView().setVisible(true, EXAMINE_GROUP_LIST,LABELAP);
		//获取当前树节点信息
		TreeNode clickNode = getClickNodeFromCache(false);
		if(null == clickNode){
			return;
		}
		Set<Long> groupIds = new LinkedHashSet<>();
		/* 级联查找父节点下所有子节点id*/
		this.getExamineGroupChildrenNodeIds(groupIds, clickNode);

		// Scopes are fetched only for the clicked group and its descendants; other rows get no
		// scope columns.
		Map<Long, Map<String,String>> examineGroupDimMemberScope = ExamineServiceImpl.getInstance().getExamineGroupDimMemberScope(groupIds);

		QFilter qf = new QFilter(BUSINESS_MODEL_KEY,"=",this.getCurBizModel());
		// All groups of the business model are listed here, not just the clicked subtree.
		DynamicObjectCollection examineGroupData = QueryServiceHelper.query("eb_examinecategory","id,code,name,modifier.name,parent.name,modifydate", qf.toArray(),"level");
		if (CollectionUtils.isEmpty(examineGroupData)) {
			this.getModel().deleteEntryData(EXAMINE_GROUP_LIST);
			return;
		}
		//批量初始化分录数据，结束后统一刷新视图
		this.getModel().beginInit();
		this.getModel().deleteEntryData(EXAMINE_GROUP_LIST);
		// Rows are created in one batch between beginInit and endInit, and updateView is called
		// once after endInit.
		int[] index = this.getModel().batchCreateNewEntryRow(EXAMINE_GROUP_LIST, examineGroupData.size());
		for(int i=0;i<examineGroupData.size();i++){
			DynamicObject dynamicObject = examineGroupData.get(i);
			DynamicObject rowEntity = this.getModel().getEntryRowEntity(EXAMINE_GROUP_LIST, index[i]);
			rowEntity.set("examinegroupid",dynamicObject.getLong("id"));
			rowEntity.set("examinegroupnumber",dynamicObject.getString("code"));
			rowEntity.set("examinegroupname",dynamicObject.getString("name"));
			rowEntity.set("parentgroup",dynamicObject.getString("parent.name"));
			rowEntity.set("groupmodifier",dynamicObject.getString("modifier.name"));
			rowEntity.set("modifydate",dynamicObject.getDate("modifydate"));
			Map<String, String> dimMemberScopeMap = examineGroupDimMemberScope.get(dynamicObject.getLong("id"));
			if(dimMemberScopeMap == null || dimMemberScopeMap.size() <= 0){
				continue;
			}
			for(Map.Entry<String, String> entry:dimMemberScopeMap.entrySet()){
				// Only keys known to SysDimensionEnum are written; a custom dimension key has no
				// column in this grid.
				if(!SysDimensionEnum.include(entry.getKey(),true)){
					continue;
				}
				// Column keys are the lowercase dimension numbers, the same keys getAllDimCols
				// builds for showing and hiding.
				rowEntity.set(entry.getKey().toLowerCase(), entry.getValue());
			}
		}
		this.getModel().endInit();
		this.getView().updateView(EXAMINE_GROUP_LIST);
		// Hides all dimension columns and then shows only those that carry a scope in the clicked
		// subtree.
		this.showHasDataDimCol(groupIds);
	}

	/**
	 * 加载勾稽关系分组树
	 */
	private void loadExamineGroupTree() {
		//插入默认例规分组
		this.presetDefaultExamineGroup();

		// Reloads the group tree: it first makes sure the preset default group exists, then builds
		// the tree from the business model's groups sorted by level, creation date and sequence.
		// The root is cached before the clicked node is looked up, because getClickNodeFromCache
		// reads the tree from that cache.
		QFilter qf = new QFilter("businessmodel", "=", this.getCurBizModel());

		DynamicObjectCollection catalogs = QueryServiceHelper.query("eb_examinecategory", "id,name,code,parent.id,isleaf,level,businessmodel,modifier.name,parent.name,modifydate", qf.toArray(),
				"level,createdate,realseq");
		TreeNode leftNode = generateExamineGroupTree(this.getCurBizModel(), catalogs);

		//treeview 树的重新赋值
		TreeView treeLeft = (TreeView) this.getControl(EXAMINE_GROUP_TREE);
		treeLeft.deleteAllNodes();
		treeLeft.addNode(leftNode);
		spreadAllNode(leftNode);
		//根节点缓存起来
		this.putLeftRootToCache(leftNode,false);
		//设置选中节点
		TreeNode cacheClickNode = getClickNodeFromCache(false);
		// With no cached click, or a cached id that is no longer in the rebuilt tree, the root is
		// used.
		if(null == cacheClickNode){
			cacheClickNode = leftNode;
		}
		// Replaying the click reloads the grid or the list for the selected node, so the
		// right-hand side follows the rebuilt tree.
		TreeNodeEvent treeNodeEvent = new TreeNodeEvent(treeLeft,cacheClickNode.getParentid(),cacheClickNode.getId());
		this.treeNodeClick(treeNodeEvent);

		//设置焦点
		treeLeft.focusNode(cacheClickNode);
	}

	/**
	 * 预制默认例规分组
	 */
	private void presetDefaultExamineGroup() {
		//判断是否存在默认的例规分组（编号为SYS_default，父分组为所选业务模型）
		QFilter qFilter = new QFilter("code","=","SYS_default");
		// Creates the SYS_default group once per model and business model. It hangs directly under
		// the business model at level 3, one below the root's level 2, is a leaf, and sorts first
		// by realseq 0. Saving one clears the model's group cache.
		qFilter.and("model","=",this.getModelId());
		qFilter.and(BUSINESS_MODEL_KEY,"=",this.getCurBizModel());
		boolean exists = QueryServiceHelper.exists("eb_examinecategory", qFilter.toArray());
		//如果不存在预制默认例规分组
		if(!exists){
			DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_examinecategory");
			object.set("code","SYS_default");
			object.set("name", LanguageUtils.getLocaleValue(ResManager.loadKDString("默认勾稽关系组", "ExamineListPlugin_42", "epm-eb-formplugin", new Object[0]), "ExamineListPlugin_42", "epm-eb-formplugin"));
			object.set("model",this.getModelId());
			object.set("parent",this.getCurBizModel());
			object.set(BUSINESS_MODEL_KEY,this.getCurBizModel());
			object.set("level",3);
			object.set("realseq",0);
			object.set("isleaf",true);
			object.set("creater", UserUtils.getUserId());
			object.set("createdate",TimeServiceHelper.now());
			object.set("modifier", UserUtils.getUserId());
			object.set("modifydate",TimeServiceHelper.now());
			SaveServiceHelper.save(new DynamicObject[]{object});
			//清除勾稽关系分组缓存
			ExamineServiceImpl.getInstance().clearExamineGroupCache(this.getModelId());
		}
	}

	/**
	 * Builds the group tree whose root id is the business model id and whose long number is
	 * "root". Groups with parent "0" or the business model as parent hang under the root, and the
	 * others under their parent id. Nodes are bucketed by parent first and linked afterwards, so
	 * the query order need not put parents first.
	 */
	public static TreeNode generateExamineGroupTree(Long curBizModel,DynamicObjectCollection catalogs){
		TreeNode rootNode = new TreeNode("",curBizModel.toString(),ResManager.loadKDString("勾稽关系分组", "ExamineListPlugin_43", "epm-eb-formplugin", new Object[0]));
		Map<String,Object> rootData = new HashMap<>(16);
		rootData.put("level",2);
		rootData.put("name",rootNode.getText());
		rootNode.setData(rootData);
		rootNode.setLongNumber("root");
		if (CollectionUtils.isNotEmpty(catalogs)) {
			Map<String, List<TreeNode>> nodeMap = new HashMap<>();
			for (DynamicObject catalog : catalogs) {
				// Example: with business model 500, groups whose parent.id is "0" or "500" both
				// get parent id "500", the root's id.
				String parentId = "0".equals(catalog.getString("parent.id")) || curBizModel.toString().equals(catalog.getString("parent.id")) ? rootNode.getId() : catalog.getString("parent.id");
				List<TreeNode> treeNodes = nodeMap.get(parentId);
				if (null == treeNodes) {
					treeNodes = new ArrayList<>();
					nodeMap.put(parentId, treeNodes);
				}
				TreeNode treeNode = new TreeNode(parentId, catalog.getString("id"), catalog.getString("name"));
				Map<String,Object> data = new HashMap<>(16);
				data.put("level",catalog.getInt("level"));
				data.put("name",treeNode.getText());
				data.put("catalog",catalog);
				treeNode.setData(data);
				treeNode.setLeaf(catalog.getBoolean("isleaf"));
				treeNode.setLongNumber(catalog.getString("code"));
				//预置默认分组放首位
				if("SYS_default".equals(catalog.getString("code"))){
					// SYS_default is placed at index 0 of its sibling list, so it shows first
					// whatever the query order.
					treeNodes.add(0,treeNode);
				}else{
					treeNodes.add(treeNode);
				}

			}
			// Groups whose parent id is never reached from the root are not linked into the tree.
			createTree(rootNode, nodeMap, rootNode.getId());
		}
		return rootNode;
	}

	/**
	 * Recursively attaches each bucketed child list under its parent node, starting from headId. A
	 * missing bucket ends the branch, and an existing children list is appended to rather than
	 * replaced.
	 */
	private static TreeNode createTree(TreeNode root, Map<String, List<TreeNode>> nodeMap, String headId) {
		List<TreeNode> list = nodeMap.get(headId);
		if (null != list) {
			List<TreeNode> children = root.getChildren();
			if(children == null) {
				children = new ArrayList<>(list.size());
				root.setChildren(children);
			}
			for (TreeNode treeNode : list) {
				createTree(treeNode, nodeMap, treeNode.getId());
				children.add(treeNode);
			}
		}
		return root;
	}

	/**
	 * Same flow as the group tree, but for templates: rebuild, expand, cache the root, then replay
	 * the cached click or fall back to the root.
	 */
	private void loadTemplateTree() {
		TreeNode templateTreeNode = generateTemplateTree();

		TreeView treeLeft = (TreeView) this.getControl(TEMPLATE_TREE);
		treeLeft.deleteAllNodes();
		treeLeft.addNode(templateTreeNode);
		spreadAllNode(templateTreeNode);
		//根节点缓存起来
		this.putLeftRootToCache(templateTreeNode,true);
		//设置选中节点
		TreeNode cacheClickNode = getClickNodeFromCache(true);
		// With no cached template click, or one that is gone, the root or top catalog is selected.
		if(null == cacheClickNode){
			cacheClickNode = templateTreeNode;
		}
		TreeNodeEvent treeNodeEvent = new TreeNodeEvent(treeLeft,cacheClickNode.getParentid(),cacheClickNode.getId());
		this.treeNodeClick(treeNodeEvent);

		//设置焦点
		treeLeft.focusNode(cacheClickNode);
	}

	/**
	 * Builds the template tree: templates of the model that belong to the business model's
	 * datasets, grouped under their template catalogs. A placeholder "all" root with the business
	 * model id is returned when there is no business model; otherwise the last catalog without a
	 * parent replaces it as root.
	 */
	private TreeNode generateTemplateTree(){
		Long modelId = getModelId();
		Long curBizModel = getCurBizModel();

		TreeNode rootNode = new TreeNode("",curBizModel.toString(),ResManager.loadKDString("全部", "ExamineListPlugin_30", "epm-eb-formplugin", new Object[0]));
		if(IDUtils.isEmptyLong(curBizModel)){
			return rootNode;
		}
		QFilter qFilter = new QFilter("model","=",modelId);
		// Templates whose status is "A" are left out of the tree.
		qFilter.and("templatestatus","!=","A");
		qFilter.and("dataset","in", BusinessModelServiceHelper.getInstance().queryDataSetIds(curBizModel));
		Map<String,List<TreeNode>> templateMap = new HashMap<>(16);
		DynamicObjectCollection templateDataSets  = QueryServiceHelper.query("eb_templateentity","id,name,number,templatecatalog,templatetype,templatestatus",qFilter.toArray(),"number asc");

		for(DynamicObject dynamicObject:templateDataSets){
			String id = dynamicObject.getString("id");
			String number = dynamicObject.getString("number");
			String name = dynamicObject.getString("name");
			String templateCatalog = dynamicObject.getString("templatecatalog");

			Map<String,String> dataMap = new HashMap<>(16);
			dataMap.put("type","template");

			// Template nodes are labelled "number name" and carry type "template", the mark
			// getCurTemplateChildrenNodeIds looks for.
			TreeNode treeNode = new TreeNode(templateCatalog,id,number+" "+name,dataMap);
			treeNode.setLongNumber(number);
			List<TreeNode> treeNodes = templateMap.computeIfAbsent(templateCatalog, e->new ArrayList<>(16));
			treeNodes.add(treeNode);
		}


		Map<String,TreeNode> catalogMap = new HashMap<>(16);
		DynamicObjectCollection catalogDataSets = QueryServiceHelper.query("eb_templatecatalog","id,name,number,parent",new QFilter("model","=",modelId).toArray()
				,"level,sequence");

		for(DynamicObject dynamicObject:catalogDataSets){
			String id = dynamicObject.getString("id");
			String number = dynamicObject.getString("number");
			String name = dynamicObject.getString("name");
			String parent = dynamicObject.getString("parent");
			Map<String,String> dataMap = new HashMap<>(16);
			dataMap.put("type","templatecatalog");
			TreeNode treeNode = new TreeNode("",id,name,dataMap);
			treeNode.setLongNumber(number);
			catalogMap.put(id,treeNode);

			// A catalog with empty or "0" parent becomes the root; when several match, the last
			// one in the sorted result wins.
			if(kd.epm.eb.common.utils.StringUtils.isEmpty(parent) || "0".equals(parent)){
				rootNode = treeNode;
			}else{
				treeNode.setParentid(parent);
				TreeNode treeNode1 = catalogMap.get(parent);
				// The query is sorted by level so a parent catalog is already in catalogMap when
				// its child arrives; a parent missing from the map would throw
				// NullPointerException here.
				treeNode1.addChild(treeNode);
			}
			if(templateMap.containsKey(dynamicObject.getString("id"))){
				List<TreeNode> treeNodes = templateMap.get(dynamicObject.getString("id"));
				// Templates are set as the catalog's children when the catalog itself is
				// processed; child catalogs processed afterwards are then appended to this same
				// list.
				treeNode.setChildren(treeNodes);
			}
		}
		return rootNode;
	}

	/**
	 * 业务模型切换按钮打开f7
	 */
	private void switchBizModel() {
		// Opens the business-model F7 by clicking the field, so the pick goes through
		// beforeF7Select and propertyChanged like a direct edit.
		BasedataEdit modelItem = this.getControl(BIZMODEL_KEY);
		modelItem.click();
	}

	/**
	 * 添加查找按钮监听
	 */
	private void  addSearchListener(String searchKey,String treeKey,String treeCacheKey){
		// On enter, an empty search text only shows a tip; otherwise the trimmed lowercase text is
		// searched in the given tree, with search state kept under the tree's cache key.
		Search search = this.getView().getControl(searchKey);
		search.addEnterListener(event -> {
			if (event.getText() == null || "".equals(event.getText())) {
				this.getView().showTipNotification(ResManager.loadKDString("请输入名称后按回车键。", "ExamineListPlugin_82", "epm-eb-formplugin", new Object[0]));
				return;
			}
			TreeSearchUtil.searchMember(
					event.getText().toLowerCase().trim(),
					this.getView(),
					this.getPageCache(),
					new TreeSearchUtil.TreeSearchParam(treeKey, treeCacheKey));
		});
	}

	/**
	 * Lock is requested for leaf groups as reported by ExamineServiceImpl.isLeaf.
	 */
	private boolean isNeedLockMemberScope(TreeNode clickNode) {
		return ExamineServiceImpl.getInstance().isLeaf(IDUtils.toLong(clickNode.getId()));
	}

	//显示存在数据的维度列
	private void showHasDataDimCol(Set<Long> groupIds) {
		// Hides every built-in dimension column, then shows those with a member scope in any of
		// the given groups, leaving out non-preset dimensions.
		String[] dimCols = this.getAllDimCols();
		this.getView().setVisible(false, dimCols);
		Set<String> hasMemberScopeDim = ExamineServiceImpl.getInstance().getHasMemberScopeDim(groupIds);
		//过滤预置维度
		hasMemberScopeDim.removeIf(e-> !SysDimensionEnum.include(e,true));
		if(hasMemberScopeDim.size() >0){
			this.getView().setVisible(true, hasMemberScopeDim.toArray(new String[0]));
		}
	}

	/**
	 * Returns the lowercase number of each SysDimensionEnum value, in enum order, as grid column
	 * keys.
	 */
	private String[] getAllDimCols() {
		SysDimensionEnum[] values = SysDimensionEnum.values();
		String[] dimCols = new String[values.length];
		for(int i=0;i<values.length;i++){
			SysDimensionEnum sysDimensionEnum = values[i];
			dimCols[i] = sysDimensionEnum.getNumber().toLowerCase();
		}
		return dimCols;
	}

	/**
	 * Rebuilds the chosen tree from its cached JSON and finds the stored clicked id in it,
	 * searching up to 20 levels deep. Returns null when that tree has not been cached yet.
	 */
	private TreeNode getClickNodeFromCache(boolean isTemplateTree){
		TreeNode leftTree = getLeftRootFromCache(isTemplateTree);
		if (null != leftTree) {
			String clickNodeId = getPageCache().get(CACHE_EXAMINE_GROUP_TREE_NODE);
			if(isTemplateTree){
				clickNodeId = getPageCache().get(CACHE_TEMPLATE_TREE_NODE);
			}
			return leftTree.getTreeNode(clickNodeId, 20);
		}
		return null;
	}

	/**
	 * Stores only the id; the node itself is always looked up again in the cached tree.
	 */
	protected void putClickNodeToCache(String clickNodeId, boolean isTemplateTree){
		if(isTemplateTree){
			getPageCache().put(CACHE_TEMPLATE_TREE_NODE, clickNodeId);
		}else{
			getPageCache().put(CACHE_EXAMINE_GROUP_TREE_NODE, clickNodeId);
		}
	}

	/**
	 * Each call deserializes the whole tree, so a caller gets its own node objects and edits to
	 * them never reach the cache.
	 */
	private TreeNode getLeftRootFromCache(boolean isTemplateTree){
		if(isTemplateTree){
			return (TreeNode) SerializationUtils.fromJsonString(getPageCache().get(CACHE_TEMPLATE_TREE), TreeNode.class);
		}
		return (TreeNode) SerializationUtils.fromJsonString(getPageCache().get(CACHE_EXAMINEGROUP_TREE), TreeNode.class);
	}
	protected void putLeftRootToCache(TreeNode rootLeft,boolean isTemplateTree) {
		if(isTemplateTree){
			getPageCache().put(CACHE_TEMPLATE_TREE, SerializationUtils.toJsonString(rootLeft));
		}else{
			getPageCache().put(CACHE_EXAMINEGROUP_TREE, SerializationUtils.toJsonString(rootLeft));
		}

	}
	/**
	 * Resolves the business model in use. The default is the model's annual-budget business model,
	 * or else any one business model of the model; with none at all it throws. The field's value
	 * wins only while it still belongs to the current model.
	 */
	private Long getCurBizModel() {
		Long modelId = this.getModelId();
		DynamicObject defaultBizModel = QueryServiceHelper.queryOne("eb_businessmodel", "id",
				new QFilter("model", "=", modelId).and("number", "=", BizModelEnum.AUNNALBUDGET.getNumber())
						.toArray());
		// Falls back to an arbitrary business model of the model when no annual-budget one exists.
		if (null == defaultBizModel) {
			defaultBizModel = QueryServiceHelper.queryOne("eb_businessmodel", "id",
					new QFilter("model", "=", modelId).toArray());
			if (null == defaultBizModel) {
				throw new KDBizException(ResManager.loadKDString("获取默认业务模型失败。", "ExamineListPlugin_44", "epm-eb-formplugin",
						new Object[0]));
			}
		}
		//判断是否有选择业务模型，没有，就取默认的
		DynamicObject curBizModel = (DynamicObject) this.getModel().getValue(BIZMODEL_KEY);
		// A value left over from another model fails the existence check and the default is used
		// instead.
		if(null == curBizModel || !QueryServiceHelper.exists("eb_businessmodel", new QFilter("model", "=", modelId).and("id","=",curBizModel.getLong("id")).toArray())){
			return defaultBizModel.getLong("id");
		}
		return curBizModel.getLong("id");
	}

	/**
	 * Upgrades the model's examine range data. When that returns a message and examineUpgrade then
	 * reports false, the message is shown and the generic success tip is skipped.
	 */
	private void upgrade() {
		String info = ExamineServiceHelper.getInstance().upgradeExamineRangeData(this.getModelId());
		// An empty message skips the second step and goes straight to the success tip.
		if(StringUtils.isNotEmpty(info)){
			if(!ExamineServiceHelper.examineUpgrade(this.getModelId())){
				this.getView().showSuccessNotification(info);
				return;
			}
		}
		this.getView().showSuccessNotification(ResManager.loadKDString("升级成功。", "ExamineListPlugin_45", "epm-eb-formplugin", new Object[0]));
	}

}
