/*
 * Runs rolling-budget initialisation for the rolling schemes named in a request. Each matching
 * eb_rollconfig scheme becomes a RollInitObject that holds source and target data type, version,
 * audit-trail and period members, plus a second "actual" source set, and is then processed on a
 * background thread. The background run narrows the model's datasets to rolling-forecast ones,
 * refuses locked scopes, can set target cells to null first, and then issues one OLAP compute per
 * entity and page of up to 50 accounts that writes source values into the target members. Progress
 * goes to a cache key and to an eb_rollinitrecord row whose iscancel flag is polled between steps,
 * and the scheme's init status ends as "1" or "2". Member quotes for the target data type and
 * audit-trail members are saved as soon as each scheme's run has been queued.
 */
package kd.epm.eb.formplugin.rollingbudget.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.elasticsearch.OlapDataAuditService;
import kd.epm.eb.common.enums.CopyDataEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.RollBudgetServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.formplugin.rollingbudget.EbRollInitV2Plugin;
import kd.epm.eb.formplugin.rollingbudget.RollInitObject;
import kd.epm.eb.formplugin.rollingbudget.dto.RollBudgetRequest;
import kd.epm.eb.formplugin.versioncopy.VersionCopyApiUtils;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * One instance serves one request: every method reads the model id, init type, data flag and
 * audit-trail number lists from the request passed to the constructor.
 */
public class RollBudgetService {

    private static Log log = LogFactory.getLog(RollBudgetService.class);

    /**
     * Set once by the constructor; the background task reads it as well, so it must not be
     * replaced while a run is in progress.
     */
    private RollBudgetRequest rollBudgetRequest;
    /**
     * Page size for accounts: a dataset's account list is cut into pages of this many numbers, and
     * each page becomes one compute command per entity. For example, 120 accounts give pages of
     * 50, 50 and 20.
     */
    private static final int ACCOUNT_MEMBERNUM = 50;

    /**
     * Values written to t_eb_rollconfig.finitstatus by updateInitStatus: "1" when every dataset
     * has been processed, "2" when the run stops on a lock, a clearing error or any exception in
     * the background task.
     */
    private static final String CONFIG_SUCCESS = "1";
    private static final String CONFIG_FAIL = "2";

    /**
     * Keeps the request as it is; nothing is validated here, so a missing model id or scheme list
     * only shows up when rollBudget queries with it.
     */
    public RollBudgetService(RollBudgetRequest rollBudgetRequest){
        this.rollBudgetRequest = rollBudgetRequest;
    }

    /**
     * Looks up the schemes by model and number, loads their full documents, and for each one
     * builds the roll object, queues the background run and records member quotes. It returns true
     * even when no scheme matches. Failures inside the background run are reported through the log
     * record and init status rather than through the return value, while exceptions thrown while
     * building the roll object reach the caller directly.
     */
    public boolean rollBudget(){
        // 查询出 方案id
        QFilter qFilter = new QFilter("model", "=", rollBudgetRequest.getModelId())
                .and("number", "in", rollBudgetRequest.getSchemeNumbers());
        // Only the ids are queried here; the next step loads the full documents with their
        // referenced base data such as datatype, version, startdate and rolltemplate.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_rollconfig", "id", qFilter.toArray());
        if(CollectionUtils.isEmpty(dynamicObjects)){
            // 未查询到方案
            return true;
        }
        // The number filter can match several schemes, and the loop below handles them one after
        // another in the order load returns them.
        List<Long> schemeIds = dynamicObjects.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        // load needs the entity type of eb_rollconfig, which is taken from a new, empty object of
        // that form.
        DynamicObject[] schemeArry = BusinessDataServiceHelper.load(schemeIds.toArray(new Long[schemeIds.size()]),
                BusinessDataServiceHelper.newDynamicObject("eb_rollconfig").getDataEntityType());

        for(DynamicObject schemeDoc: schemeArry){
            RollInitObject rollInitObject = createRollInitObject(schemeDoc);
            // beginExecute returns as soon as the task is queued, so the quotes below are saved
            // while the roll may still be running, and a later failure of the run does not undo
            // them.
            beginExecute(rollInitObject, rollBudgetRequest.getHasData(), schemeDoc);
            // 添加维度成员引用
            addDimMemberQuotes(schemeDoc.getString("id"), rollInitObject.getTarDataType().getMembers().get(0));
        }

        return true;
    }

    /**
     * Builds MemberQuoteDao entries tagged MemberQuoteResourceEnum.RollInit with the scheme id as
     * quote id: one for the target data-type member and one for a set of audit-trail members. It
     * then sends all of them in a single call to the epm/eb MemberQuoteService save service. The
     * audit-trail set follows the same choice as createRollInitObject, except that the
     * requested-numbers branch keeps every matched member without the level, enable and leaf
     * filters.
     */
    private void addDimMemberQuotes(String rollConfigId, Member tarDataType){
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(rollBudgetRequest.getModelId());
        Long modelId = modelCacheHelper.getModelobj().getId();
        // The scheme id is parsed as a Long below, so an empty id ends the method before any quote
        // is built.
        if(StringUtils.isEmpty(rollConfigId)){
            // 为空时不处理
            return;
        }
        Long quoteId = Long.valueOf(rollConfigId);
        List<MemberQuoteDao> quotes = new LinkedList<>();
        if(tarDataType != null){
            Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.DataType.getNumber());
            quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), tarDataType.getId(),
                    MemberQuoteResourceEnum.RollInit, quoteId));
        }
        // 未指定核算维度成员时取所有启用的非根成员
        Set<Long> auditTrailSet = null;
        // The AuditTrail dimension is resolved here for both branches, because its id is needed
        // only if an audit-trail quote is added below.
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.AuditTrail.getNumber());
        // Both lists empty means no audit-trail selection was made. If only one list is given, the
        // else branch still runs, finds no members for the empty side and leaves auditTrailSet
        // null, so no audit-trail quote is saved.
        if(CollectionUtils.isEmpty(rollBudgetRequest.getSrcAuditTrailNumbers())
                && CollectionUtils.isEmpty(rollBudgetRequest.getTarAuditTrailNumbers())) {
            List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMembers(0L, SysDimensionEnum.AuditTrail.getNumber());
            if(CollectionUtils.isEmpty(members)) {
                // An audit-trail dimension without any member is reported with the same message as
                // an incomplete page selection.
                throw new KDBizException(ResManager.loadKDString("页面维度组合未选择完整。", "EbRollInitV2Plugin_3", "epm-eb-formplugin", new Object[0]));
            }
            // Level greater than 1 drops the root. For example, a root at level 1 with A (level 2,
            // enabled) and B (level 2, disabled) gives {A}.
            auditTrailSet = members.stream().filter(x -> x.getLevel() > 1 && x.isEnable() && !x.isDisable())
                    .map(x -> x.getId()).collect(Collectors.toSet());
        } else {
            // Members are looked up by the requested numbers in the AuditTrail dimension; source
            // and target are resolved separately and must both be found.
            List<kd.epm.eb.common.cache.impl.Member> srcMembers = modelCacheHelper.getMembers(SysDimensionEnum.AuditTrail.getNumber(), 0L, rollBudgetRequest.getSrcAuditTrailNumbers());
            List<kd.epm.eb.common.cache.impl.Member> tarMembers = modelCacheHelper.getMembers(SysDimensionEnum.AuditTrail.getNumber(), 0L, rollBudgetRequest.getTarAuditTrailNumbers());
            if(!CollectionUtils.isEmpty(srcMembers) && !CollectionUtils.isEmpty(tarMembers)){
                // Ids requested on both sides appear once, because source and target ids are
                // merged into one set.
                auditTrailSet = srcMembers.stream().map(x -> x.getId()).collect(Collectors.toSet());
                auditTrailSet.addAll(tarMembers.stream().map(x -> x.getId()).collect(Collectors.toSet()));
            }
        }
        if(CollectionUtils.isNotEmpty(auditTrailSet)){
            quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), auditTrailSet,
                    MemberQuoteResourceEnum.RollInit, quoteId));
        }

        // Nothing is dispatched when neither the data-type member nor any audit-trail member was
        // collected.
        if(quotes.size() > 0){
            // 批量保存
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
        }

    }

    private RollInitObject createRollInitObject(DynamicObject schemeDoc) {
        // 数据类型
        DynamicObject srcDataTypeObj = schemeDoc.getDynamicObject("datatype");
        // 读取期间配置参数
        DynamicObject tarDataTypeObj = RollBudgetServiceHelper.getInstance().getDataType(rollBudgetRequest.getModelId(),
                schemeDoc.getDynamicObject("startdate").getString("number"));
        // 版本
        DynamicObject srcVersionObj = schemeDoc.getDynamicObject("version");
        // The scheme's version field feeds the source version dimension and rollversion feeds the
        // target version dimension below. The target data type is not read from the scheme but
        // resolved by RollBudgetServiceHelper from the start period number.
        DynamicObject tarVersionObj = schemeDoc.getDynamicObject("rollversion");
        // 起始日期
        DynamicObject beginPeriod = schemeDoc.getDynamicObject("startdate");
        // actual
        DynamicObject actualVersionObj = schemeDoc.getDynamicObject("actversion");
        // 基础版本 1-读取数据，2-倒推计算
        String basisType = schemeDoc.getString("basistype");

        QFilter qf = new QFilter("model", "=", rollBudgetRequest.getModelId());
        QFilter qf1 = new QFilter("number", "=", "Actual");
        // The data type numbered Actual is looked up within the model and becomes the data type of
        // the actual source set. A model without it cannot run and fails here.
        DynamicObject actualDatatypeObj = QueryServiceHelper.queryOne("epm_datatypemembertree",
                "id,number", new QFilter[]{qf, qf1});
        if(actualDatatypeObj == null){
            throw new KDBizException(ResManager.loadKDString("体系中不存在编码为“Actual”的数据类型成员。", "EbRollInitV2Plugin_8", "epm-eb-formplugin", new Object[0]));
        }
        // 源数据类型
        kd.epm.eb.common.model.Dimension srcDataType = new kd.epm.eb.common.model.Dimension();
        // Each Dimension built here holds a system dimension number and Member(id, null, number)
        // entries. Later steps read only the member numbers when they build OLAP filters and
        // expressions.
        srcDataType.setNumber(SysDimensionEnum.DataType.getNumber());
        srcDataType.getMembers().add(new Member(srcDataTypeObj.getLong("id"), null, srcDataTypeObj.getString("number")));
        // 目标数据类型
        kd.epm.eb.common.model.Dimension tarDataType = new kd.epm.eb.common.model.Dimension();
        tarDataType.setNumber(SysDimensionEnum.DataType.getNumber());
        // The target data type holds exactly one member; later code always reads member 0 of it
        // for expressions, clearing and quotes.
        tarDataType.getMembers().add(new Member(tarDataTypeObj.getLong("id"), null, tarDataTypeObj.getString("number")));

        // 源版本
        kd.epm.eb.common.model.Dimension srcVersion = new kd.epm.eb.common.model.Dimension();
        srcVersion.setNumber(SysDimensionEnum.Version.getNumber());
        srcVersion.getMembers().add(new Member(srcVersionObj.getLong("id"), null, srcVersionObj.getString("number")));
        // 目标版本
        kd.epm.eb.common.model.Dimension tarVersion = new kd.epm.eb.common.model.Dimension();
        tarVersion.setNumber(SysDimensionEnum.Version.getNumber());
        // The target version also holds one member, and member 0 is used when versions are
        // compared and when clearing is limited to the target version.
        tarVersion.getMembers().add(new Member(tarVersionObj.getLong("id"), null, tarVersionObj.getString("number")));

        // 源核算维度
        kd.epm.eb.common.model.Dimension srcAT = new kd.epm.eb.common.model.Dimension();
        srcAT.setNumber(SysDimensionEnum.AuditTrail.getNumber());
        // 目标核算维度
        kd.epm.eb.common.model.Dimension tarAT =new kd.epm.eb.common.model.Dimension();
        tarAT.setNumber(SysDimensionEnum.AuditTrail.getNumber());
        // The audit-trail selection below mirrors addDimMemberQuotes and fillTrialEntity, so the
        // members rolled, the quotes saved and the log entries agree.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(rollBudgetRequest.getModelId());
        if(CollectionUtils.isEmpty(rollBudgetRequest.getSrcAuditTrailNumbers())
                && CollectionUtils.isEmpty(rollBudgetRequest.getTarAuditTrailNumbers())) {
            List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMembers(0L, SysDimensionEnum.AuditTrail.getNumber());
            if(CollectionUtils.isEmpty(members)) {
                throw new KDBizException(ResManager.loadKDString("页面维度组合未选择完整。", "EbRollInitV2Plugin_3", "epm-eb-formplugin", new Object[0]));
            }
            // The same set is added to both source and target, so both audit trails are identical
            // here. With more than one member, rollComputingData then uses them as a shared
            // filter, so each member's data stays on that member.
            Set<Member> srcMembers = members.stream().filter(x -> x.getLevel() > 1 && x.isEnable() && !x.isDisable())
                    .map(x -> new Member(x.getId(), null, x.getNumber())).collect(Collectors.toSet());
            srcAT.getMembers().addAll(srcMembers);
            tarAT.getMembers().addAll(srcMembers);
        } else {
            List<kd.epm.eb.common.cache.impl.Member> srcMembers = modelCacheHelper.getMembers(SysDimensionEnum.AuditTrail.getNumber(), 0L, rollBudgetRequest.getSrcAuditTrailNumbers());
            List<kd.epm.eb.common.cache.impl.Member> tarMembers = modelCacheHelper.getMembers(SysDimensionEnum.AuditTrail.getNumber(), 0L, rollBudgetRequest.getTarAuditTrailNumbers());
            // If either side resolves to no members, both srcAT and tarAT stay empty.
            if(!CollectionUtils.isEmpty(srcMembers) && !CollectionUtils.isEmpty(tarMembers)){
                Set<Member> srcMembersFinal = srcMembers.stream().filter(x -> x.getLevel() > 1 && x.isEnable() && !x.isDisable())
                        .map(x -> new Member(x.getId(), null, x.getNumber())).collect(Collectors.toSet());
                // Target members must also be leaves, while source members may be parents, so a
                // non-leaf number requested for the target is dropped even though the same number
                // stays in the source set.
                Set<Member> tatMembersFinal = tarMembers.stream().filter(x -> x.getLevel() > 1 && x.isLeaf() && x.isEnable() && !x.isDisable())
                        .map(x -> new Member(x.getId(), null, x.getNumber())).collect(Collectors.toSet());
                srcAT.getMembers().addAll(srcMembersFinal);
                tarAT.getMembers().addAll(tatMembersFinal);
            }
        }
        // 源期间 目标期间
        Map<String, List<Member>> periodMap = getPeriodMap(beginPeriod, rollBudgetRequest.getInitType());
        List<Member> nextPeriods = periodMap.get("next");
        kd.epm.eb.common.model.Dimension srcPeriod = new kd.epm.eb.common.model.Dimension();
        srcPeriod.setNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        // Source and target use the same period list, and the compute expression pairs only data
        // type, version and audit trail, so values stay in their own period.
        srcPeriod.getMembers().addAll(nextPeriods);
        kd.epm.eb.common.model.Dimension tarPeriod = new kd.epm.eb.common.model.Dimension();
        tarPeriod.setNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        tarPeriod.getMembers().addAll(nextPeriods);
        // The main set of the roll is fixed by the constructor; the actual set and the roll
        // settings are attached with setters afterwards.
        RollInitObject rollInitObject = new RollInitObject(srcDataType, tarDataType, srcVersion, tarVersion, srcAT, tarAT, srcPeriod, tarPeriod);
        // 实际数据类型
        kd.epm.eb.common.model.Dimension acSrcDT = new kd.epm.eb.common.model.Dimension();
        acSrcDT.setNumber(SysDimensionEnum.DataType.getNumber());
        acSrcDT.getMembers().add(new Member(actualDatatypeObj.getLong("id"), null, actualDatatypeObj.getString("number")));
        // The actual set reuses the source version slot with the scheme's actversion, so actual
        // values are read from that version rather than the scheme's source version.
        kd.epm.eb.common.model.Dimension acSrcVersion = new kd.epm.eb.common.model.Dimension();

        acSrcVersion.setNumber(SysDimensionEnum.Version.getNumber());
        // 目标参数参考数据时， version取actual版本 period 取 上一期
        acSrcVersion.getMembers().add(new Member(actualVersionObj.getLong("id"), null, actualVersionObj.getString("number")));

        // 参考数据等于 版本actual和期间是上一期的数据
        List<Member> prePeriods = periodMap.get("pre");
        // The pre periods serve as both source and target period of the actual set, and
        // cleanOlapData also adds them to the periods it clears.
        kd.epm.eb.common.model.Dimension srcPrePeriod = new kd.epm.eb.common.model.Dimension();
        srcPrePeriod.setNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        srcPrePeriod.getMembers().addAll(prePeriods);

        kd.epm.eb.common.model.Dimension tarPrePeriod = new kd.epm.eb.common.model.Dimension();
        tarPrePeriod.setNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        tarPrePeriod.getMembers().addAll(prePeriods);

        rollInitObject.setActualSrcDataType(acSrcDT);
        rollInitObject.setActualSrcVersion(acSrcVersion);
        rollInitObject.setActualSrcPeriod(srcPrePeriod);
        rollInitObject.setActualTarPeriod(tarPrePeriod);
        // The roll type keeps the scheme's basistype; execute and cleanOlapData treat only "1" as
        // reading data, and any other value takes the template path.
        rollInitObject.setRollType(basisType);
        rollInitObject.setIntiType(rollBudgetRequest.getInitType());
        return rollInitObject;
    }

    /**
     * Finds periods at the same tree level as the start period, at most 60 in all. First come up
     * to 60 earlier periods whose number starts with the start number's first dot-separated
     * segment, newest first by longnumber. Then come as many periods from the start onward as fit
     * in the rest of the 60. For example, start "X.05" with four earlier "X." periods gives pre =
     * X.04, X.03, X.02, X.01 and up to 56 next periods beginning with X.05. Throws when the start
     * period or every later period is missing.
     */
    private Map<String, List<Member>> getPeriodMap(@NotNull DynamicObject beginPeriod, String initType) {
        Map<String, List<Member>> map = new LinkedHashMap(16);
        long modelId = rollBudgetRequest.getModelId();

        //模型设置里面的期间
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(
                beginPeriod.getPkValue(), SysDimensionEnum.BudgetPeriod.getMemberTreemodel(),
                "id, number, longnumber, level");
        // The start period is loaded through the cache from the budget-period member tree to
        // obtain its number and longnumber; a missing member stops the roll.
        if (period == null) {
            throw new KDBizException(ResManager.loadKDString("指定开始滚动的起始期间不存在。", "EbRollInitV2Plugin_24", "epm-eb-formplugin", new Object[0]));
        }

        String[] currPeriodNum = period.getString("number").split("\\.");
        if(currPeriodNum == null || currPeriodNum.length == 0){
            throw new KDBizException(ResManager.loadKDString("指定开始滚动的起始期间不存在。", "EbRollInitV2Plugin_24", "epm-eb-formplugin", new Object[0]));
        }

        // 查询起始期间之前的期间
        QFBuilder builder = new QFBuilder();
        // The model, the level and the number prefix keep earlier periods to siblings at the start
        // period's depth; the longnumber comparison is a string comparison.
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("level", "=", beginPeriod.getInt("level")));
        builder.add(new QFilter("number", "like", currPeriodNum[0] + '%'));
        builder.add(new QFilter("longnumber", "<", period.getString("longnumber")));

        // Capacity 60 matches the overall period limit shared by the two queries.
        List<Member> prePeriods = new ArrayList<>(60);
        DynamicObjectCollection pre = QueryServiceHelper.query("epm_bperiodmembertree","id,number",
                builder.toArrays(), "longnumber desc", 60);
        Member member;
        if (pre != null) {
            for(DynamicObject dynamicObject : pre) {
                member = new Member(dynamicObject.getLong("id"), null, dynamicObject.getString("number"));
                prePeriods.add(member);
            }
        }
        // The pre list keeps the query's descending order, so the period just before the start
        // comes first.
        map.put("pre", prePeriods);

        // The builder is reused, so it is cleared to drop the number prefix and the "<" condition
        // before the later-period filter is added.
        builder.clear();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("level", "=", beginPeriod.getInt("level")));
        // The start period itself is included by ">=". Unlike the earlier query there is no number
        // prefix, so later periods can come from any branch at this level as long as their
        // longnumber sorts at or after the start.
        builder.add(new QFilter("longnumber", ">=", (period.getString("longnumber"))));
        DynamicObjectCollection next = QueryServiceHelper.query("epm_bperiodmembertree", "id,number",
                builder.toArrays(), "longnumber", 60 - prePeriods.size());

        // At least the start period itself should match, so an empty result means the level or
        // longnumber did not resolve.
        if(next == null || next.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("期间不存在", "EbRollInitV2Plugin_5", "epm-eb-formplugin", new Object[0]));
        }

        List<Member> nextPeriods = new ArrayList<>(16);
        for(DynamicObject dynamicObject: next) {
            member = new Member(dynamicObject.getLong("id"), null, dynamicObject.getString("number"));
            nextPeriods.add(member);
        }
        // Init type "2" keeps the pre periods but gives an empty next list. The main member map
        // then has no periods and is skipped, only the actual set is computed, and clearing covers
        // only the pre periods.
        if ("2".equals(initType)) {
            map.put("next", new ArrayList<>(16));
        } else {
            map.put("next", nextPeriods);
        }
        return map;
    }

    /**
     * Runs execute on a new EBThreadPoolExecutor that receives a single task. shutdown lets that
     * task finish but accepts no more, and this method does not wait for it. The login IP is read
     * on the calling thread and set again on the worker's request context. Any exception from
     * execute is written as a FAILED log entry, sets the scheme status to "2" and is logged.
     */
    private void beginExecute(RollInitObject rollInitObject, boolean hasData, DynamicObject schemeDoc) {
        String loginIP = RequestContext.getOrCreate().getLoginIP();
        // A separate pool is created for each scheme, so several schemes from one request can run
        // at the same time.
        ExecutorService es = new EBThreadPoolExecutor(2, Runtime.getRuntime().availableProcessors() + 1, 50L,
                TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        es.execute(() -> {
            try {
                RequestContext.getOrCreate().setLoginIP(loginIP);
                OlapTraceServiceHelper.setTraceOpInfo(schemeDoc.getString("number"));
                // Trace op info, with the scheme number, and an OLAP save context tagged
                // RollBudget are set on the worker before execute issues any OLAP command.
                OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.RollBudget));
                execute(rollInitObject, hasData, schemeDoc);
            } catch (Exception e) {
                // The log row is the one whose id execute stored on rollInitObject; when no id has
                // been stored yet, saveExecuteLog creates a new row for the failure.
                saveExecuteLog(rollInitObject, ThrowableHelper.getMessage(e), CopyDataEnum.FAILED.getIndex(), schemeDoc.getString("id"));
                updateInitStatus(CONFIG_FAIL, schemeDoc.getString("id"));
                log.error("--execute-fail--" + e.getMessage(), e);
            }

        });
        // shutdown is called right after the task is queued; the pool stops once its single task
        // finishes.
        es.shutdown();
    }

    /**
     * Runs one scheme from start to finish on the worker thread. It chooses datasets, keeps those
     * in rolling-forecast business models, opens the log record, refuses locked scopes, optionally
     * clears target cells, computes each dataset, and finishes with SUCCESS and status "1". It
     * returns early without changing the status when no dataset remains or the log record has been
     * cancelled.
     */
    private void execute(@NotNull RollInitObject rollInitObject, boolean hasData, DynamicObject schemeDoc) {
        long modelId = rollBudgetRequest.getModelId();
        String rollBudgetId = schemeDoc.getString("id");
        // 1. 获取所有的报表和获取需要计算的报表数据集。
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<Long, List<String>> datasetAndTempMap = null;
        Long[] datasetIds;
        // Basis type "1" reads data, so every dataset of the model is a candidate; any other type
        // takes its datasets from the scheme's templates.
        if ("1".equals(rollInitObject.getRollType())){
            // 读取数据(取所有的数据集即可)
            datasetIds = DatasetServiceHelper.queryDatasetIds(modelId);
        } else {
            // The map's keys are the dataset ids, in template query order; its values are the
            // templates' data strings, which this file does not read further.
            datasetAndTempMap = getDatasetAndTempMap(schemeDoc);
           // 倒推计算时候，需从模板中取到数据库集
            datasetIds = datasetAndTempMap.keySet().toArray(new Long[datasetAndTempMap.size()]);
        }
        //1.1 过滤数据集，仅滚动预算
        datasetIds = filterDatasetIds(modelId, datasetIds);
        // An empty dataset list ends the run before any log record is written, so neither progress
        // nor status is recorded.
        if (datasetIds == null || datasetIds.length == 0) {
            // 无数据集
            return;
        }
        //2. 初始化 进度条&&查询数据集在数据建模中的id
        rollInitObject.setLogRecordId(Long.valueOf(0L));
        // 记录初始数据
        Long recordId = saveExecuteLog(rollInitObject, "0%", CopyDataEnum.EXECUTING.getIndex(), rollBudgetId);
        // -1 is returned only for an existing record whose iscancel flag is set, so a run
        // cancelled between queueing and start stops here.
        if (recordId == -1) {
            //如果返回值=-1，表示已手动取消该记录
            return;
        }
        // 过滤一下数据建模存在的数据集
        Map<Long, Long> dateSetIdWithBusinessModelId = getDateSetIdWithBusinessModelId(datasetIds, modelId);

        // Lock checking uses the target-side member map (isSrc false) of each dataset that has a
        // business model, and only the dimensions in VersionCopyApiUtils.CHECK_LOCK_DIM that have
        // members. The first locked dataset fails the whole run before any data is cleared or
        // computed.
        if (dateSetIdWithBusinessModelId != null && !dateSetIdWithBusinessModelId.isEmpty()) {
            for (Map.Entry<Long, Long> longLongEntry : dateSetIdWithBusinessModelId.entrySet()) {
                Long datasetId = longLongEntry.getKey();
                // 检测数据是否被锁定
                Map<String, List<String>> dimAndMem =
                        getDimAndMem(modelCache, datasetId, modelCache.getViewGroupViewsByDataSet(datasetId),
                                rollInitObject, false, false);
                // Lock caches are kept per model and business model, which is why the
                // dataset-to-business-model map is built first.
                IBgmdDataLockCache checker = BgmdDataLockService.getInstance()
                        .getDataLockCache(modelId, longLongEntry.getValue());
                Map<String, Set<String>> checkMap = new HashMap<>(5);
                for (String s : VersionCopyApiUtils.CHECK_LOCK_DIM) {
                    List<String> members = dimAndMem.get(s);
                    if (CollectionUtils.isNotEmpty(members)) {
                        checkMap.put(s, Sets.newHashSet(members));
                    }
                }
                // A null checker means no lock cache was returned for that business model, and the
                // dataset is then treated as not locked.
                if (checker != null && checker.isDataLockScope(checkMap)) {
                    log.error("---memberislock--");
                    // 数据滚动的成员已被锁定，无法执行滚动初始化。
                    String msg = ResManager.loadKDString("方案范围内数据已被锁定，不允许进行滚动初始化。", "RollBudgetService_1", "epm-eb-formplugin", new Object[0]);
                    saveExecuteLog(rollInitObject, msg, CopyDataEnum.FAILED.getIndex(), rollBudgetId);
                    updateInitStatus(CONFIG_FAIL, rollBudgetId);
                    return;
                }

            }
        }

        //3.有数据情况，进行olap清除

        if (hasData) {//有数据才需要清
            try {
                // Clearing runs only when the request says target data exists, and always before
                // any compute, so earlier target values in the rolled scope are set to null first.
                boolean isCancel = !cleanOlapData(rollInitObject, modelCache, datasetIds, datasetAndTempMap, rollInitObject.getRollType());
                if (isCancel){
                    return;
                }
            } catch (Exception e) {
                // A clearing failure is logged, saved as a FAILED record with its message, and
                // sets status "2"; no dataset is computed afterwards.
                log.error("---cleanOlapDatafail--" + e.getMessage(), e);
                String msg = ResManager.loadResFormat("数据清除失败%1", "EbRollInitV2Plugin_12", "epm-eb-formplugin", new Object[]{ThrowableHelper.getMessage(e)});
                saveExecuteLog(rollInitObject, msg, CopyDataEnum.FAILED.getIndex(), rollBudgetId);
                updateInitStatus(CONFIG_FAIL, rollBudgetId);
                return;
            }
        }
        // 4.计算处理 数据滚动的计算逻辑
        double plan = 0;
        // 处理单数据集进度条
        double datasetRate = 100.0D / datasetIds.length;
        // Progress is split evenly: each dataset gets 100/n percent, half for the actual map and
        // half for the main map, and each half is split further by entity and account page. For
        // example, 4 datasets, 2 entities and 120 accounts give 25% per dataset, 12.5% per map,
        // 6.25% per entity and about 2.08% per page.
        double dataRate = datasetRate / 2;

        Dataset dataset;
        Map<String, List<Long>> viewIds = new HashMap<>(16);
        int in = datasetIds.length;
        for (int datasetIndex = 0; datasetIndex < in; datasetIndex++) {
            Long datasetId = datasetIds[datasetIndex];
            // The dataset and its view-group views are loaded again for each dataset; viewIds maps
            // dimension numbers to the view ids that narrow members.
            dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
            log.info("begin-cal-dataset. id=" + dataset.getId() + ", number = " + dataset.getNumber());
            viewIds = modelCache.getViewGroupViewsByDataSet(datasetId);
            // A LogStats collects the skips and cancels for this dataset and is written to the
            // info log once the dataset is done.
            LogStats stats = new LogStats("budget-roll-log:");
            stats.addInfo("begin-roll-dataset; number=" + dataset.getNumber());
            List<Map<String, List<String>>> memberMaps;

            if ("1".equals(rollInitObject.getRollType())) {
                // 读取数据
                Map<String, List<String>> memberMap = getDimAndMem(modelCache, datasetId, viewIds, rollInitObject, true, false);
                // The actual map is placed first, so actual values in the pre periods are computed
                // before the main periods of the same dataset.
                Map<String, List<String>> memberMapActual = getDimAndMem(modelCache, datasetId, viewIds, rollInitObject, true, true);
                memberMaps = Lists.newArrayList(memberMapActual,memberMap);
            } else {
                // 倒推计算我们只处理配置模板中的数据集进行计算
                if (datasetAndTempMap == null || !datasetAndTempMap.containsKey(datasetId)) {
                    // A dataset outside the template map is marked fully done at its boundary and
                    // skipped.
                    stats.addInfo("roll-data-skip(datasetAndTempMap is null.) dataset=" + dataset.getNumber());
                    plan = (datasetIndex + 1) * datasetRate;
                    // 更新滚动的缓存进度
                    updateProgress(rollInitObject.getProgressKey(modelId), String.valueOf(plan));
                    continue;
                }

                Map<String, List<String>> memberMap = new LinkedHashMap<>(16);
                Map<String, List<String>> memberMapActual = new LinkedHashMap<>(16);
                // 先计算actual
                memberMaps = Lists.newArrayList(memberMapActual, memberMap);
            }

            // 如果有一个成员信息为空都跳过计算 影响滚动启动的维度包含 期间成员、版本，核算维度成员等存在 只是进度更新
            for (Map<String, List<String>> memberMap : memberMaps) {
                // Each skip check below adds the map's full half share to plan, so progress still
                // reaches the dataset's total.
                if(memberMap.size() == 0){
                    stats.addInfo("roll-data-skip(map-is-null.) dataset=" + dataset.getNumber());
                    plan += dataRate;
                    updateProgress(rollInitObject.getProgressKey(modelId), String.valueOf(plan));
                    continue;
                }
                // An empty period list is what init type "2" gives the main map, so in that case
                // only the actual map is computed.
                if(memberMap.get(SysDimensionEnum.BudgetPeriod.getNumber()).size() == 0){
                    stats.addInfo("roll-data-skip(period-member-is-null.) dataset=" + dataset.getNumber());
                    plan += dataRate;
                    updateProgress(rollInitObject.getProgressKey(modelId), String.valueOf(plan));
                    continue;
                }
                if (memberMap.get(SysDimensionEnum.Version.getNumber()).size() == 0){
                    stats.addInfo("roll-data-skip(version-member-is-null.) dataset=" + dataset.getNumber());
                    plan += dataRate;
                    updateProgress(rollInitObject.getProgressKey(modelId), String.valueOf(plan));
                    continue;
                }

                if ("1".equals(rollInitObject.getRollType())) {
                    // For basis type "1" the account list comes from DimensionServiceHelper for
                    // the dataset, replacing the members derived from views.
                    memberMap.put(SysDimensionEnum.Account.getNumber(), DimensionServiceHelper.getAccountByDataset(modelId, datasetId));
                }
                List<String> accounts = memberMap.get(SysDimensionEnum.Account.getNumber());
                // Without accounts there is nothing to filter on, so the map is skipped rather
                // than sending a command with an empty account filter.
                if(accounts.size() == 0){
                    stats.addInfo("roll-data-skip(account-member-is-null.) dataset=" + dataset.getNumber());
                    plan += dataRate;
                    updateProgress(rollInitObject.getProgressKey(modelId), String.valueOf(plan));
                    continue;
                }
                List<String> orgUnits = memberMap.get(SysDimensionEnum.Entity.getNumber());
                // orgRate divides the map's share by the number of entities; each entity then runs
                // through every account page.
                double orgRate = dataRate / orgUnits.size();
                // Pages bound the size of each compute command: with 120 accounts one entity needs
                // three commands.
                List<List<String>> accountPages = splitList(accounts, ACCOUNT_MEMBERNUM);
                // 一个账户页的进度
                double accountRate = orgRate / accountPages.size();
                //每1%更新进度条
                double tempProcess = 0;
                // Entities go in the outer loop, so all account pages of one entity are computed
                // before the next entity starts.
                for (String entityNumber : orgUnits) {
                    for (List<String> _accounts : accountPages) {
                        //计算指定数据集数据
                        rollComputingData(rollInitObject, modelCache.getModelobj(), dataset, entityNumber, _accounts, memberMap);
                        //更新进度条
                        if (tempProcess == 0) {
                            // tempProcess takes the plan value from before the first page of this
                            // map, so the 1% threshold is measured from where the map started.
                            tempProcess = plan;
                        }
                        plan += accountRate;
                        // Progress and the log row are written only after more than one percentage
                        // point has built up; with 0.4% pages that is every third page. Each such
                        // write also checks for cancellation, which stops the run at once without
                        // a status change.
                        if (plan - tempProcess > 1) {// 每1%更新进度
                            tempProcess = plan;
                            // 更新滚动的缓存进度
                            updateProgress(rollInitObject.getProgressKey(modelId), String.valueOf(plan));
                            Long cancelFlag = saveExecuteLog(rollInitObject, ConvertUtils.formatDouble(plan, 2) + "%", CopyDataEnum.EXECUTING.getIndex(), rollBudgetId);
                            if (cancelFlag == -1) {
                                //如果返回值=-1，表示已手动取消该记录
                                stats.addInfo("user-op-cancel.");
                                return;
                            }
                        }
                    }
                }
            }
            //每个数据集更新进度条
            plan = (datasetIndex + 1) * datasetRate;
            // 更新滚动的缓存进度
            updateProgress(rollInitObject.getProgressKey(modelId), String.valueOf(plan));
            // plan has just been reset to the exact dataset boundary, which removes rounding from
            // the page steps, and is then saved. A cancel seen here stops the run before the next
            // dataset.
            Long cancelFlag = saveExecuteLog(rollInitObject, ConvertUtils.formatDouble(plan, 2) + "%", CopyDataEnum.EXECUTING.getIndex(), rollBudgetId);
            if (cancelFlag == -1) {
                //如果返回值=-1，表示已手动取消该记录
                stats.addInfo("user-op-cancel.");
                return;
            }
            log.info(stats.toString());
        }

        //更新进度条
        updateProgress(rollInitObject.getProgressKey(modelId), "100.0");
        // Success is recorded only after every dataset has finished without a cancel; the log
        // message is the generic copy-success text.
        saveExecuteLog(rollInitObject, ResManager.loadKDString("复制成功", "EbRollInitV2Plugin_16", "epm-eb-formplugin", new Object[0]), CopyDataEnum.SUCCESS.getIndex(), rollBudgetId);
        updateInitStatus(CONFIG_SUCCESS, rollBudgetId);
        log.info("滚动复制成功");

    }

    /**
     * cube 数据 滚动计算
     */
    private void rollComputingData(@NotNull RollInitObject rollInitObject, @NotNull Model model, @NotNull Dataset dataset, @NotNull String entityNumber, @NotNull List<String> accounts, @NotNull Map<String, List<String>> memberMap) {
        // Builds and runs one OLAP compute for one entity and one account page. The left side
        // lists the target members and the right side reads value() at the source members, each as
        // dimension@member pairs joined by commas. Entity, account, period, and in some cases
        // version and audit trail, appear only as filters. For example, data types B to R and
        // versions V1 to V2 give a target list with the pairs for R and V2, and a source list with
        // the pairs for B and V1.
        String srcAudit = null;
        String tarAudit = null;
        Set<String> srcAuditTrials = null;
        Set<String> tarAuditTrials = null;
        //是否有核算维度过滤
        boolean hasAuditTrialFilter = false;
        // 源、目标核算维度都只有一个成员时
        if(rollInitObject.getSrcTrial().getMembers().size() == 1 && rollInitObject.getTarTrial().getMembers().size() == 1){
            // 源核算维度的第一个成员
            srcAudit = rollInitObject.getSrcTrial().getMembers().get(0).getNumber();
            // With exactly one member on each side the audit-trail pair goes into both
            // expressions, so data moves from the source member to the target member.
            tarAudit = rollInitObject.getTarTrial().getMembers().get(0).getNumber();
        }else{
          // 源、目标成员相同时，按核算维度成员过滤
            srcAuditTrials = rollInitObject.getSrcTrial().getMembers().stream().map(Member::getNumber).collect(Collectors.toSet());
            // With several members on either side no audit-trail pair is added. The members are
            // used as a filter only when the source and target sets are equal, so each member maps
            // onto itself.
            tarAuditTrials = rollInitObject.getTarTrial().getMembers().stream().map(Member::getNumber).collect(Collectors.toSet());
            if(srcAuditTrials.containsAll(tarAuditTrials) && tarAuditTrials.containsAll(srcAuditTrials)){
                hasAuditTrialFilter = true;
            }
        }

        // The source version comes from the member map, so the actual map reads from actversion
        // while the main map reads from the scheme's version.
        String srcVersion = memberMap.get(SysDimensionEnum.Version.getNumber()).get(0);
        // 目标版本
        String tarVersion = rollInitObject.getTarVersion().getMembers().get(0).getNumber();
        // When source and target versions match, version is left out of the expressions and used
        // as a filter instead; otherwise it appears as a pair on both sides and is not filtered.
        boolean hasVersion = srcVersion.equals(tarVersion) ? true :false;
        // The source data-type number comes from the member map as well, which gives the Actual
        // data type for the actual map and the scheme's data type otherwise.
        List<String> srcMember = new ArrayList<>();
        // 数据类型
        srcMember.add(rollInitObject.getSrcDataType().getNumber() + '@' + memberMap.get(SysDimensionEnum.DataType.getNumber()).get(0));
        // 核算维度
        if(srcAudit != null && tarAudit != null){
            srcMember.add(rollInitObject.getSrcTrial().getNumber() + '@' + rollInitObject.getSrcTrial().getMembers().get(0).getNumber());
        }
        // 版本不相同时才加版本
        if(!hasVersion){
            srcMember.add(rollInitObject.getSrcVersion().getNumber() + '@' + srcVersion);
        }

        List<String> tarMember = new ArrayList<>();
        // The target data type is the same for both maps, so actual and main values land in one
        // data type, separated by period.
        tarMember.add(rollInitObject.getTarDataType().getNumber() + '@' +  rollInitObject.getTarDataType().getMembers().get(0).getNumber());
        // 核算维度
        if(srcAudit != null && tarAudit != null){
            tarMember.add(rollInitObject.getTarTrial().getNumber() + '@' +rollInitObject.getTarTrial().getMembers().get(0).getNumber());
        }
        if(!hasVersion){
            tarMember.add(rollInitObject.getTarVersion().getNumber() + '@' + rollInitObject.getTarVersion().getMembers().get(0).getNumber());
        }
        if(srcMember.isEmpty() || tarMember.isEmpty()){
            log.warn("roll-computing-warring:" + JSONUtils.toString(rollInitObject));
            return;
        }
        // 构造计算实体
        ComputingCommandInfo computing = new ComputingCommandInfo();
        // Each command covers one entity and one page of accounts, matching the two loops in
        // execute.
        computing.addFilter(SysDimensionEnum.Entity.getNumber(), new String[]{entityNumber});
        computing.addFilter(SysDimensionEnum.Account.getNumber(), accounts.toArray(new String[accounts.size()]));
        // 版本
        if(hasVersion){
            computing.addFilter(SysDimensionEnum.Version.getNumber(), new String[]{srcVersion});
        }
        // 核算维度
        if(hasAuditTrialFilter && srcAuditTrials != null && srcAuditTrials.size() > 0){
            computing.addFilter(SysDimensionEnum.AuditTrail.getNumber(), srcAuditTrials.toArray(new String[0]));
        }
        // 期间
        computing.addFilter(SysDimensionEnum.BudgetPeriod.getNumber(), memberMap.get(SysDimensionEnum.BudgetPeriod.getNumber()).toArray(new String[0]));
        // ChangeType members come from each view the dataset uses for that dimension, excluding
        // EBChanges and every member whose long number lies under it.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
        // 若存在自定义的取值类型维度视图 增加取值类型
        List<Long> longs = modelCache.getViewGroupViewsByDataSetAndDimNumber(dataset.getId(), SysDimensionEnum.ChangeType.getNumber());
        if(CollectionUtils.isNotEmpty(longs)){
            List<String> numbers = new ArrayList<>(16);
            for(Long aLong : longs){
                List<kd.epm.eb.common.cache.impl.Member> allMmembers = modelCache.getMembers(aLong, SysDimensionEnum.ChangeType.getNumber());
                List<kd.epm.eb.common.cache.impl.Member> ebChanges = allMmembers.stream().filter(x->!x.getNumber().equals("EBChanges")&&!x.getLongNumber().startsWith("ChangeType!EBChanges!")).collect(Collectors.toList());
                numbers.addAll(ebChanges.stream().map(x->x.getNumber()).collect(Collectors.toList()));
            }
            // The filter is added only when the dataset has ChangeType views; otherwise that
            // dimension is not filtered.
            computing.addFilter(SysDimensionEnum.ChangeType.getNumber(), numbers.toArray(new String[0]));
        }
        // 构造表达式
        FelLambdaExpressionItem expr = new FelLambdaExpressionItem();
        expr.setExpressLeft(StringUtils.join(tarMember, ','));
        // The source list is wrapped in value('...'), so the right side reads the cell at those
        // members and assigns it to the cell named on the left.
        expr.setExpression("value('" + StringUtils.join(srcMember, ',') + "')");
        computing.getExpressionItems().add(expr);
        // The money field is the measure, and DataType is named as the main dimension whose
        // members the expression sides are written in.
        computing.setMainMeaName(FacTabFieldDefEnum.FIELD_MONEY.getField());
        computing.setMainDimName(SysDimensionEnum.DataType.getNumber());
        ShrekIdCodeUtils.setTraceInfo(computing, null);
        OlapDataAuditService.getInstance().enhanceCommandWithAudit(model.getNumber(), ShrekOlapUtils.getCubeNumber(dataset), computing);
        log.info("roll-computing-data:" + computing.toString());
        //执行计算
        OlapCommand command = new OlapCommand(ShrekOlapServiceHelper.getConnection(model, dataset), computing);
        command.executeCompute();
    }

    private <T> List<List<T>> splitList(List<T> list, int L) {
        List<List<T>> parts = new LinkedList<>();
        final int N = list.size();
        for (int i = 0; i < N; i += L) {
            // Each chunk is copied from subList into its own ArrayList. For example, 120 items
            // with L 50 give sizes 50, 50 and 20, and an empty list gives no chunks.
            parts.add(new ArrayList(list.subList(i, Math.min(N, i + L))));
        }
        return parts;
    }

    private void updateProgress(@NotNull String progressKey, @NotNull String progress) {
        // The key comes from RollInitObject.getProgressKey for the model, and the value is the
        // percentage as text, for example "37.5".
        CacheServiceHelper.put(progressKey, progress);
    }

    private void updateInitStatus(String initStatus, String rollBudgetId) {
        // 更新状态到db中
        StringBuilder sql_update = new StringBuilder();
        sql_update.append("update t_eb_rollconfig set finitstatus = '")
                .append(initStatus).append("' where fid = '").append(rollBudgetId).append("'");
        // The status is written straight to t_eb_rollconfig by fid in the epm route, without
        // loading the scheme document.
        DB.execute(DBRoute.of("epm"), sql_update.toString());
    }

    /**
     * For each dataset, sets target cells to null with a compute whose expression assigns null to
     * the target data-type member. The filters cover every dimension in
     * EbRollInitV2Plugin.DIMARRAY except DataType. For basis type "1" the filters come from the
     * target member map (isSrc false) plus the pre periods. Other basis types build an empty map,
     * so every dataset is skipped.
     */
    private boolean cleanOlapData(@NotNull RollInitObject rollInitObject, @NotNull IModelCacheHelper modelCache, @NotNull Long[] datasetIds, Map<Long, List<String>> datasetAndTempMap, @NotNull String basisType) {
        Model model = modelCache.getModelobj();
        Map<String, List<String>> memberMap = null;
        // The clearing dimensions are the same for every dataset, so they are resolved once before
        // the loop.
        List<kd.epm.eb.common.cache.impl.Dimension> pageDimension = getDimByArray(modelCache);
        Map<String, List<Long>> viewIds = new HashMap<>(16);
        for (Long datasetId : datasetIds) {
            Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
            viewIds = modelCache.getViewGroupViewsByDataSet(datasetId);
            if ("1".equals(basisType)) {
                memberMap = getDimAndMem(modelCache, datasetId, viewIds, rollInitObject, false, false);
            } else {
                memberMap = new LinkedHashMap<>(16);
            }
            // 加上滚动之前的期间（前一期）
            List<String> prePeriods = rollInitObject.getActualSrcPeriod().getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
            // Adding the pre periods clears the actual set's target cells as well as the main
            // periods. For example, next 05 to 12 and pre 01 to 04 clear periods 01 to 12.
            List<String> periodMembers = memberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
            if (periodMembers != null) {
                periodMembers.addAll(prePeriods);
            }

            if(memberMap.isEmpty()) {
                continue;
            }
            ComputingCommandInfo computing = new ComputingCommandInfo();
            // 构造清理的维度环境信息
            for (kd.epm.eb.common.cache.impl.Dimension dimension : pageDimension) {
                if (SysDimensionEnum.DataType.getNumber().equals(dimension.getNumber())) {
                    continue;
                }
                // Each dimension's members are narrowed by the dataset's views for that dimension
                // and by the numbers in the member map.
                List<kd.epm.eb.common.cache.impl.Member> members =
                        modelCache.getMembersByViews(dimension, viewIds.get(dimension.getNumber()), memberMap.get(dimension.getNumber()));
                if(SysDimensionEnum.Version.getNumber().equals(dimension.getNumber())){
                    // 过滤掉滚动目标版本以外的成员
                    String tarVersionNumber = rollInitObject.getTarVersion().getMembers().get(0).getNumber();
                    // Only the target version is kept, so data in other versions within the same
                    // scope is left untouched.
                    members.removeIf(e -> !e.getNumber().equals(tarVersionNumber));
                }
                computing.addFilter(dimension.getNumber(), members.stream().map(kd.epm.eb.common.cache.impl.Member::getNumber).collect(Collectors.toList()).toArray(new String[]{}));
            }
            // 若存在自定义的取值类型维度视图 增加取值类型
            List<Long> longs = modelCache.getViewGroupViewsByDataSetAndDimNumber(dataset.getId(), SysDimensionEnum.ChangeType.getNumber());
            if(CollectionUtils.isNotEmpty(longs)){
                List<String> numbers = new ArrayList<>(16);
                for(Long aLong : longs){
                    List<kd.epm.eb.common.cache.impl.Member> allMmembers = modelCache.getMembers(aLong, SysDimensionEnum.ChangeType.getNumber());
                    List<kd.epm.eb.common.cache.impl.Member> ebChanges = allMmembers.stream().filter(x->!x.getNumber().equals("EBChanges")&&!x.getLongNumber().startsWith("ChangeType!EBChanges!")).collect(Collectors.toList());
                    numbers.addAll(ebChanges.stream().map(x->x.getNumber()).collect(Collectors.toList()));
                }
                computing.addFilter(SysDimensionEnum.ChangeType.getNumber(), numbers.toArray(new String[0]));
            }

            // 构造计算实体
            FelLambdaExpressionItem expr = new FelLambdaExpressionItem();
            // The left side names only the target data-type member, so the null assignment reaches
            // only that data type within the filtered scope.
            expr.setExpressLeft( SysDimensionEnum.DataType.getNumber() + '@' + rollInitObject.getTarDataType().getMembers().get(0).getNumber());
            expr.setExpression("null");
            computing.getExpressionItems().add(expr);
            computing.setMainMeaName(FacTabFieldDefEnum.FIELD_MONEY.getField());
            computing.setMainDimName(SysDimensionEnum.DataType.getNumber());
            //计算前设置trace环境
            ShrekIdCodeUtils.setTraceInfo(computing, null);
            log.info("roll-clear-data:" + computing.toString());
            //执行计算
            OlapCommand command = new OlapCommand(ShrekOlapServiceHelper.getConnection(model, dataset), computing);
            // Datasets are cleared one command at a time; an exception stops the loop and is
            // handled by execute.
            command.executeCompute();
        }
        return true;
    }

    /**
     * 返回需要计算的维度成员
     */
    private Map<String, List<String>> getDimAndMem(@NotNull IModelCacheHelper modelCache, @NotNull Long datasetId, Map<String, List<Long>> viewIds, @NotNull RollInitObject rollInitObject, boolean isSrc, boolean isActual) {

        // Builds, for each dimension of the dataset in dataset order, the member numbers to use.
        // DataType, BudgetPeriod, Version and AuditTrail come from rollInitObject, with isSrc
        // choosing source or target and isActual choosing the actual set. ChangeType comes from
        // the dataset's views minus EBChanges, and every other dimension comes from queryMember.
        // For example, isSrc true with isActual true gives the Actual data type, actversion and
        // the pre periods.
        List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        Map<String, List<String>> dimMap = new LinkedHashMap(dimensionList.size());
        for (kd.epm.eb.common.cache.impl.Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            if (SysDimensionEnum.DataType.getNumber().equals(dimNumber)) {
                List<String> tmpMembers;
                // 数据类型按传入的参数情况 返回
                if (isSrc) {
                    kd.epm.eb.common.model.Dimension srcDataType = null;
                    // 计算正推actual时使用，使用实际的数据类型计算，而不是将目标类型参考数据取出
                    if(isActual){
                         srcDataType = rollInitObject.getActualSrcDataType();
                    }else{
                         srcDataType = rollInitObject.getSrcDataType();
                    }
                    tmpMembers = srcDataType.getMembers().stream().map(kd.epm.eb.common.model.Member::getNumber)
                            .collect(Collectors.toList());
                } else {
                    kd.epm.eb.common.model.Dimension tarDataType = rollInitObject.getTarDataType();
                    tmpMembers = tarDataType.getMembers().stream().map(kd.epm.eb.common.model.Member::getNumber)
                            .collect(Collectors.toList());
                }
                // The data-type entry is created as a linked list and filled, because the loop
                // reaches each dimension only once.
                List<String> members  = dimMap.computeIfAbsent(dimNumber, f-> Lists.newLinkedList());
                members.addAll(tmpMembers);
            } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                kd.epm.eb.common.model.Dimension srcPeriod;
                // Periods ignore isSrc because source and target period lists are identical; only
                // isActual switches to the pre periods.
                if(isActual) {
                    srcPeriod = rollInitObject.getActualSrcPeriod();
                }else{
                    srcPeriod = rollInitObject.getSrcPeriod();
                }
                List<String> list = srcPeriod.getMembers().stream().map(kd.epm.eb.common.model.Member::getNumber).collect(Collectors.toList());
                dimMap.put(dimNumber, list);
            } else if(SysDimensionEnum.Version.getNumber().equals(dimNumber)) {
                // 版本
                List<String> tmpMembers;
                if(isSrc){
                    kd.epm.eb.common.model.Dimension srcVersion = null;
                    if(isActual){
                        srcVersion = rollInitObject.getActualSrcVersion();
                    }else{
                        srcVersion = rollInitObject.getSrcVersion();
                    }
                    tmpMembers = srcVersion.getMembers().stream().map(kd.epm.eb.common.model.Member::getNumber).collect(Collectors.toList());
                } else {
                    tmpMembers = rollInitObject.getTarVersion().getMembers().stream().map(kd.epm.eb.common.model.Member::getNumber).collect(Collectors.toList());
                }
                dimMap.put(dimNumber, tmpMembers);
            } else if(SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
                // 核算维度
                List<String> tmpMembers;
                // The audit trail does not depend on isActual, so the actual and main maps use the
                // same audit-trail members.
                if(isSrc){
                    tmpMembers = rollInitObject.getSrcTrial().getMembers().stream().map(kd.epm.eb.common.model.Member::getNumber).collect(Collectors.toList());
                } else {
                    tmpMembers = rollInitObject.getTarTrial().getMembers().stream().map(kd.epm.eb.common.model.Member::getNumber).collect(Collectors.toList());
                }
                dimMap.put(dimNumber, tmpMembers);
            } else if(SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {
                // 变化类型
                List<Long> longs = viewIds.get(SysDimensionEnum.ChangeType.getNumber());
                // A dataset without ChangeType views gets no ChangeType entry at all, so later
                // lookups of that key return null.
                if(CollectionUtils.isNotEmpty(longs)){
                    List<String> numbers = new ArrayList<>(16);
                    for(Long aLong : longs){
                        List<kd.epm.eb.common.cache.impl.Member> allMmembers = modelCache.getMembers(aLong, SysDimensionEnum.ChangeType.getNumber());
                        List<kd.epm.eb.common.cache.impl.Member> ebChanges = allMmembers.stream().filter(x->!x.getNumber().equals("EBChanges")&&!x.getLongNumber().startsWith("ChangeType!EBChanges!")).collect(Collectors.toList());
                        numbers.addAll(ebChanges.stream().map(x->x.getNumber()).collect(Collectors.toList()));
                    }
                    dimMap.put(dimNumber, numbers);
                }
            } else{
                // Entity, account and any custom dimensions are resolved here, which is where the
                // entity list iterated by execute comes from.
                dimMap.put(dimNumber, queryMember(modelCache, dimension, viewIds));
            }
        }
        return dimMap;
    }

    private List<String> queryMember(@NotNull IModelCacheHelper modelCacheHelper, @NotNull kd.epm.eb.common.cache.impl.Dimension dimension, Map<String, List<Long>> viewIds) {
        List<kd.epm.eb.common.cache.impl.Member> members = new ArrayList<>(16);
        // With views for the dimension, members are collected from each view in turn and
        // duplicates are kept; without views, every leaf member of the dimension is used.
        if(viewIds.containsKey(dimension.getNumber())){
            List<Long> longs = viewIds.get(dimension.getNumber());
            for(Long aLong : longs){
                members.addAll(modelCacheHelper.getMembers(aLong, dimension.getNumber()));
            }
        }
        else{
            members = dimension.getLeafMembers();
        }
        // Only the member numbers are returned, because the OLAP filters and expressions are built
        // from numbers.
        return members.stream().map(kd.epm.eb.common.cache.impl.Member::getNumber)
                .collect(Collectors.toList());
    }

    private List<kd.epm.eb.common.cache.impl.Dimension> getDimByArray(@NotNull IModelCacheHelper modelCache) {
        // The dimensions are resolved in DIMARRAY order, and that order sets the filter order of
        // the clearing command.
        List<kd.epm.eb.common.cache.impl.Dimension> list = new ArrayList<>(EbRollInitV2Plugin.DIMARRAY.length);
        for (String s : EbRollInitV2Plugin.DIMARRAY) {
            kd.epm.eb.common.cache.impl.Dimension dim = modelCache.getDimension(s);
            list.add(dim);
        }
        return list;
    }

    /**
     * Creates or updates the eb_rollinitrecord row for this run and returns its id, or -1 when the
     * existing row has iscancel set, in which case nothing is saved. A new row gets executor,
     * time, model, init type, audit-trail entries and the config id. Every save sets state,
     * message and modify time.
     */
    private Long saveExecuteLog(@NotNull RollInitObject rollInitObject, String msg, String status, String configId) {
        DynamicObject record = null;
        if (IDUtils.isNotNull(rollInitObject.getLogRecordId())) {
            record = BusinessDataServiceHelper.loadSingleFromCache(rollInitObject.getLogRecordId(), "eb_rollinitrecord");
            // The cancel flag is checked before anything is written, so a cancelled row keeps its
            // last message and state.
            boolean isCancel = record.getBoolean("iscancel");
            //如果返回值=-1，表示已手动取消该记录
            if (isCancel) {
                return -1L;
            }
        } else {
            record = BusinessDataServiceHelper.newDynamicObject("eb_rollinitrecord");
            record.set("executor", UserUtils.getUserId());
            record.set("executedate", TimeServiceHelper.now());
            record.set("model", rollBudgetRequest.getModelId());
            // 滚动方式字段放 inittype
            record.set("inittype", rollInitObject.getIntiType());
            // Audit-trail entries are filled only when the row is created, so later progress saves
            // do not rewrite them.
            DynamicObjectCollection entry_trial = record.getDynamicObjectCollection("entry_trial");
            entry_trial.clear();
            fillTrialEntity(entry_trial);
            // 配置Id
            record.set("rollconfig", configId);
        }

        // status is a CopyDataEnum index, such as EXECUTING while running and SUCCESS or FAILED at
        // the end.
        record.set("executestate", status);
        record.set("msg", msg);
        record.set("lastmodifytime", TimeServiceHelper.now());
        DynamicObject[] data =
                SaveServiceHelper.save(new DynamicObject[] {record});
        // The id is kept only when none is set yet, so later calls update this row instead of
        // adding new ones.
        if (data != null && data.length > 0 && IDUtils.isNull(rollInitObject.getLogRecordId())) {
            rollInitObject.setLogRecordId(data[0].getLong("id"));
        }
        return rollInitObject.getLogRecordId();
    }

    /**
     * Adds one entry row per source audit-trail member id with source "0" and one per target id
     * with source "1", using the same member rules as createRollInitObject. Nothing is added when
     * either side resolves to no members, for example when every requested target number is a
     * non-leaf member.
     */
    private void fillTrialEntity(DynamicObjectCollection ent_trial){

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(rollBudgetRequest.getModelId());
        List<String> srcauditList;
        List<String> trgauditList;
        if(CollectionUtils.isEmpty(rollBudgetRequest.getSrcAuditTrailNumbers())
                && CollectionUtils.isEmpty(rollBudgetRequest.getTarAuditTrailNumbers())) {
            List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMembers(0L, SysDimensionEnum.AuditTrail.getNumber());
            if(CollectionUtils.isEmpty(members)) {
                throw new KDBizException(ResManager.loadKDString("页面维度组合未选择完整。", "EbRollInitV2Plugin_3", "epm-eb-formplugin", new Object[0]));
            }
            // Here source and target lists are the same, so each id appears twice, once with each
            // source flag.
            Set<Member> srcMembers = members.stream().filter(x -> x.getLevel() > 1 && x.isEnable() && !x.isDisable())
                    .map(x -> new Member(x.getId(), null, x.getNumber())).collect(Collectors.toSet());

            srcauditList = srcMembers.stream().map(x -> x.getId().toString()).collect(Collectors.toList());
            trgauditList = srcMembers.stream().map(x -> x.getId().toString()).collect(Collectors.toList());
        } else {
            List<kd.epm.eb.common.cache.impl.Member> srcMembers = modelCacheHelper.getMembers(SysDimensionEnum.AuditTrail.getNumber(), 0L, rollBudgetRequest.getSrcAuditTrailNumbers());
            List<kd.epm.eb.common.cache.impl.Member> tarMembers = modelCacheHelper.getMembers(SysDimensionEnum.AuditTrail.getNumber(), 0L, rollBudgetRequest.getTarAuditTrailNumbers());
            // If one side's numbers match no member, no entries are written, matching the empty
            // audit trails in the roll object.
            if(CollectionUtils.isEmpty(srcMembers) || CollectionUtils.isEmpty(tarMembers)){
                return;
            }
            srcauditList = srcMembers.stream().filter(x -> x.getLevel() > 1 && x.isEnable() && !x.isDisable())
                    .map(x -> x.getId().toString()).collect(Collectors.toList());
            // Target ids also require leaf members, mirroring the target audit-trail filter of
            // createRollInitObject.
            trgauditList = tarMembers.stream().filter(x -> x.getLevel() > 1 && x.isLeaf() && x.isEnable() && !x.isDisable())
                    .map(x -> x.getId().toString()).collect(Collectors.toList());

        }
        // If filtering removes every source or target member, no entries are written, not even for
        // the other side.
        if(srcauditList == null || srcauditList.size() == 0){
            return;
        }
        if(trgauditList == null || trgauditList.size() == 0){
            return;
        }

        for(String str1 : srcauditList){
            DynamicObject row = new DynamicObject(ent_trial.getDynamicObjectType());
            row.set("trial", str1);
            row.set("source", "0");
            ent_trial.add(row);
        }
        for(String str2 : trgauditList){
            DynamicObject row = new DynamicObject(ent_trial.getDynamicObjectType());
            row.set("trial", str2);
            row.set("source", "1");
            ent_trial.add(row);
        }
    }

    /**
     * Keeps, in the given order and without duplicates, the datasets whose business model is
     * linked to an application scenario numbered "002" in this model. A null model id or null list
     * gives an empty array. For example, ids [5, 7, 5] with only 5 found by the query give [5].
     */
    private Long[] filterDatasetIds(Long modelId, Long[] datasetIds) {
        if (modelId == null || datasetIds == null) {
            return new Long[0];
        }
        Set<Long> filters = Sets.newLinkedHashSet();
        Set<Long> tmpSet = Sets.newLinkedHashSet();
        //滚动预测对应建模方案的应用场景编码为"002"
        String sql = "select t.fid from t_eb_dataset t " +
                " left join t_eb_businessmodel bm on t.fbizmodelid = bm.fid " +
                " left join t_eb_scenarioentry se on bm.fid = se.fid " +
                " left join t_eb_applicationscenario ascen on se.fappscenarioid = ascen.fid " +
                " where t.fmodel = ? and ascen.fmodelid = ? and ascen.fnumber = '002' ";
        // The query reads every matching dataset of the model once, and membership is tested in
        // memory afterwards.
        DataSet ds = DB.queryDataSet("filterDatasetId", BgBaseConstant.epm, sql, new Object[]{modelId, modelId});
        try {
            if (ds != null) {
                for (Row row : ds) {
                    tmpSet.add(row.getLong("fid"));
                }
            }
        } finally {
            // The DataSet is closed in finally, so the query's resources are released even if
            // reading a row throws.
            if (ds != null) {
                ds.close();
            }
        }
        // Walking the input array rather than the query result keeps the caller's dataset order.
        for (Long datasetId : datasetIds) {
            if (tmpSet.contains(datasetId)) {
                filters.add(datasetId);
            }
        }
        return filters.toArray(new Long[filters.size()]);
    }
    //获得业务模型
    private Map<Long, Long> getDateSetIdWithBusinessModelId(Long[] datasetIds, Long modelId) {
        // Maps each given dataset id to its business model id, limited to business models of this
        // model. The condition on bm.fmodelid removes datasets without such a model, so execute
        // checks locks only for the ones that remain.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select t.fid,t.fbizmodelid from t_eb_dataset t \n left join t_eb_businessmodel bm on t.fbizmodelid = bm.fid where bm.fmodelid  = ?", modelId);
        sqlBuilder.appendIn(" and  t.fid   ", datasetIds);
        // The map is sized for every input id, though datasets without a matching business model
        // are left out.
        Map<Long, Long> result = new HashMap<>(datasetIds.length);
        DataSet ds = DB.queryDataSet("getDateSetIdWithBusinessModelId", BgBaseConstant.epm, sqlBuilder);
        try {
            if (ds != null) {
                for (Row row : ds) {
                    result.put(row.getLong("fid"), row.getLong("fbizmodelid"));
                }
            }
        } finally {
            // Closed in finally for the same reason as in filterDatasetIds.
            if (ds != null) {
                ds.close();
            }
        }

        return result;
    }

    /**
     * 获得数据集和模板数据的对应关系
     */
    private Map<Long, List<String>> getDatasetAndTempMap(DynamicObject schemeDoc) {
        // Collects the template ids from the scheme's rolltemplate multi-select rows, then groups
        // each template's data field by its dataset id in query order. No templates gives an empty
        // immutable map. For example, two templates on dataset 10 give 10 -> [data1, data2].
        DynamicObjectCollection rolltemplate = schemeDoc.getDynamicObjectCollection("rolltemplate");
        List<Long> templateIds = new ArrayList<>(16);
        for(DynamicObject dynamicObject : rolltemplate){
            // 基础资料：模板判断
            long templateid = dynamicObject.getDynamicObject("fbasedataid").getLong("id");
            // Each rolltemplate row refers to a template through fbasedataid, and only that
            // template's id is kept.
            templateIds.add(templateid);
        }
        if(templateIds == null || templateIds.isEmpty()){
            return Collections.emptyMap();
        }
        // All templates are read in one query by id.
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", templateIds)};

        Map<Long, List<String>> map = new LinkedHashMap<>();
        DataSet ds = QueryServiceHelper.queryDataSet("query-dataset-template",
                "eb_templateentity", "id,dataset,data", filters, null);
        try {
            if (ds != null) {
                for (Row row : ds) {
                    Long datasetId = row.getLong("dataset");
                    String data = row.getString("data");
                    // Several templates on one dataset share a single list under that dataset id.
                    List<String> datas = map.computeIfAbsent(datasetId, f -> Lists.newLinkedList());
                    datas.add(data);
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        return map;
    }
}
