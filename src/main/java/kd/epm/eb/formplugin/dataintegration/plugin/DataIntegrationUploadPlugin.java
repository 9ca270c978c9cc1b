/*
 * Drives a dialog that imports a member-mapping Excel file for data integration and returns the
 * parsed mappings to the parent form. The attachment panel is limited to one file, and the upload
 * and remove callbacks keep the uploaded URLs as a JSON list in the page cache under file_url. On
 * OK, importData reads that file, validates every row against the leaf members of the dimension
 * passed in by the parent, and then either downloads an error workbook or converts the rows into
 * mapping objects and returns them. The type parameter decides which columns hold the model
 * member: column 0 for "input", column 2 otherwise. A separate button downloads the empty
 * template.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.excel.ExcelImExportUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dataintegration.entity.DataIntegrationMemberMapObj;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public class DataIntegrationUploadPlugin extends AbstractFormPlugin implements UploadListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok", "btndownload"});
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides the newandcover control and sets maxatmcount to 1 on the attachment panel, so only
        // one file can be attached.
        this.getView().setVisible(Boolean.FALSE, "newandcover");
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("maxatmcount", 1);
        this.getView().updateControlMetadata("attachmentpanelap", dataMap);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                this.importData();
                break;
            case "btndownload":
                this.downloadTemplate();
                break;
        }
    }

    private void importData() {
        ExcelImExportUtils.Sheet sheet = new ExcelImExportUtils.Sheet(0, 3, 0, 5);
        String file_url = this.getPageCache().get("file_url");
        // The rows come from the file stored in the page cache by upload.
        List<String[]> dataList = ExcelImExportUtils.getInstance().read(file_url, sheet);
        if (CollectionUtils.isEmpty(dataList)) {
            throw new KDBizException(ResManager.loadKDString("文件为空，导入失败。",
                    "DataIntegrationMapPlugin_18", "epm-eb-formplugin", new Object[0]));
        }
        // When validation fails, validExcel has already started the error workbook download, so
        // the dialog closes without returning any data to the parent.
        if (!this.validExcel(dataList)) {
            this.getView().close();
            return;
        }
        List<DataIntegrationMemberMapObj> mapObjList = this.toObj(dataList);
        this.getView().returnDataToParent(mapObjList);
        this.getView().close();
    }

    /**
     * Adds an error message as an extra trailing cell on each bad row and reports only the first
     * failing check for that row. The checks, in order: both member cells are filled, the
     * model-side member is a leaf of the dimension, and the member on the other side is not
     * duplicated. The duplicate check counts over the whole list, including the row itself, so
     * every copy of a repeated code is flagged. For example, two rows with source "A" each get the
     * duplicate error. Returns true only if no row failed.
     */
    private Boolean validExcel(List<String[]> dataList) {
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        String dimNumber = (String) this.getView().getFormShowParameter().getCustomParam("dimNumber");
        String viewId = this.getView().getFormShowParameter().getCustomParam("viewId").toString();
        Long datasetId = Convert.toLong(this.getView().getFormShowParameter().getCustomParam("datasetId"));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Member> allMembers;
        // For the account dimension, members are taken from the whole dimension and kept only if
        // they belong to the given dataset. For any other dimension, members are taken from the
        // given view.
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            allMembers = modelCache.getMembers(dimNumber);
            allMembers = allMembers.stream().filter(e -> datasetId.equals(e.getDatasetId())).collect(Collectors.toList());
        } else {
            allMembers = modelCache.getMembers(Long.parseLong(viewId), dimNumber);
        }
        // 维度下明细成员的number
        List<Member> leafMembers = allMembers.stream().filter(Member::isLeaf).collect(Collectors.toList());
        Set<String> leafNums = leafMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        Boolean hasErr = Boolean.FALSE;
        for (int i = 0; i < dataList.size(); i++) {
            String[] row = dataList.get(i);
            if ("input".equals(type)) {
                String sourcenumber = row[0];
                String aimnumber = row[2];
                if (StringUtils.isAnyBlank(sourcenumber, aimnumber)) {
                    // ArrayUtils.add returns a new, longer array, so it has to be stored back into
                    // the list. Columns 0 and 2, which the later checks read, are unchanged by the
                    // appended message.
                    dataList.set(i, ArrayUtils.add(row, ResManager.loadKDString("源和目标的成员不能为空。",
                            "DataIntegrationUploadPlugin_0", "epm-eb-formplugin", new Object[0])));
                    hasErr = Boolean.TRUE;
                } else if (!leafNums.contains(aimnumber)) {
                    dataList.set(i, ArrayUtils.add(row, ResManager.loadResFormat("该明细成员不存在，或不属于维度“%1”。",
                            "DataIntegrationUploadPlugin_1_repair", "epm-eb-formplugin", dimNumber)));
                    hasErr = Boolean.TRUE;
                } else if (dataList.stream().filter(e -> sourcenumber.equals(e[0])).count() > 1L) {
                    dataList.set(i, ArrayUtils.add(row, ResManager.loadKDString("存在“成员编码(源)”重复的行。",
                            "DataIntegrationUploadPlugin_3", "epm-eb-formplugin", new Object[0])));
                    hasErr = Boolean.TRUE;
                }
            } else {
                String aimnumber = row[0];
                String goalnumber = row[2];
                if (StringUtils.isAnyBlank(aimnumber, goalnumber)) {
                    dataList.set(i, ArrayUtils.add(row, ResManager.loadKDString("源和目标的成员不能为空。",
                            "DataIntegrationUploadPlugin_0", "epm-eb-formplugin", new Object[0])));
                    hasErr = Boolean.TRUE;
                } else if (!leafNums.contains(aimnumber)) {
                    dataList.set(i, ArrayUtils.add(row, ResManager.loadResFormat("该明细成员不存在，或不属于维度“%1”。",
                            "DataIntegrationUploadPlugin_1_repair", "epm-eb-formplugin", dimNumber)));
                    hasErr = Boolean.TRUE;
                } else if (dataList.stream().filter(e -> goalnumber.equals(e[2])).count() > 1L) {
                    dataList.set(i, ArrayUtils.add(row, ResManager.loadKDString("存在成员编码(目标)重复的行。",
                            "DataIntegrationUploadPlugin_4", "epm-eb-formplugin", new Object[0])));
                    hasErr = Boolean.TRUE;
                }
            }
        }
        if (hasErr) {
            // The error report reuses the import template and writes the rows with their appended
            // messages.
            String tempPath = "dataintegration/membermap.xlsx";
            String filename = ResManager.loadKDString("成员导入出错详情", "DataIntegrationUploadPlugin_5", "epm-eb-formplugin", new Object[0]);
            ExcelImExportUtils.Sheet sheet = new ExcelImExportUtils.Sheet(0, 3, 0, 0);
            String url = ExcelImExportUtils.getInstance().writeWithTemplate(tempPath, filename, dataList, sheet);
            ExcelImExportUtils.getInstance().download(this.getView(), url);
        }
        return !hasErr;
    }

    /**
     * Turns validated rows into mapping objects. The model member's name is looked up in a member
     * list built exactly as in validExcel. That is why the findFirst().get() calls succeed after
     * validation has passed: each model member number was confirmed to be in that list. Each row
     * is expected to have at least five cells, and column 4 holds the state.
     */
    private List<DataIntegrationMemberMapObj> toObj(List<String[]> dataList) {
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        // 集成方向，input为输入
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        // 源维度/目标维度
        String dimNumber = (String) this.getView().getFormShowParameter().getCustomParam("dimNumber");
        String viewId = this.getView().getFormShowParameter().getCustomParam("viewId").toString();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Member> members;
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            Long datasetId = Convert.toLong(this.getView().getFormShowParameter().getCustomParam("datasetId"));
            members = modelCache.getMembers(dimNumber).stream().filter(e -> datasetId.equals(e.getDatasetId())).collect(Collectors.toList());
        } else {
            members = modelCache.getMembers(Long.parseLong(viewId), dimNumber);
        }
        List<DataIntegrationMemberMapObj> objList = new ArrayList<>(dataList.size());
        for (String[] row : dataList) {
            DataIntegrationMemberMapObj mapObj = new DataIntegrationMemberMapObj();
            if ("input".equals(type)) {
                mapObj.setsNum(row[0]);
                String sourcename = row[1];
                // When the external name is blank, the member code is used as its name.
                mapObj.setsName(StringUtils.isNotBlank(sourcename) ? sourcename : row[0]);
                mapObj.setaNum(row[2]);
                String memberName = members.stream().filter(e -> e.getNumber().equals(row[2])).findFirst().get().getName();
                mapObj.setaName(memberName);
            } else {
                mapObj.setaNum(row[0]);
                String memberName = members.stream().filter(e -> e.getNumber().equals(row[0])).findFirst().get().getName();
                mapObj.setaName(memberName);
                mapObj.settNum(row[2]);
                String goalname = row[3];
                mapObj.settName(StringUtils.isNotBlank(goalname) ? goalname : row[2]);
            }
            String stateStr = row[4];
            // The state is true only when the cell matches the localized "启用" text. Any other
            // value, including an empty cell, means disabled.
            mapObj.setState(ResManager.loadKDString("启用",
                    "DataIntegrationUploadPlugin_6", "epm-eb-formplugin", new Object[0]).equals(stateStr) ? Boolean.TRUE : Boolean.FALSE);
            objList.add(mapObj);
        }
        return objList;
    }

    private void downloadTemplate() {
        String tempPath = "dataintegration/membermap.xlsx";
        // The file name gets today's date in yyyyMMdd form, and the template is written with no
        // data rows.
        String filename = ResManager.loadResFormat("数据集成成员映射_%1",
                "DataIntegrationUploadPlugin_7_repair", "epm-eb-formplugin", DateFormatUtils.format(new Date(), "yyyyMMdd"));
        ExcelImExportUtils.Sheet sheet = new ExcelImExportUtils.Sheet(0, 3, 0, 0);
        String url = ExcelImExportUtils.getInstance().writeWithTemplate(tempPath, filename, new ArrayList<>(1), sheet);
        // The client download action is sent only when the export produced a URL.
        if (StringUtils.isNotEmpty(url)) {
            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        String file_url = this.getPageCache().get("file_url");
        List<String> urls = null;
        // The first upload starts a new list. Later uploads add to the cached list, so the cache
        // keeps every URL until it is removed in afterRemove.
        if (file_url == null) {
            urls = new ArrayList<>(10);
        } else {
            urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);
        }
        for (Object url : evt.getUrls()) {
            // Each entry in the event is a map, and only its url value is kept.
            urls.add((String) ((Map) url).get("url"));
        }
        this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        String file_url = this.getPageCache().get("file_url");
        // With nothing cached there is nothing to remove, so the cache is left untouched.
        if (file_url == null) {
            return;
        }
        List<String> urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);
        Object[] objects = evt.getUrls();
        for (Object object : objects) {
            String url = (String) ((Map) object).get("url");
            // Removes the first matching URL for each removed attachment, then writes the
            // shortened list back to the cache.
            urls.remove(url);
        }
        this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }
}
