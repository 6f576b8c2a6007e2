/*
 * Implements the multi-agent task interface with startProcess and onCallBack bodies that take no
 * action when called.
 */
package kd.fi.er.business.ai.agent.multi.task.imp;

import java.util.Map;

import kd.fi.er.business.ai.agent.multi.task.IMultiAgentTask;

public class BookingTask implements IMultiAgentTask {
    @Override
    public void startProcess() {

    }

    @Override
    public void onCallBack(Map<String, Object> dataMap) {

    }
}
