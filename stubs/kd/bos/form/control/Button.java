// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control;

import kd.epm.eb.formplugin.analyze.DiffExpressionEditPlugin;
import kd.epm.eb.formplugin.applybill.BgApplyBillDataInitListPlugin;
import kd.epm.eb.formplugin.applybill.util.ApplyDataCompareToolPlugin;
import kd.epm.eb.formplugin.combinoffset.OffsetExcuteReportPlugin;
import kd.epm.eb.formplugin.datalock.bgmddatalockcase.CaseButtonControl;
import kd.epm.eb.formplugin.datalock.bgmddatalockcase3.DataLockEntityPlugin3;
import kd.epm.eb.formplugin.dimension.customproperty.CustomPropertySetPlugin;
import kd.epm.eb.formplugin.task.BgTaskSubmitDetailPlugin;

public class Button {

    public Button() {
    }

    public void addClickListener(DataLockEntityPlugin3 dataLockEntityPlugin3) {
    }

    public void click() {
    }

    public void setKey(Object key) {
    }

    public void setView(Object view) {
    }

    public void addClickListener(CaseButtonControl caseButtonControl) {
    }

    public String getKey() {
        return null;
    }

    public void addClickListener(BgTaskSubmitDetailPlugin bgTaskSubmitDetailPlugin) {
    }

    public void addClickListener(OffsetExcuteReportPlugin offsetExcuteReportPlugin) {
    }

    public void addClickListener(ApplyDataCompareToolPlugin applyDataCompareToolPlugin) {
    }

    public void addClickListener(BgApplyBillDataInitListPlugin bgApplyBillDataInitListPlugin) {
    }

    public void addClickListener(DiffExpressionEditPlugin diffExpressionEditPlugin) {
    }

    public String getOperationKey() {
        return null;
    }

    public void addClickListener(CustomPropertySetPlugin customPropertySetPlugin) {
    }
}
