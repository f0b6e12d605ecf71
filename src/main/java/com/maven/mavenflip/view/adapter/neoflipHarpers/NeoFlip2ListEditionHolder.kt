package com.maven.mavenflip.view.adapter.neoflipHarpers

import android.view.View

/**
 * Holds the views of one edition in the editions grid: the same views as a horizontal row's.
 */
class NeoFlip2ListEditionHolder(itemView: View) : NeoFlip2HorizontalHolder(itemView)
