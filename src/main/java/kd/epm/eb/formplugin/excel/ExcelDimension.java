/*
 * Serves an Excel add-in with budgeting metadata: the models the current user may open, business
 * models, datasets and their dimensions, dimension views, members, custom property values, enum
 * values and scheme assignments. Every public method takes a loosely typed parameter map (keys
 * such as "modelId"), runs platform ORM queries, raw SQL or model-cache lookups, and flattens the
 * rows into plain maps or Excel entity objects. The class keeps no instance state and shares only
 * a static logger, so calls do not depend on each other. Member loading reads the dimension views
 * through getCslScheme first, then appends view members after the tree members.
 */
package kd.epm.eb.formplugin.excel;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RptSchemeStatusEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelBizModelEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimMemberEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimPropertyEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimensionEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimensionViewEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDynamicMemberEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelEnumValueEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelPermissionEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelRptSchemeAssignEntity;
import kd.epm.eb.formplugin.excel.formula.ExcelQueryValue;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * Stateless: any instance can serve any request. The private view helpers each take the view list
 * for one dimension, in the shape that getCslScheme groups.
 */
public class ExcelDimension {
    private static Log log = LogFactory.getLog(ExcelDimension.class);

    /**
     * Builds the union of two id sets: models where the user holds function permission, and models
     * granted to the user through roles for the BGM application. Only epm_model rows in that set
     * with reporttype "7" are returned. Each map carries shownumber under both Number and
     * ShowNumber. IsAdmin is true when the model is in the user's limited-model list. A null param
     * returns null rather than an empty list.
     */
    public Object getModelList(Map<String, Object> param) {
        ExcelApiCommon.doLog("begin_getModelList:", log);
        if(param==null){
            return null;
        }
        QFilter qUser = new QFilter("user.id", QCP.equals, UserUtils.getUserId());
        Set<Long> ids = FunPermissionHelper.getAllHasPermModel(new QFilter[]{qUser});
        // 授权模型
        ids.addAll(FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", ApplicationTypeEnum.BGM));
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("id", "in", ids.toArray()));
        qFilters.add(new QFilter("reporttype", "=", "7"));
        // The key here is lowercase "modifytime". Its value must use the pattern yyyy-MM-dd
        // HH:mm:ss. When it does not parse, the error is logged and the time filter is dropped, so
        // every permitted model is returned instead of the call failing.
        if(param.containsKey("modifytime")){
            try {
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                qFilters.add(new QFilter("modifytime", QCP.large_equals,format.parse(param.get("modifytime").toString())));
            } catch (ParseException e) {
                log.error(e);
            }
        }
        // Fetched once before the loop so that each row costs only a set lookup. The lookup uses
        // the row id as a Long.
        Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser();
        DynamicObjectCollection dys = QueryServiceHelper.query("epm_model", "id,name,shownumber",
                (QFilter[]) qFilters.toArray(new QFilter[0]));
        Map<String, Object> data = null;
        List<Object> modelNameList = new ArrayList<>();
        // A new map is created on each pass, so every list entry is an independent map.
        for (DynamicObject dy : dys) {
            data = new HashMap<>();
            data.put("Id", dy.getString("id"));
            data.put("Name", dy.getString("name"));
            data.put("Number",dy.getString("shownumber"));
            data.put("ShowNumber",dy.getString("shownumber"));
            data.put("IsAdmin",manageModelIds.contains(dy.getLong("id")));
            modelNameList.add(data);
        }
        ExcelApiCommon.doLog("suc_getModelList:", log);
        return modelNameList;
    }


    /**
     * Reads the model id from key "Id", not "modelId". It returns one Id/Name/Number map for each
     * eb_businessmodel of that model. param must be non-null because it is read without a check.
     * When nothing matches, the result is an empty list.
     */
    public Object getBizScopeList(Map<String, Object> param) {
        ExcelApiCommon.doLog("begin_getBizScopeList:", log);
        Object modelId = param.get("Id");
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        DynamicObject[] dys = BusinessDataServiceHelper.load("eb_businessmodel", "id,number, name", qfBuilder.toArray());
        List<Object> modelNameList = new ArrayList<>(dys.length);

        Map<String, Object> data = null;
        for (DynamicObject dy : dys) {
            data = new HashMap<>();
            data.put("Id", dy.getString("id"));
            data.put("Name", dy.getString("name"));
            data.put("Number", dy.getString("number"));
            modelNameList.add(data);
        }
        ExcelApiCommon.doLog("suc_getBizScopeList:", log);
        return modelNameList;
    }

    /**
     * Returns one entity per dataset-dimension pair, with the dataset's business model copied into
     * each. Returns null when the model has no datasets. For example, a dataset whose dimensions
     * are Entity and Period yields three entries: Entity, Period, and a synthetic Account entry. A
     * dataset that already lists an account dimension yields exactly its own rows.
     */
    public Object getBizModelList(Map<String, Object> param) {
        ExcelApiCommon.doLog("begin_getBizModelList:", log);
        Object modelId = param.get("modelId");
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        DynamicObject[] dys = BusinessDataServiceHelper.load("eb_dataset", "id,number, name,businessmodel,entryentity.datasetdim", qfBuilder.toArray());
        if (dys == null || dys.length == 0) {
            return null;
        }
        List<Object> returns = new ArrayList<>(16);
        ExcelBizModelEntity bizModelObj = null;
        List<ExcelBizModelEntity> temp = null;
        for (DynamicObject dy : dys) {
            DynamicObjectCollection dynamicObjects = dy.getDynamicObjectCollection("entryentity");
            // temp is rebuilt for each dataset, so the account check below looks only at the
            // current dataset's dimensions. The returns list accumulates across all datasets.
            temp = new ArrayList<>(16);
            // 因为Excel做了特殊处理，当取业务模型维度信息的时候，如果没有配置科目，则自动添加一个Excel的account维度，否则的话直接返回所有配置信息
            for (DynamicObject dimension : dynamicObjects) {
                bizModelObj = new ExcelBizModelEntity();
                bizModelObj.setId(dy.getLong("id"));
                bizModelObj.setName(dy.getString("name"));
                bizModelObj.setNumber(dy.getString("number"));
                bizModelObj.setBizScopeId(dy.getLong("businessmodel.id"));
                bizModelObj.setBizScopeName(dy.getString("businessmodel.name"));
                bizModelObj.setBizScopeNumber(dy.getString("businessmodel.number"));
                bizModelObj.setDimensionId(dimension.getLong("datasetdim.id"));
                bizModelObj.setDimensionName(dimension.getString("datasetdim.name"));
                bizModelObj.setDimensionNumber(dimension.getString("datasetdim.number"));
                bizModelObj.setDimensionShortNumber(dimension.getString("datasetdim.shortnumber"));
                temp.add(bizModelObj);
                returns.add(bizModelObj);
            }

            // The match ignores case, so a configured "ACCOUNT" or "Account" dimension also
            // suppresses the synthetic entry.
            if (!temp.stream().anyMatch(e -> e.getDimensionNumber().equalsIgnoreCase("account"))) {
                bizModelObj = new ExcelBizModelEntity();
                bizModelObj.setId(dy.getLong("id"));
                bizModelObj.setName(dy.getString("name"));
                bizModelObj.setNumber(dy.getString("number"));
                bizModelObj.setBizScopeId(dy.getLong("businessmodel.id"));
                bizModelObj.setBizScopeName(dy.getString("businessmodel.name"));
                bizModelObj.setBizScopeNumber(dy.getString("businessmodel.number"));
                // The synthetic dimension has id 0, number and name "Account", and short number
                // "A". Callers can tell it apart by the zero id.
                bizModelObj.setDimensionId(0L);
                bizModelObj.setDimensionName("Account");
                bizModelObj.setDimensionNumber("Account");
                bizModelObj.setDimensionShortNumber("A");
                returns.add(bizModelObj);
            }
        }

        ExcelApiCommon.doLog("suc_getBizModelList:", log);
        return returns;
    }

    /**
     * For the business model given by bizScopeId, reads each configured dimension row from
     * t_eb_viewentry. It pairs that row with every view that the model cache groups under the
     * dimension's number, emitting one map per dimension-view pair. For example, a dimension with
     * views 11 and 12 gives two maps that share Id, seq and the dimension fields but differ in
     * view fields. A dimension with no grouped views gets a single map with viewId 0.
     */
    public Object getBizModelDimensionList(Map<String, Object> param){
        ExcelApiCommon.doLog("begin_getBizModelDimensionList:", log);
        List<Object> bizModelDimensionList = new ArrayList<>();
        Long modelId = IDUtils.toLong(param.get("modelId"));
        IModelCacheHelper mocalCache = ModelCacheContext.getOrCreate(modelId);
        Object bizScopeId = param.get("bizScopeId");
        Long bizModelId = IDUtils.toLong(bizScopeId);
        // 业务模型组<->维度组的方案 //map = {"Member":[1,2,3]}
        Map<String, List<Long>> viewGroupViewsByBusModel = mocalCache.getViewGroupViewsByBusModel(bizModelId);
        // fid is the business model id, so every emitted map carries that id under "Id". fseq is
        // reported as "seq".
        String sql = "select fid,fseq,fdimensionid,fviewid from t_eb_viewentry where fid = " + bizModelId;
        // try-with-resources closes the DataSet even when mapping a row throws.
        try (DataSet ds = DB.queryDataSet("getBizModelDimensionList", DBRoute.of("epm"), sql, null);) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                Long fdimensionid = row.getLong("fdimensionid");
                // The dimension comes from the model cache, not from the database, so its name,
                // number and sequence reflect the cached model.
                Dimension dimension = mocalCache.getDimension(row.getLong("fdimensionid"));

                // Views are keyed by dimension number, not by id, in the cached grouping.
                List<Long> viewIds = viewGroupViewsByBusModel.get(dimension.getNumber());
                if (CollectionUtils.isEmpty(viewIds)) {
                    // 默认给 0L
                    viewIds = new ArrayList<>(1);
                    viewIds.add(0L);
                }
                for (Long viewId : viewIds) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("Id", row.getLong("fid"));
                    data.put("dimensionId", fdimensionid);
                    data.put("dimensionNumber", dimension.getNumber());
                    data.put("dimensionName", dimension.getName());
                    data.put("dimensionShortNumber", dimension.getShortNumber());
                    data.put("dimensionSeq", dimension.getSeq());
                    data.put("viewId", viewId);
                    // For viewId 0, or an id the dimension does not know, view is null.
                    // viewNumber, viewName and source are then empty strings; otherwise source
                    // holds the view's numeric source.
                    View view = dimension.getView(viewId);
                    data.put("viewNumber", view != null ? view.getNumber() : "");
                    data.put("viewName", view != null ? view.getName() : "");
                    data.put("seq", row.getInteger("fseq"));
                    data.put("source", view != null ? view.getSource() : "");
                    bizModelDimensionList.add(data);
                }
            }
        }

        ExcelApiCommon.doLog("suc_getBizModelDimensionList:", log);
        return bizModelDimensionList;
    }

    /**
     * Appends one map for each view in viewIds whose id differs from viewId and also appears in
     * dimViews. Both "Id" and "viewId" hold the view id, and seq is fixed at 1. A null or empty
     * viewIds adds nothing. viewId must be non-null because it is compared with compareTo.
     */
    private void addOtherViews(List<ExcelDimensionViewEntity> viewIds, Long viewId, Long dimensionId, List<Object> bizModelDimensionList, List<Long> dimViews) {
        if(viewIds==null || viewIds.size()==0){
            return;
        }
        Map<String, Object> data = null;
        for (ExcelDimensionViewEntity view : viewIds) {
            if(viewId.compareTo(view.getId()) != 0  && dimViews.contains(view.getId())){
                data = new HashMap<>();
                data.put("Id", view.getId());
                data.put("dimensionId", dimensionId);
                data.put("viewId", view.getId());
                data.put("viewNumber", view.getNumber());
                data.put("viewName", view.getName());
                data.put("seq", 1);
                data.put("source",view.getSource());
                bizModelDimensionList.add(data);
            }
        }
    }

    /**
     * Linear search by view id. Returns the number when isNumber is true and the name otherwise.
     * Returns "" for a null list or an id that is not found. viewId must be non-null.
     */
    private String getViewNameNumber(List<ExcelDimensionViewEntity> viewIds, Long viewId,boolean isNumber) {
        if(viewIds==null){
            return "";
        }
        for(ExcelDimensionViewEntity viewid:viewIds){
            if(viewId.compareTo(viewid.getId()) == 0){
                return isNumber?viewid.getNumber():viewid.getName();
            }
        }
        return "";
    }

    /**
     * Returns the id of the first view in list order whose source equals 1. Returns 0L when there
     * is no such view or the list is null.
     */
    private Long getBaseViewId(List<ExcelDimensionViewEntity> viewIds){
        if(viewIds==null){
            return 0L;
        }
        for(ExcelDimensionViewEntity viewid:viewIds){
            if(viewid.getSource()==1){
                return viewid.getId();
            }
        }
        return 0L;
    }
    /**
     * Returns the source value of the view whose id equals viewId. Returns 0 for a null list or no
     * match, so a zero result does not tell "missing" apart from a real source of 0.
     */
    private int getViewSource(List<ExcelDimensionViewEntity> viewIds, Long viewId) {
        if(viewIds==null){
            return 0;
        }
        for(ExcelDimensionViewEntity view:viewIds){
            if(viewId.compareTo(view.getId()) == 0){
                return view.getSource();
            }
        }
        return 0;
    }


    /**
     * Generic single-record lookup. formId names the entity, selectFields is a comma-separated
     * field list, and qFilter is a list of maps, each with property, cp and value keys, that are
     * ANDed together. The result map is keyed by the trimmed field names. For example, "id, name"
     * gives keys "id" and "name". Returns null for a null param or when no record matches. The
     * qFilter list must be present.
     */
    public Object getDynamicObject(Map<String, Object> param) {
        if (param == null) {
            return null;
        }
        String entityName = (String) param.get("formId");         // 元数据表名
        String selectFields = (String) param.get("selectFields"); // 需要查询的字段

        List<QFilter> qFilter = new ArrayList<>(10);
        List<Map<String,Object>> filters = (List<Map<String,Object>>) param.get("qFilter");
        for(Map<String,Object> item : filters){
            // property and cp are converted with toString, so both must be non-null. value is
            // passed through unchanged.
            qFilter.add(new QFilter(item.get("property").toString(), item.get("cp").toString(), item.get("value")));
        }
        //单据查询
        DynamicObject dy = QueryServiceHelper.queryOne(entityName, selectFields, qFilter.toArray(new QFilter[0]));
        if (dy != null) {
            Map<String, Object> data = new HashMap<>(16);
            for (String item : selectFields.split(",")) {
                data.put(item.trim(), dy.get(item.trim()));
            }
            return data;
        }
        return null;
    }

    /**
     * Returns tree members for every dimension of the model, or for one dimension when dimensionId
     * is given. View members for the whole model follow them. The time filter key here is
     * "modifyTime" in camel case, unlike getModelList.
     */
    public List<ExcelDimMemberEntity> getMemberByModelId(Map<String, Object> param){
        List<ExcelDimMemberEntity> members = new ArrayList<>();
        getCslScheme(param);// 先加载视图
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("model.id", "=", IDUtils.toLong(param.get("modelId"))));
        if(param.containsKey("dimensionId")){
            qFilters.add(new QFilter("id", "=", IDUtils.toLong(param.get("dimensionId"))));
        }

        // Dimensions are visited in ascending id order. The member rows inside each dimension come
        // back in descending id order.
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "epm_dimension", "id,membermodel,issysdimension", qFilters.toArray(new QFilter[0]), "id asc")) {

            //会计科目 增加一个dataset.id
            while(ds != null && ds.hasNext()){
                Row row = ds.next() ;
                String memberModel = row.getString("membermodel");
                List<QFilter> qMemberFilters = new ArrayList<>();
                qMemberFilters.add(new QFilter("model.id", "=", param.get("modelId")));

                // The date is parsed again for each dimension. A bad value is logged and only
                // drops the time filter; the members are still returned.
                if(param.containsKey("modifyTime")){
                    try {
                        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        qMemberFilters.add(new QFilter("modifytime", QCP.large_equals,format.parse(param.get("modifyTime").toString())));

                    } catch (ParseException e) {
                        log.error(e);
                    }
                }
                // For system dimensions no dimension filter is added. Their member entity is then
                // restricted only by model, and the time filter when given.
                if(!row.getBoolean("issysdimension")){
                    qMemberFilters.add(new QFilter("dimension.id", "=", row.getLong("id")));
                }
                String selectFields = "id,number,name,isleaf,level,parent.id,createtime,modifytime,longnumber,dseq,membersource,shownumber";
                // The select list depends on the member tree entity. Account trees add dataset.id,
                // which becomes schemeId below. Change-type and metric trees add view and datatype
                // to the query.
                switch(memberModel){
                   case "epm_accountmembertree":
                       selectFields += " ,dataset.id";
                       break;
                   case "epm_changetypemembertree":
                       selectFields += " ,view";
                       break;
                   case "epm_metricmembertree":
                       selectFields += " ,datatype";
                       break;
               }
                row.getLong("id");
                try (DataSet dssub = QueryServiceHelper.queryDataSet("", memberModel, selectFields, qMemberFilters.toArray(new QFilter[0]), "id desc")) {
                   while(dssub !=null &&   dssub.hasNext()){
                        Row memberRow = dssub.next() ;
                        ExcelDimMemberEntity member = new ExcelDimMemberEntity();
                        member.setId(memberRow.getLong("id"));
                        // For tree members, both id and memberId are the member's own id. View
                        // members set them differently.
                        member.setMemberId(memberRow.getLong("id"));
                        member.setNumber(memberRow.getString("number"));
                        member.setName(memberRow.getString("name"));
                        member.setIsLeaf(memberRow.getBoolean("isleaf"));
                        member.setLevel(memberRow.getInteger("level"));
                       member.setParentId(memberRow.getLong("parent.id"));
                       member.setCreateTime(memberRow.getDate("createtime"));
                       member.setModifyTime(memberRow.getDate("modifytime"));
                       member.setLongNumber(memberRow.getString("longnumber"));
                       member.setDseq(memberRow.getLong("dseq"));
                       // The dimension id comes from the outer dimension row, not from the member
                       // row.
                       member.setDimensionId(row.getLong("id"));
                       member.setMemberSource(memberRow.getString("membersource"));
                       member.setShowNumber(memberRow.getString("shownumber"));
                        if ("epm_accountmembertree".equals(memberModel)){
                            member.setSchemeId(memberRow.getLong("dataset.id"));
                        }
                        members.add(member);
                    }
                }
            }
        }

        // View members are appended for the whole model. Neither dimensionId nor modifyTime
        // narrows them.
        members.addAll(getViewMember(IDUtils.toLong(param.get("modelId"))));

        return members;
    }

    /**
     * Maps every eb_viewmember row of the model, newest id first. Here id is the view-member row
     * id, while memberId points at the underlying member. schemeId carries the owning view id, and
     * the modify time comes from modifydate. No create time is set.
     */
    private List<ExcelDimMemberEntity> getViewMember(Long modelId){
        List<ExcelDimMemberEntity> members = new ArrayList<>();
        List<QFilter> qMemberFilters = new ArrayList<>();
        qMemberFilters.add(new QFilter("model.id", "=",modelId));
        String selectFields = "id,number,name,isleaf,level,parent.id,view.id,modifydate,longnumber,dseq,memberid,dimension.id,shownumber";
        //多视图
        try (DataSet dssub = QueryServiceHelper.queryDataSet("", "eb_viewmember", selectFields, qMemberFilters.toArray(new QFilter[0]), "id desc")) {
            while(dssub !=null &&   dssub.hasNext()){
                Row memberRow = dssub.next() ;
                ExcelDimMemberEntity member = new ExcelDimMemberEntity();
                member.setId(memberRow.getLong("id"));
                member.setMemberId(memberRow.getLong("memberid"));
                member.setNumber(memberRow.getString("number"));
                member.setName(memberRow.getString("name"));
                member.setIsLeaf(memberRow.getBoolean("isleaf"));
                member.setLevel(memberRow.getInteger("level"));
                member.setParentId(memberRow.getLong("parent.id"));
                member.setModifyTime(memberRow.getDate("modifydate"));
                member.setLongNumber(memberRow.getString("longnumber"));
                member.setDseq(memberRow.getLong("dseq"));
                member.setDimensionId(memberRow.getLong("dimension.id"));
                member.setSchemeId(memberRow.getLong("view.id"));
                member.setShowNumber(memberRow.getString("shownumber"));
                members.add(member);
            }
        }
        return members;
    }

    public Map<String, List<String>> getScenePeriodMap(Long modelid) {
        Map<String, List<String>> map = new HashMap<>();
        return map;
    }

    /**
     * Returns one entity per epm_dimension row of the model, in ascending id order. The entity
     * carries number, name, short number, sequence and modify time. The filter reads "modelId"
     * without a null check, so param must be non-null.
     */
    public List<ExcelDimensionEntity> getDimensionByModelId(Map<String, Object> param){
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("model_id", "=", param.get("modelId")));
        DataSet dimData = QueryServiceHelper.queryDataSet(getClass().getName(), "epm_dimension", "id,name,number,shortnumber,dseq,modifytime", qFilters.toArray(new QFilter[0]), "id asc");
        List<ExcelDimensionEntity> dimensions = new ArrayList<>();
        dimData.forEach(dimRow ->{
                  ExcelDimensionEntity  dim = new ExcelDimensionEntity();
                  dim.setId(dimRow.getLong("id"));
                  dim.setNumber(dimRow.getString("number"));
                  dim.setName(dimRow.getString("name"));
                  dim.setShortNumber(dimRow.getString("shortnumber"));
                  dim.setDseq(dimRow.getInteger("dseq"));
                  dim.setModifyTime(dimRow.getDate("modifytime"));
                  dimensions.add(dim);
        });
        return dimensions;
    }

    /**
     * Flattens eb_custompropertyvalue rows into a one-level list. Each value becomes a root with
     * parentId 0 and level 1, and longNumber equals its number. Results can be narrowed to one
     * dimension through dimensionId, and come back in descending id order.
     */
    public List<ExcelDimPropertyEntity> getPropertyByModelId(Map<String, Object> param){
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("model.id", "=", param.get("modelId")));
        if(param.containsKey("dimensionId")){
            qFilters.add(new QFilter("dimension.id", "=", param.get("dimensionId")));
        }
        DataSet propertyData = QueryServiceHelper.queryDataSet("", "eb_custompropertyvalue", "id,number,name,dseq,property", qFilters.toArray(new QFilter[0]), "id desc");
        List<ExcelDimPropertyEntity> properties = new ArrayList<>();
        propertyData.forEach(propertyRow ->{
            ExcelDimPropertyEntity property = new ExcelDimPropertyEntity();
            property.setId(propertyRow.getLong("id"));
            property.setNumber(propertyRow.getString("number"));
            property.setName(propertyRow.getString("name"));
            property.setParentId(0L);
            property.setLevel(1);
            property.setLongNumber(propertyRow.getString("number"));
            property.setDseq(propertyRow.getLong("dseq"));
            properties.add(property);
        });
        return properties;
    }

    /**
     * Produces one entry per dimension of the model, not per member. Each entry uses the
     * dimension's id, name and number, with memberScope fixed at 10 and dynamic fixed at false.
     * The id is cast directly to Long, so the column must come back as a Long.
     */
    public List<ExcelDynamicMemberEntity>getDynamicOrStaticMembers(Map<String, Object> param){
        List<ExcelDynamicMemberEntity> result = new ArrayList<>();
        Object modelId = param.get("modelId");
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", QCP.equals, modelId));
        DataSet dimData = QueryServiceHelper.queryDataSet(getClass().getName(), "epm_dimension", "id,membermodel,number,name", qFilters.toArray(new QFilter[0]), "id asc");
        dimData.forEach(dimRow ->{
            dimRow.get("id").toString();
            String number = dimRow.get("number").toString();
            ExcelDynamicMemberEntity member = new ExcelDynamicMemberEntity();
            member.setId((Long)dimRow.get("id"));
            member.setName(dimRow.get("name").toString());
            member.setNumber(dimRow.get("number").toString());
            member.setMemberScope(10);
            member.setDynamic(false);
            member.setDimensionNumber(number);
             result.add(member);
        });
        return result;
    }

    /**
     * Flattens the per-dimension view map from getCslScheme into one list. Dimension order follows
     * HashMap iteration, not id order. Within a dimension, views keep their descending id order.
     */
    public List<ExcelDimensionViewEntity> getCslSchemeByModelId(Map<String, Object> param) {
        Map<Long,List<ExcelDimensionViewEntity>> dimensionViewMap = getCslScheme(param);
        if(dimensionViewMap==null){
            return null;
        }
        List<ExcelDimensionViewEntity> returns = new ArrayList<>(16);
        dimensionViewMap.forEach((p,v) -> returns.addAll(v));
        return returns;
    }

    /**
     * Loads every eb_dimensionview of the model, newest id first, and groups the views by
     * dimension id. For example, views 30 (dimension 5), 20 (dimension 7) and 10 (dimension 5)
     * give {5:[30,10], 7:[20]}. The flags effectiveStatus, legalOrgView, enable and nodeType are
     * set to fixed values rather than read from the row.
     */
    private Map<Long,List<ExcelDimensionViewEntity>> getCslScheme(Map<String, Object> param) {
        Long modelId = IDUtils.toLong(param.get("modelId"));
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model.id", QCP.equals, modelId));
        DynamicObject[] dimData = BusinessDataServiceHelper.load("eb_dimensionview", "id,number,name,parent.id,isleaf,level,source,modifydate,description,dimension.id,baseview.id,usage,longnumber",
                qFilters.toArray(new QFilter[0]), "id desc");
        DynamicObjectCollection filterSchemes = new DynamicObjectCollection();
        for (DynamicObject dyobj : dimData) {
            dyobj.refreshDataEntityState();
            filterSchemes.add(dyobj);
        }
        List<ExcelDimensionViewEntity> schemes = null;
        Map<Long,List<ExcelDimensionViewEntity>> returns = new HashMap<>(16);
        for (DynamicObject row : filterSchemes) {
            ExcelDimensionViewEntity scheme = new ExcelDimensionViewEntity();
            scheme.setId(row.getLong("id"));
            scheme.setNumber(row.getString("number"));
            scheme.setName(row.getString("name"));
            scheme.setParentId(row.getLong("parent.id"));
            scheme.setLeaf(row.getBoolean("isleaf"));
            scheme.setLevel(row.getInt("level"));
            scheme.setModifyTime(row.getDate("modifydate"));
            scheme.setLongNumber(row.getString("longnumber"));
            scheme.setEffectiveStatus(true);
            scheme.setLegalOrgView(false);
            scheme.setEnable(true);
            scheme.setNodeType(0);
            scheme.setUsage(row.getInt("usage"));
            scheme.setBaseview(row.getLong("baseview.id"));
            scheme.setDimension(row.getLong("dimension.id"));
            scheme.setSource(row.getInt("source"));
            // Get-or-create per dimension. Putting the list back after adding is a no-op when the
            // list already existed, and registers it when it is new.
            schemes = returns.get(scheme.getDimension());
            if(schemes==null){
                schemes = new ArrayList<>(16);
            }
            schemes.add(scheme);
            returns.put(scheme.getDimension(),schemes);
        }
        return returns;
    }
    /**
     * Maps eb_enumvalue rows of the model, newest id first. dimid becomes dimensionId, enumname
     * becomes the name, and enumnumber becomes the value.
     */
    public List<ExcelEnumValueEntity> getEnumValueByModelId(Map<String, Object> param){
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", "=", param.get("modelId")));
        DynamicObject[] enumValueData = BusinessDataServiceHelper.load("eb_enumvalue", "id,dimid,enumname,enumnumber", qFilters.toArray(new QFilter[0]), "id desc");
        List<ExcelEnumValueEntity> enumValues = new ArrayList<>(enumValueData.length);
        for(DynamicObject valueRow : enumValueData){
            ExcelEnumValueEntity enumValue = new ExcelEnumValueEntity();
            enumValue.setId(valueRow.getLong("id"));
            enumValue.setDimensionId(valueRow.getLong("dimid"));
            enumValue.setName(valueRow.getString("enumname"));
            enumValue.setValue(valueRow.getString("enumnumber"));
            enumValues.add(enumValue);
        }
        return enumValues;
    }

    /**
     * Delegates to the shared ExcelQueryValue instance. Any exception is logged, then rethrown as
     * a KDBizException whose code carries the original message, with the original exception kept
     * as the cause.
     */
    public List<ExcelPermissionEntity> getUserPermissionMember(Map<String, Object> param) {
        try {
            List<ExcelPermissionEntity> allMemberRight = ExcelQueryValue.getInstance().getUserPermissionMember(param);
            return allMemberRight;
        } catch (Exception e) {
            log.error("ExcelApiService.getUserPermissionMember_ERROR:",e);
            throw new KDBizException(new ErrorCode("ExcelApiService.getUserPermissionMember_ERROR:",e.getMessage()),e);
        }
    }

    //判断是否有维度权限
    public boolean hasDimPerm(Map<String, Object> param){
        // The user is taken from the "userId" parameter, not from the session. dimNum is converted
        // with toString, so the call throws if it is missing.
        Long modelId = IDUtils.toLong(param.get("modelId"));
        Long userId = IDUtils.toLong(param.get("userId"));
        String dimNum = param.get("dimNum").toString();
        //维度不需要校验数据权限时，任何人都有权限
        if(!DimMembPermUtil.needCheckDataPerm(dimNum,modelId)){
            return true;
        }
        return ModelServiceHelper.isUserHasRootPermByModel(userId,modelId);
    }

    /**
     * Reads the dataset through the cache and returns null when the id is unknown. Otherwise it
     * resolves the dataset's business model and returns that model's view-id map from
     * BusinessModelServiceHelper, with the flag true.
     */
    public Map<String,Long> getViewByDataSet(long dataSetId){
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("id", QCP.equals, dataSetId));
        DynamicObject ds = BusinessDataServiceHelper.loadSingleFromCache("eb_dataset", "id, name, number,businessmodel", builder.toArray());
        if (ds == null) return null;
        Long busModelId = ds.getDynamicObject("businessmodel").getLong("id");
        return BusinessModelServiceHelper.getViewIds(busModelId,true);
    }

    /**
     * Lists eb_schemeassign rows of the model whose scheme is not in the disabled status,
     * optionally narrowed by name. A null or empty param returns an empty list instead of running
     * a query.
     */
    public List<ExcelRptSchemeAssignEntity> getSchemeAssigns(Map<String, Object> param) {
        List<ExcelRptSchemeAssignEntity> result = new LinkedList<>();
        if(param == null || param.isEmpty()) { return result; }
        Long modelId = IDUtils.toLong(param.get("modelId"));
        String name = (String) param.get("name");
        // 排除模型下方案已禁用的任务
        QFilter qFilter = new QFilter("model.id", QCP.equals, modelId)
                .and(new QFilter("scheme.status", QCP.not_equals, RptSchemeStatusEnum.DISABLE.getNumber()));
        // The name is wrapped in % on both sides for a substring like-match. For example, "plan"
        // becomes "%plan%".
        if(StringUtils.isNotEmpty(name)){
            qFilter.and("name", "like", "%" + name + "%");
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_schemeassign",
                "id,name,"
                        + "scheme.id,scheme.number,scheme.name,scheme.orgview.id,scheme.orgview.number,scheme.orgview.name,"
                        + "year.id,year.number,year.name,"
                        + "datatype.id,datatype.number,datatype.name,"
                        + "version.id,version.number,version.name,"
                        + "bizrange.id,bizrange.number,bizrange.name,"
                        + "assigntime",
                new QFilter[]{ qFilter }
        );
        if (dynamicObjects != null) {
            dynamicObjects.forEach(e -> {
                ExcelRptSchemeAssignEntity entity = new ExcelRptSchemeAssignEntity();
                // modelId is copied from the request rather than read from the row. In the mapping
                // below, year maps to the period fields, bizrange to the bizmodel fields, and
                // assigntime to the last assign time.
                entity.setModelId(modelId);
                entity.setId(e.getLong("id"));
                entity.setName(e.getString("name"));
                entity.setSchemeId(e.getLong("scheme.id"));
                entity.setSchemeNumber(e.getString("scheme.number"));
                entity.setSchemeName(e.getString("scheme.name"));
                entity.setOrgViewId(e.getLong("scheme.orgview.id"));
                entity.setOrgViewNumber(e.getString("scheme.orgview.number"));
                entity.setOrgViewName(e.getString("scheme.orgview.name"));
                entity.setPeriodId(e.getLong("year.id"));
                entity.setPeriodNumber(e.getString("year.number"));
                entity.setPeriodName(e.getString("year.name"));
                entity.setDatatypeId(e.getLong("datatype.id"));
                entity.setDatatypeNumber(e.getString("datatype.number"));
                entity.setDatatypeName(e.getString("datatype.name"));
                entity.setVersionId(e.getLong("version.id"));
                entity.setVersionNumber(e.getString("version.number"));
                entity.setVersionName(e.getString("version.name"));
                entity.setBizmodelId(e.getLong("bizrange.id"));
                entity.setBizmodelNumber(e.getString("bizrange.number"));
                entity.setBizmodelName(e.getString("bizrange.name"));
                entity.setLastAssignTime(e.getDate("assigntime"));
                result.add(entity);
            });
        }
        return result;
    }

}
