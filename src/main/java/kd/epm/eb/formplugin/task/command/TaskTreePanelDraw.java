/*
 * Builds the task-monitoring tree and its status labels for a form view. build() first runs
 * refreshStatusPanel, whose queryFromDB step queries task-process rows and assembles a fresh root
 * "#" with four levels beneath it: task list, organization, task and template. build() then runs
 * updateTaskTree, which pushes that root into the "tasktree" control, so the query must come
 * first. Role "supervisor" changes the row filter and merges template nodes that share a task.
 * Process statuses and closed task node ids are left in the page cache for other handlers.
 */
package kd.epm.eb.formplugin.task.command;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.budgetform.BudgetFormHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.template.TemplateUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.common.reportprocess.helper.BgTaskProcessHelper;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;

/**
 * desc: 下达-汇报任务监控 树 绘制类
 */
public class TaskTreePanelDraw implements BgTaskExecuteConstant {


    private long modelId;
    /**
     * Only the value "supervisor" is tested; it selects supervisor-based filtering, status loading
     * and merging of same-template rows, and any other value means executor behaviour.
     */
    private String userRole;
    private IFormView view;

    /**
     * Rebuilt by each queryFromDB call and null before it, in which case updateTaskTree only
     * clears the control.
     */
    private TreeNode root = null;
    /**
     * Counters written as text into the four number labels by updateStatusPanel.
     */
    private int submitted = 0;
    private int notsubmitted = 0;
    private int all = 0;
    private int overdue = 0;

    /**
     * Only stores the model, role and view; nothing is queried until build or refreshStatusPanel
     * is called.
     */
    public TaskTreePanelDraw(long modelId, String userRole, String currentSelected, IFormView view) {
        this.modelId = modelId;
        this.userRole = userRole;
        this.view = view;
    }

    public TreeNode getRoot() {
        return root;
    }

    /**
     * Order matters: refreshStatusPanel creates root, and updateTaskTree then renders it.
     */
    public void build() {
        refreshStatusPanel();
        updateTaskTree();
    }

    /**
     * Rebuilds root as a side effect but does not touch the TreeView, so the control still shows
     * the previous tree until updateTaskTree runs.
     */
    public void refreshStatusPanel() {
        queryFromDB();
        updateStatusPanel();
    }



    private void updateTaskTree() {
        TreeView tree = (TreeView) view.getControl("tasktree");
        // Clearing first keeps repeated builds from stacking duplicate roots; the root is opened
        // so its task-list children are visible at once.
        tree.deleteAllNodes();
        if (root != null) {
            root.setIsOpened(true);
            tree.addNode(root);
            BgTaskExecuteHelper.spreadTreeNodes(root, 0);
        }
    }

    private void updateStatusPanel() {
        // Only the first label is checked; when it exists, the other three labels are assumed to
        // exist as well.
        if(view.getControl("submittednum") != null){
            ((Label) view.getControl("submittednum")).setText(submitted + "");
            ((Label) view.getControl("notsubmittednum")).setText(notsubmitted + "");
            ((Label) view.getControl("allnum")).setText(all + "");
            ((Label) view.getControl("overduenum")).setText(overdue + "");
        }
    }

    /**
     * 获取 id 过滤条件
     */
    public QFilter getTaskPrecessIdQfilter() {
        // The taskProcessIds parameter is a JSON array string; no parameter means no id
        // restriction, signalled by returning null.
        String idstr = (String) view.getFormShowParameter().getCustomParam("taskProcessIds");
        if (StringUtils.isEmpty(idstr)) {
            return null;
        }
        List<Long> ids = SerializationUtils.fromJsonString(idstr, List.class);
        ids = IDUtils.toLongs(ids);
        // A null or empty id list also returns null, so the caller adds no "in" filter rather than
        // an empty one.
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        else{
            return new QFilter("id", "in", IDUtils.toLongs(ids));
        }
    }

    /**
     * 根据参数判断是否由审批单发起
     */
    private boolean isApproveBill() {
        boolean flag = false;
        // Only the presence of a non-empty approveBill parameter matters; its value is never read.
        String idstr = (String) view.getFormShowParameter().getCustomParam("approveBill");
        if (StringUtils.isNotEmpty(idstr)) {
            flag = true;
        }
        return flag;
    }

    /**
     * Short keys used in the data maps of template (level-four) and organization (level-two)
     * nodes; PROCESS_ID is read back later when splitting nodes by central audit bills.
     */
    public static final String REPORT_TYPE = "rp";
    public static final String TEMPLATE_ID = "ti";
    public static final String ORG_VIEW_ID = "ovi";
    public static final String ORG_NAME = "ona";
    public static final String ORG_NUMBER = "on";
    public static final String ORG_SHOW_NUMBER = "osn";
    public static final String PROCESS_ID = "pi";
    /**
     * 任务节点的任务进程ID，包含子进程
     */
    public static final String PROCESS_ID_ALL = "pia";

    /**
     * Builds a filter on the model and collaborative template type, applies role and id filters,
     * then year and version filters, and returns one map per eb_taskprocess row. For supervisors
     * it also fills reportProcessStatusMap with statuses keyed by task process id. With a view,
     * year and versions come from the form model; with a null view, the explicit period, data type
     * and version arguments are used instead.
     */
    public List<Map<String,Object>> getTaskProcessMapList(Map<Long, String> reportProcessStatusMap, IFormView view,Long periodId, Long dataTypeId, Long versionId){
        List<Map<String,Object>> rst=new ArrayList<>(16);
        QFBuilder builder = new QFBuilder("task.tasklist.model", "=", Long.valueOf(modelId));
        //过滤出协同的任务(过滤出单据禁用类型为[协同任务]的)
        builder.add("templatetype", "=", "eb_templateentity");
        // 主管按监督人过滤，普通用户按执行人过滤出当前登录用户的数据
        boolean isSupervisorTask = "supervisor".equals(userRole);
        // Supervisors see rows they supervise. Other users see rows they execute, except when
        // opened from an approval bill or a budget form, where no user filter is added at all.
        if (isSupervisorTask) {
            builder.add("entryentity.supervisor", "=", UserUtils.getUserId());
        } else if(!this.isApproveBill() && !BudgetFormHelper.isBudgetForm(view)){
            //非审批单发起的汇报任务，以及非预算表界面调用的
            builder.add("executors.fbasedataid_id", "=", UserUtils.getUserId());
        }
        QFilter qFilter = this.getTaskPrecessIdQfilter();
        if (qFilter != null) {
            builder.add(qFilter);
        }
        // A null argument is replaced so the loader and the cache write below always have a map,
        // but the caller then cannot see the statuses.
        if(reportProcessStatusMap == null) {
            reportProcessStatusMap = Maps.newLinkedHashMap();
        }

        boolean needDemission = false;
        if(isSupervisorTask){
            // Only supervisors load statuses, so for other roles the map stays empty and every
            // node's completed flag ends up "false".
            needDemission = BgTaskProcessHelper.loadReportProcessStatus(modelId, builder,reportProcessStatusMap);
        }
        // A true result from the loader ends the query with an empty list, which yields a tree
        // with only the root.
        if(needDemission){
            return rst;
        }
        if(view!=null){
            // Cached compressed under reportProcessStatusMap on every call with a view, even when
            // the map is empty.
            view.getPageCache().putBigObject("reportProcessStatusMap", GZIPUtils.zipAndBase64(JSONUtils.toString(reportProcessStatusMap)));
            //接收页面的过滤条件
            Object year = view.getModel().getValue("year");
            // Year is a base-data reference; its id filters the task list year, and no selected
            // year means no year filter.
            if (year != null) {
                long id = ((DynamicObject)year).getLong("id");
                builder.and("task.tasklist.year", "=",id);
            }

            DynamicObjectCollection version = (DynamicObjectCollection) view.getModel().getValue("version");

            // Version is a multi-select field; the referenced ids sit in fbasedataid_id, and an
            // empty selection adds no version filter.
            if (CollectionUtils.isNotEmpty(version)) {
                Set<Long> versionIds = version.stream().map((v) -> v.getLong("fbasedataid_id")).collect(Collectors.toSet());
                builder.and("task.tasklist.version", "in", versionIds);
            }
        }else{
            // Without a view, all three filters are always added, and the single versionId is
            // passed to an "in" condition.
            builder.and("task.tasklist.year", "=",periodId);
            builder.and("task.tasklist.datatype", "=",dataTypeId);
            builder.and("task.tasklist.version", "in", versionId);
        }

        // try-with-resources closes the DataSet after transDataSet has copied its rows into maps.
        try (DataSet ds = QueryServiceHelper.queryDataSet("BgTaskExecuteHelper", "eb_taskprocess",
                "id,state, org as orgId, orgview as orgViewId,task.id as taskId, template, tempseq, modifydate"
                , builder.toArray(), null)){
            rst = CommonServiceHelper.transDataSet(ds);
        }
        return rst;
    }

    /**
     * Turns the process rows into the tree under a new root and records closed task node ids. Rows
     * whose task, organization, task list or template cannot be found produce no nodes. When
     * central audit bills are configured on the view, it finally replaces each task node's
     * template children with one copy per bill.
     */
    private void queryFromDB() {
        root = new TreeNode(null, "#", ResManager.loadKDString("全部","TaskTreePanelDraw_0",
                "epm-eb-formplugin"));
        // 查询任务进程数据，用于构造左树
        Map<Long,String> reportProcessStatusMap = Maps.newLinkedHashMap();
        List<Map<String,Object>> rst=this.getTaskProcessMapList(reportProcessStatusMap,view,null,null,null);
        boolean isSupervisorTask = "supervisor".equals(userRole);
        //存放已经生成的四级节点，用于数据分组
        Map<String,TreeNode> tempMap = new HashMap<>(16);
        //存放全部生成的节点，用于获取父节点
        Map<String,TreeNode> allNodes = new HashMap<>(16);
        String completed=BgTaskStateEnum.COMPLETED.getNumber();
        //存放任务节点排序号
        Map<String,Integer> taskSeqMap = new LinkedHashMap<>();
        //存放关闭的任务节点ID
        Set<String> closeSubTaskNodeIds = new HashSet<>(16);
        //任务进程ID集合
        Set<Long> taskProcessIds = new LinkedHashSet<>();
        //汇报任务下的任务节点
        List<TreeNode> levelThreeNodes = new ArrayList<>(rst.size());
        if (rst != null && !rst.isEmpty()) {

            // 下达的任务集合
            Set<Long> taskIds = Sets.newLinkedHashSet();
            //模板集合
            Set<Long> templateIds = Sets.newLinkedHashSet();
            // 机构映射
            Map<String, Member> orgMemberMap = new LinkedHashMap<>();
            // 缓存信息获取
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(Long.valueOf(modelId));
            // 获取机构基础信息
            Dimension orgDim = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
            // 收集任务、模板ID，并按视图获取机构成员
            for (Map<String,Object> row:rst){
                // 获取taskProcess的字段值
                taskIds.add(IDUtils.toLong(row.get("taskid")));
                templateIds.add(IDUtils.toLong(row.get("template")));
                // 获取机构
                Long orgViewIdValue = (Long)row.get("orgviewid");
                Long orgIdValue = (Long) row.get("orgid");
                // Member lookups are cached per "viewId-orgId" key, so repeated rows for the same
                // organization resolve once.
                Member orgMember = orgMemberMap.computeIfAbsent(orgViewIdValue.toString() + '-' + orgIdValue, key -> orgDim.getMember(orgViewIdValue, orgIdValue));
                if (orgMember != null) {
                    row.put("longnumber", orgMember.getLongNumber());
                } else {
                    // An unresolved organization gets an empty long number so the comparator below
                    // never compares null; such rows are skipped later because orgMember is null.
                    row.put("longnumber", "");
                }
            }
            // 按照 修改时间降序、机构长编码升序
            rst.sort((row1, row2) -> {
                Date date1 = (Date)row1.get("modifydate");
                Date date2 = (Date)row2.get("modifydate");
                int result = date2.compareTo(date1);
                if (result == 0) {
                    String longNumber1 = (String) row1.get("longnumber");
                    String longNumber2 = (String) row2.get("longnumber");
                    result = longNumber1.compareTo(longNumber2);
                }
                return result;
            });

            //查询任务信息
            Map<Long, DynamicObject> taskMap = TaskUtils.queryTask(new QFBuilder("id", "in", taskIds), this.isApproveBill());
            Set<Long> taskListIds = taskMap.values().stream().map(task -> task.getLong("tasklist.id")).collect(Collectors.toSet());
            Map<Long, DynamicObject> taskListMap = TaskUtils.queryTaskList(new QFBuilder("id", "in", taskListIds));

            // The template query is told whether the model uses the new EB format.
            Map<Long, DynamicObject> templateMap = TemplateUtils.queryTemplate(modelCacheHelper.getModelobj().isModelByNewEB(), new QFBuilder("id", "in", templateIds));
            ObjectCache cache = ObjectCache.get();
            for(Map<String,Object> row:rst) {
                Long taskProcessId = (Long) row.get("id");
                Long taskId = (Long) row.get("taskid");
                Long tempId = (Long) cache.valueOf((Long) row.get("template"));
                Long orgId = (Long) row.get("orgid");
                // 获取模板顺序
                int tempSeq = (Integer) row.get("tempseq");
                // Null for non-supervisors, because only supervisors fill the status map.
                String status = reportProcessStatusMap.get(taskProcessId);
                Long orgViewId = (Long) cache.valueOf((Long) row.get("orgviewid"));
                DynamicObject task = taskMap.get(taskId);
                Member orgMember = orgMemberMap.get(orgViewId.toString() + '-' + orgId);
                // 关联的任务信息或者机构信息不存在，那么就都不创建再往下的节点了
                if (task != null && orgMember != null) {
                    DynamicObject taskList = taskListMap.get(task.getLong("tasklist.id"));
                    // 关联的任务包或者模板不存在，那么就不创建下面的节点了
                    DynamicObject template = templateMap.get(tempId);

                    if(taskList == null || template == null){
                        continue;
                    }
                    Long taskListId = taskList.getLong("id");
                    // 任务包顺序
                    int taskListSeq = taskList.getInt("tpseq");
                    /*
                     *
                     * 对应三级节点（任务）：
                     */
                    String taskName = task.getString("name");
                    //任务顺序，任务包下任务节点排序
                    int taskSeq = task.getInt("taskseq");
                    //任务关闭状态
                    String taskStatus = task.getString("isclosed");

                    /*
                     *
                     * 对应二级节点（机构）：
                     */
                    //机构名称
                    String orgName = orgMember.getName();
                    //编码，机构编码
                    String orgNumber = orgMember.getNumber();
                    String orgShowNumber = orgMember.getShowNumber();


                    /*
                     *
                     * 对应四级节点（模板）：
                     */
                    //汇报类型
                    String reporttype = (String)cache.valueOf(template.getString("templatetype"));
                    String tempName = template.getString("name");


                    /*
                     *
                     * 任务循环遍历，按任务包、机构、任务、表维度归组、排序 生成树
                     *
                     */

                    //根据任务包ID查看是否已存在一级节点，如有则重用，没有则新建
                    TreeNode levelOneNode = allNodes.get(taskListId + "_1");
                    TreeNode levelTwoNode;
                    TreeNode levelThreeNode;
                    if (levelOneNode == null) {
                        String taskListName = taskList.getString("name");
                        levelOneNode = new TreeNode(root.getId(), taskListId + "_1", taskListName, taskListSeq);
                        levelTwoNode = new TreeNode(levelOneNode.getId(),taskListId + "_" + orgId + "_2",orgName);
                        levelThreeNode = new TreeNode(levelTwoNode.getId(), orgId + "_" + taskId + "_3", taskName);
                        setCloseTaskNode(taskStatus, isSupervisorTask, levelThreeNode, true, closeSubTaskNodeIds);
                        levelOneNode.addChild(levelTwoNode);
                        levelTwoNode.addChild(levelThreeNode);
                        root.addChild(levelOneNode);
                        //存储 任务包节点、机构节点、任务节点信息
                        allNodes.put(levelOneNode.getId(), levelOneNode);
                        allNodes.put(levelTwoNode.getId(), levelTwoNode);
                        allNodes.put(levelThreeNode.getId(), levelThreeNode);
                        taskSeqMap.put(levelThreeNode.getId(), taskSeq);
                    }
                    //如果一级节点已存在，获取二级
                    else {
                        // Existing task list but new organization: the organization and task nodes
                        // are appended in row order.
                        levelTwoNode = allNodes.get(taskListId + "_" + orgId + "_2");
                        if (levelTwoNode == null) {
                            levelTwoNode = new TreeNode(levelOneNode.getId(),taskListId + "_" + orgId + "_2",orgName);
                            levelThreeNode = new TreeNode(levelTwoNode.getId(), orgId + "_" + taskId + "_3", taskName);
                            setCloseTaskNode(taskStatus, isSupervisorTask, levelThreeNode, true, closeSubTaskNodeIds);
                            levelTwoNode.addChild(levelThreeNode);
                            levelOneNode.addChild(levelTwoNode);
                            allNodes.put(levelTwoNode.getId(), levelTwoNode);
                            allNodes.put(levelThreeNode.getId(), levelThreeNode);
                            taskSeqMap.put(levelThreeNode.getId(), taskSeq);
                        }
                        //二级节点已存在，判断三级是否存在
                        else {
                            // Existing organization: a new task node is inserted by task sequence
                            // rather than appended.
                            levelThreeNode = allNodes.get(orgId + "_" + taskId + "_3");
                            if (levelThreeNode == null) {
                                levelThreeNode = new TreeNode(levelTwoNode.getId(), orgId + "_" + taskId + "_3", taskName);
                                setCloseTaskNode(taskStatus, isSupervisorTask, levelThreeNode, true, closeSubTaskNodeIds);

                                //二级节点 增加三级节点时，按照排序号进行排序。
                                addLevelThreeNode(levelTwoNode, levelThreeNode, taskSeq, taskSeqMap);
                                allNodes.put(levelThreeNode.getId(), levelThreeNode);
                                taskSeqMap.put(levelThreeNode.getId(), taskSeq);
                            }
                        }
                    }
                    //存放任务节点信息
                    levelThreeNodes.add(levelThreeNode);
                    //创建根据表生成的四级节点
                    TreeNode levelfourNode = new TreeNode(levelThreeNode.getId(), taskProcessId + "_" + tempId + "_4", tempName);
                    setCloseTaskNode(taskStatus, isSupervisorTask, levelfourNode, false, closeSubTaskNodeIds);
                    Map<String, Object> map = new HashMap<>(16);
                    map.put(REPORT_TYPE, reporttype);
                    map.put(TEMPLATE_ID, tempId);
                    map.put(PROCESS_ID, taskProcessId);
                    //默认同四级节点ID，管理员树后续会处理数据
                    map.put(PROCESS_ID_ALL, taskProcessId);
                    // Stored as the string "true" or "false" by comparing the process status with
                    // the COMPLETED state number.
                    map.put("completed", Boolean.toString(completed.equals(status)));
                    map.put(ORG_VIEW_ID, orgViewId);
                    map.put(ORG_NUMBER, orgNumber);
                    //存贮模板顺序
                    map.put("tempSeq", cache.valueOf(tempSeq));

                    levelfourNode.setData(map);
                    Map<String, Object> orgInfoMap = new HashMap<>(16);
                    orgInfoMap.put(ORG_NAME, orgName);
                    orgInfoMap.put(ORG_NUMBER,orgNumber);
                    orgInfoMap.put(ORG_SHOW_NUMBER,orgShowNumber);
                    // Overwritten on every row for the same organization node with identical
                    // values.
                    levelTwoNode.setData(orgInfoMap);


                    // Supervisors get one node per task and template. A later row with the same
                    // pair appends its process id to PROCESS_ID_ALL, e.g. "101" becomes "101,102",
                    // and any incomplete process turns the merged node red and marks it not
                    // completed. A first row is colored green if completed, else red, which
                    // overrides the grey set for closed tasks.
                    if(isSupervisorTask) {
                        if (tempMap.containsKey(levelThreeNode.getId()+tempId)) {
                            TreeNode node=tempMap.get(levelThreeNode.getId()+tempId);
                            Map<String,Object> nodeData=(Map<String,Object>) node.getData();
                            nodeData.put(PROCESS_ID_ALL,nodeData.get(PROCESS_ID_ALL)+","+taskProcessId);
                            if(!Boolean.parseBoolean((String) ((Map<String,Object>) levelfourNode.getData()).get("completed")))
                            {
                                nodeData.put("completed",Boolean.FALSE.toString());
                                node.setColor("red");
                            }
                        } else {
                            if(Boolean.parseBoolean((String) ((Map<String,Object>) levelfourNode.getData()).get("completed")))
                            {
                                levelfourNode.setColor("green");
                            }
                            else
                            {
                                levelfourNode.setColor("red");
                            }
                            levelThreeNode.addChild(levelfourNode);
                            tempMap.put(levelThreeNode.getId()+tempId, levelfourNode);
                        }
                    }
                    else{
                        //非supervisor任务
                        levelThreeNode.addChild(levelfourNode);
                    }
                    //存放任务进程ID
                    taskProcessIds.add(ConvertUtils.toLong(taskProcessId));
                }
            }
        }
        // Serialized even when empty, so readers always find the entry.
        view.getPageCache().put("closeTaskNodeIdsCache", SerializationUtils.serializeToBase64(closeSubTaskNodeIds));
        //获取任务包节点
        List<TreeNode> taskPackageNodes = root.getChildren();
        //按照任务包顺序对任务包节点排序
        if(CollectionUtils.isNotEmpty(taskPackageNodes)) {
            // Task list nodes carry their tpseq as node data; ascending order by subtraction.
            taskPackageNodes.sort((t1, t2) -> {
                Integer tpSeq1 = (Integer)t1.getData();
                Integer tpSeq2 = (Integer)t2.getData();
                return tpSeq1 - tpSeq2;
            });
        }
        //对任务节点下的模板节点按模板顺序排序
        for(TreeNode threeNode : levelThreeNodes) {
            List<TreeNode> children = threeNode.getChildren();
            children.sort((t1, t2) -> {
                Map<String, Object> data1 = (Map<String, Object>) t1.getData();
                Map<String, Object> data2 = (Map<String, Object>) t2.getData();
                Integer tempSeq1 = (Integer) data1.get("tempSeq");
                Integer tempSeq2 = (Integer) data2.get("tempSeq");
                return tempSeq1 - tempSeq2;
            });
        }
        //还原匹配节点数据，删除无用数据
        for(TreeNode threeNode : levelThreeNodes) {
            List<TreeNode> children = threeNode.getChildren();
            children.forEach(node -> {
                Map<String, Object> nodeData = (Map<String, Object>) node.getData();
                nodeData.remove("tempSeq");
                nodeData.remove("completed");
            });
        }
        //关联到中央审计的逻辑
        //如果内表主键的参数不存在，这直接返回
        Map<String,List<Long>> processBillMap = CentralOptimization.getInstance().getProcessBillMap(this.view);
        // No configured central audit bills leaves the tree as built above.
        if(processBillMap.isEmpty()){
            return;
        }
        // Keys arrive as strings and are converted to Long process ids.
        List<Long> processIds = processBillMap.keySet().stream().map(ConvertUtils::toLong).collect(Collectors.toList());
        //根据已经有的汇报流程ID,获取审批单ID
        Map<Long, Long> approveBillMap = ApproveUtils.getInstance().getProcessRefMainApproveBillIds(processIds);
        //根据审批单据ID，获取审计单据Map
        Map<Long, List<Long>> allRefCentralBillMap = CentralOptimization.getInstance().getAllRefCentralBillMap(approveBillMap);
        // Splitting happens only when every process passes checkAllExist; otherwise the tree is
        // left unsplit.
        if(!this.checkAllExist(allRefCentralBillMap,processBillMap,processIds)){
            return;
        }
        //任务进程与报告进程关系Map(已下达的左树都有，但是未下达的可能没有，因此需要做判空处理)
        Map<Long, Long> taskProcessToReportProcessMap = ReportProcessUtil.getTaskProcessToReportProcessMap(this.modelId, taskProcessIds);

        //按照汇报维度（内表主键）。循环拆分任务
        List<TreeNode> hasCheckNodes = new ArrayList<>(16);
        // Each task node's children are replaced by copies, one per central bill, with id
        // "childId!bill", e.g. "101_55_4" with bills 8 and 9 becomes "101_55_4!8" and
        // "101_55_4!9". Children without a report process or bills get no copy and so disappear.
        for(TreeNode threeNode : levelThreeNodes){
            List<TreeNode> _children = new ArrayList<>(16);
            List<TreeNode> children = (List<TreeNode>)threeNode.getChildren();
            if(children == null){
                continue;
            }
            // Skips repeated entries of the same task node so its already replaced children are
            // not split again.
            if(hasCheckNodes.contains(threeNode)){
                continue;
            }
            for (TreeNode child : children) {
                Map<String, String> nodeData = (Map<String, String>) child.getData();
                Long processId = ConvertUtils.toLong(nodeData.get(TaskTreePanelDraw.PROCESS_ID));
                Long reportProcessId = taskProcessToReportProcessMap.get(processId);
                if(reportProcessId == null || reportProcessId == 0){
                    continue;
                }
                List<Long> bills = allRefCentralBillMap.get(reportProcessId);
                if(bills == null){
                    continue;
                }
                for(Long bill : bills) {
                    TreeNode node = new TreeNode(child.getParentid(), child.getId() + "!" + bill, child.getText());
                    // Each copy gets its own data map so the CENTRAL_BILL values do not overwrite
                    // each other.
                    Map<String,String> _nodeData = new HashMap<>(nodeData);
                    //记录中央审计单据ID
                    _nodeData.put(CentralOptimization.CENTRAL_BILL, String.valueOf(bill));
                    node.setData(_nodeData);
                    _children.add(node);
                }
            }
            threeNode.setChildren(_children);
            hasCheckNodes.add(threeNode);
        }
    }

    /**
     * Returns true only if the id list is non-empty and every process has a non-empty bill list
     * that contains all bills configured for it under its string key.
     */
    private boolean checkAllExist(Map<Long, List<Long>> allRefCentralBillMap, Map<String, List<Long>> processBillMap,List<Long> processIds) {
        //如果流程为空，返回为false
        if(processIds.size() == 0){
            return false;
        }
        //按照流程ID，检测是否每个流程对应的数据都存在
        for(Long processId : processIds){
            //获取流程关联的中央审计单据集合
            List<Long> bills = allRefCentralBillMap.get(processId);
            //如果为空，直接返回false
            if(bills == null || bills.size() == 0){
                return false;
            }
            //获取内表主键关联的中央审计单据集合
            List<Long> _bills = processBillMap.get(String.valueOf(processId));
            if(bills.containsAll(_bills)){
                //如果包含，那么说明配置的参数都有，可以对对应内表主键关联进行处理
                continue;
            }
            return false;
        }
        return true;
    }


    /**
     * 任务二级节点 增加三级节点时，按照排序号进行排序。
     *
     * @param levelTwoNode
     * @param levelThreeNode
     */
    private void addLevelThreeNode(TreeNode levelTwoNode, TreeNode levelThreeNode, int taskSeq, Map<String, Integer> taskSeqMap) {
        // Finds the first existing child whose recorded sequence is at least taskSeq and inserts
        // before it; children without a sequence are passed over. For example, with sequences 1, 3
        // and 5, taskSeq 3 gives index 1, and taskSeq 6 ends the loop at 3, which appends.
        List<TreeNode> subTaskChildren = levelTwoNode.getChildren();
        int i = 0;

        if (CollectionUtils.isNotEmpty(subTaskChildren)) {
            for (i = 0; i < subTaskChildren.size(); i++) {
                Integer seq = taskSeqMap.get(subTaskChildren.get(i).getId());
                if (seq == null) {
                    continue;
                }
                //当前任务排序号不大于已有任务的排序号时，插入到该任务之前
                if (taskSeq <= seq) {
                    break;
                }
            }
        }

        // With no children, i stays 0, so the node becomes the first child.
        levelTwoNode.addChild(i, levelThreeNode);
    }

    /**
     * 关闭的任务置灰：任务节点加禁用图标并记录节点ID，非主管的表节点也置灰
     */
    private void setCloseTaskNode(String taskStatus, boolean isSupervisorTask, TreeNode node, boolean isTaskNode,
                                  Set<String> closeSubTaskNodeIds) {
        // Only the CLOSE status value has any effect; any other status, including null, returns at
        // once.
        if (!SubTaskStatusEnum.CLOSE.getValue().equals(taskStatus)) {
            return;
        }
        // Task nodes get grey text, a forbidden icon and their id recorded; template nodes turn
        // grey only for non-supervisors.
        if (isTaskNode) {
            node.setColor("#999999");
            node.setIcon("kdfont kdfont-jinzhi");
            closeSubTaskNodeIds.add(node.getId());
        } else {
            if (!isSupervisorTask) {
                node.setColor("#999999");
            }
        }
    }

}
