/*
 * Fills the profile texts from the static User fields on create. Then, on every start, it
 * subscribes to the event bus and asks User to refresh. A UserLoggedInEvent either redraws the
 * texts or closes the screen when the user is no longer logged in. Registering in onStart and
 * unregistering in onStop keeps events from reaching a stopped screen.
 */
package sk.dorravio.vbtaxi.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import sk.dorravio.vbtaxi.R;
import sk.dorravio.vbtaxi.data.User;
import sk.dorravio.vbtaxi.events.UserLoggedInEvent;

/**
 * Shows the logged-in user's profile as User holds it and asks the server for a fresh copy.
 */
public class ProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        getSupportActionBar().setTitle(getResources().getString(R.string.profile_app_bar_title));
        showProfile();
    }

    @Override
    public void onStart(){
        super.onStart();
        // Registered before User.update is called, so the event posted for that refresh cannot
        // arrive before the subscription.
        EventBus.getDefault().register(this);
        // User.update posts UserLoggedInEvent when the new values are stored.
        User.update();
    }

    @Override
    public void onStop(){
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(UserLoggedInEvent event) {
        if(event.loggedIn){
            showProfile();
        } else {
            // A logged-out state closes the profile instead of showing empty or stale fields.
            finish();
        }
    }

    /**
     * Credit and distance are shown as their string forms with a euro sign or "km" appended; no
     * rounding or formatting is applied here.
     */
    private void showProfile(){
        ((TextView) findViewById(R.id.profile_text_name)).setText(User.name);
        ((TextView) findViewById(R.id.profile_text_email)).setText(User.email);
        ((TextView) findViewById(R.id.profile_text_credit)).setText(User.credit + " \u20ac");
        ((TextView) findViewById(R.id.profile_text_distance)).setText(User.distance + " km");
    }

}
