/*
 * Implements the Excel import for eb_ebdimmembermap records on top of DimMappingImportUtils.
 * importByStream runs these steps in order: normalize the config map, load the target mapping
 * record, open the workbook, check the header row, copy the sheet into an error workbook, parse
 * the rows into EbItemMapping objects, and check the members. It then either saves or downloads
 * the error workbook. Saving merges rows into the record's entryentity collection by a key that
 * getEntryKey builds for stored entries and EbItemMapping.getKey builds for parsed rows, so the
 * two formats must stay aligned. getHeadInfo fixes the column layout and loadRowData reads the
 * columns in that same order.
 */
package kd.epm.eb.formplugin.mapping;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.EbRangeMappingEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

public class EbDimMappingImportUtils extends DimMappingImportUtils {

    private final static String EB_EBDIMMEMBERMAP = "eb_ebdimmembermap";

    /**
     * Returns a new instance on every call.
     */
    public static EbDimMappingImportUtils get() {
        return new EbDimMappingImportUtils();
    }

    @Override
    public boolean importByStream(@NotNull IFormView view, @NotNull IDataModel dataModel, @NotNull TempFileCacheDownloadable.Content content,
                                  @NotNull Map<String, String> importConfigMap, StringBuilder errorMsg, Set<Long> bussModelIds) {
        // Created up front so that rows failing the checks can be recorded in a copy of the
        // uploaded sheet.
        Workbook errorBook = new XSSFWorkbook();
        boolean result = false;
        // Runs before the config is read, so a gl_org businessbasedata value is already rewritten
        // when entityNumber is taken from the map.
        dealImportConfigMap(importConfigMap);

        ItemImportConfig config = new ItemImportConfig();
        config.bizAppId = AppMetadataCache.getAppInfo(view.getFormShowParameter().getAppId()).getId();
        config.bizEntityNumber = dataModel.getDataEntityType().getName();
        config.modelId = Long.valueOf(importConfigMap.get("modelId"));
        config.dimNumber = importConfigMap.get("dimnumber");
        config.itemMappingId = Long.valueOf(importConfigMap.get("primaryKeyValue"));
        config.entityNumber = importConfigMap.get("businessbasedata");
        config.extEntityNumber = importConfigMap.get("businessbasedataext");
        // An extension entity configured as gl_org is read as bos_org for the rest of the import.
        if ("gl_org".equals(config.extEntityNumber)) {
            config.extEntityNumber = "bos_org";
        }
        config.hasMoreData = hasUseMoreBizData(importConfigMap);
        config.hasAssistData = hasUseAssistData(importConfigMap);

        DynamicObject itemMapping = getItemMapping(config.itemMappingId);
        if (itemMapping == null) {
            // The record named by primaryKeyValue must exist before any file content is read.
            throw new KDBizException(ResManager.loadKDString("当前导入的维度成员映射记录不存在，请检查。", "DimMappingImportUtils_21", "epm-eb-formplugin"));
        }

        Workbook dataBook = null;
        try {
            // Any failure to parse the stream as a workbook is reported as a wrong file type; only
            // the first sheet is used after that.
            dataBook = WorkbookFactory.create(content.getInputStream());
        } catch (Exception ex) {
            throw new KDBizException(ResManager.loadKDString("请上传Excel格式的文档。", "EbDimMappingImportPlugin_2", "epm-eb-formplugin"));
        }
        Sheet sheet = dataBook.getSheetAt(0);
        // check file style
        checkStyle(config, sheet, content.getFilename());
        // init error book
        POIUtils.POIConfig poiConfig = new POIUtils.POIConfig();
        // The error workbook is a copy of the data workbook made with COPY_ColBeginIndex set to 1,
        // and it is kept on the config so that later checks can record failures in it.
        poiConfig.getSheetConfig(0).COPY_ColBeginIndex = 1;
        POIUtils.get().copyBook(dataBook, errorBook, poiConfig);
        Sheet errorSheet = errorBook.getSheetAt(0);
        config.errorBook = errorBook;
        config.errorSheet = errorSheet;

        // hasCover decides whether update replaces the existing entries wholesale or merges rows
        // into them by key.
        boolean hasCover = hasCover(dataModel);
        // analysis data info from excel
        List<ItemMapping> mappings = getImportData(config, sheet, itemMapping, hasCover);
        // check dim member
        checkMember(config, mappings);

        // Only a clean check saves. Otherwise nothing is saved, the error workbook is downloaded,
        // and a per-file message is appended after a line break when earlier messages exist, so
        // false is returned.
        if (checkErrorInfo(config)) {
            result = update(itemMapping, config, mappings, hasCover);
        } else {
            POIUtils.downloadFile(view, config.errorBook);
            if (errorMsg.length() > 0) {
                errorMsg.append("\r\n");
            }
            errorMsg.append(ResManager.loadResFormat("文件%1导入失败，请查看失败详情。", "TaskDispatchImportPlugin_2", "epm-eb-formplugin", content.getFilename()));
        }
        return result;
    }

    @Override
    protected boolean isWildcardstatus(DynamicObject _entry) {
        return false;
    }

    @Override
    protected String getMappingEntityNumber() {
        return EB_EBDIMMEMBERMAP;
    }

    @Override
    protected ItemMapping createItemMapping() {
        return new EbItemMapping();
    }

    @Override
    protected void dealImportConfigMap(@NotNull Map<String, String> importConfigMap) {
        String entityNumber = importConfigMap.get("businessbasedata");
        entityNumber = modifyData(entityNumber);
        // Example: gl_org becomes bos_org in modifyData and then matches, so the map entry is
        // replaced with dealEntityNumber("bos_org"); a value equal to bos_org in any letter case
        // is replaced the same way, and other values are left as they are.
        if ("bos_org".equalsIgnoreCase(entityNumber)) {
            importConfigMap.put("businessbasedata", dealEntityNumber("bos_org"));
        }
    }

    private String modifyData(String businessbasedata) {
        if (StringUtils.isNotEmpty(businessbasedata) && "gl_org".equals(businessbasedata)) {
            businessbasedata = "bos_org";
        }
        return businessbasedata;
    }

    @Override
    protected boolean update(@NotNull DynamicObject itemMapping, @NotNull ItemImportConfig config, @NotNull List<ItemMapping> mappings,
                             boolean hasCover) {
        DynamicObjectCollection _entries = itemMapping.getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> entryKeys = Maps.newHashMapWithExpectedSize(_entries.size());
        // Covering clears all entries and leaves entryKeys empty, so every parsed row becomes a
        // new entry; merging indexes the existing entries, so a row with the same key overwrites
        // that entry in place and unmatched entries stay.
        if (hasCover) {
            _entries.clear();
        } else {
            for (DynamicObject entry : _entries) {
                entryKeys.put(getEntryKey(entry, config), entry);
            }
        }

        // Each parsed row fills either its matched entry or a newly added one; a row entity number
        // of bos_org is stored as gl_org.
        for (ItemMapping item : mappings) {
            DynamicObject _entry = entryKeys.get(item.getKey(config));
            if (_entry == null) {
                _entry = _entries.addNew();
            }
            // 多类别业务基础资料
            _entry.set("morebussdata", "bos_org".equals(item.entityNumber) ? "gl_org" : item.entityNumber);
            _entry.set("showbizmember", item.bizName);
            // The wildcard '%' that loadRowData stripped is appended again so the stored number
            // keeps it, which is also what lets getEntryKey match getKey for wildcard rows.
            _entry.set("biznumber", item.wildcard ? item.bizNumber + '%' : item.bizNumber);
            _entry.set("bizmember", item.bizId);
            _entry.set("range", item.getRange());
            // 辅助业务基础资料
            _entry.set("showbizmemberext", item.extBizName);
            _entry.set("biznumberext", item.extWildcard ? item.extBizNumber + '%' : item.extBizNumber);
            _entry.set("bizmemberext", item.extBizId);
            _entry.set("dimmember", item.acMemberId);
            _entry.set("dimmemnumber", item.acNumber);
            _entry.set("showdimmember", item.acName);
            _entry.set("entrystatus", Character.valueOf('1'));
        }

        // Sorts by entity@number when the more-data column is used, otherwise by number, then by
        // the assist number when assist data is used, then by the actual member code; for example,
        // numbers 1002 and 1001 under equal entities put 1001 first.
        _entries.sort((o1, o2) -> {
            String key1;
            String key2;
            if (config.hasMoreData) {
                key1 = o1.getString("morebussdata") + '@' + o1.getString("biznumber");
                key2 = o2.getString("morebussdata") + '@' + o2.getString("biznumber");
            } else {
                key1 = o1.getString("biznumber");
                key2 = o2.getString("biznumber");
            }
            int re = key1.compareTo(key2);
            if (re == 0) {
                if (config.hasAssistData) {
                    key1 = o1.getString("biznumberext");
                    key2 = o2.getString("biznumberext");
                    re = key1.compareTo(key2);
                }
                if (re == 0) {
                    re = o1.getString("dimmemnumber").compareTo(o2.getString("dimmemnumber"));
                }
            }
            return re;
        });

        // seq is rewritten from 0 after sorting, so the stored order follows the sort rather than
        // file order or the previous order.
        for (int i = 0, in = _entries.size(); i < in; i++) {
            _entries.get(i).set("seq", i);
        }

        // save data
        SaveServiceHelper.save(new DynamicObject[]{itemMapping});
        // write log
        writeLog(config.bizAppId, config.bizEntityNumber);
        // Reached only after the whole record has been saved in one call and the operation log has
        // been written, so this path always reports success.
        return true;
    }

    @Override
    protected String getEntryKey(DynamicObject entry, @NotNull ItemImportConfig config) {
        if (entry == null) {
            return null;
        }
        // Example: biznumber 1001% with assist number A01 and hasAssistData gives 1001%##A01;
        // without assist data, or with an empty assist number, it gives 1001%#. The '%' comes from
        // the stored value and matches the one getKey appends.
        StringBuilder entryKey = new StringBuilder();
        entryKey.append(entry.getString("biznumber")).append('#');
        if (config.hasAssistData && StringUtils.isNotEmpty(entry.getString("biznumberext"))) {
            entryKey.append('#').append(entry.getString("biznumberext"));
        }
        return entryKey.toString();
    }

    @Override
    protected void checkStyle(@NotNull ItemImportConfig config, @NotNull Sheet sheet, String fileName) {
        try {
            Row row = sheet.getRow(0);
            Cell cell = row == null ? null : row.getCell(0);
            if (cell != null && !cell.getStringCellValue().contains("")) {
            }

            // Headers are read from the third row (index 2), one cell per expected column in
            // getHeadInfo order; a header cell whose text does not contain the expected header
            // rejects the file.
            row = sheet.getRow(2);
            if (row == null) {
                throw new KDBizException(ResManager.loadResFormat("文件“%1”没有获取到表头行，请检查。", "DimMappingImportPlugin_26", "epm-eb-formplugin", fileName));
            }
            String[] heads = getHeadInfo(config);
            for (int i = 0; i < heads.length; i++) {
                cell = row.getCell(i);
                if (cell != null && !cell.getStringCellValue().contains(heads[i])) {
                    cell = row.getCell(i);
                    if (cell == null || !cell.getStringCellValue().contains(heads[i])) {
                        throw new KDBizException(ResManager.loadResFormat("文件“%1”导入的数据格式不正确。", "DimMappingImportPlugin_25", "epm-eb-formplugin", fileName));
                    }
                }
            }
        } catch (Exception e) {
            // Any exception during the check, such as reading a non-text header cell, ends as the
            // same format error naming the file.
            throw new KDBizException(ResManager.loadResFormat("文件“%1”导入的数据格式不正确。", "DimMappingImportPlugin_25", "epm-eb-formplugin", fileName));
        }
    }

    /**
     * The column order here must match the read order in EbItemMapping.loadRowData: with neither
     * flag set there are 5 columns, and with both set there are 9, with the two more-data columns
     * first and the two assist columns last.
     */
    protected static String[] getHeadInfo(@NotNull ItemImportConfig config) {
        List<String> heads = Lists.newLinkedList();
        if (config.hasMoreData) {
            // 多类别业务基础资料名称
            heads.add(ResManager.loadKDString("多类别业务基础资料名称", "DimMemberMappingListPlugin_36", "epm-eb-formplugin"));
            // 多类别业务基础资料编码
            heads.add(ResManager.loadKDString("多类别业务基础资料编码*", "DimMemberMappingListPlugin_37", "epm-eb-formplugin"));
        }
        // 业务基础资料名称
        heads.add(ResManager.loadKDString("业务基础资料名称", "DimMappingImportPlugin_39", "epm-eb-formplugin"));
        // 业务基础资料编码
        heads.add(ResManager.loadKDString("业务基础资料编码*", "DimMappingImportPlugin_40", "epm-eb-formplugin"));
        // 范围
        heads.add(ResManager.loadKDString("范围", "DimMemberMappingListPlugin_47", "epm-eb-formplugin"));
        // 实际数维度成员名称
        heads.add(ResManager.loadKDString("实际数维度成员名称", "DimMemberMappingListPlugin_38", "epm-eb-formplugin"));
        // 实际数维度成员内码
        heads.add(ResManager.loadKDString("实际数维度成员内码", "DimMemberMappingListPlugin_39", "epm-eb-formplugin"));
        if (config.hasAssistData) {
            // 辅助业务基础资料名称
            heads.add(ResManager.loadKDString("辅助业务基础资料名称", "DimMappingImportUtils_9", "epm-eb-formplugin"));
            // 辅助业务基础资料编码
            heads.add(ResManager.loadKDString("辅助业务基础资料编码", "DimMappingImportUtils_10", "epm-eb-formplugin"));
        }
        return heads.toArray(new String[0]);
    }

    protected static class EbItemMapping extends ItemMapping {
        @Override
        public void loadRowData(@NotNull Row row, @NotNull ItemImportConfig config) {
            // colIndex advances one cell per column in getHeadInfo order; with hasMoreData and
            // hasAssistData, column 0 (entity name) is skipped, entityNumber is column 1,
            // bizNumber column 3, range column 4, acNumber column 6 and extBizNumber column 8.
            int colIndex = 0;
            this.rowIndex = row.getRowNum();

            if (config.hasMoreData) {
                ++colIndex;
                this.entityNumber = POIUtils.getStringValue(row.getCell(colIndex++));
            }
            this.bizName = POIUtils.getStringValue(row.getCell(colIndex++));
            this.bizNumber = POIUtils.getStringValue(row.getCell(colIndex++));
            // A trailing '%' marks a wildcard: it is stripped from bizNumber, the range stays
            // empty and its cell is not read, so 1001% gives bizNumber 1001 with wildcard set to
            // true.
            if (bizNumber != null && bizNumber.length() > 0 && '%' == bizNumber.charAt(bizNumber.length() - 1)) {
                this.wildcard = true;
                this.bizNumber = bizNumber.substring(0, bizNumber.length() - 1);
                this.range = "";
                // skip the range column
                colIndex++;
            } else {
                this.range = "";
                // A range name is turned into its EbRangeMappingEnum index as a string; an empty
                // or unknown name leaves the range empty.
                String rangeStr = POIUtils.getStringValue(row.getCell(colIndex++));
                if (!StringUtils.isEmpty(rangeStr)) {
                    EbRangeMappingEnum r = EbRangeMappingEnum.getRangeByName(rangeStr);
                    if (r != null) {
                        this.range = String.valueOf(r.getIndex());
                    }
                }
            }
            this.acName = POIUtils.getStringValue(row.getCell(colIndex++));
            this.acNumber = POIUtils.getStringValue(row.getCell(colIndex++));
            if (config.hasAssistData) {
                this.extBizName = POIUtils.getStringValue(row.getCell(colIndex++));
                this.extBizNumber = POIUtils.getStringValue(row.getCell(colIndex));
            }
        }

        @Override
        protected boolean hasRange() {
            return false;
        }

        @Override
        protected boolean isCheckRangeDetail() {
            return false;
        }

        @Override
        public String getKey(@NotNull ItemImportConfig config) {
            // Builds the same key shape as getEntryKey from the parsed values, adding back the '%'
            // marks for wildcard numbers, so a row 1001% with assist number A01 and hasAssistData
            // gives 1001%##A01.
            StringBuilder itemKey = new StringBuilder();
            itemKey.append(this.bizNumber);
            if (this.wildcard) {
                itemKey.append('%');
            }
            itemKey.append('#');
            if (config.hasAssistData && StringUtils.isNotEmpty(this.extBizNumber)) {
                itemKey.append('#').append(this.extBizNumber);
                if (this.extWildcard) {
                    itemKey.append('%');
                }
            }
            return itemKey.toString();
        }
    }
}
