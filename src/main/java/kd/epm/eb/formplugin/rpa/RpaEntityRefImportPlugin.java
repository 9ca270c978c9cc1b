/*
 * Imports mappings between integration schemes, organization members and corporate codes from an
 * uploaded Excel file, and can also download a blank template for that file. The upload event
 * stores the first file's descriptor in the page cache. The import button then calls importData
 * directly in append mode, or only after a confirmation in cover mode. importData reads the
 * workbook, and parseData checks each row against the model, the entity dimension, permissions and
 * existing mappings. Rows that pass are collected into DTOs and saved. Rows that fail get a
 * message keyed by row index, and exportError writes those messages into a downloadable copy of
 * the data.
 */
package kd.epm.eb.formplugin.rpa;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.rpa.dao.RpaEntityRefDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationDao;
import kd.epm.eb.business.rpa.dao.RpaSchemeDao;
import kd.epm.eb.business.rpa.entity.RpaEntityRef;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.excel.BgExcelReader;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.rpa.constant.RpaEntityRefEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * desc: 导入插件
 */
public class RpaEntityRefImportPlugin extends AbstractBasePlugin implements UploadListener {

    /**
     * Used only to record a failure while closing the uploaded file's input stream.
     */
    private static final Log log = LogFactory.getLog(RpaEntityRefImportPlugin.class);
    /**
     * Page-cache key for the JSON text of the uploaded file's descriptor; click treats its absence
     * as "nothing uploaded".
     */
    private static final String IMPORT_FILE = "importFile";
    private static final String KEY_ATTACHMENT_PANEL = "attachment";
    private static final String REFRESH_CONFORM_CALLBACK = "refreshConformCallback";
    /**
     * Import mode field: IMPORT_ADD appends only new mappings, and any other value runs the cover
     * path, which may also update existing mappings.
     */
    private static final String IMPORT_TYPE = "importtype";
    private static final String IMPORT_ADD = "1";
    private static final String IMPORT_COVER = "2";

    /**
     * Registers this plugin for attachment upload and remove events and for the two buttons;
     * without this, afterUpload, afterRemove and click would not be called.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel attachmentPanel = getView().getControl(KEY_ATTACHMENT_PANEL);
        attachmentPanel.addUploadListener(this);

        this.addClickListeners("btn_import", "btn_downtemp");
    }

    /**
     * Import requires a cached file. Append mode imports at once, while any other mode first shows
     * an OK/Cancel box whose answer arrives in confirmCallBack under REFRESH_CONFORM_CALLBACK.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        if ("btn_import".equals(key)) { // 导入
            if (this.getPageCache().get(IMPORT_FILE) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请上传文件。",
                    "RpaEntityRefImportPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            }
            String importType = (String)this.getModel().getValue(IMPORT_TYPE);
            if (IMPORT_ADD.equals(importType)) {
                this.importData(IMPORT_ADD);
            } else {
                this.getView().showConfirm(ResManager.loadKDString("确定导入数据进行追加并更新?",
                        "RpaEntityRefImportPlugin_2", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(REFRESH_CONFORM_CALLBACK, this));
            }

        } else if ("btn_downtemp".equals(key)) { // 模板导出
            exportTemplate();
        }

    }

    /**
     * 询问导入后回调
     * @param evt
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        // Only the import confirmation is handled here, and cover import runs only when the box
        // result equals Yes.
        if (REFRESH_CONFORM_CALLBACK.equals(key)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                importData(IMPORT_COVER);
            }
        }
    }

    /**
     * Keeps only the first uploaded URL entry, so a second upload overwrites the cached
     * descriptor. importData later reads its "name" and "url" keys.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        Object[] fileUrls = evt.getUrls();
        if (fileUrls != null && fileUrls.length > 0) {
            this.getPageCache().put(IMPORT_FILE, JSON.toJSONString(fileUrls[0]));
        }
    }

    /**
     * Dropping the cache entry makes the import button ask for a file again.
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        this.getPageCache().remove(IMPORT_FILE);
    }

    /**
     * 导入数据
     */
    private void importData(String op){
        // click has already checked that the cache entry exists before either path reaches this
        // method.
        Map<String, Object> fileMap = JSON.parseObject(this.getPageCache().get(IMPORT_FILE), Map.class);
        String name = (String)fileMap.get("name");
        if(StringUtils.isBlank(name)){
            this.getView().showTipNotification(ResManager.loadKDString("请重新上传文件。",
                    "RpaEntityRefImportPlugin_5", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // The suffix test is case-sensitive, so a name ending in "XLSX" is rejected here.
        if(!name.endsWith("xlsx") && !name.endsWith("xls")){
            this.getView().showTipNotification(ResManager.loadKDString("文件格式不正确，请使用模板上传。",
                    "RpaEntityRefImportPlugin_6", "epm-eb-formplugin", new Object[0]));
            return;
        }

        String fileUrl = (String)fileMap.get("url");
        if(StringUtils.isBlank(fileUrl)){
            this.getView().showTipNotification(ResManager.loadKDString("请重新上传文件。",
                    "RpaEntityRefImportPlugin_5", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // Nine columns, as in the header that buildHead writes; celSize - 1 = 8 is passed to the
        // reader as the last column to read.
        int celSize = 9;
        InputStream in = null;
        List<List<String>> dataList;
        try{
            in = UploadUtil.getFileInputStream(fileUrl);
            Workbook workbook;
            // The name's suffix picks the POI workbook type: XSSF for xlsx and HSSF for the older
            // xls format.
            if(name.endsWith("xlsx")){
                workbook = new XSSFWorkbook(in);
            } else {
                workbook = new HSSFWorkbook(in);
            }

            dataList = BgExcelReader.getInstance().readByWorkbook(workbook).read(0, 0, celSize - 1);
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("文件解析错误，请重新上传文件。",
                    "RpaEntityRefImportPlugin_7", "epm-eb-formplugin", new Object[0]));
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // A close failure is only logged, so it cannot hide an earlier parse error or
                    // a successful read.
                    log.error(e.getMessage(), e);
                }
            }
        }

        // Row 0 is the header, so a file holding only the header (size 1) counts as empty.
        if(CollectionUtils.isEmpty(dataList) || dataList.size() <= 1){
            throw new KDBizException(ResManager.loadKDString("文件为空，导入失败。",
                    "RpaEntityRefImportPlugin_8", "epm-eb-formplugin", new Object[0]));
        }
        // 对数据进行校验
        List<RpaEntityRef> dtoList = new ArrayList<>(dataList.size());
        // Keys are zero-based indexes into dataList, including the header, which is the same index
        // exportError uses to attach each message to its row.
        Map<Integer, String> errorMap = new HashMap<>(dataList.size());
        parseData(dataList, dtoList, errorMap, op);

        // 保存数据
        RpaEntityRefDao.getInstance().save(dtoList);

        // 无错误则返回并关闭，有错误则提示并导出错误文件
        if(MapUtils.isNotEmpty(errorMap)){
            this.getView().showTipNotification(ResManager.loadKDString("上传文件有误。请查看导出文件。",
                    "RpaEntityRefImportPlugin_4", "epm-eb-formplugin", new Object[0]));
            exportError(dataList, errorMap);
        } else {
            this.getView().returnDataToParent(true);
            this.getView().close();
        }

    }

    /**
     * 解析导入数据
     * @param dataList
     * @param dtoList
     * @param errorMap
     */
    private void parseData(List<List<String>> dataList, List<RpaEntityRef> dtoList, Map<Integer, String> errorMap, String op){

        // 获取集成方案 组织视图 组织
        Long modelId = getModelId();
        // The model cache resolves the entity dimension here and, later, members by view and
        // number.
        IModelCacheHelper  modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(SysDimensionEnum.Entity.getNumber());
        // 获取模板中的编号
        List<String> numbers = dataList.stream().map(list -> list.get(0)).collect(Collectors.toList());
        List<String> viewNumbers = dataList.stream().map(list -> list.get(2)).collect(Collectors.toList());
        // 数据库获取的集成方案
        DynamicObjectCollection load = RpaIntegrationDao.getInstance().load(modelId, numbers);
        // The ids of the schemes found are used only to load the mappings that already exist under
        // them.
        List<Long> integrations = load.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // 组织视图
        Map<String, Long> viewIdByNumber = DimensionViewServiceHelper.getInstance().getViewIdByNumber(modelId, dimension.getId(), viewNumbers);
        // 组织数据
        DynamicObject[] entity = RpaEntityRefDao.getInstance().loadByIntegration(integrations);

        // key 集成方案编码 value 数据库实体
        Map<String, DynamicObject> integrationMaps = load.stream().collect(
                Collectors.toMap(dy -> dy.getString("number"), dy -> dy));
        // 保存组织编码和企业代码
        Set<String> entityNumbers = new HashSet<>(dataList.size());
        Set<String> corpNumbers = new HashSet<>(dataList.size());

        // A plain counter; rowIndex always equals the position of data in dataList.
        AtomicInteger dimRow = new AtomicInteger(0);
        for(List<String> data : dataList){
            int rowIndex = dimRow.getAndIncrement();
            // 表头跳过
            if(rowIndex == 0){
                continue;
            }
            // Column layout: 0 scheme code, 2 view code, 4 org code, 6 corporate code, 7 corporate
            // name, 8 report type. Name columns 1, 3 and 5 are not read.
            String integrationNumber = data.get(0);
            String viewNumber = data.get(2);
            String entityNumber = data.get(4);
            String number = data.get(6);
            String name = data.get(7);
            String type = data.get(8);
            // 必录项校验
            if(StringUtils.isEmpty(integrationNumber) ||
                    StringUtils.isEmpty(viewNumber) || StringUtils.isEmpty(entityNumber)
                    || StringUtils.isEmpty(number) || StringUtils.isEmpty(name)
                    || StringUtils.isEmpty(type)){
                errorMap.put(rowIndex, ResManager.loadKDString("请填写*号必填项数据。","RpaEntityRefImportPlugin_9", "epm-eb-formplugin", new Object[0]));
                continue;
            }

            if (!viewIdByNumber.containsKey(viewNumber)){
                errorMap.put(rowIndex, ResManager.loadKDString("该体系下，视图编码不存在，不能新增。","RpaEntityRefImportPlugin_21", "epm-eb-formplugin", new Object[0]));
                continue;
            }

            // The report type's stored number becomes part of the duplicate key and of the saved
            // DTO.
            String reportType = RpaEntityRefEnum.getRpaEntityRefByName(type).getNumber();

            // 校验重复 - 集成方案和组织编码 - 集成方案、企业代码和报表类型 重复
            if(entityNumbers.contains(integrationNumber + entityNumber) || corpNumbers.contains(integrationNumber + number + reportType)){
                errorMap.put(rowIndex, ResManager.loadKDString("导入数据失败，组织编码或企业代码重复。","RpaEntityRefImportPlugin_18", "epm-eb-formplugin", new Object[0]));
                continue;
            }

            // 长度校验, 编号和名称长度不能超过50
            if(number.length() > 50 || name.length() > 50){
                errorMap.put(rowIndex, ResManager.loadKDString("企业代码、企业名称不能超过50个字符。","RpaEntityRefImportPlugin_16", "epm-eb-formplugin", new Object[0]));
                continue;
            }

            // 报表类型格式校验
            if(Arrays.stream(RpaEntityRefEnum.values()).noneMatch(e -> type.equals(e.getName()))){
                errorMap.put(rowIndex, ResManager.loadKDString("报表类型不符合规范。","RpaEntityRefImportPlugin_17", "epm-eb-formplugin", new Object[0]));
                continue;
            }


            /***************************** 数据校验 *****************************/
            // 数据库已存在集成方案校验
            if(!integrationMaps.containsKey(integrationNumber)){
                errorMap.put(rowIndex, ResManager.loadKDString("当前体系下，方案编码不存在。","RpaEntityRefImportPlugin_11", "epm-eb-formplugin", new Object[0]));
                continue;
            }
            DynamicObject dynamicObject = integrationMaps.get(integrationNumber);
            Long integrationId = dynamicObject.getLong("id");
            Long bizModelId = dynamicObject.getLong("bizmodel");
            // 填报的数据校验
            // 数据库视图编码id
            Long viewId = viewIdByNumber.get(viewNumber);
            // 组织校验
            Member member = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewId, entityNumber);
            if (member == null){
                errorMap.put(rowIndex, ResManager.loadKDString("组织成员编码不存在。","RpaEntityRefImportPlugin_14", "epm-eb-formplugin", new Object[0]));
                continue;
            }

            // 校验权限
            boolean modelManager = ModelServiceHelper.isModelManager(getModelId());
            if (!modelManager) {
                Set<Long> permMemberIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(),
                        modelId, bizModelId, viewId, true);
                if (permMemberIds != null && !permMemberIds.contains(member.getId())) {
                    // 表示没有该权限，跳过，后续不再执行
                    errorMap.put(rowIndex, ResManager.loadKDString("没有该组织成员编码的读取权限。","RpaEntityRefImportPlugin_15", "epm-eb-formplugin", new Object[0]));
                    continue;
                }
            }

            // 业务校验
            Optional<DynamicObject> corpFilter = Arrays.stream(entity).filter(
                    dy -> dy.getString("rpainte.number").equals(integrationNumber) && dy.getString("number").equals(number)
                            && dy.getString("reporttype").equals(reportType)).findFirst();
            Optional<DynamicObject> entityFilter = Arrays.stream(entity).filter(
                    dy -> dy.getString("rpainte.number").equals(integrationNumber) && dy.getString("entity.number").equals(entityNumber)).findFirst();


            // Append mode accepts a row only when neither match exists, and it is then inserted
            // with no id.
            if(IMPORT_ADD.equals(op)){ // 追加
                // 数据校验 - 新增时已存在企业代码或组织编码则不能新增
                if(corpFilter.isPresent()){ // 企业代码和报表类型已存在
                    errorMap.put(rowIndex, ResManager.loadKDString("该方案下，已存在该企业代码和报表类型，不能新增。","RpaEntityRefImportPlugin_12", "epm-eb-formplugin", new Object[0]));
                    continue;
                } else if(entityFilter.isPresent()){
                    errorMap.put(rowIndex, ResManager.loadKDString("该方案下，已存在该组织编码，不能新增。","RpaEntityRefImportPlugin_13", "epm-eb-formplugin", new Object[0]));
                    continue;
                }
                // 处理
                dealRpaEntityRefData(dtoList, data, viewId, integrationId, member, null, entityNumbers, corpNumbers);

            } else { // 覆盖
                // 企业名称可以重复
                if(entityFilter.isPresent() && corpFilter.isPresent()){ // 编码、企业代码均存在
                    // 数据校验 - 编码重复，数据库已存在
                    if(entityFilter.get().getLong("id") == corpFilter.get().getLong("id")){
                        dealRpaEntityRefData(dtoList, data, viewId, integrationId, member, corpFilter.get().getLong("id"), entityNumbers, corpNumbers);
                    } else {
                        errorMap.put(rowIndex, ResManager.loadKDString("企业代码的组织编码已存在，不允许更新。","RpaEntityRefImportPlugin_10", "epm-eb-formplugin", new Object[0]));
                    }
                }
                // Only the corporate code matches here, so the existing record would get a new
                // organization, and this is allowed only while no RPA scheme references it.
                if(corpFilter.isPresent() && !entityFilter.isPresent()){ // 编码不存在，企业代码存在、校验是否被RPA集成方案引用
                    if(RpaSchemeDao.getInstance().checkEntityByRpaSchemeRef(new DynamicObject[]{corpFilter.get()})){ // 更新前先校验RPA集成方案引用
                        errorMap.put(rowIndex, ResManager.loadKDString("企业代码的组织编码已被RPA集成方案引用，不允许更新。","RpaEntityRefImportPlugin_19", "epm-eb-formplugin", new Object[0]));
                    } else {
                        // 处理
                        dealRpaEntityRefData(dtoList, data, viewId, integrationId, member, corpFilter.get().getLong("id"), entityNumbers, corpNumbers);
                    }
                }
                // The org code exists under a different corporate code or report type, so the row
                // is rejected rather than changing it.
                if(!corpFilter.isPresent() && entityFilter.isPresent()){ // 编码存在，企业代码不存在
                    errorMap.put(rowIndex, ResManager.loadKDString("组织编码已存在，不允许修改企业编码。","RpaEntityRefImportPlugin_20", "epm-eb-formplugin", new Object[0]));
                }
                // Neither match exists, so the row is inserted as a new mapping with no id.
                if(!corpFilter.isPresent() && !entityFilter.isPresent()){ // 编码、企业代码均不存在
                    dealRpaEntityRefData(dtoList, data, viewId, integrationId, member, null, entityNumbers, corpNumbers);
                }
            }

        }
    }

    /**
     * Builds the DTO from the row's code, name and type, stamped with the current user and the
     * service time. The caller decides whether it gets an id.
     */
    private RpaEntityRef buildRpaEntityRef(List<String> data, Long viewId, Long integrationId, Member member){
        Long modelId = getModelId();
        String number = data.get(6);
        String name = data.get(7);
        String type = data.get(8);
        Long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        RpaEntityRef rpaEntityRef = new RpaEntityRef();

        rpaEntityRef.setModel(modelId);
        rpaEntityRef.setViewId(viewId);
        rpaEntityRef.setModifier(userId);
        rpaEntityRef.setModifyTime(now);
        rpaEntityRef.setCorpName(name);
        rpaEntityRef.setCorpNumber(number);
        rpaEntityRef.setReportType(RpaEntityRefEnum.getRpaEntityRefByName(type).getNumber());
        rpaEntityRef.setEntityId(member.getId());
        rpaEntityRef.setRpaInteId(integrationId);
        return rpaEntityRef;
    }

    /**
     * A non-empty id marks the DTO as an update of that stored record; otherwise it stays unset
     * and the DTO is a new mapping. Recording both keys afterwards is what lets later rows of the
     * file be caught as duplicates.
     */
    private void dealRpaEntityRefData(List<RpaEntityRef> dtoList, List<String> data,
                                         Long viewId, Long integrationId, Member member, Long id,
                                         Set<String> entityNumbers, Set<String> corpNumbers){

        RpaEntityRef model = buildRpaEntityRef(data, viewId, integrationId, member);
        if(IDUtils.isNotEmptyLong(id)){
            model.setId(id);
        }
        dtoList.add(model);
        // The key uses the resolved member's number and column 0's scheme code, the same parts
        // parseData joins when it checks.
        entityNumbers.add(data.get(0) + member.getNumber());
        corpNumbers.add(data.get(0) + model.getCorpNumber() + model.getReportType());
    }

    /**
     * 导出错误信息
     * @param oriDataList
     * @param errorMap
     */
    private void exportError(List<List<String>> oriDataList, Map<Integer, String> errorMap){

        // Reuses the classpath template, writes the original header plus an error column, then
        // every data row with its message or an empty cell.
        BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath("rpa/rpaEntityRef.xlsx");
        excelWriter.setStarPosition(0, 0);
        // 写入数据。
        List<String> oriHeadLine = oriDataList.get(0);
        // One column more than the uploaded header, to hold the error message.
        int colSize = oriHeadLine.size() + 1;
        List<String> newHeadLine = new ArrayList<>(colSize);
        newHeadLine.addAll(oriHeadLine);
        // 构造表头，增加错误信息列
        newHeadLine.add(ResManager.loadKDString("错误信息", "RpaEntityRefImportPlugin_3", "epm-eb-formplugin", new Object[0]));
        CellStyle cellStyle = POIUtils.get().getTextCellStyle(excelWriter.getWorkbook());
        excelWriter.createRow(cellStyle, newHeadLine);

        // 构造数据
        for(int row = 1; row < oriDataList.size(); row++){
            List<String> oriDataLine = oriDataList.get(row);
            List<String> newDataLine = new ArrayList<>(colSize);
            newDataLine.addAll(oriDataLine);
            // row matches errorMap's keys because both count the header as row 0, e.g. a message
            // at key 3 lands on dataList row 3.
            newDataLine.add(errorMap.get(row) == null ? "" : errorMap.get(row));

            excelWriter.createRow(cellStyle, newDataLine);
        }
        // 导出文件
        String fileName = ResManager.loadKDString("导入错误详情.xlsx", "RpaEntityRefImportPlugin_0", "epm-eb-formplugin", new Object[0]);
        // The workbook becomes a download URL, and the client is told to start the download.
        String url = excelWriter.getDownloadUrl(fileName);
        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
    }

    /**
     * 导出模板
     */
    private void exportTemplate(){
        // Writes the header and a report-type dropdown into the template. The file name takes
        // today's date in yyyyMMdd form before the xlsx suffix is added.
        BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath("rpa/rpaEntityRef.xlsx");
        excelWriter.setStarPosition(0, 0);
        buildHead(excelWriter);
        String fileName = ResManager.loadResFormat("RPA组织成员映射数据_%1", "RpaEntityRefListPlugin_16", "epm-eb-formplugin",
                new Object[]{DateFormatUtils.format(new Date(), "yyyyMMdd")});
        fileName = fileName + ".xlsx";
        String url = excelWriter.getDownloadUrl(fileName);
        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
    }



    /**
     * 构造表头
     * @param excelWriter
     */
    private void buildHead(BgExcelWriter excelWriter){
        // Nine headers in the same column order that parseData reads; a star marks each column
        // that parseData requires.
        List<String> newHeadLine = new ArrayList<>(8);
        newHeadLine.add(ResManager.loadKDString("集成方案编码*","RpaEntityRefListPlugin_9", "epm-eb-formplugin", new Object[0]));
        newHeadLine.add(ResManager.loadKDString("集成方案名称","RpaEntityRefListPlugin_10", "epm-eb-formplugin", new Object[0]));
        newHeadLine.add(ResManager.loadKDString("组织视图编码*","RpaEntityRefListPlugin_18", "epm-eb-formplugin", new Object[0]));
        newHeadLine.add(ResManager.loadKDString("组织视图名称","RpaEntityRefListPlugin_19", "epm-eb-formplugin", new Object[0]));

        newHeadLine.add(ResManager.loadKDString("组织编码*","RpaEntityRefListPlugin_11", "epm-eb-formplugin", new Object[0]));
        newHeadLine.add(ResManager.loadKDString("组织名称","RpaEntityRefListPlugin_12", "epm-eb-formplugin", new Object[0]));
        newHeadLine.add(ResManager.loadKDString("企业代码*","RpaEntityRefListPlugin_13", "epm-eb-formplugin", new Object[0]));
        newHeadLine.add(ResManager.loadKDString("企业名称*","RpaEntityRefListPlugin_14", "epm-eb-formplugin", new Object[0]));
        newHeadLine.add(ResManager.loadKDString("报表类型*","RpaEntityRefListPlugin_15", "epm-eb-formplugin", new Object[0]));

        excelWriter.createRow((Iterable)newHeadLine);

        String[] values = {ResManager.loadKDString("单户表", "RpaEntityRefEnum_0", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("集团差额表", "RpaEntityRefEnum_1", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("金融子企业表", "RpaEntityRefEnum_2", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("境外子企业表", "RpaEntityRefEnum_3", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("事业并企业表", "RpaEntityRefEnum_4", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("基建并企业表", "RpaEntityRefEnum_5", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("集团合并表", "RpaEntityRefEnum_6", "epm-eb-formplugin", new Object[0])
                };
        // Offers seven report-type names as a dropdown on the template.
        excelWriter.setDropDownBox(values, 2, 100, 9, 9);
    }

    @Override
    public Long getModelId(){
        // The model id comes from the custom parameter "KEY_MODEL_ID" of the form's show
        // parameter. parseData and buildRpaEntityRef both depend on it.
        return (Long)getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
    }
}
