// Stand-in for the UC game SDK's event receiver base class (cn.gundam.sdk.shell.even.SDKEventReceiver).
// Subclasses mark their handlers with @Subscribe; UCGameSdk calls them.
package cn.gundam.sdk.shell.even;

public abstract class SDKEventReceiver {
}
