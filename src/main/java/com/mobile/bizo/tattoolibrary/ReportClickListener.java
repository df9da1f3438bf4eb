/*
 * Handles a tap on a tattoo's report button. If the adapter still has its activity, it shows an
 * already-reported toast for that tattoo name, or opens the report dialog. The dialog goes into
 * the fragment's shared static field and gets a ReportIssueCallback that reads this listener's
 * adapter and item.
 */
package com.mobile.bizo.tattoolibrary;

import android.view.View;
import android.widget.Toast;

import com.mobile.bizo.tattoolibrary.social.UsersContentViewer;

class ReportClickListener implements View.OnClickListener {
    final TattooChooserFragment.TattooAdapter adapter;
    final TattooSource item;

    ReportClickListener(TattooChooserFragment.TattooAdapter adapter, TattooSource item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = this.adapter.activity;

        if (activity != null) {
            if (UsageManager.isTattooReported(activity, item.getName())) {
                Toast.makeText(adapter.activity, R.string.tattoo_already_reported, Toast.LENGTH_SHORT).show();
            } else {
                TattooChooserFragment.reportDialog = UsersContentViewer.createReportDialog(adapter.activity, new ReportIssueCallback(this));
            }
        }
    }
}
