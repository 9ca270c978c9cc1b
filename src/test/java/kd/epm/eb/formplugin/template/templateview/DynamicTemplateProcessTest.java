package kd.epm.eb.formplugin.template.templateview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/**
 * Job 24: a dynamic template with its partitions (A01, A02 and Money on the rows, Q1, Q2 on the columns) is saved after the
 * browser's answers (row heights, column widths, then the save); its sections button opens the section page, which lists
 * the model's dimensions for the template.
 */
class DynamicTemplateProcessTest {

    private static final String DIR = "src/test/resources/runner/p2/";

    static List<String> open(String... events) throws Exception {
        Store.clear();
        List<String> args = new java.util.ArrayList<>(List.of(DynamicTemplateProcess.class.getName(), "eb_dynamictemplate", "bgmd",
                "data:" + DIR + "fixtemplate.txt", "data:" + DIR + "partition.txt", "data:" + DIR + "dyntemplate.txt", "KEY_MODEL_ID=101L",
                "bgtemplate_info=" + Files.readString(Path.of(DIR + "dyntemplate.params")).trim(),
                "TemplateModel=" + Files.readString(Path.of(DIR + "dyntemplate-parts.json")).trim()));
        args.addAll(List.of(events));
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
    }

    @Test
    void savesThePartitionedTemplateAfterTheBrowsersAnswers() throws Exception {
        List<String> shown = open("item:btn_save", "custom:spread/cacheRowHeight={\"infos\":[{\"r\":0,\"h\":30},{\"r\":1,\"h\":20}]}",
                "custom:spread/cacheColumnsWidth={\"infos\":[{\"c\":0,\"w\":120}]}", "custom:spread/saveTemplateModel=");
        assertEquals("[success] 保存成功。", shown.get(shown.size() - 1), shown.toString());
        String data = Store.byId("eb_templateentity", 821L).getString("data");
        assertTrue(data.contains("\"partitionSetting\"") && data.contains("\"number\":\"A02\"") && data.contains("\"number\":\"Q2\""), data);
    }

    @Test
    void theSectionsButtonOpensTheSectionPageOfTheTemplate() throws Exception {
        List<String> shown = open("item:btn_rptsection", "child:" + RptSectionPlugin.class.getName(), "back:");
        assertTrue(shown.contains("[show form] FormShowParameter{formId=eb_rptsection, openStyle=showType=Modal} customParams={modelId=101, bizModelId=181, templateId=821}"),
                shown.toString());
        // one row per dimension of the model, each member cell editable (a member row, not a parameter row)
        assertTrue(shown.contains("[value] template = 821") && shown.contains("[value] dimension1[3] = 140") && shown.contains("[enable] true: member1 (row 3)"),
                shown.toString());
    }
}
