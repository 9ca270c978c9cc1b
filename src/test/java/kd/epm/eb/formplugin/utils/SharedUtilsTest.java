package kd.epm.eb.formplugin.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The shared utils through a page that calls them (PluginUtils.setModelFilter: BGMDHomePluginTest's model picker). */
class SharedUtilsTest {

    /** The dimension property picker: TreeSearchUtil searches its dimension tree, TemplateHelper makes the item of a picked property. */
    @Test
    void propertyPickerSearchesItsTreeAndReturnsThePickedProperty() throws Exception {
        Store.clear();
        // Searches "prod" and then "nowhere", ticks row 1 of the property entry and confirms, so
        // the picked property comes back as the page's return data.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run("kd.epm.eb.formplugin.template.DimPropertySetting",
                "eb_dimpropertysetting", "eb", "model=1L", "dimMaps=[{\"id\":\"11\",\"name\":\"Entity\"},{\"id\":\"13\",\"name\":\"Product\"}]",
                "data:src/test/resources/runner/platform/model.txt", "searchenter:searchap=prod", "searchenter:searchap=nowhere", "rows:propertyentity=1", "click:btnok");
        // A failed step must fail the test, even if the checks below still find their lines.
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]")), shown.toString());
        // Product found (no tip), an unknown name not
        assertTrue(shown.indexOf("[tip] 暂无相关数据。") == shown.indexOf("[event] searchenter:searchap=nowhere") + 1, shown.toString());
        // The item's key is the dimension id and the property id joined by '#': Entity 11 with
        // Channel 22 gives "11#22".
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[return data]") && l.contains("{\"key\":\"11#22\",\"id\":\"22\",\"name\":\"Channel\"")
                && l.contains("\"dimname\":\"Entity\"")), shown.toString());
    }
}
