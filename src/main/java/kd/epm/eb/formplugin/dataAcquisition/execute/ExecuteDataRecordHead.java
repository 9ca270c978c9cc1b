package kd.epm.eb.formplugin.dataAcquisition.execute;

public class ExecuteDataRecordHead {

    public Object heads;

    public ExecuteDataRecordHead() {
    }
}
