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

    public void setId(Long longValue) {
    }

    public void setNumber(Object number) {
    }

    public void setName(Object string) {
    }

    public void setRefObj(BasedataPojo acctOrgObj) {
    }

    public void setLeaf(Object empty) {
    }
}
