// Stand-in for ViewPagerIndicator's TitleProvider (early API, not served by any registry): the
// pager adapter gives TitlePageIndicator the title of each page.
package com.viewpagerindicator;

public interface TitleProvider {
    String getTitle(int position);
}
