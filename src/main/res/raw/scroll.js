/* Auto-scrolls the page one pixel per delay (ms, the format argument) while metaSlide is on. */
(function (delay) {
    metaScrollDelay = delay;
    if (window.metaScrollTimer) clearInterval(window.metaScrollTimer);
    window.metaScrollTimer = setInterval(function () {
        if (metaSlide) window.scrollBy(0, 1);
    }, delay);
})(%d);
