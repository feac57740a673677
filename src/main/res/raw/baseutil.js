/* Helpers the app calls by name: metaClientHeight, metaGetHtml, showImage, metaPauseMedia,
   metaNightMode and openCatalog, which hands the page to the app with
   meta.openCatalog(url, title, bookName, html). */
function metaClientHeight() {
    return document.documentElement.clientHeight || window.innerHeight;
}
function metaGetHtml() {
    return document.documentElement.outerHTML;
}
function showImage() {
    var images = document.getElementsByTagName('img');
    var keys = ['data-src', 'data-original', 'data-lazy-src', 'data-url', 'original', 'file'];
    for (var i = 0; i < images.length; i++) {
        var img = images[i];
        for (var k = 0; k < keys.length; k++) {
            var src = img.getAttribute(keys[k]);
            if (src && img.getAttribute('src') != src) {
                img.setAttribute('src', src);
                break;
            }
        }
        img.style.display = '';
        img.style.visibility = 'visible';
    }
}
function metaPauseMedia() {
    var media = document.querySelectorAll('video,audio');
    for (var i = 0; i < media.length; i++) {
        try { media[i].pause(); } catch (e) {}
    }
}
function metaNightMode(night) {
    metaNight = night;
    var style = document.getElementById('metaNightStyle');
    if (night) {
        if (style == null) {
            style = document.createElement('style');
            style.id = 'metaNightStyle';
            style.textContent = 'html,body,div,p,span,li,ul,table,tr,td,th,section,article,header,footer,nav,h1,h2,h3,h4,h5,h6{background-color:#1e1e1e !important;color:#9e9e9e !important;border-color:#333 !important;}a{color:#5d86b3 !important;}img,video{opacity:0.8;}';
            (document.head || document.documentElement).appendChild(style);
        }
    } else if (style != null) {
        style.parentNode.removeChild(style);
    }
}
function openCatalog() {
    meta.openCatalog(location.href, document.title, document.title, document.documentElement.outerHTML);
}
