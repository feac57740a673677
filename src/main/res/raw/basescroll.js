/* While metaSlide is on, reaching the bottom or the top of the page is reported with
   meta.scroll(true) or meta.scroll(false). */
if (!window.metaScrollListening) {
    window.metaScrollListening = true;
    window.addEventListener('scroll', function () {
        if (!metaSlide) return;
        var top = document.scrollingElement ? document.scrollingElement.scrollTop : window.pageYOffset;
        var height = document.documentElement.scrollHeight;
        if (top + metaClientHeight() >= height - 2) {
            meta.scroll(true);
        } else if (top <= 0) {
            meta.scroll(false);
        }
    });
}
