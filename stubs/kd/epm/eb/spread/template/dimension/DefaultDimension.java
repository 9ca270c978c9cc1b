// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.dimension;

public class DefaultDimension implements IDimension {

    public DefaultDimension() {
    }

    public DefaultDimension(long value, String string, String dimNumber, int value2, String entryEntity) {
    }

    public DefaultDimension(Object object, Object string, Object dimNumber, Object integer) {
    }

    public DefaultDimension(Long longValue, String string, String string2, Integer integer, String string3) {
    }

    public void setName(Object name) {
    }

    public void setNumber(Object number) {
    }

    public String getNumber() {
        return null;
    }
}
