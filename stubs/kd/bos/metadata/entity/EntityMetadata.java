// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.entity;

public class EntityMetadata {

    public MainEntity getRootEntity() {
        return null;
    }

    public java.util.List<Object> getItems() {
        return null;
    }
}
