/*
 * Keeps the member selections of a main/sub model dimension picker in the parent view's page
 * cache, as Base64-serialized maps from a left view-tree node id to the set of chosen member ids.
 * Each cache key is built from the form id, the dimension number and a prefix, so the default,
 * user, select-all, scheme and current-tree selections are stored apart. A row click runs
 * setDefaultSelectedData, which compares the grid's selected rows with the last rows this helper
 * applied to find cancelled members. It refuses cancels of default or view-referenced members,
 * updates the caches, then reselects rows through setTreeEntitySelect. getAllSelectedIdMapToSave
 * merges every cached selection with the view-reference members for saving.
 */
package kd.epm.eb.formplugin.sonmodel.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.sonmodel.MainSubModelEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 *
 * @Description 主图多选数据辅助类
 */
public class MainSubModelHelper {

    /** 单页面缓存key的前缀常量 */

    public static final String CACHE_PREFIX_DEFAULT = "defaultSelect";
    /**
     * Holds, per left node, the member ids last applied to the grid by setTreeEntitySelect;
     * getCancelSelectId compares the grid against it to find cancelled rows.
     */
    public static final String CACHE_PREFIX_CURRENT_TREE_SELECT = "currentTreeSelect";
    /**
     * Holds the ids the user picked by clicking rows; cancelled ids are removed from it together
     * with the select-all and scheme caches.
     */
    public static final String CACHE_PREFIX_USER_SELECT = "userSelect";
    public static final String CACHE_PREFIX_VIEW_RELATION = "viewRelation";
    public static final String CACHE_PREFIX_SELECT_ALL = "selectAll";
    public static final String CACHE_PREFIX_SCHEME_SELECT = "schemeSelect";

    private static final Log log = LogFactory.getLog(MainSubModelHelper.class);
    /**
     * <p>获取维度默认选中项</p>
     *
     * @param formView 当前表单视图
     * @param dimNumber 维度编码
     * @return 默认选中的id集合
     */
    public Set<Long> getDimensionDefaultSelectIds(IFormView formView, String dimNumber, Map<String, Set<Long>> selectedDataIdMap) {
        // Builds a new set so the caller can change it without touching the deserialized map.
        Set<Long> selectDataIds = new HashSet<>(16);
        // 获取初始时必须选择的所有id集合
        String forbidCancelIds = (String) formView.getFormShowParameter().getCustomParam("forbidCancelIds");
        // 维护编制禁止取消默认选择成员
        if (StringUtils.isNotEmpty(forbidCancelIds)) {
            // The parameter holds a Base64-serialized map from dimension number to ids; a
            // dimension absent from the map yields an empty result.
            Map<String, Set<Long>> forbidCancelMap = (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(forbidCancelIds);
            if (forbidCancelMap != null) {
                Set<Long> longs = forbidCancelMap.get(dimNumber);
                if (CollectionUtils.isNotEmpty(longs)) {
                    selectDataIds.addAll(longs);
                }
            }
        }
        return selectDataIds;
    }

    /**
     * Collects every descendant id in post-order: each child's own descendants come before the
     * child, and the node whose children are passed in is not included. The LinkedHashSet keeps
     * that order and drops repeated ids.
     */
    private Set<String> getLeftTreeNodeAllChildIds(List<TreeNode> children) {
        Set<String> result = new LinkedHashSet<>(16);
        if (CollectionUtils.isEmpty(children)) {
            return result;
        }
        for (TreeNode child : children) {
            result.addAll(this.getLeftTreeNodeAllChildIds(child.getChildren()));
            result.add(child.getId());
        }
        return result;
    }

    /**
     * Depth-first search that checks the given node first, then each child and its subtree in
     * order, and returns the first node whose id matches, or null when none does.
     */
    private TreeNode getLeftTreeNode(String nodeId, TreeNode viewTreeRootNode) {
        if (StringUtils.equals(viewTreeRootNode.getId(), nodeId)) {
            return viewTreeRootNode;
        } else {
            List<TreeNode> children = viewTreeRootNode.getChildren();
            if (CollectionUtils.isEmpty(children)) {
                return null;
            }
            for (TreeNode child : children) {
                if (StringUtils.equals(child.getId(), nodeId)) {
                    return child;
                } else {
                    TreeNode leftTreeNode = getLeftTreeNode(nodeId, child);
                    if (leftTreeNode != null) {
                        return leftTreeNode;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads the view tree from this form's own page cache, while the selection maps live in the
     * parent view's cache.
     */
    private TreeNode getViewTreeRootNode(IFormView formView) {
        return (TreeNode) SerializationUtils.deSerializeFromBase64((String) formView.getPageCache().get("viewTreeCache"));
    }

    /**
     * The row-click path: works out the cancelled ids, applies or refuses the change, saves it,
     * and reselects the grid rows. When isEntryRowClick is false it only reapplies the cached and
     * view-referenced selection for the focused left node.
     */
    public void setDefaultSelectedData(boolean isEntryRowClick, Integer currentRow, IFormView formView, TreeEntryGrid treeEntryGrid, TreeView treeView, IDataModel dataModel, DynamicObjectCollection entity, String dimNumber) {
        // The focused left tree node decides which entry of every selection map is read and
        // written; a focus node in the tree view replaces the cached key.
        String cacheSelectedIdsKey = (String) formView.getPageCache().get("currentNodeKey");
        if (treeView != null && treeView.getTreeState().getFocusNode() != null) {
            cacheSelectedIdsKey = treeView.getTreeState().getFocusNodeId();
        }
        // Without a node key there is no map entry to use, so nothing is selected or cached.
        if (StringUtils.isEmpty(cacheSelectedIdsKey)) {
            return;
        }
        // Must run before setTreeEntitySelect rewrites the current-tree cache, since it compares
        // that cache with the grid's present selection.
        Set<Long> cancelSelectIdSet = getCancelSelectId(treeEntryGrid, entity, dimNumber, treeView, cacheSelectedIdsKey);
        Map<String, Set<Long>> allSelectedIdMap = getAllSelectedIdMap(formView, dimNumber);
        Map<String, Set<Long>> defaultSelectMap = getSelectedIdMap(formView, dimNumber, CACHE_PREFIX_DEFAULT);
        // 取消选择后，如果这个成员在当前维度已经被其他维度定义成视图来源信息，那么不允许取消选择，必须先移除视图
        Map<String, Set<Long>> viewRelationMap = null;
        // The account dimension has no view references, so viewRelationMap stays null and
        // checkDefaultSelect then skips the view check.
        if (!StringUtils.equals(dimNumber, SysDimensionEnum.Account.getNumber())) {
            // 账户维度不考虑视图
            viewRelationMap = getViewRelationSelectIdMap(formView, dimNumber, allSelectedIdMap);
        }
        boolean cancelInDefault = false;
        log.info("mainSubModelSelectedAllCache:" + dimNumber + ":" + SerializationUtils.toJsonString(allSelectedIdMap));
        Set<Long> cacheSelectIds = new HashSet<>(16);
        // The node's ids are the union of the user, select-all, default and scheme caches, so
        // defaults and scheme picks are reselected too.
        if (allSelectedIdMap != null) {
            cacheSelectIds = allSelectedIdMap.get(cacheSelectedIdsKey);
        }
        if (cacheSelectIds == null) {
            cacheSelectIds = new HashSet<>(16);
        }
        int[] selectRows = treeEntryGrid.getSelectRows();
        if (isEntryRowClick) {
            if (CollectionUtils.isNotEmpty(cancelSelectIdSet)) {
                // 1\本次操作的取消选中项是之前上一步默认的，不允许移除
                cancelInDefault = checkDefaultSelect(defaultSelectMap,viewRelationMap, cacheSelectedIdsKey, cancelSelectIdSet, formView);
                if (!cancelInDefault) {
                    // With no row selected, every cached row counts as cancelled, and the root
                    // row's cancel is reported; the cancelled ids are still removed below.
                    if (selectRows.length == 0) {
                        formView.showTipNotification(ResManager.loadKDString("不允许取消选择根成员。", "MainSubModelDimension_6", "epm-eb-formplugin"));
                    } else {
                        // 2\根成员不允许被取消选中
                        DynamicObject dynamicObject = entity.get(0);
                        long rootId = 0L;
                        if (dynamicObject != null) {
                            rootId = dynamicObject.getLong("id");
                        }
                        if (cancelSelectIdSet.contains(rootId)) {
                            formView.showTipNotification(ResManager.loadKDString("不允许取消选择根成员。", "MainSubModelDimension_6", "epm-eb-formplugin"));
                        }
                    }
                    // Runs only when no cancelled id is protected; otherwise the set is saved
                    // unchanged and the refused rows come back on reselect.
                    cacheSelectIds.removeIf(cancelSelectIdSet::contains);
                }
            } else {
                // No cancels means the click added rows, so each selected row's id is added to the
                // node's set.
                for (int selectRow : selectRows) {
                    // 选中的每一行对应的id值
                    DynamicObject dynamicObject = entity.get(selectRow);
                    cacheSelectIds.add(dynamicObject.getLong("id"));
                }
            }
            // Writes the user cache first so the removal that follows also works on the value just
            // saved.
            this.putSelectedIds(formView, dimNumber, cacheSelectedIdsKey, CACHE_PREFIX_USER_SELECT, cacheSelectIds);
            this.removeRelationSelectedIdMap(formView, cancelSelectIdSet, cacheSelectedIdsKey, cancelInDefault, dimNumber);
        }

        Set<Long> viewRelationIds = new HashSet<>(16);
        // Members that other views reference are selected even if the user never picked them,
        // which keeps them from appearing cancelled.
        if (!StringUtils.equals(SysDimensionEnum.Account.getNumber(), dimNumber)) {
            // 视图截取的维度需要自动选中被视图引用的成员
            Map<String, Set<Long>> viewRelationSelectIdMap = this.getViewRelationSelectIdMap(formView, dimNumber, allSelectedIdMap);
            if (viewRelationSelectIdMap != null) {
                Set<Long> longs = viewRelationSelectIdMap.get(cacheSelectedIdsKey);
                if (CollectionUtils.isNotEmpty(longs)) {
                    viewRelationIds.addAll(longs);
                }
            }
        }
        List<Integer> selectIndexs = new ArrayList<>(16);
        // Row 0, the root, is always selected; matching rows are added after it in collection
        // order.
        selectIndexs.add(0);
        for (int i = 0; i < entity.size(); i++) {
            DynamicObject dynamicObject = entity.get(i);
            long id = dynamicObject.getLong("id");
            // cacheSelectIds中的元素表示之前的选择成员|viewRelationIds中的元素表示引用了其他视图中的成员
            if (cacheSelectIds.contains(id) || viewRelationIds.contains(id)) {
                selectIndexs.add(i);
            }
        }
        // Example: currentRow 5 with a cancelled member on row 3 gives focus 3; if the cancelled
        // member is on row 0 the check below puts the focus back to 5.
        int focusRow = 0;
        if (currentRow != null) {
            focusRow = currentRow;
        }
        // 计算聚焦行
        if (CollectionUtils.isNotEmpty(cancelSelectIdSet)) {
            // 如果有取消选中的成员，那么就聚焦到被取消的成员上
            for (int i = 0; i < entity.size(); i++) {
                DynamicObject dynamicObject = entity.get(i);
                long id = dynamicObject.getLong("id");
                if (cancelSelectIdSet.contains(id)) {
                    focusRow = i;
                    break;
                }
            }
        }
        if (focusRow == 0 && currentRow != null) {
            focusRow = currentRow;
        }
        int[] ints = selectIndexs.stream().mapToInt(t -> t).toArray();
        // The selectIndexs list always holds row 0, so setTreeEntitySelect always applies a
        // selection here.
        setTreeEntitySelect(ints, focusRow, treeEntryGrid, formView, cacheSelectedIdsKey, dimNumber, dataModel, entity);
    }

    /**
     * Replaces the node's set under the given prefix, keeping the other nodes' entries, and writes
     * the whole map back.
     */
    public void putSelectedIds(final IFormView formView, final String dimNumber, final String cacheSelectedIdsKey, final String cacheKey, final Set<Long> cacheSelectIds) {
        Map<String, Set<Long>> selectedIdMap = getSelectedIdMap(formView, dimNumber, cacheKey);
        if (selectedIdMap == null) {
            selectedIdMap = new HashMap<>(16);
        }
        selectedIdMap.put(cacheSelectedIdsKey, cacheSelectIds);
        this.setSelectedIdMap(formView, cacheKey, dimNumber, selectedIdMap);
    }

    /**
     * Unlike putSelectedIds this unions the ids into any set already cached for the node instead
     * of replacing it.
     */
    public void addSelectedIdsCache(final IFormView formView, final String dimNumber, final String cacheSelectedIdsKey, final String cacheKey, final Set<Long> cacheSelectIds) {
        Map<String, Set<Long>> selectedIdMap = getSelectedIdMap(formView, dimNumber, cacheKey);
        if (selectedIdMap == null) {
            selectedIdMap = new HashMap<>(16);
        }
        Set<Long> longs = selectedIdMap.computeIfAbsent(cacheSelectedIdsKey, t -> new HashSet<>(16));
        longs.addAll(cacheSelectIds);
        this.setSelectedIdMap(formView, cacheKey, dimNumber, selectedIdMap);
    }



    /**
     * When a cancel was refused the caches are left alone, which matches the unchanged user
     * selection.
     */
    private void removeRelationSelectedIdMap(IFormView formView, Set<Long> cancelSelectIdSet, String cacheSelectedIdsKey, boolean cancelInDefault, String dimNumber) {
        // 移除全部选择、指定范围等数据里的成员
        if (!cancelInDefault) {
            removeSelectedIdMap(dimNumber, CACHE_PREFIX_USER_SELECT, formView, cacheSelectedIdsKey, cancelSelectIdSet);
            removeSelectedIdMap(dimNumber, CACHE_PREFIX_SCHEME_SELECT, formView, cacheSelectedIdsKey, cancelSelectIdSet);
            removeSelectedIdMap(dimNumber, CACHE_PREFIX_SELECT_ALL, formView, cacheSelectedIdsKey, cancelSelectIdSet);
        }
    }

    /**
     * Removes cancelled ids from one node's set under one prefix; the map is written back only
     * when that set was present and not empty.
     */
    private void removeSelectedIdMap(String dimNumber, String cacheKey, IFormView formView, String leftFocusId, Set<Long> cancelIds) {
        Map<String, Set<Long>> selectedIdMap = getSelectedIdMap(formView, dimNumber, cacheKey);
        if (selectedIdMap != null && selectedIdMap.size() > 0) {
            if (CollectionUtils.isNotEmpty(cancelIds)) {
                Set<Long> value = selectedIdMap.get(leftFocusId);
                if (CollectionUtils.isNotEmpty(value)) {
                    value.removeIf(cancelIds::contains);
                    setSelectedIdMap(formView, cacheKey, dimNumber, selectedIdMap);
                }
            }
        }
    }

    /**
     * Returns true when any cancelled id is protected, and shows one notification for the first
     * match. Default selections are checked first; the view-reference check runs only if no
     * default matched.
     */
    public boolean checkDefaultSelect(Map<String, Set<Long>> defaultSelectMap,Map<String, Set<Long>> viewRelationMap, String cacheSelectedIdsKey, Set<Long> cancelSelectIdSet, IFormView formView) {
        boolean cancelInDefault = false;
        if (CollectionUtils.isEmpty(cancelSelectIdSet)) {
            return cancelInDefault;
        }
        // The labelled block lets the first match in the default set skip the rest of the default
        // loop at once.
        cancel:
        {
            if (defaultSelectMap != null) {
                Set<Long> leftSelectId = defaultSelectMap.get(cacheSelectedIdsKey);
                if (CollectionUtils.isNotEmpty(leftSelectId)) {
                    for (Long cancelSelect : cancelSelectIdSet) {
                        if (leftSelectId.contains(cancelSelect)) {
                            cancelInDefault = true;
                            formView.showTipNotification(ResManager.loadKDString("由前几步默认带出当前选中，无法取消选择。如需取消选择，请点击“上一步”返回。",
                                    "MainSubModelDimension_2", "epm-eb-formplugin"));
                            break cancel;
                        }
                    }
                }
            }
        }
        if (viewRelationMap != null) {
            if (!cancelInDefault) {
                // 不允许删除被视图引用的成员
                Set<Long> leftSelectId = viewRelationMap.get(cacheSelectedIdsKey);
                if (CollectionUtils.isNotEmpty(leftSelectId)) {
                    for (Long cancelSelect : cancelSelectIdSet) {
                        if (leftSelectId.contains(cancelSelect)) {
                            cancelInDefault = true;
                            formView.showTipNotification(ResManager.loadKDString("视图引用带出的成员，无法取消勾选；如需取消勾选，请先将视图引用成员取消勾选。",
                                    "MainSubModelDimension_7", "epm-eb-formplugin"));
                            break;
                        }
                    }
                }
            }
        }
        return cancelInDefault;
    }

    public void setTreeEntitySelect(int[] selectIndexArray, int focusIndex, TreeEntryGrid treeEntryGrid, IFormView formView, String leftFocusNodeId, String dimNumber, IDataModel dataModel, DynamicObjectCollection entity) {
        // A null or empty array leaves the grid, the data model and the cache untouched.
        if (selectIndexArray == null || selectIndexArray.length == 0) {
            // 当前无默认选中。
            return;
        }
        treeEntryGrid.selectRows(selectIndexArray, focusIndex);
        // Clears the select field on every row before marking the chosen ones, so rows dropped
        // from the selection are unmarked.
        for (int i = 0; i < entity.size(); i++) {
            dataModel.setValue("select", false, i);
        }
        Set<Long> userSelectIds = new HashSet<>(16);
        for (int i : selectIndexArray) {
            dataModel.setValue("select", true, i);
            DynamicObject dynamicObject = entity.get(i);
            userSelectIds.add(dynamicObject.getLong("id"));
        }
        // Stores the applied ids as the node's current-tree snapshot, which the next
        // getCancelSelectId call compares against.
        this.putSelectedIds(formView, dimNumber, leftFocusNodeId, CACHE_PREFIX_CURRENT_TREE_SELECT, userSelectIds);
    }

    /**
     * Finds, for every view under the tree root, the selected members that refer to another view,
     * and maps that referenced view's id to the source members' view member ids.
     */
    private Map<String, Set<Long>> getViewRelationMemberIds(IFormView formView, String dimNumber,
                                                            String focusId, Map<String, Set<Long>> allSelectedIdMap) {
        TreeNode rootNode = getViewTreeRootNode(formView);
        Set<String> allChildIds = getLeftTreeNodeAllChildIds(rootNode.getChildren());
        // Tree node ids are strings and are turned into longs for the dimension view query.
        long[] leftNodeIds = allChildIds.stream().mapToLong(IDUtils::toLong).toArray();
        DynamicObjectCollection dimensionViewList = QueryServiceHelper.query("eb_dimensionview", "number,id,model",
                new QFilter[]{new QFilter("id", "in", leftNodeIds)});
        // Throws when none of the tree's node ids matches a dimension view.
        if (CollectionUtils.isEmpty(dimensionViewList)) {
            throw new KDBizException("query dimensionView error");
        }
        // Uses the model of the first view returned for every member lookup.
        long modelId = dimensionViewList.get(0).getLong("model");
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);

        Map<String, Set<Long>> selectedIdMap = new HashMap<>(16);
        Set<Long> allViewMemberIds = new HashSet<>(16);
        // Gathers the selected ids of every returned view into one set, to be queried as view
        // member rows.
        for (DynamicObject dynamicObject : dimensionViewList) {
            String id = dynamicObject.getString("id");

            Set<Long> longs = allSelectedIdMap.get(id);
            if (CollectionUtils.isNotEmpty(longs)) {
                allViewMemberIds.addAll(longs);
            }
        }
        QFilter filter = new QFilter("id", "in", allViewMemberIds);
        DynamicObjectCollection query = queryViewMemberList(filter);
        for (DynamicObject dynamicObject : query) {
            // 查询所有视图成员的源成员id
            Member member = orCreate.getMember(dimNumber, dynamicObject.getLong("view"), dynamicObject.getLong("memberid"));
            if (member != null && IDUtils.isNotNull(member.getRefViewId())) {
                Member sourceMember = orCreate.getMember(dimNumber, member.getRefViewId(), dynamicObject.getLong("memberid"));
                // Only a ViewMember result carries the vid that is recorded under the referenced
                // view's id.
                if ((Object) sourceMember instanceof ViewMember) {
                    Set<Long> longs = selectedIdMap.computeIfAbsent(String.valueOf(member.getRefViewId()), v -> new HashSet<>(16));
                    longs.add(((ViewMember) (Object) sourceMember).getVid());
                }
            }
        }
        return selectedIdMap;
    }

    /**
     * Queries view member rows with their view, member id, long number and referenced view.
     */
    private DynamicObjectCollection queryViewMemberList(QFilter filter) {
        return QueryServiceHelper.query("eb_viewmember", "id, view,memberid,longnumber,refview", filter.toArray());
    }

    /**
     * 获取缓存的选中id Map集合
     *
     * @param formView   当前表单视图
     * @param dimNumber  指定的维度编码
     * @return 选中id Map集合 key-左侧模型树的selectedId   value-当前左侧模型树节点对应的已选择的成员id
     */
    public Map<String, Set<Long>> getAllSelectedIdMapToSave(IFormView formView, String dimNumber) {
        // Adds view-referenced members to the union of cached selections so that they are saved
        // along with the user's choices.
        Map<String, Set<Long>> allSelectedIdMap = this.getAllSelectedIdMap(formView, dimNumber);
        Map<String, Set<Long>> viewRelationSelectIdMap = this.getViewRelationSelectIdMap(formView, dimNumber, allSelectedIdMap);
        mergeSelectMap(viewRelationSelectIdMap, allSelectedIdMap);
        return allSelectedIdMap;
    }

    /**
     * Unions four caches per left node: user, select-all, default and scheme. The current-tree
     * snapshot is not part of it.
     */
    public Map<String, Set<Long>> getAllSelectedIdMap(IFormView formView, String dimNumber) {
        Map<String, Set<Long>> result = new HashMap<>(16);
        Map<String, Set<Long>> userSelectIdMap = this.getSelectedIdMap(formView, dimNumber, CACHE_PREFIX_USER_SELECT);
        Map<String, Set<Long>> userSelectIdAllMap = this.getSelectedIdMap(formView, dimNumber, CACHE_PREFIX_SELECT_ALL);
        Map<String, Set<Long>> defaultSelectIdEntityRelationMap = this.getSelectedIdMap(formView, dimNumber, CACHE_PREFIX_DEFAULT);
        Map<String, Set<Long>> schemeSelectIdEntityRelationMap = this.getSelectedIdMap(formView, dimNumber, CACHE_PREFIX_SCHEME_SELECT);
        mergeSelectMap(userSelectIdMap, result);
        mergeSelectMap(userSelectIdAllMap, result);
        mergeSelectMap(defaultSelectIdEntityRelationMap, result);
        mergeSelectMap(schemeSelectIdEntityRelationMap, result);
        return result;
    }

    /**
     * Calls getViewRelationMemberIds once for each descendant of the view tree root and unions the
     * maps it returns.
     */
    public Map<String, Set<Long>> getViewRelationSelectIdMap(IFormView formView, String dimNumber, Map<String, Set<Long>> allSelectedIdMap) {
        Map<String, Set<Long>> result = new HashMap<>(16);

        Map<String, Set<Long>> userSelectIdEntityRelationMap = new HashMap<>(16);
        TreeNode rootNode = this.getViewTreeRootNode(formView);
        Set<String> allChildIds = this.getLeftTreeNodeAllChildIds(rootNode.getChildren());
        for (String allChildId : allChildIds) {
            Map<String, Set<Long>> viewRelationMemberIds = this.getViewRelationMemberIds(formView, dimNumber, allChildId, allSelectedIdMap);
            mergeSelectMap(viewRelationMemberIds, userSelectIdEntityRelationMap);
        }
        mergeSelectMap(userSelectIdEntityRelationMap, result);
        return result;
    }

    /**
     * Unions each source set into the target under the same key; a null source is skipped, while
     * the target must not be null.
     */
    public void mergeSelectMap(Map<String, Set<Long>> selectMap, Map<String, Set<Long>> toSelectMap) {
        if (selectMap != null) {
            for (Map.Entry<String, Set<Long>> entry : selectMap.entrySet()) {
                Set<Long> longs = toSelectMap.computeIfAbsent(entry.getKey(), t -> new HashSet<>(16));
                longs.addAll(entry.getValue());
            }
        }
    }

    /**
     * 获取页面缓存的所有选中id Map集合
     *
     * @param formView  表单插件
     * @param dimNumber 指定的维度编码
     * @return 所有选中id Map集合
     */
    public Map<String, Set<Long>> getSelectedIdMap(IFormView formView, String dimNumber, String prefix) {
        // Example: form id f1, dimension D and prefix userSelect give the key f1#D#userSelect; a
        // null prefix gives f1#D.
        String formId = formView.getFormShowParameter().getFormId();
        Map<String, Set<Long>> userSelectIdsMap = new HashMap<>(16);
        String cacheKey = formId + "#" + dimNumber;
        if (prefix != null) {
            cacheKey = formId + "#" + dimNumber + "#" + prefix;
        }
        // Reads from the parent view's page cache, so the pages that share a parent read the same
        // maps.
        String userSelectIdsStr = formView.getParentView().getPageCache().get(cacheKey);
        if (StringUtils.isNotEmpty(userSelectIdsStr)) {
            // When nothing is cached an empty map is returned instead of null.
            userSelectIdsMap = (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(userSelectIdsStr);
        }
        return userSelectIdsMap;
    }

    /**
     * 设置页面缓存的所有选中id Map集合
     *
     * @param formView  表单插件
     * @param prefix    缓存key前缀
     * @param dimNumber 指定的维度编码
     */
    public void setSelectedIdMap(IFormView formView, String prefix, String dimNumber, Map<String, Set<Long>> selectMap) {
        // Builds the key the same way as getSelectedIdMap, but takes the prefix before the
        // dimension number.
        String formId = formView.getFormShowParameter().getFormId();
        String cacheKey = formId + "#" + dimNumber;
        if (prefix != null) {
            cacheKey = formId + "#" + dimNumber + "#" + prefix;
        }
        formView.getParentView().getPageCache().put(cacheKey, SerializationUtils.serializeToBase64(selectMap));
    }

    /**
     * 移除所选维度的单页面数据缓存
     *
     * @param formId     表格插件标识
     * @param formView   表单插件
     * @param dimNumber  指定的维度编码
     */
    public void removeSelectedMap(String formId, IFormView formView, String dimNumber) {
        if (formId == null) {
            return;
        }
        // The account member tree form always clears the account dimension's keys, whatever
        // dimension number was passed.
        if (StringUtils.equals(formId, MainSubModelEnum.Account.getMemberTreemodel())) {
            dimNumber = SysDimensionEnum.Account.getNumber();
        }
        // Removes the unprefixed key and the default, current-tree, select-all, scheme and user
        // prefixed keys for the dimension.
        formView.getParentView().getPageCache().remove(formId + "#" + dimNumber);
        formView.getParentView().getPageCache().remove(formId + "#" + dimNumber + "#" + CACHE_PREFIX_DEFAULT);
        formView.getParentView().getPageCache().remove(formId + "#" + dimNumber + "#" + CACHE_PREFIX_CURRENT_TREE_SELECT);
        formView.getParentView().getPageCache().remove(formId + "#" + dimNumber + "#" + CACHE_PREFIX_SELECT_ALL);
        formView.getParentView().getPageCache().remove(formId + "#" + dimNumber + "#" + CACHE_PREFIX_SCHEME_SELECT);
        formView.getParentView().getPageCache().remove(formId + "#" + dimNumber + "#" + CACHE_PREFIX_USER_SELECT);
    }

    /**
     * <p>获取左侧树聚焦节点对应的页面缓存key值</p>
     */
    private String getCacheSelectedIdsKey(TreeView tree) {
        // Returns an empty string when the tree, its state or its focus node is missing; otherwise
        // it returns the focus node's id as a string.
        if (tree == null) {
            return "";
        }
        TreeView.TreeState state = tree.getTreeState();
        if (state == null) {
            return "";
        }
        Map<String, Object> focusNode = state.getFocusNode();
        if (focusNode == null) {
            return "";
        } else {
            Object id = focusNode.get("id");
            return this.getLeftFocusSelectIdsCacheKey(id);
        }
    }

    private String getLeftFocusSelectIdsCacheKey(Object leftNodeId) {
        return leftNodeId == null ? "" : leftNodeId.toString();
    }

    /**
     * Turns the grid's selected row indexes into member ids; a null grid gives an empty set.
     */
    public Set<Long> getCurrentMemberTreeSelect(TreeEntryGrid treeentryentity, DynamicObjectCollection entity) {
        Set<Long> result = new HashSet<>(16);
        if (treeentryentity == null) {
            return result;
        }
        int[] selectRows = treeentryentity.getSelectRows();
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = entity.get(selectRow);
            result.add(dynamicObject.getLong("id"));
        }
        return result;
    }

    /**
     * 获取左侧节点缓存的成员树选中成员id
     */
    public Set<Long> getCacheMemberTreeSelect(TreeView treeView, TreeEntryGrid treeentryentity, String dimNumber, String leftNodeId) {
        // Returns the current-tree snapshot for the left node, or null when the map has no entry
        // for it; callers test it with isEmpty.
        Set<Long> result = new HashSet<>(16);
        if (treeView != null && treeentryentity != null) {
            IFormView formView = treeView.getView();
            Map<String, Set<Long>> userSelectMap = this.getSelectedIdMap(formView, dimNumber, CACHE_PREFIX_CURRENT_TREE_SELECT);
            if (userSelectMap != null) {
                return userSelectMap.get(leftNodeId);
            }
            return result;
        }
        return result;
    }

    /**
     * Cancelled ids are those in the node's current-tree snapshot that are no longer selected in
     * the grid. Example: snapshot {1,2,3} with {1,3} selected now gives {2}.
     */
    public Set<Long> getCancelSelectId(TreeEntryGrid treeentryentity, DynamicObjectCollection entity, String dimNumber, TreeView treeView, String cacheSelectedIdsKey) {
        if (treeView == null) {
            return new HashSet<>(16);
        }
        IFormView view = treeView.getView();
        // A serialized set stored under clearSelectAll in the page cache takes precedence and is
        // returned as the cancelled set.
        String clearSelectAll = view.getPageCache().get("clearSelectAll");
        if (StringUtils.isNotEmpty(clearSelectAll)) {
            return (Set<Long>) SerializationUtils.deSerializeFromBase64(clearSelectAll);
        }
        Set<Long> cacheMemberTreeSelect = getCacheMemberTreeSelect(treeView, treeentryentity, dimNumber, cacheSelectedIdsKey);
        if (CollectionUtils.isEmpty(cacheMemberTreeSelect)) {
            return new HashSet<>(16);
        }
        Set<Long> currentMemberTreeSelect = getCurrentMemberTreeSelect(treeentryentity, entity);
        // With no row selected, every snapshot id found in the entry collection counts as
        // cancelled.
        if (CollectionUtils.isEmpty(currentMemberTreeSelect)) {
            Set<Long> result = new HashSet<>(16);
            for (DynamicObject dynamicObject : entity) {
                long id = dynamicObject.getLong("id");
                if (cacheMemberTreeSelect.contains(id)) {
                    result.add(id);
                }
            }
            return result;
        } else {
            // Otherwise the cancelled ids are the snapshot minus the current selection, worked out
            // on the set the cache read returned.
            cacheMemberTreeSelect.removeIf(currentMemberTreeSelect::contains);
            return cacheMemberTreeSelect;
        }
    }
}
