/*
 * Addresses of the invoice cloud pages that have no getter in KingdeeInvoiceCloudConfig, read from
 * the settings (er_stdconfig) like the others: invoicecloud.not_prod picks the "_test" key, else
 * the "_prod" key. A key without a value gives null.
 */
package kd.fi.er.business.invoicecloud.v2.util;

import java.util.UUID;

import kd.fi.er.business.utils.ErStdConfig;

public class AllInvoiceUrl {

    private AllInvoiceUrl() {
    }

    /** The mobile page that deletes a bill's attachments; it already carries a query part. */
    public static String getDeleteAttachMOBPageUrl() {
        return byEnv("invoicecloud.delattach_mob_url");
    }

    /** The PC page that deletes a bill's attachments. */
    public static String getDeleteAttachPCPageUrl() {
        return byEnv("invoicecloud.delattach_pc_url");
    }

    /** The PC page that edits one invoice. */
    public static String getEditInvoiceUrlPc() {
        return byEnv("invoicecloud.edit_invoice_pc_url");
    }

    /** A new id for one page request (32 hex characters), so the cloud can tell requests apart. */
    public static String getRequestId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String byEnv(String key) {
        return ErStdConfig.get(key + (ErStdConfig.getBoolean("invoicecloud.not_prod") ? "_test" : "_prod"));
    }
}
