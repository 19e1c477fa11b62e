/*
 * Runs the main taxi-ordering screen: a navigation drawer, a sliding order panel, and the dialogs
 * that take a single active order from car search through acceptance to completion or
 * cancellation. It talks to the order panel and to OrderService mostly over EventBus: their events
 * arrive in the onEvent handlers, and this class answers by posting panel events back. Shared
 * state lives in static holders such as ActiveOrders, User, Settings, Landmarks and Favorites, and
 * updateOrders turns the flags on the service-refreshed order into UI steps. Server calls go
 * through RestClient with Volley callbacks, and most network errors post NoConnectionEvent, whose
 * activity recreates this one when it returns. Results that arrive while another activity is in
 * front are parked in mPost* fields and posted from onResume.
 */
package sk.dorravio.vbtaxi.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.navigation.NavigationView;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;

import sk.dorravio.vbtaxi.R;
import sk.dorravio.vbtaxi.data.ActiveOrders;
import sk.dorravio.vbtaxi.data.AutocompleteAddress;
import sk.dorravio.vbtaxi.data.CarAvailable;
import sk.dorravio.vbtaxi.data.CarTypes;
import sk.dorravio.vbtaxi.data.Data;
import sk.dorravio.vbtaxi.data.Destination;
import sk.dorravio.vbtaxi.data.Favorite;
import sk.dorravio.vbtaxi.data.Favorites;
import sk.dorravio.vbtaxi.data.Landmark;
import sk.dorravio.vbtaxi.data.Landmarks;
import sk.dorravio.vbtaxi.data.Order;
import sk.dorravio.vbtaxi.data.Settings;
import sk.dorravio.vbtaxi.data.User;
import sk.dorravio.vbtaxi.events.CallDispatchEvent;
import sk.dorravio.vbtaxi.events.LoginExpiredEvent;
import sk.dorravio.vbtaxi.events.NoConnectionEvent;
import sk.dorravio.vbtaxi.events.OrderActiveCancelEvent;
import sk.dorravio.vbtaxi.events.OrderActiveCheckedEvent;
import sk.dorravio.vbtaxi.events.OrderActiveCreatedEvent;
import sk.dorravio.vbtaxi.events.OrderActiveDataChangeEvent;
import sk.dorravio.vbtaxi.events.OrderActiveStatusChangeEvent;
import sk.dorravio.vbtaxi.events.OrderActiveUpdateEvent;
import sk.dorravio.vbtaxi.events.OrderPanelActiveOrderEvent;
import sk.dorravio.vbtaxi.events.OrderPanelAddDestinationClickedEvent;
import sk.dorravio.vbtaxi.events.OrderPanelAddDialogEvent;
import sk.dorravio.vbtaxi.events.OrderPanelCarTypeEvent;
import sk.dorravio.vbtaxi.events.OrderPanelEnableEvent;
import sk.dorravio.vbtaxi.events.OrderPanelFindGPSEvent;
import sk.dorravio.vbtaxi.events.OrderPanelFindGPSEvent.OrderPanelFindGPSEventType;
import sk.dorravio.vbtaxi.events.OrderPanelMoveToAutocompleteEvent;
import sk.dorravio.vbtaxi.events.OrderPanelPreviousDestinationsEvent;
import sk.dorravio.vbtaxi.events.OrderPanelRepeatEvent;
import sk.dorravio.vbtaxi.events.OrderPanelSetMapTypeEvent;
import sk.dorravio.vbtaxi.events.OrderPanelStateChangeEvent;
import sk.dorravio.vbtaxi.events.OrderPanelToggleAddressEvent;
import sk.dorravio.vbtaxi.events.OrderPanelToggleAddressEvent.OrderPanelToggleAddressEventType;
import sk.dorravio.vbtaxi.events.OrderPanelToggleEvent;
import sk.dorravio.vbtaxi.events.OrderPanelToggleEvent.OrderPanelToggleEventType;
import sk.dorravio.vbtaxi.events.OrderPanelUpdateAutocompleteEvent;
import sk.dorravio.vbtaxi.events.ServiceOrderCarLostEvent;
import sk.dorravio.vbtaxi.events.ServiceOrderSearchCarEvent;
import sk.dorravio.vbtaxi.events.ServiceOrderUpdateAllEvent;
import sk.dorravio.vbtaxi.events.UserLoggedInEvent;
import sk.dorravio.vbtaxi.receivers.WakeOrderReceiver;
import sk.dorravio.vbtaxi.services.OrderService;
import sk.dorravio.vbtaxi.utils.Encryption;
import sk.dorravio.vbtaxi.utils.RequestQueueInstance;
import sk.dorravio.vbtaxi.utils.RestClient;
import sk.dorravio.vbtaxi.utils.Utils;

public class OrderActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

  /**
   * Id passed to NotificationManager.cancel in orderClean.
   */
  private static final int NOTIFICATION_ASLEEP_ID = 2;

  /**
   * Request codes for startActivityForResult; onActivityResult picks its branch by them.
   * NO_CONNECTION_ACTIVITY_CODE shares the value 2 with NOTIFICATION_ASLEEP_ID, but the two are
   * used in separate id spaces.
   */
  private static final int LOGIN_ACTIVITY_CODE = 1;

  private static final int NO_CONNECTION_ACTIVITY_CODE = 2;

  public static final int FAVORITES_ACTIVITY_CODE = 3;

  private static final int SETTINGS_ACTIVITY_CODE = 4;

  private static final int MY_RIDES_ACTIVITY_CODE = 5;

  /**
   * Toolbar menu captured in onCreateOptionsMenu. It stays null until then, so refreshMenu calls
   * made earlier, for example from init, leave the status item alone.
   */
  private Menu mUserStatusMenu;

  /**
   * Most recently shown order dialog. resetCarLost checks whether it is still showing and, if so,
   * replaces it with the dispatch-assignment notice.
   */
  private AlertDialog mCarAssignmentDialog;

  /**
   * Every dialog announced through OrderPanelAddDialogEvent, whether it came from this class or
   * another subscriber. It is only read when returning from the no-connection screen, where the
   * ones still showing are dismissed before recreate.
   */
  private ArrayList<AlertDialog> mDialogs = new ArrayList<>();

  /**
   * Star choices in the completed-order dialog; 0 means no star picked, and a 0 in either one
   * blocks sending the rating.
   */
  private int mDriverRating;

  private int mOverallRating;

  /**
   * The favourite picked on the favourites screen. onActivityResult only stores it, and onResume
   * posts it once and clears it, after this activity has registered on the bus again in onStart.
   */
  private AutocompleteAddress mPostMoveToAutocompleteEvent = null;

  /**
   * Order chosen for repeating on the rides screen; onResume posts it to the panel and expands the
   * panel.
   */
  private Order mPostRepeatOrderEvent = null;

  /**
   * Set on every return from settings so onResume re-sends the current map type.
   */
  private boolean mPostSetMapTypeEvent;

  /**
   * Set by init so OrderActiveCheckedEvent is posted from onResume, after onStart has registered
   * this activity, rather than during onCreate.
   */
  private boolean mPostActiveCheckedEvent = false;

  /**
   * True for five seconds after a first back press; a second press within that window exits.
   */
  private boolean mBackPressed = false;

  /**
   * Reference to this activity for the anonymous Volley and click callbacks; assigned in init.
   */
  private Context mContext;

  private Activity mActivity;

  /**
   * The layout that holds the order panel. Dragging stays off until an OrderPanelEnableEvent or
   * the first updateOrders call for an active order turns it on.
   */
  private SlidingUpPanelLayout mSlidingUpPanel;

  /**
   * View whose top margin orderActive switches between two positions.
   */
  private View mPanelFragment;

  private  NavigationView mNavigation;

  /**
   * Order matters here: theme, crash reporting, views and drawer come first, then one-time static
   * setup, then the phone-state permission gate, and only then init. The static setup guarded by
   * Settings.initialized runs once per process, while User.init runs on every creation.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Applied before super.onCreate so the window is built with this theme.
    setTheme(R.style.AppTheme_NoActionBar);
    super.onCreate(savedInstanceState);

    Fabric.with(this, new Crashlytics());

    setContentView(R.layout.activity_order);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    mActivity = this;

    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    // Extends the drawer toggle so the soft keyboard closes whenever the drawer opens.
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
        this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close){
      @Override
      public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        Utils.dismissKeyboard(mActivity);
      }};
    drawer.addDrawerListener(toggle);
    toggle.syncState();

    NavigationView navigationView = findViewById(R.id.nav_view);
    navigationView.setNavigationItemSelectedListener(this);
    mNavigation = navigationView;

    // The request queue, encryption and settings are initialised before User.init, and only on the
    // first creation in the process, because Settings.initialized then stays true.
    if (!Settings.initialized) {
      RequestQueueInstance.instance.init(this);
      Encryption.init(this);
      Settings.init(this);
      User.init(this);
    } else {
      User.init(this);
    }

    // The dispatcher calls initSettings at once when READ_PHONE_STATE is already held; otherwise
    // it asks for it, and a refusal ends the activity through the denied and never-ask handlers
    // below. init runs regardless of the outcome.
    OrderActivityPermissionsDispatcher.initSettingsWithPermissionCheck(this);
    init();
  }

  /**
   * Registers on the bus, then replays a search result the service stored on the order while
   * nothing was listening. Only one result is shown per start, in this priority: single car, then
   * a car list, then car lost. Each is cleared after its dialog opens so it is not shown again.
   */
  @Override
  public void onStart() {
    super.onStart();
    // Registration comes before the replay because the dialogs it opens post
    // OrderPanelAddDialogEvent, which this activity must receive itself to track them.
    EventBus.getDefault().register(this);

    // ActiveOrders.checked guards the replay, so it never reads the order list before the server
    // check has filled it.
    if (ActiveOrders.checked && ActiveOrders.exist()) {
      Order order = ActiveOrders.getSingleOrder();

      if (order.carAvailableInService != null) {
        availableCarFound(order, order.carAvailableInService.carId, order.carAvailableInService.time, order.carAvailableInService.hash);
        order.carAvailableInService = null;
      } else if (!order.carsAvailableInService.isEmpty()) {
        availableCarsFound(order, order.carsAvailableInService);
        order.carsAvailableInService.clear();
      } else if (order.carLostInService) {
        carLost(order);
        order.carLostInService = false;
      }
    }
  }

  /**
   * Replays work that was deferred while another activity was in front. Each flag or field is
   * reset right after use, so a later resume does not repeat it.
   */
  @Override
  public void onResume() {
    super.onResume();

    // The flag is consumed before the refresh, so updateOrders runs once per pending request.
    if (ActiveOrders.updateAll) {
      ActiveOrders.updateAll = false;
      updateOrders();
    }

    if (mPostMoveToAutocompleteEvent != null) {
      EventBus.getDefault().post(new OrderPanelMoveToAutocompleteEvent(mPostMoveToAutocompleteEvent));
      mPostMoveToAutocompleteEvent = null;
    }

    if (mPostSetMapTypeEvent) {
      EventBus.getDefault().post(new OrderPanelSetMapTypeEvent(Settings.googleMapType()));
      mPostSetMapTypeEvent = false;
    }

    if (mPostRepeatOrderEvent != null) {
      EventBus.getDefault().post(new OrderPanelRepeatEvent(mPostRepeatOrderEvent));
      mPostRepeatOrderEvent = null;
      // A repeated order is shown with the panel expanded so the copied addresses are visible.
      togglePanelUpAndDown(true);
    }

    if (mPostActiveCheckedEvent) {
      EventBus.getDefault().post(new OrderActiveCheckedEvent());
      mPostActiveCheckedEvent = false;
    }

    // refreshMenu clears User.changed, so this refresh happens only once per user change.
    if (User.changed) {
      refreshMenu(User.isLogged());
    }
  }

  /**
   * After unregistering, posted events are lost, except the sticky LoginExpiredEvent, which is
   * delivered again on the next register.
   */
  @Override
  public void onStop() {
    EventBus.getDefault().unregister(this);
    super.onStop();
  }

  /**
   * Wires the panel, starts the background syncs (car types, landmarks, favourites, previous
   * destinations) and restores the panel for an order already known from an earlier check. When
   * ActiveOrders.checked is false nothing is restored here; initSettings runs checkActiveOrders
   * instead.
   */
  private void init() {
    mContext = this;
    mSlidingUpPanel = findViewById(R.id.order_sliding_layout);
    mPanelFragment = findViewById(R.id.order_panel_fragment);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      findViewById(R.id.nav_shadow).setVisibility(View.GONE);
    }

    // Dragging is off until an order state allows it.
    mSlidingUpPanel.setTouchEnabled(false);
    setSlidingPanelListener();

    // The car-type list is static, so it is fetched only while it is still empty.
    if (CarTypes.list.isEmpty()) {
      getCarTypes();
    }

    synchronizeLandmarks();

    // Favourites are tied to an account, so without a login any held favourites are cleared
    // instead of synced.
    if (User.isLogged()) {
      synchronizeFavorites();
    } else {
      Favorites.clear();
    }

    getPreviousDestinations();

    // This branch runs when the check was already done, for example after a configuration change.
    // The spinner is shown, and onCreateLoadingDismiss makes the first updateOrders call hide it.
    // prevStatus is reset to null so that call treats the order as newly seen and shows the
    // active-order panel. Clearing updateAll stops onResume from refreshing before the service has
    // reported.
    if (ActiveOrders.checked) {
      if (ActiveOrders.exist() && !ActiveOrders.loginExpired) {
        Utils.toggleLoading(this);

        ActiveOrders.updateAll = false;

        Order order = ActiveOrders.getSingleOrder();
        order.prevStatus = null;
        order.onCreateLoadingDismiss = true;
        startOrderService();

        mPostActiveCheckedEvent = true;
      } else if (ActiveOrders.checked && !ActiveOrders.loginExpired) {
        mPostActiveCheckedEvent = true;
      }
    }

    initMenu();

    // initMenu only sets icons, so the logged-out layout of the drawer is applied here.
    if (!User.isLogged()) {
      refreshMenu(false);
    }
  }

  /**
   * Sticky and main-thread delivery, so an expiry posted while this activity was stopped, or from
   * another thread, is still handled when it comes back. loginExpired removes the sticky copy so
   * it is handled once.
   */
  @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
  public void onEvent(LoginExpiredEvent event) {
    loginExpired(event);
  }

  @Subscribe
  public void onEvent(NoConnectionEvent event) {
    noConnection();
  }

  @Subscribe
  public void onEvent(UserLoggedInEvent event) {
    refreshMenu(event.loggedIn);
  }

  @Subscribe
  public void onEvent(OrderPanelEnableEvent event) {
    toggleEnablePanel(event.enabled);
  }

  /**
   * Toggle actions other than EXPAND and COLLAPSE are ignored.
   */
  @Subscribe
  public void onEvent(OrderPanelToggleEvent event) {
    if (event.action == OrderPanelToggleEventType.EXPAND) {
      togglePanelUpAndDown(true);
    } else if (event.action == OrderPanelToggleEventType.COLLAPSE) {
      togglePanelUpAndDown(false);
    }
  }

  @Subscribe
  public void onEvent(OrderPanelActiveOrderEvent event) {
    orderActive(event.isActive);
  }

  /**
   * The service is started whenever the panel reports a newly created order; updateOrders then
   * runs on its reports.
   */
  @Subscribe
  public void onEvent(OrderActiveCreatedEvent event) {
    startOrderService();
  }

  @Subscribe
  public void onEvent(ServiceOrderUpdateAllEvent event) {
    updateOrders();
  }

  @Subscribe
  public void onEvent(ServiceOrderSearchCarEvent event) {
    searchForCar(event.order);
  }

  @Subscribe
  public void onEvent(OrderActiveCancelEvent event) {
    cancelOrder(event.order);
  }

  @Subscribe
  public void onEvent(ServiceOrderCarLostEvent event) {
    carLost(event.order);
  }

  /**
   * Only REQUEST goes through the permission check. findGPSLocation answers with a SEARCH event on
   * the same type, which this handler ignores, so the two do not loop.
   */
  @Subscribe
  public void onEvent(OrderPanelFindGPSEvent event) {
    if (event.action == OrderPanelFindGPSEventType.REQUEST) {
      OrderActivityPermissionsDispatcher.findGPSLocationWithPermissionCheck(this);
    }
  }

  /**
   * Dialogs from anywhere are collected so they can be closed before the activity is recreated.
   */
  @Subscribe
  public void onEvent(OrderPanelAddDialogEvent event) {
    mDialogs.add(event.dialog);
  }

  /**
   * Back closes, in order: the open drawer, then the expanded panel. Only after that does it arm
   * the double-press exit.
   */
  @Override
  public void onBackPressed() {
    DrawerLayout drawer = findViewById(R.id.drawer_layout);

    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawer(GravityCompat.START);
    } else if (mSlidingUpPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
      togglePanelUpAndDown(false);
    } else if (!mBackPressed) {
      mBackPressed = true;

      Toast.makeText(this, getResources().getString(R.string.toast_press_back_to_quit), Toast.LENGTH_LONG).show();

      // The Handler runs on the main thread and re-arms the single-press state after 5 × 1000 ms,
      // that is five seconds.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          mBackPressed = false;
        }
      }, 5 * 1000);
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Every branch closes the drawer afterwards. Returning false means the tapped item is not marked
   * as selected in the drawer.
   */
  @Override
  @SuppressWarnings("StatementWithEmptyBody")
  public boolean onNavigationItemSelected(MenuItem item) {
    int id = item.getItemId();

    // Login, rides and settings open with request codes because onActivityResult acts on their
    // return; the other screens open without one.
    if (id == R.id.nav_login) {
      startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_ACTIVITY_CODE);
    } else if (id == R.id.nav_logout) {
      logout();
    } else if (id == R.id.nav_profile) {
      startActivity(new Intent(this, ProfileActivity.class));
    } else if (id == R.id.nav_credit_cards) {
      startActivity(new Intent(this, CreditCardsActivity.class));
    } else if (id == R.id.nav_my_rides) {
      startActivityForResult(new Intent(this, MyRidesActivity.class), MY_RIDES_ACTIVITY_CODE);
    } else if (id == R.id.nav_pricelist) {
      startActivity(new Intent(this, PricelistActivity.class));
    } else if (id == R.id.nav_discounts) {
      startActivity(new Intent(this, DiscountsActivity.class));
    } else if (id == R.id.nav_call_dispatch) {
      EventBus.getDefault().post(new CallDispatchEvent());
    } else if (id == R.id.nav_settings) {
      startActivityForResult(new Intent(this, SettingsActivity.class), SETTINGS_ACTIVITY_CODE);
    } else if (id == R.id.nav_quit) {
      // Quit only finishes this activity; a running OrderService is not stopped here.
      finish();
    }

    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    drawer.closeDrawer(GravityCompat.START);

    return false;
  }

  /**
   * Captures the toolbar menu so refreshMenu can set the user-status title, and fills it right
   * away.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.order, menu);
    mUserStatusMenu = menu;
    refreshMenu(User.isLogged());
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // The status item opens login only when logged out. When logged in the tap is still consumed
    // and does nothing.
    if (id == R.id.user_status) {
      if (!User.isLogged()) {
        startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_ACTIVITY_CODE);
      }
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Sets FontAwesome icons on each drawer item; visibility is left to refreshMenu.
   */
  public void initMenu() {
    Menu menu = mNavigation.getMenu();

    MenuItem loginItem = menu.findItem(R.id.nav_login);
    MenuItem logoutItem = menu.findItem(R.id.nav_logout);
    MenuItem profileItem = menu.findItem(R.id.nav_profile);
    MenuItem creditCardsItem = menu.findItem(R.id.nav_credit_cards);
    MenuItem myRidesItem = menu.findItem(R.id.nav_my_rides);
    MenuItem discountsItem = menu.findItem(R.id.nav_discounts);
    MenuItem pricelistItem = menu.findItem(R.id.nav_pricelist);
    MenuItem callDispatchItem = menu.findItem(R.id.nav_call_dispatch);
    MenuItem settingsItem = menu.findItem(R.id.nav_settings);
    MenuItem quitItem = menu.findItem(R.id.nav_quit);

    loginItem.setIcon(new IconicsDrawable(this).icon(FontAwesome.Icon.faw_sign_in));
    logoutItem.setIcon(new IconicsDrawable(this).icon(FontAwesome.Icon.faw_sign_out));
    profileItem.setIcon(new IconicsDrawable(this).icon(FontAwesome.Icon.faw_user));
    creditCardsItem.setIcon(new IconicsDrawable(this).icon(FontAwesome.Icon.faw_credit_card));
    myRidesItem.setIcon(new IconicsDrawable(this).icon(FontAwesome.Icon.faw_history));
    discountsItem.setIcon(new IconicsDrawable(this).icon(FontAwesome.Icon.faw_percent));
    pricelistItem.setIcon(new IconicsDrawable(this).icon(FontAwesome.Icon.faw_eur));
    callDispatchItem.setIcon(new IconicsDrawable(this).icon(FontAwesome.Icon.faw_phone));
    settingsItem.setIcon(new IconicsDrawable(this).icon(FontAwesome.Icon.faw_cog));
    quitItem.setIcon(new IconicsDrawable(this).icon(FontAwesome.Icon.faw_times));
  }

  /**
   * Switches the drawer and header between the logged-in and logged-out layouts. Only login,
   * logout and profile change visibility; the other items stay as the menu defines them. It clears
   * User.changed so onResume does not redo this.
   */
  public void refreshMenu(boolean loggedIn) {
    User.changed = false;
    Menu menu = mNavigation.getMenu();

    MenuItem loginItem = menu.findItem(R.id.nav_login);
    MenuItem logoutItem = menu.findItem(R.id.nav_logout);
    MenuItem profileItem = menu.findItem(R.id.nav_profile);
    TextView notLoggedInText1 = mNavigation.getHeaderView(0).findViewById(R.id.nav_not_logged_in_text1);
    TextView notLoggedInText2 = mNavigation.getHeaderView(0).findViewById(R.id.nav_not_logged_in_text2);
    TextView welcomeBackText = mNavigation.getHeaderView(0).findViewById(R.id.nav_welcome_back_text);
    LinearLayout creditAndDistanceView = mNavigation.getHeaderView(0).findViewById(R.id.nav_credit_and_distance_view);
    TextView creditText = mNavigation.getHeaderView(0).findViewById(R.id.nav_credit_text);
    TextView distanceText = mNavigation.getHeaderView(0).findViewById(R.id.nav_distance_text);

    MenuItem userStatusItem = null;

    // The status item is made visible in both states whenever the toolbar menu already exists.
    if (mUserStatusMenu != null) {
      userStatusItem = mUserStatusMenu.findItem(R.id.user_status);
      userStatusItem.setVisible(true);
    }

    if (loggedIn) {
      loginItem.setVisible(false);
      logoutItem.setVisible(true);
      profileItem.setVisible(true);
      notLoggedInText1.setVisibility(View.GONE);
      notLoggedInText2.setVisibility(View.GONE);
      welcomeBackText.setVisibility(View.VISIBLE);
      creditAndDistanceView.setVisibility(View.VISIBLE);

      // Header texts are built from the current User fields, for example a distance of 120 shows
      // as "120 km", and the credit value is followed by the euro sign.
      welcomeBackText.setText(getResources().getString(R.string.navigation_header_welcome_back) + ", " + User.name + "!");
      creditText.setText(User.credit + " \u20ac");
      distanceText.setText(User.distance + " km");

      if (userStatusItem != null) {
        userStatusItem.setTitle(User.name + "   ");
      }
    } else {
      loginItem.setVisible(true);
      logoutItem.setVisible(false);
      profileItem.setVisible(false);
      notLoggedInText1.setVisibility(View.VISIBLE);
      notLoggedInText2.setVisibility(View.VISIBLE);
      welcomeBackText.setVisibility(View.GONE);
      creditAndDistanceView.setVisibility(View.GONE);

      if (userStatusItem != null) {
        userStatusItem.setTitle(getResources().getString(R.string.user_status_not_logged_in));
      }
    }
  }

  /**
   * Branches on the request code. Most branches only set the mPost* fields that onResume posts;
   * the no-connection branch instead rebuilds the whole activity.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == LOGIN_ACTIVITY_CODE) {
      // After a successful login, favourites and active orders are fetched for the new account.
      // After a cancelled login the order check runs only if it has not completed yet.
      if (resultCode == RESULT_OK) {
        synchronizeFavorites();
        checkActiveOrders();
      } else if (!ActiveOrders.checked) {
        checkActiveOrders();
      }
    } else if (requestCode == NO_CONNECTION_ACTIVITY_CODE) {
      // Dialogs still showing are closed before recreate so none stays attached to the window
      // being destroyed.
      for (AlertDialog dialog : mDialogs) {
        if (dialog != null && dialog.isShowing()) {
          dialog.dismiss();
        }
      }

      // Resetting checked makes the recreated activity run checkActiveOrders again through
      // initSettings.
      ActiveOrders.checked = false;

      recreate();
    } else if (requestCode == FAVORITES_ACTIVITY_CODE) {
      if (resultCode == RESULT_OK && data != null) {
        String name = data.getStringExtra("name");
        double lat = data.getDoubleExtra("lat", 0);
        double lng = data.getDoubleExtra("lng", 0);

        // Both coordinates must be strictly positive, which also rejects missing extras that
        // default to 0. For example 48.14/17.11 passes, while a negative longitude such as -0.12
        // is dropped.
        if (name != null && lat > 0 && lng > 0) {
          AutocompleteAddress address = new AutocompleteAddress();
          address.name = name;
          address.lat = lat;
          address.lng = lng;
          address.distance = "";

          mPostMoveToAutocompleteEvent = address;
        }
      }
    } else if (requestCode == SETTINGS_ACTIVITY_CODE) {
      // Set whatever result settings returns, so the map type is always re-sent.
      mPostSetMapTypeEvent = true;
    } else if (requestCode == MY_RIDES_ACTIVITY_CODE) {
      if (resultCode == RESULT_OK) {
        Order order = Data.orderRepeat;

        // A repeat is only offered when no order is active. Data.orderRepeat is cleared either way
        // so it is not picked up later.
        if (order != null && !ActiveOrders.exist()) {
          mPostRepeatOrderEvent = order;
        }

        Data.orderRepeat = null;
      }
    }
  }

  /**
   * Removes the sticky event first, so registering again does not deliver it a second time. It
   * then clears the flag, logs out locally and opens login with the "expired" extra. The login
   * result comes back to the LOGIN_ACTIVITY_CODE branch.
   */
  public void loginExpired(LoginExpiredEvent event) {
    EventBus.getDefault().removeStickyEvent(event);

    ActiveOrders.loginExpired = false;

    User.logout();

    Intent intent = new Intent(this, LoginActivity.class);
    intent.putExtra("expired", true);
    startActivityForResult(intent, LOGIN_ACTIVITY_CODE);
  }

  /**
   * Whatever result the no-connection screen returns, onActivityResult dismisses dialogs and
   * recreates this activity.
   */
  public void noConnection() {
    startActivityForResult(new Intent(this, NoConnectionActivity.class), NO_CONNECTION_ACTIVITY_CODE);
  }

  /**
   * Deletes the server token. Any response, successful or not, logs out locally and rechecks
   * active orders for the now anonymous user. A network error keeps the local login and opens the
   * no-connection screen.
   */
  public void logout() {
    Utils.toggleLoading(this);

    RestClient.instance.apiCall(Request.Method.DELETE, "token", new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        RestClient.processResult(mContext, response);

        Utils.toggleLoading(null);

        User.logout();

        checkActiveOrders();
      }} , new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Utils.toggleLoading(null);

        EventBus.getDefault().post(new NoConnectionEvent());
      }});
  }

  /**
   * Closes the keyboard on every panel state change, but reports only the settled EXPANDED and
   * COLLAPSED states. Intermediate states such as dragging post nothing.
   */
  private void setSlidingPanelListener() {
    mSlidingUpPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
      @Override
      public void onPanelSlide(View panel, float slideOffset) {}
      @Override
      public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
        Utils.dismissKeyboard(OrderActivity.this);

        if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
          EventBus.getDefault().post(new OrderPanelStateChangeEvent(true));
        } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
          EventBus.getDefault().post(new OrderPanelStateChangeEvent(false));
        }
      }
    });
  }

  private void toggleEnablePanel(boolean enabled) {
    mSlidingUpPanel.setTouchEnabled(enabled);
  }

  /**
   * Any value other than true collapses the panel.
   */
  private void togglePanelUpAndDown(boolean up) {
    if (up) {
      mSlidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    } else {
      mSlidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }
  }

  /**
   * With an active order the panel view sits at its normal top. Otherwise it is lifted by 50 dp,
   * converted to pixels by Utils.dpToPx and rounded to whole pixels.
   */
  private void orderActive(boolean active) {
    if (active) {
      ((ViewGroup.MarginLayoutParams)mPanelFragment.getLayoutParams()).topMargin = 0;
    } else {
      ((ViewGroup.MarginLayoutParams)mPanelFragment.getLayoutParams()).topMargin = Math.round(Utils.dpToPx(-50));
    }
  }

  /**
   * Builds CarTypes.list in the server's priority order. For each entry of car_type_priority it
   * scans the keys of car_types and adds the matching type and label. For example, priority
   * ["b","a"] with car_types {a:"A", b:"B"} gives [b, a] and makes b the default. Priority entries
   * missing from the map are skipped, and map keys not named in the priority list never appear.
   */
  private void getCarTypes() {
    RestClient.instance.apiCall(Request.Method.GET, "car_types", new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        RestClient.processResult(mContext, response);

        if (response.optBoolean("success")) {
          // The list is replaced only on success; a failed response keeps whatever it already
          // held.
          CarTypes.list.clear();

          JSONObject carTypes = response.optJSONObject("car_types");
          JSONArray carTypePriority = response.optJSONArray("car_type_priority");

          boolean first = true;

          for (int i = 0; i < carTypePriority.length(); i++) {
            try {
              String carType = carTypePriority.getString(i);
              Iterator<String> iterator = carTypes.keys();

              while (iterator.hasNext()) {
                String key = iterator.next();

                if (key.equals(carType)) {
                  String name = carTypes.getString(key);

                  CarTypes.list.add(new CarTypes.CarTypeAndLabel(carType, name));

                  // The highest-priority type becomes the panel's default
                  if (first) {
                    first = false;
                    EventBus.getDefault().post(new OrderPanelCarTypeEvent(new CarTypes.CarTypeAndLabel(carType, name)));
                  }
                }
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        }
      }} , new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        EventBus.getDefault().post(new NoConnectionEvent());
      }});
  }

  /**
   * Loads the cached landmarks first, so autocomplete has data even if the request fails. Both
   * callbacks post OrderPanelUpdateAutocompleteEvent, so the panel refreshes on every outcome.
   * With no stored hash an empty string is sent.
   */
  private void synchronizeLandmarks() {
    Landmarks.load();

    RestClient.instance.apiCall(Request.Method.GET, "landmark", new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        // The stored hash is sent with the request. A successful answer replaces the saved copy,
        // an empty list too; an unchanged hash gets no success and keeps it.
        if (response.optBoolean("success")) {
          String hash = response.optString("hash");

          Landmarks.arrayList.clear();

          JSONArray landmarks = response.optJSONArray("landmarks");

          if (landmarks.length() > 0) {
            for (int i = 0; i < landmarks.length(); i++) {
              try {
                JSONObject landmark = landmarks.getJSONObject(i);
                Landmark l = new Landmark();
                l.id = landmark.optInt("id");
                l.name = landmark.optString("label");
                l.lat = landmark.optDouble("lat");
                l.lng = landmark.optDouble("lng");

                Landmarks.arrayList.add(l);
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
          }

          // The new hash is saved with the list, so the next request can report that nothing
          // changed.
          Landmarks.save(hash);
        }

        EventBus.getDefault().post(new OrderPanelUpdateAutocompleteEvent());
      }} , new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        EventBus.getDefault().post(new OrderPanelUpdateAutocompleteEvent());
      }}, new Pair<String, String>("hash", Landmarks.hash == null ? "" : Landmarks.hash));
  }

  /**
   * Loads cached favourites before the request and posts the autocomplete refresh on success and
   * on error.
   */
  private void synchronizeFavorites() {
    Favorites.load();

    RestClient.instance.apiCall(Request.Method.GET, "poi", new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        // This follows the same hash-based sync as the landmarks.
        if (response.optBoolean("success")) {
          String hash = response.optString("hash");

          Favorites.arrayList.clear();

          JSONArray favorites = response.optJSONArray("pois");

          if (favorites.length() > 0) {
            for (int i = 0; i < favorites.length(); i++) {
              try {
                JSONObject favorite = favorites.getJSONObject(i);
                Favorite f = new Favorite();
                f.id = favorite.optInt("id");
                f.name = favorite.optString("label");
                f.lat = favorite.optDouble("lat");
                f.lng = favorite.optDouble("lng");

                Favorites.arrayList.add(f);
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
          }

          Favorites.save(hash);
        }

        EventBus.getDefault().post(new OrderPanelUpdateAutocompleteEvent());
      }} , new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        EventBus.getDefault().post(new OrderPanelUpdateAutocompleteEvent());
      }}, new Pair<String, String>("hash", Favorites.hash == null ? "" : Favorites.hash));
  }

  /**
   * Previous destinations are not cached; they reach the panel only through a successful response.
   * An error is ignored and posts nothing, not even NoConnectionEvent.
   */
  private void getPreviousDestinations() {
    RestClient.instance.apiCall(Request.Method.GET, "previous_destinations", new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        if (response.optBoolean("success")) {
          ArrayList<Destination> previousDestinations = new ArrayList<>();

          JSONArray destinations = response.optJSONArray("destinations");

          if (destinations.length() > 0) {
            for (int i = 0; i < destinations.length(); i++) {
              try {
                JSONObject obj = destinations.getJSONObject(i);

                Destination destination = new Destination();
                destination.name = obj.optString("address");
                destination.lat = obj.optDouble("lat");
                destination.lng = obj.optDouble("lng");

                previousDestinations.add(destination);

              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
          }

          EventBus.getDefault().post(new OrderPanelPreviousDestinationsEvent(previousDestinations));
        }
      }} , new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {

      }});
  }

  /**
   * Rebuilds the active-order list from the server. ActiveOrders.init runs before the request, and
   * each returned order is then appended with only its id and status. The spinner stays up when
   * orders exist; the first updateOrders call after the service reports hides it.
   */
  private void checkActiveOrders() {
    Log.d("OrderActivity", "checkActiveOrders");
    Utils.toggleLoading(this);

    ActiveOrders.init();

    RestClient.instance.apiCall(Request.Method.GET, "active_orders", new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        RestClient.processResult(mContext, response);

        if (response.optBoolean("success")) {
          JSONArray orders = response.optJSONArray("orders");

          if (orders.length() > 0) {
            for (int i = 0; i < orders.length(); i++) {
              try {
                JSONObject object = orders.getJSONObject(i);

                Order order = new Order();
                order.id = object.optInt("id");
                order.status = object.optString("status");
                // Marks the order so the spinner shown above is hidden once updateOrders first
                // sees it.
                order.onCreateLoadingDismiss = true;

                ActiveOrders.arrayList.add(order);
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }

            // The service is started once, after every order has been parsed.
            startOrderService();
          } else {
            Utils.toggleLoading(null);
          }

          // checked is set only on a successful response, so a failure leaves it as it was.
          ActiveOrders.checked = true;

          // With no order left, the panel is told, and the wake alarm, notification and panel
          // state are reset.
          if (!ActiveOrders.exist()) {
            EventBus.getDefault().post(new OrderPanelActiveOrderEvent(false));
            OrderActivity.this.orderClean();
          }

          EventBus.getDefault().post(new OrderActiveCheckedEvent());
        } else {
          Utils.toggleLoading(null);
        }
      }} , new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Utils.toggleLoading(null);

        EventBus.getDefault().post(new NoConnectionEvent());
      }});
  }

  /**
   * startService on an already running service delivers a new start request to that instance, so
   * calling this repeatedly does not create a second service.
   */
  private void startOrderService() {
    Intent intent = new Intent(this, OrderService.class);
    startService(intent);
  }

  /**
   * Reconciles the UI with the single active order after the service refreshes it. One-shot flags
   * set elsewhere (loading dismissals, askAboutDestinations, newDataReceived) are each consumed
   * once here. A running order has its status compared with the values kept from the previous
   * call, and a finished order leads to the cancelled or completed dialog. With no active order it
   * does nothing.
   */
  private void updateOrders() {
    if (ActiveOrders.exist()) {
      Order order = ActiveOrders.getSingleOrder();

      if (order.onCreateLoadingDismiss) {
        order.onCreateLoadingDismiss = false;
        Utils.toggleLoading(null);
      }

      // Set by acceptCar; once the order is reported after acceptance, the spinner closes and any
      // car-lost state and open dialog are reset.
      if (order.onCarAcceptLoadingDismiss) {
        order.onCarAcceptLoadingDismiss = false;
        Utils.toggleLoading(null);

        resetCarLost(order);
      }

      if (order.onSaveDestinationsLoadingDismiss) {
        order.onSaveDestinationsLoadingDismiss = false;

        Utils.toggleLoading(null);
      }

      // The order was marked lost, but its status has moved on, so a car was found again and the
      // lost state is cleared.
      if (order.carLost && !order.status.equals("car_lost")) {
        resetCarLost(order);
      }

      // null means this activity has not shown the order yet. Setting "" makes this block run only
      // once, and it shows the active-order panel and enables dragging.
      if (order.prevStatus == null) {
        order.prevStatus = "";
        EventBus.getDefault().post(new OrderPanelActiveOrderEvent(true));
        toggleEnablePanel(true);
      }

      if (!order.isCompleted) {
        // The carLost flag ensures the lost dialog is requested once per loss, not on every
        // refresh while the status stays "car_lost".
        if (order.status.equals("car_lost") && !order.carLost) {
          order.carLost = true;
          order.playedArrivedSound = false;

          carLost(order);
        }

        // A search starts only when the status has just become "new", no search is running, and no
        // search result is still waiting to be shown from onStart.
        if (order.statusChanged() && order.status.equals("new")
            && !order.searchingForCar
            && order.carAvailableInService == null
            && order.carsAvailableInService.isEmpty()) {
          searchForCar(order);
        }

        // carChanged and statusChanged are evaluated here, before prevStatus and prevCarId are
        // overwritten below. Moving those assignments up would change what the later calls see.
        order.carChanged = order.carChanged();

        EventBus.getDefault().post(new OrderActiveUpdateEvent());

        if (order.statusChanged()) {
          EventBus.getDefault().post(new OrderActiveStatusChangeEvent(order.prevStatus, order.status));
        }

        if (order.newDataReceived) {
          order.newDataReceived = false;
          EventBus.getDefault().post(new OrderActiveDataChangeEvent(order));
        }

        order.prevStatus = order.status;
        order.prevCarId = order.carId;

        // Set after a successful acceptance; the destination prompt appears only if the order has
        // no drop-offs yet.
        if (order.askAboutDestinations) {
          order.askAboutDestinations = false;

          if (order.dropOffs.isEmpty()) {
            askAboutDestinations();
          }
        }
      } else {
        EventBus.getDefault().post(new OrderPanelActiveOrderEvent(false));
        EventBus.getDefault().post(new OrderPanelToggleEvent(OrderPanelToggleEventType.COLLAPSE));

        // String.matches needs the whole status to match, so only "cancelled" or "lost" lead to
        // the cancellation notice; "car_lost" would fall through to orderCompleted.
        if (order.status.matches("cancelled|lost")) {
          orderCancelled(order);
        } else {
          orderCompleted(order);
        }
      }
    }
  }

  /**
   * Asks the server for cars for the order. The answer can mean a car is already assigned, a list
   * of cars, one car, or no car. While searchingForCar is true the user has chosen to keep
   * waiting, so a no-car answer stays silent, and the search ends when a usable result arrives.
   */
  private void searchForCar(final Order order) {
    RestClient.instance.apiCall(Request.Method.GET, "order_car", new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        RestClient.processResult(mContext, response);

        // "already_assigned" means a car is already set on the order, so no dialog is shown and a
        // kept-on search ends. The regular order update reflects the assignment instead.
        if (response.optBoolean("already_assigned")) {
          order.searchingForCar = false;
        }

        if (response.optBoolean("success") && !response.optBoolean("already_assigned")) {
          if (response.optBoolean("available")) {
            if (response.optBoolean("multiple")) {
              // Without a brand filter, any list ends the search. With a filter, the flag drops
              // only when a wanted brand is available, as checked below.
              if (order.searchingForBrands.isEmpty()) {
                order.searchingForCar = false;
              }

              ArrayList<CarAvailable> cars = new ArrayList<>();

              JSONArray carsData = response.optJSONArray("cars");

              if (carsData.length() > 0) {
                for (int i = 0; i < carsData.length(); i++) {
                  try {
                    JSONObject carData = carsData.getJSONObject(i);

                    cars.add(new CarAvailable(
                        carData.optInt("car_id"),
                        carData.optString("time"),
                        carData.optString("hash"),
                        carData.optBoolean("available"),
                        carData.optInt("brand_id"),
                        carData.optString("brand_name"),
                        carData.optString("brand_model"),
                        carData.optString("discount"),
                        carData.optString("price"),
                        carData.optString("price_discounted"),
                        carData.optString("prompt")));
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }
                }
              }

              // While waiting for specific brands, show the choice only once one of them is available
              if (!order.searchingForBrands.isEmpty()) {
                // The first available wanted brand opens the full list once; break stops a second
                // dialog for another match.
                for (CarAvailable car : cars) {
                  if (car.available && order.searchingForBrands.contains(car.brandId)) {
                    order.searchingForCar = false;

                    availableCarsFound(order, cars);

                    break;
                  }
                }
              } else {
                availableCarsFound(order, cars);
              }
            } else {
              // A single car ends any ongoing search and offers that car.
              order.searchingForCar = false;

              int carId = response.optInt("car_id");
              String time = response.optString("time");
              String hash = response.optString("hash");

              availableCarFound(order, carId, time, hash);
            }
          } else {
            // A no-car dialog appears only for a search the user has not chosen to keep waiting
            // on; repeated background searches stay quiet.
            if (!order.searchingForCar) {
              String reason = response.optString("reason");

              noAvailableCars(order, reason);
            }
          }
        }
      }} , new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        EventBus.getDefault().post(new NoConnectionEvent());
      }}, new Pair<String, String>("order_id", String.valueOf(order.id)));
  }

  /**
   * Not cancelable, so the user has to choose. Waiting sets searchingForCar, which keeps later
   * no-car answers silent; the other button cancels the order.
   */
  private void noAvailableCars(final Order order, String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(OrderActivity.this);

    LayoutInflater inflater = getLayoutInflater();
    View view = inflater.inflate(R.layout.dialog_order_no_available_cars, null);

    builder.setView(view);
    builder.setCancelable(false);

    final AlertDialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(false);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.show();

    EventBus.getDefault().post(new OrderPanelAddDialogEvent(dialog));

    mCarAssignmentDialog = dialog;

    ((TextView)dialog.findViewById(R.id.message)).setText(message);

    ((Button)dialog.findViewById(R.id.positive_button)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();

        order.searchingForCar = true;
      }});

    ((Button)dialog.findViewById(R.id.negative_button)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();

        cancelOrder(order);
      }});
  }

  /**
   * Offers one car with its arrival time and either accepts it or cancels the order. The dialog
   * cannot be dismissed without choosing.
   */
  private void availableCarFound(final Order order, final int carId, String carTime, final String carHash) {
    // The server time is parsed and rounded to whole minutes, for example "4.5" becomes "5" and
    // "4.4" becomes "4". Text that is not a number throws NumberFormatException here.
    final String time = String.valueOf((int)Math.round(Double.parseDouble(carTime)));

    String text = getResources().getString(R.string.order_dialog_text_nearest_car, order.pickUp.name, time);

    Spanned messageText;

    // From API 24 the flag form of fromHtml is used; older versions only offer the single-argument
    // form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      messageText = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
    } else {
      messageText = Html.fromHtml(text);
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(OrderActivity.this);

    LayoutInflater inflater = getLayoutInflater();
    View view = inflater.inflate(R.layout.dialog_order_available_car_found, null);

    builder.setView(view);
    builder.setCancelable(false);

    final AlertDialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(false);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.show();

    EventBus.getDefault().post(new OrderPanelAddDialogEvent(dialog));

    mCarAssignmentDialog = dialog;

    ((TextView)dialog.findViewById(R.id.message)).setText(messageText);
    ((TextView)dialog.findViewById(R.id.time)).setText(time);

    ((Button)dialog.findViewById(R.id.positive_button)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();

        // The single-car path has no brand, no prompt and no list dialog, so 0 and nulls are
        // passed.
        acceptCar(order, carId, carHash, 0, null, null);
      }});

    ((Button)dialog.findViewById(R.id.negative_button)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();

        cancelOrder(order);
      }});
  }

  /**
   * Shows one row per car. Available rows show time and price and can be accepted; unavailable
   * rows add their brand to searchingForBrands. When any brand is missing, the search button
   * stores those brand ids on the order and keeps searching, so searchForCar reopens this dialog
   * once one of them is free.
   */
  private void availableCarsFound(final Order order, ArrayList<CarAvailable> cars) {
    AlertDialog.Builder builder = new AlertDialog.Builder(OrderActivity.this);

    LayoutInflater inflater = getLayoutInflater();
    View view = inflater.inflate(R.layout.dialog_order_available_cars_found, null);

    builder.setView(view);
    builder.setCancelable(false);

    // The message is set on the inflated view before the dialog is created, unlike the other
    // dialogs, which look views up after show.
    String text = getResources().getString(R.string.order_dialog_text_nearest_cars, order.pickUp.name);

    Spanned messageText;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      messageText = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
    } else {
      messageText = Html.fromHtml(text);
    }

    ((TextView)view.findViewById(R.id.message)).setText(messageText);

    final AlertDialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(false);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.show();

    EventBus.getDefault().post(new OrderPanelAddDialogEvent(dialog));

    mCarAssignmentDialog = dialog;

    // Local until the user presses search; only then does it replace the order's brand filter.
    final ArrayList<Integer> searchingForBrands = new ArrayList<>();

    LinearLayout listCars = view.findViewById(R.id.list_cars);

    for (final CarAvailable car : cars) {
      LinearLayout carView;

      if (car.available) {
        carView = (LinearLayout)inflater.inflate(R.layout.dialog_order_available_cars_success, listCars, false);

        ((TextView)carView.findViewById(R.id.car_available_time_text)).setText(car.time);

        // With a discount the row shows the discount and both prices; without one it shows a
        // single price and the car model instead.
        if (car.discount != null && !car.discount.isEmpty()) {
          ((LinearLayout)carView.findViewById(R.id.car_available_discount_view)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Intent i = new Intent(OrderActivity.this, DiscountsActivity.class);
              startActivity(i);
            }});

          ((TextView)carView.findViewById(R.id.car_available_discount_text)).setText(getResources().getString(R.string.order_dialog_text_discount) + " " + car.discount);
          ((TextView)carView.findViewById(R.id.car_available_price_original_text)).setText(getResources().getString(R.string.order_dialog_text_price_from) + " " + car.price);
          ((TextView)carView.findViewById(R.id.car_available_price_final_text)).setText(getResources().getString(R.string.order_dialog_text_price_from) + " " + car.priceDiscounted);
        } else {
          ((LinearLayout)carView.findViewById(R.id.car_available_discount_view)).setVisibility(View.GONE);

          ((TextView)carView.findViewById(R.id.car_available_price_final_text)).setText(getResources().getString(R.string.order_dialog_text_price_from) + " " + car.price);

          TextView modelText = carView.findViewById(R.id.car_available_model_text);
          modelText.setText(car.brandModel);
          modelText.setVisibility(View.VISIBLE);
        }

        ((Button)carView.findViewById(R.id.positive_button)).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The list dialog is passed along rather than dismissed here, so it stays open if the
            // user declines the brand prompt and closes only once the acceptance request is sent.
            acceptCar(order, car.carId, car.hash, car.brandId, car.prompt, dialog);
          }});
      } else {
        carView = (LinearLayout)inflater.inflate(R.layout.dialog_order_available_cars_failure, listCars, false);

        searchingForBrands.add(car.brandId);
      }

      ((TextView)carView.findViewById(R.id.car_available_brand_text)).setText(car.brandName);

      listCars.addView(carView);
    }

    ((Button)dialog.findViewById(R.id.negative_button)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();

        cancelOrder(order);
      }});

    Button searchButton = dialog.findViewById(R.id.search_button);

    // Without unavailable brands there is nothing to wait for, so the search button is hidden.
    if (!searchingForBrands.isEmpty() ) {
      searchButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          dialog.dismiss();

          order.searchingForBrands = searchingForBrands;
          order.searchingForCar = true;
        }});
    } else {
      searchButton.setVisibility(View.GONE);
    }
  }

  /**
   * Two steps. With a prompt, a confirmation dialog is shown first, and confirming calls this
   * method again with a null prompt. Without a prompt, the origin dialog is closed, the spinner is
   * shown, and the acceptance is posted with the order id, car id, hash, accepted=1 and brand id
   * (0 on the single-car path).
   */
  private void acceptCar(final Order order, final int carId, final String carHash, final int customBrandId, String prompt, final AlertDialog originDialog) {
    if (prompt != null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(OrderActivity.this);

      LayoutInflater inflater = getLayoutInflater();
      View view = inflater.inflate(R.layout.dialog_order_available_car_prompt, null);

      builder.setView(view);

      // This dialog can be closed by back or by touching outside, which acts like declining and
      // leaves the origin dialog open.
      final AlertDialog dialog = builder.create();
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      dialog.show();

      ((TextView)dialog.findViewById(R.id.message)).setText(prompt);

      ((Button)dialog.findViewById(R.id.positive_button)).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          dialog.dismiss();

          acceptCar(order, carId, carHash, customBrandId, null, originDialog);
        }});

      ((Button)dialog.findViewById(R.id.negative_button)).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          dialog.dismiss();
        }});
    } else {
      if (originDialog != null && originDialog.isShowing()) {
        originDialog.dismiss();
      }

      Utils.toggleLoading(this);

      RestClient.instance.apiCall(Request.Method.POST, "order", new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
          RestClient.processResult(mContext, response);

          if (response.optBoolean("success")) {
            // The spinner stays up after success and after "already_assigned". updateOrders
            // dismisses it once the service reports the order again. On "retry", other failures
            // and a network error it is dismissed here.
            order.onCarAcceptLoadingDismiss = true;
            order.askAboutDestinations = true;
          } else if (response.optBoolean("already_assigned")) {
            // The car is already on the order, so the same spinner hand-off applies, but no
            // destination prompt is requested.
            order.onCarAcceptLoadingDismiss = true;
          } else if (response.optBoolean("retry")) {
            // The car was taken in the meantime; the user can search again or cancel.
            carNoLongerAvailable(order);

            Utils.toggleLoading(null);
          } else {
            Utils.toggleLoading(null);
          }
        }} , new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          Utils.toggleLoading(null);

          EventBus.getDefault().post(new NoConnectionEvent());
        }}, new Pair<String, String>("order_id", String.valueOf(order.id)),
          new Pair<String, String>("car_id", String.valueOf(carId)),
          new Pair<String, String>("hash", carHash),
          new Pair<String, String>("accepted", "1"),
          new Pair<String, String>("brand_id", String.valueOf(customBrandId)));
    }
  }

  /**
   * Not cancelable; retry runs a fresh searchForCar, and the other button cancels the order.
   */
  private void carNoLongerAvailable(final Order order) {
    AlertDialog.Builder builder = new AlertDialog.Builder(OrderActivity.this);

    LayoutInflater inflater = getLayoutInflater();
    View view = inflater.inflate(R.layout.dialog_order_car_no_longer_available, null);

    builder.setView(view);
    builder.setCancelable(false);

    final AlertDialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(false);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.show();

    EventBus.getDefault().post(new OrderPanelAddDialogEvent(dialog));

    mCarAssignmentDialog = dialog;

    ((Button)dialog.findViewById(R.id.positive_button)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();

        searchForCar(order);
      }});

    ((Button)dialog.findViewById(R.id.negative_button)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();

        cancelOrder(order);
      }});
  }

  /**
   * carLostAsked lets only one lost-car dialog open per loss, even when both the onStart replay
   * and updateOrders ask for one. The flag is cleared only by resetCarLost.
   */
  private synchronized void carLost(final Order order) {
    if (!order.carLostAsked) {
      order.carLostAsked = true;

      AlertDialog.Builder builder = new AlertDialog.Builder(OrderActivity.this);

      LayoutInflater inflater = getLayoutInflater();
      View view = inflater.inflate(R.layout.dialog_order_car_lost, null);

      builder.setView(view);
      builder.setCancelable(false);

      final AlertDialog dialog = builder.create();
      dialog.setCanceledOnTouchOutside(false);
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      dialog.show();

      EventBus.getDefault().post(new OrderPanelAddDialogEvent(dialog));

      mCarAssignmentDialog = dialog;

      ((TextView)dialog.findViewById(R.id.message)).setText(order.carLostReason != null ? order.carLostReason : getResources().getString(R.string.order_dialog_text_car_lost_default));

      ((Button)dialog.findViewById(R.id.positive_button)).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          dialog.dismiss();

          searchForCar(order);
        }});

      ((Button)dialog.findViewById(R.id.negative_button)).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          dialog.dismiss();

          cancelOrder(order);
        }});
    }
  }

  /**
   * Clears all four car-lost fields so a later loss can ask again. If an order dialog is still
   * showing, it is replaced by the dispatch-assignment notice. For example, after a single car is
   * accepted, that dialog was already dismissed, isShowing is false, and no notice appears.
   */
  private void resetCarLost(Order order) {
    order.carLost = false;
    order.carLostInService = false;
    order.carLostAsked = false;
    order.carLostReason = null;

    if (mCarAssignmentDialog != null && mCarAssignmentDialog.isShowing()) {
      mCarAssignmentDialog.dismiss();

      AlertDialog.Builder builder = new AlertDialog.Builder(OrderActivity.this);

      LayoutInflater inflater = getLayoutInflater();
      View view = inflater.inflate(R.layout.dialog_order_car_assigned_by_dispatch, null);

      builder.setView(view);
      builder.setCancelable(false);

      final AlertDialog dialog = builder.create();
      dialog.setCanceledOnTouchOutside(false);
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      dialog.show();

      EventBus.getDefault().post(new OrderPanelAddDialogEvent(dialog));

      mCarAssignmentDialog = dialog;

      ((Button)dialog.findViewById(R.id.positive_button)).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          dialog.dismiss();
        }});
    }
  }

  /**
   * Cancelable; the positive button asks the panel to start adding a destination, and the negative
   * one only closes.
   */
  private void askAboutDestinations() {
    AlertDialog.Builder builder = new AlertDialog.Builder(OrderActivity.this);

    LayoutInflater inflater = getLayoutInflater();
    View view = inflater.inflate(R.layout.dialog_order_destinations, null);

    builder.setView(view);

    final AlertDialog dialog = builder.create();
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.show();

    EventBus.getDefault().post(new OrderPanelAddDialogEvent(dialog));

    mCarAssignmentDialog = dialog;

    ((Button)dialog.findViewById(R.id.positive_button)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        EventBus.getDefault().post(new OrderPanelAddDestinationClickedEvent());

        dialog.dismiss();
      }});

    ((Button)dialog.findViewById(R.id.negative_button)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
      }});
  }

  /**
   * Cancels the order on the server. On success the local list is emptied, the panel is told and
   * the screen is cleaned up; on failure only a toast appears. The spinner closes after any
   * response.
   */
  private void cancelOrder(final Order order) {
    Utils.toggleLoading(this);

    RestClient.instance.apiCall(Request.Method.DELETE, "order", new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        RestClient.processResult(mContext, response);

        if (response.optBoolean("success")) {
          ActiveOrders.arrayList.clear();

          EventBus.getDefault().post(new OrderPanelActiveOrderEvent(false));

          Toast.makeText(mContext, getResources().getString(R.string.order_toast_order_cancelled), Toast.LENGTH_LONG).show();

          OrderActivity.this.orderClean();
        } else {
          Toast.makeText(mContext, getResources().getString(R.string.order_toast_unable_to_cancel), Toast.LENGTH_LONG).show();
        }

        Utils.toggleLoading(null);
      }} , new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Utils.toggleLoading(null);

        EventBus.getDefault().post(new NoConnectionEvent());
      }}, new Pair<String, String>("order_id", String.valueOf(order.id)));
  }

  /**
   * Used when the service reports the order finished as cancelled or lost. It empties the list,
   * shows a notice that needs one tap, and cleans up at once without waiting for it.
   */
  private void orderCancelled(Order order) {
    ActiveOrders.arrayList.clear();

    AlertDialog.Builder builder = new AlertDialog.Builder(OrderActivity.this);

    LayoutInflater inflater = getLayoutInflater();
    View view = inflater.inflate(R.layout.dialog_order_cancelled_by_dispatch, null);

    builder.setView(view);
    builder.setCancelable(false);

    final AlertDialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(false);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.show();

    EventBus.getDefault().post(new OrderPanelAddDialogEvent(dialog));

    mCarAssignmentDialog = dialog;

    ((Button)dialog.findViewById(R.id.positive_button)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
      }});

    orderClean();
  }

  /**
   * Closes out a finished ride. It empties the order list, refreshes the user's balance when
   * logged in, and asks for two star ratings and a comment. Ratings start at 0 each time, and each
   * star view's tag is read as its number.
   */
  private void orderCompleted(final Order order) {
    ActiveOrders.arrayList.clear();

    if (User.isLogged()) {
      User.update();
    }

    EventBus.getDefault().post(new OrderPanelToggleAddressEvent(OrderPanelToggleAddressEventType.DOWN, false));

    mDriverRating = 0;
    mOverallRating = 0;

    AlertDialog.Builder builder = new AlertDialog.Builder(OrderActivity.this);

    LayoutInflater inflater = getLayoutInflater();
    View view = inflater.inflate(R.layout.dialog_order_completed, null);

    builder.setView(view);
    builder.setCancelable(false);

    final AlertDialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(false);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.show();

    EventBus.getDefault().post(new OrderPanelAddDialogEvent(dialog));

    ((TextView)dialog.findViewById(R.id.price)).setText(order.price);
    ((TextView)dialog.findViewById(R.id.payment_type)).setText(order.paymentType);

    final EditText commentField = dialog.findViewById(R.id.comment);

    final IconicsImageView driverRating1 = dialog.findViewById(R.id.driver_rating_1);
    final IconicsImageView driverRating2 = dialog.findViewById(R.id.driver_rating_2);
    final IconicsImageView driverRating3 = dialog.findViewById(R.id.driver_rating_3);
    final IconicsImageView driverRating4 = dialog.findViewById(R.id.driver_rating_4);
    final IconicsImageView driverRating5 = dialog.findViewById(R.id.driver_rating_5);

    final ArrayList<IconicsImageView> driverRatings = new ArrayList<>();
    driverRatings.add(driverRating1);
    driverRatings.add(driverRating2);
    driverRatings.add(driverRating3);
    driverRatings.add(driverRating4);
    driverRatings.add(driverRating5);

    View.OnClickListener driverRatingListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The tapped star's tag becomes the rating, and every star whose tag is at or below it is
        // lit. For example, tapping tag 3 lights 1–3 and dims 4 and 5. A non-numeric tag would
        // throw NumberFormatException.
        mDriverRating = Integer.valueOf(v.getTag().toString());

        for (IconicsImageView iv : driverRatings) {
          if (Integer.valueOf(iv.getTag().toString()) <= mDriverRating) {
            iv.getIcon().colorRes(R.color.colorStarActive);
          } else {
            iv.getIcon().colorRes(R.color.colorStarInactive);
          }
        }
      }};

    for (IconicsImageView iv : driverRatings) {
      iv.setOnClickListener(driverRatingListener);
    }

    final IconicsImageView overallRating1 = dialog.findViewById(R.id.overall_rating_1);
    final IconicsImageView overallRating2 = dialog.findViewById(R.id.overall_rating_2);
    final IconicsImageView overallRating3 = dialog.findViewById(R.id.overall_rating_3);
    final IconicsImageView overallRating4 = dialog.findViewById(R.id.overall_rating_4);
    final IconicsImageView overallRating5 = dialog.findViewById(R.id.overall_rating_5);

    final ArrayList<IconicsImageView> overallRatings = new ArrayList<>();
    overallRatings.add(overallRating1);
    overallRatings.add(overallRating2);
    overallRatings.add(overallRating3);
    overallRatings.add(overallRating4);
    overallRatings.add(overallRating5);

    View.OnClickListener overallRatingListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mOverallRating = Integer.valueOf(v.getTag().toString());

        for (IconicsImageView iv : overallRatings) {
          if (Integer.valueOf(iv.getTag().toString()) <= mOverallRating) {
            iv.getIcon().colorRes(R.color.colorStarActive);
          } else {
            iv.getIcon().colorRes(R.color.colorStarInactive);
          }
        }
      }};

    for (IconicsImageView iv : overallRatings) {
      iv.setOnClickListener(overallRatingListener);
    }

    ((Button)dialog.findViewById(R.id.positive_button)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Both ratings must be picked; otherwise the dialog stays open with a toast.
        if (mDriverRating > 0 && mOverallRating > 0) {
          dialog.dismiss();

          // The rating is sent after the dialog closes; the response only produces a toast.
          RestClient.instance.apiCall(Request.Method.PUT, "rating", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
              RestClient.processResult(mContext, response);

              if (response.optBoolean("success")) {
                Toast.makeText(mContext, getResources().getString(R.string.order_toast_rating_saved), Toast.LENGTH_LONG).show();
              }
            }} , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
              EventBus.getDefault().post(new NoConnectionEvent());
            }}, new Pair<String, String>("order_id", String.valueOf(order.id)),
              new Pair<String, String>("rating_driver", String.valueOf(mDriverRating)),
              new Pair<String, String>("rating_overall", String.valueOf(mOverallRating)),
              new Pair<String, String>("rating_comment", commentField.getText().toString()));

          // The store prompt follows a 5/5 rating right after the request is queued, without
          // waiting for its result.
          if (mDriverRating == 5 && mOverallRating == 5) {
            rateOnGooglePlay();
          }
        } else {
          Toast.makeText(mContext, getResources().getString(R.string.order_toast_rating_stars_required), Toast.LENGTH_LONG).show();
        }
      }});

    ((Button)dialog.findViewById(R.id.negative_button)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
      }});
  }

  private void rateOnGooglePlay() {
    if (!Settings.ratedOnGooglePlay()) {
      Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
      final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);

      if (getPackageManager().queryIntentActivities(rateAppIntent, 0).size() > 0) {
        AlertDialog.Builder builder = new AlertDialog.Builder(OrderActivity.this);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_rate_app, null);
        builder.setView(dialogView);
        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        EventBus.getDefault().post(new OrderPanelAddDialogEvent(dialog));

        ((Button)dialog.findViewById(R.id.positive_button)).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog.dismiss();

            Settings.ratedOnGooglePlay(true);

            startActivity(rateAppIntent);
          }});

        ((Button)dialog.findViewById(R.id.negative_button)).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog.dismiss();
          }});
      }
    }
  }

  /**
   * Cancels the wake alarm by building a PendingIntent equal to the scheduled one (same receiver,
   * request code 0); AlarmManager.cancel matches on that equality. It also removes the
   * notification and returns the address panel and sliding panel to their collapsed state.
   */
  private void orderClean() {
    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    Intent alarmIntent = new Intent(getApplicationContext(), WakeOrderReceiver.class);
    PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    am.cancel(pi);

    NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
    notificationManager.cancel(NOTIFICATION_ASLEEP_ID);

    EventBus.getDefault().post(new OrderPanelToggleAddressEvent(OrderPanelToggleAddressEventType.DOWN, true));
    togglePanelUpAndDown(false);
  }


  /**
   * Forwards the permission result to the dispatcher, which then calls the matching annotated
   * method.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    OrderActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
  }

  /**
   * Runs once READ_PHONE_STATE is held. The active-order check runs only while it has not yet
   * succeeded in this process.
   */
  @NeedsPermission(Manifest.permission.READ_PHONE_STATE)
  void initSettings() {
    Settings.initPermissions(this);

    if (!ActiveOrders.checked) {
      checkActiveOrders();
    }
  }

  /**
   * The user sees this before the system prompt. Proceed asks for the permission; cancel counts as
   * a denial and ends the activity.
   */
  @OnShowRationale(Manifest.permission.READ_PHONE_STATE)
  void showRationaleForPhoneState(final PermissionRequest request) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    View dialogView = getLayoutInflater().inflate(R.layout.dialog_permission, null);
    builder.setView(dialogView);
    builder.setCancelable(false);

    final AlertDialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(false);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.show();

    EventBus.getDefault().post(new OrderPanelAddDialogEvent(dialog));

    ((TextView)dialog.findViewById(R.id.message)).setText(getResources().getString(R.string.permission_read_phone_state_rationale));

    ((Button) dialog.findViewById(R.id.positive_button)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();

        request.proceed();
      }});

    ((Button) dialog.findViewById(R.id.negative_button)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();

        request.cancel();
      }});
  }

  /**
   * Without this permission initSettings never runs and no order check happens, so the activity
   * closes.
   */
  @OnPermissionDenied(Manifest.permission.READ_PHONE_STATE)
  void showDeniedForPhoneState() {
    Toast.makeText(this, getResources().getString(R.string.permission_read_phone_state_denied), Toast.LENGTH_LONG).show();
    finish();
  }

  @OnNeverAskAgain(Manifest.permission.READ_PHONE_STATE)
  void showNeverAskForPhoneState() {
    Toast.makeText(this, getResources().getString(R.string.permission_read_phone_state_denied_permanently), Toast.LENGTH_LONG).show();
    finish();
  }

  /**
   * Only reached with location permission; the panel performs the actual GPS search.
   */
  @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
  void findGPSLocation() {
    EventBus.getDefault().post(new OrderPanelFindGPSEvent(OrderPanelFindGPSEventType.SEARCH));
  }

  @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)
  void showRationaleForLocation(final PermissionRequest request) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    View dialogView = getLayoutInflater().inflate(R.layout.dialog_permission, null);
    builder.setView(dialogView);
    builder.setCancelable(false);

    final AlertDialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(false);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.show();

    EventBus.getDefault().post(new OrderPanelAddDialogEvent(dialog));

    ((TextView)dialog.findViewById(R.id.message)).setText(getResources().getString(R.string.permission_access_fine_location_rationale));

    ((Button) dialog.findViewById(R.id.positive_button)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();

        request.proceed();
      }});

    ((Button) dialog.findViewById(R.id.negative_button)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();

        request.cancel();
      }});
  }

  /**
   * Location is optional here; a refusal only shows a toast and the screen keeps running.
   */
  @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
  void showDeniedForLocation() {
    Toast.makeText(this, R.string.permission_access_fine_location_denied, Toast.LENGTH_LONG).show();
  }

  @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
  void showNeverAskForLocation() {
    Toast.makeText(this, R.string.permission_access_fine_location_denied_permanently, Toast.LENGTH_LONG).show();
  }
}
