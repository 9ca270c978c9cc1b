/*
 * One static helper takes the record-query plugin, the items and a message and returns null;
 * callers must check before showing.
 */
package kd.epm.eb.formplugin.multiSelOne;

import java.util.Map;
import kd.bos.form.FormShowParameter;
import kd.epm.eb.formplugin.executeanalyse.RelQueryExecuteRecordPlugin;

public class MultiSelOneFormPlugin {

    public static FormShowParameter getMultiSelOneFormShowPram(RelQueryExecuteRecordPlugin relQueryExecuteRecordPlugin, Map items, Object message) {
        return null;
    }
}
