/*
 * Makes the script contexts in which the app evaluates configured expressions (bill setting lock
 * conditions, deduction rules, merge rules). Each context runs scripts interpreted, as ES6, and
 * with an instruction budget: a script that runs past the budget (for example a configured
 * endless loop) is stopped with an error instead of blocking the request.
 */
package kd.fi.er.business.js;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

public class ErContextFactory extends ContextFactory {

    /**
     * Instructions one context may run in total.
     */
    static final long INSTRUCTION_BUDGET = 50_000_000L;
    private static final int CHECK_INTERVAL = 10_000;

    @Override
    public Context makeContext() {
        BudgetContext context = new BudgetContext(this);
        context.setOptimizationLevel(-1);
        context.setLanguageVersion(Context.VERSION_ES6);
        context.setInstructionObserverThreshold(CHECK_INTERVAL);
        return context;
    }

    @Override
    protected void observeInstructionCount(Context cx, int instructionCount) {
        if (cx instanceof BudgetContext) {
            BudgetContext context = (BudgetContext) cx;
            context.used += instructionCount;
            if (context.used > INSTRUCTION_BUDGET) {
                throw new Error("Script stopped: it ran more than " + INSTRUCTION_BUDGET + " instructions.");
            }
        }
    }

    private static final class BudgetContext extends Context {
        private long used;

        BudgetContext(ContextFactory factory) {
            super(factory);
        }
    }
}
