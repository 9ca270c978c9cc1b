// Stand-in, not the real class: only what this project calls; create gives an empty element of the tag, getString its
// markup (of each element of a list, one after another): <tag class=".." key="value" ..>value, children</tag> (a single element without its children and end tag).
package kd.epm.eb.common.utils.base;

import kd.epm.eb.common.pojo.ElementPojo;

public class ElementUtils {

    public static ElementPojo createDivElementPojo() {
        return create("div");
    }

    public static ElementPojo create(String tag) {
        return new ElementPojo().setTagString(tag);
    }

    public static String getString(Object tableElementPojo, boolean flag) {
        if (tableElementPojo instanceof java.util.Collection) {
            StringBuilder markup = new StringBuilder();
            for (Object element : (java.util.Collection<?>) tableElementPojo) {
                markup.append(getString(element, flag));
            }
            return markup.toString();
        }
        ElementPojo element = (ElementPojo) tableElementPojo;
        StringBuilder markup = new StringBuilder("<").append(element.getTagString());
        if (element.getClassStringList() != null && !element.getClassStringList().isEmpty()) {
            markup.append(" class=\"").append(((java.util.List<?>) element.getClassStringList()).stream().map(String::valueOf).collect(java.util.stream.Collectors.joining(" "))).append('"');
        }
        if (element.getAttributeMap() instanceof java.util.Map) {
            ((java.util.Map<?, ?>) element.getAttributeMap()).forEach((k, v) -> markup.append(' ').append(k).append("=\"").append(v).append('"'));
        }
        if (Boolean.TRUE.equals(element.getSingleBoolean())) {
            return markup.append("/>").toString();
        }
        markup.append('>').append(element.getValueString() == null ? "" : element.getValueString());
        if (element.getElementPojoList() != null) {
            for (Object child : element.getElementPojoList()) {
                markup.append(getString(child, flag));
            }
        }
        return markup.append("</").append(element.getTagString()).append('>').toString();
    }
}
