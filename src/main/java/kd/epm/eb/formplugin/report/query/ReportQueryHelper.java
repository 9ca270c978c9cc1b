/*
 * Static helpers for a report-query form that read and write platform records through the query,
 * save and delete service helpers: the user's selected model, share records, generated templates
 * and per-user query schemes. They also resolve dimension views and permitted members from the
 * model cache, and drive UI pieces such as the spreadsheet container, tree expand and collapse,
 * and runtime control metadata. The class holds no mutable state; its only fields are constant
 * panel signs. Several methods call getUserId, so their results depend on the session user.
 * Query-scheme entries built by getQueryDimMap are read back by getDimsByQueryScheme through their
 * dim and posfix keys.
 */
package kd.epm.eb.formplugin.report.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.TemplateUpdateStatus;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;

/**
 * All members are static, so the class is used without instances and keeps nothing between calls.
 */
public class ReportQueryHelper {
	/**
	 * Panel sign strings compared with the posfix entry of a query scheme; getDimsByQueryScheme
	 * uses rowdim and coldim to choose fallback dimensions.
	 */
	private static final String PAGEPANEL_PREFIX = "pagedim";
	private static final String ROWPANEL_PREFIX = "rowdim";
	private static final String COLPANEL_PREFIX = "coldim";
	private static final String METRICPANEL_PREFIX = "metricdim";

	/**
	 * Returns the ids of account-tree members of the given dataset whose status is C and enable is
	 * 1, in query result order.
	 */
	public static List<Long> getAccountByDataSet(Long dataSetId) {
		List<Long> memlist = new ArrayList<>(16);

		QFilter filter1 = new QFilter("dataset", "=", dataSetId);
		QFilter filter2 = new QFilter("status", "=", "C");
		QFilter filter3 = new QFilter("enable", "=", "1");
		String selectFields = "id,number";

		DynamicObjectCollection dys = QueryServiceHelper.query("epm_accountmembertree", selectFields,
				new QFilter[] { filter1, filter2, filter3 });
		// With no matching rows, the empty list created above is returned, so callers never get
		// null.
		if (dys.size() > 0)
			memlist = dys.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
		return memlist;
	}

	/**
	 * 判断用户是否可跳过数据权限校验。
	 * 用户拥有模型根节点权限，或当前维度无需校验数据权限时，返回true；
	 * 其他情况，返回false；
	 * @param dimNum
	 * @param modelId
	 * @return
	 */
	public static Boolean isPassCheckPerm(String dimNum, Long modelId) {
		// Both service checks are always made, even when the first one already decides the result.
		long userId = getUserId();

		Boolean isPass = false;
		Boolean isHasRootPerm = ModelServiceHelper.isUserHasRootPermByModel(userId, modelId);
		Boolean isNeedCheckDataPerm = DimMembPermUtil.needCheckDataPerm(dimNum, modelId);
		if (isHasRootPerm || !isNeedCheckDataPerm) {
			isPass = true;
		}
		return isPass;
	}

	/**
	 * Returns the members of the dimension view the user may read, in the order of the cached
	 * member sort, and also appends the matching ids to the caller's hasPermMembIds list as a
	 * second output. Returns null when the cache, root member or sorted list is missing, or when
	 * no permitted ids exist and the user still needs a data-permission check.
	 */
	public static List<Member> getPermTreeNode(String dimNum, List<Long> hasPermMembIds, Long busModelId, Long modelId,
			Long viewId) {
		Long userId = getUserId();

		// 判断用户是否拥有全部权限
		isPassCheckPerm(dimNum, modelId);

		// Permitted member ids come from the permission cache for READ access, scoped by user,
		// model, business model and view.
		Set<Long> permMemberIds = DimMembPermHelper.getPermMemberIds(userId, dimNum, modelId, busModelId, viewId,
				DimMembPermType.READ, true);

		IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
		
		// 获取全部的成员集合
		List<Member> memberSort = null;
		if (Objects.nonNull(orCreate)) {
			Member rootMember = orCreate.getRootMember(dimNum, viewId);
			if (Objects.nonNull(rootMember)) {
				// Takes the whole sorted subtree of the root (RangeEnum.ALL), so the later filter
				// works on every member of the view.
				memberSort = orCreate.getMemberSort(dimNum, viewId, rootMember.getNumber(), RangeEnum.ALL.getIndex());
			}
		}

		// When explicit permitted ids exist, they are added to the caller's list before filtering,
		// so the list is filled even if memberSort turns out to be null and null is returned.
		if (CollectionUtils.isNotEmpty(permMemberIds)) {
			hasPermMembIds.addAll(permMemberIds);
			if (Objects.nonNull(memberSort)) {
				// 过滤出有权限的成员
				List<Member> collect = memberSort.stream().filter(x -> hasPermMembIds.contains(x.getId()))
						.collect(Collectors.toList());
				// The filter keeps memberSort order; it may return an empty list when none of the
				// sorted members is permitted.
				return collect;
			}
		} else {
			// 判断用户是否需要校验维度权限
			Boolean isNeedCheckDataPerm = DimMembPermUtil.needCheckDataPerm(dimNum, modelId);
			Boolean isHasRootPerm = ModelServiceHelper.isUserHasRootPermByModel(userId, modelId);
			// 判断不需要校验维度权限时，使用全部成员集合
			if ((isHasRootPerm || !isNeedCheckDataPerm) && Objects.nonNull(memberSort)) {
				// All member ids are added so the caller's list matches the full member list that
				// is returned.
				hasPermMembIds.addAll(memberSort.stream().map(x -> x.getId()).collect(Collectors.toSet()));
				return memberSort;
			}
		}

		return null;
	}

	/**
	 * Builds a single-member entry from a record, or returns null when the record type lacks
	 * either a name or a number property. The LinkedHashMap keeps key order id, scope, number,
	 * name, pid; scope is the RangeEnum.ONLY index and pid is empty.
	 */
	public static Map<String, String> getDimMapByDy(DynamicObject dy) {
		Map<String, String> map = null;
		DataEntityPropertyCollection prop = dy.getDynamicObjectType().getProperties();
		if (prop.containsKey("name") && prop.containsKey("number")) {
			map = new LinkedHashMap<String, String>();
			map.put("id", dy.getString("id"));
			map.put("scope", String.valueOf(RangeEnum.ONLY.getIndex()));
			map.put("number", dy.getString("number"));
			map.put("name", dy.getString("name"));
			map.put("pid", "");
		}

		return map;
	}

	/**
	 * Same entry shape as getDimMapByDy plus sign and showNumber; id must be non-null because
	 * toString is called on it.
	 */
	public static Map<String, String> getDimMap(Long id, String num, String name, String ctrlKey, String showNumber) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("id", id.toString());
		map.put("scope", String.valueOf(RangeEnum.ONLY.getIndex()));
		map.put("number", num);
		map.put("name", name);
		map.put("sign", ctrlKey);
		map.put("pid", "");
		map.put("showNumber", showNumber);

		return map;
	}

	/**
	 * 获取的值作为首次默认值
	 * 
	 * @param view
	 * @return
	 */
	public static Long getDefaultModel(IFormView view) {
		// Resolution order: the model the user last selected on the report query process form,
		// then the first model matching the default filters, then 0 when neither query finds a
		// row.
		Long modelId = 0L;
		String selectFields = "model.id as id,model.number as number,model.name as name ";

		// 报表查询，取用户选择 的值
		List<QFilter> selFilters = getSelModelFilter();
		DynamicObject selModelDy = QueryServiceHelper.queryOne("epm_userselect", selectFields,
				selFilters.toArray(new QFilter[selFilters.size()]));
		if (selModelDy != null)
			return selModelDy.getLong("id");
		else {
			// 取符合默认过滤条件的预算模型值
			List<QFilter> defFilters = getDefModelFilter(view);
			selectFields = "id,number,name ";
			DynamicObject defModelDy = QueryServiceHelper.queryOne("epm_model", selectFields,
					defFilters.toArray(new QFilter[defFilters.size()]));
			if (defModelDy != null)
				return defModelDy.getLong("id");
		}

		return modelId;
	}

	/**
	 * Matches the selection record saved by the current user for the BGM application and the
	 * report query process form.
	 */
	private static List<QFilter> getSelModelFilter() {
		List<QFilter> filters = new ArrayList<>(16);
		filters.add(new QFilter("modifier", "=", getUserId()));
		filters.add(new QFilter("application", "=", ApplicationTypeEnum.BGM.getIndex()));
		filters.add(new QFilter("formid", "=", "eb_reportqueryprocess"));
		return filters;
	}

	/**
	 * 获取默认预算模型的过滤器
	 * 
	 * @param view
	 */
	public static List<QFilter> getDefModelFilter(IFormView view) {
		// Combines the application-specific model filter with status C and enable not equal to 0.
		List<QFilter> filters = new ArrayList<>(16);

		QFilter qcf = ModelUtil.getModelQfilterByApp(view);
		filters.add(qcf);

		filters.add(new QFilter("status", "=", "C"));
		filters.add(new QFilter("enable", "!=", "0")); // 禁用

		return filters;
	}

	/**
	 * 先初始化一个空sheet进去
	 * 
	 * @param view
	 */
	public static void initReportContent(IFormView view) {
		// Binds to the spread control keyed report, turns virtual mode off, and loads the empty
		// JSON of a book holding one blank sheet.
		SpreadContainer spContainer = new SpreadContainer(view, "report");
		spContainer.setVirtualMode("virtualModelCallBack", false);
		IEBook book = new EBook(new String[] { " " });
		book.addSheet(new ESheet());
		spContainer.rebuildSpread(book.getEmptyJson());
	}

	/**
	 * 展开表格树节点（所有节点）
	 * 
	 * @param tree
	 */
	public static void spreadAll(TreeView tree, TreeNode root) {
		// Opens the root and, through the recursive helper, every descendant, then sends the root
		// once to the client so the whole subtree refreshes.
		if (root == null)
			return;
		root.setIsOpened(true);
		spreadOrcollapseAllNode(root, true);
		tree.updateNode(root);
	}

	/**
	 * 收缩表格树节点（所有节点）
	 * 
	 * @param tree
	 */
	public static void collapseAll(TreeView tree, TreeNode root) {
		// Closes the root and every descendant; the root is pushed to the client once after all
		// flags are set.
		if (root == null)
			return;

		root.setIsOpened(false);
		if (null != root.getChildren()) {
			root.setIsOpened(false);
			List<TreeNode> secondLevelNodes = root.getChildren();
			for (TreeNode node : secondLevelNodes) {
				spreadOrcollapseAllNode(node, false);
			}
		}

		tree.updateNode(root);
	}

	/**
	 * 展开当前选中节点下的所有子节点
	 * 
	 * @param tree
	 * @param root
	 * @param view
	 */
	public static void expandCurrentNode(TreeView tree, TreeNode root, IFormView view) {
		// A focused node is required; without one a localized error notification is shown and
		// nothing changes.
		if (StringUtils.isBlank(tree.getTreeState().getFocusNodeId())) {
			view.showErrorNotification(ResManager.loadKDString("请选中节点后再展开当前下级。", "ReportQueryHelper_0",
					"epm-eb-formplugin", new Object[0]));
			return;
		}
		if (root == null)
			return;
		// The focused node is searched under the given root, so a focus outside that root is not
		// found.
		TreeNode currentNode = root.getTreeNode(tree.getTreeState().getFocusNodeId(), 20);

		// Opens the focused node and all its descendants, refreshes that subtree and keeps focus
		// on it.
		spreadOrcollapseAllNode(currentNode, true);
		tree.updateNode(currentNode);
		tree.focusNode(currentNode);
	}

	/**
	 * 收缩当前选中节点下的所有子节点
	 * 
	 * @param tree
	 */
	public static void shrinkCurrentNode(TreeView tree, TreeNode root, IFormView view) {
		// Mirrors expandCurrentNode but closes the focused node's subtree, with its own localized
		// message for a missing focus.
		if (StringUtils.isBlank(tree.getTreeState().getFocusNodeId())) {
			view.showErrorNotification(ResManager.loadKDString("请选中节点后再收缩当前下级。", "ReportQueryHelper_1",
					"epm-eb-formplugin", new Object[0]));
			return;
		}
		if (root == null)
			return;
		TreeNode currentNode = root.getTreeNode(tree.getTreeState().getFocusNodeId(), 20);
		spreadOrcollapseAllNode(currentNode, false);
		tree.updateNode(currentNode);
		tree.focusNode(currentNode);
	}

	/**
	 * Depth-first walk setting the same open flag on the node and every descendant; a null node is
	 * ignored and a null child list is treated as a leaf, so the recursion depth equals the tree
	 * depth.
	 */
	private static void spreadOrcollapseAllNode(TreeNode treenode, boolean state) {
		if (treenode == null)
			return;
		treenode.setIsOpened(state);
		if (null != treenode.getChildren()) {
			List<TreeNode> nodes = treenode.getChildren();
			for (TreeNode node : nodes) {
				spreadOrcollapseAllNode(node, state);
			}
		}
		return;
	}

	/**
	 * Focuses the first child of root and fires a click with the parent and child ids; it does
	 * nothing when there are no children or the first child is null.
	 */
	private static void focusFirstChildNode(TreeView tree, TreeNode root) {
		if (null != root.getChildren() && !root.getChildren().isEmpty() && root.getChildren().get(0) != null) {
			tree.focusNode(root.getChildren().get(0));
			tree.treeNodeClick(root.getId(), root.getChildren().get(0).getId());
		}
	}

	/**
	 * 更新控件元数据
	 * 
	 * @param view
	 */
	public static void updateControlMetadata(String key, Map<String, Object> ctl, IFormView view) {
		// Queues a client action updateControlMetadata whose parameters are the control key and
		// the metadata map.
		List<Object> paras = new ArrayList<>(2);
		paras.add(key);

		// A missing items entry is replaced with an empty array in the caller's own map, so the
		// payload always carries items.
		if (ctl.get("items") == null)
			ctl.put("items", new Object[0]);

		paras.add(ctl);
		((IClientViewProxy) view.getService(IClientViewProxy.class)).addAction("updateControlMetadata", paras);
	}

	/**
	 * 新增一个 文本列字段 到主实体
	 * 
	 * @param targContainer
	 * @param targetEntity
	 * @param entityMeta
	 * @param view
	 */
	public static void addTextFieldToMainEntity(Container targContainer, MainEntityType targetEntity,
			EntityMetadata entityMeta, String fieldKey, IDataModel model, IFormView view) {
		// Registers a text property on the main entity type and, when the container is an entry
		// grid, also on the grid's row type found under the container key, so the field exists per
		// row. It then builds the field metadata, adds it to entityMeta, and appends a runtime
		// control bound to the given model and view to the container.
		TextProp fieldprop = new TextProp();
		fieldprop.setName(fieldKey);
		targetEntity.addProperty(fieldprop);
		if (targContainer instanceof EntryGrid) {
			((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType
					.addProperty(fieldprop);
		}

		FieldAp field = new FieldAp();
		field.setName(new LocaleString(fieldKey));
		field.setKey(fieldKey);

		TextField textFiled = new TextField();
		textFiled.setKey(fieldKey);
		textFiled.setEntityMetadata(entityMeta);
		entityMeta.getItems().add(textFiled);
		field.setField((Field) textFiled);

		Control control = field.buildRuntimeControl();
		control.setModel(model);
		control.setView(view);
		targContainer.getItems().add(control);
	}

	/**
	 * Strips the last underscore segment only when it is row, col, page or position; for example
	 * ebf7_entity_row becomes ebf7_entity while ebf7_entity stays unchanged.
	 */
	public static String getF7BaseKey(String ctrlKey) {
		String baseKey = ctrlKey;
		int lastPos = ctrlKey.lastIndexOf("_");
		String suffix = ctrlKey.substring(lastPos + 1);
		if (suffix.equals("row")) {
			baseKey = ctrlKey.substring(0, lastPos);
		} else if (suffix.equals("col")) {
			baseKey = ctrlKey.substring(0, lastPos);
		} else if (suffix.equals("page")) {
			baseKey = ctrlKey.substring(0, lastPos);
		} else if (suffix.equals("position")) {
			baseKey = ctrlKey.substring(0, lastPos);
		}

		return baseKey;
	}

	/**
	 * 取得接收到的报表
	 * 
	 * @param tempId
	 * @param modelId
	 * @param reportNum
	 * @return
	 */
	public static DynamicObject getShareReport(Long tempId, Long modelId, String reportNum) {
		// Looks up a share record sent to the current user that matches scheme, model and report
		// number; returns null when none matches.
		QFilter filter1 = new QFilter("receiver", "=", getUserId()); // 是否为分享给当前用户
		QFilter filter2 = new QFilter("reportcatalog", "=", tempId);// 是否是当前方案
		QFilter filter3 = new QFilter("modelid", "=", modelId);
		QFilter filter4 = new QFilter("number", "=", reportNum);
		DynamicObject dyna = QueryServiceHelper.queryOne("eb_reportshare",
				"id,dataset as dataset_id,reportcatalog,name,number," + "data,templatetype,0",
				new QFilter[] { filter3, filter1, filter2, filter4 });
		return dyna;
	}

	/**
	 * 获取方案id
	 * 
	 * @param tab
	 * @param id
	 * @return
	 */
	public static Long getCatalogId(String tab, String id, Boolean isShare) {
		// For tab_rptquery the id is a template and its templatecatalog is returned; for
		// tab_myinterest the id is read from the share table or the report query table depending
		// on isShare. Any other tab, or a missing record, gives 0.
		Long catalogId = 0L;

		if (tab.equals("tab_rptquery")) {
			QFilter filter1 = new QFilter("id", "=", IDUtils.toLong(id));
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_templateentity", "templatecatalog",
					new QFilter[] { filter1 });
			if (dynamicObject != null)
				catalogId = dynamicObject.getLong("templatecatalog");
		} else if (tab.equals("tab_myinterest")) {
			QFilter filter1 = new QFilter("id", "=", IDUtils.toLong(id));
			String formId = isShare ? "eb_reportshare" : "eb_reportquery";
			DynamicObject dynamicObject = QueryServiceHelper.queryOne(formId, "reportcatalog", new QFilter[] { filter1 });
			if (dynamicObject != null)
				catalogId = dynamicObject.getLong("reportcatalog");
		}

		return catalogId;
	}

	/**
	 * 维度属性map
	 * 
	 * @param id     维度id
	 * @param number 维度编码
	 * @param name   维度名称
	 * @param seq    顺序
	 * @param entity 对应页签id
	 * @param sign   前后缀
	 */
	public static Map<String, String> getDimMap(Long id, String number, String name, int seq, String entity,
			String sign, String panel) {
		// Unlike the other getDimMap, this uses a HashMap, so key order is not kept; id and seq
		// are stored as strings.
		Map<String, String> map = new HashMap<String, String>(16);
		map.put("id", id + "");
		map.put("number", number);
		map.put("name", name);
		map.put("seq", seq + "");
		map.put("entity", entity);
		map.put("sign", sign);
		map.put("panel", panel);
		return map;
	}

	/**
	 * 设置视图值
	 * 
	 * @param view
	 * @param key
	 * @param value
	 */
	public static void setViewValue(IFormView view, String key, Object value, Boolean isFireChange) {
		// With isFireChange false, the value is set between beginInit and endInit and the field is
		// refreshed explicitly with updateView; otherwise setValue runs normally. isFireChange
		// must be non-null because it is unboxed.
		IDataModel model = view.getModel();
		if (!isFireChange) {
			model.beginInit();
			model.setValue(key, value);
			view.updateView(key);
			model.endInit();
		} else {
			model.setValue(key, value);
		}
	}

	/**
	 * 递归取得节点的所有下级
	 * 
	 * @param nodeId
	 * @param docs
	 * @param dataDimChilds
	 */
	public static void getDataDimChilds(String nodeId, DynamicObjectCollection docs, List<String> dataDimChilds) {
		// Collects every descendant id depth-first by rescanning the whole collection for each
		// found child; each row's parent must be non-null. Example: rows B (parent A) and C
		// (parent B) give [B, C] for nodeId A.
		for (DynamicObject doc : docs) {
			if (doc.getString("parent").equals(nodeId)) {
				dataDimChilds.add(doc.get("id").toString());
				getDataDimChilds(doc.get("id").toString(), docs, dataDimChilds);
			}
		}
	}

	/**
	 * 查询已存在的分享记录，按接收人分组
	 * 
	 * @param sharer
	 * @param receivers
	 * @param reportid
	 * @param isCheckStatus 是否只查分享状态为A的记录
	 */
	public static Map<Long, Set<Long>> judgeIsRepeatShare(Long sharer, List<Long> receivers, String reportid,
			Boolean isCheckStatus) {
		// Single-report form of the lookup below, with no record collection.
		return judgeIsRepeatShare(sharer, receivers, Collections.singletonList(reportid), isCheckStatus, null);
	}

	/**
	 * 判断当前模型下的方案列表中是否存在公共方案
	 * 
	 * @param modelId
	 * @param reportIds
	 * @return
	 */
	public static boolean exitPublicReport(Long modelId, List<Long> reportIds) {
		// Returns true when any report query row of the model among the given ids has type 1; no
		// matching rows gives false.
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("id", "in", reportIds);
		DynamicObjectCollection type = QueryServiceHelper.query("eb_reportquery", "type", qFilter.toArray());
		if (CollectionUtils.isEmpty(type)) {
			return false;
		}
		boolean type1 = type.stream().anyMatch(x -> "1".equals(x.getString("type")));
		return type1;
	}

	/**
	 * 查询已存在的分享记录，按接收人分组
	 * 
	 * @param sharer
	 * @param receivers
	 * @param reportid
	 * @param isCheckStatus 是否只查分享状态为A的记录
	 * @param existsRecord  不为空时，收集查到的分享记录
	 */
	public static Map<Long, Set<Long>> judgeIsRepeatShare(Long sharer, List<Long> receivers, List<String> reportid,
			Boolean isCheckStatus, List<ShareRecordPOJO> existsRecord) {
		// Groups the ids of share records from the sharer to the listed receivers for the listed
		// reports by receiver id; receivers with no record are absent from the map. isCheckStatus
		// must be non-null, and when true only status A rows are matched.
		Map<Long, Set<Long>> result = new HashMap<>(16);

		List<QFilter> filters = new ArrayList<>(16);
		filters.add(new QFilter("sharers", "=", sharer));
		filters.add(new QFilter("receiver", "in", receivers));
		filters.add(new QFilter("reportid", "in", reportid));
		if (isCheckStatus == true) {
			filters.add(new QFilter("sharestatus", "=", "A"));
		}
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_reportshare",
				"id,name,reportid,number,receiver,receiver.name", filters.toArray(new QFilter[filters.size()]));
		for (DynamicObject dynamicObject : dynamicObjects) {
			Long id = dynamicObject.getLong("id");
			Long reciverId = dynamicObject.getLong("receiver");
			// When a list is supplied, one POJO per found record is appended to it in addition to
			// the grouping.
			if (existsRecord != null) {
				ShareRecordPOJO shareRecordPOJO = new ShareRecordPOJO();
				shareRecordPOJO.setReportId(dynamicObject.getLong("reportid"));
				shareRecordPOJO.setReceiverId(reciverId);
				shareRecordPOJO.setId(id);
				existsRecord.add(shareRecordPOJO);
			}

			if (result.containsKey(reciverId)) {
				result.get(reciverId).add(id);
			} else {
				Set<Long> reportShareIds = new HashSet<>(16);
				reportShareIds.add(id);
				result.put(reciverId, reportShareIds);
			}
		}

		return result;
	}

	/**
	 * 删除 重复的 分享给个人的方案
	 * 
	 * @param ids
	 * @return
	 */
	public static int delRepeatShare(List<Long> ids) {
		// Returns the number of deleted share records, or 0 without touching the database for a
		// null or empty list.
		if (ids != null && ids.size() != 0) {
			QFilter filter = new QFilter("id", "in", ids);
			QFilter[] filters = { filter };
			return DeleteServiceHelper.delete("eb_reportshare", filters);
		} else
			return 0;
	}

	/**
	 * 取得所有 key 以 ebf7_ 开头的控件的key值的json串
	 * 
	 * @param controlAps
	 * @return
	 */
	public static String getF7KeyByControls(List<ControlAp<?>> controlAps) {
		// Serializes the keys that start with ebf7_, in control order; a null or empty input gives
		// an empty string, while a non-empty input with no match gives an empty JSON array.
		List<String> keys = new ArrayList<>(16);
		if (controlAps != null && controlAps.size() != 0) {
			for (ControlAp<?> ap : controlAps) {
				if (checkControlKey(ap.getKey()))
					keys.add(ap.getKey());
			}

			return SerializationUtils.toJsonString(keys);
		} else
			return "";
	}

	/**
	 * 控件key是否为目标类型
	 * 
	 * @param controlKey 例如：ebf7_dataset
	 * 
	 * @return
	 */
	public static boolean checkControlKey(String controlKey) {
		if (controlKey == null)
			return false;

		return controlKey.startsWith("ebf7_");
	}

	public static String getCtrlKeySuffix(String ctrlKey) {
		// Example: ebf7_dataset_row gives row; a key without an underscore gives the whole key,
		// since lastIndexOf returns -1.
		int pos = ctrlKey.lastIndexOf("_");
		// 取最后一个下划线之后的后缀
		String suffix = ctrlKey.substring(pos + 1);
		return suffix;
	}

	public static String getCtrlKeyPrefix(String ctrlKey) {
		// The key must contain an underscore; otherwise substring is called with -1 and throws.
		return ctrlKey.substring(0, ctrlKey.lastIndexOf("_"));
	}

	/**
	 * Returns a set, so repeated ids collapse to one; null or empty input gives an empty set.
	 */
	public static Set<Long> getLongList(List<String> idStrs) {
		Set<Long> result = new HashSet<>(16);
		if (idStrs != null && idStrs.size() > 0)
			result = idStrs.stream().map(id -> IDUtils.toLong(id)).collect(Collectors.toSet());

		return result;
	}

	public static long getUserId() {
		return UserUtils.getUserId();
	}

	public static long getDataModelByDataSetId(long dataSetId) {
		// Returns the business model id of the dataset, or 0 for dataset id 0 or a missing dataset
		// row.
		long dataModlId = 0L;
		if (dataSetId == 0) {
			return 0L;
		}
		List<QFilter> filters = new ArrayList<>(16);
		filters.add(new QFilter("id", "=", dataSetId));
		String selectFields = "businessmodel_id as dataModlId";
		DynamicObject dy = QueryServiceHelper.queryOne("eb_dataset", selectFields,
				filters.toArray(new QFilter[filters.size()]));
		if (dy != null)
			dataModlId = dy.getLong("dataModlId");

		return dataModlId;
	}

	public static long getDimViewId(IModelCacheHelper modelCacheHelper, long dataSet, long dimensionId) {
		return getDimViewId(modelCacheHelper, dataSet, dimensionId, true);
	}

	/**
	 * Resolves the dimension number from its id, then asks the cache for the view that the dataset
	 * uses for that dimension; 0 is returned for a zero id, a null cache, an unknown dimension or
	 * an id that IDUtils treats as null.
	 */
	public static long getDimViewId(IModelCacheHelper modelCacheHelper, long dataSet, long dimensionId,
			Boolean isAll) {
		if (dimensionId != 0 && modelCacheHelper != null) {
			Dimension dimension = modelCacheHelper.getDimension(dimensionId);
			if (null == dimension) {
				return 0;
			} else {
				Long viewByDataSetAndDimNumber = modelCacheHelper.getViewByDataSetAndDimNumber(dataSet,
						dimension.getNumber());
				if (IDUtils.isNull(viewByDataSetAndDimNumber)) {
					return 0;
				} else {
					return viewByDataSetAndDimNumber;
				}
			}
		} else {
			return 0;
		}
	}

	public static long getDimViewId(IModelCacheHelper modelCacheHelper, long dataSet, String dimNumber) {
		return getDimViewId(modelCacheHelper, dataSet, dimNumber, true);
	}

	/**
	 * Same lookup by dimension number, with 0 for a null number, a null cache or an empty view id.
	 */
	public static long getDimViewId(IModelCacheHelper modelCacheHelper, long dataSet, String dimensionNumber,
			Boolean isAll) {
		if (dimensionNumber != null && modelCacheHelper != null) {
			Long viewByDataSetAndDimNumber = modelCacheHelper.getViewByDataSetAndDimNumber(dataSet, dimensionNumber);
			if (IDUtils.isNull(viewByDataSetAndDimNumber)) {
				return 0;
			} else {
				return viewByDataSetAndDimNumber;
			}
		} else {
			return 0;
		}

	}

	/**
	 * 获取视图
	 */
	public static Map<Long, Long> getViewByDataSet(IModelCacheHelper modelCacheHelper, long dataSetId) {
		// Converts the cache's dimension-number keys into dimension ids, so the result maps
		// dimension id to view id; an empty map is returned for a null cache or a dataset id
		// IDUtils treats as null.
		if (null != modelCacheHelper && !IDUtils.isNull(dataSetId)) {
			Map<Long, Long> result = new HashMap<>(16);
			Map<String, Long> viewGroupViewsByDataSet = modelCacheHelper.getViewsByDataSet(dataSetId);
			for (Map.Entry<String, Long> temp : viewGroupViewsByDataSet.entrySet()) {
				Dimension dimension = modelCacheHelper.getDimension(temp.getKey());
				result.put(dimension.getId(), temp.getValue());
			}
			return result;
		} else {
			return new HashMap<>(16);
		}

	}

	/**
	 * Maps member id to its enabled view-member row for one view and dimension; if two rows share
	 * a member id, the later row replaces the earlier one.
	 */
	public static Map<Long, DynamicObject> getMemsByDataSet(long view, long dimid) {
		Map<Long, DynamicObject> result = new HashMap<>(16);

		String selectFields = "memberid as memid,dimension.number as dimnum,"
				+ "dimension as dimid ,id ,aggoprt,level,name,number";

		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("view", "=", view));
		filters.add(new QFilter("dimension", "=", dimid));
		filters.add(new QFilter("enable", "=", "1"));
		DynamicObjectCollection memDys = QueryServiceHelper.query("eb_viewmember", selectFields,
				filters.toArray(new QFilter[filters.size()]));
		for (DynamicObject dy : memDys) {
			result.put(dy.getLong("memid"), dy);
		}

		return result;
	}

	public static List<DynamicObject> getDefDys(Map<Long, DynamicObject> memDysMap) {
		// Prefers rows whose level is 2 and falls back to level 1 only when none exist; with
		// neither, the result is empty.
		List<DynamicObject> result = new ArrayList<>(16);

		// 先取level为2的，没有再取level为1的
		result = memDysMap.values().stream().filter(dy -> "2".equalsIgnoreCase(dy.getString("level")))
				.collect(Collectors.toList());
		if (result.size() == 0)
			result = memDysMap.values().stream().filter(dy -> "1".equalsIgnoreCase(dy.getString("level")))
					.collect(Collectors.toList());

		return result;
	}

	/**
	 * 模板存储
	 *
	 * @param templateModel 模板模型
	 * @param data          模板数据
	 */
	public static Long saveTemplate(ITemplateModel templateModel, String data) {
		// Creates and saves a new template entity with a freshly generated global id, the current
		// user as creator and modifier, catalog -1, the SUCCEED update status, the DYNAMIC
		// template type and the given data; returns that id.
		BgTemplate bgTemplate = templateModel.getTemplateBaseInfo();
		DynamicObject t = ORM.create().newDynamicObject("eb_templateentity");
		Long tempId = DBServiceHelper.genGlobalLongId();
		t.set("id", String.valueOf(tempId));
		t.set("modifier", UserUtils.getUserId());
		t.set("creator", UserUtils.getUserId());
		t.set("name", bgTemplate.getName());
		t.set("number", bgTemplate.getNumber());
		t.set("model", bgTemplate.getModelID());
		t.set("dataunit", bgTemplate.getDataunit());
		t.set("dataset", bgTemplate.getDatasetID());
		t.set("templateCatalog", "-1");
		t.set("tempversion", TemplateUpdateStatus.SUCCEED.getValue());
		t.set("createTime", TimeServiceHelper.now());
		t.set("modifyTime", TimeServiceHelper.now());
		t.set("effectivedate", TimeServiceHelper.now());
		t.set("templatetype", BgTemplateTypeEnum.DYNAMIC.getNumber());
		t.set("data", data);
		// isrelation is true only when the template reports the string 1.
		t.set("isrelation", "1".equals(bgTemplate.getIsDimRelation()));

		DynamicObjectCollection dimrelationinfos = t.getDynamicObjectCollection("dimrelationinfo2");

		// Each related dimension id becomes one row of dimrelationinfo2; a null list leaves the
		// collection empty.
		List<Long> dimRelations = bgTemplate.getDimRelations();
		if (dimRelations != null)
			for (Long dimRelation : dimRelations) {
				DynamicObject basedata = new DynamicObject(dimrelationinfos.getDynamicObjectType());
				basedata.set("fbasedataid", dimRelation);
				dimrelationinfos.add(basedata);
			}

		SaveServiceHelper.save(new DynamicObject[] { t });
		return tempId;
	}

	/**
	 * 普通和收藏报表的保存
	 * 
	 * @param templateModel
	 */
	public static void saveReportQuery(long id, ITemplateModel templateModel, Boolean isShareRpt) {
		// Replaces only the data field of an existing report query or share record with the
		// serialized template model; nothing happens for a null model or a missing record.
		// isShareRpt must be non-null.
		if (templateModel == null)
			return;

		String entryName = isShareRpt ? "eb_reportshare" : "eb_reportquery";
		DynamicObject reportQueryDy = BusinessDataServiceHelper.loadSingleFromCache(entryName, "id,data",
				(new QFBuilder("id", "=", id)).toArray());
		if (reportQueryDy != null) {
			String data = TemplateModelJSONUtil.toJSONString(templateModel);

			reportQueryDy.set("data", data);
			BusinessDataServiceHelper.save(reportQueryDy.getDataEntityType(), new Object[] { reportQueryDy });// 保存
		}

	}

	public static List<String> getDimsByQueryScheme(String sign, Map<String, Map<String, String>> queryScheme,
			Boolean isLower) {
		// Collects distinct dim values whose posfix equals sign, in map iteration order. When none
		// match, rowdim falls back to Account, coldim to BudgetPeriod then Metric, and any other
		// sign stays empty; isLower then lowercases every entry.
		List<String> dimList = new ArrayList<>(16);

		if (queryScheme != null) {
			String dim = "";
			for (Map<String, String> queryDim : queryScheme.values()) {
				dim = queryDim.get("dim");
				if (sign.equals(queryDim.get("posfix")) && !dimList.contains(dim))
					dimList.add(dim);
			}
		}

		if (dimList.size() == 0) {
			if (sign.equals(ROWPANEL_PREFIX))
				dimList.add(SysDimensionEnum.Account.getNumber());
			else if (sign.equals(COLPANEL_PREFIX)) {
				dimList.add(SysDimensionEnum.BudgetPeriod.getNumber());
				dimList.add(SysDimensionEnum.Metric.getNumber());
			}
		}

		if (isLower)
			dimList = dimList.stream().map(dim -> dim.toLowerCase()).collect(Collectors.toList());

		return dimList;
	}

	/**
	 * 查询方案格式
	 * 
	 * @param dim    维度
	 * @param memIds 成员id集成
	 */
	public static Map<String, String> getQueryDimMap(String dim, List<String> memIds, String posfix, String pos) {
		// Example: dim Account with ids [1, 2] gives mem 1,2; the dim and posfix keys are the ones
		// getDimsByQueryScheme reads.
		Map<String, String> result = new HashMap<>(16);
		result.put("dim", dim);
		result.put("mem", String.join(",", memIds));
		result.put("posfix", posfix);
		result.put("pos", pos);

		return result;
	}

	/**
	 * Parses the data JSON of the user's enabled scheme record; a missing record or empty data
	 * gives an empty map.
	 */
	public static Map<String, Map<String, String>> getUserQueryScheme(long userId, long modelId, long datasetId) {
		Map<String, Map<String, String>> result = new HashMap<>(16);

		DynamicObject querySchemeDy = getUserQuerySchemeDy(userId, modelId, datasetId, false);

		if (querySchemeDy != null && !StringUtils.isEmpty(querySchemeDy.getString("data")))
			result = SerializationUtils.fromJsonString(querySchemeDy.getString("data"), Map.class);

		return result;
	}

	/**
	 * With all false, only enabled records match; queryOne returns a single record or null.
	 */
	public static DynamicObject getUserQuerySchemeDy(long userId, long modelId, long datasetId, Boolean all) {
		List<QFilter> filters = new ArrayList<>(4);
		filters.add(new QFilter("userid", "=", userId));
		filters.add(new QFilter("formid", "=", "eb_reportqueryprocess"));
		filters.add(new QFilter("model", "=", modelId));
		filters.add(new QFilter("dataset", "=", datasetId));
		if (!all)
			filters.add(new QFilter("enable", "=", "1"));

		DynamicObject querySchemeDy = QueryServiceHelper.queryOne("eb_userparameter",
				"id,data,templatemodel,paramtype", filters.toArray(new QFilter[filters.size()]));

		return querySchemeDy;
	}

	/**
	 * Deletes the user's report-query scheme records for the model across all listed datasets; all
	 * true also removes disabled records.
	 */
	public static void deleleUserQuerySchemeDys(long userId, long modelId, List<Long> datasetIds, Boolean all) {
		List<QFilter> filters = new ArrayList<>(4);
		filters.add(new QFilter("userid", "=", userId));
		filters.add(new QFilter("formid", "=", "eb_reportqueryprocess"));
		filters.add(new QFilter("model", "=", modelId));
		filters.add(new QFilter("dataset", "in", datasetIds));
		if (!all)
			filters.add(new QFilter("enable", "=", "1"));

		DeleteServiceHelper.delete("eb_userparameter", filters.toArray(new QFilter[filters.size()]));
	}

	public static void deleleUserQuerySchemeDy(long userId, long modelId, long datasetId, Boolean all) {
		List<Long> datasetIds = Collections.singletonList(datasetId);
		deleleUserQuerySchemeDys(userId, modelId, datasetIds, all);
	}

	/**
	 * Deleting every existing record first, disabled ones included, leaves a single record per
	 * user, model and dataset, so the queryOne lookup above finds just that one.
	 */
	public static void SaveUserQueryScheme(long userId, long modelId, long datasetId, ITemplateModel templateModel) {
		// 先删除该用户在此模型、数据集下的数据
		deleleUserQuerySchemeDy(userId, modelId, datasetId, true);

		// 后新插入
		Date nowDate = TimeServiceHelper.now();
		DynamicObject rootDy = BusinessDataServiceHelper.newDynamicObject("eb_userparameter");
		rootDy.set("model", modelId);
		rootDy.set("dataset", datasetId);
		rootDy.set("userid", userId);
		rootDy.set("formid", "eb_reportqueryprocess");
		rootDy.set("paramtype", "0");
		rootDy.set("templatemodel", TemplateModelJSONUtil.toJSONString(templateModel));
		rootDy.set("status", "C");
		rootDy.set("enable", "1");
		rootDy.set("creator", userId);
		rootDy.set("createtime", nowDate);
		rootDy.set("number", "");
		rootDy.set("name", "");
		DynamicObject[] rootDys = { rootDy };

		SaveServiceHelper.save(rootDys);
	}

	public static Map<String, List<DynamicObject>> orderMapByQuery(Map<String, List<DynamicObject>> datasetDimMap,
			List<String> orderDims) {
		// Places keys listed in orderDims first, in that order, then the remaining keys in the
		// source map's order; listed keys absent from the map are skipped. Example: keys A, B, C
		// with order [C, X, A] give C, A, B.
		Map<String, List<DynamicObject>> result = new LinkedHashMap<>(datasetDimMap.size());

		for (String orderDim : orderDims) {
			if (datasetDimMap.containsKey(orderDim))
				result.put(orderDim, datasetDimMap.get(orderDim));
		}

		List<String> lastDims = datasetDimMap.keySet().stream().filter(dim -> !result.containsKey(dim))
				.collect(Collectors.toList());
		for (String lastDim : lastDims) {
			result.put(lastDim, datasetDimMap.get(lastDim));
		}

		return result;
	}

}
