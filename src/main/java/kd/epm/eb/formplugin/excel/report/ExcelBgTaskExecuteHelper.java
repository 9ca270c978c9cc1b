/*
 * Builds budget-task data for an Excel client: task lists of a model, the org numbers under one
 * task list, the years in which the user from UserUtils.getUserId() has task processes, and a
 * catalog tree of the Excel templates that user executes. getExcelExecuteTaskList drives the
 * catalog path. queryFromDB first calls loadReportProcessStatus to fill a status map, then builds
 * a four-level TreeNode tree (task list, org, task, template) and collects template IDs.
 * getTemplates loads those IDs, and buildExcelMap turns the tree into TemplateCatalog objects,
 * handing the template level to getExcelReportList. The mapIds map, shared within one
 * buildExcelMap run, links generated catalog IDs to their child nodes.
 */
package kd.epm.eb.formplugin.excel.report;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelRptSchemeEntity;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList;
import kd.epm.eb.formplugin.excel.excelEntity.report.TemplateCatalog;
import kd.epm.eb.formplugin.task.command.TaskUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Holds no fields; every method works only from its arguments, the model cache and the queries it
 * runs.
 */
public class ExcelBgTaskExecuteHelper {

    /**
     * Reads "modelId" and an optional "taskListIds" list from param; a missing or empty list
     * leaves only the model filter, so every task list of the model is returned, newest ID first.
     */
    public List<ExcelRptSchemeEntity> getRptTask(Map<String, Object> param){

        Long modelId = IDUtils.toLong(param.get("modelId"));
        // The cast is unchecked; the list is passed as it stands into the IN filter.
        @SuppressWarnings("unchecked")
        List<Long> taskListIds = (List<Long>)param.get("taskListIds");

        QFilter filter = new QFilter("model", QCP.equals, modelId);
        if(CollectionUtils.isNotEmpty(taskListIds)) {
            //按选择的填报任务过滤
            filter.and(new QFilter("id", QCP.in, taskListIds));
        }

        DataSet dimData = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "eb_tasklist",
                "id,number,name,modifydate,bizmodel.id,orgview.id",
                filter.toArray(), "id desc");
        List<ExcelRptSchemeEntity> returns = new ArrayList<>(16);
        // One entity per task-list row, each tagged with the given model ID and task-report flag
        // 2.
        dimData.forEach(
                row ->
                {
                    ExcelRptSchemeEntity rptScheme = new ExcelRptSchemeEntity();
                    rptScheme.setModelId(modelId);
                    rptScheme.setId(row.getLong("id"));
                    rptScheme.setNumber(row.getString("number"));
                    rptScheme.setName(row.getString("name"));
                    rptScheme.setModifyTime(row.getDate("modifydate"));
                    rptScheme.setOrgviewId(row.getLong("orgview.id"));
                    rptScheme.setBizRangeId(row.getLong("bizmodel.id"));
                    rptScheme.setTaskReport(2);
                    returns.add(rptScheme);
                }
        );
        // The DataSet is closed only after forEach has consumed every row.
        dimData.close();
        return returns;
    }

    /**
     * Despite its key name, "taskId" is compared with task.tasklist, so it selects every process
     * of one task list; the org number of each process is returned in id-descending order, and an
     * org with several processes appears several times.
     */
    public List<String> getReportTaskF7Scope(Map<String, Object> param){

        Long taskListId = IDUtils.toLong(param.get("taskId"));

        QFBuilder filter = new QFBuilder("task.tasklist", QCP.equals, taskListId);

        DataSet dimData = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "eb_taskprocess",
                "id,org.number as orgNumber",
                filter.toArray(), "id desc");
        List<String> returns = new ArrayList<>(16);
        dimData.forEach(row -> returns.add(row.getString("orgNumber"))
        );
        dimData.close();
        return returns;
    }

    /**
     * 获取当前用户参与的填报任务年份
     * @param param 参数，含模型ID
     * @return 最近的年份和全部年份ID
     */
    public Map<String ,Object> queryYear(Map<String,Object> param){
        // Collects the year IDs of processes whose template type is eb_templateentity and whose
        // executors include the current user ID.
        Set<Long> yearIds=new HashSet<>(16);
        Long modelId=IDUtils.toLong(param.get("modelId"));
        QFBuilder builder = new QFBuilder("task.tasklist.model", QCP.equals, modelId);
        builder.add("templatetype", QCP.equals,"eb_templateentity");

        //加上自己排程到的参与者
        builder.add("executors.fbasedataid_id", QCP.equals, UserUtils.getUserId());
        // Rows come newest modifydate first, so the first row gives the year of the most recently
        // modified process.
        DataSet ds = QueryServiceHelper.queryDataSet("queryYear",   "eb_taskprocess",
                "id,task.tasklist.year as year,modifydate",
                builder.toArray(), "modifydate desc");
        long lastYear=0;
        if(ds!=null){
            while(ds.hasNext()){
                Row next = ds.next();
                // Zero doubles as "not yet set": for rows with years 11, 12, 11 lastYear becomes
                // 11 and yearIds {11, 12}; a first row with year 0 would let the next row set it.
                if(lastYear==0){
                    lastYear=next.getLong("year");
                }
                yearIds.add(next.getLong("year"));
            }
            ds.close();
        }
        Map<String,Object> values=new HashMap<>(2);
        // With no matching rows the map stays empty, so callers must handle missing "lastYear" and
        // "yearIds" keys; lastYear is stored as a String, yearIds as a Set of Long.
        if(yearIds.size()>0){
            values.put("lastYear",String.valueOf(lastYear));
            values.put("yearIds",yearIds);
        }
        return values;
    }
    //获取task里所有excel的报表实体


    public List<TemplateCatalog> getExcelExecuteTaskList(Map<String,Object> param){
        // Filled by queryFromDB with every template ID placed on a leaf, then used to load the
        // templates in one query.
        Set<Long> tempIds=new HashSet<>(16);
        TreeNode root =queryFromDB(param,tempIds);
        Map<Long,DynamicObject> templates=getTemplates(tempIds);
        Long modelId=IDUtils.toLong(param.get("modelId"));
        if(root==null)return null;
        Map<String, Long>mapIds=new HashMap<>(16);
        // An empty parent number makes top-level long numbers equal their own number;
        // buildExcelMap returns null when the root has no children.
        List<TemplateCatalog> templateCatalogs = buildExcelMap(modelId,root.getChildren(),templates,mapIds, "");
        return templateCatalogs;
    }

    /**
     * 从数据库中查询数据，并按照指定格式拼接成树形形式
     * @param param 参数，含模型ID和年份ID
     * @param tempIds ：做一个Set返回所有的模板ExcelId
     * @return 树的根节点
     */
    private TreeNode queryFromDB(Map<String,Object> param,Set<Long> tempIds){
        // The root "#" node groups all task lists; it is returned empty whenever a lookup below
        // finds nothing.
        TreeNode root=new TreeNode(null,"#", ResManager.loadKDString("全部", "TaskTreePanelDraw_0", "epm-eb-formplugin", new Object[0]));
        Long modelId=IDUtils.toLong(param.get("modelId"));
        Long yearId=IDUtils.toLong(param.get("yearId"));

        QFBuilder builder=new QFBuilder();
        builder.add("model", QCP.equals,modelId);
        builder.add("year", QCP.equals,yearId);
        //查询出报表的Id和Number
        Map<Long, DynamicObject> taskListMap = TaskUtils.queryTaskList(builder);
        if (taskListMap == null || taskListMap.isEmpty()) {
            return root;
        }
        //查询报表
        builder.clear();
        builder.add("tasklist", QCP.in, taskListMap.keySet());
        // Tasks under those task lists, keyed by ID; their IDs limit the process query below.
        Map<Long, DynamicObject> taskMap = TaskUtils.queryTask(builder, false);

        if (taskMap == null || taskMap.isEmpty()) {
            return root;
        }

        //加上自己排程到的参与者
        builder.clear();
        // Same model, year, template type and executor conditions the process query uses, so the
        // status map covers those processes.
        builder.add("task.tasklist.model", QCP.equals, modelId);
        builder.and("task.tasklist.year", QCP.equals, yearId);

        //加载Excel模板执行状态
        builder.add("templatetype",QCP.equals,"eb_templateentity");
        builder.add("executors.fbasedataid_id", QCP.equals, UserUtils.getUserId());

        Map<Long, String> reportProcessStatusMap=Maps.newLinkedHashMap();

        //查询报表状态
        if(loadReportProcessStatus(modelId, builder, reportProcessStatusMap)){
            return root;
        }


        // The model cache supplies the Entity dimension, which resolves each row's org under its
        // org view.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension orgDim = modelCache.getDimension(SysDimensionEnum.Entity.getNumber());


        //加载Excel模板
        builder.clear();
        builder.add("model", QCP.equals, modelId);
        DynamicObjectCollection templates;

        // New-EB models read templates from eb_templateentity_bg, others from eb_templateentity;
        // this map only supplies leaf names and report types.
        if (modelCache.getModelobj().isModelByNewEB()){
            templates= QueryServiceHelper.query("eb_templateentity_bg", "id,name,number,templatetype",
                    builder.toArray());
        }else {
            templates= QueryServiceHelper.query("eb_templateentity", "id,name,number,templatetype",
                    builder.toArray());
        }
        // Collectors.toMap throws IllegalStateException if two rows share an ID.
        Map<Long,DynamicObject> templateMap=templates.stream().collect(
                Collectors.toMap(template -> template.getLong("id"), template -> template));


        //加载报表进度表
        builder.clear();
        // Unlike the status query this filters by task ID, keeping the template type and
        // current-user executor conditions.
        builder.add("task", QCP.in, taskMap.keySet());

        builder.add("templatetype", QCP.equals, "eb_templateentity");
        builder.add("executors.fbasedataid_id", QCP.equals, UserUtils.getUserId());

        String selectFields="id,state, org.id as orgId, org.longNumber, orgview as orgViewId," +
                "task.id as taskId, task.tasklist.id as taskListId, task.taskseq,templatetype, template," +
                " tempseq, task.tasklist.tpseq";
        // Sorted by task-list tpseq, org long number, task seq and template seq, which is the
        // order in which nodes are first created; try-with-resources closes the DataSet.
        try (DataSet ds = QueryServiceHelper.queryDataSet("BgTaskExecuteHelper", "eb_taskprocess", selectFields, builder.toArray(), "task.tasklist.tpseq,org.longNumber,task.taskseq,tempseq")) {


        // Keys are taskListId for level one, taskListId_orgId for level two and orgId_taskId for
        // level three; leaves are not stored.
        Map<String, TreeNode> allNodes = new LinkedHashMap<>();

        String status;
        String processid;
        String _yearId=yearId.toString();
        if(ds!=null){
            while (ds.hasNext()) {
                Row row = ds.next();
                Long taskProcessId = row.getLong("id");
                Long tempId = row.getLong("template");
                Long orgId = row.getLong("orgId");

                // The stored value is "status,reportProcessId", so "X,987" gives status "X" and
                // processid "987"; processes with no report process get an empty status and
                // processid "0".
                String mapValue = reportProcessStatusMap.get(taskProcessId);
                if(mapValue==null){
                    status="";
                    processid="0";
                }else{
                    status=mapValue.split(",")[0];
                    processid=mapValue.split(",")[1];
                }

                Long orgViewId = row.getLong("orgViewId");

                //报表id
                Long taskId = row.getLong("taskId");
                DynamicObject task = taskMap.get(IDUtils.toLong(taskId));
                String taskName = (task != null) ? task.getString("name") : "";
                String taskNumber = (task != null) ? task.getString("number") : "";


                //taskListId 为报表的id
                Long taskListId = row.getLong("taskListId");
                //报表集合
                DynamicObject taskList = taskListMap.get(taskListId);


                // A member not found in the dimension leaves org name, number and long number as
                // empty strings.
                Member orgMember = orgDim.getMember(orgViewId, row.getLong("orgId"));

                String orgName = (orgMember != null) ? orgMember.getName() : "";
                String orgNumber = (orgMember != null) ? orgMember.getNumber() : "";
                String orgLongNumber = (orgMember != null) ? orgMember.getLongNumber() : "";

                // A blank template type on the process is replaced by "bcm_templateentity".
                String templatetype = (row.getString("templatetype").trim().length() < 1)
                        ? "bcm_templateentity" : row.getString("templatetype");
                DynamicObject template = templateMap.get(IDUtils.toLong(row.getLong("template")));

                String tempName = (template != null) ? template.getString("name") : "";
                String reporttype = (template != null) ? template.getString("templatetype") : "";


                //数据类型
                Long dataTypeId = taskList != null ? taskList.getLong("datatype") : 0L;
                //版本
                Long versionId = taskList != null ? taskList.getLong("version") : 0L;
                //指定链接到taskList(ID)的节点如果不存在，那么就要新建节点，并把节点放到全部下
                //否则，放到已存在的节点的组织下
                TreeNode levelOneNode = allNodes.get(taskListId.toString());

                TreeNode levelThreeNode;
                // A new task list creates all three levels at once; the other branches create only
                // the missing org or task level.
                if (levelOneNode == null) {
                    //一级节点的Parent 是全部的Id
                    //一级节点：taskListId,taskListName
                    String taskListName = (taskList != null) ? taskList.getString("name") : "";
                    levelOneNode = new TreeNode(root.getId(), taskListId.toString(), taskListName);
                    levelOneNode.setLongNumber(taskList != null ? taskList.getString("number") : "");
                    //二级节点：taskListId_orgId,orgName
                    TreeNode levelTwoNode = new TreeNode(levelOneNode.getId(), taskListId + "_" + orgId, orgName);
                    levelTwoNode.setLongNumber(orgNumber);

                    //3级报表 ：orgId_taskId,taskName
                    levelThreeNode = new TreeNode(levelTwoNode.getId(), orgId + "_" + taskId, taskName);
                    levelThreeNode.setLongNumber(taskNumber);

                    levelOneNode.addChild(levelTwoNode);
                    levelTwoNode.addChild(levelThreeNode);

                    root.addChild(levelOneNode);

                    allNodes.put(levelOneNode.getId(), levelOneNode);
                    allNodes.put(levelTwoNode.getId(), levelTwoNode);
                    allNodes.put(levelThreeNode.getId(), levelThreeNode);
                } else {
                    //节点已存在后 接着加入它的子节点：二级节点-组织
                    TreeNode levelTwoNode = allNodes.get(taskListId + "_" + orgId);
                    if (levelTwoNode == null) {
                        levelTwoNode = new TreeNode(levelOneNode.getId(), taskListId + "_" + orgId, orgName);
                        levelTwoNode.setLongNumber(orgNumber);

                        levelThreeNode = new TreeNode(levelTwoNode.getId(), orgId + "_" + taskId, taskName);
                        levelThreeNode.setLongNumber(taskNumber);

                        levelTwoNode.addChild(levelThreeNode);
                        levelOneNode.addChild(levelTwoNode);

                        allNodes.put(levelTwoNode.getId(), levelTwoNode);
                        allNodes.put(levelThreeNode.getId(), levelThreeNode);
                    } else {
                        //节点已存在后  接着加入它的子节点：三级节点-任务
                        levelThreeNode = allNodes.get(orgId + "_" + taskId);
                        if (levelThreeNode == null) {
                            levelThreeNode = new TreeNode(levelTwoNode.getId(), orgId + "_" + taskId, taskName);
                            levelThreeNode.setLongNumber(taskNumber);
                            levelTwoNode.addChild(levelThreeNode);
                            allNodes.put(levelThreeNode.getId(), levelThreeNode);
                        }
                    }
                }
                // One leaf per process row; its ID is the template ID, and it is never looked up,
                // so a repeated template adds another leaf.
                TreeNode levelfourNode = new TreeNode(levelThreeNode.getId(), tempId.toString(), tempName);
                //创建用于业务处理的子成员结构
                HashMap<String, String> map = new HashMap<>(16);
                map.put("templatetype", templatetype);
                map.put("reporttype", reporttype);
                map.put("templateid", tempId.toString());

                //塞入要查询的Template的Id
                tempIds.add(IDUtils.toLong(tempId));
                map.put("processid", processid);
                map.put("taskProcessId", taskProcessId.toString());
                map.put("status", status);
                map.put("orgViewId", orgViewId.toString());
                //方案中组织的Id
                map.put("orgId", orgId.toString());
                map.put("orgNumber", orgNumber);
                map.put("orgLongNumber", orgLongNumber);
                map.put("versionId", versionId.toString());
                map.put("dataTypeId", dataTypeId.toString());
                map.put("yearId",_yearId);
                //将子成员对象塞进树节点
                levelfourNode.setData(map);
                levelThreeNode.addChild(levelfourNode);
            }
        }
        }
        return root;
    }
    /**
     * 查询报表状态
     *
     * @param modelId                 模型ID
     * @param builder                 任务进度的查询条件
     * @param reportProcessStatusMap 查询报表状态:Key:任务进度ID,value:"报表状态,报表进度ID"
     * @return 未查询到组织或模板时返回true
     */
    private boolean loadReportProcessStatus(long modelId, QFBuilder builder, Map<Long, String> reportProcessStatusMap) {

        // Each Set gathers the distinct values of one column across the matched processes, and
        // they become separate IN filters on the report-process query.
        Set<Long> taskIdSet=Sets.newLinkedHashSet();

        Map<String, Long> tmpMap=Maps.newLinkedHashMap();


        Set<Long> orgSet=Sets.newLinkedHashSet();
        //获取年份集合
        Set<Long> yearSet=Sets.newLinkedHashSet();
        Set<Long> dtSet=Sets.newLinkedHashSet();
        Set<Long> versionSet=Sets.newLinkedHashSet();
        Set<Long> tempIdSet=Sets.newLinkedHashSet();

        // 获取过程表中的过程id,组织id，任务id，年份id，数据类型id，版本id，模板id
        String selectFields="id,org.id as orgId,task.id as taskId,task.tasklist.year as yearId,task.tasklist.datatype as dataTypeId,task.tasklist.version as versionId,template";

        //获取任务执行进度
        try (DataSet ds = QueryServiceHelper.queryDataSet("BgTaskExecuteHelper", "eb_taskprocess",selectFields, builder.toArray(), null)) {
            if (ds != null) {
                for (Row row : ds) {
                    Long id = row.getLong("id");
                    Long orgId = row.getLong("orgId");
                    Long yearId = row.getLong("yearId");
                    Long dataTypeId = row.getLong("dataTypeId");
                    Long versionId = row.getLong("versionId");
                    Long tempId = row.getLong("template");
                    Long taskId = row.getLong("taskId");

                    taskIdSet.add(taskId);
                    yearSet.add(yearId);
                    dtSet.add(dataTypeId);
                    versionSet.add(versionId);
                    tempIdSet.add(tempId);
                    orgSet.add(orgId);


                    // The key joins a process to a report process on model, template, org, year,
                    // data type, version and task; a later process with the same key replaces the
                    // earlier ID.
                    String unionKey=modelId+"#"+tempId+"#"+orgId+"#"+yearId+"#"+dataTypeId+"#"+versionId+"#"+taskId;

                    tmpMap.put(unionKey,id);
                }
            }
        }

        // Without any org or template the report-process query is skipped and the caller returns
        // an empty tree.
        if(orgSet.isEmpty() || tempIdSet.isEmpty()){
            return true;
        }
        // The IN filters apply per column, so rows may combine values no process has; the exact
        // key match below drops them, and year IDs are matched against the period field.
        QFilter qFilter= new QFilter("model", QCP.equals,modelId);
        qFilter.and(new QFilter("entity", QCP.in,orgSet));
        qFilter.and("period", QCP.in,yearSet);
        qFilter.and("version", QCP.in,versionSet);
        qFilter.and("datatype", QCP.in,dtSet);
        qFilter.and(new QFilter("template", QCP.in,tempIdSet));
        String reportFields = "id,status,entity,submitentity.id,datatype.id,period.id,version.id,template.id as templateId";
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "eb_reportprocess",
                reportFields,
                qFilter.toArray(), null)) {
            if (ds != null) {
                for (Row row : ds) {
                    // The value stored for a matched process is this report process's status and
                    // ID joined by a comma.
                    String status = row.getString("status") + "," + row.getString("id");
                    Long orgId = row.getLong("entity");
                    Long yearId = row.getLong("period.id");
                    Long dataTypeId = row.getLong("datatype.id");
                    Long versionId = row.getLong("version.id");
                    Long tempId = row.getLong("templateId");
                    // The report-process row has no task field, so every collected task ID is
                    // tried; one report process can mark several task processes, and the last
                    // matching row read wins.
                    for (Long _taskId : taskIdSet) {
                        String unionKey = modelId + "#" + tempId + "#" + orgId + "#" + yearId + "#" + dataTypeId + "#" + versionId+ "#" +_taskId;
                        Long taskProcessId = tmpMap.get(unionKey);
                        if (IDUtils.isNotNull(taskProcessId)) {
                            reportProcessStatusMap.put(taskProcessId, status);
                        }
                    }

                }
            }
        }
        tmpMap.clear();
        // False tells the caller to go on building the tree.
        return false;
    }


    /**
     * 通过获取到的所有Excel模板
     * @param ids 模板ID集合
     * @return 以模板ID为key的模板
     */
    private Map<Long,DynamicObject> getTemplates(Set<Long>ids){
        // Empty input returns an empty map without querying.
        Map<Long,DynamicObject> map=new HashMap<>(16);

        if(CollectionUtils.isEmpty(ids)){
            return map;
        }
        QFilter qFilter = new QFilter("id", QCP.in, ids);
        // Always reads eb_templateentity, including catalog ID, name, number and parent, data unit
        // and the relation flag used by getExcelReportList.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_templateentity",
                "id,number,name,templatetype,dataunit,templatecatalog.id,templatecatalog.name,templatecatalog.number,templatecatalog.parent,isrelation",
                qFilter.toArray());

        for(DynamicObject dynamicObject:dynamicObjectCollection){
            map.put(dynamicObject.getLong("id"),dynamicObject);
        }
        return map;
    }

    /**
     * Recursive: each node becomes one TemplateCatalog, and parentNumber carries the parent's long
     * number down the levels.
     */
    private List<TemplateCatalog> buildExcelMap(Long modelId,List<TreeNode> childs, Map<Long,DynamicObject> templates, Map<String, Long> mapIds, String parentNumber){
        // Null, empty or a null first element give null, not an empty list.
        if(childs==null||childs.size()==0||childs.get(0)==null)return null;
        List<TemplateCatalog> templateCatalog=new ArrayList<>(childs.size());
        for(TreeNode cln:childs){
            TemplateCatalog currentCatalog=new TemplateCatalog();
            currentCatalog.setNumber(cln.getLongNumber());
            //长码
            if(StringUtil.isEmptyString(parentNumber)){
                currentCatalog.setLongNumber(cln.getLongNumber());
            }else {
                currentCatalog.setLongNumber(parentNumber +"."+ cln.getLongNumber());
            }
            Long id;
            // Org and task nodes have composite IDs containing "_", so they receive fresh global
            // IDs recorded in mapIds; task-list IDs are parsed as longs.
            if(cln.getId().contains("_")){
                id= GlobalIdUtil.genGlobalLongId();
                mapIds.put(cln.getId(),id);
            }else{
                id=IDUtils.toLong(cln.getId());
            }
            currentCatalog.setId(id);
            currentCatalog.setName(cln.getText());
            // A parent is converted before its children, so the ID it stored in mapIds is already
            // present when a child looks it up.
            if(cln.getParentid().contains("_")){
                currentCatalog.setParentId(mapIds.get(cln.getParentid()));
            }else{
                currentCatalog.setParentId(IDUtils.toLong(cln.getParentid()));
            }

            List<TreeNode>childrens=cln.getChildren();
            if(childrens!=null&&childs.size()>0&&childs.get(0)!=null) {
                // Only template leaves carry a data map, so the first child decides: leaves become
                // the templates list, otherwise the method recurses; without children both lists
                // stay unset.
                if (childrens.get(0).getData() != null) {//是否是模板类型
                    currentCatalog.setTemplates(getExcelReportList(modelId,childrens,templates));
                    currentCatalog.setChilderns(new ArrayList<>());
                } else {

                    currentCatalog.setTemplates(new ArrayList<>());
                    currentCatalog.setChilderns(buildExcelMap(modelId,childrens,templates, mapIds, currentCatalog.getLongNumber()));
                }
            }
            templateCatalog.add(currentCatalog);
        }
        return templateCatalog;
    }


    /**
     * 获取模板实体
     * @param modelId 模型ID
     * @param childs 模板节点
     * @param templates 以模板ID为key的模板
     * @return 模板实体列表
     */
    private List<ExcelReportList> getExcelReportList(Long modelId,List<TreeNode> childs,Map<Long,DynamicObject> templates){
        // Null, empty or a null first element give null.
        if(childs==null||childs.size()==0||childs.get(0)==null)return null;
        List<ExcelReportList> excelReportLists=new ArrayList<>(childs.size());
        for(TreeNode child:childs){
            Map<String,String> data=(Map<String, String>) child.getData();
            // A leaf whose template is missing from the map is skipped, so the list can be shorter
            // than the leaves.
            DynamicObject template=templates.get(IDUtils.toLong(data.get("templateid")));
            if(template==null){
                continue;
            }
            ExcelReportList excelReportList=new ExcelReportList();
            ExcelReportList.ExcelReportBaseInfo baseInfo=new ExcelReportList.ExcelReportBaseInfo();
            baseInfo.setModelId(modelId);

            baseInfo.setTemplateId(template.getLong("id"));
            baseInfo.setTemplateName(template.getString("name"));
            baseInfo.setTemplateNumber(template.getString("number"));

            // The template's catalog, not its report type, fills the template type fields and the
            // parent ID.
            baseInfo.setTemplateType(template.getLong("templatecatalog.id"));
            baseInfo.setTemplateTypeName(template.getString("templatecatalog.name"));
            baseInfo.setTemplateTypeNumber(template.getString("templatecatalog.number"));
            baseInfo.setParentId(template.getLong("templatecatalog.parent"));

            // Processid is "0" for processes that had no matching report process.
            baseInfo.setProcessId(IDUtils.toLong(data.get("processid")));


            baseInfo.setTaskProcessId(IDUtils.toLong(data.get("taskProcessId")));

            baseInfo.setOrgId(IDUtils.toLong(data.get("orgId")));
            baseInfo.setVersionId(IDUtils.toLong(data.get("versionId")));
            baseInfo.setDataTypeId(IDUtils.toLong(data.get("dataTypeId")));
            baseInfo.setYearId(IDUtils.toLong(data.get("yearId")));
            baseInfo.setOrgViewId(IDUtils.toLong(data.get("orgViewId")));

            // Every entry is marked as a task process; model, org, version, data type, year and
            // org view come from the leaf, not from the template.
            baseInfo.setProcessType(ProcessTypeEnum.TASK.getNumber());
            baseInfo.setReportType(template.getString("templatetype"));
            baseInfo.setDataUnit(template.getInt("dataUnit"));
            baseInfo.setEnableDimRelation(template.getBoolean("isrelation"));
            excelReportList.setBaseInfo(baseInfo);

            ExcelReportList.ExcelReportOtherInfo otherInfo=new ExcelReportList.ExcelReportOtherInfo();
            // The status text is the part before the comma in the status map value, or empty when
            // none was found.
            otherInfo.setReportStatus(data.get("status"));
            excelReportList.setOtherInfo(otherInfo);
            excelReportLists.add(excelReportList);
        }
        return excelReportLists;
    }

}
