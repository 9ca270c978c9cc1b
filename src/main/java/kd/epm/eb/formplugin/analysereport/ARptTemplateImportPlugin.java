/*
 * Imports analysis report templates from an uploaded zip that holds a JSON template list and the
 * templates' Word files. doImport reads the zip: it parses the "allTempRefData.json" entry into
 * template objects, puts each matching Word entry into the temp file cache, and opens a modal
 * business-model setting form with the templates serialized. When that form closes with a list,
 * closedCallBack checks each template against the current model's business models and variables,
 * removes the ones that fail, and saves the rest with their variable selections, member quotes and
 * import logs in one transaction. It then attaches the Word files and notifies the parent list
 * view. The model id is read again from the "modelId" custom parameter at each stage, and the JSON
 * entry must come before the Word entries in the zip.
 */
package kd.epm.eb.formplugin.analysereport;

import com.google.common.collect.Sets;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.quote.QuoteSave;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.fileimport.AnalyseReportTemplate;
import kd.epm.eb.common.analysereport.pojo.fileimport.AnalyseTemplateRelVal;
import kd.epm.eb.common.analysereport.pojo.fileimport.RptTemplateImportLog;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptTemplateService;
import kd.epm.eb.formplugin.billimpexp.AbstractImportTempPlugin;
import kd.epm.eb.spread.utils.AttachmentHelper;

/**
 * 分析报告模板导入
 */
public class ARptTemplateImportPlugin extends AbstractImportTempPlugin {


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 隐藏下载模板和替换按钮
        getView().setVisible(Boolean.FALSE, new String[]{"btndownload", "replace"});
    }

    /**
     * Only the first uploaded file is read. Templates are not saved here but later, from the
     * setting form's close callback, so false is returned whether reading succeeded or not.
     */
    @Override
    protected boolean doImport(List<String> currentUrls) {
        // 分析报告模板导入，压缩包文件，包括模板的word文件和json文件
        try (InputStream fileInputStream = UploadUtil.getFileInputStream(currentUrls.get(0))) {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());

            // 读取模板导入的相关数据
            readTemplateZipFileContent(modelCache, fileInputStream);
        } catch (Exception e) {
            // Only business exceptions, which carry user-facing messages, are shown; any other
            // failure is just written to the log.
            if (e instanceof KDBizException){
                this.getView().showErrorNotification(e.getMessage());
            }
            log.error(CommonServiceHelper.getStackTraceStr(e));
        }
        return false;
    }

    /**
     * 弹窗回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent backEvent) {
        super.closedCallBack(backEvent);

        String actionId = backEvent.getActionId();
        // The action id matches the CloseCallBack registered in openTemplateBizModelSettingPage,
        // so only that form's result starts the save.
        if ("templateBizModelSetting".equals(actionId)){
            // 选择模板绑定业务模型之后操作
            templateBizModelSettingCallBack(backEvent.getReturnData());
        }
    }

    /**
     * The setting form is expected to return the edited template list; any other value, null
     * included because instanceof fails on null, ends the import without a message. The list
     * elements are cast unchecked to AnalyseReportTemplate.
     */
    private void templateBizModelSettingCallBack(Object returnData) {
        if (!(returnData instanceof  List)){
            return;
        }
        try {
            this.doImportTemplate((List<AnalyseReportTemplate>) returnData);
        } catch (Exception e) {
            // Business messages are shown to the user, and every failure also writes a failed
            // import entry to the operation log before the stack trace is logged.
            if (e instanceof KDBizException){
                this.getView().showErrorNotification(e.getMessage());
            }
            // 操作日志，导入失败
            OperationLogUtil.log(this.getView().getFormShowParameter().getAppId(), "eb_analyserpttemplatelist",
                    null, "download", new MultiLangEnumBridge("导入。", "ARptTemplateImportService_19", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("导入失败。", "ARptTemplateImportService_22", "epm-eb-formplugin"), null);
            log.error(CommonServiceHelper.getStackTraceStr(e));
        }
    }

    private void doImportTemplate(List<AnalyseReportTemplate> reportTemplateData) {

        Long modelId = getModelId();
        // The size is taken before checking because checkReportTemplateDataData removes rejected
        // templates from this same list in place; showTipNotification compares this count with the
        // saved count.
        int readTemplateSize = reportTemplateData.size();

        // 检查导入的模板数据
        List<RptTemplateImportLog> importLogList = this.checkReportTemplateDataData(modelId, reportTemplateData);
        // An empty list means every template was rejected. Only the logs are saved here, outside
        // any transaction, and the thrown exception is caught and shown by
        // templateBizModelSettingCallBack.
        if (reportTemplateData.size() == 0){
            // 全部检查失败, 保存失败信息到错误日志
            saveImportLogInfo(importLogList);
            throw new KDBizException(ResManager.loadKDString("导入失败，请查看导入日志。", "ARptTemplateImportService_13", "epm-eb-formplugin"));
        }

        // 保存成功的数据转为分析报告模板，并保存成功的与变量维度关系一起保存。
        Set<String> importTemplateNumbers = this.saveImportAnalyseTemplateData(modelId, reportTemplateData, importLogList);

        // 保存成功保存提示
        this.showTipNotification(readTemplateSize, importLogList, importTemplateNumbers);

        // 关闭页面
        this.getView().returnDataToParent("IMPORTSUSS");
        // The parent receives "IMPORTSUSS" before this form closes.
        this.getView().close();
    }

    /**
     * Picks one of three outcomes. Example: 5 read, 3 saved gives the partial-success tip; 5 read,
     * 5 saved with any log of error type "3" (a variable problem) gives the unmatched-variable
     * tip; otherwise success. Because saved numbers are a set, two saved templates with the same
     * number count once, so 2 read and 2 saved still shows the partial tip. With no parent view,
     * neither a message nor an operation log entry is written.
     */
    public void showTipNotification(int readTemplateSize, List<RptTemplateImportLog> importLogList, Set<String> importTemplateNumbers) {
        // 成功保存提示
        IFormView parentView = this.getView().getParentView();
        if (parentView != null){
            MultiLangEnumBridge opDescription;
            if (importTemplateNumbers.size()>0 && importTemplateNumbers.size() < readTemplateSize){
                // 部分导入成功提示
                parentView.showTipNotification(ResManager.loadKDString("部分导入成功，请查看导入日志。", "ARptTemplateImportService_24", "epm-eb-formplugin"), 5000);
                opDescription = new MultiLangEnumBridge("部分导入成功。", "ARptTemplateImportService_20", "epm-eb-formplugin");
            } else if (readTemplateSize == importTemplateNumbers.size() && importLogList.stream().anyMatch(e-> "3".equals(e.getErrorType()))){
                // 部分变量未匹配上提示
                parentView.showTipNotification(ResManager.loadKDString("导入成功，存在部分变量未匹配上，请查看导入日志。", "ARptTemplateImportService_16", "epm-eb-formplugin"), 5000);
                opDescription = new MultiLangEnumBridge("导入成功，存在部分变量未匹配上。", "ARptTemplateImportService_21", "epm-eb-formplugin");
            } else {
                parentView.showSuccessNotification(ResManager.loadKDString("导入成功。", "ARptTemplateImportService_15", "epm-eb-formplugin"), 5000);
                opDescription = new MultiLangEnumBridge("导入成功。", "ARptTemplateImportService_15", "epm-eb-formplugin");
            }

            // The notification was set on the parent view, so its actions are sent from this
            // view's request to reach the client.
            this.getView().sendFormAction(parentView);

            // 操作日志，导入成功
            OperationLogUtil.log(this.getView().getFormShowParameter().getAppId(), "eb_analyserpttemplatelist",
                    null, "import", new MultiLangEnumBridge("导入。", "ARptTemplateImportService_19", "epm-eb-formplugin"),
                    opDescription, null);
        }
    }

    /**
     * Checks each template and records one log per problem. Error type "1" marks a bad business
     * model, description or status, and "2" marks a missing Word file; both remove the whole
     * template. Type "3" marks a bad variable, which drops only that variable and keeps the
     * template. Each accepted variable gets a success log with a null type.
     */
    private List<RptTemplateImportLog> checkReportTemplateDataData(Long modelId, List<AnalyseReportTemplate> reportTemplateData) {
        // 获取当前模型下业务模型 编码、ID 对应
        Map<String, Long> bizModelNumberIdMap = this.getCurModelBizModelNumberIdMap(modelId);

        // 获取各业务模型下 变量类型#变量编码、变量编码 与ID的对应，以及变量ID与名称的对应
        Map<String, Map<String, Long>> bizModelValNumberIdMapHasRelFuc = new HashMap<>(16);
        // Two variable lookups are built from the same query with the filter flag false and then
        // true. The false-flag map is used only to explain a variable missing from the true-flag
        // map. Both passes fill the same id-to-name map.
        Map<String, Map<String, Long>> bizModelValNumberIdMap = new HashMap<>(16);
        Map<Long, String> curModelValIdNameMap = new HashMap<>(16);
        getCurModelValNumberIdMap(modelId, bizModelValNumberIdMapHasRelFuc, curModelValIdNameMap, Boolean.FALSE);
        getCurModelValNumberIdMap(modelId, bizModelValNumberIdMap, curModelValIdNameMap, Boolean.TRUE);

        // 导入日志
        List<RptTemplateImportLog> importLogList = new ArrayList<>(10);

        // 导入检查失败数据
        Set<AnalyseReportTemplate> removeTemplateData = new HashSet<>(16);

        for (AnalyseReportTemplate reportTemplate : reportTemplateData) {
            // 模板基本信息
            String number = reportTemplate.getNumber();
            String name = reportTemplate.getName();
            String bizModel = reportTemplate.getBizModel();
            String description = reportTemplate.getDescription();
            String status = reportTemplate.getStatus();
            // 导入的变量列表
            List<AnalyseTemplateRelVal> relValList = reportTemplate.getRelValList();
            // 模型下的模板关联附件
            String tempFileUrl = reportTemplate.getTempFileUrl();
            String tempFileName = reportTemplate.getTempFileName();

            // 找不到业务模型
            Long bizModelId = bizModelNumberIdMap.get(bizModel);
            // A business model number not found under this model yields null here and rejects the
            // template.
            if (IDUtils.isEmptyLong(bizModelId)){
                // 当前模型下，根据 业务模型 找不到对应的 业务模型
                importLogList.add(new RptTemplateImportLog(modelId, number, name, "1",
                        ResManager.loadResFormat("业务模型“%1”在当前体系不存在。", "ARptTemplateImportService_4", "epm-eb-formplugin", bizModel)));
                removeTemplateData.add(reportTemplate);
                continue;
            }
            // The resolved id is stored on the template because saveImportAnalyseTemplateData
            // writes it as the template's business model and uses it for the fallback quote.
            reportTemplate.setBizModelId(bizModelId);

            // 描述信息超长
            if (StringUtils.isNotEmpty(description) && description.length()>255){
                importLogList.add(new RptTemplateImportLog(modelId, number, name, "1",
                        ResManager.loadKDString("描述不能超过255个字符。", "ARptTemplateImportService_5", "epm-eb-formplugin")));
                removeTemplateData.add(reportTemplate);
                continue;
            }

            // 状态有误
            if (!("0".equals(status) || "1".equals(status))){
                importLogList.add(new RptTemplateImportLog(modelId, number, name, "1",
                        ResManager.loadKDString("status字段值只能为'0'或'1'。", "ARptTemplateImportService_6", "epm-eb-formplugin")));
                removeTemplateData.add(reportTemplate);
                continue;
            }

            // word 文件名或路径, 分析报告模板的word保存到附件
            if (StringUtils.isEmpty(tempFileName) || StringUtils.isEmpty(tempFileUrl)){
                importLogList.add(new RptTemplateImportLog(modelId, number, name, "2",
                        ResManager.loadKDString("当前模板没有找到关联的word文件。", "ARptTemplateImportService_7", "epm-eb-formplugin", bizModel)));
                removeTemplateData.add(reportTemplate);
                continue;
            }

            // 变量列表遍历
            if (CollectionUtils.isNotEmpty(relValList)){
                // Empty maps stand in when the business model has no variables, so every variable
                // of such a template falls into the not-found branches.
                Map<String, Long> curModelValNumberIdMapHasRelFuc = bizModelValNumberIdMapHasRelFuc.getOrDefault(bizModel, new HashMap<>(0));
                Map<String, Long> curModelValNumberIdMap = bizModelValNumberIdMap.getOrDefault(bizModel, new HashMap<>(0));
                // 合法的变量
                List<AnalyseTemplateRelVal> validRelValList = new ArrayList<>(relValList.size());

                for (AnalyseTemplateRelVal relVal : relValList) {
                    String varKey = relVal.getVarKey();
                    // 变量编码
                    String varNum = relVal.getVarNum();
                    // 变量类型
                    String varType = relVal.getVarType();

                    VariableTypeEnum varTypeEnum = VariableTypeEnum.getVariableTypeByNumber(varType);

                    // Lookup is by "type#number". Example: type "X" and number "V1" looks up
                    // "X#V1". A miss gives a null id and therefore a null name in the log.
                    Long varId = curModelValNumberIdMap.get(varType+"#"+varNum);
                    Long varIdHasRelFuc = curModelValNumberIdMapHasRelFuc.get(varType+"#"+varNum);
                    // 根据当前变量id, 获取变量名称
                    String varName = curModelValIdNameMap.get(varId);
                    // Checks run in order: empty key, unknown type, then missing id. Only the
                    // first failing check is logged for a variable.
                    if (StringUtils.isEmpty(varKey)){
                        // 变量key为空
                        importLogList.add(new RptTemplateImportLog(modelId, number, name, varNum, varName , null, Boolean.FALSE, "3",
                                ResManager.loadKDString("当前变量的varkey为空。", "ARptTemplateImportService_8", "epm-eb-formplugin")));
                    } else if (varTypeEnum == null){
                        // 当前变量类型不存在
                        importLogList.add(new RptTemplateImportLog(modelId, number, name, varNum, varName , null, Boolean.FALSE, "3",
                                ResManager.loadResFormat("当前变量类型“%1”不存在。", "ARptTemplateImportService_9", "epm-eb-formplugin", varType)));
                    } else if (IDUtils.isEmptyLong(varId)){
                        // 当前变量在目标业务模型下不存在
                        if (IDUtils.isNotEmptyLong(varIdHasRelFuc)){
                            importLogList.add(new RptTemplateImportLog(modelId, number, name, varNum, varName , varTypeEnum, Boolean.FALSE, "3",
                                    ResManager.loadKDString("目标业务模型相同编码变量存在函数类型。", "ARptTemplateImportService_25", "epm-eb-formplugin")));
                        } else if (IDUtils.isNotEmptyLong(curModelValNumberIdMap.get(varNum))){
                            // 编码相同类型不同
                            importLogList.add(new RptTemplateImportLog(modelId, number, name, varNum, varName , varTypeEnum, Boolean.FALSE, "3",
                                    ResManager.loadKDString("目标业务模型存在相同编码变量，但类型不同。", "ARptTemplateImportService_17", "epm-eb-formplugin")));
                        }else {
                            importLogList.add(new RptTemplateImportLog(modelId, number, name, varNum, varName , varTypeEnum, Boolean.FALSE, "3",
                                    ResManager.loadResFormat("目标业务模型下不存在此编码的“%1”类型变量。", "ARptTemplateImportService_10", "epm-eb-formplugin", varTypeEnum.getName())));
                        }
                    } else{
                        // 合法变量
                        relVal.setVarId(varId);
                        // 导入成功日志
                        importLogList.add(new RptTemplateImportLog(modelId, number, name, varNum, varName , varTypeEnum, Boolean.TRUE, null, null));
                        validRelValList.add(relVal);
                    }
                }
                // 把合法的变量重新设置到分析报告模板里面
                reportTemplate.setRelValList(validRelValList);
            }
        }

        // 移除导入检查失败的数据
        reportTemplateData.removeAll(removeTemplateData);
        return importLogList;
    }

    private void saveImportLogInfo(List<RptTemplateImportLog> importLogList) {
        // Does nothing for a null or empty list. The save joins the current transaction when
        // called from saveImportAnalyseTemplateData, but not when called after all templates fail.
        if (CollectionUtils.isEmpty(importLogList))return;
        DynamicObject[] importLogObjects = importLogList.stream().map(RptTemplateImportLog::toDynamicObject).toArray(DynamicObject[]::new);
        SaveServiceHelper.save(importLogObjects);
    }

    /**
     * 读取 模板的json 和模板对应的 word压缩包文件
     */
    public void readTemplateZipFileContent(IModelCacheHelper modelCache, InputStream inputStream){
        // 读取模板对象
        List<AnalyseReportTemplate> reportTemplates = new ArrayList<>(10);
        try (ZipInputStream zis = new ZipInputStream(inputStream)){
            ZipEntry entry;

            // 先读取模板数据信息
            while ((entry = zis.getNextEntry()) != null) {
                // 获取压缩包里面的每个文件的名字。
                String fileName = entry.getName();
                // 模板数据的json文件读取到内存
                if(fileName.equals("allTempRefData.json")){
                    // The JSON is read only up to the end of the current entry, so the stream is
                    // then positioned for getNextEntry in the next loop.
                    reportTemplates = this.readTemplateData(modelCache, this.readTemplateDataJsonFile(zis));
                    break;
                }
            }

            // The check is for a zip with no JSON entry, because readTemplateData already throws
            // when the JSON has no templates.
            if (reportTemplates.isEmpty()){
                throw new KDBizException(ResManager.loadKDString("找不到模板数据allTempRefData.json文件或文件中没有可导入的模板数据。", "ARptTemplateImportService_11", "epm-eb-formplugin"));
            }

            // 分析报告模板名称转为Map
            Map<String, AnalyseReportTemplate> validTemplateRelWordFileMap = new HashMap<>(16);
            // Each template gets two keys, so either Word extension matches. Example: name
            // "Sales", number "T01" gives "Sales(T01).doc" and "Sales(T01).docx". An entry name
            // inside a folder includes the folder path and does not match.
            reportTemplates.forEach(template ->{
                validTemplateRelWordFileMap.put(String.format("%s(%s).doc", template.getName(), template.getNumber()), template);
                validTemplateRelWordFileMap.put(String.format("%s(%s).docx", template.getName(), template.getNumber()), template);
            });
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            while ((entry = zis.getNextEntry()) != null){
                String fileName = entry.getName();
                // 模板对应的word文件保存到临时文件缓存
                AnalyseReportTemplate reportTemplate = null;
                // Unmatched entries are skipped. A second matching entry for the same template
                // replaces its cached URL.
                if ((reportTemplate = validTemplateRelWordFileMap.get(fileName)) != null){
                    readWordFileGenTempFileFromZip(zis, reportTemplate, tempFileCache);
                }
            }

            // 关闭此文件（可选）
            zis.closeEntry();
        } catch (Exception e) {
            // Every failure, business exceptions included, is logged and rethrown with the same
            // message, so doImport can show it. The setting form is not opened.
            log.error(CommonServiceHelper.getStackTraceStr(e));
            throw new KDBizException(e.getMessage());
        }

        // 打开模板关联业务模型设置页面
        openTemplateBizModelSettingPage(reportTemplates);
    }

    private void openTemplateBizModelSettingPage(List<AnalyseReportTemplate> readTemplateData) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_analysebizmodelset");
        // The templates are passed as a Base64 serialized string along with the model id. The
        // Modal setting form's close triggers closedCallBack with "templateBizModelSetting".
        formShowParameter.setCustomParam("readTemplateData", SerializationUtils.serializeToBase64(readTemplateData));
        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "templateBizModelSetting"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 读取模板数据的json文件
     */
    public Map<String, Object> readTemplateDataJsonFile(ZipInputStream zis) throws IOException {
        // Copies the rest of the current zip entry into memory in 1024-byte chunks. The bytes are
        // decoded with the platform default charset.
        byte[] buffer = new byte[1024];
        // 从此输入流中读取文件内容，并写入字节数组输出流中
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int len;
        //循环读数据
        while ((len = zis.read(buffer)) > 0) {
            byteArrayOutputStream.write(buffer, 0, len);
        }

        // 把json格式的字符串转为 模板数据对象 返回
        try {
            // The JSON must have a map at its root; any parse or cast failure is logged and
            // replaced by a generic business message.
            Map<String, Object> allTemplateData = (Map<String, Object>) SerializationUtils.fromJsonString(new String(byteArrayOutputStream.toByteArray()), Map.class);
            return allTemplateData;
        } catch (Exception e){
            log.error(CommonServiceHelper.getStackTraceStr(e));
            throw new KDBizException(ResManager.loadKDString("反序列化模板数据json文件异常，请检查导入文件是否正确。", "ARptTemplateImportService_12", "epm-eb-formplugin"));
        }
    }


    /**
     * 保存导入的分析报告模板，还有变量维度数据
     */
    private Set<String> saveImportAnalyseTemplateData(Long modelId, List<AnalyseReportTemplate> reportTemplateData, List<RptTemplateImportLog> importLogList) {

        // 分析报告模板word文件直接保存到附件，先暂存到这里
        List<Map<String, Object>> urls = new ArrayList<>(10);
        // 分析报告模板、关联变量及引用关系
        List<DynamicObject> templateObjects = new ArrayList<>(10);
        List<DynamicObject> relValObjects = new ArrayList<>(10);
        List<MemberQuoteDao> memberQuoteList = new ArrayList<>(10);

        // One id is generated for each template, and the index i uses them in list order, so ids
        // and templates stay paired.
        int i = 0;
        Long userId = UserUtils.getUserId();
        // 每个模板一个id
        long[] ids = GlobalIdUtil.genGlobalLongIds(reportTemplateData.size());

        for (AnalyseReportTemplate reportTemplate : reportTemplateData) {
            long templateId = ids[i++];
            // 分析报告模板
            DynamicObject templateObject = BusinessDataServiceHelper.newDynamicObject("eb_analysereporttemplate");
            templateObject.set("id", templateId);
            templateObject.set("model", modelId);
            templateObject.set("number", reportTemplate.getNumber());
            templateObject.set("name", reportTemplate.getName());
            templateObject.set("bizmodel", reportTemplate.getBizModelId());
            templateObject.set("description", reportTemplate.getDescription());
            templateObject.set("status", reportTemplate.getStatus());
            // The current user is recorded as the creator of every template in this import.
            templateObject.set("creater", userId);

            templateObjects.add(templateObject);

            // Groups variable ids by variable type. The set removes duplicates when a template
            // uses the same variable under several keys.
            Map<String, Set<Long>> refObjIds = new HashMap<>(16);
            for (AnalyseTemplateRelVal relVal : reportTemplate.getRelValList()) {

                // 保存变量引用关系
                DynamicObject relValObject = BusinessDataServiceHelper.newDynamicObject("eb_analysevarsel");
                relValObject.set("rpttemp", templateId);
                relValObject.set("vartype", relVal.getVarType());
                relValObject.set("var", relVal.getVarId());
                relValObject.set("varkey", relVal.getVarKey());
                relValObjects.add(relValObject);

                refObjIds.computeIfAbsent(relVal.getVarType(), key-> new HashSet<>(16)).add(relVal.getVarId());
            }

            // 分析报告模板变量引用保存
            List<MemberQuoteDao> templateQuoteList = new ArrayList<>(10);
            for (Map.Entry<String, Set<Long>> entry : refObjIds.entrySet()) {
                VariableTypeEnum variableTypeEnum = VariableTypeEnum.getVariableTypeByNumber(entry.getKey());
                // Types with no VariableTypeEnum, or whose metadata maps to no MemberTypeEnum, are
                // left out of the quotes.
                if (variableTypeEnum== null) continue;
                MemberTypeEnum memberTypeEnum = MemberTypeEnum.getEnumByFormKey(variableTypeEnum.getMetadata());
                if (memberTypeEnum == null) continue;

                templateQuoteList.add(new MemberQuoteDao(modelId, 0L, 0L, entry.getValue(),
                        memberTypeEnum, MemberQuoteResourceEnum.RPTTEMPLATE, templateId));
            }

            // A template whose variables produced no quote is recorded as quoting its business
            // model instead.
            if (templateQuoteList.isEmpty()){
                // 没有变量引用，增加业务模型引用
                memberQuoteList.add(new MemberQuoteDao(modelId, 0L, 0L, reportTemplate.getBizModelId(), MemberTypeEnum.BUSINESS_MODEL, MemberQuoteResourceEnum.RPTTEMPLATE, templateId));
            }else {
                memberQuoteList.addAll(templateQuoteList);
            }
            // Holds the cached Word file's URL, the new template id and a generated uid and name;
            // the id is also used to attach the file to that template.
            Map<String, Object> url = new HashMap<>(16);
            url.put("url", reportTemplate.getTempFileUrl());
            url.put("id", templateId);
            url.put("uid", GlobalIdUtil.genStringId());
            url.put("name", reportTemplate.getTempFileName());
            urls.add(url);
        }

        // 保存附件
        try {
            // Attachments are saved one template at a time, before the transaction below. An
            // encoding error is logged, ends this loop, and does not stop the database save.
            for (Map<String, Object> url : urls) {
                AttachmentHelper.saveAttachmentData(Collections.singletonList(url), IDUtils.toLong(url.get("id")), "eb_analysereporttemplate");
            }
        } catch (UnsupportedEncodingException e) {
            log.error(e);
        }

        // 异常回滚
        try(TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(templateObjects.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(relValObjects.toArray(new DynamicObject[0]));
                QuoteSave.get().save(memberQuoteList);
                // 保存成功日志
                saveImportLogInfo(importLogList);
            }catch (Throwable t){
                log.error(CommonServiceHelper.getStackTraceStr(t));
                tx.markRollback();
                throw new KDBizException("save error!");
            }
        }
        // The result holds the numbers of templates that passed the checks; duplicate numbers
        // collapse into one entry.
        Set<String> importTemplateNumbers = reportTemplateData.stream().map(AnalyseReportTemplate::getNumber).collect(Collectors.toSet());
        log.info(String.format("importTemplateNumbers:%s", StringUtils.join(importTemplateNumbers.toArray(), ",")));
        return importTemplateNumbers;
    }


    /**
     * 模板数据读取
     */
    private List<AnalyseReportTemplate> readTemplateData(IModelCacheHelper modelCache, Map<String, Object> allTemplateData) {
        // Templates are read from the "tempData" array; a missing or empty array aborts the
        // import.
        List<Map<String, Object>> tempData = (List<Map<String, Object>>) allTemplateData.get("tempData");
        if (CollectionUtils.isEmpty(tempData)) {
            throw new KDBizException(ResManager.loadKDString("模板数据allTempRefData.json文件中没有模板数据。", "ARptTemplateImportService_18", "epm-eb-formplugin"));
        }
        List<AnalyseReportTemplate> reportTemplates = new ArrayList<>(10);

        for (Map<String, Object> data : tempData) {
            String number = (String) data.get("number");
            String name = (String) data.get("name");
            String bizModelNum = (String) data.get("bizmodel");
            String bizModelName = (String) data.get("bizmodelName");
            String description = (String) data.get("description");
            String status = (String) data.get("status");
            // Each template's variables come from "refVarData". Missing or empty means no
            // variables.
            List<Map<String, Object>> varPropValue = (List<Map<String, Object>> )data.get("refVarData");

            AnalyseReportTemplate reportTemplate = new AnalyseReportTemplate(number, name, bizModelNum, bizModelName, description, status);
            // 变量数据转换
            if (CollectionUtils.isNotEmpty(varPropValue)) {
                for (Map<String, Object> varMap : varPropValue) {
                    String varKey = (String) varMap.get("varkey");
                    String varType = (String) varMap.get("vartype");
                    // A non-string "var" value becomes a null variable number, which then fails
                    // the lookup during checking.
                    String varNum = varMap.get("var") instanceof String ? (String) varMap.get("var") : null;
                    reportTemplate.addRelVal(new AnalyseTemplateRelVal(varType, varKey, varNum));
                }
            }
            reportTemplates.add(reportTemplate);
        }
        return reportTemplates;
    }

    /**
     * Copies the current zip entry into a local file named by the current timestamp and reads that
     * file back into memory. The bytes go to the temp file cache for 7200, and the URL and name
     * are stored on the template for the check and save steps.
     */
    private void readWordFileGenTempFileFromZip(ZipInputStream zis, AnalyseReportTemplate reportTemplate, TempFileCache tempFileCache) throws IOException {
        byte[] buffer = new byte[1024];
        // 把word文件写入到本地文件上
        String tempFile = String.valueOf(TimeServiceHelper.getTimeStamp());

        try(OutputStream out = new BufferedOutputStream( new FileOutputStream(tempFile)) ) {
            //循环读数据
            int len;
            while ((len = zis.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        }

        try(InputStream stream = new FileInputStream(new File(tempFile));
            ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

            int len;
            while ((len = stream.read(buffer)) > 0) {
                baos.write(buffer, 0, len);
            }
            byte[] content = baos.toByteArray();

            // 保存到临时文件缓存，并记录到模板上
            try (InputStream byteArrayInputStream = new ByteArrayInputStream(content)) {
                // The cached name always ends in ".docx", even when the zip entry was a ".doc".
                String tempFileName = String.format("%s(%s).docx", reportTemplate.getName(), reportTemplate.getNumber());
                String url = tempFileCache.saveAsUrl(tempFileName, byteArrayInputStream, 7200);
                reportTemplate.setTempFileUrl(url);
                reportTemplate.setTempFileName(tempFileName);
            }

        }
    }

    private Map<String, Long> getCurModelBizModelNumberIdMap(Long modelId){
        // 获取当前模型下业务模型 编码、ID 对应
        Map<String, Long> bizModelNumberIdMap = new HashMap<>(16);
        // Maps business model numbers under this model to their ids; if a number appears twice,
        // the id read last wins.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_businessmodel", "id,number",
                new QFilter("model", "=", modelId).toArray());
        if (CollectionUtils.isNotEmpty(query)){
            query.forEach(e->{
                Long l = bizModelNumberIdMap.put(e.getString("number"), e.getLong("id"));
            });
        }
        return bizModelNumberIdMap;
    }

    /**
     * Fills, per business model, two kinds of keys in the same map: "type#number" for exact
     * matching and the bare number for the type-mismatch check. When several variables share a
     * number, the bare key holds the id read last. Names are keyed by id across all business
     * models.
     */
    private void getCurModelValNumberIdMap(Long modelId, Map<String, Map<String, Long>> bizModelValNumberIdMap, Map<Long, String> curModelValIdNameMap,
                                           boolean filterRefFunction){
        List<Map<String, String>> allVariables = AnalyseRptTemplateService.queryAllVariables(modelId, 0L, filterRefFunction);
        for (Map<String, String> variables : allVariables) {
            Long id = IDUtils.toLong(variables.get("id"));
            String bizModel = variables.get("bizmodel");
            String type = variables.get("type");
            String number = variables.get("number");
            String name = variables.get("name");
            curModelValIdNameMap.put(id, name);
            Map<String, Long> valNumberIdMap = bizModelValNumberIdMap.computeIfAbsent(bizModel, b-> new HashMap<>(16));
            // 按 变量类型#编码 匹配
            valNumberIdMap.put(type + "#" + number, id);
            // 按编码匹配，用于判断编码相同但类型不同
            valNumberIdMap.put(number, id);
        }
    }

    /**
     * 选择文件类型
     */
    @Override
    protected Set<String> selFileTypeNames() {
        // Only zip uploads are accepted.
        return Sets.newHashSet(".zip");
    }

    @Override
    public Long getModelId() {
        // The model id is expected as a string custom parameter set by the opener.
        String paramStr = (String)this.getView().getFormShowParameter().getCustomParams().get("modelId");
        return IDUtils.toLong(paramStr);
    }

    @Override
    protected String getFileTypeErrTip() {
        return ResManager.loadKDString("请上传从分析报告模板导出的压缩包文件（包含word文件和json文件）。", "BillImportTempPlugin_2", "epm-eb-formplugin");
    }
}
