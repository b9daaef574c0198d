package com.valtano.transform.struct;

import com.valtano.base.BaseNode;

import org.eclipse.osgi.util.NLS;

/**
 * Calculates the record size of a given struct.
 */
public class StructRecordSizeCalculator
{
    private final Sizes _sizes;

    /**
     * Calculates the record size for a given struct. (The record element is
     * the element that describes the record).
     */
    public StructRecordSizeCalculator(final StructNode s) {
        if (s == null) {
            throw new IllegalArgumentException(Messages.StructRecordSizeCalculator_NullStructNode);
        }
        final ElemNode root = getRecord(s);
        // The record element's own occurrence count is not applied here, so an unbounded row
        // element is allowed; only nested elements go through calc, which rejects unbounded ones.
        _sizes = root.isGroupContainer() ? calcGroup(root) : calcPrimitive(root);
    }

    private ElemNode getRecord(StructNode struct) {
        // Use the row element if set, otherwise a single unbounded child
        // of the root, otherwise the root itself
        if (struct.getRowElem() != null) {
            return struct.getRowElem();
        } else if (struct.getRootElem().getReadOnlyChildCount() == 1 && ((ElemNode) struct
            .getRootElem().getReadOnlyChildAt(0)).getOccurMaxTimes() == -1) {
            return (ElemNode) struct.getRootElem().getReadOnlyChildAt(0);
        } else {
            return struct.getRootElem();
        }
    }

    /**
     * Helper class that holds the min and max observed sizes
     */
    class Sizes
    {
        final long _min;
        final long _max;

        /**
         * Create a Size object with the given min and max values
         */
        Sizes(final long min, final long max) {
            _min = min;
            _max = max;
        }

        /**
         * Create a Size object with default values (0, 0)
         */
        Sizes() {
            this(0, 0);
        }
    }

    private Sizes calc(final ElemNode e) {

        if (e == null) {
            throw new IllegalArgumentException(Messages.StructRecordSizeCalculator_NullElement);
        }
        // A max occurrence of -1 means unbounded, which has no finite size, so it is rejected
        // rather than multiplied.
        if (e.getOccurMaxTimes() == -1) {
            throw new IllegalArgumentException(NLS.bind(Messages.StructRecordSizeCalculator_UnboundedElement, e));
        }

        final Sizes elementSizes = e.isGroupContainer() ? calcGroup(e)
                : calcPrimitive(e);
        // Negative or zero minimum occurrence counts as zero, so an optional element adds nothing
        // to the minimum.
        final long elemMin = e.getOccurMinTimes() <= 0 ? 0
                : e.getOccurMinTimes();
        final long elemMax = e.getOccurMaxTimes();
        // Occurrence scales each bound, e.g. a child of 2..10 bytes occurring 1..3 times gives
        // 2..30.
        return new Sizes(elemMin * elementSizes._min, elemMax
                * elementSizes._max);
    }

    private Sizes calcGroup(final ElemNode e) {
        long min = 0;
        long max = 0;
        boolean firstChoice = true;

        switch (e.getGroupType()) {
        // Group type 1 sums every element child, as in a sequence: children of 2..4 and 3..5 give
        // 5..9.
        case 1:
            for (int i = 0; i < e.getReadOnlyChildCount(); i++) {
                final BaseNode child = e.getReadOnlyChildAt(i);
                if (child instanceof ElemNode) {
                    final Sizes sizes = calc((ElemNode) e.getReadOnlyChildAt(i));
                    min += sizes._min;
                    max += sizes._max;
                }
            }
            break;
        // Group type 2 takes the smallest minimum and largest maximum over the children;
        // firstChoice keeps the initial zero from winning the minimum.
        case 2:
            for (int i = 0; i < e.getReadOnlyChildCount(); i++) {
                final BaseNode child = e.getReadOnlyChildAt(i);
                if (child instanceof ElemNode) {
                    final Sizes sizes = calc((ElemNode) e.getReadOnlyChildAt(i));
                    min = firstChoice ? sizes._min : Math.min(min, sizes._min);
                    // A zero running maximum is simply replaced, which matches Math.max because
                    // maxima are never negative here.
                    max = max == 0 ? sizes._max : Math.max(max, sizes._max);
                    firstChoice = false;
                }
            }
            break;
        case 3:
            // Group type 3 sums every element child, so optional children add nothing to the
            // minimum.
            for (int i = 0; i < e.getReadOnlyChildCount(); i++) {
                final BaseNode child = e.getReadOnlyChildAt(i);
                if (child instanceof ElemNode) {
                    final Sizes sizes = calc((ElemNode) e.getReadOnlyChildAt(i));
                    min += sizes._min;
                    max += sizes._max;
                }
            }
            break;
        // Any other group type yields 0..0.
        default:
        }
        return new Sizes(min, max);
    }

    private Sizes calcPrimitive(final ElemNode e) {
        // Element type 5 contributes no size at all.
        if (e.getElemType() == ElemNode.ELEM_VALUE) {
            return new Sizes();
        }
        // A negative maximum size is taken as undefined, so no bound can be computed.
        if (e.getMaxSize() < 0) {
            throw new IllegalArgumentException("Primitive element " //$NON-NLS-1$
                    + e.getPathToRoot() + " has undefined maximum size"); //$NON-NLS-1$
        }
        final long elemMin = e.getMinSize() < 0 ? 0 : e.getMinSize();
        final long elemMax = e.getMaxSize();
        // The start offset is added to both bounds, e.g. size 4..8 at offset 2 gives 6..10.
        return new Sizes(elemMin + e.getStartOffset(), elemMax
                + e.getStartOffset());
    }

    /**
     * Gets the minimum size that this record could be.
     */
    public long getMin() {
        return _sizes._min;
    }

    /**
     * Gets the maximum size that this records could be.
     */
    public long getMax() {
        return _sizes._max;
    }

}
