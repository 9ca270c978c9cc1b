/*
 * Collects the lookups and form checks behind main and sub models: it reads business models,
 * datasets, dimensions, views, templates, check rules and sub model records, and it builds query
 * filters. Callers get the one shared instance through getInstance, and no method keeps state
 * between calls. Several methods read the form's show parameters "source", "bizmodel",
 * "subModelNumber" and "modelId", so they depend on the form being opened with those values set.
 * Dimension lists come from the model cache for a model id, and everything else comes from ORM
 * queries built with QFilter or QFBuilder.
 */
package kd.epm.eb.formplugin.sonmodel.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.dataModelTrans.part.DataModelThread;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

public class MainSubModelService {

    private static final Log log = LogFactory.getLog(MainSubModelService.class);
    /**
     * Holder class for the singleton: the JVM creates the instance the first time getInstance
     * reads this field, so creation is lazy and happens exactly once.
     */
    private static class InnerClass {
        private static final MainSubModelService instance = new MainSubModelService();
    }

    public static MainSubModelService getInstance() {
        return InnerClass.instance;
    }

    /**
     * The private constructor leaves getInstance as the only way to get the object.
     */
    private MainSubModelService() {}

    /**
     * 获取自定义成员维度
     * @param bizmodel 业务模型
     * @param modelId 体系标识
     * @return 按序号排序的自定义维度
     */
    public List<Dimension> getUserDim(DynamicObjectCollection bizmodel, long modelId) {
        // Pulls each business model's dimensions from the model cache, then keeps only those whose
        // member model is the user-defined member tree.
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        Map<String, Dimension> allDefUserDim = new HashMap<>(16);
        List<Dimension> allDimensionList = new ArrayList<>(16);
        // Each element of bizmodel must carry the business model id in "fbasedataid_id"; an empty
        // collection yields an empty result.
        bizmodel.forEach(d -> allDimensionList.addAll(orCreate.getDimensionListByBusModel(d.getLong("fbasedataid_id"))));
        for (Dimension dimension : allDimensionList) {
            if ("epm_userdefinedmembertree".equals(dimension.getMemberModel())) {
                // Keyed by number, so a dimension shared by several business models appears once,
                // and the last one seen wins. For example, "Project" in two business models gives
                // one entry.
                allDefUserDim.put(dimension.getNumber(), dimension);
            }
        }
        List<Dimension> sortDim = new LinkedList<>();
        allDefUserDim.forEach((key, value) -> {
            sortDim.add(value);
        });
        // Sorts ascending by seq, so the returned order follows the dimensions' sequence numbers
        // and not the hash order of the map.
        sortDim.sort(new Comparator<Dimension>() {
            @Override
            public int compare(Dimension o1, Dimension o2) {
                return o1.getSeq() - o2.getSeq();
            }
        });
        return sortDim;
    }


    /**
     * Returns the model row with its data source, start year and preset year fields, or whatever
     * queryOne gives when no row has this id.
     */
    public DynamicObject getModelYearDataSource(long modelId) {
        QFilter qFilter = new QFilter("id", QCP.equals, modelId);
        QFilter[] qFilters = new QFilter[]{qFilter};
        return QueryServiceHelper.queryOne("epm_model","id,datasource,startfy,presetyear", qFilters);
    }

    /**
     * 校验数据源，从主模型跳转过来时隐藏指定控件
     * @param view
     * @param flex 控件标识，集合
     */
    public void checkSource(IFormView view, String...flex) {
        // Hides the given controls only when the form was opened with source "eb_mainsubmodel";
        // otherwise the view is left unchanged.
        if (isMainModel(view)) {
            view.setVisible(false, flex);
        }
    }

    /**
     * 校验是否从主模型跳转过来
     * @param view 直接获取当前表单
     * @return 是否从主模型跳转过来
     */
    public boolean isMainModel(IFormView view) {
        // A missing "source" parameter reads as null, which does not equal the marker, so the
        // method returns false.
        String source = (String) view.getFormShowParameter().getCustomParam("source");
        return StringUtils.equals( "eb_mainsubmodel",source);
    }


    /**
     * Restricts an existing filter to datasets of the business models passed in the "bizmodel"
     * form parameter, which must be a list of Long ids.
     */
    public void addQfilter(IFormView view, QFilter qFilter) {
        List<Long> bizmodel = (List<Long>) view.getFormShowParameter().getCustomParam("bizmodel");
        qFilter.and(new QFilter("dataset", QCP.in, getDataSetId(bizmodel)));
    }

    /**
     * Same restriction as the method above, but it appends a new filter to the list instead of
     * combining it into one.
     */
    public void addQfilter(IFormView view, List<QFilter> qFilter) {
        List<Long> bizmodel = (List<Long>) view.getFormShowParameter().getCustomParam("bizmodel");
        qFilter.add(new QFilter("dataset", QCP.in, getDataSetId(bizmodel)));
    }

    /**
     * Widens the filter with OR so that rows of the sub model named by "subModelNumber" also
     * match; it does nothing when that parameter is null or renders as an empty string.
     */
    public void addSubModelFilter(IFormView view, QFilter qFilter) {
        Object subModelNumber = view.getFormShowParameter().getCustomParam("subModelNumber");
        if (subModelNumber == null || StringUtils.isEmpty(String.valueOf(subModelNumber))) {
            return;
        }
        QFilter[] qFilters = new QFilter[] {new QFilter("shownumber", "=", String.valueOf(subModelNumber)) };
        // Resolves the sub model's id by its display number in epm_model.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", "id", qFilters);
        qFilter.or("model", "=", dynamicObject.getLong("id"));
    }

    /**
     * Maps business model ids to the ids of every eb_dataset row under them; duplicates collapse
     * because a set is used.
     */
    public Set<Long> getDataSetId(List<Long> bizmodel) {
        QFBuilder qfBuilder = new QFBuilder("businessmodel", QCP.in, bizmodel);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_dataset", "id", qfBuilder.toArray());
        Set<Long> dataSet = new HashSet<>(query.size());
        query.forEach(p -> dataSet.add(p.getLong("id")));
        return dataSet;
    }

    public long getSourceModelId(IFormView view) {
        // The "modelId" parameter must be a non-null Long, since the cast unboxes it and a null
        // would throw NullPointerException.
        return (long) view.getFormShowParameter().getCustomParam("modelId");
    }


    /**
     * Loads the templates with their data and dataset and indexes them by id; ids with no matching
     * row are simply absent from the map.
     */
    public Map<Long, DynamicObject> queryTemplate(Set<Long> collect) {
        Map<Long, DynamicObject> map = new HashMap<>(collect.size());
        QFBuilder qfBuilder = new QFBuilder(new QFilter("id",QCP.in, collect));
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_templateentity", "id,number,templatetype,data,dataset", qfBuilder.toArray());
        Arrays.stream(load).forEach(p -> {
            DynamicObject object = map.put(p.getLong("id"), p);
        });
        return map;
    }

    /**
     * Like queryTemplate, but for check rules, including the formula, range info and the owning
     * business model id through the group.
     */
    public Map<Long, DynamicObject> queryExamine(Set<Long> collect) {
        Map<Long, DynamicObject> map = new HashMap<>(collect.size());
        QFBuilder qfBuilder = new QFBuilder(new QFilter("id",QCP.in, collect));
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_examine", "id,number,formula,rangediminfo,isconntemp,group.businessmodel.id ", qfBuilder.toArray());
        Arrays.stream(load).forEach(p -> {
            DynamicObject object = map.put(p.getLong("id"), p);
        });
        return map;
    }

    public DynamicObject queryMainSubModel(String number) {
        QFBuilder qfBuilder = new QFBuilder(new QFilter("number",QCP.equals, number));
        // Loads the sub model record by its code, together with its business models and entry
        // rows.
        return BusinessDataServiceHelper.loadSingle("eb_mainsubmodel_base","id,name,number,bizmodel,entryentity",qfBuilder.toArray());
    }


    /**
     * Reads a dimension view's number for the dimension in this model with source "1", going
     * through the cached loader.
     */
    public DynamicObject queryNumber(Long id, Long modelId) {
        QFBuilder qfBuilder = new QFBuilder("model", QCP.equals, modelId);
        qfBuilder.add("source",QCP.equals,"1");
        qfBuilder.add("dimension",QCP.equals,id);
        return BusinessDataServiceHelper.loadSingleFromCache("eb_dimensionview", "number", qfBuilder.toArrays());
    }


    /**
     * Returns id and view for the given view members, limited to those that belong to modelId.
     */
    public DynamicObjectCollection queryViewMember(Set<Long> ids, Long modelId){
        QFBuilder qfBuilder = new QFBuilder(new QFilter("id", QCP.in, ids));
        qfBuilder.add("model",QCP.equals,modelId);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_viewmember", "id,view", qfBuilder.toArray());
        return query;
    }

    /**
     * Returns null when the code is acceptable, otherwise a localized message. The code must fully
     * match letters, digits and underscore, so "sub-01" and "" fail while "SUB_01" passes.
     */
    public String isExists(String number) {
        String regEx = "[A-Za-z0-9_]+";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        if (!matcher.matches()) {
            return ResManager.loadKDString("编码只能由数字、字母和下划线组成。", "MainSubModelService_0", "epm-eb-formplugin", new Object[0]);
        }
        QFBuilder qfBuilder = new QFBuilder("number", QCP.equals, number);
        DynamicObject object = QueryServiceHelper.queryOne("eb_mainsubmodel_base", "id", qfBuilder.toArray());
        QFilter qFilter = new QFilter("shownumber", QCP.equals, number);
        // The code counts as free only if no sub model record uses it and no epm_model uses it as
        // its display number.
        if (object == null && !QueryServiceHelper.exists("epm_model",new QFilter[]{qFilter})) {
            return null;
        }
        return ResManager.loadKDString("子体系编码与系统中的体系编码重复，请修改后重试。", "MainSubModelService_1", "epm-eb-formplugin", new Object[0]);
    }


    /**
     * Same format check as isExists, but it only checks duplicates among sub model records and
     * ignores the model table.
     */
    public String isExistsTs(String number) {
        String regEx = "[A-Za-z0-9_]+";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        if (!matcher.matches()) {
            return ResManager.loadKDString("编码只能由数字、字母和下划线组成。", "MainSubModelService_0", "epm-eb-formplugin", new Object[0]);
        }
        QFilter qFilter = new QFilter("number", QCP.equals, number);
        if (QueryServiceHelper.exists("eb_mainsubmodel_base",new QFilter[]{qFilter})) {
            return ResManager.loadKDString("子体系编码与系统中的体系编码重复，请修改后重试。", "MainSubModelService_1", "epm-eb-formplugin", new Object[0]);
        }
        return null;
    }


    /**
     * Returns 0 when this model has no dimension with that number, so callers must treat 0 as not
     * found.
     */
    public long queryDimId(String number, Long modelId) {
        QFBuilder qfBuilder = new QFBuilder(new QFilter("number", QCP.equals, number));
        qfBuilder.add(new QFilter("model", QCP.equals, modelId));
        DynamicObject query = QueryServiceHelper.queryOne("epm_dimension", "id,number", qfBuilder.toArray());
        if (query != null) {
            return query.getLong("id");
        }
        return 0;
    }

    /**
     * Same lookup as queryDimId but returns the number, or an empty string when nothing matches.
     */
    public String queryDimNumber(String number, Long modelId) {
        QFBuilder qfBuilder = new QFBuilder(new QFilter("number", QCP.equals, number));
        qfBuilder.add(new QFilter("model", QCP.equals, modelId));
        DynamicObject query = QueryServiceHelper.queryOne("epm_dimension", "id,number", qfBuilder.toArray());
        if (query != null) {
            return query.getString("number");
        }
        return "";
    }

    /**
     * Adds to the caller's set, instead of returning a new one, the ids of check rules in this
     * model that reference any of the given templates.
     */
    public void addExamine(Set<Long> collect,Set<Long> examineMap, Long modelId) {
        QFBuilder qfBuilder = new QFBuilder(new QFilter("model", QCP.equals, modelId));
        qfBuilder.add(new QFilter("ebtemplates.fbasedataid_id", QCP.in, collect));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_examine", "id", qfBuilder.toArray());
        for (DynamicObject dynamicObject : dynamicObjects) {
            examineMap.add(dynamicObject.getLong("id"));
        }
    }


    /**
     * Fills dataMap with template id to rule ids and returns the union of those rule ids. For
     * {t1:[r1,r2], t2:[]}, dataMap gains t1->{r1,r2}, t2 is skipped, and the result is {r1,r2}.
     */
    public Set<Long> addBizrule(Set<Long> templateIds, Map<Long,Set<Long>> dataMap, Long modelId) {

        Set<Long> bizruleMap = new HashSet<>(16);
        ConcurrentHashMap<Long, List<Long>> tempRules = DataModelThread.getInstance().getBizByTemplate(templateIds, modelId);
        for (Map.Entry<Long, List<Long>> tempRule : tempRules.entrySet()) {
            if (tempRule.getValue().size() == 0) {
                continue;
            }
            // Stores a copy as a set, so duplicate rule ids collapse, and an existing entry for
            // the same template is replaced.
            dataMap.put(tempRule.getKey(), new HashSet(tempRule.getValue()));
            bizruleMap.addAll(tempRule.getValue());
        }
        return bizruleMap;
    }

    /**
     * Lists the sub model records of one main model whose status is false.
     */
    public DynamicObjectCollection querySubModel(Long mainModelId) {
        QFBuilder qfBuilder = new QFBuilder("mainmodel", QCP.equals, mainModelId);
        qfBuilder.and("status", QCP.equals, false);
        return QueryServiceHelper.query("eb_mainsubmodel_base",
            "id,name,number,mainmodel,text,startfy,modifier,modifytime,status", qfBuilder.toArray());
    }

    /**
     * Returns the main model ids among the inputs that have at least one sub model record with
     * status false; the others are left out.
     */
    public Set<Long> queryHasSubModel(Set<Long> mainModelIds) {
        Set<Long> mainIds = new HashSet(16);
        QFBuilder qfBuilder = new QFBuilder("mainmodel", QCP.in, mainModelIds);
        qfBuilder.and("status", QCP.equals, Boolean.FALSE);
        DynamicObjectCollection dynamicObjects =
            QueryServiceHelper.query("eb_mainsubmodel_base", "mainmodel", qfBuilder.toArray());
        dynamicObjects.forEach(e -> mainIds.add(e.getLong("mainmodel")));
        return mainIds;
    }


    /**
     * Returns 0L when this model has no dimension view with source "1" for the dimension.
     */
    public Long queryDimViewId(Long dimension, Long modelId) {
        QFBuilder qfBuilder = new QFBuilder("dimension", QCP.equals, dimension);
        qfBuilder.add("model", QCP.equals, modelId);
        qfBuilder.add("source", QCP.equals, "1");
        DynamicObject dynamicObject =
            QueryServiceHelper.queryOne("eb_dimensionview", "id,number", qfBuilder.toArray());
        if (dynamicObject == null) {
            return 0L;
        }
        return dynamicObject.getLong("id");
    }


    /**
     * Deletes sub model records by code; codes that match nothing are ignored by the filter.
     */
    public void deleteSubModel(Set<String> numbers) {
        QFBuilder qfBuilder = new QFBuilder("number", QCP.in, numbers);
        DeleteServiceHelper.delete("eb_mainsubmodel_base",qfBuilder.toArray());
    }

    /**
     * Lists every business model belonging to the given model id.
     */
    public DynamicObjectCollection queryAllBizModel(Long subModelId) {
        QFBuilder qfBuilder1 = new QFBuilder("model", QCP.equals, subModelId);
        return QueryServiceHelper.query("eb_businessmodel", "id,number,name", qfBuilder1.toArray());
    }

    /**
     * Finds the business models in the main model whose numbers are in the given set.
     */
    public DynamicObjectCollection queryAllMainModel(Set<String> mainBizNumber, Long mainId) {
        QFBuilder qfBuilder = new QFBuilder("number", QCP.in, mainBizNumber);
        qfBuilder.add(new QFilter("model",QCP.equals,mainId));
        return QueryServiceHelper.query("eb_businessmodel", "id,number,name", qfBuilder.toArray());
    }

    /**
     * Looks up a model by display number with reporttype "7" and returns its id and syncdate.
     */
    public DynamicObject querySubModel(String subNumber) {
        QFBuilder qfBuilder = new QFBuilder("shownumber", QCP.equals, subNumber);
        qfBuilder.and("reporttype", QCP.equals, "7");
        return QueryServiceHelper.queryOne("epm_model", "id, syncdate", qfBuilder.toArrays());
    }

    /**
     * Returns one business model of the given model; when several exist, which one comes back is
     * not fixed by this query.
     */
    public DynamicObject queryBizModelByNumber(Long id) {
        QFBuilder qfBuilder = new QFBuilder("model", QCP.equals, id);
        return QueryServiceHelper.queryOne("eb_businessmodel", "id,number,name", qfBuilder.toArray());
    }


    public int queryModelLevel(Long mainModelId) {
        QFilter filter = new QFilter("id",QCP.equals, mainModelId);
        // Reads the model's level field from the model loaded by id.
        DynamicObject modelPerm = BusinessDataServiceHelper.loadSingle("epm_model", "id,level", new QFilter[]{filter});
        return modelPerm.getInt("level");
    }



    /**
     * Maps account member ids to the distinct ids of the datasets they belong to.
     */
    public Set<Long> queryDataSetAndBusiness(Set<Long> accountSet) {
        Set<Long> dataSetId = new HashSet<>(16);
        QFilter filter = new QFilter("id", QCP.in, accountSet);
        DynamicObjectCollection query =
            QueryServiceHelper.query("epm_accountmembertree", "id,dataset", filter.toArray());
        for (DynamicObject object : query) {
            Long dataId = object.getLong("dataset");
            dataSetId.add(dataId);
        }
        return dataSetId;
    }

    /**
     * 通用的维度
     * @return 通用维度编码
     */
    public List<String> getCommonDim() {
        // Fixed list of seven dimension numbers; queryCommonDims uses its size to know when every
        // one has been found.
        return Arrays.asList("Entity",
                "Account",
                "Metric",
                "DataType",
                "ChangeType",
                "AuditTrail",
                "Currency");
    }

    public DynamicObject getMainSubModelId(String number) {
        QFBuilder qfBuilder = new QFBuilder("number", QCP.equals, number);
        // Loads the full sub model record using the field list from getMainSubModelFiled, so any
        // field read from the result must appear in that list.
        return BusinessDataServiceHelper.loadSingle("eb_mainsubmodel_base", getMainSubModelFiled(), qfBuilder.toArray());
    }

    public String getMainSubModelFiled() {
        return "id,number,name,mainmodel,text,startfy,presetyear,datasource,foundway,admin,bizmodel,page,creator,createtime,modifier,modifytime,entryentity, reletype, reledataid,transportrange";
    }



    /**
     * 查询业务模型下的通用维度
     * @param modelId 主体系标识
     * @param busModelId 业务模型标识
     * @return 维度编码与维度标识的映射
     */
    public Map<String, Long> queryCommonDims(long modelId, long busModelId) {
        // Walks the business model's dimensions in cache order and keeps those whose number is in
        // the common list, so the map follows that order.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> busModelDims = modelCache.getDimensionListByBusModel(busModelId);
        Map<String, Long> commonDims = new LinkedHashMap<>(12);
        for (Dimension busModelDim : busModelDims) {
            String dimNumber = busModelDim.getNumber();
            if (getCommonDim().contains(dimNumber)) {
                commonDims.put(dimNumber, busModelDim.getId());
            }
            // Stops early once all seven common dimensions are found; with fewer present, the
            // whole list is scanned.
            if (commonDims.size() == getCommonDim().size()) {
                break;
            }
        }
        return commonDims;
    }


    /**
     * 查询业务模型下的自定义维度
     * @param modelId 体系标识
     * @param busModelId 业务模型标识
     * @return 自定义维度
     */
    public Map<String, Long> queryDataSetDims(long modelId, long busModelId) {
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model", QCP.equals, modelId));
        qFilters.add(new QFilter("businessmodel", QCP.equals, busModelId));
        // Loads every dataset of this business model with its dimension entries.
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_dataset", "entryentity.datasetdim",
                qFilters.toArray(new QFilter[0]));

        Map<String, Long> deefineDims = new LinkedHashMap<>(16);
        if (load != null && load.length > 0) {
            for (DynamicObject ob : load) {
                // Keeps entries whose dimension is not a system dimension, plus InternalCompany
                // even though it is one.
                List<DynamicObject> objects = ob.getDynamicObjectCollection("entryentity")
                        .stream()
                        .filter(o ->  !o.getBoolean("datasetdim.issysdimension")
                                ||
                                "InternalCompany".equals(o.getString("datasetdim.number")))
                        .collect(Collectors.toList());
                for (DynamicObject object : objects) {
                    String  number = object.getString("datasetdim.number");
                    // The first id seen for a number is kept, so datasets loaded later never
                    // replace it; the map keeps first-seen order.
                    if (!deefineDims.containsKey(number)) {
                        deefineDims.put(number, object.getLong("datasetdim.id"));
                    }
                }
            }
        }
        return deefineDims;
    }



    /**
     * 模板引用解析
     * @param tempData json
     * @param dataSetId 数据集标识
     * @return {
     *     "entity": {432342:["orgs","eify"]}
     * }
     */
    public Map<String, Map<Long, Collection<String>>> getTemplateDimMap(String tempData, Long dataSetId) {
        // Parses the template JSON into a model and attaches a new base info carrying only the
        // dataset id before quoted members are read out.
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(tempData);
        BgTemplate templateBaseInfo = new BgTemplate();
        templateBaseInfo.setDatasetID(dataSetId);
        templateModel.setTemplateBaseInfo(templateBaseInfo);
        return templateModel.retrieveQuoteMembersWithViewInfo();
    }
}
