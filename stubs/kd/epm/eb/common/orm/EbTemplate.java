// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.orm;

public class EbTemplate {

    private String numberString;
    private String nameString;

    public String getNumberString() {
        return numberString;
    }

    public String getNameString() {
        return nameString;
    }
}
