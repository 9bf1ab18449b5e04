package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.MenuBuilder;

import java.util.ArrayList;

public class MainMenuFragment extends BaseFragment {
	private ListView listView;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		final View v = inflater.inflate(R.layout.frag_list, container, false);
		listView = (ListView) v.findViewById(R.id.main_listview);
		return v;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != null && listView != null) {
			// getMainMenu supplies the row maps; the same list goes to the click listener so that
			// positions match the rows.
			ArrayList noList = MenuBuilder.getMainMenu(getActivity());

			SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), noList, R.layout.menu_row,
					new String[] { "title", "icon" }, new int[] { R.id.txt_title, R.id.img_user });
			listView.setAdapter(simpleAdapter);
			listView.setOnItemClickListener(new MenuListClickListener((Navigator) getActivity(), noList, null, null));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateHeader(getString(R.string.title_HT));
	}

	@Override protected String getTAG() {
		return "MainMenu";
	}

	@Override public BaseFragment reset() {
		AppLog.info(getTAG(), "reset");
		// Returns null instead of this, unlike fragments that reset their own state; callers must
		// be able to handle null.
		return null;
	}
}
