// Stand-in, not the real class: the id, number, name and order of a cached model, dimension or member.
package kd.epm.eb.common.cache.impl;

public class BaseCache {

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
