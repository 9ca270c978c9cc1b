/*
 * Static helpers for analysis-report forms. The checks show a tip on the given view and return
 * false when they fail. Other helpers copy a source record into a new form, create the default
 * variable type and per-dimension parameters for a business model, and build a two-level tree
 * grouped by business model. Report sharing is kept as eb_analyserpt_user rows, which
 * updateUserAndRptRelation syncs with a user set. queryReadReportIds and updateReportRead work on
 * those rows for the current user, and getReportCount counts them with SQL on
 * t_eb_analysereport_user. The only static field is a fixed set of keys that copying skips.
 */
package kd.epm.eb.formplugin.analysereport.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;
import kd.epm.eb.common.analysereport.constants.FilterEnum;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

public class AnalyseRptCommonService {

    /**
     * 编码格式校验
     * @param number
     * @return
     */
    public static boolean numberFormatCheck(String number, IFormView formView) {
        // The format rule comes from CheckStringsUtil. On failure the tip is shown on formView and
        // false is returned, so the caller must stop its own save.
        if(!CheckStringsUtil.checkNumber(number)){
            formView.showTipNotification(ResManager.loadKDString("编码仅允许包含字母、数字和小数点，且不允许存在连续的两个小数点以及以小数点开头和结尾。", "AnalyseRptCommonService_0", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 名称不为空校验
     * @param name
     * @return
     */
    public static boolean nameFormatCheck(String name, IFormView formView) {
        // A whitespace-only name such as "   " also fails, because of the trim check.
        if (StringUtils.isEmpty(name) || name.trim().length() == 0) {
            formView.showTipNotification(ResManager.loadKDString("名称不能为空", "AnalyseRptCommonService_3", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 编码重复校验
     * @param number
     * @param modelid
     * @param metaDataKey
     * @return
     */
    public static boolean numberOnlyCheck(String number,long modelid,String metaDataKey,IFormView formView){

        // Uniqueness is scoped to the model only, so the same number under another model passes.
        // metaDataKey names the entity queried, so one method serves any entity with model and
        // number fields.
        QFBuilder qf =new QFBuilder("model","=",modelid);
        qf.add("number","=",number);
        if(QueryServiceHelper.exists(metaDataKey,qf.toArrays())){
            formView.showTipNotification(ResManager.loadKDString("编码已存在。", "AnalyseRptCommonService_1", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }


    /**
     * 编码重复校验  更新专用
     * @param number
     * @param modelid
     * @param metaDataKey
     * @return
     */
    public static boolean numberOnlyCheck(String number,long modelid,long bizmodelid,String metaDataKey,IFormView formView,long currentId){
        // Scope is model plus business model, so the same number may exist under another business
        // model of the same model.
        QFBuilder qf =new QFBuilder("model","=",modelid);
        qf.add("bizmodel","=",bizmodelid);
        qf.add("number","=",number);
        // When editing, currentId excludes the record itself, so saving it unchanged does not
        // count its own number as a duplicate. A value of 0 adds no exclusion.
        if(currentId!=0L){
            qf.add("id","!=",currentId);
        }
        if(QueryServiceHelper.exists(metaDataKey,qf.toArrays())){
            formView.showTipNotification(ResManager.loadKDString("编码已存在。", "AnalyseRptCommonService_1", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Variant for new records: passes 0, so no id is excluded.
     */
    public static boolean numberOnlyCheck(String number,long modelid,long bizmodelid,String metaDataKey,IFormView formView){
        return numberOnlyCheck(  number,   modelid,  bizmodelid,  metaDataKey,  formView,  0L);
    }



    /**
     * Fields copyAdd does not copy, so the new record keeps its own id, number, name, and audit
     * users and dates rather than the source's.
     */
    private static final Set<String> copyIngoreKeys = new HashSet<>(Arrays.asList(new String[]{"id","number","name","creater","modifier","createdate","modifydate"}));
    /**
     * 复制新增
     * @param formView
     * @param model
     */
    public static void copyAdd(IFormView formView, IDataModel model) {
        // An absent or 0 copyId means an ordinary new form. The cast expects the parameter to hold
        // a Long.
        Object copyId=formView.getFormShowParameter().getCustomParam("copyId");
        if(copyId==null|| 0==(Long)copyId){ //不是复制新增
            return ;
        }
        // If the source record cannot be loaded, the form stays as initialised and no message is
        // shown.
        DynamicObject ob=  BusinessDataServiceHelper.loadSingle(copyId,model.getDataEntityType());
        if(ob==null){
            return ;
        }
        //拷贝除忽略字段外的属性
        DynamicObjectUtils.copy(ob,model.getDataEntity(),copyIngoreKeys);
    }


    /**
     * 检测业务模型下 变量类型是否存在，不存在初始化
     * @param modelid
     * @param bizmodelid
     */
    public static void checkAndBuildDefVariable(long modelid,long bizmodelid){
        QFBuilder qf=new QFBuilder("model","=",modelid);
        qf.add("bizmodel","=",bizmodelid);
        // This only checks whether any variable-type row exists for the model and business model.
        // If one does, neither the type nor the dimension parameters are rebuilt.
        boolean exists = QueryServiceHelper.exists("eb_reportvariabletype", qf.toArray());
        if(!exists){ //不存在,初始化
            buildAnalyseReportVariableType(modelid,bizmodelid);
        }
    }

    /**
     * 构造分析报告的变量类型及维度参数
     */
    private static void  buildAnalyseReportVariableType(long modelid,long bizmodelid){
        List<DynamicObject> parameters =new ArrayList<>(20);
        // One parameter record is built per dimension of the business model in the model cache.
        // For example, 5 dimensions give 5 eb_dimensionparameter rows, saved with the single
        // variable-type row.
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelid);
        List<Dimension> dimensionList = orCreate.getDimensionListByBusModel(bizmodelid);
        for (Dimension dimension : dimensionList) {
            parameters.add(createParameter(modelid,bizmodelid,dimension));
        }
        DynamicObject[] res=new DynamicObject[]{
                createVariableType(modelid,bizmodelid,VariableTypeEnum.Parameter) //参数
        };
        // Both saves run in a new transaction, so they commit or roll back together, apart from
        // any caller transaction. On an exception the transaction is marked for rollback and the
        // exception is not rethrown.
        try(TXHandle tx = TX.requiresNew("saveVariableType") ){
            try {
                SaveServiceHelper.save(res);
                SaveServiceHelper.save(parameters.toArray(new DynamicObject[0]));
            }catch (Exception e){
                tx.markRollback();
            }finally {
                // Runs in finally, so ModelCacheContext.remove() follows the getOrCreate call on
                // both the success and failure paths.
                ModelCacheContext.remove();
            }
        }
    }



    /**填充分录数据**/
    public static void fillEntryEntityRow(DynamicObject object, IDataModel iDataModel, int roeIndex, String typeNumber, VariableTypeEnum variableType){
        // Copies the common columns of one variable record into row roeIndex of the entry grid.
        // The id is written as a string.
        iDataModel.setValue("id", object.getString("id"), roeIndex);
        iDataModel.setValue("number", object.get("number"), roeIndex);
        iDataModel.setValue("name", object.get("name"), roeIndex);
        iDataModel.setValue("modifier", object.get("modifier"), roeIndex);
        iDataModel.setValue("modifydate", object.get("modifydate"), roeIndex);
        iDataModel.setValue("creater", object.get("creater"), roeIndex);
        iDataModel.setValue("createdate", object.get("createdate"), roeIndex);
        iDataModel.setValue("description", object.get("description"), roeIndex);
        // A null typeNumber leaves the row's type cell unchanged.
        if(typeNumber != null){
            iDataModel.setValue("type", typeNumber, roeIndex);
        }
        // Function rows fill functiontype from the record's own type, while combination rows put
        // the group-type name there. Report sections set only ebtemplate, and other types get no
        // extra columns.
        if(VariableTypeEnum.Function == variableType) {
            iDataModel.setValue("showfields", object.getString("showfields"), roeIndex);
            iDataModel.setValue("functiontype", object.getString("type"), roeIndex);
        }else if (VariableTypeEnum.Combination == variableType) {
            iDataModel.setValue("formula", object.getString("formula_show"), roeIndex);

            String dimGroupType= object.getString("dimgrouptype");
            // An empty dimgrouptype falls back to the NUMBER group name. Otherwise the stored
            // index is mapped to its enum name.
            if(StringUtils.isNotEmpty(dimGroupType)){
                dimGroupType=DimGroupTypeEnum.getDimGroupEnumByIndex(dimGroupType).getName();
            }else{
                dimGroupType=DimGroupTypeEnum.NUMBER.getName();
            }
            iDataModel.setValue("functiontype", dimGroupType, roeIndex);
        }else if (VariableTypeEnum.RptSection == variableType) {
            iDataModel.setValue("ebtemplate", object.getString("template.name"), roeIndex);
        }

    }


    /**
     * 把列表的一级 根据业务模型分组
     * @param root
     * @param map
     */
    public static void buildAnalyseRptListTree(TreeNode root, Map<Object, DynamicObject> map, String prefix){

        // Records are grouped by business-model id, read as a string. prefix is put before every
        // property path, so an empty prefix reads bizmodel.id directly. Each group becomes one
        // child of root, and each record a child of that group node.
        Map<String, List<DynamicObject>> collect = map.values().stream().collect(Collectors.groupingBy(c -> c.getString(prefix + "bizmodel.id")));
        TreeNode bizModelNode=null;
        for (Map.Entry<String, List<DynamicObject>> entry: collect.entrySet()) {
            for (DynamicObject ob : entry.getValue()){
                // The group node is created from the first record of its group, so its name comes
                // from that record. It is reset to null after each group so the next group gets
                // its own node.
                if(bizModelNode==null){
                    //当前业务模型
                    bizModelNode=new TreeNode(root.getId(),entry.getKey(),ob.getString(prefix + "bizmodel.name"));
                    // The "bizmodel" long number marks group nodes. getTempIdFromTree uses it to
                    // recurse into them instead of parsing their id as a template id.
                    bizModelNode.setLongNumber("bizmodel");
                    root.addChild(bizModelNode);
                }
                //这种方式仅限二级tree
                if(bizModelNode.getTreeNode(ob.getString(prefix + "id"),20)==null){
                    bizModelNode.addChild(new TreeNode(entry.getKey(),ob.getString(prefix + "id"),ob.getString(prefix + "name")));
                }
            }
            bizModelNode=null;
        }
    }

    /**
     * 更新分析报告&用户的关联关系
     * @param userids
     * @param reportId
     * @param modelid
     */
    public static void updateUserAndRptRelation(Set<Long> userids, Long reportId, Long modelid){
        // Compares the existing share rows with the wanted user set. Rows whose user is not in
        // userids are deleted by row id, and users without a row get a new unread row. Example:
        // existing {r1→u1, r2→u2} with userids {u2, u3} deletes r1 and adds u3, while u2's row and
        // its read flag stay.
        Map<Long, Long> shareUsers = queryUseridsByReportid(reportId, modelid);
        Set<Long> deleteIds = shareUsers.entrySet().stream().filter(s -> !userids.contains(s.getValue())).map(s -> s.getKey()).collect(Collectors.toSet());
        Set<Long> addUserIds = userids.stream().filter(u -> !shareUsers.values().contains(u)).collect(Collectors.toSet());
        List<DynamicObject> objects = new ArrayList<>(addUserIds.size());
        for (Long userid : addUserIds) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_analyserpt_user");
            object.set("user", userid);
            object.set("report", reportId);
            object.set("model", modelid);
            // isread is stored as the char '0' or '1', the same values that queryReadReportIds and
            // getReportCount filter on.
            object.set("isread", '0');
            objects.add(object);
        }
        // Deletes run before saves. An empty userids set removes every share row of the report in
        // this model.
        if(deleteIds.size()>0){
            DeleteServiceHelper.delete("eb_analyserpt_user", new QFilter[]{new QFilter("id","in", deleteIds)});
        }
        if(objects.size()>0){
            SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Maps each share row id (the loadFromCache key) to its user id, for one report in one model.
     */
    private static Map<Long, Long> queryUseridsByReportid(Long reportId, Long modelid) {
        QFBuilder qf = new QFBuilder("report", QCP.equals, reportId);
        qf.add("model", QCP.equals, modelid);
        Map<Object, DynamicObject> maps = BusinessDataServiceHelper.loadFromCache(
                "eb_analyserpt_user", "id,user.id", qf.toArrays());
        Map<Long, Long> collect = maps.entrySet().stream().collect(Collectors.toMap(e -> (Long)e.getKey(), e -> e.getValue().getLong("user.id")));
        return collect;
    }

    private static  DynamicObject createVariableType(long modelid,long bizmodelid,VariableTypeEnum value){
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_reportvariabletype");
        object.set("id", DBServiceHelper.genGlobalLongId());
        // Number, name and metadata key come from the enum constant. varmetadatakey therefore
        // names the entity that holds variables of this type.
        object.set("number",value.getNumber());
        object.set("name",value.getName());
        object.set("varmetadatakey",value.getMetadata());
        object.set("model",modelid);
        object.set("bizmodel",bizmodelid);
        // Audit fields get the current user and a single timestamp, so the create and modify dates
        // are equal.
        long userId = UserUtils.getUserId();
        object.set("creater", userId);
        object.set("modifier", userId);
        Date now = TimeServiceHelper.now();
        object.set("createdate", now);
        object.set("modifydate", now);
        return object;
    }

    private static  DynamicObject createParameter(long modelid,long bizmodelid,Dimension dimension){
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_dimensionparameter");
        object.set("id", DBServiceHelper.genGlobalLongId());
        object.set("number",dimension.getNumber());
        object.set("name",dimension.getName());
        object.set("model",modelid);
        object.set("bizmodel",bizmodelid);
        // Each parameter copies the dimension's number and name and links to the dimension by id.
        object.set("dimension",dimension.getId());
        long userId = UserUtils.getUserId();
        object.set("creater", userId);
        object.set("modifier", userId);
        Date now = TimeServiceHelper.now();
        object.set("createdate", now);
        object.set("modifydate", now);
        return object;
    }

    /**
     * 根据附件id获取附件
     *
     * @param fileids
     * @return
     */
    public static DynamicObject[] getFileObj(List<String> fileids) {
        String selectFields = "ffileid";
        // Attachments are matched where finterid is among fileids and the bill type is the
        // analysis-report template. Only ffileid is loaded.
        QFilter qf = new QFilter("finterid", QCP.in, fileids);
        QFilter qf1 = new QFilter("fBillType", QCP.equals, "eb_analysereporttemplate");
        return BusinessDataServiceHelper.load("bos_attachment", selectFields, new QFilter[]{qf, qf1});
    }

    /**
     * 从树形节点中获取所有模板ids
     * @param node
     * @param tempids
     * @return
     */
    public static Set<Long> getTempIdFromTree(TreeNode node, Set<Long> tempids){
        // A null accumulator starts a new set. Recursive calls pass the same set in, so all levels
        // add to one result.
        if(tempids==null){
            tempids =new HashSet<>(16);
        }
        List<TreeNode> children = node.getChildren();
        if (children == null) {
            return tempids;
        } else {
            for (TreeNode child : children) {
                String longNumber = child.getLongNumber();
                // Nodes marked "bizmodel" are descended into. Every other child's id is parsed as
                // a template id, so a non-numeric id makes parseLong throw, and that child's own
                // children are not visited.
                if(StringUtils.isNotEmpty(longNumber) && "bizmodel".equals(longNumber)){
                    getTempIdFromTree(child,tempids);
                }else{
                    tempids.add(Long.parseLong(child.getId()));
                }
            }
        }
        return tempids;
    }

    /**
     * 根据用户和过滤条件 查询报告id
     * @param modelid
     * @return
     */
    public static Set<Long> queryReadReportIds(Long modelid, String filterStatus) {
        // A model id of 0 returns an empty set without querying.
        if(modelid==0L){
            return new HashSet<>();
        }
        QFBuilder qf = new QFBuilder("model",QCP.equals,modelid);
        // A null filter is treated as unread. Any value other than the read or unread index adds
        // no isread condition, so all of the user's reports in the model are returned.
        if(filterStatus==null){
            filterStatus = FilterEnum.unRead.getIndex();
        }
        if(filterStatus.equals(FilterEnum.read.getIndex())){
            qf.add("isread",QCP.equals ,'1');
        }else if(filterStatus.equals(FilterEnum.unRead.getIndex())){
            qf.add("isread",QCP.equals,'0');
        }
        qf.add("user",QCP.equals,UserUtils.getUserId());
        Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache("eb_analyserpt_user", "id,report.id", qf.toArrays());
        // Rows are reduced to a set of distinct report ids.
        return datas.values().stream().map(d->(Long)d.getLong("report.id")).collect(Collectors.toSet());
    }
    /**
     * 查看已读或未读报告数
     * @return
     * @param isRead
     * @param modelid
     */
    public static String getReportCount(boolean isRead, Long modelid) {
        // Parameterised SQL on the EPM route counts rows for the current user, the requested read
        // flag ('1' or '0') and the model.
        String sql="select count(*) as c from t_eb_analysereport_user where fuserid = ? and fisread = ? and fmodelid = ?" ;
        Object[] objects=new Object[3];
        objects[0]=UserUtils.getUserId();
        objects[1]=isRead?'1':'0';
        objects[2]=modelid;
        try (DataSet rows = DB.queryDataSet("getReportCount", DBRoute.of("EPM"), sql, objects)) {
            // The count comes back as one row and is returned as a string. "0" is returned when no
            // row comes back.
            if(rows!=null && !rows.isEmpty()){
               return rows.next().getLong("c")+"";
            }else{
                return "0";
            }
        }
    }

    /**修改已读标记**/
    public static void updateReportRead(Long pkid) {
        // Loads the current user's share row for report pkid. Nothing is saved when there is no
        // row or it is already read, so repeated calls save at most once.
        QFBuilder qf=new QFBuilder("report",QCP.equals,pkid);
        qf.add("user",QCP.equals,UserUtils.getUserId());
        DynamicObject load = BusinessDataServiceHelper.loadSingle("eb_analyserpt_user", "isread", qf.toArrays());
        if(load!=null && !load.getBoolean("isread")){
            load.set("isread",'1');
            SaveServiceHelper.save(new DynamicObject[]{load});
        }
    }

    /**判断模板是否禁用 true 可用**/
    public static boolean tempIsEnable(Long tempId){
        // Only status is loaded. A missing template raises a business exception asking the user to
        // refresh, rather than returning false.
        DynamicObject status= BusinessDataServiceHelper.loadSingle(tempId,"eb_analysereporttemplate" ,"status");
        if(status==null){
            throw new KDBizException(ResManager.loadKDString("模板可能已删除，请刷新后重试。", "AnalyseRptCommonService_2", "epm-eb-formplugin"));
        }
        return status.getBoolean("status");
    }
}
