// Stand-in for FML's IExtensionPoint marker interface.
package net.neoforged.fml;

public interface IExtensionPoint {
}
