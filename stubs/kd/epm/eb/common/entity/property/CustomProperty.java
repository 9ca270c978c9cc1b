// Stand-in, not the real class: only what this project calls, with plain defaults; made from an eb_customproperty record (MemberPropCache):
// its id, number and name.
package kd.epm.eb.common.entity.property;

public class CustomProperty {

    private Long id;
    private String number;
    private String name;

    public CustomProperty(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Integer getDseq() {
        return null;
    }


    public String getNumber() {
        return number;
    }

    public Object getDimId() {
        return null;
    }

    public Long getId() {

        return id;
    }

    public String getName() {
        return name;
    }
}
