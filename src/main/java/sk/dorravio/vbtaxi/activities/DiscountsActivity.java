package sk.dorravio.vbtaxi.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import sk.dorravio.vbtaxi.R;

/**
 * Information about discounts and vouchers; the text is in the layout.
 */
public class DiscountsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discounts);
        // getSupportActionBar returns null when the theme has no action bar, and this line then
        // throws.
        getSupportActionBar().setTitle(getResources().getString(R.string.discounts_app_bar_title));
    }

}
