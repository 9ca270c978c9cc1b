// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.userremember.entity;

public class UserRememberEntity {

    public String getValue() {
        return null;
    }
}
