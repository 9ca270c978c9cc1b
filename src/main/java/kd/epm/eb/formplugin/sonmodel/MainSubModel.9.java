package kd.epm.eb.formplugin.sonmodel;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.sonmodel.MainSubModelEnum;
import kd.epm.eb.common.sonmodel.MainSubTransportRangeEnum;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dataModelTrans.part.DataModelICUtil;
import kd.epm.eb.formplugin.dataModelTrans.part.DataModelThread;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubDimsEntity;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubModelPoJo;
import kd.epm.eb.formplugin.sonmodel.helper.MainSubModelCacheHelper;
import kd.epm.eb.formplugin.sonmodel.service.MainSubModelService;

import org.apache.commons.collections4.CollectionUtils;

public class MainSubModel extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * 是否存在编码
     */
    private DynamicObject isExists(String number) {
        QFBuilder qfBuilder = new QFBuilder("number", "=", number);
        // Only the id column is queried; the row is used solely to tell whether the number is in
        // use.
        DynamicObject isExists = QueryServiceHelper.queryOne("eb_mainsubmodel_base", "id", qfBuilder.toArrays());
        return isExists;
    }

    private boolean isExistsNumber() {
        // No duplicate check in sync or modify mode; the number already exists there.
        if (isSync()) {
            return false;
        }
        if (isModify()) {
            return false;
        }
        String number = (String) getModel().getValue("number");
        String message = MainSubModelService.getInstance().isExists(number);
        // A non-empty message from the service means the number is taken. The message is shown and
        // true blocks the caller.
        if (StringUtils.isNotEmpty(message)) {
            getView().showTipNotification(message);
            return true;
        }
        return false;
    }

    /**
     * 下发模板
     */
    private void downTemplate(IModelCacheHelper modelCacheHelper, MainSubModelPoJo modelEntity) {
        String pageId = getPageCache().get("pageId");
        // Without a pageId in the page cache, nothing is collected and dataMap is left unchanged.
        if (StringUtils.isEmpty(pageId)) {
            return;
        }
        MainSubModelCacheHelper mainSubModelCacheHelper = new MainSubModelCacheHelper(getPageCache(), MainSubModelEnum.Template.getMemberTreemodel());
        Set<Long> cacheUserSelectIds = mainSubModelCacheHelper.getCacheUserSelectIds();
        getTemplateRelationData(modelCacheHelper, modelEntity,cacheUserSelectIds);
        // This put happens after updateDimensionDefaultIds has already serialized modelEntity to
        // the page cache, so the cached copy does not yet hold this entry.
        modelEntity.getDataMap().put(MainSubModelEnum.Template.getNumber(), cacheUserSelectIds);
    }

    /**
     * 获取模板相关的维度成员、审核与业务规则数据
     */
    private void getTemplateRelationData(IModelCacheHelper modelCacheHelper, MainSubModelPoJo modelEntity, Set<Long> cacheUserSelectIds) {
        // 只保留实际查询到的模板
        Map<Long, DynamicObject> templateValues = MainSubModelService.getInstance().queryTemplate(cacheUserSelectIds);
        // Clears the caller's set in place and refills it with the ids found by queryTemplate.
        // downTemplate therefore stores only templates that still exist, and examine and bizrule
        // lookups below use the same filtered ids.
        cacheUserSelectIds.clear();
        cacheUserSelectIds.addAll(templateValues.keySet());
        // 获取模型维度信息成员信息
        Set<Long> entityMap1 = modelEntity.getTemEntitySet();
        if (entityMap1 == null || entityMap1.isEmpty()) {
            entityMap1 = new HashSet<>(16);
            modelEntity.setTemEntitySet(entityMap1);
        }
        Set<Long> accountMap1 = modelEntity.getTemAccountSet();
        if (accountMap1 == null || accountMap1.isEmpty()) {
            accountMap1 = new HashSet<>(16);
            modelEntity.setTemAccountSet(accountMap1);
        }
        // 自定义维度的成员
        Map<String, Set<Long>> userDefMap1 = modelEntity.getTemUserDefMap();
        if (userDefMap1 == null || userDefMap1.isEmpty()) {
            List<Dimension> userDefDimension1 = getUserDefDimension();
            if (userDefDimension1.size() > 0) {
                userDefMap1 = new HashMap<>(16);
                for (Dimension dynamicObject : userDefDimension1) {
                    userDefMap1.put(dynamicObject.getNumber(), new HashSet<>());
                }
                modelEntity.setTemUserDefMap(userDefMap1);
            }
        }
        boolean isUserDef = false;
        Set<String> set = new HashSet<>(16);
        // userDefMap1 stays null when the model has no custom dimensions. Custom dimensions are
        // then skipped in both doDimMembers and queryDataBase.
        if (userDefMap1 != null) {
            isUserDef = true;
            set = userDefMap1.keySet();
        }
        Map<String, Set<Long>> dataMap = getDataMap(modelEntity);
        Set<Long> templateMap = dataMap.get(MainSubModelEnum.Template.getNumber());
        if (templateMap == null || templateMap.isEmpty()) {
            templateMap = new HashSet<>(16);
            dataMap.put(MainSubModelEnum.Template.getNumber(), templateMap);
            modelEntity.setDataMap(dataMap);
        } else {
            templateMap.clear();
        }
        Vector<MainSubDimsEntity> tempDims = DataModelThread.getInstance().getTemplateDims(templateValues);
        Map<String, Map<Long, Set<Long>>> queryViewMembers = new HashMap<>(16);
        // Must run before queryDataBase, because it fills queryViewMembers with the per-view
        // member ids that queryDataBase turns into view-member ids.
        doDimMembers(tempDims, isUserDef, set, modelCacheHelper, userDefMap1, entityMap1, accountMap1,queryViewMembers);
        queryDataBase(modelCacheHelper, entityMap1, accountMap1, userDefMap1, isUserDef, set, queryViewMembers);
        Set<Long> examineMap = dataMap.get(MainSubModelEnum.Examine.getNumber());
        // The condition tests entityMap1, not examineMap, for emptiness. Since entityMap1 was set
        // to a non-null set above, the only effect is that an existing examine set is swapped for
        // a fresh one when no entity members were found. Otherwise it is reused and cleared, so
        // examine ids are always rebuilt from scratch.
        if (examineMap == null || entityMap1.isEmpty()) {
            examineMap = new HashSet<>(16);
            dataMap.put(MainSubModelEnum.Examine.getNumber(), examineMap);
            modelEntity.setDataMap(dataMap);
        } else {
            examineMap.clear();
        }
        List<MainSubModelEnum> excludeMainSubModelEnumList = getExcludeMainSubModelEnumList();
        if (!excludeMainSubModelEnumList.contains(MainSubModelEnum.Examine)){
            MainSubModelService.getInstance().addExamine(cacheUserSelectIds,examineMap,getModelId());
        }
        // 业务规则
        Set<Long> bizruleMap = dataMap.get(MainSubModelEnum.Bizrule.getNumber());
        if (bizruleMap == null || entityMap1.isEmpty()) {
            bizruleMap = new HashSet<>(16);
            dataMap.put(MainSubModelEnum.Bizrule.getNumber(), bizruleMap);
            modelEntity.setDataMap(dataMap);
        } else {
            bizruleMap.clear();
        }
        if (!excludeMainSubModelEnumList.contains(MainSubModelEnum.Bizrule)){
            // 业务规则
            Map<Long, Set<Long>> temRule = new HashMap<>(16);
            Set<Long> bizrule = MainSubModelService.getInstance().addBizrule(cacheUserSelectIds,temRule,getModelId());
            bizruleMap.addAll(bizrule);
            dataMap.put(MainSubModelEnum.Bizrule.getNumber(),bizruleMap);
            modelEntity.setDataMap(dataMap);
        }

        // Runs last because it serializes modelEntity into the page cache. Anything changed on
        // modelEntity after this call is not in the cached copy.
        updateDimensionDefaultIds(modelEntity);
    }

    private void updateDimensionDefaultIds(MainSubModelPoJo modelEntity){
        // 按传输范围收集各页签涉及的成员
        boolean containTem = false;
        boolean containExa = false;
        boolean containBiz = false;
        String transportRange = modelEntity.getTransportRange();
        // Per dimension number, the union of member ids referenced by every included tab. For
        // example, template entities {1,2} and examine entities {2,3} give Entity -> {1,2,3}.
        Map<String,Set<Long>> forbidCancelIdMap = new HashMap<>(16);
        // An empty transport range means all three tabs are transported. Otherwise each tab is
        // included only if its code occurs in the range string.
        if (StringUtils.isNotEmpty(transportRange)){
            containTem = transportRange.contains(MainSubTransportRangeEnum.TEMPLATE_TAB.getCode());
            containExa = transportRange.contains(MainSubTransportRangeEnum.EXAMINE_TAB.getCode());
            containBiz = transportRange.contains(MainSubTransportRangeEnum.BIZRULE_TAB.getCode());
        }else {
            containTem = true;
            containExa = true;
            containBiz = true;
        }
        // 包含模板页签时收集模板涉及的成员
        if (containTem){
            Set<Long> temEntitySet = modelEntity.getTemEntitySet();
            Set<Long> temAccountSet = modelEntity.getTemAccountSet();
            Map<String, Set<Long>> temUserDefMap = modelEntity.getTemUserDefMap();
            if (temEntitySet != null){
                Set<Long> longs = forbidCancelIdMap.computeIfAbsent(SysDimensionEnum.Entity.getNumber(), v -> new HashSet<>(16));
                longs.addAll(temEntitySet);
            }
            if (temAccountSet != null){
                Set<Long> longs = forbidCancelIdMap.computeIfAbsent(SysDimensionEnum.Account.getNumber(), v -> new HashSet<>(16));
                longs.addAll(temAccountSet);
            }
            if (temUserDefMap != null){
                for (Map.Entry<String, Set<Long>> stringSetEntry : temUserDefMap.entrySet()) {
                    String key = stringSetEntry.getKey();
                    Set<Long> value = stringSetEntry.getValue();
                    if (value == null){
                        continue;
                    }
                    Set<Long> longs = forbidCancelIdMap.computeIfAbsent(key, v -> new HashSet<>(16));
                    longs.addAll(value);
                }
            }
        }else {
            // An excluded tab's ids are dropped from dataMap so they are not transported.
            Map<String, Set<Long>> dataMap = modelEntity.getDataMap();
            if (dataMap != null){
                dataMap.remove(MainSubModelEnum.Template.getNumber());
            }
        }

        if (containExa){
            Set<Long> exaEntitySet = modelEntity.getExaEntitySet();
            Set<Long> exaAccountSet = modelEntity.getExaAccountSet();
            Map<String, Set<Long>> exaUserDefMap = modelEntity.getExaUserDefMap();
            if (exaEntitySet != null){
                Set<Long> longs = forbidCancelIdMap.computeIfAbsent(SysDimensionEnum.Entity.getNumber(), v -> new HashSet<>(16));
                longs.addAll(exaEntitySet);
            }
            if (exaAccountSet != null){
                Set<Long> longs = forbidCancelIdMap.computeIfAbsent(SysDimensionEnum.Account.getNumber(), v -> new HashSet<>(16));
                longs.addAll(exaAccountSet);
            }
            if (exaUserDefMap !=null){
                for (Map.Entry<String, Set<Long>> stringSetEntry : exaUserDefMap.entrySet()) {
                    String key = stringSetEntry.getKey();
                    Set<Long> value = stringSetEntry.getValue();
                    if (value == null){
                        continue;
                    }
                    Set<Long> longs = forbidCancelIdMap.computeIfAbsent(key, v -> new HashSet<>(16));
                    longs.addAll(value);
                }
            }
        }else {
            Map<String, Set<Long>> dataMap = modelEntity.getDataMap();
            if (dataMap != null){
                dataMap.remove(MainSubModelEnum.Examine.getNumber());
            }
        }

        if (containBiz){
            Set<Long> bizEntitySet = modelEntity.getBizEntitySet();
            Set<Long> bizAccountSet = modelEntity.getBizAccountSet();
            Map<String, Set<Long>> bizUserDefMap = modelEntity.getBizUserDefMap();
            if (bizEntitySet != null){
                Set<Long> longs = forbidCancelIdMap.computeIfAbsent(SysDimensionEnum.Entity.getNumber(), v -> new HashSet<>(16));
                longs.addAll(bizEntitySet);
            }
            if (bizAccountSet != null){
                Set<Long> longs = forbidCancelIdMap.computeIfAbsent(SysDimensionEnum.Account.getNumber(), v -> new HashSet<>(16));
                longs.addAll(bizAccountSet);
            }
            if (bizUserDefMap !=null){
                for (Map.Entry<String, Set<Long>> stringSetEntry : bizUserDefMap.entrySet()) {
                    String key = stringSetEntry.getKey();
                    Set<Long> value = stringSetEntry.getValue();
                    if (value == null){
                        continue;
                    }
                    Set<Long> longs = forbidCancelIdMap.computeIfAbsent(key, v -> new HashSet<>(16));
                    longs.addAll(value);
                }
            }
        }else {
            Map<String, Set<Long>> dataMap = modelEntity.getDataMap();
            if (dataMap != null){
                dataMap.remove(MainSubModelEnum.Bizrule.getNumber());
            }
        }

        getPageCache().put("modelEntity", SerializationUtils.serializeToBase64(modelEntity));
        // Stored next to modelEntity; both are rewritten together on every call.
        getPageCache().put("forbidCancelIds", SerializationUtils.serializeToBase64(forbidCancelIdMap));

    }

    /**
     * 批量数据库查询数据
     */
    private void queryDataBase(IModelCacheHelper modelCacheHelper, Set<Long> entityMap, Set<Long> accountMap, Map<String, Set<Long>> userDefMap, boolean isUserDef, Set<String> set, Map<String, Map<Long, Set<Long>>> queryViewMembers) {
        // A dimension is queried only if doDimMembers recorded at least one view for it. Results
        // are added to the same sets that already hold member ids.
        if (queryViewMembers.get(SysDimensionEnum.Entity.getNumber())!=null && queryViewMembers.get(SysDimensionEnum.Entity.getNumber()).size()>0){
           queryViewId(modelCacheHelper,entityMap,queryViewMembers,SysDimensionEnum.Entity.getNumber());
        }
        if (queryViewMembers.get(SysDimensionEnum.Account.getNumber())!=null && queryViewMembers.get(SysDimensionEnum.Account.getNumber()).size()>0){
            queryViewId(modelCacheHelper,accountMap,queryViewMembers,SysDimensionEnum.Account.getNumber());
        }
        if (isUserDef){
            for (String memberKey : set) {
                Set<Long> stringMap = userDefMap.get(memberKey);
                // stringMap is the set created per custom dimension in getTemplateRelationData;
                // set holds the same keys.
                if (queryViewMembers.get(memberKey)!=null && queryViewMembers.get(memberKey).size()>0){
                    queryViewId(modelCacheHelper,stringMap,queryViewMembers,memberKey);
                }
            }
        }
    }

    private void queryViewId(IModelCacheHelper modelCacheHelper, Set<Long> entityMap, Map<String, Map<Long, Set<Long>>> queryViewMembers,String number) {
        Dimension dimension = modelCacheHelper.getDimension(number);
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid from t_eb_viewmember where ");
        sql.append(" fdimensionid = ?" , dimension.getId() );
        sql.append(" and fmodelid = ?" , modelCacheHelper.getModelobj().getId());
        Map<Long, Set<Long>> value = queryViewMembers.get(number);
        int count = 0;
        for (Map.Entry<Long, Set<Long>> setEntry : value.entrySet()) {
            // The first view is joined with "and" and every later view with "or", each followed by
            // its own fmemberid IN list. The IN list is built from the member ids collected for
            // that view in dimMembers.
            if (count == 0){
                sql.append(" and fviewid = ?" , setEntry.getKey());
            }else {
                sql.append(" or fviewid = ?" , setEntry.getKey());
            }
            // The trailing " and " is appended before the empty check below. If any view's member
            // set is empty, the method returns without running the query and adds nothing to
            // entityMap for this dimension. dimMembers registers a view key even when none of its
            // members resolved to a ViewMember, so such empty sets can occur.
            sql.append(" and ");
            List<Object> collect1 = setEntry.getValue().stream().map(d -> (Object) d).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(collect1)){
                return;
            }
            sql.appendIn("fmemberid", collect1);
            count++;
        }
        try(DataSet ds =  DB.queryDataSet("queryMembers", BgBaseConstant.epm, sql);) {
            if (ds != null) {
                for (Row row : ds) {
                    entityMap.add(row.getLong("fid"));
                }
            }
        }
    }

    /**
     * 解析模板的数据
     */
    private void doDimMembers(Vector<MainSubDimsEntity> tempDims, boolean isUserDef, Set<String> set, IModelCacheHelper modelCacheHelper
        , Map<String, Set<Long>> userDefMap, Set<Long> entityMap, Set<Long> accountMap, Map<String,Map<Long,Set<Long>>> out_refs){
        for (MainSubDimsEntity tempDim : tempDims) {
            Map<String, Map<Long, Set<String>>> tempDimMaps = tempDim.getRefMembers();
            Map<Long, Set<String>> entity = tempDimMaps.get(SysDimensionEnum.Entity.getNumber());
            if (entity != null) {
                Map<Long, Set<Long>> treeMap = out_refs.computeIfAbsent(SysDimensionEnum.Entity.getNumber(), k -> new HashMap<>(16));
                dimMembers(modelCacheHelper, treeMap, entity, entityMap,SysDimensionEnum.Entity.getNumber());
            }
            Map<Long, Set<String>> account = tempDimMaps.get(SysDimensionEnum.Account.getNumber());
            if (account != null) {
                Map<Long, Set<Long>> treeMap = out_refs.computeIfAbsent(SysDimensionEnum.Account.getNumber(), k -> new HashMap<>(16));
                dimMembers(modelCacheHelper, treeMap, account, accountMap,SysDimensionEnum.Account.getNumber());
            }

            // 组织关联维度获取
            Map<Long, Set<String>> ICs = tempDimMaps.get(SysDimensionEnum.InternalCompany.getNumber());
            if (ICs != null) {
                // Internal company members are mapped to their entities and then to entity
                // numbers. They are merged into the same Entity per-view map and entity set as the
                // template's own entity members.
                Map<Long, Set<Long>> entityByIc = DataModelICUtil.getInstance().getEntityByICs(getModelId(), ICs);
                Map<Long, Set<String>> entityNumberByIc = DataModelICUtil.getInstance().getMemberNumberByIds(SysDimensionEnum.Entity.getNumber(),getModelId(), entityByIc);
                Map<Long, Set<Long>> treeMap = out_refs.computeIfAbsent(SysDimensionEnum.Entity.getNumber(), k -> new HashMap<>(16));
                dimMembers(modelCacheHelper, treeMap, entityNumberByIc, entityMap,SysDimensionEnum.Entity.getNumber());
            }

            if (isUserDef) {
                for (String memberKey : set) {
                    Set<Long> stringMap = userDefMap.get(memberKey);
                    Map<Long, Set<String>> userDef = tempDimMaps.get(memberKey);
                    if (userDef != null) {
                        Map<Long, Set<Long>> treeMap = out_refs.computeIfAbsent(memberKey, k -> new HashMap<>(16));
                        dimMembers(modelCacheHelper, treeMap, userDef, stringMap,memberKey);
                    }
                }
            }
        }
    }

    private void dimMembers(IModelCacheHelper modelCacheHelper, Map<Long, Set<Long>> entityMap, Map<Long, Set<String>> entity,
        Set<Long> map, String number) {
        if (entity == null || entity.size() == 0) {
            return;
        }

        for (Map.Entry<Long, Set<String>> entityStr : entity.entrySet()) {
            Long viewId = entityStr.getKey();
            Collection<String> members = entityStr.getValue();
            // The view entry is created even if no member resolves, so queryViewId will see an
            // empty set for this view.
            Set<Long> viewIdKey = entityMap.computeIfAbsent(viewId, k -> new HashSet<>(16));
            members.forEach(d -> {
                Member member ;
                // Account members are looked up without a view; every other dimension is resolved
                // within the template's view.
                if (number.equalsIgnoreCase(SysDimensionEnum.Account.getNumber())){
                    member = modelCacheHelper.getMember(number, null, d);
                }else {
                    member = modelCacheHelper.getMember(number, viewId, d);
                }
                if (member != null) {
                    // Only ViewMember ids are kept per view for the later t_eb_viewmember lookup.
                    // Every resolved member, view-bound or not, goes into the flat set. Numbers
                    // that do not resolve are skipped silently.
                    if (member instanceof ViewMember){
                        viewIdKey.add(member.getId());
                    }
                    map.add(member.getId());
                }
            });
        }
    }

    private MainSubModelPoJo getModelEntity() {
        MainSubModelPoJo modelPoJo ;
        // With no cached entry, a new empty entity is returned and is not cached until
        // putModelEntity is called.
        String modelEntity = getPageCache().get("modelEntity");
        if (StringUtils.isEmpty(modelEntity)) {
            modelPoJo = new MainSubModelPoJo();
        } else {
            modelPoJo = (MainSubModelPoJo) SerializationUtils.deSerializeFromBase64(modelEntity);
        }
        return modelPoJo ;
    }

    private void putModelEntity(MainSubModelPoJo modelPoJo) {
        getPageCache().put("modelEntity", SerializationUtils.serializeToBase64(modelPoJo));
    }
}
