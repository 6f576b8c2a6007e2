// Stand-in for the platform: whether an entity came from the store and whether a push changed it.
package kd.bos.dataentity.entity;

public class DataEntityState {

    private boolean fromDatabase;
    private boolean pushChanged;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public boolean isPushChanged() {
        return pushChanged;
    }

    public void setPushChanged(boolean pushChanged) {
        this.pushChanged = pushChanged;
    }
}
