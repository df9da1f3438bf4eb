/*
 * Finishes a report once the user picks an issue in the dialog. When analytics is on, it sends a
 * TattooReport stat event with the tattoo's name and the issue text. It then marks that name as
 * reported, so later taps show the already-reported toast.
 */
package com.mobile.bizo.tattoolibrary;

import com.mobile.bizo.tattoolibrary.social.UsersContentPhoto;
import com.mobile.bizo.tattoolibrary.social.UsersContentViewer;

class ReportIssueCallback implements UsersContentViewer.OnReportIssueSelectedCallback {

    final ReportClickListener clickListener;

    ReportIssueCallback(ReportClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onReportIssueSelected(UsersContentPhoto.ReportIssue reportIssue) {

        MainActivity activity = clickListener.adapter.activity;

        if (activity.getTattooApp().isAnalyticsEnabled()) {
            MainActivity.sendStatEvent(activity, "TattooReport",
                    clickListener.item.getName(),
                    reportIssue.toString(),
                    1L);
        }

        UsageManager.setTattooReported(activity, clickListener.item.getName(), true);
    }
}
