// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.orm;

public class EbBusinessmodel {

    private String nameString;
    private Long idLong;

    public String getNameString() {
        return nameString;
    }

    public Long getIdLong() {
        return idLong;
    }
}
