/*
 * What an accessor needs to reach one mailbox: the provider type (which picks the servers and the
 * accessor), the protocol to try ("imap" or "pop3"), the address and the password or auth code.
 */
package kd.fi.er.business.mailinvoice.accessor;

public class MailAccessorContext {

    private String providerType;
    private String protocol = "imap";
    private String emailAddress;
    private String password;

    public String getProviderType() {
        return providerType;
    }

    public void setProviderType(String providerType) {
        this.providerType = providerType;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
