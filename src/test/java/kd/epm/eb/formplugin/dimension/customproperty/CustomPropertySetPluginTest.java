package kd.epm.eb.formplugin.dimension.customproperty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 13: the custom property page of a dimension lists the values of its first property. */
class CustomPropertySetPluginTest {

    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void showsTheValuesOfTheFirstProperty() throws Exception {
        List<String> shown = run(CustomPropertySetPlugin.class.getName(), "eb_customproperty", "eb", "model=1L", "dimensionId=11L",
                "data:src/test/resources/runner/p1/model.txt");
        assertTrue(shown.contains("[value] number[0] = East"), shown.toString());
        assertTrue(shown.contains("[value] number[1] = West"), shown.toString());
    }

    @Test
    void aMissingDimensionIsReported() throws Exception {
        List<String> shown = run(CustomPropertySetPlugin.class.getName(), "eb_customproperty", "eb", "model=1L");
        assertEquals("[tip] 体系或维度不存在，请返回后重试。", shown.get(1));
    }

    /** A click on a property of the tree (the page's own tree listener) shows that property's values. */
    @Test
    void aClickOnAnotherPropertyShowsItsValues() throws Exception {
        List<String> shown = run(CustomPropertySetPlugin.class.getName(),
                "eb_customproperty", "eb", "model=1L", "dimensionId=11L", "data:src/test/resources/runner/p1/model.txt", "tree:22", "tree:21");
        List<String> events = shown.subList(shown.indexOf("[event] tree:22"), shown.size());
        // Channel has no values: its grid is empty, and the unchanged values of Region ask for no save
        assertEquals("[event] tree:21", events.get(1));
        assertEquals("[value] number[0] = East", events.get(2));
    }
}
