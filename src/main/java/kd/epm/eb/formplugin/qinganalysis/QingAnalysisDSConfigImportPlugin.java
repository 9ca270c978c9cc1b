/*
 * Imports value-field dimension member configurations from an uploaded Excel file into the calling
 * form and produces the matching blank template. Custom parameters are copied into the page cache
 * when the form is created, and every later handler reads them from there. An upload stores the
 * file descriptor under "importFile". The import button then either imports straight away in edit
 * mode ("1") or, after a confirm dialog, in overwrite mode ("2"). importData reads the workbook,
 * parseData turns each row into a validated DTO and collects per-row errors, and
 * compareCurrConfigData adds edit-mode clash checks. Any error produces a downloadable annotated
 * copy of the file; otherwise the DTO list is returned to the parent as JSON and the form closes.
 */
package kd.epm.eb.formplugin.qinganalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.qinganalysis.QingAnalysisDSVarModelService;
import kd.epm.eb.business.qinganalysis.model.DimMemberDto;
import kd.epm.eb.business.qinganalysis.model.DimensionDto;
import kd.epm.eb.business.qinganalysis.model.ValueFieldConfigDto;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.excel.BgExcelReader;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.qinganalysis.constant.QingAnalysisDSPluginConstants;
import kd.epm.eb.formplugin.qinganalysis.model.DimensionItem;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 轻分析数据源数值字段维度成员配置导入插件
 *
 * 参数
 * model 体系
 * bizmodel 业务模型
 * dataset 数据集
 * config_data 当前配置的数据
 * valuePoolField 数值字段的维度json数据
 * dimension_view 维度视图
 */
public class QingAnalysisDSConfigImportPlugin extends AbstractBasePlugin implements UploadListener {

    /**
     * Used only to log a failure to close the upload stream in importData.
     */
    private static final Log log = LogFactory.getLog(QingAnalysisDSConfigImportPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IPageCache pageCache = this.getPageCache();
        pageCache.put("model", (String) this.getView().getFormShowParameter().getCustomParam("model"));
        pageCache.put("bizmodel", (String) this.getView().getFormShowParameter().getCustomParam("bizmodel"));
        pageCache.put("dataset", (String) this.getView().getFormShowParameter().getCustomParam("dataset"));
        pageCache.put("config_data", (String) this.getView().getFormShowParameter().getCustomParam("config_data"));
        pageCache.put("valuePoolField", (String) this.getView().getFormShowParameter().getCustomParam("valuePoolField"));
        pageCache.put("dimension_view", (String) this.getView().getFormShowParameter().getCustomParam("dimension_view"));
    }

    @Override
    public void registerListener(EventObject e) {
        // Without the upload listener, afterUpload never runs, "importFile" is never set, and the
        // import button always reports that no file was uploaded.
        super.registerListener(e);
        AttachmentPanel attachmentPanel = this.getView().getControl("attachment");
        attachmentPanel.addUploadListener(this);

        this.addClickListeners(new String[]{"btn_import", "btn_downtemp"});
    }

    @Override
    public void click(EventObject evt) {
        // Dispatches on the clicked control key; keys other than the two registered buttons fall
        // through with no action.
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btn_import".equals(key)) { // 导入
            // "importFile" is present only between afterUpload and afterRemove, so this blocks
            // importing when no file is attached.
            if (this.getPageCache().get("importFile") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请上传文件", "QingAnalysisDsConfigImportPlugin_0", "epm-eb-formplugin"));
                return;
            }
            // Import type "1" imports at once and is later checked against the current
            // configuration; any other value asks for confirmation first and then imports as "2",
            // which skips that check.
            String importType = (String) this.getModel().getValue("importtype");
            if ("1".equals(importType)) { // 基于已有的配置编辑导入
                this.importData("1");
                return;
            }

            this.getView().showConfirm(ResManager.loadKDString("确定导入覆盖当前配置?", "QingAnalysisDsConfigImportPlugin_2", "epm-eb-formplugin"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("coverImport", this));
        } else if ("btn_downtemp".equals(key)) { // 下载模板
            this.exportTemplate();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Overwrite import runs only for the "coverImport" callback with a Yes result; any other
        // answer leaves the form open and imports nothing.
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        if ("coverImport".equals(key) && MessageBoxResult.Yes.equals(evt.getResult())) {
            this.importData("2");
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Only the first URL of the event is kept, so a later upload replaces the earlier one; it
        // is stored as JSON so importData can parse it back into a map with "name" and "url".
        Object[] fileUrls = evt.getUrls();
        if (fileUrls != null && fileUrls.length > 0) {
            this.getPageCache().put("importFile", JSON.toJSONString(fileUrls[0]));
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        // Dropping the cache entry makes the import button report that a file is needed again.
        UploadListener.super.afterRemove(evt);
        this.getPageCache().remove("importFile");
    }

    /**
     * op is "1" for edit import or "2" for overwrite import; it decides whether existing
     * combinations are checked and is passed back to the parent as "importtype".
     */
    private void importData(String op) {
        // Parses the descriptor stored by afterUpload; click has already checked that it exists.
        Map fileMap = JSON.parseObject(this.getPageCache().get("importFile"), Map.class);
        String name = (String) fileMap.get("name");
        if (StringUtils.isBlank(name)) {
            this.getView().showTipNotification(ResManager.loadKDString("请重新上传文件。", "QingAnalysisDsConfigImportPlugin_1", "epm-eb-formplugin"));
            return;
        }
        // Accepts the file only by its name suffix; the suffix also picks the workbook class
        // below.
        if (!name.endsWith("xlsx") && !name.endsWith("xls")) {
            this.getView().showTipNotification(ResManager.loadKDString("文件格式不正确，请使用正确的模板上传。", "QingAnalysisDsConfigImportPlugin_3", "epm-eb-formplugin"));
            return;
        }
        String fileUrl = (String) fileMap.get("url");
        if (StringUtils.isBlank(fileUrl)) {
            this.getView().showTipNotification(ResManager.loadKDString("请重新上传文件。", "QingAnalysisDsConfigImportPlugin_1", "epm-eb-formplugin"));
            return;
        }

        List<DimensionItem> allDimension = this.getAllDimension();
        // Each dimension takes a code column and a name column, plus one leading name column; for
        // example, 3 dimensions give 7 columns.
        int celSize = allDimension.size() * 2 + 1;

        List<List<String>> dataList;
        InputStream in = null;
        try {
            in = UploadUtil.getFileInputStream(fileUrl);
            Workbook workbook;
            // ".xlsx" files are read as OOXML workbooks; anything else that passed the suffix
            // check, i.e. ".xls", is read as a legacy binary workbook.
            if (name.endsWith("xlsx")) {
                workbook = new XSSFWorkbook(in);
            } else {
                workbook = new HSSFWorkbook(in);
            }

            // The last argument, celSize-1, is the zero-based index of the last template column;
            // parseData then requires every row to have exactly celSize cells.
            dataList = BgExcelReader.getInstance().readByWorkbook(workbook).read(0, 0, celSize-1);

        } catch (IOException e) {
            // Any read failure becomes a business exception with a re-upload message, so no
            // partial data is processed.
            throw new KDBizException(ResManager.loadKDString("文件解析错误，请重新上传文件。", "QingAnalysisDsConfigImportPlugin_19", "epm-eb-formplugin"));
        } finally {
            // The stream is closed whether or not parsing succeeded; a close failure is only
            // logged so it cannot hide the import result.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }

        // Row 0 is the header, so at least two rows are needed for any data; a header-only file
        // fails here.
        if (CollectionUtils.isEmpty(dataList) || dataList.size() <= 1) {
            throw new KDBizException(ResManager.loadKDString("文件为空，导入失败。", "DataIntegrationMapPlugin_18", "epm-eb-formplugin"));
        }


        List<ValueFieldConfigDto> dtoList = new ArrayList<>(dataList.size());
        // Keys are zero-based indexes into dataList, the same indexes exportError uses to place
        // each message beside its row.
        Map<Integer, String> errorMap = new HashMap<>(dataList.size());
        this.parseData(dataList, dtoList, errorMap);

        // 配置的比较
        if (MapUtils.isEmpty(errorMap) && "1".equals(op)) {
            // The clash check with the saved configuration runs only in edit mode and only when
            // every row parsed cleanly, so each row has at most one message.
            this.compareCurrConfigData(dtoList, errorMap);
        }

        // On any error the form stays open and the annotated file is offered for download; on
        // success the parent receives op and the serialized DTO list.
        if (MapUtils.isNotEmpty(errorMap)) {
            this.getView().showTipNotification(ResManager.loadKDString("上传的文件有误，详情请查看导出文件。", "QingAnalysisDsConfigImportPlugin_11",
                    "epm-eb-formplugin"));
            this.exportError(dataList, errorMap);
        } else {
            JSONObject returnData = new JSONObject();
            returnData.fluentPut("importtype", op)
                    .fluentPut("config_data", JSON.toJSONString(dtoList));
            this.getView().returnDataToParent(returnData.toJSONString());
            this.getView().close();
        }

    }

    /**
     * Validates each data row in order and stops at the first problem in a row; only that row's
     * message is recorded. A malformed row width aborts the whole import with an exception
     * instead.
     */
    private void parseData(List<List<String>> dataList, List<ValueFieldConfigDto> dtoList, Map<Integer, String> errorMap) {
        Long modelId = this.getModelId();
        Long bizModelId = IDUtils.toLong(this.getPageCache().get("bizmodel"));
        Long datasetId = IDUtils.toLong(this.getPageCache().get("dataset"));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<DimensionItem> allDimension = this.getAllDimension();

        // Maps a comma-joined member-code key to the first row index where it appeared, to detect
        // repeated combinations within the file.
        Map<String, Integer> configMemberMap = new HashMap<>(dataList.size());
        // Caches readable member ids per dimension number, so the permission service is called at
        // most once per dimension for the whole file.
        Map<String, Set<Long>> permMemberMap = new HashMap<>(allDimension.size());

        // 维度视图的缓存
        Map<String, Long> dimNumberView = QingAnalysisDSControlHelper.getDimViewMap(this.getView());
        List<Long> viewIds = new ArrayList<>(dimNumberView.values());
        // Skips the view service call when no dimension has a view; the result is used only to
        // name the view in "member not found" messages.
        Map<Long, DynamicObject> viewInfoById = CollectionUtils.isEmpty(viewIds) ? new HashMap<>(16)
                : DimensionViewServiceHelper.getInstance().getViewInfoById(viewIds);
        // 忽略表头
        for (int row = 1; row < dataList.size(); row++) {
            List<String> dataLine = dataList.get(row);
            int colSize = dataLine.size();
            // A width mismatch on any row throws at once and discards all rows parsed so far,
            // unlike the per-row errors below.
            if (colSize != allDimension.size() * 2 + 1) {
                //文件格式不正确，请使用正确的模板上传。
                throw new KDBizException(ResManager.loadKDString("文件格式不正确，请使用正确的模板上传。", "QingAnalysisDsConfigImportPlugin_3", "epm-eb-formplugin"));
            }

            ValueFieldConfigDto configDto = new ValueFieldConfigDto();
            String name = dataLine.get(0);

            // 名称不能为空
            if (StringUtils.isBlank(name)) {
                // A blank name uses continue, so this row is not added to dtoList; every other row
                // error uses break and the row is still added.
                errorMap.put(row, ResManager.loadResFormat("名称不能为空", "QingAnalysisDsConfigImportPlugin_14", "epm-eb-formplugin"));
                continue;
            }

            // 名称限制不能超50个字符
            if (name.length() > 50) {
                // Length is checked before trimming, so surrounding spaces count toward the
                // 50-character limit.
                errorMap.put(row, ResManager.loadResFormat("名称不能超过50个字符。", "QingAnalysisDsConfigImportPlugin_17", "epm-eb-formplugin"));
                continue;
            }
            configDto.setName(name.trim());
            // Each row gets a newly generated key rather than one taken from the file.
            configDto.setKey(QingAnalysisDSPluginConstants.createDtoKey());

            // Code cells sit at 1, 3, 5, …, that is 2i+1 for the i-th dimension; name cells at
            // even indexes are never read, matching the template columns that exportTemplate
            // annotates.
            int index = 1;
            boolean rowError = false;
            for (DimensionItem dimItem : allDimension) {
                String dimNumber = dimItem.getNumber();
                String memNumber = dataLine.get(index);
                // The view is looked up per dimension and row; it selects which member is resolved
                // and which readable-member set is used.
                Long viewId = QingAnalysisDSControlHelper.getViewId(modelId, datasetId, dimNumber, this.getView());

                // A blank member code ends this row with an error naming the dimension.
                if (StringUtils.isBlank(memNumber)) {
                    errorMap.put(row, ResManager.loadResFormat("%1维度成员编码为空，请检查维度成员编码",
                            "QingAnalysisDsConfigImportPlugin_23", "epm-eb-formplugin", dimItem.getName()));
                    rowError = true;
                    break;
                }

                memNumber = memNumber.trim();

                // Either a variable record or a cache member fills these two values; member stays
                // null on the variable path.
                Long memId;
                String memName;
                Member member = null;
                // 变量解析，校验变量
                if (TemplateVarCommonUtil.checkIsVar(memNumber, dimNumber)) {
                    //先判断数据库的变量成员
                    DynamicObject variableObj = QingAnalysisDSVarModelService.getInstance()
                            .getVariableObj(modelId, dimNumber, memNumber);
                    // Variables are looked up in stored variable records by model, dimension
                    // number and code; a missing record is a row error.
                    if (variableObj == null) {
                        errorMap.put(row, ResManager.loadResFormat("维度变量：%1不存在，请检查。",
                                "QingAnalysisDsConfigImportPlugin_20", "epm-eb-formplugin", dimItem.getName()));
                        rowError = true;
                        break;
                    }
                    memId = variableObj.getLong("id");
                    memName = variableObj.getString("name");
                } else {
                    // 校验系统成员
                    member = modelCache.getMember(dimNumber, viewId, memNumber);
                    // When the view id maps to loaded view info, the message also names that view;
                    // otherwise a plain "member not found" message is used.
                    if (member == null) {
                        DynamicObject view = viewInfoById.get(viewId);
                        if (view == null) {
                            errorMap.put(row, ResManager.loadResFormat("%1维度成员不存在，请检查维度成员编码。",
                                    "QingAnalysisDsConfigImportPlugin_4", "epm-eb-formplugin", dimItem.getName()));
                        } else {
                            errorMap.put(row, ResManager.loadResFormat("%1维度成员在%2视图中不存在，请检查维度成员编码",
                                    "QingAnalysisDsConfigImportPlugin_22", "epm-eb-formplugin",
                                    dimItem.getName(), view.getString("name")));
                        }
                        rowError = true;
                        break;
                    }
                    memId = member.getId();
                    memName = member.getName();
                }

                // The dataset, data type and permission checks apply only to real members, so
                // variables skip all three.
                if (member != null) {
                    // 科目成员所在的数据集
                    if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                        // Account members must belong to the dataset passed in through the
                        // "dataset" parameter.
                        if (!datasetId.equals(member.getDatasetId())) {
                            errorMap.put(row, ResManager.loadKDString("科目成员所在数据集与所选数据集不一致。", "QingAnalysisDsConfigImportPlugin_18", "epm-eb-formplugin"));
                            rowError = true;
                            break;
                        }
                    } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {//度量数值类型必须是：货币、数值、百分比
                        // A metric member passes only if its data type index matches CURRENCY,
                        // NONMONETARY or RATE.
                        if (!MetricDataTypeEnum.CURRENCY.getIndex().equals(member.getDatatype()) &&
                                !MetricDataTypeEnum.NONMONETARY.getIndex().equals(member.getDatatype()) &&
                                !MetricDataTypeEnum.RATE.getIndex().equals(member.getDatatype())) {
                            errorMap.put(row, ResManager.loadKDString("度量支持的类型：货币、数值、百分比", "QingAnalysisDsConfigImportPlugin_21", "epm-eb-formplugin"));
                            rowError = true;
                            break;
                        }
                    }

                    // 账号权限
                    boolean modelManager = ModelServiceHelper.isModelManager(modelId);
                    // Model managers skip the read-permission check; other users need the member
                    // in the readable set for that dimension.
                    if (!modelManager) {
                        Set<Long> permMemberIds = permMemberMap.get(dimNumber);
                        if (permMemberIds == null) {
                            // The set is fetched with the view id of the first row that needs it
                            // and is then reused for later rows of the same dimension.
                            permMemberIds = DimMembPermHelper.getReadPermMembIds(dimNumber, modelId, bizModelId, viewId, true);
                            permMemberMap.put(dimNumber, permMemberIds);
                        }
                        // A null set from the helper is treated as no restriction and the member
                        // passes.
                        if (permMemberIds != null && !permMemberIds.contains(member.getId())) {
                            errorMap.put(row, ResManager.loadResFormat("无%1维度成员的读取权限。",
                                    "QingAnalysisDsConfigImportPlugin_15", "epm-eb-formplugin", dimItem.getName()));
                            rowError = true;
                            break;
                        }
                    }
                }

                // Each dimension holds exactly one member with the ONLY scope, which is why the
                // key building below reads members.get(0).
                DimensionDto dimensionDto = new DimensionDto();
                dimensionDto.setDimNumber(dimNumber);
                DimMemberDto memberDto = new DimMemberDto();
                memberDto.setId(memId);
                memberDto.setName(memName);
                memberDto.setNumber(memNumber);
                memberDto.setScope(String.valueOf(RangeEnum.ONLY.getIndex()));
                dimensionDto.setMembers(Collections.singletonList(memberDto));

                configDto.addDim(dimensionDto);
                // Moves past the name cell to the next dimension's code cell.
                index += 2;
            }

            if (!rowError) {
                // The key joins member codes in dimension order, e.g. "A1,P2,E3", so two rows
                // clash only when every dimension's code matches.
                String configMember = configDto.getDims().stream()
                        .map(dim -> dim.getMembers().get(0).getNumber())
                        .collect(Collectors.joining(","));
                if (configMemberMap.containsKey(configMember)) {
                    Integer repeatRowIndex = configMemberMap.get(configMember);
                    // Messages use 1-based sheet rows: a repeat at list index 3 of the combination
                    // first seen at index 1 reads "row 2 and row 4". Only the later row is marked.
                    errorMap.put(row, ResManager.loadResFormat("第%1行与第%2行维度成员组合重复。", "QingAnalysisDsConfigImportPlugin_5",
                            "epm-eb-formplugin", repeatRowIndex + 1, row + 1));
                } else {
                    configMemberMap.put(configMember, row);
                }
            }
            // Rows that broke out of the dimension loop are still added, keeping dtoList aligned
            // with dataList rows whenever no name error occurred.
            dtoList.add(configDto);
        }
    }

    /**
     * Flags imported rows whose member combination already exists in the "config_data"
     * configuration; with nothing saved there is nothing to compare.
     */
    private void compareCurrConfigData(List<ValueFieldConfigDto> dtoList, Map<Integer, String> errorMap) {
        List<ValueFieldConfigDto> configData = this.getConfigData();
        if (CollectionUtils.isEmpty(configData)) {
            return;
        }

        // Builds existing keys the same way as parseData; a configuration with no dims, or a dim
        // with no members, contributes an empty string or an empty segment, so it cannot match an
        // imported key.
        Set<String> configMemberSet = configData.stream()
                .map(dto -> {
                    if (CollectionUtils.isNotEmpty(dto.getDims())) {
                        return dto.getDims().stream()
                                .map(d -> {
                                    if (CollectionUtils.isNotEmpty(d.getMembers())) {
                                        return d.getMembers().get(0).getNumber();
                                    }
                                    return "";
                                })
                                .collect(Collectors.joining(","));
                    }
                    return "";
                })
                .collect(Collectors.toSet());

        // Starting at 0 and incrementing before use gives 1 for the first DTO, which is dataList
        // row 1. This lines up only because the caller runs this when errorMap is empty, so no row
        // was skipped.
        int row = 0;
        for (ValueFieldConfigDto configDto : dtoList) {
            row++;
            String configMember = configDto.getDims().stream()
                    .map(dim -> dim.getMembers().get(0).getNumber())
                    .collect(Collectors.joining(","));
            // A hit marks that row; rows that are not flagged get no entry.
            if (configMemberSet.contains(configMember)) { // 重复
                errorMap.put(row, ResManager.loadKDString("维度成员组合已存在。", "QingAnalysisDsConfigImportPlugin_6", "epm-eb-formplugin"));
            }
        }
    }

    /**
     * Writes the uploaded rows back with a leading error-message column, into the same classpath
     * template used for the blank template.
     */
    private void exportError(List<List<String>> oriDataList, Map<Integer, String> errorMap) {
        BgExcelWriter excelWriter = BgExcelWriter.getInstance()
                .readTemplateByClasspath("qinganalysis/valueFieldConfig.xlsx");
        excelWriter.setStarPosition(0, 0);

        List<String> oriHeadLine = oriDataList.get(0);
        // One extra column for the error message in front of the original cells.
        int colSize = oriHeadLine.size() + 1;
        List<String> newHeadLine = new ArrayList<>(colSize);
        newHeadLine.add(ResManager.loadKDString("错误信息", "QingAnalysisDsConfigImportPlugin_13", "epm-eb-formplugin"));
        newHeadLine.addAll(oriHeadLine);
        excelWriter.createRow(newHeadLine);

        for (int row = 1; row < oriDataList.size(); row++) {
            List<String> oriDataLine = oriDataList.get(row);
            List<String> newDataLine = new ArrayList<>(colSize);
            // Rows without an error get an empty cell, so every row keeps the same column layout.
            newDataLine.add(errorMap.get(row) == null ? "" : errorMap.get(row));
            newDataLine.addAll(oriDataLine);
            excelWriter.createRow(newDataLine);
        }

        String fileName = ResManager.loadKDString("导入错误详情.xlsx", "QingAnalysisDsConfigImportPlugin_7", "epm-eb-formplugin");
        // The browser is asked to download the generated file; the import form itself stays open.
        String url = excelWriter.getDownloadUrl(fileName);
        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
    }

    /**
     * Builds a header-only workbook whose columns follow getAllDimension's order, the same order
     * parseData reads.
     */
    private void exportTemplate() {
        BgExcelWriter excelWriter = BgExcelWriter.getInstance()
                .readTemplateByClasspath("qinganalysis/valueFieldConfig.xlsx");
        excelWriter.setStarPosition(0, 0);
        List<DimensionItem> allDimension = this.getAllDimension();

        Map<String, Long> dimNumberView = QingAnalysisDSControlHelper.getDimViewMap(this.getView());
        List<Long> viewIds = new ArrayList<>(dimNumberView.values());
        Map<Long, DynamicObject> viewInfoById = CollectionUtils.isEmpty(viewIds) ? new HashMap<>(16)
                : DimensionViewServiceHelper.getInstance().getViewInfoById(viewIds);

        // Same width as parseData expects: 2 columns per dimension plus the name column.
        int colSize = allDimension.size() * 2 + 1;
        List<String> newHeadLine = new ArrayList<>(colSize);
        newHeadLine.add(ResManager.loadKDString("名称*", "QingAnalysisDsConfigImportPlugin_12", "epm-eb-formplugin"));

        allDimension.forEach(dimItem -> {
            newHeadLine.add(ResManager.loadResFormat("%1维度成员编码*", "QingAnalysisDsConfigImportPlugin_9", "epm-eb-formplugin", dimItem.getName()));
            newHeadLine.add(ResManager.loadResFormat("%1维度成员名称", "QingAnalysisDsConfigImportPlugin_10", "epm-eb-formplugin", dimItem.getName()));
        });
        excelWriter.createRow(newHeadLine);
        excelWriter.autoSetColumnWidth(colSize);
        // For dimensions that use views, a comment on that dimension's code header cell (column
        // 2i+1) names the view to import from; an unresolved view gives an empty name.
        for (int i = 0; i < allDimension.size(); i++) {
            DimensionItem dimItem = allDimension.get(i);
            if (!View.NoViewDimNums.contains(dimItem.getNumber())) {
                DynamicObject view = viewInfoById.get(dimNumberView.get(dimItem.getNumber()));
                excelWriter.setComment(0, 2*i+1,
                        ResManager.loadResFormat("请导入视图名称为“%1”下的维度成员。",
                        "QingAnalysisDsConfigPlugin_14", "epm-eb-formplugin", view == null ? "" : view.getString("name")));
            }
        }

        // The download name ends with today's date in yyyyMMdd form.
        String fileName = ResManager.loadResFormat("数值字段维度成员导入模板%1.xlsx", "QingAnalysisDsConfigImportPlugin_8", "epm-eb-formplugin",
                DateFormatUtils.format(new Date(), "yyyyMMdd"));
        String url = excelWriter.getDownloadUrl(fileName);
        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
    }

    /**
     * Parses the "valuePoolField" JSON; its element order fixes the column order for the template,
     * parsing and export.
     */
    private List<DimensionItem> getAllDimension() {
        String valueFields = this.getPageCache().get("valuePoolField");
        return JSON.parseArray(valueFields, DimensionItem.class);
    }

    /**
     * A blank or empty "config_data" value gives an empty list, which makes compareCurrConfigData
     * return without checks.
     */
    private List<ValueFieldConfigDto> getConfigData() {
        String configData = this.getPageCache().get("config_data");
        if (StringUtils.isBlank(configData)) {
            return Collections.emptyList();
        }
        List<ValueFieldConfigDto> dtoList = JSON.parseArray(configData, ValueFieldConfigDto.class);
        if (CollectionUtils.isEmpty(dtoList)) {
            return Collections.emptyList();
        }
        return dtoList;
    }

    @Override
    public Long getModelId() {
        String modelId = this.getPageCache().get("model");
        return IDUtils.toLong(modelId);
    }
}
