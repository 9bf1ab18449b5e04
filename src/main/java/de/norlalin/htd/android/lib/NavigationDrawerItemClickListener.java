package de.norlalin.htd.android.lib;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import de.norlalin.htd.android.lib.analytics.AnalyticsManager;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.util.AppLog;

/**
 * This class listens on a click action of an item in the menu drawer.
 */
public class NavigationDrawerItemClickListener implements AdapterView.OnItemClickListener {
	/**
	 * Tag for AppLog, in the form of the fully qualified class name.
	 */
	private static final String TAG = NavigationDrawerItemClickListener.class.getName();
	private Navigator navigator;
	@SuppressWarnings("rawtypes")
	private ArrayList menuItems;
	private DrawerLayout drawerLayout;
	private ListView drawerList;

	/**
	 * @param menuItems Contains the navigation items. Used by onClick method to look up the
	 *		   appropriate config
	 * @param drawerLayout The drawer layout of the screen
	 * @param drawerList The list which contains the click target
	 */
	NavigationDrawerItemClickListener(Navigator navigator, @SuppressWarnings("rawtypes") ArrayList menuItems, DrawerLayout drawerLayout, ListView drawerList) {
		this.navigator = navigator;
		this.drawerLayout = drawerLayout;
		this.drawerList = drawerList;
		this.menuItems = menuItems;
	}

	/**
	 * Switch to the selected screen
	 * Close drawer list afterwards
	 */
    @SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// position indexes menuItems directly, so the list must match the adapter rows one to one.
		HashMap<String, Object> selected = (HashMap<String, Object>) menuItems.get(position);
		String titleText = (String) selected.get("title");
		// Unboxing throws if an item has no "action" entry.
		int action = (Integer) selected.get("action");

		// Every click, including unknown actions, starts a new tracked navigation path.
		AnalyticsManager.getInstance().clear();

		// Action codes map to navigator targets. 16 is not handled and, like any unknown code, is
		// only logged. Codes 12 and 13 pass string resource ids instead of view ids.
		switch (action) {
			case 0:
				navigator.navigate(R.id.btn_Home);
				break;
			case 1:
				navigator.navigate(R.id.btn_TicketKauf);
				break;
			case 2:
				navigator.navigate(R.id.btn_Favoriten);
				break;
			case 3:
				navigator.navigate(R.id.btn_GekaufteTickets);
				break;
			case 4:
				navigator.navigate(R.id.btn_Indiv);
				break;
			case 5:
				navigator.navigate(R.id.btn_Auskunft);
				break;
			case 6:
				navigator.navigate(R.id.btn_Regionen);
				break;
			case 7:
				navigator.navigate(R.id.btn_Konto);
				break;
			case 8:
				navigator.navigate(R.id.btn_Mitteilungen);
				break;
			case 9:
				navigator.navigate(R.id.btn_Hilfe);
				break;
			case 10:
				navigator.navigate(R.id.btn_ExtRegionen);
				break;
			case 11:
				// Opens the plan list directly, passing the Auskunft button id alongside the
				// fragment.
				navigator.showFragment(new PlanListFragment(), R.id.btn_Auskunft);
				break;
			case 12:
				navigator.navigate(R.string.menu_Facebook);
				break;
			case 13:
				navigator.navigate(R.string.menu_Twitter);
				break;
			case 14:
				navigator.navigate(R.id.btn_Mehr);
				break;
			case 15:
				navigator.navigate(R.id.btn_Finish);
				break;
			case 17:
				navigator.showFragment(new ServiceOverviewFragment());
				break;
			case 18:
				navigator.showFragment(new ChangeServerFragment(), R.string.menu_server_change);
				break;
			default:
				AppLog.error(TAG, "undefined action (" + titleText + "): " + action);
				break;
		}

		/* Close drawer list*/
		if (drawerLayout != null && drawerList != null) {
			if (drawerLayout.isDrawerOpen(drawerList)) {
				drawerLayout.closeDrawer(drawerList);
			}
		}
	}
}
