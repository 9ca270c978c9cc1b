// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.mvc.list;

public class QueryResult {

    public void setCollection(kd.bos.dataentity.entity.DynamicObjectCollection collection) {
    }

    public void setBillDataCount(int billDataCount) {
    }


    public void setDataCount(int dataCount) {
    }
}
