/*
 * Declares an empty final class with no fields or methods.
 */
package com.velrara.portal;

public final class MainActivity$$ExternalSyntheticBackport0 {}
