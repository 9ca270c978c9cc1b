// Stand-in, not the real class: only what this project calls; a decomposition step of a task (dimension number, the
// member decomposed, its status and agent), kept as JSON in the task's decdimensionjson.
package kd.epm.eb.common.decompose.entity;

public class DecDimension {

    private String dimNumber;
    private String dimMember;
    private Object status;
    private String agent;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public void setStatus(Object value) {
        status = value;
    }

    public Object getStatus() {
        return status instanceof Number ? Integer.valueOf(((Number) status).intValue()) : status;
    }

    public void setAgent(Object agent) {
        this.agent = agent == null ? null : agent.toString();
    }

    public String getDimMember() {
        return dimMember;
    }

    public void setDimMember(String dimMember) {
        this.dimMember = dimMember;
    }

    public String getAgent() {
        return agent;
    }
}
