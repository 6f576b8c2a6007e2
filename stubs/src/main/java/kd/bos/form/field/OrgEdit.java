// Stand-in for the platform: the editor of an organisation field.
package kd.bos.form.field;

public interface OrgEdit extends BasedataEdit {
}
