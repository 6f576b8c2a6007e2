/*
 * Decides whether a new attachment duplicates one already stored, in two stages. The first stage
 * is a cheap in-memory filter on name and byte size. Only for the survivors does the second stage
 * read content from the attachment FileService and compare MD5 fingerprints. Content is read as a
 * head chunk plus, for large files, a tail chunk kept in a ring buffer, so memory stays bounded
 * whatever the file size. Every read or lookup failure makes the check answer "not duplicate", so
 * the caller keeps saving the file.
 */
package kd.fi.er.business.utils;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 附件去重辅助类（两层判断）。
 * <p>
 * 判断新附件是否与已有附件重复。
 * 仅当文件名+大小一致（Layer1）且文件指纹一致（Layer2）时，判定为重复。
 *
 */
public class AttachmentDedupHelper {

    private static final Log logger = LogFactory.getLog(AttachmentDedupHelper.class);

    /**
     * Used both as the head length and the ring-buffer tail length, so large-file fingerprints
     * always hash exactly 2 * 65536 = 131072 bytes.
     */
    private static final int FINGERPRINT_CHUNK_SIZE = 64 * 1024; // 64KB
    private static final int READ_BUFFER_SIZE = 8192;
    /**
     * Lookup table indexed by a 4-bit nibble value (0 to 15) in digestToHex.
     */
    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    private AttachmentDedupHelper() {
    }

    // ==================== 内部数据结构 ====================

    /**
     * 文件内容分块结果，用于流式读取时限制内存占用。
     * head: 文件开头最多 FINGERPRINT_CHUNK_SIZE 字节（小文件时为全文）
     * tail: 文件尾部最多 FINGERPRINT_CHUNK_SIZE 字节；小文件时为 null
     */
    static class FileContentParts {
        final byte[] head;
        /** 文件大小 ≤ 2 * FINGERPRINT_CHUNK_SIZE（或实际不足 FINGERPRINT_CHUNK_SIZE）时为 null，此时 head 即为全文。 */
        final byte[] tail;

        FileContentParts(byte[] head, byte[] tail) {
            this.head = head;
            this.tail = tail;
        }
    }

    // ==================== 公开方法 ====================

    /**
     * 判断新附件是否与已有附件重复（两层判断：文件名+大小 → 文件指纹）。
     * 文件指纹取前64KB + 末64KB 的 MD5（文件≤128KB时取全文 MD5）。
     * 任何异常情况（IO失败等）均不阻断流程，返回 false（放行）。
     *
     * @param fileName        新附件文件名
     * @param fileSize        新附件文件大小（字节）
     * @param filePath        新附件的 FileService 路径
     * @param existingAttachments 已有附件列表，每个 Map 中需包含 "name"(String)、"size"(Number/String)、"url" 或 "relativeUrl"(String)
     * @return true 表示重复，应跳过（不落库）；false 表示不重复，应正常落库
     */
    public static boolean isDuplicate(String fileName, long fileSize, String filePath,
                                      List<Map<String, Object>> existingAttachments) {
        // Returns before any IO is done, so an unnamed file or an empty candidate list never
        // touches the FileService.
        if (StringUtils.isEmpty(fileName) || existingAttachments == null || existingAttachments.isEmpty()) {
            return false;
        }
        // Layer 1：文件名 + 大小匹配
        List<Map<String, Object>> matchedAttachments = filterByNameAndSize(fileName, fileSize, existingAttachments);
        if (matchedAttachments.isEmpty()) {
            return false;
        }
        logger.info("\u9644\u4ef6\u53bb\u91cdLayer1\uff1a\u6587\u4ef6\u540d+\u5927\u5c0f\u5339\u914d\u5230{}\u4e2a\u5df2\u6709\u9644\u4ef6\uff0cfileName={}, fileSize={}",
                matchedAttachments.size(), fileName, fileSize);
        // 读取新文件的分块结果（仅一次，避免重复 IO）
        FileContentParts newFileParts;
        try {
            // The caller-supplied fileSize, not the real stream length, decides between the
            // small-file and large-file read paths.
            newFileParts = readFileContentParts(filePath, fileSize);
        } catch (Exception e) {
            logger.warn("\u9644\u4ef6\u53bb\u91cd\uff1a\u8bfb\u53d6\u65b0\u6587\u4ef6\u5931\u8d25\uff0cfilePath={}", filePath, e);
            return false; // 新文件读取失败 → 放行
        }
        if (newFileParts == null) {
            return false;
        }
        // Computed once and reused against every candidate, so the new file is hashed only a
        // single time.
        String newFingerprint = computeFingerprintFromParts(newFileParts);
        // Layer 2：逐个下载已有附件，读取后立即比较并丢弃（不在内存中同时持有所有已有附件内容）
        for (Map<String, Object> attachment : matchedAttachments) {
            String url = getAttachmentUrl(attachment);
            if (StringUtils.isEmpty(url)) {
                continue;
            }
            try {
                // Candidates already passed filterByNameAndSize, so this size is non-negative and
                // equals fileSize, and both files take the same read path.
                long existingSize = getAttachmentSize(attachment);
                FileContentParts existingParts = readFileContentParts(url, existingSize);
                if (existingParts == null) {
                    continue;
                }
                String existingFingerprint = computeFingerprintFromParts(existingParts);
                // The first matching candidate ends the loop; later candidates are never
                // downloaded.
                if (newFingerprint.equals(existingFingerprint)) {
                    logger.info("\u9644\u4ef6\u53bb\u91cdLayer2\uff1a\u6307\u7eb9\u5339\u914d\u786e\u8ba4\u91cd\u590d\uff0cfileName={}", fileName);
                    return true;
                }
            } catch (Exception e) {
                logger.warn("\u9644\u4ef6\u53bb\u91cd\uff1a\u4e0b\u8f7d\u5df2\u6709\u9644\u4ef6\u5931\u8d25\uff0curl={}", url, e);
                // 对应已有附件下载失败 → 跳过该附件继续下一个，不阻断流程
            }
        }
        // Reached when every candidate had no URL, failed to read, or produced a different
        // fingerprint.
        return false;
    }

    // ==================== 内部方法 ====================

    /**
     * 过滤出文件名 + 大小完全匹配的已有附件列表。
     * 已有附件大小未知（< 0）时不作为候选。
     */
    static List<Map<String, Object>> filterByNameAndSize(String fileName, long fileSize,
                                                          List<Map<String, Object>> attachments) {
        // A new list is built, so the caller's attachment list is never modified.
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> attachment : attachments) {
            String existingName = getAttachmentName(attachment);
            if (StringUtils.isEmpty(existingName)) {
                continue;
            }
            long existingSize = getAttachmentSize(attachment);
            // An unknown size (-1 from getAttachmentSize) never matches, even if fileSize is also
            // -1.
            boolean sizeMatch = existingSize >= 0 && fileSize == existingSize;
            // The name comparison is exact and case-sensitive, so "a.PDF" and "a.pdf" are not
            // candidates for each other.
            if (fileName.equals(existingName) && sizeMatch) {
                result.add(attachment);
            }
        }
        return result;
    }

    /**
     * 根据 FileContentParts 计算指纹并返回 32 位小写 MD5 hex。
     * tail 为 null（小文件）时直接对 head 求 MD5，等同于全文 MD5；
     * 否则拼接 head + tail 后求 MD5。head/tail 不重叠，无需判断是否为同一实例。
     */
    static String computeFingerprintFromParts(FileContentParts parts) {
        if (parts.tail == null) {
            return md5Hex(parts.head);
        }
        // For a large file this is 65536 + 65536 = 131072 bytes. If the stream was shorter than
        // fileSize claimed, both arrays can be shorter.
        byte[] combined = new byte[parts.head.length + parts.tail.length];
        System.arraycopy(parts.head, 0, combined, 0, parts.head.length);
        System.arraycopy(parts.tail, 0, combined, parts.head.length, parts.tail.length);
        return md5Hex(combined);
    }

    /**
     * 从 FileService 路径读取文件内容，返回头尾分块结果 {@link FileContentParts}。
     * 小文件（fileSize ≤ 2 * FINGERPRINT_CHUNK_SIZE）：直接全量读取为 head，tail=null。
     * 大文件：先读前 64KB 为 head，再流式读完中间数据丢弃，只保留最后 64KB 为 tail。
     * 大文件时峰值内存最多约 2 * FINGERPRINT_CHUNK_SIZE。
     * 调用方需捕获异常处理（文件不存在、IO 失败等）。
     */
    static FileContentParts readFileContentParts(String path, long fileSize) throws Exception {
        FileService service = FileServiceFactory.getAttachmentFileService();
        // The stream is owned and closed by this method on every path, including exceptions thrown
        // during reading.
        InputStream is = service.getInputStream(path);
        Throwable ex = null;
        try {
            // Example: fileSize 131072 takes the whole-file branch, while 131073 takes the
            // head/tail branch.
            if (fileSize <= 2L * FINGERPRINT_CHUNK_SIZE) {
                // 小文件：直接全量读取，无需流式处理
                byte[] allBytes = ByteStreams.toByteArray(is);
                return new FileContentParts(allBytes, null);
            } else {
                return readLargeFileContentParts(is);
            }
        } catch (Throwable t) {
            // The original error is remembered so that a later failure in close() is attached to
            // it instead of replacing it.
            ex = t;
            throw t;
        } finally {
            if (is != null) {
                if (ex != null) {
                    try {
                        is.close();
                    } catch (Throwable suppressed) {
                        // Same behaviour as try-with-resources: the close failure becomes a
                        // suppressed exception and the read error is still the one thrown.
                        ex.addSuppressed(suppressed);
                    }
                } else {
                    is.close();
                }
            }
        }
    }

    /**
     * 大文件（fileSize > 2 * FINGERPRINT_CHUNK_SIZE）的头尾分块读取。
     * <ul>
     *   <li>先用 {@link ByteStreams#read(InputStream, byte[], int, int)} 读满 FINGERPRINT_CHUNK_SIZE 字节作为 head。</li>
     *   <li>若 head 未满（文件实际大小 &lt; FINGERPRINT_CHUNK_SIZE，理论上不会到这里），直接作为整体返回。</li>
     *   <li>继续流式读，用环形缓冲区只保留最后 FINGERPRINT_CHUNK_SIZE 字节；读完后将 tail 调整为正序。</li>
     * </ul>
     */
    private static FileContentParts readLargeFileContentParts(InputStream is) throws IOException {
        // 第一步：读取前 64KB 作为 head（ByteStreams.read 保证读满或流结束）
        byte[] head = new byte[FINGERPRINT_CHUNK_SIZE];
        // ByteStreams.read keeps reading until the array is full or the stream ends, so a short
        // count only means end of stream.
        int headBytesRead = ByteStreams.read(is, head, 0, FINGERPRINT_CHUNK_SIZE);
        if (headBytesRead < FINGERPRINT_CHUNK_SIZE) {
            // 实际文件不足 64KB（fileSize 信息与实际不符），将 head 缩减到实际大小
            byte[] actual = Arrays.copyOf(head, headBytesRead);
            return new FileContentParts(actual, null);
        }
        // 第二步：流式读取剩余数据，用环形缓冲区只保留最后 64KB
        // tailWritePos：下一个写入位置（循环）；totalRemainingRead：剩余总字节数（用于区分实际字节数 < 64KB 的情况）
        byte[] tailBuf = new byte[FINGERPRINT_CHUNK_SIZE];
        int tailWritePos = 0;
        long totalRemainingRead = 0;
        byte[] readBuf = new byte[READ_BUFFER_SIZE];
        int bytesRead;
        // Every byte after the head is read, even though only the final 65536 are kept, because
        // the stream offers no way to jump to its end.
        while ((bytesRead = is.read(readBuf)) != -1) {
            totalRemainingRead += bytesRead;
            int srcPos = 0;
            while (srcPos < bytesRead) {
                // Splits each 8192-byte read at the buffer end, so one read may be copied in two
                // pieces that wrap around to index 0.
                int spaceInTail = FINGERPRINT_CHUNK_SIZE - tailWritePos;
                int copyLen = Math.min(spaceInTail, bytesRead - srcPos);
                System.arraycopy(readBuf, srcPos, tailBuf, tailWritePos, copyLen);
                // Example: 70000 remaining bytes fill the buffer once and wrap. The position ends
                // at 70000 % 65536 = 4464, which is where the oldest kept byte sits.
                tailWritePos = (tailWritePos + copyLen) % FINGERPRINT_CHUNK_SIZE;
                srcPos += copyLen;
            }
        }
        // 将环形缓冲区调整为正序：tailWritePos 为最早数据的起始位置
        byte[] orderedTail = extractOrderedTail(tailBuf, tailWritePos, totalRemainingRead);
        return new FileContentParts(head, orderedTail);
    }

    /**
     * 从环形缓冲区提取正序的 64KB 尾部数据。
     * <ul>
     *   <li>totalRemainingRead == 0：返回空数组（正常不会发生，因 fileSize &gt; 2 * FINGERPRINT_CHUNK_SIZE）。</li>
     *   <li>totalRemainingRead &lt; FINGERPRINT_CHUNK_SIZE：返回 copyOf 前 totalRemainingRead 字节（尾部数据不足 64KB）。</li>
     *   <li>tailWritePos == 0：数据刚好填满 buffer 且正序，无需重排，直接返回副本。</li>
     *   <li>tailWritePos != 0：将 [tailWritePos, end) 接在 [0, tailWritePos) 之前，还原正序。</li>
     * </ul>
     */
    static byte[] extractOrderedTail(byte[] tailBuf, int tailWritePos, long totalRemainingRead) {
        if (totalRemainingRead == 0) {
            // 正常不应发生（totalRemainingRead > FINGERPRINT_CHUNK_SIZE），安全降级
            return new byte[0];
        }
        // This test must come before the tailWritePos check, because with fewer than 65536 bytes
        // the buffer has not wrapped and its valid data is just the prefix.
        if (totalRemainingRead < FINGERPRINT_CHUNK_SIZE) {
            // 实际读取不足 64KB（实际文件小于 fileSize 所示）
            return Arrays.copyOf(tailBuf, (int) totalRemainingRead);
        }
        // With at least 65536 bytes read, a position of 0 means the total was an exact multiple of
        // 65536 (for example 131072). The oldest kept byte is then at index 0.
        if (tailWritePos == 0) {
            // 完整的最后 64KB 刚好填满 buffer，且顺序正确，不需要重排
            return tailBuf.clone();
        }
        // 需要重排：tailWritePos 是最老数据的开始位置
        byte[] orderedTail = new byte[FINGERPRINT_CHUNK_SIZE];
        // Continuing the 4464 example, this copies indices 4464 to 65535, the older 61072 bytes,
        // to the front of the result.
        System.arraycopy(tailBuf, tailWritePos, orderedTail, 0, FINGERPRINT_CHUNK_SIZE - tailWritePos);
        // Then the newest 4464 bytes, at indices 0 to 4463, go after them, restoring file order.
        System.arraycopy(tailBuf, 0, orderedTail, FINGERPRINT_CHUNK_SIZE - tailWritePos, tailWritePos);
        return orderedTail;
    }

    /**
     * 计算 byte[] 的 32 位小写 MD5 十六进制字符串。
     */
    static String md5Hex(byte[] data) {
        try {
            // A new instance is made on each call because MessageDigest keeps internal state and
            // is not meant to be shared between threads.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(data);
            return digestToHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // MD5 在任何 JVM 均内置，此异常实际不会发生
            throw new IllegalStateException("MD5 algorithm not available", e);
        }
    }

    /**
     * 将 MD5 digest 字节数组转换为 32 位小写十六进制字符串。
     */
    static String digestToHex(byte[] digest) {
        StringBuilder sb = new StringBuilder(32);
        for (byte b : digest) {
            // The mask undoes sign extension. For byte 0xff, b >> 4 is -1 and & 0xf turns it into
            // 15, giving 'f'.
            sb.append(HEX_CHARS[(b >> 4) & 0xf]);
            sb.append(HEX_CHARS[b & 0xf]);
        }
        return sb.toString();
    }

    // ==================== 附件 Map 字段访问辅助 ====================

    /**
     * 从附件 Map 中提取下载 URL（兼容 url 和 relativeUrl 两种字段名）。
     */
    static String getAttachmentUrl(Map<String, Object> attachment) {
        // "url" wins when both keys are present. Non-String or empty values fall through to
        // "relativeUrl", and then to null, which makes the caller skip the candidate.
        Object url = attachment.get("url");
        if (url instanceof String && StringUtils.isNotEmpty((String) url)) {
            return (String) url;
        }
        Object relativeUrl = attachment.get("relativeUrl");
        if (relativeUrl instanceof String && StringUtils.isNotEmpty((String) relativeUrl)) {
            return (String) relativeUrl;
        }
        return null;
    }

    /**
     * 从附件 Map 中提取文件名。
     */
    static String getAttachmentName(Map<String, Object> attachment) {
        Object name = attachment.get("name");
        // A non-String name counts as missing, so filterByNameAndSize skips that attachment.
        return name instanceof String ? (String) name : null;
    }

    /**
     * 从附件 Map 中提取文件大小（字节），返回 -1 表示未知。
     */
    static long getAttachmentSize(Map<String, Object> attachment) {
        Object sizeObj = attachment.get("size");
        if (sizeObj == null) {
            return -1L;
        }
        if (sizeObj instanceof Number) {
            // Fractional numbers are truncated, so 1024.9 becomes 1024.
            return ((Number) sizeObj).longValue();
        }
        try {
            // Handles a size stored as text such as "2048". Text that is not a plain integer, such
            // as "2 KB", falls back to -1 (unknown).
            return Long.parseLong(sizeObj.toString());
        } catch (NumberFormatException e) {
            return -1L;
        }
    }
}
