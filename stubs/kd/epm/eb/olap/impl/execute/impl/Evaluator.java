// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.impl.execute.impl;

public class Evaluator {

    public Evaluator() {
    }

    public Evaluator(String _partDimension, Object ruleDto, Object modelCache, String[] dimensionNums, Object dataSet) {
    }

    public void clearCollect() {
    }
}
