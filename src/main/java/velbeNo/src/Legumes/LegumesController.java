package velbeNo.src.Legumes;

import android.app.ActivityGroup;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import java.util.ArrayList;

/**
 * Holds the Legumes tab's views as a stack, LegumesModelList first. Child activities reach it
 * through the static group.
 */
public class LegumesController extends ActivityGroup implements Runnable
{
	private ArrayList<View> history;
	public static LegumesController group;
	Thread thread;
	View view;
	public static int id_product;
	private ProgressDialog pd;

	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Started here, on the main thread, which the new activity's fragment host checks.
			Intent intent = new Intent(LegumesController.this, LegumesModelList.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			view = getLocalActivityManager().startActivity("LegumesModelList", intent).getDecorView();
			pd.dismiss();
			replaceView(view);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		history = new ArrayList<View>();
		group = this;
		pd = ProgressDialog.show(this, "", "Chargement...", true, false);
		thread = new Thread(this);
		thread.start();
	}

	public void run()
	{
		Looper.prepare();
		handler.sendEmptyMessage(0);
	}

	public void replaceView(View newview) {
		history.add(newview);
		setContentView(newview);
	}

	/**
	 * Pops the current view and shows the one below; from the list, the activity finishes.
	 */
	public void back() {
		if(history.size() > 0) {
			history.remove(history.size()-1);
			setContentView(history.get(history.size()-1));
		}else{
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		try {
			group.back();
		}
		catch (Exception ex){
			finish();
		}
	}
}
