/*
 * Whenever the pager settles on a new page, stops playback and invalidates the activity's options
 * menu. Playback of one article therefore doesn't carry over to the next, and the play/pause item
 * is recomputed for the newly selected article. Scroll callbacks do nothing.
 */
package com.ralsavia.reader.pdf.annotations.article;

import android.support.v4.view.ViewPager;

import com.ralsavia.reader.util.PlaybackController;

public class ArticlePageChangeListener implements ViewPager.OnPageChangeListener {

	private final ArticleAnnotationsActivity activity;
	private final PlaybackController playback;

	public ArticlePageChangeListener(final ArticleAnnotationsActivity activity,
			final PlaybackController playback) {
		this.activity = activity;
		this.playback = playback;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPx) {
		// Currently scrolling/sliding
	}

	@Override
	public void onPageSelected(int position) {
		if (playback != null) {
			playback.stop();
		}
		activity.invalidateOptionsMenu();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
}
