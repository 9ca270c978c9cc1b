/*
 * Imports three-dimension member dependency rows from an Excel file uploaded into the form's
 * attachment panel, and offers a matching template for download. Upload and remove events keep the
 * attachment URLs as a JSON list in the page cache under "file_url". The OK button reads the data
 * rows, checks each row against the model's cached members, converts the rows to DimMemRelationObj
 * and saves them as epm_multidimmemrelation records. The three dimensions' number, name and view
 * come from the "dims" form parameter, read by position 0, 1 and 2 and cached in a field. On
 * success the saved count goes back to the parent; on any row error the parent gets -1.
 */
package kd.epm.eb.formplugin.dimension.dimensionrelation;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.excel.ExcelImExportUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dimension.dimensionrelation.entity.DimMemRelationObj;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * 导入维度成员依赖插件
 */
public class MultiDimensionRelationUploadPlugin extends AbstractFormPlugin implements UploadListener {

    // 维度键
    private static final String DIMENSIONMAP = "dims";

    // 方案标识键
    private final static String CURRENT_SCHEME_ID = "currentNodeId";

    // 导入模板文件
    private static final String TEMPPATH = "dimensionrelation/multidimensionrelation.xlsx";

    /**
     * Lazily filled from the "dims" custom parameter by getRelationSchemeDims. Each value holds
     * "dimnum", "dimname" and "viewid" for one dimension, and entries are read by position.
     */
    Map<String, Map<String, String>> relationSchemeDims = null;

    /**
     * Wires both buttons to click and registers this plugin as the upload listener, so upload and
     * afterRemove keep the cached URL list current.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok", "btndownload"});
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    /**
     * Allows a single attachment, so the page holds one import file at a time.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 隐藏上传控件中的新增并覆盖
        this.getView().setVisible(Boolean.FALSE, "newandcover");
        // 最大数量修改为1
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("maxatmcount", 1);
        this.getView().updateControlMetadata("attachmentpanelap", dataMap);
    }


    /**
     * Sends "btnok" to the import and "btndownload" to the template export. Other keys are
     * ignored.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control btn = (Control) evt.getSource();
        String key = btn.getKey();
        switch (key) {
            case "btnok":
                importData();
                break;
            case "btndownload":
                downloadTemplate();
                break;
            default:
                break;
        }
    }


    /**
     * 导入数据 并保存入库
     */
    private void importData() {
        // Stays 0 unless saving runs. The parent receives either this count or -1, never both.
        long count = 0;
        // 跳过表头读取数据
        ExcelImExportUtils.Sheet sheet = new ExcelImExportUtils.Sheet(0, 3, 0, 7);

        String file_url = getPageCache().get("file_url");

        // Rows come back as string arrays laid out like the template: member number, member name
        // and status columns at indexes 0 to 6. Only the number columns (0, 2, 4) and the status
        // (6) are used.
        List<String[]> dataList = ExcelImExportUtils.getInstance().read(file_url, sheet);
        if (CollectionUtils.isEmpty(dataList)) {
            throw new KDBizException(ResManager.loadKDString("导入文件内容为空。", "MultiDimensionRelationUploadPlugin_0",
                    "epm-eb-formplugin", new Object[0]));
        }

        // If any row fails, validExcel has already sent an error workbook to the user. Nothing is
        // saved in that case, so the import is all or nothing.
        if (!validExcel(dataList)) {
            // 不完全正确
            this.getView().returnDataToParent(-1L);
            this.getView().close();
            return;
        }

        List<DimMemRelationObj> mapObjList = toObj(dataList);
        count = saveImportData(mapObjList);

        // 回传导入数量
        this.getView().returnDataToParent(count);
        this.getView().close();
    }


    /**
     * Returns TRUE only when every row passes. hasErr is shared by all rows, so a single bad row
     * fails the whole file, and every row with its own errors gets them appended as an extra cell.
     * Null member cells are treated as empty strings, both here and in the duplicate check.
     */
    private Boolean validExcel(List<String[]> dataList) {
        Boolean hasErr = Boolean.FALSE;
        if (dataList == null || dataList.size() == 0) {
            return hasErr;
        }

        // Each dimension's view id is parsed with Long.parseLong. If "dims" has fewer than three
        // entries, getDimInfoByKey returns "" and this parse throws NumberFormatException.
        Long modelId = getModelId();
        Map<String, Map<String, String>> dimsMap = getRelationSchemeDims();
        String dim1 = getDimInfoByKey(dimsMap, 0, "dimnum");
        long dimView1 = Long.parseLong(getDimInfoByKey(dimsMap, 0, "viewid"));
        String dim2 = getDimInfoByKey(dimsMap, 1, "dimnum");
        long dimView2 = Long.parseLong(getDimInfoByKey(dimsMap, 1, "viewid"));
        String dim3 = getDimInfoByKey(dimsMap, 2, "dimnum");
        long dimView3 = Long.parseLong(getDimInfoByKey(dimsMap, 2, "viewid"));

        // The member lists are loaded once and scanned for every row by member number, so each
        // check costs one pass over the dimension's members.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Member> allDim1Members = modelCache.getMembers(dimView1, dim1);
        List<Member> allDim2Members = modelCache.getMembers(dimView2, dim2);
        List<Member> allDim3Members = modelCache.getMembers(dimView3, dim3);

        for (int i = 0; i < dataList.size(); i++) {
            String[] row = dataList.get(i);
            String dimMem1 = (row[0] == null) ? "" : row[0];
            String dimMem2 = (row[2] == null) ? "" : row[2];
            String dimMem3 = (row[4] == null) ? "" : row[4];
            String status = row[6];
            List<String> errList = new ArrayList<>(16);

            if (StringUtils.isEmpty(dimMem1)) {
                errList.add(ResManager.loadResFormat("%1的成员不允许为空。", "DimensionRelationUploadPlugin_0",
                        "epm-eb-formplugin", new Object[]{dim1}));
                hasErr = Boolean.TRUE;
            } else if (allDim1Members.stream().noneMatch(e -> e.getNumber().equals(dimMem1))) {
                errList.add(ResManager.loadResFormat("%1非维度“%2”的成员。", "DimensionRelationUploadPlugin_1",
                        "epm-eb-formplugin", new Object[]{dimMem1, dim1}));
                hasErr = Boolean.TRUE;
            }

            // Dimension 1 is required, but dimensions 2 and 3 only need one of the two filled. For
            // example, a row "A01", "", "C05" passes this check, while "A01", "", "" fails. The
            // message names only dim2.
            if (StringUtils.isEmpty(dimMem2) && StringUtils.isEmpty(dimMem3)) {
                errList.add(ResManager.loadResFormat("%1的成员不允许同时为空。", "MultiDimensionRelationUploadPlugin_1",
                        "epm-eb-formplugin", new Object[]{dim2}));
                hasErr = Boolean.TRUE;
            }

            if (!StringUtils.isEmpty(dimMem2) && allDim2Members.stream().noneMatch(e -> e.getNumber().equals(dimMem2))) {
                errList.add(ResManager.loadResFormat("%1非维度“%2”的成员。", "DimensionRelationUploadPlugin_1",
                        "epm-eb-formplugin", new Object[]{dimMem2, dim2}));
                hasErr = Boolean.TRUE;
            }

            if (!StringUtils.isEmpty(dimMem3) && allDim3Members.stream().noneMatch(e -> e.getNumber().equals(dimMem3))) {
                errList.add(ResManager.loadResFormat("%1非维度“%2”的成员。", "DimensionRelationUploadPlugin_1",
                        "epm-eb-formplugin", new Object[]{dimMem3, dim3}));
                hasErr = Boolean.TRUE;
            }

            // Compares this row with every row, itself included, so a count above 1 means a
            // duplicate. Each of the duplicated rows gets the message. The scan is quadratic in
            // the row count.
            if (dataList.stream().filter(e -> dimMem1.equals(StringUtils.defaultString(e[0]))
                    && dimMem2.equals(StringUtils.defaultString(e[2]))
                    && dimMem3.equals(StringUtils.defaultString(e[4]))).count() > 1) {
                errList.add(ResManager.loadResFormat("存在成员组合编码“%1,%2,%3”重复的行。", "DimensionRelationUploadPlugin_2",
                        "epm-eb-formplugin", new Object[]{dimMem1, dimMem2, dimMem3}));
                hasErr = Boolean.TRUE;
            }
            if (StringUtils.isEmpty(status)) {
                errList.add(
                        ResManager.loadKDString("状态不能为空", "DimensionRelationUploadPlugin_6", "epm-eb-formplugin", new Object[0]));
                hasErr = Boolean.TRUE;
            }

            // 设置错误信息
            if (hasErr&&errList.size()>0) {
                // ArrayUtils.add returns a new array one cell longer, so the error text lands in
                // the column after the status. The list element is replaced, and the error
                // workbook below is written from these arrays.
                dataList.set(i, ArrayUtils.add(row, String.join(",", errList)));
            }
        }

        if (hasErr) {
            String filename = getFileName(
                    ResManager.loadKDString("导入出错详情", "DimensionRelationUploadPlugin_7", "epm-eb-formplugin", new Object[0]));

            // The error workbook reuses the import template and header, so the user can correct
            // the rows and import them again.
            List<String[]> headDataList = getHeadDataList();
            ExcelImExportUtils.Sheet sheet = new ExcelImExportUtils.Sheet(0, 2, 0, 0);
            String url = ExcelImExportUtils.getInstance().writeWithTemplate(TEMPPATH, filename, headDataList, dataList, sheet);
            ExcelImExportUtils.getInstance().download(this.getView(), url);
        }
        return !hasErr;
    }

    /**
     * Builds one object per row with the scheme's three dimension numbers, names and views, and
     * the raw member numbers from columns 0, 2 and 4. Name columns 1, 3 and 5 are not read.
     */
    private List<DimMemRelationObj> toObj(List<String[]> dataList) {
        Map<String, Map<String, String>> dimsMap = getRelationSchemeDims();
        String dim1 = getDimInfoByKey(dimsMap, 0, "dimnum");
        String dim1Name = getDimInfoByKey(dimsMap, 0, "dimname");
        String dim1View = getDimInfoByKey(dimsMap, 0, "viewid");
        String dim2 = getDimInfoByKey(dimsMap, 1, "dimnum");
        String dim2Name = getDimInfoByKey(dimsMap, 1, "dimname");
        String dim2View = getDimInfoByKey(dimsMap, 1, "viewid");
        String dim3 = getDimInfoByKey(dimsMap, 2, "dimnum");
        String dim3Name = getDimInfoByKey(dimsMap, 2, "dimname");
        String dim3View = getDimInfoByKey(dimsMap, 2, "viewid");

        List<DimMemRelationObj> objList = new ArrayList<>(dataList.size());
        for (String[] row : dataList) {
            DimMemRelationObj relationObj = new DimMemRelationObj();

            relationObj.setDim1Num(dim1);
            relationObj.setDim1Name(dim1Name);
            relationObj.setDim1View(Long.parseLong(dim1View));
            relationObj.setMem1Num(row[0]);

            relationObj.setDim2Num(dim2);
            relationObj.setDim2Name(dim2Name);
            relationObj.setDim2View(Long.parseLong(dim2View));
            relationObj.setMem2Num(row[2]);

            relationObj.setDim3Num(dim3);
            relationObj.setDim3Name(dim3Name);
            relationObj.setDim3View(Long.parseLong(dim3View));
            relationObj.setMem3Num(row[4]);

            String stateStr = row[6];
            // A row is enabled only when its status text equals the localized "启用" string. Any
            // other text, including another language's word for enabled, is stored as disabled.
            relationObj.setState(ResManager.loadKDString("启用", "DimensionRelationUploadPlugin_8", "epm-eb-formplugin", new Object[0]).equals(stateStr) ? Boolean.TRUE : Boolean.FALSE);
            objList.add(relationObj);
        }

        return objList;
    }


    /**
     * 存在则更新状态，不存在则新建
     *
     * @param mapObjList 导入的依赖关系
     * @return 保存的行数
     */
    private long saveImportData(List<DimMemRelationObj> mapObjList) {
        long count = 0;
        if (mapObjList == null || mapObjList.size() == 0) {
            return count;
        }
        Map<Long, DynamicObject> existsDyMap = getExitstMemRelationDyMap();
        // New records take sequence numbers after the current highest dseq. For example, existing
        // dseq values 3 and 7 give two new rows dseq 8 and 9. With no existing records, numbering
        // starts at 1.
        Long maxSeq = existsDyMap.values().stream().mapToLong(dy -> dy.getLong("dseq")).max().orElse(0L);

        Map<String, Map<String, String>> dimsMap = getRelationSchemeDims();
        String dim1 = getDimInfoByKey(dimsMap, 0, "dimnum");
        String dim2 = getDimInfoByKey(dimsMap, 1, "dimnum");
        String dim3 = getDimInfoByKey(dimsMap, 2, "dimnum");


        List<DynamicObject> saveExistsDys = new ArrayList<>(16);
        List<DynamicObject> saveNewDys = new ArrayList<>(16);
        String userId = RequestContext.get().getUserId();
        Date time = TimeServiceHelper.now();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        for (DimMemRelationObj relationObj : mapObjList) {
            long curKey = getDimMemRelationObjKey(relationObj);
            // For an existing combination, only the status and the modifier fields change. Its
            // member entry rows are left as they are.
            if (existsDyMap.containsKey(curKey)) {
                // 存在的直接更新状态
                DynamicObject existsDy = existsDyMap.get(curKey);
                existsDy.set("status", relationObj.getState());
                existsDy.set("modifier", userId);
                existsDy.set("modifytime", time);
                saveExistsDys.add(existsDy);
            } else {
                // 创建新的数据
                DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject("epm_multidimmemrelation");

                newDy.set("dseq", ++maxSeq);
                newDy.set("relationid", Long.parseLong(getSchemeId()));
                newDy.set("entryhashid", curKey);
                newDy.set("model", getModelId());

                newDy.set("creator", userId);
                newDy.set("createtime", time);
                newDy.set("status", relationObj.getState());
                newDy.set("modifier", userId);
                newDy.set("modifytime", time);

                DynamicObjectCollection memEntryDys = newDy.getDynamicObjectCollection("entryentity");
                // Clears the entry collection so the new record holds only the rows added below.
                memEntryDys.clear();

                // getMember takes the dimension number first and the view second, the reverse of
                // getMembers in validExcel. Validation guarantees that mem1 exists. mem2 or mem3
                // may be null when its cell was empty, and then no entry row is added for it.
                Member mem1 = modelCache.getMember(dim1, relationObj.getDim1View(), relationObj.getMem1Num());
                Member mem2 = modelCache.getMember(dim2, relationObj.getDim2View(), relationObj.getMem2Num());
                Member mem3 = modelCache.getMember(dim3, relationObj.getDim3View(), relationObj.getMem3Num());

                DynamicObject newDy1 = memEntryDys.addNew();
                setMemEntryRow(relationObj.getDim1Num(), mem1.getNumber(), mem1.getId(), newDy1);
                if (mem2 != null) {
                    DynamicObject newDy2 = memEntryDys.addNew();
                    setMemEntryRow(relationObj.getDim2Num(), mem2.getNumber(), mem2.getId(), newDy2);
                }
                if (mem3 != null) {
                    DynamicObject newDy3 = memEntryDys.addNew();
                    setMemEntryRow(relationObj.getDim3Num(), mem3.getNumber(), mem3.getId(), newDy3);
                }
                saveNewDys.add(newDy);
            }
        }

        // 批量保存
        if (saveExistsDys.size() > 0) {
            SaveServiceHelper.save(saveExistsDys.toArray(new DynamicObject[saveExistsDys.size()]));
            count += saveExistsDys.size();
        }
        if (saveNewDys.size() > 0) {
            SaveServiceHelper.save(saveNewDys.toArray(new DynamicObject[saveNewDys.size()]));
            count += saveNewDys.size();
        }

        return count;
    }

    /**
     * Keys the three member numbers by dimension number in insertion order and hashes them with
     * DimensionRelationUtils. The same combination always yields the same entryhashid, which is
     * how saveImportData matches rows to stored records.
     */
    private long getDimMemRelationObjKey(DimMemRelationObj relationObj) {
        HashMap<String, String> dimMap = new LinkedHashMap<>(16);
        dimMap.put(relationObj.getDim1Num(), relationObj.getMem1Num());
        dimMap.put(relationObj.getDim2Num(), relationObj.getMem2Num());
        dimMap.put(relationObj.getDim3Num(), relationObj.getMem3Num());
        return DimensionRelationUtils.getMembersKeyHashId(dimMap);
    }

    /**
     * Fills one member entry row with the dimension number, member number and member id.
     */
    private void setMemEntryRow(String dimNum, String memNum, long memId, DynamicObject newDy) {
        newDy.set("dimension", dimNum);
        newDy.set("membernum", memNum);
        newDy.set("memberid", memId);
    }

    /**
     * 获取已经存在的模型数据行
     */
    private Map<Long, DynamicObject> getExitstMemRelationDyMap() {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and(new QFilter("relationid", "=", Long.parseLong(getSchemeId())));

        String fields = "entryhashid,status,dseq,modifier,modifytime";
        DynamicObject[] dys = BusinessDataServiceHelper.load("epm_multidimmemrelation", fields, new QFilter[]{qFilter});
        for (DynamicObject dy : dys) {
            Long key = dy.getLong("entryhashid");
            result.put(key, dy);
        }
        return result;
    }


    /**
     * 导出模板
     */
    private void downloadTemplate() {
        List<String[]> headDataList = getHeadDataList();

        String filename = getFileName("");
        ExcelImExportUtils.Sheet sheet = new ExcelImExportUtils.Sheet(0, 2, 0, 0);
        String url = ExcelImExportUtils.getInstance().writeWithTemplate(TEMPPATH, filename, headDataList, new ArrayList<>(1), sheet);

        if (StringUtils.isNotEmpty(url)) {
            IClientViewProxy clientView = this.getView().getService(IClientViewProxy.class);
            clientView.addAction("download", url);
        }
    }

    /**
     * Joins the three dimension names with underscores and appends extName and the current date as
     * yyyyMMdd. For names A, B and C and an empty extName, the name contains "A_B_C" followed by
     * "_" and the date.
     */
    private String getFileName(String extName) {
        Map<String, Map<String, String>> dimsMap = getRelationSchemeDims();
        String dimname1 = getDimInfoByKey(dimsMap, 0, "dimname");
        String dimname2 = getDimInfoByKey(dimsMap, 1, "dimname");
        String dimname3 = getDimInfoByKey(dimsMap, 2, "dimname");
        String dimRelationName = dimname1 + "_" + dimname2 + "_" + dimname3;

        String filename = ResManager.loadResFormat("维度(%1)成员依赖关系%2_%3", "DimensionRelationUploadPlugin_9", "epm-eb-formplugin",
                new Object[]{dimRelationName, extName, DateFormatUtils.format(new Date(), "yyyyMMdd")});
        return filename;
    }

    /**
     * Builds the single header row. The seven cells follow the column indexes the import reads:
     * number/name pairs for dimensions 1 to 3, then the status.
     */
    private List<String[]> getHeadDataList() {
        Map<String, Map<String, String>> dimsMap = getRelationSchemeDims();
        String dimnum1 = getDimInfoByKey(dimsMap, 0, "dimnum");
        String dimname1 = getDimInfoByKey(dimsMap, 0, "dimname");
        String dimnum2 = getDimInfoByKey(dimsMap, 1, "dimnum");
        String dimname2 = getDimInfoByKey(dimsMap, 1, "dimname");
        String dimnum3 = getDimInfoByKey(dimsMap, 2, "dimnum");
        String dimname3 = getDimInfoByKey(dimsMap, 2, "dimname");

        String numFormat = ResManager.loadKDString("*成员编码（%s）", "DimensionRelationUploadPlugin_10", "epm-eb-formplugin", new Object[0]);
        String nameFormat = ResManager.loadKDString("成员名称（%s）", "DimensionRelationUploadPlugin_11", "epm-eb-formplugin", new Object[0]);
        String stateHead = ResManager.loadKDString("*状态", "DimensionRelationUploadPlugin_12", "epm-eb-formplugin", new Object[0]);
        String[] headData = new String[]{
                String.format(numFormat, dimnum1),
                String.format(nameFormat, dimname1),
                String.format(numFormat, dimnum2),
                String.format(nameFormat, dimname2),
                String.format(numFormat, dimnum3),
                String.format(nameFormat, dimname3),
                stateHead
        };

        List<String[]> headDataList = new ArrayList<>(16);
        headDataList.add(headData);
        return headDataList;
    }

    /**
     * 获取维度信息
     *
     * @param dimsMap 方案维度
     * @param index   维度位置
     * @param key     信息键
     * @return 信息值，找不到位置时为空串
     */
    private String getDimInfoByKey(Map<String, Map<String, String>> dimsMap, int index, String key) {
        // Stays "" when index is past the last entry. If the entry exists but lacks the key,
        // Map.get returns null.
        String value = "";

        int pos = 0;
        // Position is the map's iteration order, so dimension 1, 2 and 3 mean the first, second
        // and third entries of the "dims" map.
        for (Map.Entry<String, Map<String, String>> entry : dimsMap.entrySet()) {
            if (pos == index) {
                value = entry.getValue().get(key);
                break;
            }
            pos++;
        }

        return value;
    }


    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        String file_url = getPageCache().get("file_url");
        List<String> urls = null;
        if (file_url == null) {
            urls = new ArrayList<>(10);
        } else {
            urls = SerializationUtils.fromJsonString(file_url, List.class);
        }
        Object[] objects = evt.getUrls();
        for (Object object : objects) {
            urls.add((String) ((Map) object).get("url"));
        }
        getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    /**
     * @param evt 移除元素时触发。
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        String file_url = getPageCache().get("file_url");
        if (file_url == null) {
            return;
        }
        List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
        Object[] objects = evt.getUrls();
        for (Object object : objects) {
            String url = (String) ((Map) object).get("url");
            urls.remove(url);
        }
        getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }


    @Override
    public Long getModelId() {
        // The model comes from the "model" parameter, converted by IDUtils.toLong. It scopes
        // member lookups, the query for existing records and new records.
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
    }

    private Map<String, Map<String, String>> getRelationSchemeDims() {
        // When "dims" is empty, an empty map is returned and the field stays null, so the
        // parameter is read again on the next call.
        Map<String, Map<String, String>> result = new LinkedHashMap<>(16);
        if (relationSchemeDims != null) {
            return relationSchemeDims;
        }
        String paramStr = (String) this.getView().getFormShowParameter().getCustomParam(DIMENSIONMAP);
        if (!StringUtils.isEmpty(paramStr)) {
            this.relationSchemeDims = SerializationUtils.fromJsonString(paramStr, Map.class);
            result = this.relationSchemeDims;
        }
        return result;
    }

    /**
     * The scheme id arrives as a string and is parsed with Long.parseLong wherever a relationid is
     * needed.
     */
    private String getSchemeId() {
        return (String) this.getView().getFormShowParameter().getCustomParam(CURRENT_SCHEME_ID);
    }


}
