package kd.epm.eb.formplugin.control;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * The model field of the control pages: a plain base data field whose fuzzy search offers only the
 * models the current user may use.
 */
public class ControlModelFuzzySearchCommon {

    /**
     * Holds no state, so one shared instance serves every page.
     */
    private static final ControlModelFuzzySearchCommon INSTANCE = new ControlModelFuzzySearchCommon();

    public static ControlModelFuzzySearchCommon getInstance() {
        return INSTANCE;
    }

    /** Drops the fuzzy search results (a row map with "id", or a row array with the id first) of models the user may not use. */
    public void reWriteData(BasedataFuzzySearchEvent searchEvent) {
        List<Object> rows = searchEvent.getQueryData();
        if (rows == null || rows.isEmpty()) {
            return;
        }
        // A null set leaves every row in place, so no filtering is applied.
        Set<Long> permitted = ModelUtil.getModelIds(null, false);
        if (permitted == null) {
            return;
        }
        rows.removeIf(row -> {
            // A row of any other shape, or a row with no id, yields null and is kept.
            Object id = row instanceof Map ? ((Map<?, ?>) row).get("id") : row instanceof Object[] ? ((Object[]) row)[0] : null;
            // Removes rows in place from the list that getQueryData returned.
            return id != null && !permitted.contains(IDUtils.toLong(id));
        });
    }

    /** A new model field for the given key, to be given the view, the model and the listeners. */
    public BasedataEdit reBuildBasedataEdit(String key) {
        BasedataEdit basedataEdit = new BasedataEdit();
        basedataEdit.setKey(key);
        return basedataEdit;
    }
}
