// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.orm;

public class EbDataset {

    private String nameString;
    private Long idLong;
    private String numberString;
    private Long bizmodelidLong;

    public String getNameString() {
        return nameString;
    }

    public Long getIdLong() {
        return idLong;
    }

    public String getNumberString() {
        return numberString;
    }

    public Long getBizmodelidLong() {
        return bizmodelidLong;
    }
}
