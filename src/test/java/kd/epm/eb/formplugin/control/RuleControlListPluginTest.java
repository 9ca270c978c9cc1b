package kd.epm.eb.formplugin.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Control rules of a model, added on the rule form and deleted from the list, through the runner. */
class RuleControlListPluginTest {

    /**
     * Model 1 in this shared data file is a BGMD model.
     */
    static final String MODEL = "data:src/test/resources/runner/shared/model.txt";

    @Test
    void aNewRuleIsSavedWithItsAccountsForTheModel() throws Exception {
        Store.clear();
        // Business model 0 means no business model. The quota value picks member 202 of the
        // account member tree.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                RuleControlAddNewPlugin.class.getName(), "eb_addbgcontrolrule", "eb", MODEL, "model=1", "pageState=add", "bussmodel=0",
                "init:coefficient=1.00", "change:mulquota=[@epm_accountmembertree:202]", "click:bar_save");
        // A successful add both returns addSuccess to the caller and closes the form.
        assertTrue(shown.contains("[return data] addSuccess") && shown.contains("[close] eb_addbgcontrolrule"), shown.toString());
        List<kd.bos.dataentity.entity.DynamicObject> rules = Store.find("eb_bgcontrolrulemain", null, null, 0);
        assertEquals(1, rules.size());
        assertEquals(1L, rules.get(0).getLong("model"));
        assertEquals(202L, rules.get(0).getDynamicObjectCollection("accounts").get(0).getLong("account"));
    }

    /**
     * A group rule of the business model (model 1 is a BGMD model): the account checked in the member tree and added to the
     * group members, then saved as a rule of a new group.
     */
    @Test
    void aGroupRuleIsSavedWithItsCheckedMembers() throws Exception {
        Store.clear();
        // This opening is shared by both runs below, and concat appends each run's own steps. The
        // first run saves nothing, so the second also starts from an empty Store.
        String[] open = {ControlRuleGroupAddPlugin.class.getName(), "eb_controlrulegroupaddnew", "eb", MODEL, "data:src/test/resources/runner/control/bizmodel.txt", "model=1",
                "KEY_MODEL_ID=1", "pageState=addGroup", "bussmodel=5", "change:coefficient=1.00", "change:groupname=G1"};
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(concat(open, "click:bar_save"));
        // Saving with no group member selected gives the tip as the last line.
        assertEquals("[tip] 已选择分组成员不允许为空。", shown.get(shown.size() - 1));

        // A member moves into the group only after it is opened in the tree, checked and added
        // with buttonadd.
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(concat(open, "tree:202", "check:treeleft0=202",
                "click:buttonadd", "click:bar_save"));
        assertTrue(shown.contains("[grid row] selentryentity[0] {groupmem0=202, sellongcontent=A01Revenue}"), shown.toString());
        assertEquals("[close] eb_controlrulegroupaddnew", shown.get(shown.size() - 1));
        List<kd.bos.dataentity.entity.DynamicObject> rules = Store.find("eb_bgcontrolrulemain", null, null, 0);
        // The list compares an int size with a long business model, so the types must match the
        // ones returned.
        assertEquals(List.of(1, 5L), List.of(rules.size(), rules.get(0).getLong("bussmodel")));
        assertEquals(202L, rules.get(0).getDynamicObjectCollection("accounts").get(0).getLong("account"));
        // The group member is also stored as the group account of the rule's dimensions.
        assertEquals(202L, rules.get(0).getDynamicObjectCollection("dimentions").get(0).getLong("groupaccount"));
        List<kd.bos.dataentity.entity.DynamicObject> groups = Store.find("eb_bgcontrolrulegroup", null, null, 0);
        assertEquals(1, groups.size());
        // The rule is linked to the newly saved group by its id.
        assertEquals(rules.get(0).getLong("group"), groups.get(0).getLong("id"));
        assertEquals("G1", groups.get(0).getString("groupname"));
    }

    /**
     * Returns a new array holding a followed by b. Neither input is changed.
     */
    private static String[] concat(String[] a, String... b) {
        String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Test
    void aFlexibilityCoefficientOutOfRangeIsRefused() throws Exception {
        Store.clear();
        // A coefficient of 0.00 is refused with the tip, and no rule is saved.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                RuleControlAddNewPlugin.class.getName(), "eb_addbgcontrolrule", "eb", MODEL, "model=1", "pageState=add", "bussmodel=0",
                "init:coefficient=0.00", "change:mulquota=[@epm_accountmembertree:202]", "click:bar_save");
        assertTrue(shown.contains("[tip] 请按要求填写“柔性系数”。"), shown.toString());
        assertTrue(Store.find("eb_bgcontrolrulemain", null, null, 0).isEmpty());
    }

    @Test
    void theSelectedRuleIsDeletedAfterTheConfirm() throws Exception {
        Store.clear();
        // Only rule 62 is selected, so after Yes only rule 61 is left.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                RuleControlListPlugin.class.getName(), "eb_rulecontrol", "eb", MODEL, "data:src/test/resources/runner/control/rules.txt", "model=1",
                "select:62", "item:bardelete", "confirm:Yes");
        assertTrue(shown.contains("[confirm] 系统将删除选中的记录，请确认。") && shown.contains("[success] 删除成功"), shown.toString());
        assertEquals(List.of(61L), Store.find("eb_bgcontrolrulemain", null, null, 0).stream().map(o -> o.getLong("id"))
                .collect(java.util.stream.Collectors.toList()));
    }

    /** Rule R02 allotted to organisations: Head office, which R03 on the same account holds, is refused on the error page; Branch is allotted. */
    @Test
    void anOrganisationHeldByARuleOnTheSameAccountIsNotAllotted() throws Exception {
        Store.clear();
        // The first allotment picks Head office (102) and Branch (103) and ends on the error page.
        // After back, a second allotment picks Branch alone.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                RuleControlListPlugin.class.getName(), "eb_rulecontrol", "eb", MODEL, "data:src/test/resources/runner/control/rules.txt",
                "data:src/test/resources/runner/control/ruleallot.txt", "model=1", "select:62", "item:barallot", "closed:orgSelect=records:eb_rangef7row:102,103",
                "child:kd.epm.eb.formplugin.ErrorInfoFormPlugin", "back:", "select:62", "item:barallot", "closed:orgSelect=records:eb_rangef7row:103");
        // The error text is a numbered entry for Head office and Revenue, ended by a newline.
        assertTrue(shown.contains("[value] errortextarea = 1、[组织：Head office，科目：Revenue,已分配不带自定义维度成员的控制方式，请检查]\n"), shown.toString());
        // The first success line is the second allotment's, so the first allotment reports no
        // success.
        assertEquals("[success] 分配成功", shown.stream().filter(l -> l.startsWith("[success]")).findFirst().orElse(null));
        // Exactly one row, for Branch (103), is allotted to rule 62. Head office is never
        // allotted.
        assertEquals(List.of(103L), Store.find("eb_ocntrolrule_allotorg", new kd.bos.orm.query.QFilter("controlrulemainid", "=", 62L), null, 0).stream()
                .map(o -> o.getLong("allotedorg")).collect(java.util.stream.Collectors.toList()));
    }

    /** A saved rule of business model 5 opened from the list for editing: a coefficient of 0 refused, 1.50 saved into rule 61. */
    @Test
    void aSavedRuleIsEditedFromTheList() throws Exception {
        Store.clear();
        // The first save, with coefficient 0.00, is refused and the form stays open. The second,
        // with 1.50, returns editSuccess, and the list then shows its success as the last line.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                RuleControlListPlugin.class.getName(), "eb_rulecontrol", "eb", MODEL, "data:src/test/resources/runner/control/bizmodel.txt",
                "data:src/test/resources/runner/control/rules.txt", "model=1", "select:61", "item:baredit", "child:" + RuleControlAddNewPlugin.class.getName(),
                "change:coefficient=0.00", "click:bar_save", "change:coefficient=1.50", "click:bar_save", "back:");
        assertTrue(shown.contains("[tip] 请按要求填写“柔性系数”。") && shown.contains("[return data] editSuccess"), shown.toString());
        assertEquals("[success] 修改成功", shown.get(shown.size() - 1));
        kd.bos.dataentity.entity.DynamicObject rule = Store.byId("eb_bgcontrolrulemain", 61L);
        // The coefficient changes while the business model and the account are kept.
        assertEquals(List.of("1.50", 5L, 202L), List.of(rule.getBigDecimal("coefficient").toPlainString(), rule.getLong("bussmodel"),
                rule.getDynamicObjectCollection("accounts").get(0).getLong("account")));
    }

    /**
     * The import template (the model's and the business model's numbers and the rule columns) and a workbook of two rules
     * made on it: both rules saved for the model (a BGMD model) and its business model with their account (one of the business
     * model's data set), period classification, control type, coefficient and beyond flag; a workbook of another format refused.
     */
    @Test
    void twoRulesAreImportedFromTheTemplatesWorkbook() throws Exception {
        Store.clear();
        // The template is downloaded first, and the workbook is then uploaded and confirmed.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(RuleControlImportPlugin.class.getName(),
                "eb_rulecontrolimport", "eb", MODEL, "data:src/test/resources/runner/control/bizmodel.txt", "model=1L", "bussmodel=5L", "click:btndownload",
                "upload:attachmentpanelap=src/test/resources/runner/control/ruleimport.xlsx", "click:btnok");
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[client action] download ")), shown.toString());
        assertTrue(shown.contains("[return data] success") && shown.contains("[close] eb_rulecontrolimport"), shown.toString());
        // Sorting by coefficient puts the 1.00 rule first and the 1.20 rule second.
        List<kd.bos.dataentity.entity.DynamicObject> rules = Store.find("eb_bgcontrolrulemain", null, "coefficient", 0);
        assertEquals(2, rules.size(), rules.toString());
        assertEquals(List.of(1L, 5L), List.of(rules.get(0).getLong("model"), rules.get(0).getLong("bussmodel")));
        // The first rule has period classification 0, control type 0 and no beyond flag.
        assertEquals(List.of("1.00", "0", "0", false), List.of(rules.get(0).getBigDecimal("coefficient").toPlainString(),
                rules.get(0).getString("periodclassify"), rules.get(0).getString("controltype"), rules.get(0).getBoolean("isbeyond")));
        // The second rule has control type 1 and the beyond flag set.
        assertEquals(List.of("1.20", "1", true), List.of(rules.get(1).getBigDecimal("coefficient").toPlainString(),
                rules.get(1).getString("controltype"), rules.get(1).getBoolean("isbeyond")));
        assertEquals(202L, rules.get(1).getDynamicObjectCollection("accounts").get(0).getLong("account"));

        Store.clear();
        // The Store is cleared again. The workbook in another format is refused by an exception on
        // the click, and no rule is saved.
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(RuleControlImportPlugin.class.getName(),
                "eb_rulecontrolimport", "eb", MODEL, "model=1L", "bussmodel=0L",
                "upload:attachmentpanelap=src/test/resources/runner/platform/bailorg.xlsx", "click:btnok");
        assertTrue(shown.contains("[exception] click: 上传的文件格式不正确，请下载正确格式的模板。"), shown.toString());
        assertTrue(Store.find("eb_bgcontrolrulemain", null, null, 0).isEmpty());
    }

    /** The second rule's account code (E02) is no account of the model: the first rule is imported, the error file names it. */
    @Test
    void aRuleOnAnUnknownAccountIsReportedInTheErrorFile() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(RuleControlImportPlugin.class.getName(),
                "eb_rulecontrolimport", "eb", MODEL, "data:src/test/resources/runner/control/bizmodel.txt", "model=1L", "bussmodel=5L",
                "upload:attachmentpanelap=src/test/resources/runner/control/ruleimport-badaccount.xlsx", "click:btnok");
        // A partial import ends on the tip. The error file's download is the line just before it.
        assertEquals("[tip] 部分导入出错，详细信息请查看文件。", shown.get(shown.size() - 1));
        String url = shown.get(shown.size() - 2).substring("[client action] download ".length());
        try (org.apache.poi.ss.usermodel.Workbook errors = org.apache.poi.ss.usermodel.WorkbookFactory.create(
                kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            // The error is in the first cell of the last row of the first sheet.
            String error = errors.getSheetAt(0).getRow(errors.getSheetAt(0).getLastRowNum()).getCell(0).getStringCellValue();
            assertTrue(error.contains("E02"), error);
        }
        // Only the first rule is saved. The rule with the bad account is not.
        assertEquals(1, Store.find("eb_bgcontrolrulemain", null, null, 0).size());
    }

    @Test
    void editingOrDeletingNeedsASelectedRule() throws Exception {
        Store.clear();
        // No data is loaded and no row is selected. Edit reports this as an exception, while
        // delete shows a tip.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                RuleControlListPlugin.class.getName(), "eb_rulecontrol", "eb", "model=1001", "item:baredit", "item:bardelete");
        assertTrue(shown.contains("[value] model = 1001"), shown.toString());
        assertTrue(shown.contains("[exception] itemClick: 请选择一行记录进行修改。"), shown.toString());
        assertTrue(shown.contains("[tip] 请先选择行"), shown.toString());
    }

    /** A group rule edited from the list (baredit opens the group editor): a coefficient of 0 is refused, 1.50 is saved into the rule, the others kept. */
    @Test
    void aGroupRuleIsEditedFromTheList() throws Exception {
        Store.clear();
        // Rule 63 is in group 64, so edit opens the group editor. The 0.00 save is refused, and
        // the 1.50 save closes the editor.
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(
                RuleControlListPlugin.class.getName(), "eb_rulecontrol", "eb", "data:src/test/resources/runner/shared/model.txt", "data:src/test/resources/runner/control/bizmodel.txt",
                "data:src/test/resources/runner/control/rules.txt", "data:src/test/resources/runner/control/rulegroup.txt", "model=1", "select:63", "item:baredit",
                "child:" + ControlRuleGroupAddPlugin.class.getName(), "change:coefficient=0.00", "click:bar_save", "change:coefficient=1.50", "click:bar_save", "back:");
        assertTrue(shown.contains("[tip] 请按要求填写“柔性系数”。") && shown.contains("[close] eb_controlrulegroupaddnew"), shown.toString());
        assertEquals("1.50", Store.byId("eb_bgcontrolrulemain", 63L).getBigDecimal("coefficient").toPlainString());
        assertEquals(64L, Store.byId("eb_bgcontrolrulemain", 63L).getLong("group"));
        // Rule 61, outside the group, keeps its coefficient of 1.00.
        assertEquals("1.00", Store.byId("eb_bgcontrolrulemain", 61L).getBigDecimal("coefficient").toPlainString());
    }
}
