/*
 * Drives an edit form that builds an execution scheme from data-collection schemes of the current
 * model. On create or load it builds a tree of cloud, application and collection-scheme nodes and
 * caches the schemes in the page cache. Selected scheme nodes can then be copied into the entry
 * grid, removed or reordered there. Tree search and a focus-node record share the page cache with
 * the tree. Before save it validates the number, name, dates, entries and timer settings; after a
 * successful timed save of an existing record it deletes the old job and schedule.
 */
package kd.epm.eb.formplugin.dataAcquisition.execute;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataGather.service.DataCollectionService;
import kd.epm.eb.common.utils.EpmTreeUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

/**
 * 执行方案编辑面板插件
 */
public class ExecuteCollectionEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, TreeNodeClickListener
{
	//模型
	private static final String MODEL_KEY = "model";
	//监督人
	private static final String SUPERVISORS_KEY = "supervisors";

	//树
	private static final String TREEVIEWAP = "treeviewap";
	//树遍历层级数
	private static final int MAXLEVEL = 10;

	/**
	 * Keys of the buttons that copy tree selections into the grid, remove grid rows, and reorder
	 * selected grid rows.
	 */
	private static final String MOVETO = "moveto";
	private static final String MOVEBACK = "moveback";
	private static final String BTNTOP = "btntop";
	private static final String BTNUP = "btnup";
	private static final String BTNBOTTOM = "btnbottom";
	private static final String BTNDOWN = "btndown";
	//采集方案分录
	private static final String ENTRYENTITY = "entryentity";
	/**
	 * The first key is the entry status text column; the others are the page-cache key for the
	 * last focused tree node and the two search-step buttons.
	 */
	private static final String COLSTATUS = "colstatus";
	private static final String FOCUS_NODE = "focusNode";
	private static final String SEARCH_BEFORE = "searchbefore";
	private static final String SEARCH_NEXT = "searchnext";
	/**
	 * Two tree listeners are added: the plugin itself, whose handler does nothing, and an
	 * anonymous one that records the focused node after each click. Pressing Enter in the search
	 * box with empty text only shows a tip; otherwise the lowercased, trimmed text is searched and
	 * the focused node is recorded.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		this.addClickListeners(new String[]{MOVETO, MOVEBACK, BTNTOP, BTNUP, BTNBOTTOM, BTNDOWN});

		addItemClickListeners(new String[] { "toolbarap"});

		addF7SelectListener(MODEL_KEY, SUPERVISORS_KEY);

		TreeView tview = this.getControl(TREEVIEWAP);
		tview.addTreeNodeClickListener(this);
		tview.addTreeNodeClickListener(new TreeNodeClickListener() {
			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				TreeNodeClickListener.super.treeNodeClick(evt);
				refrushBillList();
			}
		});
		addClickListeners(new String[] {SEARCH_BEFORE, SEARCH_NEXT});
		Search search = this.getControl("searchap");
		search.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent event) {
				if (event.getText() == null || "".equals(event.getText())) {
					getView().showTipNotification(ResManager.loadKDString("输入名称后按回车键", "ExecuteCollectionEditPlugin_0", "epm-eb-formplugin",
							new Object[0]));
				} else {
					TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(), getPageCache(),
							new TreeSearchUtil.TreeSearchParam(TREEVIEWAP, TREEVIEWAP));
					refrushBillList();
				}
			}
		});
	}

	/**
	 * Stores the id of the tree's focused node in the page cache under the focus-node key; when
	 * nothing has focus, the cached value is left unchanged.
	 */
	private void refrushBillList() {
		final TreeView treeView = this.getControl(TREEVIEWAP);
		Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
		if(focusNode != null){
			this.getPageCache().put(FOCUS_NODE, focusNode.get("id").toString());
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		final String key = ((Control) evt.getSource()).getKey();
		switch(key){
			// Copies the selected tree nodes into the entry grid. Only ids found in the cached
			// scheme list become rows, so selected cloud and application nodes are skipped. Ids
			// already present in the grid's project column are filtered out first. For example,
			// selecting nodes A and B when A is already a row adds only B.
			case MOVETO:
				List<String> treeNodeFocusNode = getTreeNodeFocusNode();
				String applyList = this.getPageCache().get("applyList");
				if(StringUtils.isEmpty(applyList)){
					this.getView().showTipNotification(ResManager.loadKDString("请选择要添加的方案。", "ExecuteCollectionEditPlugin_1", "epm-eb-formplugin",
							new Object[0]));
					return;
				}
				DynamicObjectCollection appList = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("applyList"));

				// Indexes the cached schemes by id so each selected node id can be resolved to its
				// scheme record.
				Map<String,DynamicObject> nodeMap=new HashMap<>(16);
				appList.forEach(e->{
					DynamicObject object = nodeMap.put(e.getString("id"), e);
				});

				if(treeNodeFocusNode.size() == 0){
					this.getView().showTipNotification(ResManager.loadKDString("请选择要添加的方案。", "ExecuteCollectionEditPlugin_1", "epm-eb-formplugin",
							new Object[0]));
					return;
				}

				DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRYENTITY);
				List<String> entityIds = new ArrayList<>(16);
				entity.forEach(e->{
					entityIds.add(((DynamicObject) e.get("project")).getString("id"));
				});

				List<String> reduce = treeNodeFocusNode.stream().filter(item -> !entityIds.contains(item)).collect(Collectors.toList());

				if(reduce.size() == 0){
					return;
				}

				// The new rows are filled between beginInit and endInit, so the grid is refreshed
				// once afterwards through updateView rather than per field.
				this.getModel().beginInit();
				for(String dyn : reduce){
					if(nodeMap.get(dyn) != null){
						DynamicObject dynamicObject = nodeMap.get(dyn);
						int entryRow = this.getModel().createNewEntryRow(ENTRYENTITY);
						this.getModel().setValue("proname",dynamicObject.getString("name"),entryRow);
						this.getModel().setValue("pronumber",dynamicObject.getString("number"),entryRow);
						boolean status = dynamicObject.getBoolean("status");
						if(status){
							this.getModel().setValue("colstatus",ResManager.loadKDString("启用", "ExecuteCollectionEditPlugin_2", "epm-eb-formplugin",
									new Object[0]),entryRow);
						}else{
							this.getModel().setValue("colstatus",ResManager.loadKDString("禁用", "ExecuteCollectionEditPlugin_3", "epm-eb-formplugin",
									new Object[0]),entryRow);
						}

						this.getModel().setValue("project",dynamicObject.getString("id"),entryRow);
						// The order field is set to the new row's index plus one, so a row created
						// at index 2 gets order 3.
						this.getModel().setValue("order",entryRow+1,entryRow);
					}
				}
				this.getModel().endInit();
				this.getView().updateView(ENTRYENTITY);

				break;
			// Deletes every selected grid row at once and shows a tip instead when no row is
			// selected.
			case MOVEBACK:
				final EntryGrid control = this.getControl(ENTRYENTITY);
				int[] rows = control.getSelectRows();
				if(rows.length==0){
					this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据进行移除。", "ExecuteCollectionEditPlugin_4", "epm-eb-formplugin",
							new Object[0]));
					return;
				}
				this.getModel().deleteEntryRows(ENTRYENTITY,rows);

				this.getView().updateView(ENTRYENTITY);
				break;
			case BTNTOP:
				moveTempRow("1");
				break;
			case BTNUP:
				moveTempRow("2");
				break;
			case BTNBOTTOM:
				moveTempRow("3");
				break;
			case BTNDOWN:
				moveTempRow("4");
				break;
			case SEARCH_BEFORE:
				//查找定位至上一条
				TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
						new TreeSearchUtil.TreeSearchParam(TREEVIEWAP, TREEVIEWAP,
								TreeSearchUtil.SearchBtnStatus.LEFT));
				break;
			case SEARCH_NEXT:
				//查找定位至下一条
				TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
						new TreeSearchUtil.TreeSearchParam(TREEVIEWAP, TREEVIEWAP,
								TreeSearchUtil.SearchBtnStatus.RIGHT));
				break;
		}
	}

	/**
	 * 分录行移动
	 */
	private void moveTempRow(String moveType) {
		EntryGrid tempEntry = this.getControl(ENTRYENTITY);
		int[] rowIndexs = tempEntry.getSelectRows();
		int rowCount = rowIndexs.length;
		if (rowCount == 0) {
			throw new KDBizException(ResManager.loadKDString("请先选择行。","ExecuteCollectionEditPlugin_5","epm-eb-formplugin",new Object[0]));
		}

		// A multi-row selection must be contiguous: the first index plus the count must equal the
		// last index plus one. For rows 2, 3, 4 this gives 2+3 = 4+1 and passes; for rows 2, 4 it
		// gives 2+2 ≠ 4+1 and throws.
		if (rowCount > 1 && rowIndexs[0] + rowCount != rowIndexs[rowCount - 1] + 1) {
			throw new KDBizException(ResManager.loadKDString("仅允许批量移动连续的行。","ExecuteCollectionEditPlugin_6","epm-eb-formplugin",new Object[0]));
		}

		int allRowCount = this.getModel().getEntryRowCount(ENTRYENTITY);

		DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY);
		EntryGrid entry = this.getControl(ENTRYENTITY);
		EntryProp prop = (EntryProp) this.getModel().getDataEntityType().getProperty(ENTRYENTITY);
		DynamicObjectCollection swapRows = new DynamicObjectCollection(rows.getDynamicObjectType(), this.getModel().getDataEntity());
		switch(moveType){
			case "2":
				//上移
				if(rowIndexs[0]!=0){
					this.getModel().moveEntryRowsUp(ENTRYENTITY,rowIndexs);
				}else{
					this.getView().showTipNotification(ResManager.loadKDString("当前已经是第一行。", "ExecuteCollectionEditPlugin_15", "epm-eb-formplugin",
							new Object[0]));
				}
				break;
			case "1":
				//移动至顶部
				if(rowIndexs[0]!=0){
					this.getModel().setEntryRowTop(ENTRYENTITY, rowIndexs);
				}else{
					this.getView().showTipNotification(ResManager.loadKDString("当前已经是第一行。", "ExecuteCollectionEditPlugin_15", "epm-eb-formplugin",
							new Object[0]));
				}
				break;
			case "3":
				//下移
				if(rowIndexs[rowCount - 1]!=allRowCount-1){
					this.getModel().moveEntryRowsDown(ENTRYENTITY,rowIndexs);
				}else{
					this.getView().showTipNotification(ResManager.loadKDString("当前已经是最后一行。", "ExecuteCollectionEditPlugin_16", "epm-eb-formplugin",
							new Object[0]));
				}
				break;
			case "4":
				//移动至底部
				if(rowIndexs[rowCount - 1]!=allRowCount-1){
					this.getModel().setEntryRowBottom(ENTRYENTITY, rowIndexs);
				}else{
					this.getView().showTipNotification(ResManager.loadKDString("当前已经是最后一行。", "ExecuteCollectionEditPlugin_16", "epm-eb-formplugin",
							new Object[0]));
				}

				break;
		}
	}

	/**
	 * Registers this plugin as the before-F7-select listener on each given base-data field; keys
	 * whose control is not found are skipped.
	 */
	private void addF7SelectListener(String... keys) {
		for (String key : keys) {
			BasedataEdit basedataEdit = this.getControl(key);
			if (basedataEdit != null)
				basedataEdit.addBeforeF7SelectListener(this);
		}
	}

	/**
	 * For a new record the model comes from the "modelId" custom parameter of the show parameter.
	 * Setting that id on the model field and reading it back yields the model record, whose name
	 * fills "modelname". The tree is built only after the model is set, because it is loaded by
	 * model id.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter formShowParameter = getView().getFormShowParameter();

		Long  modelId = (Long)formShowParameter.getCustomParam("modelId");
		this.getModel().setValue(MODEL_KEY,modelId);

		DynamicObject model = (DynamicObject)this.getModel().getValue(MODEL_KEY);
		this.getModel().setValue("modelname",model.getString("name"));

		setExecuteWayVisible();
		initTree();

		this.getView().setEnable(false, new String[]{"executeplan"});
	}

	/**
	 * Builds the tree under a hidden root with id "0". Cloud nodes are keyed by cloud number,
	 * application nodes by record id, and scheme nodes by scheme id under the application named in
	 * "apprecord". Schemes are loaded and cached only when the model has at least one data record.
	 * Schemes whose application node is not found are left out of the tree. The whole tree is
	 * expanded, stored as JSON in the page cache, and replaces all nodes in the view.
	 */
	private void initTree() {
		DynamicObjectCollection queryDataRecord = DataCollectionService.getQueryDataRecord(getModelId());
		TreeNode root = new TreeNode();
		root.setIsOpened(true);
		root.setText(ResManager.loadKDString("内部系统", "ExecuteCollectionEditPlugin_7", "epm-eb-formplugin",
				new Object[0]));
		root.setId("0");
		List<TreeNode> children = root.getChildren();
		if (children == null) {
			children = new ArrayList<>();
			root.setChildren(children);
		}

		if(queryDataRecord.size()>0){
			initApplyTree( queryDataRecord, root, children);
			DynamicObjectCollection project = DataCollectionService.getQueryCollectionProject( getModelId());
			// The Base64-serialized scheme list cached here is what the copy-to-grid action reads
			// back to resolve selected node ids.
			this.getPageCache().put("applyList",SerializationUtils.serializeToBase64(project));

			for(DynamicObject dynamicObject:project){
				String apprecord = dynamicObject.getString("apprecord");
				TreeNode treeNode = root.getTreeNode(apprecord, MAXLEVEL);
				if(treeNode==null){
					continue;
				}
				List<TreeNode> nodeChildren = treeNode.getChildren();
				if (nodeChildren == null) {
					nodeChildren = new ArrayList<>(16);
					treeNode.setChildren(nodeChildren);
				}
				TreeNode treeNode1 = new TreeNode();
				treeNode1.setId(dynamicObject.getString("id"));
				treeNode1.setText(dynamicObject.getString("name"));
				treeNode1.setParentid(dynamicObject.getString("apprecord"));
				nodeChildren.add(treeNode1);
			}

		}

		EpmTreeUtils.spreadAllNode(root);

		// Search state cached for this tree is cleared before the rebuilt tree is stored, so later
		// search steps start from the new tree.
		TreeSearchUtil.clearSearchPageCache(this.getPageCache(), new TreeSearchUtil.TreeSearchParam(TREEVIEWAP, TREEVIEWAP));
		this.getPageCache().put(TREEVIEWAP, SerializationUtils.toJsonString(root));

		TreeView control = this.getControl(TREEVIEWAP);
		control.deleteAllNodes();
		control.addNode(root);
		control.setRootVisible(false);
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {

	}

	/**
	 * Adds one application node per data record under its cloud node. When a record's cloud number
	 * is not yet in the tree, a cloud node with parent "0" is created and attached to the root
	 * first. Later records of the same cloud find that node within the depth limit and append to
	 * its children. For example, records X and Y both in cloud C give one node C with children X
	 * and Y.
	 */
	private void initApplyTree(DynamicObjectCollection queryDataRecord, TreeNode root, List<TreeNode> children) {
		for (DynamicObject dynamicObject : queryDataRecord) {
			String cloudnumber = dynamicObject.getString("cloudnumber");
			if (root.getTreeNode(cloudnumber, MAXLEVEL) == null) {
				TreeNode treeNode = new TreeNode();
				treeNode.setId(cloudnumber);
				treeNode.setText(dynamicObject.getString("cloudname"));
				treeNode.setParentid("0");
				treeNode.setIsOpened(true);
				List<TreeNode> children1 = treeNode.getChildren();
				if (children1 == null) {
					children1 = new ArrayList<>();
					treeNode.setChildren(children1);
					children.add(treeNode);
				}

				TreeNode treeNode1 = new TreeNode();
				treeNode1.setId(dynamicObject.getString("id"));
				treeNode1.setText(dynamicObject.getString("appname"));
				treeNode1.setParentid(cloudnumber);
				children1.add(treeNode1);
				continue;
			}
			TreeNode treeNode = root.getTreeNode(cloudnumber, MAXLEVEL);
			List<TreeNode> nodeChildren = treeNode.getChildren();
			TreeNode treeNode1 = new TreeNode();
			treeNode1.setId(dynamicObject.getString("id"));
			treeNode1.setText(dynamicObject.getString("appname"));
			treeNode1.setParentid(treeNode.getId());
			nodeChildren.add(treeNode1);
		}
	}


	/**
	 * 获取选择树节点
	 */
	private List<String> getTreeNodeFocusNode() {
		// Returns the ids of all selected tree nodes, which can mix cloud, application and scheme
		// ids.
		TreeView control = this.getControl(TREEVIEWAP);
		return (List<String>)(control.getTreeState().getSelectedNodeId());
	}

	/**
	 * For an existing record the model name and tree are rebuilt, and the grid's display columns
	 * are refilled from each row's project. The number is locked. The "modify" cache flag marks
	 * the form as editing a loaded record, which the after-save schedule cleanup checks.
	 */
	@Override
	public void afterLoadData(EventObject e) {

		DynamicObject value = (DynamicObject) this.getModel().getValue(MODEL_KEY);
		this.getModel().setValue("modelname", value.getString("name"));
		initTree();
		setExecuteWayVisible();
		setEntrtyEcho();

		this.getView().setEnable(false, new String[]{"number"});
		this.getPageCache().put("modify","1");

	}

	/**
	 * 回显分录包含的采集方案
	 */
	private void setEntrtyEcho() {
		DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRYENTITY);

		for(DynamicObject dynamicObject:entity){
			DynamicObject project = (DynamicObject) dynamicObject.get("project");
			dynamicObject.set("proname",project.getString("name"));
			dynamicObject.set("pronumber",project.getString("number"));
			boolean status = project.getBoolean("status");
			if(status){
				dynamicObject.set(COLSTATUS,ResManager.loadKDString("启用", "ExecuteCollectionEditPlugin_2", "epm-eb-formplugin",
						new Object[0]));
			}else{
				dynamicObject.set(COLSTATUS,ResManager.loadKDString("禁用", "ExecuteCollectionEditPlugin_3", "epm-eb-formplugin",
						new Object[0]));
			}
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String executeplan = (String) this.getModel().getValue("executeplan");
		// Runs only after a successful save with timed execution. When the form holds a loaded
		// record, the stored scheme found by number has its job and schedule deleted through the
		// schedule service. Their ids are then cleared and the scheme is saved again.
		if("save".equals(afterDoOperationEventArgs.getOperateKey()) && afterDoOperationEventArgs.getOperationResult() != null
				&& afterDoOperationEventArgs.getOperationResult().isSuccess() && "timerexecute".equals(executeplan)){
			String modify = this.getPageCache().get("modify");
			if(StringUtils.isNotEmpty(modify)){
				String number = (String) this.getModel().getValue("number");
				DynamicObject executeProject = DataCollectionService.getQueryExecuteProject(number);
				if(executeProject != null){
					ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
					scheduleManager.afterDeleteJob(executeProject.getString("jobid"));
					scheduleManager.afterDeleteSchedule(executeProject.getString("scheduleid"));

					executeProject.set("jobid",null);
					executeProject.set("scheduleid",null);
					SaveServiceHelper.save(new DynamicObject[]{executeProject});
				}
			}

		}

	}

	/**
	 * A non-empty number marks the form as editing an existing record, which makes the number
	 * uniqueness check skip. A record whose status is true also has its save button disabled.
	 */
	@Override
	public void afterBindData(EventObject ent) {
		super.afterBindData(ent);
		String number = (String) this.getModel().getValue("number");
		if (StringUtils.isNotEmpty(number)) {
			this.getPageCache().put("status", "modify");
			boolean status = (boolean) this.getModel().getValue("status");
			if (status) {
				this.getView().setEnable(Boolean.FALSE, new String[]{"btn_save"});
			}
		}

		this.getView().setEnable(false, new String[]{"executeplan"});
	}

	/**
	 * 保存前校验
	 *
	 * @param args
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (args.getSource() instanceof FormOperate) {
			FormOperate formOperate = (FormOperate) args.getSource();

			String operation = formOperate.getOperateKey();
			if ("save".equals(operation)) {
				//校验编码是否为空且符合编码规则
				String number = checkNumberRule();

				//校验编码不重复
				checkNumber(number);

				OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
				if (StringUtils.isEmpty(name.toString())) {
					this.getView().showTipNotification(
							ResManager.loadKDString("语言环境名称为空，请输入名称信息。", "ReportSchemeEditPlugin_4", "epm-eb-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}

				if(checkEnddate()){
					this.getView().showTipNotification(
							ResManager.loadKDString("失效日期早于或等于生效日期。", "ExecuteCollectionEditPlugin_14", "epm-eb-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}

				DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRYENTITY);
				if(entity == null || entity.size() == 0){
					throw new KDBizException(ResManager.loadKDString("未选择方案。","ExecuteCollectionEditPlugin_8","epm-eb-formplugin",new Object[0]));
				}

				String executeplan = (String) this.getModel().getValue("executeplan");
				executeplan(executeplan);
			}
		}
	}

	/**
	 * Returns true only when the end date is strictly before the start date; equal dates return
	 * false.
	 */
	private boolean checkEnddate(){
		Date startdate = (Date) this.getModel().getValue("startdate");
		Date enddate = (Date) this.getModel().getValue("enddate");

		if(enddate.before(startdate)){
			return true;
		}
		return false;
	}

	/**
	 * 校验编码是否相同
	 *
	 * @param number
	 */

	private void checkNumber(String number) {
		String status = this.getPageCache().get("status");
		if (StringUtils.isEmpty(status) || !StringUtils.equals(status, "modify")) {
			QFilter qf = new QFilter("number", "=", number);
			qf.and(new QFilter(MODEL_KEY, "=", getModelId()));
			boolean exists = QueryServiceHelper.exists("eb_collectionexecute", qf.toArray());
			if (exists) {
				throw new KDBizException(ResManager.loadKDString("存在相同编码。","ExecuteCollectionEditPlugin_13","epm-eb-formplugin",new Object[0]));
			}
			this.getPageCache().put("status", "modify");
		}
	}

	/**
	 * 校验编码规则
	 *
	 * @return 编码
	 */
	private String checkNumberRule() {
		// The model cache is updated before the number is read so the value just typed is
		// validated. A non-empty message from the rule check is thrown as the error.
		this.getModel().updateCache();
		String number = (String) this.getModel().getValue("number");
		String checkNumber = NumberCheckUtils.checkNumberRule(number);
		if (StringUtils.isNotEmpty(checkNumber)) {
			throw new KDBizException(checkNumber);
		}
		return number;
	}


	/**
	 * 执行方案校验
	 */
	private void executeplan(String executeplan) {
		// With timed execution, exactly one frequency must be chosen. "Last day" needs its time
		// field set, where -1 means unset. "Fixed dates" needs start day, end day and time. When
		// neither is chosen it throws, and when both are set none of these checks throw. For any
		// other plan the timer fields are reset to 0 or null before saving.
		if ("timerexecute".equals(executeplan)) {
			boolean lastdate = (boolean) this.getModel().getValue("lastdate");
			boolean settleddate = (boolean) this.getModel().getValue("settleddate");
			if (lastdate && !settleddate) {
				Integer timefield = (Integer) this.getModel().getValue("timefield");
				if (timefield == -1) {
					throw new KDBizException(ResManager.loadKDString("每月最后一天执行时间未填写。","ExecuteCollectionEditPlugin_9","epm-eb-formplugin",new Object[0]));
				}
			} else if (!lastdate && settleddate) {
				String effday = (String) this.getModel().getValue("effday");
				String expday = (String) this.getModel().getValue("expday");
				Integer datetimefield = (Integer) this.getModel().getValue("datetimefield");
				if (StringUtils.isEmpty(effday) || StringUtils.isEmpty(expday) || datetimefield == -1) {
					throw new KDBizException(ResManager.loadKDString("每月固定时间执行时间未填写。","ExecuteCollectionEditPlugin_10","epm-eb-formplugin",new Object[0]));
				}

			} else if(!lastdate){
				throw new KDBizException(ResManager.loadKDString("定时执行的执行频次未选择。","ExecuteCollectionEditPlugin_11","epm-eb-formplugin",new Object[0]));
			}
		} else {
			//清空后台数据定时相关字段
			this.getModel().setValue("timefield",0);
			this.getModel().setValue("effday",null);
			this.getModel().setValue("expday",null);
			this.getModel().setValue("datetimefield",0);
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Keeps related fields in step. Switching on "lastdate" or "settleddate" switches the
		// other off, so the two stay mutually exclusive. Turning on "remind" with no supervisors
		// is reverted with a tip. Emptying the supervisors also turns off "remind" and sets the
		// field to null.
		String propName = e.getProperty().getName();
		switch (propName) {
			case "executeplan":
				setExecuteWayVisible();
				break;
			case "lastdate":
			case "settleddate":
				boolean value = (boolean) this.getModel().getValue(propName);
				if (value) {
					this.getModel().setValue("lastdate".equals(propName) ? "settleddate" : "lastdate", false);
				}
				break;

			case "remind":
				boolean remind = (boolean) this.getModel().getValue("remind");
				if (remind) {
					DynamicObjectCollection sup = (DynamicObjectCollection)this.getModel().getValue(SUPERVISORS_KEY);
					if(sup.size()==0){
						this.getModel().setValue("remind",false);
						this.getView().showTipNotification(ResManager.loadKDString("请选择监督人。","ExecuteCollectionEditPlugin_12","epm-eb-formplugin",new Object[0]));
					}
				}
				break;
			case "supervisors":
				DynamicObjectCollection supervisors = (DynamicObjectCollection)this.getModel().getValue(SUPERVISORS_KEY);
				if(supervisors.size()==0){
					this.getModel().setValue("remind",false);
					this.getModel().setValue("supervisors",null);
				}
				break;
		}

	}

	/**
	 * The timer settings panel is shown only for timed execution and hidden for any other plan
	 * value.
	 */
	private void setExecuteWayVisible() {
		String executeplan = (String) this.getModel().getValue("executeplan");
		if ("timerexecute".equals(executeplan)) {
			this.getView().setVisible(true, new String[]{"flexpanelap5"});
		} else {
			this.getView().setVisible(false, new String[]{"flexpanelap5"});
		}
	}


	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

	}

	/**
	 * Returns the selected model's id, or 0 when no model is set; tree loading and the number
	 * uniqueness query both use this value.
	 */
	@Override
	public Long getModelId() {
		DynamicObject modelObj = (DynamicObject)this.getModel().getValue(MODEL_KEY);
		if(modelObj!=null){
			return modelObj.getLong("id");
		}
		return 0L;
	}


	/**
	 * Turns off the data-change check, so closing the form never prompts about unsaved changes.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		e.setCheckDataChange(Boolean.FALSE);
	}
}
