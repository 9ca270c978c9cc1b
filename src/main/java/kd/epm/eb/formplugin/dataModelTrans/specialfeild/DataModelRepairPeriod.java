package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.model.BudgetPeriodService;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelConfig;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;

/**
 * The dates of the budget period members: repaired in a model, and kept from the file when they are imported.
 */
public class DataModelRepairPeriod {

    /**
     * One shared instance; it holds no state, so every caller can use it.
     */
    private static final DataModelRepairPeriod INSTANCE = new DataModelRepairPeriod();

    public static DataModelRepairPeriod getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the start and end dates of the model's periods again from the first period, as adding periods does when the
     * default start date was modified; with the default start the dates need no repair. False when there is no period.
     */
    public boolean repairPeriod(long value) {
        BudgetPeriodService periodService = BudgetPeriodService.getInstance();
        // With the default start date kept, the stored dates are already right, so nothing is
        // written and the repair still counts as done.
        if (!periodService.hasModifyDefault(value)) {
            return true;
        }
        DynamicObject firstPeriod = periodService.getFirstPeriod(value);
        // Only a model with no period gives false.
        if (firstPeriod == null) {
            return false;
        }
        periodService.modifyStartDate(value, firstPeriod);
        return true;
    }

    /**
     * A date field of the period table (start, end, sync date) keeps the file's value, so the imported periods keep their
     * dates; true when the field is one of them.
     */
    public boolean periodDateFields(DataModelCurrentLine currentLine) {
        // The config is keyed by lower-case table name and holds upper-case field names.
        // Locale.ROOT keeps that case folding independent of the server's locale.
        Set<String> dateFields = DataModelConfig.getInstance().getSpeicalFormId().get(currentLine.getTableName().toLowerCase(Locale.ROOT));
        // A table not in the config, or a line without a field name, is not a date field.
        return dateFields != null && currentLine.getFieldName() != null && dateFields.contains(currentLine.getFieldName().toUpperCase(Locale.ROOT));
    }
}
