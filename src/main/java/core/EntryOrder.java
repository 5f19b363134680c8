/*
 * Sorts config entries by ascending index. Any kind other than 1 throws IllegalStateException at
 * the first compare, not at construction.
 */
package core;

import java.util.Comparator;

import recording.ConfigEntry;

/** Orders config entries; kind 1 orders them by index. */
public final class EntryOrder implements Comparator<ConfigEntry> {
    public final int kind;

    public EntryOrder(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(ConfigEntry a, ConfigEntry b) {
        if (kind != 1) {
            throw new IllegalStateException("No entry order of kind " + kind);
        }
        return Integer.compare(a.index, b.index);
    }
}
