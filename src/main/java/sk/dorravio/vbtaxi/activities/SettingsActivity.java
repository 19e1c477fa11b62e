/*
 * Binds three controls to Settings: a route switch, a GPS checkbox and a map-type radio group.
 * Each control is set from the stored value before its listener is attached, so the initial state
 * neither writes back nor sets a result. Only the route and map-type changes set RESULT_OK.
 */
package sk.dorravio.vbtaxi.activities;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.maps.GoogleMap;

import sk.dorravio.vbtaxi.R;
import sk.dorravio.vbtaxi.data.Settings;

/**
 * Route drawing, the GPS question and map type. Each change is saved at once; the RESULT_OK makes OrderActivity
 * re-apply the map type.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setTitle(getResources().getString(R.string.settings_app_bar_title));

        SwitchCompat routeSwitch = findViewById(R.id.settings_switch_route);
        routeSwitch.setChecked(Settings.routeEnabled());
        routeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.routeEnabled(isChecked);
                // Route changes also report RESULT_OK, so the caller cannot tell which of the two
                // settings changed.
                setResult(RESULT_OK);
            }
        });

        // Settings can only turn the map's GPS question off, so the box stays checked once ticked.
        CheckBox gpsCheckBox = findViewById(R.id.settings_checkbox_gps);
        // Checked means the question is already off; the box is then disabled, so an unchecking
        // callback cannot occur.
        gpsCheckBox.setChecked(!Settings.shouldAskAboutGPS());
        gpsCheckBox.setEnabled(Settings.shouldAskAboutGPS());
        gpsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isChecked is ignored: any change only turns the question off, and disabling the
                // box makes the change final for this screen.
                Settings.doNotAskAboutGPS();
                buttonView.setEnabled(false);
            }
        });

        RadioGroup mapTypeGroup = findViewById(R.id.settings_group_map_type);
        // Any stored value other than satellite, hybrid or terrain, including an unset one, is
        // shown as normal.
        int mapType = Settings.googleMapType();
        if (mapType == GoogleMap.MAP_TYPE_SATELLITE) {
            mapTypeGroup.check(R.id.settings_map_type_satellite);
        } else if (mapType == GoogleMap.MAP_TYPE_HYBRID) {
            mapTypeGroup.check(R.id.settings_map_type_hybrid);
        } else if (mapType == GoogleMap.MAP_TYPE_TERRAIN) {
            mapTypeGroup.check(R.id.settings_map_type_terrain);
        } else {
            mapTypeGroup.check(R.id.settings_map_type_normal);
        }
        mapTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the radio id back to the GoogleMap constant; an unknown id falls back to
                // normal, mirroring the read above.
                if (checkedId == R.id.settings_map_type_satellite) {
                    Settings.googleMapType(GoogleMap.MAP_TYPE_SATELLITE);
                } else if (checkedId == R.id.settings_map_type_hybrid) {
                    Settings.googleMapType(GoogleMap.MAP_TYPE_HYBRID);
                } else if (checkedId == R.id.settings_map_type_terrain) {
                    Settings.googleMapType(GoogleMap.MAP_TYPE_TERRAIN);
                } else {
                    Settings.googleMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                setResult(RESULT_OK);
            }
        });
    }

}
