// Stand-in, not the real class: only what this project calls; keeps what is set (a cell of the version comparison: its
// members' text, sequences, values, notes, metric data type, precision and data unit) and gives it back; build reads a
// bgm_versioncontrastreport row (VersionConstrastData.queryFields, and unit and precision where it has them); newInstance creates an empty copy.
package kd.epm.eb.common.versionconstrast;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.DataUnitEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;

public class VersionConstrastSimpleData {

    private Long id;
    private int rowSeq;
    private int colSeq;
    private String member;
    private String fullMember;
    private String curNote;
    private String targetNote;
    protected String curValue;
    protected String targetValue;
    private int precision;
    private DataUnitEnum unit;
    private MetricDataTypeEnum metricDataType;
    private Long metricId;

    public VersionConstrastSimpleData() {
    }

    public void setPrecision(Integer precision) {
        this.precision = precision == null ? 0 : precision;
    }

    public void setUnit(Object unit) {
        this.unit = unit instanceof String ? DataUnitEnum.valueOf((String) unit) : (DataUnitEnum) unit;
    }

    public DataUnitEnum getUnit() {
        return unit;
    }

    public MetricDataTypeEnum getMetricDataType() {
        return metricDataType;
    }

    public int getPrecision() {
        return precision;
    }

    public void build(DynamicObject obj) {
        setId(obj.getLong("id"));
        setMember(obj.getString("member"));
        setFullMember(obj.getString("fullmember"));
        setRowSeq(obj.getInt("rowseq"));
        setColSeq(obj.getInt("colseq"));
        curValue = obj.getString("curvalue");
        targetValue = obj.getString("targetvalue");
        setCurNote(obj.getString("curnote"));
        setTargetNote(obj.getString("targetnote"));
        metricId = obj.getLong("metric");
        setUnit(DataUnitEnum.getEnumByIndex(obj.get("unit"))); // a row saved with its unit's index and precision (the export's query)
        setPrecision(obj.get("precision") == null ? null : obj.getInt("precision"));
    }

    public Long getMetricId() {
        return metricId;
    }

    public void setMetricId(Long metricId) {
        this.metricId = metricId;
    }

    public void setMetricDataType(Object byIndex) {
        this.metricDataType = byIndex instanceof String ? MetricDataTypeEnum.valueOf((String) byIndex) : (MetricDataTypeEnum) byIndex;
    }

    public boolean isDynamicrow() {
        return false;
    }

    public Long getId() {
        return id;
    }

    public String getCurValue() {
        return curValue;
    }

    public String getTargetValue() {
        return targetValue;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setRowSeq(int x) {
        this.rowSeq = x;
    }

    public int getRowSeq() {
        return rowSeq;
    }

    public void setColSeq(int y) {
        this.colSeq = y;
    }

    public int getColSeq() {
        return colSeq;
    }

    public void setMember(Object member) {
        this.member = member == null ? null : member.toString();
    }

    public String getMember() {
        return member;
    }

    public void setFullMember(String fullMember) {
        this.fullMember = fullMember;
    }

    public String getFullMember() {
        return fullMember;
    }

    public void setCurNote(Object curNote) {
        this.curNote = curNote == null ? null : curNote.toString();
    }

    public void setTargetNote(String targetNote) {
        this.targetNote = targetNote;
    }

    public String getCurNote() {
        return curNote;
    }

    public String getTargetNote() {
        return targetNote;
    }

    /** A new, empty object of the same class (stand-in: by its no-argument constructor). */
    public VersionConstrastSimpleData newInstance() {
        try {
            return getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
