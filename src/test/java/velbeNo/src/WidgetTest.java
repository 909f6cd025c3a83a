/*
 * Checks under Robolectric that the manifest registers NapplyWidget for widget update broadcasts
 * with its provider metadata. It also checks that the widget's recipe-name view reads "VelbeNo"
 * before serveur(DATA) and start(), and "Soupe de poireaux" after them.
 */
package velbeNo.src;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;

import velbeNo.src.Widget.NapplyWidget;

public class WidgetTest extends AppTest {

	/**
	 * Each call creates a new widget id, so the second read gets a widget created after start().
	 */
	String widgetText(AppWidgetManager manager) {
		int id = shadowOf(manager).createWidget(NapplyWidget.class, R.layout.napply_widget_layout);
		return ((TextView) shadowOf(manager).getViewFor(id).findViewById(R.id.widget_recette_name)).getText().toString();
	}

	@Test
	public void widgetShowsTheNameOfRecipe28FromTheLocalDatabase() throws Exception {
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context().getPackageName());
		// Only the first matching receiver is checked, so another update receiver listed first
		// fails these assertions.
		ActivityInfo receiver = context().getPackageManager().queryBroadcastReceivers(update, PackageManager.GET_META_DATA).get(0).activityInfo;
		assertEquals(NapplyWidget.class.getName(), receiver.name);
		assertEquals(R.xml.napply_widget_meta, receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));

		AppWidgetManager manager = AppWidgetManager.getInstance(context());
		assertEquals("VelbeNo", widgetText(manager));
		serveur(DATA);
		start();
		assertEquals("Soupe de poireaux", widgetText(manager));
	}
}
