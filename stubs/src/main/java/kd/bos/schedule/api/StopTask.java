// Stand-in for the platform: marks a scheduled task that can be stopped.
package kd.bos.schedule.api;

public interface StopTask {
}
