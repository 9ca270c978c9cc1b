// Stand-in, not the real class: the id, number, name and order of a cached model, dimension or member (serializable, as
// pages keep dimensions in their page cache).
package kd.epm.eb.common.cache.impl;

public class BaseCache implements java.io.Serializable {

    protected Long id;
    protected String number;
    protected String name;
    protected int seq;

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public int getSeq() {
        return seq;
    }
}
