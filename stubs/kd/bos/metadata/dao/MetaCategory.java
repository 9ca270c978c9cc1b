// Stand-in, not the real class: only what this project calls, with plain defaults; the categories Form and Entity are their names.
package kd.bos.metadata.dao;

public class MetaCategory {

    public static Object Form = "Form";

    public static Object Entity = "Entity";

    public static class Form {
    }

    public static class Entity {
    }
}
