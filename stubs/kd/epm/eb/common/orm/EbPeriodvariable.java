// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.orm;

public class EbPeriodvariable {

    public Object getIdLong() {
        return null;
    }

    public Object getGrouptypeString() {
        return null;
    }

    public CharSequence getNameString() {
        return null;
    }

    public Object getNumberString() {
        return null;
    }
}
