// Stand-in, not the real class: only what this project calls, with plain defaults; made from an eb_custompropertyvalue record (MemberPropCache):
// its id, number and name.
package kd.epm.eb.common.entity.property;

public class CustomPropertyValue {

    private Long id;
    private String number;
    private String name;

    public CustomPropertyValue(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public Integer getDseq() {
        return null;
    }



    public String getName() {
        return name;
    }

    public CustomProperty getProp() {
        return null;
    }

    public String getNumber() {
        return number;
    }

    public Object getLongNumber() {
        return null;
    }
}
