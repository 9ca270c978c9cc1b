// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class ImportCheckPojo {

    public ImportCheckPojo() {
    }

    public ImportCheckPojo setImportPojo(ImportPojo importPojo) {
        return this;
    }

    public ImportCheckPojo setFormView(Object view) {
        return this;
    }
}
