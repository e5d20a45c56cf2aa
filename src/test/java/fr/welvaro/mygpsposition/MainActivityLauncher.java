/*
 * Runs the app's main screen under Robolectric as a phone would show it, then prints the screen's
 * texts and saves a picture of it. The launch method sets the clock, grants both location
 * permissions, turns on the GPS and network providers, and only then builds the activity, so the
 * activity starts with all of them in place. An optional fix property is fed in as one GPS
 * location before the looper drains. The print method walks the content view, and drawing the
 * decor view fills a PNG under target.
 */
package fr.welvaro.mygpsposition;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start of the app: Robolectric is its host, standing in for the phone, its location service
 * and its GPS. Run it with -Dtest=MainActivityLauncher, and -Dfix=lat,lon,accuracy for a GPS fix.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityLauncher {

  @Test
  public void launch() throws Exception {
    // The phone's clock: the app's own classes read Robolectric's, which starts near 0.
    SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
    Application app = RuntimeEnvironment.getApplication();
    // Granted before the activity is built, so it already holds both permissions when it starts.
    shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    ShadowLocationManager gps =
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    MainActivity activity =
        Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();

    String fix = System.getProperty("fix", "");
    if (!fix.isEmpty()) {
      // The property needs at least three comma-separated numbers, such as 48.85,2.29,12 for
      // latitude, longitude and accuracy in metres. Fewer parts throw
      // ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException, which fails
      // the run.
      String[] v = fix.split(",");
      Location loc = new Location(LocationManager.GPS_PROVIDER);
      loc.setLatitude(Double.parseDouble(v[0]));
      loc.setLongitude(Double.parseDouble(v[1]));
      loc.setAccuracy(Float.parseFloat(v[2]));
      gps.simulateLocation(loc);
      // Moving the looper clock five seconds runs the delivered update and any posts that come due
      // in that span.
      ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    }
    // Runs whatever is already queued, with or without a fix, so the texts and picture below show
    // the settled screen.
    ShadowLooper.idleMainLooper();

    View root = activity.getWindow().getDecorView();
    print(activity.findViewById(android.R.id.content));
    // The size comes from the layout done by visible(); a zero width or height would make
    // createBitmap throw.
    Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(picture));
    // The relative path resolves against the working directory, and FileOutputStream throws if
    // target does not exist there.
    File png = new File("target/main-screen.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Picture of the screen: " + png.getAbsolutePath());
  }

  /** Prints each shown, non-empty text of the screen, in layout order. */
  private static void print(View view) {
    // isShown also checks ancestors, so text inside a hidden group is skipped even while the walk
    // descends into that group.
    if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
      System.out.println(((TextView) view).getText());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
