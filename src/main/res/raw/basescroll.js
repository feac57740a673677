/* metaScrollPage(down) turns the page by one screen, through the app's smooth scroller
   (meta.scroll) when the page has the tab bridge, else in the page. */
function metaScrollPage(down) {
    if (typeof meta != 'undefined' && typeof meta.scroll == 'function') {
        meta.scroll(down);
    } else {
        window.scrollBy(0, (down ? 1 : -1) * (metaClientHeight() - 92));
    }
}
