// Stand-in, not the real class: only what this project calls; the panel holds the record's stored attachments (a page opened for a record) and the files the runner uploaded into it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {

    public void addUploadListener(kd.bos.form.control.events.UploadListener dataModelImportBillPlugin) {
        getRunnerListeners().add(dataModelImportBillPlugin);
    }

    public void bindData(ArrayList attachments) {
    }

    public void bindData(List eb_reportattachment) {
    }

    public void addBeforeUploadListener(Object bgmReportImportDataPlugin) {
    }

    public void addDownloadListener(Object attachePopupPlugin) {
    }

    public List<Map<String, Object>> getAttachmentData() {
        return getView() instanceof kd.bos.runner.RunnerView ? ((kd.bos.runner.RunnerView) getView()).uploaded(getKey()) : new java.util.ArrayList<>();
    }

    public void addOperaClickListener(Object bgApplyAuditBillPlugin) {
    }

    public void addAttachOperaBtn(List btns) {
    }

    public void setCollapse(boolean collapse) {
    }

    public void upload(List attachments) {
    }
}
