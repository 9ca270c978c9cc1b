package kd.epm.eb.formplugin.billimpexp.star;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillExportHandler;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Exports the rows of one entry of the bill open in a form ("EntryEntity" export): the columns
 * are the entry's group of the bill's column config, the rows are the entry rows in the form's
 * data model, so nothing is read from the database.
 */
public class EntryExportStart extends BillExportStart {

    private IDataModel dataModel;

    private BillColGroup entryColGroup;

    public EntryExportStart() {
        this(null);
    }

    /**
     * @param entryKey the entry whose rows are exported
     */
    public EntryExportStart(String entryKey) {
        super(entryKey);
    }

    @Override
    public void exportData(IFormView formView, Map<String, Object> params) {
        // A model set through setDataModel is kept; only without one is the form's model used.
        if (dataModel == null) {
            dataModel = formView.getModel();
        }
        initContext(formView, params);
        DynamicObject[] rowObjs = readEntryRows();
        // entryColGroup is set in initBillColsInfo, which must have run before this write.
        Workbook sheets = writeBillObj2File(rowObjs, entryColGroup);
        downFileAndShowInfo(formView, rowObjs, sheets);
    }

    @Override
    protected BillColGroup initBillColsInfo(String entityKey, List<AbstractBillExportHandler> exportHandlers) {
        // Kept so exportData writes the rows with the entry's columns rather than the whole
        // bill's.
        entryColGroup = super.initBillColsInfo(entityKey, exportHandlers);
        return entryColGroup;
    }

    /** The entry's column group inside the column config of the bill the data model holds. */
    @Override
    protected BillColGroup loadBillGroupInfo(String entryKey) {
        String billKey = getBillKey();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billKey);
        BillColGroup billColGroup = BillImpExpUtils.getColConfig(billKey, entityType, true);
        // Null when the entry key is not an entry of the bill.
        return billColGroup.getChildEntrys().get(getEntryKey());
    }

    protected DynamicObject[] readEntryRows() {
        DynamicObjectCollection rows = dataModel.getEntryEntity(getEntryKey());
        // A missing entry collection exports no rows instead of failing.
        return rows == null ? new DynamicObject[0] : rows.toArray(new DynamicObject[0]);
    }

    /** The number of the bill whose entry is exported. */
    protected String getBillKey() {
        // Reads dataModel, so dataModel must be set first; exportData ensures that.
        return dataModel.getDataEntityType().getName();
    }

    /** The key of the exported entry. */
    protected String getEntryKey() {
        return getEntityKey();
    }

    protected void setDataModel(IDataModel dataModel) {
        this.dataModel = dataModel;
    }
}
