// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class ImportCheckPojo {

    public ImportCheckPojo() {
    }

    public void setImportPojo(ImportPojo importPojo) {
    }

    public void setFormView(Object view) {
    }
}
