// Stand-in, not the real class: only what this project calls; a cell of the version comparison with its difference, rate,
// detail and dynamic-row flags (keeps what is set); convertCurDecimal/convertTargetDecimal round a number value to the
// data's precision.
package kd.epm.eb.common.versionconstrast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import kd.bos.dataentity.entity.DynamicObject;

public class VersionConstrastData extends VersionConstrastSimpleData {

    public static String queryFields = "id,member,fullmember,rowseq,colseq,dynamicrow,detail,curvalue,targetvalue,diffvalue,diffrate,curnote,targetnote,metric";

    private String diffValue;
    private String difRate;
    private boolean detail;
    private boolean dynamicrow;

    public VersionConstrastData() {
    }

    public void setDiffValue(String diffValue) {
        this.diffValue = diffValue;
    }

    public void setDetail(boolean isDetail) {
        this.detail = isDetail;
    }

    public void convertCurDecimal() {
        curValue = round(curValue);
    }

    public void setTargetValue(String targetValue) {
        this.targetValue = targetValue;
    }

    public void convertTargetDecimal() {
        targetValue = round(targetValue);
    }

    private String round(String value) {
        if (getMetricDataType() == null || !kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum.isNumber(getMetricDataType().getIndex())
                || value == null || value.isEmpty() || "null".equals(value)) {
            return value;
        }
        return new BigDecimal(value).setScale(getPrecision(), RoundingMode.HALF_UP).toPlainString();
    }

    public void setDynamicrow(boolean dynamicrow) {
        this.dynamicrow = dynamicrow;
    }

    @Override
    public boolean isDynamicrow() {
        return dynamicrow;
    }

    public void setCurValue(Object curValue) {
        this.curValue = curValue == null ? null : curValue.toString();
    }

    public boolean isDetail() {
        return detail;
    }

    public String getDiffValue() {
        return diffValue;
    }

    public Object getDifRate() {
        return difRate;
    }

    public void setDifRate(String difRate) {
        this.difRate = difRate;
    }

    @Override
    public void build(DynamicObject obj) {
        super.build(obj);
        diffValue = obj.getString("diffvalue");
        difRate = obj.getString("diffrate");
        detail = obj.getBoolean("detail");
        dynamicrow = obj.getBoolean("dynamicrow");
    }
}
