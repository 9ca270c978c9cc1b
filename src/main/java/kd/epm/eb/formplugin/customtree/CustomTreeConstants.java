/*
 * Shared enums for the custom tree: DataType marks what kind of update a payload sent to the tree
 * control carries, and IconType holds the string stored as a NodeTag's icon type.
 */
package kd.epm.eb.formplugin.customtree;

public interface CustomTreeConstants {

    enum DataType {
        DATA_INIT,
        REBUILD,
        LAZY_LOAD,
        ADD_NODE,
        DEL_NODE,
        FIND_NODE,
        SHOW_CHECKBOX
    }


    enum IconType {
        EMPTY(""),
        ICON("icon"),
        IMG("img");

        private final String type;

        public String getType() {
            return type;
        }

        IconType(String type) {
            this.type = type;
        }
    }

}
