package kd.epm.eb.formplugin.decompose.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.decompose.service.DataDecomposeService;
import kd.epm.eb.business.decompose.service.DecomposeTaskService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.DecDimensionUtil;
import kd.epm.eb.common.decompose.DecomposeStatus;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.decompose.entity.DecDimension;
import kd.epm.eb.common.decompose.entity.DecomposeAgentEnum;
import kd.epm.eb.common.decompose.entity.DecomposeConstant;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeType;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections.CollectionUtils;

public class DecomposeTaskPlugin extends AbstractFormPlugin implements TreeNodeQueryListener,ItemClickListener,TreeNodeClickListener,RowClickEventListener,TabSelectListener,CellClickListener, BeforeF7SelectListener {

	private DecomposeTaskService decomposeTaskService = DecomposeTaskService.getInstance();
	/**
	 * Entries from this plugin are logged under DataDecomposeService's name.
	 */
	private static final Log log = LogFactory.getLog(DataDecomposeService.class);

	private String viewJson;

	private void initTabData(String tabKey) {

		Tab tab = (Tab) getView().getControl("tabap");
		// before tab
		String currentTab = (String)getPageCache().get("currentTab");
		long taskId = Long.parseLong(getPageCache().get("currentTaskId"));

		DynamicObject task = getTask(taskId);
		String decDimensionJson = task.getString("decdimensionjson");
		String viewjson = task.getString("viewjson");

		Map<String, String> viewMap = JSON.parseObject(viewjson, HashMap.class);
		Map<String, Long> dimViewMap = AdjustServiceHelper.getDimViewMap(viewMap);
		this.putViewJsonIntoCache(viewjson);
		getPageCache().put("thisDecdimensionjsonCache", decDimensionJson);

		IModelCacheHelper modelCacheContext = getModelCacheHelper();

		// if previous has not finish,return
		int tabNum = Integer.parseInt(tabKey.replace("dimenpage",""));
		List<DecDimension> decDimensions = JSONArray.parseArray(decDimensionJson, DecDimension.class);
		if(decDimensions.size() == 0){
			throw new KDBizException(ResManager.loadKDString("无待分解的维度。",
					"DecomposeTaskPlugin_51",
					"epm-eb-formplugin",
					new Object[0]));
		}
		// The tab key's number is 1-based, so "dimenpage3" picks decDimensions.get(2); a tab
		// number beyond the list size throws.
		DecDimension thisDecDimension = decDimensions.get(tabNum - 1);
		DecDimension previousDecDimen = DecDimensionUtil.getPreviousDecDimen(thisDecDimension, decDimensions);

		// tab confirm changeFlag
		if(previousDecDimen != null && !DecomposeStatus.DONE.getValue().equals(previousDecDimen.getStatus())){
			tab.activeTab(currentTab);
			getView().showTipNotification(ResManager.loadResFormat("%1维度未提交分解结果，请提交后再切换维度分解。",
					"DecomposeTaskPlugin_33", "epm-eb-formplugin", new Object[]{decomposeTaskService.getDimNameByDimNumber(modelCacheContext,previousDecDimen.getDimNumber())}));
			return;

		// showChangeFlagConfirm
		}else if(showChangeFlagConfirm("confirm_tab_select")){
			return;
		}

		// confirm success
		 getPageCache().put("currentTab", tabKey);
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

		// Here the task is done but this dimension is not: the tab is already recorded as current,
		// but the grid is left unbuilt.
		if(!DecomposeStatus.DONE.getValue().equals(thisDecDimension.getStatus()) && TaskStatus.DONE.getValue().equals(task.getInt("status"))){
			return;
		}

		// analysis by task and dimension
		String dimNumber = thisDecDimension.getDimNumber();
		String dimMember = thisDecDimension.getDimMember();

		// Root rows are the logs of the previous dimension. When there are none, a root log is
		// built from the task and saved, so the next query finds it.
		DynamicObject[] decomposeRows = decomposeTaskService.queryDecLogsByTaskAndDim(taskId, previousDecDimen);

		if(decomposeRows == null || decomposeRows.length == 0){
			// This receives the previous dimension, which may be null.
			decomposeRows = this.newDecomposeRows(previousDecDimen,task);
		}
		// Set only while decompose_agent is filled in by code below, and removed right after.
		getPageCache().put("needConfirm", "false");

		String schemeType = this.getSchemeType();
		// Set decompose Agent
		String agent = getPageCache().get("agentChange");
		if(StringUtils.isEmpty(agent)){
			agent = thisDecDimension.getAgent();
		}
		if(StringUtils.isEmpty(agent)){
			// Default agent
			agent = DecomposeAgentEnum.INPUT.getValue();
		}
		// Only target schemes show an agent. Adjust schemes clear it and hide the disable column.
		// Other scheme types leave the field as it was.
		if(DecomposeSchemeType.TARGET.getValue().equals(schemeType)){
			this.getModel().setValue("decompose_agent", agent);
			setLastPeriodVisible();
		}else if(DecomposeSchemeType.ADJUST.getValue().equals(schemeType)){
			this.getModel().setValue("decompose_agent", null);
			this.getView().setVisible(false, "disable");
		}
		getPageCache().remove("needConfirm");

		// Read back from the model, so for adjust schemes this is null.
		String decomposeAgent = (String)getModel().getValue("decompose_agent");

		List<DecomposeTreeNode> decomposeTreeNodes = new LinkedList<>();
		for (DynamicObject row : decomposeRows) {
			BigDecimal value = row.getBigDecimal("value");
			BigDecimal change = row.getBigDecimal("change");
			long logId = row.getLong("id");
			String srcdimensionjson = row.getString("srcdimensionjson");
			Map<String, String> memberMap = decomposeTaskService.stringtoMap(srcdimensionjson);

			// init level-0
			Long dimViewId = dimViewMap.get(dimNumber);
			Member thisMember = modelCacheContext.getMember(dimNumber, dimViewId, memberMap.get(dimNumber));
			// Rows whose member is not found in the dimension's view get no tree node.
			if (thisMember == null) {
				continue;
			}

			DecomposeTreeNode decomposeTreeNode = new DecomposeTreeNode();
			decomposeTreeNodes.add(decomposeTreeNode);
			decomposeTreeNode.setExpand(true);
			// Roots use pid 0 and the log id as node id, which child rows point to through pid.
			decomposeTreeNode.setPid(0L);
			decomposeTreeNode.setId(logId);
			decomposeTreeNode.setLevel(0);
			decomposeTreeNode.setSrcdimensionjson(srcdimensionjson);
			decomposeTreeNode.setTabDecdim1(thisMember.getName());
			decomposeTreeNode.setTabAggoprt(decomposeTaskService.getAggType(srcdimensionjson, dimNumber, modelCacheContext,dimViewId));
			decomposeTreeNode.setIssueflag("1");
			decomposeTreeNode.setTabValue(getNewAmount(value));
			decomposeTreeNode.setTabStatus(DecomposeStatus.getTextByValue(row.getInt("status")));
			decomposeTreeNode.setTabChange(getNewAmount(change));

			log.info("decompose thisDecDimension.getStatus()："+thisDecDimension.getStatus());

			if(DecomposeStatus.DONE.getValue().equals(thisDecDimension.getStatus())){

				log.info("decompose finish");
				BigDecimal pendingtrial = row.getBigDecimal("pendingtrial");
				// Except on the first dimension, the change is added to the pending value; e.g.
				// pendingtrial 80 and change 20 show 100.
				if(decDimensions.size() > 0 && !decDimensions.get(0).getDimNumber().equals(thisDecDimension.getDimNumber())){
					pendingtrial = pendingtrial.add(change);
				}
				decomposeTreeNode.setTabPendingtrial(getNewAmount(pendingtrial));
				decomposeTreeNode.setTabResult(getNewAmount(pendingtrial));
				// A root always holds the whole amount, so its ratio is 100.
				decomposeTreeNode.setTabRatio(new BigDecimal(100));

				// analysis child rows recursively
				DynamicObject[] dynamicObjects = decomposeTaskService.queryDecLogsByParent(logId);
				// Children come from the dimension's configured member, not from the member in
				// this row.
				List<Member> members = getChildrenByView(modelCacheContext, dimNumber, dimMember);
				if(CollectionUtils.isNotEmpty(members)){
					decomposeTreeNode.setIsgroupnode(true);
					// A finished dimension is rebuilt from the saved child logs. An unfinished one
					// is built from the member list below.
					expendOneLevel(decomposeTreeNodes, modelCacheContext, dynamicObjects,logId, value, dimNumber, members);
				}
			}else{
				log.info("decompose not finish");
				List<Member> members = getChildrenByView(modelCacheContext, dimNumber, dimMember);
				if(CollectionUtils.isNotEmpty(members)){
					decomposeTreeNode.setIsgroupnode(true);
					this.expendOneLevel(decomposeTreeNodes, modelCacheContext, members,
							memberMap, decomposeTreeNode, decomposeTreeNode.getTabValue(),
							isEntityDimLeaf(memberMap),thisDecDimension,decomposeAgent,schemeType,dimViewMap);
				}
			}
		}
		IDataModel dataModel = getModel();
		// The grid is cleared first, so createRows appends from row 0 and node positions match row
		// indexes.
		dataModel.deleteEntryData(treeEntryGrid.getKey());
		createRows(decomposeTreeNodes, treeEntryGrid, dataModel,null);

		initTabRowDimen(modelCacheContext, decDimensions, dimNumber, dimViewMap);

		view.updateView(treeEntryGrid.getKey());
		this.enableTreeEntryEntityCell(0,true);
		return;
	}

	private void createRows(List<DecomposeTreeNode> decomposeTreeNodes,TreeEntryGrid treeEntryGrid,  IDataModel dataModel, Integer InsertRow) {
		int[] ints;
		// Rows are created inside beginInit/endInit, and their fields are filled in afterwards.
		dataModel.beginInit();
		if(InsertRow != null){
			// Lazily loaded children are inserted at the clicked row, and the existing expand
			// state is kept.
			ints = dataModel.batchInsertEntryRow("tree_entryentity", InsertRow, decomposeTreeNodes.size());
		}else {
			ints = dataModel.batchCreateNewEntryRow("tree_entryentity", decomposeTreeNodes.size());
		}
		dataModel.endInit();
		List<Integer> expandIds = new ArrayList<>(decomposeTreeNodes.size());
		for (int i = 0; i < decomposeTreeNodes.size(); i++) {
			DecomposeTreeNode decomposeTreeNode = decomposeTreeNodes.get(i);
			// ints[i] is the grid row created for node i.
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
		// Collapsing and expanding happen only on a full rebuild. expandIds holds list positions,
		// which equal row indexes only because the grid was emptied first.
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
		// Value and change both start as the full task value. Parent 0 marks a root.
		logObject.set("value", task.getBigDecimal("value"));
		logObject.set("change", task.getBigDecimal("value"));
		logObject.set("srcdimensionjson", task.getString("srcdimensionjson"));
		logObject.set("issueflag","1");

		DecDimensionUtil.setDecDimension(logObject,thisDecDimension);
		SaveServiceHelper.save(new DynamicObject[]{logObject});
		return new DynamicObject[]{logObject};
	}

	private void initTabTitle(IFormView view, IModelCacheHelper modelCacheContext,  List<DecDimension> decDimensions) {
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
		 // The recorded tab is cleared so the first tab is selected with no previous tab.
		 getPageCache().remove("currentTab");
		 tab.selectTab(firstTab);
		tab.activeTab(firstTab);
	}

	private void initTabDecDimen(IFormView view, IModelCacheHelper modelCacheContext,  List<DecDimension> decDimensions) {
		for (int i = 1; i <= DecomposeConstant.CUSTOM_DIM_NUM; i++) {
			view.setVisible(false,"tab_decdim" + i);
		}

		TreeEntryGrid treeEntryGrid = (TreeEntryGrid)getView().getControl("tree_entryentity");

		DecDimension thisDecDimension = getDecDimension();

		Dimension dimension = modelCacheContext.getDimension(thisDecDimension.getDimNumber());
		// Column 1 always shows the dimension being decomposed. The other dimensions fill columns
		// 2 onward in list order; e.g. A,B,C with B current gives B, A, C.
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

			// Left-tree requests are delegated. Sources other than the decompose grid are ignored.
			if(source.getKey().equals("lefttree")){
				queryLeftTreeNodeChildren(evt);
				return;
			}else if(!source.getKey().equals("tree_entryentity")){
				return;
			}
			IModelCacheHelper modelCache = getModelCacheHelper();
			int rowKey = evt.getRowKey();
			if(rowKey < 0){
				return;
			}
			IDataModel dataModel = getModel();
			int entryRowCount = getModel().getEntryRowCount("tree_entryentity");
			DynamicObject obj = getModel().getEntryRowEntity("tree_entryentity", rowKey);
			long pid = obj.getLong("id");
			// rowKey + 2 > count means the clicked row is the last, so it has no next row.
			DynamicObject next = rowKey + 2 > entryRowCount?null:getModel().getEntryRowEntity("tree_entryentity", rowKey + 1) ;
			// If the next row is already a child of this row (its pid equals this id), the
			// children were loaded before and nothing is added.
			if(!(next != null && next.getLong("pid") == pid && StringUtils.isNotEmpty(next.getString("id")))){

				// group value
				String srcdimensionjson = obj.getString("tab_dimensionjson");
				Map<String, String> memberMap = decomposeTaskService.stringtoMap(srcdimensionjson);

				DecDimension decDimension = getDecDimension();
				String thisDecDimen = decDimension.getDimNumber();

				// query value
				int rootIndex = getRootIndex(rowKey);

				DynamicObject rootObj = getModel().getEntryRowEntity("tree_entryentity", rootIndex);
				DynamicObject row = getModel().getEntryRowEntity("tree_entryentity", rowKey);

				String schemeType = this.getSchemeType();
				String decomposeAgent = (String)dataModel.getValue("decompose_agent");
				List<DecomposeTreeNode> decomposeTreeNodes = new LinkedList<>();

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
				if (CollectionUtils.isNotEmpty(members)) {
					// Child amounts are based on the root row's value, and the entity-leaf flag is
					// always false here.
					this.expendOneLevel(decomposeTreeNodes, modelCache, members,
							memberMap, decomposeTreeNode, rootObj.getBigDecimal("tab_value"),
							false,
							decDimension, decomposeAgent, schemeType, dimViewMap);
				}

				createRows(decomposeTreeNodes,null, dataModel,rowKey);
				this.enableTreeEntryEntityCell(rootIndex,true);
				// init dim option
				List<DecDimension> decDimensions = JSONArray.parseArray(getPageCache().get("thisDecdimensionjsonCache"), DecDimension.class);
				this.initTabRowDimen(modelCache, decDimensions,thisDecDimen, dimViewMap);
				getView().updateView("tree_entryentity");

			}
		}catch (Exception e){
			// Any failure is logged with its stack trace and rethrown as a business exception
			// carrying only the message.
			log.error(CommonServiceHelper.getStackTraceStr(e));
			throw new KDBizException(e.getMessage());
		}
	}
}
