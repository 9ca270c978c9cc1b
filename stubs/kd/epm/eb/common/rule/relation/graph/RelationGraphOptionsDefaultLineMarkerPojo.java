// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.relation.graph;

public class RelationGraphOptionsDefaultLineMarkerPojo {

    private Integer markerWidthInteger;
    private Integer markerHeightInteger;
    private Integer refXaxisInteger;
    private Integer refYaxisInteger;
    private String dataString;

    public RelationGraphOptionsDefaultLineMarkerPojo() {
    }

    public RelationGraphOptionsDefaultLineMarkerPojo setMarkerWidthInteger(Integer value) {
        this.markerWidthInteger = value;
        return this;
    }

    public RelationGraphOptionsDefaultLineMarkerPojo setMarkerHeightInteger(Integer value) {
        this.markerHeightInteger = value;
        return this;
    }

    public RelationGraphOptionsDefaultLineMarkerPojo setRefXaxisInteger(Integer value) {
        this.refXaxisInteger = value;
        return this;
    }

    public RelationGraphOptionsDefaultLineMarkerPojo setRefYaxisInteger(Integer value) {
        this.refYaxisInteger = value;
        return this;
    }

    public RelationGraphOptionsDefaultLineMarkerPojo setDataString(String dataString) {
        this.dataString = dataString;
        return this;
    }
    public Integer getMarkerWidthInteger() {
        return markerWidthInteger;
    }

    public Integer getMarkerHeightInteger() {
        return markerHeightInteger;
    }

    public Integer getRefXaxisInteger() {
        return refXaxisInteger;
    }

    public Integer getRefYaxisInteger() {
        return refYaxisInteger;
    }

    public String getDataString() {
        return dataString;
    }

}
