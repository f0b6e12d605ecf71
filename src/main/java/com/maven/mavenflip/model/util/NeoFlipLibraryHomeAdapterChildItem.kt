package com.maven.mavenflip.model.util

import com.maven.mavenflip.model.neoflipND.LibraryEventEditionItem

/**
 * The editions one special-edition row shows, and whether the event has more than those ("see
 * all").
 */
class NeoFlipLibraryHomeAdapterChildItem(
    val listData: List<LibraryEventEditionItem>,
    val showSeeMore: Boolean
)
