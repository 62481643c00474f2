/*
 * Receiver for a broadcast whose data is a "package:" URI. It matches the package against the
 * campaigns remembered in CampaignStore.campaigns. Each match reports an install through
 * CampaignTracker and is dropped from that shared list.
 */
package com.example.sonpham.devteamuserlibrary.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.example.sonpham.devteamuserlibrary.CampaignStore;
import com.example.sonpham.devteamuserlibrary.tracking.CampaignTracker;

import java.util.ArrayList;
import java.util.HashMap;

public class InstallAppReciver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Stripping the scheme turns "package:com.app.game" into "com.app.game" for comparison
        // with the stored "package" values.
        String packageName = intent.getDataString().replace("package:", "");



        ArrayList<HashMap<String, String>> campaigns = CampaignStore.campaigns;
        for (int i = 0; i < campaigns.size(); i++) {
            HashMap<String, String> campaign = campaigns.get(i);
            // The comparison ignores case. After a removal the index steps back, so the entry that
            // shifts into slot i is still checked.
            if (packageName.equalsIgnoreCase(campaign.get("package"))){
                String id_campaign = campaign.get("id_campaign");
                CampaignTracker.getInstance().trackInstall(id_campaign);
                //remove so the install is not tracked again
                campaigns.remove(i--);
            }
        }

    }


}
