// Stand-in, not the real class: only what this project calls; a dimension group of a model's permission setting (a row of its
// eb_permdimgroup record): its name and dimensions.
package kd.epm.eb.common.permission.pojo;

import java.util.List;
import java.util.stream.Collectors;
import kd.epm.eb.common.pojo.BasedataPojo;

public class PermDimGroup {

    private String name;

    private List<BasedataPojo> dimGroup;

    public PermDimGroup() {
    }

    public PermDimGroup(String name, List<BasedataPojo> dimGroup) {
        this.name = name;
        this.dimGroup = dimGroup;
    }

    public String getName() {
        return name;
    }

    public String getDimShortNumStr() {
        return null;
    }

    public List<String> getDimNums() {
        return dimGroup == null ? null : dimGroup.stream().map(BasedataPojo::getNumber).collect(Collectors.toList());
    }

    public List<BasedataPojo> getDimGroup() {
        return dimGroup;
    }

    public Long getId() {
        return null;
    }
}
