package kd.epm.eb.formplugin.applybill.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.applytemplatecolumn.FormatColumn;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Each user's display format of the columns of an apply template (hidden, frozen), kept one
 * record a column in eb_usertemplateformat by user, model and template.
 */
public class BgUserTemplateFormatService {

    private static final String ENTITY = "eb_usertemplateformat";

    private static final String FIELDS = "template,columnkey,columnname,hide,freeze";

    /**
     * One shared instance; it keeps no per-user state because the user is read from UserUtils on
     * each call.
     */
    private static final BgUserTemplateFormatService INSTANCE = new BgUserTemplateFormatService();

    public static BgUserTemplateFormatService getInstance() {
        return INSTANCE;
    }

    /** The current user's format of the template's columns, by column key; empty when none is saved. */
    public Map<String, FormatColumn> getSingleTemplateColumnsFormat(Long templateId, Long modelId) {
        // The single template goes through the batch query; a template with no saved rows has no
        // key in the result, which becomes an empty map here.
        Map<String, FormatColumn> formats = getTemplateColumnsFormat(java.util.Collections.singletonList(templateId), modelId).get(templateId);
        return formats == null ? new HashMap<>(0) : formats;
    }

    /** The current user's format of the columns of each template, by template id and column key. */
    public Map<Long, Map<String, FormatColumn>> getTemplateColumnsFormat(Collection<Long> tempIds, Long modelId) {
        // Only templates with at least one saved row get a key, so callers must handle a missing
        // template rather than an empty map.
        Map<Long, Map<String, FormatColumn>> result = new HashMap<>(tempIds.size());
        QFilter filter = new QFilter("user", "=", UserUtils.getUserId())
                .and(new QFilter("model", "=", modelId))
                .and(new QFilter("template", "in", new ArrayList<>(tempIds)));
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{filter});
        for (DynamicObject row : rows) {
            FormatColumn column = new FormatColumn();
            column.setKey(row.getString("columnkey"));
            column.setTitle(row.getString("columnname"));
            // The record stores "hide", so visibility is its negation.
            column.setVisible(!row.getBoolean("hide"));
            column.setFreeze(row.getBoolean("freeze"));
            // Two rows with the same column key for one template leave only the last one read.
            result.computeIfAbsent(row.getLong("template"), key -> new HashMap<>(16)).put(column.getKey(), column);
        }
        return result;
    }

    /** Replaces the current user's format of the template with the rows of the format form. */
    public void saveFormat(DynamicObjectCollection dynamicObjects, Long modelId, Long templateId) {
        Long userId = UserUtils.getUserId();
        // Delete-then-insert makes the saved set exactly the form's rows; an empty collection
        // leaves the user with no saved format for the template.
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("user", "=", userId)
                .and(new QFilter("model", "=", modelId)).and(new QFilter("template", "=", templateId))});
        List<DynamicObject> formats = new ArrayList<>(dynamicObjects.size());
        for (DynamicObject row : dynamicObjects) {
            DynamicObject format = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            format.set("user", userId);
            format.set("model", modelId);
            format.set("template", templateId);
            format.set("columnkey", row.getString("columnkey"));
            format.set("columnname", row.getString("columnname"));
            format.set("hide", row.getBoolean("hide"));
            format.set("freeze", row.getBoolean("freeze"));
            formats.add(format);
        }
        // All rows are saved in one batch call.
        SaveServiceHelper.save(formats.toArray(new DynamicObject[0]));
    }
}
