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
import org.junit.jupiter.api.Test;

/** Job 85: the member-filter step of the function guide, opened in the guide as its child page. */
class MemberFilterStepPluginTest {

    /**
     * Members and two filter conditions picked on the step, the guide's next step and back: the reopened step gets its
     * conditions back and its range rows are locked (and its range kept, so a second row of the same dimension is refused);
     * without conditions they stay open.
     */
    @Test
    void theStepKeepsItsConditionsOverNextAndBack() throws Exception {
        List<String> shown = run("change:filterconditionentity[0].source=61L", "change:filterconditionentity[0].compare=62L",
                "change:filterconditionentity[1].connector=|", "change:filterconditionentity[1].source=63L");
        assertTrue(shown.contains("[value] memberrangeshow[0] = Head office,Entity的ALL"), String.join("\n", shown));
        assertTrue(shown.stream().anyMatch(s -> s.startsWith("[show form] FormShowParameter{formId=showsetting")));
        List<String> reopened = shown.subList(shown.lastIndexOf("[event] confirm:Yes"), shown.size());
        assertTrue(reopened.containsAll(List.of("[value] source[0] = 61L", "[value] compare[0] = 62L", "[value] source[1] = 63L",
                "[value] connector[1] = |", "[enable] false: dimension (row -1)")), String.join("\n", reopened));
        assertEquals("[tip] 请勿重复设置相同的维度。", shown.get(shown.size() - 1));

        shown = run();
        assertTrue(shown.stream().noneMatch(l -> l.startsWith("[failed]")) && !shown.contains("[enable] false: dimension (row -1)"), String.join("\n", shown));
        assertEquals("[tip] 请勿重复设置相同的维度。", shown.get(shown.size() - 1));
    }

    /** The guide with its member-filter step: a range picked, these conditions entered, next and back, the step reopened. */
    static List<String> run(String... conditions) throws Exception {
        String step = "child:" + MemberFilterStepPlugin.class.getName();
        List<String> args = new java.util.ArrayList<>(List.of(AnalyseReportFunctionPlugin.class.getName(), "eb_rptfunction", "eb",
                "data:src/test/resources/runner/p9/reportfunc.txt", "model=1L", "bizmodel=2L",
                "init:type=kd.epm.eb.common.analysereport.pojo.functions.OrderFunction", step, "change:membrangeentity[0].dimension=Entity",
                "rows:membrangeentity=0", "click:memberrangeshow", "closed:selectRangeMemb=records:eb_rangef7row:111,112"));
        args.addAll(List.of(conditions));
        args.addAll(List.of("back:", "item:nextstep", "item:prestep", "confirm:Yes", step, "change:membrangeentity[1].dimension=Entity", "back:"));
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args.toArray(new String[0]));
    }
}
