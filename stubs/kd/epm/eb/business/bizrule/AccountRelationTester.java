// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.bizrule;

public class AccountRelationTester {

    public AccountRelationTester() {
    }

    public AccountRelationTester(boolean flag) {
    }
}
