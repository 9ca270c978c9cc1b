// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.algo;

public class JoinDataSet {

    public JoinDataSet on(String leftField, String rightField) {
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        return this;
    }

    public DataSet finish() {
        return null;
    }
}
