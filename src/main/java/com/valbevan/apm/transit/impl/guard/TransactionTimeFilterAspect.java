package com.valbevan.apm.transit.impl.guard;

import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.RuleExecutionContext;
import com.valbevan.apm.guard.api.ex.GuardSegmentConfigurationException;
import com.valbevan.apm.guard.api.segments.ITimeAspect;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Iterator;
import java.util.List;

import org.osgi.service.log.LogService;

/**
 * Accepts the next segments and parses the transaction list. The list will become smaller as transactions that don't
 * fit the criteria are taken out.
 */
public class TransactionTimeFilterAspect implements ITimeAspect
{
    private long txnSelectionTime;
    private GuardRule rule;


    @Override public TransactionTimeFilterAspect clone()
    {
        TransactionTimeFilterAspect clone = new TransactionTimeFilterAspect();
        // The clone keeps the configured threshold and shares the rule reference.
        clone.txnSelectionTime = txnSelectionTime;
        clone.rule = rule;

        return clone;
    }

    public RuleExecutionContext getRuleExecutionContext()
    {
        return rule.getRuleExecutionContext();
    }

    @Override
    public void setRule(GuardRule rule)
    {
        this.rule = rule;
    }

    @SuppressWarnings("unchecked")
    @Override public short getStatus()
    {
        List<BaseTransaction> txns = (List<BaseTransaction>) getRuleExecutionContext().getPayload().get("TransactionList");
        if (null == txns)
        {
            ((LogService) getRuleExecutionContext().getOsgiLogger()).log(LogService.LOG_WARNING, "TransactionTimeAspect -> couldn't locate " +
                    "a list object in the rule context under the name 'TransactionList'; ensure there is a TransactionSubject " +
                    "in the preceding segments.");
            // A missing list and an empty list give the same status 9.
            return 9;
        }

        if (txns.isEmpty())
            return 9;

        // An explicit iterator is required so entries can be removed from the shared list while
        // walking it.
        Iterator<BaseTransaction> i = txns.iterator();
        ((LogService) getRuleExecutionContext().getOsgiLogger()).log(LogService.LOG_DEBUG, "TransactionTimeAspect -> Starting txn list iteration");
        while (i.hasNext())
        {
            BaseTransaction txn = i.next();
            try
            {
                // If the transaction has already been processed, remove it.
                if (null != txn.getProperty("/_Guard/AlreadyProcessed"))
                {
                    ((LogService) getRuleExecutionContext().getOsgiLogger()).log(LogService.LOG_DEBUG, "TransactionTimeAspect ->    Already processed: " + txn.toString());
                    i.remove();
                    continue;
                }
            }
            catch (BaseTransaction.PathException e)
            {
                // A path error on the lookup is only printed, and the transaction then goes on to
                // the time check.
                e.printStackTrace();
            }

            // If the transaction hasn't exceeded the threshold time, remove it.
            if (txn.getDuration() < getSelectionTime(txn, txnSelectionTime))
            {
                ((LogService) getRuleExecutionContext().getOsgiLogger()).log(LogService.LOG_DEBUG, "TransactionTimeAspect ->    Too soon: " + txn.toString());
                i.remove();
                continue;
            }

            // Without removing the transaction, go ahead and mark it NOW as being processed so subsequent
            // evaluation cycles don't process it.
            txn.setPropertyUnsafe("/_Guard/AlreadyProcessed", "Pre-Processed");
        }

        ((LogService) getRuleExecutionContext().getOsgiLogger()).log(LogService.LOG_DEBUG, "TransactionTimeAspect -> Done. " + txns.size() + " txns remaining.");
        // Status 1 means transactions existed but none passed; 10 means at least one remains for
        // later segments.
        if (txns.size() == 0)
            return 1;

        return 10;
    }


    /**
     * If a /_Guard/APITimout property has been set, it supercedes the default time of the rule.
     *
     * @param txn
     * @return overriden time or default time if not overriden
     */
    private static final long getSelectionTime(BaseTransaction txn, long defaultTime)
    {
        Long apiTimeout = null;
        try
        {
            // The override must be stored as a Long; any other type makes this cast throw
            // ClassCastException, which is not caught here.
            apiTimeout = (Long) txn.getProperty("/_Guard/APITimout");
        }
        catch (BaseTransaction.PathException e)
        {
            return defaultTime;
        }

        return apiTimeout == null ? defaultTime : apiTimeout;
    }


    @Override
    public void configure(Object... args) throws GuardSegmentConfigurationException
    {
        // Only the first argument is used; extra arguments are ignored.
        if (args.length < 1)
            throw new GuardSegmentConfigurationException("This rule requires at least one argument.");
        if (!(args[0] instanceof Number))
            throw new GuardSegmentConfigurationException("This rule requires one argument whose type must be Number.");

        // Any Number type is accepted and truncated to a long, so 2.9 becomes 2.
        txnSelectionTime = ((Number) args[0]).longValue();
    }

    @Override
    public boolean execute()
    {
        // All work happens in getStatus; running this segment does nothing.
        return true;
    }


}
