package kd.fi.er.business.ai.agent.multi.task;

import java.util.Map;

/**
 *  多Agent任务抽象接口：所有多智能体任务的顶层接口
 */
public interface IMultiAgentTask {

    /**
     * 启动任务执行流程（入口方法）
     */
    void startProcess();

    /**
     * 异步回调处理：接收执行结果
     * @param data 回调数据容器
     */
    void onCallBack(Map<String, Object> data);
}
