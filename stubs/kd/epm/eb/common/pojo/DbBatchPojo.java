// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

import java.util.ArrayList;
import kd.bos.db.DBRoute;

public class DbBatchPojo {

    private DBRoute dbRoute;
    private String sqlString;
    private ArrayList<Object> paramArrayList;

    public Object field(String... fieldNames) {
        return null;
    }

    public Object whereEqual(String fieldName, Long value) {
        return null;
    }

    public DbBatchPojo setDbRoute(DBRoute dbRoute) {
        this.dbRoute = dbRoute;
        return this;
    }

    public DbBatchPojo setSqlString(String sqlString) {
        this.sqlString = sqlString;
        return this;
    }

    public DbBatchPojo setParamArrayList(ArrayList<Object> paramArrayList) {
        this.paramArrayList = paramArrayList;
        return this;
    }

    public ArrayList<Object> getParamArrayList() {
        return paramArrayList;
    }
    public DBRoute getDbRoute() {
        return dbRoute;
    }

    public String getSqlString() {
        return sqlString;
    }

}
