// Stand-in, not the real class: only what this project calls; a plain data holder.
package kd.epm.eb.business.qinganalysis.model;

public class DimMemberDto {

    private String name;

    private String scope;

    private String number;

    private Long id;

    public DimMemberDto() {
    }

    public String getName() {
        return name;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String object) {
        this.scope = object;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String memNumber) {
        this.number = memNumber;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public void setId(Long memId) {
        this.id = memId;
    }
}
