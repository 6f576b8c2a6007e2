// Stand-in for the platform: the editor of a user field.
package kd.bos.form.field;

public interface UserEdit extends BasedataEdit {

    void setIsIncludeAllSub(boolean includeAllSub);
}
