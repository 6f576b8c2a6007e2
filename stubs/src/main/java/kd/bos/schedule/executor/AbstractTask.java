// Stand-in for the platform: a scheduled task; the scheduler (here the host runner) calls execute and may ask it to stop.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private volatile boolean stopped;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public boolean isStop() {
        return stopped;
    }

    public void stop() {
        stopped = true;
    }
}
