/*
 * Runs the forecast side panel that opens beside an analysis canvas or report page. At creation it
 * copies the context ids from the show parameters into the page cache and builds the first
 * prediction parameters from the selected cells: the time range, the targets and the factors.
 * After that, customEvent takes the front-end component's events and dispatches them to handlers.
 * These handlers open F7 or modal pages, whose results come back through closedCallBack. They also
 * start or cancel predictions through a remote service or a background job, page through results,
 * and write results back after a confirmation. Between requests, state lives only in page-cache
 * keys, so afterCreateNewData must run before any handler reads them. Panel data goes out through
 * PredictCustomEvent, and parent refreshes go through sendMsg commands.
 */
package kd.epm.eb.formplugin.forecast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasService;
import kd.epm.eb.business.analysiscanvas.model.DimInfoDto;
import kd.epm.eb.business.forecast.ForecastConstants;
import kd.epm.eb.business.forecast.PredictGuideService;
import kd.epm.eb.business.forecast.PredictMemoryService;
import kd.epm.eb.business.forecast.PredictParamFactorService;
import kd.epm.eb.business.forecast.PredictParamService;
import kd.epm.eb.business.forecast.PredictParamTargetService;
import kd.epm.eb.business.forecast.PredictRecordService;
import kd.epm.eb.business.forecast.PredictResultService;
import kd.epm.eb.business.forecast.WriteService;
import kd.epm.eb.business.forecast.entity.PredictRecord;
import kd.epm.eb.business.forecast.helper.ForecastChartHelper;
import kd.epm.eb.business.forecast.helper.PredictHelper;
import kd.epm.eb.business.forecast.model.MemberDto;
import kd.epm.eb.business.forecast.model.PredFactor;
import kd.epm.eb.business.forecast.model.PredModel;
import kd.epm.eb.business.forecast.model.PredParam;
import kd.epm.eb.business.forecast.model.PredTarget;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.common.params.ParamServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPluginHelper;
import kd.epm.eb.formplugin.forecast.constant.ForecastPluginConstants;
import kd.epm.eb.formplugin.forecast.constant.PropsDataType;
import kd.epm.eb.formplugin.forecast.helper.ForecastHelper;
import kd.epm.eb.spread.utils.ReportEditHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * @Description 预测侧滑插件
 */
public class PredictSidebarPlugin extends AbstractFormPlugin implements SubPage {
    /**
     * Logger used only by customEvent's catch block, which records a handler failure before the
     * component is reset.
     */
    private static final Log log = LogFactory.getLog(PredictSidebarPlugin.class);
    /**
     * Page-cache key for the raw event args of the target row being edited. openDimConfigPage and
     * openUnPeriodF7 write it, and closedCallBack reads it back to learn the row index and target
     * to update.
     */
    private static final String CURR_ROW_DATA = "currRowData";

    /**
     * Stores every context id as a string, because later events run in new requests and read these
     * keys back. It then chooses one of three start modes from the custom params: restore a
     * progress or result view, open a result page, or set up a fresh prediction from the current
     * selection.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Starts as false so that closing without any write-back tells the parent through
        // returnDataToParent that nothing changed. startPredict and doResultWrite may set it to
        // true.
        getPageCache().put("isWrite", Boolean.FALSE.toString());
        FormShowParameter formShowParameter = getView().getFormShowParameter();

        // The cast to primitive long requires modelId to be present as a Long. The optional ids
        // below go through IDUtils.toLong instead.
        long modelId = (long) formShowParameter.getCustomParam("modelId");
        getPageCache().put("model", String.valueOf(modelId));

        long dataSetId = (long) formShowParameter.getCustomParam("dataSetId");
        getPageCache().put("dataset", String.valueOf(dataSetId));

        Long canvasId = IDUtils.toLong(formShowParameter.getCustomParam("canvasId"));
        getPageCache().put("canvasid", String.valueOf(canvasId));

        Long sandboxId = IDUtils.toLong(formShowParameter.getCustomParam("sandboxId"));
        getPageCache().put("sandboxid", String.valueOf(sandboxId));

        Long schemeId = IDUtils.toLong(formShowParameter.getCustomParam("schemeId"));
        getPageCache().put("schemeid", String.valueOf(schemeId));

        Long processId = IDUtils.toLong(formShowParameter.getCustomParam("processId"));
        getPageCache().put("processid", String.valueOf(processId));

        Long taskProcessId = IDUtils.toLong(formShowParameter.getCustomParam("taskProcessId"));
        getPageCache().put("taskprocessid", String.valueOf(taskProcessId));

        // Stored unconverted. dispatch passes it to the background job as processType.
        String precessType = (String) formShowParameter.getCustomParam("processType");
        getPageCache().put("processtype", precessType);

        Long templateId = IDUtils.toLong(formShowParameter.getCustomParam("templateId"));
        getPageCache().put("templateId", String.valueOf(templateId));

        // predictData is tested first, so if both predictData and predictGuide are present, the
        // progress/result view wins over the result page.
        if (StringUtils.isNotEmpty((String) formShowParameter.getCustomParam("predictData"))) {
            // 预测进度查看/预测结果查看
            initPredictPage(formShowParameter);
        } else if (StringUtils.isNotEmpty((String) formShowParameter.getCustomParam("predictGuide"))) {
            // 预测结果查看
            initResultPage(formShowParameter);
        } else {
            // Neither resume key is present, so targets and defaults are built from the parent's
            // current selection.
            setInitData(formShowParameter, modelId, dataSetId, schemeId, processId, canvasId);
        }
    }

    /**
     * Parses predictGuide into a PredParam and shows page 1 of the given record's results with
     * that guide. When auto-write was on, the parent is refreshed because its data has already
     * been written.
     */
    private void initResultPage(FormShowParameter formShowParameter) {
        PredParam predParam = JSONObject.parseObject((String) formShowParameter.getCustomParam("predictGuide"), PredParam.class);
        List<PredFactor> factors = predParam.getFactors();
        if (CollectionUtils.isNotEmpty(factors)) {
            // Only the last factor is kept. For factors [a, b, c], c is stored as JSON under
            // memoryFactor.
            getView().getPageCache().put("memoryFactor", JSON.toJSONString(factors.get(factors.size() - 1)));
        }
        String recordId = (String) formShowParameter.getCustomParam("recordId");
        // Page numbering starts at 1 here. Passing predParam puts the guide into the result
        // payload, unlike the EVENT_QUERY_PREDICT_RESULT path, which passes null.
        queryPredictResult(recordId, 1, predParam);
        if (predParam.getAutoWrite()) {
            refreshParentData();
        }
    }

    // 预测进度查看/预测结果查看
    private void initPredictPage(FormShowParameter formShowParameter) {
        // showFloating is cached because beforeClosed reads it to choose between the docked and
        // floating close behaviour. The whole JSON is then forwarded unchanged to the component.
        JSONObject jsonObject = JSON.parseObject((String) formShowParameter.getCustomParam("predictData"));
        getPageCache().put("showFloating", jsonObject.getString("showFloating"));
        PredictCustomEvent.getInstance().sendDataSwitchEvent(this.getView(), jsonObject);
    }

    /**
     * Builds the first PredParam from the selection. It resolves the dataset's dimensions, reads
     * dimension views and per-cell member maps, derives the unit map, and drops duplicate and
     * non-metric rows. It then fills the flags, time range, targets and factors. If a prediction
     * is already running for the same model, scheme, process and canvas, the panel opens on its
     * progress view instead of the setup form.
     */
    private void setInitData(FormShowParameter formShowParameter, Long modelId, Long dataSetId, Long schemeId, Long processId, Long canvasId) {
        // 获取预测维度
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // This dimension list fixes the order used for duplicate keys and sample names below.
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
        Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);
        // Cached for openDimConfigPage and both period F7 pages, which scope their member lists by
        // business model.
        getPageCache().put("bizmodel", String.valueOf(bizModelId));
        Map<String, Long> dimViewMap;
        List<Map<String, String>> cellDimNumList;

        // 选择区域的维度视图和维度成员
        if ("eb_analysiscanvas_design".equals(formShowParameter.getParentFormId())) {
            String dimViewStr = (String) formShowParameter.getCustomParam("dimViewMap");
            dimViewMap = ForecastHelper.getViewMap(dimViewStr);
            JSONArray allDimArray = JSON.parseArray((String) formShowParameter.getCustomParam("allDimNum"));
            // Each array element becomes a map from dimension number to member number as text.
            // Null elements are skipped, and the merge function keeps the later value if a key
            // repeats.
            cellDimNumList = allDimArray.stream().filter(Objects::nonNull).map(obj -> {
                JSONObject jsonObject = (JSONObject) obj;
                return jsonObject.entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().toString(), (o1, o2) -> o2));
            }).collect(Collectors.toList());
        } else {
            ReportEditHelper reportEditHelper = new ReportEditHelper(getView());
            List<String> selectedRange = reportEditHelper.getSelectedRange();
            // The view map comes only from the first selected range, so at least one range must be
            // selected. All targets later share these views.
            dimViewMap = reportEditHelper.getDimensionViewByCell(selectedRange.get(0));
            cellDimNumList = reportEditHelper.getMemberMapByRange(selectedRange);
        }
        // 选中的数据单位
        String dataUnit = (String) formShowParameter.getCustomParam("dataunit");
        getPageCache().put("dataunit", dataUnit);

        // 指标数据单位设置
        JSONObject unitSettingJson = (JSONObject) formShowParameter.getCustomParam("unitSetting");
        // The parsed unit settings and the selected data unit together give the per-metric unit
        // map. initPredTarget uses it to set each target's data unit.
        Map<String, Pair<Boolean, String>> unitSetting = PredictHelper.getUnitSetting(unitSettingJson);
        // 当前指标数据单位map
        Map<String, String> dataUnitMap = PredictHelper.getDataUnitMap(unitSetting, dataUnit);

        // 去重, 选出有效的成员显示或默认选中
        List<Map<String, String>> validDimNumList = filterValidMetricAndRepeat(modelCache, dimensionList, cellDimNumList);

        //填充预测参数默认值
        PredParam predParam = new PredParam();
        // The value stored is the negation of what isNeedGuide returns.
        predParam.setNeedGuide(!PredictGuideService.getInstance().isNeedGuide());
        String writable = (String) formShowParameter.getCustomParam("writable");
        // A blank value defaults to true. Otherwise Boolean.valueOf applies, so "TRUE" gives true
        // and "yes" gives false.
        predParam.setWritable(StringUtils.isBlank(writable) ? Boolean.TRUE : Boolean.valueOf(writable));
        String backRunnable = (String) formShowParameter.getCustomParam("backRunnable");
        // Same defaulting rule as writable: blank means true.
        predParam.setBackRunnable(StringUtils.isBlank(backRunnable) ? Boolean.TRUE : Boolean.valueOf(backRunnable));

        // Receives all cells, not just the de-duplicated ones, so periods of dropped duplicate
        // rows still widen the default range.
        initPredTimeRange(cellDimNumList, modelCache, predParam);

        initPredTarget(modelCache, dimensionList, dimViewMap, validDimNumList, predParam, dataUnitMap);

        // Configured factors come from parameter targets matched against the valid rows. The
        // dataset's remembered factors are appended after them.
        Set<Long> targetIds = PredictParamTargetService.getInstance().matchParamTarget(modelId, dataSetId, modelCache, dimensionList, validDimNumList);
        List<PredFactor> predFactors = PredictParamFactorService.getInstance().queryFactor(targetIds);
        List<PredFactor> memoryFactors = PredictMemoryService.getInstance().queryMemory(dataSetId);
        predFactors.addAll(memoryFactors);// 历史记忆因素排在后面

        // A LinkedHashSet drops repeats by PredFactor equality and keeps first occurrences in
        // order. A configured factor therefore wins over an equal remembered one.
        List<PredFactor> distinctFactors = predFactors.stream()
                .collect(Collectors.collectingAndThen(Collectors.toCollection(LinkedHashSet::new), ArrayList::new));
        predParam.setFactors(distinctFactors);

        // A positive id means a prediction is still running for this context. The panel then opens
        // its in-progress view with that record id, the fresh guide and the i18n strings.
        long recordId = PredictRecordService.getInstance().hasPredicting(modelId, schemeId, processId, canvasId);
        if (recordId > 0) {
            JSONObject json = new JSONObject();
            json.fluentPut("componentName", "ing");
            json.fluentPut("recordId", String.valueOf(recordId));
            json.fluentPut("predictGuide", predParam);
            json.fluentPut("i18n", PredictSideBarI18N.getInstance().getI18NData());// 传递多语种字符串信息
            PredictCustomEvent.getInstance().sendDataEvent(getView(), json, PropsDataType.DOING_PREDICT);
        } else {
            // With no running prediction, the component receives the freshly built parameters for
            // editing.
            PredictCustomEvent.getInstance().sendDataInitEvent(getView(), predParam);
        }
    }


    /**
     * Keeps the first row for each distinct non-period member combination, then requires a valid
     * metric. Rows {A, B, period P1} and {A, B, period P2} share the key "A!B", so the second is
     * dropped and a row repeated across periods yields one target. The duplicate check runs before
     * the metric check, so repeats of an invalid row are also dropped. The HashSet is filled from
     * a sequential stream.
     */
    private List<Map<String, String>> filterValidMetricAndRepeat(IModelCacheHelper modelCache, List<Dimension> dimensionList, List<Map<String, String>> cellDimNumList) {
        Set<Long> dimHashIdSet = new HashSet<>(cellDimNumList.size());
        return cellDimNumList.stream().filter(dimMap -> {
            // Joins the member numbers of all dataset dimensions except BudgetPeriod, in
            // dimension-list order, with "!". Dimensions with no or empty member are left out of
            // the key.
            String key = dimensionList.stream().filter(dim -> !SysDimensionEnum.BudgetPeriod.getNumber().equals(dim.getNumber()))
                    .map(dim -> dimMap.get(dim.getNumber())).filter(StringUtils::isNotEmpty)
                    .collect(Collectors.joining("!"));
            // The key is reduced to a long through Guava's SHA-256 padToLong, which takes the
            // first eight bytes of the digest.
            Long dimHashId = Hashing.sha256().hashString(key, StandardCharsets.UTF_8).padToLong();
            if (dimHashIdSet.contains(dimHashId)) {
                return false;
            }
            dimHashIdSet.add(dimHashId);
            return isValidMetric(modelCache, dimMap);
        }).collect(Collectors.toList());
    }

    /**
     * 是否是有效指标成员
     *
     * @param modelCache
     * @param dimMap     成员map
     * @return true is valid metric
     */
    private boolean isValidMetric(IModelCacheHelper modelCache, Map<String, String> dimMap) {
        // The Metric member is looked up by number in the default view (null view id).
        String metricNum = dimMap.get(SysDimensionEnum.Metric.getNumber());
        Member member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metricNum);
        // An unknown metric number makes the row invalid, so no target is created for it.
        if (member == null) {
            return false;
        }
        // Valid only when the metric member's datatype is one of the types in
        // ForecastPluginConstants.validMetricSet.
        return ForecastPluginConstants.validMetricSet.contains(member.getDatatype());
    }

    /**
     * 初始化预测的时间范围
     *
     * @param cellDimNumList 选择区域所有成员
     * @param modelCache     模型缓存
     * @param predParam      预测参数
     */
    private void initPredTimeRange(List<Map<String, String>> cellDimNumList, IModelCacheHelper modelCache, PredParam predParam) {
        // Picks the period range at the deepest level found among all cells. A member with a
        // larger getLevel resets both bounds; among equal levels the smallest and largest seq win.
        // For periods (level 2, seq 5), (level 3, seq 7), (level 3, seq 4), the first sets both
        // bounds, the second resets both to seq 7, and the third lowers the start to seq 4. The
        // result is start seq 4, end seq 7.
        Member minBpMember = null;
        Member maxBpMember = null;
        for (Map<String, String> cellDimNumMap : cellDimNumList) {
            String bpMemNum = cellDimNumMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
            Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, bpMemNum);
            // Both bounds are null only before the first cell, so the first period seeds both.
            if (minBpMember == null || maxBpMember == null) {
                minBpMember = member;
                maxBpMember = member;
            } else {
                // A deeper period throws away any shallower range found so far. Shallower periods
                // that come later never change the bounds.
                if (member.getLevel() > minBpMember.getLevel()) {
                    minBpMember = member;
                    maxBpMember = member;
                } else if (member.getLevel() == minBpMember.getLevel()) {
                    // Within one level, a member updates at most one bound. This is enough because
                    // both bounds start at the same member.
                    if (member.getSeq() < minBpMember.getSeq()) {
                        minBpMember = member;
                    } else if (member.getSeq() > maxBpMember.getSeq()) {
                        maxBpMember = member;
                    }
                }
            }
        }
        // Both bounds stay null only when cellDimNumList is empty. Start and end are then left
        // unset, and check later asks the user to pick them.
        if (minBpMember != null) {
            MemberDto memberDto = new MemberDto();
            memberDto.setNumber(minBpMember.getNumber());
            memberDto.setName(minBpMember.getName());
            predParam.setBpStart(memberDto);
        }
        if (maxBpMember != null) {
            MemberDto memberDto = new MemberDto();
            memberDto.setNumber(maxBpMember.getNumber());
            memberDto.setName(maxBpMember.getName());
            predParam.setBpEnd(memberDto);
        }
    }

    /**
     * Turns each valid row into a PredTarget. The name uses the members of the dimensions from
     * calcNameSortDim. The sample is the row with DataType and Version overridden by the saved
     * defaults. The target also carries its hash, member JSON, metric unit and the shared view
     * JSON. An empty list gives an empty target list and skips the settings lookup.
     */
    private void initPredTarget(IModelCacheHelper modelCache, List<Dimension> dimensionList, Map<String, Long> dimViewMap, List<Map<String, String>> validDimNumList, PredParam predParam, Map<String, String> dataUnitMap) {
        if (CollectionUtils.isEmpty(validDimNumList)) {
            predParam.setTargets(new ArrayList<>());
            return;
        }
        Long modelId = this.getModelId();
        List<String> nameSortDimList = calcNameSortDim(validDimNumList);
        // Also fills bpNum, useModel and reqType on predParam from the saved settings. It throws
        // KDBizException when a configured DataType or Version member no longer exists.
        Map<String, String> defaultSettingParam = this.getDimFromSettingParam(predParam, modelId);

        // One view map covers the whole selection, so every target carries the same view JSON.
        String dimView = JSONObject.toJSONString(dimViewMap);

        List<PredTarget> targets = validDimNumList.stream().map(allDimNum -> {
            // Copied so that the target's own number keeps the cell's members. putAll then swaps
            // in the default DataType and Version, for example Actual/ACTUAL when nothing is
            // saved.
            Map<String, String> sampleDimNumMap = new HashMap<>(allDimNum);
            sampleDimNumMap.putAll(defaultSettingParam);

            List<String> memberName = new ArrayList<>(nameSortDimList.size());
            nameSortDimList.forEach(dimNumber -> {
                String memberNum = allDimNum.get(dimNumber);
                // Each name part is looked up in that dimension's view. An unresolved member adds
                // an empty string so positions stay aligned, as in "Sales,,North".
                Member member = modelCache.getMember(dimNumber, dimViewMap.get(dimNumber), memberNum);

                memberName.add(member == null ? "" : member.getName());
            });
            // Stored as a string. Duplicate checks in addOrReplaceTarget and batchAddTarget
            // compare targets by this string.
            long dimHashId = PredictHelper.calcDimHashId(dimensionList, allDimNum);
            PredTarget target = new PredTarget();
            target.setHashId(String.valueOf(dimHashId));
            target.setName(StringUtils.join(memberName, ","));
            target.setNumber(JSON.toJSONString(allDimNum));

            target.setSampleName(this.setMemberNames(modelCache, dimensionList, sampleDimNumMap, dimViewMap));
            target.setSampleNumber(JSON.toJSONString(sampleDimNumMap));

            // The unit is chosen from the row's Metric member number through the unit map built in
            // setInitData.
            target.setDataUnit(PredictHelper.getMetricUnit(allDimNum.get(SysDimensionEnum.Metric.getNumber()), dataUnitMap));
            target.setDimView(dimView);
            return target;
        }).collect(Collectors.toList());

        predParam.setTargets(targets);
    }

    /**
     * Returns Account first, then each other dimension (BudgetPeriod excluded) that has at least
     * two distinct members across the rows. Rows {Account a1, Entity e1, Product p1} and {Account
     * a2, Entity e1, Product p2} give [Account, Product], because Entity is the same everywhere. A
     * single row gives just [Account]. Order follows first appearance while iterating the row
     * maps.
     */
    private List<String> calcNameSortDim(List<Map<String, String>> validDimNumList) {
        Map<String, Set<String>> filterDimMember = new LinkedHashMap<>(16);
        validDimNumList.forEach(dim -> {
            for (Map.Entry<String, String> dimMap : dim.entrySet()) {
                String dimNumber = dimMap.getKey();
                String memberNumber = dimMap.getValue();
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) || SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                    continue;
                }
                Set<String> memberNumbers = filterDimMember.computeIfAbsent(dimNumber, v -> new HashSet<>());
                memberNumbers.add(memberNumber);
            }
        });
        List<String> nameSortDimList = new ArrayList<>();
        nameSortDimList.add(SysDimensionEnum.Account.getNumber());

        //只有到两个及以上成员编码的，再加入nameSortDimList
        for (Map.Entry<String, Set<String>> dimMap : filterDimMember.entrySet()) {
            if (dimMap.getValue().size() > 1) {
                nameSortDimList.add(dimMap.getKey());
            }
        }
        return nameSortDimList;
    }

    /**
     * 读取预测参数中默认的数据类型和版本成员，并填充预测参数的样本期数、算法和请求类型。
     *
     * @param predParam 预测参数，可为空
     * @param modelId   模型
     * @return 维度编码到成员编码的映射
     */
    private Map<String, String> getDimFromSettingParam(PredParam predParam, long modelId) {
        // With no saved parameter, the defaults are Actual and ACTUAL and predParam is left
        // unchanged. Otherwise both configured members must still exist in the model cache, or a
        // KDBizException asks the user to reconfigure. rebuildTargetList passes null for predParam
        // and so only gets the member map.
        DynamicObject param = PredictParamService.getInstance().loadSingle(modelId);
        Map<String, String> dimNumbers = new HashMap<>(2);
        if (param == null) {
            dimNumbers.put(SysDimensionEnum.DataType.getNumber(), "Actual");
            dimNumbers.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
        } else {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

            String dataType = param.getString("datatype.number");
            Member dataTypeMember = modelCache.getMember(SysDimensionEnum.DataType.getNumber(), null, dataType);
            if (dataTypeMember == null) {
                throw new KDBizException(ResManager.loadKDString("默认设置维度：数据类型的成员已经不存在，请在默认设置重新配置。", "ForecastPlugin_41", "epm-eb-formplugin"));
            }

            String version = param.getString("version.number");
            Member versionMember = modelCache.getMember(SysDimensionEnum.Version.getNumber(), null, version);
            if (versionMember == null) {
                throw new KDBizException(ResManager.loadKDString("默认设置维度：版本的成员已经不存在，请在默认设置重新配置。", "ForecastPlugin_42", "epm-eb-formplugin"));
            }
            dimNumbers.put(SysDimensionEnum.DataType.getNumber(), dataType);
            dimNumbers.put(SysDimensionEnum.Version.getNumber(), version);

            if (predParam != null) {
                // bpNum becomes the sample length, which check tests against the number of
                // forecast periods and uses to find the sample window.
                predParam.setBpNum(param.getInt("samplelen"));
                predParam.setUseModel(param.getString("usemodel"));
                predParam.setReqType(param.getString("reqtype"));
            }
        }
        return dimNumbers;
    }

    /**
     * 设置成员名称
     *
     * @param dimensionList 维度
     * @param allDimNum     成员编码列表
     * @param dimViewMap    维度视图
     * @return 以逗号分隔的成员名称
     */
    private String setMemberNames(IModelCacheHelper modelCache, List<Dimension> dimensionList, Map<String, String> allDimNum, Map<String, Long> dimViewMap) {
        // Builds the sample display text. It takes the member names for each dataset dimension in
        // order, skipping Account, BudgetPeriod, dimensions without a member number, and members
        // not found in their view. Names are joined with ", " (comma and space), unlike target
        // names, which use a bare comma.
        return dimensionList.stream().map(dimension -> {
            String dimNumber = dimension.getNumber();
            String memNumber = allDimNum.get(dimNumber);
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)
                    || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)
                    || StringUtils.isEmpty(memNumber)) {
                return null;
            }
            // A missing view entry reaches AnalysisCanvasPluginHelper.getMember as whatever
            // IDUtils.toLong returns for null.
            Long viewId = IDUtils.toLong(dimViewMap.get(dimNumber));

            Member member = AnalysisCanvasPluginHelper.getMember(modelCache, dimNumber, viewId, memNumber);
            if (member == null) {
                return null;
            }
            return member.getName();
        }).filter(Objects::nonNull).collect(Collectors.joining(", "));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Docked mode restores the parent layout and hides the panel. Floating mode lets the close
        // finish only when the isClose cache flag is "true"; otherwise the close is cancelled
        // after the floating window is told to close.
        super.beforeClosed(e);
        if (!Boolean.parseBoolean(getPageCache().get("showFloating"))) {
            // 非悬浮窗模式,恢复父页面组件显示和列宽
            this.doFullScreenEvent(true);
            // Tells the parent whether any prediction data was written during this session.
            this.getView().returnDataToParent(Boolean.parseBoolean(getPageCache().get("isWrite")));
            IFormView parentView = this.getView().getParentView();
            parentView.setVisible(false, "predictpanel");
            // The parent's predictShow cache entry is set to false together with hiding the panel
            // container.
            parentView.getPageCache().put("predictShow", String.valueOf(false));
            // Pushes the visibility and metadata changes made on the parent view to the client.
            getView().sendFormAction(parentView);
        } else {
            // 悬浮窗模式,关闭悬浮窗
            PredictCustomEvent.getInstance().sendCloseFloatingEvent(getView());
            // Only an explicit "true" under isClose lets the floating form close; a missing value
            // keeps it open.
            if (Boolean.parseBoolean(getPageCache().get("isClose"))) {
                this.getView().returnDataToParent(false);
            } else {
                e.setCancel(true);
            }
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // The event name picks the handler and the event args are passed as the raw string. Any
        // exception in a handler is shown as an error notification, logged, and followed by a
        // clean event that resets the component's pending state.
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        try {
            ForecastPluginConstants.Event event = ForecastPluginConstants.Event.find(eventName);
            switch (event) {
                case EVENT_CLOSE:
                    this.doCloseEvent();
                    break;
                case EVENT_FULL_SCREEN:
                    // Reads the toggle that doFullScreenEvent stores as the opposite of its last
                    // argument, so successive events alternate between maximize and restore.
                    boolean showFullScreen = Boolean.parseBoolean(getPageCache().get("showFullScreen"));
                    this.doFullScreenEvent(showFullScreen);
                    break;
                case EVENT_SET_CELL_SAMPLE:
                    openDimConfigPage(eventArgs);
                    break;
                case EVENT_SET_CELL_PERIOD:
                    openUnPeriodF7(eventArgs);
                    break;
                case EVENT_SET_BP_START:
                case EVENT_SET_BP_END:
                    openPeriodF7Select(eventName, eventArgs);
                    break;
                case EVENT_START_PREDICT:
                    startPredict(eventArgs);
                    // Edit status is cleared after every start request, whether or not validation
                    // passed. This turns off the multi-view check in dealMsg.
                    cacheEditStatus(false);
                    break;
                case EVENT_CANCEL_PREDICT:
                    cancelPredict(eventArgs);
                    break;
                case EVENT_OPEN_FACTOR:
                case EVENT_ADD_FACTOR:
                    openFactor(eventName, eventArgs);
                    break;
                case EVENT_REFRESH_FACTOR:
                    refreshFactor(eventArgs);
                    break;
                case EVENT_NOT_NEED_GUIDE:
                    PredictGuideService.getInstance().save();
                    break;
                case EVENT_GET_PREDICT_RECORD:
                    getPredictRecordInfo(eventArgs);
                    break;
                case EVENT_QUERY_PREDICT_RESULT:
                    // Paging request from the component. The guide is passed as null, so the
                    // response carries no predictGuide.
                    JSONObject param = JSON.parseObject(eventArgs);
                    String recordId = param.getString("recordId");
                    Integer page = param.getInteger("page");
                    queryPredictResult(recordId, page, null);
                    break;
                case EVENT_QUERY_PREV_RESULT:
                    queryPrevResult(eventArgs);
                    break;
                case EVENT_QUERY_DIFF_DATA:
                    queryCurrDataAndDiff(eventArgs);
                    break;
                case EVENT_BACKGROUND_RUN:
                    dispatch(eventArgs);
                    break;
                case EVENT_ADD_OR_REPLACE_TARGET:
                    addOrReplaceTarget(eventArgs);
                    break;
                case EVENT_BATCH_ADD_TARGET:
                    batchAddTarget(eventArgs);
                    break;
                case EVENT_DEL_ROW_TARGET:
                    delRowTarget(eventArgs);
                    break;
                case EVENT_SWITCH_FLOATING:
                    // Switching between docked and floating mode is handed to the parent page as a
                    // switchFloating command. The command carries the event args and this form's
                    // current custom params.
                    String formId = getView().getParentView().getFormShowParameter().getFormId();
                    CommandParam cmd = new CommandParam("eb_predict_sidebar", formId, "switchFloating",
                            new Object[]{eventArgs, getView().getFormShowParameter().getCustomParams()});
                    sendMsg(this.getView(), cmd);
                    break;
                case EVENT_REWRITE_ALL:
                    // The args wait in the cache until the user confirms. For REWRITE_ALL they are
                    // a bare record id; for REWRITE they are JSON with recordId and ids.
                    getPageCache().put("event_param", eventArgs);
                    this.getView().showConfirm(
                            ResManager.loadKDString("将对当前所有预测对象的预测值回写至数据库，覆盖已有数据。已数据锁定、存在业务规则、非明细组合或无数据成员权限等情况将无法回写。确定要全部回写吗？", "ForecastPlugin_37", "epm-eb-formplugin"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("writeAllConfirmCallBack", this));
                    break;
                case EVENT_REWRITE:
                    getPageCache().put("event_param", eventArgs);
                    this.getView().showConfirm(
                            ResManager.loadKDString("将对所选中行预测对象的预测值回写至数据库，覆盖已有数据。已数据锁定、存在业务规则、非明细组合或无数据成员权限等情况将无法回写。确定要回写吗？", "ForecastResultPlugin_0", "epm-eb-formplugin"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("writeConfirmCallBack", this));
                    break;
                case EVENT_EDIT_STATUS:
                    syncEditStatus(eventArgs);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            // Shows the exception message as an error notification.
            this.getView().showErrorNotification(ex.getMessage());
            log.error(ex.getMessage(), ex);
            // The clean event tells the component to drop its pending state after a failure.
            PredictCustomEvent.getInstance().sendCleanEvent(this.getView());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // Dimension config result. The returned dimension-to-member map replaces the sample of the
        // row saved under CURR_ROW_DATA. The sample name is rebuilt with that target's own views,
        // and only that row is sent back to the table.
        if ("configCloseCallback".equals(actionId) && e.getReturnData() instanceof Map) {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
            List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(getPageCache().get("dataset")));
            @SuppressWarnings({"unchecked", "rawtypes"})
            Map<String, String> allDimNum = (Map) e.getReturnData();
            String data = getPageCache().get(CURR_ROW_DATA);
            JSONObject json = JSON.parseObject(data);
            Integer rowIndex = json.getInteger("rowIndex");
            PredTarget target = JSON.parseObject(json.getString("target"), PredTarget.class);

            Map<String, Long> viewMap = PredictHelper.getViewMap(target.getDimView());

            target.setSampleNumber(JSON.toJSONString(allDimNum));
            target.setSampleName(this.setMemberNames(modelCache, dimensionList, allDimNum, viewMap));
            // 传递数据到数据表格
            PredictCustomEvent.getInstance().sendDataUpdateRow(this.getView(), rowIndex, target);
        }
        // Abnormal-period F7 result. Selected names are joined with commas for display, and the
        // numbers are stored as a JSON array. check later parses that array.
        if ("periodCloseCallback".equals(actionId) && e.getReturnData() instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) e.getReturnData();
            @SuppressWarnings({"unchecked", "rawtypes"})
            List<String> names = (List) selectedRows.stream().map(ListSelectedRow::getName).collect(Collectors.toList());
            List<String> numbers = selectedRows.stream().map(ListSelectedRow::getNumber).collect(Collectors.toList());
            String data = getPageCache().get(CURR_ROW_DATA);
            JSONObject json = JSON.parseObject(data);
            Integer rowIndex = json.getInteger("rowIndex");
            PredTarget target = JSON.parseObject(json.getString("target"), PredTarget.class);

            target.setUnPeriodName(StringUtils.join(names, ","));
            target.setUnPeriodNumber(JSON.toJSONString(numbers));
            // 传递数据到数据表格
            PredictCustomEvent.getInstance().sendDataUpdateRow(this.getView(), rowIndex, target);
        }
        // Start or end period F7 result. The callback id equals the event name, which tells the
        // two apart. Only the first selected row is used, and an empty selection is ignored.
        if ((actionId.equals(ForecastPluginConstants.Event.EVENT_SET_BP_START.getName()) || actionId.equals(ForecastPluginConstants.Event.EVENT_SET_BP_END.getName())) && e.getReturnData() instanceof ListSelectedRowCollection
                && ((ListSelectedRowCollection) e.getReturnData()).size() > 0) {
            ListSelectedRow row = ((ListSelectedRowCollection) e.getReturnData()).get(0);

            MemberDto memberDto = new MemberDto();
            // The primary key is sent as text so openPeriodF7Select can preselect it next time
            // without a number lookup.
            memberDto.setId(row.getPrimaryKeyValue().toString());
            memberDto.setName(row.getName());
            memberDto.setNumber(row.getNumber());

            if (actionId.equals(ForecastPluginConstants.Event.EVENT_SET_BP_START.getName())) {
                PredictCustomEvent.getInstance().sendDataBpStartEvent(this.getView(), memberDto);
            } else {
                PredictCustomEvent.getInstance().sendDataBpEndEvent(this.getView(), memberDto);
            }
        }
        // Factor page result: a non-empty JSON array of factors that replaces the component's
        // factor list as a whole.
        if ("paramFactorCloseCallback".equals(actionId) && e.getReturnData() instanceof String && StringUtils.isNotEmpty((String) e.getReturnData())) {
            String returnData = (String) e.getReturnData();
            List<PredFactor> factors = JSONObject.parseArray(returnData, PredFactor.class);
            PredictCustomEvent.getInstance().sendDataFactorsEvent(getView(), factors);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Only a Yes answer writes. The callback id decides between writing every successful
        // result and writing only the selected rows.
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();

        if (MessageBoxResult.Yes.equals(evt.getResult())) {
            if ("writeAllConfirmCallBack".equals(key)) {
                this.resultAllWrite();
            } else if ("writeConfirmCallBack".equals(key)) {
                this.resultWrite();
            }
        }
    }

    private void doCloseEvent() {
        // Closing triggers beforeClosed, where the docked or floating close logic runs.
        getView().close();
    }

    // 最大化/恢复
    private void doFullScreenEvent(boolean showFullScreen) {
        // Toggles the panel between maximized and side-by-side. False hides the parent's main
        // container and widens the panel to 100%. True shows the container again and sets the
        // panel to 702px. The canvas designer uses its splitcontainerap container, the three
        // report forms use flexpanelap8, and other parents only get the width change.
        IFormView parentView = this.getView().getParentView();
        String formId = this.getView().getParentView().getFormShowParameter().getFormId();
        if ("eb_analysiscanvas_design".equals(formId)) {
            parentView.setVisible(showFullScreen, "splitcontainerap");
        } else if ("bgm_rptpreparation".equals(formId) || "eb_executetask".equals(formId) || "eb_reportquery_new".equals(formId)) {
            // 切换表格显示
            parentView.setVisible(showFullScreen, "flexpanelap8");
        }
        // 调整列宽
        FlexPanelAp flex = new FlexPanelAp();
        flex.setKey("predictpanel");
        flex.setGrow(0);
        flex.setShrink(0);
        flex.setDirection("column");// 子项垂直布局
        flex.setWrap(false);// 子项不换行
        flex.setWidth(showFullScreen ? new LocaleString("702px") : new LocaleString("100%"));

        // Rebuilds predictpanel's metadata on the parent with grow and shrink set to 0, so the set
        // width is kept exactly.
        parentView.updateControlMetadata("predictpanel", flex.createControl());

        // Stores the opposite state. On the first event the cache is empty, so false is passed
        // (maximize) and "true" is stored; the next event restores.
        getPageCache().put("showFullScreen", String.valueOf(!showFullScreen));
        this.getView().sendFormAction(parentView);
        // After the size change, the component is asked to refresh its chart.
        PredictCustomEvent.getInstance().sendDataEvent(this.getView(), null, PropsDataType.REFRESH_CHART);
    }

    /**
     * Opens the modal dimension config page for one target row, seeded with its current sample
     * members and views. A row without a sample number does nothing. The result comes back through
     * configCloseCallback.
     */
    private void openDimConfigPage(String eventArgs) {
        JSONObject json = JSON.parseObject(eventArgs);
        PredTarget target = JSON.parseObject(json.getString("target"), PredTarget.class);
        String sampleNumber = target.getSampleNumber();
        if(StringUtils.isEmpty(sampleNumber)){
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_forecast_conf");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", String.valueOf(this.getModelId()));
        showParameter.setCustomParam("bizmodel", getPageCache().get("bizmodel"));
        showParameter.setCustomParam("dataset", getPageCache().get("dataset"));
        showParameter.setCustomParam("dim_member", sampleNumber);
        showParameter.setCustomParam("dim_view", target.getDimView());
        CloseCallBack closeCallBack = new CloseCallBack(this, "configCloseCallback");
        showParameter.setCloseCallBack(closeCallBack);

        // Saved so that configCloseCallback can find the row index and target after the modal
        // closes.
        getPageCache().put(CURR_ROW_DATA, eventArgs);
        getView().showForm(showParameter);
    }

    /**
     * 预测开始和结束期间打开期间F7
     *
     * @param eventName 事件名
     * @param eventArgs 事件参数
     */
    private void openPeriodF7Select(String eventName, String eventArgs) {
        // Opens a single-select BudgetPeriod F7 for the forecast start or end, scoped to the
        // cached business model and dataset, over the whole tree. The current choice is
        // preselected by id, or by number lookup when the id is empty.
        MemberDto memberDto = JSON.parseObject(eventArgs, MemberDto.class);

        String dimNumber = SysDimensionEnum.BudgetPeriod.getNumber();

        Long modelId = this.getModelId();
        Long bizModelId = IDUtils.toLong(getPageCache().get("bizmodel"));
        Long dataSetId = IDUtils.toLong(getPageCache().get("dataset"));

        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
        f7Param.setBusModelId(bizModelId);
        f7Param.setDatasetId(dataSetId);
        f7Param.setReturnAllData(true);
        f7Param.setCutTree(false);

        if (memberDto != null) {
            Long selectedId = IDUtils.toLong(memberDto.getId());
            // The default range built in initPredTimeRange carries only number and name, so the id
            // is resolved from the number.
            if (IDUtils.isEmptyLong(selectedId)) {
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
                Member member = modelCache.getMember(dimNumber, null, memberDto.getNumber());
                if (member != null) {
                    selectedId = member.getId();
                }
            }
            f7Param.setSelectId(selectedId);
        }
        // Using the event name as the callback id lets closedCallBack route the pick to the start
        // or the end.
        CloseCallBack closeCallBack = new CloseCallBack(this, eventName);
        NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
    }

    /**
     * 打开异常期间F7
     *
     * @param eventArgs
     */
    private void openUnPeriodF7(String eventArgs) {
        // The row args are cached before the empty-number check, so an early return still replaces
        // the cached row.
        getPageCache().put(CURR_ROW_DATA, eventArgs);
        JSONObject json = JSON.parseObject(eventArgs);
        PredTarget target = JSON.parseObject(json.getString("target"), PredTarget.class);
        // A row with no member numbers (no target chosen yet) cannot take abnormal periods.
        if (StringUtils.isEmpty(target.getNumber())) {
            return;
        }

        String dimNumber = SysDimensionEnum.BudgetPeriod.getNumber();

        Long modelId = this.getModelId();
        Long bizModelId = IDUtils.toLong(getPageCache().get("bizmodel"));
        Long dataSetId = IDUtils.toLong(getPageCache().get("dataset"));

        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
        f7Param.setBusModelId(bizModelId);
        f7Param.setDatasetId(dataSetId);
        f7Param.setReturnAllData(true);
        f7Param.setCutTree(false);
        // Multiple selection lets one target exclude several periods. The row's existing abnormal
        // periods are preselected by id.
        f7Param.setMultiSelect(true);
        f7Param.setSelectIds(this.getPeriodIds(modelId, dimNumber, target.getUnPeriodNumber()));
        NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, "periodCloseCallback"));
    }

    /**
     * Validates the guide, asks the remote PredictService to start a prediction, switches the
     * component to its progress view with the returned record id, and saves user-defined factors
     * for the dataset. On a failed check the component is cleaned and nothing runs.
     */
    private void startPredict(String eventArgs) {
        PredParam predParam = JSON.parseObject(eventArgs, PredParam.class);
        if (!check(predParam)) {
            PredictCustomEvent.getInstance().sendCleanEvent(getView());
            return;
        }

        Long modelId = this.getModelId();
        Long datasetId = IDUtils.toLong(getPageCache().get("dataset"));
        Long canvasId = IDUtils.toLong(getPageCache().get("canvasid"));
        Long sandboxId = IDUtils.toLong(getPageCache().get("sandboxid"));
        Long processId = IDUtils.toLong(getPageCache().get("processid"));
        String appId = "eb";
        // The app id for the remote call comes from ParamServiceHelper.queryParam for
        // BCS_SERVICE_APPID, with "eb" passed as the second argument.
        String _appId = ParamServiceHelper.queryParam( "BCS_SERVICE_APPID", appId);
        // The service receives the original eventArgs string, not the predParam that check
        // adjusted. The returned value is the new prediction record's id.
        long recordId = (long) DispatchServiceHelper.invokeBizService("epm", _appId, "PredictService", "predict", new Object[]{eventArgs, modelId, datasetId, 0L, processId, canvasId, sandboxId});
        JSONObject json = new JSONObject();
        json.fluentPut("componentName", "ing");
        json.fluentPut("recordId", String.valueOf(recordId));
        PredictCustomEvent.getInstance().sendDataEvent(getView(), json, PropsDataType.DOING_PREDICT);
        // Takes the auto-write flag. getPredictRecordInfo then logs the write and refreshes the
        // parent once the record completes, and beforeClosed reports it to the parent.
        getPageCache().put("isWrite", predParam.getAutoWrite().toString());

        // 将因素保存到历史记录中
        List<PredFactor> collect = predParam.getFactors().stream().filter(e -> StringUtils.isEmpty(e.getFactorId())).collect(Collectors.toList());
        PredictMemoryService.getInstance().save(datasetId, collect);

    }

    /**
     * Cancels the running record when its id parses to a non-empty long. Either way, the component
     * goes back to the setup view with the guide from the args, so the user's settings are kept.
     */
    private void cancelPredict(String eventArgs) {
        JSONObject json = JSON.parseObject(eventArgs);
        String recordId = json.getString("recordId");
        PredParam predParam = JSONObject.parseObject(json.getString("predictGuide"), PredParam.class);
        if (IDUtils.isNotEmptyLong(IDUtils.toLong(recordId))) {
            PredictRecordService.getInstance().cancel(IDUtils.toLong(recordId));
        }
        PredictCustomEvent.getInstance().sendDataInitEvent(this.getView(), predParam);
    }

    /**
     * Opens the modal factor page in add-new status. Opening an existing row passes that factor,
     * its index and the whole list. Adding passes the model id and the list. The edited list
     * returns through paramFactorCloseCallback.
     */
    private void openFactor(String eventName, String eventArgs) {
        JSONObject json = JSON.parseObject(eventArgs);
        List<PredFactor> factors = JSON.parseArray(json.getString("factors"), PredFactor.class);
        Integer rowIndex = json.getInteger("rowIndex");
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eb_predict_param_factor");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "paramFactorCloseCallback"));
        fsp.setStatus(OperationStatus.ADDNEW);
        if (eventName.equals(ForecastPluginConstants.Event.EVENT_OPEN_FACTOR.getName())) {
            // rowIndex must be a valid index into the parsed factors list.
            fsp.setCustomParam("factor", JSON.toJSONString(factors.get(rowIndex)));
            fsp.setCustomParam("rowIndex", rowIndex);
            fsp.setCustomParam("factors", json.getString("factors"));
        } else {
            fsp.setCustomParam("KEY_MODEL_ID", this.getModelId());
            fsp.setCustomParam("factors", json.getString("factors"));
        }
        getView().showForm(fsp);
    }

    /**
     * Rebuilds the factor list. It keeps the component's current factors first, then appends
     * configured factors matched by targets that have a data unit, then the dataset's remembered
     * factors. Repeats are dropped so that earlier entries win.
     */
    private void refreshFactor(String eventArgs) {
        JSONObject json = JSON.parseObject(eventArgs);
        List<PredFactor> factors = JSON.parseArray(json.getString("factors"), PredFactor.class);

        List<PredTarget> predTargetList = JSON.parseArray(json.getString("targets"), PredTarget.class);
        Long modelId = this.getModelId();
        Long datasetId = IDUtils.toLong(getPageCache().get("dataset"));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);

        // Targets with a null data unit are left out of matching. Each remaining target's member
        // JSON becomes a map.
        List<Map<String, String>> validDimNumList = predTargetList.stream().filter(e -> e != null && e.getDataUnit() != null)
                .map(e -> PredictHelper.json2Map(e.getNumber())).collect(Collectors.toList());
        Set<Long> targetIds = PredictParamTargetService.getInstance().matchParamTarget(modelId, datasetId, modelCache, dimensionList, validDimNumList);
        List<PredFactor> predFactors = PredictParamFactorService.getInstance().queryFactor(targetIds);
        factors.addAll(predFactors);
        List<PredFactor> memoryFactors = PredictMemoryService.getInstance().queryMemory(datasetId);
        factors.addAll(memoryFactors);
        List<PredFactor> distinctFactors = factors.stream()
                .collect(Collectors.collectingAndThen(Collectors.toCollection(LinkedHashSet::new), ArrayList::new));
        PredictCustomEvent.getInstance().sendDataFactorsEvent(getView(), distinctFactors);
    }

    /**
     * The cached event param is the bare record id here. Every successful result of the record is
     * loaded in full and written back.
     */
    private void resultAllWrite() {
        String recordId = getPageCache().get("event_param");
        DynamicObjectCollection dyObjs = PredictResultService.getInstance().querySuccessResult(IDUtils.toLong(recordId));
        List<Long> resultIds = dyObjs.stream().map(dyObj -> dyObj.getLong("id")).collect(Collectors.toList());
        List<PredModel> predModelList = PredictResultService.getInstance().query(resultIds);
        this.doResultWrite(IDUtils.toLong(recordId), predModelList);
    }

    /**
     * The cached event param is JSON whose ids array names the selected results. Each id is read
     * through toString and then IDUtils.toLong.
     */
    private void resultWrite() {
        JSONObject json = JSON.parseObject(getPageCache().get("event_param"));
        String recordId = json.getString("recordId");
        JSONArray ids = json.getJSONArray("ids");
        List<Long> resultIds = ids.stream().map(v -> IDUtils.toLong(v.toString())).collect(Collectors.toList());
        List<PredModel> predModelList = PredictResultService.getInstance().query(resultIds);
        doResultWrite(IDUtils.toLong(recordId), predModelList);
    }

    /**
     * Writes the given results using the model, dataset, canvas and sandbox stored on the
     * prediction record, not the page cache. It then logs the operation, marks isWrite and
     * refreshes the parent. An empty list writes nothing and only shows a tip.
     */
    private void doResultWrite(long recordId, List<PredModel> predModelList) {
        if (CollectionUtils.isNotEmpty(predModelList)) {
            PredictRecord record = PredictRecordService.getInstance().load(recordId);

            long modelId = record.getModel();
            long datasetId = record.getDataset();
            Long canvasId = record.getCanvasId();
            Long sandboxId = record.getSandboxId();
            WriteService.getInstance().write(modelId, datasetId, canvasId, sandboxId, predModelList);

            MultiLangEnumBridge opName = new MultiLangEnumBridge("预测回写数据", "ForecastPlugin_20", "epm-eb-formplugin");
            MultiLangEnumBridge opDescription = new MultiLangEnumBridge("预测数据回写到数据库。", "ForecastPlugin_21", "epm-eb-formplugin");

            OperationLogUtil.log(getView().getFormShowParameter().getAppId(), getView().getModel().getDataEntityType().getName(),
                    null, "forecast",
                    opName, opDescription, null);
            getView().showSuccessNotification(ResManager.loadKDString("回写成功。", "ForecastPlugin_22", "epm-eb-formplugin"));
            // Marks the session as having written data, so beforeClosed reports true to the
            // parent.
            getPageCache().put("isWrite", Boolean.TRUE.toString());
            refreshParentData();
        } else {
            getView().showTipNotification(ResManager.loadKDString("无预测数据，请先预测再回写。", "ForecastPlugin_36", "epm-eb-formplugin"));
        }
    }

    /**
     * Runs the checks in order and stops at the first failure, showing its tip. Targets must exist
     * and have hash ids. Start and end must be set, at the same level and in order, and span at
     * most 48 periods. The sample length must be set and large enough for lstm, and the sample
     * window must exist. Abnormal periods must share the start's level, and a fill type is needed
     * when any exist.
     */
    private boolean check(PredParam predParam) {
        if (CollectionUtils.isEmpty(predParam.getTargets())) {
            getView().showTipNotification(ResManager.loadKDString("请配置预测目标数据。", "ForecastPlugin_34", "epm-eb-formplugin"));
            return false;
        }
        // Rows without a hash id are blank placeholders. They are removed, and predParam keeps
        // only the filtered targets.
        List<PredTarget> targetList = predParam.getTargets().stream().filter(target -> StringUtils.isNotBlank(target.getHashId())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(targetList)) {
            getView().showTipNotification(ResManager.loadKDString("请配置预测目标数据。", "ForecastPlugin_34", "epm-eb-formplugin"));
            return false;
        }
        predParam.setTargets(targetList);
        MemberDto bpStart = predParam.getBpStart();
        if (bpStart == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择预测周期开始时间。", "ForecastPlugin_13", "epm-eb-formplugin"));
            return false;
        }
        MemberDto bpEnd = predParam.getBpEnd();
        if (bpEnd == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择预测周期结束时间。", "ForecastPlugin_14", "epm-eb-formplugin"));
            return false;
        }

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());

        String bgStartNumber = bpStart.getNumber();
        String bgEndNumber = bpEnd.getNumber();
        Member startMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, bgStartNumber);
        Member endMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, bgEndNumber);
        // Start and end must be at the same level, and the start's seq may not be after the end's.
        if (startMember.getLevel() != endMember.getLevel()) {
            getView().showTipNotification(ResManager.loadKDString("请选择相同层级的预测数据的开始和结束时间。", "ForecastPlugin_15", "epm-eb-formplugin"));
            return false;
        } else if (startMember.getSeq() > endMember.getSeq()) {
            getView().showTipNotification(ResManager.loadKDString("预测周期结束时间必须大于等于开始时间。", "ForecastPlugin_16", "epm-eb-formplugin"));
            return false;
        }
        // The period count is the size of the list getMemberBetween returns for start and end with
        // the flag true. Over 48 is rejected.
        List<Member> predBgList = modelCache.getMemberBetween(SysDimensionEnum.BudgetPeriod.getNumber(), startMember.getNumber(), endMember.getNumber(), true);

        if (predBgList.size() > 48) {
            getView().showTipNotification(ResManager.loadKDString("预测周期数量不能超过48。", "ForecastPlugin_35", "epm-eb-formplugin"));
            return false;
        }

        Integer sampleLen = predParam.getBpNum();//样本期数
        if (sampleLen == null) {
            getView().showTipNotification(ResManager.loadKDString("请设置样本数据期数。", "ForecastPlugin_40", "epm-eb-formplugin"));
            return false;
        }
        // For lstm the sample length must be at least twice the period count plus one. With 12
        // periods, 24 fails and 25 passes. Other algorithms skip this rule.
        if ("lstm".equals(predParam.getUseModel()) && sampleLen < predBgList.size() * 2 + 1) {
            getView().showTipNotification(ResManager.loadKDString("Lstm算法请设置样本数据期数>预测周期数量*2+1。", "ForecastPlugin_55", "epm-eb-formplugin"));
            return false;
        }
        // 样本开始期间为预测开始期间往前推样本期数
        Member sampleStartMember = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), bgStartNumber, -sampleLen);
        // 样本结束期间为预测开始期间的前一期
        Member sampleEndMember = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), bgStartNumber, -1);
        // A sample length reaching past the first available period gives a null offset member, and
        // the user is asked to shorten it.
        if (sampleStartMember == null || sampleEndMember == null) {
            getView().showTipNotification(ResManager.loadKDString("样本期间成员不存在，请调整样本数据期数。", "ForecastPlugin_24", "epm-eb-formplugin"));
            return false;
        }

        // Each target's abnormal periods are a JSON array of numbers. Each one must be at the same
        // level as the forecast start.
        for (PredTarget p : predParam.getTargets()) {
            String numbers = p.getUnPeriodNumber();
            if (StringUtils.isEmpty(numbers)) {
                continue;
            }
            List<String> members = JSON.parseArray(numbers, String.class);
            for (String number : members) {
                Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, number);
                if (member.getLevel() != startMember.getLevel()) {
                    getView().showTipNotification(ResManager.loadKDString("请选择与预测周期开始和结束时间相同层级的异常期间。",
                            "ForecastPlugin_39", "epm-eb-formplugin"));
                    return false;
                }
            }
        }

        // Abnormal periods on any target require unFill, which sets how their data is treated.
        if (predParam.getTargets().stream().anyMatch(p -> StringUtils.isNotEmpty(p.getUnPeriodNumber()))
                && StringUtils.isEmpty(predParam.getUnFill())) {
            getView().showTipNotification(ResManager.loadKDString("请选择异常期间的数据处理类型。", "ForecastPlugin_38", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Maps a JSON array of period numbers to member ids in the same order. Repeated ids collapse.
     * Blank input gives an empty set. Each number must still resolve to a member.
     */
    private Set<Long> getPeriodIds(Long modelId, String dimNumber, String numbers) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        if (StringUtils.isNotEmpty(numbers)) {
            List<String> numberList = JSON.parseArray(numbers, String.class);
            Set<Long> numberSet = new LinkedHashSet<>(numberList.size());
            numberList.forEach(e -> numberSet.add(modelCache.getMember(dimNumber, null, e).getId()));
            return numberSet;
        }
        return Collections.emptySet();
    }

    /**
     * Replaces the placeholder row at index with a target built from the clicked cell. The args
     * carry index, cellClickData and guideData. The cell must belong to the cached dataset, its
     * first member map must be a valid metric, and its hash must not match an existing target.
     * Names are then rebuilt and factors recalculated and sent back.
     */
    private void addOrReplaceTarget(String eventArgs) {
        JSONObject json = JSON.parseObject(eventArgs);
        Integer index = json.getInteger("index");
        DimInfoDto dimInfo = JSONObject.parseObject(json.getString("cellClickData"), DimInfoDto.class);
        // unitSetting is read again from the raw cellClickData JSON through
        // PredictHelper.getUnitSetting, replacing whatever the bean parse put there.
        dimInfo.setUnitSetting(PredictHelper.getUnitSetting(JSONObject.parseObject(json.getString("cellClickData")).getJSONObject("unitSetting")));
        PredParam predParam = JSONObject.parseObject(json.getString("guideData"), PredParam.class);

        Long modelId = dimInfo.getModelId();
        Long datasetId = dimInfo.getDatasetId();
        // Targets from another dataset are refused, because factors and names are computed against
        // the cached dataset.
        if (!Objects.equals(datasetId, IDUtils.toLong(getPageCache().get("dataset"))) ) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "数据集不同，请重新选择数据。", "PredictSidebarPlugin_0", "epm-eb-formplugin"));
            PredictCustomEvent.getInstance().sendCleanEvent(getView());
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        // 过滤无效成员
        List<Map<String, String>> memberInfoList = dimInfo.getMemberInfoList().stream().filter(Objects::nonNull)
                .collect(Collectors.toList());
        // Only the first non-null member map of the click is used. An empty click, or a first map
        // that is not a valid metric, just clears the selection.
        if (CollectionUtils.isEmpty(memberInfoList) || !isValidMetric(modelCache, memberInfoList.get(0))) {
            PredictCustomEvent.getInstance().sendCleanEvent(getView());// 清空选择
            return;
        }
        Map<String, String> allDimNum = memberInfoList.get(0);
        Long dimHashId = PredictHelper.calcDimHashId(dimensionList, allDimNum);

        List<PredTarget> targets = predParam.getTargets();

        // 已存在相同的预测目标
        if (targets.stream().filter(Objects::nonNull).anyMatch(e -> dimHashId.toString().equals(e.getHashId()))) {
            this.getView().showErrorNotification(ResManager.loadKDString("新增的预测目标已存在，请重新选择。",
                    "PredictSidebarPlugin_1", "epm-eb-formplugin"));
            PredictCustomEvent.getInstance().sendCleanEvent(getView());// 清空选择

            return;
        }
        Map<String, Pair<Boolean, String>> unitSetting = dimInfo.getUnitSetting();

        Map<String, String> dataUnitMap = PredictHelper.getDataUnitMap(unitSetting, dimInfo.getDataUnit());

        PredTarget predTarget = cellDataToTarget(dimHashId, dimInfo.getViewMap(), allDimNum,
                PredictHelper.getMetricUnit(allDimNum.get(SysDimensionEnum.Metric.getNumber()), dataUnitMap));

        // index must point inside the current target list. The slot is overwritten, not inserted.
        targets.set(index, predTarget);

        // The filtered list is new, but it holds the same target objects as predParam's list.
        // Names set by rebuildTargetList therefore appear in the parameters sent by calcFactor.
        targets = targets.stream().filter(target -> StringUtils.isNotBlank(target.getHashId())).collect(Collectors.toList());
        rebuildTargetList(modelCache, dimensionList, targets);
        calcFactor(predParam, modelId, datasetId, modelCache, dimensionList, targets, predParam.getFactors());
    }


    /**
     * Appends one target for each distinct valid member map in a multi-cell selection, in
     * selection order, skipping hashes already among the targets. If everything is invalid the
     * selection is cleared. If everything is a duplicate, an error is shown. The rest matches
     * addOrReplaceTarget.
     */
    private void batchAddTarget(String eventArgs) {
        JSONObject json = JSON.parseObject(eventArgs);
        DimInfoDto dimInfo = JSONObject.parseObject(json.getString("cellClickData"), DimInfoDto.class);
        dimInfo.setUnitSetting(PredictHelper.getUnitSetting(JSONObject.parseObject(json.getString("cellClickData")).getJSONObject("unitSetting")));
        PredParam predParam = JSONObject.parseObject(json.getString("guideData"), PredParam.class);

        Long modelId = dimInfo.getModelId();
        Long datasetId = dimInfo.getDatasetId();

        if (!Objects.equals(datasetId, IDUtils.toLong(getPageCache().get("dataset"))) ) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "数据集不同，请重新选择数据。", "PredictSidebarPlugin_0", "epm-eb-formplugin"));
            PredictCustomEvent.getInstance().sendCleanEvent(getView());
            return;
        }

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        // 过滤无效成员且相同hash的不添加,目标为有序
        LinkedHashMap<Long, Map<String, String>> dimHashMap = dimInfo.getMemberInfoList().stream()
                .filter(e -> e != null && isValidMetric(modelCache, e))
                .collect(Collectors.toMap(v -> PredictHelper.calcDimHashId(dimensionList, v), p -> p, (k1, k2) -> k2, LinkedHashMap::new));
        if (MapUtils.isEmpty(dimHashMap)) {
            PredictCustomEvent.getInstance().sendCleanEvent(getView());// 清空选择
            return;
        }
        List<PredTarget> targets = predParam.getTargets();
        List<PredTarget> predTargetList = new ArrayList<>(dimHashMap.size());
        Map<String, Long> viewMap = dimInfo.getViewMap();

        String dataUnit = dimInfo.getDataUnit();
        // 指标数据单位设置
        Map<String, Pair<Boolean, String>> unitSetting = dimInfo.getUnitSetting();
        // 当前指标数据单位map
        Map<String, String> dataUnitMap = PredictHelper.getDataUnitMap(unitSetting, dataUnit);


        for (Map.Entry<Long, Map<String, String>> dimHash : dimHashMap.entrySet()) {

            Long dimHashId = dimHash.getKey();
            // 跳过已存在的预测目标
            if (!targets.stream().filter(Objects::nonNull).noneMatch(e -> dimHashId.toString().equals(e.getHashId()))) {
                continue;
            }
            Map<String, String> allDimNum = dimHash.getValue();

            PredTarget predTarget = cellDataToTarget(dimHashId, viewMap, allDimNum,
                    PredictHelper.getMetricUnit(allDimNum.get(SysDimensionEnum.Metric.getNumber()), dataUnitMap));
            predTargetList.add(predTarget);
        }
        // 所有hash都重复了
        if (CollectionUtils.isEmpty(predTargetList)) {
            this.getView().showErrorNotification(ResManager.loadKDString("新增的预测目标已存在，请重新选择。",
                    "PredictSidebarPlugin_1", "epm-eb-formplugin"));
            PredictCustomEvent.getInstance().sendCleanEvent(getView());// 清空选择
            return;
        }
        // Added to predParam's own list, so the new targets are in the parameters sent back.
        targets.addAll(predTargetList);

        targets = targets.stream().filter(target -> StringUtils.isNotBlank(target.getHashId())).collect(Collectors.toList());
        rebuildTargetList(modelCache, dimensionList, targets);
        calcFactor(predParam, modelId, datasetId, modelCache, dimensionList, targets, predParam.getFactors());
    }


    /**
     * The args are the whole guide after a row was deleted. Only the factors are recalculated for
     * the remaining targets, and everything is sent back.
     */
    private void delRowTarget(String eventArgs) {
        PredParam predParam = JSONObject.parseObject(eventArgs, PredParam.class);

        Long modelId = this.getModelId();
        Long datasetId = IDUtils.toLong(getPageCache().get("dataset"));

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        this.calcFactor(predParam, modelId, datasetId, modelCache, dimensionList,
                predParam.getTargets(), predParam.getFactors());
    }

    private void syncEditStatus(String eventArgs) {
        JSONObject jsonObject = JSONObject.parseObject(eventArgs);
        Boolean rowEdit = jsonObject.getBoolean("rowEdit");
        Boolean batchEdit = jsonObject.getBoolean("batchEdit");
        // False only when both rowEdit and batchEdit are true; any other pair gives true.
        boolean editStatus = !(rowEdit && batchEdit);
        cacheEditStatus(editStatus);
    }

    private void cacheEditStatus(boolean status) {
        getPageCache().put("editStatus", String.valueOf(status));
    }

    /**
     * A missing or blank entry means not editing. Boolean.parseBoolean returns true only for
     * "true" in any letter case.
     */
    private boolean getEditStatus() {
        String str = getPageCache().get("editStatus");
        if (StringUtils.isNotBlank(str)) {
            try {
                return Boolean.parseBoolean(str);
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Recomputes factors: configured factors matched by targets that have a data unit, then the
     * user-defined factors (no factorId) from the old list, with repeats dropped. Old [F1 with id,
     * C1 without] and new targets matching F2 give [F2, C1], because configured F1 is dropped
     * unless matched again. The full guide is then re-sent as an init event.
     */
    private void calcFactor(PredParam predParam, Long modelId, Long datasetId, IModelCacheHelper modelCache,
                          List<Dimension> dimensionList, List<PredTarget> predTargetList, List<PredFactor> oldFactors) {

        List<Map<String, String>> validDimNumList = predTargetList.stream()
                .filter(e -> e != null && e.getDataUnit() != null)
                .map(e -> PredictHelper.json2Map(e.getNumber()))
                .collect(Collectors.toList());

        Set<Long> targetIds = PredictParamTargetService.getInstance().matchParamTarget(modelId, datasetId, modelCache, dimensionList, validDimNumList);
        List<PredFactor> predFactors = PredictParamFactorService.getInstance().queryFactor(targetIds);
        // 自定义因素加到最后
        List<PredFactor> customFactor = oldFactors.stream().filter(e -> StringUtils.isEmpty(e.getFactorId())).collect(Collectors.toList());
        predFactors.addAll(customFactor);
        List<PredFactor> distinctFactors = predFactors.stream()
                .collect(Collectors.collectingAndThen(Collectors.toCollection(LinkedHashSet::new), ArrayList::new));

        predParam.setFactors(distinctFactors);

        PredictCustomEvent.getInstance().sendDataInitEvent(this.getView(), predParam);
    }

    /**
     * Builds a bare target with hash, member JSON, unit and view JSON. Name and sample are filled
     * later by rebuildTargetList.
     */
    private PredTarget cellDataToTarget(Long dimHashId, Map<String, Long> dimViewMap, Map<String, String> allDimNum, String dataUnit) {
        PredTarget predTarget = new PredTarget();
        predTarget.setHashId(dimHashId.toString());
        predTarget.setNumber(JSON.toJSONString(allDimNum));
        predTarget.setDataUnit(dataUnit);
        predTarget.setDimView(JSONObject.toJSONString(dimViewMap));

        return predTarget;
    }

    /**
     * Recomputes every target's name from dimensions that vary across all targets. Adding a target
     * whose Entity differs therefore lengthens every existing name. Samples are filled only where
     * sampleNumber is null, so samples edited through the config page are kept. Default DataType
     * and Version come from the saved settings.
     */
    private void rebuildTargetList(IModelCacheHelper modelCache, List<Dimension> dimensionList, List<PredTarget> targets) {

        List<Map<String, String>> validDimNumList = targets.stream()
                .filter(Objects::nonNull)
                .map(e -> PredictHelper.json2Map(e.getNumber()))
                .collect(Collectors.toList());

        Long modelId = this.getModelId();

        List<String> nameSortDimList = calcNameSortDim(validDimNumList);
        Map<String, String> dimFromSettingParam = this.getDimFromSettingParam(null, modelId);
        targets.forEach(target -> {
            if (target == null) {
                return;
            }
            Map<String, String> allDimNum = PredictHelper.json2Map(target.getNumber());
            Map<String, Long> dimViewMap = PredictHelper.getViewMap(target.getDimView());
            List<String> memberName = new ArrayList<>(nameSortDimList.size());
            nameSortDimList.forEach(dimNumber -> {
                String memberNum = allDimNum.get(dimNumber);
                Member member = modelCache.getMember(dimNumber, dimViewMap.get(dimNumber), memberNum);
                memberName.add(member == null ? "" : member.getName());
            });
            target.setName(StringUtils.join(memberName, ","));
            if (target.getSampleNumber() == null) {
                Map<String, String> sampleDimNumMap = new HashMap<>(allDimNum);
                sampleDimNumMap.putAll(dimFromSettingParam);
                target.setSampleName(this.setMemberNames(modelCache, dimensionList, sampleDimNumMap, dimViewMap));
                target.setSampleNumber(JSON.toJSONString(sampleDimNumMap));
            }
        });
    }

    /**
     * The args are the bare record id. While the record is incomplete, the latest data is
     * requested through queryPredictData and the view stays on progress. Once complete, the
     * component switches to results, and with auto-write on, the write is logged and the parent
     * refreshed.
     */
    private void getPredictRecordInfo(String recordId) {
        boolean complete = PredictRecordService.getInstance().isComplete(IDUtils.toLong(recordId));
        if (!complete) {
            queryPredictData(IDUtils.toLong(recordId));
        }
        JSONObject result = new JSONObject();
        result.fluentPut("componentName", complete ? "result" : "ing");
        result.fluentPut("complete", complete);
        PredictCustomEvent.getInstance().sendDataEvent(getView(), result, PropsDataType.RECORD_INFO);
        if (complete && Boolean.parseBoolean(getPageCache().get("isWrite"))) {
            MultiLangEnumBridge opName = new MultiLangEnumBridge("预测回写数据", "ForecastPlugin_20", "epm-eb-formplugin");
            MultiLangEnumBridge opDescription = new MultiLangEnumBridge("预测数据自动回写到数据库", "ForecastPlugin_23", "epm-eb-formplugin");

            OperationLogUtil.log(getView().getFormShowParameter().getAppId(), getView().getModel().getDataEntityType().getName(),
                    null, "forecast",
                    opName, opDescription, null);
            refreshParentData();
        }
    }

    /**
     * Loads one page of a record's results and wraps each model with its target hash and name,
     * unit text, an inactive flag and, for successful models, the x-axis labels. The page, guide
     * and i18n strings are sent in one PREDICT_RESULT event.
     */
    private void queryPredictResult(String recordId, Integer page, PredParam predParam) {
        Long modelId = this.getModelId();
        List<PredModel> predModelList = PredictResultService.getInstance().queryRecordResult(modelId, IDUtils.toLong(recordId), page);
        List<JSONObject> resultData = predModelList.stream().map(predModel -> {
            JSONObject targetMem = new JSONObject().fluentPut("hashId", String.valueOf(predModel.getDimHash()))
                    .fluentPut("name", predModel.getName());
            JSONObject dataObj = new JSONObject();
            dataObj.put("predModel", predModel);
            dataObj.put("targets", targetMem);
            dataObj.put("dataUnitStr", PredictHelper.getDataUnitStr(predModel.getDataUnit()));
            dataObj.put("active", false);
            if (ForecastConstants.Status.SUCCESS.getValue().equals(predModel.getStatus())) {
                // The x-axis lists the sample periods and then the predicted ones. For example, 24
                // samples and 6 predictions give 30 labels.
                List<String> timeRangeList = ForecastChartHelper.formatTime(predModel.getSampleIndexList(), predModel.getPeriodType());
                timeRangeList.addAll(ForecastChartHelper.formatTime(predModel.getPredIndexList(), predModel.getPeriodType().intValue()));
                dataObj.put("xAxis", timeRangeList);
            }
            return dataObj;
        }).collect(Collectors.toList());

        JSONObject result = new JSONObject();
        result.fluentPut("componentName", "result");
        result.fluentPut("recordId", recordId);
        result.fluentPut("page", page);
        // hasNextPage is true when the same record has results on the following page.
        result.fluentPut("hasNextPage", !PredictResultService.getInstance().queryRecordResult(modelId, IDUtils.toLong(recordId), page + 1).isEmpty());
        result.fluentPut("resultData", resultData);
        result.fluentPut("predictGuide", predParam);
        result.fluentPut("i18n", PredictSideBarI18N.getInstance().getI18NData());
        PredictCustomEvent.getInstance().sendDataEvent(getView(), result, PropsDataType.PREDICT_RESULT);

    }

    /**
     * Looks up the previous prediction for one target in the same model, scheme, process and
     * canvas as the given record. If the record or the earlier result is missing, an error is
     * shown and the selection cleared. dimHashId must parse as a long.
     */
    private void queryPrevResult(String eventArgs) {
        JSONObject param = JSON.parseObject(eventArgs);
        String recordId = param.getString("recordId");
        String dimHashId = param.getString("dimHashId");
        JSONObject dataObj = new JSONObject();
        PredictRecord predictRecord = PredictRecordService.getInstance().load(IDUtils.toLong(recordId));
        if (predictRecord != null) {
            PredModel prevPredModel = PredictRecordService.getInstance().queryPrevData(predictRecord.getModel(),
                    Long.parseLong(dimHashId), predictRecord.getSchemeId(), predictRecord.getProcessId(), predictRecord.getCanvasId());
            if (prevPredModel == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("不存在上次预测结果。",
                        "PredictSidebarPlugin_2", "epm-eb-formplugin"));
                PredictCustomEvent.getInstance().sendCleanEvent(getView());// 清空选择
                return;
            }

            dataObj.put("predModel", prevPredModel);
            // Only a successful earlier result gets x-axis labels, built the same way as in
            // queryPredictResult.
            if (ForecastConstants.Status.SUCCESS.getValue().equals(prevPredModel.getStatus())) {
                List<String> timeRangeList = ForecastChartHelper.formatTime(prevPredModel.getSampleIndexList(), prevPredModel.getPeriodType());
                timeRangeList.addAll(ForecastChartHelper.formatTime(prevPredModel.getPredIndexList(), prevPredModel.getPeriodType().intValue()));
                dataObj.put("xAxis", timeRangeList);
            }
            JSONObject result = new JSONObject();
            result.fluentPut("recordId", recordId);
            result.fluentPut("dimHashId", dimHashId);
            result.fluentPut("resultData", dataObj);
            PredictCustomEvent.getInstance().sendDataEvent(getView(), result, PropsDataType.PREV_RESULT);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("不存在上次预测结果。",
                    "PredictSidebarPlugin_2", "epm-eb-formplugin"));
            PredictCustomEvent.getInstance().sendCleanEvent(getView());// 清空选择
        }
    }

    /**
     * Sends the diff data that PredictRecordService returns for this record and target. Both ids
     * must parse as longs, or customEvent's catch handles the failure.
     */
    private void queryCurrDataAndDiff(String eventArgs) {
        JSONObject param = JSON.parseObject(eventArgs);
        String recordId = param.getString("recordId");
        String dimHashId = param.getString("dimHashId");
        JSONObject result = PredictRecordService.getInstance().queryCurrDataAndDiff(Long.parseLong(recordId), Long.parseLong(dimHashId));
        PredictCustomEvent.getInstance().sendDataEvent(getView(), result, PropsDataType.DIFF_DATA);
    }

    // 预测指令做后台任务
    private void dispatch(String eventArgs) {
        // Turns the prediction into a real-time background job that runs PredictTask. The job
        // carries the record id, the guide, the parent page and form ids, and the context ids from
        // the page cache. It then registers the task for background monitoring and closes this
        // panel.
        JSONObject param = JSON.parseObject(eventArgs);

        // 后台任务监控
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId(getView().getFormShowParameter().getAppId());
        jobInfo.setJobType(JobType.REALTIME);

        Long canvasId = IDUtils.toLong(getPageCache().get("canvasid"));
        Long templateId = IDUtils.toLong(getPageCache().get("templateId"));

        String predictGuide = param.getString("predictGuide");
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.epm.eb.business.forecast.PredictTask");
        Map<String, Object> params = new HashMap<>();
        params.put("time", 80);
        params.put("recordId", param.getString("recordId"));
        params.put("predictGuide", predictGuide);
        params.put("pageId", this.getView().getParentView().getPageId());
        params.put("formId", this.getView().getParentView().getFormShowParameter().getFormId());
        params.put("modelId", IDUtils.toLong(getPageCache().get("model")));
        params.put("dataSetId", IDUtils.toLong(getPageCache().get("dataset")));
        params.put("canvasId", canvasId);
        params.put("sandboxId", IDUtils.toLong(getPageCache().get("sandboxid")));
        params.put("schemeId", IDUtils.toLong(getPageCache().get("schemeid")));
        params.put("processId", IDUtils.toLong(getPageCache().get("processid")));
        params.put("taskProcessId", IDUtils.toLong(getPageCache().get("taskprocessid")));
        params.put("processType", getPageCache().get("processtype"));
        params.put("templateId", templateId);

        PredParam predParam = JSONObject.parseObject(predictGuide, PredParam.class);

        // The job name is the canvas name when a canvas id exists, otherwise the template's name,
        // followed by an underscore and the start and end period names. The template row must
        // exist for templateId.
        if (IDUtils.isNotEmptyLong(canvasId)) {
            String canvasName = AnalysisCanvasService.getInstance().queryName(canvasId);
            jobInfo.setName(ResManager.loadResFormat("%1%2%3至%4", "PredictSidebarPlugin_3", "epm-eb-formplugin",
                    new Object[]{canvasName, "_", predParam.getBpStart().getName(), predParam.getBpEnd().getName()}));
        } else {
            DynamicObject template = QueryServiceHelper.queryOne("eb_templateentity", "name", new QFilter("id", "=", templateId).toArray());
            jobInfo.setName(ResManager.loadResFormat("%1%2%3至%4", "PredictSidebarPlugin_3", "epm-eb-formplugin",
                    new Object[]{template.getString("name"), "_", predParam.getBpStart().getName(), predParam.getBpEnd().getName()}));
        }
        jobInfo.setParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        String taskId = ScheduleServiceHelper.dispatch(jobInfo);
        doTranBackground(taskId, jobInfo, closeCallBack);
        // Closing right after dispatch runs beforeClosed, so the parent gets its layout back while
        // the task continues.
        this.getView().close();

    }

    private void doTranBackground(String taskId, JobInfo jobInfo, CloseCallBack closeCallBack) {
        // A blank task id means nothing was scheduled, and no monitoring is set up.
        if (!StringUtils.isBlank(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
            jobFormInfo.setParentPageId(this.getView().getPageId());
            jobFormInfo.setCanBackground(Boolean.TRUE);
            // Linked to this page and its root, allowed to run in the background, with a 60 * 60
            // timeout, the taskcloseback callback and a click handler class.
            jobFormInfo.setTimeout(60 * 60);
            jobFormInfo.setCloseCallBack(closeCallBack);

            jobFormInfo.setClickClassName("kd.epm.eb.formplugin.forecast.task.PredictTaskClick");

            // A monitor thread starts only for a task that is not yet registered, so one task
            // never gets two subscribers.
            if (!TaskClientProxy.isExistTask(taskId)) {
                TaskClientProxy.addTask(this.getView(), jobFormInfo, taskInfo);

                BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
                ThreadPools.executeOnce("BOSSchedule-task-background-monitor", subscriber);
            }
        }
    }

    // 处理父页面发来的单元格选择消息
    public void dealMsg(CommandParam command) {
        // A cell click from the canvas designer already carries a DimInfoDto. Any other command is
        // read as a report selection. Its first param is a map of ids and units, while members and
        // views come from the spreadsheet selection.
        DimInfoDto dimInfo;
        if ("cellClick".equals(command.getOperation())
                && "eb_analysiscanvas_design".equals(this.getView().getParentView().getFormShowParameter().getFormId())) {
            dimInfo = (DimInfoDto) command.getParam().get(0);
        } else {
            Map<String, Object> params = (Map<String, Object>) command.getParam().get(0);
            dimInfo = new DimInfoDto();
            dimInfo.setModelId((Long) params.get("modelId"));
            dimInfo.setDatasetId((Long) params.get("dataSetId"));
            dimInfo.setTemplateId((Long) params.get("templateId"));
            dimInfo.setDataUnit((String) params.get("dataunit"));
            dimInfo.setUnitSetting((Map<String, Pair<Boolean, String>>) params.get("unitSetting"));
            ReportEditHelper reportEditHelper = new ReportEditHelper(getView());
            List<String> selectedRange = reportEditHelper.getSelectedRange();
            Triple<Map<String, Long>, Map<String, Map<String, Long>>, Map<String, Map<String, Long>>> viewByRange = reportEditHelper.getDimensionViewByRange(selectedRange);

            // 编辑状态下，选择区域同一维度存在多个视图时提示
            if (getEditStatus() && (!viewByRange.getMiddle().isEmpty() || !viewByRange.getRight().isEmpty())) {
                if (reportEditHelper.existsMultiView(viewByRange.getMiddle()) || reportEditHelper.existsMultiView(viewByRange.getRight())) {
                    this.getView().showTipNotification(ResManager.loadKDString("选择的报表区域同一维度存在多个视图，请分开选择。",
                            "PredictSidebarPlugin_4", "epm-eb-formplugin"));
                    return;
                }
            }

            // As in setInitData, views come from the first selected range only.
            dimInfo.setViewMap(reportEditHelper.getDimensionViewByCell(selectedRange.get(0)));
            dimInfo.setMemberInfoList(reportEditHelper.getMemberMapByRange(selectedRange));
        }

        Long modelId = dimInfo.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Map<String, String>> memberInfoList = dimInfo.getMemberInfoList().stream().filter(Objects::nonNull).collect(Collectors.toList());
        // The Account member of the first non-null row supplies the display name. That row must
        // have an Account member the cache can resolve.
        Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, memberInfoList.get(0).get(SysDimensionEnum.Account.getNumber()));
        dimInfo.setMemberInfo(ImmutableMap.of(SysDimensionEnum.Account.getNumber(), member.getName()));

        List<Dimension> dimensionList = modelCache.getDimensionList(dimInfo.getDatasetId());
        // The first row's hash is sent with the serialized DimInfoDto in the cell-click event.
        Long dimHashId = PredictHelper.calcDimHashId(dimensionList, memberInfoList.get(0));

        JSONObject json = new JSONObject();
        json.fluentPut("dimInfo", JSONObject.toJSONString(dimInfo))
                .fluentPut("dimHashId", dimHashId.toString());
        PredictCustomEvent.getInstance().sendCellClickData(getView(), json);
    }

    /**
     * Asks the parent form to reload its data through a refreshData command with no arguments.
     */
    private void refreshParentData() {
        String formId = this.getView().getParentView().getFormShowParameter().getFormId();
        CommandParam cmd = new CommandParam("eb_predict_sidebar", formId, "refreshData", new Object[]{});
        sendMsg(this.getView(), cmd);
    }

    /**
     * 查询数据
     */
    private void queryPredictData(Long recordId) {
        // Fetches data through the remote service only while the record is still predicting. The
        // app id is looked up the same way as in startPredict.
        if (PredictRecordService.getInstance().isPredict(recordId)) {
            String appId = "eb";
            String _appId = ParamServiceHelper.queryParam( "BCS_SERVICE_APPID", appId);
            DispatchServiceHelper.invokeBizService("epm", _appId, "PredictService", "queryPredictData", new Object[]{recordId});
        }
    }

}
