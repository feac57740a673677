/* metaTransType(force): on http and file pages, hands the page to the app for page-type
   detection with meta.transType(baseUrl, url, html). The media found in the page are appended as
   links under #metaMedia, which the media sniffer reads. */
function metaMediaLinks() {
    var urls = [];
    var nodes = document.querySelectorAll('video,audio,video source,audio source');
    for (var i = 0; i < nodes.length; i++) {
        var src = nodes[i].currentSrc || nodes[i].src;
        if (src && src.indexOf('blob:') != 0 && urls.indexOf(src) < 0) urls.push(src);
    }
    var links = document.getElementsByTagName('a');
    for (var j = 0; j < links.length; j++) {
        var href = links[j].href;
        if (href && /\.(mp4|m3u8|webm|mkv|flv|mp3|m4a|aac|ogg|wav)(\?|$)/i.test(href) && urls.indexOf(href) < 0) urls.push(href);
    }
    return urls;
}
function metaMediaHtml(urls) {
    var html = '<div id="metaMedia">';
    for (var i = 0; i < urls.length; i++) {
        var a = document.createElement('a');
        a.href = urls[i];
        a.textContent = urls[i];
        html += a.outerHTML;
    }
    return html + '</div>';
}
function metaTransType(force) {
    metaForceTrans = force;
    if (!force || typeof meta == 'undefined' || typeof meta.transType != 'function') return;
    var run = function () {
        var urls = metaMediaLinks();
        var html = document.documentElement.outerHTML;
        if (urls.length > 0) html += metaMediaHtml(urls);
        meta.transType(location.href, location.href, html);
    };
    if (document.readyState == 'loading') {
        document.addEventListener('DOMContentLoaded', run);
    } else {
        run();
    }
}
