package velbeNo.src.Legumes;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import velbeNo.src.Helper.MyItemizedOverlay;
import velbeNo.src.R;
import velbeNo.src.bdd.AndroBddAdapter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Shows product LegumesController.id_product with its image, plus a map with a marker for each
 * producer of table Producteurs.
 */
public class LegumesModelProduct extends MapActivity {

	TextView productName;
	TextView productDescription;
	ImageView productImage;
	ImageView productRate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.legumesviewproduct);

		Button b = (Button) findViewById(R.id.legumes_button_back);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LegumesController.group.onBackPressed();
			}
		});

		AndroBddAdapter myDbHelper = new AndroBddAdapter(this).open();
		setTheView(myDbHelper, LegumesController.id_product);

		MapView mapView = (MapView) findViewById(R.id.legumes_mapview);
		mapView.setBuiltInZoomControls(true);

		Drawable drawable = this.getResources().getDrawable(R.drawable.mini_legume);
		MyItemizedOverlay itemizedOverlay = new MyItemizedOverlay(drawable, this);
		Cursor c = myDbHelper.getAllProducteurs();
		if (c.moveToFirst()) {
			do {
				// Columns 1 and 2 hold degrees; GeoPoint takes microdegrees.
				GeoPoint point = new GeoPoint((int) (c.getDouble(1) * 1E6), (int) (c.getDouble(2) * 1E6));
				itemizedOverlay.addOverlay(new OverlayItem(point, c.getString(3), c.getString(4)));
			} while (c.moveToNext());
		}
		c.close();
		myDbHelper.close();
		mapView.getOverlays().add(itemizedOverlay);
	}

	/**
	 * Required by MapActivity. Returns false because no route is drawn.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	void setTheView(AndroBddAdapter myDbHelper, int id) {
		Cursor c = myDbHelper.getProduit(id);
		if (c.moveToFirst()) {
			productName = (TextView) findViewById(R.id.legumes_viewproduct_name);
			productName.setText(c.getString(1));

			// The download runs on the calling thread. Any failure leaves bm null and the image
			// view empty.
			Bitmap bm = null;
			InputStream is = null;
			try {
				SharedPreferences prefs = this.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
				String serv = prefs.getString("serveur", "http://serveur.example:8080/webMarcheEcolo");
				URL url = new URL(serv + "/imagesProduits/" + c.getString(3));
				URLConnection conn = url.openConnection();
				conn.connect();
				is = conn.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				bm = BitmapFactory.decodeStream(bis);
			} catch (Exception e) {
				Log.i(getClass().getName(), "probleme image");
			} finally {
				// Closes the stream whether the read and decode worked or failed.
				if (is != null) try { is.close(); } catch (IOException e) { }
			}
			productImage = (ImageView) findViewById(R.id.legumes_viewproduct_img);
			productImage.setImageBitmap(bm);

			productRate = (ImageView) findViewById(R.id.legumes_imgstar);
			productRate.setImageResource(getResources().getIdentifier("velbeNo.src:drawable/stars_" + 4, null, null));

			productDescription = (TextView) findViewById(R.id.legumes_viewproduct_description);
			productDescription.setText(c.getString(4));
		}
		c.close();
	}
}
