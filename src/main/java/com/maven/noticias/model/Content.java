package com.maven.noticias.model;

import com.maven.mavenflip.model.neoflipHarpers.News;

import java.util.List;

/**
 * A list answer of the news API (articles, taggedArticles, newArticles, searchResults): its news.
 */
public class Content {

    /**
     * This stays null when the answer has no news. Callers such as NewsViewModel pass that null
     * on.
     */
    private List<News> news;

    public List<News> getNews() {
        return news;
    }
}
