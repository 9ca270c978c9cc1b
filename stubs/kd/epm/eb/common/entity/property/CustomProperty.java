// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.entity.property;

public class CustomProperty {

    public Integer getDseq() {
        return null;
    }


    public String getNumber() {
        return null;
    }

    public Object getDimId() {
        return null;
    }

    public Long getId() {

        return null;
    }

    public String getName() {
        return null;
    }
}
