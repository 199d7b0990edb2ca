package com.ralnotor.troposphere.troponotes.model;

/**
 * An entry of the notes' sorting list, the item SortingItemBinding binds to layout/sorting_item.
 * Nothing in the app builds that list yet, so the item holds nothing.
 */
public class SortingItem {
}
