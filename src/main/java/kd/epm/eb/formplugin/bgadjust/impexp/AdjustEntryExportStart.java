package kd.epm.eb.formplugin.bgadjust.impexp;

import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.formplugin.billimpexp.star.EntryExportStart;

/**
 * Exports the adjust detail entry (adjdetailentity) of an adjust bill from the data model the
 * adjust form hands over; the bill key names the adjust bill type, since the same entry is used
 * by adjust and adjust-post bills.
 */
public class AdjustEntryExportStart extends EntryExportStart {

    private static final String ADJ_DETAIL_ENTITY = "adjdetailentity";

    public AdjustEntryExportStart() {
        // Both the bill key and the model are null here, so exportData falls back to the form's
        // data model.
        this(null, null);
    }

    public AdjustEntryExportStart(String billKey, IDataModel dataModel) {
        super(billKey);
        setDataModel(dataModel);
    }

    @Override
    protected String getBillKey() {
        // The bill key is the key handed to the constructor, not the data model's entity name as
        // in EntryExportStart.
        return getEntityKey();
    }

    @Override
    protected String getEntryKey() {
        // The entry is always the adjust detail entry, whatever bill key was given.
        return ADJ_DETAIL_ENTITY;
    }
}
