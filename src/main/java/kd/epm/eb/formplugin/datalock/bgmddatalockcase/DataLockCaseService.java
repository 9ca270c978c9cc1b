/*
 * Manages data lock cases stored as bgmd_datalockcase records and their detail rows.
 * checkIntersection loads the other cases of the same model and business model. It reports those
 * that overlap the given case on period, version, data type and audit trail at once. saveCase
 * writes the case header and its four member lists, and records a member quote for each chosen
 * member, all in one transaction. saveCaseDetail and saveCaseDetail2 replace the case's
 * entity/period detail rows; the second also rebuilds lock rules through DataLockService.
 */
package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.pojo.EdgePojo;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.datalock.bgmddatalockcase3.DataLockEntityContext;

public class DataLockCaseService {

    /**
     * Eagerly built shared instance; the class holds no other fields, so every caller of
     * getInstance uses the same stateless object.
     */
    private static final DataLockCaseService instance = new DataLockCaseService();

    public static DataLockCaseService getInstance() {
        return instance;
    }

    /**
     * 校验交集
     * @param modelId
     * @param bizModelId
     * @param dataLockCase
     * @return 返回有交集的数据集名称
     */
    public List<String> checkIntersection(Long modelId
            , Long bizModelId, DataLockCase dataLockCase) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(DataLockConstant.MODEL, "=", modelId);
        qfBuilder.add(DataLockConstant.BIZMODEL, "=", bizModelId);
        // An existing case is excluded so it is not reported as overlapping itself; a new case has
        // no id yet and is compared with every case of the model and business model.
        if (dataLockCase.getId() != null) {
            qfBuilder.add("id", "!=", dataLockCase.getId());
        }

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        DynamicObject[] otherCaseDoj = BusinessDataServiceHelper.load("bgmd_datalockcase",
                "name,period,version,datatype,audittrail",
                qfBuilder.toArray());

        List<String> res = new ArrayList<>(16);
        for (DynamicObject doj : otherCaseDoj) {
            // A case counts as overlapping only when all four properties share at least one
            // member; the && chain stops at the first property with no common member.
            if(checkIntersection(modelCache, dataLockCase.getPeriods(), DataLockConstant.PERIOD, doj)
                    && checkIntersection(modelCache, dataLockCase.getVersions(), DataLockConstant.VERSION, doj)
                    && checkIntersection(modelCache, dataLockCase.getDatatypes(), DataLockConstant.DATATYPE, doj)
                    && checkIntersection(modelCache, dataLockCase.getAudittrails(), DataLockConstant.AUDITTRAIL, doj)) {

                res.add(doj.getString("name"));
            }
        }

        return res;
    }

    /**
     * Returns true as soon as one member stored in doj's multi-valued property is also among ids.
     * ids must not be null; an empty ids list or an empty stored collection yields false, so that
     * case is never reported.
     */
    private boolean checkIntersection(IModelCacheHelper modelCache, List<Long> ids
            , String propertyName, DynamicObject doj) {
        Set<Long> idSet;

        // Leaf expansion is used only when propertyName equals the budget period dimension number;
        // for any other property the raw ids are compared as given.
        boolean isBudget = SysDimensionEnum.BudgetPeriod.getNumber().equals(propertyName);
        if(isBudget) {
            // 期间需要比较底层
            idSet = new HashSet<>(16);
            for (Long id : ids) {
                Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), 0L, id);
                // Leaves replace their parents so ranges picked at different levels can be
                // compared: if this case picks a parent whose leaves are P1 and P2 and the other
                // case stores P2, both sides reduce to P2 and the check returns true.
                if(member.isLeaf()){
                    idSet.add(member.getId());
                } else {
                    List<Member> leafs = modelCache.getLeaf(member);
                    for (Member leaf : leafs) {
                        idSet.add(leaf.getId());
                    }
                }
            }
        } else {
            // Non-period ids match only on the exact member, with no expansion to parents or
            // children.
            idSet = new HashSet<>(ids);
        }

        DynamicObjectCollection dojs = doj.getDynamicObjectCollection(propertyName);
        for (DynamicObject propertyDoj : dojs) {
            // fbasedataid_id is the member id inside each row of the multi-valued property, the
            // same field putInDojs writes.
            long id = propertyDoj.getLong("fbasedataid_id");

            if(isBudget){
                // The stored member goes through the same leaf expansion, so the match is always
                // made on leaf ids on both sides.
                Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), 0L, id);
                if(member.isLeaf()){
                    if(idSet.contains(member.getId())) {
                        return true;
                    }
                } else {
                    List<Member> leafs = modelCache.getLeaf(member);
                    for (Member leaf : leafs) {
                        if(idSet.contains(leaf.getId())) {
                            return true;
                        }
                    }
                }
            } else {
                if(idSet.contains(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Creates or updates the case header and replaces its period, version, data type and audit
     * trail lists. It saves the member quotes and the record in one transaction; on success the
     * saved id is written back into dataLockCase, which is then returned.
     */
    public DataLockCase saveCase(DataLockCase dataLockCase) {
        DynamicObject dynamicObject;
        if(dataLockCase.getId() == null) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("bgmd_datalockcase");
            // The id is set before putInDojs runs because each quote built there reads the case id
            // from this object.
            dynamicObject.set("id", DBServiceHelper.genGlobalLongId());
        } else {
            dynamicObject = BusinessDataServiceHelper.loadSingle(dataLockCase.getId(),
                    "bgmd_datalockcase");
        }

        // Gathers one quote per selected member across all four lists; putInDojs fills it and it
        // is saved in one call below.
        List<MemberQuoteDao> quotes = Lists.newLinkedList();

        dynamicObject.set("name", dataLockCase.getName());
        dynamicObject.set(DataLockConstant.MODEL, dataLockCase.getModelId());
        dynamicObject.set(DataLockConstant.BIZMODEL, dataLockCase.getBizModelId());
        dynamicObject.set(DataLockConstant.ENTITYVIEW, dataLockCase.getEntityViewId());

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(dataLockCase.getModelId());

        putInDojs(dataLockCase.getPeriods()
                , modelCache.getDimension(SysDimensionEnum.BudgetPeriod.getNumber())
                , DataLockConstant.PERIOD
                , dynamicObject
                , dataLockCase.getModelId()
                , quotes);

        putInDojs(dataLockCase.getVersions()
                , modelCache.getDimension(SysDimensionEnum.Version.getNumber())
                , DataLockConstant.VERSION
                , dynamicObject
                , dataLockCase.getModelId()
                , quotes);


        putInDojs(dataLockCase.getDatatypes()
                , modelCache.getDimension(SysDimensionEnum.DataType.getNumber())
                , DataLockConstant.DATATYPE
                , dynamicObject
                , dataLockCase.getModelId()
                , quotes);

        putInDojs(dataLockCase.getAudittrails()
                , modelCache.getDimension(SysDimensionEnum.AuditTrail.getNumber())
                , DataLockConstant.AUDITTRAIL
                , dynamicObject
                , dataLockCase.getModelId()
                , quotes);

        try (TXHandle tx = TX.required("saveCase")) {
            try {
                // For an existing case its old quotes are deleted first, so the rebuilt lists
                // replace them instead of adding to them.
                if (dataLockCase.getId() != null) {
                    DispatchServiceHelper.invokeBizService("epm", "eb",
                            "MemberQuoteService", "delete"
                            , MemberQuoteResourceEnum.DataLock.getType()
                            , Lists.newArrayList(dataLockCase.getId())
                    );
                }
                DispatchServiceHelper.invokeBizService("epm", "eb",
                        "MemberQuoteService", "save", quotes);

                Object[] save = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

                dataLockCase.setId(((DynamicObject) save[0]).getLong("id"));
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        return dataLockCase;
    }

    /**
     * Replaces the contents of one multi-valued property with ids and appends a quote per id
     * naming the model, the dimension and the owning case. Clearing first drops previously stored
     * rows, while each id in the list, duplicates included, adds a row and a quote.
     */
    private void putInDojs(List<Long> ids
            , Dimension dimension
            , String propertyName
            , DynamicObject dynamicObject
            , Long modelId
            , List<MemberQuoteDao> quotes){
        DynamicObjectCollection periodDojs = dynamicObject.getDynamicObjectCollection(propertyName);
        periodDojs.clear();
        for (Long period : ids) {
            DynamicObject doj = periodDojs.addNew();
            doj.set("fbasedataid_id", period);

            quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(),
                    period, MemberQuoteResourceEnum.DataLock, dynamicObject.getLong("id")));
        }
    }

    /**
     * Rewrites the detail rows of caseId from a tree of entity nodes: only nodes whose lock
     * periods differ from their parent's are kept, then one row is written per (entity, period)
     * pair.
     */
    public void saveCaseDetail(Long modelId, Long bizModelId
            , Long caseId, DataLockRowNode rootNode) {
        // 找到需要保存的节点
        List<DataLockRowNode> needSaveNode = new ArrayList<>();
        dfs(rootNode, null, needSaveNode);

        List<Object[]> savez = new ArrayList<>();
        for (DataLockRowNode dataLockRowNode : needSaveNode) {
            String entityNumber = dataLockRowNode.getEntityNumber();
            for (String lockPeriod : dataLockRowNode.getLockPeriods()) {
                // The id slot stays null here and is filled once the row count is known, so all
                // ids come from one batch request.
                savez.add(new Object[]{null, entityNumber, lockPeriod, caseId});
            }
        }
        if (savez.size() > 0) {
            // Guarded so that no ids are requested when there are no rows.
            long[] ids = DB.genGlobalLongIds(savez.size());
            for (int i = 0; i < savez.size(); i++) {
                savez.get(i)[0] = ids[i];
            }
        }
        // The old rows are deleted in the same transaction as the inserts, so a failed insert
        // leaves the previous rows in place; the cache is cleared only if this block completes
        // without throwing.
        try (TXHandle tx = TX.required("saveCaseDetail")) {
            try {
                DeleteServiceHelper.delete("bgmd_datalockcasedetail",
                        new QFilter("case", "=", caseId).toArray());
                if (savez.size() > 0) {
                    String sql1 = "insert into t_bgmd_datalockcasedetail(fid,fentity,fperiod,fcaseid) values (?,?,?,?)";
                    DB.executeBatch(DBRoute.of("epm"), sql1, savez);
                }
            } catch (Exception e) {
                tx.setRollback(true);
                throw new KDBizException(e.getMessage());
            }
        }

        //清理缓存
        DataLockService.getInstance().clearCache(modelId, bizModelId);
    }

    /**
     * Rewrites the detail rows of a case from the context's added edges and rebuilds its lock
     * rules. Each edge's from string is stored as the entity and its to string as the period,
     * matching the insert's column order.
     */
    public void saveCaseDetail2(DataLockEntityContext dataLockEntityContext) {

        int sizeInt = dataLockEntityContext.getAddEdgePojoList().size();
        List<Object[]> paramArrayList = new ArrayList<>(sizeInt);
        // One global id per edge, taken by index when the parameter rows are built.
        long[] idLongArray = DB.genGlobalLongIds(sizeInt);
        for (int i = 0; i < sizeInt; i++) {
            EdgePojo edgePojo = dataLockEntityContext.getAddEdgePojoList().get(i);
            paramArrayList.add(new Object[]{idLongArray[i],
                    edgePojo.getFromString(), edgePojo.getToString(), dataLockEntityContext.getDataLockCaseIdLong(),
            });
        }

        Set<String> versionSet = Sets.newHashSetWithExpectedSize(10);
        Set<String> auditSet = Sets.newHashSetWithExpectedSize(10);
        Set<String> dataTypeSet = Sets.newHashSetWithExpectedSize(10);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(dataLockEntityContext.getModelIdLong());
        Map<String, LinkedHashMap<String, Set<String>>> lockScopeMap = Maps.newHashMapWithExpectedSize(10);
        // 预处理锁定范围
        if(paramArrayList.size() > 0) {
            // Member ids are turned into member numbers because the lock scope is keyed by
            // numbers; this runs only when there are rows to save, so with none every set and
            // lockScopeMap stay empty.
            for (Long vId : dataLockEntityContext.getVersionIdLongSet()) {
                versionSet.add(modelCache.getMember(SysDimensionEnum.Version.getNumber(),null,
                        vId).getNumber());
            }
            for (Long auditId : dataLockEntityContext.getAudittrailIdLongSet()) {
                auditSet.add(modelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(),null,
                        auditId).getNumber());
            }
            for (Long dId : dataLockEntityContext.getDatatypeIdLongSet()) {
                dataTypeSet.add(modelCache.getMember(SysDimensionEnum.DataType.getNumber(),null,
                        dId).getNumber());
            }

            // 按期间分组实体
            Map<String, Set<String>> bgGroup = dataLockEntityContext.getAddEdgePojoList().stream()
                    .collect(Collectors.toMap(
                        EdgePojo::getToString,
                        e -> Sets.newHashSet(e.getFromString()),
                        (v1, v2) -> {
                    // Edges sharing a period merge their entities into the first set: edges
                    // (E1,P1), (E2,P1) and (E3,P2) give P1 to {E1,E2} and P2 to {E3}.
                    v1.addAll(v2);
                    return v1;
                }));


            // Builds one lock scope per period string from the edges, expanding that period over
            // its whole range in the budget period dimension.
            bgGroup.forEach((bp,groupSet)->{
                Set<String> bpSet = Sets.newHashSetWithExpectedSize(10);
                // 期间按全部范围展开
                bpSet.addAll(modelCache
                        .getMemberIncludeCosmic(SysDimensionEnum.BudgetPeriod.getNumber(),
                                null,bp , RangeEnum.ALL.getIndex())
                        .stream().map(BaseCache::getNumber).collect(Collectors.toSet()));

                // Each entity is expanded over its whole range within the case's entity view, and
                // the results are merged into one set.
                Set<String> entitySet = Sets.newHashSetWithExpectedSize(1);
                groupSet.forEach(item->{
                    // 实体按全部范围展开
                    entitySet.addAll(modelCache
                            .getMemberIncludeCosmic(SysDimensionEnum.Entity.getNumber(), dataLockEntityContext.getEntityViewIdLong()
                                    , item, RangeEnum.ALL.getIndex())
                            .stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                });
                // The linked map keeps a fixed dimension order: period, version, data type, audit
                // trail, entity. The version, data type and audit trail sets are the same
                // instances in every scope.
                LinkedHashMap<String, Set<String>> lockScope = Maps.newLinkedHashMap();
                lockScope.put(SysDimensionEnum.BudgetPeriod.getNumber(),bpSet);
                lockScope.put(SysDimensionEnum.Version.getNumber(),versionSet);
                lockScope.put(SysDimensionEnum.DataType.getNumber(),dataTypeSet);
                lockScope.put(SysDimensionEnum.AuditTrail.getNumber(),auditSet);
                lockScope.put(SysDimensionEnum.Entity.getNumber(),entitySet);
                lockScopeMap.put(bp,lockScope);
            });
        }

        String sqlString = "insert into t_bgmd_datalockcasedetail(fid,fentity,fperiod,fcaseid) values (?,?,?,?)";

        // Delete, rule drop, insert and rule rebuild share one transaction, so a failure in any of
        // them rolls back all of them.
        try (TXHandle tx = TX.required("saveCaseDetail")) {
            try {
                DeleteServiceHelper.delete("bgmd_datalockcasedetail",
                        new QFilter("case", "=",dataLockEntityContext.getDataLockCaseIdLong()).toArray());

                //不管用不用保存清理旧的锁定数据
                DataLockService.getInstance().dropLockRule(dataLockEntityContext.getDataLockCaseIdLong(),
                        dataLockEntityContext.getBusinessModelIdLong(),modelCache);

                // With rows, the lock rules are rebuilt from lockScopeMap after the inserts; with
                // none, the case is left with no detail rows and no lock rules.
                if (paramArrayList.size() > 0) {
                    DB.executeBatch(DBRoute.of("epm"), sqlString, paramArrayList);

                    // 更新或生成新的锁定数据
                    DataLockService.getInstance().updateOrCreateLockRule(dataLockEntityContext.getDataLockCaseIdLong(),
                            lockScopeMap,dataLockEntityContext.getBusinessModelIdLong(),modelCache);
                } else {
                    // 直接清除锁定数据规则
                    DataLockService.getInstance().dropLockRule(dataLockEntityContext.getDataLockCaseIdLong(),
                            dataLockEntityContext.getBusinessModelIdLong(),modelCache);
                }

            } catch (Exception e) {
                // Rolls back every step above and rethrows with the message only, so the cache
                // clearing below is skipped.
                tx.setRollback(true);
                throw new KDBizException(e.getMessage());
            }
        }

        //清理缓存
        DataLockService.getInstance().clearCache(dataLockEntityContext.getModelIdLong(),
                dataLockEntityContext.getBusinessModelIdLong());
    }

    /**
     * Pre-order walk that adds a node when it has lock periods and either has no parent or its
     * period set differs from its parent's. For example, a parent {P1} with children {P1} and
     * {P1,P2} keeps only the second child. It always descends into every child, whatever it
     * decided for the node.
     */
    private void dfs(DataLockRowNode rootNode,
                     DataLockRowNode parentNode,
                     List<DataLockRowNode> needSaveNode) {
        Set<String> periods = rootNode.getLockPeriods();
        if (!periods.isEmpty()) {
            if (parentNode == null) {
                needSaveNode.add(rootNode);
            } else {
                Set<String> parentPeriods = parentNode.getLockPeriods();
                if (!periods.equals(parentPeriods)) {
                    needSaveNode.add(rootNode);
                }
            }
        }
        for (DataLockRowNode child : rootNode.getChildren()) {
            dfs(child, rootNode, needSaveNode);
        }
    }
}
