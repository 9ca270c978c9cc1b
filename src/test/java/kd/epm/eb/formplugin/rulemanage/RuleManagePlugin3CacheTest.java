package kd.epm.eb.formplugin.rulemanage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Opens the rule page as the host would; the model's dimensions and members come from the model cache. */
class RuleManagePlugin3CacheTest {

    static final String DATA = "data:src/test/resources/runner/pS/rulemodel.txt";

    static List<String> open(long businessModelId) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(RuleManagePlugin3.class.getName(),
                "eb_rulemanage", "bgbd", DATA, "kd.epm.eb.common.rule.edit.OpenRulePojo={\"typeString\":\"NEW\",\"modelIdLong\":1,\"businessModelIdLong\":"
                        + businessModelId + "}");
    }

    @Test
    void aNewRuleOffersTheModelsDimensionsAndNeedsAMetricRange() throws Exception {
        String page = String.join("\n", open(5));
        assertTrue(page.contains("\"dimensionOptionPojoList\":[{\"labelString\":\"Account\",\"valueString\":\"Account\"},"
                + "{\"labelString\":\"Metric\",\"valueString\":\"Metric\"}]"), page);
        assertTrue(page.contains("\"ruleRangePojoList\":[{\"idString\":\"30\",\"nameString\":\"Metric\",\"necessaryBoolean\":true"), page);
    }

    @Test
    void accountsOutsideTheBusinessModelsDataSetsAreRefused() throws Exception {
        List<String> shown = open(6);
        assertTrue(shown.contains("[tip] 选择的业务模型无数据集。"), shown.toString());
    }
}
