// Stand-in for the platform: a field an operation points at (entry key, field key, message).
package kd.bos.entity.validate;

public class FieldPos {

    private String ek;
    private String f;
    private String fullMsg;

    public FieldPos() {
    }

    public FieldPos(String ek, String f, String fullMsg) {
        this.ek = ek;
        this.f = f;
        this.fullMsg = fullMsg;
    }

    public String getEk() {
        return ek;
    }

    public void setEk(String ek) {
        this.ek = ek;
    }

    public String getF() {
        return f;
    }

    public void setF(String f) {
        this.f = f;
    }

    public String getFullMsg() {
        return fullMsg;
    }

    public void setFullMsg(String fullMsg) {
        this.fullMsg = fullMsg;
    }
}
