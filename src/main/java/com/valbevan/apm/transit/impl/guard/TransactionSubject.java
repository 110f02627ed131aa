/*
 * A rule subject that asks the ITransit OSGi service for transactions and puts the ones that are
 * neither finished nor NASCENT under "TransactionList" in the rule payload.
 * TransactionTimeFilterAspect and TransactionListMailAction read that list later. setRule must be
 * called first, because every context access goes through the rule. The property maps are built
 * from the single txn field: one is a reflective getter view and the other is a flattened copy of
 * its property tree.
 */
package com.valbevan.apm.transit.impl.guard;

import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.RuleExecutionContext;
import com.valbevan.apm.guard.api.segments.ISubject;
import com.valbevan.apm.guard.api.segments.ISubjectProperty;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

public class TransactionSubject implements ISubject
{
    private BaseTransaction txn;
    private GuardRule rule;

    /**
     * Throws NullPointerException if setRule has not been called.
     */
    public RuleExecutionContext getRuleExecutionContext()
    {
        return rule.getRuleExecutionContext();
    }

    /**
     * A shallow copy: the clone shares both the rule and the transaction.
     */
    @Override public TransactionSubject clone()
    {
        TransactionSubject clone = new TransactionSubject();
        clone.rule = rule;
        clone.txn = txn;

        return clone;
    }

    @Override
    public void setRule(GuardRule rule)
    {
        this.rule = rule;
    }

    @Override
    public Map<String, ISubjectProperty> getGuardMetaProperties()
    {
        // A fresh view on each call; the getters run only when it is read.
        return new TransactionMetaPropetiesMap(txn);
    }

    @Override
    public Map<String, ISubjectProperty> getGuardProperties()
    {
        // Checked only when the JVM runs with assertions enabled.
        assert txn != null;

        Map<String, Object> txnProps = txn.getProperties();
        Map<String, ISubjectProperty> converted = new HashMap<String, ISubjectProperty>();
        // A null path leaves top-level keys without a prefix, and nested keys are joined with '/'.
        Utils.flattenProperties(txnProps, converted, null);

        return converted;
    }

    @Override
    public void configure(Object... args)
    {
    }

    @Override
    public boolean execute()
    {
        // Null when no ITransit service is registered.
        ServiceReference sr = ((BundleContext) getRuleExecutionContext().getBundleContext()).getServiceReference(ITransit.class.getName());
        if (null == sr)
        {
            ((LogService) getRuleExecutionContext().getOsgiLogger()).log(LogService.LOG_WARNING, "TransactionSubject -> Can't continue rule without Transit.");
            return false;
        }

        // getService can still return null if the service went away after the lookup.
        ITransit transit = (ITransit) ((BundleContext) getRuleExecutionContext().getBundleContext()).getService(sr);
        if (null == transit)
        {
            ((LogService) getRuleExecutionContext().getOsgiLogger()).log(LogService.LOG_WARNING, "TransactionSubject -> Can't continue rule without Transit.");
            return false;
        }

        // Query transactions, then keep only the unfinished, non-nascent ones
        List<BaseTransaction> txnlist = transit.query(null, (short) 5);
        ((BundleContext) getRuleExecutionContext().getBundleContext()).ungetService(sr);

        List<BaseTransaction> outList = new ArrayList<BaseTransaction>(txnlist.size());
        for (BaseTransaction txn : txnlist)
            if (!txn.isFinished() && txn.getStatus() != ETransactionStatus.NASCENT)
                outList.add(txn);

        // Replaces any list left by an earlier run of this rule.
        getRuleExecutionContext().getPayload().put("TransactionList", outList);
        return true;
    }
}
