package kd.epm.eb.formplugin.template.templateview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import kd.epm.eb.common.enums.TemplateUpdateStatus;
import org.junit.jupiter.api.Test;

/**
 * A dynamic template with its partitions (A01, A02 and Money on the rows, Q1, Q2 on the columns) is saved after the
 * browser's answers (row heights, column widths, then the save); its sections button opens the section page, which saves a
 * section of the template and refuses a number the model's sections hold; the batch setting gives the sections their order members.
 */
class DynamicTemplateProcessTest {

    /**
     * Relative path, so the tests must run with the module directory as the working directory.
     */
    private static final String DIR = "src/test/resources/runner/templates/";

    /**
     * Each call starts from an empty store. The plug-in class and form id come first, then the
     * data loads and page parameters, then the events, so the events run on a page that is already
     * open.
     */
    static List<String> open(String... events) throws Exception {
        Store.clear();
        List<String> args = new java.util.ArrayList<>(List.of(DynamicTemplateProcess.class.getName(), "eb_dynamictemplate", "bgmd",
                "data:" + DIR + "fixtemplate.txt", "data:" + DIR + "partition.txt", "data:" + DIR + "dyntemplate.txt", "KEY_MODEL_ID=101L",
                "bgtemplate_info=" + Files.readString(Path.of(DIR + "dyntemplate.params")).trim(),
                "TemplateModel=" + Files.readString(Path.of(DIR + "dyntemplate-parts.json")).trim()));
        args.addAll(List.of(events));
        // Printed output is discarded; only the returned list of shown lines is checked.
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
    }

    @Test
    void savesThePartitionedTemplateAfterTheBrowsersAnswers() throws Exception {
        // The save button alone does not finish the save. The browser's answers arrive as custom
        // events in this order: row heights, column widths, then saveTemplateModel with an empty
        // payload, which completes it.
        List<String> shown = open("item:btn_save", "custom:spread/cacheRowHeight={\"infos\":[{\"r\":0,\"h\":30},{\"r\":1,\"h\":20}]}",
                "custom:spread/cacheColumnsWidth={\"infos\":[{\"c\":0,\"w\":120}]}", "custom:spread/saveTemplateModel=");
        // The save message has to be the last line shown; the whole list goes into the failure
        // message.
        assertEquals("[success] 保存成功。", shown.get(shown.size() - 1), shown.toString());
        String data = Store.byId("eb_templateentity", 821L).getString("data");
        assertTrue(data.contains("\"partitionSetting\"") && data.contains("\"number\":\"A02\"") && data.contains("\"number\":\"Q2\""), data);
        // the stored template's save (its update) keeps the update status's value, as a new template's save does
        assertEquals(TemplateUpdateStatus.SUCCEED.getValue(), Store.byId("eb_templateentity", 821L).get("tempversion"));
    }

    @Test
    void theSectionsButtonSavesASectionOfTheTemplateAndRefusesATakenNumber() throws Exception {
        // Number S01 is confirmed first and refused, because the model's sections already hold it.
        // S03 is then accepted and back: returns to the template page.
        List<String> shown = open("data:" + DIR + "rptsection.txt", "item:btn_rptsection", "child:" + RptSectionPlugin.class.getName(),
                "change:number=S01", "change:name=ml:Sec1", "item:confirm", "change:number=S03", "item:confirm", "back:");
        assertTrue(shown.contains("[show form] FormShowParameter{formId=eb_rptsection, openStyle=showType=Modal} customParams={modelId=101, bizModelId=181, templateId=821}"),
                shown.toString());
        assertTrue(shown.contains("[tip] 保存失败，编码已存在，请重新输入。") && shown.contains("[success] 保存成功。"), shown.toString());
        DynamicObject saved = Store.find("eb_rptsection", new QFilter("number", "=", "S03"), null, -1).get(0);
        // the order entry: Entity, Version, then the budget period as a parameter
        List<Object> dims = saved.getDynamicObjectCollection("orderentry").stream().map(r -> r.get("dimension1_id")).collect(Collectors.toList());
        // Order rows are Entity, Version, then the budget period, which is stored as a parameter
        // member.
        assertEquals(List.of(110L, 140L, 120L), dims);
        assertEquals("eb_dimensionparameter", saved.getDynamicObjectCollection("orderentry").get(2).getString("memberclasstype1"));
        assertEquals(821L, saved.get("template_id"));
    }

    /** The section service as the platform reaches it: it keeps the event type of each change it is told of. */
    public static class SectionEvents {
        /**
         * Keeps the event types in the order the calls come.
         */
        final List<Object> types = new java.util.ArrayList<>();

        public void notify4Change2Bcm(Object modelId, Object bizModelId, Object sectionIds, Object eventType) {
            types.add(eventType);
        }
    }

    /** A new section whose page member differs from its order member, saved once the user confirms: it is told as added. */
    @Test
    void aNewSectionSavedAfterTheMismatchConfirmationIsToldAsAdded() throws Exception {
        SectionEvents events = new SectionEvents();
        // Must be registered before the page opens so that the section save reaches this instance.
        kd.bos.servicehelper.DispatchServiceHelper.register("RptSectionService", events);
        // The page member (1002) differs from the order member (1001). That asks for a
        // confirmation, which confirm:Yes answers.
        List<String> shown = open("data:" + DIR + "rptsection.txt", "item:btn_rptsection", "child:" + RptSectionPlugin.class.getName(),
                "change:number=S03", "change:name=ml:Sec3", "change:memberentry[0].dimension=110", "change:memberentry[0].dimmembertype=str:2",
                "change:memberentry[0].member=@epm_entitymembertree:1002", "change:orderentry[0].dimmembertype1=str:2",
                "change:orderentry[0].member1=@epm_entitymembertree:1001", "item:confirm", "confirm:Yes", "back:");
        assertTrue(shown.contains("[success] 保存成功。"), shown.toString());
        // Exactly one event, ADD, because the section is new.
        assertEquals(List.of(kd.epm.eb.common.analysereport.constants.SectionEventType.ADD), events.types);
    }

    @Test
    void theBatchSettingGivesEverySelectedSectionItsOrderMembers() throws Exception {
        Store.clear();
        // Opens the batch page directly on a new store, with the selected section ids as a JSON
        // array of strings.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(RptSectionPlugin.class.getName(), "eb_rptsection_batset",
                "bgmd", "data:" + DIR + "fixtemplate.txt", "data:" + DIR + "partition.txt", "data:" + DIR + "dyntemplate.txt", "data:" + DIR + "rptsection.txt",
                "modelId=101L", "bizModelId=181L", "BatSetting=str:true", "BatSettingIds=[\"8601\",\"8602\"]", "change:orderentry[1].dimmembertype1=str:2",
                "item:confirm", "change:orderentry[1].member1=@epm_versionmembertree:1401", "item:confirm");
        // The first confirm is refused because order row index 1 (shown as row 2) has a member
        // type but no member. The second confirm follows setting it and succeeds.
        assertTrue(shown.contains("[tip] 保存失败，模板下达信息第2行成员不能为空。") && shown.contains("[success] 保存成功。"), shown.toString());
        for (long id : new long[] {8601L, 8602L}) {
            // Each selected section's first order row must carry the member type and member set on
            // the batch page's second row.
            DynamicObject version = Store.byId("eb_rptsection", id).getDynamicObjectCollection("orderentry").get(0);
            assertEquals("2", version.getString("dimmembertype1"));
            assertEquals(1401L, version.get("member1_id"));
        }
    }
}
