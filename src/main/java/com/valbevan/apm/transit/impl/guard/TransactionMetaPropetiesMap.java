/*
 * Presents a transaction's public zero-argument getters as a Map of properties. The keys are the
 * getter names, such as "getStatus", found once by reflection on BaseTransaction in the
 * constructor. Each get calls the getter on the wrapped transaction at that moment and wraps the
 * result in a new BaseSubjectProperty. So values() and entrySet() call every getter again on each
 * use. size() and keySet() depend only on the class's methods, not on the transaction's state.
 */
package com.valbevan.apm.transit.impl.guard;

import com.valbevan.apm.guard.api.segments.ISubjectProperty;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("ALL")
public class TransactionMetaPropetiesMap implements Map<String, ISubjectProperty>
{
    /**
     * Target of every reflective call made in get.
     */
    private BaseTransaction txn;
    /**
     * Maps getter name to Method; it is built in the constructor and only read afterwards.
     */
    private HashMap<String, Method> methodMap;

    public TransactionMetaPropetiesMap(BaseTransaction txn)
    {
        this.txn = txn;
        // Must run before any Map method, since they all read methodMap.
        setupMethodMap();
    }

    @Override public int size()
    {
        return methodMap.size();
    }

    @Override public boolean isEmpty()
    {
        return methodMap.isEmpty();
    }

    @Override public boolean containsKey(Object key)
    {
        return methodMap.keySet().contains(key);
    }

    @Override public boolean containsValue(Object value)
    {
        return methodMap.values().contains(value);
    }

    @Override public ISubjectProperty get(Object key)
    {
        Method method = methodMap.get(key);
        try
        {
            // A null argument array calls the getter with no arguments.
            Object ret = method.invoke(txn, (Object[]) null);
            // The property's name is the getter name, for example "getStatus".
            return new BaseSubjectProperty((String) key, ret);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Reached for a key with no getter and for a getter that throws; the exception is printed
        // first.
        return null;
    }

    @Override public ISubjectProperty put(String key, ISubjectProperty value)
    {
        return null;
    }

    @Override public ISubjectProperty remove(Object key)
    {
        return null;
    }

    @Override public void putAll(Map<? extends String, ? extends ISubjectProperty> m)
    {

    }

    @Override public void clear()
    {

    }

    @Override public Set<String> keySet()
    {
        return methodMap.keySet();
    }

    @Override public Collection<ISubjectProperty> values()
    {
        // A new list on each call, filled in keySet order by invoking each getter through get.
        List<ISubjectProperty> vals = new ArrayList<ISubjectProperty>(methodMap.size());
        for (String key : methodMap.keySet())
            vals.add(get(key));

        return vals;
    }

    @Override public Set<Entry<String, ISubjectProperty>> entrySet()
    {
        Set<Map.Entry<String, ISubjectProperty>> vals = new HashSet<Entry<String, ISubjectProperty>>();
        for (String key : keySet())
        {
            // Each entry holds the value computed now; it does not follow later changes to the
            // transaction.
            vals.add(new MethodNameValueEntry(key, get(key)));
        }
        return vals;
    }

    ///////////////////////////////////////////////////////////////////////////

    private static class MethodNameValueEntry implements Map.Entry<String, ISubjectProperty>
    {
        String name;
        ISubjectProperty value;


        public MethodNameValueEntry(String name, ISubjectProperty value)
        {
            this.name = name;
            this.value = value;
        }

        @Override public String getKey()
        {
            return name;
        }

        @Override public ISubjectProperty getValue()
        {
            return value;
        }

        @Override public ISubjectProperty setValue(ISubjectProperty value)
        {
            return null;
        }
    }

    private void setupMethodMap()
    {
        methodMap = new HashMap<String, Method>();
        // getMethods returns all public methods, inherited ones included, so Object's getClass
        // also ends up as a key.
        Method[] methods = BaseTransaction.class.getMethods();
        for (Method method : methods)
        {
            if (!method.getName().startsWith("get")
                    || ((method.getModifiers() & 0) != 0)
                    || method.getParameterTypes().length != 0)
                continue;

            // If two zero-argument methods share a name, the later one in the array replaces the
            // earlier.
            methodMap.put(method.getName(), method);
        }
    }


}
