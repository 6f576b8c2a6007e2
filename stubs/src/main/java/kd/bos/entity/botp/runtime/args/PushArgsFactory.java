// Stand-in for the platform: creates push arguments.
package kd.bos.entity.botp.runtime.args;

import kd.bos.entity.botp.runtime.PushArgs;

public final class PushArgsFactory {

    private PushArgsFactory() {
    }

    public static PushArgs newInstances() {
        return new PushArgs();
    }
}
