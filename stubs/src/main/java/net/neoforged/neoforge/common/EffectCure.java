// Stand-in for NeoForge's EffectCure: a way of curing a mob effect (only used here as a type).
package net.neoforged.neoforge.common;

public final class EffectCure {
}
