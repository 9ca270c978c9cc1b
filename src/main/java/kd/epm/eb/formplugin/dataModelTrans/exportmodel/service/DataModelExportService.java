/*
 * Builds what a data-model export needs: the select-field strings for each form, the member
 * numbers that templates, examine rules and business rules refer to, and the TreeNode hierarchy of
 * a model's objects. Member scopes travel as maps from a dimension or form key to a set of member
 * numbers. getDimScopeFromFix, getTemplateDimMap and getFormulaAcc produce such maps, and sumMap
 * merges them into a map the caller owns and passes in. getCurrentNodeChildren fills a node's
 * children from its form's rows for the model, recursing through dimensions, views and member
 * parent links. A single instance is reached through getInstance, and its fields are constants, so
 * results depend only on the arguments and the queried data.
 */
package kd.epm.eb.formplugin.dataModelTrans.exportmodel.service;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelMetaDataFields;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

import org.apache.commons.lang.StringUtils;

public class DataModelExportService {

    private static final String CON_VAR_VARKEY = "variable";

    private static final String MAP_FEILD_VAR = "variableid";

    /**
     * Used only as the initial capacity of the maps, sets and lists created here.
     */
    private static final int COLLECTION_SIZE = 16;

    private static final String[] ENTITY_NAME_LIST={"eb_templateentity","eb_examine","eb_bizruleset",
            "eb_offsetrule", "eb_task", "eb_currencyconvertschem"};

    /**
     * Forms without a name property; getCurrentNodeChildren leaves "name" out of the select list
     * for these.
     */
    private static final Set<String> hasNoNameForms = Sets.newHashSet("eb_applytemplate_config");

    /**
     * Nodes whose resolved entry has this number get no children in getCurrentNodeChildren.
     */
    private static final String ANALYSIS_CANVAS = "analysiscanvas";

    /**
     * Holder-class idiom: the JVM creates the instance lazily and thread-safely when getInstance
     * first touches this nested class.
     */
    private static class DataModelExportServiceHandler {
        private static DataModelExportService dataModelExportService = new DataModelExportService();

        private static DataModelExportService getDataModelExportService() {
            return dataModelExportService;
        }
    }

    public static DataModelExportService getInstance(){
        return DataModelExportServiceHandler.getDataModelExportService();
    }

    private DataModelExportService() {
    }

    /**
     * Starts from "id,name,number", adds each known form's extra columns, then expands every
     * requested field into the field plus its ".number" and ".name" subfields. For example,
     * eb_bizruleset with fields ["dataset"] gives
     * "id,name,number,usescope,status,datasetid,datasetid.number,datasetid.name".
     */
    public String getSelectFields(String entityName, List<String> fields) {
        String defaultFields = "id,name,number";
        StringBuilder sb = new StringBuilder(defaultFields);


        switch (entityName) {
            case "eb_templateentity":
                sb.append(",data,templatetype");
                break;
            case "eb_examine":
                sb.append(",formula,isconntemp,ebtemplates");
                break;
            case "eb_bizruleset":
                sb.append(",usescope,status");
                break;
            case "eb_task":
                sb.append(",description, begintime, time, deadline, entryentity.templateid, entryentity.templatetype, entryentity.seq");
                break;
            case "eb_currencyconvertschem":
                sb.append(",entityrang_tag");

            default:
                break;
        }

        // With a null or empty field list only the default and per-form columns are returned.
        if (fields == null || fields.size() <= 0) {
            return sb.toString();
        }
        for (String field : fields) {
            // For eb_examine, a field ending in "entity" is read as createorg. A field ending in
            // "group" becomes group, group.code and group.name, and skips the generic
            // ".number/.name" expansion.
            if (StringUtils.equalsIgnoreCase(entityName,"eb_examine")){
                if (StringUtils.endsWithIgnoreCase(field, "entity")){
                    field = "createorg";
                }
                if (StringUtils.endsWithIgnoreCase(field, "group")){
                    field="group";
                    sb.append(',').append(field);
                    sb.append(',').append(field).append(".code");
                    sb.append(',').append(field).append(".name");
                    continue;
                }
            }
            //数据集从dataset拍平为datasetid
            if (StringUtils.endsWithIgnoreCase(entityName,"eb_bizruleset")){
                if (StringUtils.endsWithIgnoreCase(field, "dataset")){
                    field = "datasetid";
                }
            }

            // For tasks, fields ending in "task" are dropped entirely.
            if (StringUtils.endsWithIgnoreCase(entityName,"eb_task")){
                if (StringUtils.endsWithIgnoreCase(field, "task")){
                    continue;
                }
            }
            // 货币转换方案，只取原币和汇率字段
            if (StringUtils.endsWithIgnoreCase(entityName,"eb_currencyconvertschem")){
                if (StringUtils.endsWithIgnoreCase(field, "currency")){
                    List<String> stringList = Arrays.asList("currencyraw", "currencyrate");
                    for (String str:stringList) {
                        sb.append(',').append(str);
                        sb.append(',').append(str).append(".number");
                        sb.append(',').append(str).append(".name");
                    }
                    continue;
                }
            }
            // Generic expansion; for field "account" this appends
            // ",account,account.number,account.name".
            sb.append(',').append(field);
            sb.append(',').append(field).append(".number");
            sb.append(',').append(field).append(".name");
        }
        return sb.toString();
    }


    /**
     * Parses the fixed-dimension JSON into a DynamicInfoCollection and groups each entry's member
     * "number" under its "dimNum". For entries (Account,A1), (Account,A2), (Entity,E1) the result
     * is {Account=[A1,A2], Entity=[E1]}.
     */
    public Map<String, Set<String>> getDimScopeFromFix(String json, Long modelId) {
        Map<String, Set<String>> returnMap = new HashMap<>(COLLECTION_SIZE);
        DynamicInfoCollection dynamicInfo = RuleManageJsonUtil.getDyInfoCollection(json);
        for (DynamicInfoCollection.InfoObject memb : dynamicInfo.getValues()) {
            String dimN = (String) memb.getValueByPropName("dimNum");
            String membN = (String) memb.getValueByPropName("number");
            // Duplicate member numbers collapse in the set; a null dimNum becomes a null key,
            // which HashMap accepts.
            if (returnMap.get(dimN) != null){
                returnMap.get(dimN).add(membN);
            }else{
                Set<String> subSet = new HashSet<>();
                subSet.add(membN);
                returnMap.put(dimN,subSet);
            }
        }
        return returnMap;
    }

    /**
     * 获取指定表下的基础字段
     * @param entityName 表単号
     * @return fields 表头字段集合 
     */
    public List<String> getbaseFields(String entityName) {
        List<String> fields = new ArrayList<>(COLLECTION_SIZE);
        // Forms that DataModelTransEnum does not know yield an empty list. Otherwise the list
        // holds the keys of the metadata base-field map, in that map's iteration order.
        DataModelTransEnum dataModelEnumEntity = DataModelTransEnum.getEnumByFormID(entityName);
        if (null == dataModelEnumEntity){
            return fields;
        }
        Map<String, String> baseFieldMap = DataModelMetaDataFields.getInstance().getBaseFieldByFormID(entityName, null);
        if (baseFieldMap != null &&  baseFieldMap.size()>0) {
            fields.addAll(baseFieldMap.keySet());
        }
        return fields;
    }


    /**
     * Returns null, not an empty map, when there is nothing to convert. Otherwise each dimension
     * key maps to the String.valueOf of its members' numbers, so a null number becomes the text
     * "null".
     */
    private Map<String, Set<String>> member2Map(Map<String, Collection<Member>> dimMaps) {
        if (dimMaps == null || dimMaps.size() == 0){
            return null;
        }
        Map<String,Set<String>> returnMap = new HashMap<>(dimMaps.size());
        for (Map.Entry<String,Collection<Member>> entry:dimMaps.entrySet()) {
            Collection<Member> dimCols = entry.getValue();
            Set<String> dimSet = new HashSet<>(dimCols.size());
            dimCols.forEach(v->dimSet.add(String.valueOf(v.getNumber())));
            returnMap.put(entry.getKey(),dimSet);
        }
        return returnMap;
    }

    /**
     * Parses the template JSON and collects the members it refers to, with their scope. The result
     * is a one-entry map keyed by tempId whose value is null when the template refers to no
     * members.
     */
    public Map<Long,Map<String, Set<String>>> getTemplateDimMap (Long tempId,String tempType,String tempData,Long modelId){
        Map<Long,Map<String, Set<String>>> tempDimMap = new HashMap<>(COLLECTION_SIZE);
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(tempData);
        Map<String, Collection<Member>> dimMaps = templateModel.retrieveQuoteMembersWithScope();
        tempDimMap.put(tempId,member2Map(dimMaps));
        return tempDimMap;
    }

    /**
     * Loads the examine rule and collects the ids and numbers of its linked templates from the
     * ebtemplates multi-select base data. It records the template numbers in dimMap under the
     * template entry's number, then merges in every member referenced by those templates in the
     * given model. dimMap is mutated in place.
     */
    public void getExamineRelationTemplate(Map<String, Set<String>> dimMap,Long examineId,Long modelId){
        QFilter qf1 = new QFilter("id", QCP.equals, examineId);
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_examine",
                "id, name, number, ebtemplates", new QFilter[] { qf1 });
        if(load != null) {
            Set<Long> tempidSet=new HashSet<>(COLLECTION_SIZE);
            Set<String> tempNumSet=new HashSet<>(COLLECTION_SIZE);
            for (final DynamicObject object : load) {

                final DynamicObjectCollection ebtemplates = object.getDynamicObjectCollection("ebtemplates");
                if(ebtemplates != null) {
                    for(DynamicObject temp : ebtemplates) {
                        if(temp.get("FBasedataId") != null) {
                            tempidSet.add(temp.getLong("FBasedataId.id"));
                            tempNumSet.add(temp.getString("FBasedataId.number"));
                        }
                    }
                }
                // The same tempNumSet instance is put on every loaded row, so it ends up holding
                // the templates of all rows. It is stored even when empty, as long as at least one
                // row was loaded.
                dimMap.put(DataModelTransEnum.templateentity.getNumber(),tempNumSet);
            }
            // No linked templates means no template queries are made.
            if (null == tempidSet || tempidSet.size() == 0) {
                return;
            }

            // Templates outside modelId are filtered out here, even though their numbers were
            // already added to dimMap above.
            QFilter qf=new QFilter("model", QCP.equals, modelId);
            QFilter qf2 =new QFilter("id", QCP.in, tempidSet);
            DynamicObjectCollection list = QueryServiceHelper.query("eb_templateentity", "id,name,number,data,templatetype", new QFilter[]{qf, qf2});
            for (DynamicObject object : list) {
                String tempData = object.getString("data");
                // Templates with no stored layout data contribute no members.
                if (StringUtils.isEmpty(tempData)){
                    continue;
                }
                Long tempId = object.getLong("id");
                String tempType = object.getString("templatetype");
                Map<Long, Map<String, Set<String>>> tempDimMap = getTemplateDimMap(tempId, tempType,tempData, modelId);
                // The member map for this template is the only value in tempDimMap; a null value
                // is skipped inside sumMap.
                sumMap(dimMap,tempDimMap.get(tempId));
            }
        }
    }

    /**
     * Reads the rule's account rows whose isleft is "0" or "1" and merges each row's
     * fixed-dimension JSON scope into dimMap. Rows are merged in query order, and the set union
     * makes that order irrelevant.
     */
    public void getFormulaAcc(Map<String, Set<String>> dimMap,Long ruleId,Long modelId){
        QFilter accqf = new QFilter("ruleid", QCP.equals, ruleId);
        QFilter accqf1 = new QFilter("isleft", QCP.in, Arrays.asList("0","1"));
        String selectFields="ruleid,account,isleft,memberkey,dimenstionjsonfix,dimenstionjsonvar";
        DynamicObjectCollection list = QueryServiceHelper.query("eb_bizrulesetacc", selectFields,
                                                                new QFilter[]{accqf, accqf1});
        if (null == list || list.size() == 0){
            return;
        }
        for (DynamicObject object : list) {
            String fixJson = object.getString("dimenstionjsonfix");
            Map<String, Set<String>> fixMap = getDimScopeFromFix(fixJson, modelId);
            sumMap(dimMap,fixMap);
        }
    }

    /**
     * Collects the model's entity member-tree numbers, excluding the number "RatePreset" and any
     * leaf at level 2. The set is stored under the Entity entry's number. An empty query still
     * yields a map with an empty set.
     */
    public Map<String, Set<String>> getBizOrg(Long modelId){
        Map<String, Set<String>> dimMap = new HashMap<>(COLLECTION_SIZE);
        Set<String> orgNumberSet=new HashSet<>(COLLECTION_SIZE);
        String selectFields = "id,number,name,parent,mergernode,dseq,isleaf,level";
        QFilter fmodelid = new QFilter("model", QCP.equals, modelId);
        QFilter filter=new QFilter("number", QCP.not_equals, "RatePreset");
        QFilter[] filters={fmodelid,filter};
        DynamicObjectCollection entitys = QueryServiceHelper.query("epm_entitymembertree",
                                                                   selectFields, filters);
        for (DynamicObject entity : entitys) {
            if (entity.getBoolean("isleaf") && entity.getInt("level") == 2){
                continue;
            }
            orgNumberSet.add(entity.getString("number"));
        }
        dimMap.put(DataModelTransEnum.Entity.getNumber(),orgNumberSet);
        return dimMap;
    }

    /**
     * Finds the dimMap key equal, ignoring case, to field and adds obj's value of field+key to
     * that key's set. For field "account" and key ".number" it reads "account.number". Returns
     * false and changes nothing when no key matches.
     */
    private boolean containsKey(Map<String, Set<String>> dimMap, String field, DynamicObject obj,String key) {
        for (Map.Entry<String,Set<String>> entry:dimMap.entrySet()) {
            if (StringUtils.equalsIgnoreCase(entry.getKey(),field)){
                entry.getValue().add(obj.getString(field + key));
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the node's long number to a DataModelTransEnum entry, or to the user-defined entry
     * when the number is one of the model's user-defined dimensions, and returns silently if
     * neither applies. Member-tree forms are built as parent/child trees; all other forms become a
     * flat list of children. Dimension and view lists are expanded one level further.
     */
    public void getCurrentNodeChildren(TreeNode node, Long modelId){
        DataModelTransEnum dataModel = DataModelTransEnum.getEnumByNumber(node.getLongNumber());
        if (null == dataModel){
            Map<String, String> userDefineNumberMap = getUserDefineNumberMap(modelId);
            if (!userDefineNumberMap.containsKey(node.getLongNumber())){
                return;
            }
            dataModel = DataModelTransEnum.userdefine;
        }
        if (ANALYSIS_CANVAS.equalsIgnoreCase(dataModel.getNumber())){
            return;
        }
        //当前是维度、视图根节点
        List<String> formIds = DataModelTransEnum.getMainTableFormIDByLevel(2, OutputTypeEnum.DEFAULT.getCode());
        StringBuilder fields=new StringBuilder("id,number");
        if (!hasNoNameForms.contains(dataModel.getFormID())) {
            fields.append(",name");
        }
        if (formIds.contains(dataModel.getFormID())){
            fields.append(",isleaf,parent,dimension");
        }

        QFilter qf=new QFilter("model",QCP.equals,modelId);
        // All of the form's rows for the model are read once and reused in memory by the
        // tree-building helpers.
        DynamicObjectCollection list = QueryServiceHelper.query(dataModel.getFormID(), fields.toString(), new QFilter[]{qf});
        if (null == list || list.size() == 0){
            return;
        }
        // Roots are the rows with parent "0" under this node's id; each root is then expanded
        // depth-first from the same list.
        if (formIds.contains(dataModel.getFormID())){
            //只有维度成员树、视图成员树需要递归，查找根节点内容
            getDimessionMemberRootNode(list,node,dataModel.getFormID());
            //维度、视图根节点下成员子节点
            if (node.getChildren() != null){
                for (TreeNode treeNode:node.getChildren()){
                    getDimessionMemberChildren(list,treeNode);
                }
            }
        }else{
            List<TreeNode> treeNodes = new ArrayList<>(COLLECTION_SIZE);
            for (DynamicObject obj:list){
                TreeNode childNode = newChildTreeNode(obj, node);
                childNode.setType(dataModel.getFormID());
                treeNodes.add(childNode);
            }
            if (treeNodes.isEmpty()) {
                return;
            }
            // Children are set only when at least one row exists, so an empty result leaves any
            // existing children untouched.
            node.setChildren(treeNodes);
            //只有维度需要递归添加下一级成员父节点
            if (StringUtils.equalsIgnoreCase(dataModel.getFormID(),"epm_dimension")){
                // Each dimension child is passed back through this method with its own number, so
                // it expands only when that number resolves to a known entry or a user-defined
                // dimension.
                treeNodes.forEach(childNode -> getCurrentNodeChildren(childNode,modelId));
            }else if (StringUtils.equalsIgnoreCase(dataModel.getFormID(),"eb_dimensionview")){
                getDimessionViewTreeNode(node,modelId);
            }
        }
    }

    /**
     * The node's children are views. One query fetches the members of all of them, and the rows
     * are then split per view and built into member trees. Child ids must parse as longs, or
     * Long.parseLong throws NumberFormatException.
     */
    private void getDimessionViewTreeNode(TreeNode node, Long modelId) {
        List<Long> collect = node.getChildren().stream().mapToLong(treeNode -> Long.parseLong(treeNode.getId())).boxed().collect(Collectors.toList());
        QFilter viewqf=new QFilter("model",QCP.equals,modelId);
        QFilter viewqf1=new QFilter("view",QCP.in,collect);
        DynamicObjectCollection viewList = QueryServiceHelper.query("eb_viewmember", "id,name,number,isleaf,parent,view,dimension", new QFilter[]{viewqf, viewqf1});
        if (null == viewList || viewList.size() == 0){
            return;
        }
        for (TreeNode treeNode:node.getChildren()){
            // Rows are matched to a view by comparing its "view" column with the view node's id as
            // text.
            DynamicObjectCollection memberList = new DynamicObjectCollection();
            for (DynamicObject obj:viewList){
                if (StringUtils.equalsIgnoreCase(treeNode.getId(),obj.getString("view"))){
                    memberList.add(obj);
                }
            }
            // Roots of each view are its members whose parent is "0".
            getDimessionMemberRootNode(memberList,treeNode, "eb_viewmember");
            //视图下成员子节点
            if (treeNode.getChildren() != null){
                for (TreeNode child:treeNode.getChildren()){
                    getDimessionMemberChildren(memberList,child);
                }
            }
        }
    }

    /**
     * Adds as children the rows whose parent is "0" and whose owning column matches node's id.
     * That column is "view" for eb_viewmember and "dimension" otherwise. Children are marked leaf
     * or not from isleaf, and node is left unchanged when none match.
     */
    private void getDimessionMemberRootNode(DynamicObjectCollection list, TreeNode node, String formId) {
        //判断添加，如果是层级1需要通过维度/视图本身的id进行判断，其余层均通过父id进行判断
        List<TreeNode> treeNodes = new ArrayList<>(COLLECTION_SIZE);
        for (DynamicObject obj:list){

            if (StringUtils.equalsIgnoreCase(obj.getString("parent"),"0")
                    && StringUtils.equalsIgnoreCase(obj.getString("eb_viewmember".equals(formId) ? "view" : "dimension"),node.getId())) {
                TreeNode childNode = newChildTreeNode(obj,node);
                childNode.setType(formId);
                childNode.setLeaf(obj.getBoolean("isleaf"));
                treeNodes.add(childNode);
            }
        }
        if (treeNodes.isEmpty()) {
            return;
        }
        node.setChildren(treeNodes);
    }

    /**
     * Attaches the rows whose parent equals node's id, then recurses into each new child. Every
     * call scans the whole list, so building n members costs about n squared comparisons.
     */
    private void getDimessionMemberChildren(DynamicObjectCollection list, TreeNode node) {
        //判断添加，如果是层级1需要通过维度/视图本身的id进行判断，其余层均通过父id进行判断
        List<TreeNode> treeNodes = new ArrayList<>(COLLECTION_SIZE);
        for (DynamicObject obj:list){
            if (StringUtils.equalsIgnoreCase(obj.getString("parent"),node.getId())) {
                TreeNode childNode = newChildTreeNode(obj,node);
                childNode.setLeaf(obj.getBoolean("isleaf"));
                treeNodes.add(childNode);
            }
        }
        if (treeNodes.isEmpty()) {
            return;
        }
        node.setChildren(treeNodes);
        treeNodes.forEach(childNode -> getDimessionMemberChildren(list,childNode));
    }

    /**
     * Copies id, name and number into both the node and its data map, and inherits the parent's
     * type. Name becomes "" when the row's type has no name property. The parent's data must be a
     * Map<String,String> holding a numeric "level"; a missing or non-numeric level throws
     * NumberFormatException.
     */
    private TreeNode newChildTreeNode(DynamicObject obj,TreeNode node){
        TreeNode childNode = new TreeNode();
        childNode.setId(obj.getString("id"));
        // 兼容没名称属性的表
        childNode.setText(obj.getDataEntityType().getProperties().get("name") == null ?
                "" : obj.getString("name"));
        childNode.setLongNumber(obj.getString("number"));
        childNode.setParentid(node.getId());
        childNode.setType(node.getType());
        Map<String,String> data1=new HashMap<>();
        data1.put("id",obj.getString("id"));
        data1.put("name",obj.getDataEntityType().getProperties().get("name") == null ?
                "" : obj.getString("name"));
        data1.put("number",obj.getString("number"));
        Map<String,String> data = (Map<String, String>) node.getData();
        // Level is one below the parent: a parent at "2" gives a child at "3".
        data1.put("level",String.valueOf(Integer.parseInt(data.get("level"))+1));
        childNode.setData(data1);
        return childNode;
    }

    /**
     * Maps each user-defined dimension number to its name for the model. The map is empty when the
     * query returns no DataSet, and a repeated number keeps the name of its last row.
     */
    public Map<String,String> getUserDefineNumberMap (Long modelId){
        Map<String,String> definedNumberMap = new HashMap<>(COLLECTION_SIZE);
        DataSet defineDimSet = DataModelCommon.getInstance().queryUserDefinDim(modelId);
        if (defineDimSet != null){
            Iterator<Row> iter = defineDimSet.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                definedNumberMap.put(row.getString("number"),row.getString("name"));
            }
        }
        return definedNumberMap;
    }

    /**
     * Selects the fields built by getSelectFields for the rows of entityName in the model whose
     * number is in numberSet.
     */
    private DynamicObjectCollection query(Long modelId,Set<String> numberSet,String entityName,List<String> fields){
        String selectField = getSelectFields(entityName, fields);
        QFilter qf=new QFilter("model",QCP.equals,modelId);
        QFilter qf1=new QFilter("number",QCP.in,numberSet);
        return  QueryServiceHelper.query(entityName, selectField,new QFilter[]{qf,qf1});
    }

    /**
     * List.remove(Object) is case-sensitive and removes only the first "FBASEDATAID" entry.
     */
    private void removeBaseField(List<String> fields) {
        if (fields == null || fields.size() == 0){
            return;
        }
        // 移除基础数据字段
        fields.remove("FBASEDATAID");
    }

    /**
     * 汇总成员，当前直接返回传入的成员Map
     * @param modelId  模型ID
     * @param memberMap 实体成员Map
     * @return 成员Map
     */
    public Map<String, Set<Long>> sumAllMemberMap(Long modelId,Map<String, Set<Long>> memberMap) {
        return memberMap;
    }

    /**
     * Adds under "eb_customproperty" the custom-property numbers of the Entity dimension when
     * entity members are present. It also adds those of every dimension owning one of the listed
     * user-defined members, joining with numbers already stored. entityMap is mutated in place.
     */
    public void addCustomProperty2EntityMap(Long modelId,Map<String, Set<String>> entityMap){

        QFilter qmodel=new QFilter("model",QCP.equals,modelId);
        // 组织实体下
        Set<String>  entitySet = entityMap.get("epm_entitymembertree");
        if (entitySet != null && entitySet.size()>0){
            QFilter qnumber=new QFilter("number",QCP.equals,SysDimensionEnum.Entity.getNumber());
            DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "id,number", new QFilter[]{qmodel,qnumber});
            // A missing Entity dimension, or one with id 0, means no entity custom properties are
            // added.
            if ( dimension != null && dimension.getLong("id")!=0L){
                QFilter qd=new QFilter("dimension",QCP.equals,dimension.getLong("id"));
                DynamicObjectCollection list = QueryServiceHelper.query("eb_customproperty", "id,number", new QFilter[]{qmodel,qd});
                if (list != null && list.size()>0){
                    Set<String> numberSet = list.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
                    entityMap.put("eb_customproperty",numberSet);
                }
            }
        }

        // 用户自定义维度
        Set<String>  userdefineSet = entityMap.get("epm_userdefinedmembertree");
        if ( userdefineSet != null && userdefineSet.size()>0)   {
            QFilter qnumber1=new QFilter("number",QCP.in,userdefineSet);
            DynamicObjectCollection userdefines = QueryServiceHelper.query("epm_userdefinedmembertree", "id,number,dimension",
                    new QFilter[]{qmodel,qnumber1});
            if (userdefines != null && userdefines.size()>0){
                // Several members can share one dimension, so the set keeps one custom-property
                // query per distinct dimension.
                Set<Long> userdefineIdSet = userdefines.stream().map(e -> e.getLong("dimension")).collect(Collectors.toSet());
                if (userdefineIdSet != null && userdefineIdSet.size()>0){
                    QFilter qd = new QFilter("dimension", QCP.in, userdefineIdSet);
                    DynamicObjectCollection list = QueryServiceHelper.query("eb_customproperty", "id,number", new QFilter[]{qmodel, qd});
                    if (list != null && list.size()>0){
                        Set<String> numberSet = list.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
                        // Joins with the set stored by the entity branch above, so both branches
                        // end up under one key.
                        Set<String> entityNumberSet = entityMap.get("eb_customproperty");
                        if (entityNumberSet != null){
                            entityNumberSet.addAll(numberSet);
                        }else{
                            entityMap.put("eb_customproperty",numberSet);
                        }
                    }
                }
            }
        }
    }

    // 特殊表的需要额外处理
    private void specialHalder(String entityName,Map<String, Set<String>> dimMap){
        // eb_examine：移除createorg，并将group合并到examinecategory
        if (StringUtils.equalsIgnoreCase(entityName,"eb_examine")) {
            // The createorg set is removed from dimMap, so it is not carried forward.
            Set<String> createorg = dimMap.remove("createorg");
            if (createorg != null &&  createorg.contains(null)){
                createorg.remove(null);
            }

            // For eb_examine, examinecategory is always present after this method, even if empty.
            Set<String> examinecategorySet = dimMap.get("examinecategory");
            if (examinecategorySet == null){
                examinecategorySet = new HashSet<>(COLLECTION_SIZE);
                dimMap.put("examinecategory",examinecategorySet);
            }
            // Group numbers move into examinecategory. Null entries, which a row with no group can
            // produce, are dropped first.
            Set<String> group = dimMap.remove("group");
            if (group != null ){
                if (group.contains(null)){
                    group.remove(null);
                }
                examinecategorySet.addAll(group);
            }
        }
    }

    /**
     * Unions each inputMap set into outputMap's set for the same key and then copies the remaining
     * keys over, so those sets become shared between the two maps. inputMap loses the merged keys.
     * With out {A=[1]} and in {A=[2],B=[3]}, out becomes {A=[1,2],B=[3]} and in is left as
     * {B=[3]}.
     */
    private void sumMap (Map<String, Set<String>> outputMap,Map<String, Set<String>> inputMap){
        // 模板未引用任何成员时没有可合并的内容
        if (inputMap == null){
            return;
        }
        Iterator<Map.Entry<String, Set<String>>> it = outputMap.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry<String, Set<String>> entry = it.next();
            if (inputMap.containsKey(entry.getKey())){
                entry.getValue().addAll(inputMap.get(entry.getKey()));
                inputMap.remove(entry.getKey());
            }
        }
        outputMap.putAll(inputMap);
    }

    /**
     * Rekeys a member map by form id; entries with a null key, a null set or an empty set are
     * skipped. Keys already form ids are kept as is. User-defined dimension numbers are merged
     * under epm_userdefinedmembertree, other known numbers map to their form id, and unknown keys
     * are dropped.
     */
    private Map<String, Set<String>> convertNumberMap2EntityMap(Map<String, Set<String>> memberMap,Long modelId) {
        Map<String, Set<String>> entityMap = new HashMap<>(COLLECTION_SIZE);
        Map<String, String> userDefineNumberMap = getUserDefineNumberMap(modelId);
        Iterator<Map.Entry<String, Set<String>>> it = memberMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Set<String>> entry = it.next();
            if (null == entry.getKey() || null == entry.getValue() || entry.getValue().size() == 0){
                continue;
            }
            // When two keys map to the same form id, the later put replaces the earlier set rather
            // than merging with it.
            if (DataModelTransEnum.includeFormid(entry.getKey())){
                entityMap.put(entry.getKey(),entry.getValue());
                continue;
            }

            // Checked before the enum number test, so a user-defined dimension whose number also
            // matches an enum entry goes to the user-defined tree.
            if (userDefineNumberMap.containsKey(entry.getKey())){
                Set<String> userDefineNumberSet = entityMap.get("epm_userdefinedmembertree");
                if (null == userDefineNumberSet){
                    userDefineNumberSet = new HashSet<>(COLLECTION_SIZE);
                    entityMap.put("epm_userdefinedmembertree",userDefineNumberSet);
                }
                userDefineNumberSet.addAll(entry.getValue());
                continue;
            }

            if (!DataModelTransEnum.includeNumber(entry.getKey())){
                continue;
            }

            // includeNumber succeeded above, so getEnumByNumber is expected to return a non-null
            // entry here.
            entityMap.put(DataModelTransEnum.getEnumByNumber(entry.getKey()).getFormID(), entry.getValue());
       }
        return entityMap;
    }
}
