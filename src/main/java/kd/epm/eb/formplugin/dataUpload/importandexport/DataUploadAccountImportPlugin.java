/*
 * Imports account mapping rows from an uploaded Excel sheet and hands the valid rows back to the
 * form that opened this dialog. Clicking btnok reads the workbook whose URL is held in the page
 * cache under file_url. It then checks each row against source and target account lists, account
 * read permissions and budget periods, all taken from the form's custom parameters, and returns
 * the rows to the parent before closing. If any row fails, nothing is returned: an error workbook
 * is downloaded instead. The btndownload button builds a blank template, and a Yes reply to a
 * confirmation returns rows cached as JSON under cacheMark.
 */
package kd.epm.eb.formplugin.dataUpload.importandexport;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.common.utils.excel.ExcelImExportUtils;
import kd.epm.eb.formplugin.dataUpload.EbDataUploadEntity;

import org.apache.commons.collections.CollectionUtils;

/**
 * 数据上传 导入科目映射界面
 */
public class DataUploadAccountImportPlugin extends BaseImportPlugin implements UploadListener {

    /**
     * Hides the newandcover control and registers this plugin as upload listener on the attachment
     * panel; registerListener attaches the same listener again.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE, "newandcover");

        final AttachmentPanel attach = (AttachmentPanel) this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok", "btndownload");
        final AttachmentPanel attach = (AttachmentPanel) this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    /**
     * Casts the event source to Button, so only button clicks are expected here; keys other than
     * the two registered in registerListener are ignored.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                this.importAccountMapping();
                break;
            case "btndownload":
                downloadTemplate();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the sheet, validates it and either returns the rows or shows a failure tip; the sheet
     * descriptor's numbers are passed to the reader unchanged.
     */
    private void importAccountMapping(){
        ExcelImExportUtils.Sheet sheet = new ExcelImExportUtils.Sheet(0, 3, 0, 9);
        String file_url = this.getPageCache().get("file_url");
        List<String[]> returnDatas = ExcelImExportUtils.getInstance().read(file_url, sheet);
        List<EbDataUploadEntity> accountentryentity = this.convert(returnDatas);
        // convert returns null only when at least one row failed, and it has already started the
        // error-file download by then; an empty list still goes to returnDataAndClose.
        if(accountentryentity != null){
            this.returnDataAndClose(accountentryentity);
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("导入失败，请查看错误详情。", "DataUploadAccountImportPlugin_0", "epm-eb-formplugin"));
        }
    }


    /**
     * Acts only on a Yes reply and expects cacheMark to hold a JSON array of EbDataUploadEntity,
     * which is passed back as if it had just been imported.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent ev) {
        if(MessageBoxResult.Yes.getValue() == ev.getResult().getValue()) {
            String cacheMark = (String) this.getPageCache().get("cacheMark");
            List<EbDataUploadEntity> condition = JSON.parseArray(cacheMark, EbDataUploadEntity.class);
            this.returnDataAndClose(condition);
        }
    }

    /**
     * Expects a non-null list. A non-empty list goes to the parent with a success toast, while an
     * empty one makes the parent receive a localized message String instead of a list; the view
     * closes in both cases.
     */
    private void returnDataAndClose(List<EbDataUploadEntity> condition){
        if(condition.size() != 0){
            this.getView().returnDataToParent(condition);
            this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "DataUploadAccountImportPlugin_1", "epm-eb-formplugin"));
        }else{
            this.getView().returnDataToParent(ResManager.loadKDString("无可导入数据", "DataUploadAccountImportPlugin_8", "epm-eb-formplugin"));
        }
        this.getView().close();
    }

    /**
     *  转换导入行；有错误时下载错误文件并返回 null
     */
    private List<EbDataUploadEntity> convert(List<String[]> returnDatas) {
        // A null read result counts as no rows, so the caller receives an empty list and reports
        // that there is nothing to import.
        if (returnDatas == null) {
            return Collections.emptyList();
        }
        // Source and target account numbers arrive as JSON arrays, while budget period numbers
        // arrive as a Base64-serialized list.
        String sourceAccountCache = (String)getView().getFormShowParameter().getCustomParam("sourceAccount");
        String targetAccountCache = (String)getView().getFormShowParameter().getCustomParam("targetAccount");
        String budgetPeriodCache = (String)getView().getFormShowParameter().getCustomParam("BudgetPeriodCache");

        //权限
        Long modelId = getModelId();
        String dimensionNumber = SysDimensionEnum.Account.getNumber();
        Long srcBussModelId = (Long) this.getView().getFormShowParameter().getCustomParam("srcBussModel");
        DimMembPermType read = DimMembPermType.READ;
        // Read-permitted account member numbers in the source business model; if the helper
        // returns null, the source permission check below is skipped for every row.
        Set<String> srcPermMemNumberSet = DimMembPermHelper.getPermMembNumbers(dimensionNumber, modelId, srcBussModelId, 0L,
                read, true);//获取数据权限成员集合
        Long tarBussModelId = (Long) this.getView().getFormShowParameter().getCustomParam("tarBussModel");
        Set<String> tarPermMemNumberSet = DimMembPermHelper.getPermMembNumbers(dimensionNumber, modelId, tarBussModelId, 0L,
                read, true);//获取数据权限成员集合

        List<String> budgetPeriodNumbers =  (List<String>) SerializationUtils.deSerializeFromBase64(budgetPeriodCache);
        List<String> sourceAccount = (List<String>) SerializationUtils.fromJsonString(sourceAccountCache,List.class);
        List<String> targetAccount = (List<String>)SerializationUtils.fromJsonString(targetAccountCache,List.class);


        List<EbDataUploadEntity> listDoc = new ArrayList<>(16);
        List<ExcelImExportUtils.ErrorMark> errorMarkList = new ArrayList<>(16);
        for(int i = 0; i < returnDatas.size(); i++){

            // Only columns 0, 2, 4, 5 and 7 are read; the name columns in between are ignored.
            String[] returnData = returnDatas.get(i);
            String srcdimNumber = returnData[0];
            String trgdimNumber = returnData[2];
            String startDate = returnData[5];
            String endDate = returnData[7];
            String accountStatus = returnData[4];



            StringBuilder sb = new StringBuilder();
            // Messages for a row collect in sb, each ending with the full-width separator. The
            // permission check runs only once the code exists, so a code missing from
            // sourceAccount (say A9) gets only the "does not exist" message, never both.
            if (CollectionUtils.isEmpty(sourceAccount) || !sourceAccount.contains(srcdimNumber)) {
                sb.append(ResManager.loadResFormat("%1源科目编码不存在。","DataUploadAccountImportPlugin_2", "epm-eb-formplugin",srcdimNumber)).append("；");
            }
            if (srcPermMemNumberSet != null && CollectionUtils.isNotEmpty(sourceAccount)
                    && sourceAccount.contains(srcdimNumber) && !srcPermMemNumberSet.contains(srcdimNumber)) {
                sb.append(ResManager.loadResFormat("%1源科目无权！","DataUploadAccountImportPlugin_9", "epm-eb-formplugin",srcdimNumber)).append("；");
            }
            if(CollectionUtils.isEmpty(targetAccount) || (! targetAccount.contains(trgdimNumber)) ){
                sb.append(ResManager.loadResFormat("%1目标科目编码不存在。","DataUploadAccountImportPlugin_3", "epm-eb-formplugin",trgdimNumber)).append("；");
            }
            if (tarPermMemNumberSet != null && CollectionUtils.isNotEmpty(targetAccount)
                    && targetAccount.contains(trgdimNumber) && !tarPermMemNumberSet.contains(trgdimNumber)) {
                sb.append(ResManager.loadResFormat("%1目标科目无权！","DataUploadAccountImportPlugin_10", "epm-eb-formplugin",trgdimNumber)).append("；");
            }
            // Period checks run only when a period list was supplied; the start period must be in
            // it, while an empty end period is allowed and skips its check.
            if(budgetPeriodNumbers != null && budgetPeriodNumbers.size() > 0){
                if( !budgetPeriodNumbers.contains(startDate)){
                    sb.append(ResManager.loadResFormat("%1生效起始期间编码不存在。","DataUploadAccountImportPlugin_4", "epm-eb-formplugin",startDate)).append("；");
                }
                if(StringUtils.isNotEmpty(endDate) && ( !budgetPeriodNumbers.contains(endDate))){
                    sb.append(ResManager.loadResFormat("%1生效结束期间编码不存在。","DataUploadAccountImportPlugin_5", "epm-eb-formplugin",endDate)).append("；");
                }
            }
            // Drops the trailing separator, so "msg1；msg2；" becomes "msg1；msg2"; the mark is keyed
            // by the row index i within returnDatas.
            if (StringUtils.isNotEmpty(sb.toString())) {
                errorMarkList.add(new ExcelImExportUtils.ErrorMark(i, sb.substring(0, sb.length() - 1)));
            } else {
                // Only rows that pass every check become entities; accountStatus is copied as text
                // and is not validated here.
                EbDataUploadEntity accountEntity = new EbDataUploadEntity();
                accountEntity.setSrcdimNumber(srcdimNumber);
                accountEntity.setTrgdimNumber(trgdimNumber);
                accountEntity.setStartDate(startDate);
                accountEntity.setEndDate(endDate);
                accountEntity.setAccountStatus(accountStatus);
                listDoc.add(accountEntity);
            }
        }

        // Any single bad row makes the whole import fail; without errors, the valid rows are
        // returned in sheet order.
        if (errorMarkList.isEmpty()) {
            return listDoc;
        }

        String tempPath = "dataupload/dataupload_error.xlsx";
        String filename = ResManager.loadKDString("数据上传科目映射方案导入错误信息", "DataUploadAccountImportPlugin_6", "epm-eb-formplugin");
        ExcelImExportUtils.Sheet sheet = new ExcelImExportUtils.Sheet(0, 3, 1, 0);
        // Writes the original rows and their error marks into a copy of the classpath error
        // template, then pushes it to the browser; the null return tells importAccountMapping not
        // to return data.
        String url = ExcelImExportUtils.getInstance().writeWithError(tempPath, filename, returnDatas, sheet, errorMarkList);
        ExcelImExportUtils.getInstance().download(this.getView(), url);

        return null;
    }

    @Override
    public Long getModelId(){
        return (Long)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
    }


    /**
     * Fills the classpath template's placeholders with localized headers and sends the resulting
     * file to the client.
     */
    private void downloadTemplate() {
        String tempPath = "dataupload/dataupload_accountmapping.xlsx";
        BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath(tempPath);

        // 设置模板中的信息
        Map<String, String> finalDataMap = Maps.newHashMapWithExpectedSize(10);
        finalDataMap.put("title", ResManager.loadKDString("数据上传科目映射方案导出模板", "DataUploadAccountImportPlugin_11", "epm-eb-formplugin"));
        finalDataMap.put("tip", ResManager.loadKDString("红色*必填", "DataUploadAccountImportPlugin_12", "epm-eb-formplugin"));
        finalDataMap.put("srcAccNumber", ResManager.loadKDString("*源科目编码", "DataUploadAccountImportPlugin_13", "epm-eb-formplugin"));
        finalDataMap.put("srcAccName", ResManager.loadKDString("源科目名称", "DataUploadAccountImportPlugin_14", "epm-eb-formplugin"));
        finalDataMap.put("tarAccNumber", ResManager.loadKDString("*目标科目编码", "DataUploadAccountImportPlugin_15", "epm-eb-formplugin"));
        finalDataMap.put("tarAccName", ResManager.loadKDString("目标科目名称", "DataUploadAccountImportPlugin_16", "epm-eb-formplugin"));
        finalDataMap.put("status", ResManager.loadKDString("*使用状态（不填默认为启用状态）", "DataUploadAccountImportPlugin_17", "epm-eb-formplugin"));
        String[] statusOpt = {ResManager.loadKDString("启用", "DataUploadAccountImportPlugin_18", "epm-eb-formplugin"),ResManager.loadKDString("删除", "DataUploadAccountImportPlugin_19", "epm-eb-formplugin")};
        // Adds a drop-down offering the localized enabled and deleted labels; the range arguments
        // are passed to the writer unchanged.
        excelWriter.setDropDownBox(statusOpt, 3, 100, 4, 4);
        finalDataMap.put("startBpNumber",ResManager.loadKDString("*生效起始期间编码(格式:例：FY2020.M01）", "DataUploadAccountImportPlugin_20", "epm-eb-formplugin"));
        finalDataMap.put("starBpName", ResManager.loadKDString("生效起始期间名称(格式:例：2020年1月）", "DataUploadAccountImportPlugin_21", "epm-eb-formplugin"));
        finalDataMap.put("endBpNumber", ResManager.loadKDString("生效结束期间编码(格式:例：FY2020.M01）", "DataUploadAccountImportPlugin_22", "epm-eb-formplugin"));
        finalDataMap.put("endBpName", ResManager.loadKDString("生效结束期间名称(格式:例：2020年1月）", "DataUploadAccountImportPlugin_23", "epm-eb-formplugin"));

        // Runs after every key is in the map, so all placeholders are replaced in one pass.
        excelWriter.replaceFinalData(finalDataMap);

        String fileName =  ResManager.loadKDString("数据上传科目映射方案模板导出.xlsx", "DataUploadAccountImportPlugin_7", "epm-eb-formplugin");
        String url = excelWriter.getDownloadUrl(fileName);

        // The client-side download action makes the browser fetch the generated file URL.
        final IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
        proxy.addAction("download", url);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }
}
