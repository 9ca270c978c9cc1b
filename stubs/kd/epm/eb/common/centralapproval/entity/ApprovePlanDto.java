// Stand-in, not the real class: only what this project calls, a data holder of a plan's name.
package kd.epm.eb.common.centralapproval.entity;

public class ApprovePlanDto {

    private String name;

    public ApprovePlanDto() {
    }

    public ApprovePlanDto(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
