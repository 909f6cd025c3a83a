package velbeNo.src.Legumes;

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

/**
 * Product list for the Légumes tab: the top products with their stars, or the products whose name
 * holds the searched text. A tap opens the product inside LegumesController's group.
 */
public class LegumesModelList extends Activity {
	private ListView listTest;
	AndroBddAdapter myDbHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.legumesviewlist);

		// An empty pattern lists table Top.
		fillTheList("");

		Button b = (Button) findViewById(R.id.legumes_button_send);
		final TextView t = (TextView) findViewById(R.id.legumes_editText);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fillTheList(t.getText().toString());
			}
		});

		listTest.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				// Set before startActivity, because LegumesModelProduct reads id_product in its
				// onCreate.
				LegumesController.id_product = Integer.parseInt(((HashMap<String, String>) (arg0.getItemAtPosition(position))).get("id").toString());
				Intent intent = new Intent(getApplicationContext(), LegumesModelProduct.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				View v = LegumesController.group.getLocalActivityManager().startActivity("LegumesModelProduct", intent).getDecorView();
				LegumesController.group.replaceView(v);
			}
		});
	}

	/**
	 * A blank pattern lists the rows of table Top, each with the stars of its note, under
	 * str_topdix. Otherwise getListProduits filters by the pattern, under str_resultat, or
	 * str_noresult when nothing matches.
	 */
	void fillTheList(String pattern) {
		listTest = (ListView) findViewById(R.id.legumes_listview);
		TextView title = (TextView) findViewById(R.id.legumes_list_textView);

		ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
		myDbHelper = new AndroBddAdapter(this);
		myDbHelper.open();
		String[] from = { "img", "titre" };
		int[] to = { R.id.img, R.id.titre };
		if (pattern.trim().length() == 0) {
			Cursor c = myDbHelper.getTop();
			if (c.moveToFirst()) {
				do {
					// Column 0 of a Top row is the product id and column 1 its note.
					Cursor c2 = myDbHelper.getProduit(c.getInt(0));
					if (c2.moveToFirst()) {
						HashMap<String, String> map = item(c2);
						int id = getResources().getIdentifier("velbeNo.src:drawable/stars_" + c.getInt(1), null, null);
						map.put("rate", String.valueOf(id));
						mylist.add(map);
					}
					c2.close();
				} while (c.moveToNext());
			}
			c.close();
			title.setText(R.string.str_topdix);
			from = new String[] { "img", "titre", "rate" };
			to = new int[] { R.id.img, R.id.titre, R.id.imgStar };
		} else {
			Cursor c = myDbHelper.getListProduits(pattern);
			if (c.moveToFirst()) {
				do {
					mylist.add(item(c));
				} while (c.moveToNext());
			}
			c.close();
			title.setText(mylist.isEmpty() ? R.string.str_noresult : R.string.str_resultat);
		}
		myDbHelper.close();

		SimpleAdapter mSchedule = new SimpleAdapter(this.getBaseContext(), mylist, R.layout.affichageitem, from, to);
		listTest.setAdapter(mSchedule);
	}

	/**
	 * The row of a Produits cursor: its name, its image's drawable id and its id.
	 */
	private HashMap<String, String> item(Cursor c) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("titre", c.getString(1));
		int id = getResources().getIdentifier("velbeNo.src:drawable/" + c.getString(3), null, null);
		map.put("img", String.valueOf(id));
		map.put("id", c.getString(0));
		return map;
	}
}
