// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.dataintegration.entity;

public class BcmDataIntegration extends DataIntegration {
}
