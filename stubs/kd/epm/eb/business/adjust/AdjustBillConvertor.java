// Stand-in, not the real class: an adjustment bill's completed rows as an AdjustBill: the members of each row's dimension
// fields (main entry "adj" + field, or the detail entry's fields) and of the head's data type, change type and year, the data
// set of its account, and its periods (the period fields of the given period columns, or the detail row's period).
package kd.epm.eb.business.adjust;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.common.adjust.AdjustBill;

public class AdjustBillConvertor {

    public static AdjustBill dataModel2AdjustBill(Object model, Set completedRowNums, Set periodColumns) {
        return convert((IDataModel) model, "entryentity", "adj", completedRowNums, row -> {
            List<Map<String, String>> periods = new ArrayList<>();
            for (Object column : new java.util.TreeSet<Object>(periodColumns)) {
                int i = ((Number) column).intValue() + 1;
                // a period column holds the record, or the id a new row gets (afterAddRow): read as base data
                Object period = row.get("adjbudgetperiod" + i) != null ? row.getDynamicObject("adjbudgetperiod" + i) : row.getDynamicObject("adjperiod" + i);
                Map<String, String> member = new LinkedHashMap<>();
                put(member, period);
                periods.add(member);
            }
            return periods;
        });
    }

    public static AdjustBill dataModel2AdjustBill(IDataModel dataModel, Set completedRowNums) {
        return convert(dataModel, "adjdetailentity", "", completedRowNums, row -> {
            Object period = row.get("budgetperiod") != null ? row.get("budgetperiod") : row.get("period");
            List<Map<String, String>> periods = new ArrayList<>();
            Map<String, String> member = new LinkedHashMap<>();
            put(member, period);
            periods.add(member);
            return periods;
        });
    }

    private static AdjustBill convert(IDataModel dataModel, String entry, String prefix, Set completedRowNums,
                                      java.util.function.Function<DynamicObject, List<Map<String, String>>> periodsOf) {
        DynamicObject bill = dataModel.getDataEntity();
        DynamicObject model = bill.getDynamicObject("model");
        AdjustBill adjustBill = new AdjustBill(model == null ? null : model.getLong("id"));
        List<DynamicObject> rows = dataModel.getEntryEntity(entry);
        for (Object rowNum : new java.util.TreeSet<Object>(completedRowNums)) {
            DynamicObject row = rows.get(((Number) rowNum).intValue());
            Map<String, String> members = new LinkedHashMap<>();
            for (String head : new String[] {"datatype", "changetype", "year"}) {
                put(members, bill.getDynamicObject(head)); // the page sets the data and change type by id
            }
            for (String key : new String[] {"entity", "account", "metric"}) {
                put(members, row.get(prefix + key));
            }
            for (int i = 1; i <= 50; i++) {
                put(members, row.get(prefix + "customdim" + i));
            }
            DynamicObject account = row.getDynamicObject(prefix + "account");
            adjustBill.addRow(((Number) rowNum).intValue(), members, account == null ? null : AdjustHelper.getDatasetId(account.getLong("id")), periodsOf.apply(row));
        }
        return adjustBill;
    }

    /** The member's number under its dimension's number. */
    private static void put(Map<String, String> members, Object member) {
        if (member instanceof DynamicObject && ((DynamicObject) member).getDynamicObject("dimension") != null) {
            members.put(((DynamicObject) member).getDynamicObject("dimension").getString("number"), ((DynamicObject) member).getString("number"));
        }
    }
}
