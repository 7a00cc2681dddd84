// Stand-in for the LayaAir engine SDK's runtime proxy interface (layaair.game.IMarket.IPluginRuntimeProxy).
// The app calls none of its members, so it declares none.
package layaair.game.IMarket;

public interface IPluginRuntimeProxy {
}
