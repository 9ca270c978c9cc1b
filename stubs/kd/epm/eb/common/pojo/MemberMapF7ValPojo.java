// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class MemberMapF7ValPojo {

    private String name;
    private String number;
    private Long id;
    private boolean leaf;
    private BasedataPojo refObj;

    public MemberMapF7ValPojo() {
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Long getId() {
        return id;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public BasedataPojo getRefObj() {
        return refObj;
    }

    public MemberMapF7ValPojo setId(Long id) {
        this.id = id;
        return this;
    }

    public MemberMapF7ValPojo setNumber(String number) {
        this.number = number;
        return this;
    }

    public MemberMapF7ValPojo setName(String name) {
        this.name = name;
        return this;
    }

    public MemberMapF7ValPojo setRefObj(BasedataPojo acctOrgObj) {
        this.refObj = acctOrgObj;
        return this;
    }

    public MemberMapF7ValPojo setLeaf(boolean empty) {
        this.leaf = empty;
        return this;
    }
}
