// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.memberf7;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

public class NewF7Utils {

    public static void openF7(BeforeF7SelectEvent e, MemberF7Parameter f7Param) {
    }

    public static MemberF7Parameter multipleF7(long modelId, Object dimension, String name) {
        return null;
    }

    public static MemberF7Parameter multipleF7(Long model, Object id) {
        return null;
    }

    public static MemberF7Parameter multipleF7(Long modelId, Object dimObj, String name) {
        return null;
    }

    public static void dealSelectRows(ListShowParameter showParameter, BeforeF7SelectEvent event) {
    }

    public static MemberF7Parameter multipleF8(Long modelId, Object dimension, String name) {
        return null;
    }

    public static void openF8(Object view, MemberF7Parameter f8Param, CloseCallBack closeCallBack) {
    }

    public static DynamicObject getDimension(Object dimId) {
        return null;
    }

    public static String getDimNumber(String key) {
        return null;
    }

    public static Object closeCallBack(Object dataIntegrationBasePlugin, String string) {
        return null;
    }

    public static void openVirtualF74JC(Object view, MemberF7Parameter f7Param, CloseCallBack closeCallBack) {
    }

    public static Set<Long> transMemberNumber(String currentDimNumber, Object viewId, Set membNums, Object modelCacheHelper) {
        return null;
    }

    public static void openF7(Object event, MemberF7Parameter f7Param, Object object) {
    }

    public static <T> T getDimension(Object modelId, Object dimNumber) {
        return null;
    }

    public static List<QFilter> filterF7Param(List qFilters) {
        return null;
    }

    public static Object returnData(MemberF7Parameter f7Param, Map selectData, Map dataParams) {
        return null;
    }

    public static MemberF7Parameter singleF7(Object modelId, Object dimension, String name) {
        return null;
    }

    public static Object returnVirtualData(MemberF7Parameter f7Param, Map selectData) {
        return null;
    }

    public static MemberF7Parameter multipleF8(Long modelId, Object dimension) {
        return null;
    }

    public static MemberF7Parameter singleF7(Long modelid, Object dimension) {
        return null;
    }
}
