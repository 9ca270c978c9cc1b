// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.orm;

public class EbModel {

    private Long idLong;

    public Long getIdLong() {
        return idLong;
    }

}
