// Stand-in for the platform: what a view sends to its client: control states and control method calls.
package kd.bos.form;

public interface IClientViewProxy {

    Object getControlMetaState(String key);

    void invokeControlMethod(String key, String methodName, Object... args);
}
