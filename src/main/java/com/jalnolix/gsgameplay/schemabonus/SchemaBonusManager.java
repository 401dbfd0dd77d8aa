/*
 * Tracks bonus URLs delivered by providers. An incoming bonus opens its URL and is remembered as
 * offered. A later given or failed callback for an offered URL moves it into the handled list. The
 * handled list is persisted as one comma-separated string in gi_schem.txt. It is loaded once at
 * construction and rewritten in full on each save, so it survives restarts, while the offered list
 * lives only in memory.
 */
package com.jalnolix.gsgameplay.schemabonus;

import android.content.Intent;
import android.net.Uri;

import com.jalnolix.gsgameplay.GSGameplay;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.utils.Logger2;

import java.util.LinkedList;
import java.util.List;

public class SchemaBonusManager
{

    public GSGameplay gameplay;

    /**
     * URLs already given or failed; onIncomingBonus ignores any URL found here.
     */
    public List<String> bonuses;
    /**
     * URLs offered in this session; the given and failed callbacks only act on URLs in this list.
     */
    public List<String> offeredBonuses;

    public SchemaBonusManager(GSGameplay gameplay)
    {
        this.gameplay = gameplay;

        bonuses = new LinkedList<>();
        offeredBonuses = new LinkedList<>();

        loadBonuses();
    }

    public void loadBonuses()
    {
        String s = gameplay.GetServices().readEncodedFile("gi_schem.txt");
        Logger2.info("Loaded schema bonuses: " + s);

        // Empty pieces are dropped, so the trailing comma written by saveBonuses adds no entry:
        // "a,b," loads as [a, b].
        String[] arr = s.split(",");
        bonuses = new LinkedList<>();
        for(String bonus : arr)
        {
            if(!bonus.isEmpty()) {
                bonuses.add(bonus);
            }
        }
    }

    public void onBonusGiven(String bonus)
    {
        if(offeredBonuses.contains(bonus)) {
            Logger2.info("OnBonusGiven " + bonus);
            bonuses.add(bonus);

            gameplay.GetServices().getStatsManager().logEvent(new AdsEvent("bonus.success")
                    .addAttribute("bonus", bonus)
            );

            saveBonuses();
        }
        else {
            Logger2.info("Given non-our bonus");
        }
    }

    public void onBonusFailed(String bonus)
    {
        if(offeredBonuses.contains(bonus)) {
            Logger2.info("OnBonusWontGive " + bonus);
            // A failed bonus is recorded like a given one, so the same URL is not offered again.
            bonuses.add(bonus);

            gameplay.GetServices().getStatsManager().logEvent(new AdsEvent("bonus.failed")
                    .addAttribute("bonus", bonus)
            );
        }
        else {
            Logger2.info("Given non-our bonus");
        }

        // Runs even for a URL that was never offered.
        saveBonuses();
    }

    public void onIncomingBonus(String provider, String url)
    {
        Logger2.info("Incoming bonus: " + provider + " / " + url);
        if(!provider.isEmpty() && !url.isEmpty())
        {
            // skip bonuses that were already given
            for(String s : bonuses) {
                if(s.equals(url)) {
                    Logger2.info("Already exists/given");
                    return;
                }
            }

            if(!offeredBonuses.contains(url))
                offeredBonuses.add(url);

            // The URL is opened unless the setting is present and not 1; the granted event is
            // logged either way.
            if(gameplay.GetServices().getSettingsConfig().getInt("send_schema", 1) == 1) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                gameplay.GetActivity().startActivity(i);
            }

            gameplay.GetServices().getStatsManager().logEvent(new AdsEvent("bonus.granted")
                    .addAttribute("bonus", url)
                    .addAttribute("type", provider)
            );
        }
    }

    public void saveBonuses()
    {
        // Each entry gets a trailing comma, so [a, b] becomes "a,b," and an empty list saves "".
        String s = "";

        for(String s1 : bonuses)
            s += s1 + ",";

        gameplay.GetServices().saveFile("gi_schem.txt", s);
        Logger2.info("Saved schema bonuses: " + s);
    }

}
