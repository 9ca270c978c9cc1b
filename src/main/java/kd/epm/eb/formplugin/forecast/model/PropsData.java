package kd.epm.eb.formplugin.forecast.model;

import com.alibaba.fastjson.JSONObject;
import java.util.List;
import kd.epm.eb.business.forecast.model.MemberDto;

public class PropsData {

    public PropsData() {
    }

    public void setData(JSONObject data) {
    }

    public void setData(String filters) {
    }

    public void setData(List examineCheckReportV2s) {
    }

    public void setData(MemberDto member) {
    }

    public void setDataType(Object dataType) {
    }
}
