/*
 * A drop-down text field that suggests drugs matching the typed text. setDrugProvider supplies a
 * FastVector of encoded Name entries, searched as if sorted by name ignoring case, each listing
 * drug indexes, plus a DrugProvider that turns an index into a Drug; it also installs the adapter,
 * so it must be called before any filtering. Filtering finds the first name at or after the typed
 * prefix by binary search and walks forward while names still match. It gathers the drug indexes
 * of every matching name, looks up those drugs and sorts them; empty text lists every drug. The
 * results reach the adapter, which draws each drug's name in upper case, and blockCompletion can
 * suppress the drop-down once.
 */
package com.ralnotor.troposphere.interactions.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.ralnotor.troposphere.interactions.R;
import com.ralnotor.troposphere.interactions.proto.Drug;
import com.ralnotor.troposphere.interactions.proto.Name;
import com.ralnotor.troposphere.models.FastVector;
import com.ralnotor.troposphere.utils.Font;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeSet;

public class InteractionsTextView extends AppCompatAutoCompleteTextView {

    private DrugProvider drugProvider;
    private FastVector drugNames;
    private int itemBackgroundColor;
    private Font font;
    /**
     * Set by callers through setBlockCompletion and cleared by the next publishResults, so it
     * hides only one drop-down.
     */
    private boolean blockCompletion;

    private AutoCompleteInteractionsAdapter adapter;

    public InteractionsTextView(Context context) {
        super(context);
        init();
    }

    public InteractionsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InteractionsTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init() {
        setOnTouchListener(new InteractionsTextViewTouchListener(this));
    }

    /**
     * On a press, runs the filter with the current text, even when the text is empty, if the
     * drop-down is not already open. Returning false leaves the event unconsumed, so normal touch
     * handling such as cursor placement still happens.
     */
    boolean showSuggestionsOnTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Show dropdown menu when tapped
            if (!isPopupShowing()) {
                performFiltering(getText(), 0);
            }
        }
        return false;
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        // Always returns the whole text in the text box.
        return getText();
    }

    @Override
    public boolean enoughToFilter() {
        // Allows filtering with no text at all, which is the case that lists every drug.
        return true;
    }

    public void setBlockCompletion(boolean blockCompletion) {
        this.blockCompletion = blockCompletion;
    }

    /**
     * A new adapter is created on every call. Its getView uses font and itemBackgroundColor, so
     * setFont must be called before the first suggestion row is drawn.
     */
    public void setDrugProvider(FastVector drugNames, DrugProvider drugProvider) {
        this.drugNames = drugNames;
        this.drugProvider = drugProvider;

        adapter = new AutoCompleteInteractionsAdapter(getContext());
        setAdapter(adapter);
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void setItemBackgroundColor(int color) {
        itemBackgroundColor = color;
    }

    /*
     * Data that this adapter depends on must be retrieved by calling these methods.
     */
    public interface DrugProvider {
        int getDrugCount();

        Drug getDrug(int index);
    }

    private class ViewHolder {
        public TextView title;
    }

    private class AutoCompleteInteractionsAdapter extends BaseAdapter implements Filterable {
        private LayoutInflater mLayoutInflater;
        private InteractionsFilter filter;
        private ArrayList<Drug> data;

        /**
         * Kept apart from data so that getCount is 0 before any results arrive or when data is
         * null.
         */
        private int count;

        AutoCompleteInteractionsAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Filter getFilter() {
            // Created on first request and reused afterwards.
            if (filter == null) {
                filter = new InteractionsFilter();
            }

            return filter;
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;

            // The background colour and font are applied only when a row is first inflated, so
            // recycled rows keep the settings they were created with.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.inx_autosugestion_item, parent, false);

                vh = new ViewHolder();
                vh.title = convertView.findViewById(R.id.title);

                convertView.setTag(vh);
                convertView.setBackgroundColor(itemBackgroundColor);
                font.setFont(vh.title);
            } else {
                vh = (ViewHolder)convertView.getTag();
            }

            Drug drug = data.get(position);
            vh.title.setText(drug.getName().toUpperCase());

            return convertView;
        }

        public void setData(ArrayList<Drug> data) {
            this.data = data;
            // Null results count as zero rows, and when there is at least one row the first is
            // preselected.
            count = (data == null) ? 0 : data.size();
            notifyDataSetChanged();

            if (count > 0) {
                setListSelection(0);
            }
        }
    }

    class InteractionsFilter extends Filter {

        private InteractionsFilter() {
        }

        /*
         * Returns the Name at position index, or null if it cannot be read.
         */
        private Name getDrugName(int index) {
            // Any exception while reading or parsing the entry results in null.
            Name nameData = null;

            try {
                nameData = Name.parseFrom(drugNames.getEntry(index));
            } catch (Exception ignored) {
            }

            return nameData;
        }

        /*
         * Binary search drugNames for the name to the given lowercase string. Returns the index of the first name that has a value
         * equal to or greater than the given value.
         */
        int binarySearch(String value) {
            // Searches the half-open range [0, count) for a lower bound. With names "abc", "ace",
            // "bad" and value "ac": mid 1 gives "ace" >= "ac", so high becomes 1; mid 0 gives
            // "abc" < "ac", so low becomes 1, and 1 is returned. If every name is smaller, count
            // is returned.
            int low = 0;
            int high = drugNames.getCount();

            while (low < high) {
                int mid = (low + high) / 2;
                if (getDrugName(mid).getName().compareToIgnoreCase(value) < 0) {
                    low = mid + 1;
                } else {
                    high = mid;
                }
            }

            return low;
        }

        static int compareByName(Drug drug1, Drug drug2) {
            return drug1.getName().compareToIgnoreCase(drug2.getName());
        }

        @Override
        protected FilterResults performFiltering(CharSequence str) {
            final FilterResults results = new FilterResults();
            final ArrayList<Drug> result = new ArrayList<>();

            if (!TextUtils.isEmpty(str)) {
                final String value = str.toString().toLowerCase();

                // Perform binary search through list to find names that start with the current string.
                int nameIndex = binarySearch(value);
                // A TreeSet drops a drug that several matching names point to, and it returns the
                // indexes in ascending order.
                TreeSet<Integer> drugIndexes = new TreeSet<>();
                for (;;) {
                    Name drugName = getDrugName(nameIndex);
                    // Names sharing the prefix lie next to each other from the search position
                    // onward, so the walk stops at the first name that does not match, or at a
                    // null entry past the end or unreadable.
                    if (drugName == null || !drugName.getName().toLowerCase().startsWith(value)) {
                        break;
                    }

                    drugIndexes.addAll(drugName.getDrugs());
                    nameIndex++;
                }

                // Convert list of matching drug names into list of matching drugs.
                for (int drugIndex: drugIndexes) {
                    result.add(drugProvider.getDrug(drugIndex));
                }

                // Sort the list alphabetically.
                Collections.sort(result, InteractionsFilterComparator.INSTANCE);
            } else {
                // With empty text, every drug is listed in provider order without sorting.
                int count = drugProvider.getDrugCount();
                for (int i = 0; i < count; i++) {
                    result.add(drugProvider.getDrug(i));
                }
            }

            results.count = result.size();
            results.values = result;

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The adapter is replaced before the drop-down is shown, so the list never shows rows
            // from an earlier query.
            adapter.setData((ArrayList<Drug>)results.values);

            // Don't display the drop down if the text box change that triggered this call
            // was a completion.
            if (blockCompletion) {
                // Clearing the flag here means only the single update after a completion is
                // suppressed.
                blockCompletion = false;
            } else {
                showDropDown();
            }
        }
    }
}
