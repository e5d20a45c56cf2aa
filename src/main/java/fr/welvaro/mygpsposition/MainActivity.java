/*
 * Shows the device position from GPS and network location updates, refreshes the age of the last
 * fix every 200 ms, and offers sharing or copying of the coordinates through an animated floating
 * button menu. onCreate binds the views, wires the menu buttons, measures the menu offsets before
 * the first draw and asks for missing location permissions. onStart resets the display, subscribes
 * to each provider the granted permissions allow and starts the timer loop; onStop undoes both.
 * Each fix arrives in onLocationChanged, which writes the shared fields gpsLat, gpsLon, gpsAcc and
 * the fix timestamps that the sharing, copying and timer code read. A GPS fix takes precedence:
 * network fixes are ignored for 20 seconds after one.
 */
package fr.welvaro.mygpsposition;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MainActivity extends AppCompatActivity implements LocationListener {

  /**
   * Tags the permission request so onRequestPermissionsResult only reacts to its own answer.
   */
  public static final int REQUEST_CODE = 101;
  /**
   * Property name that ObjectAnimator drives on the menu item views.
   */
  private static final String TRANSLATION_Y = "translationY";
  private final String TAG = "MainActivity";
  /**
   * True while the button menu is open; toggled by the main button and reset by collapseFab and
   * onResume.
   */
  private boolean expanded = false;
  /**
   * Period in milliseconds between refreshes of the elapsed-time label.
   */
  private final int HANDLER_DELAY = 200;
  /**
   * Last accepted position, rounded to 5 decimals for GPS fixes and 4 for network fixes.
   */
  private double gpsLat, gpsLon;
  private TextView item1, item2, item3;
  /**
   * Accuracy in metres of the last accepted fix; stays 0 until one arrives, and a value above 0 is
   * what unlocks the menu and sharing.
   */
  private double gpsAcc;
  /**
   * Epoch seconds of the last fix from any provider and of the last GPS fix; 0 means none since
   * onStart.
   */
  private int lastFixTime,lastGpsFixTime;
  private Handler handler;
  private LocationManager locationManager;
  private LocationManager locationManager2;
  private View fabGrItem1, fabGrItem2, fabGrItem3;
  /**
   * Vertical distance from each menu item to the main button, measured once before the first draw.
   */
  private float offset1, offset2, offset3;
  private ImageButton fab;
  private TextView textView_lat;
  private TextView textView_lon;
  private TextView textView_typ;
  private TextView textView_acc;
  private TextView tv_time;
  private TextView tv_permissions;
  private boolean permFine,permCoarse;



  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    textView_lat = findViewById(R.id.textView_lat);
    textView_lon = findViewById(R.id.textView_lon);
    textView_typ = findViewById(R.id.textView_type);
    textView_acc = findViewById(R.id.textView_acc);
    tv_time = findViewById(R.id.textView_time);
    tv_permissions = findViewById(R.id.tv_permissions);
    final ViewGroup fabContainer = findViewById(R.id.fab_container);
    fab = findViewById(R.id.fab_start);
    fabGrItem1 = findViewById(R.id.fab_action_1);
    fabGrItem2 = findViewById(R.id.fab_action_2);
    fabGrItem3 = findViewById(R.id.fab_action_3);
    item1 = findViewById(R.id.tv_action_1);
    item2 = findViewById(R.id.tv_action_2);
    item3 = findViewById(R.id.tv_action_3);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The menu only opens once a fix with a positive accuracy has been stored, so the share
        // and copy actions never send the initial 0,0 position.
        if (gpsAcc>0) {
          expanded = !expanded;
          if (expanded) {
            expandFab();
          } else {
            collapseFab();
          }
        } else{
          Toast.makeText(getApplicationContext(),getString(R.string.main_toast_wait_gps),Toast.LENGTH_SHORT).show();
        }
      }
    });

    fabGrItem1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        collapseFab();
        share(true);
      }
    });

    fabGrItem2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        collapseFab();
        share(false);
      }
    });

    fabGrItem3.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        collapseFab();
        ClipboardManager clipboard =
                (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        @SuppressLint("DefaultLocale") ClipData clip =
                ClipData.newPlainText("Position", gpsLat + " " + gpsLon);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getApplicationContext(),getString(R.string.action_copy_toast),Toast.LENGTH_SHORT).show();
      }
    });

    fabContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override
      public boolean onPreDraw() {
        // Removing the listener first makes the measurement run once, on the first layout pass
        // only.
        fabContainer.getViewTreeObserver().removeOnPreDrawListener(this);
        // Translating each item by the button's Y minus its own Y stacks it on top of the main
        // button, so the menu starts visually closed; the same offsets are reused by the expand
        // and collapse animators.
        offset1 = fab.getY() - fabGrItem1.getY();
        fabGrItem1.setTranslationY(offset1);
        offset2 = fab.getY() - fabGrItem2.getY();
        fabGrItem2.setTranslationY(offset2);
        offset3 = fab.getY() - fabGrItem3.getY();
        fabGrItem3.setTranslationY(offset3);
        // Returning true lets the frame draw with the new translations applied.
        return true;
      }
    });
    // Permissions are asked in onCreate but read again in onStart, so a grant given while the
    // dialog is open is handled by onRequestPermissionsResult.
    requestPermissions();
  }



  @Override
  protected void onStart() {
    super.onStart();

    textView_lat.setText(getString(R.string.main_tv_wait_fix));
    textView_lon.setText("");
    textView_typ.setText("");
    textView_acc.setText("");
    tv_time.setText("");
    tv_permissions.setText("");
    // Clearing both timestamps stops the timer from showing a stale age and lets the first network
    // fix be accepted at once, since the 20 second GPS gap is measured from 0.
    lastFixTime = 0;
    lastGpsFixTime = 0;

    checkPermissions();
    if (!permFine && !permCoarse) {
      textView_lat.setText(getString(R.string.main_toast_no_permissions));
    } else if (permCoarse && !permFine) {
      tv_permissions.setText(getString(R.string.coarse_only_permission));
    }
    // Fine permission subscribes to GPS; coarse permission separately subscribes to the network
    // provider, so both can feed onLocationChanged at the same time.
    if (permFine) {
      locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
      if (gpsEnabled) {
        abonnementGPS();
      } else {
        Toast.makeText(this, getString(R.string.main_toast_gps_disabled), Toast.LENGTH_LONG).show();
        textView_lat.setText(getString(R.string.main_toast_gps_disabled));
      }
    }

    if (permCoarse) {
      locationManager2 = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      boolean networkEnabled = locationManager2.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
      if (networkEnabled) abonnementCoarse();
    }

    // A new handler is created on each start; onStop removes the pending runnable so the loop does
    // not keep running while stopped.
    handler = new Handler(Looper.getMainLooper());
    handler.post(runnableCode);
  }




  // Refreshes the elapsed time since the last fix
  private final Runnable runnableCode = new Runnable() {
    @Override
    public void run() {
      // Skips the refresh until a first fix has set lastFixTime.
      if (lastFixTime > 0) {
        int dt = (timestamp() - lastFixTime);
        tv_time.setText(tempsForme(dt));
      }
      // Reposts itself, giving a loop that lasts until onStop removes the callback.
      handler.postDelayed(this, HANDLER_DELAY);
    }
  };

  @Override
  public void onResume() {
    super.onResume();
    // Closes the menu and hides its labels when returning to the screen, so it never reappears
    // half open.
    if (expanded) collapseFab();
    expanded = false;
    hideFabLabels();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Each manager is only set once its permission was seen, so the null checks skip providers
    // never subscribed.
    if (locationManager != null) desabonnementGPS();
    if (locationManager2 != null) desabonnementCoarse();
    if (handler != null) {
      handler.removeCallbacks(runnableCode);
    }
  }
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.action_about) {
      aPropos();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void share(boolean module_complet) {
    // In full mode the text reads "lat <lat>°", a newline, then "lon <lon>°"; short mode is just
    // "<lat> <lon>".
    String pos = gpsLat + "°\nlon " + gpsLon + "°";
    String txt = module_complet ? getString(R.string.main_share_body)+ "\n" + "lat " + pos : gpsLat + " " + gpsLon;
    if (gpsAcc>0) {
      // A large uncertainty, above 200 m, is appended as an integer, e.g. 350.7 becomes "350 m";
      // smaller accuracies are left out.
      if (module_complet && gpsAcc > 200) {
        txt = txt + "\n" + getString(R.string.main_tv_accuracy) + " " + (int) gpsAcc + " m";
      }
      Intent myIntent = new Intent(Intent.ACTION_SEND);
      myIntent.setType("text/plain");
      String sujet = "GPS Position";
      myIntent.putExtra(Intent.EXTRA_SUBJECT, sujet);
      myIntent.putExtra(Intent.EXTRA_TEXT, txt);
      startActivity(Intent.createChooser(myIntent, getString(R.string.main_share_title)));
    } else {
      Toast.makeText(this,getString(R.string.main_toast_wait_gps),Toast.LENGTH_SHORT).show();
    }
  }


  /**
   * Formats a number of seconds as minutes and seconds, discarding whole hours: dt = 3725 gives s
   * = 125, m = 2, s = 5, so "2 m 5 s"; dt = 42 gives "42 s".
   */
  private String tempsForme(int dt) {
    int rh = 3600;
    int s = (dt - (dt / rh) * rh); // reste secondes
    int m = s / 60;
    s -= (m * 60);

    if (m == 0) {
      return s + " s";
    } else {
      return m + " m" + " " + s + " s";
    }
  }

  public void abonnementGPS(){
    // Returns without subscribing when the fine location permission is not held.
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    // Asks for GPS fixes at most every 1500 ms and only after a move of 5 m.
    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1500, 5, this);
  }

  public void desabonnementGPS() {
    locationManager.removeUpdates(this);
  }

  public void abonnementCoarse(){
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    // Network fixes are requested less often, at most every 4000 ms and after a move of 30 m.
    locationManager2.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 4000, 30, this);
  }

  public void desabonnementCoarse() {
    locationManager2.removeUpdates(this);
  }

  /**
   * Current time in whole seconds since the epoch, narrowed to int; all fix ages are differences
   * of these values.
   */
  public static int timestamp() {
    return (int) (System.currentTimeMillis() / 1000L);
  }

  @Override
  public void onLocationChanged(Location loc) {
    // Any provider's fix resets the age shown by the timer, even a network fix that is then
    // ignored.
    lastFixTime = timestamp();
    Log.d(TAG, "lat=" + loc.getLatitude() + " lon=" + loc.getLongitude());
    if (loc.getProvider().equals(LocationManager.GPS_PROVIDER)) {
      lastGpsFixTime = timestamp();
      gpsLat = Math.round(loc.getLatitude() * 100000.0) / 100000.0;
      gpsLon = Math.round(loc.getLongitude() * 100000.0) / 100000.0;
      gpsAcc = loc.getAccuracy();
      String scaAcc = null;
      // Accuracy above 40 m is rounded to whole metres, e.g. 57.6 gives "58"; at or below 40 m one
      // decimal is kept, e.g. 12.34 gives "12.3".
      if (gpsAcc > 40) {
        scaAcc = String.valueOf((int) (gpsAcc + 0.5));
      } else {
        scaAcc = String.valueOf(Math.round((gpsAcc * 10)) / 10.0);
      }
      textView_lat.setText(String.valueOf(gpsLat));
      textView_lon.setText(String.valueOf(gpsLon));
      textView_typ.setText(getString(R.string.main_type_gps));
      textView_acc.setText(scaAcc + " m");
    } else if (loc.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
      int delta = timestamp() - lastGpsFixTime;
      // A network fix only replaces the display when the last GPS fix is more than 20 seconds old,
      // so a live GPS position is not overwritten by a coarser one.
      if (delta>20) {
        gpsLat = Math.round(loc.getLatitude() * 10000.0) / 10000.0;
        gpsLon = Math.round(loc.getLongitude() * 10000.0) / 10000.0;
        gpsAcc = loc.getAccuracy();
        String scaAcc = null;
        if (gpsAcc > 40) {
          scaAcc = String.valueOf((int) (gpsAcc + 0.5));
        } else {
          scaAcc = String.valueOf(Math.round((gpsAcc * 10)) / 10.0);
        }
        textView_lat.setText(String.valueOf(gpsLat));
        textView_lon.setText(String.valueOf(gpsLon));
        textView_typ.setText(getString(R.string.main_type_network));
        textView_acc.setText(scaAcc + " m");
      }
    }
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
  }

  @Override
  public void onProviderEnabled(String provider) {
  }

  @Override
  public void onProviderDisabled(String provider) {
    Log.w(TAG, "onProviderDisabled pr=" + provider);
    // Whichever provider is disabled, both subscriptions are removed and the display cleared; they
    // are restored only by the next onStart.
    if (locationManager != null) desabonnementGPS();
    if (locationManager2 != null) desabonnementCoarse();
    textView_lat.setText(getString(R.string.main_toast_gps_disabled));
    textView_lon.setText("");
    textView_typ.setText("");
    textView_acc.setText("");
    tv_time.setText("");
  }

  // Fonctions de permissions
  private void requestPermissions() {
    // Below Android 6 location permissions are granted at install time, so nothing is requested.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      String[] permissions = {
              Manifest.permission.ACCESS_COARSE_LOCATION,
              Manifest.permission.ACCESS_FINE_LOCATION
      };

      List<String> permissionsToRequest = new ArrayList<>();
      for (String permission : permissions) {
        // Only permissions not yet held are requested; when both are held no dialog is shown.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
          permissionsToRequest.add(permission);
        }
      }

      if (!permissionsToRequest.isEmpty()) {
        ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[0]), REQUEST_CODE);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    if (requestCode == REQUEST_CODE) {
      for (int i = 0; i < permissions.length; i++) {
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so >= 0 means granted; only the
        // fine permission triggers a GPS subscription here, and a coarse grant alone waits for the
        // next onStart.
        if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[i] >= 0) {
          locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
          boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
          if (gpsEnabled) {
            abonnementGPS();
          } else {
            Toast.makeText(this, getString(R.string.main_toast_gps_disabled), Toast.LENGTH_LONG).show();
          }
          textView_lat.setText(getString(R.string.main_tv_wait_fix));
        }
      }
    }
  }

    @SuppressLint("ObsoleteSdkInt")
    public void checkPermissions() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        // Treats both permissions as held on versions without runtime permissions.
        permCoarse = permFine = true;
        return;
      }
      permFine = checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
      permCoarse = checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

  private void collapseFab() {
    expanded = false;
    AnimatorSet animSetXY = new AnimatorSet();
    // Each item slides from its resting place back over the main button, reversing
    // createExpandAnimator.
    Animator y1 = createCollapseAnimator(fabGrItem1, offset1);
    Animator y2 = createCollapseAnimator(fabGrItem2, offset2);
    Animator y3 = createCollapseAnimator(fabGrItem3, offset3);
    animSetXY.playTogether(y1, y2,y3);
    animSetXY.start();
    rotateFabBackward();
    hideFabLabels();
  }

  /**
   * Does not set expanded; the main button's click handler toggles it before calling this.
   */
  private void expandFab() {
    AnimatorSet animSetXY = new AnimatorSet();
    Animator y1 = createExpandAnimator(fabGrItem1, offset1);
    Animator y2 = createExpandAnimator(fabGrItem2, offset2);
    Animator y3 = createExpandAnimator(fabGrItem3, offset3);
    animSetXY.playTogether(y1, y2,y3);
    animSetXY.start();
    // The labels appear only when this rotation ends, after the items have slid out.
    rotateFabForward();
  }

  private Animator createCollapseAnimator(View view, float offset) {
    // Animates translationY from 0 to the offset over the platform's medium animation time.
    return ObjectAnimator.ofFloat(view, TRANSLATION_Y, 0, offset)
            .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
  }

  private Animator createExpandAnimator(View view, float offset) {
    return ObjectAnimator.ofFloat(view, TRANSLATION_Y, offset, 0)
            .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
  }

  private void rotateFabForward() {
    // Rotates to an absolute 360 degrees, and rotateFabBackward returns it to 0, so repeated opens
    // don't accumulate rotation.
    ViewCompat.animate(fab)
            .rotation(360f)
            .withLayer()
            .setDuration(350)
            .withEndAction(new Runnable() {
              @Override
              public void run() {
                displayFabLabels();
              }
            })
            .start();
  }

  private void rotateFabBackward() {
    ViewCompat.animate(fab)
            .rotation(0f)
            .withLayer()
            .setDuration(350)
            .start();
  }

  private void hideFabLabels() {
    // One fade animation instance is shared by the three labels so they fade together.
    AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.0f);
    animation1.setDuration(300);
    item1.startAnimation(animation1);
    item2.startAnimation(animation1);
    item3.startAnimation(animation1);
    // The labels are set GONE right after the fade starts, so they no longer take part in layout
    // or clicks.
    item1.setVisibility(View.GONE);
    item2.setVisibility(View.GONE);
    item3.setVisibility(View.GONE);
  }

  private void displayFabLabels() {
    AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
    animation1.setDuration(600);
    item1.startAnimation(animation1);
    item2.startAnimation(animation1);
    item3.startAnimation(animation1);
    item1.setVisibility(View.VISIBLE);
    item2.setVisibility(View.VISIBLE);
    item3.setVisibility(View.VISIBLE);
  }

  public void aPropos() {
    // getPackageInfo returns null when the package lookup fails.
    PackageInfo pinfo = getPackageInfo();
    String versionName = ""+pinfo.versionName;
    showMessage(getString(R.string.app_name)+"  "+versionName,
            getString(R.string.main_about));
  }



  public void showMessage(String title, String strText) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setCancelable(true);
    builder.setTitle(title);
    builder.setMessage(strText);
    // The only button just closes the dialog, as there is no listener.
    builder.setNegativeButton(getString(R.string.dialog_close),null);
    builder.show();
  }

  private PackageInfo getPackageInfo() {
    PackageInfo pinfo = null;
    try {
      // Looks up this app's own package, from which aPropos reads the version name.
      pinfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      Log.e(TAG, Objects.requireNonNull(e.getMessage()));
    }
    return pinfo;
  }

}
