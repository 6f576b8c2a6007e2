// Stand-in for the platform: a tab panel; the current tab is the one last activated.
package kd.bos.form.container;

public interface Tab extends Container {

    void activeTab(String tabKey);

    String getCurrentTab();
}
