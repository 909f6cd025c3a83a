/*
 * Shows one recipe, selected by RecettesController.id_product, with its ingredients, and loads the
 * recipe image from a server in the background. onCreate builds the database adapter, then
 * setTheView fills name, description and rating from getRecette. It builds the ingredient list
 * from getIngredients plus one getProduit lookup per ingredient. For each recipe row, setTheView
 * stores the image name in img and starts a thread whose run method downloads and decodes it into
 * image, then messages handler, which sets the bitmap on the main thread. Tapping an ingredient
 * opens its product in the LegumesController group and switches the tab host to tab 0.
 */
package velbeNo.src.Recettes;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import velbeNo.src.VelbeNo;
import velbeNo.src.Helper.Utility;
import velbeNo.src.Legumes.LegumesController;
import velbeNo.src.Legumes.LegumesModelProduct;
import velbeNo.src.R;
import velbeNo.src.bdd.AndroBddAdapter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class RecettesModelProduct extends Activity implements Runnable
{	
	/**
	 * Image file name from column 3 of the recipe row; written by setTheView just before each
	 * worker thread starts, and read in run.
	 */
	private String img;
	private ListView listTest;
	AndroBddAdapter myDbHelper;
	TextView productName;
	TextView productDescription;
	ImageView productImage;
	ImageView productRate;
	
	/**
	 * Written by the worker thread in run and read by handler once its message arrives; stays null
	 * if the download or decode fails, so the view gets no bitmap.
	 */
	Bitmap image = null;
	Thread thread;
	/**
	 * Created when the activity instance is constructed on the main thread, so handleMessage runs
	 * there and may touch views.
	 */
	private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
        	productImage =  (ImageView) findViewById(R.id.recettes_viewproduct_img);
			productImage.setImageBitmap(image);	
        }
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		myDbHelper = new AndroBddAdapter(this);
		setContentView(R.layout.recettesviewproduct);
		
		// setTheView assigns listTest, so it must run before the ingredient click listener is
		// attached.
		setTheView(RecettesController.id_product);
	
		Button b = (Button) findViewById(R.id.recettes_button_back);
		b.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Back is routed to the RecettesController group whose LocalActivityManager
				// started this activity, instead of finishing this activity.
				RecettesController.group.onBackPressed();
			}
		});
				
		listTest.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
					
				// The ingredient's product id, stored as text under idProd, becomes
				// LegumesController.id_product before LegumesModelProduct is started in that
				// group.
				LegumesController.id_product = Integer.parseInt(((HashMap<String, String>)(arg0.getItemAtPosition(position))).get("idProd").toString());				
				Intent intent = new Intent(getApplicationContext(), LegumesModelProduct.class);
	    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
				
				View v = LegumesController.group.getLocalActivityManager().startActivity("LegumesModelProduct", intent).getDecorView();
				LegumesController.group.replaceView(v);	
				
				// The product view is swapped into the other group first; only then is tab 0 of
				// the tab host selected.
				VelbeNo.tabHost.setCurrentTab(0);
			}

		});

	}

	void setTheView(int id)
	{
		myDbHelper.open();
		Cursor c;		
		c = myDbHelper.getRecette(id);
		
		listTest = (ListView) findViewById(R.id.recettes_viewproduct_ingredients);
		
		
		// Each recipe row overwrites the same views and the img field, and starts its own download
		// thread.
		if (c.moveToFirst())
		{							
			do
			{
				img = c.getString(3);
				thread = new Thread(this);
				thread.start();	
				
				productName = (TextView) findViewById(R.id.recettes_viewproduct_name);
				productName.setText(c.getString(1));
				
				productDescription = (TextView) findViewById(R.id.recettes_viewproduct_description);
				// Column 4 is parsed as HTML, so tags in the stored description render as styled
				// text.
				productDescription.setText(Html.fromHtml(c.getString(4)));
		
				productRate = (ImageView) findViewById(R.id.recettes_imgstar);
				int idImgStar = getResources().getIdentifier( "velbeNo.src:drawable/stars_" + 4, null, null);			
				productRate.setImageResource(idImgStar);
				
			} while (c.moveToNext());
		}
		if (c != null && !c.isClosed()) // Always close the cursor
			c.close();
		
		
		
		c = myDbHelper.getIngredients(id);		
		ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
		
		// Ingredient columns used here: 1 is the product id and 3 is the quantity text.
		if (c.moveToFirst())
		{
			do
			{
				Cursor c2 = myDbHelper.getProduit(c.getInt(1));
				HashMap<String, String> map = new HashMap<String, String>();
				// If no product row matches, the map gets no Nom key and the row carries only its
				// quantity and rating.
				if (c2.moveToFirst())
				{
					map.put("Nom", c2.getString(1));
				}
				map.put("qtite", c.getString(3));			
				map.put("idProd", c.getInt(1)+"");	
				
				int idImgStar = getResources().getIdentifier( "velbeNo.src:drawable/stars_" + 4, null, null);			
				map.put("rate", String.valueOf(idImgStar));
				
				mylist.add(map);
				
				// Each per-ingredient cursor is closed inside the loop, so only one is open at a
				// time.
				c2.close();
			} while (c.moveToNext());
			
		}
		if (c != null && !c.isClosed()) // Always close the cursor
			c.close();
		
		SimpleAdapter mSchedule = new SimpleAdapter (this.getBaseContext(), mylist, R.layout.affichagerecette,
		    	new String[] {"Nom", "qtite", "rate"}, new int[] {R.id.ingredient_nom, R.id.ingredient_qtite, R.id.ingredients_imgstar});
		Log.i(getClass().getName(), "Ok, simpleadaptater");
		listTest = (ListView) findViewById(R.id.recettes_viewproduct_ingredients);
		listTest.setAdapter(mSchedule);	
		Utility.setListViewHeightBasedOnChildren(listTest);
		// The adapter stays open through the recipe, ingredient and product queries and is closed
		// only after the ingredient list is bound.
		myDbHelper.close();
	}

	public void run()
    {
		// Each download uses a new thread, so prepare is called once per thread.
		Looper.prepare();		//For Preparing Message Pool for the child Thread
		
        InputStream is = null;
        try
        {
        	SharedPreferences prefs = this.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        	// The server base comes from the serveur preference, with a built-in default; the
        	// image path is base + "/imagesProduits/" + img, e.g. base/imagesProduits/tarte.jpg.
        	String serv = prefs.getString("serveur", "http://serveur.example:8080/webMarcheEcolo");
        	URL url = new URL(serv + "/imagesProduits/" + img);
        	URLConnection conn = url.openConnection();
        	conn.connect();
        	is = conn.getInputStream();
        	BufferedInputStream bis = new BufferedInputStream(is);
        	image = BitmapFactory.decodeStream(bis);
        	bis.close();
        	is.close();
        }
        catch (Exception e)
        {
        	Log.i(getClass().getName(), "probleme recette image");
        }
        finally
        {
        	// A failed read or decode still closes the stream.
        	if (is != null) try { is.close(); } catch (IOException e) { }
        }
        if(image != null)
        	Log.i(getClass().getName(), "ok recette Image");
        // Sent after success or failure alike, so the handler sets whatever image holds, possibly
        // null.
        handler.sendEmptyMessage(0);
    }
	
}
