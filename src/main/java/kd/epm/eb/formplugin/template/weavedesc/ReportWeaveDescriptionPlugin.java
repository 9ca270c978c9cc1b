/*
 * Shows a template's weave description and its attachments in a view opened from a parent page.
 * The record is found in eb_weavedescentity by the templateId custom parameter. Its text fills
 * "description". Attachments are read from the bgm_report_desc entity keyed by template id. If
 * that holds none, the record's own attachments are copied there once, read back and bound. The
 * parent view shows a loading mask on new data and hides it at the end of afterBindData, so those
 * two handlers run as a pair.
 */
package kd.epm.eb.formplugin.template.weavedesc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.utils.AttachmentHelper;

public class ReportWeaveDescriptionPlugin extends AbstractFormPlugin {

    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("close");
    }

    @Override
    public void afterCreateNewData(EventObject e){
        // The mask opened here is closed by the hideLoading call at the end of afterBindData.
        this.getView().getParentView().showLoading(ResManager.getLocaleString("加载中，请稍候。", "ICustomStatusTabAp_7", "epm-eb-formplugin"));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long templateId = getTemplateId();
        // A missing templateId gives 0 here, and when no record matches, the else branch collapses
        // the panel.
        DynamicObject weaveInfo = BusinessDataServiceHelper.loadSingle("eb_weavedescentity", "id, desc",
                new QFilter[]{new QFilter("template","=", templateId)});
        if (weaveInfo != null) {
            List<Map<String, Object>> attachments = new ArrayList<>(16);
            String desc = weaveInfo.getLocaleString("desc").getLocaleValue();
            getModel().setValue("description", desc);
            getView().updateView("description");
            // 首次汇算描述会同步到报表上
            attachments.addAll(AttachmentServiceHelper.getAttachments("bgm_report_desc", templateId,
                    "attachmentpanelap1"));
            if (CollectionUtils.isNotEmpty(attachments)) {
                // 初始化本地数据
                Map<String, Object> map = AttachmentHelper.saveToTemp(attachments, "attachmentpanelap1");
                this.getPageCache().put("TampAttCache" + getView().getPageId(), SerializationUtils.toJsonString(map));
                AttachmentHelper.addPreView(attachments);
                AttachmentPanel attachmentPanel = (AttachmentPanel)this.getControl("attachmentpanelap1");
                attachmentPanel.bindData(attachments);
            } else {
                // This branch runs only when the report key has no attachments. The weave
                // attachments are uploaded to the report key and then read back, so the panel
                // binds the stored copies rather than the source entries. On a later open the
                // first branch finds them.
                long weaveId = weaveInfo.getLong("id");
                attachments.addAll(AttachmentServiceHelper.getAttachments("eb_weavedescentity", weaveId,
                        "attachmentpanelap"));
                if (CollectionUtils.isNotEmpty(attachments)) {
                    AttachmentHelper.uploadTargetAttachments("bgm_report_desc", templateId,
                            "attachmentpanelap1", attachments);
                    List<Map<String, Object>> savedAttachments = AttachmentServiceHelper.getAttachments("bgm_report_desc", templateId,
                            "attachmentpanelap1");
                    // 初始化本地数据
                    Map<String, Object> map = AttachmentHelper.saveToTemp(savedAttachments, "attachmentpanelap1");
                    this.getPageCache().put("TampAttCache" + getView().getPageId(), SerializationUtils.toJsonString(map));
                    AttachmentHelper.addPreView(savedAttachments);
                    AttachmentPanel attachmentPanel = (AttachmentPanel)this.getControl("attachmentpanelap1");
                    attachmentPanel.bindData(savedAttachments);
                }
            }
            // At this point attachments holds either the report list or the weave list, so the
            // panel collapses only when both were empty.
            if (CollectionUtils.isEmpty(attachments)) {
                collapseAttachmentPanel();
            }
        } else {
            collapseAttachmentPanel();
        }

        this.getView().getParentView().hideLoading();
    }

    private void collapseAttachmentPanel() {
        Control attachmentControl = this.getControl("attachmentpanelap1");
        // Collapsing is skipped when the form has no attachmentpanelap1 control.
        if (attachmentControl != null) {
            AttachmentPanel attachmentPanel = (AttachmentPanel) attachmentControl;
            attachmentPanel.setCollapse(true);
        }
    }

    /**
     * 获取模板id
     */
    private Long getTemplateId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object templateId = formShowParameter.getCustomParam("templateId");
        // A missing parameter maps to 0, which matches no template in the query above.
        if (templateId == null) {
            return 0L;
        }
        return IDUtils.toLong(templateId);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String controlKey = source.getKey();
        // Only the close key is registered in registerListener, but the key is still checked
        // before closing.
        if ("close".equals(controlKey)) {
            getView().close();
        }
    }

}
