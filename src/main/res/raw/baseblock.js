/* Ad-element picker: metaAddMarkAdRule() lets the user tap an element, which is hidden and sent
   back as a "host##selector" rule with meta.putAdbRule(rule, sourceUrl); metaCancelMarkAd() ends
   picking. */
function metaCssPath(el) {
    if (el.id) return '#' + el.id;
    var path = [];
    while (el && el.nodeType == 1 && el != document.body && el != document.documentElement) {
        if (el.id) { path.unshift('#' + el.id); break; }
        var name = el.tagName.toLowerCase();
        var cls = (typeof el.className == 'string') ? el.className.trim().split(/\s+/).filter(function (c) { return c && c.indexOf('metaMark') != 0; }) : [];
        if (cls.length > 0) {
            name += '.' + cls.join('.');
        } else if (el.parentNode) {
            var index = 1, sib = el;
            while ((sib = sib.previousElementSibling) != null) {
                if (sib.tagName == el.tagName) index++;
            }
            name += ':nth-of-type(' + index + ')';
        }
        path.unshift(name);
        el = el.parentNode;
    }
    return path.join('>');
}
function metaMarkOver(e) {
    if (metaMarkAd) metaMarkAd.style.outline = metaMarkAd.metaOutline || '';
    metaMarkAd = e.target;
    metaMarkAd.metaOutline = metaMarkAd.style.outline;
    metaMarkAd.style.outline = '2px solid #f44336';
}
function metaMarkClick(e) {
    e.preventDefault();
    e.stopPropagation();
    var el = e.target;
    var selector = metaCssPath(el);
    el.style.outline = el.metaOutline || '';
    el.style.display = 'none';
    meta.putAdbRule(location.hostname + '##' + selector, location.href);
    metaCancelMarkAd();
}
function metaAddMarkAdRule() {
    document.addEventListener('touchstart', metaMarkOver, true);
    document.addEventListener('mouseover', metaMarkOver, true);
    document.addEventListener('click', metaMarkClick, true);
}
function metaCancelMarkAd() {
    document.removeEventListener('touchstart', metaMarkOver, true);
    document.removeEventListener('mouseover', metaMarkOver, true);
    document.removeEventListener('click', metaMarkClick, true);
    if (metaMarkAd) {
        metaMarkAd.style.outline = metaMarkAd.metaOutline || '';
        metaMarkAd = null;
    }
}
