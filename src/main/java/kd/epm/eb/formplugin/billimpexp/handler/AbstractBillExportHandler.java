/*
 * Base export handler for bills written to Excel through Apache POI. Its methods are hooks that
 * subclasses override, for example to filter the selected bill ids, post-process the queried
 * bills, or adjust the sheet and workbook after filling. Every hook here is empty or returns its
 * input, except fillNewDimCellValue, which writes default custom dimension members into adjustment
 * detail rows.
 */
package kd.epm.eb.formplugin.billimpexp.handler;

import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class AbstractBillExportHandler extends AbstractBasePlugIn {

    public void addBillColsInfo(BillColGroup colConfig) {
        //可在此方法中填充表格主体的配置
    }

    public void init(final IFormView formView, final Map<String, Object> params, final String entityKey) {

    }

    public void filterSelectedBillIds(final List<Long> selectedBillIds){
        //可对选出的单据编号进行一些过滤
    }

    /**
     * Returns the array unchanged, and an override may return a different array.
     */
    public DynamicObject[] afterQueryBillData(DynamicObject[] billObjs){
        //查询出来了数据，这个方法可以进行一些额外的处理
        return billObjs;
    }

    public void afterFillOneEntryRow(BillColGroup entryGroup, DynamicObject entryRow, Row row){
        //完成了一个单据行的填充，可在此进行一些批量设置
    }

    public void afterFillOneBill(BillColGroup billGroup, DynamicObject billObj, int beginRowIndex, int endRowIndex, Sheet sheet) {

    }

    /**
     * 自定义处理一些分录的导出
     */
    public void fillCustomEntry(BillColGroup entryGroup, DynamicObject parentRow, Count rowCount, Sheet sheet) {
    }

    public void afterFillData(int rowCount, Workbook workbook, BillColGroup billColGroup) {
        //完成了数据填充，可在此进行一些设置
    }

    public void addOpLog(String entityKey, StringBuilder logInfo, DynamicObject[] expBillObjs) {
        //完成了操作日志的装填，可以对其进行补充
    }

    /**
     * Fills default custom dimension values into an exported row, but only for the group keyed
     * adjdetailentity. Rows in other groups are left untouched.
     */
    public void fillNewDimCellValue(BillColGroup entryGroup, DynamicObject entryRow, Row row,Map<String,Dimension> customDimMap) {
        String groupKey = entryGroup.getGroupKey();
        if("adjdetailentity".equals(groupKey)) {
            //调整单分录中自定义维度为空时，填入该维度默认成员的编码和名称
            for(ExcelCol col : entryGroup.getBaseCols().values()) {
                String realKey = col.getRealKey();
                // A column is handled only when its real key starts with customdim and the map
                // holds a Dimension for that key, so the get below always finds an entry.
                if(realKey.startsWith("customdim") && customDimMap.containsKey(realKey)) {
                    DynamicObject customDim = entryRow.getDynamicObject(realKey);
                    // Only entries with no value for the dimension receive the default, so
                    // existing values are kept.
                    if(customDim == null) {
                        Dimension dimension = customDimMap.get(realKey);
                        // Looks up the member with id 0L and the dimension's none number.
                        Member customDimMember = dimension.getMember(0L, dimension.getNoneNumber());
                        Cell numberCell = row.getCell(col.getColIndex(), Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                        numberCell.setCellValue(customDimMember.getNumber());
                        // The name goes in the column right after the number column: a column at
                        // index 5 gets the number in cell 5 and the name in cell 6.
                        // CREATE_NULL_AS_BLANK creates the cell when the row has none there.
                        Cell nameCell = row.getCell(col.getColIndex() + 1, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                        nameCell.setCellValue(customDimMember.getName());
                    }
                }
            }
        }

    }
}
