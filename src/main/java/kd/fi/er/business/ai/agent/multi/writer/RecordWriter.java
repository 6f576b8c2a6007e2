/*
 * Declares an empty interface with no methods, so implementers inherit no contract.
 */
package kd.fi.er.business.ai.agent.multi.writer;

public interface RecordWriter {
}
