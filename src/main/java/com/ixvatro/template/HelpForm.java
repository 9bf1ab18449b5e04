/*
 * The two extras go into the launching intent before super.onCreate, so they are already there
 * when HtmlViewer's onCreate runs.
 */
package com.ixvatro.template;

import android.os.Bundle;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;

/**
 * The online help page (AppConfig.HelpForm_OnlineHelpURL).
 */
public class HelpForm extends HtmlViewer {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("pageToDisplay", AppConfig.getInstance().HelpForm_OnlineHelpURL);
        getIntent().putExtra("label", I18n.get("Help"));
        super.onCreate(savedInstanceState);
    }
}
