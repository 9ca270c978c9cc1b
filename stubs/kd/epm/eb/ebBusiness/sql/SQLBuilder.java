// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.ebBusiness.sql;

public class SQLBuilder {

    public SQLBuilder() {
    }

    public SQLBuilder(String modelCubeNum) {
    }

    public void addFilter(String string, String[] strings) {
    }

    public java.util.List<Object> getFilters() {
        return null;
    }

    public void addSelectField(String string) {
    }

    public void addMeasures(Object field) {
    }
}
