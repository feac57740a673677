javascript:(function () {
    /* Collects the page's video and audio and hands them to the app:
       meta.transMedia(pageUrl, title, pageHtml, linksHtml), where linksHtml holds one absolute
       <a href> per media url under #metaMedia, or is empty when the page has none. */
    var urls = [];
    var nodes = document.querySelectorAll('video,audio,video source,audio source');
    for (var i = 0; i < nodes.length; i++) {
        var src = nodes[i].currentSrc || nodes[i].src;
        if (src && src.indexOf('blob:') != 0 && urls.indexOf(src) < 0) urls.push(src);
    }
    var anchors = document.getElementsByTagName('a');
    for (var j = 0; j < anchors.length; j++) {
        var href = anchors[j].href;
        if (href && /\.(mp4|m3u8|webm|mkv|flv|mp3|m4a|aac|ogg|wav)(\?|$)/i.test(href) && urls.indexOf(href) < 0) urls.push(href);
    }
    var links = '';
    for (var k = 0; k < urls.length; k++) {
        var a = document.createElement('a');
        a.href = urls[k];
        a.textContent = urls[k];
        links += a.outerHTML;
    }
    if (links) links = '<div id="metaMedia">' + links + '</div>';
    meta.transMedia(location.href, document.title, document.documentElement.outerHTML, links);
})();
