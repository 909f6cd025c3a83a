/*
 * Lists products from the local database, filtered by the text field, inside the TestController
 * group. The helper is created with the activity and must be opened before each fillTheList call,
 * which closes it when done. onCreate opens it for the first fill, and the button handler reopens
 * it before each refill. Tapping a row stores its id in TestController.id_product and swaps a
 * TestModelProduct view into the group.
 */
package velbeNo.src.Test;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import velbeNo.src.R;
import velbeNo.src.bdd.AndroBddAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class TestModelList extends Activity {
	private ListView listTest;
	AndroBddAdapter myDbHelper = new AndroBddAdapter(this);	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.testviewlist);
		
		myDbHelper.open();
		// fillTheList assigns listTest, so the click listener below depends on this call coming
		// first.
		fillTheList("");
				
		Button b = (Button)findViewById(R.id.ButtonEnvoyer);
		final TextView t = (TextView)findViewById(R.id.autocompletion);
        b.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	// Reopened here because fillTheList closes the helper at the end of every call.
            	myDbHelper.open();
            	fillTheList(t.getText().toString());
            }
        });
        
        
        listTest.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	   public void onItemClick(AdapterView<?> arg0, View arg1,int position,long id)
               {
        		// The "id" entry is column 0 as text; TestModelProduct reads the parsed value from
        		// TestController.id_product in its onCreate.
        		TestController.id_product = Integer.parseInt(((HashMap<String, String>)(arg0.getItemAtPosition(position))).get("id").toString());
        		Intent intent = new Intent(getApplicationContext(), TestModelProduct.class);
        		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				View v = TestController.group.getLocalActivityManager().startActivity("TestViewProduct", intent).getDecorView();
                TestController.group.replaceView(v);
               }	
        	    });
        
        myDbHelper.close();
	}
	
	
	void fillTheList(String pattern)
	{
		listTest = (ListView) findViewById(R.id.listviewperso);
		

		ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();

		Cursor c;
		// Whitespace-only input such as "  " uses getAll; anything else is filtered through
		// getListProduits.
		if (pattern.trim().length() == 0)
			  c = myDbHelper.getAll();
		else
			  c = myDbHelper.getListProduits(pattern);

		if (c.moveToFirst()) {
			do {

				HashMap<String, String> map = new HashMap<String, String>();

				map.put("titre", c.getString(1));
				// Stored in the map but not shown, since the adapter below binds only img and
				// titre.
				map.put("description", c.getString(4));			
				// Column 3 names the drawable: "abc" resolves velbeNo.src:drawable/abc, and
				// the id is 0 if absent. The id is stored as a string so SimpleAdapter binds it as
				// a resource.
				int id = getResources().getIdentifier(
						"velbeNo.src:drawable/" + c.getString(3), null,
						null);
				String mPath = String.valueOf(id);
				map.put("img", mPath);
				map.put("id", c.getString(0));
				mylist.add(map);
			} while (c.moveToNext());
		}

		if (c != null && !c.isClosed()) // Always close the cursor
			c.close();
		
		myDbHelper.close();
		 
		// Uses the same row layout as the recipe list, without the rating column.
		SimpleAdapter mSchedule = new SimpleAdapter (this.getBaseContext(), mylist, R.layout.affichageitem,
		    	new String[] {"img", "titre"}, new int[] {R.id.img, R.id.titre});
		listTest.setAdapter(mSchedule);
	}
}
