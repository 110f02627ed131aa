// Stand-in for the agent's transit API: marker for services that render contexts.
package com.valbevan.apm.transit.api;

public interface IContextRenderer
{
}
