package kd.epm.eb.formplugin.PCPage;

public interface ParentPageHandler {
}
