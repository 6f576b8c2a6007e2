// Stand-in for the platform: the source fields a conversion reads; plugins add theirs.
package kd.bos.entity.botp.plugin.args;

import java.util.LinkedHashSet;
import java.util.Set;

public class AfterBuildQueryParemeterEventArgs {

    private final Set<String> srcFields = new LinkedHashSet<>();

    public void addSrcField(String field) {
        srcFields.add(field);
    }

    public Set<String> getSrcFields() {
        return srcFields;
    }
}
