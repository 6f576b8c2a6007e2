/*
 * Turns the inherited query and field-mapping pipeline into a page address through the subclass's
 * buildUrl. execute opens that address in the IFormView passed under "view" and keeps a sync log
 * on failure, while getLoginUrl just returns it. Both calls set the parameters and initialise the
 * log state first, then clear the shared concurrentHashMap when they finish.
 */
package kd.fi.er.business.trip.v2.function;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.v2.function.template.AbstractPushInvoke;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.sdk.annotation.SdkPublic;

/**
 * @描述:通过适配器获取url，用于页面展示
 */
@SdkPublic
public abstract class LoginInvoke extends AbstractPushInvoke {

    private static Log logger = LogFactory.getLog(LoginInvoke.class);

    public void execute(Map<String, Object> params) {
        setParams(params);
        initSyncLogParamList();
        initSyncLogParam();
        try {
            if (discontinue()) {
                return;
            }
            Object originalData = querycriteria();
            //字段映射
            Object fmData = fieldmapping(originalData);
            //构建跳转url
            String backUrl = buildUrl(fmData);
            // Both the URL and the view must be present; a null URL or a missing view ends the
            // call quietly with no page change.
            if (null != backUrl && null != params.get("view")) {
                IFormView view = (IFormView) params.get("view");
                //在当前页面打开跳转url
                view.openUrl(backUrl);
            }
        } catch (Exception e) {
            logger.error("商旅集成,失败:{}", ThrowableHelper.toString(e));
            setErrorMsg(e);
            return;
        } finally {
            // Only a log entry whose status is "B" is added and saved; a KDBizException thrown
            // while saving is logged and swallowed.
            if ("B".equals(tripSyncLogParam.getStatus())) {
                try {
                    tripSyncLogParamList.add(tripSyncLogParam);
                    handleErrorLog();
                } catch (KDBizException e) {
                    logger.error("商旅集成,日志保存报错:{}", ThrowableHelper.toString(e));
                }
            }
            // Cleared on every path, including the early return and the catch, so state from this
            // run does not carry into the next call on the instance.
            concurrentHashMap.clear();
        }
    }

    /**
     * 构建跳转url
     */
    abstract public String buildUrl(Object data);

    @Override
    protected void setQueryMap(Map params) {
        //空实现，不设置查询条件
    }

    public String getLoginUrl(Map<String, Object> params) {
        setParams(params);
        initSyncLogParamList();
        initSyncLogParam();
        try {
            if (discontinue()) {
                return null;
            }
            Object originalData = querycriteria();
            Object fmData = fieldmapping(originalData);
            String backUlr = buildUrl(fmData);
            return backUlr;
        } catch (Exception e) {
            // Any failure becomes a null result; unlike execute, no error message is set and no
            // sync log is saved.
            logger.error("商旅集成,获取登录URL失败:{}", ThrowableHelper.toString(e));
            return null;
        } finally {
            concurrentHashMap.clear();
        }
    }
}
