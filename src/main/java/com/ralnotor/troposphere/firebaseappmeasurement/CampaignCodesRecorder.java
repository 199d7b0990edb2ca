/*
 * Runs on its own thread to merge the campaign codes carried by one launch message into a
 * persisted list of codes seen within the past year. It reads the campaign fields through
 * FirebaseAppMeasurementController.convertDeepLinkExtras and refreshes the expiry of codes seen
 * again. It then drops expired codes that were not seen again and appends the new ones. The result
 * is published into the shared "campaign" environment object and persisted, and one
 * "campaign_details" event is logged per code through the controller's analytics instance. A
 * message without a campaign code changes nothing.
 */
package com.ralnotor.troposphere.firebaseappmeasurement;

import android.os.Bundle;
import android.text.TextUtils;

import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

class CampaignCodesRecorder extends Thread {
    /**
     * Used only to reach its mFirebaseAnalytics instance, so the controller must have run init
     * before this thread starts.
     */
    final FirebaseAppMeasurementController controller;
    final NotificationCenter.AppMessage appMessage;

    CampaignCodesRecorder(FirebaseAppMeasurementController controller, NotificationCenter.AppMessage message) {
        this.controller = controller;
        this.appMessage = message;
    }

    @Override
    public void run() {
        // Each name maps to a "campaign_" + name key in the converted extras.
        String[] fields = new String[]{"source", "medium", "content"};
        // The persisted record is read as a whole and written back under the same key at the end;
        // it is an empty object when nothing was stored yet.
        JSONObject persisted = Environment.env.search("persist.campaign_codes_from_past_year", new JSONObject());
        JSONObject campaign = FirebaseAppMeasurementController.convertDeepLinkExtras(this.appMessage.extra);
        String campaignCode = campaign.search("campaign_code");
        if (!TextUtils.isEmpty(campaignCode)) {
            String[] codes = campaignCode.split(",");
            JSONArray storedCodes = persisted.search("campaign_codes", new JSONArray());
            // Storing the array back makes a freshly created default array part of the persisted
            // object.
            persisted.put("campaign_codes", storedCodes);
            int storedCount = storedCodes.length();
            ArrayList<Integer> expiredIndexes = new ArrayList<>(storedCount);
            int count = codes.length;
            // Every flag starts true and is cleared when a stored entry matches that code, leaving
            // only unmatched codes to append.
            boolean[] isNew = new boolean[count];

            int i;
            for(i = 0; i < count; ++i) {
                isNew[i] = true;
            }

            for(i = 0; i < storedCount; ++i) {
                JSONObject stored = storedCodes.getJSONObject(i);
                boolean notFound = true;

                for(int j = 0; j < codes.length; ++j) {
                    if (codes[j].equals(stored.getString("code"))) {
                        // Seen again: extend the expiry by one year
                        stored.put("expires", (int)(System.currentTimeMillis() / 1000L + 31556952L));
                        isNew[j] = false;
                        notFound = false;
                        break;
                    }
                }

                // Expiry is kept in seconds, so it is scaled to milliseconds; for example, expires
                // 1,000 becomes 1,000,000 ms before the comparison.
                if (notFound && stored.getInt("expires") * 1000L < System.currentTimeMillis()) {
                    // Prepend so that removal runs from the highest index down
                    expiredIndexes.add(0, i);
                }
            }

            Iterator<Integer> expired = expiredIndexes.iterator();

            while(expired.hasNext()) {
                i = expired.next();
                // With expired indexes 1 and 3 held as [3, 1], removing 3 first leaves index 1
                // still pointing at the same entry.
                storedCodes.remove(i);
            }

            for(i = 0; i < count; ++i) {
                if (isNew[i]) {
                    // New codes go after the kept ones. 31556952 seconds is 365.2425 days, the
                    // same span used when refreshing.
                    storedCodes.add(Utils.mapFromArray("code", codes[i], "expires", (int)(System.currentTimeMillis() / 1000L + 31556952L)));
                }
            }

            JSONObject campaignEnv = Environment.env.get("campaign");
            if (campaignEnv == null) {
                campaignEnv = new JSONObject();
                Environment.env.put("campaign", campaignEnv);
            }

            StringBuilder joined = new StringBuilder();
            // The joined string follows the pruned list order, with surviving stored codes first
            // and newly added codes after them.
            count = storedCodes.length();

            for(i = 0; i < count; ++i) {
                if (joined.length() > 0) {
                    joined.append(',');
                }

                joined.append(storedCodes.getJSONObject(i).getString("code"));
            }

            campaignEnv.put("codes_from_past_year", joined.toString());
            // Takes the first code from the message, whether or not it was already stored.
            campaignEnv.put("code", codes[0]);
            count = fields.length;

            for(i = 0; i < count; ++i) {
                String field = fields[i];
                // Copies campaign_source, campaign_medium and campaign_content, which may be null
                // when the extras lack them.
                campaignEnv.put(field, campaign.get("campaign_" + field));
            }

            Environment.env.persist(new JSONObject("campaign_codes_from_past_year", persisted));
            count = codes.length;

            // Logs one event per code in this message, not per stored code.
            for(i = 0; i < count; ++i) {
                String code = codes[i];
                Bundle bundle = new Bundle();
                bundle.putString("campaign", code);
                bundle.putString("medium", campaign.optString("campaign_medium"));
                bundle.putString("source", campaign.optString("campaign_source"));
                bundle.putString("content", campaign.optString("campaign_content"));
                this.controller.mFirebaseAnalytics.logEvent("campaign_details", bundle);
            }

        }
    }
}
