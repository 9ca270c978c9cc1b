// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class ImportCheckPojo {

    private ImportPojo importPojo;
    private Object formView;

    public ImportCheckPojo() {
    }

    public ImportCheckPojo setImportPojo(ImportPojo importPojo) {
        this.importPojo = importPojo;
        return this;
    }

    public ImportCheckPojo setFormView(Object view) {
        this.formView = view;
        return this;
    }
    public ImportPojo getImportPojo() {
        return importPojo;
    }

    public Object getFormView() {
        return formView;
    }

}
