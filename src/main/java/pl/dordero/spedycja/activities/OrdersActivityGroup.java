/*
 * Hosts a stack of child activities inside one tab. childIds keeps their ids in display order:
 * startChildActivity pushes an id or moves it to the top, and finishFromChild pops the top and
 * redisplays the one beneath it.
 */
package pl.dordero.spedycja.activities;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

/**
 * The orders tab: shows OrdersActivity, and each child started over it, one at a time. Back, or a
 * child that finishes, goes back to the previous child.
 */
public class OrdersActivityGroup extends ActivityGroup {

	private List<String> childIds = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startChildActivity("Orders", new Intent(this, OrdersActivity.class));
	}

	public void startChildActivity(String id, Intent intent) {
		Window window = getLocalActivityManager().startActivity(id, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		if (window != null) {
			// Removing before adding moves a restarted id to the top instead of listing it twice.
			childIds.remove(id);
			childIds.add(id);
			setContentView(window.getDecorView());
		}
	}

	@Override
	public void finishFromChild(Activity child) {
		int last = childIds.size() - 1;
		// With only the root child left, back goes to the parent activity rather than emptying the
		// stack.
		if (last < 1) {
			getParent().onBackPressed();
			return;
		}
		getLocalActivityManager().destroyActivity(childIds.remove(last), true);
		String previousId = childIds.get(last - 1);
		Intent previousIntent = getLocalActivityManager().getActivity(previousId).getIntent();
		setContentView(getLocalActivityManager().startActivity(previousId, previousIntent).getDecorView());
	}

	@Override
	public void onBackPressed() {
		finishFromChild(getCurrentActivity());
	}
}
