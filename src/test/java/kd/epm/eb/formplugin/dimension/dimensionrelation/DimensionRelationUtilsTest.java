package kd.epm.eb.formplugin.dimension.dimensionrelation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The relation row key (entryhashid) decides duplicate rows of an upload and of the list. */
class DimensionRelationUtilsTest {

    @Test
    void sameMembersGiveTheSameKeyInAnyOrder() {
        Map<String, String> a = new LinkedHashMap<>();
        a.put("Entity", "E01");
        a.put("Account", "A01");
        Map<String, String> b = new LinkedHashMap<>();
        b.put("Account", "A01");
        b.put("Entity", "E01");
        assertEquals(DimensionRelationUtils.getMembersKeyHashId(a), DimensionRelationUtils.getMembersKeyHashId(b));
        Map<String, String> c = new HashMap<>(a);
        c.put("Account", "A02");
        assertNotEquals(DimensionRelationUtils.getMembersKeyHashId(a), DimensionRelationUtils.getMembersKeyHashId(c));
    }
}
