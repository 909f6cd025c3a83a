/*
 * Shows one product, chosen by TestController.id_product, with its name, description,
 * server-hosted image and a map of producers. setTheView queries getProduit and, for each row,
 * downloads the image synchronously and fills the text views. onCreate then enables zoom controls
 * and adds a MyItemizedOverlay holding two fixed producer points.
 */
package velbeNo.src.Test;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import velbeNo.src.Helper.MyItemizedOverlay;
import velbeNo.src.R;
import velbeNo.src.bdd.AndroBddAdapter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class TestModelProduct extends MapActivity {

	TextView productName;
	TextView productDescription;
	ImageView productImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.testviewproduct);

		// Runs before the map setup, so the image download has finished or failed before the map
		// is configured.
		setTheView(TestController.id_product);
		
		
		MapView mapView = (MapView) findViewById(R.id.test_mapview);
		mapView.setBuiltInZoomControls(true);

		List<Overlay> mapOverlays = mapView.getOverlays(); 
		Drawable drawable = this.getResources().getDrawable(R.drawable.mini_legume);
		OverlayItem overlayitem;
		
		MyItemizedOverlay itemizedOverlay = new MyItemizedOverlay(drawable, this);
		
		// GeoPoint takes microdegrees: 19240000 and -99120000 are 19.24 degrees latitude and
		// -99.12 degrees longitude.
		GeoPoint point = new GeoPoint(19240000,-99120000);
		overlayitem = new OverlayItem(point, "Producteur 1", "Description du producteur 1");
		
		itemizedOverlay.addOverlay(overlayitem);
		mapOverlays.add(itemizedOverlay);
		
		// The second point goes into the same overlay object already added to mapOverlays, so the
		// list is not added to again.
		point = new GeoPoint(18240000,-49120000);
		overlayitem = new OverlayItem(point, "Producteur 2", "Description du producteur 2");
		
		itemizedOverlay.addOverlay(overlayitem);
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		// No route is drawn, so this answers false to MapActivity's query.
		return false;
	}

	void setTheView(int id) {

		// open() returns an AndroBddAdapter that is kept as the helper, so construction and
		// opening chain here.
		AndroBddAdapter myDbHelper = new AndroBddAdapter(this).open();
		Cursor c = myDbHelper.getProduit(id);
		if (c.moveToFirst()) {
			Bitmap bm = null;
			do {
				productName = (TextView) findViewById(R.id.testviewproduct_name);
				productName.setText(c.getString(1));

				productImage = (ImageView) findViewById(R.id.testviewproduct_img);

				// The download runs on the calling thread, here the main thread from onCreate, so
				// the screen waits until it finishes or fails.
				InputStream is = null;
				try {
					SharedPreferences prefs = this.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
					String serv = prefs.getString("serveur", "http://serveur.example:8080/webMarcheEcolo");
					// Image URL is the serveur preference (or its default) + "/imagesProduits/" +
					// column 3, e.g. base/imagesProduits/carotte.png.
					URL url = new URL(serv + "/imagesProduits/" + c.getString(3));
					URLConnection conn = url.openConnection();
					conn.connect();
					is = conn.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);
					bm = BitmapFactory.decodeStream(bis);
					bis.close();
					is.close();
				} catch (Exception e) {
					Log.i(getClass().getName(), "probleme image");
				} finally {
					// A failed read or decode still closes the stream.
					if (is != null) try { is.close(); } catch (IOException e) { }
				}
				
				// bm is declared outside the loop, so if this row's download fails before
				// decoding, it still holds the previous row's bitmap, or null on the first row.
				productImage.setImageBitmap(bm);
				
				productDescription = (TextView) findViewById(R.id.testviewproduct_description);
				productDescription.setText(c.getString(4));

			} while (c.moveToNext());
		}
		if (c != null && !c.isClosed()) // Always close the cursor
			c.close();
		myDbHelper.close();
		
		productDescription = (TextView) findViewById(R.id.testviewproduct_description);
	}

}
