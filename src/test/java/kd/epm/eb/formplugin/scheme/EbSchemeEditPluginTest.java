package kd.epm.eb.formplugin.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** A new integration scheme is checked for a number its model holds before it is saved. */
class EbSchemeEditPluginTest {

    /** Saved once, the new scheme is saved again from the same page: its own record is no duplicate of its number. */
    @Test
    void aNewSchemeSavedTwiceIsNotItsOwnDuplicate() throws Exception {
        // Store is shared static state. It is cleared so records left by other tests cannot count
        // as duplicates of S1.
        Store.clear();
        DynamicObject model = Store.newObject("epm_model");
        model.set("id", 1L);
        Store.save(model);
        // Catalog 301 points at model 1. The page is opened with catalog=301 and reaches the model
        // through it.
        DynamicObject catalog = Store.newObject("eb_schemecatalog");
        catalog.set("id", 301L);
        catalog.set("model", model);
        Store.save(catalog);
        // Two saves on one page. The second save finds the scheme's own stored record with number
        // S1; unless that record is left out, it is refused as a duplicate.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(EbSchemeEditPlugin.class.getName(),
                "eb_schemeentity", "eb", "catalog=301", "change:number=S1", "op:save", "op:save");
        // Both saves must reach the store: exactly two "[saved]" lines.
        assertEquals(2, shown.stream().filter(l -> l.startsWith("[saved] eb_schemeentity")).count(), shown.toString());
    }
}
