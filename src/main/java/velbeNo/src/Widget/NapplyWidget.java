/*
 * Fills each home-screen widget instance with a recipe name read from the local database. onUpdate
 * walks the given widget ids, and updateAppWidget handles each one: it opens the adapter, queries
 * one Recettes row, puts that row's name into the layout's text view and pushes the views to the
 * manager.
 */
package velbeNo.src.Widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.widget.RemoteViews;

import velbeNo.src.R;
import velbeNo.src.bdd.AndroBddAdapter;

public class NapplyWidget extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		final int N = appWidgetIds.length;

		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];

			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}

	/**
	 * Opens and closes its own adapter on every call, so each widget id costs one database open.
	 */
	static void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId) {

		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.napply_widget_layout);
		AndroBddAdapter db = new AndroBddAdapter(context);
		db.open();
		Cursor rec = db.getRecette(28);
		Log.i(context.getPackageName(), "Il y a  : " + rec.getCount()
				+ "lignes");
		// The query is on the primary key, so at most one row comes back. Column 1 is Nom in the
		// Recettes schema, and with no row the text view keeps its layout text.
		if (rec.moveToFirst()) {
			do {
				views.setTextViewText(R.id.widget_recette_name,
						rec.getString(1));
				Log.i(context.getPackageName(), "ok nom recette");
			} while (rec.moveToNext());
		}
		if (rec != null && !rec.isClosed()) {
			rec.close();
		}
		db.close();

		// Without this call the RemoteViews changes never reach the widget host.
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}
}
