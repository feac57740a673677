/* Reader pages. A tap in the lower third turns to the next screen and one in the upper third to
   the previous one, with metaScrollPage. While metaSlide is on the page also scrolls itself one
   pixel per metaScrollDelay ms; the delay starts at the format argument and follows later
   changes of metaScrollDelay. */
(function (delay) {
    metaScrollDelay = delay;
    if (window.metaScrollTimer) return;
    var step = function () {
        if (metaSlide) window.scrollBy(0, 1);
        window.metaScrollTimer = setTimeout(step, metaScrollDelay > 0 ? metaScrollDelay : 100);
    };
    window.metaScrollTimer = setTimeout(step, delay);
    document.addEventListener('click', function (e) {
        if (e.defaultPrevented || (typeof metaSpeechElement != 'undefined' && metaSpeechElement != null)) return;
        for (var el = e.target; el != null; el = el.parentElement) {
            if (el.tagName == 'A' || el.tagName == 'IMG' || el.tagName == 'INPUT') return;
        }
        if (String(window.getSelection()).length > 0) return;
        var y = e.clientY, h = metaClientHeight();
        if (y > h * 2 / 3) {
            metaScrollPage(true);
        } else if (y < h / 3) {
            metaScrollPage(false);
        }
    });
})(%d);
