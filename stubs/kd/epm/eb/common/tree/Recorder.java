// Stand-in, not the real class: holds one value that lambdas can read and replace.
package kd.epm.eb.common.tree;

public class Recorder<T> {

    private T record;

    public Recorder() {
    }

    public Recorder(T record) {
        this.record = record;
    }

    public void setRecord(T record) {
        this.record = record;
    }

    public T getRecord() {
        return record;
    }
}
