/*
 * Import dialog for analysis-report variables. It reads the uploaded file and hands it to
 * ARptImportService, together with the model and business model ids from the dialog's custom
 * parameters and the import-type choice. It then reports the outcome on the parent view. When the
 * isTemplate parameter is present the dialog accepts a .zip, hides replace and disables new;
 * otherwise it accepts a .json file. Each import attempt writes an operation log entry and then
 * sends the parent view's form actions.
 */
package kd.epm.eb.formplugin.analysereport;

import com.google.common.collect.Sets;

import java.io.InputStream;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.epm.eb.business.analyzeReport.impexp.ARptImportService;
import kd.epm.eb.common.analysereport.pojo.VarDataCount;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.formplugin.billimpexp.AbstractImportTempPlugin;

/**
 * 分析报告变量导入插件
 *
 */
public class ARptVarImportPlugin extends AbstractImportTempPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The download button is hidden in both template and non-template mode.
        getView().setVisible(false, "btndownload");
        if(isTemplate()) {
            getView().setVisible(false, "replace");
            getView().setEnable(false, "new");
        }
    }

    @Override
    protected boolean doImport(List<String> currentUrls) {
        // Only the first uploaded URL is imported, so the list must hold at least one entry.
        String url = currentUrls.get(0);
        VarDataCount varDataCount = null;
        boolean flag = true;
        ARptImportService ims = ARptImportService.getInstance();
        String errorMes= null ;
        MultiLangEnumBridge logMsg = null;
        String[] logMsgArr = new String[0];
        try(InputStream fileInputStream = UploadUtil.getFileInputStream(url)){
            // The importtype field is passed as true only when it holds "2". Try-with-resources
            // closes the stream even when the import throws.
            varDataCount = ims.importVar(getModelId(), getBizModelId(),  "2".equals(this.getModel().getValue("importtype")),fileInputStream);
        } catch(Exception e){
            // Business exceptions are not written to the error log, while any other failure is.
            // Both kinds still feed the notification text and the log message argument.
            if(!(e instanceof KDBizException)){
                log.error(e);
            }
            errorMes= String.format(ResManager.loadKDString("导入失败，%1$s","ARptVarImportPlugin_1","epm-eb-formplugin"),e.getMessage());
            logMsg = new MultiLangEnumBridge("导入失败，%1$s","ARptVarImportPlugin_1","epm-eb-formplugin");
            logMsgArr = new String[]{e.getMessage()};
        }
        IFormView parentView = getView().getParentView();
        if(errorMes != null){
            parentView.showErrorNotification(errorMes);
            flag = false;
        } else {
            // A null count with no exception shows no notification and leaves logMsg null for the
            // operation log.
            if(varDataCount != null) {
                boolean isErr = true;
                // Outcomes by count: total 5 with 0 succeeded is a failure, total 5 with 3
                // succeeded is partial, total 0 means the file had no variable configuration, and
                // total 5 with 5 succeeded is success. Only full success uses the success
                // notification; the return flag stays true in every branch here.
                if (varDataCount.getAllTotalCount() != 0 && varDataCount.getAllSussCount() == 0) {
                    logMsg = new MultiLangEnumBridge("导入失败，请查看导入日志。", "ARptVarImportPlugin_2", "epm-eb-formplugin");
                } else if (varDataCount.getAllTotalCount() != 0 && varDataCount.getAllTotalCount() != varDataCount.getAllSussCount()) {
                    logMsg = new MultiLangEnumBridge("部分导入失败，请查看导入日志。", "ARptVarImportPlugin_3", "epm-eb-formplugin");
                } else if (varDataCount.getAllTotalCount() == 0) {
                    logMsg = new MultiLangEnumBridge("导入失败，导入文件无变量配置。", "ARptVarImportPlugin_5", "epm-eb-formplugin");
                } else {
                    logMsg = new MultiLangEnumBridge("导入成功。", "ARptVarImportPlugin_4", "epm-eb-formplugin");
                    isErr = false;
                }
                if (isErr) {
                    parentView.showTipNotification(logMsg.loadKDString());
                } else {
                    parentView.showSuccessNotification(logMsg.loadKDString());
                }

                log.info("varDataCount:" + SerializationUtils.toJsonString(varDataCount));
            }
        }
        // The operation log is written on every path, including failures, with the error text as
        // its argument when an exception occurred.
        OperationLogUtil.log(this.getBizAppId(), getView().getParentView().getEntityId(), null, "import",
                new MultiLangEnumBridge("导入", "ARptVarImportPlugin_6", "epm-eb-formplugin"), logMsg, logMsgArr);
        // Sends the parent view's actions so the notifications queued on it reach the client after
        // this dialog's request.
        this.getView().sendFormAction(parentView);
        return flag;
    }

    @Override
    protected Set<String> selFileTypeNames() {
        // Template imports take a .zip archive; variable lists take .json.
        String typeName = isTemplate() ? ".zip" : ".json";
        return Sets.newHashSet(typeName);
    }


    private boolean isTemplate() {
        return getView().getFormShowParameter().getCustomParams().containsKey("isTemplate");
    }

    /**
     * 获取模型ID
     */
    @Override
    public Long getModelId() {
        // The id is stored as a string parameter and converted with IDUtils.toLong.
        String paramStr = (String) getView().getFormShowParameter().getCustomParams().get("modelId");
        return IDUtils.toLong(paramStr);
    }

    private Long getBizModelId(){
        String paramStr = (String) getView().getFormShowParameter().getCustomParams().get("bizModelId");
        return IDUtils.toLong(paramStr);
    }

    @Override
    protected String getFileTypeErrTip() {
        return ResManager.loadKDString("请上传从分析报告变量列表导出的json文件。","ARptVarImportPlugin_7","epm-eb-formplugin");
    }
}
