/*
 * Customises the platform's per-user permission assignment form for this product's applications.
 * Initialisation builds a function-permission tree utility and a data-rule tree utility, both
 * restricted to the IDs of a set of app numbers taken from the query string or the page cache. The
 * full function tree is built once, stored in the page cache as JSON and reused, with the bgrp
 * branch pruned when the cached app numbers lack it. Before the add-node button runs, selected
 * cloud and app nodes that match the current model's report type are unchecked, and their children
 * are loaded. The left entry list excludes the models returned for the chosen user.
 */
package kd.epm.eb.formplugin.model.permission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.formplugin.plugin.UserDirectAssignPermPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * 按人员分配权限插件
 */
public class EpmUserDirectAssignPermPlugin extends UserDirectAssignPermPlugin {

	/**
	 * Root node ID: it is unchecked along with matching cloud nodes and passed as the parent when
	 * a cloud node's children are queried.
	 */
	private static final String rootNodeIdStr = "root#FIRST";


    public void initialize() {
		initialVariable();

        String queryString = RequestContext.get().getQueryString();
        // A query string containing "entryRowClick" gets a fixed list of six app numbers;
        // otherwise the cached value is used, and if it is null, getAppIds yields an empty set.
        boolean isEntryRowClick = queryString != null && queryString.contains("entryRowClick");
        Long curSelDimObjId =  getCurSelDimObjId();
        String appNumsStr;
        if (isEntryRowClick) { //对于分配页面,直接分配所有参数过来.
            appNumsStr = "eb,bgmd,bgc,bgm,bgbd,bgrp";
        } else { //对于详情页面,根据缓存确定模块
            appNumsStr = permPageCacheUtil.get("FormShowParam_appNum");
        }
		allFuncPermTreeUtil = new EpmAllFuncPermTreeUtil(allFuncPermTreeView, appNumsStr,
				getPermDimType(), curSelDimObjId);

		// The data-rule tree gets its own utility over the same app numbers, with an extra false
		// flag.
		dataRuleTreeUtil = new EpmAllFuncPermTreeUtil(dataRuleTreeView, appNumsStr,
				getPermDimType(), curSelDimObjId, false);


        // 参数过滤
		Set<String> appIds = getAppIds(appNumsStr);
		// Both trees are filtered by the same set of app IDs.
		allFuncPermTreeUtil.setFilterAppIds(appIds);
		dataRuleTreeUtil.setFilterAppIds(appIds);
        addListener();
		// 初始化缓存
		initializeDataPermCache();
	}

	/**
	 * 根据appNum获取应用id
	 */
	private Set<String> getAppIds(String appNumsStr) {
		 // Unknown app numbers are skipped, so "eb,xyz" yields one ID if only eb resolves; a null
		 // or empty string yields an empty set.
		 Set<String> appIds = new HashSet<>(16);
		if (StringUtils.isNotEmpty(appNumsStr)) {
			String[] appNums = appNumsStr.split(",");
			for (String appNum :appNums) {
				AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
				if (appInfo != null) {
					appIds.add(appInfo.getId());
				}
			}
		}
		return appIds;
	}


	/**
	 * 口径
	 */
	private String getPermDimType() {
		// Lookup order is page cache, then the edit custom param, then the add custom param, then
		// the parent view's param. The "bos_org" fallback is reached only when every earlier
		// source is empty.
		String permDimType =  permPageCacheUtil.get("FormShowParam_dimension");
		if (StringUtils.isEmpty(permDimType)) { //在编辑按钮的时候是这个
			permDimType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension_edit");
			if (StringUtils.isEmpty(permDimType)) { //在新增按钮的时候是这个
				permDimType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
				if (StringUtils.isEmpty(permDimType)) { //logintab,without info,case1
					IFormView parentView = this.getView().getParentView();
                    if (parentView != null) {
                        permDimType =  (String) parentView.getFormShowParameter().getCustomParam("FormShowParam_dimension");
                    }
                }
                if (StringUtils.isEmpty(permDimType)) { //logintab,without info,case2
					permDimType = "bos_org";
                }
			}
		}
		return permDimType;
	}

    private Long getCurSelDimObjId() {
        Long dimObjId = null;
        // Returns -1 when no orglist row has focus or its org_id is empty. org_id is held as a
        // string, so a non-numeric value makes parseLong throw.
        int focusRow = this.getModel().getEntryCurrentRowIndex("orglist");
        if (focusRow == -1) {
            return -1L;
        }
        String strDimObjId = (String) this.getModel().getValue("org_id", focusRow);
        if (StringUtils.isNotEmpty(strDimObjId)) {
            dimObjId = Long.parseLong(strDimObjId);
        } else {
            return -1L;
        }
        return dimObjId;
    }


	/**
	 * 初始化全部功能权限树
	 */
	protected void initialAllFuncPermTree() {
		// Assumes a user is set; the user ID is cached so later steps can read which user is being
		// assigned.
		DynamicObject userObj = (DynamicObject) getModel().getValue("user");
		Long userId = userObj.getLong("id");
        if (userId != null) {
			// 存储被分配用户id
			permPageCacheUtil.put("to_be_assigned_user_id", String.valueOf(userId));
        }

		String allFuncTreeCache = permPageCacheUtil.get("PGCache_hasInitialAllFuncPermTree");
		String appNumsStr = permPageCacheUtil.get("FormShowParam_appNum");
        boolean containsBgrp = appNumsStr != null && appNumsStr.contains(ApplicationTypeEnum.BGRP.getAppnum());

        TreeNode allFuncTree;
		// Built only once per page, then reused from the JSON cache.
		if (StringUtils.isEmpty(allFuncTreeCache)) {
            if (!containsBgrp) { //只有未包含时才补充.
                // Temporarily appends bgrp to the cached app numbers so that initTree includes
                // that branch, then restores them. The cached JSON therefore always holds bgrp,
                // and pruning below decides per call whether it is shown.
                permPageCacheUtil.put("FormShowParam_appNum", appNumsStr + ",bgrp");
            }
			allFuncTree = this.allFuncPermTreeUtil.initTree(false);
            permPageCacheUtil.put("FormShowParam_appNum", appNumsStr);
            // 得到json的String形式
			String json = SerializationUtils.toJsonString(allFuncTree);
			permPageCacheUtil.put("PGCache_hasInitialAllFuncPermTree", json);
		} else {
			allFuncTree = (TreeNode) SerializationUtils.fromJsonString(allFuncTreeCache, TreeNode.class);
		}
		//仅当参数中未包含战略时才去掉此节点
		if (!containsBgrp) {
			AppInfo bgrpInfo = AppMetadataCache.getAppInfoByNumber(ApplicationTypeEnum.BGRP.getAppnum());
			// Removes top-level children whose ID starts with the bgrp cloud ID.
			allFuncTree.getChildren().removeIf(m -> m.getId().startsWith(bgrpInfo.getCloudId()));
		}
        showTreeView("tree_allfunctionperm", allFuncTree);
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control control = (Control) evt.getSource();
		String clickKey = control.getKey();

		if (!"btn_addnode".equals(clickKey)) {
			return;
		}

		// A -1 or unknown model ID makes the lookup return null, which raises the business
		// exception.
		Long curSelDimObjId = getCurSelDimObjId();
		DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache(curSelDimObjId, "epm_model", "reporttype");
		if (modelObj == null) {
			throw new KDBizException(ResManager.loadKDString("未获取到体系信息。", "EpmAllFuncPermTreeUtil_0", "epm-eb-formplugin", new Object[0]));
		}

		String reportType = modelObj.getString("reporttype");
		ApplicationTypeEnum applicationType = ApplicationTypeEnum.getEnumByIndex(reportType);
		AppInfo ebAppInfo = AppMetadataCache.getAppInfo(ApplicationTypeEnum.EB.getAppnum());
		AppInfo bgrpAppInfo = AppMetadataCache.getAppInfo(ApplicationTypeEnum.BGRP.getAppnum());
		Set<String> filterAppIds = new HashSet<>(2);
		Set<String> filterCloudIds = new HashSet<>(2);

		// The report type chooses the node IDs to clear. EB uses the eb app and cloud, BG uses
		// both eb and bgrp, and BGMD uses bgrp only. Any other type leaves both sets empty and
		// returns at the check below.
		if (applicationType == ApplicationTypeEnum.EB) { //正常
			filterAppIds.add(ebAppInfo.getId() + "#app");
			filterCloudIds.add(ebAppInfo.getCloudId() + "#cloud");
		} else if (applicationType == ApplicationTypeEnum.BG) {
			filterAppIds.add(ebAppInfo.getId() + "#app");
			filterAppIds.add(bgrpAppInfo.getId() + "#app");
			filterCloudIds.add(ebAppInfo.getCloudId() + "#cloud");
			filterCloudIds.add(bgrpAppInfo.getCloudId() + "#cloud");
		} else if (applicationType == ApplicationTypeEnum.BGMD) {
			filterAppIds.add(bgrpAppInfo.getId() + "#app");
			filterCloudIds.add(bgrpAppInfo.getCloudId() + "#cloud");
		}
		if (filterAppIds.isEmpty()) {
			return;
		}
		// Parent IDs of all selected nodes are collected as well: if a matched node is some
		// selected node's parent, its children are already loaded and need no query.
		List<Map<String, Object>> selectedNodes = allFuncPermTreeView.getTreeState().getSelectedNodes();
		Set<String> needUnCheckCloudIds = new HashSet<>(16);
		Set<String> needUnCheckAppIds = new HashSet<>(16);
		Set<String> parentNodeIds = new HashSet<>(16);
		for (Map<String, Object> node : selectedNodes) {
			String nodeId = node.get("id").toString();
			if (filterCloudIds.contains(nodeId)) {
				needUnCheckCloudIds.add(nodeId);
			} else if (filterAppIds.contains(nodeId)) {
				needUnCheckAppIds.add(nodeId);
			}
			String parentId = node.get("parentid").toString();
			parentNodeIds.add(parentId);
		}

        if (needUnCheckCloudIds.size() > 0) {
			// When any matching cloud node is selected, the root is unchecked too. Each such cloud
			// is then unchecked, its children are loaded and expanded if needed, and its app node
			// is expanded.
			allFuncPermTreeView.uncheckNode(EpmUserDirectAssignPermPlugin.rootNodeIdStr);
			for (String cloudNodeId : needUnCheckCloudIds) {
				allFuncPermTreeView.uncheckNode(cloudNodeId);
				if (!parentNodeIds.contains(cloudNodeId)) {
					allFuncPermTreeUtil.queryTreeNodeChildren(new TreeNodeEvent(this, rootNodeIdStr, cloudNodeId));
					allFuncPermTreeView.expand(cloudNodeId);
				}
				if (cloudNodeId.startsWith(bgrpAppInfo.getCloudId())) {
					expAppNode(bgrpAppInfo, cloudNodeId, null);
				} else if (cloudNodeId.startsWith(ebAppInfo.getCloudId())) {
					expAppNode(ebAppInfo, cloudNodeId, null);
					// After the eb cloud is unchecked, the budget-control app node under it is
					// checked again.
					List<TreeNode> appNodes = new ArrayList<>(16);
					appNodes.add(new TreeNode(cloudNodeId, this.getAppId(ApplicationTypeEnum.BGC), ResManager.loadKDString("预算控制", "EpmAllFuncPermTreeUtil_1", "epm-eb-formplugin", new Object[0]), true));
					allFuncPermTreeView.checkNodes(appNodes);
				}
			}
		}

		if (needUnCheckAppIds.size() > 0) {
			for (String appNodeId : needUnCheckAppIds) {
				// An app node already acting as a selected node's parent is only unchecked;
				// otherwise its children are loaded and it is collapsed.
				allFuncPermTreeView.uncheckNode(appNodeId);
				if (parentNodeIds.contains(appNodeId)) {
					continue;
				}
                if (appNodeId.startsWith(bgrpAppInfo.getId())) {
					expAppNode(bgrpAppInfo, null, appNodeId);
				} else if (appNodeId.startsWith(ebAppInfo.getId())) {
					expAppNode(ebAppInfo, null, appNodeId);
				}
			}
		}
	}


	private void uncheckCloudNode(Set<String> parentNodeIds, String cloudNodeId) {
		allFuncPermTreeView.uncheckNode(cloudNodeId);
		if (!parentNodeIds.contains(cloudNodeId)) {
			allFuncPermTreeUtil.queryTreeNodeChildren(new TreeNodeEvent(this, rootNodeIdStr, cloudNodeId));
			allFuncPermTreeView.expand(cloudNodeId);
		}

	}

	private void expAppNode(AppInfo appInfo, String cloudNodeId, String appNodeId) {
		// A missing ID is derived from appInfo, so an app with ID X and cloud ID C gives "X#app"
		// and "C#cloud". The children are queried with an extra true flag through the subclass
		// utility, then the node is collapsed.
		if (cloudNodeId == null) {
			cloudNodeId = appInfo.getCloudId() + "#cloud";
		}
		if (appNodeId == null) {
			appNodeId = appInfo.getId() + "#app";
		}
		((EpmAllFuncPermTreeUtil) allFuncPermTreeUtil).queryTreeNodeChildren(new TreeNodeEvent(this, cloudNodeId, appNodeId), true);
		allFuncPermTreeView.collapse(appNodeId);
	}

	private String getAppId(ApplicationTypeEnum applicationType) {
		AppInfo appInfo = AppMetadataCache.getAppInfo(applicationType.getAppnum());
		// The "#app" suffix matches the tree's app node IDs; the app number must resolve, or getId
		// fails on null.
		return appInfo.getId()+ "#app";
	}


	/**
	 *
	 * 功能描述： 数据权限页签按模型分配权限最小范围过滤模型列表
	 *
	 * @return java.util.List<kd.bos.orm.query.QFilter>
	 */
	@Override
	protected List<QFilter> getLeftEntryFilter() {
		// A null list from the superclass is replaced with an empty one. When a user is chosen and
		// the helper returns model IDs, those IDs are excluded with "id not in"; otherwise the
		// list is returned unchanged.
		List<QFilter> leftEntryFilter = super.getLeftEntryFilter();
		if (leftEntryFilter == null) {
			leftEntryFilter = new ArrayList<>(16);
		}
		DynamicObject user = (DynamicObject)this.getModel().getValue("user");
		if (user != null) {
			Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser(null, user.getLong("id"));
			if (CollectionUtils.isNotEmpty(modelIds)) {
				leftEntryFilter.add(new QFilter("id", "not in", modelIds));
			}
		}
		return leftEntryFilter;
	}
}
