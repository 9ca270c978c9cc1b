// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.dao;

public class MetaCategory {

    public static Object Form;

    public static Object Entity;

    public static class Form {
    }

    public static class Entity {
    }
}
