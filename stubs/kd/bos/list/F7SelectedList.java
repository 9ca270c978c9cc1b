// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.list;

import java.util.List;
import java.util.function.Function;
import kd.epm.eb.formplugin.memberedit.DimensionMemberBaseEdit;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractSelectedF7;
import kd.epm.eb.formplugin.task.BgTaskSupervisionRemindPlugin;
import kd.epm.eb.formplugin.template.DimPropertySetting;
import kd.epm.eb.formplugin.template.templateview.FixTemplateHyperLinkF7Plugin;

public class F7SelectedList {

    public void addF7SelectedListRemoveListener(DimensionMemberBaseEdit dimensionMemberBaseEdit) {
    }

    public void addF7SelectedListRemoveAllListener(DimensionMemberBaseEdit dimensionMemberBaseEdit) {
    }

    public void removeAllItems() {
    }

    public void addItems(List valueTextItems) {
    }

    public void addF7SelectedListRemoveAllListener(Function function) {
    }

    public void addF7SelectedListRemoveListener(Function function) {
    }

    public void addF7SelectedListRemoveListener(BgTaskSupervisionRemindPlugin bgTaskSupervisionRemindPlugin) {
    }

    public void addF7SelectedListRemoveAllListener(BgTaskSupervisionRemindPlugin bgTaskSupervisionRemindPlugin) {
    }

    public void addF7SelectedListRemoveListener(AbstractSelectedF7 abstractSelectedF7) {
    }

    public void addF7SelectedListRemoveAllListener(AbstractSelectedF7 abstractSelectedF7) {
    }

    public void addF7SelectedListRemoveListener(FixTemplateHyperLinkF7Plugin fixTemplateHyperLinkF7Plugin) {
    }

    public void addF7SelectedListRemoveAllListener(FixTemplateHyperLinkF7Plugin fixTemplateHyperLinkF7Plugin) {
    }

    public void addF7SelectedListRemoveListener(DimPropertySetting dimPropertySetting) {
    }

    public void addF7SelectedListRemoveAllListener(DimPropertySetting dimPropertySetting) {
    }
}
