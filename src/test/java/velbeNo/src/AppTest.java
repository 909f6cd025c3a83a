package velbeNo.src;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TabHost;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import velbeNo.src.Legumes.LegumesController;
import velbeNo.src.Recettes.RecettesController;
import velbeNo.src.Test.TestController;

import webMarcheEcolo.Serveur;

/** Starts the app as a user does, against the server replacement or an address where none answers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppTest.RealTabHost.class, AppTest.RealTabSpec.class, AppTest.RealTabActivity.class, AppTest.NoSandbox.class })
public abstract class AppTest {
	/** Robolectric's own shadows of these three start no tab's activity: these let Android's code run. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	/** A tab's activity is started through ActivityThread, whose system context Robolectric leaves null. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	HttpServer server;

	Context context() {
		return RuntimeEnvironment.getApplication();
	}

	SharedPreferences prefs() {
		return context().getSharedPreferences(VelbeNo.PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** Points the app's "serveur" at the replacement serving data, or at a closed port. */
	void serveur(Path data) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		if (data != null)
			server = Serveur.start(port, data);
		prefs().edit().putString("serveur", "http://127.0.0.1:" + port + "/webMarcheEcolo").commit();
	}

	static final Path DATA = Paths.get("stubs/server/donnees.tsv");

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	/** Starts VelbeNo where the last known location is (47.48, -0.51), and waits for its sync. */
	VelbeNo start() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(47.48);
		here.setLongitude(-0.51);
		LocationManager lm = context().getSystemService(LocationManager.class);
		for (String provider : lm.getAllProviders())
			shadowOf(lm).setLastKnownLocation(provider, here);
		return launch();
	}

	/** Starts VelbeNo and waits for its sync. */
	VelbeNo launch() {
		LegumesController.group = null;
		RecettesController.group = null;
		TestController.group = null;
		ShadowDialog.reset();
		VelbeNo app = Robolectric.buildActivity(VelbeNo.class).setup().get();
		Dialog sync = ShadowDialog.getShownDialogs().get(0);
		await(() -> !sync.isShowing());
		return app;
	}

	/** Picks a menu item; one that syncs is waited for. */
	void menu(VelbeNo app, int id) {
		Dialog sync = ShadowDialog.getShownDialogs().get(0);
		shadowOf((Activity) app).clickMenuItem(id);
		await(() -> !sync.isShowing());
	}

	/** The rows of a query on the app's database, their columns joined by '|'. */
	List<String> rows(String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context().getDatabasePath("VelbeNoDB").getPath(), null, 0);
		List<String> rows = new ArrayList<String>();
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			List<String> row = new ArrayList<String>();
			for (int i = 0; i < c.getColumnCount(); i++)
				row.add(c.getString(i));
			rows.add(String.join("|", row));
		}
		c.close();
		db.close();
		return rows;
	}

	/** The value under key of each row of a list. */
	static List<Object> column(ListView list, String key) {
		List<Object> values = new ArrayList<Object>();
		for (int i = 0; i < list.getCount(); i++)
			values.add(((Map<?, ?>) list.getItemAtPosition(i)).get(key));
		return values;
	}

	static void tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
