package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.tree.EbTreeNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener,
		BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener,
		IReportBySchemePlugin, IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener, MainPage,
		ApproveBillEditSupport, TreeNodeCheckListener {

	/**
	 * 收集需要构建的目录及其所有上级目录
	 */
	private void findAllNeedBuildCatalog(Long id, Map<Long, Map<String, Object>> allCatalogMap, Set<Long> hasBuild, List<DynamicObject> dynamicObjects) {

		// hasBuild.add both tests and marks the id, so each catalog is emitted once and a parent
		// cycle cannot recurse forever. Recursion stops at an id missing from allCatalogMap.
		// Catalogs are appended child first, then each ancestor in turn.
		Map<String, Object> map = allCatalogMap.get(id);
		if (map != null && hasBuild.add(id)) {
			DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType("eb_templatecatalog"));
			dynamicObject.set("id", map.get("id"));
			dynamicObject.set("name", map.get("name"));
			dynamicObject.set("number", map.get("number"));
			Object parent = map.get("parent");
			dynamicObject.set("parent", parent);
			dynamicObject.set("sequence", map.get("sequence"));
			dynamicObject.set("longnumber", map.get("longnumber"));
			dynamicObject.set("level", map.get("level"));
			dynamicObjects.add(dynamicObject);
			// 父项尚未构建时递归构建
			if (!hasBuild.contains(IDUtils.toLong(parent))) {
				findAllNeedBuildCatalog(IDUtils.toLong(parent), allCatalogMap, hasBuild, dynamicObjects);
			}
		}
	}

	/*
	 * 缓存所有模板分类信息
	 */
	private String cacheAllTemplateCatalog() {
		DynamicObjectCollection query = QueryServiceHelper.query("eb_templatecatalog",
				"id,name,number,parent,sequence,longnumber,level", new QFilter("model", "=", this.getModelId()).toArray());
		Map<Long, Map<String, Object>> allCatalogList = new HashMap<>(query.size());
		for (DynamicObject dynamicObject : query) {
			Map<String, Object> map = new HashMap<>(7);
			map.put("id", dynamicObject.get("id"));
			map.put("name", dynamicObject.get("name"));
			String number = dynamicObject.getString("number");
			map.put("number", number);
			map.put("parent", dynamicObject.get("parent"));
			map.put("sequence", dynamicObject.get("sequence"));
			map.put("longnumber", dynamicObject.get("longnumber"));
			map.put("level", dynamicObject.get("level"));
			allCatalogList.put(dynamicObject.getLong("id"), map);
		}
		// The map is keyed by Long id and holds the same seven keys that findAllNeedBuildCatalog
		// reads back. Renaming a key here breaks that reader.
		String allCatalog = SerializationUtils.serializeToBase64(allCatalogList);
		this.getPageCache().put("allCatalog", allCatalog);
		return allCatalog;
	}

	private void initModel() {
		// 获取模型对象
		DynamicObject modelObj = CommonServiceHelper.getDynamicObject("epm_model", "id", this.getModelId(),
				"id,number,name");
		getModel().setValue("model", modelObj.getLong("id"));
		updateModelLables();
		// The examine button visibility depends on the current model, so it is refreshed after the
		// model value is set.
		BgTaskExecuteHelper.hideExamineBtn(getView(), getModelId());
	}

	private void buildTemplateTree() {

		TreeView treeView = (TreeView) getControl("templatetree");
		treeView.deleteAllNodes();
		deleteAllNodeInCache("templatetab");

		TreeNode catalogRootNode = buildTemplateNodes();
		if (catalogRootNode == null) {
			return;
		}
		treeView.updateNode(catalogRootNode);
		treeView.addNode(catalogRootNode);
		treeView.expand(catalogRootNode.getId());

		// Insertion order is kept because cacheAllNode fills the map depth-first. The loop below
		// then expands catalogs down the first branch and focuses the first template leaf, which
		// is the first node with null data.
		Map<String, TreeNode> treeNodeMap = new LinkedHashMap<>(16);
		cacheAllNode(catalogRootNode, treeNodeMap);

		setTemplateTreeNodesCacheMap(treeNodeMap);
		cacheTreeNode("templatetree", catalogRootNode);
		// 默认选中第一个叶子，表格加载数据
		List<TreeNode> children = catalogRootNode.getChildren();
		if (CollectionUtils.isNotEmpty(children)) {
			for (Map.Entry<String, TreeNode> entry : treeNodeMap.entrySet()) {
				TreeNode value = entry.getValue();
				Object data = value.getData();
				if(data == null){
					focusLeftTreeNode(treeView,value);
					treeView.expand(value.getId());
					break;
				}
				treeView.expand(value.getId());
			}
		} else {
			// When the root has no children, the root itself gets the focus.
			treeView.focusNode(TreeNodeUtils.getBaseClone(catalogRootNode));
			treeView.expand(catalogRootNode.getId());
		}

		// The template tab does not offer data export or batch import.
		if (this.getCurrentTab().equals("templatetab")) {
			getView().setEnable(false, "btn_export_data", "btn_batch_import_data");
			getView().setVisible(false, "btn_export_data", "btn_batch_import_data");
		}
	}

	private void rebuildTemplateTreeNodeCache() {
		// The lookup map is rebuilt from the cached root. Nothing changes when no template tree
		// has been cached.
		TreeNode catalogRootNode = getTreeNode("templatetree");
		if (catalogRootNode == null) {
			return;
		}
		Map<String, TreeNode> treeNodeMap = new HashMap<>(16);
		cacheAllNode(catalogRootNode, treeNodeMap);
		setTemplateTreeNodesCacheMap(treeNodeMap);
	}

	private void rebuildTemplateCataLogTreeNodeCache() {
		TreeNode catalogRootNode = getTreeNode("templatecatalogtree");
		if (catalogRootNode == null) {
			return;
		}
		Map<String, TreeNode> treeNodeMap = new HashMap<>(16);
		cacheAllNode(catalogRootNode, treeNodeMap);
		setTemplateCataLogTreeNodeCacheMap(treeNodeMap);
	}

	private TreeNode buildTemplateNodes() {

		ReportPreparationListHelper reportPreparationListHelper = getReportPreparationListHelper();
		Long modelId = this.getModelId();
		TreeNode catalogRootNode = reportPreparationListHelper.getTemplateRootNode(modelId);

		Set<Long> templateIdSet = getReportPreparationListLocal().getTemplateIdSet();
		// With no templates the root is returned without any catalogs, so an empty tree is shown.
		if (templateIdSet.size() == 0) {
			return catalogRootNode;
		}
		Map<String, TreeNode> catalogMap = new HashMap<>(16);

		QFilter filter = new QFilter("model", "=", this.getModelId());
		DynamicObjectCollection query = QueryServiceHelper.query("eb_templatecatalog", "id,name,number,parent",
				filter.toArray(), "level,sequence");
		if (query == null) {
			return catalogRootNode;
		}
		for (DynamicObject catalogObjValue : query) {
			Object catalogId = catalogObjValue.get("id");
			String parentId = catalogObjValue.getString("parent");
			String name = catalogObjValue.getString("name");

			EbTreeNode node = new EbTreeNode();
			node.setId(catalogId.toString());
			node.setText(name);
			node.setParentid(parentId);
			catalogMap.put(catalogId.toString(), node);
		}
		// This is a second pass over the same rows. Every catalog node already exists from the
		// first pass, so parent lookup does not depend on the level,sequence order of the query.
		for (DynamicObject catalogObjValue : query) {
			Object catalogId = catalogObjValue.get("id");
			String parentId = catalogObjValue.getString("parent");
			String number = catalogObjValue.getString("number");

			TreeNode node = catalogMap.get(catalogId.toString());

			Map<String, String> dataMap = new HashMap<>(16);
			// 标记节点下无模板
			dataMap.put("hasTemplate", "0");
			node.setData(dataMap);

			TreeNode parentNode = catalogMap.get(parentId);
			// The catalog numbered "root" with parent "0" replaces the helper's root only while
			// that root has an empty id. Its parent id is cleared so it acts as the top node.
			if (StringUtils.equals("root", number) && StringUtils.equals("0", parentId) && StringUtils.isEmpty(catalogRootNode.getId())) {
				catalogRootNode = node;
				catalogRootNode.setParentid("");
			} else {
				if (parentNode != null) {
					parentNode.addChild(node);
				}
			}
		}

		QFilter filter1 = new QFilter("id", "in", templateIdSet);
		DynamicObjectCollection templateEntity = QueryServiceHelper.query("eb_templateentity",
				"id,name,number,templatecatalog", filter1.toArray(), "number");
		for (DynamicObject templateObj : templateEntity) {
			Object templateId = templateObj.get("id");
			String templatecatalog = templateObj.getString("templatecatalog");

			EbTreeNode node = new EbTreeNode();
			node.setId(templateId.toString());
			node.setText(templateObj.getString("name"));
			node.setParentid(templatecatalog);
			node.setLongNumber(templateObj.getString("number"));
			TreeNode catalogNode = catalogMap.get(templatecatalog);
			// A template whose catalog is not in this model's catalog list is attached directly
			// under the root, so it is still shown.
			if (catalogNode == null) {
				catalogRootNode.addChild(node);
				continue;
			}
			Map<String, String> data = (Map<String, String>) catalogNode.getData();
			data.put("hasTemplate", "1");
			catalogNode.addChild(node);
		}
		// 下面判断哪些目录节点需要移除
		List<TreeNode> needToDeleteNodes = new ArrayList<>(16);
		// Each call walks its whole subtree in post-order, so a child's hasTemplate flag is final
		// before the parent reads it.
		for (Map.Entry<String, TreeNode> catalogEntry : catalogMap.entrySet()) {
			TreeNode value = catalogEntry.getValue();
			if(value.getData()==null){
				continue;
			}
			templateCatalogNodeHasTemp(value, needToDeleteNodes);
		}

		for (TreeNode needToDeleteNode : needToDeleteNodes) {
			String id = needToDeleteNode.getId();
			catalogRootNode.getTreeNode(id, 20);
			catalogRootNode.deleteChildNode(id);
		}

		return catalogRootNode;
	}

	private void templateCatalogNodeHasTemp(TreeNode catalogNode, List<TreeNode> needToDeleteNodes) {
		if (catalogNode == null || CollectionUtils.isEmpty(catalogNode.getChildren())) {
			return;
		}
		List<TreeNode> children = catalogNode.getChildren();
		// A child is queued for removal when its subtree contains no template. A catalog without
		// children returns early and keeps "0", so its parent queues it.
		for (TreeNode child : children) {
			templateCatalogNodeHasTemp(child, needToDeleteNodes);
			Map<String, String> data = (Map<String, String>) child.getData();
			if (data == null) {
				continue;
			}
			String hasTemplate = data.get("hasTemplate");
			if (StringUtils.equals("1", hasTemplate)) {
				Map<String, String> data1 = (Map<String, String>) catalogNode.getData();
				data1.put("hasTemplate", "1");
			} else {// 删除节点
				needToDeleteNodes.add(child);
			}
		}
	}

	private void buildOrgTree() {
		TreeView orgTreeView = (TreeView) getControl("orgtree");
		orgTreeView.deleteAllNodes();
		deleteAllNodeInCache("orgtab");

		// Any node left over from a previous build was cleared from the view and the page cache
		// just above, so no old node survives the rebuild.
		TreeNode node = buildOrgNodes();
		orgTreeView.updateNode(node);
		orgTreeView.addNode(node);
		orgTreeView.expand(node.getId());

		Map<String, TreeNode> treeNodesCache = new HashMap<>(16);
		cacheAllNode(node, treeNodesCache);
		setOrgTreeNodesCacheMap(treeNodesCache);
		// 组织机构存入缓存
		cacheTreeNode("orgtree", node);
		List<TreeNode> children = node.getChildren();
		// Export and import buttons are only usable when at least one organization node exists.
		// The first child gets the default focus.
		if (CollectionUtils.isNotEmpty(children)) {
			TreeNode treeNode = children.get(0);
			focusLeftTreeNode(orgTreeView, treeNode);
			orgTreeView.expand(treeNode.getId());
			getView().setEnable(true, "btn_export_data", "btn_batch_import_data", "btn_exportbyorg");
			getView().setVisible(true, "btn_export_data", "btn_batch_import_data", "btn_exportbyorg");
		} else {
			focusLeftTreeNode(orgTreeView, node);
			getView().setEnable(false, "btn_export_data", "btn_batch_import_data", "btn_exportbyorg");
			getView().setVisible(false, "btn_export_data", "btn_batch_import_data", "btn_exportbyorg");
		}
	}

	private void cacheTreeNode(String cacheKey, TreeNode node) {
		// 缓存左侧树节点信息
		String compress = NewGzipUtils.compress(node);
		getPageCache().put(cacheKey, compress);
	}

	private TreeNode getTreeNode(String cacheKey) {
		String cacheData = getPageCache().get(cacheKey);
		if (StringUtils.isEmpty(cacheData)) {
			return null;
		}
		return (TreeNode) NewGzipUtils.unCompress(cacheData);
	}

	private void rebuildOrgTreeCache() {
		// With no cached org tree there is nothing to rebuild, and the id to node map stays as it
		// was.
		String orgTreeRootNodeStr = this.getPageCache().get("orgtree");
		if (StringUtils.isEmpty(orgTreeRootNodeStr)) {
			return;
		}
		TreeNode rootNode = getTreeNode("orgtree");
		Map<String, TreeNode> treeNodesCache = new HashMap<>(16);
		cacheAllNode(rootNode, treeNodesCache);
		setOrgTreeNodesCacheMap(treeNodesCache);
	}

	/**
	 * 缓存所有节点
	 */
	private void cacheAllNode(TreeNode node, Map<String, TreeNode> treeNodesCache) {
		if (node != null && !CollectionUtils.isEmpty(node.getChildren())) {
			treeNodesCache.put(node.getId(), node);
			List<TreeNode> children = node.getChildren();
			for (TreeNode child : children) {
				treeNodesCache.put(child.getId(), child);
				cacheAllNode(child, treeNodesCache);
			}
		} else {
			return;
		}
	}

	/**
	 * The tab name maps to the cache key, and "templatetab" clears "templatetree". Unknown names
	 * do nothing.
	 */
	private void deleteAllNodeInCache(String tabName) {
		if ("orgtab".equals(tabName)) {
			getPageCache().remove("orgtree");
		} else if ("templatetab".equals(tabName)) {
			getPageCache().remove("templatetree");
		} else if ("templatecatalogtree".equals(tabName)) {
			getPageCache().remove("templatecatalogtree");
		}
	}

	private TreeNode buildOrgNodes() {
		IModelCacheHelper modelCacheHelper = getModelCacheHelper();
		TreeNode rootNode = getReportPreparationListHelper()
				.getEntityRootNode(getModelCacheHelper(), getSchemeOrgViewId());
		if (modelCacheHelper == null)
			return rootNode;

		Long schemeId = getSchemeId();

		Set<Long> entityIdSet = getReportPreparationListLocal().getEntityIdSet();
		if (CollectionUtils.isEmpty(entityIdSet)) {
			return rootNode;
		}
		// key是id value是node 方便父子关系维护
		Map<Long, TreeNode> treeNodeMap = new HashMap<>(16);

		Long schemeOrgViewId = getSchemeOrgViewId();
		// A node is built for every member found, including disabled ones. Their disable dates are
		// fetched in one query below.
		Set<Long> disableMemberIds = new HashSet<>(entityIdSet.size());
		for (Long entityId : entityIdSet) {
			Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), schemeOrgViewId, entityId);
			if (member == null) {
				continue;
			}
			if (member.isDisable()) {
				disableMemberIds.add(member.getId());
			}

			Long parentId = member.getParentId();
			TreeNode treeNode = buildOrgTreeNode(parentId, schemeId + "", entityId, member.getName(),
					member.getNumber());
			treeNodeMap.put(entityId, treeNode);
		}

		DynamicObject schemeObj = getCurrentSchemeAssign();
		// The time stays 0 when there is no scheme assignment or no create date, so no disabled
		// member is hidden then.
		long createtime = 0;
		if (schemeObj != null) {
			Date createDate = schemeObj.getDate("createdate");
			if (createDate != null) {
				createtime = createDate.getTime();
			}
		}
		QFilter qFilter = new QFilter("id", "in", disableMemberIds);
		DynamicObjectCollection disableMembers = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(),
				"id,number,disabledate", qFilter.toArray());

		Map<Long, DynamicObject> disableMembersMap = disableMembers.stream()
				.collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
		for (Long entityId : entityIdSet) {
			Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), schemeOrgViewId, entityId);
			if (member == null) {
				continue;
			}
			if (member.isDisable()) {
				DynamicObject memberObj = disableMembersMap.get(entityId);
				// An unknown disable date counts as never disabled. Example: disabled at 100 and
				// scheme created at 200 means the member is left out of the tree, while disabled
				// at 300 keeps it.
				long disabletime = Long.MAX_VALUE;
				if (memberObj != null) {
					Date disabledate = memberObj.getDate("disabledate");
					if (disabledate != null) {
						disabletime = disabledate.getTime();
					}
				}
				if (disabletime < createtime) {
					continue;
				}
			}
			Long parentId = member.getParentId();
			TreeNode parentNode = treeNodeMap.get(parentId);
			// This node is never null, because the same member lookup succeeded in the first loop
			// and put it into treeNodeMap.
			TreeNode node = treeNodeMap.get(entityId);
			node.setCheckable(true);
			// When the direct parent is not in the set, the node hangs under the first ancestor
			// from getParents that is in the set. It goes under the root when there is none.
			if (parentNode == null) {
				Member orgParentMember = null;
				List<Member> parents = modelCacheHelper.getParents(schemeOrgViewId, member, false);
				for (Member parent : parents) {
					if (entityIdSet.contains(parent.getId())) {
						orgParentMember = parent;
						break;
					}
				}

				if (orgParentMember == null) {
					rootNode.addChild(node);
					continue;
				}

				TreeNode node1 = treeNodeMap.get(orgParentMember.getId());
				if (node1 == null) {
					rootNode.addChild(node);
					continue;
				}
				node1.addChild(node);
				continue;
			}
			parentNode.addChild(node);
		}
		sortOrgNodeByDimManger(rootNode, getOrgNumberSeqOfDeep());
		return rootNode;
	}

	/**
	 * Deeper levels are sorted first. Siblings are ordered by the sequence that
	 * getOrgNumberSeqOfDeep gives for their long number.
	 */
	private void sortOrgNodeByDimManger(TreeNode node, Map<String, Integer> entityViewMemberSeq) {

		if (node == null || CollectionUtils.isEmpty(node.getChildren())) {
			return;
		}
		List<TreeNode> children = node.getChildren();
		for (TreeNode child : children) {
			sortOrgNodeByDimManger(child, entityViewMemberSeq);
		}
		children.sort((o1, o2) -> {

			String number1 = o1.getLongNumber();
			String number2 = o2.getLongNumber();
			if (number1 != null && number2 != null) {
				Integer seq1 = entityViewMemberSeq.get(number1);
				Integer seq2 = entityViewMemberSeq.get(number2);
				if (seq1 == null || seq2 == null) {
					return -1;
				}
				if (seq1.compareTo(seq2) != 0) {
					return seq1.compareTo(seq2);
				}
			}
			return -1;
		});
	}

	public Long getSchemeId() {

		// A quote cached for a hyperlinked process takes precedence over the scheme chosen in the
		// filter field.
		if (isFromHyperLink(this.getCurrentReportProcessId())) {
			ReportProcessQuote hyperLinkQuote = getHyperLinkQuote(this.getCurrentReportProcessId());
			if (hyperLinkQuote != null) {
				return hyperLinkQuote.getSourceId();
			}
		}
		Object schemecondition = this.getModel().getValue("schemecondition");
		if (schemecondition == null) {
			// 0 means no scheme is selected.
			return 0L;
		}
		return ((DynamicObject) schemecondition).getLong("id");
	}

	private ReportProcessQuote getHyperLinkQuote(Long processId) {
		// There is one cached JSON quote per report process id. Without one, this returns null.
		String s = this.getPageCache().get("HYPERLINK_REPORTPROCESSQUOTE_" + processId);
		if (StringUtils.isNotEmpty(s)) {
			return (ReportProcessQuote) SerializationUtils.fromJsonString(s, ReportProcessQuote.class);
		}
		return null;
	}

	private DynamicObject getSchemeObj() {
		Object schemecondition = this.getModel().getValue("schemecondition");
		if (schemecondition == null) {
			return null;
		}
		return ((DynamicObject) schemecondition);
	}
}
