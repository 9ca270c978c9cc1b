package kd.epm.eb.formplugin.billimpexp.handler;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.ImportContext;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;

public class AbstractBillImportHandler {

    public AbstractBillImportHandler() {
    }

    public void init(IFormView formview, Map<String, Object> params, String entityKey) {
    }

    public void init(IFormView formview, Map<String, Object> data, String entityKey) {
    }

    public void addBillColsInfo(BillColGroup colConfig) {
    }

    public void beforeBaseDataQuery(List<QFilter> qFilterList, String baseDataKey, String colKey) {
    }

    public void beforeBaseDataQuery(List<QFilter> qfList, String groupKey, String colKey) {
    }

    public void beforeSaveData(Map<Integer, DynamicObject> billObjs, Workbook book, Map<String, Object> args) {
    }

    public void beforeSaveData(Map<Integer, DynamicObject> dyMap, Workbook workbook, Map<String, Object> data) {
    }

    public void addErrorLog(DynamicObject billDetail, Object object) {
    }

    public void addOpLog(String entityKey, int sussSize, int errorSize, Collection<DynamicObject> savedBillobjs, StringBuilder logInfo) {
    }

    public void addOpLog(String entityKey, int sussSize, int errorSize, Collection<DynamicObject> savedBillobjs, StringBuilder logInfo) {
    }

    public void afterReadOneBill(int billSeq, DynamicObject billObj) {
    }

    public void setImportContext(ImportContext importContext) {
    }

    public void finishSaveData(Map dynamicObjects) {
    }

    public void afterSaveData(Map dynamicObjects) {
    }

    public boolean fillBackBaseDataInfo(List baseDataCells, String colKey, Map numbMapId, String numberProp, Set errorBillSeqs) {
        return false;
    }

    public void afterReadOneGroupBase(int rowIndex, Row row, BillColGroup colGroup, int billSeq, DynamicObject groupObj) {
    }

    public void afterReadRow(Row row, int rowIndex, int billSeq, DynamicObject billObj) {
    }

    public void afterBuildBillTemplate(Workbook workbook, BillColGroup colGroup) {
    }
}
