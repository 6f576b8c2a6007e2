/*
 * Makes the script contexts in which the app evaluates configured expressions (bill setting lock
 * conditions, deduction rules, merge rules). Each context runs scripts interpreted, as ES6.
 */
package kd.fi.er.business.js;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

public class ErContextFactory extends ContextFactory {

    @Override
    public Context makeContext() {
        Context context = super.makeContext();
        context.setOptimizationLevel(-1);
        context.setLanguageVersion(Context.VERSION_ES6);
        return context;
    }
}
