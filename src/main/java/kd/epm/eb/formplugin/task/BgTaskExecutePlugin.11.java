package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.ApproveBillExistInfo;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.compress.object.node.Node2Array;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;

import org.apache.commons.collections4.CollectionUtils;

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission,
		BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, IRptMutexSupport,EntryGridBindDataListener,FilterContainerInitListener, MainPage,ICustomStatusTabAp,ApproveBillEditSupport {

	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,BgTaskExecutePlugin.class);

	/**
	 * 填报的 详细信息面板
	 */
	private static final String[] STATUSPANEL_CONTROL_KEYS = new String[] {
			// 已提交的
			"submittedpanel",
			// 未完成的
			"notsubmittedpanel",
			// 全部
			"allpanel",
			// 即将到期的
			"overduepanel"
	};
	/**
	 * Null when no current node id is cached.
	 */
	private TreeNode getLeftFocusNode() {
		TreeNode root =getCacheLeftRoot();
		String cacheCurrentNodeID =getCacheCurrentNodeID();
		TreeNode focusNode=null;
		if (StringUtils.isNotEmpty(cacheCurrentNodeID)) {
			focusNode = root.getTreeNode(cacheCurrentNodeID);
		}
		return focusNode ;
	}

	private Set<Long> getCheckedLeftOrgIds() {
		Set<Long> result=new HashSet<>(16);
		TreeView treeView = (TreeView)this.getControl("tasktree");
		List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
		if(CollectionUtils.isEmpty(checkedNodeIds)){
			return result;
		}
		for (String checkedNodeId : checkedNodeIds) {
			// 节点id的最后一位为节点类型，"2" 为组织节点
			String nodeType = checkedNodeId.substring(checkedNodeId.length() - 1);
			if("2".equals(nodeType)){
				result.add(IDUtils.toLong(checkedNodeId.split("_")[1]));
			}
		}
		return result;
	}

	/**
	 * 根据任务包id获取模型id
	 *
	 * @param taskPackId 任务包id
	 * @return 模型id，找不到任务包时为 0
	 */
	protected long getBizModelByTaskPack(long taskPackId) {
		// Returns 0 when no task list row matches the id.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_tasklist", "id,bizmodel",
				new QFilter("id", "=", taskPackId).toArray());
		if (dynamicObject != null) {
			return dynamicObject.getLong("bizmodel.id");
		}
		return 0;
	}

	private Long getTaskListId() {
		return ConvertUtils.toLong(this.getPageCache().get("current_taskp"));
	}

	private void lockunlockLeftTree(String key) {
		// The flag holds the state after the click: the "lockicon" key unlocks (stores "false")
		// and then shows "unlockicon", and any other key locks.
		this.getPageCache().put("lockLeftTree", "lockicon".equals(key) ? "false" : "true");
		this.getView().setVisible(true, new String[] { "lockicon".equals(key) ? "unlockicon" : "lockicon" });
		this.getView().setVisible(false, new String[] { "lockicon".equals(key) ? "lockicon" : "unlockicon" });
	}

	private boolean isLeftTreeLocked() {
		// An absent flag counts as unlocked.
		return "true".equals(this.getPageCache().get("lockLeftTree"));
	}

	private void expandCurrentNode() {
		TreeView tree = this.getControl("tasktree");
		if (StringUtils.isBlank(tree.getTreeState().getFocusNodeId())) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选中节点后再展开当前下级。", "BgTaskExecutePlugin_32", "epm-eb-formplugin", new Object[0]));
			return;
		}
		// 获取树根
		TreeNode tree_root = getCacheLeftRootContainsUnableSign();
		if (tree_root == null)
			return;
		// 获取当前节点
		TreeNode nodeCurrent = tree_root.getTreeNode(tree.getTreeState().getFocusNodeId(), 20);

		// 操作树节点，展开
		this.spreadOrcollapseAllNode(nodeCurrent, true);
		// 刷新树
		tree.updateNode(nodeCurrent);
		tree.focusNode(TreeNodeUtils.getBaseClone(nodeCurrent));
	}

	private void shrinkCurrentNode() {
		TreeView tree = this.getControl("tasktree");
		if (StringUtils.isBlank(tree.getTreeState().getFocusNodeId())) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选中节点后再收缩当前下级。", "BgTaskExecutePlugin_33", "epm-eb-formplugin", new Object[0]));
			return;
		}
		// 获取树根
		TreeNode tree_root = getCacheLeftRootContainsUnableSign();
		if (tree_root == null)
			return;
		// 获取当前节点
		TreeNode nodeCurrent = tree_root.getTreeNode(tree.getTreeState().getFocusNodeId(), 20);

		// 操作树节点，收缩
		this.spreadOrcollapseAllNode(nodeCurrent, false);
		// 刷新树
		tree.updateNode(nodeCurrent);
		tree.focusNode(TreeNodeUtils.getBaseClone(nodeCurrent));
	}

	private void spreadAll() {
		// 获取树根
		TreeNode tree_root = getCacheLeftRootContainsUnableSign();
		if (tree_root == null)
			return;
		tree_root.setIsOpened(true);
		this.spreadOrcollapseAllNode(tree_root, true);

		TreeView tree = this.getControl("tasktree");
		tree.updateNode(tree_root);
		focusFirstChildNode(tree, tree_root);
	}

	private void collapseAll() {
		// 获取树根
		TreeNode tree_root = getCacheLeftRootContainsUnableSign();
		if (tree_root == null)
			return;
		// 树根设为展开状态，只收缩下一级及其以下的节点
		tree_root.setIsOpened(true);
		if (null != tree_root.getChildren()) {
			tree_root.setIsOpened(true);
			List<TreeNode> secondLevelNodes = tree_root.getChildren();
			for (TreeNode node : secondLevelNodes) {
				this.spreadOrcollapseAllNode(node, false);
			}
		}

		TreeView tree = this.getControl("tasktree");
		tree.updateNode(tree_root);
		focusFirstChildNode(tree, tree_root);
	}

	private void focusFirstChildNode(TreeView tree, TreeNode treeRoot) {
		if (treeRoot.getChildren() == null || treeRoot.getChildren().isEmpty()) {
			return;
		}
		if (treeRoot.getChildren().get(0) == null) {
			return;
		}
		tree.focusNode(TreeNodeUtils.getBaseClone(treeRoot.getChildren().get(0)));
		// Focusing alone does not select the node, so a click on the first child is also fired.
		tree.treeNodeClick(treeRoot.getId(),treeRoot.getChildren().get(0).getId());
	}


	// 压缩树数据
	public static final String[] PROPERTIES = {"rp","ti","ovi","ona","on","osn","pi","pia", CentralOptimization.CENTRAL_BILL};

	public static final String[] COMPRESS_PROPERTIES = {"ti","ovi"};

	public void cacheLeftRoot(TreeNode rootleft) {

		LogStats stats =new LogStats("budget-tree-log : ");
		try {
			stats.addInfo("begin-toArray.");
			// Only the keys in PROPERTIES are passed when the tree is flattened, and "ti" and
			// "ovi" are passed again as the ones to compress.
			List<Object[]> arrays= Node2Array.get().toArray(rootleft, PROPERTIES, COMPRESS_PROPERTIES);
			stats.add("end-toArray.size="+arrays.size());
			F7TreeUtils.cacheData(getPageCache(),"tasktree", SerializationUtils.toJsonString(arrays),stats);

		}catch (KDException e){
			// If the serialized tree is over the Redis size limit, the user gets a message asking
			// to reduce the selected tasks or released organizations.
			if(e.getErrorCode() !=null && "bos.redisCacheOverMaxSize".equals(e.getErrorCode().getCode())){
				throw new KDBizException(ResManager.loadKDString("当前任务大小超出限制，请减少任务下达已选择的任务或已下达的组织数量或联系运维人员增加系统缓存最大值限制。",
						"BgTaskExecutePlugin_100",
						"epm-eb-formplugin",
						new Object[0]));
			}
		}
		catch (Throwable e) {
			log.error("my_task_cacheLeftRoot_error:",e);
			throw  new KDBizException(e.getMessage());
		} finally {
			log.info(stats.toString());

		}
	}

	/**
	 * Marks closed sub-task nodes with the disabled icon directly on the memoized tree, so the
	 * icon stays on later reads in this instance. Task nodes are looked for three levels down:
	 * root, then task package, then organization, then task.
	 */
	public TreeNode getCacheLeftRootContainsUnableSign() {
		TreeNode cacheLeftRoot = getCacheLeftRoot();
		if (cacheLeftRoot == null) {
			return null;
		}
		String cache = getPageCache().get("closeTaskNodeIdsCache");
		if (StringUtils.isEmpty(cache)) {
			return cacheLeftRoot;
		}
		Set<String> closeSubTaskNodeIds = (Set<String>) SerializationUtils.deSerializeFromBase64(cache);
		if (CollectionUtils.isEmpty(closeSubTaskNodeIds)) {
			return cacheLeftRoot;
		}
		List<TreeNode> taskPackageNodes = cacheLeftRoot.getChildren();
		if (CollectionUtils.isEmpty(taskPackageNodes)) {
			return cacheLeftRoot;
		}
		for (TreeNode taskPackageNode : taskPackageNodes) {
			List<TreeNode> orgNodes = taskPackageNode.getChildren();
			if (CollectionUtils.isEmpty(orgNodes)) {
				return cacheLeftRoot;
			}
			for (TreeNode orgNode : orgNodes) {
				List<TreeNode> taskNodes = orgNode.getChildren();
				if (CollectionUtils.isEmpty(taskNodes)) {
					return cacheLeftRoot;
				}
				for (TreeNode taskNode : taskNodes) {
					if (!closeSubTaskNodeIds.contains(taskNode.getId())) {
						continue;
					}
					taskNode.setIcon("kdfont kdfont-jinzhi");
				}
			}
		}
		return cacheLeftRoot;
	}


	/**
	 * Per-instance memo of the tree decoded from the page cache. Once it is set, the page cache is
	 * not read again, so changes to this object are seen by every later caller in the same
	 * instance. If nothing is cached it stays null and the next call reads the cache again.
	 */
	private TreeNode cacheLeftRoot =null;

	public TreeNode getCacheLeftRoot() {
		if(cacheLeftRoot!=null){
			return cacheLeftRoot;
		}
		LogStats stats =new LogStats("budget-tree-log : ");
		try {

			String _cacheTreeNode= F7TreeUtils.getCacheData(getPageCache(),"tasktree",stats);
			if(_cacheTreeNode!=null) {
				List<Object[]> nodes = SerializationUtils.fromJsonStringToList(_cacheTreeNode, Object[].class);
				stats.add("begin-fromArray.size="+nodes.size());
				cacheLeftRoot = Node2Array.get().fromArray(nodes);
			}

		}catch (KDException e){
			// Same size-limit message as when the tree is written, here raised while reading it
			// back.
			if(e.getErrorCode() !=null && "bos.redisCacheOverMaxSize".equals(e.getErrorCode().getCode())){
				throw new KDBizException(ResManager.loadKDString("当前任务大小超出限制，请减少任务下达已选择的任务或已下达的组织数量或联系运维人员增加系统缓存最大值限制。",
						"BgTaskExecutePlugin_100",
						"epm-eb-formplugin",
						new Object[0]));
			}
		}
		catch (Throwable e) {
			log.error("my_task_getCacheLeftRoot_error:",e);
			throw  new KDBizException(e.getMessage());
		} finally {
			log.info(stats.toString());

		}
		return cacheLeftRoot;
	}

	/**
	 * 展开/收缩所有节点
	 *
	 * @param treenode 需要展开/收缩的节点
	 * @param state    true为展开,false为收缩；
	 */
	private void spreadOrcollapseAllNode(TreeNode treenode, boolean state) {
		if (treenode == null) {
			return;
		}

		treenode.setIsOpened(state);
		/** 判断节点是否有子集，有子集需要重新递归 */
		if (null != treenode.getChildren()) {
			List<TreeNode> nodes = treenode.getChildren();
			for (TreeNode node : nodes) {
				this.spreadOrcollapseAllNode(node, state);
			}
		}
	}
	private void statusNumberClick(String key) {
		//状态过滤
		List<QFilter> qFilters=new ArrayList<>(2);
		String state=this.getPageCache().get("state");
		if(StringUtils.isNotEmpty(state)) {// 对应的 抽屉状态
			QFilter qFilter = transStateFilter(state);
			qFilters.add(qFilter);
		}
		// 存在 qFilters
		if (!qFilters.isEmpty()) {
			// Written only when a drawer state is cached; otherwise the value from an earlier
			// click stays in the page cache.
			this.getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));// 抽屉 需要的 过滤项
		}
		// 数字 点击 的过滤
		String panelKey = kd.epm.eb.common.utils.ApproveBill.ApproveBillUtil.getPanelKey(key) ;
		this.updateStatusNumberBC(panelKey);
		this.getPageCache().put("filterCache", key);// 放入数据缓存
		refreshTaskTree();
	}

	/**
	 * 更新类型对应的背景颜色
	 */
	private void updateStatusNumberBC(String panelKey) {
		// 清空 bc
		Map<String, Object> parmClearBc = new HashMap<String, Object>(16);
		parmClearBc.put("bc", "");
		// 设置bc
		Map<String, Object> parmSetBc = new HashMap<String, Object>(16);
		parmSetBc.put("bc", "#e5e5e5"); // 灰色

		// At most one panel gets the grey background and every other panel's "bc" is cleared, so a
		// panel key not in the list clears them all.
		for (String ctrlKey : STATUSPANEL_CONTROL_KEYS) {
			if (ctrlKey.equals(panelKey)) {
				this.getView().updateControlMetadata(ctrlKey, parmSetBc);
			} else {
				this.getView().updateControlMetadata(ctrlKey, parmClearBc);
			}
		}
	}
	@Override
	public void workFlowStatusChanged() {
		// Button states change only when there is a process id and a report is open.
		if (notEmpty(getProcessId()) && StringUtils.isNotEmpty(this.getPageCache().get("current_rpt"))) {
			// Reports opened from the relation graph or a hyperlink are read-only: editing buttons
			// are disabled and commit, cancelcommit and approved are hidden.
			if (this.isFromRelationGraph() || this.isFromHyperLink(getCurrentReportProcessId())) {
				this.getView().setEnable(false, new String[]{"save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert", "btn_attachement"});
				this.getView().setVisible(false, new String[]{"cancelcommit"});
				this.getView().setVisible(false, new String[]{"commit","approved"});
			} else {
				ApproveBillExistInfo existApproveBill = BgTaskExecuteHelper.getExistApproveBillInfo(this.getReportProcessId(),this.getApproveBillInfo());

				// Every branch sets the visibility of commit, cancelcommit and approved. COMPLETED
				// and REJECT leave the enabled state of "commit" unchanged, and COMPLETED also
				// leaves "btn_attachement" unchanged.
				switch (existApproveBill) {
					case EMPTY:
						this.getView().setEnable(true, new String[]{"save", "commit", "delattachement", "btn_import_data", "btn_export_template", "currency_convert", "btn_attachement"});
						this.getView().setVisible(true, new String[]{"commit"});
						this.getView().setVisible(false, new String[]{"cancelcommit", "approved"});
						break;
					case SUBMIT:
						this.getView().setEnable(false, new String[]{"save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert"});
						this.getView().setVisible(true, new String[]{"cancelcommit"});
						this.getView().setVisible(false, new String[]{"commit", "approved"});
						break;
					case COMPLETED:
						this.getView().setVisible(true, new String[]{"approved"});
						this.getView().setVisible(false, new String[]{"commit", "cancelcommit"});
						this.getView().setEnable(false, new String[]{"save", "delattachement", "btn_import_data", "btn_export_template", "approved", "currency_convert"});
						break;
					case REJECT:
						this.getView().setEnable(true, new String[]{"save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert", "btn_attachement"});
						this.getView().setVisible(false, new String[]{"cancelcommit", "approved"});
						this.getView().setVisible(true, new String[]{"commit"});
						break;
					default:
						throw new KDBizException("");
				}
			}
		}
	}
	/**
	 * When an approve bill is loaded, the status comes from it and a null result becomes an empty
	 * RejectStatus. Otherwise the status is looked up by approveBillId and returned without that
	 * substitution.
	 */
	private RejectStatus approveCanEdit(Long reportProcessId, Long approveBillId) {
		RejectStatus processRejectStatus = null;
		ApproveBillInfo approveBillInfo = this.getApproveBillInfo();
		if (approveBillInfo != null) {
			processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(reportProcessId,approveBillInfo);
			if (processRejectStatus == null) {
				processRejectStatus = new RejectStatus();
			}
		} else {
			processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(reportProcessId, approveBillId);
		}
		return processRejectStatus;
	}
}
