// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.olapdao;

public class DeleteOlapDataLog {

    public static DeleteOlapDataLog getInstance() {
        return null;
    }

    public String getLogTable(Long modelId) {
        return null;
    }
}
