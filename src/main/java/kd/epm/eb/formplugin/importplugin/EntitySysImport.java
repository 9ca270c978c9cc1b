/*
 * Drives the entity-dimension import form, where a left tree of organizations or cost centers is
 * compared with a right tree of model members and left nodes are recolored as members are moved
 * across. On new data it caches the internal-company dimension and its ICEntity parent in the page
 * cache, presets the effective date and default currency, and colors matching left nodes blue. The
 * full left tree is cached under "wholeLeftTree", but only its first level is returned for
 * display. Saving checks the currency and, when any right node is flagged new, the effective date;
 * batch members get an org code, a currency and a first name-change record.
 */
package kd.epm.eb.formplugin.importplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.utils.EntityVersioningUtil;

/**
 * 实体系统成员导入
 */
public class EntitySysImport extends DimSysImportBasePlugin {

	/**
	 * Page-cache key under which cacheLeftIds stores the left id map as JSON.
	 */
	public static final String leftTreeNodeIds = "leftTreeNodeIds";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		//设置生效日期和最小日期
		long modelId = getModelId();
		// The model's begin date becomes both the default effective date and the earliest date the
		// picker allows; when it is null, neither is set.
		Date modelDate = EntityVersioningUtil.getModelBeginDate(modelId);
		if(modelDate != null){
			getModel().setValue("datefield", modelDate);
			DateEdit de = (DateEdit)this.getControl("datefield");
			de.setMinDate(modelDate);
		}
		// 获取内部公司维度
		QFilter qfModel = new QFilter("model", "=", modelId);
		QFilter qfNumber = new QFilter("number", "=", "InternalCompany");
		DynamicObject icDimension = QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter[] {qfModel, qfNumber});
		// Ids are cached as strings, and the isleaf flag is stored as "1" or "0".
		getPageCache().put("icDimension", icDimension.getString("id"));
		// 获取内部公司父成员 ICEntity
		qfNumber = new QFilter("number", "=", "ICEntity");
		DynamicObject icParent = QueryServiceHelper.queryOne("epm_icmembertree", "id,isleaf", new QFilter[] {qfModel, qfNumber});
		getPageCache().put("icParent", icParent.getString("id"));
		getPageCache().put("icParentIsLeaf", icParent.getBoolean("isleaf") ? "1" : "0");
		int icMaxSeq = DimensionServiceHelper.getDSeq(icParent.getLong("id"), "epm_icmembertree");
		getPageCache().put("icMaxSeq", String.valueOf(icMaxSeq));
		// 缓存左树节点
		Map<String, String> leftNodeIds = new HashMap<>();
		// An empty map is serialized here, so the cached left id map starts as "{}".
		cacheLeftIds(leftNodeIds);
		// 设置默认币种
		qfNumber = new QFilter("number", "=", "CNY");
		DynamicObject currency = QueryServiceHelper.queryOne("epm_currencymembertree", "id", new QFilter[] {qfNumber, qfModel});
		// CNY is preset only if the model has a currency member with that number; otherwise the
		// user must pick one, which beforeSave enforces.
		if (currency != null) {
			this.getModel().setValue("defaultcurrency", currency.getString("id"));
		}
		// 币种维度上不能显示货币维度
		List<QFilter> qFilters = new ArrayList<>(4);
		qFilters.add(qfModel);
		// Limits the currency lookup to this model and leaves out the member numbered Currency.
		qFilters.add(new QFilter("number", "!=", "Currency"));
		BasedataEdit defaultcurrency = (BasedataEdit)this.getControl("defaultcurrency");
		defaultcurrency.setQFilters(qFilters);
		// 变色
		displayColor();

	}

	/**
	 * 构建左树，只返回第一层子节点
	 */
	@Override
	protected TreeNode getLeftRoot() {

		TreeNode root = null;
		DataSet dataSet = null;
		Map<String, TreeNode> allNode = new LinkedHashMap<>(16);

		String viewType = (String) getModel().getValue("combofield");

		// Views "01" and "15" read the org structure filtered by tree type, enabled org and not
		// frozen (isfreeze 0 or null); view "02" reads enabled cost centers; any other value
		// leaves dataSet null, so the tree is only the placeholder root.
		if (StringUtils.equals(viewType, "01") || StringUtils.equals(viewType, "15")) { // 用户
			QFBuilder qfBuilder = new QFBuilder("view.treetype", "=", viewType);
			qfBuilder.add("org.enable", "=", "1");// 只获取有效的组织，禁用的不获取
			QFilter freezeFilter = new QFilter("isfreeze", "=", "0");
			freezeFilter.or("isfreeze", "is null", null);
			qfBuilder.add(freezeFilter);

			String selectFields = "org.id as id,org.name as name,org.number as number,parent.id as parentid,isleaf,longnumber ,level as dseq ,level";

			dataSet = QueryServiceHelper.queryDataSet("EntitySysImport.getOrgTreeDataEB", "bos_adminorg_structure", selectFields,
					qfBuilder.toArray(), "org.number,level");

		} else if (StringUtils.equals(viewType, "02")) { // 成本中心

			QFBuilder qfBuilder = new QFBuilder("enable", "=", "1");
			String selectFields =
					"id,name,number,parent.id as parentid,isleaf,longnumber " + ",level as dseq ," + "level";
			dataSet = QueryServiceHelper.queryDataSet("EntitySysImport.BOS_COSTCENTER",
					"bos_costcenter", selectFields, qfBuilder.toArray(),
					"number,level");
		}

		// 数据集封装TreeNode
		if (dataSet != null) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				allNode.put(row.getString("id"), createTreeNode(row, "left"));
				// A row whose parent id is "0" becomes the root; if several rows match, the last
				// one read wins.
				if ("0".equals(row.getString("parentid"))) {
					root = allNode.get(row.getString("id"));
				}
			}
		}

		// Without such a row, a placeholder root with an empty id is used.
		root = root == null ? new TreeNode("", "root", ResManager.loadKDString("\u5168\u90e8", "EntitySysImport_0", "epm-eb-formplugin", new Object[0])) : root;
		// 构建树
		buildTree(allNode, root);
		root.setParentid("");
		cacheNode("wholeLeftTree", root);
		// 只显示第二层节点
		TreeNode copyRoot = copyNode(root);
		copyOneLevel(copyRoot, root.getChildren());
		return copyRoot;
	}

	/**
	 * 对比树设置颜色填充
	 *
	 */
	private void displayColor() {
		// Gathers left nodes up to depth 20 whose upper-cased number is among the right tree's
		// numbers, then colors them blue. A node without a number is compared as an empty string.
		// For example, a left node numbered "a01" is kept when the right numbers contain "A01".
		Set<String> rightNumbers = getRightNodeNumber();
		TreeNode cacheLeftRoot = getCacheLeftRoot();
		List<TreeNode> list = new LinkedList<>();

		getAllChilden(cacheLeftRoot, list, true, 20);
		list.removeIf(l -> !rightNumbers.contains(getNodeProperty("number", l) == null ? ""
				: ((String) getNodeProperty("number", l)).toUpperCase()));

		// Because the btngo branch is used, checking allchildren also colors every matched node's
		// whole subtree.
		setLeftTreeNoteColor("btngo", "blue", list, false);
	}

	/**
	 * Turns a button key into the set of left ids to recolor. btnback clears the color of left
	 * nodes matching the new subtrees of the given right node. btngo colors the selections blue,
	 * with their subtrees when allchildren is set. btnupdate colors exactly the selections. Any
	 * other key clears nodes whose number is absent from the right tree. doAll colors every node
	 * instead.
	 */
	@Override
	protected void setLeftTreeNoteColor(String key, String strColor, List<TreeNode> selectNode, boolean doAll) {
		if (doAll) {
			setLeftTreeColor(null, strColor, true);
		} else {
			List<String> leftNodeids = new LinkedList<String>();
			switch (key) {
				case "btnback":
					// Only the first element is used, as the right-tree root to scan.
					TreeNode rightRoot = (TreeNode) selectNode.get(0);
					getLeftNodesByRightTree(rightRoot, leftNodeids);
					setLeftTreeColor(leftNodeids, "", false);
					break;

				case "btngo":
					Boolean allchildren = (Boolean) getModel().getValue("allchildren");
					TreeNode leftRoot = new TreeNode();
					// Without allchildren, leftRoot stays an empty node and is never searched.
					if (allchildren) {
						leftRoot = getCacheNode("wholeLeftTree");
					}
					for (int i = 0 ; i < selectNode.size(); i++) {
						String nodeId = selectNode.get(i).getId();
						if (allchildren) {
							// Finds the selected node in the full cached tree, then marks each
							// collected node opened and records its data id.
							TreeNode treeNode = leftRoot.getTreeNode(nodeId, 20);
							List<TreeNode> allchilden = new ArrayList<>(16);
							getAllChilden(treeNode, allchilden, true, 20);
							for (TreeNode node : allchilden) {
								node.setIsOpened(true);
								leftNodeids.add( getNodeProperty("id", node));
							}
						} else {
							leftNodeids.add(nodeId);
						}
					}
					setLeftTreeColor(leftNodeids, "blue", false);
					break;
				case "btnupdate":
					selectNode.forEach(e->{
						leftNodeids.add(e.getId());
					});
					setLeftTreeColor(leftNodeids, "blue", false);
					break;
				default:
					TreeNode rightTree = this.getCacheRightRoot();
					Set<String> rightNumbers = getNodeNumber(rightTree);
					TreeNode cacheLeftRoot = this.getCacheLeftRoot();
					List<TreeNode> allchilden = new LinkedList<>();
					getAllChilden(cacheLeftRoot, allchilden, true, 20);
					for (TreeNode treeNode : allchilden) {
						// Compares the raw number, unlike displayColor, which upper-cases it
						// first.
						if (!rightNumbers.contains(getNodeProperty("number", treeNode))) {
							leftNodeids.add(getNodeProperty("id", treeNode));
						}
					}

					setLeftTreeColor(leftNodeids, "", false);
			}

		}
	}

	/**
	 * Sets the color on nodes of the cached left root, pushes them to the treeleft control,
	 * expands from the root and writes the root back to the cache. Null ids and ids not found
	 * within depth 20 are skipped.
	 */
	private void setLeftTreeColor(List<String> actSelectIds, String strColor, boolean doAll) {
		TreeView treeleft = (TreeView)this.getView().getControl("treeleft");
		TreeNode leftRoot = getCacheLeftRoot();
		if (doAll) {
			List<TreeNode> allchilden = new ArrayList<>(16);
			getAllChilden(leftRoot, allchilden, true, 20);
			for (TreeNode treeNode : allchilden) {
				treeNode.setColor(strColor);
			}
			treeleft.updateNodes(allchilden);
			treeleft.expand(leftRoot.getId());
		} else {
			List<TreeNode> colorNodeLst = new ArrayList<>();
			for (String id : actSelectIds) {
				if (id != null) {
					TreeNode selectNode = leftRoot.getTreeNode(id, 20);
					if (selectNode != null) {
						selectNode.setColor(strColor);
						colorNodeLst.add(selectNode);
					}
				}
			}
			treeleft.updateNodes(colorNodeLst);

		}
		treeleft.expand(leftRoot.getId());
		// Writes the recolored root back so later getCacheLeftRoot calls see the new colors.
		cacheLeftRoot(leftRoot);
	}

	/**
	 * Walks the right tree down to the first nodes that isNewNode reports as new and collects each
	 * such node with all its descendants; nodes that are not new are not collected, but their
	 * children are searched.
	 */
	private void getLeftNodesByRightTree(TreeNode rightRoot, List<String> allNodeIds) {
		boolean newNode = isNewNode(rightRoot);
		if (newNode) {
			getLeftNodes(rightRoot, allNodeIds);
		} else {
			List<TreeNode> children = rightRoot.getChildren();
			if (children != null) {
				for (TreeNode child : children) {
					getLeftNodesByRightTree(child, allNodeIds);
				}
			}
		}
	}

	private void getLeftNodes(TreeNode rightRoot, List<String> allNodeids) {
		// Takes the id from the node's data through getNodeProperty rather than from getId.
		String id = getNodeProperty("id", rightRoot).toString();
		allNodeids.add(id);
		List<TreeNode> children = rightRoot.getChildren();
		if (children != null) {
			for (TreeNode child : children) {
				getLeftNodes(child, allNodeids);
			}
		}
	}

	protected void cacheLeftIds(Map<String, String> LeftNodeIds) {
		getPageCache().put(leftTreeNodeIds, SerializationUtils.toJsonString(LeftNodeIds));
	}

	protected Map<String, String> getCacheLeftIds() {
		// Deserializes the map that cacheLeftIds stored under the same key.
		return (Map<String, String>)SerializationUtils.fromJsonString(getPageCache().get(leftTreeNodeIds), Map.class);
	}

	/**
	 * Recursively maps each node's number to its node id over the whole subtree; when numbers
	 * repeat, the id visited last in depth-first order wins. Returns the same map it was given.
	 */
	private Map<String, String> addLeftCache(Map<String, String> cache, TreeNode leftRoot) {

		if (leftRoot == null) {
			return cache;
		}
		String number = (String)getNodeProperty("number", leftRoot);
		cache.put(number, leftRoot.getId());
		if (leftRoot.getChildren() != null) {
			leftRoot.getChildren().forEach(new Consumer<TreeNode>() {

				@Override
				public void accept(TreeNode t) {
					addLeftCache(cache, t);

				}
			});
		}
		return cache;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String prop = e.getProperty().getName();
		// A view-type change rebuilds the left tree from the new source; every property change
		// then recolors.
		if ("combofield".equals(prop)) {
			this.initLeftTree();
		}
		displayColor();
	}

	@Override
	protected void setMemberOtherInfo(DynamicObject member) {
		member.set("aggoprt", "1");
		member.set("isinnerorg", "0");
	}

	@Override
	protected void setBatchMemberOtherInfo(List<DynamicObject> members) {
		if(members == null || members.isEmpty()) return;
		// Members are keyed by number; if two share a number, only the last one is enriched below.
		Map<String, DynamicObject> memberMap = new HashMap<>(members.size());
		for(DynamicObject _member : members){
			memberMap.put(_member.getString("number"), _member);
		}
		Map<String, String> codesMap = new HashMap<>(members.size());
		QFilter filter = new QFilter("number", "in", memberMap.keySet());
		// One query fetches the credit code of every bos_org whose number matches a member;
		// try-with-resources closes the DataSet.
		try(DataSet ds = QueryServiceHelper.queryDataSet("queryBosOrg", "bos_org", "number, uniformsocialcreditcode", new QFilter[]{filter}, null)){
			if(ds != null){
				for(Row row : ds){
					String number = row.getString("number");
					String orgCode = row.getString("uniformsocialcreditcode");
					if(orgCode != null){
						orgCode = orgCode.trim();
						// Keeps only the last nine characters of the trimmed code: for an
						// 18-character code, substring(9) yields characters 10 to 18, while codes
						// of nine characters or fewer are kept whole.
						if(orgCode.length() > 9){
							orgCode = orgCode.trim().substring(orgCode.length() - 9);
						}
					}
					// A null code is still stored, and that member's orgcode is then left
					// untouched.
					codesMap.put(number, orgCode);
				}
			}
		}

		Long userId = UserUtils.getUserId();
		// The same user, timestamp, currency and effective date apply to every member in the
		// batch.
		Long defaultCurrencyId = ((DynamicObject) this.getModel().getValue("defaultcurrency")).getLong("id");
		Date time = TimeServiceHelper.now();
		Date _effdate = (Date)this.getModel().getValue("datefield");
		for(Map.Entry<String, DynamicObject> entry : memberMap.entrySet()) {
			DynamicObject _member = entry.getValue();
			String orgCode = codesMap.get(entry.getKey());
			if(orgCode != null){
				_member.set("orgcode", orgCode);
			}
			_member.set("currency", defaultCurrencyId);

			DynamicObjectCollection nameRecords = _member.getDynamicObjectCollection("namechangerds");
			// Each member gets a new name-change record carrying its current name and simple name,
			// the form's effective date and the importing user, with seq 1.
			DynamicObject nameRecord = nameRecords.addNew();
			nameRecord.set("namerds", _member.get("name"));
			nameRecord.set("simplenamerds", _member.get("simplename"));
			nameRecord.set("nameeffdate", _effdate);
			nameRecord.set("namemodifier", userId);
			nameRecord.set("namemodifytime", time);
			nameRecord.set("seq", 1);
		}
	}

	@Override
	protected String getTreeModelType() {
		return SysDimensionEnum.Entity.getMemberTreemodel();
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		// For btngo, btnallgo and btnupdate the click is cancelled unless the user has NEW
		// permission on the target: the focused right node, or the whole right root for btnallgo.
		// With no focused right node, the check is skipped and the click goes ahead.
		String key = ((Control)evt.getSource()).getKey();
		if ("btngo".equals(key) || "btnallgo".equals(key) || "btnupdate".equals(key)) {
			TreeView treeright = (TreeView)this.getView().getControl("treeright");
			String rightFocusId = treeright.getTreeState().getFocusNodeId();

			if (rightFocusId == null) {
				return;
			}
			TreeNode rightRoot = getCacheRightRoot();
			TreeNode rightFocusNode = null;
			if ("btnallgo".equals(key)) {
				rightFocusNode = rightRoot;
			} else {
				rightFocusNode = rightRoot.getTreeNode(rightFocusId, 20);
			}
			// Any exception, such as the permission failure or a focus id not found within depth
			// 20, cancels the click and is reported through CommonServiceHelper.dealException.
			try {
				// 判断维度的权限
				if (!this.checkDimPermission("NEW", (String)((Map) rightRoot.getData()).get("number"), (String)((Map)rightFocusNode.getData()).get("number"), getDimManagerInfo().getViewId())) {
					throw new KDBizException(ResManager.loadResFormat("\u60a8\u6ca1\u6709%1\u7684\u65b0\u589e\u6743\u9650\u3002", "EntitySysImport_1", "epm-eb-formplugin", new Object[] { rightFocusNode.getText() }));
				}
			} catch (Throwable e) {
				evt.setCancel(true);
				CommonServiceHelper.dealException(this.getView(), "beforeClick", e);
			}
		}
	}

	@Override
	protected void saveData() {
		// Saving stops when beforeSave returns true, meaning a check failed and an error was
		// shown.
		if(beforeSave()) return;
		super.saveData();
	}

	/*
	 * 1.校验默认币种
	 * 2.校验生效日期和模型开始时间
	 */
	private boolean beforeSave() {
		if (getModel().getValue("defaultcurrency") == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9ed8\u8ba4\u5e01\u79cd\u3002", "EntitySysImport_2", "epm-eb-formplugin", new Object[0]));
			return true;
		}
		// Searches the right tree's descendants depth-first for a node whose data has isNew "1";
		// the root itself is not checked.
		boolean isAddNew = false;
		TreeNode rightRoot = getCacheNode("righttree");
		if(rightRoot.getChildren() != null){
			List<TreeNode> childs = rightRoot.getChildren();
			for(int i=0;i<childs.size();i++){
				isAddNew = isAddNew(childs.get(i), rightRoot, i);
				if(isAddNew){
					break;
				}
			}
		}
		if(isAddNew){
			Date effDate = (Date)getModel().getValue("datefield");
			// The effective date is checked against the model, whose id is read from the
			// page-cache entry "model", only when something new is being added. A non-empty
			// message blocks saving and clears the cached isNew entry.
			String messge = EntityVersioningUtil.checkModelDate(Long.parseLong(getPageCache().get("model")), effDate);
			if(!StringUtils.isEmpty(messge)) {
				this.getView().showErrorNotification(messge);
				getPageCache().put("isNew", null);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true as soon as this node or any of its descendants, visited in child order, carries
	 * isNew "1".
	 */
	private boolean isAddNew(TreeNode rightRoot, TreeNode parent, int seq){
		Map<String, Object> rightRootMap = (Map<String, Object>) rightRoot.getData();
		if("1".equals(rightRootMap.get("isNew"))){
			return true;
		}
		List<TreeNode> childs = rightRoot.getChildren();
		if(childs != null){
			for(int i=0;i<childs.size();i++){
				if(isAddNew(childs.get(i), rightRoot, i)){
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	protected void afterSave(List<DynamicObject> toSaveMembers, Set<String> parentIds) {
		// Delegates unchanged to the base class.
		super.afterSave(toSaveMembers, parentIds);
	}
}
