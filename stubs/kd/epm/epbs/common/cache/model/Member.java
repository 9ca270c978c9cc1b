// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.epbs.common.cache.model;

public class Member {

    public Member() {
    }

    public Member(Object id, Object number, Object name) {
    }
}
