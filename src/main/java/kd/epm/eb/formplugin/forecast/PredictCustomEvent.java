package kd.epm.eb.formplugin.forecast;

import com.alibaba.fastjson.JSONObject;
import java.util.List;
import kd.bos.form.IFormView;
import kd.epm.eb.business.forecast.model.MemberDto;
import kd.epm.eb.business.forecast.model.PredParam;
import kd.epm.eb.business.forecast.model.PredTarget;

public class PredictCustomEvent {

    public static PredictCustomEvent getInstance() {
        return null;
    }

    public void sendCleanEvent(IFormView view) {
    }

    public void sendDataSwitchEvent(IFormView view, JSONObject jsonObject) {
    }

    public void sendDataInitEvent(IFormView view, PredParam predParam) {
    }

    public void sendCloseFloatingEvent(IFormView view) {
    }

    public void sendDataUpdateRow(IFormView view, Integer rowIndex, PredTarget target) {
    }

    public void sendDataBpStartEvent(IFormView view, MemberDto memberDto) {
    }

    public void sendDataBpEndEvent(IFormView view, MemberDto memberDto) {
    }

    public void sendDataFactorsEvent(IFormView view, List factors) {
    }

    public void sendDataEvent(IFormView view, Object object, Object object2) {
    }

    public void sendCellClickData(IFormView view, JSONObject json) {
    }
}
