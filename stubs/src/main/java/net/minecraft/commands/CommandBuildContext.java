// Stand-in for the host's CommandBuildContext: the registries commands may look up.
package net.minecraft.commands;

public final class CommandBuildContext {
}
