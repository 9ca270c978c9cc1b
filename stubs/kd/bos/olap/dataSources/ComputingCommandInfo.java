// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.olap.dataSources;

public class ComputingCommandInfo {

    public ComputingCommandInfo() {
    }

    public java.util.List<FelLambdaExpressionItem> getExpressionItems() {
        return null;
    }

    public void setMainMeaName(Object field) {
    }

    public void setMainDimName(Object number) {
    }

    public void addFilter(Object key, Object strings) {
    }
}
