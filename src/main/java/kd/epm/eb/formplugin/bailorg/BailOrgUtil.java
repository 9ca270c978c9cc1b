/*
 * Builds the parts of the Excel import template for budget-organization entrustment data: the
 * localized column titles, the title row of the first sheet and an optional sheet that lists
 * organization views. Titles ending in an asterisk mark required columns. getBillTile feeds
 * modifyTitleRow, which writes the titles by position into row index 3 of sheet 0, so the workbook
 * must already contain that row and those cells. addOrgViewInfoSheet reads the views of the
 * model's "Entity" dimension through BailOrgService and writes them below a header row.
 */
package kd.epm.eb.formplugin.bailorg;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.bailorg.BailOrgService;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.excel.BgExcelWriter;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class BailOrgUtil {

    /**
     * Shared instance; the class holds no other fields.
     */
    private final static BailOrgUtil instance = new BailOrgUtil();

    public static BailOrgUtil getInstance() {
        return instance;
    }

    /**
     * Returns 6 titles when isEbModel is false (org view code and name, budget org code and name,
     * entrusted org code and name), or only the last 4 when it is true; modifyTitleRow relies on
     * this order.
     */
    public List<String> getBillTile(final boolean isEbModel) {
        List<String> titles = new ArrayList<String>(10);
        if (!isEbModel) {
            titles.add(ResManager.loadKDString("组织视图编码*", "BailOrgUtil_1", "epm-eb-formplugin"));
            titles.add(ResManager.loadKDString("组织视图名称", "BailOrgUtil_2", "epm-eb-formplugin"));
        }
        titles.add(ResManager.loadKDString("预算组织编码*", "BailOrgUtil_3", "epm-eb-formplugin"));
        titles.add(ResManager.loadKDString("预算组织名称", "BailOrgUtil_4", "epm-eb-formplugin"));
        titles.add(ResManager.loadKDString("受托组织编码*", "BailOrgUtil_5", "epm-eb-formplugin"));
        titles.add(ResManager.loadKDString("受托组织名称", "BailOrgUtil_6", "epm-eb-formplugin"));
        return titles;
    }

    public void modifyTitleRow(BgExcelWriter excelWriter, final boolean isErrorExcel, final boolean isEbModel) {
        // Error workbooks carry an extra leading column, so every title shifts right by one; for
        // example, with isEbModel false and an error file, the titles land in columns 1 to 6.
        int startColIndex = isErrorExcel ? 1 : 0;
        //标题行
        List<String> billTile = getBillTile(isEbModel);
        //第一个sheet
        Sheet sheetAt = excelWriter.getWorkbook().getSheetAt(0);
        // POI returns null for a row or cell that was never created, so the template must already
        // hold the fourth row and enough cells in it.
        Row row = sheetAt.getRow(3);
        for (int i = 0; i < billTile.size(); i++) {
            row.getCell(i + startColIndex).setCellValue(billTile.get(i));
        }
    }

    public void addOrgViewInfoSheet(BgExcelWriter excelWriter, Long modelId) {
        List<Object[]> dimensionViews = BailOrgService.getInstance().getDimensionViews(modelId, "Entity");
        // A model with no entity views gets no extra sheet at all.
        if (CollectionUtils.isNotEmpty(dimensionViews)) {
            // The header and each body row leave the first column blank, then show the view code
            // and view name.
            excelWriter.createSheet(ResManager.loadKDString("组织视图", "BailOrgUtil_7", "epm-eb-formplugin"));
            //表头
            excelWriter.createRow(new Object[]{
                    "",
                    ResManager.loadKDString("视图编码", "BailOrgUtil_10", "epm-eb-formplugin"),
                    ResManager.loadKDString("视图名称", "BailOrgUtil_11", "epm-eb-formplugin")
            });
            //表体
            for (Object[] object : dimensionViews) {
                // Each view array holds the code at index 0 and the name at index 1.
                excelWriter.createRow(new Object[]{
                        "",
                        object[0],
                        object[1]
                });
            }
        }
    }
}
