/*
 * Sends one mail per transaction found under "TransactionList" in the rule payload, which a
 * preceding segment such as TransactionSubject must have filled. Before the loop it stamps
 * "alert_date" into the payload. For each transaction it stores it under "transaction", runs the
 * inherited mail action, then sets "/_Guard/AlreadyProcessed" on it. TransactionTimeFilterAspect
 * removes transactions carrying that property, so a transaction that has been mailed is skipped on
 * later cycles.
 */
package com.valbevan.apm.transit.impl.guard;

import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.rules.api_internal.segments.std.MailAction;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Date;
import java.util.List;

import org.osgi.service.log.LogService;

public class TransactionListMailAction extends MailAction
{


    @Override
    public void setRule(GuardRule rule)
    {
        super.setRule(rule);
    }

    ///////////////////////////////////////////////////////////////////////////

    public TransactionListMailAction()
    {

    }

    /**
     * Used only by clone, so the copy is made by the parent's copy constructor.
     */
    private TransactionListMailAction(TransactionListMailAction toCopy)
    {
        super(toCopy);
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override public MailAction clone()
    {
        return new TransactionListMailAction(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean execute()
    {
        // The unchecked cast holds only if the payload entry really is a list of BaseTransaction.
        List<BaseTransaction> txns = (List<BaseTransaction>) getRuleExecutionContext().getPayload().get("TransactionList");
        if (null == txns)
        {
            ((LogService) getRuleExecutionContext().getOsgiLogger()).log(LogService.LOG_WARNING, "TransactionListMailAction -> couldn't locate" +
                    " a list object in the rule context under the name 'TransactionList'; ensure there is a TransactionSubject" +
                    " in the preceding segments.");
            // Returns true even when the list is missing; the warning is the only sign of the
            // problem.
            return true;
        }

        // Set once per run, so every mail sent in this call carries the same timestamp.
        getRuleExecutionContext().getPayload().put("alert_date", new Date());

        // Iterate through the transaction and mail about each of them
        for (BaseTransaction txn : txns)
        {
            ((LogService) getRuleExecutionContext().getOsgiLogger()).log(LogService.LOG_DEBUG, "TransactionListMailAction -> Processing transaction " + txn.toString());
            // Overwritten on each pass, so super.execute() sees only the current transaction.
            getRuleExecutionContext().getPayload().put("transaction", txn);
            super.execute();

            try
            {
                // Replaces the "Pre-Processed" marker that TransactionTimeFilterAspect sets, with
                // "true".
                txn.setProperty("/_Guard/AlreadyProcessed", "true");
            }
            catch (BaseTransaction.PathException e)
            {
                // A path failure is printed and the loop goes on to the next transaction.
                e.printStackTrace();
            }

            ((LogService) getRuleExecutionContext().getOsgiLogger())
                    .log(LogService.LOG_DEBUG, "TransactionListMailAction -> Done processing long transaction " + txn.toString());
        }

        return true;
    }
}
