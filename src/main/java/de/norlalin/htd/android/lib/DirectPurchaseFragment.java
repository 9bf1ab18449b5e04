/*
 * Lists two payment choices, a mobile payment entry and a 3D credit card entry, both with the same
 * icon. onCreateView builds each row as a map keyed "title" and "icon" for a SimpleAdapter.
 * onItemClick dispatches on the row position. The first row shows a toast; the second asks the
 * Navigator to change its back-stack mode, passing the credit card string resource id as the key.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import de.norlalin.htd.android.lib.navigation.Navigator;

public class DirectPurchaseFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    @Override
    public BaseFragment reset() {
        return null;
    }


    @Override
    protected String getTAG() {
        return "DirektKaufAuswahl";
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.frag_list, container, false);

        String txt = "";

        // The order of the rows added here fixes the positions that onItemClick switches on, so
        // inserting or reordering rows shifts which case runs.
        final ArrayList menuItems = new ArrayList();

        final HashMap hm0 = new HashMap();
        hm0.put("icon", R.drawable.ic_eintrag);

        txt = getResources().getString(R.string.pay_mobile);
        hm0.put("title", (Object) txt);

        menuItems.add(hm0);

        final HashMap hm1 = new HashMap();
        hm1.put("icon", R.drawable.ic_eintrag);

        txt = getResources().getString(R.string.pay_credicard_3d);

        hm1.put("title", (Object) txt);

        menuItems.add(hm1);

        final ListView listView = (ListView) view.findViewById(R.id.main_listview);
        // The "title" and "icon" keys must match the from-array here, which maps them onto
        // txt_title and img_user in menu_row.
        listView.setAdapter(new SimpleAdapter(getActivity(), menuItems, R.layout.menu_row,
                new String[]{"title", "icon"}, new int[]{R.id.txt_title, R.id.img_user}));
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        String txt = "not yet implemented";

        switch (position) {
            case 0: // mobile payment, not yet implemented
                Toast.makeText(getActivity(), txt, Toast.LENGTH_LONG).show();
                break;
            case 1: // credit card option
                // getNavigationHandler may return null, in which case the click has no effect.
                final Navigator navi = getNavigationHandler();
                if (navi != null) {
                    navi.setBackStackMode(R.string.pay_credicard_3d);
                }
                break;
            default:
        }
    }

}
