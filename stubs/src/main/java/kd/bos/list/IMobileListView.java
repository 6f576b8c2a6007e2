// Stand-in for the platform: marks a view of a mobile list.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IMobileListView extends IFormView {
}
