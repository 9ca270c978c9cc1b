/*
 * Builds the EPM version of the platform's functional-permission tree. Each node id ends in
 * '#cloud', '#app' or '#entity', and that suffix decides which level is loaded when the node is
 * expanded. Entity nodes for an app and its extension apps come from metadata queries. These are
 * joined with an entity-to-app map held in the page cache, then narrowed by whitelist, blacklist,
 * control-dimension and gray-release rules. For the EB and BGRP apps, a selected model's report
 * type or the role-page flags decide whether new-EB or old-EB pages are shown. This applies both
 * when a node is expanded and when search results are filtered.
 */
package kd.epm.eb.formplugin.model.permission;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.PermGrayHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.NewEbAppUtil;

/**
 * Keeps the tree view and its page cache from construction onward. The loaders below read their
 * form lists, the number-display switch and the assigned user from that cache, and they add nodes
 * directly to the view.
 */
public class EpmAllFuncPermTreeUtil extends AllFuncPermTreeUtil {
	/** 是否兼容当前体系下权限点显示 */
	private Long selModelId = 0L;
	private TreeView treeView = null;
	private IPageCache pageCache = null;
	/**
	 * Holds the control-type number resolved in the constructor. addEpmEntityNode passes it to
	 * PermCommonUtil.ifCtrlAndMatchDim when deciding which entities to skip.
	 */
	private String dimension = null;
	/**
	 * When isRolePage is true, isNewEb alone selects new-EB or old-EB pages, both in addEntityNode
	 * and getCurModelType, instead of a loaded model.
	 */
	private Boolean isRolePage = false;
	private Boolean isNewEb = false;

	/**
	 * Passed as the fourth TreeNode argument for every entity node this class creates, gray nodes
	 * included.
	 */
	private Boolean ifShowPermItemNode = Boolean.valueOf(true);

	/**
	 * Delegates with ifShowPermItemNode set to true.
	 */
	public EpmAllFuncPermTreeUtil(TreeView pTreeView, String pAppNum, String pDimension) {
		this(pTreeView, pAppNum, pDimension, Boolean.valueOf(true));
	}

	public EpmAllFuncPermTreeUtil(TreeView pTreeView, String pAppNum, String pDimension, Boolean ifShowPermItemNode) {
		// 设置标记位
		super(pTreeView, pAppNum, pDimension, ifShowPermItemNode);

		this.treeView = pTreeView;
		this.pageCache = pTreeView.getView().getPageCache();
		// A null dimension falls back to the organization type. Otherwise the first element of the
		// lookup, the control-type number, is used. getSuitableDimType always returns four
		// elements, so an unknown type leaves an empty string here.
		if (pDimension == null) {
			this.dimension = "DIM_ORG";
		} else {
			String[] suitableDimType = getSuitableDimType(pDimension);
			if (suitableDimType.length > 0) {
				this.dimension = suitableDimType[0];
			} else {
				this.dimension = "DIM_ORG";
			}
		}
		this.ifShowPermItemNode = ifShowPermItemNode;
	}

	/**
	 * Model-scoped variant: a non-zero curSelModelId makes addEpmEntityNodes filter EB and BGRP
	 * entities by that model's report type.
	 */
	public EpmAllFuncPermTreeUtil(TreeView pTreeView, String pAppNum, String pDimension, Long curSelModelId) {
		this(pTreeView, pAppNum, pDimension);
		this.selModelId = curSelModelId;
	}

	/**
	 * 只兼容当前体系下权限点显示
	 */
	public EpmAllFuncPermTreeUtil(TreeView pTreeView, String pAppNum, String pDimension, Long curSelModelId,
			boolean ifShowPermItemNode) {
		this(pTreeView, pAppNum, pDimension, Boolean.valueOf(ifShowPermItemNode));
		this.selModelId = curSelModelId;
		this.ifShowPermItemNode = Boolean.valueOf(ifShowPermItemNode);
	}

	/**
	 * Role-page variant: isRolePage and isNewEb replace the model lookup when choosing new or old
	 * EB pages.
	 */
	public EpmAllFuncPermTreeUtil(TreeView pTreeView, String pAppNum, String pDimension, Boolean isRolePage,
			Boolean isNewEb) {
		this(pTreeView, pAppNum, pDimension);
		this.isRolePage = isRolePage;
		this.isNewEb = isNewEb;
	}

	public EpmAllFuncPermTreeUtil(TreeView pTreeView, String pAppNum, String pDimension, Boolean isRolePage,
			Boolean isNewEb, Boolean ifShowPermItemNode) {
		this(pTreeView, pAppNum, pDimension, ifShowPermItemNode);
		this.isRolePage = isRolePage;
		this.isNewEb = isNewEb;
	}

	/** 获取合理的维度类型 */
	private String[] getSuitableDimType(final String dimType) {
		return getSuitableDimType(dimType, false);
	}

	/**
	 * Resolves a dimension to {control-type number, business-object entity id, control-type id,
	 * display name}. dimType is tried first as a perm_ctrltype number, then as a business-object
	 * id. Empty input or no match yields four empty strings, and DIM_NULL maps to the organization
	 * entry only when multiDim is false.
	 */
	private String[] getSuitableDimType(final String dimType, final boolean multiDim) {
		if (StringUtils.isEmpty(dimType))
			return new String[] { "", "", "", "" };
		// DIM_NULL 是组织类型
		if (!multiDim && dimType.equals("DIM_NULL"))
			return new String[] { "DIM_ORG", "bos_org", "DIM_ORG",
					ResManager.loadKDString("组织", "PermCommonUtil_0", "bos-permission-cache") };

		// 编号为维度
		DynamicObject dObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype",
				"bizobjectid.id,id,name", new QFilter[] { new QFilter("number", "=", dimType) });
		if (dObj != null) {
			String newDimType = dObj.getString("bizobjectid.id");
			String id = dObj.getString("id");
			String name = dObj.getString("name");
			return new String[] { dimType, newDimType, id, name };
		}

		// 实体标识是维度
		dObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "number,id,name",
				new QFilter[] { new QFilter("bizobjectid", "=", dimType) });
		if (dObj != null) {
			String newDimType = dObj.getString("number");
			String id = dObj.getString("id");
			String name = dObj.getString("name");
			return new String[] { newDimType, dimType, id, name };
		}
		return new String[] { "", "", "", "" };
	}

	public void queryTreeNodeChildren(TreeNodeEvent e) {

		queryTreeNodeChildren(e, false);
	}

	/**
	 * Expands a node by the suffix of its id, using the text before the first '#' as the item id;
	 * for example, '456#app' loads entity nodes for app 456. An id without '#' makes substring(0,
	 * -1) throw. The '#cloud' check runs before '#app' and '#entity'.
	 */
	public void queryTreeNodeChildren(TreeNodeEvent e, boolean needCheckNode) {
		if (e.getNodeId() != null) {
			String nodeId = e.getNodeId().toString();
			String parentId = nodeId.substring(0, nodeId.indexOf('#'));
			if (nodeId.indexOf("#cloud") > 0) { // 打开应用
				addAppNode(parentId, null);
			} else if (nodeId.indexOf("#app") > 0) { // 打开功能权限点组
				addEpmEntityNodes(parentId, needCheckNode);

			} else if (nodeId.indexOf("#entity") > 0) { // 打开权限点
				addPermItemNode(parentId);
			}
		}
	}

	/**
	 * EB的权限点 应该基于appid、体系、角色、单据 四级维度来选择
	 */
	private void addEpmEntityNodes(String appId, boolean needCheckNode) {
		String appNumber = AppMetadataCache.getAppNumberById(appId);
		// With no model selected, new/old filtering follows the role-page flag alone. A null
		// showNewEbForm tells filterByNewEb to keep every node.
		if (selModelId == null || selModelId == 0L)
			addEpmEntityNode(appId, isRolePage ? isNewEb : null, needCheckNode);
		else {
			// 兼容当前体系的权限点
			DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache(this.selModelId, "epm_model",
					"reporttype");
			// A missing model gives an empty report type, which matches none of the indexes below
			// and falls through to the inherited loader.
			String modelType = modelObj == null ? "" : modelObj.getString("reporttype");
			if ((ApplicationTypeEnum.EB.getAppnum().equals(appNumber)
					|| ApplicationTypeEnum.BGRP.getAppnum().equals(appNumber))
					&& (ApplicationTypeEnum.BG.getIndex().equals(modelType)
							|| ApplicationTypeEnum.EB.getIndex().equals(modelType)
							|| ApplicationTypeEnum.BGMD.getIndex().equals(modelType))) {
				// Only the BG report type shows new-EB pages; EB and BGMD models show the old
				// ones.
				boolean showNewEbForm = ApplicationTypeEnum.BG.getIndex().equals(modelType);
				addEpmEntityNode(appId, showNewEbForm, needCheckNode);
			} else {
				// Other apps or model types use the inherited single-argument loader, which is not
				// given needCheckNode.
				addEntityNode(appId);
			}
		}
	}

	/**
	 * 老平台和新平台的权限点分开显示
	 */
	public void addEntityNode(String appId, Object[] customParam) {
		// On the role page, EB app entities are split by isNewEb, and nodes are never pre-checked
		// on this path. Every other case goes to the platform loader.
		String appNumber = AppMetadataCache.getAppNumberById(appId);
		if (isRolePage && ApplicationTypeEnum.EB.getAppnum().equals(appNumber))
			addEpmEntityNode(appId, isNewEb, false);
		else
			super.addEntityNode(appId, customParam);
	}

	/**
	 * 添加实体权限点
	 */
	private void addEpmEntityNode(String appId, Boolean showNewEbForm, Boolean needCheckNode) {

		// Extension apps, whose fmasterid points at appId, are queried together with appId itself.
		// getAllExtAppId returns a new ArrayList, so appId can be appended to it.
		List<String> forQueryAppIds = getAllExtAppId(appId);
		forQueryAppIds.add(appId);
		DataSet entDS = null, appEntPermItemDs = null, appEntPermItemDS2 = null, cloudAppDS = null, finalDS = null;
		Map<String, String> pAllEntNumAndNameMap;
		// Prefix for the DataSet algorithm keys of the metadata queries below.
		String algoKeyPrefix = this.getClass().getName() + ".addEntityNode.";
		try {
			StringBuilder sb = new StringBuilder()
					.append(" select entd.FID entd_id, entd.fnumber entd_num, entd.fmodeltype entd_modeltype ")
					.append(" from t_meta_entitydesign entd ").append(" where entd.FISTEMPLATE = '0' ")
					.append(" AND entd.FTYPE = '0' ").append(" and fmodeltype <> 'ReportQueryListModel' ");
			// 如果有指定要显示的entitynum,需要过滤白名单的表单
			List<Object> entSqlParams = new ArrayList<Object>(16);
			// The whitelist and exclusion lists are JSON arrays of form numbers. Their values go
			// into entSqlParams in the same order as their '?' placeholders are appended, so these
			// two blocks must stay in this order.
			String strShowFormNums = this.pageCache.get("cache_show_formnums");
			if (StringUtils.isNotEmpty(strShowFormNums)) {
				List<String> formNums = SerializationUtils.fromJsonString(strShowFormNums, List.class);
				for (String formNum : formNums) {
					String strFornum = formNum;
					entSqlParams.add(strFornum);
				}
				String formBlacklist = sqlPlaceholders(formNums.size());
				sb.append(" AND entd.fnumber in (").append(formBlacklist).append(") ");

			}

			String strNotShowFormNums = this.pageCache.get("cache_notshow_formnums");
			if (StringUtils.isNotEmpty(strNotShowFormNums)) {
				List<String> formnums = SerializationUtils.fromJsonString(strNotShowFormNums, List.class);
				for (String formnum : formnums) {
					entSqlParams.add(formnum);
				}
				String strFornum = sqlPlaceholders(formnums.size());
				sb.append(" AND entd.fnumber not in (").append(strFornum).append(") ");
			}

			// 取黑名单的表单过滤
			String appNumber = AppMetadataCache.getAppNumberById(appId);
			// Unlike the cached lists, the run-mode blacklist is placed into the SQL as the text
			// returned by RunModeServiceHelper, with no bind parameters.
			String formBlacklist = RunModeServiceHelper.getEntityNumFromBlacklist(appNumber);
			if (StringUtils.isNotEmpty(formBlacklist))
				sb.append(" AND entd.fnumber not in (").append(formBlacklist).append(") ");
			entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta, sb.toString(), entSqlParams.toArray());

			// 将按钮表和实体设计表自然连接加上一过滤条件
			appEntPermItemDs = entAppMap2Ds();
			// entAppMap2Ds yields one (funcperm_entid, burf_appid) row per entity-app pair.
			// Joining on the entity id keeps only entities that passed the SQL filters and tags
			// each one with its app.
			appEntPermItemDS2 = appEntPermItemDs.join(entDS).on("funcperm_entid", "entd_id")
					.select(new String[] { "burf_appid" }, new String[] { "entd_num", "entd_id", "entd_modeltype" })
					.finish();
			// Optional filters from the parent class. Each set becomes a quoted IN list; for
			// example, {a, b} gives 'a','b' once the trailing comma is removed.
			Set<String> filterAppIds = getFilterAppIds();
			if (!CollectionUtils.isEmpty(filterAppIds)) {
				StringBuilder sbCloudAppSql = new StringBuilder();
				for (String filterAppId : filterAppIds) {
					sbCloudAppSql.append('\'').append(filterAppId).append('\'').append(',');
				}
				if (sbCloudAppSql.length() > 1)
					sbCloudAppSql.deleteCharAt(sbCloudAppSql.length() - 1);
				appEntPermItemDS2 = appEntPermItemDS2.filter(" burf_appid in (" + sbCloudAppSql + ") ");
			}
			Set<String> filterEntNums = getFilterEntNums();
			if (!CollectionUtils.isEmpty(filterEntNums)) {
				StringBuilder sbCloudAppSql = new StringBuilder();
				for (String filterEntNum : filterEntNums) {
					sbCloudAppSql.append('\'').append(filterEntNum).append('\'').append(',');
				}
				if (sbCloudAppSql.length() > 1)
					sbCloudAppSql.deleteCharAt(sbCloudAppSql.length() - 1);
				appEntPermItemDS2 = appEntPermItemDS2.filter(" entd_num in (" + sbCloudAppSql + ") ");
			}
			StringBuilder sbCloudAppSql = new StringBuilder()
					.append("select app.fid app_id, app.fnumber app_num, app.findustry app_industry ")
					.append(" from t_meta_bizapp app ")
					.append(" INNER JOIN t_meta_bizcloud cloud ON cloud.FID = app.FBIZCLOUDID   ");

			// The app-id restriction sits in the inner join's ON clause, so it works as a filter
			// limiting cloudAppDS to appId and its extension apps.
			sbCloudAppSql.append(" AND app.FID in (");
			sbCloudAppSql.append(sqlPlaceholders(forQueryAppIds.size()));

			sbCloudAppSql.append(") ");

			cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, sbCloudAppSql.toString(),
					forQueryAppIds.toArray());
			// This join drops entity rows whose app is outside forQueryAppIds. An entity mapped to
			// several of these apps still appears once per app.
			finalDS = appEntPermItemDS2.join(cloudAppDS).on("burf_appid", "app_id")
					.select(new String[] { "entd_num", "entd_id" }, new String[0]).finish();

			List<TreeNode> listNodeInMenu = new ArrayList<TreeNode>(16);
			List<TreeNode> listNode = new ArrayList<TreeNode>(500);

			// 筛选出指定维度下权限点控制要素
			Map<String, String> ifControlMap = getIfSkipMap();
			List<String> formNumsFromStdBlackList = getFormNumsByAppFromStdBlackList(appId);
			Set<String> entityNumSet = new HashSet<>(500);
			pAllEntNumAndNameMap = PermCommonUtil.getAllEntNumAndNameMap();
			// After this call with this.dimension, ifControlMap is consulted per row: an entity
			// mapped to the string 'false' is skipped.
			PermCommonUtil.ifCtrlAndMatchDim(this.dimension, ifControlMap);
			String isShowNum = this.pageCache.get("isShowNum");
			while (finalDS.hasNext()) {
				Row row = finalDS.next();
				String entityNum = row.getString("entd_num");
				if ("false".equals(ifControlMap.get(entityNum)))
					continue;
				if (formNumsFromStdBlackList != null && !formNumsFromStdBlackList.isEmpty()
						&& formNumsFromStdBlackList.contains(entityNum))
					continue;
				// entityNumSet drops repeats of an entity that arrive from several apps, so only
				// its first row creates a node.
				if (!entityNumSet.add(entityNum))
					continue;
				// Node ids follow the layout entityId|entityNum@appId#entity, for example
				// 100|eb_form@456#entity. filterByNewEb and filterTreeNode4Search cut the form
				// number out of this layout.
				String id = row.getString("entd_id") + "|" + entityNum + "@" + appId + "#entity";
				String name = pAllEntNumAndNameMap.get(entityNum);
				// Names fall back to the runtime form caption. An isShowNum value of 'true', in
				// any letter case, appends the number, as in Name(eb_form).
				if (StringUtils.isEmpty(name))
					name = getRuntimeFormName(entityNum);
				if (Boolean.parseBoolean(isShowNum))
					name = name + "(" + entityNum + ")";

				TreeNode entityNode = new TreeNode(appId + "#app", id, name,
						this.ifShowPermItemNode.booleanValue());
				listNode.add(entityNode);
			}

			// Menu form numbers are mapped to entity numbers in one call. A mapped value of
			// 'empty' means the form number itself is used as the entity number.
			List<AppMenuElement> listMenuNode = getSortedMenuList(appId);
			List<String> formNums = new ArrayList<String>(8);
			for (AppMenuElement menuNode : listMenuNode) {
				String formNum = menuNode.getFormNumber();
				if (StringUtils.isEmpty(formNum))
					continue;
				formNums.add(formNum);
			}
			Map<String, String> formNumAndEntNumsMap = PermCommonUtil.getEntityNumsByFormNums(formNums);
			Iterator<AppMenuElement> iterator = listMenuNode.iterator();
			// listNodeInMenu is still empty here, so only listNode is narrowed. Menu nodes are
			// then moved out of the already filtered listNode.
			filterByNewEb(listNodeInMenu, appId, showNewEbForm);
			filterByNewEb(listNode, appId, showNewEbForm);
			// Walking the menus in sorted order moves each matching entity node into
			// listNodeInMenu. Menu-linked entities therefore come first, in menu order, and the
			// rest stay in listNode.
			while (iterator.hasNext()) {
				AppMenuElement menuNode = iterator.next();
				String formNum = menuNode.getFormNumber();
				if (StringUtils.isEmpty(formNum))
					continue;
				String entityNum = formNumAndEntNumsMap.get(formNum);
				if (StringUtils.isEmpty(entityNum))
					continue;
				if ("empty".equals(entityNum))
					entityNum = menuNode.getFormNumber();
				if (StringUtils.isEmpty(entityNum))
					continue;
				Iterator<TreeNode> iter = listNode.iterator();
				while (iter.hasNext()) {
					TreeNode treeNode = iter.next();
					String entityNumFromTreeNode = treeNode.getId();
					entityNumFromTreeNode = getEntityNumFromNodeId(entityNumFromTreeNode);
					if (entityNumFromTreeNode != null && entityNumFromTreeNode.equals(entityNum)) {
						listNodeInMenu.add(treeNode);
						iter.remove();
					}
				}
			}

			// Menu nodes are added unsorted so that menu order is kept; with needCheckNode they
			// are also checked.
			if (listNodeInMenu.size() > 0) {
				this.treeView.addNodes(listNodeInMenu);
				if (needCheckNode) {
					this.treeView.checkNodes(listNodeInMenu);
				}
			}
			// Gray nodes are appended after filterByNewEb and outside the control, blacklist and
			// duplicate checks above. They are then sorted with the remaining nodes by a collator
			// for the request language.
			addGrayEntityNode(appId, listNode);
			if (listNode.size() > 0) {
				final Collator cltr = Collator.getInstance(RequestContext.get().getLang().getLocale());
				listNode.sort((o1, o2) -> cltr.compare(o1.getText(), o2.getText()));
				this.treeView.addNodes(listNode);
				if (needCheckNode) {
					this.treeView.checkNodes(listNode);
				}
			}
		} finally {
			PermCommonUtil.closeDataSet(new DataSet[] { finalDS });
		}
	}

	/**
	 * Builds a comma-separated list of count '?' placeholders; for example, 3 gives ?,?,? and 0
	 * gives an empty string.
	 */
	private static String sqlPlaceholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0)
				sb.append(',');
			sb.append('?');
		}
		return sb.toString();
	}

	/**
	 * 取出基础数据设置中的单据黑名单
	 */
	private List<String> getFormNumsByAppFromStdBlackList(String appId) {
		// Returns the form blacklist configured for the app in product settings. The caller treats
		// null or empty as no exclusions.
		ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
		return service.getFormBlackListByAppId(appId);
	}

	// 取得当前应用（包括运行时克隆出的子应用）的菜单节点,按照菜单序号进行排序
	private List<AppMenuElement> getSortedMenuList(String appId) {
		List<AppMenuElement> listMenuNode = BizAppServiceHelp.getAllAppMenusByAppID(appId);
		// Sorts ascending by menu seq, so both menu levels keep seq order in the result.
		Collections.sort(listMenuNode, new Comparator<AppMenuElement>() {
			public int compare(AppMenuElement ame1, AppMenuElement ame2) {
				return ame1.getSeq() - ame2.getSeq();
			}
		});
		List<AppMenuElement> allLevelOneMenu = new ArrayList<AppMenuElement>();
		Iterator<AppMenuElement> iterator = listMenuNode.iterator();
		// Level-one menus have an empty parent or the app itself as parent. They are removed from
		// listMenuNode, so what remains holds only deeper menus.
		while (iterator.hasNext()) {
			AppMenuElement appMenuElement = (AppMenuElement) iterator.next();
			String parentId = appMenuElement.getParentId();
			if (!StringUtils.isEmpty(parentId) && !appId.equals(parentId))
				continue;
			allLevelOneMenu.add(appMenuElement);
			iterator.remove();
		}
		int allLevelOneMenuSize = allLevelOneMenu.size();
		List<AppMenuElement> newListMenuNode = new ArrayList<AppMenuElement>(allLevelOneMenuSize);
		// Each level-one menu is followed by its direct children, and deeper menus are not
		// returned. For example, A (seq 1, parent app), B (seq 2, parent A) and C (seq 3, parent
		// B) give [A, B].
		for (int i = 0; i < allLevelOneMenuSize; i++) {
			AppMenuElement levelOneMenu = allLevelOneMenu.get(i);
			String curMenuId = levelOneMenu.getId();
			newListMenuNode.add(levelOneMenu);
			Iterator<AppMenuElement> iterator1 = listMenuNode.iterator();
			while (iterator1.hasNext()) {
				AppMenuElement levelTwoMenu = (AppMenuElement) iterator1.next();
				String parentId = levelTwoMenu.getParentId();
				if (curMenuId.equals(parentId)) {
					newListMenuNode.add(levelTwoMenu);
					iterator1.remove();
				}
			}
		}
		listMenuNode = newListMenuNode;
		return listMenuNode;
	}

	/**
	 * 获取指定应用的所有子应用的应用id
	 */
	private List<String> getAllExtAppId(String originalAppId) {
		// Both parameters are the original id, so the app itself is excluded even if its fmasterid
		// points to itself.
		StringBuilder sb = new StringBuilder("select fid from t_meta_bizapp where fmasterid = ? ")
				.append(" and fid <> ? ");
		final List<String> result = new ArrayList<String>();
		Object[] params = new Object[] { originalAppId, originalAppId };
		DB.query(DBRoute.meta, sb.toString(), params, new ResultSetHandler<Void>() {
			public Void handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					result.add(rs.getString("fid"));
				}
				return null;
			}
		});
		return result;
	}

	/**
	 * 根据表单标识获取表单的名称
	 */
	private String getRuntimeFormName(String formNum) {
		String name = "";
		try {
			// Looks up the form's entity type id and returns the caption of that entity's form
			// config. Any exception, including one from a missing config, falls back to the form
			// number.
			String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
			name = FormMetadataCache.getFormConfig(entityNum).getCaption().getLocaleValue();
		} catch (Exception ex) {
			name = formNum;
		}
		return name;
	}

	/**
	 * 生成权限项和应用的内存中的对应
	 */
	private DataSet entAppMap2Ds() {
		Map<String, Set<String>> entAppMap = new HashMap<String, Set<String>>(1);
		// The cached value is tried first as compressed JSON, then as plain JSON if that throws.
		// An absent value leaves the map empty and produces an empty DataSet.
		String entAppMapStr = (String) this.pageCache.getBigObject("entAppMap");
		if (StringUtils.isNotEmpty(entAppMapStr))
			try {
				entAppMap = (Map<String, Set<String>>) SerializationUtils
						.fromJsonString(StrUtil.uncompress(entAppMapStr), Map.class);
			} catch (Exception e) {
				entAppMap = (Map<String, Set<String>>) SerializationUtils.fromJsonString(entAppMapStr, Map.class);
			}
		Algo algo = Algo.create("AllFuncPermTreeUtil.entAppMap2Ds");

		// These column names must match the join and filter expressions in addEpmEntityNode.
		List<Field> permFields = new ArrayList<Field>(2);
		permFields.add(new Field("funcperm_entid", DataType.StringType));
		permFields.add(new Field("burf_appid", DataType.StringType));
		RowMeta rowMeta = new RowMeta(permFields.<Field>toArray(new Field[0]));

		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);

		// Each entity key with a non-empty app set yields one row per app id; for example, {e1:
		// [a1, a2]} gives (e1, a1) and (e1, a2).
		Iterator<Map.Entry<String, Set<String>>> iterator = entAppMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Set<String>> entApp = iterator.next();
			LinkedList<String> value = new LinkedList<String>(entApp.getValue());

			if (!CollectionUtils.isEmpty(value))
				for (String str : value)
					builder.append(new Object[] { entApp.getKey(), str });
		}
		return builder.build();
	}

	/**
	 * 此处主动遍历下用户当前的灰度结果
	 */
	private void addGrayEntityNode(String appId, List<TreeNode> listNode) {
		// Gray groups are looked up for the user being assigned, read from the page cache, within
		// the current account. Any empty step returns without adding nodes.
		String assignPermUserId = this.pageCache.get("to_be_assigned_user_id");
		String accountId = RequestContext.get().getAccountId();
		Map<String, String> appNumAndGroupMap = GrayStrategy.getUserAppGroup(assignPermUserId, accountId);
		if (CollectionUtils.isEmpty(appNumAndGroupMap))
			return;
		AppInfo appInfo = PermGrayHelper.findGrayAppInfoById(appId);
		String curAppNum;
		if (appInfo == null || StringUtils.isEmpty(curAppNum = appInfo.getAppId()))
			return;
		String appGroup;
		if (StringUtils.isEmpty(appGroup = GrayStrategy.getAppGroup(curAppNum)))
			return;
		List<FormConfig> formConfigs = PermGrayHelper.loadGrayFormConfigList(appGroup);
		if (CollectionUtils.isEmpty(formConfigs))
			return;
		Map<String, String> entityNumNameMap = new HashMap<String, String>(8);
		Iterator<FormConfig> formConfigIterator = formConfigs.iterator();
		while (formConfigIterator.hasNext()) {
			FormConfig fc = (FormConfig) formConfigIterator.next();
			String tempEntNum = fc.getEntityTypeId();
			String entityName = fc.getCaption().getLocaleValue();
			String tempAppNum = fc.getBizAppNumber();
			// Only gray form configs of the current app are kept, keyed by entity number with
			// their localized caption.
			if (curAppNum.equals(tempAppNum))
				entityNumNameMap.put(tempEntNum, entityName);
		}
		List<Object> entNumParams = new ArrayList<Object>(8);
		for (String tempEntNum : entityNumNameMap.keySet()) {
			if (StringUtils.isNotEmpty(tempEntNum))
				entNumParams.add(tempEntNum);
		}
		if (entNumParams.isEmpty())
			return;
		// The permission query maps each entity number to its entity id. If one number has several
		// ids, the last row read wins.
		String sbEntNumSqlStr = sqlPlaceholders(entNumParams.size());
		// 实体编码 -> 实体id
		Map<String, String> entPermItemMap = (Map<String, String>) DB.query(DBRoute.permission,
				"select distinct fdentitytypeid, fentitytypeid from t_perm_functionperm  where fentitytypeid in("
						+ sbEntNumSqlStr + ") ",
				entNumParams.toArray(),
				rs -> {
					Map<String, String> resultMap = new HashMap<String, String>(8);
					while (rs.next()) {
						resultMap.put(rs.getString("fentitytypeid"), rs.getString("fdentitytypeid"));
					}
					return resultMap;
				});
		Iterator<Map.Entry<String, String>> itInner = entPermItemMap.entrySet().iterator();
		while (itInner.hasNext()) {
			Map.Entry<String, String> innerEntry = itInner.next();
			String entNum = innerEntry.getKey();
			String entId = innerEntry.getValue();
			String entName = entityNumNameMap.get(entNum);
			// Uses the same entityId|entityNum@appId#entity layout as the other entity nodes, so
			// search filtering and expansion can parse it.
			String entNodeId = entId + "|" + entNum + "@" + appId + "#entity";
			TreeNode tn = new TreeNode(appId + "#app", entNodeId, entName,
					this.ifShowPermItemNode.booleanValue());
			listNode.add(tn);
		}
	}

	/**
	 * 新EB和老EB分开列出管理页面 新平台和老平台分开列出管理页面
	 */
	private void filterByNewEb(List<TreeNode> listMenuNode, String appId, Boolean showNewEbForm) {
		// A null flag disables filtering, and only the EB and BGRP apps are filtered; other apps
		// keep their list unchanged.
		if (showNewEbForm == null)
			return;
		String ebAppId = AppMetadataCache.getAppInfo(ApplicationTypeEnum.EB.getAppnum()).getId();
		String bgrpAppId = AppMetadataCache.getAppInfo(ApplicationTypeEnum.BGRP.getAppnum()).getId();
		boolean isBgrp = appId.equals(bgrpAppId);
		if (!appId.equals(ebAppId) && !isBgrp)
			return;
		// The list is copied and cleared, so the instance the caller holds is refilled in place.
		List<TreeNode> menuNode_new = new ArrayList<TreeNode>(listMenuNode);
		listMenuNode.clear();
		for (TreeNode appMenuElement : menuNode_new) {
			String nodeId = appMenuElement.getId();
			if (StringUtils.isEmpty(nodeId))
				continue;
			// Takes the text between '|' and '@'; for example, 100|eb_form@456#entity gives
			// eb_form.
			String formNumber = nodeId.substring(0, nodeId.indexOf("@")).substring(nodeId.indexOf("|") + 1);
			// BGRP keeps only pages in bgrpNewEbPage for new EB, or in bgrpEbModelPage for old EB,
			// and drops pages in neither set. EB keeps new-EB pages for new and all other pages
			// for old.
			if (isBgrp) {
				if (showNewEbForm && NewEbAppUtil.bgrpNewEbPage.contains(formNumber)) {
					listMenuNode.add(appMenuElement);
				} else if (!showNewEbForm && NewEbAppUtil.bgrpEbModelPage.contains(formNumber))
					listMenuNode.add(appMenuElement);
				continue;
			}
			if (showNewEbForm && NewEbAppUtil.isNewEbPage(formNumber)) {
				listMenuNode.add(appMenuElement);
				continue;
			}
			if (!showNewEbForm && !NewEbAppUtil.isNewEbPage(formNumber))
				listMenuNode.add(appMenuElement);
		}
	}

	public TreeNode searchAllFuncPermTreeByText(String searchText, List<String> filterAppIdList) {
		// getCurModelType runs before the empty-result check, so a non-role page without a
		// loadable model throws even when nothing matched.
		TreeNode rootNode = super.searchAllFuncPermTreeByText(searchText, filterAppIdList);
		ApplicationTypeEnum app = getCurModelType();

		List<TreeNode> cloudNodes = rootNode.getChildren();

		if (cloudNodes == null || cloudNodes.size() == 0) {
			return rootNode;
		}

		AppInfo ebInfo = AppMetadataCache.getAppInfoByNumber(ApplicationTypeEnum.EB.getAppnum());
		AppInfo bgrpInfo = AppMetadataCache.getAppInfoByNumber(ApplicationTypeEnum.BGRP.getAppnum());

		// Only clouds whose id starts with the EB or BGRP cloud id are filtered. Because of the
		// else-if, a cloud matching EB's id is filtered for EB alone.
		Iterator<TreeNode> cloudIterator = cloudNodes.iterator();
		while (cloudIterator.hasNext()) {
			TreeNode cloudNode = cloudIterator.next();
			boolean removeNode = false;
			if (cloudNode.getId().startsWith(ebInfo.getCloudId())) {
				removeNode = filterTreeNode4Search(ebInfo, app, cloudNode, searchText);
			} else if (cloudNode.getId().startsWith(bgrpInfo.getCloudId())) {
				removeNode = filterTreeNode4Search(bgrpInfo, app, cloudNode, searchText);
			}
			if (removeNode) {
				cloudIterator.remove();
			}
		}

		// A root whose clouds were all removed gets null children.
		if (cloudNodes.isEmpty()) {
			rootNode.setChildren(null);
		}
		return rootNode;
	}

	private boolean filterTreeNode4Search(AppInfo appInfo, ApplicationTypeEnum app, TreeNode cloudNode,
			String searchText) {
		boolean removeNode = false;
		// This local isNewEb shadows the field and comes from the model type. A type other than BG
		// or EB sets both flags false, which drops every BGRP page not in bgrpEbModelPage and
		// keeps all EB pages.
		boolean isNewEb = ApplicationTypeEnum.BG == app ? true : false;
		boolean isOldEb = ApplicationTypeEnum.EB == app ? true : false;
		List<TreeNode> appNodes = cloudNode.getChildren();
		if (appNodes != null && appNodes.size() > 0) {
			boolean isBgrp = appInfo.getNumber().equals(ApplicationTypeEnum.BGRP.getAppnum()) ? true : false;
			Iterator<TreeNode> appIterator = appNodes.iterator();
			while (appIterator.hasNext()) {
				TreeNode appNode = appIterator.next();
				// Only app nodes whose id starts with the given app's id are examined. Their
				// entity ids must contain '@' and '|' as the loaders build them.
				if (appNode.getId().startsWith(appInfo.getId())) {
					List<TreeNode> entityNodes = appNode.getChildren();
					if (entityNodes != null && entityNodes.size() > 0) {

						Iterator<TreeNode> entityIterator = entityNodes.iterator();
						while (entityIterator.hasNext()) {
							TreeNode entityNode = entityIterator.next();
							String nodeId = entityNode.getId();
							String formNumber = nodeId.substring(0, nodeId.indexOf("@")).substring(nodeId.indexOf("|") + 1);
							if (isBgrp) {
								if ((isNewEb && !NewEbAppUtil.bgrpNewEbPage.contains(formNumber))
										|| (!isNewEb && !NewEbAppUtil.bgrpEbModelPage.contains(formNumber))) {
									entityIterator.remove();
									continue;
								}
							}
							if ((!isBgrp && isNewEb && !NewEbAppUtil.isNewEbPage(formNumber)) || (isOldEb && NewEbAppUtil.isNewEbPage(formNumber))){
								entityIterator.remove();
							}
						}

						// An app left with no entities survives only if its own text contains the
						// search text, and then it loses its children. A cloud is handled the same
						// way, but its removal is reported to the caller rather than done here.
						if (entityNodes.isEmpty()) {
							if(appNode.getText().contains(searchText)) {
								appNode.setChildren(null);
							}else {
								appIterator.remove();
							}
						}
					}
				}

			}
			if (appNodes.isEmpty()) {
				if(cloudNode.getText().contains(searchText)) {
					cloudNode.setChildren(null);
				}else {
					removeNode = true;
				}				
			}
		}
		return removeNode;
	}

	/**
	 * 从页面取当前模型的编码并匹配应用信息
	 */
	private ApplicationTypeEnum getCurModelType() {
		// On the role page the flag decides BG versus EB. Otherwise the selected model's report
		// type is mapped, and a model that cannot be loaded raises a business exception.
		if (isRolePage) {
			return isNewEb ? ApplicationTypeEnum.BG : ApplicationTypeEnum.EB;
		}
		DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache(selModelId, "epm_model", "reporttype");
		if (modelObj == null) {
			throw new KDBizException(
					ResManager.loadKDString("未获取到体系信息。", "EpmAllFuncPermTreeUtil_0", "epm-eb-formplugin"));
		}
		String reportType = modelObj.getString("reporttype");
		return ApplicationTypeEnum.getEnumByIndex(reportType);
	}
}
