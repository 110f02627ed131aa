/*
 * An OSGi Declarative Services component that offers guard rule segments under the "provider"
 * property value "transit". activate fills the identifier-to-class table, and suppliedIdentifiers
 * and supply only read it, so neither works before activation. supply creates a new instance
 * through the public no-argument constructor on each call.
 */
package com.valbevan.apm.transit.impl.guard;

import com.valbevan.apm.guard.api.IGuardRuleSegmentFactory;
import com.valbevan.apm.guard.api.ex.GuardSegmentUnknownException;
import com.valbevan.apm.guard.api.segments.IGuardRuleSegment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

/**
 * Created as soon as it is resolved; any configuration is ignored.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
@Property(name = "provider", value = "transit")
public class TransitGuardRuleFactory implements IGuardRuleSegmentFactory
{
    private Map<String, Class<? extends IGuardRuleSegment>> rules;

    @SuppressWarnings("unchecked")
    protected void activate(ComponentContext context)
    {

        rules = new HashMap<>();
        rules.put("Transaction", TransactionSubject.class);
        rules.put("TransactionTimeFilter", TransactionTimeFilterAspect.class);
        rules.put("TransactionListMailAction", TransactionListMailAction.class);
        rules.put("TransactionFilter", TransactionFilter.class);
        rules.put("TransactionAbortAction", TransactionAbortAction.class);
    }

    @Override public List<String> suppliedIdentifiers()
    {
        // Returns a copy, so callers cannot change the table through the list.
        return new ArrayList<>(rules.keySet());
    }

    @Override public IGuardRuleSegment supply(String identifier) throws GuardSegmentUnknownException
    {
        Class<? extends IGuardRuleSegment> clazz = rules.get(identifier);
        if (null == clazz)
            throw new GuardSegmentUnknownException("Couldn't find a class prototype for '" + identifier + "'");

        try
        {
            // getConstructor finds only a public no-argument constructor; without one, the
            // exception is printed and null is returned.
            return clazz.getConstructor((Class[]) null).newInstance((Object[]) null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
