/* metaHideSelector(selector) hides every element the CSS selector matches, now and later. */
function metaHideSelector(selector) {
    var style = document.getElementById('metaHideStyle');
    if (style == null) {
        style = document.createElement('style');
        style.id = 'metaHideStyle';
        (document.head || document.documentElement).appendChild(style);
    }
    try {
        document.querySelectorAll(selector);
        style.appendChild(document.createTextNode(selector + '{display:none !important;}'));
        var nodes = document.querySelectorAll(selector);
        for (var i = 0; i < nodes.length; i++) nodes[i].style.setProperty('display', 'none', 'important');
    } catch (e) {}
}
