// Stand-in, not the real class: only what this project calls; a status's value is that of the OperationStatus of its name.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT;

    public int getValue() {
        return OperationStatus.valueOf(name()).getValue();
    }
}
