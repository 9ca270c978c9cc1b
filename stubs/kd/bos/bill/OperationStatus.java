// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.bill;

public enum OperationStatus {
    VIEW, ADDNEW, EDIT;

    public int getValue() {
        return ordinal();
    }
}
