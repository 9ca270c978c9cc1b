/*
 * Runs one rule case. For each rule row it works out the member range to calculate, narrows it to
 * leaf members, and then does one of three things: deletes the data, sends pages to the
 * multidimensional store through a calc template, or sends pages to the olap calcAndSave path.
 * Each rule gets its own detail log row, and the whole run is tracked in one task log. Callers set
 * ruleCase and taskLogId and then call doExecute; a non-null continueLogId makes a resumed run
 * skip rules already recorded. Instance state is shared across the steps: detailLog is reset per
 * rule, allRefOffsetRule grows while rows run and is executed afterwards in graph order, and
 * judgeTime throttles cancellation checks between pages.
 */
package kd.epm.eb.formplugin.ruleexec.command;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.bgmddatalock.v2.IDataLockChecker;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.status.DetailRuleExecStatusEnum;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.report.ruleexec.RuleCaseExecExceptionHelper;
import kd.epm.eb.common.report.ruleexec.exception.RuleCaseExecCancelException;
import kd.epm.eb.common.report.ruleexec.exception.RuleCaseUpdateStatusException;
import kd.epm.eb.common.report.ruleexec.exception.RuleRangeNoLeafException;
import kd.epm.eb.common.report.ruleexec.exception.TooMuchNumberException;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MapUtils;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCase;
import kd.epm.eb.formplugin.ruleexec.entity.RuleExecContext;
import kd.epm.eb.formplugin.ruleexec.entity.RuleRow;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.formplugin.ruleexec.enums.RuleExecCaseTypeEnum;
import kd.epm.eb.formplugin.ruleexec.service.RuleExecLogService;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteRuleConfig;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.WordExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.service.CheckRuleSimpleUtils;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.biztemplate.CalcBizTemplate;
import kd.epm.eb.olap.service.enums.CheckResult;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.utils.PageUtil;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Holds mutable per-run state in detailLog, allRefOffsetRule and judgeTime, so one instance
 * driving two runs at once would mix their logs and queued offset rules.
 */
public class RuleExecCommand extends AbstractTask {

    private static final Log log = LogFactory.getLog(ReportRuleExecCommand.class);
    /**
     * The case being run; doExecute returns without doing anything while it is null, and execCase
     * reads its rows, type, model and business model ids.
     */
    protected RuleCase ruleCase;
    /**
     * Id of the task-level execution log; every status, progress and detail row written during the
     * run hangs off this id, and doExecute is a no-op when it is null.
     */
    protected Long taskLogId;
    /**
     * Id of an earlier case log; when set, doExecute() passes it on so rules whose numbers appear
     * in that log's detail rows are marked done and not recalculated.
     */
    protected Long continueLogId;
    /**
     * 是否发布规则后推送重算
     */
    protected Boolean releaseRulePushExecution = false;

    /**
     * Must be called before doExecute, together with setTaskLogId.
     */
    public void setRuleCase(RuleCase ruleCase) {
        this.ruleCase = ruleCase;
    }

    public void setTaskLogId(Long taskLogId) {
        this.taskLogId = taskLogId;
    }

    public void setContinueLogId(Long continueLogId) {
        this.continueLogId = continueLogId;
    }

    public Boolean getReleaseRulePushExecution() {
        return releaseRulePushExecution;
    }

    public void setReleaseRulePushExecution(Boolean releaseRulePushExecution) {
        this.releaseRulePushExecution = releaseRulePushExecution;
    }

    /**
     * 执行详情，最后写入详情表
     */
    private StringBuilder detailLog = new StringBuilder();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

    }

    /**
     * Entry point for a normal or resumed run; a null continueLogId means every row is executed.
     */
    public void doExecute() {
        doExecute(continueLogId);
    }

    /**
     * Drives the task log through its states: EXEC_ING first, then EXEC_END on success,
     * EXEC_CANCEL_END on cancellation, or EXEC_FAIL with a message for a bad case status or any
     * other exception. Exceptions do not escape this method.
     */
    public void doExecute(Long caseLogId) {
        if (ruleCase == null || taskLogId == null) {
            return;
        }
        try {
            //更新为执行中
            RuleCaseExecExceptionHelper.getInstance().judgeTaskCancel(taskLogId);
            log.info("--execute updateExecuteFileStatus");
            // The running status is written before the case status check, so a rejected case still
            // moves from EXEC_ING to EXEC_FAIL.
            updateExecLogStatus(taskLogId, null, ReportRuleExecStatusEnum.EXEC_ING.getCode());
            log.info("--execute judgeCaseUpdate");
            // Only the NONE and UPDATE_END case statuses may run; any other status goes to the
            // RuleCaseUpdateStatusException branch below, which stores the status name in the
            // failure message.
            if (!(ruleCase.getStatus() == CaseUpdateStatusEnum.NONE || ruleCase.getStatus() == CaseUpdateStatusEnum.UPDATE_END)) {
                throw new RuleCaseUpdateStatusException(ruleCase.getStatus().getName());
            }
            log.info("--execute execCase");
             //执行
            execCase(caseLogId);
            log.info("--execute execCase end");
            //更新为执行完成
            EpmThreadPools.CommPools.execute(() -> updateExecLogStatus(taskLogId, ResManager.loadKDString("执行成功", "RuleCase_27", "epm-eb-formplugin", new Object[0]), ReportRuleExecStatusEnum.EXEC_END.getCode()));
            // The success status is written from a pool thread, while this final cancel check on
            // the calling thread can still route the run into the EXEC_CANCEL_END branch below.
            RuleCaseExecExceptionHelper.getInstance().judgeTaskCancel(taskLogId);
        } catch (RuleCaseExecCancelException executeCancelException) {
            // Cancellation raised by any of the judgeTaskCancel checks, including the ones between
            // rules and pages, ends up here.
            log.info("--execute executeCancelException");
            log.error(executeCancelException);
            updateExecLogStatus(taskLogId, null, ReportRuleExecStatusEnum.EXEC_CANCEL_END.getCode());
        } catch (RuleCaseUpdateStatusException ruleCaseUpdateStatusException) {
            log.info("--execute cancel ruleCase's status is "+ruleCase.getStatus().getName());
            log.error(ruleCaseUpdateStatusException);
            updateExecLogStatus(taskLogId, ResManager.loadResFormat("规则方案状态为%1，不允许执行。", "RuleCase_28", "epm-eb-formplugin", new Object[]{ruleCase.getStatus().getName()}), ReportRuleExecStatusEnum.EXEC_FAIL.getCode());
        } catch (Exception e) {
            log.info("--execute error");
            log.error(e);
            // Generic failures store the stack trace cut to its first 2000 characters as the
            // status message.
            updateExecLogStatus(taskLogId, StringUtils.substring(ExceptionUtils.getStackTrace(e), 0, 2000), ReportRuleExecStatusEnum.EXEC_FAIL.getCode());
        }
    }

    /**
     * 发布态引用需要跨规则方案执行的规则
     */
    private Set<String> allRefOffsetRule = new HashSet(16);

    /**
     * Replaces the whole set; executeOneRule adds to whichever set is current, and execCase runs
     * its contents after the case rows.
     */
    public void setAllRefOffsetRule(Set<String> allRefOffsetRule) {
        this.allRefOffsetRule = allRefOffsetRule;
    }

    /**
     * Builds one RuleExecContext shared by every rule, runs the case rows in list order, then runs
     * any queued offset rules in dependency order. An exception from a row stops the remaining
     * rows and the offset phase.
     */
    private void execCase(Long caseLogId) {
        List<RuleRow> rowList = ruleCase.getRowList();
        //校验所有的都是启用状态
        if (RuleExecCaseTypeEnum.RULE.getCode().equals(ruleCase.getType()) && !ruleCase.getAllowDisable()
                && rowList.stream().anyMatch(e -> !e.getRuleDto().getStatus())) {
            // Applies only to RULE-type cases that do not allow disabled rules; a single
            // unpublished rule row blocks the whole case before anything is calculated.
            throw new KDBizException(ResManager.loadKDString("存在未发布的业务规则", "RuleCase_74", "epm-eb-formplugin", new Object[0]));
        }
        // The cached rule context for the business model supplies both the successor map used to
        // queue offset rules and the full rule list used to look them up by id later.
        RuleCacheContext context = RuleCacheService.getInstance().listRuleFromLocalCache(ruleCase.getBizModelId());

        Map<String, Set<String>> offSuccessorMap = context.getOffSuccessorMap();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(ruleCase.getModelId());
        Map<String, Long> viewMap = modelCache.getViewsByBusModel(ruleCase.getBizModelId());
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(ruleCase.getModelId());

        //查出方案配置的所有特征值
        Map<String, Map<String, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule(ProcessTypeEnum.RULE.getIndex(), ruleCase.getModelId());
        //构建检查器
        IDataLockChecker checker = DataLockService.getInstance().getCheckerByBizModel(ruleCase.getModelId(), ruleCase.getBizModelId());
        //查询参数
        ExecuteRuleConfig execConfig = getConfig(ruleCase.getModelId());
        // 继续执行 : 如果 caseLogId 不为空，说明是继续执行，需要从 caseLogId 中查询已经执行的规则记录，跳过已经执行的规则
        Set<String> logExecutedRules = Sets.newHashSet();
        if (caseLogId != null) {
            QFilter filter = new QFilter("mainlog", "=", caseLogId);
            // Detail rows of the earlier case log are matched by their bizrule value against each
            // row's rule number.
            DynamicObjectCollection logDets = QueryServiceHelper.query("eb_rulecaselogdetaill",
                    "bizrule", filter.toArray());
             logExecutedRules = logDets.stream().map(e -> e.getString("bizrule")).collect(Collectors.toSet());
        }
        // Shared by every executeOneRule call, so settings the offset phase switches on (collect
        // result, push execution) stay on for any later call on this context.
        RuleExecContext ruleExecContext = new RuleExecContext(modelCache, viewMap, memberPropCache, varValues, checker, execConfig, offSuccessorMap);
        // A 1-based position used to order detail log rows and compute progress; it keeps counting
        // through the offset phase, so it can exceed the number of case rows.
        int index = 1;
        for (RuleRow ruleRow : rowList) {
            //已执行过的规则直接记为完成并跳过
            if (logExecutedRules.contains(ruleRow.getRuleDto().getNumber())) {
                log.info("--跳过规则："+ ruleRow.getRuleDto().getNumber());
                // A skipped rule still gets its own detail row, created and set to EXEC_END
                // straight away, so the new log lists every row in order.
                Long detailLogId = RuleExecLogService.getInstance().createDetailLog(taskLogId, ruleRow, index, detailLog.toString());
                RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, DetailRuleExecStatusEnum.EXEC_END, detailLog.toString());
                index++;
                continue;
            }
            // May add entries to allRefOffsetRule when the rule is published and has successors in
            // the offset map.
            executeOneRule(ruleRow, index, ruleExecContext);
            index++;
        }
        //推送重算执行规则
        if (!allRefOffsetRule.isEmpty()) {
            // After the case rows, rules queued by published rules are executed, ordered by the
            // business model's rule graph.
            log.info("--execute offsetRule");
            List<RuleDto> ruleDtoList = context.getRuleDtoList();
            // Collectors.toMap throws IllegalStateException if two cached rules share an id.
            Map<Long, RuleDto> ruleDtoMap = ruleDtoList.stream().collect(Collectors.toMap(RuleDto::getId, v -> v));
            //全部图
            MutableGraph<GraphNode> totalGraph = RuleGraphService.getInstance().getDagGraphByBizmodel(ruleCase.getBizModelId());
            Set<GraphNode> nodeSet = new HashSet<>(16);
            for (String ruleId : allRefOffsetRule) {
                // Nodes are built from the rule id alone, with an empty second argument, so they
                // can be matched against the nodes of the full graph.
                nodeSet.add(new GraphNode(Long.parseLong(ruleId), ""));
            }
            // Guava's inducedSubgraph keeps only these nodes and the edges between them, and
            // rejects with IllegalArgumentException any id that is not a node of the full graph.
            MutableGraph<GraphNode> childGraph = Graphs.inducedSubgraph(totalGraph, nodeSet);
            // Each pass runs every node returned by getZeroNodes and removes it, which exposes the
            // next layer, until the subgraph is empty.
            while (!childGraph.nodes().isEmpty()) {
                Set<GraphNode> zeroNodes = RuleGraphService.getInstance().getZeroNodes(childGraph);
                for (GraphNode zeroNode : zeroNodes) {
                    RuleDto ruleDto = ruleDtoMap.get(zeroNode.getNodeId());
                    //强制采集
                    ruleExecContext.getExecConfig().setCollectResult(true);
                    //强制推送
                    ruleExecContext.setPushRuleExecution(true);
                    // Every offset rule runs with result collection and push execution forced on,
                    // so its change cells are logged and pushed to dependent calculation.
                    executeOneRule(new RuleRow(ruleDto), index, ruleExecContext);
                    index++;
                    childGraph.removeNode(zeroNode);
                }
            }
        }

    }

    /**
     * Runs one rule. It derives the execution range, then clears data when the right side is null
     * or zero. Otherwise it checks the numeric-constant limit and calculates through the olap path
     * or the algo path, chosen by CheckRuleSimpleUtils. Range problems are logged and the rule
     * counts as finished. Other failures mark the detail row failed and are rethrown, ending the
     * case.
     */
    private void executeOneRule(RuleRow ruleRow, int index, RuleExecContext ruleExecContext) {
        //清空日志
        detailLog.setLength(0);
        // The buffer was just cleared, so this message is the first line of this rule's detail
        // log.
        detailLog.append(ResManager.loadResFormat("当前执行规则“%1”,采集变动数据参数“%2”。", "RuleCase_65", "epm-eb-formplugin", new Object[]{ruleRow.getRuleDto().getNumber(), ruleExecContext.getExecConfig().isCollectResult()}));
        // The detail row is created before any work, so every later failure has a row to record
        // against.
        Long detailLogId = RuleExecLogService.getInstance().createDetailLog(taskLogId, ruleRow, index, detailLog.toString());
        RuleDto ruleDto = ruleRow.getRuleDto();
        try {
            // Handled by the RuleRangeNoLeafException catch below, so this rule is skipped and
            // recorded as finished rather than failed.
            if (ruleDto.isLeftMainMemContainCtControl()) {
                //主体控制维度是变动并且有占用和执行的不能执行
                throw new RuleRangeNoLeafException(ResManager.loadResFormat("规则：%1的主维度成员是变动类型的占用、执行成员，跳过当前规则。", "RuleCase_71", "epm-eb-formplugin", new Object[]{ruleDto.getNumber()}));
            }

            // The successor map is keyed by the rule id as a string; only published rules (status
            // true) queue their successors for the offset phase.
            Set<String> offRefRule = ruleExecContext.getOffSuccessorMap().get(ruleDto.getId() + "");
            if (offRefRule != null && !offRefRule.isEmpty() && ruleDto.getStatus()) {
                allRefOffsetRule.addAll(offRefRule);
            }
            //校验范围、获取范围
            Long dataSetId = ruleDto.getDataSetId();
            // A range already filled on the row is used as is; otherwise it is resolved from the
            // row's member conditions.
            Map<String, Set<String>> fillExecRange = ruleRow.getFillExecRange();
            if (fillExecRange == null) {
                fillExecRange = analyzeExecRange(ruleRow, ruleExecContext.getModelCache(), ruleExecContext.getViewMap(), ruleExecContext.getMemberPropCache(), ruleExecContext.getVarValues());
            }
            // Combines the rule's left-side members with the selected range per dataset dimension;
            // filterScope then drops non-leaf members when the metric aggregates.
            Map<String, Set<String>> realExecRange = analyzeRealExecRange(ruleDto, fillExecRange, ruleExecContext.getViewMap(), ruleExecContext.getModelCache());
            realExecRange = filterScope(ruleDto, realExecRange, dataSetId, ruleExecContext.getModelCache());
            //记录执行范围
            appendDetailLog(ResManager.loadResFormat("规则：%1的执行范围：%2。", "RuleCase_29", "epm-eb-formplugin", new Object[]{ruleDto.getNumber(), realExecRange}));
            RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, realExecRange);
            // The formula must parse to an assignment of the form left = right; the cast below
            // fails for any other top-level expression.
            Parse2RPN parse2RPN = new Parse2RPN(ruleDto.getFormulaString());
            parse2RPN.parse();
            BinaryExpr binaryExpr = (BinaryExpr) parse2RPN.getExpr();
            // A literal null or 0 on the right means the left range is deleted page by page
            // instead of being calculated.
            if (analyzeRightIsNull(binaryExpr.getRight())) {
                appendDetailLog(ResManager.loadResFormat("右等式为null或0，删除数据。", "RuleCase_43", "epm-eb-formplugin", new Object[0]));
                // Clearing skips the numeric-constant check and passes hasNumber false, so range
                // optimization may still apply under cartesian paging.
                Iterator<Map<String, Set<String>>> pagesIte = getPages(ruleExecContext, ruleDto, dataSetId, realExecRange, binaryExpr, true, false);
                int pageCnt = 0;
                while (pagesIte.hasNext()) {
                    pageCnt++;
                    Map<String, Set<String>> page = pagesIte.next();
                    doClearData(ruleExecContext.getModelCache(), page, ruleDto);
                }
                appendDetailLog(ResManager.loadResFormat("分页数：%1。", "RuleCase_35", "epm-eb-formplugin", new Object[]{pageCnt}));
                log.info("多维计算分页数：" + pageCnt);
            } else {
                //检查是否包含实数并校验是否超过限制
                int rightCheckCart = ruleExecContext.getExecConfig().getRightCheckCart();
                // A configured limit of 0 turns off the numeric-constant check.
                boolean rightCheckFlag = true;
                if (rightCheckCart == 0) {
                    rightCheckFlag = false;
                }
                boolean hasNumber = analyzeRightHasNumber(binaryExpr);
                if (hasNumber && rightCheckFlag) {
                    //如果右式含有实数，进行笛卡尔积校验
                    if (calcDescartes(realExecRange).compareTo(new BigInteger(String.valueOf(rightCheckCart))) > 0) {
                        // Example: a range of Metric 1, Entity 300, BudgetPeriod 12 and Account
                        // 500 gives 1,800,000 cells; with a limit of 1,000,000 the rule fails and
                        // the case stops.
                        throw new TooMuchNumberException(ResManager.loadResFormat("规则：%1右式含有实数，执行范围笛卡尔积%2，超过允许大小%3，执行该规则会对数据库与系统后续运维造成很大影响，请优化。", "RuleCase_30", "epm-eb-formplugin", new Object[]{ruleDto.getNumber(), calcDescartes(realExecRange), rightCheckCart}));
                    }
                }
                //判断是否可以简单计算
                CheckResult checkRes = CheckRuleSimpleUtils.check(ruleExecContext.getModelCache(), ruleDto);
                // The olap path pages the range with getPages and lets the calc template write
                // each page. Any check result other than OlapCalc or AlgoCalc calculates nothing
                // and falls through to the completion message.
                if (CheckResult.OlapCalc == checkRes) {
                    appendDetailLog(ResManager.loadResFormat("规则为简单规则，传给多维库计算", "RuleCase_66", "epm-eb-formplugin", new Object[0]));
                    //传给olap+存库
                    Iterator<Map<String, Set<String>>> pagesIte = getPages(ruleExecContext, ruleDto, dataSetId, realExecRange, binaryExpr, false, hasNumber);
                    //分页计算
                    while (pagesIte.hasNext()) {
                        Map<String, Set<String>> sub = pagesIte.next();
                        AlgoCalcRequest request = new AlgoCalcRequest(ruleCase.getModelId(), dataSetId, sub, Collections.singletonList(ruleDto));
                        CalcBizTemplate calcBizTemplate = CalcBizTemplate.newInstance();
                        // Change cells are returned only when result collection is on, or always
                        // when pushing after a rule release; without them nothing is pushed or
                        // logged.
                        calcBizTemplate.setReturnChangeData(ruleExecContext.getExecConfig().isCollectResult());
                        if (releaseRulePushExecution) {
                            calcBizTemplate.setReturnChangeData(true);
                        }
                        List<BGCell> changeCells = calcBizTemplate.doService(request);
                        //如果推送重算被引用的具体规则，构建图并通知
                        handlerPushToRuleExecution(dataSetId, changeCells, ruleExecContext, ruleDto.getStatus());
                        //记录变动数据
                        appendChangeCellToDetailLog(ruleExecContext.getExecConfig(), 0, changeCells);
                        // Only every second call really checks for cancellation, because judgeTime
                        // is counted across the whole run.
                        judgeTaskCancel();
                    }
                    //是否需要算法引擎计算
                } else if (CheckResult.AlgoCalc == checkRes) {
                    // The algo path optimizes by a split dimension only when the cartesian size
                    // exceeds CHECKRANGE and the right side has no numeric constant. Unlike
                    // getPages, this does not depend on the paging type.
                    BigInteger descartes = calcDescartes(realExecRange);
                    appendDetailLog(ResManager.loadResFormat("规则为复杂规则或部分数据被锁定，传给algo引擎计算，笛卡尔积%1。", "RuleCase_32", "epm-eb-formplugin", new Object[]{descartes.toString()}));
                    if (descartes.compareTo(new BigInteger(String.valueOf(CHECKRANGE))) > 0 && !hasNumber) {
                        //优化范围,对范围进行优化，且不包含实数
                        appendDetailLog(ResManager.loadResFormat("规则计算笛卡尔积大于参数%1，开始进行优化。", "RuleCase_33", "epm-eb-formplugin", new Object[]{CHECKRANGE}));
                        // skipCheckRight is false here, so optimizeByEntity can still reject the
                        // range with its own numeric-constant limit.
                        List<Map<String, Set<String>>> execRange = optimizeByEntity(ruleExecContext.getModelCache(), dataSetId, realExecRange, ruleDto, binaryExpr, ruleExecContext.getExecConfig(), false);
                        appendDetailLog(ResManager.loadResFormat("优化后执行集合如下：%1。", "RuleCase_34", "epm-eb-formplugin", new Object[]{execRange}));
                        // An empty result means every partition was trimmed to nothing, so no
                        // calculation runs for this rule.
                        if (!execRange.isEmpty()) {
                            Map<String, Set<String>> unionMap = Maps.newHashMap();
                            for (Map<String, Set<String>> map : execRange) {
                                // The optimized pieces are merged into one map and paged as a
                                // whole by pageExec, not calculated piece by piece.
                                MapUtils.mergeMap(map, unionMap);
                            }
                            //olap引擎计算
                            pageExec(ruleExecContext, ruleDto, dataSetId, unionMap);
                        }
                    } else {
                        //olap引擎计算
                        pageExec(ruleExecContext, ruleDto, dataSetId, realExecRange);
                    }
                }
            }
            appendDetailLog(ResManager.loadResFormat("规则：%1执行完成。", "RuleCase_36", "epm-eb-formplugin", new Object[]{ruleDto.getNumber()}));
            RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, DetailRuleExecStatusEnum.EXEC_END, detailLog.toString());
        } catch (RuleRangeNoLeafException e) {
            //检查范围后跳过
            appendDetailLog(e.getMessage());
            // A rule skipped for its range counts as finished, so the case goes on to the next
            // row.
            RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, DetailRuleExecStatusEnum.EXEC_END, detailLog.toString());
        } catch (TooMuchNumberException e) {
            //标记失败后重新抛出
            appendDetailLog(e.getMessage());
            // Failed for exceeding the numeric-constant limit; rethrowing ends the case, and
            // doExecute records EXEC_FAIL.
            RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, DetailRuleExecStatusEnum.EXEC_FAIL, detailLog.toString());
            throw e;
        } catch (Exception e) {
            //抛出异常后重新标记
            appendDetailLog(ResManager.loadResFormat("规则：%1执行出错，%2。", "RuleCase_37", "epm-eb-formplugin", new Object[]{ruleDto.getNumber(), ThrowableHelper.getMessage(e)}));
            // Any other error also marks this row failed and stops the remaining rows.
            RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, DetailRuleExecStatusEnum.EXEC_FAIL, detailLog.toString());
            throw e;
        } finally {
            // Progress is capped at the number of case rows, so offset-phase rules beyond that
            // report 100%; for example, index 3 of 4 gives "75%".
            String process = getRatio(Math.min(index, ruleCase.getRowList().size()), ruleCase.getRowList().size());
            EpmThreadPools.CommPools.execute(() -> RuleExecLogService.getInstance().updateExecLogProgress(taskLogId, process));
        }
        //判断当前任务是否已取消
        RuleCaseExecExceptionHelper.getInstance().judgeTaskCancel(taskLogId);
    }

    /**
     * 获取分页信息
     *
     * @param skipCheckRight 跳过右式的实数校验
     */
    private Iterator<Map<String, Set<String>>> getPages(RuleExecContext ruleExecContext, RuleDto ruleDto, Long dataSetId, Map<String, Set<String>> realExecRange,
                                                        BinaryExpr binaryExpr,
                                                        boolean skipCheckRight, boolean hasNumber) {
        // With no optimization, the full execution range is what gets paged.
        Map<String, Set<String>> optRange = realExecRange;
        BigInteger descartes = calcDescartes(realExecRange);
        appendDetailLog(ResManager.loadResFormat("规则为多维分页计算，笛卡尔积“%1”。", "RuleCase_69", "epm-eb-formplugin", new Object[]{descartes.toString()}));
        // Paging type 0 is a single page, 1 pages by organisation with customShrekPage, and 2
        // pages by cartesian size with customShrekCartPage. Any other value leaves the empty
        // iterator, so no page is processed.
        int shrekPageType = ruleExecContext.getExecConfig().getShrekPageType();
        // Range optimization is tried only with cartesian paging, a size above CHECKRANGE, and no
        // numeric constant on the right.
        if (descartes.compareTo(new BigInteger(String.valueOf(CHECKRANGE))) > 0 && !hasNumber && shrekPageType == 2) {
            //优化范围,对范围进行优化，且不包含实数
            appendDetailLog(ResManager.loadResFormat("规则计算笛卡尔积大于参数%1，开始进行优化。", "RuleCase_33", "epm-eb-formplugin", new Object[]{CHECKRANGE}));
            List<Map<String, Set<String>>> execRange = optimizeByEntity(ruleExecContext.getModelCache(), dataSetId, realExecRange, ruleDto, binaryExpr, ruleExecContext.getExecConfig(), skipCheckRight);
            appendDetailLog(ResManager.loadResFormat("优化后执行集合如下：%1。", "RuleCase_34", "epm-eb-formplugin", new Object[]{execRange}));
            if (!execRange.isEmpty()) {
                Map<String, Set<String>> unionMap = Maps.newHashMap();
                for (Map<String, Set<String>> map : execRange) {
                    MapUtils.mergeMap(map, unionMap);
                }
                // Only a non-empty optimization result replaces the full range.
                optRange = unionMap;
            }
        }
        Iterator<Map<String, Set<String>>> ite = Collections.emptyIterator();
        if (shrekPageType == 0) {
            ite = Collections.singleton(optRange).iterator();
        } else if (shrekPageType == 1) {
            int customShrekPage = ruleExecContext.getExecConfig().getCustomShrekPage();
            List<Map<String, Set<String>>> orgPages = PageUtil.getPageByOrg(optRange, customShrekPage);
            ite = orgPages.iterator();
        } else if (shrekPageType == 2) {
            try {
                // If cartesian paging throws, the rule falls back to organisation paging with
                // customShrekPage and notes the error in the detail log.
                ite = PageUtil.getPageMapExcludeBpIterator(optRange, ruleExecContext.getExecConfig().getCustomShrekCartPage());
            } catch (Exception e) {
                log.warn("按笛卡尔积分页异常", e);
                int customShrekPage = ruleExecContext.getExecConfig().getCustomShrekPage();
                appendDetailLog(ResManager.loadResFormat("按笛卡尔积分页异常：%1，此规则改为按组织分页执行，分页数:[%2]", "RuleCase_79", "epm-eb-formplugin", new Object[]{e.getMessage(), customShrekPage}));
                List<Map<String, Set<String>>> orgPages = PageUtil.getPageByOrg(optRange, customShrekPage);
                ite = orgPages.iterator();
            }
        }
        return ite;
    }

    /**
     * Pages the range by the configured pageSize and calculates each page with calcAndSave. Each
     * page's change cells are pushed and logged under a 1-based page number, with a cancellation
     * check after every page.
     */
    private void pageExec(RuleExecContext ruleExecContext, RuleDto ruleDto, Long dataSetId, Map<String, Set<String>> map) {
        Iterator<Map<String, Set<String>>> pageIte = PageUtil.getPageMapExcludeBpIterator(map, ruleExecContext.getExecConfig().getPageSize());
        // Page numbers start at 1, so appendChangeCellToDetailLog uses its per-page message and
        // skips pages with no changes.
        int i = 1;
        //olap 分页计算
        while (pageIte.hasNext()) {
            Map<String, Set<String>> sub = pageIte.next();
            List<BGCell> currChangeCell = OlapCommService.getInstance().calcAndSave(new AlgoCalcRequest(ruleCase.getModelId(), dataSetId, sub, Collections.singletonList(ruleDto)));
            //如果推送重算被引用的具体规则，构建图并通知
            handlerPushToRuleExecution(dataSetId, currChangeCell, ruleExecContext, ruleDto.getStatus());
            //记录变动数据
            appendChangeCellToDetailLog(ruleExecContext.getExecConfig(), i++, currChangeCell);
            judgeTaskCancel();
        }
    }

    /**
     * 执行推送执行
     */
    private void handlerPushToRuleExecution(Long dataSetId, List<BGCell> changeCells, RuleExecContext ruleExecContext, Boolean ruleStatus) {
        //规则发布后推送执行
        boolean serviceRulePush = releaseRulePushExecution && ruleStatus;
        // Pushing needs at least one change cell and one trigger: the context's push flag (forced
        // on in the offset phase), the case-to-execution parameter, or a release push for a
        // published rule.
        if (CollectionUtils.isNotEmpty(changeCells) && (ruleExecContext.isPushRuleExecution() || ruleExecContext.getExecConfig().getCaseToExecution() || serviceRulePush)) {
            appendDetailLog(ResManager.loadResFormat("推变动单元格到依赖计算","RuleCase_38","epm-eb-formplugin",new Object[0]));
            // Dependent rules are re-run from the changed cells in REPEAT_CALC mode.
            RuleExecutionService.getInstance().executeRuleChain(null, dataSetId, ruleCase.getModelId(), changeCells, RuleExecuteTypeEnum.REPEAT_CALC.getType());
        }
    }


    /**
     * 记录变动单元格
     *
     * @param config      采集配置
     * @param page        页码
     * @param changeCells 变动单元格
     */
    private void appendChangeCellToDetailLog(ExecuteRuleConfig config, int page, List<BGCell> changeCells) {
        // Nothing is logged unless result collection is on; the offset phase forces it on.
        if (!config.isCollectResult()) {
            return;
        }
        // Page 0 comes from the calc template path and always writes the change count, even when
        // it is zero.
        if (page < 1) {
            appendDetailLog(ResManager.loadResFormat("修改行数[%1],结果采样:","RuleCase_39","epm-eb-formplugin",new Object[]{changeCells.size()}));
            logChangeCell(changeCells);
        } else {
            // Paged calculation leaves out pages with no changes so the log stays short.
            if (changeCells.size() == 0) {
                return;
            }
            appendDetailLog(ResManager.loadResFormat("第%1页，修改行数%2，结果采样%3。","RuleCase_40","epm-eb-formplugin",new Object[]{page,changeCells.size()}));
            logChangeCell(changeCells);
        }
    }

    /**
     * 打印变动单元格
     *
     * @param changeCells 变动单元格
     */
    private String logChangeCell(List<BGCell> changeCells) {
        StringBuilder sb = new StringBuilder();
        // At most the first five cells are sampled, each written as its own JSON line through
        // appendDetailLog.
        for (int i = 0; i < Math.min(changeCells.size(), 5); i++) {
            appendDetailLog(JSON.toJSONString(changeCells.get(i)));
        }
        return sb.toString();
    }


    /**
     * 范围过滤
     * 主维度选择了父节点组时当前范围内没有子节点，提示执行范围无明细成员
     */
    private Map<String, Set<String>> filterScope(RuleDto ruleDto, Map<String, Set<String>> ruleScope, Long dataSetId, IModelCacheHelper modelCache) {
        // Returns new sets, so later narrowing of this map does not touch the caller's range.
        Map<String, Set<String>> leafScope = new HashMap<>(16);
        // Requires the range to hold at least one Metric member; only the first one decides
        // whether aggregation applies.
        String metNumber = ruleScope.get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        Member metMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metNumber);
        // For a metric that does not aggregate, parent members are valid targets, so the range is
        // copied without leaf filtering or emptiness checks.
        if (!metMember.hasAgg()) {
            //指标没汇总，直接复制
            ruleScope.forEach((k, v) -> leafScope.put(k, new HashSet<>(v)));
            return leafScope;
        }
        ruleDto.getViewMap();
        // Members are looked up through the rule's business control range in any view, so a member
        // outside every view would fail the isLeaf call.
        Long bizCtrlRangeId = ruleDto.getBizCtrlRangeId();
        for (Map.Entry<String, Set<String>> entry : ruleScope.entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> members = entry.getValue();
            Set<String> leafMembers = new HashSet<>(members.size());
            for (String memberNumber : members) {
                Member member = modelCache.getMemberByAnyView(bizCtrlRangeId, dimNumber, memberNumber);
                // Parents are dropped; for example, Entity {Group, A, B} with Group a parent
                // becomes {A, B}.
                if (member.isLeaf()) {
                    leafMembers.add(memberNumber);
                }
            }
            //移除范围中的变动维度控制维度中的占用执行成员
            RuleFunctionUtils.removeCtControlMem(dimNumber, leafMembers);
            // One dimension with no leaf left empties the whole cartesian product, so the rule is
            // skipped rather than run on nothing.
            if (leafMembers.isEmpty()) {
                //该维度下一个成员都找不到
                throw new RuleRangeNoLeafException(ResManager.loadResFormat("规则：%1的执行范围中维度%2的范围无明细成员，跳过当前规则。", "RuleCase_41", "epm-eb-formplugin", new Object[]{ruleDto.getNumber(), dimNumber}));
            }
            leafScope.put(dimNumber, leafMembers);
        }
        return leafScope;
    }


    /**
     * 获取百分比,
     **/
    public String getRatio(Integer number1, Integer number2) {
        // The "0" pattern rounds to a whole percent; for example, 1 of 3 gives 33.33 and "33%",
        // and 2 of 3 gives "67%".
        DecimalFormat df = new DecimalFormat("0");
        // A zero total returns "0%" instead of dividing by zero.
        if (number2 != 0) {
            return df.format((float) ((double) number1 / number2) * 100) + "%";
        }
        return "0%";
    }

    /**
     * Counts calls for the whole run and is never reset per rule, so cancellation is checked on
     * every second page overall.
     */
    private int judgeTime = 0;

    private void judgeTaskCancel() {
        judgeTime++;
        if (judgeTime % 2 == 0) {
            RuleCaseExecExceptionHelper.getInstance().judgeTaskCancel(taskLogId);
        }
    }

    /**
     * Cartesian size above which a range is worth splitting and trimming before calculation.
     */
    private static final long CHECKRANGE = 1000000L;
    /**
     * Default split dimension for optimizeByEntity.
     */
    private static final String partDimension = SysDimensionEnum.Entity.getNumber();

    /**
     * 拆分一些维度笛卡尔积过高，按组织拆分，如果 按组织范围大于2000 则优先拆分组织或包含组织组的RT
     */
    private List<Map<String, Set<String>>> optimizeByEntity(IModelCacheHelper modelCache,
                                                            Long dataSetId,
                                                            Map<String, Set<String>> queryMemberMap,
                                                            RuleDto ruleDto, BinaryExpr expr, ExecuteRuleConfig executeRuleConfig, boolean skipCheckRight) {
        //检查右侧是否是实数
        int rightCheckCart = executeRuleConfig.getRightCheckCart();
        // A configured limit of 0 turns off the numeric-constant check here too.
        boolean rightCheckFlag = true;
        if (rightCheckCart == 0) {
            rightCheckFlag = false;
        }
        //如果右式含有实数，进行笛卡尔积校验
        if (org.apache.commons.collections4.MapUtils.isEmpty(ruleDto.getRightPageMembers()) && rightCheckFlag && !skipCheckRight && calcDescartes(queryMemberMap).compareTo(new BigInteger(String.valueOf(rightCheckCart))) > 0) {
            // Rejects the range only when the rule has no right page members, the limit is active,
            // the caller did not skip the check, and the full range's cartesian size exceeds the
            // limit.
            throw new KDBizException(ResManager.loadResFormat("不允许插入超过%1的实数。", "RuleCase_42", "epm-eb-formplugin", new Object[]{rightCheckCart}));
        }
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(dataSetId);
        String[] dimensionNums = modelCache.getDimensionNums(dataSetId);
        // Local copy so the split dimension can change per call without touching the static
        // default.
        String _partDimension = partDimension;
        // **只能单层拆分**
        int maxSize = 0;
        // The range must contain Entity; a missing entry would fail at size() below.
        Set<String> entitySet = queryMemberMap.get(_partDimension);
        Long mainDimensionId = ruleDto.getMainDimensionId();
        // May be null when the main dimension id does not resolve, in which case only the size and
        // BudgetPeriod exclusions apply.
        Dimension dimension = modelCache.getDimension(mainDimensionId);
        //组织范围大于2000或规则主维度为组织时，改用其他维度拆分
        if (entitySet.size() > 2000 || (dimension != null && dimension.getNumber().equals(_partDimension))) {
            //找出最大的维度
            for (Map.Entry<String, Set<String>> entry : queryMemberMap.entrySet()) {
                String dimNumber = entry.getKey();
                int size = entry.getValue().size();
                //规则主维度和报告周期排除
                if (size <= 2000 && !SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) && (dimension == null || !dimension.getNumber().equals(dimNumber))) {
                    // Picks the largest dimension with at most 2000 members, leaving out
                    // BudgetPeriod and the rule's main dimension. For example, Entity 2500,
                    // Account 800, Product 1200 and BudgetPeriod 12 choose Product. If nothing
                    // qualifies, Entity remains the split dimension.
                    if (size > maxSize) {
                        maxSize = size;
                        _partDimension = dimNumber;
                        entitySet = entry.getValue();
                    }
                }
            }
        }
        // The evaluator is told which dimension is being split so range analysis can trim per
        // partition.
        Evaluator evaluator = new Evaluator(_partDimension, ruleDto, modelCache, dimensionNums, dataSet);
        List<Map<String, Set<String>>> returnCollection = Lists.newArrayListWithExpectedSize(entitySet.size());
        List<List<String>> entitypartition;
        //控制执行时长
        if (entitySet.size() > executeRuleConfig.getMaxExecuteTime()) {
            // Caps the number of partitions at about maxExecuteTime. For example, 1000 members
            // with a limit of 30 give a page size of 1000/30+1 = 34, which makes 29 partitions of
            // 34 and one of 14.
            int pageSize = entitySet.size() / executeRuleConfig.getMaxExecuteTime() + 1;
            entitypartition = Lists.partition(new ArrayList<>(entitySet), pageSize);
        } else {
            // Otherwise all members form one partition; an empty split set would reach
            // Lists.partition with size 0, which Guava rejects with IllegalArgumentException.
            entitypartition = Lists.partition(new ArrayList<>(entitySet), entitySet.size());
        }
        for (List<String> entitys : entitypartition) {
            // Collected state is cleared so findings from one partition do not carry into the
            // next.
            evaluator.clearCollect();
            // A shallow copy, so every dimension except the split one shares its member set with
            // the input map.
            Map<String, Set<String>> partEntityMap = Maps.newHashMap(queryMemberMap);
            partEntityMap.put(_partDimension, Sets.newHashSet(entitys));
            // A null result keeps the partition as is. An empty map, or one holding only the
            // "ignore" key, drops it. Any other map replaces the partition with its trimmed range.
            Map<String, Set<String>> hasTrimMap = expr.analyzeRange(partEntityMap, evaluator);
            if (hasTrimMap == null) {
                returnCollection.add(partEntityMap);
                continue;
            }
            if (hasTrimMap.isEmpty() || (hasTrimMap.size() == 1 && "ignore".equals(hasTrimMap.entrySet().iterator().next().getKey()))) {
                continue;
            }
            Set<String> ctMembers = hasTrimMap.get(SysDimensionEnum.ChangeType.getNumber());
            // Control members of ChangeType are removed in place from the trimmed range before it
            // is kept.
            RuleFunctionUtils.removeCtControlMem(SysDimensionEnum.ChangeType.getNumber(), ctMembers);
            returnCollection.add(hasTrimMap);
        }
        return returnCollection;
    }

    /**
     * Multiplies the member counts of all dimensions. An empty map gives 1, and any empty set
     * gives 0. BigInteger is used because ten dimensions of 100 members already make 10^20, which
     * is beyond the long range.
     */
    private BigInteger calcDescartes(Map<String, Set<String>> queryMemberMap) {
        BigInteger descartes = new BigInteger("1");
        for (Map.Entry<String, Set<String>> entry : queryMemberMap.entrySet()) {
            descartes = descartes.multiply(new BigInteger(String.valueOf(entry.getValue().size())));
        }
        return descartes;
    }

    /**
     * Deletes every cell in the given page range from the cube of the rule's own dataset, whatever
     * the modelId field of the case.
     */
    private void doClearData(IModelCacheHelper modelCache, Map<String, Set<String>> realExecRange, RuleDto ruleDto) {
        Model model = modelCache.getModelobj();
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(ruleDto.getDataSetId());
        BgmdShrekDao.getInstance().delete(model, ShrekOlapUtils.getCubeNumber(dataSet), realExecRange);
    }

    /**
     * Reads model parameters on every run, so changes apply to the next case execution; BG039
     * supplies three child values that control paging.
     */
    private ExecuteRuleConfig getConfig(long modelId) {
        ExecuteRuleConfig executeRuleConfig = new ExecuteRuleConfig();
        executeRuleConfig.setCaseToExecution(ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG025));
        executeRuleConfig.setMaxExecuteTime(ParamQueryServiceHelper.getInt(modelId, ParamEnum.BG026));
        executeRuleConfig.setCollectResult(ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG027));
        executeRuleConfig.setCustomShrekPage(ParamQueryServiceHelper.getChildInt(modelId, ParamEnum.BG039, "custom_shrek_page"));
        executeRuleConfig.setPageSize(ParamQueryServiceHelper.getInt(modelId, ParamEnum.BG040));
        executeRuleConfig.setRightCheckCart(ParamQueryServiceHelper.getInt(modelId, ParamEnum.BG044));
        executeRuleConfig.setShrekPageType(ParamQueryServiceHelper.getChildInt(modelId, ParamEnum.BG039, "shrek_page_type"));
        executeRuleConfig.setCustomShrekCartPage(ParamQueryServiceHelper.getChildInt(modelId, ParamEnum.BG039, "custom_shrek_cart_page"));
        return executeRuleConfig;
    }

    private void appendDetailLog(String log) {
        // Entries are separated by CRLF, with no separator before the first entry.
        if (detailLog.length() != 0) {
            detailLog.append("\r\n");
        }
        detailLog.append(log);
    }


    /**
     * 右式是否是null
     */
    private boolean analyzeRightIsNull(IExpress right) {
        // Only a literal null word (any case) or a number literal whose MDX text is exactly "0"
        // counts; "0.0" or an expression that evaluates to zero does not.
        if ((right instanceof WordExpr && "null".equalsIgnoreCase(((WordExpr) right).toMdx()))
                || (right instanceof NumberExpr && "0".equalsIgnoreCase(((NumberExpr) right).toMdx()))) {
            return true;
        }
        return false;
    }

    /**
     * 右式是否含有实数
     */
    private boolean analyzeRightHasNumber(BinaryExpr binaryExpr) {
        // Delegates to the right expression tree, which decides whether it holds a numeric
        // constant.
        return binaryExpr.getRight().checkRightHasNumber();
    }


    /**
     * 构建范围
     */
    private Map<String, Set<String>> analyzeRealExecRange(RuleDto ruleDto, Map<String, Set<String>> fillExecRange, Map<String, Long> viewMap, IModelCacheHelper modelCache) {
        Map<String, Set<String>> realExecRange = new HashMap<>(16);
        // Only the dataset's dimensions are kept; members for other dimensions in the rule or the
        // selection are ignored.
        String[] dimensionNums = modelCache.getDimensionNums(ruleDto.getDataSetId());
        Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
        // Requires the rule's left side to name a Metric member; its aggregation flag decides
        // whether fallback members must be leaves.
        String metricNumber = leftMembers.get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        for (String dimensionNum : dimensionNums) {
            Set<String> dimRef = new HashSet<>();
            realExecRange.put(dimensionNum, dimRef);
            Set<String> ruleMembers = leftMembers.get(dimensionNum);
            Set<String> selectMembers = fillExecRange.get(dimensionNum);
            // A dimension with neither rule members nor a selection may fall back to all of its
            // members only if it is in View.NoViewDimNums; otherwise the rule is skipped.
            if (ruleMembers == null && selectMembers == null) {
                //成员什么都没有时
                if (!View.NoViewDimNums.contains(dimensionNum)) {
                    throw new RuleRangeNoLeafException(ResManager.loadResFormat("规则：%1的%2维度适用范围无成员，请指定维度成员再执行规则，当前跳过该规则。", "RuleCase_70", "epm-eb-formplugin", new Object[]{ruleDto.getNumber(), dimensionNum}));
                }
                // All members under the dimension's root, where the root number equals the
                // dimension number, in the ALL range.
                List<Member> member = modelCache.getMember(dimensionNum, null, dimensionNum, RangeEnum.ALL.getIndex());
                Set<String> memberRef;
                if (modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metricNumber).hasAgg()) {
                    memberRef = member.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
                } else {
                    memberRef = member.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                }
                dimRef.addAll(memberRef);
            } else if (selectMembers == null) {
                //规则适用范围有成员，代码收集范围没有
                dimRef.addAll(ruleMembers);
            } else if (ruleMembers == null) {
                // Only the selection exists, so it is used unchanged.
                dimRef.addAll(selectMembers);
            } else {
                dimRef.addAll(ruleMembers);
                // Both exist, so the intersection is used; for example, rule {A, B, C} and
                // selection {B, C, D} give {B, C}.
                dimRef.retainAll(selectMembers);
            }
            //处理完成后 检查维度范围是否有效 ，是否有明细数据
            if (dimRef.isEmpty()) {
                // An empty result, such as a disjoint intersection or an empty selection, skips
                // the rule.
                throw new RuleRangeNoLeafException(ResManager.loadResFormat("规则：%1的执行范围中维度%2的范围无明细成员，跳过当前规则。", "RuleCase_41", "epm-eb-formplugin", new Object[]{ruleDto.getNumber(), dimensionNum}));
            }
        }
        return realExecRange;
    }


    /**
     * 校验范围
     */
    public Map<String, Set<String>> analyzeExecRange(RuleRow ruleRow, IModelCacheHelper modelCache, Map<String, Long> viewMap, MemberPropCache memberPropCache, Map<String, Map<String, Set<String>>> varValues) {
        // Dimensions without conditions stay absent, so analyzeRealExecRange falls back to rule
        // members or all members for them.
        Map<String, Set<String>> fillExecRange = new HashMap<>();
        Map<String, List<MemberCondition>> execRange = ruleRow.getExecRange();
        // A row without conditions yields an empty map.
        if (execRange != null) {
            for (Map.Entry<String, List<MemberCondition>> entry : execRange.entrySet()) {
                String dimensionNum = entry.getKey();
                List<MemberCondition> memberList = entry.getValue();
                Set<String> dimRef = new HashSet<>();
                // The set is registered before its conditions are resolved, so a listed dimension
                // whose conditions match no leaves ends up empty, and the rule is then skipped.
                fillExecRange.put(dimensionNum, dimRef);
                for (MemberCondition memberCondition : memberList) {
                    Long viewId = IDUtils.toLong(memberCondition.getViewId());
                    // A property condition selects the members carrying that custom property value
                    // in the condition's view, keeping leaves only.
                    if (memberCondition.isProp()) {
                        CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, dimensionNum, memberCondition.getLongnumber());
                        List<Member> propMemberList = MemberPropCache.getMembersByPropValues(modelCache, memberPropCache, viewId, customPropertyValue);
                        Set<String> memberRef = propMemberList.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
                        dimRef.addAll(memberRef);
                    } else if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimensionNum)) {
                        // A variable is resolved only when values are assigned for BudgetPeriod;
                        // otherwise the case fails with a request to assign variable values.
                        if (varValues != null && varValues.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
                            String msg = ResManager.loadKDString("请在规则列表中为%1$s维度的%2$s变量赋值。",
                                    "RuleRangeJsAction_1", "epm-eb-formplugin",
                                    new Object[]{});
                            // Turns the variable into real member numbers, each of which is then
                            // expanded by the condition's range code.
                            Set<String> memberNumbers = ReportVarUtil.getRealDimByVar(ruleCase.getModelId(),
                                    memberCondition.getNumber(),
                                    SysDimensionEnum.BudgetPeriod.getNumber(),
                                    varValues, msg);
                            for (String memberNumber : memberNumbers) {
                                String range = memberCondition.getRange();
                                // The range code must be an integer string; Integer.parseInt
                                // throws NumberFormatException on anything else.
                                List<Member> member = modelCache.getMember(dimensionNum, viewId, memberNumber, Integer.parseInt(range));
                                Set<String> memberRef = member.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
                                dimRef.addAll(memberRef);
                            }
                        } else {
                            throw new KDBizException(ResManager.loadKDString("请在规则列表中为变量赋值。",
                                    "RuleJsUtils_0", "epm-eb-formplugin", new Object[]{}));
                        }
                    } else {
                        String number = memberCondition.getNumber();
                        String range = memberCondition.getRange();
                        // A plain member is expanded by its range code in the condition's view,
                        // and only leaf members are kept.
                        List<Member> member = modelCache.getMember(dimensionNum, viewId, number, Integer.parseInt(range));
                        Set<String> memberRef = member.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
                        dimRef.addAll(memberRef);
                    }
                }
            }
        }
        return fillExecRange;
    }


    public void updateExecLogStatus(Long taskLogId, String message, String code) {
        // Passes null for the second argument and forwards the status code and message for the
        // task log.
        RuleExecLogService.getInstance().updateExecStatus(taskLogId, null, code, message);
    }

}
