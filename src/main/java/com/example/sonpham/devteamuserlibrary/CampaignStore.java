package com.example.sonpham.devteamuserlibrary;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Install campaigns opened in this process ("package", "id_campaign", "link"), kept until their
 * package is installed.
 */
public class CampaignStore {
    public static ArrayList<HashMap<String, String>> campaigns = new ArrayList<>();
}
