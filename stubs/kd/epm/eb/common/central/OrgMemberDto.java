// Stand-in, not the real class: only what this project calls; a plain holder of an org member (serializable: the pages keep it in their
// cache), made from a picked row by its id, number, name, type and viewid.
package kd.epm.eb.common.central;

public class OrgMemberDto implements java.io.Serializable {

    private Long id;
    private String number;
    private String name;
    private String type;
    private Long viewId;

    public OrgMemberDto(Object k) {
        kd.bos.dataentity.entity.DynamicObject row = (kd.bos.dataentity.entity.DynamicObject) k;
        this.id = row.getLong("id");
        this.number = row.getString("number");
        this.name = row.getString("name");
        this.type = row.getString("type");
        this.viewId = row.get("viewid") == null ? null : row.getLong("viewid");
    }

    public OrgMemberDto() {
    }

    public OrgMemberDto(Long id, String number, String name, String type, Long viewId) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.type = type;
        this.viewId = viewId;
    }

    public String getType() {
        return type;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Long getViewId() {
        return viewId;
    }
}
