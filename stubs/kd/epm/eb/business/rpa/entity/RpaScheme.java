// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.rpa.entity;

public class RpaScheme {

    public Object getFileType() {
        return null;
    }

    public CharSequence getRpaProcess() {
        return null;
    }

    public Object getRpaRobot() {
        return null;
    }
}
