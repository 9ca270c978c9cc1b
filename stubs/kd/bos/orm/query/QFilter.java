// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.orm.query;

import java.util.List;

public class QFilter {

    public QFilter() {
    }

    public QFilter(Object string, Object large_equals, Object date) {
    }

    public QFilter[] toArray() {
        return null;
    }

    public QFilter and(Object qFilter) {
        return null;
    }

    public Object toSerializedString() {
        return null;
    }

    public String getProperty() {
        return null;
    }

    public Object getValue() {
        return null;
    }

    public List<QFilter.QFilterNest> getNests(boolean flag) {
        return null;
    }

    public static QFilter of(String string, Long parent, String number, String string2, String string3) {
        return null;
    }

    public String getCP() {
        return null;
    }

    public QFilter or(Object filter) {
        return null;
    }

    public void __setCP(String string) {
    }

    public void __setProperty(Object string) {
    }

    public void __setValue(Object objects) {
    }

    public void clearNests() {
    }

    public QFilter or(String string, Object equals, Object longValue) {
        return null;
    }

    public static QFilter of(String string, long selectMemberId, String cutNumber, String string2, String string3) {
        return null;
    }

    public QFilter and(String string, Object string2, Object objects) {
        return null;
    }

    public static class QFilterNest {

        public QFilter getFilter() {
            return null;
        }

        public boolean isAnd() {
            return false;
        }
    }
}
