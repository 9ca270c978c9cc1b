package kd.epm.eb.formplugin.bizRuleGroup2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** The rule variable page: the add button sets each selected row to the budget period dimension with its variable @BaseY. */
class BizRuleVariablePluginTest {

    @Test
    void addKeepsTheVariableOfEachSelectedRow() throws Exception {
        Store.clear();
        List<String> shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(BizRuleVariablePlugin.class.getName(),
                "eb_bizrulevariable", "eb", "data:src/test/resources/runner/rules/rulevariables.txt", "model=1L",
                "basedata:dimension=epm_dimension", "basedata:variablenumber=eb_periodvariable",
                "init:entryentity[0].dimension=@epm_dimension:11", "init:entryentity[0].variablenumber=@eb_periodvariable:462",
                "init:entryentity[1].dimension=@epm_dimension:11", "init:entryentity[1].variablenumber=@eb_periodvariable:462",
                "rows:entryentity=0,1", "click:btn_add");
        int second = shown.indexOf("[value] dimension[1] = 40");
        assertTrue(second > 0, shown.toString());
        // the second row's dimension change clears that row only: the first row keeps its @BaseY
        assertFalse(shown.subList(second, shown.size()).stream().anyMatch(l -> l.startsWith("[value] variablenumber[0] =")), shown.toString());
        assertTrue(shown.get(shown.size() - 3).startsWith("[value] variablenumber[1] = eb_periodvariable{id=461,"), shown.toString());
    }
}
