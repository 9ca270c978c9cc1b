/*
 * Makes sure a model has a default adjustment-dimension scheme in eb_adjustdimension, marked by
 * isdefaulte = "1". The candidate dimensions are the model-cache dimensions that
 * ApprovalPlanAdjustmentDimensionPlugin.isAdjDim accepts. When no default entries are found, a new
 * scheme is built with one entry per candidate and saved. Otherwise defreturn reloads the existing
 * default scheme, adds entries for candidates it lacks, removes entries whose dimension is no
 * longer a candidate, and saves it.
 */
package kd.epm.eb.formplugin.centralapproval;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.centralapproval.ApproveAdjDimTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.formplugin.centralapproval.approveplan.ApprovalPlanAdjustmentDimensionPlugin;

/**
 *  调整维度默认生成
 */
public class DefaultAdjustingdimensionsTool {

    private static final String SYSTEM_MODEL = "model"; //模型
    private static final String ENTITY_MODEL = "eb_adjustdimension";//模型实体
    /**
     * Flag field. The value "1" marks the default scheme, and both query filters and new schemes
     * rely on it.
     */
    private static final String IS_DEFAULT = "isdefaulte";

    public static void returnDefault(Long modelid) {
        //查询维度数据 然后维度集合
        queryDefautdimension(modelid);
    }

    /**
     *  查出默认维度数据 判断长度 根据维度为空 默认维度数据锁定生成，反之根据维度为空部分从预置维度生成
     **/
    private static void queryDefautdimension(Long modelid){
            //查询维度数据
            DynamicObjectCollection querydimension = querydimension(modelid);
            IModelCacheHelper modelcache = ModelCacheContext.getOrCreate(modelid);
            List<Dimension> dimensions = modelcache.getDimensionList(); //系统查询的维度数据
            List<Dimension> dimensionList = new ArrayList<>();
            for (Dimension dimension : dimensions) { //预置维度信息
                // 过滤掉维度（期间、币别等）判断维度是否与预置相同
                if (ApprovalPlanAdjustmentDimensionPlugin.isAdjDim(dimension.getNumber())){
                    dimensionList.add(dimension);
                }
            }
            // Created before the branch but used only when no default exists. The other branch
            // loads its own object.
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_MODEL);
            if (querydimension.size() == 0) { //维度为空 进行维度默认方案生成
                //默认方案生成 默认维度锁定
                //名称编码
                 dynamicObject.set("number","default");
                dynamicObject.set("name", ResManager.loadKDString("默认方案", "ApproveDimensionDefautPlugin_2", "epm-eb-formplugin", new Object[0]));
                //所属模型
                dynamicObject.set(SYSTEM_MODEL,modelid);
                //选择审批维度
                dynamicObject.set("adjustingdimensions",dimensionList);
                dynamicObject.set("illustrate", ResManager.loadKDString("预置默认调整维度", "ApproveDimensionDefautPlugin_3", "epm-eb-formplugin", new Object[0]));
                dynamicObject.set(IS_DEFAULT,"1");  //是否是默认数据  1 是
                //获取维度表体
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("eb_adjustdimensionentity");
                for (Dimension dimension : dimensionList) { //默认生成维度
                    // Each new entry gets type "1". The Entity dimension gets the range text with
                    // key ApproveDimensionDefautPlugin_9, and other dimensions get the text with
                    // key ApproveDimensionDefautPlugin_4.
                    DynamicObject dynamicObject1 = new DynamicObject(entryentity.getDynamicObjectType());
                    dynamicObject1.set("dimension",dimension.getId());
                    dynamicObject1.set("type", "1");
                    if(dimension.getNumber().equals(SysDimensionEnum.Entity.getNumber())){ //如果是组织 调整范围特色
                        dynamicObject1.set("adjustmentrange",ResManager.loadKDString("审批单据:预算组织_仅明细成员", "ApproveDimensionDefautPlugin_9", "epm-eb-formplugin", new Object[0]));
                    }else {
                        dynamicObject1.set("adjustmentrange",ResManager.loadKDString("仅明细成员", "ApproveDimensionDefautPlugin_4", "epm-eb-formplugin", new Object[0]));
                    }
                    ApproveAdjDimTypeEnum typeByDimNumber = ApproveAdjDimTypeEnum.getTypeByDimNumber(dimension.getNumber());
                    // Dimensions of type TYPE_TWO get level "4" and org reference field "entity".
                    // All others get level "-1".
                    if(typeByDimNumber == ApproveAdjDimTypeEnum.TYPE_TWO){
                        dynamicObject1.set("dimmemlevel","4");
                        dynamicObject1.set("orgreferencefield", "entity");
                    }else {
                        dynamicObject1.set("dimmemlevel","-1");
                    }
                    entryentity.add(dynamicObject1);
                }
                SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
            }else { //如果不为空 比较已有调整方案维度 生成预置从所
               // defreturn runs the same query again rather than reusing querydimension.
               defreturn(modelid);
            }
    }

    /**
     *  根据条件查询
     **/
    private static DynamicObjectCollection querydimension(Long modelid) {
        QFilter[] qFilter = getqFilters(modelid);
        DynamicObjectCollection dimensions = QueryServiceHelper.query(ENTITY_MODEL, "eb_adjustdimensionentity.dimension,eb_adjustdimensionentity.type,eb_adjustdimensionentity.adjustmentrange,eb_adjustdimensionentity.dimmemlevel,eb_adjustdimensionentity.basedataid,eb_adjustdimensionentity.orgreferencefield,eb_adjustdimensionentity.dimsid,eb_adjustdimensionentity.id", qFilter);
        return dimensions;
    }

    private static QFilter[] getqFilters(Long modelid) {
        QFilter[] qFilter = {new QFilter(SYSTEM_MODEL, "=", modelid),new QFilter(IS_DEFAULT,"=","1")};
        return qFilter;
    }

    /**
     *  默认返回情况 当历史数据存在，当默认维度数据少，不能复制进去重复的 当默认维度数据多，多出的进行删除情况
     **/
    private static void defreturn(Long modelid) {
        DynamicObjectCollection querydimension = querydimension(modelid);
        //历史维度集合
        List<Long> allIds = querydimension.stream().map(e -> e.getLong("eb_adjustdimensionentity.dimension")).collect(Collectors.toList());
        IModelCacheHelper modelcache = ModelCacheContext.getOrCreate(modelid);
        List<Dimension> dimensions = modelcache.getDimensionList();  //系统预置维度集合
                List<Long> defDimensionListIds = dimensions.stream().filter((Dimension dimension) -> {
                    return ApprovalPlanAdjustmentDimensionPlugin.isAdjDim(dimension.getNumber());
                }).map( BaseCache::getId).collect(Collectors.toList());
        //两个集合id比较 对默认维度多出的进行新维度生成
        //默认维度id集合经行比较
        List<Long> newlistid = defDimensionListIds.stream().filter((Long item) -> !allIds.contains(item)).collect(Collectors.toList());
        //defDimensionListIds 中没有的id 就是属于allIds集合多出 便于找到数据删除
        Set<Long> deleteListSet = allIds.stream().filter((Long item) -> !defDimensionListIds.contains(item)).collect(Collectors.toSet());  //allIds 中过滤defDimensionListIds的数据
        //返回表体需要删除进行的id
        List<Long> deletePkIds = querydimension.stream().filter(dynamicObject1 -> {
            long aLong1 = dynamicObject1.getLong("eb_adjustdimensionentity.dimension");
            return deleteListSet.contains(aLong1);
        }).map((dynamicObject1)->dynamicObject1.getLong("eb_adjustdimensionentity.id")).collect(Collectors.toList());
        //需要数据回显更新的id
        DynamicObject id = QueryServiceHelper.queryOne(ENTITY_MODEL, "id",new QFilter[] {new QFilter("model.id", "=", modelid),
                new QFilter(IS_DEFAULT, "=", "1")});
        DynamicObject dateobject = BusinessDataServiceHelper.loadSingle(Long.valueOf(id.getLong("id")), ENTITY_MODEL);
        //表体
        DynamicObjectCollection ebAdjustdimensionentity = dateobject.getDynamicObjectCollection("eb_adjustdimensionentity");
        //默认维度数据判断新增
        for (Long newid : newlistid) {
            DynamicObject dynamicObject = new DynamicObject(ebAdjustdimensionentity.getDynamicObjectType());
            dynamicObject.set("dimension", newid);
            dynamicObject.set("type","1");
            dynamicObject.set("adjustmentrange",ResManager.loadKDString("仅明细成员", "ApproveDimensionDefautPlugin_4", "epm-eb-formplugin", new Object[0]));
            dynamicObject.set("dimmemlevel","-1");
            ebAdjustdimensionentity.add(dynamicObject);
        }
        //默认维度数据判断删除
        Iterator<DynamicObject> iterator = ebAdjustdimensionentity.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            long aLong = dynamicObject.getLong("id");
            if (deletePkIds.contains(aLong)) {
                iterator.remove();
            }
        }
        // Saving the whole object writes the added and removed entries in one call.
        SaveServiceHelper.save(new DynamicObject[] {dateobject});
    }


}
