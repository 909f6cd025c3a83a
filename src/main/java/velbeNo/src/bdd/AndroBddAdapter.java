package velbeNo.src.bdd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Wrapper around the VelbeNoDB SQLite database. open() must be called before any query or add
 * method, because mDb is only set there. Cursors returned here belong to the caller, who must
 * close them.
 */
public class AndroBddAdapter {

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Database creation sql statement
	 */
	private static final String DATABASE_CREATE_PRODUITS = "CREATE TABLE Produits" + " (_id INTEGER primary key autoincrement," + " Nom VARCHAR(100),"
			+ " IdCategorie INTEGER," + " Image VARCHAR(100)," + " Description VARCHAR(1000))";

	private static final String DATABASE_CREATE_RECETTES = "CREATE TABLE Recettes" + " (_id INTEGER primary key autoincrement," + " Nom VARCHAR(100),"
			+ " Categorie INTEGER," + " Image VARCHAR(100)," + " Description VARCHAR(1000))";

	/**
	 * RecettesDetails has no primary key. Only the check in addRecetteDetails keeps each
	 * (IdRecette, IdProduit) pair unique.
	 */
	private static final String DATABASE_CREATE_RECETTESDETAILS = "CREATE TABLE RecettesDetails" + " (IdRecette INTEGER," + " IdProduit INTEGER," + " Unit INTEGER," + " qtite DOUBLE)";

	private static final String DATABASE_CREATE_UNITES = "CREATE TABLE Unites" + " (_id INTEGER primary key autoincrement," + " Nom VARCHAR(20))";

	private static final String DATABASE_CREATE_TOP = "CREATE TABLE Top" + " (_id INTEGER primary key autoincrement," + " note INTEGER)";

	private static final String DATABASE_CREATE_PRODUCTEURS = "CREATE TABLE Producteurs" + " (_id INTEGER primary key autoincrement," + " lat DOUBLE," + " lon DOUBLE,"
			+ " nom VARCHAR(50)," + " adresse VARCHAR(500))";

	private static final String DATABASE_NAME = "VelbeNoDB";

	/**
	 * Raising this value makes onUpgrade drop and recreate every table on the next open, so all
	 * stored rows are lost.
	 */
	private static final int DATABASE_VERSION = 3;

	private final Context mCtx;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.w(getClass().getName(), "Creating new database");
			db.execSQL(DATABASE_CREATE_PRODUITS);
			db.execSQL(DATABASE_CREATE_RECETTES);
			db.execSQL(DATABASE_CREATE_RECETTESDETAILS);
			db.execSQL(DATABASE_CREATE_UNITES);
			db.execSQL(DATABASE_CREATE_TOP);
			db.execSQL(DATABASE_CREATE_PRODUCTEURS);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(getClass().getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			// Every table is dropped whatever oldVersion is, so any version change wipes the local
			// data.
			db.execSQL("DROP TABLE IF EXISTS Produits");
			db.execSQL("DROP TABLE IF EXISTS Recettes");
			db.execSQL("DROP TABLE IF EXISTS RecettesDetails");
			db.execSQL("DROP TABLE IF EXISTS Unites");
			db.execSQL("DROP TABLE IF EXISTS Top");
			db.execSQL("DROP TABLE IF EXISTS Producteurs");
			// The schema is rebuilt through onCreate. A table added there needs a matching DROP
			// above, or its CREATE TABLE fails on upgrade because the table still exists.
			onCreate(db);
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be opened/created
	 * 
	 * @param ctx
	 *            the Context within which to work
	 */
	public AndroBddAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Open the database, creating it if needed.
	 * 
	 * @return this (self reference, allowing this to be chained in an initialization call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public AndroBddAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		// Creates or upgrades the file on first access. Each open() builds a new helper, so
		// close() only closes the helper from the latest open().
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Fermeture de la base
	 */
	public void close() {
		// Throws NullPointerException if open() was never called.
		mDbHelper.close();
	}

	/**
	 * Vide les tables
	 */
	public void drop() {
		// Reuses the upgrade path with oldVersion 0 to drop and recreate all tables. It needs an
		// open database.
		mDbHelper.onUpgrade(mDb, 0, DATABASE_VERSION);
		Log.d(getClass().getName(), "Database réinitialisée");
	}

	/**
	 * Vide table Top
	 */
	public void dropTopProduits() {
		mDb.execSQL("DELETE FROM Top");
		Log.d(getClass().getName(), "Table Top vidée");
	}

	/**
	 * Recupère tout les produits
	 * 
	 * @return liste de produits
	 */
	public Cursor getAll() {
		return mDb.query("Produits", null, null, null, null, null, null);
	}

	/**
	 * Recupère tout les recettes
	 * 
	 * @return liste de recettes
	 */
	public Cursor getAllRecettes() {
		return mDb.query("Recettes", null, null, null, null, null, null);
	}

	/**
	 * Recupère tout les producteurs
	 * 
	 * @return liste de producteurs
	 */
	public Cursor getAllProducteurs() {
		return mDb.query("Producteurs", null, null, null, null, null, null);
	}

	/**
	 * Recupère la liste des recettes
	 * 
	 * @param nom
	 *            Lettra ou chaine de caractères a chercher dans les noms
	 * @return liste de recettes
	 */
	public Cursor getListRecettes(String nom) {
		// The text is bound as an argument wrapped in %...%. An empty nom matches every row whose
		// Nom is not null, and any % or _ inside nom still acts as a wildcard.
		return mDb.query("Recettes", null, "Nom like ?", new String[] { "%" + nom + "%" }, null, null, null);
	}

	/**
	 * Recupère la liste des produits
	 * 
	 * @param nom
	 *            Lettra ou chaine de caractères a chercher dans les noms
	 * @return liste de produits
	 */
	public Cursor getListProduits(String nom) {
		return mDb.query("Produits", null, "Nom like ?", new String[] { "%" + nom + "%" }, null, null, null);
	}

	/**
	 * Recupère un produit
	 * 
	 * @param id
	 *            Id du produit
	 * @return produit
	 */
	public Cursor getProduit(int id) {
		// Returns at most one row, since _id is the primary key. An unknown id gives an empty
		// cursor.
		return mDb.query("Produits", null, "_id=" + id, null, null, null, null);
	}

	/**
	 * Recupère une recette
	 * 
	 * @param id
	 *            Id de la recette
	 * @return recette
	 */
	public Cursor getRecette(int id) {
		return mDb.query("Recettes", null, "_id=" + id, null, null, null, null);
	}

	/**
	 * Recupère les ingrédients d'une recette
	 * 
	 * @param id
	 *            Id de la recette
	 * @return ingrédients de la recette
	 */
	public Cursor getIngredients(int id) {
		return mDb.query("RecettesDetails", null, "IdRecette=" + id, null, null, null, null);
	}

	/**
	 * Recupère les top produits
	 * 
	 * @return produits
	 */
	public Cursor getTop() {
		return mDb.query("Top", null, null, null, null, null, null);
	}

	/**
	 * Rajoute un produit a la liste
	 * 
	 * @param id
	 *            Id du produit
	 * @param nom
	 *            Nom du produit
	 * @param idCat
	 *            Id de la catégorie du produit
	 * @param img
	 *            Image du produit
	 * @param desc
	 *            Description du produit
	 */
	public void addProduit(int id, String nom, int idCat, String img, String desc) {
		// Upsert keyed on _id. The probe cursor only decides between an insert and an update, and
		// it is closed at the end.
		Cursor test = mDb.rawQuery("SELECT * FROM Produits WHERE _id=" + id, null);

		ContentValues values = new ContentValues();
		values.put("Nom", nom);
		values.put("IdCategorie", idCat);
		values.put("Image", img);
		values.put("Description", desc);

		if (test.getCount() == 0) {
			// The id goes into values only on insert, so an update never rewrites the key.
			values.put("_id", id);
			mDb.insert("Produits", null, values);
			Log.d(getClass().getName(), "Produit ajouté : " + nom);
		} else {
			mDb.update("Produits", values, "_id=" + id, null);
			Log.d(getClass().getName(), "Produit modifié : " + nom);
		}

		test.close();
	}

	/**
	 * Rajoute une recette a la liste
	 * 
	 * @param id
	 *            Id de la recette
	 * @param nom
	 *            Nom de la recette
	 * @param cat
	 *            Id de la catégorie de la recette
	 * @param img
	 *            Image de la recette
	 * @param desc
	 *            Description de la recette
	 */
	public void addRecette(int id, String nom, int cat, String img, String desc) {
		Cursor test = mDb.rawQuery("SELECT * FROM Recettes WHERE _id=" + id, null);

		ContentValues values = new ContentValues();
		values.put("Nom", nom);
		values.put("Categorie", cat);
		values.put("Image", img);
		values.put("Description", desc);

		if (test.getCount() == 0) {
			values.put("_id", id);
			mDb.insert("Recettes", null, values);
			Log.d(getClass().getName(), "Recette ajoutée : " + nom);
		} else {
			mDb.update("Recettes", values, "_id=" + id, null);
			Log.d(getClass().getName(), "Recette modifiée : " + nom);
		}

		test.close();
	}

	/**
	 * Rajoute un producteur a la liste
	 * 
	 * @param id
	 *            Id du producteur
	 * @param lat
	 *            latitude
	 * @param lon
	 *            longitude
	 * @param nom
	 *            Nom du producteur
	 * @param adresse
	 *            Adresse du producteur
	 */
	public void addProducteur(int id, Double lat, Double lon, String nom, String adresse) {
		Cursor test = mDb.rawQuery("SELECT * FROM Producteurs WHERE _id=" + id, null);

		ContentValues values = new ContentValues();
		values.put("lat", lat);
		values.put("lon", lon);
		values.put("nom", nom);
		values.put("adresse", adresse);

		if (test.getCount() == 0) {
			values.put("_id", id);
			mDb.insert("Producteurs", null, values);
			Log.d(getClass().getName(), "Producteur ajouté : " + nom);
		} else {
			mDb.update("Producteurs", values, "_id=" + id, null);
			Log.d(getClass().getName(), "Producteur modifié : " + nom);
		}

		test.close();
	}

	/**
	 * Rajoute un ingrédient a la liste
	 * 
	 * @param idProduit
	 *            Id du produit
	 * @param idRecette
	 *            Id de la recette
	 * @param unit
	 *            Id de l'unite de l'ingrédient
	 * @param qtite
	 *            Quantité de l'ingrédient
	 */
	public void addRecetteDetails(int idProduit, int idRecette, int unit, double qtite) {
		// Rows are keyed by the pair (IdRecette, IdProduit). The parameter order here is idProduit
		// first, unlike the table's column order.
		Cursor test = mDb.rawQuery("SELECT * FROM RecettesDetails WHERE IdRecette=" + idRecette + " and IdProduit=" + idProduit, null);

		ContentValues values = new ContentValues();
		values.put("Unit", unit);
		values.put("qtite", qtite);

		if (test.getCount() == 0) {
			values.put("IdRecette", idRecette);
			values.put("IdProduit", idProduit);
			mDb.insert("RecettesDetails", null, values);
			Log.d(getClass().getName(), "Ingrédients ajoutés : " + idProduit + ", " + idRecette);
		} else {
			// Updates every row carrying that pair.
			mDb.update("RecettesDetails", values, "IdRecette=" + idRecette + " and IdProduit=" + idProduit, null);
			Log.d(getClass().getName(), "Ingrédients modifiés : " + idProduit + ", " + idRecette);
		}

		test.close();
	}

	/**
	 * Rajoute une unite a la liste
	 * 
	 * @param id
	 *            Id de l'unite
	 * @param nom
	 *            Nom de l'unite
	 */
	public void addUnit(int id, String nom) {
		Cursor test = mDb.rawQuery("SELECT * FROM Unites WHERE _id=" + id, null);

		ContentValues values = new ContentValues();
		values.put("Nom", nom);

		if (test.getCount() == 0) {
			values.put("_id", id);
			mDb.insert("Unites", null, values);
			Log.d(getClass().getName(), "Unité ajoutée : " + nom);
		} else {
			mDb.update("Unites", values, "_id=" + id, null);
			Log.d(getClass().getName(), "Unité modifiée : " + nom);
		}

		test.close();
	}

	/**
	 * Rajoute un top produit a la liste
	 * 
	 * @param id
	 *            Id du produit
	 * @param note
	 *            Note du produit
	 */
	public void addTop(int id, int note) {

		// No existence check is made here. A repeated id makes the insert fail on the primary key,
		// and insert returns -1 instead of throwing. The table is expected to be emptied first
		// with dropTopProduits, as majTopProduit does.
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("note", note);
		mDb.insert("Top", null, values);
		Log.d(getClass().getName(), "Top ajouté : " + id + ", " + note);

	}

}
