package kd.epm.eb.formplugin.executeanalyse;

public interface AnalyseCommonMethod {
}
