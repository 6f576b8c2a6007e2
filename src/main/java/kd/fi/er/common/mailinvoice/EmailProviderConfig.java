/*
 * Settings of one mail provider (a row of er_email_provider_config): its servers and ports, SSL,
 * the way users sign in, and the accessor class of a provider that speaks no standard protocol.
 */
package kd.fi.er.common.mailinvoice;

public class EmailProviderConfig {

    /**
     * Boxed, so it stays null until set, while the int ports and sort order start at 0 and the two
     * flags at false.
     */
    private Long id;
    private String providerType;
    private String providerName;
    private String imapServer;
    /**
     * Reads 0 when never set; the IMAP pair and the POP3 pair are kept apart, so a provider may
     * fill one, both or neither.
     */
    private int imapPort;
    private String pop3Server;
    private int pop3Port;
    /**
     * One flag shared by the IMAP and the POP3 settings; this class keeps no separate SSL choice
     * per protocol.
     */
    private boolean ssl;
    private String authType;
    private boolean active;
    /**
     * Plain int that reads 0 until set; this class neither sorts nor compares configs by it.
     */
    private int sortOrder;
    private String remark;
    /**
     * Only the class name is stored, as a string; this class neither loads it nor checks that it
     * names an existing class.
     */
    private String accessorClass;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getProviderType() {
        return providerType;
    }

    public void setProviderType(String providerType) {
        this.providerType = providerType;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public String getImapServer() {
        return imapServer;
    }

    public void setImapServer(String imapServer) {
        this.imapServer = imapServer;
    }

    public int getImapPort() {
        return imapPort;
    }

    public void setImapPort(int imapPort) {
        this.imapPort = imapPort;
    }

    public String getPop3Server() {
        return pop3Server;
    }

    public void setPop3Server(String pop3Server) {
        this.pop3Server = pop3Server;
    }

    public int getPop3Port() {
        return pop3Port;
    }

    public void setPop3Port(int pop3Port) {
        this.pop3Port = pop3Port;
    }

    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getAccessorClass() {
        return accessorClass;
    }

    public void setAccessorClass(String accessorClass) {
        this.accessorClass = accessorClass;
    }
}
