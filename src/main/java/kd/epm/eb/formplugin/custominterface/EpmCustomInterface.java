package kd.epm.eb.formplugin.custominterface;

public class EpmCustomInterface {

    public boolean isCheckOrg() {
        return false;
    }
}
