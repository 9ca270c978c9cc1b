// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.orm;

public class EbPeriodvariable {
    private Long dimensionidLong;

    private Long idLong;
    private String grouptypeString;
    private String nameString;
    private String numberString;

    public Long getIdLong() {
        return idLong;
    }

    public String getGrouptypeString() {
        return grouptypeString;
    }

    public String getNameString() {
        return nameString;
    }

    public String getNumberString() {
        return numberString;
    }

    public Long getDimensionidLong() {
        return dimensionidLong;
    }
}
