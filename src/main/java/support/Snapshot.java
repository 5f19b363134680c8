/*
 * Holds one value, fixed at construction, in a public final field.
 */
package support;

public final class Snapshot {
    public final Object value;

    public Snapshot(Object value) {
        this.value = value;
    }
}
