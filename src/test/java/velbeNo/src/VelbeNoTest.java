package velbeNo.src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.widget.TabWidget;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class VelbeNoTest extends AppTest {

	@Test
	public void startShowsThreeTabsAndClosesSyncDialogWhenNoServerAnswers() throws Exception {
		serveur(null);
		org.robolectric.shadows.ShadowLog.stream = System.out;
		ActivityController<VelbeNo> controller = Robolectric.buildActivity(VelbeNo.class).create();
		ProgressDialog sync = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals("Mise à jour de la BDD", shadowOf(sync).getMessage());
		VelbeNo app = controller.start().postCreate(null).resume().visible().get();
		System.out.println("DBG " + (app.getTabHost() == VelbeNo.tabHost) + " " + app.getTabHost().getTabWidget().getChildCount() + " " + app.getTabHost().getCurrentTabTag() + " " + app.getTabHost().getTabContentView().getChildCount());
		TabWidget tabs = app.getTabHost().getTabWidget();
		assertEquals(3, tabs.getTabCount());
		assertEquals("legumes", app.getTabHost().getCurrentTabTag());
		await(() -> !sync.isShowing());
		assertEquals("Mise à jour terminée", shadowOf(sync).getMessage());
		assertEquals(0, app.getTabHost().getCurrentTab());
	}
}
