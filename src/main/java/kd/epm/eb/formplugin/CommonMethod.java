package kd.epm.eb.formplugin;

public interface CommonMethod {
}
