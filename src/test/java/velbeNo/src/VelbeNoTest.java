package velbeNo.src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabWidget;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import velbeNo.src.bdd.AndroBddAdapter;

public class VelbeNoTest extends AppTest {

	@Test
	public void startShowsThreeTabsAndClosesSyncDialogWhenNoServerAnswers() throws Exception {
		serveur(null);
		ActivityController<VelbeNo> controller = Robolectric.buildActivity(VelbeNo.class).create();
		ProgressDialog sync = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals("Mise à jour de la BDD", shadowOf(sync).getMessage());
		VelbeNo app = controller.start().postCreate(null).resume().visible().get();
		TabWidget tabs = app.getTabHost().getTabWidget();
		assertEquals(3, tabs.getTabCount());
		for (int i = 0; i < 3; i++)
			assertNotNull(((ImageView) tabs.getChildTabViewAt(i).findViewById(android.R.id.icon)).getDrawable());
		await(() -> !sync.isShowing());
		assertEquals("Mise à jour terminée", shadowOf(sync).getMessage());
		assertEquals("legumes", app.getTabHost().getCurrentTabTag());
	}

	/** A copy of the server's data, for a test that changes it. */
	static Path data() throws Exception {
		Path data = Files.createTempFile("donnees", ".tsv");
		Files.copy(DATA, data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		return data;
	}

	static void append(Path data, String line) throws Exception {
		Files.write(data, (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
	}

	@Test
	public void syncFillsTablesAndNextStartGetsOnlyNewerRows() throws Exception {
		Path data = data();
		serveur(data);
		start();
		assertEquals(Arrays.asList("1|Carottes|1|carottes_56", "2|Tomates|1|tomates_56", "3|Pommes|2|pomme_56", "4|Poireaux|1|poireaux_56", "5|Fraises|2|fraise_56"),
				rows("SELECT _id, Nom, IdCategorie, Image FROM Produits ORDER BY _id"));
		assertEquals(Arrays.asList("12|Tarte aux pommes|3", "28|Soupe de poireaux|1"), rows("SELECT _id, Nom, Categorie FROM Recettes ORDER BY _id"));
		assertEquals(Arrays.asList("12|3|2|0.5", "28|1|1|2", "28|4|1|3"), rows("SELECT * FROM RecettesDetails ORDER BY IdRecette, IdProduit"));
		assertEquals(Arrays.asList("1|pièce", "2|kg"), rows("SELECT * FROM Unites ORDER BY _id"));
		assertEquals(Arrays.asList("1|47.43|-0.53|Ferme du Layon|Les Ponts-de-Cé", "2|47.22|-1.55|Maraîchers nantais|Nantes"),
				rows("SELECT * FROM Producteurs ORDER BY _id"));
		String ts = new String(Files.readAllBytes(new File(context().getFilesDir(), "timecode").toPath()));
		assertTrue(ts, ts.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		// An old row changed without a new time does not come again; newer rows update or add.
		Files.write(data, new String(Files.readAllBytes(data), StandardCharsets.UTF_8).replace("nom=Carottes", "nom=Carottes jaunes").getBytes(StandardCharsets.UTF_8));
		append(data, "produits\t2999-01-01 00:00:00\tid=2\tnom=Tomates cerises\tDescription=Petites.\tidCat=1\timg=tomates_56\tsaison=7\tproducteur=2");
		append(data, "produits\t2999-01-01 00:00:00\tid=6\tnom=Navets\tDescription=Racine.\tidCat=1\timg=navet_56\tsaison=11\tproducteur=1");
		start();
		assertEquals(Arrays.asList("1|Carottes", "2|Tomates cerises", "3|Pommes", "4|Poireaux", "5|Fraises", "6|Navets"),
				rows("SELECT _id, Nom FROM Produits ORDER BY _id"));
	}

	@Test
	public void topProductsFollowTheDefaultPrecision() throws Exception {
		serveur(DATA);
		start();
		// In season in April, 5 less one a 10 km from (47.48, -0.51): producer 1 is 6 km away, 2 is 83 km.
		assertEquals(Arrays.asList("1|5", "3|5", "4|0", "5|5"), rows("SELECT _id, note FROM Top ORDER BY _id"));
	}

	@Test
	public void positionComesFromLastKnownLocationThenFromLaterFixes() throws Exception {
		serveur(null);
		start();
		assertEquals(47.48f, prefs().getFloat("lat", 0), 0.0001);
		assertEquals(-0.51f, prefs().getFloat("lon", 0), 0.0001);
		LocationManager lm = context().getSystemService(LocationManager.class);
		for (String provider : lm.getAllProviders()) {
			Location fix = new Location(provider);
			fix.setLatitude(48.1);
			fix.setLongitude(-1.68);
			shadowOf(lm).simulateLocation(fix);
		}
		await(() -> prefs().getFloat("lat", 0) == 48.1f && prefs().getFloat("lon", 0) == -1.68f);
	}

	@Test
	public void syncEndsAndStoresItsTimeWithoutALastLocationOrAnyProvider() throws Exception {
		serveur(DATA);
		File timecode = new File(context().getFilesDir(), "timecode");
		launch();
		assertTrue(timecode.delete());
		LocationManager lm = context().getSystemService(LocationManager.class);
		for (String provider : lm.getAllProviders())
			shadowOf(lm).setProviderEnabled(provider, false);
		launch();
		assertTrue(timecode.exists());
	}

	@Test
	public void dropTableEmptiesTablesThenSyncsFromScratch() throws Exception {
		serveur(DATA);
		VelbeNo app = start();
		AndroBddAdapter db = new AndroBddAdapter(app).open();
		db.addProduit(99, "Local", 1, "default_56", "");
		db.close();
		menu(app, R.id.drop_table);
		assertEquals(Arrays.asList("1", "2", "3", "4", "5"), rows("SELECT _id FROM Produits ORDER BY _id"));
	}

	@Test
	public void refreshTableRunsANewSync() throws Exception {
		Path data = data();
		serveur(data);
		VelbeNo app = start();
		append(data, "recettes\t2999-01-01 00:00:00\tid=30\tnom=Salade\tDescription=Laver.\tidCat=2\timg=default_56");
		menu(app, R.id.refresh_table);
		assertEquals(Arrays.asList("12", "28", "30"), rows("SELECT _id FROM Recettes ORDER BY _id"));
	}

	/** Picks the menu item, writes text in its dialog's field, presses a button; gives the text shown. */
	static String dialog(VelbeNo app, int id, String text, int button) {
		shadowOf((Activity) app).clickMenuItem(id);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(alert).getView();
		String shown = input.getText().toString();
		input.setText(text);
		alert.getButton(button).performClick();
		await(() -> !alert.isShowing());
		return shown;
	}

	@Test
	public void selectServerShowsTheAddressAndStoresItTrimmedUnlessCancelled() throws Exception {
		serveur(null);
		VelbeNo app = start();
		prefs().edit().remove("serveur").commit();
		assertEquals(VelbeNo.DEFAULT_SERVER, dialog(app, R.id.select_server, " http://127.0.0.1:9/webMarcheEcolo ", DialogInterface.BUTTON_POSITIVE));
		assertEquals("http://127.0.0.1:9/webMarcheEcolo", prefs().getString("serveur", null));
		assertEquals("http://127.0.0.1:9/webMarcheEcolo", dialog(app, R.id.select_server, "http://autre", DialogInterface.BUTTON_NEGATIVE));
		assertEquals("http://127.0.0.1:9/webMarcheEcolo", prefs().getString("serveur", null));
	}

	@Test
	public void selectPrecisionStoresDigitsAndTheNextSyncUsesThem() throws Exception {
		serveur(DATA);
		VelbeNo app = start();
		assertEquals("5", dialog(app, R.id.select_precision, "100", DialogInterface.BUTTON_POSITIVE));
		assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getInputType());
		assertEquals(100, prefs().getInt("precision", 0));
		dialog(app, R.id.select_precision, "", DialogInterface.BUTTON_POSITIVE);
		assertEquals(100, prefs().getInt("precision", 0));
		menu(app, R.id.refresh_table);
		assertEquals(Arrays.asList("1|5", "3|5", "4|5", "5|5"), rows("SELECT _id, note FROM Top ORDER BY _id"));
	}
}
