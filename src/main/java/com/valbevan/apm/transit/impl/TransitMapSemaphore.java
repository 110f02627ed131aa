/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.valbevan.apm.transit.impl;

public class TransitMapSemaphore {
}
