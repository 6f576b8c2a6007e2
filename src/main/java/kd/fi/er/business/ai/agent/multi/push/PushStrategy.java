/*
 * Declares the PushStrategy interface, which has no methods or constants.
 */
package kd.fi.er.business.ai.agent.multi.push;

public interface PushStrategy {

}
