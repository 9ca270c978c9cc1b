// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.workflow.exception;

public class WFEngineException extends RuntimeException {
}
