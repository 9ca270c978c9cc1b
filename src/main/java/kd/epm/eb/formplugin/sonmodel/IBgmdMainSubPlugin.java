package kd.epm.eb.formplugin.sonmodel;

public interface IBgmdMainSubPlugin {
}
