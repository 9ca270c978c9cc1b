// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.events;

import kd.bos.mvc.list.ListDataProvider;
import kd.epm.eb.formplugin.centralapproval.ApproveBillAttachmentPlugin;
import kd.epm.eb.formplugin.centralapproval.ApprovePlanListPlugin;
import kd.epm.eb.formplugin.sonmodel.MainSubModelBizrulePlugin;
import kd.epm.eb.formplugin.sonmodel.MainSubModelExaminePlugin;
import kd.epm.eb.formplugin.template.TemplateListDataProvider;

public class BeforeCreateListDataProviderArgs {

    public void setListDataProvider(ListDataProvider listDataProvider) {
    }

    public Object getSource() {
        return null;
    }

    public void setListDataProvider(MainSubModelBizrulePlugin.MainSubModelBizRuleCreateListDataProvider mainSubModelBizRuleCreateListDataProvider) {
    }

    public void setListDataProvider(MainSubModelExaminePlugin.ExamineListDataProvider examineListDataProvider) {
    }

    public void setListDataProvider(ApproveBillAttachmentPlugin.MyListDataProvider myListDataProvider) {
    }

    public void setListDataProvider(ApprovePlanListPlugin.MyListDataProvider myListDataProvider) {
    }

    public void setListDataProvider(TemplateListDataProvider templateListDataProvider) {
    }
}
