/*
 * Runs the bill picker with three checked rows and checks which bill ids the plug-in caches after
 * the OK button. A1 and A10 are siblings whose long numbers share the text Entity!E01!A1, while
 * A1!B1 lies under A1, so only bill 903 should be dropped.
 */
package kd.epm.eb.formplugin.centralapproval;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.mvc.cache.PageCache;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The bills checked on the apply-bill picker: a bill of an organisation whose parent's bill is checked too is left out of the filtered set. */
class ApproveSelAppBillListPluginTest {

    /** The picker's grid as the host's: its data ends after the rows it shows. */
    public static class ShownRowsGrid extends TreeEntryGrid {
        /**
         * The end index is the count of rows in the grid's own data, e.g. 3 for the rows set up
         * below; the other EntryData values are those of a new EntryData.
         */
        @Override
        public EntryData getEntryData() {
            DynamicObject[] rows = super.getEntryData().getDataEntitys();
            return new EntryData() {
                @Override
                public int getEndIndex() {
                    return rows.length;
                }
            };
        }
    }

    @Test
    void siblingsWhoseLongNumbersShareAPrefixAreBothKept() throws Exception {
        Store.clear();
        new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(ApproveSelAppBillListPlugin.class.getName(), "eb_selappbill", "eb",
                "control:treeentryentity=" + ShownRowsGrid.class.getName(), "parent:eb_bgcollectbill",
                "init:treeentryentity[0].sel=true", "init:treeentryentity[0].appbillid=901", "init:treeentryentity[0].orglongnum=Entity!E01!A1",
                "init:treeentryentity[1].sel=true", "init:treeentryentity[1].appbillid=902", "init:treeentryentity[1].orglongnum=Entity!E01!A10",
                "init:treeentryentity[2].sel=true", "init:treeentryentity[2].appbillid=903", "init:treeentryentity[2].orglongnum=Entity!E01!A1!B1",
                "click:btn_ok");
        // The filtered ids are read back from the page cache of page id runner-home under the key
        // selBillAfterFilter.
        List<?> kept = SerializationUtils.fromJsonString(new PageCache("runner-home").get("selBillAfterFilter"), List.class);
        // Sorted because the test pins the set of kept ids, not their order.
        assertEquals(List.of(901, 902), kept.stream().sorted().collect(java.util.stream.Collectors.toList()));
    }
}
