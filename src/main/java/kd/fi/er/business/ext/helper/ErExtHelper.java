/*
 * Runs the extension plugins registered for an expense extension scenario.
 */
package kd.fi.er.business.ext.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;

/**
 * 调用费用扩展场景下注册的扩展插件
 */
public class ErExtHelper {

    /**
     * 扩展插件：按场景、发起调用的插件类和表单标识处理参数，返回结果（不处理时返回 null）
     */
    public interface IErExpandPlugin {
        /**
         * A plugin returns null when it does not handle the call; any other value is collected by
         * the caller below.
         */
        Object invoke(ErExtcaseEnum extCase, Class<?> pluginClass, String formId, Object[] params);
    }

    /**
     * 依次调用场景下的扩展插件并收集非空结果；callAll 为 false 时取到第一个非空结果即停止。
     * 没有扩展插件或都不处理时返回空列表。
     */
    public static List<Object> invokeMutiParamsExpandPlugin(ErExtcaseEnum extCase, Class<?> pluginClass, String formId,
                                                            Boolean callAll, Object[] params) {
        List<Object> results = new ArrayList<>();
        // Plugins are looked up by the scenario's extension point code.
        PluginProxy<IErExpandPlugin> proxy = PluginProxy.create(null, IErExpandPlugin.class, extCase.getCode(), null);
        for (IErExpandPlugin plugin : proxy.getPlugins()) {
            Object result = plugin.invoke(extCase, pluginClass, formId, params);
            if (result != null) {
                results.add(result);
                // Unless callAll is exactly TRUE (false or null) the loop stops at the first
                // non-null result. For example, plugins returning null, "a", "b" give [a, b] with
                // callAll true and [a] otherwise.
                if (!Boolean.TRUE.equals(callAll)) {
                    break;
                }
            }
        }
        return results;
    }

    private ErExtHelper() {
    }
}
