// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.ebBusiness.sql;

public class SQLBuilder {

    public SQLBuilder() {
    }

    public SQLBuilder(String modelCubeNum) {
    }

    public void addFilter(String dimNumber, String[] memberNumbers) {
    }

    public java.util.List<Object> getFilters() {
        return null;
    }

    public void addSelectField(String field) {
    }

    public void addMeasures(Object field) {
    }
}
