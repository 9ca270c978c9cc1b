package kd.epm.eb.formplugin.control.controlprocess.replace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.BgBillTreeTypeEnum;

/**
 * The rows of one control process setting (eb_bgcontrolprocess), kept in the page cache while the
 * form is open. Row i of the info is row i of the form's entry.
 */
public class ControlProcessInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String ENTRYENTITY = "entryentity";

    /** Cells that hold chosen items: numbers in the column itself, names in column + "cn". */
    private static final List<String> CELL_KEYS = Arrays.asList("takeoperation", "takevalue", "runoperation",
            "runvalue", "returnoperation", "clearoperation");

    /**
     * Matched by index to the form's entry rows. Adding or removing a form row must do the same
     * here, or later updates land on the wrong row.
     */
    private List<ControlProcessRowInfo> rowInfos = new ArrayList<>(16);

    /** The saved setting the rows come from (its id, name and number); null for a new setting. */
    private Long settingId;
    private String settingName;
    private String settingNumber;

    /**
     * A null or empty choice removes the cell instead of storing an empty list. The index must be
     * an existing row, or get throws IndexOutOfBoundsException.
     */
    public void updateRowInfo(int index, String clickkey, List<SimpleObject> valueList) {
        ControlProcessRowInfo rowInfo = getRowInfo(index);
        if (valueList == null || valueList.isEmpty()) {
            rowInfo.getCells().remove(clickkey);
        } else {
            rowInfo.setCell(clickkey, valueList);
        }
    }

    public ControlProcessRowInfo getRowInfo(int index) {
        return rowInfos.get(index);
    }

    public List<ControlProcessRowInfo> getRowInfos() {
        return rowInfos;
    }

    /**
     * Builds the rows of a saved setting from its entries; a new setting (null) gets one row per
     * registered bill, under the bill's application.
     */
    public static ControlProcessInfo convertTo(DynamicObject parasettings) {
        ControlProcessInfo info = new ControlProcessInfo();
        if (parasettings == null) {
            // A new setting starts with every bill whose type is BILL, in load order.
            DynamicObject[] bills = BusinessDataServiceHelper.load("eb_structofbill",
                    "id,number,name,parent,isfromouter",
                    new QFilter[]{new QFilter("billtype", "=", BgBillTreeTypeEnum.BILL.getNumber())});
            for (DynamicObject bill : bills) {
                ControlProcessRowInfo row = new ControlProcessRowInfo();
                row.setBill(toBillObject(bill));
                // A bill without a parent gets an empty application with id 0, not null.
                row.setApplication(toBillObject(bill.getDynamicObject("parent")));
                info.rowInfos.add(row);
            }
            return info;
        }
        // Only a saved setting sets these, so settingId stays null for a new setting and
        // putInModel skips the header fields.
        info.settingId = parasettings.getLong("id");
        info.settingName = parasettings.getString("name");
        info.settingNumber = parasettings.getString("number");
        DynamicObjectCollection entries = parasettings.getDynamicObjectCollection(ENTRYENTITY);
        for (DynamicObject entry : entries) {
            ControlProcessRowInfo row = new ControlProcessRowInfo();
            row.setBill(toBillObject(entry.getDynamicObject("bill")));
            row.setApplication(toBillObject(entry.getDynamicObject("application")));
            row.setWriteOffs(entry.getBoolean("writeoffs"));
            row.setWriteOffsField(entry.getString("writeoffsfield"));
            row.setWriteOffsFieldName(entry.getString("writeoffsfieldcn"));
            row.setWriteoffscheme(entry.getLong("writeoffscheme"));
            row.setWriteoffschemecn(entry.getString("writeoffschemecn"));
            row.setSerqfilter(entry.getString("serqfilter"));
            row.setCondition(entry.getString("condition"));
            String priority = entry.getString("priority");
            // An empty priority leaves whatever the row already holds.
            if (priority != null && !priority.isEmpty()) {
                row.setPriority(priority);
            }
            for (String key : CELL_KEYS) {
                String numbers = entry.getString(key);
                if (numbers == null || numbers.isEmpty()) {
                    continue;
                }
                String names = entry.getString(key + "cn");
                // Numbers and names are parallel comma lists. E.g. numbers "A,B" with names
                // "Alpha" give the names Alpha and B: a missing name falls back to its number.
                String[] numberArr = numbers.split(",");
                // Without any names, each number also serves as its own name.
                String[] nameArr = names == null || names.isEmpty() ? numberArr : names.split(",");
                List<SimpleObject> items = new ArrayList<>(numberArr.length);
                for (int i = 0; i < numberArr.length; i++) {
                    // The entry stores no item ids, so they come back null.
                    items.add(new SimpleObject(null, i < nameArr.length ? nameArr[i] : numberArr[i], numberArr[i]));
                }
                row.setCell(key, items);
            }
            info.rowInfos.add(row);
        }
        return info;
    }

    private static BillObject toBillObject(DynamicObject bill) {
        if (bill == null) {
            // A missing bill or application becomes id 0 with an empty name and number, so a row
            // never holds a null BillObject.
            return new BillObject(0L, "", "", false);
        }
        return new BillObject(bill.getLong("id"), bill.getString("name"), bill.getString("number"),
                bill.getBoolean("isfromouter"));
    }

    /** Shows the rows in the form's entry, one entry row per info row; a saved setting also gets its id (pkid), name and number. */
    public void putInModel(IDataModel model, IFormView view) {
        if (settingId != null) {
            model.setValue("pkid", settingId);
            model.setValue("name", settingName);
            model.setValue("number", settingNumber);
        }
        // Existing rows are cleared first so the entry ends with exactly one row per info row.
        model.deleteEntryData(ENTRYENTITY);
        if (!rowInfos.isEmpty()) {
            // Rows are created in one batch, then entry row i is filled from info row i.
            model.batchCreateNewEntryRow(ENTRYENTITY, rowInfos.size());
            for (int i = 0; i < rowInfos.size(); i++) {
                rowInfos.get(i).putInRow(model.getEntryRowEntity(ENTRYENTITY, i));
            }
        }
        // Refreshes the entry so the client shows the new rows.
        view.updateView(ENTRYENTITY);
    }

    /** The entries to save, numbered from 1 in error messages; rows without any cell are left out. */
    public List<DynamicObject> createSaveEntry() {
        List<DynamicObject> entries = new ArrayList<>(rowInfos.size());
        for (int i = 0; i < rowInfos.size(); i++) {
            // A row that returns null is skipped, so later entries shift position, but the number
            // passed still refers to the form row.
            DynamicObject entry = rowInfos.get(i).createSaveEntry(i + 1);
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries;
    }
}
