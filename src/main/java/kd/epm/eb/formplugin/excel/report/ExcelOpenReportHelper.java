/*
 * Routes each Excel open-report request to a processor chosen by report type. When the base info's
 * report type equals the EBFIX template type number, the request goes to ExcelFixReportProcess;
 * otherwise it goes to ExcelDynamicReportProcess. Every method builds a fresh processor with a new
 * ExcelSpreadContainer for that one call, so no processor or container state survives between
 * calls made through this class. The processor's result is passed back unchanged. Several F7,
 * paste and float-row operations are dispatched only for fixed reports and return null for any
 * other report type.
 */
package kd.epm.eb.formplugin.excel.report;

import java.util.LinkedHashMap;

import kd.bos.form.spread.LookUpDataArgs;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;

// Excel打开报表—— 分区报表和动态报表处理实现接口类
public class ExcelOpenReportHelper {

    /**
     *  插件 Excel打开报表加载 插件
     *  首次刷新数据
     *  @param openReportParams
     **/
    public LinkedHashMap<String, Object> excelFirstRefreshData(ExcelOpenReportParams openReportParams) {
        // The comparison starts from the enum side, so a null report type is simply unequal and
        // falls to the dynamic branch instead of throwing; getBaseInfo() itself must not be null.
        // Every method below begins with this same test.
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        if(isFixReport){
            // The processor receives openReportParams twice, once in its constructor and again as
            // the method argument. Because the container passed here is brand new, the returned
            // map is the only output kept.
            return new ExcelFixReportProcess(openReportParams,new ExcelSpreadContainer()).pluginExcelFirstRefreshData(openReportParams);
        }
        else {
            return new ExcelDynamicReportProcess(openReportParams,new ExcelSpreadContainer()).pluginExcelFirstRefreshData(openReportParams);
        }
    }

    /**
     *   插件 Excel打开报表加载 插件
     *   刷新
     *   @param openReportParams
     **/
    public LinkedHashMap<String, Object> excelRefresh(ExcelOpenReportParams openReportParams) {
        // Uses the same fixed/dynamic test as excelFirstRefreshData and differs only in the
        // processor method called, so refresh behaviour for each report type lives in the
        // processors.
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        if(isFixReport){
            return new ExcelFixReportProcess(openReportParams,new ExcelSpreadContainer()).pluginExcelRefresh(openReportParams);
        }
        else {
            return new ExcelDynamicReportProcess(openReportParams,new ExcelSpreadContainer()).pluginExcelRefresh(openReportParams);
        }
    }

    /**
     *  插件 Excel打开报表加载 插件
     *  虚模型回写钩子方法
     *  @param openReportParams
     **/
    public LinkedHashMap<String, Object> excelVirtualModelCallBack(ExcelOpenReportParams openReportParams) {
        // Both report types support the virtual model callback, so this method has no null branch
        // of its own, unlike the F7 paste methods further down.
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        if(isFixReport){
            return new ExcelFixReportProcess(openReportParams,new ExcelSpreadContainer()).pluginExcelVirtualModelCallBack(openReportParams);
        }
        else {
            return new ExcelDynamicReportProcess(openReportParams,new ExcelSpreadContainer()).pluginExcelVirtualModelCallBack(openReportParams);
        }
    }

    /**
     *  插件 Excel打开报表加载 插件
     *  获取单元格F7回填信息
     *  @param openReportParams
     **/
    public LinkedHashMap<String, Object> getCellDimInfo(ExcelOpenReportParams openReportParams) {
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        if(isFixReport){
            return new ExcelFixReportProcess(openReportParams,new ExcelSpreadContainer()).pluginGetCellDimInfo(openReportParams);
        }
        else {
            return new ExcelDynamicReportProcess(openReportParams,new ExcelSpreadContainer()).pluginGetCellDimInfo(openReportParams);
        }
    }

    /**
     *   插件 Excel打开报表加载 插件
     *   浮动单元格F7回填信息
     *   @param openReportParams
     **/
    public LinkedHashMap<String, Object> getFloadCellF7Filter(ExcelOpenReportParams openReportParams) {
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        if(isFixReport){
            return new ExcelFixReportProcess(openReportParams,new ExcelSpreadContainer()).backFloatF7Scopes(openReportParams);
        }
        else {
            // Dynamic reports get no floating-cell F7 scope handling here. The caller receives
            // null rather than an empty map and must check for it.
            return null;
        }
    }

    /**
     *   插件 Excel打开报表加载 插件
     *   setF7Value设置
     *   @param openReportParams
     **/
    public LinkedHashMap<String, Object> setF7Value(ExcelOpenReportParams openReportParams) {

        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        if(isFixReport){
            return new ExcelFixReportProcess(openReportParams,new ExcelSpreadContainer()).setF7Value(openReportParams);
        }
        else {
            // As with the other F7 operations, any report type other than EBFIX yields null.
            return null;
        }
    }

    /**
     *   插件 Excel打开报表加载 插件
     *   剪贴板F7粘贴数组判断
     *   @param openReportParams
     **/
    public LinkedHashMap<String, Object> pasteF7Value(ExcelOpenReportParams openReportParams) {
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        if(isFixReport){
            // Clipboard F7 paste reuses pluginCellValueUpdate, the same processor method
            // cellValueUpdate calls for fixed reports, so both paths share one update routine.
            return new ExcelFixReportProcess(openReportParams,new ExcelSpreadContainer()).pluginCellValueUpdate(openReportParams);
        }
        else {
            return null;
        }
    }
    /**
     *    插件 Excel打开报表加载 插件
     *    快速添加F7回填
     *   @param openReportParams
     **/
    public LinkedHashMap<String, Object> quickAddF7Value(ExcelOpenReportParams openReportParams) {
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        if(isFixReport){
            ExcelFixReportProcess excelFixReportProcess = new ExcelFixReportProcess(openReportParams,new ExcelSpreadContainer());
            // Keeping the processor in a local variable changes nothing compared with the chained
            // calls used elsewhere; a new processor and container are still built per call.
            return excelFixReportProcess.quickAddF7Value(openReportParams);
        }
        else {
            return null;
        }
    }

    /**
     *    插件 Excel打开报表加载 插件
     *    Excel打开报表加载 F7粘贴
     *   @param openReportParams
     **/
    public LinkedHashMap<String, Object> pasteF7ValueUpdate(ExcelOpenReportParams openReportParams) {
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        if(isFixReport){
            ExcelFixReportProcess excelFixReportProcess = new ExcelFixReportProcess(openReportParams,new ExcelSpreadContainer());
            return excelFixReportProcess.pasteF7ValueUpdate(openReportParams);
        }
        else {
            return null;
        }
    }

    /**
     * 插件 Excel打开报表加载 插件
     * 判断是否存在编辑数据，
     * true：执行上一步操作，false：不处理
     * @param openReportParams
     **/
    public boolean isModified(ExcelOpenReportParams openReportParams) {
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        if(isFixReport){
            // Returns the processor's modified flag directly; per the method doc, true tells the
            // caller to run the previous step. The flag comes from a processor built from these
            // parameters, not from any earlier call through this class.
            return new ExcelFixReportProcess(openReportParams,new ExcelSpreadContainer()).isModified();
        }
        else {
            return new ExcelDynamicReportProcess(openReportParams,new ExcelSpreadContainer()).isModified();
        }
    }

    /**
     * 插件 Excel打开报表加载 插件
     * 单元格数据变更事件
     * @param openReportParams
     **/
    public LinkedHashMap<String, Object> cellValueUpdate(ExcelOpenReportParams openReportParams) {
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        if(isFixReport){
            return new ExcelFixReportProcess(openReportParams,new ExcelSpreadContainer()).pluginCellValueUpdate(openReportParams);
        }
        else {
            // The dynamic processor exposes this operation as cellValueUpdate, while the fixed one
            // uses pluginCellValueUpdate.
            return new ExcelDynamicReportProcess(openReportParams,new ExcelSpreadContainer()).cellValueUpdate(openReportParams);
        }
    }

    /**
     *  插件 Excel打开报表加载 插件
     *  插入浮动行
     *  @param openReportParams
     **/
    public LinkedHashMap<String, Object> insertFloatRows(ExcelOpenReportParams openReportParams) {
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        if(isFixReport){
            return new ExcelFixReportProcess(openReportParams,new ExcelSpreadContainer()).insertFloatRows(openReportParams);
        }
        else {
            // Float-row insertion is dispatched only for fixed reports; dynamic reports get null.
            return null;
        }
    }

    /**
     *   插件 Excel打开报表加载 插件
     *   公式实时分析/分解分析/函数处理/确认
     *   @param openReportParams
     **/
    public LinkedHashMap<String, Object> itemClick(ExcelOpenReportParams openReportParams) {
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        if(isFixReport){
            return new ExcelFixReportProcess(openReportParams,new ExcelSpreadContainer()).pluginItemClick(openReportParams);
        }
        else {
            return new ExcelDynamicReportProcess(openReportParams,new ExcelSpreadContainer()).pluginItemClick(openReportParams);
        }
    }

    /**
     *  插件 Excel打开报表加载 插件
     *  Excel打开报表加载 confrim()执行完成
     *   @param openReportParams
     **/
    public LinkedHashMap<String, Object> confirmCallBack(ExcelOpenReportParams openReportParams) {
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        if(isFixReport){
            return new ExcelFixReportProcess(openReportParams,new ExcelSpreadContainer()).confirmCallBack(openReportParams);
        }
        else {
            return new ExcelDynamicReportProcess(openReportParams,new ExcelSpreadContainer()).confirmCallBack(openReportParams);
        }
    }

    /**
     *  插件 Excel打开报表加载 插件
     *  spreadF7LookUpData
     *  @param openReportParams
     **/
    public LinkedHashMap<String, Object> spreadF7LookUpData(ExcelOpenReportParams openReportParams) {
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        // Only the start cell is copied into LookUpDataArgs, with the column from getStartcol and
        // the row from getStartrow. For example, startcol 3 and startrow 7 give C=3 and R=7; no
        // other lookup fields are set here.
        LookUpDataArgs args = new LookUpDataArgs();
        args.setC(openReportParams.getStartcol());
        args.setR(openReportParams.getStartrow());
        if(isFixReport) {
            return new ExcelFixReportProcess(openReportParams, new ExcelSpreadContainer()).spreadF7LookUpDataSub(args);
        }
        else {
            return new ExcelDynamicReportProcess(openReportParams, new ExcelSpreadContainer()).spreadF7LookUpDataSub(args);
        }
    }

    /**
     *  插件 Excel打开报表加载 插件
     *  [下钻][计算过程]下钻
     *  @param openReportParams
     **/
    public LinkedHashMap<String, Object> pluginViewComputeProcess(ExcelOpenReportParams openReportParams) {
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        if(isFixReport){
            // Drill-down is routed by a method-name string through invokePluginMethod. The names
            // "viewComputeProcess" here and "drillthrough" below must match what the processors
            // recognise, and a mismatch would not be caught at compile time.
            return new ExcelFixReportProcess(openReportParams,new ExcelSpreadContainer()).invokePluginMethod(openReportParams,"viewComputeProcess");
        }
        else {
            return new ExcelDynamicReportProcess(openReportParams,new ExcelSpreadContainer()).invokePluginMethod(openReportParams,"viewComputeProcess");
        }
    }
    /**
     *  插件 Excel打开报表加载 插件
     *  [下钻]账套报表下钻
     *  @param openReportParams
     **/
    public LinkedHashMap<String, Object> pluginDrillThrough(ExcelOpenReportParams openReportParams) {
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        if(isFixReport){
            return new ExcelFixReportProcess(openReportParams,new ExcelSpreadContainer()).invokePluginMethod(openReportParams,"drillthrough");
        }
        else {
            return new ExcelDynamicReportProcess(openReportParams,new ExcelSpreadContainer()).invokePluginMethod(openReportParams,"drillthrough");
        }
    }


    /**
     *  插件 Excel打开报表加载 插件
     *  分页联动实现
     *  @param openReportParams
     **/
    public LinkedHashMap<String, Object> getPageRelation(ExcelOpenReportParams openReportParams) {
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        if(isFixReport){
            // Page linkage is handled by both processors, so this method has no null branch.
            return new ExcelFixReportProcess(openReportParams,new ExcelSpreadContainer()).getPageRelation(openReportParams);
        }
        else {
            return new ExcelDynamicReportProcess(openReportParams,new ExcelSpreadContainer()).getPageRelation(openReportParams);
        }
    }

}
