/*
 * Keeps the main/sub model import and the member tree grids of a dimension form in step. After a
 * main/sub import, modifyMainModel marks the sub model record as imported and rewrites the target
 * model's owner, level and parent in the database, and delPermUser drops the importing user's
 * rights on that model. The search methods find a member's chain of loaded ancestors in the
 * "treeentryentity" grid, load any missing child rows, then expand, select and highlight the
 * target row. They share state only through the form's page cache ("dimInfo", "treelist",
 * "KEY_MODEL_ID", "KEY_DIM_ID") and the grid's rows. getWholeTree(s) widens a member id set to the
 * roots, chosen members and members between them.
 */
package kd.epm.eb.formplugin.sonmodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.SearchHelper;
import kd.epm.eb.business.utils.TreeEntryEntityUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimShowPropertyEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSelectFields;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSelectFieldsEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewShowProperyEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.sonmodel.helper.MainSubModelHelper;
import kd.epm.eb.formplugin.sonmodel.service.MainSubModelService;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * @Description: 主多维模型 工具类
 */
public class MainSubModelUtil {
    /**
     * Shared logger; modifyModel and modifySubModelStatus log the parameters of each update they
     * run.
     */
    private static Log log = LogFactory.getLog(MainSubModelUtil.class);

    /**
     * Holder class: the single instance is created on the first call to getInstance, and class
     * loading makes that creation run once.
     */
    private static class InnerClass {
        private static final MainSubModelUtil instance = new MainSubModelUtil();
    }

    /**
     * Property names copied into each tree-entry row when searched members are inserted (see
     * getPropertiesAndLeaf); Arrays.asList makes this list fixed-size and it is shared by every
     * call.
     */
    private static final List<String> proArr = Arrays.asList("number",
            "name",
            "aggoprt",
            "storagetype",
            "drcrdirect",
            "metricdatatype",
            "initdatabytime",
            "defaultmetricname",
            "ctview",
            "ctformula",
            "modifier",
            "modifytime");



    /**
     * 单例模式
     */
    public static MainSubModelUtil getInstance() {
        return InnerClass.instance;
    }


    private MainSubModelUtil() {
    }


    /**
     * 处理主子模型源模型状态已导入
     * 修改主模型创建人/修改人，级次/所属父模型
     * @param importParam
     */
    public void modifyMainModel(DataModelImportParam importParam){
        // Runs only for a main/sub import that is not a sub-model sync; otherwise the call does
        // nothing.
        if (importParam.getMainSubImportParam().isMainSubModel()
                && !importParam.getMainSubImportParam().getSubSync()) {
            // Status goes first, keyed by the target model number; the model row update follows,
            // keyed by the target model id.
            modifySubModelStatus(importParam.getToModelNumber());
            modifyModel(importParam);
        }
    }

    /**
     * 移除用户对模型权限
     * @param importParam
     */
    public void delPermUser(DataModelImportParam importParam){
        // Rights are removed only when the current user is not the configured model admin, so the
        // admin keeps access to the imported model.
        Long admin = importParam.getMainSubImportParam().getToMainSubModelAdmin();
        Long userId = UserUtils.getUserId();
        if (admin.compareTo(userId) != 0){
            // The same (user id, model id) pair binds both deletes; the model id is matched
            // against forgid in the first table and fdimId in the second.
            Object[] scheme = new Object[]{userId, IDUtils.toLong(importParam.getToModelID())};
            String delUserperm = "delete from t_perm_userperm where fuserid = ? and forgid = ?";
            DB.execute(DBRoute.of("sys"), delUserperm, scheme);
            String delUserpermdetail = "delete from t_perm_userpermdetail where fuserid = ? and fdimId = ?";
            DB.execute(DBRoute.of("sys"), delUserpermdetail, scheme);
        }

    }

    /**
     * 修改主模型数据
     * @param importParam
     */
    private void modifyModel(DataModelImportParam importParam){
        importParam.getMainSubImportParam().getToMainSubModelAdmin();
        // Level is one below the parent: parent level 3 gives 4, while a parent level of 0 or less
        // gives 2, as if the parent were at level 1.
        int level = importParam.getMainSubImportParam().getParentLevel();
        if (level<=0){
            level = 2;
        }else {
            level += 1;
        }
        // Both creator and modifier become the current user, so the imported model belongs to
        // whoever ran the import.
        String updateSql = "update t_eb_model set fmodifierid = ?, fcreatorid = ?, flevel = ?, fparentnumber = ?, fdescription = ? where fid = ?";
        List<Object[]> objs = new ArrayList(16);
        Object[] obj = {UserUtils.getUserId(), UserUtils.getUserId(), level, importParam.getMainSubImportParam().getParentNumber(),importParam.getMainSubImportParam().getDescription(), importParam.getToModelID() };
        objs.add(obj);
        DB.executeBatch(DBRoute.of("epm"), updateSql, objs);
        log.info("update t_eb_model :" + Arrays.toString(obj));
        // A parent level of exactly 0 means the parent has no level yet, so the parent row, found
        // by its show number, is set to level 1 to match the child's level 2; negative levels skip
        // this step.
        if (importParam.getMainSubImportParam().getParentLevel() == 0){
            updateSql = "update t_eb_model set flevel = ? where fshownumber = ?";
            objs = new ArrayList(16);
            obj = new Object[]{1, importParam.getMainSubImportParam().getParentNumber()};;
            objs.add(obj);
            DB.executeBatch(DBRoute.of("epm"), updateSql, objs);
        }

    }

    /**
     * 修改子模型状态
     * @param number
     */
    private void modifySubModelStatus(String number){
        // Sets the status flag to true for every main/sub model row with this number.
        String updateSql = "update t_eb_mainsubmodel set fstatus = ? where fnumber = ?";
        Object[] obj = {true, number};;
        DB.execute(BgBaseConstant.epm, updateSql, obj);
        log.info("update t_eb_mainsubmodel :" + Arrays.toString(obj));
    }

    @Deprecated
    public Map<String, Set<Long>> getWholeTrees(Map<String, Set<Long>> memberMap, Long modelId
                                                ){
        // Dimensions whose id set is null or empty are skipped and get no key in the result.
        Map<String, Set<Long>> wholeTrees = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        for(Map.Entry<String, Set<Long>> memberEntry: memberMap.entrySet() ){
            String dimKey = memberEntry.getKey();
            Set<Long> memberIds = memberEntry.getValue();
            if (memberIds == null || memberIds.isEmpty()){
                continue;
            }
            Set<Long> allMembers = getWholeTree(dimKey, memberIds, modelCacheHelper);
            wholeTrees.put(dimKey, allMembers);

        }
        return wholeTrees;
    }

    public DimManagerInfo getDimManagerInfo(IFormView formView){
        // Reads the dimension info that the form stored in its page cache as a Base64 serialized
        // object; when it is absent, an empty DimManagerInfo is returned instead of null.
        String _dimInfoStr = formView.getPageCache().get("dimInfo");
        if(_dimInfoStr!=null){
            return (DimManagerInfo) SerializationUtils.deSerializeFromBase64(_dimInfoStr);
        }
        return new DimManagerInfo();
    }

    @Deprecated
    public Set<Long> getWholeTree(String dimKey, Set<Long> memberIds, IModelCacheHelper modelCacheHelper){
        // The result holds the selected members, the members between each tree root and its
        // descendants, and the dimension root's id (0 when the dimension root is not among the
        // input ids).
        Set<Long> allMembers = new HashSet<>(16);
        long dimKeyId = 0L;
        Set<Member> sortSet = new LinkedHashSet<>(memberIds.size());
        Map<Integer, Set<Member>> sortMap = new HashMap<>(16);
        Dimension dimension = modelCacheHelper.getDimension(dimKey);
        for (Long memberId: memberIds) {
            // A member missing from the cache lookup is taken from the dimension structure; a
            // member found in neither place makes the next line throw.
            Member member = modelCacheHelper.getMember(dimKey, null, memberId);
            if(member == null){
                member = dimension.getStructOfMember(memberId);
            }
            // Members are bucketed by how many "!"-separated segments their number has, so shorter
            // entries are handled before longer ones.
            int length = member.getNumber().split("!").length;
            Set<Member> longSet = sortMap.get(length);
           if(longSet == null){
               longSet = new HashSet<>(16);
               longSet.add(member);
               sortMap.put(length, longSet);
           }else {
               longSet.add(member);
           }
        }
        // Bucket sizes are sorted in ascending order and drained into the LinkedHashSet, which
        // keeps that order for the tree building below.
        Set<Integer> integers = sortMap.keySet();
        List<Integer> sortList = new ArrayList<>(integers.size());
        sortList.addAll(integers);
        sortList.sort(new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return o1.compareTo(o2);
            }
        });
        for (Integer integer : sortList) {
            sortSet.addAll(sortMap.get(integer));
        }
        // Each node is a tree root, and its detail list holds the chosen members found below it.
        List<MainSubModelMemberNode> memberTrees = new ArrayList<>(16);
        for (Member member: sortSet){
            String number = member.getNumber();
            // The member whose number equals the dimension key is the dimension root; its id is
            // kept for the end and it is not placed in any tree.
            if(number.equals(dimKey)){
                dimKeyId = member.getId();
                continue;
            }
            String memberLongNumber = member.getLongNumber();
            boolean replaceRoot = false;
            MainSubModelMemberNode memberRootNode = null;
            // Each existing root is tested by long-number containment; when several match, the
            // last match in the list decides.
            for (MainSubModelMemberNode memberTree: memberTrees){
                String longNumber = memberTree.getLongNumber();
                String[] split = longNumber.split("!");
                String[] split1 = memberLongNumber.split("!");
                // Long numbers with the same segment count are never treated as ancestor and
                // descendant.
                if (split.length == split1.length){
                    continue;
                }
                // The member's long number lies inside a root's long number, so the member sits
                // above that root and will take its place.
                if(longNumber.contains(memberLongNumber)){
                    replaceRoot = true;
                    memberRootNode = memberTree;
                    continue;
                }
                // The root's long number lies inside the member's, so the member is a descendant
                // and joins that root's details.
                if(memberLongNumber.contains(longNumber)){
                    memberRootNode = memberTree;
                }
            }
            //提升层级
            if (memberRootNode == null){
                MainSubModelMemberNode memberTree = new MainSubModelMemberNode(member.getId(), number,memberLongNumber);
                memberTrees.add(memberTree);
                continue;
            }
            // When a member replaces a root, the old root is kept as a detail only if the root had
            // no details yet; otherwise the node just takes the new member's id, number and long
            // number.
            if (replaceRoot){
                List<MainSubModelMemberNode> detailMembers = memberRootNode.getDetailMembers();
                if (detailMembers.size() == 0){
                    MainSubModelMemberNode memberNode = new MainSubModelMemberNode(memberRootNode.getId(), memberRootNode.getNumber(),memberRootNode.getLongNumber());
                    detailMembers.add(memberNode);
                }

                memberRootNode.setId(member.getId());
                memberRootNode.setNumber(number);
                memberRootNode.setLongNumber(memberLongNumber);
            }else {
                MainSubModelMemberNode memberNode = new MainSubModelMemberNode(member.getId(), number,memberLongNumber);
                memberRootNode.addDetailMember(memberNode);
            }
        }

        // Second pass: adds each root, each detail, and each member on the path from the root down
        // to the detail.
        for (MainSubModelMemberNode memberTree: memberTrees){
            String longNumber = memberTree.getLongNumber();
            allMembers.add(memberTree.getId());
            // The root's long number plus "!" is cut out of each detail's long number, leaving
            // only the segments between them. Example: root "A!B" and detail "A!B!C!D" leave
            // "C!D"; D is the detail's own number and is skipped, and C is looked up and added
            // when found.
            String replaceNumber = longNumber+"!";
            List<MainSubModelMemberNode> detailMembers = memberTree.getDetailMembers();
            for (MainSubModelMemberNode detailMember: detailMembers){
                allMembers.add(detailMember.getId());
                String number = detailMember.getNumber();
                String memberLongNumber = detailMember.getLongNumber();
                String replace = memberLongNumber.replace(replaceNumber, "");
                String[] split = replace.split("!");
                for (String memberKey : split) {
                    if(!number.equals(memberKey)){
                        Member member = modelCacheHelper.getMemberByAnyView(dimKey, memberKey);
                        if(member != null){
                            allMembers.add(member.getId());
                        }
                    }
                }
            }

        }
        // Added even when no dimension root was seen, in which case the value is 0.
        allMembers.add(dimKeyId);
        return allMembers;
    }

    public void searchAccount(long focusID, IFormView parameterView) {
        // beginInit is matched by endInit on every normal exit below, including both early
        // returns.
        parameterView.getModel().beginInit();
        Long dimensionID = getAndCacheDimId(parameterView);
        // Model id comes from the page cache and is parsed without a null check, so the form must
        // have stored "KEY_MODEL_ID" first.
        String _defaultModelId = parameterView.getPageCache().get("KEY_MODEL_ID");
        Long defaultModelId = Long.valueOf(_defaultModelId);
        String menberentityid = "epm_accountmembertree";
        QFilter qcf = new QFilter("model", "=", defaultModelId);
        QFilter qcd = new QFilter("dimension", "=", dimensionID);
        // The focused left-tree node id is taken as the dataset id; getCurrentNodeId gives "0"
        // when the tree control is missing.
        QFilter qdataset = new QFilter("dataset", "=", Long.parseLong(getCurrentNodeId(parameterView)));
        QFilter qdroot = new QFilter("number", "=", "Account");
        // Members of this model and account dimension that belong to the dataset, plus the
        // "Account" root row, ordered by dseq.
        QFilter[] memberFilters = { qcf, qcd, qdataset.or(qdroot) };
        String selectMemberFields = getSelectMemberFields();
        DynamicObjectCollection members = QueryServiceHelper.query(getClass().getName(), menberentityid, selectMemberFields, memberFilters,
                "dseq");
        // No matching members means there is nothing to search, so init is closed and the method
        // returns.
        int memberSize = members.size();
        if (memberSize == 0) {
            parameterView.getModel().endInit();
            return;
        }
        // A focus id that is not among the returned members ends the search.
        Set<Long> id = (Set) members.stream().map(dynamicObject -> {
            return dynamicObject.getLong("id");
        }).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(id) || !id.contains(focusID)) {
            parameterView.getModel().endInit();
            return;
        }

        // Loads and expands the focus member's ancestors; true makes insertAndRefreshTreeEntry
        // collapse row 0 before expanding the focus path.
        dealEbMembSearch(defaultModelId, dimensionID, String.valueOf(focusID), menberentityid, true, parameterView);

        // Init is closed before the view is refreshed and rows are selected, so those grid calls
        // act on the finished model.
        parameterView.getModel().endInit();
        setFocusAndBackcolor(parameterView, focusID);

        // Row selection is then reapplied through MainSubModelHelper for the account dimension,
        // using the focus member's row.
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) parameterView.getControl("treeentryentity");
        DynamicObjectCollection entity = parameterView.getModel().getEntryEntity("treeentryentity");
        TreeView treeView = (TreeView) parameterView.getControl("treeviewap");
        String number = getAccountDimManagerInfo(parameterView).getDimension().getNumber();
        int entryEntityRow = getInstance().getEntryEntityRow(focusID, parameterView);
        new MainSubModelHelper().setDefaultSelectedData(false, entryEntityRow, parameterView, treeEntryGrid,
                treeView, parameterView.getModel(), entity, number);

        // Sends the form's pending actions through the parent view, which is used without a null
        // check here.
        IFormView parentView = parameterView.getParentView();
        parentView.sendFormAction(parameterView);
    }

    protected DimManagerInfo getAccountDimManagerInfo(IFormView parameterView) {
        // Combines the selected grid row, the model picked in the "model" F7 field, the cached
        // account dimension id and the focused dataset node.
        long selectMemberId = getSelectMemberId(parameterView);
        long modelId = getModelId(parameterView);
        long dimensionId = getAndCacheDimId(parameterView);
        DimManagerInfo dimInfo = new DimManagerInfo(modelId, dimensionId, selectMemberId);
        dimInfo.setDataset(getCurrentDatasetId(parameterView));
        return dimInfo;
    }
    private long getCurrentDatasetId(IFormView parameterView) {
        TreeView treeView = (TreeView) parameterView.getControl("treeviewap");
        // The focused node id is resolved against the left tree cached in the page, not against
        // the live control.
        String nodeId = treeView.getTreeState().getFocusNodeId();
        TreeNode selectedNode = getSelectedNode(nodeId, parameterView);
        if (selectedNode == null) {
            throw new KDBizException(ResManager.loadKDString("请选择数据集。", "DataSetListPlugin_31", "epm-eb-formplugin"));
        }
        // Only nodes whose data map has type "dataset" give a dataset id; any other focused node
        // yields 0.
        Map<String, String> dataMap = (Map<String, String>) selectedNode.getData();
        if ("dataset".equals(dataMap.get("type"))) {
            return Long.parseLong(nodeId);
        } else {
            return 0;
        }
    }
    private TreeNode getSelectedNode(String nodeId, IFormView parameterView) {
        // A null id, for example when no node is focused, returns null and lets the caller raise
        // its own error.
        if (nodeId == null) {
            return null;
        }
        TreeNode root = getCacheLefTreeRoot(parameterView);
        return root.getTreeNode(nodeId, 20);
    }
    public TreeNode getCacheLefTreeRoot(IFormView parameterView) {
        // The left tree must have been cached under "treelist" before this is called; otherwise a
        // business exception is thrown.
        String rootStr = parameterView.getPageCache().get("treelist");
        if (rootStr == null) {
            throw new KDBizException(ResManager.loadKDString("左树缓存获取失败。", "DataSetListPlugin_62", "epm-eb-formplugin"));
        }
        TreeNode root = (TreeNode) SerializationUtils.deSerializeFromBase64(rootStr);
        return root;
    }
    protected Long getSelectMemberId(IFormView parameterView) {
        // With no selected rows the index stays 0, so the first grid row is used.
        int selectIndex = 0;
        TreeEntryGrid entryGrid = (TreeEntryGrid) parameterView.getControl("treeentryentity");
        int[] rows = entryGrid.getSelectRows();
        if (rows != null && rows.length > 0) {
            // With several selected rows, the last entry of the selection array is used.
            selectIndex = rows[rows.length - 1];
        }
        // A negative index gives 0 instead of a row lookup.
        if (selectIndex < 0) {
            return 0L;
        }
        DynamicObject select = parameterView.getModel().getEntryRowEntity("treeentryentity", selectIndex);
        if (select != null) {
            return select.getLong("id");
        } else {
            return 0L;
        }
    }
    private void setFocusAndBackcolor(IFormView parameterView, long focusID) {
        // The row index comes from the entry's seq value and is -1 when the focus id is not in the
        // grid.
        int entryEntityRow = getInstance().getEntryEntityRow(focusID, parameterView);
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) parameterView.getControl("treeentryentity");
        // Selection is read before updateView refreshes the grid, so it can be passed back to
        // selectRows along with the focus row.
        int[] selectRows = treeEntryGrid.getSelectRows();
        parameterView.updateView("treeentryentity");
        treeEntryGrid.selectRows(selectRows, entryEntityRow);
        treeEntryGrid.setRowBackcolor("#e5ffe5", new int[] { entryEntityRow });
    }
    public void dealEbMembSearch(Long model, Long dimension, String focusID, String entityname, boolean isCol, IFormView parameterView) {
        // The focus id is then put at index 0; removeExistNodeForSearchShow reads later list
        // positions as entries higher up the tree.
        List<String> parentlist = SearchHelper.getOrgParentNodeList(model, dimension, focusID, entityname);
        Set<String> allShowRowid = new HashSet();
        allShowRowid.add(String.valueOf(focusID));
        parentlist.add(0, focusID);
        // Gives the grid rows of loaded chain members and trims the list so it ends at the deepest
        // loaded one.
        List<Integer> matchRowIndex = removeExistNodeForSearchShow(parentlist, parameterView.getModel().getEntryEntity("treeentryentity"));
        // Size 1 means the focus row is already loaded: its row, the last match, is selected and
        // the rows matched before it are expanded.
        if (parentlist.size() == 1) {
            TreeEntryGrid entryGrid = (TreeEntryGrid) parameterView.getControl("treeentryentity");
            entryGrid.selectRows(matchRowIndex.get(matchRowIndex.size() - 1).intValue());
            matchRowIndex.remove(matchRowIndex.size() - 1);
            int[] pRowIndexs = new int[matchRowIndex.size()];
            for (int i = 0; i < matchRowIndex.size(); i++) {
                pRowIndexs[i] = matchRowIndex.get(i).intValue();
            }
            entryGrid.expandOne(pRowIndexs);
            return;
        } else {
            // The focus is removed, leaving the ancestors from the nearest parent up to the
            // deepest loaded one. Example: after trimming to [F, P1, P2] this gives [P1, P2],
            // children of P2 then P1 are collected, and rows go in under P2's row.
            parentlist.remove(0);
            QFilter qcd = new QFilter("dimension", "=", dimension);
            // Collecting every child of each ancestor lets the whole sibling level show around the
            // path, not only the path itself.
            for (int i = parentlist.size() - 1; i >= 0; i--) {
                String parentid = parentlist.get(i);
                QFilter qf1 = new QFilter("parent", "=", Long.parseLong(parentid));
                DynamicObjectCollection theSameLevel = QueryServiceHelper.query(entityname, "id", new QFilter[] { qcd, qf1 });
                if (theSameLevel != null && theSameLevel.size() > 0) {
                    for (DynamicObject dy : theSameLevel) {
                        allShowRowid.add(dy.getString("id"));
                    }
                }
            }
            // The deepest loaded ancestor is included as well, and its id and row anchor the
            // insert.
            allShowRowid.add(parentlist.get(parentlist.size() - 1));
            // Rows are inserted only when some chain member was found in the grid.
            if (CollectionUtils.isNotEmpty(matchRowIndex)) {
                insertAndRefreshTreeEntry(parameterView, allShowRowid, entityname, Long.parseLong(focusID), isCol,
                        matchRowIndex.get(matchRowIndex.size() - 1).intValue(), parentlist.get(parentlist.size() - 1));
            }
        }
    }
    private void insertAndRefreshTreeEntry(IFormView parameterView, Set<String> allShowRowid, String entityname, long focusID, boolean col, int parentRow,
                                           String parentId) {
        // One query reads the focus, every collected sibling and the anchor ancestor together.
        QFilter qf2 = new QFilter("id", "in", allShowRowid.toArray());
        String selectFields = getSelectMemberFields();
        DynamicObjectCollection membercolls = QueryServiceHelper.query(entityname, selectFields, new QFilter[] { qf2 });
        if (membercolls.size() == 0) {
            return;
        }
        List<String> properties = getPropertiesAndLeaf();
        // Rows are filled below the anchor row; the returned index is the focus member's row.
        int focusrow = SearchHelper.fillTreeEntryEntity(parameterView.getModel(), membercolls, properties, String.valueOf(focusID), parentRow,
                parentId);
        TreeEntryGrid treeEntry = (TreeEntryGrid) parameterView.getControl("treeentryentity");
        parameterView.updateView("treeentryentity");
        // Returns the row indexes on the path to the focus row, which are expanded further down.
        int[] eids = TreeEntryEntityUtils.focus(parameterView.getModel(), focusrow);
        // When col is true, row 0 is collapsed before the path is expanded again.
        if (col) {
            treeEntry.collapse(0);
        }
        // Collapses the rows that follow the anchor, counting one fewer than the queried records,
        // then expands only the focus path.
        collapseExpNode(parentRow + 1, membercolls.size() - 1, treeEntry);
        treeEntry.expandOne(eids);
        treeEntry.selectRows(focusrow);
    }
    private List<String> getPropertiesAndLeaf() {
        // copy, the shared property list is fixed-size
        List<String> list = new ArrayList<>(getProperties());
        list.add("isleaf");
        return list;
    }



    private List<String> getProperties() {
        return proArr;
    }
    public static List<Integer> removeExistNodeForSearchShow(List<String> parentlist, DynamicObjectCollection currentRowObjs) {
        // Rows are scanned from top to bottom; currentIndex is the list position of the last chain
        // member matched, and starts past the end of the list.
        int rowIndex = 0;
        int lastIndex = parentlist.size();
        int currentIndex = lastIndex;
        List<Integer> pRowIndexs = new ArrayList<>();
        if (!currentRowObjs.isEmpty()) {
            for (DynamicObject row : currentRowObjs) {
                String rowId = row.getString("id");
                // List position 0 is the focus, and larger positions are expected to be higher in
                // the tree.
                if (parentlist.contains(rowId)) {
                    // A matched row higher in the list than the previous match means the grid
                    // order no longer fits the chain, so the user is asked to refresh.
                    if (parentlist.indexOf(rowId) > currentIndex) {
                        throw new KDBizException(ResManager.loadKDString("成员结构已发生变化，请刷新。", "DataSetListPlugin_69", "epm-eb-formplugin"));
                    }
                    pRowIndexs.add(rowIndex);
                    currentIndex = parentlist.indexOf(rowId);
                }
                // Once the focus itself is matched, nothing further down the grid is needed.
                if (currentIndex == 0) {
                    break;
                }
                rowIndex++;
            }
        }
        // Throws when the deepest match is the last list entry and the list has more than one
        // entry. Example: list [F, P1, P2, R] with only R in the grid gives currentIndex 3 and
        // throws.
        if (currentIndex == lastIndex - 1 && lastIndex != 1) {
            throw new KDBizException(ResManager.loadKDString("成员结构已发生变化，请刷新。", "DataSetListPlugin_69", "epm-eb-formplugin"));
        }
        // Entries beyond the deepest match are dropped, so the list ends at the deepest loaded
        // node. Example: [F, P1, P2, R] with R and P2 loaded gives currentIndex 2 and [F, P1, P2];
        // with no match, currentIndex stays at the size and nothing is dropped.
        for (int i = lastIndex - 1; i >= 0; i--) {
            if (currentIndex < i) {
                parentlist.set(i, null);
            }
        }
        // Entries are nulled in the loop and removed afterwards, so list positions do not shift
        // while the loop runs.
        parentlist.removeIf(Objects::isNull);
        return pRowIndexs;
    }

    protected String getSelectMemberFields() {
        // The alias "id as memberid" returns the id a second time under another field name.
        return "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier,modifyTime,isleaf,level ,description ,accounttype,drcrdirect";
    }
    private String getCurrentNodeId(IFormView parameterView) {
        TreeView treeView = (TreeView) parameterView.getControl("treeviewap");
        // Returns "0" without the tree control; with the control present, the focus node id may be
        // null.
        if (treeView != null) {
            return treeView.getTreeState().getFocusNodeId();
        } else {
            return "0";
        }
    }
    public Long getAndCacheDimId(IFormView parameterView) {
        // The account dimension id is looked up once per page and then taken from the page cache.
        String dimId = parameterView.getPageCache().get("KEY_DIM_ID");
        if (dimId != null) {
            return Long.valueOf(dimId);
        }
        QFilter modelQf = new QFilter("model", "=", getModelId(parameterView));
        QFilter numberQf = new QFilter("number", "=", "Account");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter[] { modelQf, numberQf });

        // A missing dimension returns 0 and is not cached, so later calls query again.
        if (dynamicObject == null) {
            return 0L;
        }
        dimId = dynamicObject.getString("id");
        parameterView.getPageCache().put("KEY_DIM_ID", dimId);
        return Long.valueOf(dimId);
    }


    public Long getModelId(IFormView parameterView) {
        // Reads the id picked in the form's "model" F7 field.
        return UserSelectUtil.getF7SelectId(parameterView, "model");
    }


    public void searchMember(Long breakId, IFormView formView) {
        // Loads the enabled members of the current dimension or view, ordered by level and dseq.
        DynamicObjectCollection members = getAllSearchMember(formView);
        Map<Long, DynamicObject> map = new HashMap<>(members.size());
        for (DynamicObject member : members) {
            map.put(member.getLong("id"), member);
        }
        // Groups members by parent id and sorts each group with the dseq comparator, so the first
        // group with parent 0 supplies the root.
        Map<Long, List<DynamicObject>> parentKeyMap = members.stream().collect(Collectors.groupingBy(m -> m.getLong("parent")));
        for (Map.Entry<Long, List<DynamicObject>> entry : parentKeyMap.entrySet()) {
            entry.getValue().sort(TreeEntryEntityUtils.getMembDseqComparator());
        }
        DynamicObject root = parentKeyMap.get(0L).get(0);
        // Members whose parent is not among the loaded members are regrouped under the root's key
        // in parentKeyMap.
        for (DynamicObject member : members) {
            Long parentId = member.getLong("parent");
            if (parentId == 0L) {
                continue;
            }
            if (!map.containsKey(parentId)) {
                List<DynamicObject> noParentMembers = parentKeyMap.get(parentId);
                if (noParentMembers == null) {
                    continue;
                }
                parentKeyMap.remove(parentId);
                Long rootId = root.getLong("id");
                List<DynamicObject> twolevel = parentKeyMap.computeIfAbsent(rootId, k -> new ArrayList<>(10));
                twolevel.addAll(noParentMembers);

            }
        }
        List<Long> parentList = new ArrayList<>(16);
        // Builds the chain from breakId upward, e.g. member M with parent P under root R gives [M,
        // P, R].
        findHasLoadParent(map, breakId, parentList, root.getLong("id"));
        List<Integer> expendRows = new ArrayList<>(parentList.size());
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) formView.getControl("treeentryentity");
        // Ancestors are expanded from the top down, skipping index 0, because each expansion
        // inserts the child rows whose indexes the next step looks up.
        for (int i = parentList.size() - 1; i > 0; i--) {
            Long parentId = parentList.get(i);
            int rowIndex = getEntryEntityRow(parentId, formView);
            expendRows.add(rowIndex);
            expendOneEvevt(rowIndex, treeEntryGrid, formView);
        }

        // Index 0 of the chain is breakId itself, so this is the row to select.
        int row = getEntryEntityRow(parentList.get(0), formView);
        // Selection is read before updateView so the earlier selection can be kept alongside the
        // found row.
        int[] selectRows = treeEntryGrid.getSelectRows();
        formView.updateView("treeentryentity");
        treeEntryGrid.expandOne(expendRows.stream().mapToInt(Integer::intValue).toArray());
        treeEntryGrid.selectRows(selectRows, row);
        treeEntryGrid.setRowBackcolor("#e5ffe5", new int[] { row });
        IFormView parentView = formView.getParentView();
        // Unlike searchAccount, the parent view is checked for null before sending actions.
        if (parentView != null) {
            parentView.sendFormAction(formView);
        }
    }

    private DynamicObjectCollection getAllSearchMember(IFormView formView) {
        DimManagerInfo dimInfo = getDimManagerInfo(formView);
        long modelId = dimInfo.getModel().getId();
        long dimensionId = dimInfo.getDimension().getId();
        // The entity to query starts as the dimension's member model and switches to
        // "eb_viewmember" only in the view branch.
        String memberKey = dimInfo.getDimension().getMembermodel();
        Long viewId = dimInfo.getViewId();
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("dimension", "=", dimensionId);
        qfBuilder.add("enable", "=", "1");
        qfBuilder.add("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex());
        String selectFields = "id,name,number,parent,dseq";
        // ChangeType reads the member table filtered to its view, defaulting to the base view, or
        // to view 0.
        if (isChangeType(dimInfo)) {
            if (IDUtils.isNull(viewId)) {
                viewId = DimensionViewServiceHelper.getInstance().queryBaseViewId(modelId, dimensionId);
            }
            qfBuilder.add(new QFilter("view", "=", viewId).or("view", "=", 0L));
        } else if (isEntity(dimInfo) && IDUtils.isNull(viewId)) {
            qfBuilder.add(new QFilter("offsetsource", "!=", "2"));
        } else if (IDUtils.isNotNull(viewId)) {
            qfBuilder.add("view", "=", viewId);
            memberKey = "eb_viewmember";
        }
        return QueryServiceHelper.query(memberKey, selectFields, qfBuilder.toArray(), "level , dseq");
    }
    public void expendOneEvevt(int row, TreeEntryGrid treeEntry, IFormView formView) {
        // A synthetic node event for the row lets the children load the same way as when a node is
        // expanded by hand.
        TreeNodeEvent treeNodeEvent = new TreeNodeEvent(treeEntry);
        treeNodeEvent.setRowKey(row);
        queryTreeNodeChildren(treeNodeEvent, formView);

        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) formView.getControl("treeentryentity");
        DynamicObjectCollection entity = formView.getModel().getEntryEntity("treeentryentity");
        // Default selection here uses the "viewtree" control, while searchAccount uses
        // "treeviewap".
        TreeView treeView = (TreeView) formView.getControl("viewtree");
        String number = getDimManagerInfo(formView).getDimension().getNumber();
        new MainSubModelHelper().setDefaultSelectedData(false, null, formView, treeEntryGrid,
                treeView, formView.getModel(), entity, number);
    }

    public void queryTreeNodeChildren(TreeNodeEvent evt, IFormView formView) {
        DimManagerInfo dimInfo = getDimManagerInfo(formView);
        // rowKey is a 0-based grid row index.
        int rowKey = evt.getRowKey();
        int entryRowCount = formView.getModel().getEntryRowCount("treeentryentity");
        DynamicObject parent = formView.getModel().getEntryRowEntity("treeentryentity", rowKey);
        if (parent == null) {
            return;
        }
        long parentId = parent.getLong("id");
        // The next row exists only when rowKey + 2 <= count; e.g. with 5 rows, rowKey 4 gives 6 >
        // 5 and no next row.
        DynamicObject next = (rowKey + 2 > entryRowCount) ? null : formView.getModel().getEntryRowEntity("treeentryentity", rowKey + 1);
        // A next row that is this parent's child and has a number means children are already
        // loaded, so nothing is queried or inserted; a next row with an empty number does not
        // count.
        if (next != null && next.getLong("pid") == parentId && StringUtils.isNotEmpty(next.getString("number"))) {
            return;
        }
        // Filters, entity and fields follow the dimension type and view in the same way as the
        // helper methods below.
        QFBuilder builder = getQueryChildrenBuilder(dimInfo, parent);
        DynamicObjectCollection _members = QueryServiceHelper.query(getEntityNumber(dimInfo),
                getSelectFields(dimInfo), builder.toArray(), "dseq,number");

        // A null query result becomes an empty array, so the insert and collapse steps still run
        // with zero rows.
        DynamicObject[] members = (_members != null) ? (DynamicObject[]) _members.toArray(new DynamicObject[_members.size()])
                : new DynamicObject[0];
        // Children are inserted directly below rowKey with parentId as their parent.
        TreeEntryEntityUtils.batchInsertTreeEntryRows(formView.getModel(), members, getProperties(dimInfo),
                rowKey, parentId);

        TreeEntryGrid treeEntry = (TreeEntryGrid) formView.getControl("treeentryentity");
        int[] selectRows = treeEntry.getSelectRows();
        formView.updateView("treeentryentity");
        formView.getModel().updateCache();
        // Each new child row is collapsed, so the next level stays hidden until it is expanded.
        collapseExpNode(rowKey + 1, members.length, treeEntry);
        // A main model keeps the existing selection and adds the parent row; otherwise only the
        // parent row stays selected.
        if (MainSubModelService.getInstance().isMainModel(formView)) {
            treeEntry.selectRows(selectRows, rowKey);
        } else {
            treeEntry.selectRows(rowKey);
        }

    }
    private void collapseExpNode(int beginRow, int rowCount, TreeEntryGrid entryGrid) {
        // Zero rows is a no-op, so no empty collapse call is sent.
        if (rowCount == 0) {
            return;
        }
        // Row indexes are consecutive, from beginRow up to beginRow + rowCount - 1.
        int[] allRowIndexs = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            allRowIndexs[i] = beginRow + i;
        }
        entryGrid.collapseOne(allRowIndexs);
    }
    public QFBuilder getQueryChildrenBuilder(DimManagerInfo dimInfo, DynamicObject parent) {
        long modelId = dimInfo.getModel().getId();
        long dimensionId = dimInfo.getDimension().getId();
        // Only direct children of this parent are matched, with the same enabled and member-source
        // rules as getAllSearchMember.
        long parentId = parent.getLong("id");
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("dimension", "=", dimensionId);
        builder.add("parent", "=", parentId);
        builder.add("enable", "=", "1");
        builder.add("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex());
        // A missing view is treated as id 0, which leads to the base-view lookup for ChangeType.
        long viewId = (dimInfo.getView() != null) ? dimInfo.getView().getId().longValue() : 0L;
        // The view branch is checked before the Entity branch, so an Entity dimension with a view
        // gets the view filter, not the offsetsource one.
        if (isChangeType(dimInfo)) {
            if (IDUtils.isNull(viewId)) {
                viewId = DimensionViewServiceHelper.getInstance().queryBaseViewId(modelId, dimInfo.getDimension().getId());
            }
            builder.add(new QFilter("view", "=", viewId).or("view", "=", 0L));
        } else if (dimInfo.getView() != null && IDUtils.isNotNull(viewId)) {
            builder.add("view", "=", viewId);
        } else if (isEntity(dimInfo) && IDUtils.isNull(viewId)) {
            builder.add(new QFilter("offsetsource", "!=", "2"));
        }
        return builder;
    }

    protected String[] getProperties(DimManagerInfo dimInfo) {
        List<String> showList = null;
        if (dimInfo.getView() != null && IDUtils.isNotNull(dimInfo.getView().getId())) {
            // A copy is made because the list is edited below, and a list from Arrays.asList does
            // not allow remove.
            showList = new ArrayList<>(Arrays.asList(ViewShowProperyEnum.getShowList(dimInfo.getDimension().getMembermodel())));
        } else {
            DimShowPropertyEnum showProp = DimShowPropertyEnum.getEnumBySign(dimInfo.getDimension().getMembermodel());
            showList = new ArrayList<>(Arrays.asList(showProp.getShowlist()));
        }
        // The Entity dimension never shows the "orgcata" column.
        if (dimInfo.getDimension().getNumber().equals(SysDimensionEnum.Entity.getNumber())) {
            showList.remove("orgcata");
        }
        return showList.toArray(new String[0]);
    }

    protected String getSelectFields(DimManagerInfo dimInfo) {
        String entityNumber = dimInfo.getDimension().getMembermodel();
        // ChangeType always uses member-model fields, even when a view is set, which matches
        // getEntityNumber.
        if (dimInfo.getView() == null || IDUtils.isNull(dimInfo.getView().getId()) || isChangeType(dimInfo)) {
            return MemberSelectFields.getSelectFields(entityNumber);
        }
        return ViewMemberSelectFieldsEnum.getSelectFields(entityNumber);
    }
    public String getEntityNumber(DimManagerInfo dimInfo) {
        // No view, or ChangeType, reads the dimension's member model; every other case reads
        // "eb_viewmember".
        if (IDUtils.isNull(dimInfo.getViewId()) || isChangeType(dimInfo)) {
            return dimInfo.getDimension().getMembermodel();
        }
        return "eb_viewmember";
    }

    public boolean isChangeType(@NotNull DimManagerInfo dimInfo) {
        // Dimension type is decided only by comparing the dimension number with a fixed string.
        return "ChangeType".equals(dimInfo.getDimension().getNumber());
    }
    public boolean isEntity(@NotNull DimManagerInfo dimInfo) {
        return "Entity".equals(dimInfo.getDimension().getNumber());
    }

    /**
     * Linear scan over the grid rows; the first row with this id wins.
     */
    public int getEntryEntityRow(Long id, IFormView formView) {
        DynamicObjectCollection entryEntity = formView.getModel().getEntryEntity("treeentryentity");
        for (DynamicObject object : entryEntity) {
            if (id == object.getLong("id")) {
                // seq is 1-based, so seq 1 maps to row index 0; -1 below means the id is not in
                // the grid.
                return object.getInt("seq") - 1;
            }
        }
        return -1;
    }

    /**
     * Recursively appends ids from the given member up to the top; the list order is starting
     * member first, topmost last.
     */
    public void findHasLoadParent(Map<Long, DynamicObject> map, Long id, List<Long> parentList, Long rootId) {
        // The id is added before the lookup, so an id missing from the map still ends up as the
        // only entry.
        parentList.add(id);
        DynamicObject object = map.get(id);
        if (object != null) {
            Long parentId = object.getLong("parent");
            // A member with parent 0 is a root and ends the chain, having already been added.
            if (parentId == 0L) {
                return;
            }
            DynamicObject parent = map.get(parentId);
            // A parent missing from the loaded members is replaced by the root id, which closes
            // the chain.
            if (parent == null) {
                //没找到父节点,挂到根节点
                parentList.add(rootId);
                return;
            }
            findHasLoadParent(map, parentId, parentList, rootId);
        }

    }
}
