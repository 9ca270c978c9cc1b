// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class MemberMapF7ValPojo {

    public MemberMapF7ValPojo() {
    }

    public String getName() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public Object getId() {
        return null;
    }

    public boolean isLeaf() {
        return false;
    }

    public BasedataPojo getRefObj() {
        return null;
    }

    public MemberMapF7ValPojo setId(Long longValue) {
        return this;
    }

    public MemberMapF7ValPojo setNumber(Object number) {
        return this;
    }

    public MemberMapF7ValPojo setName(Object string) {
        return this;
    }

    public MemberMapF7ValPojo setRefObj(BasedataPojo acctOrgObj) {
        return this;
    }

    public MemberMapF7ValPojo setLeaf(Object empty) {
        return this;
    }
}
