/*
 * Drives MainActivity under Robolectric with a simulated location service and checks what it
 * shows, shares, copies, toasts and animates. Before each test the wall clock is set to a fixed
 * value and both providers are enabled. The start helper then grants the chosen permissions and
 * builds the activity. The fix helper feeds one location and drains the main looper, and click
 * does the same after a click. Time moves only through idleMainLooper with a duration, which
 * advances the clock and runs what comes due, so every time threshold is reached through those
 * calls.
 */
package fr.welvaro.mygpsposition;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * One shadow of the application's location service, shared by the setup, the fix helper and the
   * tests that switch providers.
   */
  private final ShadowLocationManager location =
      shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
  /**
   * Kept so a test can pause, stop and resume the same activity.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @Before
  public void phone() {
    // A fixed clock makes each elapsed-time text depend only on the durations the tests idle.
    SystemClock.setCurrentTimeMillis(1_700_000_000_000L);
    location.setProviderEnabled(GPS_PROVIDER, true);
    location.setProviderEnabled(NETWORK_PROVIDER, true);
  }

  private void start(String... granted) {
    shadowOf(app).grantPermissions(granted);
    // setup runs create, start, postCreate, resume and visible; with no arguments nothing is
    // granted, so the activity has to ask.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  private void fix(String provider, double lat, double lon, float accuracy) {
    Location loc = new Location(provider);
    loc.setLatitude(lat);
    loc.setLongitude(lon);
    loc.setAccuracy(accuracy);
    // Stamped with the current elapsed time, so each fix counts as new at the moment it is fed and
    // ages as the looper clock moves.
    loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    location.simulateLocation(loc);
    ShadowLooper.idleMainLooper();
  }

  private String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private void click(int id) {
    activity.findViewById(id).performClick();
    ShadowLooper.idleMainLooper();
  }

  private String sharedText() {
    // getNextStartedActivity removes the intent it returns, so each share needs exactly one call
    // here.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals(activity.getString(R.string.main_share_title),
        chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
    return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void startAsksForBothPermissionsAndTellsWhatIsMissing() {
    start();
    PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(MainActivity.REQUEST_CODE, asked.requestCode);
    // Both permissions are expected in one request, coarse before fine.
    assertArrayEquals(new String[] {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION}, asked.requestedPermissions);
    assertEquals(activity.getString(R.string.main_toast_no_permissions), text(R.id.textView_lat));

    // Builds a second activity, this one holding only the coarse permission.
    start(ACCESS_COARSE_LOCATION);
    assertEquals(activity.getString(R.string.coarse_only_permission), text(R.id.tv_permissions));
    assertEquals(activity.getString(R.string.main_tv_wait_fix), text(R.id.textView_lat));
  }

  @Test
  public void fineLocationGrantedLaterSubscribesToGps() {
    start();
    activity.onRequestPermissionsResult(MainActivity.REQUEST_CODE,
        new String[] {ACCESS_FINE_LOCATION}, new int[] {-1});
    assertEquals(activity.getString(R.string.main_toast_no_permissions), text(R.id.textView_lat));

    // Granted on the shadow before the callback reports 0, PERMISSION_GRANTED, so the permission
    // is actually held when it is reported.
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    activity.onRequestPermissionsResult(MainActivity.REQUEST_CODE,
        new String[] {ACCESS_FINE_LOCATION}, new int[] {0});
    assertEquals(activity.getString(R.string.main_tv_wait_fix), text(R.id.textView_lat));
    fix(GPS_PROVIDER, 48.8583701, 2.2944813, 12.34f);
    assertEquals("48.85837", text(R.id.textView_lat));
  }

  @Test
  public void gpsFixShowsFiveDecimalsAndTheAccuracy() {
    start(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    fix(GPS_PROVIDER, 48.8583701, 2.2944813, 12.34f);
    // 48.8583701 rounded to five decimals gives 48.85837.
    assertEquals("48.85837", text(R.id.textView_lat));
    assertEquals("2.29448", text(R.id.textView_lon));
    assertEquals(activity.getString(R.string.main_type_gps), text(R.id.textView_type));
    // 12.34 is shown with one decimal, while 57.6 below becomes a whole 58, so the switch lies
    // between these two values.
    assertEquals("12.3 m", text(R.id.textView_acc));

    // Moves the clock so the second fix carries a later timestamp than the first.
    ShadowLooper.idleMainLooper(2, SECONDS);
    fix(GPS_PROVIDER, 45.7640456, 4.8356591, 57.6f);
    assertEquals("58 m", text(R.id.textView_acc));
  }

  @Test
  public void networkFixShowsFourDecimalsUnlessGpsFixedWithin20s() {
    start(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    fix(NETWORK_PROVIDER, 48.8583701, 2.2944813, 25f);
    // A network fix gets four decimals: 48.8583701 becomes 48.8584.
    assertEquals("48.8584", text(R.id.textView_lat));
    assertEquals("2.2945", text(R.id.textView_lon));
    assertEquals(activity.getString(R.string.main_type_network), text(R.id.textView_type));

    fix(GPS_PROVIDER, 45.7640456, 4.8356591, 8f);
    ShadowLooper.idleMainLooper(20, SECONDS);
    fix(NETWORK_PROVIDER, 43.2961743, 5.3699525, 25f);
    // Twenty seconds after the GPS fix, a network fix is still ignored.
    assertEquals("45.76405", text(R.id.textView_lat));
    ShadowLooper.idleMainLooper(5, SECONDS);
    fix(NETWORK_PROVIDER, 43.6046, 1.4442, 26f);
    // Twenty-five seconds after the GPS fix, a network fix replaces it.
    assertEquals("43.6046", text(R.id.textView_lat));
  }

  @Test
  public void timeSinceTheLastFixDropsWholeHours() {
    start(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    ShadowLooper.idleMainLooper(3, SECONDS);
    // With no fix yet, the time text stays empty.
    assertEquals("", text(R.id.textView_time));
    fix(GPS_PROVIDER, 48.8583701, 2.2944813, 12.34f);
    ShadowLooper.idleMainLooper(42, SECONDS);
    assertEquals("42 s", text(R.id.textView_time));
    ShadowLooper.idleMainLooper(3725 - 42, SECONDS);
    // 3725 s is 1 h 2 m 5 s; the hour is dropped, leaving 2 m 5 s.
    assertEquals("2 m 5 s", text(R.id.textView_time));
  }

  @Test
  public void menuButtonOpensOnlyOnceAPositionExists() {
    start(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    View group = activity.findViewById(R.id.fab_action_1);
    // The folded offset of the action group, compared again after the menu closes.
    float folded = group.getTranslationY();
    click(R.id.fab_start);
    // With no position yet, a click only toasts and leaves the action labels hidden.
    assertEquals(activity.getString(R.string.main_toast_wait_gps), ShadowToast.getTextOfLatestToast());
    assertEquals(View.GONE, activity.findViewById(R.id.tv_action_1).getVisibility());

    fix(GPS_PROVIDER, 48.8583701, 2.2944813, 12.34f);
    ShadowChoreographer.setPaused(true); // frames now come only as the clock moves
    click(R.id.fab_start);
    ShadowLooper.idleMainLooper(300, MILLISECONDS);
    // 300 ms into the animation, the labels are still hidden.
    assertEquals(View.GONE, activity.findViewById(R.id.tv_action_1).getVisibility());
    ShadowLooper.idleMainLooper(1, SECONDS);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_action_3).getVisibility());
    // After the animation ends, the group sits at offset zero and the third label shows.
    assertEquals(0f, group.getTranslationY(), 0f);

    click(R.id.fab_start);
    ShadowLooper.idleMainLooper(300, MILLISECONDS);
    ShadowLooper.idleMainLooper(1, SECONDS);
    assertEquals(View.GONE, activity.findViewById(R.id.tv_action_3).getVisibility());
    // A second click folds the group back to the recorded offset and hides the labels.
    assertEquals(folded, group.getTranslationY(), 0f);
  }

  @Test
  public void shareSendsTheFullMessageWithTheAccuracyOnlyOver200m() {
    start(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    click(R.id.fab_action_1);
    // Before any fix, sharing starts no activity and only toasts.
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertEquals(activity.getString(R.string.main_toast_wait_gps), ShadowToast.getTextOfLatestToast());

    fix(GPS_PROVIDER, 48.8583701, 2.2944813, 200f);
    click(R.id.fab_action_1);
    String body = activity.getString(R.string.main_share_body);
    // An accuracy of exactly 200 m is left out of the message.
    assertEquals(body + "\nlat 48.85837°\nlon 2.29448°", sharedText());

    ShadowLooper.idleMainLooper(2, SECONDS);
    fix(GPS_PROVIDER, 45.7640456, 4.8356591, 250.4f);
    click(R.id.fab_action_1);
    // 250.4 m is above 200, so an accuracy line with the whole value 250 is added.
    assertEquals(body + "\nlat 45.76405°\nlon 4.83566°\n"
        + activity.getString(R.string.main_tv_accuracy) + " 250 m", sharedText());
  }

  @Test
  public void shareShortSendsLatSpaceLon() {
    start(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    fix(GPS_PROVIDER, 48.8583701, 2.2944813, 250f);
    click(R.id.fab_action_2);
    assertEquals("48.85837 2.29448", sharedText());
  }

  @Test
  public void copyPutsLatSpaceLonOnTheClipboard() {
    start(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    fix(GPS_PROVIDER, 48.8583701, 2.2944813, 12.34f);
    click(R.id.fab_action_3);
    ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("48.85837 2.29448", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    assertEquals(activity.getString(R.string.action_copy_toast), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aboutShowsTheNameVersionAndText() {
    start(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    // A PopupMenu supplies an empty Menu for the activity to fill, since no options menu is opened
    // on screen.
    Menu menu = new PopupMenu(activity, null).getMenu();
    activity.onCreateOptionsMenu(menu);
    activity.onOptionsItemSelected(menu.findItem(R.id.action_about));
    ShadowLooper.idleMainLooper();

    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    // Two spaces separate the app name from the version.
    assertEquals(activity.getString(R.string.app_name) + "  1.6",
        ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    assertEquals(activity.getString(R.string.main_about),
        ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    assertEquals(activity.getString(R.string.dialog_close),
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
  }

  @Test
  public void gpsOffIsShownAndEndsBothSubscriptions() {
    // Disabled before the activity starts, so it starts with the GPS off.
    location.setProviderEnabled(GPS_PROVIDER, false);
    start(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    String off = activity.getString(R.string.main_toast_gps_disabled);
    assertEquals(off, ShadowToast.getTextOfLatestToast());
    assertEquals(off, text(R.id.textView_lat));

    location.setProviderEnabled(GPS_PROVIDER, true);
    // A full lifecycle cycle after the GPS is turned back on.
    controller.pause().stop().start().resume();
    fix(GPS_PROVIDER, 48.8583701, 2.2944813, 12.34f);
    location.setProviderEnabled(NETWORK_PROVIDER, false);
    ShadowLooper.idleMainLooper();
    // After the network provider is switched off, the off text stays, and the accuracy and time
    // are blank.
    assertEquals(off, text(R.id.textView_lat));
    assertEquals("", text(R.id.textView_acc));
    assertEquals("", text(R.id.textView_time));
    ShadowLooper.idleMainLooper(2, SECONDS);
    fix(GPS_PROVIDER, 45.7640456, 4.8356591, 8f);
    // A later GPS fix, two seconds on, still leaves the off text.
    assertEquals(off, text(R.id.textView_lat));
  }

  @Test
  public void leavingTheScreenStopsUpdatesUntilItComesBack() {
    start(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    fix(GPS_PROVIDER, 48.8583701, 2.2944813, 12.34f);
    ShadowLooper.idleMainLooper(2, SECONDS);
    controller.pause().stop();
    ShadowLooper.idleMainLooper(5, SECONDS);
    // While the activity is stopped, the elapsed time stays at 2 s through five more seconds, and
    // a new fix does not reach the screen.
    assertEquals("2 s", text(R.id.textView_time));
    fix(GPS_PROVIDER, 45.7640456, 4.8356591, 8f);
    assertEquals("48.85837", text(R.id.textView_lat));

    controller.start().resume();
    // On return, the texts go back to waiting until the next fix, which is then shown.
    assertEquals(activity.getString(R.string.main_tv_wait_fix), text(R.id.textView_lat));
    fix(GPS_PROVIDER, 43.2961743, 5.3699525, 8f);
    assertEquals("43.29617", text(R.id.textView_lat));
  }
}
