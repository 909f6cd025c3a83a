/*
 * Keeps the local SQLite catalogue in step with a remote server over HTTP POST. updateBDD sends
 * the caller's timecode, reads the JSON reply and stores it in the static object field.
 * majProduits, majRecettes, majDetailsRecettes, majUnits, majProducteurs and majTimecode then each
 * read one part of that same object, so updateBDD must run first. Each of the five table methods
 * opens the adapter, upserts every array entry and closes it in finally, returning the entry count
 * or 0 on any error. majTopProduit makes its own request and refills the Top table.
 */
package velbeNo.src.bdd;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MajBDD {
	/**
	 * Timecode given by the caller and posted as the ts field by updateBDD.
	 */
	String ts;
	/**
	 * Static, so a reply fetched by one instance is seen by all. It is null until the first
	 * successful updateBDD, and until then every maj method hits an exception and returns 0, or
	 * null for majTimecode.
	 */
	static JSONObject object;
	static JSONObject topProduits;
	AndroBddAdapter myDbHelper;
	SharedPreferences settings;

	public MajBDD(Context con, String timecode, SharedPreferences prefs) {
		ts = timecode;
		myDbHelper = new AndroBddAdapter(con);
		settings = prefs;
	}

	public void updateBDD() {

		// Shut down once the answer is read or has failed, which closes its connection.
		HttpClient httpclient = new DefaultHttpClient();
		try {
			// Server base comes from preferences under the key serveur, with a built-in default,
			// and the endpoint path is appended.
			String url = settings.getString("serveur", "http://server.example:8080/webMarcheEcolo");
			HttpPost httppost = new HttpPost(url + "/updateBDD");

			// ajoute des paramètres POST
			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("ts", ts));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// envoie de la requete et recuperation de reponse JSON
			HttpResponse response = httpclient.execute(httppost);

			// création d'un buffer de lecture de la réponse JSON
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "ISO-8859-1"));
			// readLine drops line breaks, so the reply is joined into one string, which JSON
			// parsing accepts.
			StringBuilder builder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			// The shared reply is replaced only on full success; on any failure the previous
			// value, possibly null, stays.
			object = new JSONObject(builder.toString());
			Log.i(getClass().getName(), "JSON OK");
		} catch (Exception e) { // Si erreur affichage dans la console

			// updateBDD returns nothing, so a failure shows only in the log and in later maj calls
			// returning 0.
			Log.e(getClass().getName(), e.toString());
		} finally {
			// Runs on both paths, so the connection is released even after an exception.
			httpclient.getConnectionManager().shutdown();
		}
	}

	public int majProduits() {
		// Opened before the try so that finally can close it; if open throws, the exception leaves
		// the method.
		myDbHelper.open();
		try {

			JSONArray produits = object.getJSONArray("produits");
			int nbreProduits = produits.length();
			for (int i = 0; i < nbreProduits; i++) {
				JSONObject produit = produits.getJSONObject(i);

				String nom = produit.getString("nom");
				String description = produit.getString("Description");
				// Ids come as strings here and are parsed. A non-numeric value throws, is caught
				// below, and the method returns 0 while the entries already written stay.
				int id = Integer.parseInt(produit.getString("id"));
				int idCat = Integer.parseInt(produit.getString("idCat"));
				String img = produit.getString("img");

				// Inserts with this id or updates the existing row, so repeating a sync does not
				// duplicate products.
				myDbHelper.addProduit(id, nom, idCat, img, description);
			}
			Log.i(getClass().getName(), "Produits ajoutés : " + nbreProduits);
			return nbreProduits;
		} catch (Exception e) { // Si erreur affichage dans la console

			Log.e(getClass().getName(), e.toString());
			// 0 is returned both for an empty array and for a failure part way through.
			return 0;
		} finally {
			myDbHelper.close();
		}
	}

	public int majRecettes() {
		myDbHelper.open();
		try {

			JSONArray recettes = object.getJSONArray("recettes");
			int nbreRecettes = recettes.length();
			for (int i = 0; i < nbreRecettes; i++) {
				JSONObject recette = recettes.getJSONObject(i);

				String nom = recette.getString("nom");
				String description = recette.getString("Description");
				int id = Integer.parseInt(recette.getString("id"));
				// Same parsing as for products; idCat ends up in the Categorie column.
				int idCat = Integer.parseInt(recette.getString("idCat"));
				String img = recette.getString("img");

				myDbHelper.addRecette(id, nom, idCat, img, description);
			}
			Log.i(getClass().getName(), "Recettes ajoutées : " + nbreRecettes);
			return nbreRecettes;
		} catch (Exception e) { // Si erreur affichage dans la console

			Log.e(getClass().getName(), e.toString());
			return 0;
		} finally {
			myDbHelper.close();
		}
	}

	public int majDetailsRecettes() {
		myDbHelper.open();
		try {

			JSONArray details = object.getJSONArray("recettesDetails");
			int nbreDetailsRecettes = details.length();
			for (int i = 0; i < nbreDetailsRecettes; i++) {
				JSONObject detail = details.getJSONObject(i);
				// The keys are IdRecettes and IdProduits, unlike the column names, and getInt also
				// accepts numeric strings.
				int idRecette = detail.getInt("IdRecettes");
				int idProduit = detail.getInt("IdProduits");
				int unite = detail.getInt("unit");
				double qtite = detail.getDouble("qtite");

				// Product comes first, then recipe; the row is matched on that pair.
				myDbHelper.addRecetteDetails(idProduit, idRecette, unite, qtite);
			}
			Log.i(getClass().getName(), "Details recettes ajoutées : " + nbreDetailsRecettes);
			return nbreDetailsRecettes;
		} catch (Exception e) { // Si erreur affichage dans la console

			Log.e(getClass().getName(), e.toString());
			return 0;
		} finally {
			myDbHelper.close();
		}
	}

	public int majUnits() {
		myDbHelper.open();
		try {

			JSONArray units = object.getJSONArray("unites");
			int nbreUnite = units.length();
			for (int i = 0; i < nbreUnite; i++) {
				JSONObject unite = units.getJSONObject(i);
				int id = unite.getInt("id");
				String nom = unite.getString("Nom");

				myDbHelper.addUnit(id, nom);
			}
			Log.i(getClass().getName(), "Unités ajoutées : " + nbreUnite);
			return nbreUnite;
		} catch (Exception e) { // Si erreur affichage dans la console

			Log.e(getClass().getName(), e.toString());
			return 0;
		} finally {
			myDbHelper.close();
		}
	}

	public int majProducteurs() {
		myDbHelper.open();
		try {

			JSONArray producteurs = object.getJSONArray("producteurs");
			int nbreProducteur = producteurs.length();
			for (int i = 0; i < nbreProducteur; i++) {
				JSONObject producteur = producteurs.getJSONObject(i);
				int id = producteur.getInt("id");
				String nom = producteur.getString("nom");
				String adresse = producteur.getString("adresse");
				// Autoboxed to Double because addProducteur takes Double.
				Double lat = producteur.getDouble("lat");
				Double lon = producteur.getDouble("lon");

				myDbHelper.addProducteur(id, lat, lon, nom, adresse);
			}
			Log.i(getClass().getName(), "Producteurs ajoutés : " + nbreProducteur);
			return nbreProducteur;
		} catch (Exception e) { // Si erreur affichage dans la console

			Log.e(getClass().getName(), e.toString());
			return 0;
		} finally {
			myDbHelper.close();
		}
	}

	public String majTimecode() {
		try {
			// Only reads the shared reply; returns null when the reply or its ts key is missing.
			String timecode = object.getString("ts");
			Log.i(getClass().getName(), "Mise à jour timecode : " + timecode);
			return timecode;
		} catch (Exception e) { // Si erreur affichage dans la console

			Log.e(getClass().getName(), e.toString());
			return null;
		}
	}

	public int majTopProduit() {
		myDbHelper.open();
		// Top is emptied first because addTop does a plain insert on _id. If the request or
		// parsing then fails, the table stays empty or partly filled.
		myDbHelper.dropTopProduits();
		String url = settings.getString("serveur", "http://server.example:8080/webMarcheEcolo");

		// Defaults to 10 and is sent as a string.
		int precision = settings.getInt("precision", 10);
		Log.i(getClass().getName(), "Precision : " + precision);

		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httppost = new HttpPost(url + "/getTopProduits");

			// ajoute des paramètres POST
			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			// mois, lat and lon are fixed values here, not read from preferences.
			nameValuePairs.add(new BasicNameValuePair("mois", "4"));
			nameValuePairs.add(new BasicNameValuePair("lat", "47.48"));
			nameValuePairs.add(new BasicNameValuePair("lon", "-0.51"));
			nameValuePairs.add(new BasicNameValuePair("precision", String.valueOf(precision)));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// envoie de la requete et recuperation de reponse JSON
			HttpResponse response = httpclient.execute(httppost);

			// création d'un buffer de lecture de la réponse JSON
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "ISO-8859-1"));
			StringBuilder builder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			// Kept in the static field but used only right below.
			topProduits = new JSONObject(builder.toString());

			JSONArray topProduit = topProduits.getJSONArray("produits");
			int nbreTopProduit = topProduit.length();
			for (int i = 0; i < nbreTopProduit; i++) {
				JSONObject produit = topProduit.getJSONObject(i);
				int id = produit.getInt("id");
				int note = produit.getInt("note");

				// After the clear above, a duplicate id within one reply makes
				// SQLiteDatabase.insert return -1 rather than throw.
				myDbHelper.addTop(id, note);
			}
			Log.i(getClass().getName(), "Top produits : " + nbreTopProduit);
			return nbreTopProduit;
		} catch (Exception e) { // Si erreur affichage dans la console

			Log.e(getClass().getName(), e.toString());
		} finally {
			// Runs on every path, including the early return, so both the HTTP connection and the
			// database are closed.
			httpclient.getConnectionManager().shutdown();
			myDbHelper.close();
		}
		// Reached only after an exception.
		return 0;
	}
}
