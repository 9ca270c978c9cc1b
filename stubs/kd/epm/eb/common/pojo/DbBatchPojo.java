// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

import java.util.ArrayList;
import kd.bos.db.DBRoute;

public class DbBatchPojo {

    private DBRoute dbRoute;
    private String sqlString;
    private ArrayList<Object> paramArrayList;

    public Object field(String... strings) {
        return null;
    }

    public Object whereEqual(String string, Long modelIdLong) {
        return null;
    }

    public DbBatchPojo setDbRoute(DBRoute p0) {
        this.dbRoute = p0;
        return this;
    }

    public DbBatchPojo setSqlString(String p0) {
        this.sqlString = p0;
        return this;
    }

    public DbBatchPojo setParamArrayList(ArrayList<Object> p0) {
        this.paramArrayList = p0;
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
