// Stand-in for the platform: the file name and storage path of one attachment.
package kd.bos.servicehelper;

public class AttachmentDto {
    private final String filename;
    private final String resourcePath;

    public AttachmentDto(String filename, String resourcePath) {
        this.filename = filename;
        this.resourcePath = resourcePath;
    }

    public String getFilename() {
        return filename;
    }

    public String getResourcePath() {
        return resourcePath;
    }
}
