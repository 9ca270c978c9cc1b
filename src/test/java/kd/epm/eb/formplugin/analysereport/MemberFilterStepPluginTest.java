package kd.epm.eb.formplugin.analysereport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import kd.epm.eb.formplugin.analysereport.function.AnalyseReportFunctionPlugin;
import kd.epm.eb.formplugin.analysereport.function.MemberFilterStepPlugin;
import kd.epm.eb.formplugin.analysereport.function.ShowLayoutStepPlugin;
import org.junit.jupiter.api.Test;

/** Analysis reports: the member-filter step of the function guide, opened in the guide as its child page. */
class MemberFilterStepPluginTest {

    /**
     * Members and two filter conditions picked on the step, the guide's next step and back: the reopened step gets its
     * conditions back and its range rows are locked (and its range kept, so a second row of the same dimension is refused);
     * without conditions they stay open.
     */
    @Test
    void theStepKeepsItsConditionsOverNextAndBack() throws Exception {
        // Condition row 0 is source 61 compared with 62. Row 1 joins source 63 with the "|"
        // connector.
        List<String> shown = run("change:filterconditionentity[0].source=61L", "change:filterconditionentity[0].compare=62L",
                "change:filterconditionentity[1].connector=|", "change:filterconditionentity[1].source=63L");
        // The picked members 111 and 112 show as one comma-joined range text.
        assertTrue(shown.contains("[value] memberrangeshow[0] = Head office,Entity的ALL"), String.join("\n", shown));
        // The guide's next step opens the show-layout page.
        assertTrue(shown.stream().anyMatch(s -> s.startsWith("[show form] FormShowParameter{formId=showsetting")));
        // The slice starts at the confirm of the previous step, so it holds only the reopened
        // step's output.
        List<String> reopened = shown.subList(shown.lastIndexOf("[event] confirm:Yes"), shown.size());
        assertTrue(reopened.containsAll(List.of("[value] source[0] = 61L", "[value] compare[0] = 62L", "[value] source[1] = 63L",
                "[value] connector[1] = |", "[enable] false: dimension (row -1)")), String.join("\n", reopened));
        // The second Entity row is refused even with the rows locked, because the range is kept.
        assertEquals("[tip] 请勿重复设置相同的维度。", shown.get(shown.size() - 1));

        // With no conditions, the rows stay open, but the duplicate dimension is still refused.
        shown = run();
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]")) && !shown.contains("[enable] false: dimension (row -1)"), String.join("\n", shown));
        assertEquals("[tip] 请勿重复设置相同的维度。", shown.get(shown.size() - 1));
    }

    /**
     * The guide's save before the last step and its next step on a range without members are refused; with the range picked,
     * the show-layout step opens as the guide's child (a row of the filtered dimension) and the function is saved with both
     * steps and that row as its show field.
     */
    @Test
    void theGuideChecksItsStepsAndSavesTheFunction() throws Exception {
        // A "child:" step runs the next steps in that plugin as the guide's child page until
        // "back:".
        String guide = AnalyseReportFunctionPlugin.class.getName(), step = "child:" + MemberFilterStepPlugin.class.getName();
        List<String> start = List.of(guide, "eb_rptfunction", "eb", "data:src/test/resources/runner/analysis/reportfunc.txt", "model=1L",
                "bizmodel=2L", "init:type=kd.epm.eb.common.analysereport.pojo.functions.OrderFunction");
        List<String> args = new java.util.ArrayList<>(start);
        // Saving before the last step is refused, and so is going next with an Entity row that has
        // no members picked.
        args.addAll(List.of("change:number=F01", "change:name=ml:Top", "op:save", step, "change:membrangeentity[0].dimension=Entity",
                "back:", "item:nextstep"));
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
        assertTrue(shown.contains("[tip] 最后一步未设置，不可保存") && shown.contains("[tip] 维度Entity的成员范围未设置。"), String.join("\n", shown));
        assertTrue(shown.stream().noneMatch(l -> l.contains("formId=showsetting")), String.join("\n", shown));

        args = new java.util.ArrayList<>(start);
        // The row is selected before the click, so the closed selector's record 111 lands in row
        // 0.
        args.addAll(List.of(step, "change:membrangeentity[0].dimension=Entity", "rows:membrangeentity=0", "click:memberrangeshow",
                "closed:selectRangeMemb=records:eb_rangef7row:111", "back:", "item:nextstep", "child:" + ShowLayoutStepPlugin.class.getName(),
                "change:showway=TABLE", "change:showcount=int:5", "back:", "change:number=F01", "change:name=ml:Top", "op:save"));
        Store.clear();
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
        // The show field offered is the dimension of the filtered range.
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]")) && shown.contains("[value] showfields = Entity"), String.join("\n", shown));
        kd.bos.dataentity.entity.DynamicObject saved = Store.find("eb_rptfunction", null, null, -1).get(0);
        // The function is rebuilt from the saved type and step data, so this checks what the save
        // wrote, not the page state.
        kd.epm.eb.common.analysereport.pojo.functions.Function function = kd.epm.eb.common.analysereport.pojo.functions.Function.getInstance(
                kd.epm.eb.common.analysereport.constants.FunctionEnum.getFunctionEnumByFullName(saved.getString("type")));
        function.setStepData(saved.getString("allstepdata_tag"));
        kd.epm.eb.common.analysereport.pojo.functions.steps.ShowLayout layout = (kd.epm.eb.common.analysereport.pojo.functions.steps.ShowLayout)
                function.getStepData("SHOWSETTING");
        // This is the showcount of 5 entered on the show-layout step.
        assertEquals(5, layout.getShowAmount());
        assertEquals("Entity", layout.getFieldLayoutList().get(0).getShowField());
        // Record 111 of eb_rangef7row is member E01.
        assertEquals("E01", ((kd.epm.eb.common.analysereport.pojo.functions.OrderFunction) function).getMemberFilter().getMemberRanges().get(0)
                .getMemberInfoList().get(0).getMembNum());
    }

    /** The guide with its member-filter step: a range picked, these conditions entered, next and back, the step reopened. */
    static List<String> run(String... conditions) throws Exception {
        String step = "child:" + MemberFilterStepPlugin.class.getName();
        List<String> args = new java.util.ArrayList<>(List.of(AnalyseReportFunctionPlugin.class.getName(), "eb_rptfunction", "eb",
                "data:src/test/resources/runner/analysis/reportfunc.txt", "model=1L", "bizmodel=2L",
                "init:type=kd.epm.eb.common.analysereport.pojo.functions.OrderFunction", step, "change:membrangeentity[0].dimension=Entity",
                "rows:membrangeentity=0", "click:memberrangeshow", "closed:selectRangeMemb=records:eb_rangef7row:111,112"));
        args.addAll(List.of(conditions));
        // After the conditions: back to the guide, next, previous and confirm, reopen the step,
        // add a second Entity row, and back.
        args.addAll(List.of("back:", "item:nextstep", "item:prestep", "confirm:Yes", step, "change:membrangeentity[1].dimension=Entity", "back:"));
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
    }
}
