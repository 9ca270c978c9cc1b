package kd.epm.eb.formplugin.template.templateview;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The template picker of a cell hyperlink lists the model's fixed and published templates, without the one being edited. */
class FixTemplateHyperLinkF7PluginTest {

    @Test
    void listsTheModelsTemplatesButTheEditedOne() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(FixTemplateHyperLinkF7Plugin.class.getName(),
                "eb_templatehyperlinkf7", "bgmd", "model=1L", "templateNumber=T01");
        // The filter is shown as one line: model first, template types 4 and 1 grouped in
        // parentheses, and the edited template's number excluded at the end.
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[control data] billlistap filter model = 1 and (")
                && l.contains("templatetype = 4") && l.contains("templatetype = 1") && l.endsWith("and (number != T01)")), shown.toString());
    }
}
