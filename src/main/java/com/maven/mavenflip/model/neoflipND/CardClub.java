/*
 * Holds a single list, which starts empty, so a new CardClub returns an empty list, not null.
 */
package com.maven.mavenflip.model.neoflipND;

import java.util.ArrayList;
import java.util.List;

/**
 * The subscriber club's offers.
 */
public class CardClub {

    private List<CardClubItem> listCardItem = new ArrayList<>();

    public List<CardClubItem> getListCardItem() {
        return listCardItem;
    }
}
