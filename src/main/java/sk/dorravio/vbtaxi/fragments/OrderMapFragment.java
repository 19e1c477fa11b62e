/*
 * Lets the user pick a pickup or drop-off point by moving a Google map under a fixed centre
 * marker, turns the camera target into an address by reverse geocoding when the camera stops, and
 * posts the result over EventBus to the order panel. Startup readiness (map, Play services
 * connection, first location fix, permission, active-order check, previous destinations) is
 * funnelled through prepareGPS, which runs one-shot steps that enable the location layer, start
 * location updates and jump to a nearby previous destination or the GPS position. A UUID event id,
 * renewed whenever the user moves the map or searches, lets late geocoding and REST answers be
 * dropped. While an order is active, a status panel replaces the address overlay and car, pick and
 * drop markers plus the route are drawn from ActiveOrders.
 */
package sk.dorravio.vbtaxi.fragments;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Property;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mikepenz.iconics.view.IconicsImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

import sk.dorravio.vbtaxi.BuildConfig;
import sk.dorravio.vbtaxi.R;
import sk.dorravio.vbtaxi.activities.FavoritesActivity;
import sk.dorravio.vbtaxi.activities.OrderActivity;
import sk.dorravio.vbtaxi.adapters.AddressAdapter;
import sk.dorravio.vbtaxi.data.ActiveOrders;
import sk.dorravio.vbtaxi.data.AutocompleteAddress;
import sk.dorravio.vbtaxi.data.Destination;
import sk.dorravio.vbtaxi.data.Favorite;
import sk.dorravio.vbtaxi.data.Favorites;
import sk.dorravio.vbtaxi.data.Landmark;
import sk.dorravio.vbtaxi.data.Landmarks;
import sk.dorravio.vbtaxi.data.Order;
import sk.dorravio.vbtaxi.data.Settings;
import sk.dorravio.vbtaxi.data.Streets;
import sk.dorravio.vbtaxi.events.OrderActiveCheckedEvent;
import sk.dorravio.vbtaxi.events.OrderActiveDataChangeEvent;
import sk.dorravio.vbtaxi.events.OrderActiveDestinationsSavedEvent;
import sk.dorravio.vbtaxi.events.OrderActiveStatusChangeEvent;
import sk.dorravio.vbtaxi.events.OrderActiveUpdateEvent;
import sk.dorravio.vbtaxi.events.OrderPanelActiveOrderEvent;
import sk.dorravio.vbtaxi.events.OrderPanelAddDestinationBeginEvent;
import sk.dorravio.vbtaxi.events.OrderPanelAddDestinationCompleteEvent;
import sk.dorravio.vbtaxi.events.OrderPanelAddDestinationEvent;
import sk.dorravio.vbtaxi.events.OrderPanelAddDialogEvent;
import sk.dorravio.vbtaxi.events.OrderPanelAddressChangeEvent;
import sk.dorravio.vbtaxi.events.OrderPanelEnableClickEvent;
import sk.dorravio.vbtaxi.events.OrderPanelEnableEvent;
import sk.dorravio.vbtaxi.events.OrderPanelFindGPSEvent;
import sk.dorravio.vbtaxi.events.OrderPanelMoveToAutocompleteEvent;
import sk.dorravio.vbtaxi.events.OrderPanelPreviousDestinationsEvent;
import sk.dorravio.vbtaxi.events.OrderPanelRepeatEvent;
import sk.dorravio.vbtaxi.events.OrderPanelSendOrderMapResponseEvent;
import sk.dorravio.vbtaxi.events.OrderPanelSendOrderRequestEvent;
import sk.dorravio.vbtaxi.events.OrderPanelSetMapTypeEvent;
import sk.dorravio.vbtaxi.events.OrderPanelToggleAddressEvent;
import sk.dorravio.vbtaxi.events.OrderPanelToggleEvent;
import sk.dorravio.vbtaxi.events.OrderPanelUpdateAutocompleteEvent;
import sk.dorravio.vbtaxi.utils.InstantAutoComplete;
import sk.dorravio.vbtaxi.utils.LatLngInterpolator;
import sk.dorravio.vbtaxi.utils.ResizeAnimation;
import sk.dorravio.vbtaxi.utils.RestClient;
import sk.dorravio.vbtaxi.utils.Utils;

/**
 * The fragment is its own map-ready, camera-move, camera-idle, Play services connection and
 * fused-location callback; EventBus handlers receive events only between onStart and onStop, where
 * registration is done.
 */
public class OrderMapFragment extends Fragment implements
        OnMapReadyCallback,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraIdleListener,
        GoogleApiClient.ConnectionCallbacks,
        LocationListener
{
    /**
     * Stays null until onMapReady; googleMapReady() tests exactly this field before any map call.
     */
    private GoogleMap mGoogleMap;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Latest fused-location fix; getGPSLocation falls back to it when the map's own location is
     * unavailable.
     */
    private Location mLocation;

    private MapView mMapView;
    private View mView;

    /**
     * Default camera from build config, applied instantly in onMapReady before any location is
     * known.
     */
    private double mCameraDefaultLat = BuildConfig.MAP_DEFAULT_LAT;
    private double mCameraDefaultLng = BuildConfig.MAP_DEFAULT_LNG;
    private float mCameraDefaultZoom = BuildConfig.MAP_DEFAULT_ZOOM;
    /**
     * Zoom used whenever a move or animation asks for the search zoom, e.g. after picking a
     * suggestion or finding the GPS position.
     */
    private float mCameraSearchZoom = 18f;

    /**
     * Random UUID renewed when the user starts a camera move in address mode (unless suppressed)
     * and on every text search; async tasks and REST callbacks capture it and ignore their result
     * if it has changed meanwhile.
     */
    private String mEventId = null;
    /**
     * Together these two pick the mode: address picking is active when there is no active order or
     * a destination is being added; otherwise the status panel is shown.
     */
    private boolean mActiveOrderExists = false;
    private boolean mAddingDestination = false;
    /**
     * When true, the next camera move start and idle skip reverse geocoding and the panel
     * slide-up; every onCameraIdle resets it to false.
     */
    private boolean mMoveWithoutGeocoding = true; // skip first geocoding
    /**
     * Suppresses only the automatic slide-up of the address panel at the next camera idle;
     * onCameraIdle clears it.
     */
    private boolean mMoveWithoutAnimation = false;
    /**
     * Keeps the current event id across the next camera move start, so a programmatic GPS move
     * does not invalidate deferred work tied to that id; onCameraMoveStarted always clears it.
     */
    private boolean mMoveWithoutResettingEventId = false;
    /**
     * Records that the map's my-location layer has been switched on, so onReadyEnableMapLocation
     * does it at most once.
     */
    private boolean mGoogleMapLocation = false;
    private boolean mGoogleMapTraffic = false;
    /**
     * Pickup address text and the camera target at the moment it was set; setCurrentAddress keeps
     * them in step, so the position is null whenever the address is null.
     */
    private String mCurrentAddress;
    private LatLng mCurrentPosition;
    /**
     * Suggestion the camera is flying to; while set, onCameraIdle writes its name instead of
     * geocoding. A gesture or API-animation move start clears it, but moves started by this code
     * do not.
     */
    private AutocompleteAddress mMovingToAutocompleteAddress;
    /**
     * Drop-off address and position, used only while mAddingDestination is true and cleared when
     * adding ends.
     */
    private String mDestinationAddress;
    private LatLng mDestinationPosition;
    private Marker mMarkerCar;
    private Marker mMarkerPick;
    /**
     * Drop-off markers keyed by destination id, so orderDataUpdate can update existing markers in
     * place and remove those whose id is no longer active.
     */
    private HashMap<Integer, Marker> mMarkerDrops = new HashMap<>();
    private Polyline mPolyline;
    /**
     * When true the camera follows the car marker; set by the car button, cleared by gesture or
     * API camera moves and by statuses where no car is available.
     */
    private boolean mCarLock = false;

    private LinearLayout mAddressOverlay;
    private LinearLayout mAddressOverlayLabel;
    private TextView mAddressOverlayText;
    private ProgressBar mAddressOverlayLoading;
    private Button mAddressOverlayClear;
    private InstantAutoComplete mAddressOverlayField;
    private AddressAdapter mAddressAdapter;
    /**
     * Rebuilt from scratch by updateAutocompleteData and handed to the adapter as its whole data
     * set.
     */
    private ArrayList<AutocompleteAddress> mAutocompleteData = new ArrayList<>();
    /**
     * Replaced wholesale by OrderPanelPreviousDestinationsEvent; feeds both the suggestions and
     * the startup jump to a nearby previous destination.
     */
    private ArrayList<Destination> mPreviousDestinations = new ArrayList<>();
    private LinearLayout mOverlayMarkerView;
    private ImageView mOverlayMarkerImage;
    private LinearLayout mOverlayGPSView;
    private LinearLayout mOverlayCarView;
    private LinearLayout mOverlayFavoritesView;
    private LinearLayout mOverlayTrafficView;
    private LinearLayout mOverlayStatusView;
    private TextView mOverlayStatusText;
    private LinearLayout mLocationInfoView;
    private TextView mLocationInfoTimeText;
    private TextView mLocationInfoDiscountText;
    private IconicsImageView mOverlayMarkerIcon;

    // checks (so they only run once)
    private boolean mConsumedLocationRequest = false;
    private boolean mConsumedMoveToGpsLocation = false;
    private boolean mConsumedMoveToPrevious = false;

    /**
     * Readiness flags set by prepareGPS from the matching Ready value; they never go back to false
     * except the API connection flag on suspension.
     */
    private boolean mReadyGoogleMaps = false;
    private boolean mReadyGoogleApiConnected = false;
    private boolean mReadyGoogleApiRequest = false;
    private boolean mReadyLocation = false;
    private boolean mReadyActiveOrdersChecked = false;
    private boolean mReadyPreviousDestinations = false;
    private boolean mReadyGpsPermission = false;
    /**
     * Set when startup jumped to a previous destination; it blocks the automatic move to the GPS
     * position so that jump is not overridden.
     */
    private boolean mDidMoveToPreviousDestination = false;
    /**
     * Event id stored when a GPS move had to wait; prepareGPS performs the move only while
     * mEventId still equals it, so a user who moved the map in between is not yanked away.
     */
    private String mReadyEventIdGps = null;
    /**
     * Event id recorded when location updates were requested; the previous-destination jump
     * happens only if the map has not been moved since then.
     */
    private String mReadyEventIdPrev = null;

    /**
     * Counts consecutive current reverse geocoding results that hit an IOException; a successful
     * lookup sets it back to 0, and at 5 or more an error dialog is shown on every further
     * failure.
     */
    int mReverseGeocodingApiErrorCount = 0;

    /**
     * Tags passed to prepareGPS; each constant selects which readiness flag that call sets.
     */
    private enum Ready {
        GOOGLE_MAPS(1),
        GOOGLE_API_CONNECTED(2),
        GOOGLE_API_REQUEST(3),
        LOCATION(4),
        ACTIVE_ORDERS(5),
        PREVIOUS_DESTINATIONS(6),
        GPS_PERMISSION(7);

        private int value;
        private Ready(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * Car marker and camera animations run over 11 000 ms; one static animator is shared, so
     * starting a new car animation cancels the one before.
     */
    private static final int MARKER_CAR_ANIMATION_DURATION = 11000;
    private static ObjectAnimator mMarkerCarAnimator;

    private ObjectAnimator mLocationInfoAnimation;
    /**
     * Starts true so the hideNearestCar call in init actually runs and slides the strip out of
     * view.
     */
    private boolean mLocationInfoShown = true;

    /**
     * The last set of address-panel animations, kept so the opposite move can stop an unfinished
     * set before starting its own.
     */
    private ResizeAnimation mAnimationResize;
    private ValueAnimator mAnimationBackground;
    private ValueAnimator mAnimationBorder;
    private Animation mAnimationFadeInFadeOut;
    private ObjectAnimator mAnimationMoveX;
    private ObjectAnimator mAnimationMoveY;
    private ObjectAnimator mAnimationMoveXLabel;
    private ObjectAnimator mAnimationMoveYLabel;

    /**
     * Panel starts in the up position; animationProperties moves it down without animation once
     * the layout is measured, unless an order is active.
     */
    private boolean mAnimationIsUp = true;
    /**
     * Panel position saved when adding a destination began, so animationDestination(false) can
     * restore it.
     */
    private boolean mAnimationWasUp = false;
    /**
     * Stays false until the first camera idle, so the automatic slide-up cannot fire during
     * startup.
     */
    private boolean mAnimationReady = false;
    /**
     * Set once the overlay geometry has been measured; both panel move methods do nothing before
     * that.
     */
    private boolean mAnimationProperties = false;
    private int mAnimationDuration = 1000;
    private int mAnimationWidth;
    private int mAnimationHeight;
    /**
     * Holds a colour resource id, not a colour; the animations resolve it with
     * ContextCompat.getColor. Green in pickup mode, red in drop-off mode.
     */
    private int mAnimationColor;
    private int mAnimationStrokeMax;
    private int mAnimationStrokeMin;
    private float mAnimationX;
    private float mAnimationY;
    private float mAnimationXLabel;
    private float mAnimationYLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Starts the 5-second map watchdog as soon as the fragment is created.
        super.onCreate(savedInstanceState);

        // initialize the Map
        MapsInitializer.initialize(getActivity());

        onMapNotReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in mView; init reaches the same tree through getView().
        mView = inflater.inflate(R.layout.fragment_order_map, container, false);

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The MapView is created and resumed right away, and getMapAsync leads to onMapReady once
        // the map is available.
        mMapView = mView.findViewById(R.id.map);
        if (mMapView != null) {
            mMapView.onCreate(null);
            mMapView.onResume();
            mMapView.getMapAsync(this);
        }

        // Runs after the view exists because init looks up every overlay through getView().
        init();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Applies the saved map type and jumps to the default camera without animation; the
        // initial true value of mMoveWithoutGeocoding keeps this first move from starting a
        // lookup.
        MapsInitializer.initialize(getActivity());

        mGoogleMap = googleMap;
        mGoogleMap.setMapType(Settings.googleMapType());
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mCameraDefaultLat, mCameraDefaultLng), mCameraDefaultZoom));
        mGoogleMap.setOnCameraMoveStartedListener(this);
        mGoogleMap.setOnCameraIdleListener(this);
        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        // Rotation and tilt gestures, the toolbar and the indoor level picker are all switched
        // off.
        mGoogleMap.getUiSettings().setRotateGesturesEnabled(false);
        mGoogleMap.getUiSettings().setTiltGesturesEnabled(false);
        mGoogleMap.getUiSettings().setIndoorLevelPickerEnabled(false);

        // prepare GPS
        prepareGPS(Ready.GOOGLE_MAPS);
    }

    /**
     * If onMapReady has not run after 5 s, a non-cancelable dialog offers a help page. The check
     * reads mReadyGoogleMaps when the timer fires; a fragment no longer attached shows nothing.
     */
    private void onMapNotReady() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag is read when the timer fires, so a map that became ready within 5 s
                // shows nothing.
                if (!mReadyGoogleMaps && Utils.fragmentAttached(isAdded(), getActivity())){
                    AlertDialog.Builder mapErrDialogBuilder = new AlertDialog.Builder(getActivity());
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    View v = inflater.inflate(R.layout.dialog_map_error, null);
                    mapErrDialogBuilder.setView(v);
                    mapErrDialogBuilder.setCancelable(false);

                    final AlertDialog alertDialog = mapErrDialogBuilder.create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    alertDialog.show();
                    Button negativeButton = alertDialog.findViewById(R.id.negative_button);
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                    Button positiveButton = alertDialog.findViewById(R.id.positive_button);
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            // Opens the help page built from Settings.baseUrl with a map error
                            // marker and the current language code in the query.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Settings.baseUrl + "/app?error=google_maps&lang=" + Settings.langCode));
                            startActivity(intent);
                        }
                    });
                }
            }
        }, 5000);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration comes before connecting so events posted as a reaction to the connection
        // are not missed.
        EventBus.getDefault().register(this);

        // start Google API
        mGoogleApiClient.connect();

        // update autocomplete data
        updateAutocompleteData();
    }

    @Override
    public void onStop() {
        // After a later reconnect onConnected calls prepareGPS again, but the consumed flags keep
        // the one-shot steps from running twice.
        EventBus.getDefault().unregister(this);
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // google api ready
        prepareGPS(Ready.GOOGLE_API_CONNECTED);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A following onConnected sets the flag again through prepareGPS.
        mReadyGoogleApiConnected = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the first fix counts as the LOCATION readiness signal; later fixes just replace the
        // stored location.
        if (mLocation == null) {
            mLocation = location;
            // location found
            prepareGPS(Ready.LOCATION);
        } else {
            mLocation = location;
        }
    }

    /**
     * Sets up the event id, the Play services client, all overlay views and their listeners, the
     * autocomplete field, the initial layout and a one-time layout listener that measures the
     * panel geometry.
     */
    private void init() {
        // reset eventId
        resetEventId();

        // google api
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .build();

        // ui
        mAddressOverlay = getView().findViewById(R.id.order_address_view);
        mAddressOverlayLabel = getView().findViewById(R.id.order_address_label_view);
        mAddressOverlayText = getView().findViewById(R.id.order_address_label_text);
        mAddressOverlayField = getView().findViewById(R.id.order_address_field);
        mAddressOverlayClear = getView().findViewById(R.id.order_address_clear);
        mAddressOverlayLoading = getView().findViewById(R.id.order_address_loading);
        mOverlayMarkerView = getView().findViewById(R.id.order_map_overlay_marker);
        mOverlayMarkerImage = getView().findViewById(R.id.order_map_overlay_marker_image);
        mOverlayGPSView = getView().findViewById(R.id.order_map_overlay_gps_view);
        mOverlayCarView = getView().findViewById(R.id.order_map_overlay_car_view);
        mOverlayFavoritesView = getView().findViewById(R.id.order_map_overlay_favorites_view);
        mOverlayTrafficView = getView().findViewById(R.id.order_map_overlay_traffic_view);
        mOverlayStatusView = getView().findViewById(R.id.order_status_view);
        mOverlayStatusText = getView().findViewById(R.id.order_status_text);
        mLocationInfoView = getView().findViewById(R.id.order_location_info_view);
        mLocationInfoTimeText = getView().findViewById(R.id.order_location_info_time_text);
        mLocationInfoDiscountText = getView().findViewById(R.id.order_location_info_discount_text);
        mOverlayMarkerIcon = getView().findViewById(R.id.order_map_overlay_marker_icon);
        // mutate() gives this view its own background drawable, so the colour and stroke changes
        // made by the panel animations do not leak into other views sharing the same resource.
        mAddressOverlay.getBackground().mutate();

        mOverlayGPSView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findGPSLocationRequest();
            }
        });

        mOverlayCarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                carLockClicked();
            }
        });

        mOverlayTrafficView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleTraffic();
            }
        });

        // Opens favourites with the camera target and the current address as the candidate
        // favourite; the result comes back to the activity through FAVORITES_ACTIVITY_CODE.
        mOverlayFavoritesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (googleMapReady()) {
                    Intent intent = new Intent(getActivity(), FavoritesActivity.class);
                    intent.putExtra("lat", mGoogleMap.getCameraPosition().target.latitude);
                    intent.putExtra("lng", mGoogleMap.getCameraPosition().target.longitude);
                    intent.putExtra("name", mCurrentAddress);
                    getActivity().startActivityForResult(intent, OrderActivity.FAVORITES_ACTIVITY_CODE);
                }
            }
        });

        mAddressOverlayField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either a hardware Enter key or the keyboard's search action starts a text
                // search; other actions fall through to default handling.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_SEARCH))
                {
                    findAddressClicked();
                    return true;
                }

                return false;
            }
        });

        mAddressOverlayField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is shown only while the field holds text.
                if (s.length() == 0) {
                    mAddressOverlayClear.setVisibility(View.GONE);
                } else {
                    mAddressOverlayClear.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        mAddressOverlayClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the stored address of the current mode together with the field text.
                setCurrentAddress(null, true);
            }
        });

        setUpAutocomplete();

        mOverlayMarkerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the marker while the panel is up slides it down to the marker.
                if (mAnimationIsUp) {
                    moveAddressDown(true);
                }
            }
        });

        // refresh layout
        refreshLayout();

        // by default hide nearest car
        hideNearestCar();

        // address animation properties
        getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

                animationProperties();
            }
        });
    }

    private void resetEventId() {
        // generate eventId
        mEventId = UUID.randomUUID().toString();
    }

    private void setUpAutocomplete() {
        // Binds the address adapter to the field; its data comes from updateAutocompleteData and
        // its location bias from onCameraIdle.
        mAddressAdapter = new AddressAdapter(getActivity(), R.layout.list_item_address);
        mAddressOverlayField.setAdapter(mAddressAdapter);

        mAddressOverlayField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row view's tag is read as the AutocompleteAddress for that row.
                AutocompleteAddress address = (AutocompleteAddress) view.getTag();

                String text = address.name;

                // A street has no coordinates, so it only fills the field with a trailing space
                // and puts the cursor at its end for a house number: "Street" becomes "Street "
                // with the cursor at 7.
                if (address.type == AutocompleteAddress.AutocompleteAddressType.STREET) {
                    String newText = text + " ";
                    int position = newText.length();
                    setTextAddress(newText);
                    mAddressOverlayField.setSelection(position);
                } else if (address.type == AutocompleteAddress.AutocompleteAddressType.LANDMARK
                        || address.type == AutocompleteAddress.AutocompleteAddressType.FAVORITE
                        || address.type == AutocompleteAddress.AutocompleteAddressType.PREVIOUS) {
                    // Landmarks, favourites and previous destinations carry coordinates, so the
                    // camera flies there directly.
                    moveToAutocompleteAddress(address, true);
                }
            }
        });

        mAddressOverlayField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, boolean hasFocus) {
                // Gaining focus always opens the full suggestion list; if the panel is down it
                // first slides up and the list opens only after mAnimationDuration (1000 ms).
                if (hasFocus) {
                    if (!mAnimationIsUp) {
                        moveAddressUp(true);

                        // performFiltering and showDropDown after animation is complete
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // make sure autocomplete list displays all records (ignore substr)
                                mAddressAdapter.ignoreSubstr();

                                ((InstantAutoComplete) view).performFiltering();
                                ((InstantAutoComplete) view).showDropDown();
                            }
                        }, mAnimationDuration);
                    } else {
                        // make sure autocomplete list displays all records (ignore substr)
                        mAddressAdapter.ignoreSubstr();

                        ((InstantAutoComplete) view).performFiltering();
                        ((InstantAutoComplete) view).showDropDown();
                    }
                }
            }
        });

        // show full list to user when clicked
        mAddressOverlayField.setOnClickListener(new View.OnClickListener() {
            // A click on a field that already has focus also reopens the list.
            @Override
            public void onClick(View v) {
                ((InstantAutoComplete) v).performFiltering();
                ((InstantAutoComplete) v).showDropDown();
            }
        });
    }

    /**
     * Suggestions are rebuilt in a fixed order: favourites, previous destinations, street names,
     * then landmarks. Streets carry only a name; the other kinds also carry coordinates. Nothing
     * is deduplicated, so a place that is both a favourite and a previous destination appears
     * twice.
     */
    private synchronized void updateAutocompleteData() {
        mAutocompleteData.clear();

        for (Favorite f : Favorites.arrayList) {
            AutocompleteAddress a = new AutocompleteAddress();
            a.id = f.id;
            a.name = f.name;
            a.distance = "";
            a.lat = f.lat;
            a.lng = f.lng;
            a.type = AutocompleteAddress.AutocompleteAddressType.FAVORITE;

            mAutocompleteData.add(a);
        }

        for (Destination d : mPreviousDestinations) {
            AutocompleteAddress a = new AutocompleteAddress();
            a.name = d.name;
            a.lat = d.lat;
            a.lng = d.lng;
            a.distance = "";
            a.type = AutocompleteAddress.AutocompleteAddressType.PREVIOUS;

            mAutocompleteData.add(a);
        }

        for (String streetName : Streets.Bratislava) {
            AutocompleteAddress a = new AutocompleteAddress();
            a.name = streetName;
            a.distance = "";
            a.type = AutocompleteAddress.AutocompleteAddressType.STREET;

            mAutocompleteData.add(a);
        }

        for (Landmark l : Landmarks.arrayList) {
            AutocompleteAddress a = new AutocompleteAddress();
            a.id = l.id;
            a.name = l.name;
            a.distance = "";
            a.lat = l.lat;
            a.lng = l.lng;
            a.type = AutocompleteAddress.AutocompleteAddressType.LANDMARK;

            mAutocompleteData.add(a);
        }

        mAddressAdapter.setData(mAutocompleteData);
    }

    /**
     * Sets mMoveWithoutGeocoding so the coming camera move neither clears the suggestion nor
     * reverse geocodes; onCameraIdle then writes the suggestion's name as the address. Both paths
     * use the search zoom: animated via animateCamera, otherwise an instant move.
     */
    private void moveToAutocompleteAddress(AutocompleteAddress address, boolean animate) {
        // move to position
        mMovingToAutocompleteAddress = address;
        mMoveWithoutGeocoding = true;

        // current address
        setCurrentAddress(null, true);

        if (animate) {
            animateToPosition(mMovingToAutocompleteAddress.lat, mMovingToAutocompleteAddress.lng);
        } else {
            moveToPosition(mMovingToAutocompleteAddress.lat, mMovingToAutocompleteAddress.lng, true);
        }

        // remove focus
        mAddressOverlayField.clearFocus();
        Utils.dismissKeyboard(getActivity());
    }

    /**
     * Replies with the current address and its coordinates as strings, or nulls when no address is
     * set.
     */
    @Subscribe
    public void onEvent(OrderPanelSendOrderRequestEvent event) {
        // send current address back for order request
        EventBus.getDefault().post(new OrderPanelSendOrderMapResponseEvent(mCurrentAddress,
                mCurrentPosition != null ? String.valueOf(mCurrentPosition.latitude) : null,
                mCurrentPosition != null ? String.valueOf(mCurrentPosition.longitude) : null));
    }

    @Subscribe
    public void onEvent(OrderPanelAddDestinationBeginEvent event) {
        // The panel drives destination adding with begin and complete events.
        startAddingDestination();
    }

    @Subscribe
    public void onEvent(OrderPanelAddDestinationCompleteEvent event) {
        stopAddingDestination(event.success);
    }

    @Subscribe
    public void onEvent(OrderPanelActiveOrderEvent event) {
        // Switches between address picking and the active-order view.
        orderActive(event.isActive);
    }

    @Subscribe
    public void onEvent(OrderActiveUpdateEvent event) {
        // Car position and route changes redraw only car and route.
        orderUpdate();
    }

    @Subscribe
    public void onEvent(OrderActiveStatusChangeEvent event) {
        orderStatusUpdate();
    }

    @Subscribe
    public void onEvent(OrderActiveDataChangeEvent event) {
        // Data changes and saved destinations redraw the pick and drop markers without moving the
        // camera.
        orderDataUpdate(false);
    }

    @Subscribe
    public void onEvent(OrderActiveDestinationsSavedEvent event) {
        orderDataUpdate(false);
    }

    @Subscribe
    public void onEvent(OrderPanelToggleAddressEvent event) {
        // Lets the panel move the address overlay down or up, with or without animation.
        if (event.action == OrderPanelToggleAddressEvent.OrderPanelToggleAddressEventType.DOWN) {
            moveAddressDown(event.animate);

        } else if (event.action == OrderPanelToggleAddressEvent.OrderPanelToggleAddressEventType.UP) {
            moveAddressUp(event.animate);
        }
    }

    @Subscribe
    public void onEvent(OrderActiveCheckedEvent event) {
        // active orders checked
        prepareGPS(Ready.ACTIVE_ORDERS);
    }

    @Subscribe
    public void onEvent(OrderPanelFindGPSEvent event) {
        // The first SEARCH event is taken as the permission being granted and runs the readiness
        // chain, which may move to the GPS position by itself; later ones search directly. Other
        // event types are ignored here.
        if (event.action == OrderPanelFindGPSEvent.OrderPanelFindGPSEventType.SEARCH) {
            if (!mReadyGpsPermission) {
                // gps permission granted
                prepareGPS(Ready.GPS_PERMISSION);
            } else {
                findGPSLocation();
            }
        }
    }

    @Subscribe
    public void onEvent(OrderPanelUpdateAutocompleteEvent event) {
        updateAutocompleteData();
    }

    @Subscribe
    public void onEvent(OrderPanelPreviousDestinationsEvent event) {
        // The list is replaced, suggestions rebuilt, and the previous-destination readiness
        // signalled.
        mPreviousDestinations = event.destinations;

        // update autocomplete data
        updateAutocompleteData();

        // previous destinations ready
        prepareGPS(Ready.PREVIOUS_DESTINATIONS);
    }

    @Subscribe
    public void onEvent(OrderPanelMoveToAutocompleteEvent event) {
        moveToAutocompleteAddress(event.address, true);
    }

    @Subscribe
    public void onEvent(OrderPanelSetMapTypeEvent event) {
        // Only applies the type when the map exists; otherwise googleMapReady shows its error
        // toast.
        if (googleMapReady()) {
            mGoogleMap.setMapType(event.type);
        }
    }

    @Subscribe
    public void onEvent(OrderPanelRepeatEvent event) {
        repeatOrder(event.orderFromHistory);
    }

    /**
     * Active order without destination adding: only the status panel shows. Otherwise the address
     * overlay, label and centre marker show, with a green marker for pickup and a red one for
     * drop-off.
     */
    private void refreshLayout() {
        if (mActiveOrderExists && !mAddingDestination) {
            mAddressOverlay.setVisibility(View.GONE);
            mAddressOverlayLabel.clearAnimation();
            mAddressOverlayLabel.setVisibility(View.GONE);
            mOverlayMarkerView.setVisibility(View.GONE);
            mOverlayStatusView.setVisibility(View.VISIBLE);
        } else {
            // reset status panel
            mOverlayStatusView.setVisibility(View.GONE);

            mAddressOverlay.setVisibility(View.VISIBLE);
            mAddressOverlayLabel.clearAnimation();
            mAddressOverlayLabel.setVisibility(View.VISIBLE);

            // hide label if address panel is up
            if (mAnimationIsUp) {
                // A zero-length alpha animation with fillAfter keeps the label invisible while its
                // visibility stays VISIBLE, matching the faded-out state moveAddressUp leaves it
                // in.
                AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(0);
                anim.setFillAfter(true);
                mAddressOverlayLabel.startAnimation(anim);
            }

            mOverlayMarkerView.setVisibility(View.VISIBLE);

            if (!mAddingDestination) {
                mOverlayMarkerImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_marker_green));
            } else {
                mOverlayMarkerImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_marker_red));
            }
        }

        // The nearest-car strip belongs only to ordering without an active order.
        if (!mActiveOrderExists) {
            mLocationInfoView.setVisibility(View.VISIBLE);
        } else {
            mLocationInfoView.setVisibility(View.GONE);
        }

        // The icon over the marker is hidden while picking a drop-off.
        if (mAddingDestination) {
            mOverlayMarkerIcon.setVisibility(View.GONE);
        } else {
            mOverlayMarkerIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pickup mode enables the panel when a pickup address exists; drop-off mode only enables its
     * confirm click when a destination address exists.
     */
    private void setPanelState() {
        if (!mAddingDestination) {
            // update panel (only without active order)
            EventBus.getDefault().post(new OrderPanelEnableEvent(mCurrentAddress != null));
        } else {
            EventBus.getDefault().post(new OrderPanelEnableClickEvent(mDestinationAddress != null));
        }
    }

    /**
     * Going inactive wipes the pickup, swaps the car button for the GPS button and removes every
     * marker and the route; going active draws the order and jumps to its pickup.
     */
    private void orderActive(boolean active) {
        mActiveOrderExists = active;

        refreshLayout();

        if (!active) {
            // reset current address
            setCurrentAddress(null, true);

            // update buttons (visibility)
            mOverlayGPSView.setVisibility(View.VISIBLE);
            mOverlayCarView.setVisibility(View.GONE);

            // remove car
            if (mMarkerCar != null) {
                // The shared animator is cancelled first so it stops driving the position of a
                // marker that is about to be removed.
                if (mMarkerCarAnimator != null) {
                    mMarkerCarAnimator.cancel();
                }

                mMarkerCar.remove();
                mMarkerCar = null;
            }

            // remove pick
            if (mMarkerPick != null) {
                mMarkerPick.remove();
                mMarkerPick = null;
            }

            // remove drops
            for (Map.Entry<Integer, Marker> drop : mMarkerDrops.entrySet()) {
                drop.getValue().remove();
            }
            mMarkerDrops.clear();

            // remove route
            if (mPolyline != null) {
                mPolyline.remove();
                mPolyline = null;
            }

            // reset address loading
            overlayAddressStopLoading();

        } else {
            // update markers
            orderDataUpdate(true);
        }
    }

    /**
     * Needs both an active order and a map. The car is drawn only when carId is above 0 and both
     * car coordinates are above 0.
     */
    private void orderUpdate() {
        if (ActiveOrders.exist() && mGoogleMap != null) {
            // get some data out of active order
            Order order = ActiveOrders.getSingleOrder();

            // draw car
            if (order.carId > 0 && order.carLat > 0 && order.carLng > 0) {
                LatLng newCarPosition = new LatLng(order.carLat, order.carLng);
                String carNumber = order.carNumber;

                // A new car marker appears directly at its position; later updates either jump or
                // glide there.
                if (mMarkerCar == null) {
                    if (googleMapReady(false)) {
                        mMarkerCar = mGoogleMap.addMarker(new MarkerOptions()
                                        .position(newCarPosition)
                                        .title(carNumber)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_taxi))
                        );
                    }

                } else {
                    // determine if marker should be moved or animated
                    boolean moveMarker;

                    // determine if car has changed
                    if (order.carChanged) {
                        // car has changed
                        moveMarker = true;
                    } else {
                        LatLng currentCarPosition = mMarkerCar.getPosition();

                        // Example: a car that moved more than 500 (as measured by Utils.distance)
                        // since the last update jumps; a nearer one glides over 11 s.
                        if (currentCarPosition != null && Utils.distance(currentCarPosition.latitude, currentCarPosition.longitude, order.carLat, order.carLng) > 500) {
                            // too far away, move marker
                            moveMarker = true;
                        } else {
                            moveMarker = false;
                        }
                    }

                    if (moveMarker) {
                        // stop animation
                        if (mMarkerCarAnimator != null) {
                            mMarkerCarAnimator.cancel();
                        }

                        // move marker to designated location
                        mMarkerCar.setPosition(newCarPosition);

                    } else {
                        // animate marker to designated location
                        animateMarker(mMarkerCar, newCarPosition, new LatLngInterpolator.Linear(), MARKER_CAR_ANIMATION_DURATION);
                    }

                    // moveCamera to the current target cancels any running camera animation before
                    // the new move is issued. A jump keeps the current zoom; a glide follows the
                    // marker over the same 11 s, posted 10 ms later.
                    if (mCarLock && googleMapReady(false)) {
                        // camera locker - stop camera animation
                        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(mGoogleMap.getCameraPosition().target));

                        // move or animate camera
                        if (moveMarker) {
                            moveToPosition(newCarPosition, false);
                        } else {
                            // animate camera along with the marker after a short delay
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    animateToPosition(newCarPosition, MARKER_CAR_ANIMATION_DURATION, false);
                                }
                            }, 10);
                        }
                    }

                    // update title
                    mMarkerCar.setTitle(carNumber);
                }

            } else {
                // remove car
                if (mMarkerCar != null) {
                    if (mMarkerCarAnimator != null) {
                        mMarkerCarAnimator.cancel();
                    }

                    // remove marker from map
                    mMarkerCar.remove();

                    mMarkerCar = null;
                }
            }

            // draw route
            // remove previous route
            if (mPolyline != null) {
                mPolyline.remove();
                mPolyline = null;
            }

            // No route while the status is waiting_for_customer or with fewer than 2 points;
            // otherwise a 5-px geodesic line joins the points in order.
            if (!order.status.equals("waiting_for_customer") && order.route.size() > 1 && googleMapReady(false)) {
                // draw new route
                PolylineOptions line = new PolylineOptions()
                        .width(5)
                        .color(ContextCompat.getColor(getActivity(), R.color.oolorRouteBlue))
                        .geodesic(true);

                for(LatLng point : order.route) {
                    line.add(point);
                }

                mPolyline = mGoogleMap.addPolyline(line);
            }
        }
    }

    private void orderStatusUpdate() {
        if (ActiveOrders.exist()) {
            // get some data out of active order
            Order order = ActiveOrders.getSingleOrder();

            // set status message
            if (order.status != null && !order.status.isEmpty()) {
                // The status text comes from a string resource named after the status: status
                // asleep reads order_status_title_asleep.
                mOverlayStatusText.setText(Utils.getStringResourceByName(getActivity(), "order_status_title_" + order.status));
            }

            // toggle car-lock based on status
            if (order.status.matches("new|car_lost|asleep")) {
                // car is not available - lock disabled
                mOverlayCarView.setVisibility(View.GONE);
                mCarLock = false;
            } else {
                // car is available - lock enabled
                mOverlayCarView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Syncs the pick marker and drop markers with the active order; moveToPick jumps the camera to
     * the pickup at search zoom.
     */
    private void orderDataUpdate(boolean moveToPick) {
        if (ActiveOrders.exist()) {
            // get some data out of active order
            Order order = ActiveOrders.getSingleOrder();

            // draw pick
            if (order.pickUp.status.equals("active")) {
                LatLng newPickPosition = new LatLng(order.pickUp.lat, order.pickUp.lng);
                String pickName = order.pickUp.name;

                if (mMarkerPick == null) {
                    if (googleMapReady(false)) {
                        mMarkerPick = mGoogleMap.addMarker(new MarkerOptions()
                                        .position(newPickPosition)
                                        .title(pickName)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_green))
                        );
                    }

                } else {
                    mMarkerPick.setPosition(newPickPosition);
                    mMarkerPick.setTitle(pickName);
                }

            } else {
                // remove pick
                if (mMarkerPick != null) {
                    mMarkerPick.remove();
                    mMarkerPick = null;
                }
            }

            // draw drops
            // destinations helpers
            int activeDestinationsCount = 0;
            ArrayList<Integer> ids = new ArrayList<>();
            ArrayList<Destination> dropOffs;

            // destinations logic
            if (!order.useDropOffsTemp) {
                dropOffs = order.dropOffs;
            } else {
                dropOffs = order.dropOffsTemp;
            }

            // get drop off count
            for (Destination dest : dropOffs) {
                if (dest.status.equals("active")) {
                    activeDestinationsCount++;
                }
            }

            // create list
            int i = 1;
            // Active drops are numbered in list order: with 3 active drops, the first two get
            // orange icons showing 1 and 2 and the third gets the plain red marker.
            for (Destination dest : dropOffs) {
                if (dest.status.equals("active")) {
                    // populate helper list
                    ids.add(dest.id);

                    LatLng newDestinationPosition = new LatLng(dest.lat, dest.lng);
                    String destinationName = dest.name;

                    Marker drop = mMarkerDrops.get(dest.id);
                    if (drop == null) {
                        if (googleMapReady(false)) {
                            drop = mGoogleMap.addMarker(new MarkerOptions()
                                            .position(newDestinationPosition)
                                            .title(destinationName)
                                            .icon(
                                                    // determine if last destination
                                                    i < activeDestinationsCount ?
                                                            // numbered marker
                                                            BitmapDescriptorFactory.fromBitmap(createNumberedMarkerIcon(i))
                                                            :
                                                            // default marker
                                                            BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_red)
                                            )
                            );

                            mMarkerDrops.put(dest.id, drop);
                        }
                    } else {
                        // Existing markers also get a fresh icon, because removing an earlier drop
                        // shifts the numbers of later ones.
                        drop.setPosition(newDestinationPosition);
                        drop.setTitle(destinationName);
                        drop.setIcon(
                                // determine if last destination
                                i < activeDestinationsCount ?
                                        // numbered marker
                                        BitmapDescriptorFactory.fromBitmap(createNumberedMarkerIcon(i))
                                        :
                                        // default marker
                                        BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_red)
                        );
                    }

                    i++;
                }
            }

            // remove non-active or inactive drops
            ArrayList<Integer> removeMarkerIds = new ArrayList<>();
            for (Map.Entry<Integer, Marker> drop : mMarkerDrops.entrySet()) {
                int markerId = drop.getKey();

                if (!ids.contains(markerId)) {
                    removeMarkerIds.add(markerId);
                }
            }

            // remove markers from map
            for (int removeMarkerId : removeMarkerIds) {
                mMarkerDrops.get(removeMarkerId).remove();
                mMarkerDrops.remove(removeMarkerId);
            }

            // move to position
            if (moveToPick) {
                // move map to new location
                moveToPosition(order.pickUp.lat, order.pickUp.lng, true);
            }
        }
    }

    /**
     * Replaces the field and clear button with the spinner, clears any error mark and hides the
     * keyboard.
     */
    private void overlayAddressStartLoading() {
        mAddressOverlayField.setVisibility(View.GONE);
        mAddressOverlayClear.setVisibility(View.GONE);
        mAddressOverlayLoading.setVisibility(View.VISIBLE);
        mAddressOverlayField.setError(null);

        Utils.dismissKeyboard(getActivity());
    }

    private void overlayAddressStopLoading() {
        mAddressOverlayField.setVisibility(View.VISIBLE);
        // The clear button returns only if the field still holds text.
        mAddressOverlayClear.setVisibility(mAddressOverlayField.getText().length() > 0 ? View.VISIBLE : View.GONE);
        mAddressOverlayLoading.setVisibility(View.GONE);
    }

    private void toggleTraffic() {
        if (googleMapReady()) {
            // The local flag mirrors the map's traffic layer, since it is only ever toggled here.
            mGoogleMapTraffic = !mGoogleMapTraffic;
            mGoogleMap.setTrafficEnabled(mGoogleMapTraffic);
        }
    }

    /**
     * Works only when the order's car coordinates are both above 0; the 1 s animation is started
     * by this code, so onCameraMoveStarted does not release the lock it just set.
     */
    private void carLockClicked() {
        if (ActiveOrders.exist()) {
            Order order = ActiveOrders.getSingleOrder();

            if (order.carLat > 0 && order.carLng > 0) {
                // toggle lock
                mCarLock = true;

                // try to move to car (animated)
                animateToPosition(new LatLng(order.carLat, order.carLng), 1000, true);
            }
        }
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Only user gestures and API animations release the car lock and drop the pending
        // suggestion; moves started by this code keep both.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE || reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
            // move to gesture (disable car lock)
            mCarLock = false;

            // move to gesture (disable autocomplete switching)
            mMovingToAutocompleteAddress = null;
        }

        // Evaluated as (geocoding move in address mode) or (suggestion pending): the old address
        // is cleared and the spinner shown until idle delivers a new one. Example: the user drags
        // the map with no order: spinner, address null, new event id X; idle starts a lookup
        // tagged X.
        if (!mMoveWithoutGeocoding && (!mActiveOrderExists || mAddingDestination) || mMovingToAutocompleteAddress != null) {
            // start loading animation and clear current address
            overlayAddressStartLoading();
            setCurrentAddress(null, true);

            if (!mMoveWithoutResettingEventId) {
                // generate new eventId
                resetEventId();
            }
        }

        // The suppression lasts for exactly one move start.
        mMoveWithoutResettingEventId = false;

        // hide nearest car
        hideNearestCar();
    }

    @Override
    public void onCameraIdle() {
        if (!googleMapReady(false)) {
            return;
        }

        // The lookup carries the current event id; if the user moves again before it returns,
        // onCameraMoveStarted renews the id and the old result is dropped.
        if (!mMoveWithoutGeocoding && (!mActiveOrderExists || mAddingDestination)) {
            LatLng target = mGoogleMap.getCameraPosition().target;

            // try to reverse geocode address - req 1
            new ReverseGeocodingTask(getActivity().getBaseContext(), mEventId).execute(target);
        }

        // move address panel up if no active order exists or adding destination (request 2)
        if ((!mActiveOrderExists || mAddingDestination) && !mMoveWithoutGeocoding && mAnimationReady && !mAnimationIsUp && !mMoveWithoutAnimation) {
            moveAddressUp(true);
        }

        // A suggestion-driven move ends with the suggestion's name as the address instead of a
        // geocoded one.
        if (mMovingToAutocompleteAddress != null) {
            // stop overlay loading (not a part of req 1)
            overlayAddressStopLoading();
            setCurrentAddress(mMovingToAutocompleteAddress.name, true);
            mMovingToAutocompleteAddress = null;
        }

        // set autocomplete location (bias results to current camera position)
        mAddressAdapter.setLocation(mGoogleMap.getCameraPosition().target);

        // Both one-shot flags expire at every idle, whichever path ran.
        mMoveWithoutGeocoding = false;
        mMoveWithoutAnimation = false;

        // animation allowed from now on
        mAnimationReady = true;
    }

    private void animateToPosition(double lat, double lng) {
        animateToPosition(new LatLng(lat, lng));
    }

    /**
     * Always uses the search zoom with the default animation duration.
     */
    private void animateToPosition(LatLng latLng) {
        if (!googleMapReady(false)) {
            return;
        }

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, mCameraSearchZoom);
        mGoogleMap.animateCamera(cameraUpdate);
    }

    /**
     * When searchZoom is true the search zoom (18) is used; otherwise the current zoom is kept.
     */
    private void animateToPosition(LatLng latLng, int duration, boolean searchZoom) {
        if (!googleMapReady(false)) {
            return;
        }

        // search zoom or keep the current zoom
        float zoom = searchZoom ? mCameraSearchZoom : mGoogleMap.getCameraPosition().zoom;

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
        // The callback does nothing; the camera state is handled in onCameraIdle.
        mGoogleMap.animateCamera(cameraUpdate, duration, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void moveToPosition(double lat, double lng, boolean searchZoom) {
        moveToPosition(new LatLng(lat, lng), searchZoom);
    }

    /**
     * Jumps without animation; searchZoom false keeps the current zoom, true switches to 18.
     */
    private void moveToPosition(LatLng latLng, boolean searchZoom) {
        if (!googleMapReady(false)) {
            return;
        }

        // search zoom or keep the current zoom
        float zoom = searchZoom ? mCameraSearchZoom : mGoogleMap.getCameraPosition().zoom;

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
        mGoogleMap.moveCamera(cameraUpdate);
    }

    /**
     * Sets the flag for the given signal, then tries every one-shot step in a fixed order; each
     * step checks its own preconditions and consumed flag. The previous-destination step runs
     * before the GPS step, so a successful jump sets mDidMoveToPreviousDestination in time to
     * block the GPS move.
     */
    private void prepareGPS(Ready ready) {
        // set current state ready
        if (ready == Ready.GOOGLE_MAPS) {
            mReadyGoogleMaps = true;
        } else if (ready == Ready.GOOGLE_API_CONNECTED) {
            mReadyGoogleApiConnected = true;
        } else if (ready == Ready.GOOGLE_API_REQUEST) {
            mReadyGoogleApiRequest = true;
        } else if (ready == Ready.LOCATION) {
            mReadyLocation = true;
        } else if (ready == Ready.ACTIVE_ORDERS) {
            mReadyActiveOrdersChecked = true;
        } else if (ready == Ready.PREVIOUS_DESTINATIONS) {
            mReadyPreviousDestinations = true;
        } else if (ready == Ready.GPS_PERMISSION) {
            mReadyGpsPermission = true;
        }

        // try to consume all checks
        onReadyEnableMapLocation();
        onReadySetLocationRequest();
        onReadyMoveToPreviousDestination();
        onReadyMoveToGpsLocation();

        // if GPS search was backed up for later (but in case user move map while waiting and search again using GPS-button - ignore this backup)
        if (mReadyEventIdGps != null && mReadyEventIdGps.equals(mEventId) && !ActiveOrders.exist() && !mDidMoveToPreviousDestination && mReadyLocation) {
            // auto move to gps
            findGPSLocationFirstRun();
        }
    }

    /**
     * Needs the map and the permission; the built-in location button is hidden because the overlay
     * has its own GPS button. A SecurityException is swallowed.
     */
    private void onReadyEnableMapLocation() {
        if (allowedGPS() && !mGoogleMapLocation && mReadyGoogleMaps && mReadyGpsPermission) {
            try {
                mGoogleMapLocation = true;
                mGoogleMap.setMyLocationEnabled(true);
                mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
            } catch (SecurityException ex) {
                // do nothing
            }
        }
    }

    /**
     * Starts high-accuracy location updates every 1000 ms into onLocationChanged, records the
     * event id for the previous-destination check and then signals GOOGLE_API_REQUEST through a
     * recursive prepareGPS call.
     */
    private void onReadySetLocationRequest() {
        if (allowedGPS() && !mConsumedLocationRequest && mReadyGoogleMaps && mReadyGoogleApiConnected && mReadyGpsPermission) {
            mConsumedLocationRequest = true;
            mReadyEventIdPrev = mEventId;

            // start requesting the location
            try {
                mLocationRequest = LocationRequest.create();
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                mLocationRequest.setInterval(1000);

                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            } catch (SecurityException ex) {
                // do nothing
            }

            prepareGPS(Ready.GOOGLE_API_REQUEST);
        }
    }

    private void onReadyMoveToGpsLocation() {
        // Runs once both the map is ready and active orders were checked. Without permission and
        // no active order it asks about GPS; with permission it moves now if a fix exists, or
        // stores the event id for prepareGPS to finish later.
        if (!mConsumedMoveToGpsLocation && mReadyGoogleMaps && mReadyActiveOrdersChecked) {
            mConsumedMoveToGpsLocation = true;

            if (!allowedGPS()) {
                // check for active orders
                if (!ActiveOrders.exist()) {
                    // ask about GPS
                    askAboutGPS();
                }
            } else {
                // check for active orders
                if (!ActiveOrders.exist()) {
                    // if previous destination not found
                    if (!mDidMoveToPreviousDestination) {
                        // try to start searching right now
                        if (mReadyLocation) {
                            findGPSLocationFirstRun();
                        } else {
                            // or do it a little later with the same eventId
                            mReadyEventIdGps = mEventId;
                        }
                    }
                }
            }
        }
    }

    private void onReadyMoveToPreviousDestination() {
        // mReadyLocation is set only after mLocation gets a fix, so getGPSLocation always has a
        // location to return here.
        if (allowedGPS() && !mConsumedMoveToPrevious && mReadyGoogleMaps && mReadyPreviousDestinations && mReadyActiveOrdersChecked && mReadyLocation && mReadyGpsPermission) {
            mConsumedMoveToPrevious = true;

            // check for active orders
            if (!ActiveOrders.exist()) {
                // check for previous destinations
                if (!mPreviousDestinations.isEmpty()) {
                    // check for same eventId - user do not move the map yet
                    if (mReadyEventIdPrev.equals(mEventId)) {
                        // get distances
                        Location location = getGPSLocation();

                        // sort ascending
                        TreeMap<Float, Destination> distances = new TreeMap<>();
                        // The TreeMap is keyed by distance, so firstEntry is the nearest
                        // destination; two destinations at exactly the same distance keep only the
                        // later one.
                        for (Destination d : mPreviousDestinations) {
                            distances.put(Utils.distance(location.getLatitude(), location.getLongitude(), d.lat, d.lng), d);
                        }

                        // if nearest destination is less than 200 meters from gps point
                        if (distances.firstEntry().getKey() < 200) {
                            // autocomplete address
                            Destination d = distances.firstEntry().getValue();
                            AutocompleteAddress address = new AutocompleteAddress();
                            address.name = d.name;
                            address.lat = d.lat;
                            address.lng = d.lng;
                            address.distance = "";

                            // destination found
                            mDidMoveToPreviousDestination = true;

                            // move to previous destination (without animation)
                            mMoveWithoutAnimation = true;

                            // animate to position
                            moveToAutocompleteAddress(address, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * A startup GPS move keeps the panel down and keeps the event id, so a stored mReadyEventIdGps
     * still matches afterwards.
     */
    private void findGPSLocationFirstRun() {
        mMoveWithoutAnimation = true;
        mMoveWithoutResettingEventId = true;
        findGPSLocation();
    }

    /**
     * Besides checking ACCESS_FINE_LOCATION, a first positive check signals GPS_PERMISSION;
     * prepareGPS sets the flag before calling back here, so the recursion stops after one level.
     */
    private boolean allowedGPS() {
        boolean allowed = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (allowed) {
            if (!mReadyGpsPermission) {
                // mark gps permission as ready
                prepareGPS(Ready.GPS_PERMISSION);
            }
        }

        return allowed;
    }

    /**
     * Turns on the location layer if needed, then animates to the best known location at search
     * zoom; with no location only getGPSLocation's toast appears.
     */
    private void findGPSLocation() {
        if (allowedGPS()) {
            if (!mGoogleMapLocation) {
                onReadyEnableMapLocation();
            }

            Location loc = getGPSLocation();
            if (loc != null) {
                animateToPosition(loc.getLatitude(), loc.getLongitude());
            }
        }
    }

    /**
     * Prefers the map's own location, falls back to the last fused fix, and returns null with a
     * long toast when neither exists.
     */
    private Location getGPSLocation() {
        Location loc = null;

        if (googleMapReady(false)) {
            loc = mGoogleMap.getMyLocation();
        }

        // fallback to saved GPS if GoogleMap can't be used
        if (loc == null) {
            loc = mLocation;
        }

        if (loc == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.order_toast_gps_location_not_available), Toast.LENGTH_LONG).show();
        }

        return loc;
    }

    private void askAboutGPS() {
        // Settings.shouldAskAboutGPS decides whether the dialog appears; the dialog is also handed
        // to the order panel through OrderPanelAddDialogEvent.
        if (Settings.shouldAskAboutGPS()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            // setup the alert builder
            alertDialogBuilder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_gps, null));
            alertDialogBuilder.setCancelable(false);

            // create alert dialog
            final AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alertDialog.show();

            // pass the dialog to the order panel
            EventBus.getDefault().post(new OrderPanelAddDialogEvent(alertDialog));


            final CheckBox doNotAskCheckBox = alertDialog.findViewById(R.id.checkbox);

            Button positiveButton = alertDialog.findViewById(R.id.positive_button);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Accepting starts a GPS request; declining with the box ticked stores that
                    // the question should not be asked again.
                    findGPSLocationRequest();
                    alertDialog.dismiss();
                }
            });

            Button negativeButton = alertDialog.findViewById(R.id.negative_button);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // if user wants to suppress future dialogs
                    if (doNotAskCheckBox.isChecked()) {
                        Settings.doNotAskAboutGPS();
                    }

                    alertDialog.dismiss();
                }
            });
        }
    }

    /**
     * Stores the event id so the move can finish once readiness arrives, then posts a REQUEST-type
     * find event; this fragment itself only reacts to the SEARCH type.
     */
    private void findGPSLocationRequest() {
        mReadyEventIdGps = mEventId;

        EventBus.getDefault().post(new OrderPanelFindGPSEvent(OrderPanelFindGPSEvent.OrderPanelFindGPSEventType.REQUEST));
    }

    private void findAddressClicked() {
        String location = mAddressOverlayField.getText().toString();

        // An empty field gets a required-field error instead of a search.
        if (!location.isEmpty()) {
            findAddressLocation(location);
        } else {
            mAddressOverlayField.setError(getResources().getString(R.string.common_error_field_required));
        }
    }

    private void findAddressLocation(String location) {
        // Searching works only in address mode; the new event id discards any lookup still
        // running.
        if (!mActiveOrderExists || mAddingDestination) {
            // show loading status
            overlayAddressStartLoading();

            // clear current address
            setCurrentAddress(null, true);

            // generate new eventId
            resetEventId();

            // start geocoding task
            new GeocodingTask(getActivity().getBaseContext(), mEventId).execute(location);
        }
    }

    /**
     * Pickup mode stores the address and camera target, updates the field if asked, posts an
     * address change event carrying a Destination when the address is non-null, and requests
     * location info. Drop-off mode only stores the destination and updates the field. Both end by
     * updating the panel state.
     */
    private void setCurrentAddress(String address, boolean setText) {
        if (!mAddingDestination) {
            mCurrentAddress = address;

            // get current target position
            mCurrentPosition = mCurrentAddress != null && googleMapReady() ? mGoogleMap.getCameraPosition().target : null;

            // update overlay
            if (setText) {
                setTextAddress(address);
            }

            // update panel address
            OrderPanelAddressChangeEvent event = new OrderPanelAddressChangeEvent(address);

            if (address != null) {
                Destination dest = new Destination();
                dest.name = mCurrentAddress;
                dest.lat = mCurrentPosition.latitude;
                dest.lng = mCurrentPosition.longitude;

                // add destination to event
                event.destination = dest;
            }

            EventBus.getDefault().post(event);

            // show location info
            if (address != null) {
                showLocationInfo();
            }
        } else {
            mDestinationAddress = address;

            // get current target position
            mDestinationPosition = mDestinationAddress != null && googleMapReady() ? mGoogleMap.getCameraPosition().target : null;

            // update overlay
            if (setText) {
                setTextAddress(address);
            }
        }

        setPanelState();
    }

    private void setTextAddress(String text) {
        // A null text empties the field and hides the clear button.
        mAddressOverlayField.setText(text);

        if (text != null && !text.isEmpty()) {
            mAddressOverlayClear.setVisibility(View.VISIBLE);
        } else {
            mAddressOverlayClear.setVisibility(View.GONE);
        }
    }

    /**
     * The flag is set first because refreshLayout and animationDestination read it; the field is
     * emptied but mCurrentAddress is kept for restoring later.
     */
    private void startAddingDestination() {
        mAddingDestination = true;

        refreshLayout();
        animationDestination(true);

        setTextAddress(null);
        setPanelState();
    }

    /**
     * On success the found destination is sent to the panel; then the destination is reset, the
     * camera jumps back to the saved pickup without a lookup (keeping zoom) and the pickup text is
     * restored.
     */
    private void stopAddingDestination(boolean success) {
        mAddingDestination = false;

        refreshLayout();
        animationDestination(false);

        // enable dragging
        EventBus.getDefault().post(new OrderPanelEnableEvent(true));

        // expand panel
        EventBus.getDefault().post(new OrderPanelToggleEvent(OrderPanelToggleEvent.OrderPanelToggleEventType.EXPAND));

        // add destination to panel
        if (success) {
            // notify orderPanel
            Destination destination = new Destination();
            destination.name = mDestinationAddress;
            destination.lat = mDestinationPosition.latitude;
            destination.lng = mDestinationPosition.longitude;

            EventBus.getDefault().post(new OrderPanelAddDestinationEvent(destination));
        }

        // reset destination
        mDestinationAddress = null;
        mDestinationPosition = null;

        // move to previous position
        if (mCurrentPosition != null) {
            mMoveWithoutGeocoding = true;
            moveToPosition(mCurrentPosition, false);
        }

        // reset address
        setTextAddress(mCurrentAddress);
    }

    /**
     * Slides the strip 300 px down with zero duration, only if it is currently shown.
     */
    private synchronized void hideNearestCar() {
        if (mLocationInfoShown) {
            mLocationInfoShown = false;

            // stop previous animation
            if ((mLocationInfoAnimation != null) && (mLocationInfoAnimation.isRunning())) {
                mLocationInfoAnimation.end();
            }

            // animate to hidden position
            mLocationInfoAnimation = ObjectAnimator.ofFloat(mLocationInfoView, "translationY", 0, 300);
            mLocationInfoAnimation.setDuration(0);
            mLocationInfoAnimation.start();
        }
    }

    /**
     * Shows the nearest-car and discount strip once per address (mLocationInfoShown). The captured
     * event id drops responses that arrive after the map moved. Errors leave the strip hidden.
     */
    private synchronized void showLocationInfo() {
        // Marked shown before the request, so a failed or stale answer leaves it hidden until the
        // next hideNearestCar, which every camera move start calls.
        if (!mLocationInfoShown) {
            mLocationInfoShown = true;

            // stop previous animation
            if ((mLocationInfoAnimation != null) && (mLocationInfoAnimation.isRunning())) {
                mLocationInfoAnimation.end();
            }

            // request location info
            final String eventId = mEventId;
            RestClient.instance.apiCall(Request.Method.GET, "location_info", new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A response is used only if the event id still matches and the fragment
                        // is attached.
                        if (eventId.equals(mEventId)) {
                            if (response.optBoolean("success") && Utils.fragmentAttached(isAdded(), getActivity())) {
                                // get arrival time
                                String time = response.optString("time");

                                // display arrival time
                                if (time != null && !time.isEmpty()) {
                                    // Example: time "4" shows the nearest-car label, then "4
                                    // min."; an empty time hides that line.
                                    mLocationInfoTimeText.setText(getResources().getString(R.string.order_label_nearest_car) + " " + time + " min.");
                                    mLocationInfoTimeText.setVisibility(View.VISIBLE);
                                } else {
                                    mLocationInfoTimeText.setText(null);
                                    mLocationInfoTimeText.setVisibility(View.GONE);
                                }

                                // get discount
                                String discount = response.optString("discount");

                                // display discount percentage
                                if (discount != null && !discount.isEmpty()) {
                                    // With a discount the bottom margin is -30 dp, without one -48
                                    // dp; the strip then slides in over 200 ms.
                                    mLocationInfoDiscountText.setText(getResources().getString(R.string.order_label_undercharge) + " " + discount + " %");
                                    mLocationInfoDiscountText.setVisibility(View.VISIBLE);
                                    ((ViewGroup.MarginLayoutParams) mLocationInfoView.getLayoutParams()).bottomMargin = (int) Utils.dpToPx(-30);
                                } else {
                                    mLocationInfoDiscountText.setText(null);
                                    mLocationInfoDiscountText.setVisibility(View.GONE);
                                    ((ViewGroup.MarginLayoutParams) mLocationInfoView.getLayoutParams()).bottomMargin = (int) Utils.dpToPx(-48);
                                }

                                // animate to display position
                                mLocationInfoAnimation = ObjectAnimator.ofFloat(mLocationInfoView, "translationY", 300, 0);
                                mLocationInfoAnimation.setDuration(200);
                                mLocationInfoAnimation.start();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // do not modify
                    }
                },
                new Pair<>("lat", String.valueOf(mCurrentPosition.latitude)),
                new Pair<>("lng", String.valueOf(mCurrentPosition.longitude))
            );
        }
    }

    /**
     * Repeats a history order by jumping to its pickup at search zoom without panel slide-up; the
     * pickup name is set at camera idle.
     */
    private void repeatOrder(Order order) {
        AutocompleteAddress a = new AutocompleteAddress();
        a.name = order.pickUp.name;
        a.lat = order.pickUp.lat;
        a.lng = order.pickUp.lng;
        a.distance = "";
        mMoveWithoutAnimation = true; // do not slide addressUp on request 2, just set it up (without animation)
        moveToAutocompleteAddress(a, false); // do not animate to position
    }

    private boolean googleMapReady() {
        return googleMapReady(true);
    }

    /**
     * A null check on the map; the variant without argument also shows a short toast when the map
     * is missing.
     */
    private boolean googleMapReady(boolean displayErrorMessage) {
        if (mGoogleMap != null) {
            return true;
        } else {
            if (displayErrorMessage) {
                Toast.makeText(getActivity(), getResources().getString(R.string.order_toast_error_map), Toast.LENGTH_SHORT).show();
            }

            return false;
        }
    }

    /**
     * Turns typed text into coordinates on a background thread; the result is used only if the
     * event id captured at start is still current.
     */
    private class GeocodingTask extends AsyncTask<String, Void, LatLng> {
        Context mContext;
        String mGeocodingEventId;
        String mSearchQuery;

        public GeocodingTask(Context context, String geocodingEventId) {
            mContext = context;
            mGeocodingEventId = geocodingEventId;
        }

        protected LatLng doInBackground(String... location) {
            Geocoder fwdGeocoder = new Geocoder(mContext);

            String query = location[0];
            // The raw query is kept so a failed search can put the user's text back.
            mSearchQuery = query;

            // add city if not exists
            if (query.indexOf(",") == -1) {
                // A query without a comma gets the city appended: "Street 5" becomes "Street 5,
                // Bratislava".
                query += ", Bratislava";
            }

            LatLng latLng = null;

            try {
                // Only the first match is requested. An IOException (no network or no geocoder
                // backend) leaves latLng null, which onPostExecute treats as failure.
                List<Address> geoResults = fwdGeocoder.getFromLocationName(query, 1);

                if (geoResults != null && geoResults.size() > 0) {
                    Address address = geoResults.get(0);
                    if (address.hasLatitude() && address.hasLongitude()) {
                        latLng = new LatLng(address.getLatitude(), address.getLongitude());
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return latLng;
        }

        protected void onPostExecute(LatLng latLng) {
            // An outdated result, from a search followed by another search or a map move, is
            // ignored.
            if (mEventId.equals(mGeocodingEventId)) {
                // check for failure:
                // - null
                // - position equal to the default city point
                boolean failed = false;
                if (latLng == null) {
                    failed = true;
                }
                // Coordinates inside this narrow box are treated as a failed search, like a null
                // result.
                if (latLng != null && latLng.latitude >= 48.148596 && latLng.latitude <= 48.148597 && latLng.longitude >= 17.1077473 && latLng.longitude <= 17.1077483) {
                    failed = true;
                }

                // On success the camera animates there; that move renews the event id and the idle
                // reverse geocodes the found point, so the shown address comes from the reverse
                // lookup.
                if (!failed) {
                    // move to address
                    animateToPosition(latLng);
                } else {
                    // stop loading
                    overlayAddressStopLoading();

                    // clear current address
                    setCurrentAddress(null, false);

                    // set addressOverlayField
                    setTextAddress(mSearchQuery);

                    // inform user
                    Toast.makeText(getActivity(), getResources().getString(R.string.order_toast_unable_to_find_address), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reverse geocoding for the camera target. An IOException is recorded per task and counted
     * into the fragment-wide mReverseGeocodingApiErrorCount only if the result is still current
     * and the fragment still attached.
     */
    private class ReverseGeocodingTask extends AsyncTask<LatLng, Void, String> {
        Context mContext;
        String mReverseGeocodingEventId;
        boolean mReverseGeocodingApiError = false;

        public ReverseGeocodingTask(Context context, String reverseGeocodingEventId) {
            mContext = context;
            mReverseGeocodingEventId = reverseGeocodingEventId;
        }

        /**
         * Takes the first address line of the first result and keeps the part before the first
         * comma: "Street 5, City, Country" gives "Street 5". An empty result returns null.
         */
        protected String doInBackground(LatLng... location) {
            String address = "";
            Geocoder geocoder = new Geocoder(mContext);

            double latitude = location[0].latitude;
            double longitude = location[0].longitude;

            List<Address> addresses = null;

            try {
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if (addresses != null && addresses.size() > 0) {
                    Address listAddress = addresses.get(0);

                    if (listAddress.getMaxAddressLineIndex() > -1) {
                        address = listAddress.getAddressLine(0);
                    }

                    // keep only the part before the first comma
                    int commaIndex = address.indexOf(",");
                    if (commaIndex != -1) {
                        address = address.substring(0, commaIndex);
                    }
                }
            } catch (IOException e) {
                mReverseGeocodingApiError = true;
                e.printStackTrace();
            }

            return !address.isEmpty() ? address : null;
        }

        protected void onPostExecute(String address) {
            // Results for an outdated event id or a detached fragment are dropped without touching
            // the error count.
            if (mEventId.equals(mReverseGeocodingEventId) && Utils.fragmentAttached(isAdded(), getActivity())) {
                // stop loading
                overlayAddressStopLoading();

                // set current address
                setCurrentAddress(address, true);

                // increment reverse geocoding api error, a working answer starts the count again
                if (mReverseGeocodingApiError) {
                    mReverseGeocodingApiErrorCount++;
                } else {
                    mReverseGeocodingApiErrorCount = 0;
                }

                // show default dialog in case geocoding API is not loading properly
                if (mReverseGeocodingApiErrorCount >= 5) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                    // setup the alert builder
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    alertDialogBuilder.setView(inflater.inflate(R.layout.dialog_default, null));

                    // create alert dialog
                    final AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    alertDialog.show();

                    // set text
                     ((TextView) alertDialog.findViewById(R.id.message)).setText(
                                getResources().getString(R.string.order_dialog_error_reverse_geocoding_message)
                     );

                    Button positiveButton = alertDialog.findViewById(R.id.positive_button);

                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                }

                // if address is null inform user about error
                else if (address == null) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.order_toast_unable_to_translate_coordinates), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Draws the stop number onto an orange marker bitmap for intermediate drop-offs.
     */
    private Bitmap createNumberedMarkerIcon(int number) {
        // load icon
        Bitmap markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_orange).copy(Bitmap.Config.ARGB_8888, true);

        // config paint
        Paint paint = new Paint();
        paint.setTextSize(Utils.dpToPx(18));
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);
        paint.setShadowLayer(Utils.dpToPx(3), 0, 0, Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);

        // get drawing coordinates based on measured text bounds
        Rect textRect = new Rect();
        paint.getTextBounds(String.valueOf(number), 0, String.valueOf(number).length(), textRect);
        // width() equals right minus left, so textX is always half the bitmap width, which with
        // center alignment centres the text.
        float textX = (markerBitmap.getWidth() - (textRect.right - textRect.left) + textRect.width()) / 2.0f;
        // The digit is centred in the upper two thirds: for height 90 and text height 24, (60 -
        // 24) / 2 + 24 gives a baseline at 42. Integer division makes 100 give 66, not 66.7.
        float textY = ((markerBitmap.getHeight() / 3 * 2) - (textRect.bottom - textRect.top)) / 2.0f + textRect.height();

        // setup canvas and draw text
        Canvas canvas = new Canvas(markerBitmap);
        canvas.drawText(String.valueOf(number), textX, textY, paint);

        return markerBitmap;
    }

    private void setLocationRequest() {}

    /**
     * Glides the marker from its current position to toPosition at constant speed; the shared
     * static animator means only one marker animation runs at a time.
     */
    static synchronized void animateMarker(final Marker marker, final LatLng toPosition, final LatLngInterpolator latLngInterpolator, final int duration) {
        // Stop previous animation
        if (mMarkerCarAnimator != null) {
            mMarkerCarAnimator.cancel();
        }

        TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>() {
            @Override
            public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                // Position interpolation is delegated to the given LatLngInterpolator.
                return latLngInterpolator.interpolate(fraction, startValue, endValue);
            }
        };

        // The property maps "position" to the marker's getPosition and setPosition; with a single
        // target value the animator starts from the current position.
        Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");
        mMarkerCarAnimator = ObjectAnimator.ofObject(marker, property, typeEvaluator, toPosition);
        mMarkerCarAnimator.setInterpolator(new LinearInterpolator());
        mMarkerCarAnimator.setDuration(duration);
        mMarkerCarAnimator.start();
    }

    /**
     * Measures the panel geometry once after layout, then puts the panel down without animation
     * unless an order is active.
     */
    private void animationProperties() {
        // get resources
        Resources r = getResources();

        // border stroke
        mAnimationStrokeMin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, r.getDisplayMetrics()));
        mAnimationStrokeMax = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, r.getDisplayMetrics()));

        // color
        mAnimationColor = R.color.colorPickGreen;

        // moving x (element move to left)
        mAnimationX = 0 - 100;

        // moving y (from below the overlay to the middle of the marker, minus marker arrow height)
        mAnimationY = mOverlayMarkerView.getY() - mAddressOverlay.getY() - mAddressOverlay.getHeight() + (mOverlayMarkerView.getHeight() / 2) - 25;

        // moving x - label
        mAnimationXLabel = 0 - 100;

        // moving y - label (a little up)
        mAnimationYLabel = mAnimationY - 5;

        // width & height
        mAnimationWidth = mAddressOverlay.getWidth();
        mAnimationHeight = mAddressOverlay.getHeight();

        // mark as done
        mAnimationProperties = true;

        // optionally move panel down
        if (!mActiveOrderExists) {
            moveAddressDown(false);
        }
    }

    /**
     * Entering drop-off mode saves the panel position, switches to red and the drop-off label, and
     * puts the panel down. Leaving restores green, the pickup label and the saved position.
     */
    private void animationDestination(boolean toDestination) {
        if (toDestination) {
            mAnimationWasUp = mAnimationIsUp;

            mAnimationColor = R.color.colorDropRed;
            mAddressOverlayLabel.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.map_overlay_red_view));
            mAddressOverlayText.setText(getResources().getString(R.string.order_label_drop_off));

            // move address down
            if (mAnimationIsUp) {
                // Moving down animates the border to the new red; if already down, the stroke is
                // recoloured directly.
                moveAddressDown(false);
            }

            // change color & size immediately
            else {
                ((GradientDrawable) mAddressOverlay.getBackground()).setStroke(mAnimationStrokeMax, ContextCompat.getColor(getActivity(), mAnimationColor));
            }

        } else {
            mAnimationColor = R.color.colorPickGreen;
            mAddressOverlayLabel.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.map_overlay_green_view));
            mAddressOverlayText.setText(getResources().getString(R.string.order_label_pick_up));

            // if panel was down during destination
            if (mAnimationIsUp && !mAnimationWasUp) {
                // move panel down if neccessary
                if (!mActiveOrderExists) {
                    moveAddressDown(false);
                }
            }

            // if panel was up during destination
            else if (!mAnimationIsUp && mAnimationWasUp) {
                // move panel up
                moveAddressUp(false);
            }

            // change color & size immediately
            else {
                if (!mAnimationIsUp) {
                    ((GradientDrawable) mAddressOverlay.getBackground()).setStroke(mAnimationStrokeMax, ContextCompat.getColor(getActivity(), mAnimationColor));
                }
            }
        }
    }

    /**
     * Only acts when the panel is up and measured. Shifts it left and down towards the marker,
     * grows it, brightens the background, colours the border with the mode colour and fades the
     * label in; duration 0 makes all of it instant.
     */
    synchronized void moveAddressDown(boolean animation) {
        if (mAnimationIsUp && mAnimationProperties) {
            mAnimationIsUp = false;

            // stop previous animation
            if (mAnimationResize != null && !mAnimationResize.hasEnded()) {
                mAnimationResize.cancel();
                mAnimationFadeInFadeOut.cancel();
                mAnimationMoveX.end();
                mAnimationMoveY.end();
                mAnimationBackground.end();
                mAnimationBorder.end();
                mAnimationMoveXLabel.end();
                mAnimationMoveYLabel.end();
            }

            // animation duration
            int duration = animation ? mAnimationDuration : 0;

            // move overlay horizontally
            ObjectAnimator moveX = ObjectAnimator.ofFloat(mAddressOverlay, "translationX", 0, mAnimationX);
            moveX.setDuration(duration);

            // move overlay vertically
            ObjectAnimator moveY = ObjectAnimator.ofFloat(mAddressOverlay, "translationY", 0, mAnimationY);
            moveY.setDuration(duration);

            // move label horizontally
            ObjectAnimator moveXLabel = ObjectAnimator.ofFloat(mAddressOverlayLabel, "translationX", 0, mAnimationXLabel);
            moveXLabel.setDuration(duration);

            // move label vertically
            ObjectAnimator moveYLabel = ObjectAnimator.ofFloat(mAddressOverlayLabel, "translationY", 0, mAnimationYLabel);
            moveYLabel.setDuration(duration);

            // fade-in label with modified text
            Animation fadeInFadeOut = new AlphaAnimation(0.0f, 1.0f);
            fadeInFadeOut.setFillAfter(true);
            fadeInFadeOut.setDuration(duration);

            // resize animation (a little bigger than before)
            ResizeAnimation resizeAnimation = new ResizeAnimation(mAddressOverlay);
            resizeAnimation.setParams(mAnimationWidth, mAnimationWidth + 200, mAnimationHeight, mAnimationHeight + 20);
            resizeAnimation.setDuration(duration);

            // background animation color - darker to brighter
            ValueAnimator animationBackground = ValueAnimator.ofObject(
                    new ArgbEvaluator(),
                    ContextCompat.getColor(getActivity(), R.color.colorMapOverlayBackground),
                    ContextCompat.getColor(getActivity(), R.color.colorWhite)
            );

            // Both listeners write into the same mutated background drawable, one the fill colour,
            // the other the stroke.
            final GradientDrawable fillDrawable = (GradientDrawable) mAddressOverlay.getBackground();
            animationBackground.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    fillDrawable.setColor((int) animator.getAnimatedValue());
                }
            });

            animationBackground.setDuration(duration);

            // border animation color - normal to brighter (and more visible)
            ValueAnimator animationBorder = ValueAnimator.ofObject(
                    new ArgbEvaluator(),
                    ContextCompat.getColor(getActivity(), R.color.colorMapOverlayBorder),
                    ContextCompat.getColor(getActivity(), mAnimationColor)
            );

            final GradientDrawable strokeDrawable = (GradientDrawable) mAddressOverlay.getBackground();
            animationBorder.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    // The border widens with the animation fraction and never goes below the
                    // minimum: with a max of 8 px and a min of 2 px, fraction 0.1 gives 1 px,
                    // raised to 2.
                    int stroke = Math.round(animator.getAnimatedFraction() * mAnimationStrokeMax);

                    // ensure margin - 1dp min
                    if (stroke < mAnimationStrokeMin) {
                        stroke = mAnimationStrokeMin;
                    }

                    strokeDrawable.setStroke(stroke, (int) animator.getAnimatedValue());
                }
            });

            animationBorder.setDuration(duration);

            // start animations
            mAddressOverlay.startAnimation(resizeAnimation);
            mAddressOverlayLabel.startAnimation(fadeInFadeOut);
            moveX.start();
            moveY.start();
            moveXLabel.start();
            moveYLabel.start();
            animationBackground.start();
            animationBorder.start();

            // save animations
            mAnimationResize = resizeAnimation;
            mAnimationMoveX = moveX;
            mAnimationMoveY = moveY;
            mAnimationMoveXLabel = moveXLabel;
            mAnimationMoveYLabel = moveYLabel;
            mAnimationFadeInFadeOut = fadeInFadeOut;
            mAnimationBackground = animationBackground;
            mAnimationBorder = animationBorder;
        }
    }

    /**
     * The mirror of moveAddressDown: returns the panel to its measured position and size, darkens
     * the background, fades the border to its normal colour and fades the label out.
     */
    synchronized void moveAddressUp(boolean animation) {
        if (!mAnimationIsUp && mAnimationProperties) {
            mAnimationIsUp = true;

            // stop previous animation
            if (mAnimationResize != null && !mAnimationResize.hasEnded()) {
                mAnimationResize.cancel();
                mAnimationFadeInFadeOut.cancel();
                mAnimationMoveX.end();
                mAnimationMoveY.end();
                mAnimationBackground.end();
                mAnimationBorder.end();
                mAnimationMoveXLabel.end();
                mAnimationMoveYLabel.end();
            }

            // animation duration
            int duration = animation ? mAnimationDuration : 0;

            // move overlay back horizontally
            ObjectAnimator moveX = ObjectAnimator.ofFloat(mAddressOverlay, "translationX", mAnimationX, 0);
            moveX.setDuration(duration);

            // move overlay back vertically
            ObjectAnimator moveY = ObjectAnimator.ofFloat(mAddressOverlay, "translationY", mAnimationY, 0);
            moveY.setDuration(duration);

            // move label back horizontally
            ObjectAnimator moveXLabel = ObjectAnimator.ofFloat(mAddressOverlayLabel, "translationX", mAnimationXLabel, 0);
            moveXLabel.setDuration(duration);

            // move label back vertically
            ObjectAnimator moveYLabel = ObjectAnimator.ofFloat(mAddressOverlayLabel, "translationY", mAnimationYLabel, 0);
            moveYLabel.setDuration(duration);

            // fade-out label
            Animation fadeOutFadeIn = new AlphaAnimation(1.0f, 0.0f);
            // fillAfter keeps the label invisible after the fade, the same state refreshLayout
            // sets with its zero-length animation.
            fadeOutFadeIn.setFillAfter(true);
            fadeOutFadeIn.setDuration(duration);

            // resize animation (a little smaller than before)
            ResizeAnimation resizeAnimation = new ResizeAnimation(mAddressOverlay);
            resizeAnimation.setParams(mAnimationWidth + 200, mAnimationWidth, mAnimationHeight + 20, mAnimationHeight);
            resizeAnimation.setDuration(duration);

            // background animation color - brighter to darker
            ValueAnimator animationBackground = ValueAnimator.ofObject(
                    new ArgbEvaluator(),
                    ContextCompat.getColor(getActivity(), R.color.colorWhite),
                    ContextCompat.getColor(getActivity(), R.color.colorMapOverlayBackground)
            );

            final GradientDrawable fillDrawable = (GradientDrawable) mAddressOverlay.getBackground();
            animationBackground.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    fillDrawable.setColor((int) animator.getAnimatedValue());
                }
            });

            animationBackground.setDuration(duration);

            // border animation color - brighter to normal (and subtle)
            ValueAnimator animationBorder = ValueAnimator.ofObject(
                    new ArgbEvaluator(),
                    ContextCompat.getColor(getActivity(), mAnimationColor),
                    ContextCompat.getColor(getActivity(), R.color.colorMapOverlayBorder)
            );

            final GradientDrawable strokeDrawable = (GradientDrawable) mAddressOverlay.getBackground();
            animationBorder.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    // The border narrows as the animation advances: with a max of 8 px, fraction
                    // 0.9 gives 1 px, raised to the minimum.
                    int stroke = Math.round((1 - animator.getAnimatedFraction()) * mAnimationStrokeMax);

                    // ensure margin - 1dp min
                    if (stroke < mAnimationStrokeMin) {
                        stroke = mAnimationStrokeMin;
                    }

                    strokeDrawable.setStroke(stroke, (int) animator.getAnimatedValue());
                }
            });

            animationBorder.setDuration(duration);

            // start animations
            mAddressOverlay.startAnimation(resizeAnimation);
            mAddressOverlayLabel.startAnimation(fadeOutFadeIn);
            moveX.start();
            moveY.start();
            moveXLabel.start();
            moveYLabel.start();
            animationBackground.start();
            animationBorder.start();

            // save animations
            mAnimationResize = resizeAnimation;
            mAnimationMoveX = moveX;
            mAnimationMoveY = moveY;
            mAnimationMoveXLabel = moveXLabel;
            mAnimationMoveYLabel = moveYLabel;
            mAnimationFadeInFadeOut = fadeOutFadeIn;
            mAnimationBackground = animationBackground;
            mAnimationBorder = animationBorder;
        }
    }
}
