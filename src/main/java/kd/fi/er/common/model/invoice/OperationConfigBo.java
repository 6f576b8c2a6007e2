/*
 * The bill operation of a one-click reimbursement setting.
 */
package kd.fi.er.common.model.invoice;

import java.util.ArrayList;
import java.util.List;

import kd.fi.er.common.model.RegisterPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * The bill operation of a one-click reimbursement setting: the package plugin it opens, its click key,
 * client type and the invoice plugins registered on it.
 */
public class OperationConfigBo {

    private Long id;
    private Long billGroup;
    private Long bizItem;
    private String pluginPath;
    private String clickSign;
    private String clientType;
    private boolean isDefault;
    private List<RegisterPlugin> registerPlugins = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setBillGroup(Long billGroup) {
        this.billGroup = billGroup;
    }

    public Long getBizItem() {
        return bizItem;
    }

    public void setBizItem(Long bizItem) {
        this.bizItem = bizItem;
    }

    public String getPluginPath() {
        return pluginPath;
    }

    public void setPluginPath(String pluginPath) {
        this.pluginPath = pluginPath;
    }

    public String getClickSign() {
        return clickSign;
    }

    public void setClickSign(String clickSign) {
        this.clickSign = clickSign;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setDefault(Boolean isDefault) {
        this.isDefault = Boolean.TRUE.equals(isDefault);
    }

    public List<RegisterPlugin> getRegisterPlugins() {
        return registerPlugins;
    }

    /**
     * The package plugin to open: the operation's own plugin path when it has one, otherwise the
     * path of the first enabled registered invoice plugin, otherwise null.
     */
    public String getEffectivePluginPath() {
        if (StringUtils.isNotBlank(pluginPath)) {
            return pluginPath;
        }
        for (RegisterPlugin plugin : registerPlugins) {
            if (plugin.isPluginEnable() && StringUtils.isNotBlank(plugin.getInvoicePluginPath())) {
                return plugin.getInvoicePluginPath();
            }
        }
        return null;
    }
}
