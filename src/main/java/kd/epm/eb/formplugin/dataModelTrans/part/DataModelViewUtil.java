/*
 * Collects, per entity key, the ids of one model's dimensions, default dataset, dimension views
 * and default view members into a map the caller passes in, so later steps can filter by them.
 * getViewAndDataSetDefaultIds runs the steps in order: it reads the base views (source "1"), adds
 * dimensions and the default dataset, adds the views of the business models whose ids are already
 * under "eb_businessmodel", merges the base views into "eb_dimensionview", and finally looks up
 * view members by number inside those collected views. The map is shared state that is filled in
 * place. Each step adds to sets created with computeIfAbsent, so repeated ids collapse into one
 * entry. The order matters because the member lookup filters on the "eb_dimensionview" set built
 * by the earlier steps.
 */
package kd.epm.eb.formplugin.dataModelTrans.part;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * packageName kd.epm.eb.formplugin.dataModelTrans.part.DataModelViewUtil
 *
 */
public class DataModelViewUtil {

    /**
     * Holder class whose static field is built on the first getInstance call. JVM class
     * initialization runs only once, so concurrent callers still get one instance.
     */
    private static class InnerClass{
        private static DataModelViewUtil instance = new DataModelViewUtil();
    }
    public static DataModelViewUtil getInstance(){
        return DataModelViewUtil.InnerClass.instance;
    }
    /**
     * Private constructor, so the holder is the only creator.
     */
    private DataModelViewUtil(){}

    //ic数据库中的视图、数据集id，从此里面筛选
    public void getViewAndDataSetDefaultIds(Long modelId, Map<String, Set<Long>> out){
        // A null map has nowhere to put results, so every step is skipped.
        if(out==null)return;
        //查询出所有的基础视图
        Map<Long ,Long> baseViewIds = queryBaseViewIds(modelId);
        //查询出维度id
        addDimensionIds(modelId,out);
        //查询出默认数据集id
        addDefaultDataSetId(modelId,out);
        //查询出业务模型的视图id
        Set<String> rootNumbers = addBizModelViewIds(modelId, IDUtils.toLongs(out.get("eb_businessmodel")),out);
        //视图id 专有视图及基础视图
        addViewIds(baseViewIds,out);
        //视图、数据集等的默认成员
        addViewAndDataSetDefaultIds(modelId, out,rootNumbers);
    }

    /**
     * 从ic数据库查询体系下的所有维度，表：t_eb_dimension
     */
    private void addDimensionIds(Long modelId, Map<String, Set<Long>> out){
        // Dimension ids go under "epm_dimension". An existing set is reused, so ids already there
        // are kept.
        Set<Long> dimenstionIds = out.computeIfAbsent("epm_dimension", k -> new HashSet<>(16));
        SqlBuilder sqlFilters = new SqlBuilder();
        sqlFilters.append(StringUtils.join(new Serializable[]
                {"select fid,fnumber from t_eb_dimension where fmodelid = ",modelId}));
        // Try-with-resources closes the data set even when reading a row throws.
        try ( DataSet ds = DB.queryDataSet(DataModelICUtil.class.getName(),  BgFormConstant.DBROUTE, sqlFilters);){
            while(ds.hasNext()) {
                Row row = ds.next();
                Long fid_num = row.getLong("fid");
                dimenstionIds.add(fid_num);
            }
        }
    }

    /**
     * 从ic数据库查询默认数据集，t_eb_dataset
     */
    private void addDefaultDataSetId(Long modelId, Map<String, Set<Long>> out ){
        // Only the dataset numbered "default" in this model is wanted.
        QFilter qFilter = new QFilter("model","=",modelId);
        qFilter.and("number","=","default");
        DynamicObject queryone = QueryServiceHelper.queryOne( "eb_dataset","id,number",qFilter.toArray());
        // queryOne gives null when there is no such dataset; then no "eb_dataset" key is created.
        if(queryone!=null){
            Set<Long> dataset = out.computeIfAbsent("eb_dataset", k -> new HashSet<>(16));
            dataset.add(queryone.getLong("id"));
        }

    }

    /**
     * 从ic数据库查询添加业务模型每个视图id，并返回默认视图的标识集合，每项格式为：
     * 维度编码_视图编码
     * 供后面查询成员使用
     */
    private Set<String> addBizModelViewIds(Long modelId,Set<Long> busModelIds, Map<String, Set<Long>> out){
        // Entries take the form dimensionNumber_viewNumber. For example, dimension "Entity" with
        // view "V01" gives "Entity_V01".
        Set<String> rootNumbers = new HashSet<>(16);
        // Without business models the method returns an empty set and also skips the default views
        // of the view groups.
        if(CollectionUtils.isEmpty(busModelIds)){
            return rootNumbers;
        }
        //所有业务模型的所有视图id
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        Set<Long> viewIds = out.computeIfAbsent("eb_dimensionview", k->new HashSet<>(16));
        for(Long busModelId : busModelIds){
            // Every view of the business model is added, whatever key it is mapped under.
            Map<String, Long> viewsByBusModel = orCreate.getViewsByBusModel(busModelId);
            viewIds.addAll(viewsByBusModel.values());
        }
        //视图分组的默认视图
        QFilter qFilter = new QFilter("model","=",modelId).and("source","=","1");
        DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview_group", "id,defaultview,dimension", qFilter.toArray());
        for(DynamicObject dynamicObject : query){
            Set<Long> longs = out.computeIfAbsent("eb_dimensionview",v->new HashSet<>(16));
            Long defaultview = dynamicObject.getLong("defaultview");
            // Groups with no default view add neither an id nor a number.
            if(IDUtils.isNotNull(defaultview)) {
                longs.add(defaultview);
                // The group's dimension must be in the model cache, because getView is called on
                // it directly.
                Dimension dimension = orCreate.getDimension(dynamicObject.getLong("dimension"));
                View view = dimension.getView(defaultview);
                // A default view whose own source is "1" adds only its id. Only other views
                // contribute a root number.
                if(view!=null && !"1".equals(view.getSource())){
                    rootNumbers.add(dimension.getNumber() + "_" + view.getNumber());
                }
            }
        }
        return rootNumbers;
    }

    /**
     * 从ic数据库查询添加所有视图id
     */
    private void addViewIds(Map<Long ,Long> baseViewIds, Map<String, Set<Long>> out){
        //所有视图id
        if(baseViewIds==null || baseViewIds.size()==0){
            // With no base views the method stops before querying, so the views collected earlier
            // stay exactly as they were.
            return ;
        }
        // Combines the base view ids (the map values) with any views already collected, so that
        // one query covers both.
        Set<Long> filterViewIds = new HashSet<>(baseViewIds.size());
        for(Map.Entry<Long, Long> entry : baseViewIds.entrySet()){
            filterViewIds.add(entry.getValue());
        }
        if(out.get("eb_dimensionview")!=null){
            out.get("eb_dimensionview").forEach(e-> filterViewIds.add(e));
        }
        QFilter qFilter = new QFilter("id","in",filterViewIds);

        DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "id,number,dimension,source", qFilter.toArray());
        if(query==null)return;
        // The query only adds ids that exist in eb_dimensionview. Ids already in this same set are
        // never removed.
        Set<Long> views = out.computeIfAbsent("eb_dimensionview",k->new HashSet<>(16));
        for(DynamicObject q : query ){
            views.add(q.getLong("id"));
        }

    }
    /**
     * 从ic数据库查询基础视图id，key为维度id
     */
    private Map<Long ,Long> queryBaseViewIds(Long modelId){
        // Keyed by dimension id. If a dimension has several source "1" views, the last row
        // returned wins.
        Map<Long ,Long> baseViewIds = new HashMap<>(16);
        QFilter qFilter = new QFilter("model","=",modelId);
        qFilter.and("source","=","1");
        DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "id,number,dimension,source", qFilter.toArray());
        if(query==null)return baseViewIds;
        for(DynamicObject q : query ){
            baseViewIds.put(q.getLong("dimension"),q.getLong("id"));
        }
        return baseViewIds;

    }

    private void addViewAndDataSetDefaultIds(Long modelId, Map<String, Set<Long>> out,Set<String> rootNumbers){
        // getBaseViewDefaultIds returns a new set, so adding the root numbers to it does not touch
        // the caller's set.
        Set<String> defaultNumbers = getBaseViewDefaultIds(modelId,  out);
        defaultNumbers.addAll(rootNumbers);
        //无基础视图的默认维度值
        getNoBaseViewDefaultIds(modelId,defaultNumbers,out);
    }
    //按默认成员编码，从已收集的视图中查询视图成员id
    private void getNoBaseViewDefaultIds(Long modelId,Set<String> defaultNumbers,Map<String, Set<Long>> out){
        // An empty map means no views were collected, so there is nothing to search within.
        if(out==null || out.size()==0){
            return ;
        }
        // The fixed numbers in DataModelConfig.icDefaults are added to the caller's set itself,
        // not to a copy.
        defaultNumbers.addAll(DataModelConfig.icDefaults);
        QFilter qFilter = new QFilter("model","=",modelId);
        qFilter.and("number","in",defaultNumbers);
        // Members are only searched for inside the views gathered under "eb_dimensionview".
        qFilter.and("view", "in",out.get("eb_dimensionview"));
        DynamicObjectCollection viewMembers = QueryServiceHelper.query("eb_viewmember", "id,number,view.id ", qFilter.toArray());
        Set<Long> ids = out.computeIfAbsent("eb_viewmember", k->new HashSet<>(16));
        for(DynamicObject viewMember : viewMembers){
            ids.add(viewMember.getLong("id"));
        }
    }
    /**
     * 重要的基础视图的默认维度
     */
    private Set<String> getBaseViewDefaultIds(Long modelId, Map<String, Set<Long>> out ){
        Set<String> returns = new HashSet<>(16);
        // Only level-2 main-table forms of the partial output type are checked, and only those
        // listed in DataModelConfig.needForms are queried.
        List<String> forms = DataModelTransEnum.getMainTableFormIDByLevel(2,
                OutputTypeEnum.PARTIAL.getCode());
        for(String form : forms){
            if(DataModelConfig.needForms.contains(form)){
                // Each form's member ids are stored under that form's own key, while all the
                // numbers are merged into a single set.
                returns.addAll(getBaseViewDefaultIds(modelId,form,out));
            }
        }
        return returns;
    }
    /**
     * 查询表单中成员来源为 1 的成员，记录其id并返回其编码
     * 供后面查询成员使用
     */
    private Set<String> getBaseViewDefaultIds(Long modelId,String formId, Map<String, Set<Long>> out){
        Set<String> returns = new HashSet<>(16);
        QFilter qFilter = new QFilter("model","=",modelId);
        qFilter.and("membersource","=",'1');
        DynamicObjectCollection viewMembers = QueryServiceHelper.query(formId, "id,number ", qFilter.toArray());
        // Ids are keyed by form id, so the members of each form stay separate in the output map.
        Set<Long> ids = out.computeIfAbsent(formId,k->new HashSet<>(16));
        for(DynamicObject viewMember : viewMembers){
            ids.add(viewMember.getLong("id"));
            returns.add(viewMember.getString("number"));
        }
        return returns;
    }
}
