/*
 * Sends typed messages from the server side to a custom front-end control on an examine form. Each
 * public method wraps an optional payload in a new PropsData, tags it with a PropsDataType and
 * passes it to sendData, which looks up the control keyed customcontrolap on the given view and
 * sets the data on it. The class keeps no state between calls beyond its single instance from
 * getInstance, and the view must contain a CustomControl under that key for any message to go out.
 */
package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.epm.eb.business.forecast.model.MemberDto;
import kd.epm.eb.business.forecast.model.PredFactor;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV2;
import kd.epm.eb.formplugin.forecast.constant.PropsDataType;
import kd.epm.eb.formplugin.forecast.model.PropsData;

public class ExamineCustomEvent {

    private static class Holder {
        private static final ExamineCustomEvent instance = new ExamineCustomEvent();
    }

    public static ExamineCustomEvent getInstance() {
        return ExamineCustomEvent.Holder.instance;
    }

    private ExamineCustomEvent() {

    }

    //数据初始化
    public void sendDataInitEvent(IFormView formView, JSONObject data) {
        // Writes the label map from ExamineCrossI18N into the caller's own JSONObject under i18n,
        // replacing any value already there, so the init message carries keys k1 to k13 alongside
        // the other data.
        data.put("i18n", ExamineCrossI18N.getInstance().getI18NData());
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DATA_INIT);
        propsData.setData(data);
        sendData(formView, propsData);
    }

    //更新
    public void sendUpdateEvent(IFormView formView, JSONObject jsonObject) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DATA_UPDATE_ROW);
        propsData.setData(jsonObject);
        sendData(formView, propsData);
    }

    //过滤
    public void sendFiltersEvent(IFormView formView, String filters) {
        // The filter string is passed on unparsed, as the payload of a PREV_RESULT message.
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.PREV_RESULT);
        propsData.setData(filters);
        sendData(formView, propsData);
    }

    //添加批注
    public void addAnnotation(IFormView formView) {
        // The annotation add, annotation delete, data delete, export and loading-clean messages
        // carry a type and no payload.
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.ADD_ANNOTATION);
        sendData(formView, propsData);
    }

    //删除批注
    public void delAnnotation(IFormView formView) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DEL_ANNOTATION);
        sendData(formView, propsData);
    }

    //删除数据
    public void delData(IFormView formView) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DEL_DATA);
        sendData(formView, propsData);
    }

    //导出数据
    public void exportData(IFormView formView) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.EXPORT_DATA);
        sendData(formView, propsData);
    }

    //更新个别批注
    public void updateRowAnnotation(IFormView formView, List<ExamineCheckReportV2> examineCheckReportV2s) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.UPDATE_ROW_ANNOTATION);
        // The report list becomes the payload without being changed by this method.
        propsData.setData(examineCheckReportV2s);
        sendData(formView, propsData);
    }

    //点击单元格
    public void sendCellClickData(IFormView formView, JSONObject cellData) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DATA_CELL_CLICK);
        propsData.setData(cellData);
        sendData(formView, propsData);
    }

    //开始进行预测
    public void sendDataBpStartEvent(IFormView formView, MemberDto member) {
        // The start and the end of a forecast run both send the member, and differ only in
        // DATA_BP_START versus DATA_BP_END.
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DATA_BP_START);
        propsData.setData(member);
        sendData(formView, propsData);
    }

    //预测完成
    public void sendDataBpEndEvent(IFormView formView, MemberDto member) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DATA_BP_END);
        propsData.setData(member);
        sendData(formView, propsData);
    }

    //预测因子
    public void sendDataFactorsEvent(IFormView formView, List<PredFactor> factors) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DATA_FACTOR);
        propsData.setData(factors);
        sendData(formView, propsData);
    }

    //通知清除加载动画
    public void sendCleanEvent(IFormView formView) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.LOADING_CLEAN);
        sendData(formView, propsData);
    }


    /**
     * Generic form for any type that has no dedicated method; the caller picks both the
     * PropsDataType and the JSON payload.
     */
    public void sendDataEvent(IFormView formView, JSONObject dataObj, PropsDataType dataType) {
        PropsData propsData = new PropsData();
        propsData.setDataType(dataType);
        propsData.setData(dataObj);
        sendData(formView, propsData);
    }


    private void sendData(IFormView formView, PropsData data) {
        // The cast requires the control under this key to be a CustomControl; any other control
        // type throws ClassCastException here.
        CustomControl customcontrol = (CustomControl) formView.getControl("customcontrolap");
        customcontrol.setData(data);
    }

}
