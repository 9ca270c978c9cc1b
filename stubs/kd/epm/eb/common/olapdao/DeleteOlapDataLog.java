// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.common.olapdao;

public class DeleteOlapDataLog {

    public static DeleteOlapDataLog getInstance() {
        return new DeleteOlapDataLog();
    }

    public String getLogTable(Long modelId) {
        return null;
    }
}
