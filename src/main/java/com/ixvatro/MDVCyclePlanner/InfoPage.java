/*
 * Shows the HTML info page with the version taken from GlobalDataManager's Version value. It swaps
 * in a custom action bar icon when one is bundled.
 */
package com.ixvatro.MDVCyclePlanner;

import android.os.Bundle;
import android.widget.TextView;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.template.HtmlViewer;

public class InfoPage extends HtmlViewer {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView t = (TextView)findViewById(R.id.version_text);

        String v = (String) GlobalDataManager.getInstance().getGlobalValue("Version");


        if (v!=null) {
            t.setText("v"+v );
        } else {
            t.setText("unknown version");
        }


        // getIdentifier returns 0 when no drawable of that name exists, and the default icon is
        // then kept.
        int icon = getResources().getIdentifier("custom_info_page_actionbar_icon", "drawable", getPackageName());
        if (icon > 0)
        {
            actionBarController.setIcon(icon);
        }
    }
}
