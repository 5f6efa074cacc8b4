/*
 * Declares a public class with no fields or methods.
 */
package com.welbelia.mobile.util;

public class NexmoUtils {}
