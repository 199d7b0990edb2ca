package com.ralnotor.troposphere.views;

/**
 * IndexView's step once it has the focus: its first entry is selected.
 */
final class IndexViewSelectFirst {

    static void selectFirstEntry(IndexView view) {
        if (view.getCount() > 0) {
            view.setSelection(0);
        }
    }
}
