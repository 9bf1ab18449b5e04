/*
 * List step offering the month the ticket is valid for: only the current and the following month
 * are shown. initialize builds the month names in order starting at the current month, and a tap
 * stores the chosen name as parameter 6 of the shared selection and lets the step resolver pick
 * the next fragment.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.pauswahl.base.SelectListFragment;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamStepResolver;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection;
import de.norlalin.htd.android.lib.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class VfdSelectFragment extends SelectListFragment implements
		AdapterView.OnItemClickListener {

	private List vfdNames;

	public VfdSelectFragment() {
		super(6);
	}

	@Override
	public String getTAG() {
		return "SelectVfd";
	}

	@Override
	public void initialize(Context context) {
		listItems = new ArrayList();

		// Month names are looked up by the zero-based month number as a string, the same numbering
		// as Calendar.MONTH.
		Hashtable months = DateUtil.getMonthNames(context);

		Vector monthNamesVector = new Vector();
		// The two loops rotate the names to start at the current month. Example: with 12 names and
		// current index 10 the order is 10, 11, 0, ..., 9; with index 11 it is 11, 0, so December
		// is followed by January.
		int startpoint = Calendar.getInstance().get(Calendar.MONTH);
		for (int i = startpoint; i < months.size(); i++) {
			String curMonth = "" + i;
			monthNamesVector.addElement(months.get(curMonth));
		}
		for (int i = 0; i < startpoint; i++) {
			String curMonth = "" + i;
			monthNamesVector.addElement(months.get(curMonth));
		}

		// nur der aktuelle und der folgende Monat werden angeboten
		monthNamesVector.setSize(2);

		// After setSize(2) only the current and next month remain, at list positions 0 and 1.
		vfdNames = monthNamesVector;

		for (Iterator iter = vfdNames.iterator(); iter.hasNext();) {
			Map map = new HashMap();
			map.put("icon", new Integer(R.drawable.ic_eintrag));
			String monName = (String) iter.next();
			map.put("title", monName);
			listItems.add(map);

		}
	}

	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// The position indexes vfdNames, built in the same order as the list rows; parameter 6
		// receives the month name text itself.
		String selItem = (String) vfdNames.get(position);
		TicketSelection currSelection = FragmentFactory.getSelection();

		currSelection.setParam(6, selItem);

		BaseFragment newFragment = ParamStepResolver.resolveNextStep(null,
				this);
		switch2Next(newFragment);
	}
}
