/*
 * Shows, in a child view opened from a report or an analysis canvas, which business rule computes
 * a cell and how: it finds the rule whose left side matches the cell's dimension members, formats
 * the member values, and rebuilds label and flex-panel metadata for the rule header, a clickable
 * path and the formula. Clicking a formula member either fills the entry grid with that member's
 * dimensions or traces into the rule that feeds it. Each traced rule links back to its
 * predecessor, so the whole chain is one object. The page cache holds two JSON entries:
 * "ReportShowBizRuleBo" is the tail of the longest stored chain, and "CurrentReportShowBizRuleBo"
 * is the rule on screen. When a cell has no direct rule but has non-leaf members, a detail grid of
 * leaf cells opens and the chosen row resumes through closedCallBack under "btnok". The parent
 * view's rule panel is hidden or shown through the parent's plugins.
 */
package kd.epm.eb.formplugin.rulemanage.reportshowbizrule;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.pojo.CellPojo;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.pojo.OlapPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.MapPlusUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasDesignPlugin;
import kd.epm.eb.formplugin.report.query.ReportQueryListPagePlugin;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.rulemanage.RelationGraphService;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicEntryEntityUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.utils.rule.FunctionServiceHelper;
import kd.epm.eb.olap.service.ShowBizRuleUtils;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportShowBizRulePlugin2 extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(ReportShowBizRulePlugin2.class);

    //规则编码
    private static final String rulenumbertap = "rulenumbertap";
    //规则名
    private static final String rulenametap = "rulenametap";
    //关闭
    private static final String btn_closeruleshow = "btn_closeruleshow";
    //层次结构-名字预标识
    private static final String showpath_pre = "showpath-name";
    //成员信息展示实体
    private static final String bizrulemembshowentity = "bizrulemembshowentity";
    //成员信息事实展示-成员预列
    private static final String entity_col_pre = "bizruledim";
    //路径展示panel区域
    private static final String bizshowpathpanel = "bizshowpathpanel";
    //公式展示panel区域
    private static final String formulashowpanel = "formulashowpanel";
    //选中的维度成员名字标签预标识
    private static final String fromultMemb_pre = "formult`";


    /**
     * Filled lazily by getMetricCellStyleInfoList from the "metricCellStyleInfo" custom form
     * parameter; null means it has not been read yet, and an empty list means the parameter was
     * absent.
     */
    public List<MetricCellStyleInfo> metricCellStyleInfoList;

    /**
     * Only fixed controls are registered here; the labels built at run time for formula members
     * and path steps get their click listener in onGetControl.
     */
    @Override
    public void registerListener(EventObject e) {
        try {
            this.addItemClickListeners("toolbarap");
            this.addClickListeners(rulenumbertap, btn_closeruleshow,"relation_graph","relation_data_tracking");
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this,"ReportShowBizRulePlugin2#registerListener",ex);
        }

    }


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            // allDimNum maps dimension number to member number for the report cell. The empty
            // member key and isFromReport true make the resolved rule the root of a new chain.
            Map<String, String> allDimNums = (Map<String, String>)this.getView().getFormShowParameter().getCustomParam("allDimNum");
            viewComputeProcess4BizRuleMem("",allDimNums,getModelId(),true);
        }catch (Exception ex){
            CommonServiceHelper.dealException(this,"ReportShowBizRulePlugin2#afterCreateNewData",ex);
        }

    }

    /**
     * Cast straight from the custom parameter, so the result is null when the opener did not pass
     * "modelId".
     */
    @Override
    public Long getModelId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
    }

    public Long getDataSetId() {
        return (Long)this.getView().getFormShowParameter().getCustomParam("dataSetId");
    }

    public Long getTemplateId() {
        return ObjUtils.getLong(this.getView().getFormShowParameter().getCustomParam("templateId"));
    }

    public Long getAnalysisCanvasId() {
        return (Long)this.getView().getFormShowParameter().getCustomParam("analysisCanvasId");
    }

    private Long getAnalysisBoxId() {
        return ObjUtils.getLong(this.getView().getFormShowParameter().getCustomParam("analysisBoxId"));
    }

    /**
     * Returns a context only when both the canvas id and the box id were passed; if either is
     * missing, callers receive null.
     */
    public AnalysisContext getAnalysisContext() {
        Long canvasId = getAnalysisCanvasId();
        Long boxId = getAnalysisBoxId();
        if (canvasId != null && boxId != null) {
            return new AnalysisContext(canvasId,boxId);
        }
        return null;
    }
    @Override
    public void click(EventObject evt) {
        try {
            String controlKey = ((Control) evt.getSource()).getKey();
            // Member labels are keyed "<memberKey>-names" or "<memberKey>-val" by
            // createRuleMembPanel, and cutting at the first "-" recovers the member key. For that
            // reason a member key must not itself contain "-". The "names" label only shows the
            // member in the grid, and the value label traces into the rule behind it.
            if (controlKey.startsWith(fromultMemb_pre)) {//查看成员的时候
                //名称或者值，名称只展示、值查看明细
                if (controlKey.endsWith("names")) {
                    showBizRuleMembInfo2Entity(controlKey.substring(0,controlKey.indexOf("-")));
                } else {
                    showBizRuleMembFormultInfo(controlKey.substring(0,controlKey.indexOf("-")));
                }
                return;
            }
            //规则
            if (controlKey.equals(rulenumbertap)) {
                showBizRuleInfoForm();
                return;
            }
            //关闭
            if (btn_closeruleshow.equals(controlKey)) {
                // The parent's rule panel is hidden before this view closes, so the parent is not
                // left showing a panel for a closed view.
                changeSplRuleStatus(true, true);
                this.getView().close();
                return;
            }
            if (controlKey.startsWith(showpath_pre)) {//表头路径跳转
                // Path labels are keyed "showpath-name_<rule number>" by createLabelAp. The prefix
                // has no "_", so everything after the first "_" is the rule number, even when the
                // number itself contains underscores.
                String ruleNum = controlKey.substring(controlKey.indexOf("_") + 1);
                showBizRuleInfoFromPath(ruleNum);
                return;
            }
            if ("relation_graph".equals(controlKey)) {
                ReportShowBizRuleBo reportShowBizRuleBo = this.getCurrentReportShowBizRuleBoFromCache();
                // The graph opens only for a rule with a real id; a null or zero id does nothing.
                if (reportShowBizRuleBo != null && reportShowBizRuleBo.getId() != null && reportShowBizRuleBo.getId() != 0) {
                    RelationGraphService.openRelationGraphByRuleIdLong(this.getView(), reportShowBizRuleBo.getId());
                }
                return;
            }
            if ("relation_data_tracking".equals(controlKey)) {
                ReportShowBizRuleBo reportShowBizRuleBo = this.getCurrentReportShowBizRuleBoFromCache();
                if (reportShowBizRuleBo != null) {
                    AnalysisContext analysisContext = this.getAnalysisContext();
                    if (analysisContext != null) {
                        // The canvas context is placed in this view's page cache before the graph
                        // opens.
                        getView().getPageCache().put("AnalysisContext", JSON.toJSONString(analysisContext));
                    }
                    // Tracking starts from the first rule of the chain, so the graph covers the
                    // whole traced path and not only the step on screen.
                    reportShowBizRuleBo = getRootReportShowBizRuleBo(reportShowBizRuleBo);
                    RelationGraphService.openRelationGraphByReportShowBizRuleBo(this.getView(), reportShowBizRuleBo, getModelId());
                } else {
                    getView().showTipNotification(ResManager.loadKDString("匹配到的规则为空", "ReportShowBizRulePlugin_11", "epm-eb-formplugin"));
                }
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this,"ReportShowBizRulePlugin2#click",e);
        }

    }

    /**
     * Follows the before links back to the rule with no predecessor; null input returns null, and
     * the recursion depth equals the chain length.
     */
    public static ReportShowBizRuleBo getRootReportShowBizRuleBo(ReportShowBizRuleBo reportShowBizRuleBo) {
        if (reportShowBizRuleBo == null || reportShowBizRuleBo.getBeforeReportShowBizRuleBo() == null) {
            return reportShowBizRuleBo;
        }
        ReportShowBizRuleBo beforeReportShowBizRuleBo = reportShowBizRuleBo.getBeforeReportShowBizRuleBo();
        return getRootReportShowBizRuleBo(beforeReportShowBizRuleBo);
    }

    /**
     * Looks for the key among the right-side members first and then the left member; when nothing
     * matches, the grid keeps its current content.
     */
    public void showBizRuleMembInfo2Entity(String ruleMembKey) {
        ReportShowBizRuleBo reportShowBizRuleBo = this.getCurrentReportShowBizRuleBoFromCache();
        if (reportShowBizRuleBo == null) {
            return;
        }
        List<ReportShowBizRuleMemberBo> rightMembers = reportShowBizRuleBo.getRightMembers();
        for (ReportShowBizRuleMemberBo rightMember : rightMembers) {
            if (!ruleMembKey.equals(rightMember.getMemberKey())) {
                continue;
            }
            //展示信息
            showBizRuleMembInfo2Entity(rightMember);
            return;
        }
        ReportShowBizRuleMemberBo leftMember = reportShowBizRuleBo.getLeftMember();
        if (ruleMembKey.equals(leftMember.getMemberKey())) {
            showBizRuleMembInfo2Entity(leftMember);
        }
    }

    //查看路径
    public void showBizRuleInfoFromPath(String ruleNum) {
        ReportShowBizRuleBo reportShowBizRuleBoFromCache = this.getReportShowBizRuleBoFromCache();
        ReportShowBizRuleBo reportShowBizRuleBo = this.getBeforeReportShowBizRuleBo(reportShowBizRuleBoFromCache, ruleNum);
        if (reportShowBizRuleBo == null) {
            this.getView().showTipNotification(ResManager.loadKDString("获取公式失败。", "ReportShowBizRulePlugin_1", "epm-eb-formplugin"));
            return;
        }
        this.showFlexPanelAp(reportShowBizRuleBo);
        this.cacheCurrentReportShowBizRuleBo(reportShowBizRuleBo);
    }

    /**
     * Walks from the given rule toward the root and returns the first rule whose number equals
     * ruleNum, ignoring case; returns null if the walk ends without a match.
     */
    public static ReportShowBizRuleBo getBeforeReportShowBizRuleBo(ReportShowBizRuleBo reportShowBizRuleBoFromCache, String ruleNum) {
        if (reportShowBizRuleBoFromCache == null) {
            return null;
        }
        if (reportShowBizRuleBoFromCache.getNumber().equalsIgnoreCase(ruleNum)) {
            return reportShowBizRuleBoFromCache;
        }
        return getBeforeReportShowBizRuleBo(reportShowBizRuleBoFromCache.getBeforeReportShowBizRuleBo(), ruleNum);

    }

    public void showBizRuleInfoForm() {
        ReportShowBizRuleBo reportShowBizRuleBo = this.getCurrentReportShowBizRuleBoFromCache();
        if (reportShowBizRuleBo == null) {
            return;
        }
        // Opens the current rule's definition read-only, by its id.
        OpenRulePojo openRulePojo = new OpenRulePojo();
        openRulePojo.setReadonlyBoolean(true);
        openRulePojo.singleRuleIdLong(reportShowBizRuleBo.getId());
        RuleUtils.openRule(this.getView(), openRulePojo);
    }

    //查看选中维度成员内容
    public void showBizRuleMembFormultInfo(String ruleMembKey) {
        ReportShowBizRuleBo reportShowBizRuleBo = this.getCurrentReportShowBizRuleBoFromCache();
        if (reportShowBizRuleBo == null) {
            return;
        }
        //规则右侧维度成员内容对象
        List<ReportShowBizRuleMemberBo> rightMembers = reportShowBizRuleBo.getRightMembers();
        for (ReportShowBizRuleMemberBo rightMember : rightMembers) {
            if (!ruleMembKey.equals(rightMember.getMemberKey())) {
                continue;
            }
            //当前成员是否支持回溯
            if (!rightMember.isCanTraceBack()) {
                this.getView().showTipNotification(ResManager.loadKDString("该成员不可继续追溯", "ReportShowBizRulePlugin_3", "epm-eb-formplugin"));
                continue;
            }
            // isFromReport false makes showContent append the found rule to the current chain,
            // instead of starting a new chain.
            viewComputeProcess4BizRuleMem(ruleMembKey,rightMember.getDimNumberToMemberNumber(),this.getModelId(),false);
        }

    }

    //区域查看：点击规则中的成员，查看右侧规则信息
    public void viewComputeProcess4BizRuleMem(String ruleMembKey,Map<String, String> cellDimNumberToMemberNumberMap,long modelId,boolean isFromReport) {
        ReportShowBizRuleBo targetBizObj = this.getBizRuleObjByDimMembs(cellDimNumberToMemberNumberMap,modelId);
        if (targetBizObj != null) {
            //把规则放到缓存中，流程节点引用上
            showContent(targetBizObj,isFromReport,ruleMembKey);
            return;
        }

        DynamicEntryEntityPojo dynamicEntryEntityPojo = LambdaUtils.get(() -> {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            // The Account member's dataset decides the business model used for every member lookup
            // below, so the map must hold an Account member that the model cache knows.
            String accountMemberNumberString = cellDimNumberToMemberNumberMap.get(SysDimensionEnum.Account.getNumber());
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemberNumberString);
            Long busModelByDataSet = modelCacheHelper.getBusModelByDataSet(accountMember.getDatasetId());
            // True at the first member that exists and is not a leaf; members the cache cannot
            // find are skipped. When every member is a leaf, there is nothing to break down and no
            // grid is opened.
            Boolean existNotLeafMemberBoolean = LambdaUtils.get(() -> {
                for (Map.Entry<String, String> entry : cellDimNumberToMemberNumberMap.entrySet()) {
                    String dimNumber = entry.getKey();
                    Member member = modelCacheHelper.getMemberByAnyView(busModelByDataSet, dimNumber, entry.getValue());
                    if (member != null && !member.isLeaf()) {
                        return true;
                    }
                }
                return false;
            });
            if (!existNotLeafMemberBoolean) {
                return null;
            }
            OlapPojo olapPojo = new OlapPojo();
            olapPojo.setModelIdLong(this.getModelId());
            olapPojo.setDimensionAndMemberNumberMap(cellDimNumberToMemberNumberMap);
            olapPojo.setLeafMemberBoolean(true);
            olapPojo.setRefFuncFlag(false);
            List<CellPojo> cellPojoList = ShowBizRuleUtils.getCellPojoList(olapPojo,this.getAnalysisContext());
            if (CollectionUtils.isEmpty(cellPojoList)) {
                return null;
            }
            DynamicEntryEntityPojo entryPojo = new DynamicEntryEntityPojo();
            int cellCount = cellPojoList.size();
            List<Map<String, String>> rowMapList = new ArrayList<>(cellCount);
            entryPojo.setRowMapList(rowMapList);
            // A TreeSet orders the dimension columns by dimension number, so the header order does
            // not depend on the order of the cells' maps.
            Set<String> dimensionNumberStringSet = new TreeSet<>();
            // reportShowBizRuleBoList, ruleIdLongList and rowMapList grow in step, one entry per
            // cell. Rows without a rule get null in both lists, so a selected row index from the
            // grid addresses the right rule directly.
            List<ReportShowBizRuleBo> reportShowBizRuleBoList = new ArrayList<>(cellCount);
            List<Long> ruleIdLongList = new ArrayList<>(cellCount);
            for (CellPojo cellPojo : cellPojoList) {
                Map<String, String> dimensionAndMemberStringMap = cellPojo.getDimensionAndMemberStringMap();
                // Insertion order keeps "value" as the first key of each row, ahead of the
                // dimension columns and "match_rule".
                Map<String, String> rowMap = new LinkedHashMap<>(16);
                rowMap.put("value", cellPojo.getValueString());
                rowMapList.add(rowMap);
                dimensionAndMemberStringMap.forEach((keyString, valueString) -> {
                    dimensionNumberStringSet.add(keyString);
                    rowMap.put(keyString, modelCacheHelper.getMemberByAnyView(busModelByDataSet, keyString, valueString).getName());
                });
                ReportShowBizRuleBo reportShowBizRuleBo = this.getBizRuleObjByDimMembs(dimensionAndMemberStringMap,modelId);
                reportShowBizRuleBoList.add(reportShowBizRuleBo);
                if (reportShowBizRuleBo == null) {
                    ruleIdLongList.add(null);
                    rowMap.put("match_rule", ResManager.loadKDString("无", "ReportShowBizRulePlugin_10", "epm-eb-formplugin"));
                } else {
                    ruleIdLongList.add(reportShowBizRuleBo.getId());
                    rowMap.put("match_rule", reportShowBizRuleBo.getNumber());
                }
            }
            // The rule ids travel to the grid form as a JSON string under
            // "ruleIdLongListJsonString".
            entryPojo.setParamMap(MapPlusUtils.getStringMap("ruleIdLongListJsonString", JsonUtils.getJsonString(ruleIdLongList)));
            ReportShowBizRulePojo reportShowBizRulePojo = new ReportShowBizRulePojo();
            reportShowBizRulePojo.setFromReportBoolean(isFromReport);
            reportShowBizRulePojo.setReportShowBizRuleBoList(reportShowBizRuleBoList);
            reportShowBizRulePojo.setRuleMembKeyString(ruleMembKey);
            // The rule list, member key and origin flag are stored in Base64 form under this
            // class's name before the grid opens, because closedCallBack runs in a later request
            // and reads them back from the page cache.
            CacheUtils.put(this.getPageCache(), ReportShowBizRulePojo.class.getName(), SerializationUtils.serializeToBase64(reportShowBizRulePojo));
            // The size is two fixed columns, "value" and "match_rule", plus one column per
            // dimension; for example, six dimensions give eight headers.
            Map<String, String> headerMap = Maps.newLinkedHashMapWithExpectedSize(2 + dimensionNumberStringSet.size());
            headerMap.put("value", ResManager.loadKDString("值", "RelationGraphPlugin_58", "epm-eb-formplugin"));
            entryPojo.setPageTitleString(ResManager.loadKDString("明细数据", "RelationGraphPlugin_79", "epm-eb-formplugin"));
            StylePojo stylePojo = new StylePojo();
            stylePojo.setHeightString("600px");
            stylePojo.setWidthString("880px");
            entryPojo.setStylePojo(stylePojo);
            for (String dimensionNumberString : dimensionNumberStringSet) {
                Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                headerMap.put(dimensionNumberString, dimension.getName());
            }
            headerMap.put("match_rule", ResManager.loadKDString("涉及规则", "ReportShowBizRulePlugin_9", "epm-eb-formplugin"));
            entryPojo.setHeaderMap(headerMap);
            // Only the matched-rule column is rendered as a hyperlink.
            entryPojo.setHyperLinkHeaderStringSet(Sets.newHashSet("match_rule"));
            entryPojo.setClassNameString(ReportShowBizRuleDynamicInterfaceImpl.class.getName());
            return entryPojo;
        });
        if (dynamicEntryEntityPojo == null) {
            IFormView parentView = this.getView().getParentView();
            parentView.showTipNotification(ResManager.loadKDString("暂无可匹配的规则。", "ReportShowBizRulePlugin_4", "epm-eb-formplugin"));
            // The tip is raised on the parent view, so the parent's pending actions are sent
            // explicitly; otherwise the tip would not reach the client from this child request.
            this.getView().sendFormAction(parentView);
            return;
        }
        dynamicEntryEntityPojo.setMustSelectBoolean(true);
        String parentFormId = this.getView().getParentView().getFormShowParameter().getFormId();
        // Both paths call changeSplRuleStatus(false, true) before opening the grid. For parents
        // other than the report query and analysis canvas forms, (true, false) is also sent after
        // opening.
        if ("eb_reportquery_new".equals(parentFormId) || "eb_analysiscanvas_design".equals(parentFormId)) {
            this.changeSplRuleStatus(false, true);
            DynamicEntryEntityUtils.openDynamicEntryEntity(getView(), dynamicEntryEntityPojo, new CloseCallBack(this, btnok));
            return;
        }
        this.changeSplRuleStatus(false, true);
        DynamicEntryEntityUtils.openDynamicEntryEntity(getView(), dynamicEntryEntityPojo, new CloseCallBack(this, btnok));
        this.changeSplRuleStatus(true, false);
    }

    /**
     * Action id tying the detail grid's CloseCallBack to the matching case in closedCallBack.
     */
    private static final String btnok = "btnok";

    /**
     * Values are formatted before caching, so the cached rule holds the display values, and each
     * member's raw value sits in originValue. A rule reached from the report starts a new chain. A
     * traced rule is linked to the current rule through the clicked member key, and it replaces
     * the stored chain only when checkContains finds no identical step there.
     */
    public void showContent(ReportShowBizRuleBo targetBizObj,boolean isFromReport,String ruleMembKey) {
        this.changeSplRuleStatus(false, true);
        handleValueFormat(targetBizObj);
        if (isFromReport) {
            this.cacheReportShowBizRuleBo(targetBizObj);
        } else {
            ReportShowBizRuleBo reportShowBizRuleBoFromCache = this.getReportShowBizRuleBoFromCache();
            ReportShowBizRuleBo currentReportShowBizRuleBo = this.getCurrentReportShowBizRuleBoFromCache();
            if (currentReportShowBizRuleBo != null) {
                targetBizObj.setBeforeRightMemberKey(ruleMembKey);
                targetBizObj.setBeforeReportShowBizRuleBo(currentReportShowBizRuleBo);
            }
            if (!checkContains(reportShowBizRuleBoFromCache, currentReportShowBizRuleBo, targetBizObj)) {
                this.cacheReportShowBizRuleBo(targetBizObj);
            }
        }
        this.showFlexPanelAp(targetBizObj);
        this.cacheCurrentReportShowBizRuleBo(targetBizObj);
    }

    public void changeSplRuleStatus(boolean hiddenBoolean, boolean handleVisible) {
        IFormView parentView = this.getView().getParentView();
        // Forwards the two flags to whichever of the four known parent plugin types is present;
        // other plugins are ignored. This needs a parent view that exposes a FormViewPluginProxy.
        FormViewPluginProxy proxy = (FormViewPluginProxy) parentView.getService(FormViewPluginProxy.class);
        proxy.getPlugIns().forEach(e -> {
            if (e instanceof ReportPreparationListPlugin) {
                ((ReportPreparationListPlugin) e).getReportProcessPlugin().changeSplRuleStatus(hiddenBoolean, handleVisible);
            } else if (e instanceof BgTaskExecutePlugin) {
                ((BgTaskExecutePlugin) e).getReportProcessPlugin().changeSplRuleStatus(hiddenBoolean, handleVisible);
            } else if (e instanceof ReportQueryListPagePlugin) {
                ((ReportQueryListPagePlugin) e).getReportProcessPlugin().changeSplRuleStatus(hiddenBoolean, handleVisible);
            } else if (e instanceof AnalysisCanvasDesignPlugin) {
                ((AnalysisCanvasDesignPlugin) e).showRulePanel(hiddenBoolean);
            }
        });
        // The parent's control changes were made from this child view's request, so they are
        // pushed to the parent explicitly.
        this.getView().sendFormAction(parentView);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        try {
            super.closedCallBack(closedCallBackEvent);
            String actionIdString = closedCallBackEvent.getActionId();
            // Only "btnok" is handled; other action ids fall through without effect.
            switch (actionIdString) {
                case btnok:
                    LambdaUtils.run(() -> {
                        String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
                        if (org.apache.commons.lang3.StringUtils.isBlank(jsonString)) {
                            return;
                        }
                        DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue(jsonString, DynamicEntryEntityPojo.class);
                        List<Integer> outputSelectRowIndexIntegerList = dynamicEntryEntityPojo.getOutputSelectRowIndexIntegerList();
                        // Exactly one selected row is required; no selection or several rows
                        // return silently.
                        if (CollectionUtils.isEmpty(outputSelectRowIndexIntegerList) || outputSelectRowIndexIntegerList.size() != 1) {
                            return;
                        }
                        ReportShowBizRulePojo reportShowBizRulePojo = SerializationUtils.deSerializeFromBase64(CacheUtils.get(this.getPageCache(), ReportShowBizRulePojo.class.getName()));
                        if (reportShowBizRulePojo == null || CollectionUtils.isEmpty(reportShowBizRulePojo.getReportShowBizRuleBoList())) {
                            IFormView parentView = this.getView().getParentView();
                            parentView.showTipNotification(ResManager.loadKDString("暂无可匹配的规则。", "ReportShowBizRulePlugin_4", "epm-eb-formplugin"));
                            this.getView().sendFormAction(parentView);
                            return;
                        }
                        // The selected row index is used directly as a list position, which
                        // depends on the grid rows being in the same order as
                        // reportShowBizRuleBoList.
                        ReportShowBizRuleBo reportShowBizRuleBo = reportShowBizRulePojo.getReportShowBizRuleBoList().get(outputSelectRowIndexIntegerList.get(0));
                        // A null entry is a row whose matched rule was shown as "无".
                        if (reportShowBizRuleBo == null) {
                            IFormView parentView = this.getView().getParentView();
                            parentView.showTipNotification(ResManager.loadKDString("暂无可匹配的规则。", "ReportShowBizRulePlugin_4", "epm-eb-formplugin"));
                            this.getView().sendFormAction(parentView);
                            return;
                        }
                        // Resumes with the stored origin flag and member key, so a picked row
                        // behaves as a direct match from the same place would have.
                        this.showContent(reportShowBizRuleBo, reportShowBizRulePojo.getFromReportBoolean(), reportShowBizRulePojo.getRuleMembKeyString());
                    });
                    break;
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this,"ReportShowBizRulePlugin2#closedCallBack",e);
        }

    }


    /**
     * Rewrites the display value of every right member and the left member that carries a Metric
     * member. Only the first metric in the member's set is used, and non-numeric metrics keep
     * their raw value. For a currency metric with a data unit, 1234500 with unit "4" becomes
     * 1234500 / 10^4 = 123.45. The result is then formatted with HALF_UP rounding.
     */
    public void handleValueFormat(ReportShowBizRuleBo targetBizObj) {
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        //规则左侧内容对象
        ReportShowBizRuleMemberBo leftMember = targetBizObj.getLeftMember();
        //规则右侧维度成员内容对象
        List<ReportShowBizRuleMemberBo> rightMembers = targetBizObj.getRightMembers();

        // Copying the right members keeps the rule's own list from gaining the left member.
        LinkedList<ReportShowBizRuleMemberBo> needHandleValueBo = Lists.newLinkedList(rightMembers);
        needHandleValueBo.add(leftMember);
        for (ReportShowBizRuleMemberBo memberBo : needHandleValueBo) {
            Map<String, Set<String>> dimToMemMap = memberBo.getDimToMemMap();
            Set<String> metricNumbers = dimToMemMap.get(SysDimensionEnum.Metric.getNumber());
            if (CollectionUtils.isEmpty(metricNumbers)) {
                continue;
            }
            String metricNum = metricNumbers.iterator().next();
            Object olapValue = memberBo.getValue();
            // The raw value is kept before any rewrite, so originValue holds the unscaled,
            // unformatted value.
            memberBo.setOriginValueObject(olapValue);
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, metricNum);
            LambdaUtils.run(() -> {
                //如果不是数字类型指标：文本、日期、单选（结果）类型，不重写值
                if (!MetricDataTypeEnum.isNumber(member.getDatatype())) {
                    return;
                }
                String dataUnit = this.getDataUnit();
                //如果是金额类型。根据单位转换
                Object dataUnitValue = olapValue;
                if (MetricDataTypeEnum.CURRENCY.getIndex().equals(member.getDatatype()) && dataUnit != null) {
                    //计算：当前数字 / (10^计量单位)
                    BigDecimal changeFactor = BigDecimal.TEN.pow(Integer.parseInt(dataUnit));
                    BigDecimal dataUnitValueBigDecimal = ConvertUtils.toDecimal(dataUnitValue);
                    if (dataUnitValueBigDecimal == null) {
                        return;
                    }
                    // Dividing by a power of ten always terminates, so divide without a scale
                    // cannot throw for a non-terminating quotient.
                    dataUnitValue = dataUnitValueBigDecimal.divide(changeFactor);
                }
                MetricCellStyleInfo metricCellStyleInfo = this.getMetricCellStyleInfo(metricNum);
                //设置值小数点规则
                if (metricCellStyleInfo == null) {
                    // A style passed in by the opener takes precedence; the stored default is read
                    // only when none matches this metric.
                    metricCellStyleInfo = this.getDefaultMetricStyle(member);
                }
                if (metricCellStyleInfo != null) {
                    String fm = metricCellStyleInfo.getFm();
                    //对dataUnitValue格式化
                    DecimalFormat decimalFormat = new DecimalFormat(fm);
                    //四舍五入模式
                    decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                    BigDecimal dataUnitValueBigDecimal = ConvertUtils.toDecimal(dataUnitValue);
                    if (dataUnitValueBigDecimal == null) {
                        return;
                    }
                    // With pattern "0.00", 123.455 gives "123.46". With a rate pattern ending in
                    // "%", DecimalFormat multiplies by 100, so 0.1234 with "0.00%" gives "12.34%".
                    dataUnitValue = decimalFormat.format(dataUnitValueBigDecimal);
                }
                memberBo.setValue(dataUnitValue);
            });
        }

    }

    /**
     * Linear search for the first style whose metric number equals metricNum; null input or no
     * match gives null.
     */
    public MetricCellStyleInfo getMetricCellStyleInfo(String metricNum) {
        if (metricNum == null) {
            return null;
        }
        List<MetricCellStyleInfo> metricCellStyleInfoList = this.getMetricCellStyleInfoList();
        if (metricCellStyleInfoList != null) {
            for (MetricCellStyleInfo metricCellStyleInfo : metricCellStyleInfoList) {
                if (metricCellStyleInfo.getMetricNumber().equals(metricNum)) {
                    return metricCellStyleInfo;
                }
            }
        }
        return null;

    }

    public List<MetricCellStyleInfo> getMetricCellStyleInfoList() {
        if (metricCellStyleInfoList == null) {
            // A missing parameter caches an empty list, so later calls skip the parameter lookup.
            String metricCellStyleInfo = (String)this.getCustomFormParam("metricCellStyleInfo");
            if (metricCellStyleInfo != null) {
                metricCellStyleInfoList = JsonUtils.readValue(metricCellStyleInfo, new TypeReference<List<MetricCellStyleInfo>>() {
                });
            } else {
                metricCellStyleInfoList = new ArrayList<>(1);
            }
        }
        return metricCellStyleInfoList;
    }

    /**
     * Reads the metric's data type and decimal count from epm_metricmembertree for this model and
     * metric number, and turns the decimal count into a format pattern. Rate metrics get a
     * trailing "%".
     */
    public MetricCellStyleInfo getDefaultMetricStyle(Member member) {
        QFilter modelFilter = new QFilter("model", "=", getModelId());
        QFilter numberFilter = new QFilter("number", "=", member.getNumber());

        DynamicObject metricObj = QueryServiceHelper.queryOne("epm_metricmembertree",
                "id,name,number,datatype,decimalnum", new QFilter[]{modelFilter, numberFilter});

        MetricCellStyleInfo metricCellStyleInfo = new MetricCellStyleInfo();
        metricCellStyleInfo.setMetricNumber(metricObj.getString("number"));
        metricCellStyleInfo.setDatatype(metricObj.getInt("datatype"));
        String fm = MetricUtils.decimal2FormatStr(metricObj.getInt("decimalnum"));

        if (MetricDataTypeEnum.RATE.getIndex().equals(metricObj.getString("datatype"))) {
            fm = fm + "%";
        }
        metricCellStyleInfo.setFm(fm);
        return metricCellStyleInfo;
    }

    //检测路径是否包含重复元素
    public static boolean checkContains(ReportShowBizRuleBo reportShowBizRuleBoFromCache, ReportShowBizRuleBo currentReportShowBizRuleBo, ReportShowBizRuleBo nextReportShowBizRuleBo) {
        if (reportShowBizRuleBoFromCache != null && currentReportShowBizRuleBo != null && nextReportShowBizRuleBo != null &&
                reportShowBizRuleBoFromCache.getBeforeReportShowBizRuleBo() != null) {
            if (reportShowBizRuleBoFromCache.getId().equals(nextReportShowBizRuleBo.getId()) &&
                    reportShowBizRuleBoFromCache.getBeforeRightMemberKey().equals(nextReportShowBizRuleBo.getBeforeRightMemberKey()) &&
                    reportShowBizRuleBoFromCache.getBeforeReportShowBizRuleBo().getId().equals(currentReportShowBizRuleBo.getId())) {
                return true;
            }
            return checkContains(reportShowBizRuleBoFromCache.getBeforeReportShowBizRuleBo(), currentReportShowBizRuleBo, nextReportShowBizRuleBo);
        }
        return false;
    }


    /**
     * Parsed anew from JSON on each call. With no current entry, it falls back to the tail of the
     * stored chain.
     */
    public ReportShowBizRuleBo getCurrentReportShowBizRuleBoFromCache() {
        String reportShowBizRuleBo = this.getPageCache().get("CurrentReportShowBizRuleBo");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(reportShowBizRuleBo)) {
            return JsonUtils.readValue(reportShowBizRuleBo, ReportShowBizRuleBo.class);
        }
        return this.getReportShowBizRuleBoFromCache();
    }

    public void cacheCurrentReportShowBizRuleBo(ReportShowBizRuleBo reportShowBizRuleBo) {
        // The whole before chain is written with the rule, and the path and tracking code read
        // those links back from this entry.
        this.getPageCache().put("CurrentReportShowBizRuleBo", JsonUtils.getJsonString(reportShowBizRuleBo));
    }

    public ReportShowBizRuleBo getReportShowBizRuleBoFromCache() {
        String reportShowBizRuleBo = this.getPageCache().get("ReportShowBizRuleBo");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(reportShowBizRuleBo)) {
            return JsonUtils.readValue(reportShowBizRuleBo, ReportShowBizRuleBo.class);
        }
        return null;
    }

    public void cacheReportShowBizRuleBo(ReportShowBizRuleBo reportShowBizRuleBo) {
        // Replaces the stored chain; showBizRowShowPath draws the path from this entry.
        this.getPageCache().put("ReportShowBizRuleBo", JsonUtils.getJsonString(reportShowBizRuleBo));
    }


    //根据维度成员获取规则对象
    public ReportShowBizRuleBo getBizRuleObjByDimMembs(Map<String, String> cellDimNumberToMemberNumberPair,long modelIdLong) {
        //查询相关的规则
        if (cellDimNumberToMemberNumberPair.get(SysDimensionEnum.BudgetPeriod.getNumber()).equals("_")) {
            return null;
        }
        //当前单元格的维度成员是否是叶子节点（对于自定义维度，都是叶子的；对于指标维度，需要结合指标配置数据是否是叶子）
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        Long busModelByDataSet = modelCacheHelper.getBusModelByDataSet(getDataSetId());
        List<RuleDto> ruleDtos = RuleCacheService.getInstance().listRuleFromLocalCache(busModelByDataSet).getRuleDtoList();
        boolean cellIsLeaf = ShowBizRuleUtils.leafBoolean(cellDimNumberToMemberNumberPair, modelCacheHelper,busModelByDataSet);
        //当前维度是否包含虚拟维度成员
        boolean containsVirtualMember = ShowBizRuleUtils.containVirtualMemberBoolean(cellDimNumberToMemberNumberPair, modelCacheHelper);

        for (RuleDto ruleDto : ruleDtos) {
            //左侧节点
            Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
            //如果右侧成员包含在规则中，则产生公式
            //此成员是否是规则中是叶子？
            if (ShowBizRuleUtils.hasRelationBoolean(cellDimNumberToMemberNumberPair, leftMembers, cellIsLeaf,ruleDto.getLeafFeature())) {
                //包含虚拟维度成员且规则为叶子规则时，不产生规则
                if (containsVirtualMember && ruleDto.getLeafFeature() == LeafFeature.LEAF) {
                    return null;
                }
                //解析并且生成规则对象
                return this.getBizRuleObjByDimMembs(modelIdLong,cellDimNumberToMemberNumberPair, ruleDto, this.getAnalysisContext(),busModelByDataSet);
            }
        }
        return null;

    }


    /**
     * The business model id is stored on the result because getExprPanels uses it later to find
     * the rule in the rule cache.
     */
    public ReportShowBizRuleBo getBizRuleObjByDimMembs(long modelIdLong, Map<String, String> cellDimNumberToMemberNumberPair, RuleDto ruleDto, AnalysisContext analysisContext, Long busModelByDataSet) {
        ReportShowBizRuleBo reportShowBizRuleBo = ShowBizRuleUtils.createReportShowBizRuleBo(modelIdLong, this.getTemplateId(), cellDimNumberToMemberNumberPair, ruleDto,analysisContext);
        reportShowBizRuleBo.setBusModelByDataSet(busModelByDataSet);
        return reportShowBizRuleBo;
    }


    //产生公式的panel对象
    public void showFlexPanelAp(ReportShowBizRuleBo reportShowBizRuleBo) {
        //规则根据 规则id 去查询规则注释
        Label label = getControl(rulenumbertap);
        label.setText(reportShowBizRuleBo.getNumber());
        String descriptionString = LambdaUtils.get(() -> {
            Long ruleIdLong = reportShowBizRuleBo.getId();
            if (ObjUtils.nullOrZero(ruleIdLong)) {
                return null;
            }
            EbBizruleset ebBizruleset = OrmBuilder.clazz(EbBizruleset.class)
                    .field("fdescription")
                    .whereEqual("fid", ruleIdLong)
                    .getTarget();
            if (ebBizruleset == null) {
                return null;
            }
            return ebBizruleset.getDescriptionString();
        });
        if (StringUtils.isBlank(descriptionString)) {
            descriptionString = ResManager.loadKDString("无", "ReportShowBizRulePlugin2_2", "epm-eb-formplugin");
        }
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(rulenumbertap);
        Tips tips = new Tips();
        tips.setTriggerType("hover");
        tips.setType("text");
        tips.setPlace("top");
        tips.setIsConfirm(false);
        tips.setShowIcon(true);
        tips.setContent(new LocaleString(descriptionString));
        tips.setTitle(new LocaleString(ResManager.loadKDString("规则注释", "ReportShowBizRulePlugin2_1", "epm-eb-formplugin")));
        labelAp.setCtlTips(tips);
        // Rebuilding the label's metadata is what attaches the tooltip; setting the text alone
        // does not add it.
        this.getView().updateControlMetadata(labelAp.getKey(), labelAp.createControl());


        label = getControl(rulenametap);
        label.setText(reportShowBizRuleBo.getName());
        //路径
        this.showBizRowShowPath(reportShowBizRuleBo);
        //公式区域展示
        this.showMainFlexPanelAp(reportShowBizRuleBo);
        //左侧成员内容聚焦
        showBizRuleMembInfo2Entity(reportShowBizRuleBo.getLeftMember());

    }

    /**
     * Fills row 0 of the entry grid, which must already exist. Dataset dimensions map in order to
     * columns bizruledim1, bizruledim2 and so on. A dataset with 12 dimensions fills bizruledim1
     * to bizruledim12 with "number(name)", or "-" for an unknown member, and hides bizruledim13 to
     * bizruledim20. Null input does nothing.
     */
    public void showBizRuleMembInfo2Entity(ReportShowBizRuleMemberBo reportShowBizRuleMemberBo) {
        if (reportShowBizRuleMemberBo != null) {
            Long dataSetId = reportShowBizRuleMemberBo.getDataSetId();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            Long busModelByDataSet = modelCacheHelper.getBusModelByDataSet(dataSetId);
            //当前数据集
            String[] dimensionNums = modelCacheHelper.getDimensionNums(dataSetId);
            Map<String, String> dimNumberToMemberNumber = reportShowBizRuleMemberBo.getDimNumberToMemberNumber();
            DynamicObject row = this.getModel().getEntryRowEntity(bizrulemembshowentity, 0);
            for (int i = 0; i < dimensionNums.length; i++) {
                String dimensionNum = dimensionNums[i];
                String colKey = entity_col_pre + (i + 1);
                String memberNumber = dimNumberToMemberNumber.get(dimensionNum);
                Member member = modelCacheHelper.getMemberByAnyView(busModelByDataSet, dimensionNum, memberNumber);
                if (member != null) {
                    row.set(colKey, member.getNumber() + "(" + member.getName() + ")");
                } else {
                    row.set(colKey, "-");
                }
                TextEdit textEdit = (TextEdit) this.getControl(colKey);
                textEdit.setCaption(new LocaleString(modelCacheHelper.getDimension(dimensionNum).getName()));
                textEdit.setVisible(null, true);
            }
            if (dimensionNums.length < 20) {
                List<String> colKeys4hide = new ArrayList<>(16);
                for (int i = dimensionNums.length + 1; i <= 20; i++) {
                    colKeys4hide.add(entity_col_pre + i);
                }
                this.getView().setVisible(false, colKeys4hide.toArray(new String[0]));
            }
            this.getView().updateView(bizrulemembshowentity);
        }

    }


    //表头路过公式加载
    public void showBizRowShowPath(ReportShowBizRuleBo currentReportShowBizRuleBo) {
        FlexPanelAp pathAp = new FlexPanelAp();
        pathAp.setKey(bizshowpathpanel);

        ReportShowBizRuleBo reportShowBizRuleBo = this.getReportShowBizRuleBoFromCache();
        List<LabelAp> labelAps = new ArrayList<>(10);
        addLabelAp(reportShowBizRuleBo, currentReportShowBizRuleBo, labelAps);
        Collections.reverse(labelAps);
        if (labelAps.size() > 0) {
            LabelAp labelAp = labelAps.get(labelAps.size() - 1);
            LocaleString name = labelAp.getName();
            String localeValue = name.getLocaleValue();
            name.setLocaleValue(localeValue.substring(0, localeValue.length() - 1));
            labelAp.setName(name);
        }
        pathAp.getItems().addAll(labelAps);
        this.getView().updateControlMetadata(pathAp.getKey(), pathAp.createControl());
    }

    /**
     * Recursion down the before links; each step is clickable unless its id equals the current
     * rule's id. This requires a non-null current rule.
     */
    public void addLabelAp(ReportShowBizRuleBo reportShowBizRuleBo, ReportShowBizRuleBo currentReportShowBizRuleBo, List<LabelAp> labelApList) {
        if (reportShowBizRuleBo != null) {
            LabelAp labelAp = createLabelAp(reportShowBizRuleBo, !reportShowBizRuleBo.getId().equals(currentReportShowBizRuleBo.getId()));
            labelApList.add(labelAp);
            addLabelAp(reportShowBizRuleBo.getBeforeReportShowBizRuleBo(), currentReportShowBizRuleBo, labelApList);
        }
    }

    /**
     * The key format here is the one click parses back to a rule number.
     */
    public static LabelAp createLabelAp(ReportShowBizRuleBo reportShowBizRuleBo, boolean canClick) {
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(showpath_pre + "_" + reportShowBizRuleBo.getNumber());
        labelAp.setClickable(canClick);
        if (canClick) {
            labelAp.setForeColor("#007fff");
        } else {
            labelAp.setForeColor("black");
        }
        labelAp.setName(new LocaleString(reportShowBizRuleBo.getNumber() + ">"));
        return labelAp;
    }

    //产生公式的panel对象
    public void showMainFlexPanelAp(ReportShowBizRuleBo reportShowBizRuleBo) {
        List<ExprPanel> exprPanels = this.getExprPanels(reportShowBizRuleBo);
        FlexPanelAp ap = new FlexPanelAp();
        ap.setKey(formulashowpanel);
        int seq = 0;
        for (ExprPanel exprPanel : exprPanels) {
            if (exprPanel.getType() == ExprPanelType.Member) {
                ap.getItems().add(createRuleMembPanel(exprPanel.getKey(), exprPanel.getShowString(), exprPanel.getValue(), exprPanel.isCanClick()));
            } else {
                ap.getItems().add(createFormulaPartPanel(exprPanel.getKey() + seq, exprPanel.getShowString(), exprPanel.getValue()));
            }
            seq++;
        }
        this.getView().updateControlMetadata(ap.getKey(), ap.createControl());
    }

    public List<ExprPanel> getExprPanels(ReportShowBizRuleBo reportShowBizRuleBo) {
        // The formula is parsed into an expression tree, and the tree renders itself into panels
        // using the environment filled below.
        Parse2RPN parse2RPN = new Parse2RPN(reportShowBizRuleBo.getFormulaString());
        parse2RPN.parse();
        IExpress expr = parse2RPN.getExpr();
        PanelEnvironment env = new PanelEnvironment();
        //取格式：快速加载局部缓存
        env.setModelCache(this.getIModelCacheHelper());

        //规则编码
        env.setRuleKey(reportShowBizRuleBo.getNumber());

        ReportShowBizRuleMemberBo leftMember = reportShowBizRuleBo.getLeftMember();
        List<ReportShowBizRuleMemberBo> rightMembers = reportShowBizRuleBo.getRightMembers();
        // Right members are keyed by member key, and Collectors.toMap throws IllegalStateException
        // if two share a key. The left member is added afterwards and overwrites a right member
        // with the same key.
        final Map<String, ReportShowBizRuleMemberBo> ruleMemberMap =
                rightMembers.stream().collect(Collectors.toMap(ReportShowBizRuleMemberBo::getMemberKey, v -> v));
        ruleMemberMap.put(leftMember.getMemberKey(), leftMember);
        env.setRuleMemberMap(ruleMemberMap);
        //函数：涉及函数的才会准备左侧内容对象
        List<RuleFunction> function = reportShowBizRuleBo.getFunction();
        Map<String, RuleFunction> functionMap = function.stream().collect(Collectors.toMap(IRuleFunction::getFunctionKey, v -> v));
        Map<String, RuleFunction> newFunctionMap = Maps.newHashMap(functionMap);
        for (Map.Entry<String, RuleFunction> entry : functionMap.entrySet()) {
            RuleFunction value = entry.getValue();
            // Nested functions are added to the map as well, so the panel code can find a child
            // function by its key.
            RuleFunctionUtils.putInChildFun(newFunctionMap, value);
        }

        env.setFunctionMap(newFunctionMap);

        List<RuleDto> ruleDtos = RuleCacheService.getInstance().listRuleFromLocalCache(reportShowBizRuleBo.getBusModelByDataSet()).getRuleDtoList();
        List<RuleDto> filterRuleDtoList = ruleDtos.stream().filter(e -> e.getNumber().equals(reportShowBizRuleBo.getNumber())).collect(Collectors.toList());
        // Takes the first cached rule with this number, so the rule must still be in the local
        // cache of the rule's business model.
        env.setRuleDto(filterRuleDtoList.get(0));

        env.setLeftMemberCollect(reportShowBizRuleBo.getLeftMemberCollect());
        //左侧数据集
        env.setLeftDataSetId(reportShowBizRuleBo.getLeftDataSetId());
        env.setViewMap(reportShowBizRuleBo.getViewMap());
        //分析画布使用
        env.setAnalysisContext(reportShowBizRuleBo.getAnalysisContext());
        env.setFuncValueMap(reportShowBizRuleBo.getFuncValueMap());
        env.setShowInPageFuncValueMap(reportShowBizRuleBo.getShowInPageFuncValueMap());

        List<ExprPanel> exprPanels = expr.toPanel(env);
        return exprPanels;
    }


    //左侧成员panel
    public static FlexPanelAp createRuleMembPanel(String ruleMembKey, String ruleMembShowName, String val, boolean canClick) {
        FlexPanelAp membAp = new FlexPanelAp();
        membAp.setKey(ruleMembKey);

        LabelAp labelAp = new LabelAp();
        labelAp.setClickable(true);
        labelAp.setFontSize(14);
        labelAp.setForeColor("#007fff");
        labelAp.setKey(ruleMembKey + "-names");

        labelAp.setName(new LocaleString(ruleMembShowName));
        LabelAp valueLabelAp = new LabelAp();
        if (canClick) {
            valueLabelAp.setClickable(true);
            valueLabelAp.setForeColor("#007fff");
        }

        valueLabelAp.setFontSize(14);
        valueLabelAp.setKey(ruleMembKey + "-val");
        //函数且有编码，不展示值
        if (!FunctionServiceHelper.isFunctionKey(ruleMembKey) && val == null) {//参数类型
            val = "NULL";
        }
        valueLabelAp.setName(new LocaleString(val));

        membAp.getItems().add(labelAp);
        membAp.getItems().add(valueLabelAp);
        membAp.setDirection("column");
        membAp.setWrap(false);
        membAp.setShrink(1);
        membAp.setGrow(0);
        membAp.setAlignItems("center");
        membAp.setStyle(getColFlexStyle());
        return membAp;
    }

    //公式panel
    public static FlexPanelAp createFormulaPartPanel(String key, String name, String val) {
        FlexPanelAp strAp = new FlexPanelAp();
        strAp.setKey(key);
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(key);

        labelAp.setFontSize(14);
        labelAp.setName(new LocaleString(name));
        strAp.getItems().add(labelAp);
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(val)) {
            LabelAp valueLabelAp = new LabelAp();

            valueLabelAp.setFontSize(14);
            valueLabelAp.setKey(name + "-val");
            valueLabelAp.setName(new LocaleString(val));

            strAp.getItems().add(valueLabelAp);
        }
        strAp.setDirection("column");
        strAp.setWrap(false);
        strAp.setShrink(1);
        strAp.setGrow(0);
        strAp.setAlignItems("center");
        strAp.setStyle(getColFlexStyle());
        return strAp;
    }


    //col
    public static Style getColFlexStyle() {
        Style style = new Style();
        Border border = new Border();
        Padding padding = new Padding();
        padding.setTop("5px");
        padding.setLeft("5px");
        padding.setRight("5px");
        padding.setBottom("5px");
        style.setBorder(border);
        style.setPadding(padding);
        return style;
    }

    /**
     * Power of ten used to scale currency metrics in handleValueFormat; null means values are not
     * scaled.
     */
    public String getDataUnit() {
        return(String) this.getCustomFormParam("dataunit");
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        try {
            super.onGetControl(e);
            String controlKey = e.getKey();
            if (controlKey.startsWith(fromultMemb_pre) || controlKey.startsWith(showpath_pre)) {
                Label control = new Label();
                control.addClickListener(this);
                control.setView(this.getView());
                control.setModel(this.getModel());
                control.setKey(controlKey);
                e.setControl(control);
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this,"ReportShowBizRulePlugin2#onGetControl",ex);
        }
    }
}
