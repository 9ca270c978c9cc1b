package kd.epm.eb.formplugin.rulebatch;

public class RuleBatchImportCheckFunction {
}
