// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.workflow.service.archive;

import kd.bos.form.IFormView;

public class ArchiveFormService {

    public static ArchiveFormService create() {
        return null;
    }

    public boolean isArchiveDBInView(IFormView view) {
        return false;
    }
}
