/*
 * Builds a tree of approval templates under their catalogs and saves the templates the user checks
 * as the template assignment of a set of central approval plan records. afterBindData calls
 * initLeftTree, which loads templates for the model and business model passed in "modelAndbus",
 * hangs them under catalog nodes, drops catalogs with no template beneath them, and caches the
 * template ids. The search box and the previous/next buttons hand the tree key to TreeSearchUtil.
 * Save checks the selection count and then runs saveData in one transaction. saveData reads the
 * cached template ids, so the tree must be built before a save.
 */
package kd.epm.eb.formplugin.centralapproval;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.message.service.pa.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.AbstractBaseFormPlugin;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

public class ApproveBillSeTemplate extends AbstractBaseFormPlugin implements TreeNodeCheckListener {
    private static final DBRoute epm = BgBaseConstant.epm;
    private static final String TEMPLATETREE = "treeviewap";
    /**
     * Depth passed to TreeNode.getTreeNode while pruning empty catalogs.
     */
    private static final int MAX_LEVEL = 20;
    /**
     * Page cache key for the JSON set of template ids: getAllNode writes it and saveData reads it.
     */
    private static final String TEMPLATECACHEIDS = "templatecacheids";
    public static final String BIZMODEL="bizmodel";
    public static final String MODEL="model";
    public static final String templateEntity= "eb_applytemplate";
    /**
     * templatetype is aliased as templatecatalog; getAllNode uses that value as the catalog id
     * under which each template node is grouped.
     */
    public static final String queryFiled="id,name,number,templatetype as templatecatalog,templatestatus";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("searchbefore", "searchnext", "save" );
        TreeView treeView = getView().getControl(TEMPLATETREE);
        treeView.addTreeNodeCheckListener(this);
        Search search = this.getView().getControl("searchap");
        search.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent searchEnterEvent) {
                // A null or empty search text only shows a tip; any other text is lowercased and
                // trimmed before the tree search.
                if (searchEnterEvent.getText() == null || "".equals(searchEnterEvent.getText())) {
                    getView().showTipNotification(ResManager.loadKDString("请输入编码或名称，按回车键确认。","ApprovePlanEditPlugin_1", "epm-eb-formplugin", new Object[0]));
                } else {
                    String searchKey = searchEnterEvent.getText().toLowerCase().trim();
                    // 搜索成员
                    TreeSearchUtil.searchMember(searchKey, getView(), getPageCache(),
                            new TreeSearchUtil.TreeSearchParam( ApproveBillSeTemplate.TEMPLATETREE));

                }
            }
        });
    }
    /**
     * "modelAndbus" holds a model id and a business model id joined by "!!", e.g. "100!!200" gives
     * 100 here and 200 in getbussModelId; a value without "!!" makes substring throw.
     */
    public Long getmodelId(){
      String modelAndbus = (String) this.getView().getFormShowParameter().getCustomParam("modelAndbus");
      String modelId=modelAndbus.substring(0,modelAndbus.lastIndexOf("!!"));
      return Long.parseLong(modelId);
    }

    public Long getbussModelId(){
        String modelAndbus = (String) this.getView().getFormShowParameter().getCustomParam("modelAndbus");
        // The +2 skips both characters of the "!!" separator.
        String modelId=modelAndbus.substring(modelAndbus.lastIndexOf("!!")+2);
        return Long.parseLong(modelId);
    }

    /**
     * "ids" carries a Base64-serialized set of plan ids; saveData uses each id as the fid key for
     * its deletes, updates and inserts.
     */
    public Set<Long> getIdSet(){
        String idS=(String)this.getView().getFormShowParameter().getCustomParam("ids");
        return (Set<Long>)SerializationUtils.deSerializeFromBase64(idS);
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "searchbefore":
                // 向左找
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(),
                        new TreeSearchUtil.TreeSearchParam( ApproveBillSeTemplate.TEMPLATETREE, TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case "searchnext":
                // 向右找
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(),
                        new TreeSearchUtil.TreeSearchParam( ApproveBillSeTemplate.TEMPLATETREE, TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            case "save":
                TreeView treeView = getControl(ApproveBillSeTemplate.TEMPLATETREE);
                List<String> selectedNodeIds = treeView.getTreeState().getSelectedNodeId();
                // The count covers every selected node id, catalog nodes included, so the limit of
                // ten applies to the whole selection and not only to templates.
                if(selectedNodeIds.size()<1){
                    throw new KDBizException(ResManager.loadKDString("请选择至少一个节点。","ApproveBillSeTemplate_2","epm-eb-formplugin",new Object[]{}));
                }
                if(selectedNodeIds.size()>10){
                    throw new KDBizException(ResManager.loadKDString("分配的模板不能超过10个。","ApproveBillSeTemplate_3","epm-eb-formplugin",new Object[]{}));
                }
                saveData();
        }
    }

    private void saveData() {
        // Everything below shares one transaction: any exception marks it for rollback and is
        // rethrown as KDBizException, so deletes already run are undone if a later insert fails.
        TXHandle txHandle = TX.required();
        try {
            String tablename = "t_eb_centralappplan";
            String tablename_bill = "t_eb_centralappplanbill";
            String tablename_entry = "t_eb_centralappplanentity";
            TreeView treeView = getControl(ApproveBillSeTemplate.TEMPLATETREE);

            List<Object[]> deletelist =new ArrayList<>(16);
            List<Object[]> updateList =new ArrayList<>(16);
            StringBuilder templateName= new StringBuilder();
            List<Map<String, Object>> selectedNodes = treeView.getTreeState().getSelectedNodes();
            //获取选择的模板名称
            for (Map<String, Object> map : selectedNodes) {
                // Only leaf nodes give a name. Their text is "number name" (set in getAllNode),
                // and the part after the last space is kept, e.g. "T001 Budget" gives "Budget"; a
                // name containing spaces keeps only its last word.
                if(!(Boolean) map.get("isParent")){
                    String text=map.get("text").toString();
                    templateName.append(text.substring(text.lastIndexOf(' ') + 1)).append(',');
                }
            }
            // Drops the trailing comma. With no leaf selected the builder is empty,
            // deleteCharAt(-1) throws, and the transaction rolls back.
            templateName.deleteCharAt(templateName.length()-1);
            Set<Long> idSet = getIdSet();
            // Each plan id gives one delete parameter (the id) and one update parameter (the
            // joined names, the id). idSet.toArray() is rebuilt on each pass, and index i relies
            // on the set keeping the same iteration order.
            for (int i = 0; i < idSet.size(); i++) {
                deletelist.add(new Object[]{idSet.toArray()[i]});
                updateList.add(new Object[]{templateName.toString(),idSet.toArray()[i]});
            }
            List<String> selectedNodeId = treeView.getTreeState().getSelectedNodeId();
            List<Object[]> insertenlist =new ArrayList<>(16);
            List<Object[]> insertLaList =new ArrayList<>(16);
            String tableTiled_bill="fpkid,fid,fbasedataid";
            String tableTiled_entry="fid,fentryid,fseq,fbilltemplateid";
            for (String id : selectedNodeId) {
                // The cached set is read and parsed again for each selected id, but it is the same
                // set each time; without the cache entry nothing matches and no rows are inserted.
                String temp = this.getPageCache().get(TEMPLATECACHEIDS);
                Set<String> templateIds=new HashSet<>(16);
                if (StringUtil.isNotEmpty(temp)) {
                    templateIds = JSON.parseObject(temp, Set.class);
                }
                // Selected ids may include catalog nodes; only ids present in the cached template
                // set produce rows.
                if (templateIds.contains(id)) {
                    for (int i = 0; i < idSet.size(); i++) {
                        // One bill row and one entry row are added per template and plan pair. For
                        // example, three templates and two plans give six of each, with fseq set
                        // to 1 or 2 from the plan's position in idSet. Both fresh ids are
                        // generated through the bill table name.
                        insertLaList.add(new Object[]{getGenId(tablename_bill), idSet.toArray()[i] /*业务单据id*/, Long.parseLong(id) /*模板id*/});
                        insertenlist.add(new Object[]{idSet.toArray()[i] /*业务单据id*/, getGenId(tablename_bill), i + 1 /*序号*/, Long.parseLong(id) /*模板id*/});
                    }
                }
            }

            //先删除数据
            deleteRows(tablename_bill, deletelist);
            // Both tables are cleared by fid before inserting, so saving again replaces the plans'
            // earlier template assignment instead of adding to it.
            deleteRows(tablename_entry, deletelist);
            updateRows(tablename, updateList);

            insertRows(tableTiled_entry, tablename_entry, insertenlist);
            insertRows(tableTiled_bill, tablename_bill, insertLaList);

            // Clears the cached eb_centralappplanentity data so later reads see the rows just
            // written.
            refreshApprovePlanModelCache();
            this.getView().close();
        } catch (Exception ex) {
            txHandle.markRollback();
            throw new KDBizException(ex.getMessage());
        } finally {
            txHandle.close();
        }
    }
    private void refreshApprovePlanModelCache() {
        CacheServiceHelper.clearEntityCache("eb_centralappplanentity");
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
       initLeftTree();
    }
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {

    }

    /**
     * Each parameter array must be {template names, plan id}, in the order of the two
     * placeholders.
     */
    public static void updateRows(String ebTableName, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder();
        sql.append("update  ").append(ebTableName).append("  set fapptemplate = ? where fid = ?");
        executeOrBatch(DBRoute.of("epm"), sql.toString(), paramsList, true);
    }
    public static void deleteRows(String ebTableName, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder();
        // fid is the plan id in both tables that saveData clears.
        sql.append("delete  from ").append(ebTableName).append(" where fid = ? ");
        executeOrBatch(DBRoute.of("epm"), sql.toString(), paramsList, true);
    }
    /**
     * Both callers pass true. The non-batch branch would run only the first parameter array.
     */
    private static void executeOrBatch(DBRoute route, String sql, List<Object[]> paramsList, boolean isBatch) {
        if (isBatch){
          DB.executeBatch(route, sql, paramsList);
        } else{
          DB.execute(route, sql, paramsList.get(0));
        }
    }
    private Long getGenId(String table){
        return DB.genLongId(table);
    }

    /**
     * 新增行
     */
    public static void insertRows(String fieldStr , String ebTableName, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder();
        sql.append("insert into ").append(ebTableName).append("(").append(
                fieldStr).append(") values(");
        // One placeholder per listed field, e.g. "fid,fentryid,fseq,fbilltemplateid" gives
        // "values(?,?,?,?)"; each parameter array must match that field order and length.
        int i = fieldStr.split(",").length;
        for (int j = 0; j < i; j++) {
            sql.append("?,");
        }
        sql.deleteCharAt(sql.length()-1).append(")");
        DB.executeBatch(DBRoute.of("epm"), sql.toString(), paramsList);
    }
    private void initLeftTree() {
        TreeView treeView = this.getControl(TEMPLATETREE);
        treeView.deleteAllNodes();
        List<TreeNode> selectedTreeNode = new ArrayList<>();
        // 树
        TreeNode treeNode =getAllNode(selectedTreeNode);
        //剔除空的目录
        this.deleteNoTempCatalog(treeNode);
        // 保存树信息至页面缓存
        this.getPageCache().put("treeCacheName", SerializationUtils.toJsonString(treeNode));
        // 控件渲染
        if (treeNode != null) {
            // An empty parent id makes the root catalog a top-level node of the control.
            treeNode.setParentid("");
            treeView.updateNode(treeNode);
            treeView.addNode(treeNode);
            treeView.expand(treeNode.getId());
            // 选中子节点
            if (selectedTreeNode.size() > 0) {
                treeView.checkNodes(selectedTreeNode);
            }
        }
        // 清空树的查找缓存
        TreeSearchUtil.clearSearchPageCache(getPageCache(), new TreeSearchUtil.TreeSearchParam( ApproveBillSeTemplate.TEMPLATETREE));
    }

    /**
     * Template rows are read first so that each catalog, as it is read, can take its template list
     * from the map. Catalogs are read ordered by level and sequence, so a parent is normally put
     * in tempMap before its children; a child whose parent was not read first would make
     * tempMap.get return null.
     */
    private TreeNode getAllNode(List<TreeNode> selectedTreeNode) {
        //模板
        QFilter modelQf=new QFilter("model", "=", getmodelId());
        // A template must match both the model and the business model of its dataset, as well as
        // its own model.
        QFilter busiModelQf=new QFilter("dataset.businessmodel", "=", getbussModelId());
        busiModelQf.and(new QFilter("dataset.model", "=", getmodelId()));
        // Templates whose status is "0" are left out of the tree and of the cached id set.
        QFilter tempStatusQf=new QFilter("templatestatus","!=","0");
         //保存单据模板
        Map<String,List<TreeNode>> map=new HashMap(16);
        //保存单据模板的id
        Set<String> templateIds=new HashSet<>(16);
        DataSet dataSetTemplate = QueryServiceHelper.queryDataSet("queryebtemplate", templateEntity,
                queryFiled, new QFilter[]{modelQf,busiModelQf,tempStatusQf}, null);
        try {
            while (dataSetTemplate.hasNext()) {
                Row next = dataSetTemplate.next();
                TreeNode treeNode = new TreeNode();
                String id = next.getString("id");
                treeNode.setId(id);
                templateIds.add(id);
                treeNode.setLongNumber(next.getString("number"));
                treeNode.setText(next.getString("number") + " " + next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "template");
                // flag "1" marks a template node and "0" a catalog node; getNeedDeleteList
                // propagates "1" upward to decide which catalogs to keep.
                dataMap.put("flag", "1");
                treeNode.setData(dataMap);

                //添加父节点
                List<TreeNode> treeNodes=map.get(next.getString("templatecatalog"));
                // A template whose catalog is not among the catalog rows stays in the map and
                // never reaches the tree, though its id is still cached.
                treeNode.setParentid(next.getString("templatecatalog"));
                if(treeNodes==null){
                    treeNodes=new ArrayList<>(16);
                    map.put(next.getString("templatecatalog"),treeNodes);
                }
                treeNodes.add(treeNode);

            }
        } finally {
            dataSetTemplate.close();
        }
        // The template ids are cached as JSON strings; saveData reads this set back to tell
        // template nodes from catalog nodes among the selected ids.
        getPageCache().put(TEMPLATECACHEIDS,JSON.toJSONString(templateIds));
        //保存目录以及下级节点
        TreeNode treeNode1=null;
        Map<String,TreeNode> tempMap=new HashMap(16);
        DataSet dataSet = QueryServiceHelper.queryDataSet("querytemplatecatalog", "eb_applytemplatelog",
                "id,name,number,parent", modelQf.toArray(), "level,sequence");
        try {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(next.getString("id"));
                treeNode.setLongNumber(next.getString("number"));
                treeNode.setText(next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "templatecatalog");
                dataMap.put("flag", "0");
                treeNode.setData(dataMap);
                // 保存目录节点
                tempMap.put(next.getString("id"),treeNode);
                String parent = next.getString("parent");
                // A catalog with an empty or "0" parent is taken as the root; if several such rows
                // exist, the last one read is returned.
                if (!StringUtils.isEmpty(parent) && !"0".equals(parent)) {
                    treeNode.setParentid(parent);
                    TreeNode  pentTreeNode = tempMap.get(parent);
                    List<TreeNode> children = pentTreeNode.getChildren();
                    if (children == null) {
                        children = new ArrayList<>(16);
                        pentTreeNode.setChildren(children);
                    }
                    children.add(treeNode);
                } else {
                    // 表示没有父节点的就是根根节点
                    treeNode1 = treeNode;
                }

                if(map.containsKey(next.getString("id"))){
                    List<TreeNode> treeNodes=map.get(next.getString("id"));
                    treeNode.setChildren(treeNodes);
                }

                //把所有目录都保存到缓存中
                getPageCache().put(next.getString("id"),JSON.toJSONString(treeNode));

            }
        } finally {
            dataSet.close();
        }

        // Returns null when no root catalog exists; initLeftTree then renders nothing.
        return treeNode1;

    }
    /**
     * 删除树的空目录
     * @param treeNode1
     */
    private void deleteNoTempCatalog(TreeNode treeNode1) {
        List<TreeNode> list = new ArrayList<>(16);
        // The list holds every catalog with no template anywhere below it, collected by
        // getNeedDeleteList.
        this.getNeedDeleteList(treeNode1,list);
        if (list.size() == 0) {
            return;
        }
        // 删除节点
        for (TreeNode treeNode : list) {
            String id = treeNode.getId();
            treeNode1.getTreeNode(id, MAX_LEVEL);
            // Each collected node is removed by id, searching from the root; the root itself is
            // never collected.
            treeNode1.deleteChildNode(id);
        }
    }

    /**
     * 需要删除的节点
     * @param treeNode1
     * @param list
     */
    private void getNeedDeleteList(TreeNode treeNode1, List<TreeNode> list) {
        // A leaf node or a null node has nothing to check, which ends the recursion.
        if (treeNode1 == null || treeNode1.getChildren() == null || treeNode1.getChildren().size() == 0) {
            return;
        }
        List<TreeNode> childs = treeNode1.getChildren();
        Iterator<TreeNode> iterator = childs.iterator();
        while (iterator.hasNext()) {
            TreeNode next = iterator.next();
            // 递归
            this.getNeedDeleteList(next, list);
            Map<String, String> dataMap = (Map<String, String>) next.getData();
            String flag = dataMap.get("flag");
            if("1".equals(flag)){
                Map<String, String> rootData = (Map<String, String>) treeNode1.getData();
                // Any descendant template makes this node count as non-empty, so it is kept and
                // its own parent is kept in turn.
                rootData.put("flag","1");
                continue;
            }
            list.add(next);

        }
    }

}
