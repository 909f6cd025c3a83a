/*
 * Shows recipes as a filterable list inside the RecettesController activity group. onCreate fills
 * the list with every recipe, the button refills it from the text field, and tapping a row stores
 * its id in RecettesController.id_product before starting RecettesModelProduct and swapping its
 * view into the group. fillTheList opens a fresh database adapter on each call and turns each
 * cursor row into a map keyed for SimpleAdapter. It closes both cursor and adapter before binding
 * the list.
 */
package velbeNo.src.Recettes;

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

public class RecettesModelList extends Activity {
	private ListView listTest;
	AndroBddAdapter myDbHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recettesviewlist);

		// Must run before the item listener is attached below, because fillTheList is what assigns
		// listTest.
		fillTheList("");

		Button b = (Button) findViewById(R.id.recettes_button_send);
		final TextView t = (TextView) findViewById(R.id.recettes_autocompletion);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fillTheList(t.getText().toString());
			}
		});

		listTest.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {

				// The row map's "id" holds column 0 as text; it is parsed back to an int and
				// shared through the static field that RecettesModelProduct reads in its onCreate.
				RecettesController.id_product = Integer
						.parseInt(((HashMap<String, String>) (arg0
								.getItemAtPosition(position))).get("id")
								.toString());
				Intent intent = new Intent(getApplicationContext(),
						RecettesModelProduct.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// The product screen is started through the group's LocalActivityManager and its
				// decor view replaces the group's content, rather than being launched as a
				// separate activity.
				View v = RecettesController.group.getLocalActivityManager()
						.startActivity("RecettesModelProduct", intent).getDecorView();
				RecettesController.group.replaceView(v);
			}
		});
	}

	void fillTheList(String pattern) {
		listTest = (ListView) findViewById(R.id.recettes_listview);

		ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
		myDbHelper = new AndroBddAdapter(this);
		myDbHelper.open();
		Cursor c;
		// A blank or whitespace-only pattern, such as "  ", lists all recipes; anything else goes
		// through getListRecettes.
		if (pattern.trim().length() == 0)
			c = myDbHelper.getAllRecettes();
		else
			c = myDbHelper.getListRecettes(pattern);

		if (c.moveToFirst()) {
			do {

				HashMap<String, String> map = new HashMap<String, String>();

				map.put("titre", c.getString(1));
				// Column 2 is a category suffix: "x" resolves
				// velbeNo.src:drawable/recettes_cat_x. getIdentifier returns 0 when no such
				// drawable exists.
				int id = getResources().getIdentifier(
						"velbeNo.src:drawable/recettes_cat_"
								+ c.getString(2), null, null);
				String mPath = String.valueOf(id);
				map.put("img", mPath);

				// Every row gets the same stars_4 drawable as its rating image, whatever the
				// recipe.
				id = getResources().getIdentifier(
						"velbeNo.src:drawable/stars_" + 4, null, null);

				mPath = String.valueOf(id);
				map.put("rate", mPath);
				map.put("id", c.getString(0));

				mylist.add(map);

			} while (c.moveToNext());
		}

		if (c != null && !c.isClosed()) // Always close the cursor
			c.close();
		myDbHelper.close();

		// The keys img, titre and rate bind in order to R.id.img, R.id.titre and R.id.imgStar; img
		// and rate hold resource ids as strings.
		SimpleAdapter mSchedule = new SimpleAdapter(this.getBaseContext(),
				mylist, R.layout.affichageitem, new String[] { "img", "titre",
						"rate" }, new int[] { R.id.img, R.id.titre,
						R.id.imgStar });
		listTest.setAdapter(mSchedule);
	}
}
