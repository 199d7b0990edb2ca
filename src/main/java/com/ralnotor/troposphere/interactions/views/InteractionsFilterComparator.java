/*
 * Orders two drugs for the interactions filter by name through
 * InteractionsTextView.InteractionsFilter.compareByName; one shared instance serves every caller,
 * and passing anything but a Drug fails the casts.
 */
package com.ralnotor.troposphere.interactions.views;

import com.ralnotor.troposphere.interactions.proto.Drug;

import java.util.Comparator;

public final class InteractionsFilterComparator implements Comparator {

    public static final InteractionsFilterComparator INSTANCE = new InteractionsFilterComparator();

    private InteractionsFilterComparator() {
    }

    @Override
    public final int compare(Object o1, Object o2) {
        return InteractionsTextView.InteractionsFilter.compareByName((Drug) o1, (Drug) o2);
    }
}
