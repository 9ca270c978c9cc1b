/*
 * Holds one version comparison record: its id, report id, current and target version and data type
 * members, display unit and precision, and the GPT text with its completion flag and task process
 * id. The of method builds an instance from a DynamicObject, mapping the referenced members
 * through getMember and copying the stored GPT text. Unit, precision, completion flag and task id
 * keep their defaults there. The GPT text grows through newLineGptResult and appendGptResult.
 */
package kd.epm.eb.formplugin.versionconstrast;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.DataUnitEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.StringUtils;

public class VersionConstrastPojo implements Serializable {

    private static final long serialVersionUID = 4349107146580046421L;

    private Long id = null;
    public final Long getId() {
        return id;
    }
    public final void setId(Long id) {
        this.id = id;
    }


    //报表ID
    private Long reportId = null;
    public Long getReportId() {
        return reportId;
    }
    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    //当前填报版本
    private Member curVersion = null;
    public Member getCurVersion() {
        return curVersion;
    }
    public void setCurVersion(Member curVersion) {
        this.curVersion = curVersion;
    }

    //当前填报数据类别
    private Member curDataType = null;
    public Member getCurDataType() {
        return curDataType;
    }
    public void setCurDataType(Member curDataType) {
        this.curDataType = curDataType;
    }

    //填报版本
    private Member targetVersion = null;
    public Member getTargetVersion() {
        return targetVersion;
    }
    public void setTargetVersion(Member targetVersion) {
        this.targetVersion = targetVersion;
    }

    //填报数据类别
    private Member targetDataType = null;
    public Member getTargetDataType() {
        return targetDataType;
    }
    public void setTargetDataType(Member targetDataType) {
        this.targetDataType = targetDataType;
    }

    //数据单位
    private DataUnitEnum unit = DataUnitEnum.YUAN;

    public DataUnitEnum getUnit() {
        return unit;
    }

    public void setUnit(DataUnitEnum unit) {
        this.unit = unit;
    }

    //小数位
    private int precision = 2;

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    //GPT是否结束
    private boolean isGptEnd = true;
    public void setGptEnd(boolean isGptEnd) {
        this.isGptEnd = isGptEnd;
    }
    public boolean isGptEnd() {
        return isGptEnd;
    }

    //GPT结果
    private String gptResult = null;

    public String getGptResult() {
        return gptResult;
    }

    public void setGptResult(String gptResult) {
        this.gptResult = gptResult;
    }

    /**
     * Adds a blank line only after existing text. Null or empty text stays as it is, while "A"
     * becomes "A" followed by two CRLF pairs.
     */
    public void newLineGptResult() {
        if (StringUtils.isEmpty(gptResult)) {
            return ;
        }
        this.gptResult += "\r\n\r\n";
    }

    /**
     * A null argument is ignored, and a null current text is replaced outright. After
     * newLineGptResult on "A", appending "B" yields "A", two CRLF pairs, then "B".
     */
    public void appendGptResult(String result) {
        if (result == null ) {
            return ;
        }
        this.gptResult = (this.gptResult==null?result: this.gptResult+result);
    }

    //任务ID
    private String taskProcessId = null;

    public String getTaskProcessId() {
        return taskProcessId;
    }

    public void setTaskProcessId(String taskProcessId) {
        this.taskProcessId = taskProcessId;
    }

    public static VersionConstrastPojo of(DynamicObject obj) {
        VersionConstrastPojo pojo = new VersionConstrastPojo();
        // A null source yields an instance holding only the defaults.
        if ( obj != null ) {
            pojo.setId(obj.getLong("id"));
            pojo.setReportId(obj.getLong("report.id"));
            pojo.setCurVersion(pojo.getMember(obj, "curversion"));
            pojo.setCurDataType(pojo.getMember(obj, "curdatatype"));
            pojo.setTargetVersion(pojo.getMember(obj, "targetversion"));
            pojo.setTargetDataType(pojo.getMember(obj, "targetdatatype"));
            pojo.setGptResult(obj.getString("gptresult"));
        }
        return pojo;
    }
    
    /**
     * Builds a Member from the referenced object's id, number and name. It returns null when the
     * source or the reference under propKey is absent, and it reads no instance state.
     */
    private Member getMember(DynamicObject obj, String propKey) {
    	if ( obj == null ) {return null;}
    	DynamicObject pobj = obj.getDynamicObject( propKey );
    	if ( pobj == null ) {return null;}
    	Member m  = new Member();
    	m.setId(pobj.getLong("id"));
    	m.setNumber(pobj.getString("number"));
    	m.setName(pobj.getString("name"));
    	return m;
    }
}
