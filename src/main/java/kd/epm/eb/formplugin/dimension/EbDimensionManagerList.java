/*
 * Manages the members of a dimension in a tree grid, on top of a base dimension manager. It adds
 * case-insensitive member search with previous/next navigation, hides some system dimensions,
 * filters members by the user's view permission, and shows or hides the add-period button. A
 * search builds a complete member tree, shared members included, and collects the matches in tree
 * order. It then walks the focused match's chain of loaded parents so it can expand grid rows from
 * the root downward before selecting the match. The focus id and the serialized match list stay in
 * the page cache, where the up/down button handler reads them. Handlers that use the inherited
 * dimInfo reload it from the cache first and store it back afterwards.
 */
package kd.epm.eb.formplugin.dimension;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.EbDimOperationEnum;
import kd.epm.eb.common.enums.dimensionEnums.EbDimShowPropertyEnum;
import kd.epm.eb.common.enums.dimensionEnums.EbMemberSelectFields;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

public class EbDimensionManagerList extends BaseDimensionManager {
    /**
     * Keys for the previous-result button, the next-result button and the search box.
     * memberSearchOperate also compares the first two as literal strings, so renaming one needs
     * both places changed.
     */
    private static final String MEMBER_PREVIOUS = "upmember";
    private static final String MEMBER_DOWN = "downmember";
    private static final String SEARCH_MEMBER = "searchmember";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(MEMBER_PREVIOUS, MEMBER_DOWN);
        Search searchMember = this.getControl(SEARCH_MEMBER);
        searchMember.addEnterListener(this);

        this.addF7SelectListener(this, "model");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Both buttons start hidden and disabled for new data; setBtnVisible can make
        // btn_addperiod visible again for a period member tree.
        this.getView().setVisible(Boolean.FALSE, "btn_addperiod", "btn_customproperty");
        this.getView().setEnable(Boolean.FALSE, "btn_addperiod", "btn_customproperty");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        super.hyperLinkClick(evt);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // dimInfo is refreshed from the cache before navigation uses it and written back at the
        // end, so later events see the same state.
        dimInfo = getDimManagerInfo();// 取缓存
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case MEMBER_PREVIOUS:
            case MEMBER_DOWN:
                this.memberSearchOperate(key);
                break;

        }

        this.cacheDimManagerInfo();// 存缓存
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Only the add-period dialog is handled here: the statuses it returns are removed from the
        // model, then the member grid is reloaded.
        switch (actionId) {
            case "btn_addperiod":
                this.updatePeriodStatus(evt);
                this.refreshMember();
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
    }

    /**
     * Numbers of the Process, Scenario and DataType system dimensions, returned by getHideDims for
     * every instance because the set is static.
     */
    public static final Set<String> hideEbDims = new HashSet<>();

    static {
        hideEbDims.add(SysDimensionEnum.Process.getNumber());
        hideEbDims.add(SysDimensionEnum.Scenario.getNumber());
        hideEbDims.add(SysDimensionEnum.DataType.getNumber());
    }

    @Override
    protected Set<String> getHideDims() {
        return hideEbDims;
    }

    @Override
    protected QFBuilder getQueryMemberBuilder(DimManagerInfo dimInfo) {
        QFBuilder builder = super.getQueryMemberBuilder(dimInfo);
        // Non-admins see only members they may view; admins of a virtual dimension still see only
        // levels 1 and 2.
        if (!isModelAdmin(dimInfo)) {// 非模型管理员过滤可见权限的成员
            builder.add("id", "in", getBaseViewHasPermMemberIds(dimInfo, isVirtual(dimInfo)));
        } else {
            // 管理员还是需要过滤一部分不需要显示的数据：比如没有独立结构的，只取1,2级
            if (isVirtual(dimInfo)) {
                builder.add("level", "in", new int[]{1, 2});
            }
        }
        // The Entity dimension never lists the member numbered RatePreset; getAllSearchMember
        // applies the same exclusion, so search results match the grid.
        if ("Entity".equals(dimInfo.getDimension().getNumber())) {
            builder.add("number", "!=", "RatePreset");
        }
        return builder;
    }

    @Override
    protected String getSelectFields(DimManagerInfo dimInfo) {
        return EbMemberSelectFields.getSelectFields(dimInfo.getDimension().getMembermodel());
    }

    @Override
    protected String[] getProperties(DimManagerInfo dimInfo) {
        EbDimShowPropertyEnum showProp = EbDimShowPropertyEnum.getEnumBySign(dimInfo.getDimension().getMembermodel());
        return showProp.getShowlist();
    }

    @Override
    protected void setBtnVisible(DimManagerInfo dimInfo) {
        super.setBtnVisible(dimInfo);
        String memberKey = dimInfo.getDimension().getMembermodel();

        // For a period member tree the button shows only while the model still has period
        // statuses; an empty list hides it.
        if ("epm_periodmembertree".equals(memberKey)){
            if(dimInfo.getModel().getPeriodStatus().size() == 0){
                getView().setVisible(Boolean.FALSE, "btn_addperiod");
            }else{
                getView().setVisible(Boolean.TRUE, "btn_addperiod");
            }

        }
    }
    @Override
    protected String[] getOperateKeys(String entityNumber) {
        return EbDimOperationEnum.getOperateKeys(entityNumber);
    }

    @Override
    protected String[] getOperateAllKeys() {
        return EbDimOperationEnum.ALL.getOperateKeys();
    }

    @Override
    public void search(SearchEnterEvent evt) {
        super.search(evt);
    }

    @Override
    void doSearch(SearchEnterEvent evt) {

        // getSearchResult lowercases number and name before matching, so lowercasing here makes
        // the substring search case-insensitive.
        String text = evt.getText().trim().toLowerCase();
        this.searchMember(text);
    }

    private void searchMember(String text) {

        // A null root means no member carries the dimension's own number; the search then ends
        // without any message.
        TreeNode root = getAllSearchMember();
        if (root == null) {
            return;
        }
        List<String> searchResult = new ArrayList<>(10);
        this.getSearchResult(searchResult, root, text);
        if (searchResult.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到匹配项。", "EbDimensionManagerList_34", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Focus defaults to the first match in tree order. If the selected member, or a member
        // under it, matches, that one wins: with member 100 selected and its child 105 matching,
        // the focus is 105.
        String focusId = searchResult.get(0);//当前聚焦的数据
        long selectMemberId = this.getSelectMemberId();
        String matchId = findMatchChild(root, String.valueOf(selectMemberId), searchResult);
        if (matchId != null) {
            focusId = matchId;
        }
        //获取entryentity已经加载到的父节点
        List<String> parentList = new ArrayList<>(16);
        // parentList is filled with the focus id first and then each ancestor up to the root.
        this.findHasLoadParent(root, focusId, parentList);
        List<Integer> expendRows = new ArrayList<>(parentList.size());
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        //从根节点展开
        for (int i = parentList.size() - 1; i > 0; i--) {
            String parentId = parentList.get(i);
            int rowIndex = this.getEntryEntityRow(parentId);
            expendRows.add(rowIndex);
            this.expendOneEvevt(rowIndex, treeEntryGrid);
        }
        // The focus row is looked up only after the expansions, because before them it may not be
        // loaded and the lookup would give -1.
        int row = getEntryEntityRow(parentList.get(0));
        this.getView().updateView("treeentryentity");
        treeEntryGrid.expandOne(expendRows.stream().mapToInt(Integer::intValue).toArray());
        treeEntryGrid.selectRows(row);
        this.getPageCache().put("currentFocus", focusId);
        // memberSearchOperate reads this Base64-serialized list and the focus id to step through
        // the same results.
        this.getPageCache().put("searchResult", SerializationUtils.serializeToBase64(searchResult));
    }

    /**
     * 在搜索结果中定位上一个或下一个
     */
    private void memberSearchOperate(String key) {
        // If no search has run yet, one of these entries is missing and the buttons do nothing.
        String focusid = this.getPageCache().get("currentFocus");
        String result = this.getPageCache().get("searchResult");
        if (focusid == null || result == null) {
            return;
        }
        List<String> searchResult = (List<String>) SerializationUtils.deSerializeFromBase64(result);
        // A focus id that is absent from the stored list shows a failure tip and leaves the
        // selection unchanged.
        int i = searchResult.indexOf(focusid);
        if (i == -1) {
            this.getView().showTipNotification(ResManager.loadKDString("搜索失败。", "EbDimensionManagerList_35", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // The index moves by one and stops at either end with a tip; it never wraps around. With
        // three results and focus at index 2, "down" reports the last record.
        if ("upmember".equals(key)) {
            if (--i < 0) {
                getView().showTipNotification(
                        ResManager.loadKDString("已经是第一条", "EbDimensionManagerList_36", "epm-eb-formplugin", new Object[0]));
                return;
            }
        } else if ("downmember".equals(key)) {
            if (++i > searchResult.size() - 1) {
                getView().showTipNotification(
                        ResManager.loadKDString("这是最后一条记录。", "EbDimensionManagerList_37", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }
        focusid = searchResult.get(i);

        // The tree is rebuilt from a fresh query, then expanded from the root down and selected
        // the same way as in searchMember.
        TreeNode root = getAllSearchMember();
        List<String> parentList = new ArrayList<>(16);
        this.findHasLoadParent(root, focusid, parentList);
        List<Integer> expendRows = new ArrayList<>(parentList.size());
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        for (int j = parentList.size() - 1; j > 0; j--) {
            String parentId = parentList.get(j);
            int rowIndex = this.getEntryEntityRow(parentId);
            expendRows.add(rowIndex);
            this.expendOneEvevt(rowIndex, treeEntryGrid);
        }
        this.getView().updateView("treeentryentity");
        treeEntryGrid.expandOne(expendRows.stream().mapToInt(Integer::intValue).toArray());
        treeEntryGrid.selectRows(this.getEntryEntityRow(parentList.get(0)));
        this.getPageCache().put("currentFocus", focusid);
    }

    /**
     * 根据成员的id获取最近的分配的ROW
     */
    private int getEntryEntityRow(String id) {

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        for (DynamicObject object : entryEntity) {
            if (id.equals(object.getString("id"))) {
                // seq is 1-based while grid rows are 0-based; an id that is not yet loaded in the
                // grid gives -1.
                return object.getInt("seq") - 1;
            }
        }
        return -1;
    }

    /**
     * 获取已经加载的父节点
     */
    private void findHasLoadParent(TreeNode root, String id, List<String> parentList) {
        if (root == null || id == null || parentList == null) {
            return;
        }
        parentList.add(id);
        // The node is found by searching the whole tree from root; if the id is not found, the
        // list keeps just that id.
        TreeNode node = root.getTreeNode(id, 20);
        if (node != null) {
            String parentId = node.getParentid();
            // The root's parent id was set to "0" in getAllSearchMember, so the chain stops once
            // the root has been added.
            if ("0".equals(parentId)) {
                return;
            }
            TreeNode parent = root.getTreeNode(parentId, 20);
            // If a parent is missing from the built tree, the chain jumps straight to the root, so
            // expansion still starts from the top.
            if (parent == null) {
                parentList.add(root.getId());
                return;
            }
            this.findHasLoadParent(root, parentId, parentList);
        }
    }

    /**
     * 查询可搜索的成员（含共享成员）并构建成员树
     */
    private TreeNode getAllSearchMember() {
        long modelId = dimInfo.getModel().getId();
        long dimensionId = dimInfo.getDimension().getId();
        String memberKey = dimInfo.getDimension().getMembermodel();
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("dimension", "=", dimensionId);
        // Unlike the grid query, this one has no level limit for virtual dimensions and asks for
        // permitted ids with isVirtual false; it reads only enabled members of this model and
        // dimension.
        qfBuilder.add("enable", "=", "1");

        if (!isModelAdmin(dimInfo)) {// 非模型管理员过滤可见权限的成员
            qfBuilder.add("id", "in", getBaseViewHasPermMemberIds(dimInfo, false));
        }
        if ("Entity".equals(dimInfo.getDimension().getNumber())) {
            qfBuilder.add("number", "!=", "RatePreset");
        }
        String selectFields = "id,name,number,parent,dseq";
        DynamicObjectCollection query = QueryServiceHelper.query(memberKey, selectFields,
                qfBuilder.toArray(), "level,dseq");

        TreeNode root = null;
        Map<String, TreeNode> members = new HashMap<>(query.size());
        for (DynamicObject member : query) {
            String number = member.getString("number");
            TreeNode node = TreeNodeUtils.createTreeNodeByObject(member, number, new String[]{"id", "name", "number", "parent", "dseq"});
            members.put(member.getString("id"), node);
            // The root is the first member whose number equals the dimension's number; rows come
            // sorted by level then dseq, so a level-1 member is met first.
            if (root == null) {
                if (dimInfo.getDimension().getNumber().equals(number)) {
                    root = node;
                }
            }
        }
        if (root == null) {
            return null;
        }

        String shareFields = "id,number,name,parent,dseq,storagetype,isleaf,modifier.name as modifier,modifytime";
        Map<String, List<TreeNode>> shareMembers = DimensionServiceHelper.queryShareMemberGroupByParentId(modelId, dimensionId, shareFields);
        // Marking the root with parent "0" is what ends the upward walk in findHasLoadParent.
        root.setParentid("0");
        // Shared members are grouped by parent id and hung under their parents in the tree used
        // for searching.
        return TreeNodeUtils.createTreeContainShare(members, root, shareMembers);
    }

    private String findMatchChild(TreeNode root, String id, List<String> searchResult) {

        // Depth-first: the member itself wins if it matched, otherwise the first matching
        // descendant in child order; null when nothing matches or the id is not in the tree.
        if (searchResult.contains(id)) {
            return id;
        }
        TreeNode treeNode = root.getTreeNode(id, 20);
        if (treeNode != null) {
            List<TreeNode> children = treeNode.getChildren();
            if (children != null) {
                for (TreeNode child : children) {
                    String temp = this.findMatchChild(child, child.getId(), searchResult);
                    if (temp != null) {
                        return temp;
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void setHyperLink(Long viewId) {
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        // Only the BudgetPeriod dimension makes its number column a hyperlink; every other
        // dimension leaves the column unchanged.
        if ("BudgetPeriod".equals(dimInfo.getDimension().getNumber())) {
            treeEntryGrid.setColumnProperty("number", "ln", Boolean.TRUE);
        }
    }

    private void getSearchResult(List<String> searchResult, TreeNode root, String text) {
        if (searchResult == null || root == null) {
            return;
        }
        String id = root.getId();
        // Pre-order traversal, so a parent is listed before its children. An empty search text
        // matches every node that has a non-empty number or name, because contains("") is true.
        Map<String, Object> data = (HashMap) root.getData();
        String _number = (String) data.get("number");
        String _name = (String) data.get("name");
        if ((StringUtils.isNotEmpty(_number) && _number.toLowerCase().contains(text))
                || (StringUtils.isNotEmpty(_name) && _name.toLowerCase().contains(text))) {
            searchResult.add(id);
        }
        final List<TreeNode> children = root.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                this.getSearchResult(searchResult, child, text);
            }
        }

    }

    /**
     * 展开一个节点
     */
    private void expendOneEvevt(int row, TreeEntryGrid treeEntry) {
        // A tree-node expand event for the row is simulated so that queryTreeNodeChildren loads
        // that row's children into the grid.
        TreeNodeEvent treeNodeEvent = new TreeNodeEvent(treeEntry);
        treeNodeEvent.setRowKey(row);
        queryTreeNodeChildren(treeNodeEvent);
    }

    private void updatePeriodStatus(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // Closing the dialog without return data leaves the statuses and the button as they are.
        if (returnData == null)
            return;
        dimInfo = getDimManagerInfo();// 取缓存

        List<String> list = SerializationUtils.fromJsonString(returnData.toString(), List.class);
        List<String> periodStatus = dimInfo.getModel().getPeriodStatus();
        // The dialog returns a JSON list of statuses; each returned status is removed from the
        // cached model's list before dimInfo is stored back.
        periodStatus.removeAll(list);
        if(periodStatus.size() == 0){
            this.getView().setVisible(Boolean.FALSE, "btn_addperiod");
        }
        this.cacheDimManagerInfo();// 存缓存
    }

}
