package kd.fi.er.business.mailinvoice.accessor;

import java.util.Date;
import java.util.List;

/**
 * 邮箱访问器接口
 * <p>
 * 封装邮件服务器通信细节。标准 IMAP/POP3 用 StandardMailAccessor；
 * 非标准协议用自定义实现类。
 */
public interface MailAccessor extends AutoCloseable {

    /**
     * 使用连接参数初始化（不立即连接）
     */
    void init(MailAccessorContext context);

    /**
     * 建立连接（认证）
     */
    void connect() throws Exception;

    /**
     * 按日期范围搜索邮件
     *
     * @param from 起始时间（含）
     * @param to   截止时间（含）
     * @return 邮件列表
     */
    List<MailMessage> searchByDateRange(Date from, Date to) throws Exception;

    /**
     * 按日期 + Message-ID 精确定位单封邮件
     *
     * @param messageId Message-ID
     * @param sentDate  邮件发送日期
     * @return 匹配的邮件，无匹配返回 null
     */
    public default MailMessage fetchByMessageId(String messageId, Date sentDate) throws Exception {
        // 默认实现：返回 null；具体 accessor 实现可重写
        return null;
    }

    /**
     * 下载邮件附件，返回附件数据。
     */
    List<MailMessage.AttachmentData> downloadAttachments(MailMessage msg) throws Exception;

    /**
     * 关闭连接
     */
    @Override
    void close();

}
