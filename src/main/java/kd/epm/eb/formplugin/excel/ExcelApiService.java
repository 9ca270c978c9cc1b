/*
 * Serves the Excel add-in's server calls. Most methods build a new helper (dimension, system,
 * formula, report-opening, report-query, task or submit helper) or call a static helper, and
 * return its result unchanged. The class keeps no state apart from its logger, so calls are
 * independent and can come in any order. Methods that take a JSON String first bind it with
 * fastjson to ExcelOpenReportParams, ExcelReportSubMitParams or ApproveBillSubMitInfo, while Map
 * requests are passed on as given. A few methods do their own work: getBizRuleObjByDimMembs
 * unpacks and converts its map, getAttentionSolutionList keeps the first saved solution, and the
 * two parameter-setting methods find a ParamEnum constant by name and query
 * ParamQueryServiceHelper with it.
 */
package kd.epm.eb.formplugin.excel;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimMemberEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimPropertyEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimensionEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimensionViewEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDynamicMemberEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelEnumValueEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelPermissionEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelReportShowBizRuleBo;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelRptSchemeAssignEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelRptSchemeEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelUserInfoEntity;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.excel.excelEntity.report.TemplateCatalog;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.AdHocSolution;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.AdHocSolutionDimMember;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.ExcelApiOutput;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.ExcelViewSolution;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelDimRangeUserInfo;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelReportSubMitParams;
import kd.epm.eb.formplugin.excel.formula.ExcelFormula;
import kd.epm.eb.formplugin.excel.report.ExcelBgTaskExecuteHelper;
import kd.epm.eb.formplugin.excel.report.ExcelOpenReportHelper;
import kd.epm.eb.formplugin.excel.report.ExcelReportHelper;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;
import kd.epm.eb.formplugin.excel.reportQuery.ExcelQueryOlap;
import kd.epm.eb.formplugin.excel.reportQuery.ExcelReportQuery;
import kd.epm.eb.formplugin.excel.reportQuery.ExcelReportQueryHelper;
import kd.epm.eb.formplugin.excel.reportQuery.ExcelReportQuerySchema;
import kd.epm.eb.formplugin.excel.submit.ExcelReportSubMitCommon;
import kd.epm.eb.formplugin.excel.submit.ExcelReportSubMitHelper;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;

public class ExcelApiService {
    /**
     * Used only by the two parameter-setting methods, which log their incoming map and any enum
     * name that matches no constant.
     */
    private static final Log log = LogFactory.getLog(ExcelApiService.class);
    /**
     * 是否有维度权限
     */
    public boolean hasDimPerm(Map<String,Object> param){
        // Each call creates its own ExcelDimension, and this class caches nothing between calls.
        return new ExcelDimension().hasDimPerm(param);
    }

    /**
     * 获取模型列表
     */
    public Object getModelList(Map<String, Object> param) {
        return new ExcelDimension().getModelList(param);
    }

    /**
     * 获取方案对应场景分组schemegroup
     */
    public Object getBizScopeList(Map<String, Object> param) {
        return new ExcelDimension().getBizScopeList(param);
    }

    /**
     * 获取方案包含场景、年、版本
     */
    public Object getBizModelList(Map<String,Object> param) {
        return new ExcelDimension().getBizModelList(param);
    }

    /**
     * 获取方案包含场景、年、版本所对应的维度
     */
    public Object getBizModelDimensionList(Map<String,Object> param) {
        return new ExcelDimension().getBizModelDimensionList(param);
    }


    /**
     * 根据模型id获取动态成员和维度
     */
    public Object getDynamicObject(Map<String, Object> param) {
        return new ExcelDimension().getDynamicObject(param);
    }

    /**
     * 获取维度成员
     */
    public List<ExcelDimMemberEntity> getMemberByModelId(Map<String, Object> param) {
        return new ExcelDimension().getMemberByModelId(param);
    }

    /**
     * Excel接口获取场景对应的年份
     */
    public Map<String, List<String>> getScenePeriodMap(Long modelId) {
        return new ExcelDimension().getScenePeriodMap(modelId);
    }

    /**
     * 根据模型获取维度
     */
    public List<ExcelDimensionEntity> getDimensionByModelId(Map<String, Object> param) {
        return new ExcelDimension().getDimensionByModelId(param);
    }


    /**
     * 获取自定义维度属性
     */
    public List<ExcelDimPropertyEntity> getPropertyByModelId(Map<String, Object> param) {
        return new ExcelDimension().getPropertyByModelId(param);
    }


    /**
     * 获取当前用户信息，以及是否为该模型的管理员
     *
     * @param modelId 模型id
     */
    public ExcelUserInfoEntity getUserInfo(long modelId) {
        // modelId only drives the admin flag; ExcelSystem returns null when the current user's
        // record cannot be found.
        return new ExcelSystem().getUserInfo(modelId);
    }

    /**
     * 检查授权
     */
    public LicenseCheckResult checkLicense() {
        // ExcelSystem runs the group and module checks only when the platform license major
        // version is 4 or higher; otherwise it returns a passing result.
        return new ExcelSystem().checkLicense();
    }

    /**
     * 获取EPM当前版本号
     *
     * @return Map<String,String> EpmServerVersion:1.3.2
     *                            EpmClientVersion:2.2.0
     */
    public Map<String, String> getEpmServerVersion() {
        // The two values are constants set in ExcelSystem and are not read from configuration or
        // the platform.
        return new ExcelSystem().getEpmServerVersion();
    }

    /**
     * 根据版本号获取客户端安装包信息，当前固定返回null
     */
    public DynamicObject getEpmClientPackageInfoByVersion(Map<String, Object> param) {
        // ExcelSystem ignores param and returns null in every case.
        return new ExcelSystem().getEpmClientPackageInfoByVersion(param);
    }

    /**
     * 获取版本号
     */
    public String getVersion() {
        // Returns the version of the last platform product whose number starts with
        // constellation_, or a fixed default when none matches.
        return new ExcelSystem().getVersion();
    }

    /**
     * ExcelSystem puts 1 for each non-empty entry of the permItems list, so the map must contain
     * that list.
     */
    public Map<String, Integer> getEPMPermMap(Map<String, Object> param) {
        return new ExcelSystem().getEPMPermMap(param);
    }

    /**
     * 获取动态或静态成员
     */
    public List<ExcelDynamicMemberEntity> getDynamicOrStaticMembers(Map<String, Object> param) {
        return new ExcelDimension().getDynamicOrStaticMembers(param);
    }


    /**
     * 获取Cost控件显示维度
     */
    public List<ExcelDimensionViewEntity> getCslSchemeByModelId(Map<String, Object> param) {
        return new ExcelDimension().getCslSchemeByModelId(param);
    }

    /**
     * 获取枚举值成员
     */
    public List<ExcelEnumValueEntity> getEnumValueByModelId(Map<String, Object> param) {
        return new ExcelDimension().getEnumValueByModelId(param);
    }

    /**
     * RestApi获取单元格值
     */
    public Map<String,Object> getV(Map<String, Object> param){
        // The request map goes to a new ExcelFormula as given; the reply map comes straight from
        // it.
        return new ExcelFormula().getV(param);
    }

    /**
     * RestApi设置单元格值
     */
    public Map<String,Object> setV(Map<String, Object> params){
        // Mirrors getV, but delegates to ExcelFormula.setV.
        return new ExcelFormula().setV(params);
    }

    /**
     * 获取当前用户维度权限
     */
    public List<ExcelPermissionEntity> getUserPermissionMember(Map<String, Object> param) {
        return new ExcelDimension().getUserPermissionMember(param);
    }


    /**
     * 更新excel开查文件前回调
     */
    public LinkedHashMap<String, Object> excelFirstRefreshData(String param) {
        // fastjson binds the JSON text to ExcelOpenReportParams, and fields missing from the text
        // keep their defaults. The same bind-then-delegate pattern repeats in every String-based
        // open-report method below.
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        return new ExcelOpenReportHelper().excelFirstRefreshData(excelOpenReportParams);
    }

    /**
     * 添加虚拟列后 更新文件接口返回
     */
    public LinkedHashMap<String, Object> excelVirtualModelCallBack(String param) {
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        // The payload has the same shape as for the first refresh; only the helper entry point
        // differs.
        return new ExcelOpenReportHelper().excelVirtualModelCallBack(excelOpenReportParams);
    }

    /*
     * 刷新动作
     */
    public LinkedHashMap<String, Object> excelRefresh(String param) {
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        // A new ExcelOpenReportHelper is built on each call, so any state between refreshes must
        // travel inside the parameters.
        return new ExcelOpenReportHelper().excelRefresh(excelOpenReportParams);
    }

    /*
     *右键点击获取点的内容
     */
    public LinkedHashMap<String, Object> getCellDimInfo(String param) {
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        // The right-clicked cell's position is carried inside the parameter JSON.
        return new ExcelOpenReportHelper().getCellDimInfo(excelOpenReportParams);
    }

    /*
     * 获取当前单元格的过滤值
     */
    public LinkedHashMap<String, Object> getFloadCellF7Filter(String param) {
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        // Returns the filter the helper computes for the current cell, as an ordered map.
        return new ExcelOpenReportHelper().getFloadCellF7Filter(excelOpenReportParams);
    }

    /*
     * 浮动行插入
     */
    public LinkedHashMap<String, Object> insertFloatRows(String param) {
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        // Bound to the same parameter type as the other sheet actions.
        return new ExcelOpenReportHelper().insertFloatRows(excelOpenReportParams);
    }

    /*
     * 设值弹框点击动作
     */
    public LinkedHashMap<String, Object> setF7Value(String param) {
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        // Delegates the value-picker confirmation to the helper.
        return new ExcelOpenReportHelper().setF7Value(excelOpenReportParams);
    }

    /*
     * 应用到区域
     */
    public LinkedHashMap<String, Object> pasteF7Value(String param) {
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        // Delegates applying the picked value over a range; pasteF7ValueUpdate is the follow-up
        // refresh.
        return new ExcelOpenReportHelper().pasteF7Value(excelOpenReportParams);
    }

    /*
     * 快速增加
     */
    public LinkedHashMap<String, Object> quickAddF7Value(String param) {
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        // Delegates quick-add of a picked value to the helper.
        return new ExcelOpenReportHelper().quickAddF7Value(excelOpenReportParams);
    }

    /*
     *应用到区域刷新
     */
    public LinkedHashMap<String, Object> pasteF7ValueUpdate(String param) {
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        // Refresh step after pasteF7Value, delegated the same way.
        return new ExcelOpenReportHelper().pasteF7ValueUpdate(excelOpenReportParams);
    }

    /*
     * 行号，或者列号变更触发的动作
     */
    public LinkedHashMap<String, Object> cellValueUpdate(String param) {
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        // Triggered when a row or column number changes; the parameters are bound and handed on.
        return new ExcelOpenReportHelper().cellValueUpdate(excelOpenReportParams);
    }

    /**
     * excel插件引导任务点击
     */
    public LinkedHashMap<String, Object> itemClick(String param) {
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        // Same binding, then handed to the guide-task click handler.
        return new ExcelOpenReportHelper().itemClick(excelOpenReportParams);
    }


    /**
     * 判断文件是否修改
     */
    public boolean isModified(String param) {
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        // The only open-report method here that returns a boolean rather than an ordered map.
        return new ExcelOpenReportHelper().isModified(excelOpenReportParams);
    }


    /**
     * 开查确认按钮
     */
    public LinkedHashMap<String, Object> confirmCallBack(String param) {
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        // Delegates the confirm button of the open-report dialog.
        return new ExcelOpenReportHelper().confirmCallBack(excelOpenReportParams);
    }

    /*
     * 单元格计算过程
     */
    public LinkedHashMap<String, Object> viewComputeProcess(String param) {
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        // Maps to the helper's pluginViewComputeProcess, whose name differs from this entry
        // point's.
        return new ExcelOpenReportHelper().pluginViewComputeProcess(excelOpenReportParams);
    }

    /**
     * 穿透表
     */
    public LinkedHashMap<String, Object> drillThrough(String param) {
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        // Maps to the helper's pluginDrillThrough, whose name differs from this entry point's.
        return new ExcelOpenReportHelper().pluginDrillThrough(excelOpenReportParams);
    }

    /**
     * 查询上下关联页面
     */
    public LinkedHashMap<String, Object> getPageRelation(String param) {
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        // Delegates the query for related upper and lower pages.
        return new ExcelOpenReportHelper().getPageRelation(excelOpenReportParams);
    }

    /**
     * 获取维度成员对应的业务规则
     */
    public ExcelReportShowBizRuleBo getBizRuleObjByDimMembs(Map<String, Object> param) {
        // The cast is unchecked, so a value of another type under allDimNum only fails later, when
        // its entries are read as strings.
        Map<String, String> allDimNums = (Map <String, String>) param.get("allDimNum");
        // Map values arrive as Object, so each id is converted with IDUtils.toLong before the
        // typed helper call.
        long modelId = IDUtils.toLong(param.get("modelId"));
        long dataSetId = IDUtils.toLong(param.get("dataSetId"));
        long templateId = IDUtils.toLong(param.get("templateId"));
        // String.valueOf on a missing key yields the text "null", so an absent dataunit reaches
        // the helper as that string rather than as null.
        String dataUnit = String.valueOf(param.get("dataunit"));
        // This may also be the text "null", but it is parsed only when the key holds a value.
        String metricCellStyleInfo = String.valueOf(param.get("metricCellStyleInfo"));
        List<MetricCellStyleInfo> metricCellStyleInfoList;
        if(param.get("metricCellStyleInfo") != null){
            // The anonymous TypeReference keeps the element type through erasure, so the JSON
            // array becomes MetricCellStyleInfo objects rather than generic maps.
            metricCellStyleInfoList = JsonUtils.readValue(metricCellStyleInfo, new TypeReference<List<MetricCellStyleInfo>>(){});
        }else{
            // Without style info the helper receives an empty list, never null.
            metricCellStyleInfoList = new ArrayList <MetricCellStyleInfo>(1);
        }
        // Arguments are positional: dimension map, style list, then model, data set and template
        // ids, then data unit.
        return new ExcelReportHelper().getBizRuleObjByDimMembs(allDimNums,metricCellStyleInfoList,modelId,dataSetId,templateId,dataUnit);
    }

    /**
     * 获取excel报表分类
     */
    public List<TemplateCatalog> getExcelReportList(Map<String, Object> param){
        return new ExcelReportHelper().getExcelReportList(param);
    }

    /**
     * 获取方案
     */
    public List<ExcelRptSchemeEntity> getRptScheme(Map<String, Object> param){return new ExcelReportHelper().getRptScheme(param);}

    /**
     * 根据方案获取组织id
     */
    public Set<Long> getEntityIdsByRptScheme(Map<String, Object> param){return new ExcelReportHelper().getEntityIdsByRptScheme(param);}

    /**
     * 获取分配记录
     */
    public Map<String, Object> getSchemeAssignRecord(Map<String, Object> param){return new ExcelReportHelper().getSchemeAssignRecord(param);}

    public List<ExcelViewSolution> getSolutionList(Map<String, Object> param) {
        // Uses an ExcelReportQueryHelper instance, whereas the neighbouring solution methods call
        // ExcelReportQuerySchema statically.
        return new ExcelReportQueryHelper().getSolutionList(param);
    }

    /**
     * 获取快查报表第一个方案的维成员，没有方案时返回null
     */
    public List<AdHocSolutionDimMember> getAttentionSolutionList(Map<String, Object> param) {
        // An empty list returns null; otherwise only the first solution's members are returned.
        // For example, with three saved solutions the caller gets the members of the one at index
        // 0.
        List<AdHocSolution> adHocSolutions = ExcelReportQuerySchema.getSolutionList(param);
        if (adHocSolutions.size() == 0) {
            return null;
        }
        return adHocSolutions.get(0).getDimMembers();
    }

    /**
     * 获取方案数据方法
     */
    public List<AdHocSolutionDimMember> getSolutionDimMembers(Map<String, Object> param) {
        // Static call; the param map selects which solution's members are loaded.
        return ExcelReportQuerySchema.getSolutionDimMembers(param);
    }

    public ExcelApiOutput saveSolution(Map<String, Object> param) {
        // The outcome comes back wrapped in ExcelApiOutput rather than as an exception.
        return ExcelReportQuerySchema.saveSolution(param);
    }

    public ExcelApiOutput deleteSolution(Map<String, Object> param) {
        // Same static pattern and ExcelApiOutput result as saveSolution.
        return ExcelReportQuerySchema.deleteSolution(param);
    }

    public List<String> getReportQueryF7Scope(Map<String, Object> param) {
        // Returns the picker scope strings computed by a new ExcelReportQuery.
        return new ExcelReportQuery().getReportQueryF7Scope(param);
    }

    public List<Long> getDimenstionsByDataSet(Map<String, Object> param){
        // Returns dimension ids for the data set named in param.
        return new ExcelReportQuery().getDimenstionsByDataSet(param);
    }

    public Map<String, Object> queryOlapValue(Map<String, Object> param){
        // Values are read by a new ExcelQueryOlap and returned as a map.
        return new ExcelQueryOlap().queryOlapValue(param);
    }

    public List<String> getDimSeq(Map<String, Object> param){
        // Returns the dimension order computed by ExcelQueryOlap.
        return new ExcelQueryOlap().getDimSeq(param);
    }

    public LinkedHashMap<String, Object> spreadF7LookUpData(String param) {
        // The same JSON binding as the other sheet actions, then passed to the spread picker
        // lookup.
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        return new ExcelOpenReportHelper().spreadF7LookUpData(excelOpenReportParams);
    }

    /**
     * 获取方案任务记录
     */
    public List<ExcelRptSchemeEntity> getRptTask(Map<String, Object> param){return new ExcelBgTaskExecuteHelper().getRptTask(param);}

    /**
     * 获取任务选择的上下文
     */
    public List<String> getReportTaskF7Scope(Map<String, Object> param) {
        // Task picker scope comes from the background-task helper rather than the report-query
        // one.
        return new ExcelBgTaskExecuteHelper().getReportTaskF7Scope(param);
    }

    /**
     * 查询年份
     */
    public Map<String, Object> queryYear(final Map<String,Object> param){
        // param is declared final but is only passed through.
        return new ExcelBgTaskExecuteHelper().queryYear(param);
    }

    /**
     * 获取方案任务
     */
    public List<TemplateCatalog> getExcelExecuteTaskList(Map<String, Object> param){
        // Returns the catalog list built by the task helper.
        return new ExcelBgTaskExecuteHelper().getExcelExecuteTaskList(param);
    }

    /**
     * 执行打开报表 执行处理更新开查表或者为提交表
     */
    public LinkedHashMap<String, Object> doOperate(Map<String, String> param) {
        // param holds two JSON strings: paramSubMit bound to ExcelReportSubMitParams and
        // paramOpenReport bound to ExcelOpenReportParams. Both are parsed before the helper runs,
        // so it gets the submit and open-report contexts together.
        String paramSubMit = param.get("paramSubMit");
        ExcelReportSubMitParams reportSubmitParams = JSONObject.parseObject(paramSubMit, ExcelReportSubMitParams.class);
        String paramOpenReport = param.get("paramOpenReport");
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(paramOpenReport, ExcelOpenReportParams.class);
        return new ExcelReportSubMitHelper().doOperate(reportSubmitParams,excelOpenReportParams);
    }

    /**
     * 审批单数据提交
     */
    public LinkedHashMap<String, Object> doSubMit(String param) {
        // The whole body binds to a single ApproveBillSubMitInfo.
        ApproveBillSubMitInfo reportSubMitInfos = JSONObject.parseObject(param, ApproveBillSubMitInfo.class);
        return new ExcelReportSubMitHelper().doSubMit(reportSubMitInfos);
    }

    /**
     * 获取提交人员信息
     */
    public ExcelDimRangeUserInfo getSubmitUserInfo(){
        // A new, empty spread container backs the form view that iniFormView builds for the
        // exceluserinfos form; that view is then passed to the submit helper.
        ExcelSpreadContainer spreadContainer = new ExcelSpreadContainer();
        IFormView view = ExcelReportSubMitCommon.iniFormView("exceluserinfos","",spreadContainer);
        return new ExcelReportSubMitHelper().getSubmitUserInfo(view,true);
    }


    /**
     * 根据数据集获取视图
     */
    public Map<String,Long> getViewByDataSet(long dataSetId){
        // Returns a name-to-id map of views for the given data set.
        return new ExcelDimension().getViewByDataSet(dataSetId);
    }

    /**
     * 根据方案ID过滤分配表
     */
    public List<ExcelRptSchemeAssignEntity> getSchemeAssigns(Map<String, Object> param){
        // Returns the assignment rows ExcelDimension filters by the scheme id in param.
        return new ExcelDimension().getSchemeAssigns(param);
    }

    public Object getParamSetting(Map<String, Object> params) {
        // The whole request map is logged at info level before any lookup.
        log.info("getParamSetting  params:{}",params);
        Object enumName = params.get("enumName");
        Object modelId = params.get("modelId");
        ParamEnum[] values = ParamEnum.values();
        ParamEnum paramEnum = null;
        // Each constant name is compared exactly, case included. A null enumName matches nothing,
        // and a non-String value throws ClassCastException at the cast. Unlike ParamEnum.valueOf,
        // an unknown name leaves paramEnum null instead of throwing.
        for (ParamEnum value : values) {
            if (value.name().equals((String) enumName)){
                paramEnum = value;
                break;
            }
        }
        // An unknown name returns null after a log line, not an exception.
        if (paramEnum == null){
            log.info("getParamSetting cannot find enum");
            return null;
        }
        try {
            // 按枚举配置的方法名反射调用ParamQueryServiceHelper
            Class<?> clazz = Class.forName("kd.epm.eb.common.params.ParamQueryServiceHelper");
            Method method = clazz.getMethod(paramEnum.getMethod(), long.class, ParamEnum.class);
            Object invoke = method.invoke(null, IDUtils.toLong(modelId), paramEnum);
            if (invoke == null) {
                return null;
            }
            return invoke;
        } catch (Exception e) {
            String msg = (String) ResManager.loadKDString("未找到对应的枚举。","ExcelApiService_1","epm-eb-formplugin");
            throw new KDBizException(msg);
        }
    }

    public Object getParamSettingChildValue(Map<String, Object> params) {
        log.info("getParamSettingChildValue params :{}",params);
        ParamEnum[] values = ParamEnum.values();
        ParamEnum paramEnum = null;
        Object enumName = params.get("enumName");
        Object modelId = params.get("modelId");
        // childChildKey is cast to String only at the call below, so a non-String value throws
        // ClassCastException there.
        Object childChildKey = params.get("childChildKey");
        for (ParamEnum value : values) {
            if (value.name().equals((String) enumName)){
                paramEnum = value;
                break;
            }
        }
        // Same lookup and null result as getParamSetting for an unknown name.
        if (paramEnum == null){
            log.info("getParemSetting cannot find enum");
            return null;
        }
        // Called directly rather than by reflection, so exceptions from the helper propagate as
        // they are, with no localized wrapping.
        return ParamQueryServiceHelper.getChildValue(IDUtils.toLong(modelId), paramEnum, (String)childChildKey);
    }
}
