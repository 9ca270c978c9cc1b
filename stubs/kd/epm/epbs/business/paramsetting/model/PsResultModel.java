// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.epbs.business.paramsetting.model;

public class PsResultModel {
}
