/*
 * Drives the template-permission plug-ins through HostRunner with a script of events (data files
 * to load, clicks, tree picks, closed pickers, ticked rows, confirms, queries) and checks two
 * things: the lines the runner reports as shown, and the records left in Store under
 * eb_templateuser_entity. Store is static and shared, so each scenario empties it before running.
 * Within one test, records stay in Store from one run to the next.
 */
package kd.epm.eb.formplugin.templateperm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Template user permissions, opened through the runner. */
class TemplateUserPermPluginTest {

    /**
     * Empties Store first, so earlier tests leave no records behind. The runner's printed output
     * goes to a null stream, and only the returned list of shown lines is kept for the assertions.
     */
    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void theSelectedTemplateIsAssignedToThePickedUsersOnce() throws Exception {
        // The script first clicks allocate with no template picked, which gives the tip checked
        // below. It then opens the user picker, picks template 811, gets users 7 and 8 back and
        // allocates twice. The first allocation succeeds and the second finds nothing to save.
        List<String> shown = run("kd.epm.eb.formplugin.templateperm.TemplateUserPermPlugin", "eb_templateuserperm", "bgmd",
                "data:src/test/resources/runner/templates/templateperm.txt", "click:btn_allocate", "click:btn_select_user",
                "tree:811", "closed:addBaseUser=rows:7,8", "click:btn_allocate", "click:btn_allocate");
        // Each assertion passes the whole transcript as its message, so a failure prints every
        // line the runner showed.
        assertTrue(shown.contains("[tip] 请选择要分配的模板。"), shown.toString());
        assertTrue(shown.stream().anyMatch(s -> s.startsWith("[show form]") && s.contains("billFormId=bos_user")), shown.toString());
        assertTrue(shown.contains("[success] 分配成功。"), shown.toString());
        assertTrue(shown.contains("[tip] 数据没有变化，无需保存。"), shown.toString());
        List<String> keys = Store.find("eb_templateuser_entity", null, null, 0).stream().map(r -> r.getString("sign_key") + " " + r.get("modelid"))
                .sorted().collect(java.util.stream.Collectors.toList());
        // The two allocate clicks leave exactly one record per user, not two. In each sign_key the
        // first two parts are the template and the user.
        assertEquals(List.of("811!7!0!0 101", "811!8!0!0 101"), keys);
        // the allocated records listed (Li first), Li's unallocated
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run("kd.epm.eb.formplugin.templateperm.TemplateUserPermPlugin",
                "eb_templateuserperm", "bgmd", "tree:811", "rows:entity_allocate=0", "click:btn_allocate_cancel", "confirm:Yes");
        // This runner is built without run(), so Store still holds the two records saved above.
        // Row 0 of entity_allocate is the FT01 record for Li, and cancelling it removes only user
        // 8's key.
        assertTrue(shown.stream().anyMatch(s -> s.startsWith("[grid row] entity_allocate[0]") && s.contains("temp_number=FT01") && s.contains("user_name=Li")), shown.toString());
        assertEquals(List.of("811!7!0!0"), Store.find("eb_templateuser_entity", null, null, 0).stream().map(r -> r.getString("sign_key")).toList());
    }

    /** A group's right on the organisations picked in the entity view: Entity with all below it, E02 excluded; picked again: skipped. */
    @Test
    void aGroupIsAssignedThePickedOrganisationRangeAndExclusion() throws Exception {
        // Group 91 gets two picked range rows, both ticked, and the allocation succeeds. Picking
        // row 1102 again afterwards gives the skip tip instead of a second row.
        List<String> shown = run("kd.epm.eb.formplugin.templateperm.TemplateUserPermPlugin", "eb_templateuserperm", "bgmd",
                "data:src/test/resources/runner/templates/templateperm.txt", "data:src/test/resources/runner/templates/templateorgs.txt", "tree:811",
                "click:btn_select_usergroup", "closed:addBaseUserGroup=rows:91", "click:btn_select_entity",
                "closed:select_entity=records:eb_rangef7row:1101,1102", "rows:entity_entity=0,1", "click:btn_allocate",
                "click:btn_select_entity", "closed:select_entity=records:eb_rangef7row:1102");
        assertTrue(shown.contains("[success] 分配成功。") && shown.contains("[tip] 已自动跳过已选择的组织"), shown.toString());
        // Range rows 1101 and 1102 end up as two records whose third sign_key part is 1000 and
        // 1002. They carry range 30 with no exclusion, and range 10 with exclusion.
        assertEquals(List.of("811!91!1000!1202 bos_usergroup 30 false", "811!91!1002!1202 bos_usergroup 10 true"), Store.find("eb_templateuser_entity", null, null, 0)
                .stream().map(r -> r.getString("sign_key") + " " + r.get("usertype") + " " + r.get("entity_range") + " " + r.get("entity_exclude")).sorted().toList());
    }

    /** The query page (the runner's query: event): its check wants a user, then its list data plug-in gives the user's two templates. */
    @Test
    void theOrganisationsJustPickedAreSelectedForTheAllocation() throws Exception {
        // The first allocate comes right after the orgs are picked, with no rows: event, so the
        // just-picked orgs are used as they are. The script then unticks every org and allocates
        // twice, then unticks every user and allocates once more.
        List<String> shown = run("kd.epm.eb.formplugin.templateperm.TemplateUserPermPlugin", "eb_templateuserperm", "bgmd",
                "data:src/test/resources/runner/templates/templateperm.txt", "data:src/test/resources/runner/templates/templateorgs.txt", "tree:811",
                "click:btn_select_usergroup", "closed:addBaseUserGroup=rows:91", "click:btn_select_entity",
                "closed:select_entity=records:eb_rangef7row:1101,1102", "click:btn_allocate", "rows:entity_entity=", "click:btn_allocate", "click:btn_allocate",
                "rows:entity_user=", "click:btn_allocate");
        assertTrue(shown.contains("[success] 分配成功。"), shown.toString());
        // Both grid rows are the records made by the first allocation, each with its own range
        // text.
        assertTrue(shown.stream().anyMatch(s -> s.startsWith("[grid row] entity_allocate[0]") && s.contains("entity=Branch, entity_range=ONLY")), shown.toString());
        assertTrue(shown.stream().anyMatch(s -> s.startsWith("[grid row] entity_allocate[1]") && s.contains("entity=All entities, entity_range=ALL")), shown.toString());
        // every organisation unticked: the group gets the template without one (entity 0), once; again nothing changes; the group unticked too: refused
        assertEquals(List.of("811!91!0!0", "811!91!1000!1202", "811!91!1002!1202"), Store.find("eb_templateuser_entity", null, null, 0).stream().map(r -> r.getString("sign_key")).sorted().toList());
        // The second allocation with no org ticked finds its entity-0 record already saved.
        assertTrue(shown.contains("[tip] 数据没有变化，无需保存。"), shown.toString());
        // The refusal must be the very last line shown, so it comes from the final click, where
        // neither a group nor a user is ticked.
        assertEquals("[tip] 请选择要分配的用户组或用户。", shown.get(shown.size() - 1));
    }

    @Test
    void theQueryPageListsTheTemplatesOfThePickedUser() throws Exception {
        String query = "query:kd.epm.eb.formplugin.templateperm.UserTemplatePermListDataPlugin";
        // The first query comes after only the user type is set, so it gets the tip. The second
        // comes after user 7 is picked.
        List<String> shown = run("kd.epm.eb.formplugin.templateperm.UserTemplateQueryFormPlugin", "eb_templatepermquery", "bgmd",
                "data:src/test/resources/runner/templates/templateperm.txt", "data:src/test/resources/runner/templates/templateuserperm.txt",
                "change:selectusertype=bos_user", query, "change:selectuser=[@bos_user:7]", query);
        assertTrue(shown.contains("[tip] 请选择用户、模板或组织进行查询。"), shown.toString());
        List<String> rows = shown.stream().filter(l -> l.startsWith("[report row]")).collect(java.util.stream.Collectors.toList());
        // The comparison uses the list as it is, not sorted, so the FT01 row must come before the
        // FT02 row.
        assertEquals(List.of("[report row] [USER, Zhang, zhang, Budget model, BUDGET, Quarterly plan, FT01, null, null, null, null, null, null]",
                "[report row] [USER, Zhang, zhang, Budget model, BUDGET, Cost plan, FT02, null, null, null, null, null, null]"), rows);
    }

    @Test
    void withoutAModelTheAllocationAsksForOne() throws Exception {
        // The script has no data file and no tree pick, so the page has no model to work in.
        List<String> shown = run("kd.epm.eb.formplugin.templateperm.TemplateUserPermPlugin", "eb_templateuserperm", "bgmd");
        assertTrue(shown.contains("[tip] 请选择体系。"), shown.toString());
    }
}
