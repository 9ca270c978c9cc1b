/*
 * Provides the shared pieces of a central-scheme Excel import and export: the expected header
 * titles, the allowed range and status values, the instruction sheet, and the header rows of the
 * data sheet. It also loads the schemes already stored for a model. One instance is built when the
 * class is initialised, and its constructor fills the static lists that every other method reads.
 * A caller would typically write the header with modifyTitleRow, compare an uploaded header
 * against the same titles with checkTemplateFormat, and compare imported codes and names against
 * the sets returned by getCentralSchemeDataOfModel.
 */
package kd.epm.eb.formplugin.centerscheme;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.excel.BgExcelWriter;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * @description: 模板导入导出工具类
 */
public class CentralSchemeImportExportUtils {
    /**
     * Fifteen localized header titles in column order; both checkTemplateFormat and modifyTitleRow
     * rely on this exact order.
     */
    private static List<String> commonTitle;
    /**
     * Range names accepted for the approval entity column; the account set below allows a wider
     * choice.
     */
    private static Set<String> rangeApproveEntityList;
    private static Set<String> rangeApproveAccountList;
    /**
     * Localized names of the two status values a row may carry.
     */
    private static List<String> status;

    /**
     * Filling the static fields here means they are loaded once, when the class is first
     * initialised and the single instance is created.
     */
    private CentralSchemeImportExportUtils() {
        initParams();
    }

    /**
     * Created during class initialisation, so the static lists are already filled when getInstance
     * returns.
     */
    private static final CentralSchemeImportExportUtils instance = new CentralSchemeImportExportUtils();

    public static CentralSchemeImportExportUtils getInstance() {
        return instance;
    }

    /**
     * Localized strings are resolved once, at this call, and are not loaded again afterwards.
     */
    private final void initParams() {
        commonTitle = Arrays.asList(
                ResManager.loadKDString("*归口方案编码", "CentralSchemeImportExportUtils_0", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("*归口方案名称", "CentralSchemeImportExportUtils_1", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("*业务模型编码", "CentralSchemeImportExportUtils_2", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("业务模型名称", "CentralSchemeImportExportUtils_3", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("*归口组织编码", "CentralSchemeImportExportUtils_4", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("归口组织名称", "CentralSchemeImportExportUtils_5", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("*审批编制组织编码（Entity)", "CentralSchemeImportExportUtils_6", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("审批编制组织名称", "CentralSchemeImportExportUtils_7", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("*审批编制组织范围", "CentralSchemeImportExportUtils_8", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("*审批科目编码", "CentralSchemeImportExportUtils_9", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("审批科目名称", "CentralSchemeImportExportUtils_10", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("*审批科目范围", "CentralSchemeImportExportUtils_11", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("*审批人编码", "CentralSchemeImportExportUtils_12", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("审批人名称", "CentralSchemeImportExportUtils_13", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("*状态", "CentralSchemeImportExportUtils_14", "epm-eb-formplugin", new Object[0])
        );
        // Four range names are allowed for the entity range.
        rangeApproveEntityList = Sets.newHashSet(
                RangeEnum.ONLY.getName(),
                RangeEnum.DIRECTSUB_EXCLUDE.getName(),
                RangeEnum.DIRECTSUB.getName(),
                RangeEnum.ALL_DETAIL.getName()
        );
        // Seven range names are allowed for the account range. This covers the four entity ranges
        // plus ALL_EXCLUDE, ALL and ALL_NOTDETAIL.
        rangeApproveAccountList = Sets.newHashSet(
                RangeEnum.ONLY.getName(),
                RangeEnum.DIRECTSUB_EXCLUDE.getName(),
                RangeEnum.DIRECTSUB.getName(),
                RangeEnum.ALL_EXCLUDE.getName(),
                RangeEnum.ALL.getName(),
                RangeEnum.ALL_DETAIL.getName(),
                RangeEnum.ALL_NOTDETAIL.getName()
        );
        status = Arrays.asList(
                ResManager.loadKDString("启用", "CentralSchemeImportExportUtils_15", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("关闭", "CentralSchemeImportExportUtils_16", "epm-eb-formplugin", new Object[0])
        );
    }

    /**
     * Returns the shared static set itself, not a per-call copy.
     */
    public Set<String> getRangeApproveEntityList() {
        return rangeApproveEntityList;
    }

    public Set<String> getRangeApproveAccountList() {
        return rangeApproveAccountList;
    }

    /**
     * Returns the fixed-size list built by Arrays.asList.
     */
    public List<String> getStatus() {
        return status;
    }

    /**
     * @description 创建模板使用说明sheet页
     */
    public void createDimExplain(BgExcelWriter excelWriter) {
        // Each line written after this call goes into the new instruction sheet.
        excelWriter.createSheet(ResManager.loadKDString("模板使用说明", "CentralSchemeImportExportUtils_25", "epm-eb-formplugin", new Object[0]));
        List<String> explainInfo = Arrays.asList(
                ResManager.loadKDString("模板使用说明信息", "CentralSchemeImportExportUtils_26", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("1. 第一行归口方案（组织）到第二行归口方案（组织）之间的审批范围数据都属于第一个归口方案的审批范围；", "CentralSchemeImportExportUtils_27", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("2. 归口方案编码相同，视为同一条数据导入；归口方案编码不同视为不同数据导入", "CentralSchemeImportExportUtils_28", "epm-eb-formplugin", new Object[0])
        );
        // Each explanation string becomes a row with a single value, written in list order.
        for (String info : explainInfo) {
            excelWriter.createRow(new Object[]{info});
        }
    }

    /**
     * @param strings 第一行信息
     * @description 检查模板格式
     */
    public Boolean checkTemplateFormat(List<String> strings) {
        // Returns true when the header count differs from the title count or any supplied header
        // differs from the expected title at the same position, so true means the format does not
        // match.
        if (strings.size() != commonTitle.size()) {
            return true;
        }
        // Comparison is positional and exact. For example, if the third uploaded header is
        // "业务模型编码" without the leading "*", it does not equal the third title, and the method
        // returns true.
        for (int i = 0; i < strings.size(); i++) {
            if (!commonTitle.get(i).equals(strings.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @description 获取当前模型下的所有归口方案
     */
    public CentralSchemeDataOfModel getCentralSchemeDataOfModel(Long modelId) {
        // 编码名称集合
        Set<String> nameSet = new HashSet<>(16);
        Set<String> numberSet = new HashSet<>(16);
        // 归口方案编码与归口方案的映射
        Map<String, SimpleCentralScheme> centralSchemeDtoMap = new HashMap<>(16);

        // Only name, number and the business range number are read, for schemes whose model equals
        // modelId.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_centralscheme",
                "name,number,bizrange.number", new QFilter("model", "=", modelId).toArray());
        // A null result leaves all three collections empty.
        if (dynamicObjects != null) {
            for (DynamicObject object : dynamicObjects) {
                nameSet.add(object.getString("name"));
                numberSet.add(object.getString("number"));
                SimpleCentralScheme centralSchemeDto = new SimpleCentralScheme();
                centralSchemeDto.setBizRangeNumber(object.getString("bizrange.number"));
                centralSchemeDto.setNumber(object.getString("number"));
                centralSchemeDto.setName(object.getString("name"));
                // Keyed by number, so if two rows share a number, the later row replaces the
                // earlier one in the map. Both names still stay in nameSet.
                centralSchemeDtoMap.put(object.getString("number"),centralSchemeDto);
            }
        }
        // Callers can use the name and number sets to detect duplicates, and the map to get a
        // scheme's business range by its number.
        return new CentralSchemeDataOfModel(nameSet, numberSet, centralSchemeDtoMap);
    }

    /**
     * @description 生成表头行
     */
    public void modifyTitleRow(BgExcelWriter excelWriter, Boolean isErrorExcel) {
        // 错误表格第一列为错误信息列，表头从第二列开始
        int startColIndex = isErrorExcel ? 1 : 0;

        // Renames the first sheet. The cells written below must already exist, because getRow and
        // getCell are called without creating them.
        excelWriter.getWorkbook().setSheetName(0, ResManager.loadKDString("归口方案", "BgCenterSchemeListPlugin_3", "epm-eb-formplugin", new Object[0]));

        Sheet sheetAt = excelWriter.getWorkbook().getSheetAt(0);

        // Row 0 holds the template title and row 1 holds the required-field hint. Both go in the
        // first data column, not the error column.
        Row row0 = sheetAt.getRow(0);
        row0.getCell(startColIndex).setCellValue(ResManager.loadKDString("归口方案导入模板","CentralSchemeImportExportUtils_29",  "epm-eb-formplugin",new Object[0]));

        Row row1 = sheetAt.getRow(1);
        row1.getCell(startColIndex).setCellValue(ResManager.loadKDString("红色*必填","CentralSchemeImportExportUtils_30",  "epm-eb-formplugin",new Object[0]));

        // Row 2 is the header row. In an error workbook, its column 0 gets the error-detail label.
        Row row2 = sheetAt.getRow(2);
        if (isErrorExcel) {
            row2.getCell(0).setCellValue(ResManager.loadKDString("错误详情如下","CentralSchemeImportExportUtils_31",  "epm-eb-formplugin",new Object[0]));
        }
        // Titles fill consecutive columns starting at startColIndex. A normal export uses columns
        // 0 to 14, and an error export uses columns 1 to 15.
        int i = startColIndex;
        for (String column : commonTitle) {
            row2.getCell(i).setCellValue(column);
            i++;
        }

    }

    /**
     * Holds the schemes already stored for one model, as returned by getCentralSchemeDataOfModel.
     */
    static class CentralSchemeDataOfModel {
       Map<String, SimpleCentralScheme> allNumberToSchemeMap = new HashMap<>(16);
        private Set<String> allNames = new HashSet<>(16);
        private Set<String> allNumbers = new HashSet<>(16);

        /**
         * The constructor replaces the empty collections created by the field initialisers with
         * the caller's collections, and it stores them without copying.
         */
        public CentralSchemeDataOfModel(Set<String> allNames, Set<String> allNumbers, Map<String, SimpleCentralScheme> allNumberToSchemeMap) {
            this.allNames = allNames;
            this.allNumbers = allNumbers;
            this.allNumberToSchemeMap = allNumberToSchemeMap;
        }

        public Set<String> getAllNames() {
            return allNames;
        }

        public void setAllNames(Set<String> allNames) {
            this.allNames = allNames;
        }

        public Set<String> getAllNumbers() {
            return allNumbers;
        }

        public void setAllNumbers(Set<String> allNumbers) {
            this.allNumbers = allNumbers;
        }

        public Map<String, SimpleCentralScheme> getAllNumberToSchemeMap() {
            return allNumberToSchemeMap;
        }

        public void setAllNumberToSchemeMap(Map<String, SimpleCentralScheme> allNumberToSchemeMap) {
            this.allNumberToSchemeMap = allNumberToSchemeMap;
        }
    }

    /**
     * Keeps the name, number and business range number of one stored scheme, as read from the
     * query in getCentralSchemeDataOfModel.
     */
    static class SimpleCentralScheme {
        private String name;
        private String number;
        private String bizRangeNumber;

        public SimpleCentralScheme() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getBizRangeNumber() {
            return bizRangeNumber;
        }

        public void setBizRangeNumber(String bizRangeNumber) {
            this.bizRangeNumber = bizRangeNumber;
        }
    }
}
