// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.impl.bizrule.entity;

public class RuleBo {

    public Object getId() {
        return null;
    }
}
