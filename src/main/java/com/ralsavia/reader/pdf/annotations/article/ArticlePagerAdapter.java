/*
 * Supplies the article pager with one ArticleFragment per URL, in array order, so getCount is the
 * array length. Fragments are cached by position on first creation. As a result, getItem returns
 * the same instance for a page, and getArticle can reach the article that the page's fragment
 * holds.
 */
package com.ralsavia.reader.pdf.annotations.article;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.widget.Toolbar;

import com.ralsavia.reader.fragment.article.detail.ArticleFragment;
import com.ralsavia.reader.model.Article;
import com.ralsavia.reader.model.ArticleLink;

import java.util.HashMap;

public class ArticlePagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Entries are never removed, so every fragment created stays reachable by position.
	 */
	private final HashMap<Integer, ArticleFragment> fragmentCache = new HashMap<>();
	private final String[] articleUrls;
	
	public ArticlePagerAdapter(FragmentManager fm, String[] articleUrls, Toolbar toolbar) {
		super(fm);
		this.articleUrls = articleUrls;
	}

	@Override
	public Fragment getItem(int position) {
		ArticleFragment f;
		if(fragmentCache.containsKey(position)){
			f = fragmentCache.get(position);
		} else {
			String url = articleUrls[position];
			f = ArticleFragment.newInstance(new ArticleLink(url), -1, true);
			fragmentCache.put(position, f);
		}
		return f;
	}

	@Override
	public int getCount() {
		return articleUrls.length;
	}

	public Article getArticle(int position) {
		ArticleFragment articleFragment = fragmentCache.get(position);
		// Returns null for a position whose fragment hasn't been created yet.
		return articleFragment == null ? null : articleFragment.getArticle();
	}
	

}
