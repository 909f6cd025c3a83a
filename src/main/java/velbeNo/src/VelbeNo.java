/*
 * Hosts three tabs and keeps a local database in step with the server through MajBDD, syncing on a
 * worker thread at start and on menu request while a progress dialog names each step. The worker
 * runs the MajBDD steps in a fixed order and posts numbered messages to a handler on the main
 * thread. Message 0 closes the dialog, saves the position and writes the timecode string ts to
 * private storage. Because onCreate reads ts back from that storage, each sync starts from the
 * previous one's timecode. The worker then keeps a looper running for location updates, which save
 * latitude and longitude to shared preferences until the next sync stops it.
 */
package velbeNo.src;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.Toast;

import velbeNo.src.Legumes.LegumesController;
import velbeNo.src.Recettes.RecettesController;
import velbeNo.src.Test.TestController;
import velbeNo.src.bdd.AndroBddAdapter;
import velbeNo.src.bdd.MajBDD;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class VelbeNo extends TabActivity implements Runnable {

	public static final String APP_NAME = "VelbeNo";

	/**
	 * Name of the private preferences file holding serveur, precision, lat and lon.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";

	/**
	 * Server address read when the serveur preference has never been set; the server dialog also
	 * shows it as its starting text.
	 */
	public static final String DEFAULT_SERVER = "http://server.example:8080/webMarcheEcolo"; 

	/**
	 * Built on the main thread with no looper argument, so it is bound to the main looper and
	 * handleMessage runs there; the worker only posts codes and never touches the dialog or tabs
	 * itself. Codes 1 to 7 each replace the dialog text with the step about to run, since run
	 * sends each code just after the previous step returns.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what==0) {
				pd.dismiss();
				try {
					// Without a known position, only the timecode below is stored.
					if(loc != null) {
						SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putFloat("lat",(float)loc.getLatitude());
						editor.putFloat("lon",(float)loc.getLongitude());
						editor.commit();
						Toast.makeText(getApplicationContext(), 	"Position :\nLatitude : "
																	+loc.getLatitude()+"\n"
																	+"Longitude : "
																	+loc.getLongitude()
																	+"\nTimestamp : "
																	+ts, Toast.LENGTH_SHORT).show();
					}
					// Overwrites the file with the timecode run got from majTimecode; onCreate
					// reads it back on the next start.
					FileOutputStream fos = openFileOutput("timecode", MODE_PRIVATE);
					fos.write(ts.getBytes());
					fos.close();
				} catch(Exception e) {
					Log.i(getClass().getName(), e.toString());
				}
				// Selecting the second tab and then the first leaves the first tab shown after
				// each sync, with a real tab change even when it was already current.
				tabHost.setCurrentTab(1);
				tabHost.setCurrentTab(0);
			}
			if(msg.what==1) {
				pd.setMessage("Mise a jour des produits");
			}
			if(msg.what==2) {
				pd.setMessage("Mise à jour des recettes");
			}
			if(msg.what==3) {
				pd.setMessage("Mise à jour des ingrédients");
			}
			if(msg.what==4) {
				pd.setMessage("Mise à jour des unités");
			}
			if(msg.what==5) {
				pd.setMessage("Mise à jour des producteurs");
			}
			if(msg.what==6) {
				pd.setMessage("Enregistrement des données");
			}
			if(msg.what==7) {
				pd.setMessage("Mise à jour terminée");
			}
		}
	};

	/**
	 * Created in onCreate before the worker starts and reused by later syncs, which show it again
	 * before starting a thread.
	 */
	private ProgressDialog pd;

	public static Context appContext;

	public static TabHost tabHost;

	public static ArrayList<Integer> tabTopProduits;

	public static ArrayList<Integer> tabTopNote;

	public LocationManager lManager;

	/**
	 * Set by the worker from getLastKnownLocation and read by the handler at message 0.
	 */
	private Location loc;

	String ts;


	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {

		appContext = this;

		// Reads the file byte by byte, taking each byte as one char, which suits single-byte text
		// like the zero form's digits, dashes, colons and space. Any failure, including a missing
		// file on first launch, falls back to the zero form.
		try{
			FileInputStream fis = openFileInput("timecode");
			StringBuffer content = new StringBuffer("");
			int ch;
			while((ch = fis.read()) != -1)
				content.append((char)ch);
			fis.close();
			ts = content.toString();
			Log.i(this.getClass().getName(),ts);
		} catch(Exception e){
			Log.i(this.getClass().getName(),"timecode out");
			ts = "0000-00-00 00:00:00";
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		lManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		// Shown before the thread starts because run's messages call setMessage and dismiss on it;
		// it is indeterminate and not cancelable, so the user waits for message 0.
		pd = ProgressDialog.show(this, "Récupération en cours...", "Mise à jour de la BDD", true, false);
		// ts is read above before this start, because the worker hands it to MajBDD.
		this.thread = new Thread(this);
		thread.start();
		
		Resources res = getResources(); // Resource object to get Drawables
		// Message 0 cannot be handled before the tabs exist: the handler waits on the main thread,
		// which is still inside onCreate.
		tabHost = getTabHost();  // The activity TabHost
		TabHost.TabSpec spec;  // Resusable TabSpec for each tab
		Intent intent;  // Reusable Intent for each tab

		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, LegumesController.class);

		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost.newTabSpec("legumes").setIndicator("",
				res.getDrawable(R.drawable.ic_tab_legumes))
				.setContent(intent);
		tabHost.addTab(spec);

		// Do the same for the other tabs
		intent = new Intent().setClass(this, RecettesController.class);
		spec = tabHost.newTabSpec("recettes").setIndicator("",
				res.getDrawable(R.drawable.ic_tab_recettes))
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, TestController.class);
		spec = tabHost.newTabSpec("test").setIndicator("",
				res.getDrawable(R.drawable.ic_tab_test))
				.setContent(intent);
		tabHost.addTab(spec);

		tabHost.setCurrentTab(0);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	Thread thread;
	// The listener and loop of the latest sync, which the next sync ends.
	private MyLocationListener listener;
	private Looper looper;
	@Override
	public void run() {
		// Each sync runs on a new thread, so prepare runs once per thread; its looper receives the
		// location callbacks requested below.
		Looper.prepare();
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// The message after each step names the next one; for example, message 3 is sent once
		// majRecettes returns and shows the ingredients text while majDetailsRecettes runs.
		MajBDD majBdd = new MajBDD(this,ts,settings);
		majBdd.updateBDD();
		handler.sendEmptyMessage(1);
		majBdd.majProduits();
		handler.sendEmptyMessage(2);
		majBdd.majRecettes();
		handler.sendEmptyMessage(3);
		majBdd.majDetailsRecettes();
		handler.sendEmptyMessage(4);
		majBdd.majUnits();
		handler.sendEmptyMessage(5);
		majBdd.majProducteurs();
		handler.sendEmptyMessage(6);
		// ts takes the new timecode before messages 7 and 0 are sent, so the handler writes the
		// updated value.
		ts = majBdd.majTimecode();
		handler.sendEmptyMessage(7);

		Criteria crit = new Criteria();
		crit.setAccuracy(Criteria.ACCURACY_COARSE);
		MyLocationListener mll = new MyLocationListener();
		// Removing the earlier listener and quitting its looper lets the earlier thread leave
		// Looper.loop and end, so one thread at a time takes updates.
		if (looper != null) {
			lManager.removeUpdates(listener);
			looper.quit();
		}
		listener = mll;
		looper = Looper.myLooper();
		// Chooses only among enabled providers, asking for coarse accuracy.
		String provider = lManager.getBestProvider(crit, true);
		// With no provider enabled, loc stays as it is and the sync still ends.
		if(provider != null) {
			// Updates come at most every 600000 ms, ten minutes, with no minimum distance, and
			// arrive on this thread's looper.
			lManager.requestLocationUpdates(provider, 600000, 0, mll);
			// May be null when the provider has no fix yet; message 0 then skips saving the
			// position.
			loc = lManager.getLastKnownLocation(provider);
		}
		
		majBdd.majTopProduit();
		handler.sendEmptyMessage(0);
		// Blocks this thread so location callbacks keep arriving until a later sync quits this
		// looper.
		Looper.loop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bReturn=false;
		if(item.getItemId() == R.id.drop_table) { // drop
			// The drop runs on the main thread before the new thread starts, and resetting ts
			// makes that sync start from the zero timecode as on a first launch.
			dropTable();
			pd.setMessage("Mise à jour de la table");
			pd.show();
			ts = "0000-00-00 00:00:00";
			// Each refresh starts another thread running run, which ends the previous one's loop.
			// Message 0 dismisses the reused dialog again.
			new Thread(this).start();
			bReturn=true;
		} else if (item.getItemId() == R.id.refresh_table) { // refresh manually
			// Keeps ts, so MajBDD gets the timecode of the last finished sync.
			pd.setMessage("Mise à jour de la table");
			pd.show();
			new Thread(this).start();
			bReturn=true;
		} else {
			if (item.getItemId() == R.id.select_server) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				final EditText input = new EditText(this);
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				String serv = settings.getString("serveur",DEFAULT_SERVER);
				input.setText(serv);
				alert.setView(input);
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The trimmed text is stored as typed, even when empty; later reads of
						// serveur then return it instead of DEFAULT_SERVER.
						String value = input.getText().toString().trim();
						SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("serveur",value);
						editor.commit();
						Toast.makeText(getApplicationContext(), "Adresse du serveur modifiée", Toast.LENGTH_SHORT).show();
					}
				});

				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
				alert.show();
			}

			if (item.getItemId() == R.id.select_precision) {
				try {
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					final EditText input = new EditText(this);
					SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
					// Defaults to 5 when never set; the number input type offers a digits
					// keyboard.
					int prec = settings.getInt("precision",5);
					input.setInputType(InputType.TYPE_CLASS_NUMBER);
					input.setText(String.valueOf(prec));
					alert.setView(input);

					alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String value = input.getText().toString().trim();
							SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							// An empty or too large number keeps the stored precision.
							try {
								editor.putInt("precision",Integer.parseInt(value));
								editor.commit();
								Toast.makeText(getApplicationContext(), "Précision modifiée", Toast.LENGTH_SHORT).show();
							} catch(NumberFormatException e) {
								Log.i(getClass().getName(), e.toString());
							}
						}
					});

					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});
					alert.show();
				} catch(Exception e) {
					Log.i(getClass().getName(), e.toString());
				}
				bReturn=true;
			}
		}
		return bReturn;
	}

	public void dropTable() {
		AndroBddAdapter db = new AndroBddAdapter(this);

		db.open();
		db.drop();
		db.close();
	}

	/**
	 * Registered by run on the sync thread, so its callbacks run on that thread's looper. Each fix
	 * overwrites the lat and lon keys that message 0 also writes, narrowed from double to float.
	 * The provider and status callbacks ignore their events.
	 */
	public class MyLocationListener implements LocationListener {
	
		@Override
		public void onLocationChanged(Location location) {
			Log.i(this.getClass().getName(),"loc");
			Toast.makeText(getApplicationContext(), "Position modifiée", Toast.LENGTH_SHORT).show();
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putFloat("lat",(float)location.getLatitude());
			editor.putFloat("lon",(float)location.getLongitude());
			editor.commit();
		}

		@Override
		public void onProviderDisabled(String provider) { }

		@Override
		public void onProviderEnabled(String provider) { }

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) { }

	}
}
