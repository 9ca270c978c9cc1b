/*
 * quoteAfterSave walks the map from source id to copy id and loads each source template's variable
 * selection rows. It clones each row with its template reference swapped to the copy, then saves
 * all clones in one batch.
 */
package kd.epm.eb.formplugin.analysereport.webOffice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Copies analysis report templates: the template rows themselves (by the base class) and, once
 * they are saved, the variables placed in each source template, pointed at its copy.
 */
public class AnalyseTmpCopy extends AnalyseTmpCopyBase {

    private static final String VAR_SEL = "eb_analysevarsel";

    /**
     * Keys are source template ids and values are copy ids, both as text parsed with Long.valueOf,
     * so a non-numeric id throws NumberFormatException. For example, the entry "101" → "205" turns
     * every row with rpttemp 101 into a new row with rpttemp 205.
     */
    @Override
    protected void quoteAfterSave(Set<DynamicObject> dynamics, Map<String, String> copyIds, Map<String, String> params) {
        List<DynamicObject> copies = new ArrayList<>(16);
        for (Map.Entry<String, String> entry : copyIds.entrySet()) {
            DynamicObject[] varSels = BusinessDataServiceHelper.load(VAR_SEL, "id,rpttemp,var,varkey,vartype",
                    new QFilter[]{new QFilter("rpttemp.id", "=", Long.valueOf(entry.getKey()))});
            for (DynamicObject varSel : varSels) {
                DynamicObject copy = (DynamicObject) OrmUtils.clone(varSel, true, true);
                copy.set("rpttemp", Long.valueOf(entry.getValue()));
                copies.add(copy);
            }
        }
        // One save covers all clones; it is skipped when no source template had variable rows.
        if (!copies.isEmpty()) {
            SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
        }
    }
}
