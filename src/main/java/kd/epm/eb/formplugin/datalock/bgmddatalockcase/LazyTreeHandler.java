package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

public class LazyTreeHandler {

    public LazyTreeHandler() {
    }

    public LazyTreeHandler(Object periodNumberToColumnMap) {
    }
}
