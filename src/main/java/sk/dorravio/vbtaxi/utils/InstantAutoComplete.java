package sk.dorravio.vbtaxi.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * Autocomplete field that filters with any text, even empty, so the screen can show the whole list
 * itself through performFiltering and showDropDown.
 */
public class InstantAutoComplete extends AppCompatAutoCompleteTextView {

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean enoughToFilter() {
        // True even for empty text, so filtering runs from zero characters instead of the default
        // threshold.
        return true;
    }

    public void performFiltering() {
        // 0 stands for no key code, as no key press triggered it.
        performFiltering(getText(), 0);
    }
}
