/*
 * Finds imported dimension members that are leaves in the target model but not leaves in the
 * imported data. It asks the quote service whether those model members are already referenced by
 * data. Each referenced member and all its imported descendants are added to a per-table set
 * shared through the global param. checkAlreadyUsedDimen runs doCheckAlreadyUsedDimen once per
 * configured member table on a common thread pool and waits for all of them; that method maps
 * quoted model ids back to imported ids with transJsonMemberNumberSet and expands them with
 * addSubMemberIds.
 */
package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelConfig;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 检查全局使用的维度和对应的成员
 */
public class DataModelOlapCheck {

    private static final Log log = LogFactory.getLog(DataModelOlapCheck.class);

    /**
     * Holder class: the JVM creates the single instance when getInstance first touches this class.
     */
    private static class InnerClass {
        private static DataModelOlapCheck instance = new DataModelOlapCheck();
    }

    public static DataModelOlapCheck getInstance() {
        return DataModelOlapCheck.InnerClass.instance;
    }

    private DataModelOlapCheck() {
    }

    /**
     * 查询指定维度下的指定成员，被报表引用的关系
     * 如果已经被引用，则需要扩大到变更成员的所有子级
     */
    public void checkAlreadyUsedDimen(DataModelImportParam importParam, DataModelGlobalParam globlaParams) {

        // Import type "3" skips the whole check; the worker method repeats this test.
        if ("3".equals(importParam.getImportType())) {
            return;
        }

        // The latch counts one per table and is counted down in finally, so await returns once
        // every task has ended, including failed ones.
        CountDownLatch latch = new CountDownLatch(DataModelConfig.membertable.size());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(importParam.getToModelID());
        for (String table : DataModelConfig.membertable) {
            EpmThreadPools.CommPools.submit(() -> {
                try {
                    doCheckAlreadyUsedDimen(table, modelCacheHelper, importParam, globlaParams);
                } catch (Exception e1) {
                    // A failing table is only logged, so the other tables still run and the caller
                    // sees no error, including the missing-dimension exception thrown below.
                    log.error(String.format("[%s]_DataModelOlapCheck_error!", table), e1);
                } finally {
                    latch.countDown();
                }
                return "";
            });

        }

        try {
            latch.await();
        } catch (InterruptedException e) {
            log.error("getExamDims_MianSubThread_interrupted!", e);
            // Interruption while waiting is rethrown as a business exception; tasks already
            // submitted keep running.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }

    }

    /**
     * 针对各个字段检查维度是否有被使用的数据
     *
     * @param tableName
     * @param modelCacheHelper
     * @param importParam
     * @param globlaParams
     */
    private void doCheckAlreadyUsedDimen(String tableName, IModelCacheHelper modelCacheHelper,
                                         DataModelImportParam importParam, DataModelGlobalParam globlaParams) {

        if ("3".equals(importParam.getImportType())) {
            return;
        }

        // All three maps are keyed by member table name; the last one is shared across the
        // concurrent tasks, hence its concurrent types.
        Map<String, Map<Long, String>> jsonDimNumberMap = globlaParams.getJsonDimNumberMap();
        Map<String, Map<Long, Boolean>> numberIsLeaf = globlaParams.getJsonDimNumberIsLeaf();
        ConcurrentHashMap<String, CopyOnWriteArraySet<Long>> memberIsAreadyUsed = globlaParams.getJsonDimMemberIsAreadyUsed();

        Long modelId = importParam.getToModelID();

        Map<Long, String> dimens = jsonDimNumberMap.get(tableName);
        // A table absent from the imported data contributes nothing.
        if (dimens == null || dimens.size() == 0) {
            return;
        }

        // 用来记录是否叶子节点
        Map<Long, Boolean> leafMap = numberIsLeaf.get(tableName);

        // 记录哪些维度的哪些成员，已经被报表使用
        CopyOnWriteArraySet<Long> longSet = memberIsAreadyUsed.computeIfAbsent(tableName, k -> new CopyOnWriteArraySet<>());


        // Resolves the dimension for the member table; for the custom-structure table it is
        // replaced per entry below.
        String dimensionNumber = SysDimensionEnum.getEnumByMemberTreeTable(tableName) == null ? "" : SysDimensionEnum.getEnumByMemberTreeTable(tableName);
        if (StringUtils.isEmpty(dimensionNumber)) {
            throw new KDBizException(String.format(ResManager.loadKDString("表“%1$s”对应的维度不存在", "DataModelOlapCheck_3", "epm-eb-formplugin", new Object[0]), tableName));
        }

        /**
         * 维度id -> 模型中已是叶子节点的成员id
         */
        Map<Long, Set<Long>> memberIdMap = new HashMap<>(16);


        Map<String, Long> jsonNumberToId = new HashMap<>(16);
        Iterator<Map.Entry<Long, String>> entryIterator = dimens.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<Long, String> entry = entryIterator.next();
            Long fid = entry.getKey();
            String number = "";

            // 自定义维度结构的特殊处理：值为 成员编码!维度id
            if (tableName.equalsIgnoreCase("t_eb_structofdefined")) {
                // Values here look like "A01!123": number "A01", and dimension number taken from
                // the imported t_eb_dimension map under id 123; entries whose dimension id is not
                // found there are skipped.
                number = entry.getValue().split("!")[0];
                dimensionNumber = globlaParams.getNumberJsonMap().get("t_eb_dimension").get(IDUtils.toLong(entry.getValue().split("!")[1]));
                if (StringUtils.isEmpty(dimensionNumber)) {
                    continue;
                }
            } else {
                number = entry.getValue();
            }

            if (fid == null) {
                continue;
            }

            // Ids that are keys of the imported t_eb_dimension map are dimension rows, not
            // members, and are skipped.
            if (globlaParams.getNumberJsonMap().get("t_eb_dimension").containsKey(fid)) {
                continue;
            }

            // Recorded before the leaf filters, so every imported member number can be mapped back
            // to its imported id; a repeated number keeps the last id.
            jsonNumberToId.put(number, fid);

            // 如果已经是叶子节点 跳过
            boolean isLeaf = leafMap.get(fid);
            // Members that are leaves in the imported data gain no children, so a data reference
            // on them needs no expansion.
            if (isLeaf) {
                continue;
            }

            Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
            if (dimension == null) {
                continue;
            }

            Member member = dimension.getStructOfMember(number);
            // 模型中没有此编码的成员，或该成员不是叶子节点时跳过
            if (member == null || !member.isLeaf()) {
                // Only members that are still leaves in the model are kept, i.e. leaves that the
                // import turns into parents.
                continue;
            }
            // Grouped by the model dimension id so one quote check runs per dimension.
            memberIdMap.computeIfAbsent(member.getDimension().getId(), k -> new HashSet<>(16))
                    .add(member.getId());
        }

        Set<Long> quoteSet;
        for (Map.Entry<Long, Set<Long>> entry : memberIdMap.entrySet()) {
            Long dimenId = entry.getKey();
            Set<Long> memberIdSet = entry.getValue();

            if (CollectionUtils.isEmpty(memberIdSet)) {
                continue;
            }

            Dimension dimension = modelCacheHelper.getDimension(dimenId);
            if (dimension == null) {
                continue;
            }
            CheckQuote checkQuote = QuoteBuilder.build(modelId, dimenId, memberIdSet);
            // Returns the model member ids in memberIdSet that are referenced by data.
            quoteSet = MemberQuote.get().checkDataQuote(checkQuote);
            if (CollectionUtils.isNotEmpty(quoteSet)) {

                /**
                 * 被引用的成员数据
                 * 需要从解析json里面收集到的成员数据找到id，加入到扩大范围
                 *  jsonNumberToId 解析json出来的成员数据
                 *  前面收集的被引用的成员id数据
                 */
                Set<Long> transJsonIdSet = transJsonMemberNumberSet(quoteSet, modelCacheHelper,
                        dimension.getNumber(), jsonNumberToId, checkQuote.getViewId());

                // Each referenced member is added with all its imported descendants to the shared
                // per-table set.
                for (Long memberId : transJsonIdSet) {
                    addSubMemberIds(globlaParams.getJsonDimParentAndMember().get(tableName),
                            longSet, memberId);
                }
            }
        }
        jsonNumberToId.clear();
    }


    /**
     * 把被引用的成员id集合翻译成 json文件里成员id的集合
     *
     * @param quoteSet
     * @param modelCacheHelper
     * @param dimenNumber
     * @param jsonNumberToId
     * @param viewId
     * @return
     */
    private Set<Long> transJsonMemberNumberSet(Set<Long> quoteSet, IModelCacheHelper modelCacheHelper,
                                               String dimenNumber, Map<String, Long> jsonNumberToId, Long viewId) {

        //被引用的成员number
        Set<String> tmpNumberSet = new HashSet<>((int) (quoteSet.size() * 1.75 + 1));
        // Quoted model ids are turned into numbers through the view id from the quote check; ids
        // with no member in the cache are dropped.
        for (Long quoteId : quoteSet) {
            Member member = modelCacheHelper.getMember(dimenNumber, viewId, quoteId);
            if (member != null) {
                tmpNumberSet.add(member.getNumber());
            }
        }

        if (CollectionUtils.isEmpty(tmpNumberSet)) {
            return new HashSet<>(0);
        }

        // 把number和json 转成成员id
        return tmpNumberSet.stream()
                .filter(number -> IDUtils.isNotNull(jsonNumberToId.get(number)))
                .map(number -> jsonNumberToId.get(number)).collect(Collectors.toSet());
    }

    /**
     * 迭代找到某成员的所有子级
     */
    private void addSubMemberIds(Map<Long, Set<Long>> parentAndMember, Set<Long> targetSet, Long memberId) {
        // Without a parent-child map nothing is added, not even memberId itself.
        if (parentAndMember == null || parentAndMember.size() == 0) {
            return;
        }
        if (IDUtils.isNotNull(memberId)) {
            // Stopping on an id already in the set avoids walking a subtree twice and ends
            // recursion on cycles; for A→{B}, B→{C} starting at A, the set gains A, B, C.
            if (targetSet.contains(memberId)) {
                return;
            } else {
                targetSet.add(memberId);
            }
            Set<Long> childrenIds = parentAndMember.get(memberId);
            // No entry means the member has no imported children.
            if (childrenIds == null) {
                return;
            }
            for (Long childrenId : childrenIds) {
                addSubMemberIds(parentAndMember, targetSet, childrenId);
            }
        }
    }
}
