package kd.epm.eb.formplugin.apphome;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The budget home page opens on the user's latest pick of its app's models (not the eb model's pick), its picker lists the app's models, a new pick is kept. */
class BGMDHomePluginTest {

    /**
     * The two runs share the store: the model picked in the first run is what the second run,
     * loading no data files, opens on.
     */
    @Test
    void showsTheModelItWasOpenedFor() throws Exception {
        // Each test starts from an empty store, so data and picks saved by another test can't leak
        // in.
        Store.clear();
        // Steps run in order: the page opens with the pick from bgmdpick.txt, then the picker is
        // opened and model 2 is chosen.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BGMDHomePlugin.class.getName(),
                "bgmd_home", "bgmd", "data:src/test/resources/runner/platform/model.txt", "data:src/test/resources/runner/platform/managers.txt",
                "data:src/test/resources/runner/platform/bgmdpick.txt", "f7:model", "change:model=@epm_model:2");
        // Model 3 is the value at open, before the change to model 2.
        assertTrue(shown.contains("[opened] bgmd_home") && shown.contains("[value] model = 3"), shown.toString());
        // the model picker lists the models of the page's app (bgmd: models 2 and 3; model 1 is an eb model)
        assertTrue(shown.stream().anyMatch(l -> l.contains("formId=bos_listf7") && l.contains("listFilterParameter=[id in [2, 3]]")), shown.toString());
        // No Store.clear() here, so the pick saved by the run above is still there.
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BGMDHomePlugin.class.getName(), "bgmd_home", "bgmd");
        assertTrue(shown.contains("[value] model = 2"), shown.toString());
    }

    /** Home page: a pick of a model the user doesn't manage is skipped (model 3, managed, is taken); no bgmd model the user manages, or none at all: none. */
    @Test
    void opensOnlyOnAModelTheUserManages() throws Exception {
        Store.clear();
        // The first five entries are reused below; the sixth is the pick of an unmanaged model.
        String[] data = {BGMDHomePlugin.class.getName(), "bgmd_home", "bgmd", "data:src/test/resources/runner/platform/model.txt",
                "data:src/test/resources/runner/platform/managers.txt", "data:src/test/resources/runner/platform/bgmdunmanaged.txt"};
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(data);
        assertTrue(shown.contains("[value] model = 3") && shown.contains("[control data] model_name text Plan 2027"), shown.toString());
        // Cleared so that model 3, taken by the run above, can't be found again as the user's
        // pick.
        Store.clear();
        // copyOf(data, 5) drops bgmdunmanaged.txt: no pick at all, so the tip shows and no model
        // value is set.
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(java.util.Arrays.copyOf(data, 5));
        assertTrue(shown.contains("[tip] 请选择体系") && shown.stream().noneMatch(l -> l.startsWith("[value] model")), shown.toString());
        // eb models only (1 managed, 3): none of the page's app, none taken, an empty picker
        Store.clear();
        // data[4] is managers.txt; model.txt is replaced by the account and main-sub files, which
        // hold eb models only.
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(data[0], data[1], data[2], "data:src/test/resources/runner/platform/accountperm.txt",
                "data:src/test/resources/runner/platform/mainsub.txt", data[4], "f7:model");
        // The picker still opens, with an empty id list as its filter.
        assertTrue(shown.contains("[tip] 请选择体系") && shown.stream().noneMatch(l -> l.startsWith("[value] model"))
                && shown.stream().anyMatch(l -> l.contains("listFilterParameter=[id in []]")), shown.toString());
    }

    /** Home page: the report task counters count the saved, submitted and in-approval report processes of the model last used. */
    @Test
    void reportTaskCountersCountTheProcessesOfTheLastModel() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(EbHomeReportTaskPlugin.class.getName(),
                "eb_homereporttask", "bg", "data:src/test/resources/runner/platform/model.txt", "data:src/test/resources/runner/platform/managers.txt",
                "data:src/test/resources/runner/platform/reporttasks.txt");
        // Counts come from reporttasks.txt: 2 saved, 1 submitted, 1 in approval. Savenum is
        // enabled since it counts more than zero.
        assertTrue(shown.contains("[control data] savenum text 2") && shown.contains("[control data] submitnum text 1")
                && shown.contains("[control data] approvenum text 1") && shown.contains("[enable] true: savenum"), shown.toString());
    }

    /** My attention lists budget, occupation, execution and balance of the accounts chosen, from the budget control. */
    @Test
    void attentionListsTheBalancesOfTheChosenAccounts() throws Exception {
        Store.clear();
        // click:maddop runs before the model, entity, year, period and currency are set, which
        // gives the tip checked next.
        List<String> shown = attention(List.of("click:maddop"),
                "change:account=[@epm_accountmembertree:202,@epm_accountmembertree:203,@epm_accountmembertree:204]", "rows:mentryentity=1", "click:mdelop");
        assertTrue(shown.contains("[tip] 请确保“体系”、“组织”、“期间”、“年份”、“币种”不为空。"), shown.toString());
        // avaliable = budget - taken - run = 1000 - 100 - 250 = 650; predictreal = run / budget =
        // 250 / 1000 = 25.0%.
        assertTrue(shown.contains("[grid row] mentryentity[0] {msubject=Revenue, budget=1000.00, taken=100.00, run=250.00, avaliable=650.00, predictreal=25.0%}"),
                shown.toString());
        // A zero budget gives 0.00% instead of a division failure.
        assertTrue(shown.contains("[grid row] mentryentity[1] {msubject=Travel, budget=0.00, taken=0.00, run=0.00, avaliable=0.00, predictreal=0.00%}"),
                shown.toString());
        // An account with no balances gets a row with its name only.
        assertTrue(shown.contains("[grid row] mentryentity[2] {msubject=Meals}"), shown.toString());
        // Travel removed: the list is rebuilt from the accounts left
        assertTrue(shown.get(shown.size() - 1).equals("[grid row] mentryentity[1] {msubject=Meals}"), shown.toString());
    }

    /** My attention: another entity chosen after the accounts lists the balances of that entity. */
    @Test
    void attentionShowsTheBalancesOfTheEntityChosenAfterTheAccounts() throws Exception {
        Store.clear();
        List<String> shown = attention(List.of("data:src/test/resources/runner/platform/attentionbranch.txt"),
                "change:account=[@epm_accountmembertree:202,@epm_accountmembertree:203]", "change:entity=@epm_entitymembertree:103");
        // attentionbranch.txt gives entity 103 its own figures: 500 - 50 - 100 = 350, and 100 /
        // 500 = 20.0%.
        assertTrue(shown.contains("[grid row] mentryentity[0] {msubject=Revenue, budget=500.00, taken=50.00, run=100.00, avaliable=350.00, predictreal=20.0%}"),
                shown.toString());
    }

    /** My attention: the rows follow the order the accounts were picked in, so deleting a row removes that row's account. */
    @Test
    void attentionDeletesTheAccountOfTheSelectedRow() throws Exception {
        Store.clear();
        // Travel (203) is picked first, so it is row 0, the row selected for deletion.
        List<String> shown = attention(List.of(),
                "change:account=[@epm_accountmembertree:203,@epm_accountmembertree:202]", "rows:mentryentity=0", "click:mdelop");
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[grid row] mentryentity[0] {msubject=Travel")), shown.toString());
        // After the delete, Revenue moves up to row 0.
        assertTrue(shown.get(shown.size() - 1).startsWith("[grid row] mentryentity[0] {msubject=Revenue, budget=1000.00"), shown.toString());
        // The only row-1 line is the one from before the delete; the rebuilt list has no second
        // row.
        assertTrue(shown.stream().filter(l -> l.startsWith("[grid row] mentryentity[1]")).count() == 1, shown.toString());
    }

    /** Home page: a menu opens the form its parameters name, where the user may view it. */
    @Test
    void menuOpensItsFormOnlyWithTheViewPermission() throws Exception {
        Store.clear();
        // menuperm.txt grants view on eb_reportquery; showtype=2 opens it modal.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(EBMenuOpenFormPlugin.class.getName(),
                "eb_menuopen", "eb", "formid=eb_reportquery", "showtype=2", "data:src/test/resources/runner/platform/menuperm.txt");
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[show form] FormShowParameter{formId=eb_reportquery, openStyle=showType=Modal}")), shown.toString());
        Store.clear();
        // Without view on eb_budgetplan, a message is shown and no form opens.
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(EBMenuOpenFormPlugin.class.getName(),
                "eb_menuopen", "eb", "formid=eb_budgetplan", "data:src/test/resources/runner/platform/menuperm.txt");
        assertTrue(shown.contains("[message] 无当前菜单权限。") && shown.stream().noneMatch(l -> l.startsWith("[show form]")), shown.toString());
    }

    /** My attention (home page) on model.txt and attention.txt: the steps before, model 1, entity 102, year, period and currency, then the steps after. */
    private static List<String> attention(List<String> before, String... after) throws Exception {
        // The app is "bgmd" and the data is model.txt and attention.txt; the caller's steps go
        // before and after the fixed choices.
        List<String> args = new ArrayList<>(List.of(MyAttentionPlugin.class.getName(), "eb_myattention", "bgmd",
                "data:src/test/resources/runner/platform/model.txt", "data:src/test/resources/runner/platform/attention.txt"));
        args.addAll(before);
        // The model must be set before entity, year, period and currency, which are members within
        // it.
        args.addAll(List.of("change:model=@epm_model:1", "change:entity=@epm_entitymembertree:102", "change:year=@epm_yearmembertree:211",
                "change:period=@epm_periodmembertree:212", "change:currency=@epm_currencymembertree:213"));
        args.addAll(List.of(after));
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
    }
}
