// Stand-in for Fabric's Kit (io.fabric.sdk.android), which no registry serves: the type of what
// Fabric.with() is given. It has no members.
package io.fabric.sdk.android;

public abstract class Kit {
}
