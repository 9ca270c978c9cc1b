// Stand-in, not the real class: only what this project calls, with plain defaults; an approval submit info is serialized as
// kd.epm.eb.common.utils.ObjectSerialUtil does it (Java serialization in Base64), and deSerializedBytes reads that back;
// parseObject reads JSON text into the type given (fastjson); uncompress gives the UTF-8 text of gzip bytes.
package kd.epm.eb.common.ebcommon.common.util;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import java.util.List;
import java.util.Map;
import kd.epm.eb.business.dataintegration.entity.IntegrationSchemeBaseInfo;
import kd.epm.eb.common.approveBill.Entity;

public class ObjectSerialUtil {

    public static String uncompress(byte[] logs) {
        return logs == null ? null : new String(kd.epm.eb.ebSpread.util.GZIPUtils.uncompress(logs), java.nio.charset.StandardCharsets.UTF_8);
    }

    public static <T> T deSerializedBytes(String serial) {
        return kd.epm.eb.common.utils.ObjectSerialUtil.deSerializedBytes(serial);
    }

    public static Object toByteSerialized(IntegrationSchemeBaseInfo baseInfo) {
        return null;
    }

    public static Object toByteSerialized(Entity.ApproveBillSubMitInfo bgmBill) {
        return kd.epm.eb.common.utils.ObjectSerialUtil.toByteSerialized(bgmBill);
    }

    public static Object compress4GZip(String text) {
        return null;
    }

    public static <T> T parseObject(String dealerIdsStr, TypeReference<T> typeReference, Feature[] features) {
        return com.alibaba.fastjson.JSON.parseObject(dealerIdsStr, typeReference, features);
    }

    public static <T> T parseObject(String selectGroups, TypeReference<T> typeReference) {
        return com.alibaba.fastjson.JSON.parseObject(selectGroups, typeReference);
    }
}
