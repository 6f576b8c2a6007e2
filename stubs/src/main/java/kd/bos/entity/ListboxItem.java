// Stand-in for the platform: an item (id and text) of a list box control.
package kd.bos.entity;

public class ListboxItem {

    private final String id;
    private final String content;

    public ListboxItem(String id, String content) {
        this.id = id;
        this.content = content;
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }
}
