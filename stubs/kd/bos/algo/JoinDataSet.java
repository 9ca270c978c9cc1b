// Stand-in, not the real class: only what this project calls; an inner join of two data sets: the rows of both whose fields
// named by on(left, right) hold the same value, with the fields select names of each ("<field> as <name>" under that name).
package kd.bos.algo;

public class JoinDataSet {

    private DataSet left;

    private DataSet right;

    private String leftField;

    private String rightField;

    private String[] leftFields;

    private String[] rightFields;

    public JoinDataSet() {
    }

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        DataSet joined = new DataSet();
        for (Row l : left) {
            for (Row r : right) {
                if (l.get(leftField) != null && String.valueOf(l.get(leftField)).equals(String.valueOf(r.get(rightField)))) {
                    java.util.LinkedHashMap<String, Object> columns = new java.util.LinkedHashMap<>();
                    for (String f : leftFields) { // "<field> as <name>": the field under that name
                        columns.put(f.replaceAll("(?i).* as ", "").trim(), l.get(f.replaceAll("(?i) as .*", "").trim()));
                    }
                    for (String f : rightFields) { // "<field> as <name>": the field under that name
                        columns.put(f.replaceAll("(?i).* as ", "").trim(), r.get(f.replaceAll("(?i) as .*", "").trim()));
                    }
                    joined.add(new Row(columns));
                }
            }
        }
        return joined;
    }
}
