/*
 * Callbacks for ad display: attaching an ArticleFragment and reporting that an ad closed.
 */
package com.ralsavia.reader.advertising;

import com.ralsavia.reader.fragment.article.detail.ArticleFragment;

public interface AdvertisingListener {


   void attachFragment(ArticleFragment fragment);
   void onAdClosed();


}
