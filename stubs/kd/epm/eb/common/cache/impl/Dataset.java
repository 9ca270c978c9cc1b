// Stand-in, not the real class: a data set's id, number and name (of: from its eb_dataset record or id in the runner's
// store, a list of them from an array); other members keep plain defaults.
package kd.epm.eb.common.cache.impl;

public class Dataset extends BaseCache {

    public Dataset() {
    }

    public Dataset(Object value, Object string) {
        id = value instanceof Number ? ((Number) value).longValue() : null;
        number = string == null ? null : String.valueOf(string);
    }

    public String getNumber() {
        return number;
    }

    public Long getId() {
        return id;
    }

    public void addViewIds(Object viewIds) {
    }

    public void addDimension(Object dimension) {
    }

    public String getName() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public static <T> T of(Object datasetMap) {
        if (datasetMap instanceof Object[]) { // records: their data sets
            return (T) java.util.Arrays.stream((Object[]) datasetMap).map(d -> (Dataset) of(d)).collect(java.util.stream.Collectors.toList());
        }
        kd.bos.dataentity.entity.DynamicObject rec = datasetMap instanceof kd.bos.dataentity.entity.DynamicObject
                ? (kd.bos.dataentity.entity.DynamicObject) datasetMap : kd.bos.runner.Store.byId("eb_dataset", datasetMap);
        if (rec == null) {
            return null;
        }
        Dataset dataset = new Dataset(rec.getPkValue(), rec.getString("number"));
        dataset.name = rec.getString("name");
        return (T) dataset;
    }
}
