/*
 * Exercises the Qing analysis data source pages through HostRunner: the edit plug-in's checks,
 * save, reopen and publish, the list's copy and delete, the data provider that feeds rows to the
 * BI host, and the value-field configuration's export and import. Every run goes through run(),
 * which clears Store first, so each run sees only the fixtures it names. Assertions read the
 * returned view lines and the stored eb_qinganalysisds records.
 */
package kd.epm.eb.formplugin.qinganalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Runs the job's plug-in through the runner, as the host would, and checks what its view shows. */
class QingAnalysisDSEditPluginTest {

    /**
     * Model fixture used by the validation test; the other tests load the cube and
     * saved-data-source fixtures instead.
     */
    static final String DATA = "data:src/test/resources/runner/data/model.txt";

    /**
     * Clears Store before each runner call, so several runs in one test do not share stored
     * records.
     */
    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void aDataSourceNeedsAModelAndADataset() throws Exception {
        // Opening with no model parameter shows the empty-model error at once.
        List<String> shown = run(QingAnalysisDSEditPlugin.class.getName(), "eb_qingds", "eb", DATA);
        assertTrue(shown.contains("[error] 体系为空。"), shown.toString());
        // With a model and a name but no dataset, the save ends with the tip asking for a dataset.
        shown = run(QingAnalysisDSEditPlugin.class.getName(), "eb_qingds", "eb", DATA, "model=1", "change:name=ml:DS1", "item:btn_save");
        assertEquals("[tip] 请选择数据集。", shown.get(shown.size() - 1));
    }

    /** The data set's dimensions go to their default areas; the saved data source keeps its id, so saving again updates it. */
    @Test
    void aDataSourceIsSavedAndSavedAgain() throws Exception {
        // Dataset 51 is picked with "@eb_dataset:51", and the page is saved twice with the name
        // changed in between.
        List<String> shown = run(QingAnalysisDSEditPlugin.class.getName(), "eb_qingds", "eb", "data:src/test/resources/runner/data/cube.txt", "model=5",
                "change:name=ml:DS1", "change:dataset=@eb_dataset:51", "item:btn_save", "change:name=ml:DS1b", "item:btn_save");
        assertEquals("[success] 保存成功。", shown.get(shown.size() - 1));
        List<kd.bos.dataentity.entity.DynamicObject> saved = Store.find("eb_qinganalysisds", null, null, 0);
        // Only one record exists after two saves, so the second save updated the first rather than
        // inserting.
        assertEquals(1, saved.size());
        // Dataset 51 maps to business model 61; Entity and Account go to the text field and Metric
        // to the value field.
        assertEquals(List.of("DS1b", "51", "61", "Entity,Account", "Metric"), List.of(saved.get(0).getString("name"), saved.get(0).getString("dataset"),
                saved.get(0).getString("bizmodelid"), saved.get(0).getString("textfield"), saved.get(0).getString("valuefield")));
        // Status "0" is the unsaved-to-publish state; publishing below turns it into "1".
        assertEquals("0", saved.get(0).getString("status"));
    }

    /** A saved data source reopened from the list (its id as pkId) is updated by the save and published; a published one opens read-only. */
    @Test
    void aSavedDataSourceIsReopenedAndAPublishedOneIsReadOnly() throws Exception {
        String[] page = {QingAnalysisDSEditPlugin.class.getName(), "eb_qinganalysisds", "eb", "data:src/test/resources/runner/data/cube.txt",
                "data:src/test/resources/runner/data/qingds.txt", "model=5"};
        // 752 is the published data source, so its save, publish and value-config buttons are
        // hidden.
        List<String> shown = run(java.util.stream.Stream.concat(java.util.Arrays.stream(page), java.util.stream.Stream.of("pkId=752", "id=752")).toArray(String[]::new));
        assertTrue(shown.contains("[visible] false: btn_save, btn_publish, btn_valueconfig"), shown.toString());
        shown = run(java.util.stream.Stream.concat(java.util.Arrays.stream(page), java.util.stream.Stream.of("pkId=751", "id=751",
                "change:name=ml:DS1b", "item:btn_save")).toArray(String[]::new));
        assertEquals("[success] 保存成功。", shown.get(shown.size() - 1));
        kd.bos.dataentity.entity.DynamicObject saved = Store.byId("eb_qinganalysisds", 751L);
        // Saving keeps the fixture's number, QingAnalysisDS-1, and status 0.
        assertEquals(List.of("DS1b", "QingAnalysisDS-1", "0"), List.of(saved.getString("name"), saved.getString("number"), saved.getString("status")));
        // Still two records, the two fixture rows, so the save added none.
        assertEquals(2, Store.find("eb_qinganalysisds", null, null, 0).size());
        shown = run(java.util.stream.Stream.concat(java.util.Arrays.stream(page), java.util.stream.Stream.of("pkId=751", "id=751",
                "item:btn_publish")).toArray(String[]::new));
        assertEquals("[success] 发布成功。", shown.get(shown.size() - 1));
        assertEquals("1", Store.byId("eb_qinganalysisds", 751L).getString("status"));
    }

    /** Previewing the published DS2 leaves it published. */
    @Test
    void previewingAPublishedDataSourceKeepsItPublished() throws Exception {
        // Preview runs on 752 without any save.
        run(QingAnalysisDSEditPlugin.class.getName(), "eb_qinganalysisds", "eb", "data:src/test/resources/runner/data/cube.txt",
                "data:src/test/resources/runner/data/qingds.txt", "model=5", "pkId=752", "id=752", "item:btn_preview");
        assertEquals("1", Store.byId("eb_qinganalysisds", 752L).getString("status"));
    }

    /** The list copies DS1 (a saved copy, opened for editing), refuses to delete the published DS2 and deletes DS1. */
    @Test
    void theListCopiesAndDeletesDataSources() throws Exception {
        // Selection and action pairs: copy 751, delete 752 (refused), delete 751 and confirm.
        List<String> shown = run(QingAnalysisDSListPlugin.class.getName(), "eb_qinganalysisds", "eb", "data:src/test/resources/runner/data/cube.txt",
                "data:src/test/resources/runner/data/qingds.txt", "select:751", "item:btn_copy", "select:752", "item:btn_del", "select:751", "item:btn_del", "confirm:Yes");
        assertTrue(shown.contains("[tip] 发布状态的数据源不允许删除。") && shown.contains("[success] 删除成功。"), shown.toString());
        List<String> left = Store.find("eb_qinganalysisds", null, "id", 0).stream().map(d -> d.getString("name") + "/" + d.getString("status")
                + "/" + d.getString("textfield")).collect(java.util.stream.Collectors.toList());
        // Ordered by id, the published DS2 stays, and the copy of DS1 keeps its name, unpublished
        // status and text fields while the original is gone.
        assertEquals(List.of("DS2/1/Entity", "DS1/0/Entity,Account"), left);
        long copy = Store.find("eb_qinganalysisds", null, "id", 0).get(1).getLong("id");
        // The copy is opened in the edit form with its new id as pkId.
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[show form] BaseShowParameter{formId=eb_qinganalysisds") && l.contains("pkId=" + copy)), shown.toString());
    }

    /** The BI host reads a saved data source through its data provider: the layout's columns, then the data set's Actual cells, two rows a page. */
    @Test
    void theDataProviderGivesTheLayoutsRows() throws Exception {
        // "qing:2" asks the provider for data in pages of two rows; the lines after that event are
        // the metadata followed by the rows.
        List<String> shown = run(kd.epm.eb.formplugin.qinganalysis.dataplugin.QingAnalysisDSDataProvider.class.getName(), "eb_qinganalysisds", "eb",
                "data:src/test/resources/runner/data/cube.txt", "data:src/test/resources/runner/data/qingds.txt", "id=751", "model=5", "qing:2");
        // Three rows over two pages: two from the first page and one from the second.
        assertEquals(List.of("[qing meta] [Entity Entity text, Account Account text, Money Amount number]", "[qing row] [Head office, Revenue, 100.00]",
                "[qing row] [Head office, Cost, 40.00]", "[qing row] [Branch, Revenue, 70.00]"), shown.subList(shown.indexOf("[event] qing:2") + 1, shown.size()));
    }

    /** The value-field configuration exported to a workbook and imported back over an edited row (cover import). */
    @Test
    void theValueFieldConfigurationIsExportedAndImportedBack() throws Exception {
        // Shared setup: a new data source on dataset 51 with the configuration child page open.
        String[] page = {QingAnalysisDSEditPlugin.class.getName(), "eb_qingds", "eb", "data:src/test/resources/runner/data/cube.txt", "model=5",
                "change:name=ml:DS9", "change:dataset=@eb_dataset:51", "click:btn_valueconfig", "child:" + QingAnalysisDSConfigPlugin.class.getName()};
        // The first run names the first config row Amount, picks metric 541 and exports.
        List<String> shown = run(java.util.stream.Stream.concat(java.util.Arrays.stream(page), java.util.stream.Stream.of("change:configentry[0].config_name=Amount",
                "click:cus_item_metric", "closed:cus_item_metric=rows:541", "click:btn_export")).toArray(String[]::new));
        // The last line is the download action; the text after its prefix is the workbook URL,
        // which the second run uploads.
        String url = shown.get(shown.size() - 1).substring("[client action] download ".length());
        // The second run renames the row Other, uploads the exported workbook with import type 2
        // and confirms.
        shown = run(java.util.stream.Stream.concat(java.util.Arrays.stream(page), java.util.stream.Stream.of("change:configentry[0].config_name=Other",
                "click:btn_import", "child:" + QingAnalysisDSConfigImportPlugin.class.getName(), "upload:attachment=" + url, "change:importtype=2",
                "click:btn_import", "confirm:Yes", "back:")).toArray(String[]::new));
        // Only lines from the confirm onward are checked, since Other was shown before it.
        List<String> after = shown.subList(shown.indexOf("[event] confirm:Yes"), shown.size());
        assertTrue(after.contains("[value] config_name[0] = Amount") && after.contains("[value] cus_item_metric[0] = Amount"), shown.toString());
    }
}
