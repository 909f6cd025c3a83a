package velbeNo.src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.function.Supplier;

import velbeNo.src.Legumes.LegumesController;
import velbeNo.src.Recettes.RecettesController;
import velbeNo.src.Test.TestController;

public class TabsTest extends AppTest {

	@Before
	public void startApp() throws Exception {
		serveur(DATA);
		start();
	}

	/** Shows a tab and waits for its controller's list. */
	static Activity tab(int index, Supplier<Activity> group, int list) {
		VelbeNo.tabHost.setCurrentTab(index);
		await(() -> group.get() != null && find(group.get(), list) != null);
		return group.get();
	}

	/** A view of the activity that a tab's group shows: the group's own lookups stop at it. */
	static <T extends View> T find(Activity group, int id) {
		ViewGroup content = group.findViewById(android.R.id.content);
		return content.getChildCount() == 0 ? null : content.getChildAt(0).findViewById(id);
	}

	static ListView search(Activity group, int field, int button, String text, int list) {
		((TextView) find(group, field)).setText(text);
		find(group, button).performClick();
		return find(group, list);
	}

	static String text(Activity group, int id) {
		return ((TextView) find(group, id)).getText().toString();
	}

	static Bitmap bitmap(Activity group, int id) {
		BitmapDrawable image = (BitmapDrawable) ((ImageView) find(group, id)).getDrawable();
		return image == null ? null : image.getBitmap();
	}

	/** The title and address of each marker of a map's first overlay. */
	static String markers(Activity group, int map) {
		ItemizedOverlay<?> overlay = (ItemizedOverlay<?>) ((MapView) find(group, map)).getOverlays().get(0);
		String markers = "";
		for (int i = 0; i < overlay.size(); i++) {
			OverlayItem item = overlay.getItem(i);
			markers += item.getTitle() + "|" + item.getSnippet() + "|" + item.getPoint().getLatitudeE6() + "|" + item.getPoint().getLongitudeE6() + ";";
		}
		return markers;
	}

	@Test
	public void legumesListsTopOrFoundProductsAndOpensTheSheetWithAMarkerPerProducer() {
		Activity legumes = tab(0, () -> LegumesController.group, R.id.legumes_listview);
		ListView list = search(legumes, R.id.legumes_editText, R.id.legumes_button_send, " ", R.id.legumes_listview);
		assertEquals(legumes.getString(R.string.str_topdix), text(legumes, R.id.legumes_list_textView));
		assertEquals(Arrays.asList("Carottes", "Pommes", "Poireaux", "Fraises"), column(list, "titre"));
		assertEquals(Arrays.asList("" + R.drawable.stars_5, "" + R.drawable.stars_5, "" + R.drawable.stars_0, "" + R.drawable.stars_5), column(list, "rate"));

		list = search(legumes, R.id.legumes_editText, R.id.legumes_button_send, "om", R.id.legumes_listview);
		assertEquals(legumes.getString(R.string.str_resultat), text(legumes, R.id.legumes_list_textView));
		assertEquals(Arrays.asList("Tomates", "Pommes"), column(list, "titre"));
		assertEquals(Arrays.asList("" + R.drawable.tomates_56, "" + R.drawable.pomme_56), column(list, "img"));

		tap(list, 1);
		assertEquals("Pommes", text(legumes, R.id.legumes_viewproduct_name));
		assertEquals("Fruit du verger, à croquer ou à cuire.", text(legumes, R.id.legumes_viewproduct_description));
		assertNotNull(bitmap(legumes, R.id.legumes_viewproduct_img));
		assertNotNull(bitmap(legumes, R.id.legumes_imgstar));
		assertEquals("Ferme du Layon|Les Ponts-de-Cé|47430000|-530000;Maraîchers nantais|Nantes|47220000|-1550000;",
				markers(legumes, R.id.legumes_mapview));

		find(legumes, R.id.legumes_button_back).performClick();
		assertNull(find(legumes, R.id.legumes_viewproduct_name));
		assertEquals(Arrays.asList("Tomates", "Pommes"), column(find(legumes, R.id.legumes_listview), "titre"));
	}

	@Test
	public void legumesSearchWithoutMatchSaysSo() {
		Activity legumes = tab(0, () -> LegumesController.group, R.id.legumes_listview);
		ListView list = search(legumes, R.id.legumes_editText, R.id.legumes_button_send, "zz", R.id.legumes_listview);
		assertEquals(legumes.getString(R.string.str_noresult), text(legumes, R.id.legumes_list_textView));
		assertEquals(0, list.getCount());
	}

	@Test
	public void recettesListsAndSearchesRecipesAndOpensTheSheetWithItsIngredients() {
		Activity recettes = tab(1, () -> RecettesController.group, R.id.recettes_listview);
		ListView list = find(recettes, R.id.recettes_listview);
		assertEquals(Arrays.asList("Tarte aux pommes", "Soupe de poireaux"), column(list, "titre"));
		assertEquals(Arrays.asList("" + R.drawable.recettes_cat_3, "" + R.drawable.recettes_cat_1), column(list, "img"));

		list = search(recettes, R.id.recettes_autocompletion, R.id.recettes_button_send, "poir", R.id.recettes_listview);
		assertEquals(Arrays.asList("Soupe de poireaux"), column(list, "titre"));
		tap(list, 0);
		assertEquals("Soupe de poireaux", text(recettes, R.id.recettes_viewproduct_name));
		assertEquals("Émincer les poireaux et les carottes, puis cuire 30 minutes.", text(recettes, R.id.recettes_viewproduct_description).trim());
		ListView ingredients = find(recettes, R.id.recettes_viewproduct_ingredients);
		assertEquals(Arrays.asList("Poireaux", "Carottes"), column(ingredients, "Nom"));
		assertEquals(Arrays.asList("3", "2"), column(ingredients, "qtite"));
		await(() -> bitmap(recettes, R.id.recettes_viewproduct_img) != null);

		find(recettes, R.id.recettes_button_back).performClick();
		assertNull(find(recettes, R.id.recettes_viewproduct_name));
		assertNotNull(find(recettes, R.id.recettes_listview));
	}

	@Test
	public void anIngredientOpensItsProductInTheLegumesTab() {
		Activity recettes = tab(1, () -> RecettesController.group, R.id.recettes_listview);
		tap(search(recettes, R.id.recettes_autocompletion, R.id.recettes_button_send, "poir", R.id.recettes_listview), 0);
		tap(find(recettes, R.id.recettes_viewproduct_ingredients), 1);
		assertEquals(0, VelbeNo.tabHost.getCurrentTab());
		assertEquals("Carottes", text(LegumesController.group, R.id.legumes_viewproduct_name));
	}

	@Test
	public void testTabListsAndSearchesProductsAndOpensTheSheetWithTwoMarkers() {
		Activity test = tab(2, () -> TestController.group, R.id.listviewperso);
		ListView list = find(test, R.id.listviewperso);
		assertEquals(Arrays.asList("Carottes", "Tomates", "Pommes", "Poireaux", "Fraises"), column(list, "titre"));
		list = search(test, R.id.autocompletion, R.id.ButtonEnvoyer, "Fraise", R.id.listviewperso);
		assertEquals(Arrays.asList("Fraises"), column(list, "titre"));

		tap(list, 0);
		assertEquals("Fraises", text(test, R.id.testviewproduct_name));
		assertEquals("Petits fruits rouges du printemps.", text(test, R.id.testviewproduct_description));
		assertNotNull(bitmap(test, R.id.testviewproduct_img));
		assertEquals("Producteur 1|Description du producteur 1|19240000|-99120000;Producteur 2|Description du producteur 2|18240000|-49120000;",
				markers(test, R.id.test_mapview));
	}

	@Test
	public void aSheetOpensWithAnEmptyImageWhenTheServerIsGone() {
		Activity test = tab(2, () -> TestController.group, R.id.listviewperso);
		server.stop(0);
		tap(find(test, R.id.listviewperso), 0);
		assertEquals("Carottes", text(test, R.id.testviewproduct_name));
		assertNull(bitmap(test, R.id.testviewproduct_img));
	}
}
