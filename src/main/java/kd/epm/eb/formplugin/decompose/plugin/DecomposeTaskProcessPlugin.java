/*
 * Shows the entity members of one decomposition scheme as a lazily loaded tree grid, with each
 * row's aggregated task status, acceptance date, processing date and modifier. afterCreateNewData
 * reads the scheme id and caches the model, view and business-model ids as strings in the page
 * cache; every later step reads them back from there. initMemberTree builds the root row and its
 * first child level, and queryTreeNodeChildren inserts deeper levels on expansion. Each inserted
 * child gets its status from queryTasks in expendOneLevel. Search and the up/down buttons expand a
 * hit's ancestors by replaying queryTreeNodeChildren, keeping the hit list and current focus in
 * the page cache.
 */
package kd.epm.eb.formplugin.decompose.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 分解任务进度查询
 */
public class DecomposeTaskProcessPlugin extends AbstractFormPlugin implements TreeNodeQueryListener,SearchEnterListener {

    // 分解任务进度查询
    private static final String FORM_DECOMPOSE_TASK = "eb_decompose_task";
    private static final String FORM_DECOMPOSE_SCHEME = "eb_decompose_scheme";
    private static final String TREE_ENTRYENTITY = "treeentryentity";
    private static final String LAST_PROCESS_DATE = "last_process_date";
    private static final String LAST_ACCEPT_DATE = "last_accept_date";
    private static final String MODIFIER = "modifier";
    private static final String BTN_REFRESH= "btn_refresh";
    private static final String PID="pid";
    private static final String ID="id";
    private static final String TOOLBARAP="toolbarap";
    private static final String SEARCH_MEMBER = "searchmember";
    private static final String MEMBER_PREVIOUS="upmember";
    private static final String MEMBER_DOWN="downmember";
    /**
     * Page-cache key for the Base64-serialized list of member ids that matched the last search;
     * memberSearchOperate does nothing while it is absent.
     */
    private static final String CACHE_SEARCHRESULT = "searchResult";
    /**
     * Page-cache key for the matched member id now selected; the code also writes the literal
     * "currentFocus", so the two must stay identical.
     */
    private static final String CACHE_CURRENTFOCUS = "currentFocus";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Wires the toolbar, the search box's enter key and the two navigation buttons to
        // itemClick, search and click.
        TreeEntryGrid treeEntry = getControl(TREE_ENTRYENTITY);
        treeEntry.addCellClickListener(this);
        this.addItemClickListeners(TOOLBARAP);
        final Search searchMember2 = (Search) this.getControl(SEARCH_MEMBER);
        searchMember2.addEnterListener((SearchEnterListener)this);
        addClickListeners("upmember","downmember");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if(BTN_REFRESH.equals(itemKey)){
            refresh();
        }
    }

    /**
     * 刷新
     */
    private void refresh() {
        // Captures the selected row and the expanded node ids before initMemberTree deletes all
        // rows, so both can be restored on the rebuilt tree.
        int focusRowIndex = this.getModel().getEntryCurrentRowIndex(TREE_ENTRYENTITY);
        TreeEntryGrid treeEntry = this.getControl(TREE_ENTRYENTITY);
        List<String> exids = (List) treeEntry.getExpandNodes();
        if (exids == null) {
            exids = new ArrayList<>(10);
        }
        //初始化树
        initMemberTree();
        // Re-fetches the control after the rebuild before loading children into it.
        treeEntry = this.getControl(TREE_ENTRYENTITY);

        List<Integer> rowIndexs = new ArrayList<>(10);
        // The outer loop only bounds the number of passes: each pass re-reads the rows and takes
        // the first row whose id is in exids and that no earlier pass has handled, not the row of
        // exids[i] specifically.
        for (int i = 0; i < exids.size(); i++) {
            int row = -1;
            DynamicObjectCollection objs = this.getModel().getEntryEntity(TREE_ENTRYENTITY);
            for (int j = 0; j < objs.size(); j++) {
                if (exids.contains((objs.get(j)).getString("id"))) {
                    row = j;
                    if (!rowIndexs.contains(row)) {
                        rowIndexs.add(row);
                        break;
                    }
                    // A row already handled must not count as found, so the search goes on to
                    // later rows.
                    row = -1;
                }
            }
            if (row >= 0) {
                Map<String,Object> map = new HashMap<>(16);
                map.put("rowkey", row);
                map.put("id", objs.get(row).get("id"));
                // Asks the grid to load the children of the found row, passing its row key and id.
                treeEntry.loadChildrenData(map);
            }
        }
        // Expands all re-found rows in one call, then restores the old selection index and
        // recolors the status column, since the rows were recreated.
        treeEntry.expandOne(rowIndexs.stream().mapToInt(Integer::intValue).toArray());
        treeEntry.selectRows(focusRowIndex);
        setTreeNodeColor();
    }

    /**
     * 初始化树
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        try {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // The page cache holds strings only, so ids are stored via String.valueOf and parsed
            // back by getSchemeId and getModelId.
            Long schemeId = (Long) formShowParameter.getCustomParam("schemeId");
            this.getPageCache().put("schemeId",String.valueOf(schemeId));
            // When the scheme is not found, no modelId or viewId is cached, so getModelId returns
            // 0 and the tree is built without a view.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(schemeId, FORM_DECOMPOSE_SCHEME);
            if (dynamicObject != null) {
                this.getPageCache().put("modelId",String.valueOf(dynamicObject.getDynamicObject("model").getLong("id")));
                // 获取视图
                DynamicObject entityview = dynamicObject.getDynamicObject("entityview");
                // viewId is cached only when the scheme has an entity view; initMemberTree,
                // queryTreeNodeChildren and getMembersByView treat its absence as "no view".
                if (entityview != null) {
                    Long entityviewId = (Long) entityview.getPkValue();
                    this.getPageCache().put("viewId",String.valueOf(entityviewId));
                }
                // 业务场景
                DynamicObject bizmodel = dynamicObject.getDynamicObject("bizmodel");
                Long businessModelId = (Long) bizmodel.getPkValue();
                if (IDUtils.isNotNull(businessModelId)) {
                    // Cached for the fallback in queryTreeNodeChildren, which looks up the view of
                    // the business model when a member is missing from the scheme view.
                    getPageCache().put("businessModelId",String.valueOf(businessModelId));
                }

            }

            // Must run after the cache writes above, because initMemberTree reads modelId and
            // viewId from the page cache.
            initMemberTree();
        } catch (Exception ex) {
            // Any failure, including during tree building, surfaces as a KDBizException carrying
            // the original message.
            throw new KDBizException(ex.getMessage());
        }
    }

    @Override
    public Long getModelId(){
        String modelId = this.getPageCache().get("modelId");
        // Returns 0 when no model id was cached, such as when the scheme could not be loaded.
        if (modelId == null) {
            return 0L;
        }
        return Long.parseLong(modelId);
    }
    /**
     * 初始化树
     */
    private void initMemberTree() {
        Long modelId = this.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        String viewId = this.getPageCache().get("viewId");
        // Without a cached viewId, the root is looked up with no view.
        Long view = StringUtils.isNotEmpty(viewId) ? Long.valueOf(Long.parseLong(viewId)) : null;
        Member root = modelCache.getRootMember(SysDimensionEnum.Entity.getNumber(), view);
        List<Member> members = new ArrayList<>(10);
        members.add(root);
        // Clears every existing row first, so a refresh rebuilds the tree instead of appending a
        // second copy.
        this.getModel().deleteEntryData(TREE_ENTRYENTITY);
        TreeEntryGrid treeEntry = this.getControl(TREE_ENTRYENTITY);
        //如果存在子节点，则填充根节点
        if (! CollectionUtils.isEmpty(root.getChildrenNotWithCosmic())) {
            IDataModel dataModel = this.getModel();
            // members holds only the root, so exactly one top-level row is created; its pid of 0
            // marks it as top level.
            int[] rows = dataModel.batchCreateNewEntryRow(TREE_ENTRYENTITY, members.size());
            for (int i = 0; i < members.size(); i++) {
                Member member = members.get(i);
                int row = rows[i];
                DynamicObject entryRowEntity = dataModel.getEntryRowEntity(TREE_ENTRYENTITY, row);
                entryRowEntity.set("entitynumber", member.getNumber());
                entryRowEntity.set("entityname", member.getName());
                entryRowEntity.set(ID,member.getId());
                entryRowEntity.set(PID,0);
                // Inserts the root's direct children, with their task status, directly below the
                // root row.
                this.expendOneLevel(dataModel, member, row);
            }
            // Collapses everything and then expands only the root rows, so the first child level
            // is visible and deeper levels load on demand.
            treeEntry.setCollapse(true);
            treeEntry.expandOne(rows);
            setTreeNodeColor();
            this.getView().updateView(TREE_ENTRYENTITY);
        }
    }

    /**
     * 设置字体颜色
     */
    private void setTreeNodeColor(){
        TreeEntryGrid treeEntryGrid = this.getControl(TREE_ENTRYENTITY);
        treeEntryGrid.setCellStyle(this.loadCellStyles());
    }

    /**
     * 展开一层树节点
     * @param dataModel
     * @param member
     * @param row
     */
    private void expendOneLevel(IDataModel dataModel, Member member, int row) {
        // Returns without touching the grid when the member has no children of this kind.
        List<Member> retainList = member.getChildrenNotWithCosmic(true);
        if (CollectionUtils.isEmpty(retainList)) {
            return;
        }
        this.getModel().beginInit();
        // Inserts the children as a block after the parent row; rows[i] is the new index for
        // retainList.get(i).
        int[] rows = dataModel.batchInsertEntryRow(TREE_ENTRYENTITY, row, retainList.size());
        this.getModel().endInit();
        for (int i = 0; i < retainList.size(); i++){
            Member childMember = retainList.get(i);
            DynamicObject entryRowEntity = dataModel.getEntryRowEntity(TREE_ENTRYENTITY, rows[i]);
            entryRowEntity.set("entitynumber", childMember.getNumber());
            entryRowEntity.set("entityname", childMember.getName());
            Long entityId = childMember.getId();
            entryRowEntity.set(ID,entityId);
            entryRowEntity.set(PID,member.getId());
            // Runs one task query per child; the returned map has only the key entityId, so the
            // lookup below uses that same id.
            Map<Long, DynamicObject> dynamicObjectMap = this.queryTasks(this.getSchemeId(), childMember.getId());
            DynamicObject dynamicObject = dynamicObjectMap.get(entityId);
            // The value is null when the scheme has no task for this entity, so the status, dates
            // and modifier stay empty and the row gets the default color.
            if (dynamicObject != null) {
                int status = dynamicObject.getInt("status");
                // DONE and START rows show acceptance date, processing date and modifier; WAIT
                // rows show only the acceptance date.
                if (TaskStatus.DONE.getValue() == status) {
                    entryRowEntity.set("status_name", ResManager.loadKDString("处理完成","DecomposeTaskProcessPlugin_1",
                            "epm-eb-formplugin"));
                    entryRowEntity.set(LAST_ACCEPT_DATE,dynamicObject.getDate("createdate"));
                    entryRowEntity.set(LAST_PROCESS_DATE,dynamicObject.getDate("modifydate"));
                    entryRowEntity.set(MODIFIER, dynamicObject.get("modifier.name"));
                }else if(TaskStatus.START.getValue() == status){
                    entryRowEntity.set("status_name", ResManager.loadKDString("处理中", "DecomposeTaskProcessPlugin_2",
                            "epm-eb-formplugin"));
                    entryRowEntity.set(LAST_ACCEPT_DATE,dynamicObject.getDate("createdate"));
                    entryRowEntity.set(LAST_PROCESS_DATE,dynamicObject.getDate("modifydate"));
                    entryRowEntity.set(MODIFIER, dynamicObject.get("modifier.name"));
                }else if(TaskStatus.WAIT.getValue() == status){
                    entryRowEntity.set("status_name", ResManager.loadKDString("未处理", "DecomposeTaskProcessPlugin_3",
                            "epm-eb-formplugin"));
                    entryRowEntity.set(LAST_ACCEPT_DATE,dynamicObject.getDate("createdate"));
                }
                // The raw status is kept on the row because loadCellStyles picks the color from
                // it.
                entryRowEntity.set("status", status);

            }
            // Non-leaf children are flagged as group nodes; their own children are inserted later
            // by queryTreeNodeChildren.
            if(!childMember.isLeaf()){
                entryRowEntity.set("isgroupnode", Boolean.TRUE);
            }
        }
    }

    /**
     * 获取某个实体下的分解任务单据数据
     * @param schemeId
     * @param entityId
     * @return
     */
    private Map<Long, DynamicObject> queryTasks(Long schemeId, Long entityId) {
        // Aggregates all tasks of one scheme and entity into a single row: the earliest createdate
        // becomes the acceptance date, and the task with the latest modifydate supplies the
        // processing date and modifier.
        Map<Long, DynamicObject> hashMap = new HashMap<Long, DynamicObject>(16);
        QFilter q1 = new QFilter("scheme", "=", schemeId);
        q1.and(new QFilter("entity", "=", entityId));
        DynamicObject[] tasks = BusinessDataServiceHelper.load(FORM_DECOMPOSE_TASK,
                "id,entity.number,entity.name,status,modifier,createdate,modifydate", q1.toArray());
        if (tasks.length > 0) {
            //创建时间正序
            List<DynamicObject> createDate = Arrays.stream(tasks).sorted(Comparator.comparing(a -> a.getDate("createdate"), Comparator.nullsFirst(Comparator.naturalOrder()))).collect(Collectors.toList());
            //修改时间正序
            List<DynamicObject> modifyDate = Arrays.stream(tasks).sorted(Comparator.comparing(a -> a.getDate("modifydate"), Comparator.nullsFirst(Comparator.naturalOrder()))).collect(Collectors.toList());
            //处理完成
            List<DynamicObject> done = Arrays.stream(tasks).filter(dy -> TaskStatus.DONE.getValue() == dy.getInt("status")).collect(Collectors.toList());
            //任务已开始
            List<DynamicObject> start = Arrays.stream(tasks).filter(dy -> TaskStatus.START.getValue() == dy.getInt("status")).collect(Collectors.toList());
            //受理时间取创建时间正序第一个中的创建时间
            DynamicObject create = createDate.get(0);
            //处理时间取最后一个中的修改时间
            DynamicObject modify = modifyDate.get(modifyDate.size()-1);
            // Overwrites fields of the latest-modified task in memory so that this one object
            // carries the merged values.
            modify.set("createdate",create.getDate("createdate"));
            if (!CollectionUtils.isEmpty(done)) {
                // Example: 3 tasks with 1 DONE and 2 WAIT gives done.size() 1, not 3, so the
                // entity shows as START (in progress); only all 3 DONE gives DONE.
                if(done.size() != tasks.length){
                    //存在部分完成
                    modify.set("status",TaskStatus.START.getValue());
                }else{
                    //全部完成
                    modify.set("status",TaskStatus.DONE.getValue());
                }
                hashMap.put(entityId, modify);
            } else if (!CollectionUtils.isEmpty(start)) {
                //任务已经开始无完成
                modify.set("status",TaskStatus.START.getValue());
                hashMap.put(entityId, modify);
            }else{
                //未处理
                modify.set("status",TaskStatus.WAIT.getValue());
                hashMap.put(entityId, modify);
            }
        }else{
            //未处理(未下达任务)
            hashMap.put(entityId, null);
        }
        return hashMap;
    }


    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        Long modelId = this.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        String dimNumber = SysDimensionEnum.Entity.getNumber();
        int rowKey = evt.getRowKey();
        // A negative row key, such as from getEntryEntityRow not finding a row, ends the expansion
        // here.
        if (rowKey < 0) {
            return;
        }

        // 需要将子级成员展开到层级面板
        int entryRowCount = this.getModel().getEntryRowCount(TREE_ENTRYENTITY);
        DynamicObject obj = this.getModel().getEntryRowEntity(TREE_ENTRYENTITY, rowKey);
        long pid = obj.getLong(ID);
        // 当前行的下一行数据,如果有数据，并且是该层ID的子成员，说明已经展开过
        DynamicObject next = rowKey + 2 > entryRowCount ? null : this.getModel().getEntryRowEntity(TREE_ENTRYENTITY, rowKey + 1);
        // If the next row is already a child of this node (its pid equals this id and it has a
        // number), the children were inserted before and nothing is done; this is what prevents
        // duplicate rows on repeated expansion and on the search replays.
        if (next == null || next.getLong(PID) != pid || StringUtils.isEmpty(next.getString("entitynumber"))) {
            Member member = null;
            String viewId = this.getPageCache().get("viewId");
            if (StringUtils.isNotEmpty(viewId)) {
                // The member is looked up in the scheme's view first, because the same id may not
                // be in that view.
                member = modelCache.getMember(dimNumber, Long.valueOf(Long.parseLong(viewId)), Long.valueOf(pid));
                //当前视图中找不到成员时，按业务模型取视图再查找
                if(member == null){
                    String businessModelId = this.getPageCache().get("businessModelId");
                    // Falls back to the entity-dimension view of the cached business model.
                    Long view = modelCache.getViewByBusModelAndDimNumber(Long.parseLong(businessModelId), dimNumber);
                    member = modelCache.getMember(dimNumber, view, Long.valueOf(pid));
                }
            } else {
                // Without a cached view the member is looked up with no view.
                member = modelCache.getMember(dimNumber, null, Long.valueOf(pid));
            }
            this.expendOneLevel(this.getModel(), member, rowKey);
            setTreeNodeColor();
            this.getView().updateView(TREE_ENTRYENTITY);
            TreeEntryGrid treeEntry = this.getControl(TREE_ENTRYENTITY);
            // Runs after updateView, following the insert and recoloring, before the new child
            // rows are collapsed.
            this.getModel().updateCache();
            // Collapses the child rows just inserted below the parent, so their own subtrees start
            // closed.
            collapseExpNode(rowKey + 1, member.getChildrenNotWithCosmic().size(), treeEntry);

        }
    }

    /**
     * 折叠展开的节点
     * @param beginRow
     * @param rowCount
     * @param entryGrid
     */
    private void collapseExpNode(int beginRow, int rowCount, TreeEntryGrid entryGrid) {
        // Example: beginRow 4 and rowCount 3 collapse rows [4, 5, 6]; a count of 0 collapses
        // nothing.
        if (rowCount == 0) {
            return;
        }
        int[] allRowIndexs = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            allRowIndexs[i] = beginRow + i;
        }
        entryGrid.collapseOne(allRowIndexs);
    }

    /**
     * 获取当前的方案id
     * @return
     */
    private long getSchemeId() {
        // Returns 0 when no scheme id is cached; queryTasks then filters on scheme 0.
        String schemeId = this.getPageCache().get("schemeId");
        if (StringUtils.isNotEmpty(schemeId)) {
            return Long.parseLong(schemeId);
        } else {
            return 0L;
        }
    }

    /**
     * 设置字体样式
     * @return
     */
    private List<CellStyle> loadCellStyles() {
        // Builds one style per row in entry order, so style row i matches grid row i; only the
        // status_name column is colored.
        List<CellStyle> resultList = new ArrayList<>(10);
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(TREE_ENTRYENTITY);
        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject dynamicObject = dynamicObjects.get(i);
            CellStyle cellStyle = new CellStyle();
            int status = dynamicObject.getInt("status");
            String color = selectColor(status);
            cellStyle.setForeColor(color);
            cellStyle.setRow(i);
            cellStyle.setFieldKey("status_name");
            resultList.add(cellStyle);
        }
        return resultList;
    }

    /**
     * 不同进度不同颜色
     * @param status
     * @return
     */
    private String selectColor(int status) {
        String color;
        // Each known task status maps to its own color; any other value, including rows that have
        // no task, falls back to black.
        if (TaskStatus.START.getValue().equals(status)) {
            //处理中
            color = "#55A0F5";
        } else if (TaskStatus.DONE.getValue().equals(status)) {
            //处理完成
            color = "#26B175";
        }else if(TaskStatus.WAIT.getValue().equals(status)){
            //未处理
            color = "#666666";
        }else {
            //默认颜色
            color = "black";
        }
        return color;
    }

    /**
     * 搜索方法
     * @param evt
     */
    @Override
    public void search(final SearchEnterEvent evt) {
        // Blank input, after trimming, only shows a tip and leaves the previous search state in
        // place.
        final String text = evt.getText().trim();
        if (StringUtils.isEmpty(text)) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入要查询的内容。", "DecomposeTaskProcessPlugin_4",
                    "epm-eb-formplugin"));
            return;
        }
        // Clearing the old hit list first means a search with no hits leaves the up/down buttons
        // inactive, because memberSearchOperate returns when the list is missing.
        this.clearSearchCache();
        this.searchMember(text);
        this.setTreeNodeColor();
    }

    protected void clearSearchCache() {
        this.getPageCache().put(CACHE_SEARCHRESULT, null);
    }

    /**
     * 获取维度成员（按视图）
     * @return
     */
    private List<Member> getMembersByView() {
        // Uses the members of the cached view, or every member of the "Entity" dimension when no
        // view is cached.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        String viewIdStr = getPageCache().get("viewId");
        if (StringUtils.isNotEmpty(viewIdStr)) {
            return modelCacheHelper.getMembers(Long.valueOf(Long.parseLong(viewIdStr)), SysDimensionEnum.Entity.getNumber());
        } else {
            Dimension dimension = modelCacheHelper.getDimension("Entity");
            return dimension.getAllMembers();
        }
    }

    /**
     * 查询
     * @param text
     */
    private void searchMember(final String text) {
        final List<Member> members = this.getMembersByView();
        final Map<Long, Member> memberMap = new HashMap<>(members.size());
        // 需要递归查询所有父节点
        for (Member member : members) {
            memberMap.put(member.getId(), member);
        }
        Member root = null;
        for (final Map.Entry<Long, Member> longMemberEntry : memberMap.entrySet()) {
            final Member value = longMemberEntry.getValue();
            // The root is the member whose number equals the entity dimension's number; without it
            // nothing is expanded or selected, and no tip is shown.
            if (SysDimensionEnum.Entity.getNumber().equals(value.getNumber())) {
                root = value;
                break;
            }
        }
        final List<Long> searchResult = new ArrayList<>(members.size());
        // Case-sensitive substring match on name or number; the hits keep the member list order,
        // and the first hit becomes the focus.
        final List<Member> members2 = members.stream().filter(m -> m.getName().contains(text) || m.getNumber().contains(text)).collect(Collectors.toList());
        for (Member member : members2) {
            searchResult.add(member.getId());
        }
        if (searchResult.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到匹配项。", "DecomposeTaskProcessPlugin_5",
                    "epm-eb-formplugin"));
            return;
        }
        final Long focusId = searchResult.get(0);
        List<Long> parentList = new ArrayList<>(10);
        if (root != null) {
            this.findHasLoadParent(memberMap, focusId, parentList, (Long)root.getId());
            List<Integer> expendRows = new ArrayList<>(parentList.size());
            final TreeEntryGrid treeEntryGrid = this.getControl(TREE_ENTRYENTITY);
            // parentList is [hit, parent, ..., top], so walking from the end down to index 1
            // expands ancestors top-down, each one's row existing because the previous expansion
            // inserted it. Example: [C, B, A] expands A, then B, and selects C.
            for (int i = parentList.size() - 1; i > 0; i--) {
                Long parentId = parentList.get(i);
                final int rowIndex = this.getEntryEntityRow(parentId);
                expendRows.add(rowIndex);
                this.expendOneEvevt(rowIndex, treeEntryGrid);
            }
            int row = this.getEntryEntityRow(parentList.get(0));
            this.getView().updateView(TREE_ENTRYENTITY);
            treeEntryGrid.expandOne(expendRows.stream().mapToInt(Integer::intValue).toArray());
            treeEntryGrid.selectRows(row);
            this.getPageCache().put("currentFocus", focusId.toString());
            // The hit list is serialized to Base64 so memberSearchOperate can read it back on a
            // later request.
            this.getPageCache().put(CACHE_SEARCHRESULT, SerializationUtils.serializeToBase64(searchResult));

        }
    }

    private int getEntryEntityRow(Long id) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREE_ENTRYENTITY);
        for (final DynamicObject object : entryEntity) {
            // Compared by value, because the Long is unboxed against the primitive long.
            if (id == object.getLong(ID)) {
                // seq is 1-based while grid rows are 0-based, hence the minus one; -1 is returned
                // when the id has no row yet.
                return object.getInt("seq") - 1;
            }
        }
        return -1;
    }

    /**
     * Appends id and then its ancestors, stopping at a parent id of 0. When a parent is missing
     * from the map, rootId is appended in its place and the walk ends. An id missing from the map
     * yields just [id].
     */
    private void findHasLoadParent(final Map<Long, Member> map, final Long id, final List<Long> parentList, final Long rootId) {
        parentList.add(id);
        final Member object = map.get(id);
        if (object != null) {
            final Long parentId = object.getParentId();
            if (parentId == 0L) {
                return;
            }
            final Member parent = map.get(parentId);
            if (parent == null) {
                parentList.add(rootId);
            } else {
                this.findHasLoadParent(map, parentId, parentList, rootId);
            }
        }
    }
    private void expendOneEvevt(int row, final TreeEntryGrid treeEntry) {
        // Builds a synthetic node event so a search can reuse the lazy child loading of
        // queryTreeNodeChildren, including its skip of rows already expanded.
        TreeNodeEvent treeNodeEvent = new TreeNodeEvent((Object)treeEntry);
        treeNodeEvent.setRowKey(row);
        this.queryTreeNodeChildren(treeNodeEvent);
    }

    @Override
    public void click(final EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Only the up and down buttons are handled; other keys fall through.
        switch (key) {
            case "upmember":
            case "downmember":
                memberSearchOperate(key);
                break;
        }
    }
    private void memberSearchOperate(String key) {
        String focusId = this.getPageCache().get("currentFocus");
        String result = this.getPageCache().get(CACHE_SEARCHRESULT);
        // Needs both the focus and the hit list from a successful search; otherwise the click is
        // ignored.
        if (focusId == null || result == null) {
            return;
        }
        Long focusRowId = Long.parseLong(focusId);
        List<Long> searchResult = (List<Long>)SerializationUtils.deSerializeFromBase64(result);
        // -1 means the cached focus is not in the cached hit list, which is reported as a failed
        // search.
        int i = searchResult.indexOf(focusRowId);
        if (i == -1) {
            this.getView().showTipNotification(ResManager.loadKDString("搜索失败。", "DecomposeTaskProcessPlugin_6",
                    "epm-eb-formplugin"));
            return;
        }

        if (MEMBER_PREVIOUS.equals(key)) {
            // 上一条数据如果已经到第一条数据，不能再向上了
            if (--i < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("已经是第一条", "DecomposeTaskProcessPlugin_7",
                        "epm-eb-formplugin"));
                return;
            }
        }else if (MEMBER_DOWN.equals(key)) {
            // 下一条数据如果已经到最后一条了，不能再向下了
            if (++i > searchResult.size() - 1) {
                this.getView().showTipNotification(ResManager.loadKDString("已是最后一行数据。", "DecomposeTaskProcessPlugin_8",
                        "epm-eb-formplugin"));
                return;
            }
        }
        focusRowId = searchResult.get(i);

        List<Member> members = this.getMembersByView();
        if (members.size() == 0) {
            return;
        }

        Map<Long, Member> map = new HashMap<Long, Member>(members.size());
        Member root = null;
        // Unlike searchMember this loop does not break, so if several members match the dimension
        // number the last one becomes root.
        for (Member member : members) {
            if (SysDimensionEnum.Entity.getNumber().equals(member.getNumber())) {
                root = member;
            }
            map.put(member.getId(),member);
        }
        if (root == null) {
            return;
        }
        List<Long> parentList = new ArrayList<>(10);
        this.findHasLoadParent(map,focusRowId,parentList,root.getId());
        List<Integer> expendRows = new ArrayList<>(parentList.size());
        TreeEntryGrid treeEntryGrid = this.getControl(TREE_ENTRYENTITY);
        // Expands the new focus's ancestors top-down, as searchMember does, then selects the focus
        // row itself.
        for (int j = parentList.size() - 1;j > 0; j--) {
            Long parentId = parentList.get(j);
            int rowIndex = this.getEntryEntityRow(parentId);
            expendRows.add(rowIndex);
            this.expendOneEvevt(rowIndex,treeEntryGrid);
        }
        this.setTreeNodeColor();
        this.getView().updateView(TREE_ENTRYENTITY);
        treeEntryGrid.expandOne(expendRows.stream().mapToInt(Integer::intValue).toArray());
        treeEntryGrid.selectRows(this.getEntryEntityRow(parentList.get(0)));
        // Stores the new focus so the next up/down click steps on from it.
        this.getPageCache().put("currentFocus", focusRowId.toString());
    }

}
