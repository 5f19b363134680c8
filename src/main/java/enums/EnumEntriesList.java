/*
 * Exposes an array of enum constants as a read-only List. Lookups use the element's ordinal as the
 * array index and then compare by identity. This makes contains, indexOf and lastIndexOf
 * constant-time, but their answers are only correct when each constant sits at the index equal to
 * its ordinal. A constant from another enum with a matching ordinal is rejected because the
 * identity check fails.
 */
package enums;

import logs.Logger;

import kotlin.collections.AbstractList;

import java.io.Serializable;

public final class EnumEntriesList extends AbstractList implements Serializable {
    public final Enum[] entries;

    public EnumEntriesList(Enum[] values) {
        super();
        this.entries = values;
    }

    @Override
    public final boolean contains(Object obj) {
        if (!(obj instanceof Enum)) {
            return false;
        }
        Enum element = (Enum) obj;
        Enum[] values = this.entries;
        if ((element.ordinal() >= 0 && element.ordinal() < values.length ? values[element.ordinal()] : null) == element) {
            return true;
        }
        return false;
    }

    @Override
    public final Object get(int i) {
        Enum[] values = this.entries;
        int length = values.length;
        if (i < 0 || i >= length) {
            throw new IndexOutOfBoundsException(Logger.join("index: ", i, ", size: ", length));
        }
        return values[i];
    }

    @Override
    public final int getSize() {
        return this.entries.length;
    }

    @Override
    public final int indexOf(Object obj) {
        if (!(obj instanceof Enum)) {
            return -1;
        }
        Enum element = (Enum) obj;
        int ordinal = element.ordinal();
        Enum[] values = this.entries;
        if ((ordinal >= 0 && ordinal < values.length ? values[ordinal] : null) != element) {
            return -1;
        }
        return ordinal;
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (!(obj instanceof Enum)) {
            return -1;
        }
        Enum element = (Enum) obj;
        // Delegates to indexOf, because the ordinal-based lookup only ever checks one position.
        return indexOf(element);
    }
}
