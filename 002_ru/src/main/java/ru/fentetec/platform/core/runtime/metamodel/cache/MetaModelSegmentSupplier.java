/*
 * Supplies one named metamodel segment as a name plus an InputStream, with an optional doWork hook
 * and an integer priority. Implementers only have to provide get; doWork does nothing and
 * getPriority returns NORMAL, which is 100, unless overridden.
 */
package ru.fentetec.platform.core.runtime.metamodel.cache;

import java.io.InputStream;
import java.util.function.Supplier;

public interface MetaModelSegmentSupplier extends Supplier<MetaModelSegmentSupplier.MetaModelSegmentInformation> {
    /**
     * Immutable pair; it neither copies nor closes the stream, and getIs returns the same
     * reference on each call.
     */
    class MetaModelSegmentInformation {
        private final String name;
        private final InputStream is;

        public MetaModelSegmentInformation(String name, InputStream is) {
            this.name = name;
            this.is = is;
        }

        public String getName() {
            return name;
        }

        public InputStream getIs() {
            return is;
        }
    }

    default void doWork() {
    }

    /**
     * Fixed levels 10, 100 and 1000, each ten times the one before; getPriority returns a plain
     * int, so it is not limited to these.
     */
    enum Priority {
        LOW(10), NORMAL(100), HIGH(1000);

        final int value;

        Priority(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    default int getPriority() {
        return Priority.NORMAL.getValue();
    }
}
