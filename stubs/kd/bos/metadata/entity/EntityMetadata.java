// Stand-in, not the real class: only what this project calls, with plain defaults; its items are a list (empty at first);
// its root entity the one it is made with (else one with no items).
package kd.bos.metadata.entity;

public class EntityMetadata {

    private MainEntity rootEntity = new MainEntity();

    public EntityMetadata() {
    }

    public EntityMetadata(MainEntity rootEntity) {
        this.rootEntity = rootEntity;
    }

    public MainEntity getRootEntity() {
        return rootEntity;
    }

    private final java.util.List<Object> items = new java.util.ArrayList<>();

    public java.util.List<Object> getItems() {
        return items;
    }
}
