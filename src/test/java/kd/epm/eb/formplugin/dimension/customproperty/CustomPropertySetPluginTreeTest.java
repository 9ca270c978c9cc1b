package kd.epm.eb.formplugin.dimension.customproperty;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Job 13: a click on a property of the tree (the page's own tree listener) shows that property's values. */
class CustomPropertySetPluginTreeTest {

    @Test
    void aClickOnAnotherPropertyShowsItsValues() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(CustomPropertySetPlugin.class.getName(),
                "eb_customproperty", "eb", "model=1L", "dimensionId=11L", "data:src/test/resources/runner/p1/model.txt", "tree:22", "tree:21");
        List<String> events = shown.subList(shown.indexOf("[event] tree:22"), shown.size());
        // Channel has no values: its grid is empty, and the unchanged values of Region ask for no save
        assertEquals("[event] tree:21", events.get(1));
        assertEquals("[value] number[0] = East", events.get(2));
    }
}
