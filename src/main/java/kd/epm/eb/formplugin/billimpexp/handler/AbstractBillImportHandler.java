package kd.epm.eb.formplugin.billimpexp.handler;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.ImportContext;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Default import hooks of BillImportStart. Each one does nothing or answers "not handled", so
 * subclasses override only the steps they need; addErrorLog reports an error on the sheet row that
 * an imported object came from.
 */
public class AbstractBillImportHandler extends AbstractBasePlugIn {

    /**
     * Null until setImportContext is called; while it is null, addErrorLog drops the message.
     */
    private ImportContext importContext;

    public AbstractBillImportHandler() {
    }

    public void init(IFormView formview, Map<String, Object> params, String entityKey) {
    }

    /** Adds, changes or removes columns of the import's column config. */
    public void addBillColsInfo(BillColGroup colConfig) {
    }

    /** Narrows the query that looks base data up by number. */
    public void beforeBaseDataQuery(List<QFilter> qFilterList, String baseDataKey, String colKey) {
    }

    public void beforeSaveData(Map<Integer, DynamicObject> billObjs, Workbook book, Map<String, Object> args) {
    }

    /**
     * Reports an error on the sheet row the object was read from; the row is found through the id
     * the import gave the object.
     */
    public void addErrorLog(DynamicObject billDetail, String errorInfo) {
        Integer rowIndex = null;
        if (billDetail != null && importContext != null && importContext.getRowIndexIdMap() != null) {
            // The row is looked up by the object's "id" field, which must be the key the import
            // used in this map.
            rowIndex = importContext.getRowIndexIdMap().get(billDetail.getLong("id"));
        }
        if (importContext != null) {
            // Uses -1 when no row is known (null object, no map, or id not in the map), so the
            // error has no sheet row.
            importContext.addErrorInfo(null, errorInfo, rowIndex == null ? -1 : rowIndex);
        }
    }

    public void addOpLog(String entityKey, int sussSize, int errorSize, Collection<DynamicObject> savedBillobjs, StringBuilder logInfo) {
    }

    public void afterReadOneBill(int billSeq, DynamicObject billObj) {
    }

    public void setImportContext(ImportContext importContext) {
        this.importContext = importContext;
    }

    public ImportContext getImportContext() {
        return importContext;
    }

    public void finishSaveData(Map<Integer, DynamicObject> dynamicObjects) {
    }

    public void afterSaveData(Map<Integer, DynamicObject> dynamicObjects) {
    }

    /**
     * Fills the ids of base data cells itself; true means handled, and the standard lookup by
     * number is skipped.
     */
    public boolean fillBackBaseDataInfo(List baseDataCells, String colKey, Map numbMapId, String numberProp, Set errorBillSeqs) {
        // The default false leaves the standard lookup by number in charge.
        return false;
    }

    public void afterReadOneGroupBase(int rowIndex, Row row, BillColGroup colGroup, int billSeq, DynamicObject groupObj) {
    }

    public void afterReadRow(Row row, int rowIndex, int billSeq, DynamicObject billObj) {
    }

    public void afterBuildBillTemplate(Workbook workbook, BillColGroup colGroup) {
    }
}
