/*
 * Named only as the logging category of CosmicGetLoopArrayLastElement, which writes its log lines
 * under this class.
 */
package kd.fi.er.business.ai.cosmic.action.billProcess;

public class CosmicGetMetadataFieldAction {
}
