/*
 * Stand-in for Fabric's Kit (io.fabric.sdk.android, a reporting service that is not served).
 */
package io.fabric.sdk.android;

/**
 * Fabric's Kit is generic, with abstract methods; this one has none.
 */
public abstract class Kit {
}
